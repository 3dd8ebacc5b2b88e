/*
 * Exposes a book-catalogue API as an abstract class and backs it with CppProxy, a private nested
 * subclass whose overriding methods each forward to a matching private native_ method through JNI.
 * Each proxy holds an opaque long handle to a native object and passes it as the first argument of
 * every native call, followed by the caller's arguments unchanged. A shared AtomicBoolean records
 * whether that native object has been released: destroy flips it once and calls nativeDestroy, and
 * finalize calls destroy so garbage collection also releases the handle. Calls made after destroy
 * trip an assertion only when assertions are enabled. Void methods return no result to the caller,
 * while the getters return whatever the native side hands back.
 */
package com.evtetec;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public abstract class BookController {

    /**
     * The four Sync methods take no arguments and return nothing, so none of their results come
     * back from the call itself. Any effect can only be seen later, through other methods of this
     * class or through a listener registered with AddBookControllerListener.
     */
    public abstract void SyncBookWithServer();

    public abstract void SyncUserBookWithServer();

    public abstract void SyncBookProfileWithServer();

    public abstract void SyncBookCarouselsWithServer();

    /**
     * Declared never to return null, so callers may iterate the result without a null check; an
     * empty catalogue is expressed as an empty list rather than null.
     */
    @Nonnull
    public abstract ArrayList<Book> GetBooks();

    /**
     * Unlike GetBooks, this single-id lookup may yield null, so callers must test the result
     * before dereferencing it.
     */
    @CheckForNull
    public abstract Book GetBook( @Nonnull String bookId );

    @Nonnull
    public abstract ArrayList<Book> GetUserBooks();

    /**
     * Returns void despite the Get prefix; unlike GetUserBooks, no list comes back from this call.
     */
    public abstract void GetBooksYouMightLike();

    @Nonnull
    public abstract ArrayList<Book> GetLanguageCarouselBooks();

    /**
     * Keyed by a whole Book rather than a string id, unlike GetBook; the returned list is declared
     * non-null, so "no localized versions" arrives as an empty list.
     */
    @Nonnull
    public abstract ArrayList<Book> GetLocalizedBooks( @Nonnull Book book );

    /**
     * The search key is passed as a plain string and nothing is returned, so matches are not
     * delivered through this call's return value.
     */
    public abstract void SearchBook( @Nonnull String key );

    public abstract void ReadBookSample( @Nonnull Book book );

    /**
     * This variant names a target directory, while DownloadBookSampleReadium below names a file;
     * both take the Book as the first argument.
     */
    public abstract void DownloadBookSample( @Nonnull Book book, @Nonnull String sampleDownloadDir );

    public abstract void DownloadBookSampleReadium( @Nonnull Book book, @Nonnull String filename );

    /**
     * Only the Book is passed, so the book alone identifies which sample download to cancel; no
     * directory or file name is needed.
     */
    public abstract void CancelBookSampleDownload( @Nonnull Book book );

    public abstract void ReadBook( @Nonnull Book book );

    /**
     * Gives a synchronous yes/no answer, unlike the void download calls, so it can be polled
     * before calling DownloadBook or OpenBook.
     */
    public abstract boolean IsBookDownloaded( @Nonnull Book book );

    /**
     * DownloadBook, CancelBookDownload, PauseBookDownload and ResumeBookDownload all identify the
     * transfer by the same Book argument; only DownloadBook also takes the destination directory.
     */
    public abstract void DownloadBook( @Nonnull Book book, @Nonnull String bookDownloadDir );

    public abstract void CancelBookDownload( @Nonnull Book book );

    public abstract void PauseBookDownload( @Nonnull Book book );

    public abstract void ResumeBookDownload( @Nonnull Book book );

    public abstract void DeleteBook( @Nonnull Book book );

    public abstract void OpenBook( @Nonnull Book book );

    public abstract void OpenBookReadium( @Nonnull Book book );

    /**
     * Takes no Book, so it is not scoped to a single title by any argument.
     */
    public abstract void DeleteReadiumBookCache();

    public abstract void PurchaseBook( @Nonnull Book book );

    /**
     * Ownership and purchase are separate boolean queries with the same Book argument; the two
     * answers are obtained independently.
     */
    public abstract boolean IsBookOwned( @Nonnull Book book );

    public abstract boolean IsBookPurchased( @Nonnull Book book );

    /**
     * The key string is forwarded to native code as given; the Java side keeps no copy of it in
     * any field.
     */
    public abstract void SetBookEncryptionKey( @Nonnull String key );

    public abstract void CleanDatabase();

    /**
     * isLowRes is a boolean, so it selects one of exactly two cover variants. The same flag
     * appears on the download, cancel, synchronous-get and async-get cover methods.
     */
    public abstract void DownloadBookCover( @Nonnull Book book, @Nonnull String bookCoverDownloadDir,
                                            boolean isLowRes );

    public abstract void CancelBookCoverDownload( @Nonnull Book book, boolean isLowRes );

    /**
     * May return null instead of image bytes, so callers must check before decoding.
     * GetBookCoverAsync below is the void counterpart that returns nothing directly.
     */
    @CheckForNull
    public abstract byte [] GetBookCover( @Nonnull Book book, boolean isLowRes );

    public abstract void GetBookCoverAsync( @Nonnull Book book, boolean isLowRes );

    @Nonnull
    public abstract ArrayList< BookProfile > GetBookProfiles();

    @CheckForNull
    public abstract BookProfile GetBookProfile( @Nonnull String bookId );

    /**
     * The progress value is a plain int with no range enforced at this level.
     */
    public abstract void SetBookProgression( @Nonnull String bookId, int progress );

    public abstract void SetBookCompleted( @Nonnull String bookId );

    public abstract void SetBookOpened( @Nonnull String bookId );

    public abstract void MoveBookToTopOfMyBooks( @Nonnull String bookId );

    /**
     * Keyed by a string id, unlike IsBookDownloaded, which takes a Book object.
     */
    public abstract boolean IsFirstTimeDownload( @Nonnull String bookId );

    @Nonnull
    public abstract ArrayList< BookFranchise > GetBookFranchises();

    @CheckForNull
    public abstract BookFranchise GetBookFranchise( @Nonnull String id );

    @Nonnull
    public abstract ArrayList< Book > GetBooksForBookFranchise(
        @Nonnull BookFranchise bookFranchise );

    /**
     * Takes two separate destination directories, one for icons and one for character backgrounds,
     * in that order after the franchise.
     */
    public abstract void DownloadBookFranchiseData( @Nonnull BookFranchise bookFranchise,
                                                    @Nonnull String bookIconDownloadDir,
                                                    @Nonnull String bookCharacterBackgroundDownloadDir );

    public abstract void CancelBookFranchiseDataDownload( @Nonnull BookFranchise bookFranchise );

    /**
     * The synchronous getters GetBookFranchiseData and GetBookFranchiseIcon may return null; each
     * has a void Async counterpart that returns nothing.
     */
    @CheckForNull
    public abstract BookFranchiseData GetBookFranchiseData( @Nonnull BookFranchise bookFranchise );

    public abstract void GetBookFranchiseDataAsync( @Nonnull BookFranchise bookFranchise );

    @CheckForNull
    public abstract byte [] GetBookFranchiseIcon( @Nonnull BookFranchise bookFranchise );

    public abstract void GetBookFranchiseIconAsync( @Nonnull BookFranchise bookFranchise );

    @CheckForNull
    public abstract BookCarousel GetBookCarousel( @Nonnull String carouselId );

    /**
     * Void, so the fetched carousel is not returned; GetBookCarousel is the synchronous lookup by
     * the same id and may return null.
     */
    public abstract void GetBookCarouselFromServer( @Nonnull String carouselId );

    public abstract void GetWidgetCarouselFromServer();

    /**
     * The carousel background follows the same download, cancel and get pattern as the covers, but
     * without a resolution flag.
     */
    public abstract void DownloadBookCarouselBackground( @Nonnull BookCarousel carousel,
                                                         @Nonnull String downloadDir );

    public abstract void CancelBookCarouselBackgroundDownload( @Nonnull BookCarousel carousel );

    @CheckForNull
    public abstract byte [] GetBookCarouselBackground( @Nonnull BookCarousel carousel );

    public abstract void AddBookControllerListener( @CheckForNull BookControllerListener listener );

    /**
     * Being private, only code inside BookController can name this type; being static, it holds no
     * reference to an enclosing instance; being final, it cannot be subclassed. Nothing in this
     * class calls its private constructor, and JNI can invoke a constructor regardless of its
     * access modifier.
     */
    private static final class CppProxy extends BookController {
        /**
         * Opaque pointer-sized handle, fixed at construction by the final modifier. Every native_
         * method receives it as its first argument; its numeric value has no meaning on the Java
         * side.
         */
        private final long nativeRef;
        /**
         * Starts false and is only ever set to true. Being atomic, it lets an explicit destroy on
         * one thread and finalize on the finalizer thread agree on which of them releases the
         * native object.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean( false );

        private CppProxy( long nativeRef ) {
            // A zero handle is refused with a RuntimeException, so the constructor never yields a
            // proxy without a non-zero native handle.
            if ( nativeRef == 0 ) {
                throw new RuntimeException( "nativeRef is zero" );
            }
            this.nativeRef = nativeRef;
        }

        /**
         * The handle is passed explicitly rather than read from a field on the native side,
         * matching the convention of every native_ method in this class.
         */
        private native void nativeDestroy( long _nativeRef );

        public void destroy() {
            // getAndSet returns the previous value and stores true in one atomic step. For
            // example, if two threads call destroy at once, one sees false and proceeds while the
            // other sees true and skips, so nativeDestroy runs at most once per proxy.
            boolean destroyed = this.destroyed.getAndSet( true );
            if ( !destroyed ) {
                nativeDestroy( this.nativeRef );
            }
        }

        /**
         * Invoked by the garbage collector once the proxy is unreachable, and only then releases
         * the native object if destroy has not already done so. Because of the flag, an earlier
         * explicit destroy makes this call a no-op before super.finalize runs.
         */
        protected void finalize() throws Throwable {
            destroy();
            super.finalize();
        }

        @Override
        public void AddBookControllerListener( BookControllerListener listener ) {
            // This guard opens every forwarding method. It is evaluated only when the JVM runs
            // with assertions enabled (-ea); otherwise the call goes straight on to the native
            // method with the stored handle.
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            // The listener, possibly null per the abstract declaration, is handed to native code
            // as is; the Java side keeps no reference to it.
            native_AddBookControllerListener( this.nativeRef, listener );
        }

        private native void native_AddBookControllerListener( long _nativeRef,
                                                              BookControllerListener listener );

        @Override
        public void SyncBookWithServer() {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            // Only the handle is passed; the method has no other arguments and no return value to
            // relay.
            native_SyncBookWithServer( this.nativeRef );
        }

        private native void native_SyncBookWithServer( long _nativeRef );

        @Override
        public void SyncUserBookWithServer() {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            native_SyncUserBookWithServer( this.nativeRef );
        }

        private native void native_SyncUserBookWithServer( long _nativeRef );

        @Override
        public void SyncBookProfileWithServer() {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            native_SyncBookProfileWithServer( this.nativeRef );
        }

        private native void native_SyncBookProfileWithServer( long _nativeRef );

        @Override
        public void SyncBookCarouselsWithServer() {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            native_SyncBookCarouselsWithServer( this.nativeRef );
        }

        private native void native_SyncBookCarouselsWithServer( long _nativeRef );

        @Override
        @Nonnull
        public ArrayList< Book > GetBooks() {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            // The native result is returned as is, without copying or a null check, so the
            // @Nonnull promise rests on what the native method produces.
            return native_GetBooks( this.nativeRef );
        }

        private native ArrayList< Book > native_GetBooks( long _nativeRef );

        @Override
        @CheckForNull
        public Book GetBook( @Nonnull String bookId ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            // A null from native code is passed straight through, which is what the @CheckForNull
            // contract on GetBook allows.
            return native_GetBook( this.nativeRef, bookId );
        }

        private native Book native_GetBook( long _nativeRef, String bookId );

        @Override
        @Nonnull
        public ArrayList< Book > GetUserBooks() {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            return native_GetUserBooks( this.nativeRef );
        }

        private native ArrayList< Book > native_GetUserBooks( long _nativeRef );

        @Override
        public void GetBooksYouMightLike() {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            // Nothing is returned here, matching the void abstract declaration.
            native_GetBooksYouMightLike( this.nativeRef );
        }

        private native void native_GetBooksYouMightLike( long _nativeRef );

        @Override
        @Nonnull
        public ArrayList< Book > GetLanguageCarouselBooks() {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            return native_GetLanguageCarouselBooks( this.nativeRef );
        }

        private native ArrayList< Book > native_GetLanguageCarouselBooks( long _nativeRef );

        @Override
        @Nonnull
        public ArrayList< Book > GetLocalizedBooks( @Nonnull Book book ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            // The Book object itself crosses into native code, not an id extracted from it.
            return native_GetLocalizedBooks( this.nativeRef, book );
        }

        private native ArrayList< Book > native_GetLocalizedBooks( long _nativeRef, Book book );

        @Override
        public void SearchBook( @Nonnull String key ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            native_SearchBook( this.nativeRef, key );
        }

        private native void native_SearchBook( long _nativeRef, String key );

        @Override
        public void ReadBookSample( @Nonnull Book book ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            native_ReadBookSample( this.nativeRef, book );
        }

        private native void native_ReadBookSample( long _nativeRef, Book book );

        @Override
        public void DownloadBookSample( @Nonnull Book book,
                                        @Nonnull String sampleDownloadDir ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            // Arguments are forwarded in declaration order: handle, book, then directory.
            native_DownloadBookSample( this.nativeRef, book, sampleDownloadDir );
        }

        private native void native_DownloadBookSample( long _nativeRef, Book book,
                                                       String sampleDownloadDir );

        @Override
        public void DownloadBookSampleReadium( @Nonnull Book book,
                                               @Nonnull String filename ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            // Same shape as DownloadBookSample, except that the second string is a file name
            // rather than a directory.
            native_DownloadBookSampleReadium( this.nativeRef, book, filename );
        }

        private native void native_DownloadBookSampleReadium( long _nativeRef, Book book,
                                                              String filename );

        @Override
        public void CancelBookSampleDownload( @Nonnull Book book ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            native_CancelBookSampleDownload( this.nativeRef, book );
        }

        private native void native_CancelBookSampleDownload( long _nativeRef, Book book );

        @Override
        public void ReadBook( @Nonnull Book book ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            native_ReadBook( this.nativeRef, book );
        }

        private native void native_ReadBook( long _nativeRef, Book book );

        @Override
        public boolean IsBookDownloaded( @Nonnull Book book ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            // The boolean comes straight from native code, with no caching on the Java side, so
            // each call queries again.
            return native_IsBookDownloaded( this.nativeRef, book );
        }

        private native boolean native_IsBookDownloaded( long _nativeRef, Book book );

        @Override
        public void DownloadBook( @Nonnull Book book, @Nonnull String bookDownloadDir ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            native_DownloadBook( this.nativeRef, book, bookDownloadDir );
        }

        private native void native_DownloadBook( long _nativeRef, Book book, String bookDownloadDir );

        @Override
        public void CancelBookDownload( @Nonnull Book book ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            native_CancelBookDownload( this.nativeRef, book );
        }

        private native void native_CancelBookDownload( long _nativeRef, Book book );

        @Override
        public void PauseBookDownload( @Nonnull Book book ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            native_PauseBookDownload( this.nativeRef, book );
        }

        private native void native_PauseBookDownload( long _nativeRef, Book book );

        @Override
        public void ResumeBookDownload( @Nonnull Book book ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            native_ResumeBookDownload( this.nativeRef, book );
        }

        private native void native_ResumeBookDownload( long _nativeRef, Book book );

        @Override
        public void DeleteBook( @Nonnull Book book ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            native_DeleteBook( this.nativeRef, book );
        }

        private native void native_DeleteBook( long _nativeRef, Book book );

        @Override
        public void OpenBook( @Nonnull Book book ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            native_OpenBook( this.nativeRef, book );
        }

        private native void native_OpenBook( long _nativeRef, Book book );

        @Override
        public void OpenBookReadium( @Nonnull Book book ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            native_OpenBookReadium( this.nativeRef, book );
        }

        private native void native_OpenBookReadium( long _nativeRef, Book book );

        @Override
        public void DeleteReadiumBookCache() {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            native_DeleteReadiumBookCache( this.nativeRef );
        }

        private native void native_DeleteReadiumBookCache( long _nativeRef );

        @Override
        public void PurchaseBook( @Nonnull Book book ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            // Void, so the outcome of the purchase is not reported through this return value;
            // IsBookPurchased is the separate query.
            native_PurchaseBook( this.nativeRef, book );
        }

        private native void native_PurchaseBook( long _nativeRef, Book book );

        @Override
        public boolean IsBookOwned( @Nonnull Book book ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            return native_IsBookOwned( this.nativeRef, book );
        }

        private native boolean native_IsBookOwned( long _nativeRef, Book book );

        @Override
        public boolean IsBookPurchased( @Nonnull Book book ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            return native_IsBookPurchased( this.nativeRef, book );
        }

        private native boolean native_IsBookPurchased( long _nativeRef, Book book );

        @Override
        public void SetBookEncryptionKey( @Nonnull String key ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            // The key string is passed through in a single call and not kept in this proxy.
            native_SetBookEncryptionKey( this.nativeRef, key );
        }

        private native void native_SetBookEncryptionKey( long _nativeRef, String key );

        @Override
        public void CleanDatabase() {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            native_CleanDatabase( this.nativeRef );
        }

        private native void native_CleanDatabase( long _nativeRef );

        @Override
        public void DownloadBookCover( @Nonnull Book book,
                                       @Nonnull String bookCoverDownloadDir, boolean isLowRes ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            // All four arguments, including isLowRes, reach native code unchanged.
            native_DownloadBookCover( this.nativeRef, book, bookCoverDownloadDir, isLowRes );
        }

        private native void native_DownloadBookCover( long _nativeRef, Book book,
                                                      String bookCoverDownloadDir, boolean isLowRes );

        @Override
        public void CancelBookCoverDownload( @Nonnull Book book, boolean isLowRes ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            native_CancelBookCoverDownload( this.nativeRef, book, isLowRes );
        }

        private native void native_CancelBookCoverDownload( long _nativeRef, Book book,
                                                            boolean isLowRes );

        @Override
        @CheckForNull
        public byte [] GetBookCover( @Nonnull Book book, boolean isLowRes ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            // The byte array is returned without copying, so the caller receives exactly the array
            // object the native side produced.
            return native_GetBookCover( this.nativeRef, book, isLowRes );
        }

        private native byte [] native_GetBookCover( long _nativeRef, Book book, boolean isLowRes );

        @Override
        public void GetBookCoverAsync( @Nonnull Book book, boolean isLowRes ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            native_GetBookCoverAsync( this.nativeRef, book, isLowRes );
        }

        private native void native_GetBookCoverAsync( long _nativeRef, Book book,
                                                      boolean isLowRes );

        @Override
        @Nonnull
        public ArrayList< BookProfile > GetBookProfiles() {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            return native_GetBookProfiles( this.nativeRef );
        }

        private native ArrayList< BookProfile > native_GetBookProfiles( long _nativeRef );

        @Override
        @CheckForNull
        public BookProfile GetBookProfile( @Nonnull String bookId ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            return native_GetBookProfile( this.nativeRef, bookId );
        }

        private native BookProfile native_GetBookProfile( long _nativeRef, String bookId );

        /**
         * The parameter is named progression here and progress in the abstract declaration; Java
         * matches overrides by type, not by name, so this still overrides SetBookProgression.
         */
        @Override
        public void SetBookProgression( @Nonnull String bookId, int progression ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            // The int is forwarded with no clamping, so values such as -5 or 150 reach native code
            // unchanged.
            native_SetBookProgression( this.nativeRef, bookId, progression );
        }

        private native void native_SetBookProgression( long _nativeRef, String bookId,
                                                       int progression );

        @Override
        public void SetBookCompleted( @Nonnull String bookId ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            native_SetBookCompleted( this.nativeRef, bookId );
        }

        private native void native_SetBookCompleted( long _nativeRef, String bookId );

        @Override
        public void SetBookOpened( @Nonnull String bookId ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            native_SetBookOpened( this.nativeRef, bookId );
        }

        private native void native_SetBookOpened( long _nativeRef, String bookId );

        @Override
        public void MoveBookToTopOfMyBooks( @Nonnull String bookId ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            native_MoveBookToTopOfMyBooks( this.nativeRef, bookId );
        }

        private native void native_MoveBookToTopOfMyBooks( long _nativeRef, String bookId );

        @Override
        public boolean IsFirstTimeDownload( @Nonnull String bookId ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            // Unlike IsBookDownloaded, this query sends only the id string across, not a Book
            // object.
            return native_IsFirstTimeDownload( this.nativeRef, bookId );
        }

        private native boolean native_IsFirstTimeDownload( long _nativeRef, String bookId );

        @Override
        @Nonnull
        public ArrayList< BookFranchise > GetBookFranchises() {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            return native_GetBookFranchises( this.nativeRef );
        }

        private native ArrayList< BookFranchise > native_GetBookFranchises( long _nativeRef );

        @Override
        @CheckForNull
        public BookFranchise GetBookFranchise( @Nonnull String id ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            return native_GetBookFranchise( this.nativeRef, id );
        }

        private native BookFranchise native_GetBookFranchise( long _nativeRef, String id );

        @Override
        @Nonnull
        public ArrayList< Book > GetBooksForBookFranchise(
                @Nonnull BookFranchise bookFranchise ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            // The franchise object is forwarded and the resulting list is returned without any
            // null check.
            return native_GetBooksForBookFranchise( this.nativeRef, bookFranchise );
        }

        private native ArrayList< Book > native_GetBooksForBookFranchise( long _nativeRef,
                                                                          BookFranchise bookFranchise );

        @Override
        public void DownloadBookFranchiseData( @Nonnull BookFranchise bookFranchise,
                                               @Nonnull String bookIconDownloadDir, @Nonnull String bookCharacterBackgroundDownloadDir ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            // Both directory strings are passed after the franchise in the same order as the
            // abstract method: icons first, then character backgrounds.
            native_DownloadBookFranchiseData( this.nativeRef, bookFranchise,
                    bookIconDownloadDir, bookCharacterBackgroundDownloadDir );
        }

        private native void native_DownloadBookFranchiseData( long _nativeRef,
                                                              BookFranchise bookFranchise, String bookIconDownloadDir,
                                                              String bookCharacterBackgroundDownloadDir );

        @Override
        public void CancelBookFranchiseDataDownload( @Nonnull BookFranchise bookFranchise ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            native_CancelBookFranchiseDataDownload( this.nativeRef, bookFranchise );
        }

        private native void native_CancelBookFranchiseDataDownload( long _nativeRef,
                                                                    BookFranchise bookFranchise );

        @Override
        @CheckForNull
        public BookFranchiseData GetBookFranchiseData( @Nonnull BookFranchise bookFranchise ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            // A null result is passed through, consistent with the @CheckForNull declaration.
            return native_GetBookFranchiseData( this.nativeRef, bookFranchise );
        }

        private native BookFranchiseData native_GetBookFranchiseData( long _nativeRef,
                                                                      BookFranchise bookFranchise );

        @Override
        public void GetBookFranchiseDataAsync( @Nonnull BookFranchise bookFranchise ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            native_GetBookFranchiseDataAsync( this.nativeRef, bookFranchise );
        }

        private native void native_GetBookFranchiseDataAsync( long _nativeRef,
                                                              BookFranchise bookFranchise );

        @Override
        @CheckForNull
        public byte [] GetBookFranchiseIcon( @Nonnull BookFranchise bookFranchise ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            // Returns the raw icon bytes, or null, exactly as the native method yields them.
            return native_GetBookFranchiseIcon( this.nativeRef, bookFranchise );
        }

        private native byte [] native_GetBookFranchiseIcon( long _nativeRef,
                                                            BookFranchise bookFranchise );

        @Override
        public void GetBookFranchiseIconAsync( @Nonnull BookFranchise bookFranchise ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            native_GetBookFranchiseIconAsync( this.nativeRef, bookFranchise );
        }

        private native void native_GetBookFranchiseIconAsync( long _nativeRef,
                                                              BookFranchise bookFranchise );

        @Override
        @CheckForNull
        public BookCarousel GetBookCarousel( @Nonnull String carouselId ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            // Keyed by a carousel id string; a null result passes straight back to the caller.
            return native_GetBookCarousel( this.nativeRef, carouselId );
        }

        private native BookCarousel native_GetBookCarousel( long _nativeRef, String carouselId );

        @Override
        public void GetBookCarouselFromServer( @Nonnull String carouselId ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            native_GetBookCarouselFromServer( this.nativeRef, carouselId );
        }

        private native void native_GetBookCarouselFromServer( long _nativeRef, String carouselId );

        @Override
        public void GetWidgetCarouselFromServer() {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            // No carousel id is passed, unlike GetBookCarouselFromServer, so this request takes
            // only the handle.
            native_GetWidgetCarouselFromServer( this.nativeRef );
        }

        private native void native_GetWidgetCarouselFromServer( long _nativeRef );

        @Override
        public void DownloadBookCarouselBackground( @Nonnull BookCarousel carousel,
                                                    @Nonnull String downloadDir ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            // The carousel and its directory are forwarded in the same order as the abstract
            // declaration.
            native_DownloadBookCarouselBackground( this.nativeRef, carousel, downloadDir );
        }

        private native void native_DownloadBookCarouselBackground( long _nativeRef,
                                                                   BookCarousel carousel, String downloadDir );

        @Override
        public void CancelBookCarouselBackgroundDownload( @Nonnull BookCarousel carousel ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            native_CancelBookCarouselBackgroundDownload( this.nativeRef, carousel );
        }

        private native void native_CancelBookCarouselBackgroundDownload( long _nativeRef,
                                                                         BookCarousel carousel );

        @Override
        @CheckForNull
        public byte [] GetBookCarouselBackground( @Nonnull BookCarousel carousel ) {
            assert !this.destroyed.get()
                : "trying to use a destroyed object";
            // A null background is passed straight back to the caller, consistent with the
            // @CheckForNull declaration.
            return native_GetBookCarouselBackground( this.nativeRef, carousel );
        }

        private native byte [] native_GetBookCarouselBackground( long _nativeRef,
                                                                 BookCarousel carousel );
    }
}
