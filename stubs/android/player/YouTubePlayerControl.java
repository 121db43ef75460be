// Stand-in for the YouTube Android Player API's player, for runs on this machine: plain, no video is played;
// it keeps what it is told and reports a cued video loaded once a state listener is set.
package player;

import android.os.RemoteException;
import android.os.SystemClock;

import com.google.android.youtube.player.YouTubePlayer;

public class YouTubePlayerControl implements YouTubePlayer {
    public final Service service = new Service();
    public boolean showFullscreenButton = true;
    public boolean fullscreen;
    public String videoId;
    public boolean playing;
    public long playStartedAt;
    public PlayerStateListenerBridge stateListener;
    private boolean loadReported;

    public void setShowFullscreenButton(boolean show) {
        showFullscreenButton = show;
    }

    public void setFullscreenControlFlags(int flags) {
    }

    public void setFullscreen(boolean on) {
        fullscreen = on;
    }

    public void play() {
        playing = true;
        playStartedAt = SystemClock.uptimeMillis();
    }

    public void pause() {
        playing = false;
    }

    public void release() {
        playing = false;
    }

    public void release(boolean finishing) {
        release();
    }

    private void reportLoaded() {
        if (videoId != null && stateListener != null && !loadReported) {
            loadReported = true;
            stateListener.onLoading();
            stateListener.onLoaded(videoId);
        }
    }

    public class Service {
        public void cueVideo(String id, int startMillis) throws RemoteException {
            videoId = id;
            playing = false;
            loadReported = false;
            reportLoaded();
        }

        /** Milliseconds since play(), 0 while not playing. */
        public int getPlayingTime() throws RemoteException {
            return playing ? (int) (SystemClock.uptimeMillis() - playStartedAt) : 0;
        }

        public void setPlayerStateChangeListener(PlayerStateListenerBridge listener) throws RemoteException {
            stateListener = listener;
            reportLoaded();
        }
    }
}
