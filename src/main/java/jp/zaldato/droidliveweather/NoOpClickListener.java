/*
 * Dialog button handler whose click does nothing and which keeps nothing from its constructor
 * argument.
 */
package jp.zaldato.droidliveweather;

import android.content.DialogInterface;

public class NoOpClickListener implements DialogInterface.OnClickListener {

	public NoOpClickListener(LocationMenuActivity activity) {
		
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

}
