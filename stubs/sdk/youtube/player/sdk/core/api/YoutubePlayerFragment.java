package youtube.player.sdk.core.api;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for the YouTube player API's fragment (a streaming player, not rebuilt): once its view
 * exists it reports a successful initialisation, and the player shows which video it was asked to
 * play and from where, as text.
 */
public class YoutubePlayerFragment extends Fragment implements YoutubePlayer.Provider {

    private YoutubePlayer.OnInitializedListener listener;
    private TextView screen;

    public void initialize(String developerKey, YoutubePlayer.OnInitializedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        screen = new TextView(inflater.getContext());
        screen.setGravity(Gravity.CENTER);
        screen.setTextColor(0xFFFFFFFF);
        screen.setBackgroundColor(0xFF000000);
        return screen;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (listener != null)
            listener.onInitializationSuccess(this, new Player(), savedInstanceState != null);
    }

    private class Player implements YoutubePlayer {
        @Override
        public void loadVideo(String videoId, int timeMillis) {
            screen.setText("YouTube video " + videoId + " from " + timeMillis / 1000 + " s");
        }

        @Override
        public void setPlayerStyle(int style) {
        }

        @Override
        public void setShowFullscreenButton(boolean show) {
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
        }

        @Override
        public void release() {
        }
    }
}
