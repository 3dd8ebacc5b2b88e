package com.evtetec;

import java.util.ArrayList;

/**
 * BookController in Java (notes/core.md 3.7); issue 4 fills the method bodies.
 */
final class BookControllerImpl extends BookController {
    final RunLoop.Listeners<BookControllerListener> mListeners = new RunLoop.Listeners<>();

    /**
     * InitializeApplication's step on a worker: books and franchises, carousels, the library, the book profiles of every profile (steps 6-9).
     * Throws the first failure; AppControllerImpl reports it.
     */
    void initSync() throws Http.Failure {
    }

    @Override
    public void SyncBookWithServer() {
    }

    @Override
    public void SyncUserBookWithServer() {
    }

    @Override
    public void SyncBookProfileWithServer() {
    }

    @Override
    public void SyncBookCarouselsWithServer() {
    }

    @Override
    public ArrayList<Book> GetBooks() {
        return new ArrayList<>();
    }

    @Override
    public Book GetBook(String bookId) {
        return null;
    }

    @Override
    public ArrayList<Book> GetUserBooks() {
        return new ArrayList<>();
    }

    @Override
    public void GetBooksYouMightLike() {
    }

    @Override
    public ArrayList<Book> GetLanguageCarouselBooks() {
        return new ArrayList<>();
    }

    @Override
    public ArrayList<Book> GetLocalizedBooks(Book book) {
        return new ArrayList<>();
    }

    @Override
    public void SearchBook(String key) {
    }

    @Override
    public void ReadBookSample(Book book) {
    }

    @Override
    public void DownloadBookSample(Book book, String sampleDownloadDir) {
    }

    @Override
    public void DownloadBookSampleReadium(Book book, String filename) {
    }

    @Override
    public void CancelBookSampleDownload(Book book) {
    }

    @Override
    public void ReadBook(Book book) {
    }

    @Override
    public boolean IsBookDownloaded(Book book) {
        return false;
    }

    @Override
    public void DownloadBook(Book book, String bookDownloadDir) {
    }

    @Override
    public void CancelBookDownload(Book book) {
    }

    @Override
    public void PauseBookDownload(Book book) {
    }

    @Override
    public void ResumeBookDownload(Book book) {
    }

    @Override
    public void DeleteBook(Book book) {
    }

    @Override
    public void OpenBook(Book book) {
    }

    @Override
    public void OpenBookReadium(Book book) {
    }

    @Override
    public void DeleteReadiumBookCache() {
    }

    @Override
    public void PurchaseBook(Book book) {
    }

    @Override
    public boolean IsBookOwned(Book book) {
        return false;
    }

    @Override
    public boolean IsBookPurchased(Book book) {
        return false;
    }

    @Override
    public void SetBookEncryptionKey(String key) {
    }

    @Override
    public void CleanDatabase() {
    }

    @Override
    public void DownloadBookCover(Book book, String bookCoverDownloadDir, boolean isLowRes) {
    }

    @Override
    public void CancelBookCoverDownload(Book book, boolean isLowRes) {
    }

    @Override
    public byte[] GetBookCover(Book book, boolean isLowRes) {
        return null;
    }

    @Override
    public void GetBookCoverAsync(Book book, boolean isLowRes) {
    }

    @Override
    public ArrayList<BookProfile> GetBookProfiles() {
        return new ArrayList<>();
    }

    @Override
    public BookProfile GetBookProfile(String bookId) {
        return null;
    }

    @Override
    public void SetBookProgression(String bookId, int progress) {
    }

    @Override
    public void SetBookCompleted(String bookId) {
    }

    @Override
    public void SetBookOpened(String bookId) {
    }

    @Override
    public void MoveBookToTopOfMyBooks(String bookId) {
    }

    @Override
    public boolean IsFirstTimeDownload(String bookId) {
        return false;
    }

    @Override
    public ArrayList<BookFranchise> GetBookFranchises() {
        return new ArrayList<>();
    }

    @Override
    public BookFranchise GetBookFranchise(String id) {
        return null;
    }

    @Override
    public ArrayList<Book> GetBooksForBookFranchise(BookFranchise bookFranchise) {
        return new ArrayList<>();
    }

    @Override
    public void DownloadBookFranchiseData(BookFranchise bookFranchise, String bookIconDownloadDir, String bookCharacterBackgroundDownloadDir) {
    }

    @Override
    public void CancelBookFranchiseDataDownload(BookFranchise bookFranchise) {
    }

    @Override
    public BookFranchiseData GetBookFranchiseData(BookFranchise bookFranchise) {
        return null;
    }

    @Override
    public void GetBookFranchiseDataAsync(BookFranchise bookFranchise) {
    }

    @Override
    public byte[] GetBookFranchiseIcon(BookFranchise bookFranchise) {
        return null;
    }

    @Override
    public void GetBookFranchiseIconAsync(BookFranchise bookFranchise) {
    }

    @Override
    public BookCarousel GetBookCarousel(String carouselId) {
        return null;
    }

    @Override
    public void GetBookCarouselFromServer(String carouselId) {
    }

    @Override
    public void GetWidgetCarouselFromServer() {
    }

    @Override
    public void DownloadBookCarouselBackground(BookCarousel carousel, String downloadDir) {
    }

    @Override
    public void CancelBookCarouselBackgroundDownload(BookCarousel carousel) {
    }

    @Override
    public byte[] GetBookCarouselBackground(BookCarousel carousel) {
        return null;
    }

    @Override
    public void AddBookControllerListener(BookControllerListener listener) {
        mListeners.add(listener);
    }
}
