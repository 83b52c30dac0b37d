/*
 * Shows a text line next to a bullet glyph, using two of the package's TextViews inflated from a
 * layout into this container. Point text, bullet text and colour live in fields: each setter
 * stores its value and applies it, and onFinishInflate reapplies all three.
 */
package com.dordavia.sling.ui.utils.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.dordavia.sling.R;

public class BulletTextView extends LinearLayout{
    private TextView pointView, bulletView;
    /**
     * Defaults applied by inflateLayout are empty point text and the Unicode bullet character.
     */
    String pointText="", bulletText="\u2022";
    /**
     * A color resource id, not an ARGB value; it is resolved with getColor each time it is
     * applied.
     */
    int textColor= R.color.grey_4;


    public BulletTextView(Context context){
        super(context);
        inflateLayout(context);
    }


    /**
     * Must run before any setter, since the setters dereference both views; the constructor calls
     * it first.
     */
    private void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.bullet_text_view, this);

        bulletView=(TextView)findViewById(R.id.tvBullet);
        pointView=(TextView)findViewById(R.id.tvText);

        setPointText(pointText);
        setBulletText(bulletText);
        setColor(textColor);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        pointView.setText(pointText);
        bulletView.setText(bulletText);


        pointView.setTextColor(getContext().getResources().getColor(textColor));
        bulletView.setTextColor(getContext().getResources().getColor(textColor));
    }

    public void setBulletText(String bulletText){
        // Stored as well as applied, like the point text and the colour.
        this.bulletText=bulletText;
        bulletView.setText(bulletText);
    }

    public void setColor(int color){
        textColor=color;
        pointView.setTextColor(getContext().getResources().getColor(textColor));
        bulletView.setTextColor(getContext().getResources().getColor(textColor));
    }

    public void setPointText(String pointText){
        this.pointText=pointText;
        pointView.setText(pointText);
    }
}
