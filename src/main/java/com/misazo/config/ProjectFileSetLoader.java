package com.misazo.config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the XML input files of a project (metamodel, XMI transformations,
 * metric definitions, XMI files, project file set archives) with a SAX
 * handler. A file is named by a plain path, a URL (<code>file:</code>,
 * <code>jar:</code>, ...) or as one of the program's own resources
 * (<code>MisaZoResource:name</code>). After a failure,
 * {@link #getErrorMessage()} tells what failed and where.
 */
public class ProjectFileSetLoader {

	/** Prefix of the names of the program's own resources. */
	private static final String RESOURCE_PREFIX = "MisaZoResource:";

	/**
	 * One parser serves every load, so a loader must not run two loads at the same time.
	 */
	private final SAXParser parser;

	private String errorMessage = "";

	/**
	 * Creates a new loader.
	 * @throws SAXException The SAX parser could not be created.
	 * @throws ParserConfigurationException The SAX parser could not be created.
	 */
	public ProjectFileSetLoader() throws SAXException, ParserConfigurationException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// handlers see the element and attribute names as written, prefixes included
		factory.setNamespaceAware(false);
		factory.setValidating(false);
		parser = factory.newSAXParser();
	}

	/**
	 * Parses a file with the given handler.
	 * @param fileOrUrl Path, URL or resource name of the file.
	 * @param handler The SAX handler that processes the file.
	 * @throws Exception The file could not be read or the handler failed.
	 */
	public void load(String fileOrUrl, DefaultHandler handler) throws Exception {
		// Cleared first, so a successful load leaves no message from an earlier failure.
		errorMessage = "";
		InputStream in = null;
		try {
			URL url = toUrl(fileOrUrl);
			in = url.openStream();
			InputSource source = new InputSource(in);
			// The system id lets the parser resolve relative references in the document against
			// the file's own location.
			source.setSystemId(url.toExternalForm());
			// Reset drops any state left from the previous parse.
			parser.reset();
			parser.parse(source, handler);
		} catch (SAXParseException ex) {
			// This handler and the next must stay ahead of the catch for Exception, which would
			// otherwise take both cases.
			errorMessage = "Error in file " + fileOrUrl + " at line "
					+ ex.getLineNumber() + ", column " + ex.getColumnNumber()
					+ ": " + ex.getMessage();
			throw ex;
		} catch (FileNotFoundException ex) {
			errorMessage = "File not found: " + fileOrUrl;
			throw ex;
		} catch (Exception ex) {
			errorMessage = "Error reading file " + fileOrUrl + ": "
					+ ex.getMessage();
			throw ex;
		} finally {
			// in is null when the URL could not be built or opened.
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * @return Description of the last failure; empty if the last file was
	 *         read without error.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	private URL toUrl(String fileOrUrl) throws Exception {
		if (fileOrUrl.startsWith(RESOURCE_PREFIX)) {
			String name = fileOrUrl.substring(RESOURCE_PREFIX.length());
			URL url = new OutputOptions().getResourceUrl(name);
			if (url == null) {
				throw new FileNotFoundException(fileOrUrl);
			}
			return url;
		}
		// A colon past index 1 marks a URL scheme, e.g. "file:/x" or "jar:...". A colon at index
		// 1, as in "C:\data\m.xml", is a drive letter, so the name is treated as a path.
		if (fileOrUrl.indexOf(':') > 1) {
			return new URL(fileOrUrl);
		}
		return new File(fileOrUrl).toURI().toURL();
	}
}
