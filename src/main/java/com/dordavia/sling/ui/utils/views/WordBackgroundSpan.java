/*
 * Replaces a run of text with a drawable chip behind it and the text redrawn in a fixed colour.
 * getSize reserves the text width plus 10 pixels. draw fills that width with the drawable, then
 * draws the text 5 pixels in so the padding is split evenly.
 */
package com.dordavia.sling.ui.utils.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;

public class WordBackgroundSpan extends ReplacementSpan {
    /**
     * An ARGB value passed to Paint.setColor, not a resource id.
     */
    int color;

    public WordBackgroundSpan(int color) {
        this.color = color;
    }

    private float measureWidth(Paint paint, CharSequence text, int start, int end) {
        return paint.measureText(text, start, end);
    }
    @Override
    public void draw(Canvas myCanvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint myPaint) {

        Drawable background = UtterApp.appContext.getResources().getDrawable(R.drawable.bg_translation_word);


        // Make bitmap width equal to length of text plus padding.
        Bitmap bitmap = Bitmap.createBitmap((int) (measureWidth(myPaint, text, start,end)+10), bottom, Bitmap.Config.ARGB_8888);

        // Make bitmap canvas
        Canvas bitmapCanvas = new Canvas(bitmap);
        // The bitmap spans from height 0 to bottom, and the drawable starts 3 pixels below the
        // line top.
        background.setBounds(0, top + 3, bitmapCanvas.getWidth(), bitmapCanvas.getHeight());
        background.draw(bitmapCanvas);

        // Draw the background bitmap
        myCanvas.drawBitmap(bitmap, x, 0, myPaint);

        // Change color and draw text
        myPaint.setColor(color);
        myCanvas.drawText(text, start, end, x+5, y, myPaint);
    }

    @Override
    public int getSize(Paint myPaint, CharSequence text, int start, int end,
                       Paint.FontMetricsInt fontMetricsValues) {

        // Text 84.3 pixels wide reserves 94, matching the bitmap width that draw truncates from
        // 94.3.
        return Math.round(measureWidth(myPaint, text, start, end)+10);

    }
}
