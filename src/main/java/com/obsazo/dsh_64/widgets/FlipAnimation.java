package com.obsazo.dsh_64.widgets;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a card over around its vertical axis. It runs on the view that holds both faces: the
 * first half turns the shown face edge-on, at half time the faces swap (fromView becomes
 * INVISIBLE, toView VISIBLE), and the second half turns the other face in.
 */
public class FlipAnimation extends Animation {

    private static final long DURATION = 500;

    private final View m_FromView;
    private final View m_ToView;
    private Camera m_Camera;
    private float m_CenterX;
    private float m_CenterY;
    private boolean m_FacesSwapped = false;

    public FlipAnimation(View fromView, View toView) {
        m_FromView = fromView;
        m_ToView = toView;
        setDuration(DURATION);
        // Nothing of the rotation is kept after the end. What stays is the visibility swap.
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        m_CenterX = width / 2f;
        m_CenterY = height / 2f;
        // initialize runs before the first applyTransformation, so the camera exists by the first
        // frame.
        m_Camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // 0 to 90 degrees for the first face, then -90 to 0 so the second face is not mirrored.
        float _degrees = 180f * interpolatedTime;
        // Example: at 0.25 the angle is 45 degrees; at 0.75 it is 135 - 180 = -45.
        if (interpolatedTime >= 0.5f) {
            _degrees -= 180f;
            // applyTransformation runs every frame, so the flag makes the swap happen once. It is
            // never reset, so a reused instance does not swap the faces again.
            if (!m_FacesSwapped) {
                m_FacesSwapped = true;
                m_FromView.setVisibility(View.INVISIBLE);
                m_ToView.setVisibility(View.VISIBLE);
            }
        }

        Matrix _matrix = t.getMatrix();
        m_Camera.save();
        m_Camera.rotateY(_degrees);
        m_Camera.getMatrix(_matrix);
        m_Camera.restore();
        // Moves the view's centre to the origin before the rotation and back after it, so the turn
        // is about the centre.
        _matrix.preTranslate(-m_CenterX, -m_CenterY);
        _matrix.postTranslate(m_CenterX, m_CenterY);
    }
}
