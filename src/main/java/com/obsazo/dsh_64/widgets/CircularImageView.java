package com.obsazo.dsh_64.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Round avatar: the image is cropped to the largest centred circle and ringed in a border colour
 * (the avatar's theme colour, or transparent for none).
 */
public class CircularImageView extends ImageView {

    private final Paint m_BitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint m_BorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix m_ShaderMatrix = new Matrix();
    private final float m_BorderWidth;

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A 3 dp ring.
        m_BorderWidth = 3 * context.getResources().getDisplayMetrics().density;
        m_BorderPaint.setStyle(Paint.Style.STROKE);
        m_BorderPaint.setStrokeWidth(m_BorderWidth);
        // The border is white until setBorderColor is called.
        m_BorderPaint.setColor(Color.WHITE);
    }

    public void setBorderColor(int i_Color) {
        m_BorderPaint.setColor(i_Color);
        invalidate();
    }

    /**
     * Only bitmap images are cropped; any other drawable (a colour, a shape) is drawn as the base
     * view draws it, with the ring on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int _width = getWidth() - getPaddingLeft() - getPaddingRight();
        int _height = getHeight() - getPaddingTop() - getPaddingBottom();
        // When the padding leaves no room, nothing is drawn, not even the ring.
        if (_width <= 0 || _height <= 0) {
            return;
        }
        float _cx = getPaddingLeft() + _width / 2f;
        float _cy = getPaddingTop() + _height / 2f;
        float _radius = Math.min(_width, _height) / 2f;

        Bitmap _bitmap = getBitmap(getDrawable());
        if (_bitmap != null) {
            // Scale so the bitmap covers the circle, centred on it.
            float _scale = (2 * _radius) / Math.min(_bitmap.getWidth(), _bitmap.getHeight());
            m_ShaderMatrix.setScale(_scale, _scale);
            m_ShaderMatrix.postTranslate(_cx - _bitmap.getWidth() * _scale / 2f, _cy - _bitmap.getHeight() * _scale / 2f);
            // CLAMP only matters outside the bitmap, and the scale above keeps the circle inside
            // it.
            BitmapShader _shader = new BitmapShader(_bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            _shader.setLocalMatrix(m_ShaderMatrix);
            m_BitmapPaint.setShader(_shader);
            canvas.drawCircle(_cx, _cy, _radius, m_BitmapPaint);
        } else {
            super.onDraw(canvas);
        }

        // A fully transparent border colour skips the ring altogether.
        if (Color.alpha(m_BorderPaint.getColor()) != 0) {
            // Inset by half the stroke, so the whole ring stays inside the circle and is not
            // clipped at the view's edge.
            canvas.drawCircle(_cx, _cy, _radius - m_BorderWidth / 2f, m_BorderPaint);
        }
    }

    private static Bitmap getBitmap(Drawable i_Drawable) {
        if (i_Drawable instanceof BitmapDrawable) {
            Bitmap _bitmap = ((BitmapDrawable) i_Drawable).getBitmap();
            // A zero-sized bitmap would make the scale divide by zero, so it falls back to the
            // base drawing.
            if (_bitmap != null && _bitmap.getWidth() > 0 && _bitmap.getHeight() > 0) {
                return _bitmap;
            }
        }
        return null;
    }
}
