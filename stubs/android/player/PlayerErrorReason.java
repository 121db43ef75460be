// Stand-in for the YouTube Android Player API's initialization results, for runs on this machine: plain.
package player;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

public enum PlayerErrorReason {
    /**
     * Three values only; the YouTube API's initialization result also has SUCCESS and more.
     */
    SERVICE_MISSING, SERVICE_DISABLED, SERVICE_VERSION_UPDATE_REQUIRED;

    public static class RecoveryClickListener implements DialogInterface.OnClickListener {
        private final Activity activity;
        private final Intent intent;
        private final int requestCode;

        public RecoveryClickListener(Activity activity, Intent intent, int requestCode) {
            this.activity = activity;
            this.intent = intent;
            this.requestCode = requestCode;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.startActivityForResult(intent, requestCode);
            dialog.dismiss();
        }
    }
}
