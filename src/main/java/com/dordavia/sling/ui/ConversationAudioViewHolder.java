/*
 * Holds the views of an audio bubble in a conversation list, found once in the constructor so
 * whoever binds the holder can set the play button, elapsed time, progress, loader and retry state
 * directly.
 */
package com.dordavia.sling.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordavia.sling.R;

public class ConversationAudioViewHolder extends ConversationViewHolder {

    /**
     * These fields are package-private, so classes in this package bind them directly.
     */
    ImageView           playButton;
    TextView            timeElapsed;
    ProgressBar         progress;
    ProgressBar         loader;
    ImageView           retry;
    View                bubbleBackground;


    public ConversationAudioViewHolder(View view) {
        super(view);

         bubbleBackground = view.findViewById(R.id.llAudioBubble);
         playButton = (ImageView)view.findViewById(R.id.ivPlayBtn);
         timeElapsed = (TextView) view.findViewById(R.id.tvAudioTimeElapsed);
         progress = (ProgressBar) view.findViewById(R.id.pbAudioProgress);
         loader = (ProgressBar) view.findViewById(R.id.pbAudioLoader);
         retry = (ImageView)view.findViewById(R.id.ivAudioRetry);
    }

}
