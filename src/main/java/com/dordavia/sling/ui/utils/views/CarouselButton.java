/*
 * Builds one tappable answer option for an Answer from a layout with main and sub text and two
 * optional logos. The constructor picks a red or standard background selector and white or black
 * text from dontAnswer. createButton then fills in the text and logos and attaches the click
 * listener. Background changes go to the inner container rather than to this layout.
 */
package com.dordavia.sling.ui.utils.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dordavia.sling.R;
import com.dordavia.sling.model.Answer;
import com.dordavia.sling.ui.utils.FontLoader;
import com.dordavia.sling.util.StringUtils;

public class CarouselButton extends LinearLayout{
    /**
     * Returned by getAnswer and read by isTerminal.
     */
    Answer answer;

    TextView mainText, subText;
    ImageView mainLogo, subLogo;
    LayoutInflater inflater;
    RelativeLayout container;

    public CarouselButton(Context context, Answer answer, boolean dontAnswer){
        super(context);
        this.answer=answer;
        inflater = (LayoutInflater ) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.carousel_button_layout, this);
        this.mainText=(TextView)findViewById(R.id.tvMainText);
        this.subText=(TextView)findViewById(R.id.tvSubText);
        this.mainLogo=(ImageView)findViewById(R.id.ivMainLogo);
        this.subLogo=(ImageView)findViewById(R.id.ivSubLogo);
        // container has to be set before the setBackgroundResource calls below, because the
        // override sends the resource to it and does nothing while it is null.
        this.container=(RelativeLayout)findViewById(R.id.llCarouselButtonContainer);

        if(dontAnswer){
            setBackgroundResource(R.drawable.response_buttons_selector_red);
            mainText.setTextColor(context.getResources().getColor(R.color.white));
            subText.setTextColor(context.getResources().getColor(R.color.white));

        }
        else{
            setBackgroundResource(R.drawable.response_buttons_selector);
            mainText.setTextColor(context.getResources().getColor(R.color.black));
            subText.setTextColor(context.getResources().getColor(R.color.black));
        }
    }

    /**
     * Pass -1 for a logo to hide it and empty text to hide a line; the listener is set on the
     * whole button.
     */
    public  static CarouselButton createButton(Context context, Answer answer, int mainLogo, int subLogo, String mainText, String subText, OnClickListener listener, boolean dontAnswer){
        CarouselButton carouselButton=new CarouselButton(context,answer,dontAnswer);
        carouselButton.setSubText(subText);
        carouselButton.setSubLogo(subLogo);
        carouselButton.setMainLogo(mainLogo);
        carouselButton.setMainText(mainText);

        carouselButton.setOnClickListener(listener);
        return carouselButton;
    }

    public boolean isTerminal(){
        // True only when the answer's next id is exactly -5.
        return (getAnswer().getNextId() == -5);
    }

    public Answer getAnswer() {
        return answer;
    }

    @Override
    public void setBackgroundResource(int resource){
        if(container!=null)
            container.setBackgroundResource(resource);
    }

    public void setContainerLayoutParams(LinearLayout.LayoutParams layoutParams){
        // A null argument keeps the current layout params.
        if(layoutParams!=null)
            setLayoutParams(layoutParams);
    }

    public void setMainLogo(int id){
        // -1 means no logo: the view goes GONE and its previous image is left in place.
        this.mainLogo.setVisibility(id==-1?GONE:VISIBLE);

        if(id!=-1)
            this.mainLogo.setImageResource(id);
    }

    public void setMainText(String text){
        // Visibility follows StringUtils.isEmpty, while the text is replaced only when isNotBlank
        // holds. When skipped, the previous text stays. Text is parsed as HTML.
        mainText.setVisibility(StringUtils.isEmpty(text)?GONE:VISIBLE);

        if (StringUtils.isNotBlank(text)) {
            mainText.setText(Html.fromHtml(text));
        }
    }

    public void setMainTextTypeface(String font){
        // font is an asset path for FontLoader; if no typeface is returned, the current one stays.
        Typeface typeface = FontLoader.loadTypeface(getContext().getAssets(), font);
        if (typeface != null) {
            mainText.setTypeface(typeface);
        }
    }

    public void setSubLogo(int id){
        this.subLogo.setVisibility(id==-1?GONE:VISIBLE);
        if(id!=-1)
            this.subLogo.setImageResource(id);
    }

    public void setSubText(String mtext){
        // Same visibility and replacement rules as setMainText.
        subText.setVisibility(StringUtils.isEmpty(mtext)?GONE:VISIBLE);

        if (StringUtils.isNotBlank(mtext)) {
            subText.setText(Html.fromHtml(mtext));
        }
    }
}
