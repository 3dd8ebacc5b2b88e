/*
 * Holds one parsed EPUB: the spine as item ids in reading order, manifest items keyed by id, meta
 * properties, the title, the first page's viewport size and a map from zip entry name to extracted
 * file. EbookParser fills it through the add and set methods and then hands it the resource map.
 * The href lookups prefix "OEBPS/" to a manifest-relative href to find the extracted file, so they
 * only work once setResources has been called.
 */
package com.obsazo.dsh_64.reader.model;

import com.obsazo.dsh_64.reader.utilities.EbookParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class Ebook {

    /**
     * Spine item ids in reading order; an index here is a page index, which is why getTotalPages
     * returns its size.
     */
    private ArrayList<String> spine;
    private HashMap<String, String> meta;
    private HashMap<String, EbookItem> items;
    /**
     * Keyed by full zip entry name, such as "OEBPS/page1.xhtml"; stays null until setResources is
     * called.
     */
    private HashMap<String, File> resourcesFiles;
    private String title;
    private int viewportWidth;
    private int viewportHeight;

    public Ebook() {
        this.spine = new ArrayList<>();
        this.meta = new HashMap<>();
        this.items = new HashMap<>();
    }

    public void setResources(HashMap<String, File> resourceFiles) {
        resourcesFiles = resourceFiles;
    }

    public void addEbookItem(String id, EbookItem item) {
        items.put(id, item);
    }

    public void addSpineItem(String id) {
        spine.add(id);
    }

    public void addMetaProperty(String property, String value) {
        meta.put(property, value);
    }

    public void setBookTitle(String title) {
        this.title = title;
    }

    public void setViewportSize(int width, int height) {
        viewportWidth = width;
        viewportHeight = height;
    }

    /**
     * Returns a newly opened stream that the caller must close, or null when the href has no entry
     * or its file cannot be opened; "img/a.png" is looked up as "OEBPS/img/a.png".
     */
    public InputStream getInputStreamByHref(String href) {
        File file = resourcesFiles.get("OEBPS/" + href);
        if (file == null) {
            return null;
        }

        FileInputStream fis;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            fis = null;
        }
        return fis;
    }

    /**
     * Returns the file's text with each line ending in "\n", or null if it cannot be read.
     */
    public String getStringForResourceHref(String href) {
        File file = resourcesFiles.get("OEBPS/" + href);
        return EbookParser.getStringFromFile(file);
    }

    public File getFileForResourceHref(String href) {
        return resourcesFiles.get("OEBPS/" + href);
    }

    public EbookItem getEbookItemById(String id) {
        return items.get(id);
    }

    public String getSpineItemId(int index) {
        return spine.get(index);
    }

    public String getMetaProperty(String property) {
        return meta.get(property);
    }

    public String getBookTitle() {
        return title;
    }

    public int getTotalPages() {
        return spine.size();
    }

    public int getViewportWidth() {
        return viewportWidth;
    }

    public int getViewportHeight() {
        return viewportHeight;
    }

}
