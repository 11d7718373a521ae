package com.misazo.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Top level project file set container.
 */
@XmlRootElement(name="sdmetricsprojectfilesets")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProjectFileSetArchive {
	
	/**
	 * The list is wrapped in a projectfilesetlist element, each entry being a projectfileset
	 * element.
	 */
	@XmlElementWrapper(name="projectfilesetlist")
	@XmlElement(name="projectfileset")
	private ArrayList<ProjectFileSet> projectFileSets = new ArrayList<ProjectFileSet>();

	
	/**
	 * Creates a new and empty project file sets object.
	 */
	public ProjectFileSetArchive() {
	}


	/**
	 * Returns the live list; callers may change the stored sets.
	 */
	public List<ProjectFileSet> getFileSets() {
		// Callers that add or remove sets here change what this archive holds.
		return projectFileSets;
	}


	/**
	 * Loads all project file sets registered in the "contents.xml"
	 * stored in the given ZIP file.
	 * @param filename ZIP file where the project data is stored.
	 * @return All project file sets contained in the "contents.xml"
	 * 		of the ZIP file.
	 * @throws JAXBException Error while parsing the XML.
	 * @throws IOException Error while reading the ZIP file or its entries.
	 */
	public static ProjectFileSetArchive readZipArchive(String filename) 
		throws JAXBException, IOException {
		File file = new File(filename);
		// Opening fails with an IOException when the file is missing or is not a ZIP archive.
		ZipFile zip = new ZipFile(file);
		ZipEntry contents = zip.getEntry("contents.xml");
		// A ZIP without contents.xml yields an empty container rather than an error.
		if (contents == null) {
			zip.close();
			return new ProjectFileSetArchive();
		}

		Unmarshaller um = JAXBContext
			.newInstance(ProjectFileSetArchive.class)
			.createUnmarshaller();
		
		// If unmarshalling throws, the stream and the ZIP are closed before the error is passed on.
		InputStream st = zip.getInputStream(contents);
		ProjectFileSetArchive fileSets;
		try {
			// The root element must be sdmetricsprojectfilesets, or unmarshalling fails with a
			// JAXBException.
			fileSets = (ProjectFileSetArchive) um.unmarshal(st);
		} catch (JAXBException e) {
			zip.close();
			throw e;
		} finally {
			st.close();
		}

		// resolve links		
		for (ProjectFileSet fileSet : fileSets.projectFileSets) {
			// Links naming an entry in the ZIP are rewritten to jar: URLs; links with no matching
			// entry keep their original value.
			String url = resolveZipEntry(zip, file, fileSet.getMetaModelFile());
			if (url != null)
				fileSet.setMetaModelFile(url);
			url = resolveZipEntry(zip, file, fileSet.getXmiTransFile());
			if (url != null)
				fileSet.setXmiTransFile(url);
			url = resolveZipEntry(zip, file, fileSet.getMetricsFile());
			if (url != null)
				fileSet.setMetricsFile(url);
		}

		// The ZIP stays open until all links are resolved, because resolveZipEntry looks up
		// entries in it.
		zip.close();
		return fileSets;
	}

	
	/**
	 * Builds e.g. "jar:file:/p/a.zip!/meta.xml" for the link "meta.xml".
	 */
	private static String resolveZipEntry(ZipFile zip, File zipFile, String link) {
		// The link must match the entry name exactly, including any folder part, e.g.
		// "xml/meta.xml".
		ZipEntry entry = zip.getEntry(link);
		if (entry != null)
			return "jar:" + zipFile.toURI() + "!/" + link;
		return null;
	}
	
	
	/**
	 * Loads a project file sets file.
	 * @param filename XML file with project file set data.
	 * @return Project file sets definitions stored in the given XML file.
	 * @throws JAXBException Error while parsing the XML.
	 */
	public static ProjectFileSetArchive readXmlArchive(String filename) 
		throws JAXBException {
		// Unlike readZipArchive, a missing file surfaces as a JAXBException, not an IOException.
		File file = new File(filename);
		Unmarshaller um = JAXBContext
			.newInstance(ProjectFileSetArchive.class)
			.createUnmarshaller();
		// Elements the class does not map are ignored, and a missing projectfilesetlist leaves the
		// list empty.
		ProjectFileSetArchive fileSets = (ProjectFileSetArchive) um.unmarshal(file);
		
		// resolve links
		for (ProjectFileSet fileSet : fileSets.projectFileSets) {
			// Links are resolved relative to the XML file's directory and replaced by file URIs
			// only when the file exists.
			String url = resolveFile(file, fileSet.getMetaModelFile());
			if (url != null)
				fileSet.setMetaModelFile(url);
			url = resolveFile(file, fileSet.getXmiTransFile());
			if (url != null)
				fileSet.setXmiTransFile(url);
			url = resolveFile(file, fileSet.getMetricsFile());
			if (url != null)
				fileSet.setMetricsFile(url);
		}
		
		// Links that do not name an existing file keep their text from the XML.
		return fileSets;
	}
	
	
	/**
	 * Resolves a link against the project file's directory, e.g. "meta.xml" next to "/p/sets.xml"
	 * gives "file:/p/meta.xml".
	 */
	private static String resolveFile(File prjFile, String link) {
		// A null parent, when the filename has no directory part, resolves the link against the
		// working directory.
		File file = new File(prjFile.getParent(), link);
		// Directories and missing files both give null, so such links stay unchanged.
		if (file.isFile())
			return file.toURI().toString();
		return null;
	}
	

}
