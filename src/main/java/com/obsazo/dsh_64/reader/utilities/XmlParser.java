package com.obsazo.dsh_64.reader.utilities;

import android.util.Log;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses the XML files of an unpacked EPUB (container.xml, the package file, SMIL overlays).
 */
public class XmlParser {

    /**
     * The parser is not namespace aware, so elements are found by their names as written, for
     * example getElementsByTagName("rootfile"). Returns null when the text is not well-formed XML.
     */
    public static Document generateXmlDocumentFromString(String xml) {
        try {
            // A new factory and builder on each call, so concurrent calls share no parser state.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Pages may name a remote DTD; it is read as empty instead of being fetched.
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // An empty source, not null: returning null would make the parser open the
                    // system id itself.
                    return new InputSource(new StringReader(""));
                }
            });
            return builder.parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            Log.d("dsh", "XmlParser : failed to parse document " + e.toString());
            return null;
        }
    }
}
