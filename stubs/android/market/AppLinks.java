// Stand-in for the YouTube Android Player API's store links, for runs on this machine: plain.
package market;

import android.content.Context;
import android.net.Uri;

public class AppLinks {
    public static final Uri PLAY_STORE_URI = Uri.parse("market://details");

    public static String getPackageName(Context context) {
        return "com.google.android.youtube";
    }
}
