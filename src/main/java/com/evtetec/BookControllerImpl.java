/*
 * Mirrors the server's catalogue, carousels, library and per-profile reading state into the shared
 * Store. It answers queries from that copy, and fetches images and book packages to disk. Network
 * syncs run on Core.work workers, and every result reaches listeners through mListeners.post.
 * Reading-state writes go through record, which changes the local list with apply and queues the
 * same event with Core.defer; syncBookProfiles replays events still queued over fresh server data.
 * Downloads are Assets jobs named by keys such as "book:{id}", so each Cancel method only needs
 * the same key.
 */
package com.evtetec;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * BookController in Java.
 * Store sections: "books", "franchises", "carousels" (with "bookIds"), "library" ([{bookId, purchased, addedDate}]),
 * "bookProfiles" (profileId to [BookProfile]), "downloadedOnce" ([bookId]).
 * Files: images/covers/{id}_low|_high, images/franchises/{id}/icon|background,
 * images/carousels/{id}/background, books/{id}/ and samples/{id}/ (book.epub, thumbnails/, .complete).
 * Reading-state writes change the store at once and go to the server as deferred events (Core.defer).
 */
final class BookControllerImpl extends BookController {
    /**
     * Listeners of this controller; every answer, from a worker or from a download callback,
     * reaches them through post rather than by a direct call.
     */
    final RunLoop.Listeners<BookControllerListener> mListeners = new RunLoop.Listeners<>();
    /** The answers waiting on each franchise's download in flight. */
    private final Map<String, ArrayList<Runnable>> mFranchiseRequests = new ConcurrentHashMap<>();
    private volatile String mEncryptionKey = "";

    /**
     * InitializeApplication's step on a worker: books and franchises, carousels, the library, the book profiles of every profile.
     * Throws the first failure; AppControllerImpl reports it.
     */
    void initSync() throws Http.Failure {
        // A failure stops the chain: an exception from one step skips the later syncs, so a failed
        // catalogue sync leaves carousels, library and book profiles as they were.
        syncCatalogue();
        syncCarousels();
        syncLibrary();
        // The profiles come from the user controller, so they must already be loaded;
        // syncBookProfiles skips any with an empty id.
        for (UserProfile profile : user().GetUserProfiles()) syncBookProfiles(profile.getProfileId());
    }

    /**
     * Wraps JSONObject.put so that callers, lambdas included, need not handle the checked
     * JSONException; a failure becomes an unchecked IllegalArgumentException carrying it.
     */
    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ---- sync

    private void syncCatalogue() throws Http.Failure {
        // Both requests finish before the Store is touched, so a failed franchises request leaves
        // the stored books unchanged too.
        JSONArray books = Http.getArray("books");
        JSONArray franchises = Http.getArray("franchises");
        Store store = Core.store();
        // One lock around both puts lets readers that also synchronize on the store see books and
        // franchises replaced together, never one new and one old.
        synchronized (store) {
            store.put("books", books);
            store.put("franchises", franchises);
        }
    }

    private void syncCarousels() throws Http.Failure {
        JSONArray carousels = Http.getArray("carousels");
        Core.store().put("carousels", carousels);
    }

    void syncLibrary() throws Http.Failure {
        // Replaces the whole library with the server's list; entries added locally by
        // addEntitlement stay only if the server returns them too.
        JSONArray library = Http.getArray("users/" + Http.enc(Core.userId()) + "/books");
        Core.store().put("library", library);
    }

    private void syncBookProfiles(String profileId) throws Http.Failure {
        // An empty id means there is no current profile (see profileId), so there is nothing to
        // fetch and the call returns without an error.
        if (profileId.isEmpty()) return;
        // Prefix of the event paths that record builds for this profile; the text between it and
        // "/events" is the book id segment.
        String events = profilePath(profileId) + "/books/";
        JSONArray list = Http.getArray(profilePath(profileId) + "/bookprofiles");
        Store store = Core.store();
        synchronized (store) {
            // events still waiting in the outbox stay visible
            JSONArray outbox = store.array("outbox");
            for (int i = 0; i < outbox.length(); i++) {
                JSONObject entry = outbox.optJSONObject(i);
                // An outbox entry that is not an object is read as an empty path and so never
                // matches.
                String path = entry == null ? "" : entry.optString("path");
                // Example: a queued path ending in /books/abc/events gives the book id "abc", and
                // its body is applied over the fresh server list, so a progression not yet sent is
                // not rolled back by the server's older value.
                if (path.startsWith(events) && path.endsWith("/events")) {
                    apply(list, profileId, path.substring(events.length(), path.length() - "/events".length()), entry.optJSONObject("body"));
                }
            }
            // The replayed list replaces the profile's stored list wholesale.
            put(store.object("bookProfiles"), profileId, list);
            store.changed();
        }
    }

    @Override
    public void SyncBookWithServer() {
        // Each Sync method does its network work on a worker and always posts its listener
        // callback, with whatever Error Core.attempt returns.
        Core.work(() -> {
            Error result = Core.attempt(this::syncCatalogue);
            mListeners.post(l -> l.OnSyncBookWithServer(result));
        });
    }

    @Override
    public void SyncUserBookWithServer() {
        Core.work(() -> {
            Error result = Core.attempt(() -> {
                syncLibrary();
                // The book profiles are fetched only if syncLibrary succeeded, because its
                // exception ends the attempt.
                syncBookProfiles(profileId());
            });
            mListeners.post(l -> l.OnSyncUserBookWithServer(result));
        });
    }

    @Override
    public void SyncBookProfileWithServer() {
        Core.work(() -> {
            Error result = Core.attempt(() -> syncBookProfiles(profileId()));
            mListeners.post(l -> l.OnSyncBookProfileWithServer(result));
        });
    }

    @Override
    public void SyncBookCarouselsWithServer() {
        Core.work(() -> {
            Error result = Core.attempt(this::syncCarousels);
            mListeners.post(l -> l.OnSyncBookCarouselsWithServer(result));
        });
    }

    // ---- catalogue, lists, search

