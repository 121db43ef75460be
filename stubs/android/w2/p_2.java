// Stand-in for the YouTube Android Player API's thumbnail loader (obfuscated names kept), for runs on this machine:
// plain, it shows a blank placeholder.
package w2;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.RemoteException;

import com.google.android.youtube.player.YouTubeThumbnailView;

public class p_2 extends a_2 {
    public final YouTubeThumbnailView view;
    public final Service f = new Service();

    public p_2(YouTubeThumbnailView view) {
        this.view = view;
    }

    public class Service {
        /** Shows the placeholder for the video and reports it loaded. */
        public void a(String videoId) throws RemoteException {
            Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.DKGRAY);
            view.setImageBitmap(bitmap);
            if (b != null) {
                b.onThumbnailLoaded(view, videoId);
            }
        }
    }
}
