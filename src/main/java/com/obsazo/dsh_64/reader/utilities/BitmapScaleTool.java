package com.obsazo.dsh_64.reader.utilities;

import android.graphics.Bitmap;

/**
 * Fits bitmaps into a target box by scaling and centre cropping.
 */
public class BitmapScaleTool {

    /**
     * If the bitmap is bigger than the desired size in either dimension, this method scales it
     * so it still covers the desired size, then crops its centre so it is not bigger than the
     * desired width and height.
     * @param bitmap the bitmap to resize
     * @param desiredWidth desired width of the bitmap
     * @param desiredHeight desired height of the bitmap
     * @return an updated copy of the passed bitmap
     */
    public static Bitmap resizeBitmapTo(Bitmap bitmap, int desiredWidth, int desiredHeight) {

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        // Check if bitmap needs scaling
        if (bitmapWidth > desiredWidth || bitmapHeight > desiredHeight) {

            // Compute the ratios
            float widthRatio = (float) desiredWidth / bitmapWidth;
            float heightRatio = (float) desiredHeight / bitmapHeight;

            // Scale the bitmap to the desired proportions
            float bestRatio = Math.max(widthRatio, heightRatio);
            bitmap = Bitmap.createScaledBitmap(
                    bitmap,
                    (int)(bitmapWidth * bestRatio),
                    (int)(bitmapHeight * bestRatio),
                    true);

            // Refresh variables
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();

        }

        // Check if bitmap needs cropping
        if (bitmapWidth > desiredWidth || bitmapHeight > desiredHeight) {

            // Centre crop: 200x100 cropped to 100x100 gives x = 50, y = 0.
            int x = (bitmapWidth - desiredWidth) / 2;
            int y = (bitmapHeight - desiredHeight) / 2;

            bitmap = Bitmap.createBitmap(bitmap, x, y, desiredWidth, desiredHeight);

        }

        return bitmap;
    }

}