    /** The catalogue by id, in server order (hidden books included). */
    private static Map<String, Book> catalogue() {
        // LinkedHashMap keeps the server's order; a repeated id replaces the book but keeps the
        // position of its first occurrence.
        Map<String, Book> books = new LinkedHashMap<>();
        Store store = Core.store();
        synchronized (store) {
            // Books are built while holding the store lock, so a concurrent syncCatalogue cannot
            // swap the array mid-read; the returned map is new and needs no lock.
            for (Book book : Json.list(store.array("books"), Json::book)) books.put(book.getId(), book);
        }
        return books;
    }

    private static ArrayList<Book> visible() {
        ArrayList<Book> books = new ArrayList<>();
        // Hidden books stay in catalogue() for lookups by id (GetBook, carousels, the library) and
        // are dropped only here, for lists the user browses.
        for (Book book : catalogue().values()) if (!book.getIsHiddenContent()) books.add(book);
        return books;
    }

    /**
     * Sorts by getReleaseDate in descending order, using that value's own natural ordering.
     */
    private static final Comparator<Book> NEWEST_FIRST = Comparator.comparing(Book::getReleaseDate).reversed();

    /** The first two letters of the current locale's code ("fr" for fr_FR). */
    private static String language() {
        // Falls back to the configured locale code when no current locale is set.
        LocalizationLocale locale = AppControllerImpl.sInstance.mLocalization.GetCurrentLocale();
        String code = locale != null ? locale.getCode() : Core.config().getLocaleCode();
        // A code of two letters or fewer is used whole.
        return code.length() > 2 ? code.substring(0, 2) : code;
    }

    @Override
    public ArrayList<Book> GetBooks() {
        // A new list on each call; unlike visible(), it includes hidden books.
        return new ArrayList<>(catalogue().values());
    }

    @Override
    public Book GetBook(String bookId) {
        return catalogue().get(bookId);
    }

    @Override
    public ArrayList<Book> GetUserBooks() {
        Map<String, Book> books = catalogue();
        Map<String, String> added = new LinkedHashMap<>();
        Map<String, Long> order = new LinkedHashMap<>();
        Store store = Core.store();
        synchronized (store) {
            JSONArray library = store.array("library");
            for (int i = 0; i < library.length(); i++) {
                JSONObject entry = library.optJSONObject(i);
                // A repeated bookId keeps its first position in the map but takes the later
                // addedDate.
                if (entry != null) added.put(Json.str(entry, "bookId"), Json.str(entry, "addedDate"));
            }
            // Sort keys come from the current profile's book profiles; a book without one, or with
            // an unparsable sortOrder, gets 0.
            JSONArray profiles = store.object("bookProfiles").optJSONArray(profileId());
            for (BookProfile profile : Json.list(profiles, Json::bookProfile)) order.put(profile.getBookId(), number(profile.getSortOrder()));
        }
        ArrayList<Book> owned = new ArrayList<>();
        // Library entries whose book is not in the catalogue are left out; hidden books are kept
        // because catalogue() includes them.
        for (String id : added.keySet()) if (books.containsKey(id)) owned.add(books.get(id));
        // Both keys are reversed: higher sortOrder first, then the greater addedDate string.
        // Example: sortOrders 1700 and 1500 plus a book without a profile give 1700, then 1500,
        // then the unprofiled book (0).
        owned.sort(Comparator.comparing((Book b) -> order.getOrDefault(b.getId(), 0L)).thenComparing(b -> added.get(b.getId())).reversed());
        return owned;
    }

