/*
 * Holds shared UI styling routines: fade and scale animations, font assignment from bundled
 * assets, and bitmap resizing to the book cover size. Each animation method builds its animators
 * on the calling thread, then starts them inside runOnUiThread, which runs at once when the caller
 * is already on the UI thread and posts otherwise. The fade-out is the only animation that reports
 * completion, through the callback held by Callbacks. The scaling methods read their target size
 * from ContentManager and keep the source aspect ratio.
 */
package com.obsazo.dsh_64.helpers;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.util.Callbacks;

/**
 * This class contains all usefull helper methods to render the common styles in the application.
 */
public class DSHStyleHelper {

    /////////////////////////////////////////////////////////////////
    //////////////////////////    ANIMATIONS     ////////////////////
    ////////////////////////////////////////////////////////////////
    
    static public void playFadeIn(Activity i_Activity, final View i_View) {
        final AnimatorSet fadeInAnimator = new AnimatorSet();

        // The start value of 0 applies whatever the view's current alpha is, so a view that is
        // already visible blinks to transparent before it fades back in.
        final ObjectAnimator fadeIn = ObjectAnimator.ofFloat(i_View, "alpha", 0, 1);
        fadeIn.setDuration(1000);

        // play and start are deferred to the UI thread so the animation runs on that thread's
        // looper, even when this method is called from a background thread.
        i_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fadeInAnimator.play(fadeIn);
                fadeInAnimator.start();
            }
        });
    }

    static public void playFadeOut(Activity i_Activity, final View i_View) {
        final AnimatorSet fadeOutAnimator = new AnimatorSet();
        final ObjectAnimator fadeOut = ObjectAnimator.ofFloat(i_View, "alpha", 1, 0);
        fadeOut.setDuration(1000);

        i_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fadeOutAnimator.play(fadeOut);
                fadeOutAnimator.start();
                // The listener only forwards the end event. The other three overrides are empty
                // because the interface requires them.
                fadeOutAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The callback is read when the fade ends, not when it is requested.
                        // Whatever is registered at that moment runs, and a null registration
                        // skips the notification.
                        Callbacks.FadeOutCallback cb = Callbacks.getFadeOutCallback();
                        if (cb != null) {
                            cb.onAnimationEnd();
                        }

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        });
    }

    static public void playFadeInAndScale(Activity i_Activity, final View i_View) {
        final AnimatorSet fadeInAnimator = new AnimatorSet();

        final ObjectAnimator fadeIn = ObjectAnimator.ofFloat(i_View, "alpha", 0, 1);
        fadeIn.setDuration(1000);

        final ObjectAnimator scaleX = ObjectAnimator.ofFloat(i_View, "scaleX", 0, 1);
        final ObjectAnimator scaleY = ObjectAnimator.ofFloat(i_View, "scaleY", 0, 1);

        scaleX.setDuration(1000);
        scaleY.setDuration(1000);

        i_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // with() links the scale animators to the fade so all three start together.
                // Scaling from 0 grows the view out of its pivot, which is the view's centre by
                // default.
                fadeInAnimator.play(fadeIn).with(scaleX).with(scaleY);
                fadeInAnimator.start();
            }
        });
    }

    /////////////////////////////////////////////////////////////////
    //////////////////////////    FONT APPLICATION     /////////////
    ////////////////////////////////////////////////////////////////

    public static void applyMatterhornTo(TextView i_TextView, Context i_Context) {
        // Each call loads the typeface from the assets folder again. A missing asset path makes
        // createFromAsset throw a RuntimeException.
        Typeface tf = Typeface.createFromAsset(i_Context.getAssets(), "fonts/matterhorn.otf");
        i_TextView.setTypeface(tf);
    }

    public static void applyMatterhornTo(Button i_Button, Context i_Context) {
        Typeface tf = Typeface.createFromAsset(i_Context.getAssets(), "fonts/matterhorn.otf");
        i_Button.setTypeface(tf);
    }

    public static void applyMatterhornSerifTo(TextView i_TextView, Context i_Context) {
        Typeface tf = Typeface.createFromAsset(i_Context.getAssets(), "fonts/matterhorn-serif.otf");
        i_TextView.setTypeface(tf);
    }

    public static void applyMatterhornSerifTo(Button i_Button, Context i_Context) {
        Typeface tf = Typeface.createFromAsset(i_Context.getAssets(), "fonts/matterhorn-serif.otf");
        i_Button.setTypeface(tf);
    }


    public static void applyMatterhornSerifSemiBoldTo(TextView i_TextView, Context i_Context) {
        Typeface tf = Typeface.createFromAsset(i_Context.getAssets(), "fonts/matterhorn-serif-semibold.ttf");
        i_TextView.setTypeface(tf);
    }

    public static void applyMatterhornSerifSemiBoldTo(Button i_Button, Context i_Context) {
        Typeface tf = Typeface.createFromAsset(i_Context.getAssets(), "fonts/matterhorn-serif-semibold.ttf");
        i_Button.setTypeface(tf);
    }

    /////////////////////////////////////////////////////////////////
    //////////////////////////    IMAGE UTILITIES     /////////////
    ////////////////////////////////////////////////////////////////

    public static Bitmap scaleThumbnail(Bitmap i_Bitmap) {
        // Width follows height to keep the ratio. For example, a 1000x1500 source gives a ratio of
        // 0.667, so a cover height of 300 yields width round(200.0) = 200.
        float aspectRatio = i_Bitmap.getWidth() /
                (float) i_Bitmap.getHeight();
        // Math.round of a float returns an int, which is held here as a double and then truncated
        // back by the int cast below.
        double width = Math.round(ContentManager.getBookCoverHeight() * aspectRatio);

        return Bitmap.createScaledBitmap(i_Bitmap, (int)width, (int)ContentManager.getBookCoverHeight(), false);
    }

    public static Bitmap scaleCover(Bitmap i_Bitmap) {
        float aspectRatio = i_Bitmap.getWidth() /
                (float) i_Bitmap.getHeight();
        // Height is derived from the fixed cover width. A 600x900 source (ratio 0.667) with a
        // width of 400 gives height round(600.0) = 600. A result of zero or less makes
        // createScaledBitmap throw IllegalArgumentException.
        double height = Math.round(ContentManager.getBookCoverWidth() / aspectRatio);


        return Bitmap.createScaledBitmap(i_Bitmap, (int) ContentManager.getBookCoverWidth(), (int) height, false);
    }
}
