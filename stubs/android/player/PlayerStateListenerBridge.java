// Stand-in for the YouTube Android Player API's state listener bridge, for runs on this machine: forwards to the listener.
package player;

import com.google.android.youtube.player.YouTubePlayer;

public class PlayerStateListenerBridge {
    public final YouTubePlayer.PlayerStateChangeListener listener;

    public PlayerStateListenerBridge(YouTubePlayerControl player, YouTubePlayer.PlayerStateChangeListener listener) {
        this.listener = listener;
    }

    public void onLoading() {
        listener.onLoading();
    }

    public void onLoaded(String videoId) {
        listener.onLoaded(videoId);
    }
}
