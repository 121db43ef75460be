/*
 * Asks for fine location and external storage write access. onCreate collects whichever of the two
 * is not yet granted and requests them together with code 101, or finishes at once if both are
 * already granted. onRequestPermissionsResult shows a toast for each denied permission and then
 * finishes, so the activity stays open only while the system dialog is up.
 */
package jp.zaldato.droidliveweather;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 *	パーミッション確認
 *	 android.permission.ACCESS_FINE_LOCATION  位置情報
 *	 android.permission.WRITE_EXTERNAL_STORAGE
 */
public class PermissionActivity extends Activity {
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Holds only the permissions still ungranted, so it ends up with zero, one or two entries.
		ArrayList<String> 	requestPermissionList = new ArrayList<>();

		// どの権限が未承認かチェック
		int	permissionLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		int	permissionExtStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		
		if (permissionLocation == PackageManager.PERMISSION_GRANTED) {
			Log.d("debug", "permissionLocation:GRANTED");
		}else{
			requestPermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if(permissionExtStorage == PackageManager.PERMISSION_GRANTED){
			Log.d("debug", "permissionExtStorage:GRANTED");
		}else{
			requestPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if(!requestPermissionList.isEmpty()){
			// Code 101 must match the check in onRequestPermissionsResult. Both missing
			// permissions go into one dialog.
			ActivityCompat.requestPermissions(this, requestPermissionList.toArray(new String[requestPermissionList.size()]), 101);
		}else{
			// There is nothing to ask, so the activity closes and no result callback follows.
			finish();
		}
	}
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
			final int[] grantResults) {
		// A result with any other request code leaves the activity open.
		if (requestCode ==  101) {
            // An empty result array (request interrupted) shows no toast, and the activity
            // closes as well.
            if (grantResults.length > 0) {
                // permissions and grantResults are parallel arrays that are read with the same
                // index.
                for (int i = 0; i < permissions.length; i++) {
                	if(permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)){
                		// 位置情報オプション
                		if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                	    	Toast toast = Toast.makeText(this, "位置情報の許可がないので計測できません", Toast.LENGTH_SHORT );
                	    	toast.show();
                		}
                	// 外部書き込みオプション
                	}else if(permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                		if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                	    	Toast toast = Toast.makeText(this, "外部書込の許可がないので書き込みできません", Toast.LENGTH_SHORT );
                	    	toast.show();
                		}
                	}
                }
            }
            // Closes whatever was granted, so a denial costs only a toast.
            finish();
        }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
