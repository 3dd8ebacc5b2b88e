/*
 * Shows a panel of page thumbnails that slides up from below over a fading background button, and
 * reports a tapped thumbnail to the host activity. findLayoutViews keeps the root, background,
 * panel and thumbnail row in weak references. show and hide animate these views and share the
 * visible flag and the two measured panel positions. fetchThumbsFromFile fills the row from a
 * serialized list of image bytes and styles each thumbnail as a single page or as one half of a
 * spread. The public methods must be called only after onCreateView, because the references are
 * set there.
 */
package com.obsazo.dsh_64.reader.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.managers.VibrationManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Fragment showing page thumbnails to jump to a page.
 */
public class PageNavigationFragment
        extends Fragment {

    //** CONSTANTS ***********************************************************

    private static final long TIME_TRANSITION = 250;

    //** PROPERTIES **********************************************************

    private PageNavigationListener listener;

    /**
     * Weak references let a destroyed view hierarchy be collected; each method that uses them
     * checks for null and skips its work when a view is gone.
     */
    private WeakReference<View> refVRoot;
    private WeakReference<Button> refBBackground;
    private WeakReference<RelativeLayout> refRlContent;
    private WeakReference<LinearLayout> refLlThumbs;

    /**
     * A value of -1 marks positions not yet measured. show fills both on its first run, and every
     * later show and hide reuses them.
     */
    private float contentPositionHidden = -1;
    private float contentPositionShown = -1;

    /**
     * Set when an animation starts rather than when it ends, so a second show or hide call during
     * a running transition is ignored.
     */
    private boolean visible = false;

    //** OVERRIDE METHODS ***************************************************

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vRoot = inflater.inflate(R.layout.fragment_page_navigation, container, false);
        findLayoutViews(vRoot);
        return vRoot;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the activity does not implement PageNavigationListener, this cast throws
        // ClassCastException when the fragment attaches.
        listener = (PageNavigationListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    //** PRIVATE METHODS *****************************************************

    private void findLayoutViews(View vRoot) {
        Button bBackground = (Button) vRoot.findViewById(R.id.fpn_b_background);
        RelativeLayout rlContent = (RelativeLayout) vRoot.findViewById(R.id.fpn_rl_content);
        LinearLayout llThumbs = (LinearLayout) vRoot.findViewById(R.id.fpn_ll_thumbs);
        // INVISIBLE rather than GONE keeps the root in layout, so the panel already has its y and
        // height when show first measures them.
        vRoot.setVisibility(View.INVISIBLE);
        bBackground.setAlpha(0);
        refVRoot = new WeakReference<>(vRoot);
        refBBackground = new WeakReference<>(bBackground);
        refRlContent = new WeakReference<>(rlContent);
        refLlThumbs = new WeakReference<>(llThumbs);
    }

    //** PUBLIC METHODS ****************************************************

    /**
     * Show the navigation with an animation.
     */
    public void show() {
        if (!visible) { // avoid multiple animation-start in short time
            View vRoot = refVRoot.get();
            Button bBackground = refBBackground.get();
            RelativeLayout rlContent = refRlContent.get();
            if (vRoot != null && bBackground != null && rlContent != null) {
                visible = true;

                vRoot.setVisibility(View.VISIBLE);
                bBackground.setAlpha(0);
                bBackground.animate().alpha(1).setDuration(TIME_TRANSITION).setListener(null); // setListener(null) resets the listener from the previous animation

                // measure once to know the end of the animation-transition
                if (contentPositionHidden == -1) {
                    // Example: a panel laid out at y 600 with height 200 gives a shown position of
                    // 600 and a hidden position of 800, so it slides up 200 pixels from just below
                    // its resting place.
                    contentPositionShown = rlContent.getY();
                    contentPositionHidden = rlContent.getY() + rlContent.getHeight();
                }
                rlContent.setY(contentPositionHidden);
                rlContent.animate().y(contentPositionShown).setDuration(TIME_TRANSITION);
            }
        }
    }

    /**
     * Hide the navigation with an animation (hide the View completely at end of animation).
     */
    public void hide() {
        if (visible) { // avoid multiple animation-start in short time
            View vRoot = refVRoot.get();
            Button bBackground = refBBackground.get();
            RelativeLayout rlContent = refRlContent.get();
            if (vRoot != null && bBackground != null && rlContent != null) {
                visible = false;

                vRoot.setVisibility(View.VISIBLE);
                bBackground.setAlpha(1);
                // Only the background animation carries the end listener. When it finishes, the
                // root becomes GONE, so the hidden panel no longer takes space or touches. show
                // replaces this listener with null so that the next show does not inherit it.
                bBackground.animate().alpha(0).setDuration(TIME_TRANSITION).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        View vRoot = refVRoot.get();
                        if (vRoot != null) {
                            vRoot.setVisibility(View.GONE);
                        }
                    }
                });

                rlContent.setY(contentPositionShown);
                rlContent.animate().y(contentPositionHidden).setDuration(TIME_TRANSITION);
            }
        }
    }

    /**
     * Reads the file as one Java-serialized ArrayList of byte arrays, each an encoded image that
     * BitmapFactory decodes. New thumbnails are appended after any already in the row, and nothing
     * happens if the row view is gone.
     */
    public void fetchThumbsFromFile(String path) {
        LinearLayout llThumbs = refLlThumbs.get();
        if (llThumbs != null) {
            ArrayList<byte[]> result = null;
            try {
                File file = new File(path);
                FileInputStream fileInputStream = new FileInputStream(file);
                ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
                result = (ArrayList<byte[]>) objectInputStream.readObject();
                objectInputStream.close();
                fileInputStream.close();
            } catch (Exception e) {
                // Any failure, such as a missing file, a read error or an object that is not an
                // ArrayList, is printed and ends the method before any thumbnail is added.
                e.printStackTrace();
                return;
            }

            for (int i = 0; i < result.size(); i++) {
                byte[] data = result.get(i);
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                ImageView imageView = new ImageView(getActivity());
                imageView.setImageBitmap(bitmap);
                llThumbs.addView(imageView);

                // Apply LayoutParams depending on its position in LinearLayout and to what side the thumb focuses.
                ThumbPosition position;
                // With six thumbnails, the indexes map to First, Left, Right, Left, Right, Last,
                // so odd indexes open a spread, matching the adapter's pairs 1-2 and 3-4. With
                // five, index 4 is Last; a single thumbnail is First.
                if (i == 0) {
                    position = ThumbPosition.First;
                } else {
                    if (i == (result.size() - 1)) {
                        position = ThumbPosition.Last;
                    } else {
                        if (i % 2 == 1) { // Left Page
                            position = ThumbPosition.Left;
                        } else {
                            position = ThumbPosition.Right;
                        }
                    }
                }
                // Must follow addView, because only then does the view carry the
                // LinearLayout.LayoutParams the row generated, which applyLayoutParamsToView
                // changes in place.
                applyLayoutParamsToView(position, imageView);

                // Set OnClickListener with the thumb index as reference
                setTouchListenerOnView(i, imageView);
            }
        }
    }

    //** PRIVATE METHODS ***********************************************

    private enum ThumbPosition {
        First,
        Left,
        Right,
        Last
    }

    private void applyLayoutParamsToView(ThumbPosition position, View view) {
        int margin = (int) getResources().getDimension(R.dimen.fpn_thumbMargin);
        // The dimension is truncated before doubling, so 4.6 pixels gives a margin of 4 and a
        // double margin of 8.
        int doubleMargin = 2 * (int) getResources().getDimension(R.dimen.fpn_thumbMargin);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        switch (position) {
            case First:
                view.setBackgroundResource(R.drawable.reader_drop_thumb_whole);
                params.setMargins(doubleMargin, doubleMargin, margin, doubleMargin);
                break;
            // Left halves have no right margin and right halves no left margin, so the two
            // thumbnails of a spread touch; the first and last thumbnails get a double margin at
            // the outer ends of the row.
            case Left:
                view.setBackgroundResource(R.drawable.reader_drop_thumb_left);
                params.setMargins(margin, doubleMargin, 0, doubleMargin);
                break;
            case Right:
                view.setBackgroundResource(R.drawable.reader_drop_thumb_right);
                params.setMargins(0, doubleMargin, margin, doubleMargin);
                break;
            case Last:
                view.setBackgroundResource(R.drawable.reader_drop_thumb_whole);
                params.setMargins(margin, doubleMargin, doubleMargin, doubleMargin);
                break;
        }
        view.requestLayout();
    }

    private void setTouchListenerOnView(final int position, View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VibrationManager.vibrate();
                // Vibrates first as tap feedback, then passes the thumbnail's index in the file
                // list as the page position.
                listener.onJumpToPage(position);
            }
        });
    }

    //** INTERFACES **********************************************************

    public interface PageNavigationListener {
        void onJumpToPage(int position);
    }

}
