/*
 * Value object for one book carousel: id, title, type id and name, flags, a parameter string, a
 * frame count and its list of books. The fields are final, but the list is stored and returned by
 * reference, so code holding it can still add or remove books.
 */
package com.evtetec;

import java.io.Serializable;
import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * Serialization writes the books list along with the other fields, including each Book in it.
 */
public final class BookCarousel implements Serializable {
    @Nonnull
    /*package*/ final String mId;

    @Nonnull
    /*package*/ final String mTitle;

    /*package*/ final int mBookCarouselTypeId;

    @Nonnull
    /*package*/ final String mBookCarouselTypeName;

    /*package*/ final boolean mFeature;

    @Nonnull
    /*package*/ final String mParameter;

    /*package*/ final boolean mAnimated;

    /*package*/ final int mFrameCount;

    @Nonnull
    /*package*/ final ArrayList<Book> mBooks;

    /**
     * No checks are made: frameCount is not tied to animated or to the number of books, and an
     * empty list is kept as given.
     */
    public BookCarousel(@Nonnull String id, @Nonnull String title, int bookCarouselTypeId, @Nonnull String bookCarouselTypeName, boolean feature, @Nonnull String parameter, boolean animated, int frameCount, @Nonnull ArrayList<Book> books) {
        this.mId = id;
        this.mTitle = title;
        this.mBookCarouselTypeId = bookCarouselTypeId;
        this.mBookCarouselTypeName = bookCarouselTypeName;
        this.mFeature = feature;
        this.mParameter = parameter;
        this.mAnimated = animated;
        this.mFrameCount = frameCount;
        this.mBooks = books;
    }

    @Nonnull
    public String getId() {
        return this.mId;
    }

    @Nonnull
    public String getTitle() {
        return this.mTitle;
    }

    public int getBookCarouselTypeId() {
        return this.mBookCarouselTypeId;
    }

    @Nonnull
    public String getBookCarouselTypeName() {
        return this.mBookCarouselTypeName;
    }

    public boolean getFeature() {
        return this.mFeature;
    }

    @Nonnull
    public String getParameter() {
        return this.mParameter;
    }

    public boolean getAnimated() {
        return this.mAnimated;
    }

    public int getFrameCount() {
        return this.mFrameCount;
    }

    @Nonnull
    public ArrayList<Book> getBooks() {
        return this.mBooks;
    }
}
