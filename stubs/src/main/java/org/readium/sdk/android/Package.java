/*
 * Stands in for the Readium SDK's package (org.readium.sdk.android, a native EPUB library that is not
 * available): reads the OPF file (manifest, rendition layout, spine) and the SMIL files of its media
 * overlays, and gives the renderer page all of it as JSON.
 */
package org.readium.sdk.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

public class Package {

    private final Container mContainer;

    /**
     * Folder of the package file inside the zip, with its trailing slash ("" at the root). Hrefs are
     * relative to it.
     */
    private final String mBasePath;

    /**
     * Manifest href to media type.
     */
    private final Map<String, String> mMediaTypes = new HashMap<>();

    private final List<SpineItem> mSpineItems = new ArrayList<>();

    /**
     * The rendition:layout metadata: "pre-paginated", "reflowable" or "" when the package has none.
     */
    private final String mRenditionLayout;

    /**
     * The spine's page-progression-direction: "ltr", "rtl" or "default".
     */
    private final String mDirection;

    /**
     * One entry per media overlay: its id, spine item, href and its par elements in order, each with
     * the text it marks, the audio file and the clip in seconds. Paths are relative to mBasePath.
     */
    private final JSONArray mSmilModels = new JSONArray();

    Package(Container container, String path) throws IOException, SAXException, ParserConfigurationException {
        mContainer = container;
        mBasePath = path.substring(0, path.lastIndexOf('/') + 1);
        Document opf = container.readXml(path);

        Map<String, Element> manifest = new HashMap<>();
        NodeList items = opf.getElementsByTagNameNS("*", "item");
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            String href = item.getAttribute("href");
            manifest.put(item.getAttribute("id"), item);
            mMediaTypes.put(href, item.getAttribute("media-type"));
            if (!container.hasEntry(mBasePath + href)) {
                EPub3.handleSdkError("Manifest item " + item.getAttribute("id") + ": " + href + " is not in the book", true);
            }
        }

        String renditionLayout = "";
        NodeList metas = opf.getElementsByTagNameNS("*", "meta");
        for (int i = 0; i < metas.getLength(); i++) {
            Element meta = (Element) metas.item(i);
            if ("rendition:layout".equals(meta.getAttribute("property"))) {
                renditionLayout = meta.getTextContent().trim();
            }
        }
        mRenditionLayout = renditionLayout;

