/*
 * Stands in for the Readium SDK's open book (org.readium.sdk.android, a native EPUB library that is
 * not available): an open EPUB zip whose META-INF/container.xml names its package file.
 */
package org.readium.sdk.android;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class Container {

    private static final AtomicLong sNextNativePtr = new AtomicLong(1);

    private final long mNativePtr = sNextNativePtr.getAndIncrement();

    /**
     * Stays open as long as the book is read, so its files can still be served after the EPUB file
     * itself was deleted.
     */
    private final ZipFile mZip;

    private final Package mDefaultPackage;

    Container(ZipFile zip) throws IOException, SAXException, ParserConfigurationException {
        mZip = zip;
        Element rootfile = firstElement(readXml("META-INF/container.xml"), "rootfile");
        if (rootfile == null) {
            throw new IOException("META-INF/container.xml names no rootfile");
        }
        // The first rootfile is the default package.
        mDefaultPackage = new Package(this, rootfile.getAttribute("full-path"));
    }

    /**
     * Tells open books apart; it is the key ContainerHolder keeps them under.
     */
    public long getNativePtr() {
        return mNativePtr;
    }

    public Package getDefaultPackage() {
        return mDefaultPackage;
    }

    boolean hasEntry(String path) {
        return mZip.getEntry(path) != null;
    }

    /**
     * Returns null when the zip has no such entry.
     */
    InputStream getInputStream(String path) throws IOException {
        ZipEntry entry = mZip.getEntry(path);
        return entry == null ? null : mZip.getInputStream(entry);
    }

    Document readXml(String path) throws IOException, SAXException, ParserConfigurationException {
        InputStream in = getInputStream(path);
        if (in == null) {
            throw new IOException("missing " + path);
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(in);
        } finally {
            in.close();
        }
    }

    static Element firstElement(Document document, String localName) {
        return (Element) document.getElementsByTagNameNS("*", localName).item(0);
    }
}
