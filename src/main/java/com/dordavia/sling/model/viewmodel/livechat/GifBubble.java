/*
 * Shows a chat image as an animated GIF. It reuses ImageBubble's download, upload, retry and
 * background logic and replaces only how the local file is drawn. The animation plays a fixed
 * number of loops, then stops and reveals a play icon.
 */
package com.dordavia.sling.model.viewmodel.livechat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import core.framework.common.logging.Logger;

import com.dordavia.sling.model.livechat.LiveChat;
import com.dordavia.sling.model.livechat.LiveChatConversation;
import com.dordavia.sling.ui.EventCallback;

import java.io.File;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;

public class GifBubble extends ImageBubble implements View.OnClickListener {
    private static String TAG = "GifBubble";
    private GifBubbleViewHolder gifBubbleViewHolder;
    private GifDrawable gifDrawable;

    public GifBubble(LiveChatConversation conversation, LiveChat chat, EventCallback fragmentListener) {
        super(conversation, chat, fragmentListener);
    }

    private void startAnimation() {
        gifBubbleViewHolder.ivGifPlay.setVisibility(View.INVISIBLE);
        gifDrawable.start();
    }

    private void stopAnimation() {
        gifBubbleViewHolder.ivGifPlay.setVisibility(View.VISIBLE);
        gifDrawable.stop();
    }

    @Override
    public void render(Context context, BubbleViewHolder holder, int position, boolean isActiveChat) {
        // Assigned before delegating because ImageBubble.render reaches setContent through
        // setMediaBackground, and setContent reads this field.
        gifBubbleViewHolder = (GifBubbleViewHolder) holder;
        super.render(context, holder, position, isActiveChat);
    }

    @Override
    public void setContent(File gifFile) {
        // A file the GIF decoder cannot read is logged, and the thumbnail is cleared.
        try {
            Drawable shown = gifBubbleViewHolder.ivImageThumbnail.getDrawable();
            // The reused holder may still show the previous row's GIF. Recycling it frees that
            // drawable's native buffer before a new one is decoded.
            if (shown instanceof GifDrawable)
                ((GifDrawable) shown).recycle();
            gifDrawable = new GifDrawable(gifFile);
            gifDrawable.setLoopCount(4);
            gifBubbleViewHolder.ivImageThumbnail.setImageDrawable(gifDrawable);
            startAnimation();

            gifDrawable.addAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationCompleted(int i) {
                    // Loop numbers from the listener count from zero, so 3 is the last of the four
                    // loops set above. Stopping then shows the play icon again.
                    if (i == 3) {
                        stopAnimation();
                    }
                }
            });

        } catch (Exception ex) {
            Logger.log(Log.ERROR, TAG, "setContent " + ex.getMessage());
            gifBubbleViewHolder.ivImageThumbnail.setImageDrawable(null);
            ex.printStackTrace();
        }
    }
}