        Element spine = Container.firstElement(opf, "spine");
        mDirection = spine.hasAttribute("page-progression-direction") ? spine.getAttribute("page-progression-direction") : "default";
        NodeList itemrefs = spine.getElementsByTagNameNS("*", "itemref");
        for (int i = 0; i < itemrefs.getLength(); i++) {
            Element itemref = (Element) itemrefs.item(i);
            String idref = itemref.getAttribute("idref");
            Element item = manifest.get(idref);
            if (item == null) {
                // Left out of the spine: there is nothing to show for it.
                EPub3.handleSdkError("Spine item " + idref + " is not in the manifest", true);
                continue;
            }
            String mediaOverlayId = item.getAttribute("media-overlay");
            mSpineItems.add(new SpineItem(idref, item.getAttribute("href"), item.getAttribute("media-type"),
                    itemLayout(itemref.getAttribute("properties")), mediaOverlayId));
            if (!mediaOverlayId.isEmpty()) {
                readSmil(mediaOverlayId, manifest.get(mediaOverlayId), idref);
            }
        }
    }

    public List<SpineItem> getSpineItems() {
        return mSpineItems;
    }

    /**
     * Returns null when the book has no such file.
     */
    public InputStream getInputStream(String relativePath) throws IOException {
        return mContainer.getInputStream(mBasePath + relativePath);
    }

    /**
     * The manifest's media type for the file, or null when the manifest does not list it.
     */
    public String getMediaType(String relativePath) {
        return mMediaTypes.get(relativePath);
    }

    String getRenditionLayout() {
        return mRenditionLayout;
    }

    public JSONObject toJSON() {
        try {
            JSONArray items = new JSONArray();
            for (SpineItem spineItem : mSpineItems) {
                items.put(spineItem.toJSON());
            }
            JSONObject json = new JSONObject();
            json.put("rendition_layout", mRenditionLayout);
            json.put("spine", new JSONObject().put("direction", mDirection).put("items", items));
            json.put("media_overlay", new JSONObject().put("smil_models", mSmilModels));
            return json;
        } catch (JSONException e) {
            // put only throws for a null key or a non-finite number, which none of these is.
            throw new IllegalStateException(e);
        }
    }

    private static String itemLayout(String properties) {
        for (String property : properties.trim().split("\\s+")) {
            if (property.equals("rendition:layout-pre-paginated")) {
                return "pre-paginated";
            }
            if (property.equals("rendition:layout-reflowable")) {
                return "reflowable";
            }
        }
        return "";
    }

    private void readSmil(String id, Element item, String spineItemId) {
        if (item == null) {
            EPub3.handleSdkError("Media overlay " + id + " of spine item " + spineItemId + " is not in the manifest", true);
            return;
        }
        String href = item.getAttribute("href");
        try {
            Document smil = mContainer.readXml(mBasePath + href);
            JSONArray children = new JSONArray();
            NodeList pars = smil.getElementsByTagNameNS("*", "par");
            for (int i = 0; i < pars.getLength(); i++) {
                Element par = (Element) pars.item(i);
                Element text = (Element) par.getElementsByTagNameNS("*", "text").item(0);
                Element audio = (Element) par.getElementsByTagNameNS("*", "audio").item(0);
                if (audio == null) {
                    // Nothing to hear for this text.
                    continue;
                }
                JSONObject child = new JSONObject();
                child.put("text", resolve(href, text.getAttribute("src")));
                child.put("audio", resolve(href, audio.getAttribute("src")));
                child.put("clipBegin", clockValue(audio.getAttribute("clipBegin")));
                if (audio.hasAttribute("clipEnd")) {
                    child.put("clipEnd", clockValue(audio.getAttribute("clipEnd")));
                }
                children.put(child);
            }
            mSmilModels.put(new JSONObject().put("id", id).put("spineItemId", spineItemId).put("href", href).put("children", children));
        } catch (Exception e) {
            EPub3.handleSdkError("Media overlay " + href + " cannot be read: " + e.getMessage(), true);
        }
    }

    /**
     * A path relative to the file at base, made relative to the package folder:
     * ("smil/pg1.smil", "../audio/pg1.mp3") gives "audio/pg1.mp3".
     */
    static String resolve(String base, String path) {
        LinkedList<String> parts = new LinkedList<>();
        for (String part : (base.substring(0, base.lastIndexOf('/') + 1) + path).split("/", -1)) {
            if (part.equals("..")) {
                if (!parts.isEmpty()) {
                    parts.removeLast();
                }
            } else if (!part.equals(".")) {
                parts.add(part);
            }
        }
        return String.join("/", parts);
    }

    /**
     * A SMIL clock value in seconds: "0:01:02.5", "01:02.5", "1.5s", "1500ms", "2min", "1h" or a
     * plain number of seconds; "" is 0.
     */
    static double clockValue(String value) {
        value = value.trim();
        if (value.isEmpty()) {
            return 0;
        }
        if (value.contains(":")) {
            double seconds = 0;
            for (String part : value.split(":")) {
                seconds = seconds * 60 + Double.parseDouble(part);
            }
            return seconds;
        }
        if (value.endsWith("ms")) {
            return Double.parseDouble(value.substring(0, value.length() - 2)) / 1000;
        }
        if (value.endsWith("min")) {
            return Double.parseDouble(value.substring(0, value.length() - 3)) * 60;
        }
        if (value.endsWith("h")) {
            return Double.parseDouble(value.substring(0, value.length() - 1)) * 3600;
        }
        if (value.endsWith("s")) {
            return Double.parseDouble(value.substring(0, value.length() - 1));
        }
        return Double.parseDouble(value);
    }
}