    /**
     * Lenient parse for sortOrder strings: surrounding spaces are trimmed, and text that is not a
     * long, such as "" or "12a", counts as 0.
     */
    private static long number(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Not owned, not hidden, in the current language (else any): books of the user's franchises first, then the newest; at most 20. */
    @Override
    public void GetBooksYouMightLike() {
        Core.work(() -> {
            Set<String> franchises = new HashSet<>();
            // Franchises the user already owns a book from; their other books get lifted to the
            // front.
            for (Book book : GetUserBooks()) franchises.add(book.getFranchiseId());
            ArrayList<Book> candidates = new ArrayList<>();
            // IsBookOwned looks in the library, so any entry, whether bought or read, excludes the
            // book.
            for (Book book : visible()) if (!IsBookOwned(book)) candidates.add(book);
            ArrayList<Book> books = new ArrayList<>();
            String language = language();
            for (Book book : candidates) if (book.getLanguageIso().startsWith(language)) books.add(book);
            // When no unowned book matches the language, all unowned visible books are used
            // instead.
            if (books.isEmpty()) books = candidates;
            // false sorts before true, so books of the user's franchises come first, and within
            // each group the newest come first. Example: an older book of an owned franchise
            // precedes an unrelated new one.
            books.sort(Comparator.comparing((Book b) -> !franchises.contains(b.getFranchiseId())).thenComparing(NEWEST_FIRST));
            // Copied out of subList so the posted list stands on its own; with fewer than 20 books
            // all are returned.
            ArrayList<Book> result = new ArrayList<>(books.subList(0, Math.min(20, books.size())));
            // The error passed here is always null.
            mListeners.post(l -> l.OnGetBooksYouMightLike(null, result));
        });
    }

    @Override
    public ArrayList<Book> GetLanguageCarouselBooks() {
        ArrayList<Book> books = new ArrayList<>();
        String language = language();
        // Unlike GetBooksYouMightLike, owned books stay and there is no fallback: with no match,
        // the list is empty.
        for (Book book : visible()) if (book.getLanguageIso().startsWith(language)) books.add(book);
        books.sort(NEWEST_FIRST);
        return books;
    }

    @Override
    public ArrayList<Book> GetLocalizedBooks(Book book) {
        ArrayList<Book> books = new ArrayList<>();
        // A book without a localization group is its own only localization.
        if (book.getLocalizationGroupId().isEmpty()) {
            books.add(book);
            return books;
        }
        // The result includes the given book itself and hidden books, since the full catalogue is
        // scanned.
        for (Book other : catalogue().values()) if (other.getLocalizationGroupId().equals(book.getLocalizationGroupId())) books.add(other);
        return books;
    }

    /** Non-hidden books whose title, isbn13 or franchise name, characters or tags contain the key (any case); title matches first. */
    @Override
    public void SearchBook(String key) {
        Core.work(() -> {
            // Case is folded with Locale.ROOT on both sides so matching does not vary with the
            // device locale; an empty key matches every visible book.
            String needle = key.toLowerCase(Locale.ROOT);
            Map<String, String> franchiseText = new LinkedHashMap<>();
            for (BookFranchise f : GetBookFranchises()) {
                // Name, characters and tags are joined with newlines into one lowercase string per
                // franchise, so one contains test covers all three.
                franchiseText.put(f.getId(), (f.getName() + "\n" + f.getCharacters() + "\n" + f.getTags()).toLowerCase(Locale.ROOT));
            }
            ArrayList<Book> byTitle = new ArrayList<>();
            ArrayList<Book> byOther = new ArrayList<>();
            for (Book book : visible()) {
                // A title match skips the other tests, so each book appears at most once.
                if (book.getTitle().toLowerCase(Locale.ROOT).contains(needle)) byTitle.add(book);
                else if (book.getIsbn13().toLowerCase(Locale.ROOT).contains(needle)
                        || franchiseText.getOrDefault(book.getFranchiseId(), "").contains(needle)) byOther.add(book);
            }
            // Title matches keep catalogue order and come before the other matches.
            byTitle.addAll(byOther);
            mListeners.post(l -> l.OnSearchBook(key, byTitle));
        });
    }

    @Override
    public ArrayList<BookFranchise> GetBookFranchises() {
        Store store = Core.store();
        synchronized (store) {
            // Parsed under the store lock into fresh objects on each call, so GetBookFranchise is
            // a linear scan that returns null for an unknown id.
            return Json.list(store.array("franchises"), Json::franchise);
        }
    }

    @Override
    public BookFranchise GetBookFranchise(String id) {
        for (BookFranchise franchise : GetBookFranchises()) if (franchise.getId().equals(id)) return franchise;
        return null;
    }

    /** Non-hidden books of the franchise, one per localization group (the current language, else en_US, else the first), newest first. */
    @Override
    public ArrayList<Book> GetBooksForBookFranchise(BookFranchise bookFranchise) {
        ArrayList<Book> books = new ArrayList<>();
        // A null franchise gives an empty list rather than an error.
        if (bookFranchise == null) return books;
        String language = language();
        Map<String, Book> groups = new LinkedHashMap<>();
        for (Book book : visible()) {
            if (!book.getFranchiseId().equals(bookFranchise.getId())) continue;
            // An ungrouped book gets "#" plus its id as its key, so it stays alone and cannot
            // merge with a real group.
            String group = book.getLocalizationGroupId().isEmpty() ? "#" + book.getId() : book.getLocalizationGroupId();
            Book chosen = groups.get(group);
            // Keeps the lowest rank per group, and on a tie the earlier book in catalogue order.
            // Example with language "fr": a group of de_DE, en_US and fr_FR keeps fr_FR (rank 0);
            // without fr_FR it keeps en_US (rank 1).
            if (chosen == null || rank(book, language) < rank(chosen, language)) groups.put(group, book);
        }
        books.addAll(groups.values());
        books.sort(NEWEST_FIRST);
        return books;
    }

    /**
     * 0 when the book's language starts with the current two-letter code, 1 for exactly "en_US", 2
     * otherwise.
     */
    private static int rank(Book book, String language) {
        if (book.getLanguageIso().startsWith(language)) return 0;
        return book.getLanguageIso().equals("en_US") ? 1 : 2;
    }

    @Override
    public BookCarousel GetBookCarousel(String carouselId) {
        // Ids in the carousel that are missing from the catalogue are dropped, hidden books are
        // kept, and the carousel's order is kept.
        Map<String, Book> books = catalogue();
        Store store = Core.store();
        synchronized (store) {
            JSONArray carousels = store.array("carousels");
            for (int i = 0; i < carousels.length(); i++) {
                JSONObject c = carousels.optJSONObject(i);
                // Entries that are not objects or have another id are skipped; the first match
                // wins, and null means no stored carousel has that id.
                if (c == null || !Json.str(c, "id").equals(carouselId)) continue;
                ArrayList<Book> list = new ArrayList<>();
                for (String id : Json.strings(c.optJSONArray("bookIds"))) if (books.containsKey(id)) list.add(books.get(id));
                return Json.carousel(c, list);
            }
        }
        return null;
    }

    @Override
    public void GetBookCarouselFromServer(String carouselId) {
        Core.work(() -> {
            Error error = null;
            BookCarousel carousel = null;
            try {
                JSONObject c = Http.getObject("carousels/" + Http.enc(carouselId));
                Store store = Core.store();
                synchronized (store) {
                    JSONArray carousels = store.array("carousels");
                    int i = 0;
                    while (i < carousels.length() && !Json.str(carousels.optJSONObject(i), "id").equals(Json.str(c, "id"))) i++;
                    // The loop stops at the first stored carousel with the same id, or at the end
                    // of the array; put(i) then replaces that carousel or appends the new one.
                    carousels.put(i, c);
                    store.changed();
                }
                // Read back through GetBookCarousel so the answer has its books resolved from the
                // catalogue, like a local read.
                carousel = GetBookCarousel(Json.str(c, "id"));
            } catch (Http.Failure f) {
                error = f.error;
            } catch (org.json.JSONException e) {
                // A malformed answer becomes a JSON parse error instead of ending the worker with
                // an exception.
                error = new Error(ErrorType.APPLICATION, ErrorCode.JSONPARSEERROR, e.getMessage());
            }
            Error result = error;
            BookCarousel answer = carousel;
            // The id "widget" selects the widget callback, so a direct call with "widget" answers
            // the same way as GetWidgetCarouselFromServer.
            if (carouselId.equals("widget")) mListeners.post(l -> l.OnGetWidgetCarouselFromServer(result, answer));
            else mListeners.post(l -> l.OnGetBookCarouselFromServer(result, answer));
        });
    }

    @Override
    public void GetWidgetCarouselFromServer() {
        GetBookCarouselFromServer("widget");
    }

    // ---- library, purchase, subscription reads

    private static JSONObject entitlement(String bookId) {
        // Linear scan of the library under the store lock; returns the first entry for the book,
        // or null.
        Store store = Core.store();
        synchronized (store) {
            JSONArray library = store.array("library");
            for (int i = 0; i < library.length(); i++) {
                JSONObject entry = library.optJSONObject(i);
                if (entry != null && Json.str(entry, "bookId").equals(bookId)) return entry;
            }
        }
        return null;
    }

    private static void addEntitlement(JSONObject entry) {
        Store store = Core.store();
        synchronized (store) {
            JSONArray library = store.array("library");
            // Scans backwards so that removing an entry does not shift the ones still to visit;
            // every older entry for the book goes, then the new one is appended, leaving one entry
            // per book.
            for (int i = library.length() - 1; i >= 0; i--) {
                if (Json.str(library.optJSONObject(i), "bookId").equals(Json.str(entry, "bookId"))) library.remove(i);
            }
            library.put(entry);
            store.changed();
        }
    }

    @Override
    public boolean IsBookOwned(Book book) {
        return entitlement(book.getId()) != null;
    }

    @Override
    public boolean IsBookPurchased(Book book) {
        JSONObject entry = entitlement(book.getId());
        // A book owned without a purchase, as after ReadBook, reads as false, and so does an entry
        // without a purchased field.
        return entry != null && entry.optBoolean("purchased");
    }

    /** The current profile buys the book with its tokens; the server's refusal (e.g. too few tokens) comes back as it describes it. */
    @Override
    public void PurchaseBook(Book book) {
        Core.work(() -> {
            Error error = Core.attempt(() -> {
                Object answer = Http.send("POST", profilePath(profileId()) + "/books/" + Http.enc(book.getId()) + "/purchase", new JSONObject());
                // An answer that is not an object is treated as empty, so nothing changes locally
                // and no error comes from it.
                JSONObject result = answer instanceof JSONObject ? (JSONObject) answer : new JSONObject();
                JSONObject entry = result.optJSONObject("entitlement");
                if (entry != null) addEntitlement(entry);
                JSONObject profile = result.optJSONObject("profile");
                // The returned profile, for example with its new token count, is applied through
                // the user controller so that its state follows the purchase.
                if (profile != null) user().applyProfile(Json.userProfile(profile));
            });
            mListeners.post(l -> l.OnPurchaseBook(error, book));
        });
    }

    /** A subscriber's read: the server adds the book to the library without a purchase. */
    @Override
    public void ReadBook(Book book) {
        Core.work(() -> {
            Error result = Core.attempt(() -> {
                Object answer = Http.send("POST", "users/" + Http.enc(Core.userId()) + "/books/" + Http.enc(book.getId()) + "/read", new JSONObject());
                JSONObject entry = answer instanceof JSONObject ? ((JSONObject) answer).optJSONObject("entitlement") : null;
                if (entry != null) addEntitlement(entry);
            });
            // The package URL is posted even when the request failed, together with the error.
            String url = Assets.rebase(packagePath(book, "book.bkp"));
            mListeners.post(l -> l.OnReadBook(result, book, url));
        });
    }

    @Override
    public void SetBookEncryptionKey(String key) {
        mEncryptionKey = key;
    }

    @Override
    public void CleanDatabase() {
        Store store = Core.store();
        synchronized (store) {
            store.remove("books");
            store.remove("franchises");
            store.remove("carousels");
        }
        // Only the catalogue sections are dropped; the library, book profiles and downloaded files
        // stay. The save runs on a worker.
        Core.work(store::save);
    }

    // ---- images

    private static String packagePath(Book book, String name) {
        return "books/" + book.getId() + "/package/" + name;
    }

    private static File cover(Book book, boolean isLowRes) {
        return Core.file("images/covers/" + book.getId() + (isLowRes ? "_low" : "_high"));
    }

    /**
     * The key names the Assets job, so that CancelBookCoverDownload can reach it; cover() gives
     * the file where the image is kept.
     */
    private static String coverKey(Book book, boolean isLowRes) {
        return "cover:" + book.getId() + (isLowRes ? ":low" : ":high");
    }

    @Override
    public void DownloadBookCover(Book book, String bookCoverDownloadDir, boolean isLowRes) {
        // The directory argument is handed to Assets as the source URL of the download.
        Assets.download(coverKey(book, isLowRes), bookCoverDownloadDir, cover(book, isLowRes), new Assets.Callback() {
            @Override
            public void done(Error error) {
                mListeners.post(l -> l.OnBookCoverDownloadCompleted(error, book, isLowRes));
            }

            @Override
            public void cancelled() {
                mListeners.post(l -> l.OnBookCoverDownloadCancelled(book, isLowRes));
            }
        });
    }

    @Override
    public void CancelBookCoverDownload(Book book, boolean isLowRes) {
        Assets.cancel(coverKey(book, isLowRes));
    }

    @Override
    public byte[] GetBookCover(Book book, boolean isLowRes) {
        // Reads whatever is on disk now; no download is started.
        return Assets.read(cover(book, isLowRes));
    }

    @Override
    public void GetBookCoverAsync(Book book, boolean isLowRes) {
        File file = cover(book, isLowRes);
        // The asset name depends on the resolution; fetchMissing skips the request when the file
        // already exists.
        String url = "books/" + book.getId() + "/assets/" + (isLowRes ? "thumbnail-xhdpi.jpg" : "cover.jpg");
        // The listener gets the file as read after the attempt; the download error itself is not
        // passed on.
        fetchMissing(new String[]{coverKey(book, isLowRes)}, new String[]{url}, new File[]{file}, 0, null,
                error -> mListeners.post(l -> l.OnGetBookCover(book, Assets.read(file), isLowRes)));
    }

    /**
     * Downloads the missing ones of files[i..] in turn, then tells the first file's error (the later files are optional);
     * a cancelled download counts as an error.
     */
    private static void fetchMissing(String[] keys, String[] urls, File[] files, int i, Error first, Consumer<Error> done) {
        // End of the chain: done receives the first file's error, or null.
        if (i == files.length) {
            done.accept(first);
            return;
        }
        // A file already on disk is skipped without a request.
        if (files[i].isFile()) {
            fetchMissing(keys, urls, files, i + 1, first, done);
            return;
        }
        Assets.download(keys[i], urls[i], files[i], new Assets.Callback() {
            @Override
            public void done(Error error) {
                // Only index 0 may set the error; later files pass the earlier value on. Example:
                // if the icon succeeds and the background fails, the result is null; if the icon
                // fails, the result is the icon's error whatever the background does.
                fetchMissing(keys, urls, files, i + 1, i == 0 ? error : first, done);
            }

            @Override
            public void cancelled() {
                // This calls the callback's own done, so the chain goes on to the next file; only
                // a cancel of the first file becomes an error, and a later cancel counts as
                // success.
                done(i == 0 ? localError("cancelled") : null);
            }
        });
    }

    private static File[] franchiseFiles(BookFranchise f) {
        // Index 0 is the icon and index 1 the background, matching franchiseKeys and the URL order
        // in fetchFranchise.
        return new File[]{Core.file("images/franchises/" + f.getId() + "/icon"), Core.file("images/franchises/" + f.getId() + "/background")};
    }

    private static String[] franchiseKeys(BookFranchise f) {
        return new String[]{"franchise:" + f.getId() + ":icon", "franchise:" + f.getId() + ":background"};
    }

    @Override
    public void DownloadBookFranchiseData(BookFranchise bookFranchise, String bookIconDownloadDir, String bookCharacterBackgroundDownloadDir) {
        String[] keys = franchiseKeys(bookFranchise);
        File[] files = franchiseFiles(bookFranchise);
        boolean[] cancelled = {false};
        // The background download starts only after the icon download ends, whatever its result; a
        // cancel of either ends the step with the cancelled callback.
        Assets.download(keys[0], bookIconDownloadDir, files[0], new Assets.Callback() {
            @Override
            public void done(Error iconError) {
                Assets.download(keys[1], bookCharacterBackgroundDownloadDir, files[1], new Assets.Callback() {
                    @Override
                    public void done(Error backgroundError) {
                        // FranchiseFragment asks again for both while either is missing: a missing one is an error
                        Error error = iconError != null ? iconError : backgroundError;
                        // On success the data is read back from disk, so the listener gets the
                        // icon and background just written.
                        mListeners.post(l -> l.OnBookFranchiseDataDownloadCompleted(error, bookFranchise,
                                error == null ? GetBookFranchiseData(bookFranchise) : null));
                    }

                    @Override
                    public void cancelled() {
                        mListeners.post(l -> l.OnBookFranchiseDataDownloadCancelled(bookFranchise));
                    }
                });
            }

            @Override
            public void cancelled() {
                mListeners.post(l -> l.OnBookFranchiseDataDownloadCancelled(bookFranchise));
            }
        });
    }

    @Override
    public void CancelBookFranchiseDataDownload(BookFranchise bookFranchise) {
        // Cancels by both keys, which reaches whichever of the two downloads is running.
        for (String key : franchiseKeys(bookFranchise)) Assets.cancel(key);
    }

    /** Null unless the icon is on disk (callers decode the icon of any non-null answer); the background may be null. */
    @Override
    public BookFranchiseData GetBookFranchiseData(BookFranchise bookFranchise) {
        File[] files = franchiseFiles(bookFranchise);
        byte[] icon = Assets.read(files[0]);
        return icon == null ? null : new BookFranchiseData(bookFranchise.getId(), icon, Assets.read(files[1]));
    }

    /** Downloads the missing icon and background first (one request per franchise at a time), then answers. */
    @Override
    public void GetBookFranchiseDataAsync(BookFranchise bookFranchise) {
        fetchFranchise(bookFranchise, () -> mListeners.post(l -> l.OnGetBookFranchiseData(bookFranchise, GetBookFranchiseData(bookFranchise))));
    }

    private void fetchFranchise(BookFranchise f, Runnable then) {
        // The check and the add must happen together; without this lock, two callers could both
        // see no entry and start two fetches. The ConcurrentHashMap alone does not make the pair
        // atomic.
        synchronized (mFranchiseRequests) {
            boolean inFlight = mFranchiseRequests.containsKey(f.getId());
            mFranchiseRequests.computeIfAbsent(f.getId(), k -> new ArrayList<>()).add(then);
            // A caller that joins a running fetch only queues its answer; the first caller starts
            // the download.
            if (inFlight) return;
        }
        String assets = "franchises/" + f.getId() + "/assets/";
        fetchMissing(franchiseKeys(f), new String[]{assets + "character_icon-xhdpi.png", assets + "character_background-ipad-xhdpi.jpg"},
                franchiseFiles(f), 0, null, error -> {
                    ArrayList<Runnable> waiting;
                    // The list is removed under the lock, so any later request starts a new fetch
                    // instead of joining a finished one.
                    synchronized (mFranchiseRequests) {
                        waiting = mFranchiseRequests.remove(f.getId());
                    }
                    // Waiters run outside the lock, in the order they asked, and each reads the
                    // files for itself.
                    for (Runnable r : waiting) r.run();
                });
    }

    @Override
    public byte[] GetBookFranchiseIcon(BookFranchise bookFranchise) {
        return bookFranchise == null ? null : Assets.read(franchiseFiles(bookFranchise)[0]);
    }

    @Override
    public void GetBookFranchiseIconAsync(BookFranchise bookFranchise) {
        fetchFranchise(bookFranchise, () -> mListeners.post(l -> l.OnGetBookFranchiseIcon(bookFranchise, GetBookFranchiseIcon(bookFranchise))));
    }

    private static File carouselBackground(BookCarousel carousel) {
        return Core.file("images/carousels/" + carousel.getId() + "/background");
    }

    @Override
    public void DownloadBookCarouselBackground(BookCarousel carousel, String downloadDir) {
        File file = carouselBackground(carousel);
        Assets.download("carousel:" + carousel.getId(), downloadDir, file, new Assets.Callback() {
            @Override
            public void done(Error error) {
                // Bytes are read only after a successful download; on error the listener gets
                // null.
                byte[] bytes = error == null ? Assets.read(file) : null;
                mListeners.post(l -> l.OnBookCarouselBackgroundDownloadCompleted(error, carousel, bytes));
            }

            @Override
            public void cancelled() {
                mListeners.post(l -> l.OnBookCarouselBackgroundDownloadCancelled(carousel));
            }
        });
    }

    @Override
    public void CancelBookCarouselBackgroundDownload(BookCarousel carousel) {
        Assets.cancel("carousel:" + carousel.getId());
    }

    @Override
    public byte[] GetBookCarouselBackground(BookCarousel carousel) {
        return Assets.read(carouselBackground(carousel));
    }

    // ---- book files: packages and samples

    private static Error localError(String description) {
        // All errors made locally share one type and code; only the description tells them apart.
        return new Error(ErrorType.APPLICATION, ErrorCode.INTERNALAPPLICATIONERROR, description);
    }

    /** books/{id}/ or samples/{id}/ */
    private static File folder(Book book, boolean sample) {
        return Core.file((sample ? "samples/" : "books/") + book.getId());
    }

    private static boolean unpacked(File dir) {
        // Both must exist: the marker alone is not enough if book.epub is gone, and an EPUB
        // without the marker may come from an unpacking that did not finish.
        return new File(dir, ".complete").isFile() && new File(dir, "book.epub").isFile();
    }

    /**
     * Fetches a package (.bkp: a zip of book.epub and thumbnails/; or a bare EPUB) to dir and unpacks it there: book.epub,
     * thumbnails/, then the ".complete" marker. The callback's done comes after the unpacking, on the worker.
     * Returns false when it joined a running fetch of the same package.
     */
    static boolean fetchPackage(String key, String url, File dir, Assets.Callback callback) {
        // The package is written inside the target folder, next to what it unpacks to.
        File pkg = new File(dir, "package.bkp");
        return Assets.download(key, url, pkg, new Assets.Callback() {
            @Override
            public void progress(long done, long total) {
                callback.progress(done, total);
            }

            @Override
            public void done(Error error) {
                // A package that cannot be unpacked turns a successful download into an
                // application error.
                if (error == null) {
                    try {
                        unpack(pkg, dir);
                    } catch (IOException e) {
                        error = localError("bad book package: " + e.getMessage());
                    }
                }
                // Deleted on every outcome, so a broken package is downloaded afresh next time.
                pkg.delete();
                callback.done(error);
            }

            @Override
            public void cancelled() {
                callback.cancelled();
            }
        });
    }

    private static void unpack(File pkg, File dir) throws IOException {
        File marker = new File(dir, ".complete");
        File epub = new File(dir, "book.epub");
        // The marker goes first, so from here to the end the folder does not count as unpacked,
        // and an interrupted unpacking leaves it to be fetched again.
        marker.delete();
        // Old thumbnails are removed so that pages of an earlier package do not linger.
        delete(new File(dir, "thumbnails"));
        boolean bare;
        try (ZipFile zip = new ZipFile(pkg)) {
            // A zip with a top-level "mimetype" entry is taken as a bare EPUB; any other zip must
            // hold book.epub.
            bare = zip.getEntry("mimetype") != null;
            if (!bare) {
                if (zip.getEntry("book.epub") == null) throw new IOException("no book.epub in the package");
                for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                    ZipEntry entry = entries.nextElement();
                    String name = entry.getName();
                    // Only book.epub and files under thumbnails/ are extracted; directories and
                    // any name containing ".." are skipped.
                    if (entry.isDirectory() || name.contains("..") || !(name.equals("book.epub") || name.startsWith("thumbnails/"))) continue;
                    File out = new File(dir, name);
                    // Creates thumbnails/ and any subfolder an entry needs.
                    out.getParentFile().mkdirs();
                    try (InputStream in = zip.getInputStream(entry)) {
                        Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        // A bare EPUB is copied whole, after the zip has been closed.
        if (bare) Files.copy(pkg.toPath(), epub.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // createNewFile returns false when the marker already exists, so an error is raised only
        // when the marker still is not a file.
        if (!marker.createNewFile() && !marker.isFile()) throw new IOException("cannot mark " + dir);
    }

    /** The page thumbnails of an unpacked book or sample, in page (file name) order. */
    private static ArrayList<byte[]> thumbnails(File dir) {
        ArrayList<byte[]> thumbs = new ArrayList<>();
        // Only regular files are listed; listFiles gives null when the folder is missing, which
        // yields an empty list.
        File[] files = new File(dir, "thumbnails").listFiles(File::isFile);
        if (files == null) return thumbs;
        // File sorts by path text character by character, so "10.jpg" comes before "2.jpg".
        Arrays.sort(files);
        for (File file : files) {
            byte[] bytes = Assets.read(file);
            // Files that cannot be read are skipped, so the list may be shorter than the folder.
            if (bytes != null) thumbs.add(bytes);
        }
        return thumbs;
    }

    static void delete(File file) {
        // listFiles is null for a plain file or a missing path, so the recursion stops there and
        // only delete() is tried; failures are ignored.
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    @Override
    public void ReadBookSample(Book book) {
        // No network here: the sample is only named by its URL, or refused with an error and an
        // empty URL.
        if (!book.getSampleAvailable()) {
            Error error = localError("no sample for this book");
            mListeners.post(l -> l.OnReadBookSample(error, book, ""));
            return;
        }
        String url = Assets.rebase(packagePath(book, "sample.bkp"));
        mListeners.post(l -> l.OnReadBookSample(null, book, url));
    }

    /** Fetches the sample (the URL of OnReadBookSample) unless it is on disk; the result goes to one of the two listener calls. */
    private void fetchSample(Book book, String url, boolean readium) {
        File dir = folder(book, true);
        // Shared by the on-disk case and the fresh-download case so both answer alike; readium
        // picks a file path or the EPUB's bytes.
        Runnable finish = () -> {
            ArrayList<byte[]> thumbs = thumbnails(dir);
            File epub = new File(dir, "book.epub");
            if (readium) mListeners.post(l -> l.OnBookSampleDownloadCompletedReadium(null, book, epub.getPath(), thumbs));
            else mListeners.post(l -> l.OnBookSampleDownloadCompleted(null, book, Assets.read(epub), thumbs));
        };
        // An unpacked sample is answered at once, without progress callbacks.
        if (unpacked(dir)) {
            finish.run();
            return;
        }
        fetchPackage("sample:" + book.getId(), url, dir, new Assets.Callback() {
            @Override
            public void progress(long done, long total) {
                // Progress is reported only when the total is known, as a fraction from 0 to 1.
                if (total > 0) mListeners.post(l -> l.OnBookSampleDownloadProgress(book, (double) done / total));
            }

            @Override
            public void done(Error error) {
                if (error == null) {
                    finish.run();
                } else if (readium) {
                    // A failure still uses the completion callback of the chosen kind, with empty
                    // data.
                    mListeners.post(l -> l.OnBookSampleDownloadCompletedReadium(error, book, "", new ArrayList<>()));
                } else {
                    mListeners.post(l -> l.OnBookSampleDownloadCompleted(error, book, null, new ArrayList<>()));
                }
            }

            @Override
            public void cancelled() {
                mListeners.post(l -> l.OnBookSampleDownloadCancelled(book));
            }
        });
    }

    @Override
    public void DownloadBookSample(Book book, String sampleDownloadDir) {
        // The second argument is used as the download URL.
        fetchSample(book, sampleDownloadDir, false);
    }

    @Override
    public void DownloadBookSampleReadium(Book book, String filename) {
        fetchSample(book, filename, true);
    }

    @Override
    public void CancelBookSampleDownload(Book book) {
        Assets.cancel("sample:" + book.getId());
    }

    /** The package of a full book; the download queue uses it too. */
    boolean fetchBook(Book book, String url, Assets.Callback callback) {
        // An empty URL falls back to the book's package path, books/{id}/package/book.bkp.
        return fetchPackage("book:" + book.getId(), url.isEmpty() ? packagePath(book, "book.bkp") : url, folder(book, false), new Assets.Callback() {
            @Override
            public void progress(long done, long total) {
                callback.progress(done, total);
            }

            @Override
            public void done(Error error) {
                if (error == null) {
                    Store store = Core.store();
                    synchronized (store) {
                        JSONArray once = store.array("downloadedOnce");
                        // The id is added once; IsFirstTimeDownload reads this list, and
                        // DeleteBook does not clear it.
                        if (!Json.strings(once).contains(book.getId())) once.put(book.getId());
                        store.changed();
                    }
                }
                // The caller's done comes after the store update, so it already sees the book as
                // downloaded once.
                callback.done(error);
            }

            @Override
            public void cancelled() {
                callback.cancelled();
            }
        });
    }

    @Override
    public boolean IsBookDownloaded(Book book) {
        // True only after unpacking finished; a running or interrupted download reads as false.
        return unpacked(folder(book, false));
    }

    @Override
    public void DownloadBook(Book book, String bookDownloadDir) {
        fetchBook(book, bookDownloadDir, new Assets.Callback() {
            @Override
            public void progress(long done, long total) {
                if (total > 0) mListeners.post(l -> l.OnBookDownloadProgress(book, (double) done / total));
            }

            @Override
            public void done(Error error) {
                mListeners.post(l -> l.OnBookDownloadCompleted(error, book));
            }

            @Override
            public void cancelled() {
                mListeners.post(l -> l.OnBookDownloadCancelled(book));
            }
        });
    }

    @Override
    public void CancelBookDownload(Book book) {
        Assets.cancel("book:" + book.getId());
    }

    @Override
    public void PauseBookDownload(Book book) {
        DownloadQueueImpl queue = DownloadQueueImpl.get();
        // Acts only when the queue is downloading this very book at the moment; otherwise nothing
        // happens.
        if (queue.isCurrent(book)) queue.PauseDownloadCurrentBook();
    }

    @Override
    public void ResumeBookDownload(Book book) {
        DownloadQueueImpl queue = DownloadQueueImpl.get();
        if (queue.isCurrent(book)) queue.ResumeDownloadCurrentBook();
    }

    /** At once: the book's files go (a queued download of it is cancelled); the library keeps the book. */
    @Override
    public void DeleteBook(Book book) {
        // The queue is told first, before the folder and the reader's cached copy are removed.
        DownloadQueueImpl.get().cancel(book);
        delete(folder(book, false));
        delete(Core.file("readium_cache/" + book.getId() + ".epub"));
    }

    @Override
    public void OpenBook(Book book) {
        // Both open calls end in the same Readium answer.
        OpenBookReadium(book);
    }

    /** Hands the reader the stored EPUB (books are kept unencrypted, so no cached copy is made) and its page thumbnails. */
    @Override
    public void OpenBookReadium(Book book) {
        Core.work(() -> {
            File dir = folder(book, false);
            // Checked on the worker at each call, so a book deleted after its download is reported
            // as not downloaded.
            if (!unpacked(dir)) {
                Error error = localError("book not downloaded");
                mListeners.post(l -> l.OnOpenBookReadium(error, book, "", new ArrayList<>()));
                return;
            }
            String path = new File(dir, "book.epub").getPath();
            ArrayList<byte[]> thumbs = thumbnails(dir);
            mListeners.post(l -> l.OnOpenBookReadium(null, book, path, thumbs));
        });
    }

    /** Empties readium_cache/, where decrypted copies would go; the books themselves stay. */
    @Override
    public void DeleteReadiumBookCache() {
        // Only the folder's contents go; a missing folder gives null and nothing happens.
        File[] cached = Core.file("readium_cache").listFiles();
        if (cached != null) for (File file : cached) delete(file);
    }

    @Override
    public boolean IsFirstTimeDownload(String bookId) {
        Store store = Core.store();
        synchronized (store) {
            // True until fetchBook has succeeded once for this id.
            return !Json.strings(store.array("downloadedOnce")).contains(bookId);
        }
    }

    // ---- book profiles of the current profile

    private static UserControllerImpl user() {
        // Every profile read and update here goes through the app's user controller.
        return AppControllerImpl.sInstance.mUser;
    }

    private static String profileId() {
        UserProfile profile = user().GetCurrentUserProfile();
        // No current profile gives "", which callers take as no profile: syncBookProfiles returns
        // at once and record returns false.
        return profile == null ? "" : profile.getProfileId();
    }

    private static String profilePath(String profileId) {
        // Both ids are URL-encoded into the path; record and syncBookProfiles build event paths
        // from it, so the two stay in step.
        return "users/" + Http.enc(Core.userId()) + "/profiles/" + Http.enc(profileId);
    }

    @Override
    public ArrayList<BookProfile> GetBookProfiles() {
        Store store = Core.store();
        synchronized (store) {
            return Json.list(store.object("bookProfiles").optJSONArray(profileId()), Json::bookProfile);
        }
    }

    @Override
    public BookProfile GetBookProfile(String bookId) {
        for (BookProfile profile : GetBookProfiles()) if (profile.getBookId().equals(bookId)) return profile;
        return null;
    }

    /**
     * Applies a reading event ({type: opened|progression|completed|moveToTop, progression?, sortOrder?, at}) to a profile's
     * list, adding the book's entry when it has none. The server does the same with the same event.
     */
    private static void apply(JSONArray list, String profileId, String bookId, JSONObject event) {
        // A null body, such as an outbox entry without one, changes nothing.
        if (event == null) return;
        JSONObject entry = null;
        // Finds the first entry for the book; the loop condition stops there.
        for (int i = 0; i < list.length() && entry == null; i++) {
            if (Json.str(list.optJSONObject(i), "bookId").equals(bookId)) entry = list.optJSONObject(i);
        }
        if (entry == null) {
            // A new entry starts unviewed, not completed and at progression 0, with a sortOrder of
            // now, so it sorts above older books in GetUserBooks.
            entry = Json.obj("bookId", bookId, "profileId", profileId, "lastViewed", "", "sortOrder",
                    String.valueOf(System.currentTimeMillis()), "progression", 0, "completed", false);
            list.put(entry);
        }
        switch (event.optString("type")) {
            case "opened":
                put(entry, "lastViewed", event.optString("at"));
                break;
            case "progression":
                // The latest value is stored as sent, whether higher or lower than before.
                put(entry, "progression", event.optInt("progression"));
                break;
            case "completed":
                put(entry, "completed", true);
                break;
            case "moveToTop":
                put(entry, "sortOrder", event.optString("sortOrder"));
                break;
            // An unknown type still adds the entry but changes nothing else.
            default:
                break;
        }
    }

    /** Applies the event to the current profile's book profiles at once and sends it later (outbox). */
    private boolean record(String bookId, JSONObject event) {
        String profileId = profileId();
        // Without a current profile nothing is stored or sent, and the caller gets false.
        if (profileId.isEmpty()) return false;
        // SimpleDateFormat is not thread-safe, so a new one is made per call; it gives UTC time to
        // the second with a literal Z.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The time is stamped into the event before it is applied and sent, so local state and the
        // queued request carry the same "at".
        put(event, "at", iso.format(new Date()));
        Store store = Core.store();
        synchronized (store) {
            JSONObject section = store.object("bookProfiles");
            JSONArray list = section.optJSONArray(profileId);
            // A profile without a stored list gets an empty one, put in the section before apply
            // fills it.
            if (list == null) {
                list = new JSONArray();
                put(section, profileId, list);
            }
            apply(list, profileId, bookId, event);
            store.changed();
        }
        // Sent later through the outbox; until then syncBookProfiles replays the event over server
        // data.
        Core.defer("POST", profilePath(profileId) + "/books/" + Http.enc(bookId) + "/events", event);
        return true;
    }

    @Override
    public void SetBookProgression(String bookId, int progress) {
        // The listener hears only when the event was recorded; without a profile there is no
        // callback.
        if (record(bookId, Json.obj("type", "progression", "progression", progress))) {
            mListeners.post(l -> l.OnSetBookProgression(null, bookId));
        }
    }

    /** At once: the book is completed and the current profile gets its stars (3 when the book names none) and the rank they pass. */
    @Override
    public void SetBookCompleted(String bookId) {
        if (!record(bookId, Json.obj("type", "completed"))) return;
        UserProfile profile = user().GetCurrentUserProfile();
        Book book = GetBook(bookId);
        // record returned true, so a current profile exists. Stars grow by the book's award, or by
        // 3 when the award is 0 or the book is unknown. Example: 10 stars and an award of 5 give
        // 15; an award of 0 gives 13.
        int stars = profile.getStars() + (book != null && book.getStarsAwarded() > 0 ? book.getStarsAwarded() : 3);
        // The rank is looked up for the new total; with none found, rankId keeps its old value.
        ProfileRank rank = user().GetProfileRankForStars(stars);
        JSONObject changed = Json.of(profile);
        put(changed, "stars", stars);
        if (rank != null) put(changed, "rankId", rank.getId());
        // Applied through the user controller at once; no separate request for the stars is made
        // here.
        user().applyProfile(Json.userProfile(changed));
        mListeners.post(l -> l.OnSetBookCompleted(null, bookId));
    }

    @Override
    public void SetBookOpened(String bookId) {
        if (record(bookId, Json.obj("type", "opened"))) {
            mListeners.post(l -> l.OnSetBookOpened(null, bookId));
        }
    }

    @Override
    public void MoveBookToTopOfMyBooks(String bookId) {
        // The new sortOrder is now in milliseconds, as text, which GetUserBooks parses to put this
        // book first; no listener is told.
        record(bookId, Json.obj("type", "moveToTop", "sortOrder", String.valueOf(System.currentTimeMillis())));
    }

    @Override
    public void AddBookControllerListener(BookControllerListener listener) {
        mListeners.add(listener);
    }
}
