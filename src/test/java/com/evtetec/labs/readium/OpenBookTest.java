/*
 * Builds small EPUB zips in a temporary folder with epub, opf and page, opens them with
 * EPub3.openBook and checks what the SDK reports. The checks cover the spine, the fixed-layout
 * flags, the media overlays, the JSON for the renderer and the errors passed to the error handler.
 * The handler keeps only messages flagged as severe, in arrival order. EPub3's handler is global,
 * so tearDown resets it after every test, including those that never installed one.
 */
package com.evtetec.labs.readium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evtetec.labs.readium.model.OpenBookData;
import com.evtetec.labs.readium.model.OpenPageRequest;
import com.evtetec.labs.readium.model.ViewerSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.readium.sdk.android.Container;
import org.readium.sdk.android.EPub3;
import org.readium.sdk.android.Package;
import org.readium.sdk.android.SdkErrorHandler;
import org.readium.sdk.android.SpineItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Opens EPUBs built here the way ReaderActivity does and checks what the reader gets: the spine, the
 * layout, the media overlays, and the open-book request sent to the renderer page.
 */
public class OpenBookTest {

    /**
     * Points at OEBPS/package.opf, so manifest hrefs such as "audio/pg1.mp3" resolve inside
     * OEBPS/.
     */
    private static final String CONTAINER_XML = "<?xml version=\"1.0\"?>\n"
            + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
            + "<rootfiles><rootfile full-path=\"OEBPS/package.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles>"
            + "</container>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A new list is made for each test instance, and faultsOfTheBookGoToTheErrorHandlerAsSevere
     * clears it between its two checks.
     */
    private final List<String> severeErrors = new ArrayList<>();

    private final SdkErrorHandler handler = new SdkErrorHandler() {
        @Override
        public boolean handleSdkError(String message, boolean isSevereEpubError) {
            if (isSevereEpubError) {
                severeErrors.add(message);
            }
            return true;
        }
    };

    @After
    public void tearDown() {
        // The handler refers to this instance's list, so it is removed before the next test
        // installs its own or opens books without one.
        EPub3.setSdkErrorHandler(null);
    }

