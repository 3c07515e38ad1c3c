// Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment (needs the YouTube app; not served here): a support Fragment that, once started, hands a player to the listener; the player plays no picture but reports loading, loaded, start and end of the cued video on the main thread.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private final StandInPlayer player = new StandInPlayer();
    private YouTubePlayer.OnInitializedListener pendingListener;

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // The developer key is ignored and success is always reported with wasRestored false,
        // unlike the YouTube library, which initializes through the YouTube app and can report
        // failure or a restored player.
        pendingListener = listener;
        if (isResumed()) {
            deliverPlayer();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout surface = new FrameLayout(inflater.getContext());
        surface.setBackgroundColor(Color.BLACK);
        return surface;
    }

    @Override
    public void onResume() {
        super.onResume();
        deliverPlayer();
    }

    private void deliverPlayer() {
        if (pendingListener != null) {
            YouTubePlayer.OnInitializedListener listener = pendingListener;
            pendingListener = null;
            listener.onInitializationSuccess(this, player, false);
        }
    }

    private static final class StandInPlayer implements YouTubePlayer {

        private final Handler handler = new Handler(Looper.getMainLooper());
        private PlaybackEventListener playbackEventListener;
        private PlayerStateChangeListener playerStateChangeListener;
        private String cuedVideoId;

        /**
         * Fullscreen and style requests do nothing here, unlike the YouTube player, which changes
         * its display.
         */
        @Override
        public void setFullscreen(boolean fullscreen) {
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            playbackEventListener = listener;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            playerStateChangeListener = listener;
        }

        @Override
        public void cueVideo(final String videoId) {
            cuedVideoId = videoId;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (playerStateChangeListener != null) {
                        playerStateChangeListener.onLoading();
                        playerStateChangeListener.onLoaded(videoId);
                    }
                }
            });
        }

        /**
         * All four events are posted together, so the video ends at once, whereas the YouTube
         * player reports the end only after the video has played through.
         */
        @Override
        public void play() {
            if (cuedVideoId == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (playbackEventListener != null) {
                        playbackEventListener.onPlaying();
                    }
                    if (playerStateChangeListener != null) {
                        playerStateChangeListener.onVideoStarted();
                    }
                    if (playbackEventListener != null) {
                        playbackEventListener.onStopped();
                    }
                    if (playerStateChangeListener != null) {
                        playerStateChangeListener.onVideoEnded();
                    }
                }
            });
        }
    }
}
