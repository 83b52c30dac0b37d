/*
 * Looks up the audio controls of one item view: the play/pause, retry and download icons, the
 * loading spinner, the seek bar and the elapsed-time label. The fields are package-private so
 * AudioBubble can show, hide, tint and bind them on each render.
 */
package com.dordavia.sling.model.viewmodel.livechat;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dordavia.sling.R;

public class AudioBubbleViewHolder extends BubbleViewHolder {
    ImageView ivPlayPause;
    ImageView ivAudioRetry;
    ImageView ivDownload;
    ProgressBar pbAudioLoading;
    SeekBar sbAudioProgress;
    TextView tvAudioTimeElapsed;

    public AudioBubbleViewHolder(View itemView) {
        super(itemView);

        ivPlayPause = (ImageView) itemView.findViewById(R.id.ivPlayPause);
        ivAudioRetry = (ImageView) itemView.findViewById(R.id.ivAudioRetry);
        ivDownload = (ImageView) itemView.findViewById(R.id.ivDownload);
        pbAudioLoading = (ProgressBar) itemView.findViewById(R.id.pbAudioLoading);
        sbAudioProgress = (SeekBar) itemView.findViewById(R.id.sbAudioProgress);
        tvAudioTimeElapsed = (TextView) itemView.findViewById(R.id.tvAudioTimeElapsed);
    }
}
