// Stand-in for the YouTube Android Player API's player exception, for runs on this machine: plain.
package player;

import android.os.RemoteException;

public class YouTubePlayerException extends RuntimeException {
    public YouTubePlayerException(RemoteException cause) {
        super(cause);
    }
}
