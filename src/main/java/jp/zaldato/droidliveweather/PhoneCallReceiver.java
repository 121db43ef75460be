package jp.zaldato.droidliveweather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import app.weather.support.DebugLog;
import app.weather.support.MessageHelper;

/**
 * フォンの通知
 */
public class PhoneCallReceiver extends BroadcastReceiver {
	public Context context 		= null;
	public static PhoneStateListener listener = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		
		// MessageHelper.sharedImage is read here but not used in this method.
		ImageView imageView = MessageHelper.sharedImage;
		new NavigationHandler(context);
		
		// Debug flag is set from this receiver's context before any logging, since a receiver may
		// run without the app's activities started.
		DebugLog.initDebugFlag(this.context);

		// スマホからの着信を取得
        TelephonyManager tm = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
		// A new listener is registered on every broadcast, and the one the previous broadcast
		// registered is removed first, so only one listens.
		if (listener != null) tm.listen(listener, PhoneStateListener.LISTEN_NONE);
		listener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				super.onCallStateChanged(state, incomingNumber);
				switch (state) {
					case TelephonyManager.CALL_STATE_IDLE:
					// Idle and ringing both touch the VolumeHolder singleton; off-hook does
					// nothing.
					case TelephonyManager.CALL_STATE_RINGING:
				        VolumeHolder.getInstance();
						break;
					case TelephonyManager.CALL_STATE_OFFHOOK:
						break;
					}
				}
	    	};

		// 通話状態の検出のみ登録
		tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
	}
}
