package com.obsazo.dsh_64.reader.utilities;

import android.content.res.Resources;
import android.util.Log;
import android.util.TypedValue;

/**
 * Static sizes shared across the app; the container size must be set before calculateWebViewSize
 * is called.
 */
public class Dimensions {

    private static int screenWidth, screenHeight, webViewWidth, webViewHeight;
    private static int ebookContainerWidth = 0;
    private static int ebookContainerHeight = 0;

    /**
     * Returns 0 when the display metrics are not available.
     */
    public static float getFloatForDp(int dp) {
        float dpFloat = 0;
        try {
            dpFloat = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    (float) dp,
                    Resources.getSystem().getDisplayMetrics());
        } catch (NullPointerException e) {
            Log.d("dsh", "Dimensions.getFloatForDp caught NullPointerException.");
        }

        return dpFloat;
    }

    public static void setEbookContainerSize(int width, int height) {
        Dimensions.ebookContainerWidth = width;
        Dimensions.ebookContainerHeight = height;
    }

    public static void setScreenSize(int width, int height) {
        Dimensions.screenWidth = width;
        Dimensions.screenHeight = height;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Set the web view size we want to use based on the page size calculated for the 'ebook'.
     * @param pageWidth the width of the ebook page, originally based on the viewport width found
     *                  in the ebook's xhtml content
     * @param pageHeight the height of the ebook page, originally based on the viewport height
     *                   found in the ebook's xhtml content
     */
    public static void calculateWebViewSize(int pageWidth, int pageHeight) {

        // Assume the page will always be landscape - show two pages
        pageWidth *= 2;

        float widthRatio = (float) ebookContainerWidth / (float) pageWidth;
        float heightRatio = (float) ebookContainerHeight / (float) pageHeight;

        // The smaller ratio is the one that fits. For a 1000x600 container and a 400x600 page (800
        // wide for two pages), the ratios are 1.25 and 1.0, so height rules: each web view is
        // ceil(1.0*800/2) = 400 wide and 600 high.
        if (heightRatio < widthRatio) {
            // Erring on the side of 'taller', datum will be height
            // The width of a webView with double the page width is still half the page width
            float scale = heightRatio * pageWidth;
            webViewWidth = (int)Math.ceil(scale / 2);
            webViewHeight = ebookContainerHeight;
        } else {
            // Erring on the side of 'wider' (or equal ratio), datum will be width
            webViewWidth = ebookContainerWidth / 2;
            webViewHeight = (int)Math.ceil(pageHeight * widthRatio);
        }

    }

    public static int getWebViewWidth() {
        return webViewWidth;
    }

    public static int getWebViewHeight() {
        return webViewHeight;
    }

}
