/*
 * Paints a filled shape on a transparent background: the full top edge, the right edge down to a
 * set height, then a quadratic curve across to the left edge at the same height. Colour and three
 * divisors come from styled attributes, falling back to constructor defaults. onSizeChanged
 * rebuilds the paths and onDraw paints them. An optional stroke pass draws radius-50 circles at
 * the shape's corners, the curve midpoint and the control point.
 */
package com.dordavia.sling.ui.utils.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.dordavia.sling.R;
import com.dordavia.sling.Styleable;

public class CurveView extends LinearLayout{
    Path strokePath, fillPath;
    Paint fillPaint, strokePaint;
    boolean drawStroke=false;

    /**
     * Each divides a view dimension: h/verticalDivisor is the edge height, h/controlDivisor is the
     * control point's y and w/horizontalDivisor is its x.
     */
    float horizontalDivisor, verticalDivisor, controlDivisor;

    int fillColor;

    public CurveView(Context context, AttributeSet attr){
        super(context, attr);
        horizontalDivisor=2f;
        verticalDivisor=2.5f;
        controlDivisor=1.8f;
        fillColor=R.color.primary;
        readAttributes(context,attr);
    }

    private void readAttributes(Context context, AttributeSet attr) {
        // The indices point into Styleable.tintAttrs: 0 is control, 1 colour, 2 vertical, 3
        // horizontal and 4 the stroke flag. The finally block recycles the array even if a read
        // throws.
        TypedArray typedArray= context.obtainStyledAttributes(attr, Styleable.tintAttrs, 0, 0);

        try{
            fillColor=typedArray.getResourceId(1,fillColor);
            horizontalDivisor=typedArray.getFloat(3,horizontalDivisor);
            verticalDivisor=typedArray.getFloat(2,verticalDivisor);
            controlDivisor=typedArray.getFloat(0,controlDivisor);
            drawStroke=typedArray.getBoolean(4,false);
        }finally { typedArray.recycle(); }

        fillPaint=new Paint();
        fillPaint.setColor(getResources().getColor(fillColor));
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);


        strokePaint=new Paint();
        strokePaint.setColor(getResources().getColor(R.color.black));
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(5);


        fillPath=new Path();
        fillPath.setFillType(Path.FillType.EVEN_ODD);

        strokePath=new Path();
        strokePath.setFillType(Path.FillType.EVEN_ODD);

        // Setting a background also lets this LinearLayout run onDraw, which a view group skips
        // while it has none.
        setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(fillPath, fillPaint);
        if(drawStroke)
            canvas.drawPath(strokePath, strokePaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        // Rebuild the paths from scratch for the new size.
        strokePath.reset();
        fillPath.reset();

        // With a 1000x400 view and the default divisors, midLength = 160,
        // controlHeight is about 222 and midWeight = 500.
        float midLength=h/verticalDivisor;
        float controlHeight=h/controlDivisor;
        float midWeight=w/horizontalDivisor;

        strokePath.moveTo(0, 0);
        fillPath.moveTo(0, 0);
        strokePath.addCircle(0, 0, 50, Path.Direction.CW);
        fillPath.lineTo(w, 0);
        strokePath.addCircle(w, 0, 50, Path.Direction.CW);
        fillPath.lineTo(w, midLength);
        strokePath.addCircle(w, midLength, 50, Path.Direction.CW);
        // Starts a second contour. When filled, the first contour is closed along the diagonal
        // back to (0,0), and under EVEN_ODD the two meet only there, so together they form one
        // shape.
        fillPath.moveTo(w, midLength);
        fillPath.quadTo(midWeight, controlHeight, 0, midLength);
        // Marks the curve at t = 0.5; for a 1000x400 view with default divisors that is (500,
        // 191), below the 160 edge height.
        strokePath.addCircle((float)((w*.25)+(midWeight*.5)), (float)((controlHeight*.5)+(midLength*.25)+(midLength*.25)), 50, Path.Direction.CW);
        strokePath.addCircle(midWeight, controlHeight, 50, Path.Direction.CW);
        strokePath.addCircle(0, midLength, 50, Path.Direction.CW);
        fillPath.lineTo(0, midLength);
        fillPath.lineTo(0, 0);
    }
}
