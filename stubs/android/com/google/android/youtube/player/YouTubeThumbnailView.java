// Stand-in for the YouTube Android Player API's thumbnail view (obfuscated names kept), for runs on this machine: plain.
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import player.PlayerErrorReason;

public class YouTubeThumbnailView extends ImageView {
    public w2.b_2 a;

    public YouTubeThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnInitializedListener {
        void onInitializationSuccess(YouTubeThumbnailView view, v2.c loader);

        void onInitializationFailure(YouTubeThumbnailView view, PlayerErrorReason reason);
    }

    /** The connection callbacks: once connected, makes the view's loader and hands it to the listener. */
    public static class b_2 {
        private final YouTubeThumbnailView view;
        private final OnInitializedListener listener;

        public b_2(YouTubeThumbnailView view, OnInitializedListener listener) {
            this.view = view;
            this.listener = listener;
        }

        public void a() {
            listener.onInitializationSuccess(view, new w2.p_2(view));
        }
    }
}
