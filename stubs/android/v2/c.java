// Stand-in for the YouTube Android Player API's thumbnail loader interface (obfuscated names kept), for runs on this machine: plain.
package v2;

import com.google.android.youtube.player.YouTubeThumbnailView;

public interface c {
    interface a_2 {
        void onThumbnailLoaded(YouTubeThumbnailView view, String videoId);
    }
}
