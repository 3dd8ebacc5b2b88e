/*
 * Unpacks an EPUB zip into temp files and builds an Ebook from them. parseEpub runs the steps in a
 * fixed order: unzipEpub fills the static resources map keyed by entry name, findRootXml reads
 * META-INF/container.xml for the package document path, parseRootXml reads spine, title, meta
 * elements and manifest items, and saveViewportDimensionsInEbook reads the first page's viewport
 * meta tag. The map is static and replaced on each parse before being handed to the Ebook, so two
 * parses must not run at once. getStringFromFile is also used by Ebook to read resources as text.
 */
package com.obsazo.dsh_64.reader.utilities;

import android.util.Log;

import com.obsazo.dsh_64.reader.model.Ebook;
import com.obsazo.dsh_64.reader.model.EbookItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EbookParser {

    /**
     * Shared by all parse steps; rebuilt from scratch by each unzipEpub call.
     */
    private static HashMap<String, File> resources;

    /**
     * When container.xml or the package document is missing, the returned Ebook still gets its
     * resources but has an empty spine, no title and a zero viewport.
     */
    public static Ebook parseEpub(String fullPath) throws IOException {
        Ebook ebook = new Ebook();

        // open epub as zip and save content files into hashmap
        unzipEpub(fullPath);

        // get path of .opf xml file
        String rootFilePath = findRootXml();

        // generate dom from root xml to build the ebook file
        if (rootFilePath != null && !rootFilePath.isEmpty()) {
            parseRootXml(ebook, rootFilePath);
            // Must run after parseRootXml, because it reads spine entry 0 and that item's manifest
            // href.
            saveViewportDimensionsInEbook(ebook);
        }

        ebook.setResources(resources);

        return ebook;
    }

    private static void unzipEpub(String fullPath) throws IOException {

        resources = new HashMap<>();

        // Closed in the finally block even when extracting an entry throws.
        ZipFile zipFile = new ZipFile(fullPath);
        try {
            // Gives each temp file its own prefix, such as "temp0", "temp1" and so on.
            int zipId = 0;
            for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements();) {

                // per file
                ZipEntry zipEntry = e.nextElement();
                String resourceHref = zipEntry.getName();
                int fileSize = (int) zipEntry.getSize();

                // open file
                InputStream zipStream = zipFile.getInputStream(zipEntry);

                // read stream into file
                File file = readInputStream(zipStream, fileSize, zipId);

                // save into hashmap
                resources.put(resourceHref, file);

                // Counts entries so the next temp file prefix differs.
                ++zipId;

            }
        } finally {
            zipFile.close();
        }
    }

    /**
     * Copies the stream in 8 KB chunks into a new temp file until end of stream and returns that
     * file.
     */
    private static File readInputStream(InputStream input, int size, int zipId) throws IOException {
        File tempFile = File.createTempFile("temp" + zipId, ".tmp");
        FileOutputStream output = new FileOutputStream(tempFile);

        byte[] buff = new byte[8192];

        while (true) {
            int read = input.read(buff, 0, buff.length);
            // read returns -1 only at end of stream; the output is closed here before the file is
            // handed back.
            if (read == -1) {
                output.close();
                return tempFile;
            }
            output.write(buff, 0, read);
        }
    }

    /**
     * Returns the full-path attribute of the first rootfile element, for example
     * "OEBPS/content.opf", or null when container.xml is not among the zip entries.
     */
    private static String findRootXml() {

        String rootFilePath;

        String containerPath = "META-INF/container.xml";
        if (resources.containsKey(containerPath)) {
            String containerXml = getStringFromFile(resources.get(containerPath));

            Document document = XmlParser.generateXmlDocumentFromString(containerXml);

            Element container = (Element) document.getElementsByTagName("rootfile").item(0);

            rootFilePath = container.getAttribute("full-path");
        } else {
            Log.d("dsh", "not found : " + containerPath);
            rootFilePath = null;
        }

        return rootFilePath;
    }

    /**
     * Reads the package document: itemref idrefs go to the spine in document order, the first
     * dc:title's first child text becomes the title, each meta element is stored under its
     * property attribute, and each item is stored by id. Per DOM, a missing attribute reads as "",
     * so meta elements without a property share the "" key and later duplicates overwrite earlier
     * ones.
     */
    private static void parseRootXml(Ebook ebook, String rootFilePath) {
        if (resources.containsKey(rootFilePath)) {
            String rootXml = getStringFromFile(resources.get(rootFilePath));

            Document document = XmlParser.generateXmlDocumentFromString(rootXml);

            NodeList listSpine = document.getElementsByTagName("spine");
            // Only the first spine element is read.
            NodeList listSpineItems = ((Element) listSpine.item(0)).getElementsByTagName("itemref");
            for (int i = 0; i < listSpineItems.getLength(); i++) {
                if (listSpineItems.item(i).getNodeType() == listSpineItems.item(i).ELEMENT_NODE) {
                    Element itemref = (Element) listSpineItems.item(i);
                    String aux = itemref.getAttribute("idref");
                    ebook.addSpineItem(aux);
                }
            }

            NodeList listTitle = document.getElementsByTagName("dc:title");
            Node aux = listTitle.item(0);
            if (aux != null) {
                ebook.setBookTitle(aux.getFirstChild().getNodeValue());
            }

            NodeList listMetadata = document.getElementsByTagName("meta");
            for (int i = 0; i < listMetadata.getLength(); i++) {
                if (listMetadata.item(i).getNodeType() == listMetadata.item(i).ELEMENT_NODE) {
                    Element itemMeta = (Element) listMetadata.item(i);
                    String key = itemMeta.getAttribute("property");
                    String value = itemMeta.getTextContent();
                    ebook.addMetaProperty(key, value);
                }
            }

            NodeList listItems = document.getElementsByTagName("item");
            for (int i = 0; i < listItems.getLength(); i++) {
                if (listItems.item(i).getNodeType() == listItems.item(i).ELEMENT_NODE) {
                    Element itemEl = (Element) listItems.item(i);
                    String id = itemEl.getAttribute("id");
                    String href = itemEl.getAttribute("href");
                    // Reads as "" for items that have no media overlay.
                    String overlay = itemEl.getAttribute("media-overlay");

                    EbookItem item = new EbookItem(href, overlay);
                    ebook.addEbookItem(id, item);
                }
            }
        } else {
            Log.d("dsh", "not found : " + rootFilePath);
        }
    }

    /**
     * Finds and saves the viewport width and height from the ebook's first page meta tag to be used
     * in the calculation of the page's zoom ratio.
     * @param ebook the ebook
     */
    private static void saveViewportDimensionsInEbook(Ebook ebook) {
        // Manifest hrefs are relative to OEBPS, so "page1.xhtml" becomes "OEBPS/page1.xhtml",
        // matching the zip entry name.
        String firstPageHref = "OEBPS/" + ebook.getEbookItemById(ebook.getSpineItemId(0)).getHref();
        String firstPageXml = getStringFromFile(resources.get(firstPageHref));

        Document document = XmlParser.generateXmlDocumentFromString(firstPageXml);
        NodeList listTags = document.getElementsByTagName("meta");

        for (int i = 0; i < listTags.getLength(); i++) {
            if (listTags.item(i).getNodeType() == listTags.item(i).ELEMENT_NODE) {

                Element tagEl = (Element) listTags.item(i);
                String n = tagEl.getAttribute("name");
                if (n != null && n.equals("viewport")) {

                    int w, h;
                    String contentStr = tagEl.getAttribute("content");
                    // Expects content such as "width=1024,height=768": width is the text between
                    // the six characters of "width=" and the first comma (1024), and height is
                    // everything after the last '=' (768); any other order or extra spaces make
                    // parseInt throw.
                    w = Integer.parseInt(contentStr.substring(
                            "width=".length(),
                            contentStr.indexOf(",")));
                    h = Integer.parseInt(contentStr.substring(contentStr.lastIndexOf("=") + 1));
                    ebook.setViewportSize(w, h);
                    // Only the first viewport tag is used.
                    break;
                }
            }
        }
    }

    /**
     * Reads line by line with the platform default charset and ends every line, the last included,
     * with "\n"; returns null on an IOException.
     */
    public static String getStringFromFile(File file) {
        String xmlString;
        try {
            FileInputStream fin = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fin));

            StringBuilder xmlBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                xmlBuilder.append(line).append("\n");
            }

            reader.close();
            fin.close();

            xmlString = xmlBuilder.toString();
        } catch (IOException e) {
            Log.d("dsh", "EbookParsed : failed at getStringFromFile");
            xmlString = null;
        }
        return xmlString;
    }

}
