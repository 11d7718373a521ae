package com.misazo.model;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.misazo.config.ProjectFileSetLoader;

/** Reads small designs written by the tests, with the shipped or given project files. */
public class Designs {

    /** Writes text to a temporary file and returns its path. */
    public static String write(String text, String suffix) throws Exception {
        // Prefix "design" with the given suffix; the file is removed when the JVM exits.
        File f = File.createTempFile("design", suffix);
        f.deleteOnExit();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    /** Reads an XMI text with a metamodel and a transformation file (paths or resource names). */
    public static Model read(String metamodel, String transformations, String xmi) throws Exception {
        // The metamodel must load first, because both the transformations and the model are built
        // on it.
        ProjectFileSetLoader loader = new ProjectFileSetLoader();
        MetaModel mm = new MetaModel();
        loader.load(metamodel, mm.getSAXParserHandler());
        XMITransformations trans = new XMITransformations(mm);
        loader.load(transformations, trans.getSAXParserHandler());
        Model model = new Model(mm);
        // The XMI text is written to a temporary file because the loader takes a path.
        loader.load(write(xmi, ".xmi"), new XMIReader(trans, model));
        return model;
    }

    /** Reads an XMI 1.x text with the default UML 1.x metamodel and the given transformations. */
    public static Model readUml1(String transformations, String xmi) throws Exception {
        // The "MisaZoResource:" prefix names a project file shipped as a resource instead of a
        // path.
        return read("MisaZoResource:metamodel.xml", "MisaZoResource:" + transformations, xmi);
    }

    /** Reads an XMI 2.x text with the default UML 2.x project files. */
    public static Model readUml2(String xmi) throws Exception {
        return read("MisaZoResource:metamodel2.xml", "MisaZoResource:xmiTrans2_0.xml", xmi);
    }
}