    @Test
    public void fixedLayoutBookWithReadAlongOpensAtTheRequestedPage() throws Exception {
        // Only pg1 has a media overlay, mo1. Its SMIL writes clock values in five forms, and the
        // asserts below expect them in seconds: "0:00:00.000" becomes 0, "1500ms" and "1.5s"
        // become 1.5, and "00:02.75" and "2.75" become 2.75. The last par has no clipEnd.
        String path = epub("fixed.epub",
                "OEBPS/package.opf", opf("<meta property=\"rendition:layout\">pre-paginated</meta>",
                        "<item id=\"pg1\" href=\"pg1.xhtml\" media-type=\"application/xhtml+xml\" media-overlay=\"mo1\"/>"
                                + "<item id=\"pg2\" href=\"pg2.xhtml\" media-type=\"application/xhtml+xml\"/>"
                                + "<item id=\"pg3\" href=\"pg3.xhtml\" media-type=\"application/xhtml+xml\"/>"
                                + "<item id=\"mo1\" href=\"smil/pg1.smil\" media-type=\"application/smil+xml\"/>"
                                + "<item id=\"a1\" href=\"audio/pg1.mp3\" media-type=\"audio/mpeg\"/>",
                        "<itemref idref=\"pg1\"/><itemref idref=\"pg2\"/><itemref idref=\"pg3\"/>"),
                "OEBPS/pg1.xhtml", page("w1"),
                "OEBPS/pg2.xhtml", page("w1"),
                "OEBPS/pg3.xhtml", page("w1"),
                "OEBPS/smil/pg1.smil", "<smil xmlns=\"http://www.w3.org/ns/SMIL\" version=\"3.0\"><body><seq>"
                        + "<par><text src=\"../pg1.xhtml#w1\"/><audio src=\"../audio/pg1.mp3\" clipBegin=\"0:00:00.000\" clipEnd=\"1500ms\"/></par>"
                        + "<par><text src=\"../pg1.xhtml#w2\"/><audio src=\"../audio/pg1.mp3\" clipBegin=\"1.5s\" clipEnd=\"00:02.75\"/></par>"
                        + "<par><text src=\"../pg1.xhtml#w3\"/><audio src=\"../audio/pg1.mp3\" clipBegin=\"2.75\"/></par>"
                        + "</seq></body></smil>",
                "OEBPS/audio/pg1.mp3", "mp3");

        EPub3.setSdkErrorHandler(handler);
        Container container = EPub3.openBook(path);
        Package pckg = container.getDefaultPackage();

        List<SpineItem> spine = pckg.getSpineItems();
        assertEquals(3, spine.size());
        // The package-level rendition:layout of pre-paginated makes the spine items fixed layout.
        assertTrue(spine.get(0).isFixedLayout(pckg));
        assertEquals("mo1", spine.get(0).toJSON().getString("media_overlay_id"));
        // An item without an overlay reports an empty string, not a missing key, so getString does
        // not throw.
        assertEquals("", spine.get(1).toJSON().getString("media_overlay_id"));
        // ReaderActivity's page numbers (from 1) name the spine items of a "pg" book.
        for (int page = 1; page <= 3; page++) {
            // Page n with prefix "pg" is expected to name the spine item "pg" + n, for example
            // page 2 gives "pg2".
            assertEquals(spine.get(page - 1).getIdRef(), OpenPageRequest.convertPageNumberToIdRef(page, "pg"));
        }

        OpenBookData openBookData = new OpenBookData();
        openBookData.setPckg(pckg);
        // The number given to ViewerSettings comes back as the "fontSize" setting, 120 here.
        openBookData.setViewerSettings(new ViewerSettings(120));
        openBookData.setOpenPageRequestData(OpenPageRequest.fromIdref(OpenPageRequest.convertPageNumberToIdRef(2, "pg")));
        JSONObject json = new JSONObject(openBookData.toJson());

        assertEquals("pg2", json.getJSONObject("openPageRequest").getString("idref"));
        assertEquals(120, json.getJSONObject("settings").getInt("fontSize"));
        JSONObject pckgJson = json.getJSONObject("package");
        assertEquals("pre-paginated", pckgJson.getString("rendition_layout"));
        JSONObject item = pckgJson.getJSONObject("spine").getJSONArray("items").getJSONObject(1);
        assertEquals("pg2", item.getString("idref"));
        assertEquals("pg2.xhtml", item.getString("href"));

        // The single SMIL model is tied back to its spine item through spineItemId, "pg1" here.
        JSONObject smil = pckgJson.getJSONObject("media_overlay").getJSONArray("smil_models").getJSONObject(0);
        assertEquals("mo1", smil.getString("id"));
        assertEquals("pg1", smil.getString("spineItemId"));
        JSONArray pars = smil.getJSONArray("children");
        assertEquals(3, pars.length());
        // Paths in the SMIL file are made relative to the package folder, as the book's files are served.
        assertEquals("pg1.xhtml#w2", pars.getJSONObject(1).getString("text"));
        assertEquals("audio/pg1.mp3", pars.getJSONObject(1).getString("audio"));
        assertEquals(0.0, pars.getJSONObject(0).getDouble("clipBegin"), 1e-9);
        assertEquals(1.5, pars.getJSONObject(0).getDouble("clipEnd"), 1e-9);
        assertEquals(1.5, pars.getJSONObject(1).getDouble("clipBegin"), 1e-9);
        assertEquals(2.75, pars.getJSONObject(1).getDouble("clipEnd"), 1e-9);
        assertEquals(2.75, pars.getJSONObject(2).getDouble("clipBegin"), 1e-9);
        // A par without clipEnd in the SMIL leaves the key out of the JSON rather than writing a
        // default.
        assertFalse(pars.getJSONObject(2).has("clipEnd"));

        // The renderer page asks for the files by these paths.
        assertEquals("audio/mpeg", pckg.getMediaType("audio/pg1.mp3"));
        try (InputStream in = pckg.getInputStream("audio/pg1.mp3")) {
            assertEquals("mp3", new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
        // A path that is not in the book gives null, not an exception.
        assertNull(pckg.getInputStream("audio/none.mp3"));
        // A well-formed book raises no severe errors.
        assertTrue(severeErrors.isEmpty());
    }

    @Test
    public void reflowableBookHasNoReadAlongAndItsItemsMaySetTheirOwnLayout() throws Exception {
        // The empty meta means no package-level layout, so the book is reflowable. ch2's own
        // itemref property makes that item alone fixed layout.
        String path = epub("reflowable.epub",
                "OEBPS/package.opf", opf("",
                        "<item id=\"ch1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                                + "<item id=\"ch2\" href=\"ch2.xhtml\" media-type=\"application/xhtml+xml\"/>",
                        "<itemref idref=\"ch1\"/><itemref idref=\"ch2\" properties=\"rendition:layout-pre-paginated\"/>"),
                "OEBPS/ch1.xhtml", page("p1"),
                "OEBPS/ch2.xhtml", page("p1"));

        Package pckg = EPub3.openBook(path).getDefaultPackage();

        List<SpineItem> spine = pckg.getSpineItems();
        assertEquals("ch1", spine.get(0).getIdRef());
        assertFalse(spine.get(0).isFixedLayout(pckg));
        assertTrue(spine.get(1).isFixedLayout(pckg));
        for (SpineItem spineItem : spine) {
            assertEquals("", spineItem.toJSON().getString("media_overlay_id"));
        }
        // Without overlays, the package still has a "media_overlay" object with an empty
        // smil_models array.
        assertEquals(0, pckg.toJSON().getJSONObject("media_overlay").getJSONArray("smil_models").length());
    }

    @Test
    public void faultsOfTheBookGoToTheErrorHandlerAsSevere() throws Exception {
        // The handler is installed before opening, so reports made while the book is parsed are
        // collected.
        EPub3.setSdkErrorHandler(handler);

        // A spine item missing from the manifest is left out; a manifest file missing from the zip
        // is reported.
        String path = epub("faulty.epub",
                "OEBPS/package.opf", opf("",
                        "<item id=\"ch1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                                + "<item id=\"ch2\" href=\"ch2.xhtml\" media-type=\"application/xhtml+xml\"/>",
                        "<itemref idref=\"ch1\"/><itemref idref=\"gone\"/><itemref idref=\"ch2\"/>"),
                "OEBPS/ch1.xhtml", page("p1"));
        Package pckg = EPub3.openBook(path).getDefaultPackage();
        // The spine keeps ch1 and ch2, and the "gone" itemref is dropped.
        assertEquals(2, pckg.getSpineItems().size());
        assertEquals("ch2", pckg.getSpineItems().get(1).getIdRef());
        // The missing ch2.xhtml file is reported first, and the unknown "gone" idref second.
        assertEquals(2, severeErrors.size());
        assertTrue(severeErrors.get(0), severeErrors.get(0).contains("ch2.xhtml"));
        assertTrue(severeErrors.get(1), severeErrors.get(1).contains("gone"));

        // A zip without container.xml is no book.
        severeErrors.clear();
        // With "mimetype" as the first path, epub writes no container.xml. openBook then returns
        // null and reports one severe error.
        assertNull(EPub3.openBook(epub("empty.epub", "mimetype", "application/epub+zip")));
        assertEquals(1, severeErrors.size());
    }

    /**
     * The arguments come in pairs: even indexes are zip paths and odd indexes are their UTF-8
     * contents, written in the order given. An odd count throws ArrayIndexOutOfBoundsException.
     * container.xml is added first unless the first path is "mimetype".
     */
    private String epub(String name, String... pathsAndTexts) throws Exception {
        File file = tmp.newFile(name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            if (!pathsAndTexts[0].equals("mimetype")) {
                zip.putNextEntry(new ZipEntry("META-INF/container.xml"));
                zip.write(CONTAINER_XML.getBytes(StandardCharsets.UTF_8));
            }
            for (int i = 0; i < pathsAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(pathsAndTexts[i]));
                zip.write(pathsAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file.getPath();
    }

    /**
     * Builds an EPUB 3 package document with identifier "book" and title "Book". meta is placed
     * inside metadata, and manifest and spine are inserted as given.
     */
    private static String opf(String meta, String manifest, String spine) {
        return "<?xml version=\"1.0\"?>\n"
                + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"id\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"id\">book</dc:identifier>"
                + "<dc:title>Book</dc:title>" + meta + "</metadata>"
                + "<manifest>" + manifest + "</manifest><spine>" + spine + "</spine></package>";
    }

    /**
     * Builds a minimal XHTML page whose only paragraph carries the given id.
     */
    private static String page(String id) {
        return "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Page</title></head>"
                + "<body><p id=\"" + id + "\">Text</p></body></html>";
    }
}
