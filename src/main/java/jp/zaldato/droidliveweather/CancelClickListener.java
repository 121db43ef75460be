/*
 * Dialog button handler that does nothing on click; the activity passed to its constructor is not
 * kept.
 */
package jp.zaldato.droidliveweather;

import android.content.DialogInterface;

public class CancelClickListener implements DialogInterface.OnClickListener {
  public CancelClickListener(LocationMenuActivity activity) {}
  @Override
  public void onClick(DialogInterface arg0, int arg1) {
    // no operation
  }
}
