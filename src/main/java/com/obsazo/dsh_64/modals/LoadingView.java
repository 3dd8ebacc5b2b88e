/*
 * Shows a non-cancelable, transparent loading dialog whose only content is an ImageView playing
 * the loading_anim frame animation. show() starts the animation after the dialog appears. Tapping
 * the image vibrates and hands closing over to ModalManager.stopLoading().
 */
package com.obsazo.dsh_64.modals;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.managers.ModalManager;
import com.obsazo.dsh_64.managers.VibrationManager;

public class LoadingView extends Dialog implements View.OnClickListener {
    private ImageView m_LoadingImage;
    /**
     * This resource must be an AnimationDrawable, because show() casts the background to that
     * type.
     */
    private final int RESOURCE_ID = R.drawable.loading_anim;

    public LoadingView(Context context) {
        super(context, R.style.TransparentProgressDialog);
        WindowManager.LayoutParams wlmp = getWindow().getAttributes();

        wlmp.gravity = Gravity.CENTER_HORIZONTAL;
        getWindow().setAttributes(wlmp);
        setTitle(null);
        // Back cannot cancel the dialog, so tapping the image is the only way out inside it.
        setCancelable(false);
        setOnCancelListener(null);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        m_LoadingImage = new ImageView(context);
        m_LoadingImage.setBackgroundResource(RESOURCE_ID);
        m_LoadingImage.setOnClickListener(this);
        layout.addView(m_LoadingImage, params);

        addContentView(layout, params);
    }

    @Override
    public void show() {
        super.show();
        // The frame animation is started only after super.show(), once the window is showing.
        AnimationDrawable _frameAnimation = (AnimationDrawable) m_LoadingImage.getBackground();
        _frameAnimation.start();
    }

    @Override
    public void onClick(View v) {
        VibrationManager.vibrate();
        // The dialog does not dismiss itself here; closing is left to ModalManager.
        ModalManager.getInstance().stopLoading();
    }

}
