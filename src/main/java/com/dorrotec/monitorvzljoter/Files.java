package com.dorrotec.monitorvzljoter;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class Files {

    /**
     * Parses a project file from the assets with ParserXML and returns its tree of groups,
     * registers, containers and versions.
     */
    public static ArrayList<HashMap<String, Object>> readFileFromAssets(String name, Context ctx)
            throws ParserConfigurationException, SAXException, IOException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // ParserXML compares local names, which the parser only fills in when namespace aware.
        factory.setNamespaceAware(true);
        ParserXML parser = new ParserXML();
        // Closed in finally, so a parse failure still releases the asset stream.
        InputStream in = ctx.getAssets().open(name);
        try {
            factory.newSAXParser().parse(in, parser);
        } finally {
            in.close();
        }
        // Only valid after parse has returned normally; a failed parse has already thrown.
        return parser.getCollection();
    }
}
