// Stand-in for the YouTube Android Player API's base activity (obfuscated name kept), for runs on this machine: plain.
package com.google.android.youtube.player;

import android.app.Activity;

public class a_2 extends Activity {
}
