package com.obsazo.dsh_64.helpers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.obsazo.dsh_64.managers.RefManager;

import java.lang.ref.WeakReference;

/**
 * Class containing all helper methods for Bitmaps.
 */
public class DSHBitmapHelper {

    /////////////////////////////////////////////////////////////////
    //////////////////////////    VARIABLES     /////////////////////
    ////////////////////////////////////////////////////////////////

    public enum IMAGE_TYPE {
        THUMBNAIL,
        COVER,
        BANNER
    }

    public final static int THUMBNAIL_HEIGHT = 384;
    public final static int COVER_WIDTH = 768;

    /////////////////////////////////////////////////////////////////
    //////////////////////////    METHODS     ///////////////////////
    ////////////////////////////////////////////////////////////////

    /**
     * Call this method to load a bitmap into an imageview asynchronously.
     * @param data the index of the data associated with your bitmap to retrieve
     * @param imageView you image view to attach the bitmap to.
     * @param defaultArt the default art to use while the cover is loading.
     */
    public static void loadBitmap(int data, ImageView imageView, IMAGE_TYPE i_Type, Bitmap defaultArt) {
        // A new task starts only when no task is attached to this view or the attached one was for
        // other data and has been cancelled.
        if (cancelPotentialWork(data, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(imageView, i_Type);
            // The task is tied to the drawable so a later call on the same view can find and
            // cancel it; the default art shows until then.
            final AsyncDrawable asyncDrawable = new AsyncDrawable(RefManager.getInstance().getCurrentActivity().getResources(),defaultArt , task);
            imageView.setImageDrawable(asyncDrawable);
            task.execute(data);
        }
    }

    /**
     * Returns false when the view already loads this same data, so the caller skips duplicate
     * work.
     */
    public static boolean cancelPotentialWork(int data, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final int bitmapData = bitmapWorkerTask.data;
            // A different index means the view was reused for other content, so the older load is
            // cancelled.
            if (bitmapData != data) {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    /**
     * Returns null for a null view, a drawable that is not an AsyncDrawable, or a task already
     * collected.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    public static Bitmap scaleThumbnail(Bitmap i_Bitmap) {
        // Height is cast to float so the ratio keeps its fraction; a zero height gives an infinite
        // or NaN ratio.
        float aspectRatio = i_Bitmap.getWidth() /
                (float) i_Bitmap.getHeight();
        // Keeps the aspect ratio at a fixed 384 px height, e.g. 1000x500 gives width 768.
        int width = Math.round(THUMBNAIL_HEIGHT * aspectRatio);

        return Bitmap.createScaledBitmap(i_Bitmap, width, THUMBNAIL_HEIGHT, false);
    }

    public static Bitmap scaleCover(Bitmap i_Bitmap) {
        float aspectRatio = i_Bitmap.getWidth() /
                (float) i_Bitmap.getHeight();
        // Keeps the aspect ratio at a fixed 768 px width, e.g. 1000x500 gives height 384.
        int height = Math.round(COVER_WIDTH / aspectRatio);


        return Bitmap.createScaledBitmap(i_Bitmap, COVER_WIDTH, height, false);
    }

    public static Bitmap scaleBanner(Bitmap i_Bitmap) {
        float aspectRatio = i_Bitmap.getWidth() /
                (float) i_Bitmap.getHeight();
        // Same as scaleThumbnail but at a fixed 420 px height, e.g. 1000x500 gives width 840.
        int width = Math.round(420 * aspectRatio);

        return Bitmap.createScaledBitmap(i_Bitmap, width, 420, false);
    }

    /////////////////////////////////////////////////////////////////
    //////////////////////////    INNER CLASSES     /////////////////
    ////////////////////////////////////////////////////////////////

    /**
     * The AsyncTask that asynchronously provides the image for an ImageView.
     */
    static class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
        /**
         * These shadow the outer constants of the same name and must be kept equal by hand.
         */
        private final int THUMBNAIL_HEIGHT = 384;
        private final int COVER_WIDTH = 768;
        /**
         * Weak so a pending task does not keep a discarded view alive.
         */
        private final WeakReference<ImageView> imageViewReference;
        private IMAGE_TYPE m_Type;
        /**
         * Stays 0 until doInBackground runs, so a comparison in cancelPotentialWork before then
         * sees 0.
         */
        private int data = 0;

        public BitmapWorkerTask(ImageView imageView, IMAGE_TYPE i_Type) {
            imageViewReference = new WeakReference<>(imageView);
            m_Type = i_Type;
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            // Recorded on the worker thread and read from the caller's thread without
            // synchronisation.
            data = params[0];
            Bitmap bitmap = null;

            // no image type currently produces a bitmap
            switch(m_Type) {
                default:
                    break;
            }


            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap leaves the default art in place.
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                // The view may have been collected while the task ran.
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }


    // an async drawable that will safely attach a drawable to an imageview, while at the same time backing
    // a link between it and its bitmap async task which is processing the bitmap to be loaded in it.
    static class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak so the drawable does not keep a finished task alive.
         */
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }
}
