// Stand-in for the YouTube Android Player API's player interface, for runs on this machine: plain, no video is played.
package com.google.android.youtube.player;

import player.PlayerErrorReason;

public interface YouTubePlayer {
    interface Provider {
        void initialize(String key, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, PlayerErrorReason reason);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    enum ErrorReason {
    }
}
