// Stand-in for the YouTube Android Player API's thumbnail service client (obfuscated names kept), for runs on this machine: plain.
package w2;

import android.content.Context;

import com.google.android.youtube.player.YouTubeThumbnailView;

public class b_2 {
    private final YouTubeThumbnailView.b_2 callbacks;

    b_2(YouTubeThumbnailView.b_2 callbacks) {
        this.callbacks = callbacks;
    }

    public void e() {
        callbacks.a();
    }

    public static class a {
        /** Connecting never fails here, so the failure callbacks are not kept. */
        public static b_2 b(Context context, String apiKey, YouTubeThumbnailView.b_2 connected, YouTubeThumbnailView.b_2 failed) {
            return new b_2(connected);
        }
    }
}
