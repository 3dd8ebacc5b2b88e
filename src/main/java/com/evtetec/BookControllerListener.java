/*
 * Declares the callbacks that report book operations back to a caller, and because every method is
 * abstract a subclass must override all of them. Server requests (carousels, opened, progression,
 * completion, purchase, similar books, sync) hand back an Error that may be null, along with the
 * affected id or object. Downloads of books, covers, franchise data, carousel backgrounds and
 * samples each get three callbacks: progress as a double, completion with a nullable Error, and
 * cancellation. Cover callbacks also carry an isHighResolution flag, so the two resolution fetches
 * for one Book can be told apart.
 */
package com.evtetec;

import java.util.ArrayList;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public abstract class BookControllerListener {
    public abstract void OnGetWidgetCarouselFromServer(@CheckForNull Error error, @CheckForNull BookCarousel widgetCarousel);
    public abstract void OnGetBookCarouselFromServer(@CheckForNull Error error, @CheckForNull BookCarousel bookCarousel);
    public abstract void OnSetBookOpened(@CheckForNull Error error, @Nonnull String bookId);
    public abstract void OnSetBookProgression(@CheckForNull Error error, @Nonnull String bookId);
    public abstract void OnSetBookCompleted(@CheckForNull Error error, @Nonnull String bookId);
    /**
     * Cover bytes may be null. The flag says which of the two resolutions this result belongs to,
     * matching the flag on the cover download progress, completion and cancel callbacks.
     */
    public abstract void OnGetBookCover(@Nonnull Book book, @CheckForNull byte[] pptCoverData, boolean isHighResolution);
    public abstract void OnGetBookFranchiseIcon(@Nonnull BookFranchise bookFranchise, @CheckForNull byte[] pptCoverData);
    public abstract void OnGetBookFranchiseData(@Nonnull BookFranchise bookFranchise, @CheckForNull BookFranchiseData bookFranchiseData);
    /**
     * The name bytes may be null, but the key list is declared non-null, so a handler can iterate
     * it without a null check, although it may be empty.
     */
    public abstract void OnOpenBook(@Nonnull Book book, @CheckForNull byte[] cukNameData, @Nonnull ArrayList<byte[]> keyDataList);
    public abstract void OnPurchaseBook(@CheckForNull Error error, @CheckForNull Book book);
    /**
     * The similar-books list is non-null even when error is set, so a handler can loop over it
     * without first testing error.
     */
    public abstract void OnGetBooksYouMightLike(@CheckForNull Error error, @Nonnull ArrayList<Book> similarBooks);
    /**
     * There is no Error parameter here. The query is passed back so a handler can match the
     * results to the query that produced them.
     */
    public abstract void OnSearchBook(@Nonnull String query, @Nonnull ArrayList<Book> bookSearchResults);
    public abstract void OnBookDownloadCompleted(@CheckForNull Error error, @Nonnull Book book);
    public abstract void OnBookCoverDownloadCompleted(@CheckForNull Error error, @Nonnull Book book, boolean isHighResolution);
    public abstract void OnBookFranchiseDataDownloadCompleted(@CheckForNull Error error, @Nonnull BookFranchise bookFranchise, @CheckForNull BookFranchiseData bookFranchiseData);
    public abstract void OnBookCarouselBackgroundDownloadCompleted(@CheckForNull Error error, @Nonnull BookCarousel bookCarousel, @CheckForNull byte[] BookCarouselBackgroundData);
    public abstract void OnBookDownloadProgress(@Nonnull Book book, double progress);
    public abstract void OnBookCoverDownloadProgress(@Nonnull Book book, double progress, boolean isHighResolution);
    public abstract void OnBookFranchiseDataDownloadProgress(@Nonnull BookFranchise bookFranchise, double progress);
    public abstract void OnBookCarouselBackgroundDownloadProgress(@Nonnull BookCarousel bookCarousel, double progress);    
    public abstract void OnBookDownloadCancelled(@Nonnull Book book);
    public abstract void OnBookCoverDownloadCancelled(@Nonnull Book book, boolean isHighResolution);
    public abstract void OnBookFranchiseDataDownloadCancelled(@Nonnull BookFranchise bookFranchise);
    public abstract void OnBookCarouselBackgroundDownloadCancelled(@Nonnull BookCarousel bookCarousel);
    public abstract void OnBookSampleDownloadCompleted(@CheckForNull Error error, @Nonnull Book book, @CheckForNull byte[] bkpData, @Nonnull ArrayList<byte[]> keyDataList);
    /**
     * The Readium variants pass a non-null String name where OnBookSampleDownloadCompleted and
     * OnOpenBook pass nullable raw bytes.
     */
    public abstract void OnBookSampleDownloadCompletedReadium(@CheckForNull Error error, @Nonnull Book book, @Nonnull String cukName,@Nonnull ArrayList<byte[]> keyDataList);    
    public abstract void OnBookSampleDownloadProgress(@Nonnull Book book, double progress);
    public abstract void OnBookSampleDownloadCancelled(@Nonnull Book book);

    public abstract void OnOpenBookReadium(@CheckForNull Error error, @Nonnull Book book, @Nonnull String cukName,@Nonnull ArrayList<byte[]> keyDataList);
    public abstract void OnBookEncryptionCompleted(@CheckForNull Error error, @Nonnull Book book);

    /**
     * The sync callbacks carry only a nullable Error; no synced data is passed in.
     */
    public abstract void OnSyncBookWithServer(@CheckForNull Error error);
    public abstract void OnSyncUserBookWithServer(@CheckForNull Error error);
    public abstract void OnSyncBookProfileWithServer(@CheckForNull Error error);
    public abstract void OnSyncBookCarouselsWithServer(@CheckForNull Error error);

    public abstract void OnReadBook(@CheckForNull Error error, @Nonnull Book book, @Nonnull String cukName);
    public abstract void OnReadBookSample(@CheckForNull Error error, @Nonnull Book book, @Nonnull String cukName);
}
