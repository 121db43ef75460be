package jp.zaldato.droidliveweather;

import android.media.MediaPlayer;

/**
 * A lazily created singleton without synchronization. Each construction creates a MediaPlayer that
 * is never kept, and releases it at once.
 */
public class VolumeHolder {
    public static VolumeHolder instance;

    public static VolumeHolder getInstance() {
        if (instance == null) {
            instance = new VolumeHolder();
        }
        return instance;
    }

    public VolumeHolder() {
        final MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setVolume(2.0f, 2.0f);
        mediaPlayer.release();
    }

}
