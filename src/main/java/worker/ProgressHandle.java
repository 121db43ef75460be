/*
 * Creates and shows a progress dialog with the given text; the field then refers to the newest
 * dialog.
 */
package worker;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 進捗ダイアログの保持
 */
public class ProgressHandle {
	public ProgressDialog progressDialog;

	public ProgressHandle(int size) {
	}

	public void showProgressDialog(Context context, String text) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(text);
		progressDialog.show();
	}
}
