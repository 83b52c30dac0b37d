/*
 * This stub extends ImageView, whereas the library's CropImageView is a FrameLayout, so
 * ImageView's own setters can be called on it.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for android-image-cropper's CropImageView: it shows the bitmap with its crop window, the
 * largest centred area of the set aspect ratio (the whole image when the ratio is not fixed), and
 * crops to it. The window can't be dragged.
 */
public class CropImageView extends ImageView {

    public enum Guidelines {OFF, ON_TOUCH, ON}

    public enum CropShape {RECTANGLE, OVAL}

    public enum ScaleType {FIT_CENTER, CENTER, CENTER_CROP, CENTER_INSIDE}

    private final Paint windowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private boolean fixedAspectRatio;
    private CropShape cropShape = CropShape.RECTANGLE;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        windowPaint.setStyle(Paint.Style.STROKE);
        windowPaint.setStrokeWidth(4);
        windowPaint.setColor(Color.WHITE);
        windowPaint.setShadowLayer(4, 0, 0, Color.BLACK);
        super.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Only this setter records the bitmap. An image given through ImageView's setImageResource
        // or setImageDrawable leaves it null, so no window is drawn and getCroppedImage returns
        // null. The library's own setImageResource loads a bitmap that can be cropped.
        this.bitmap = bitmap;
        super.setImageBitmap(bitmap);
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        invalidate();
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
        invalidate();
    }

    /** The window is always drawn; guidelines are not. */
    public void setGuidelines(Guidelines guidelines) {
    }

    public void setCropShape(CropShape cropShape) {
        this.cropShape = cropShape;
        invalidate();
    }

    public void setScaleType(ScaleType scaleType) {
        super.setScaleType(ImageView.ScaleType.valueOf(scaleType.name()));
    }

    /** The crop window's part of the bitmap; null without a bitmap. */
    public Bitmap getCroppedImage() {
        if (bitmap == null)
            return null;
        RectF window = cropWindow();
        return Bitmap.createBitmap(bitmap, Math.round(window.left), Math.round(window.top),
                Math.max(1, Math.round(window.width())), Math.max(1, Math.round(window.height())));
    }

    /** In bitmap pixels. */
    private RectF cropWindow() {
        float width = bitmap.getWidth(), height = bitmap.getHeight();
        if (fixedAspectRatio && aspectRatioX > 0 && aspectRatioY > 0) {
            float ratio = (float) aspectRatioX / aspectRatioY;
            if (width / height > ratio)
                width = height * ratio;
            else
                height = width / ratio;
        }
        float left = (bitmap.getWidth() - width) / 2, top = (bitmap.getHeight() - height) / 2;
        return new RectF(left, top, left + width, top + height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null)
            return;
        RectF window = cropWindow();
        Matrix toView = new Matrix(getImageMatrix());
        toView.postTranslate(getPaddingLeft(), getPaddingTop());
        toView.mapRect(window);
        if (cropShape == CropShape.OVAL)
            canvas.drawOval(window, windowPaint);
        else
            canvas.drawRect(window, windowPaint);
    }
}
