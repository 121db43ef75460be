/*
 * Turns message codes into screen changes. Most values of what start one activity; others show or
 * dismiss a progress dialog, show a long toast, or put a bitmap into a shared image view. The
 * value -1, and any value without a case, does nothing. Cases that carry data read it from obj or
 * arg1. Any exception, such as a missing or wrongly typed obj, is printed and the message is
 * dropped.
 */
package jp.zaldato.droidliveweather;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import jp.zaldato.droidliveweather.CityRegistry.City;
import app.weather.support.MessageHelper;

public class NavigationHandler extends Handler {
  public final Context context;
  
  /**
   * コンストラクタ
   */
  public NavigationHandler(Context context) {
    this.context = context;
  }
  
  @SuppressLint("NewApi")
  @Override
  public void handleMessage(Message m) {
    try {
      switch(m.what) {
      case 1:
        // sendIntent, and showIntent and mainIntent3 below, stay visible in later cases because a
        // switch body is one scope. That is why those later cases assign them without declaring
        // them again.
        Intent sendIntent = new Intent();
        sendIntent.setClass(context, LocationMenuActivity.class);
        this.context.startActivity(sendIntent);
        break;
        
      case 10:
          sendIntent = new Intent();
          sendIntent.setClass(context, PermissionActivity.class);
          this.context.startActivity(sendIntent);
          break;
        
      case 2:
        // obj must not be null; its text becomes the dialog message.
        MessageHelper.workerPool.showProgressDialog(this.context, m.obj.toString());
        break;
        
      case 6:
        Intent showIntent = new Intent();
        showIntent.setClass(context, LiveCameraActivity.class);
        this.context.startActivity(showIntent);
        break;
        
      case 7:
        showIntent = new Intent();
        showIntent.setClass(context, LiveWeatherActivity.class);
        this.context.startActivity(showIntent);
        break;
      case 8:
        showIntent = new Intent();
        showIntent.setClass(context, LocationMenuActivity.class);
        this.context.startActivity(showIntent);
        break;
      case 13:
        showIntent = new Intent();
        showIntent.setClass(context, LiveTourActivity.class);
        this.context.startActivity(showIntent);
        break;
        
      // The dialog is dismissed, and the shared reference is cleared so a second what 3 is a
      // no-op.
      case 3:
        ProgressDialog dialog = MessageHelper.workerPool.progressDialog;
        if(dialog!=null) {
          dialog.dismiss();
          MessageHelper.workerPool.progressDialog=null;
        }
        break;
        
      case 9:
        Toast.makeText(context, m.obj.toString(), Toast.LENGTH_LONG).show();
        break;
      
      case 4:
        // A null bitmap changes nothing. sharedView is invalidated even when sharedImage is null,
        // so sharedView must be set whenever a bitmap is sent.
        Bitmap shared = (Bitmap)m.obj;
        if(shared!=null) {
          if(MessageHelper.sharedImage!=null) {
            MessageHelper.sharedImage.setImageBitmap(shared);
            MessageHelper.sharedImage.setVisibility(View.VISIBLE);
          }
          MessageHelper.sharedView.invalidate();
        }
        break;
        
      case 5:
        Intent mainIntent3 = new Intent();
        // arg1 carries the city id into the extra named cityId.
        int id =m.arg1;
        mainIntent3.putExtra("cityId", id);
        mainIntent3.setClass(context, CameraMenuActivity.class);
        context.startActivity(mainIntent3); 
        break;
        
      case 17:
        mainIntent3 = new Intent();
        mainIntent3.setClass(context, TyphoonActivity.class);
        context.startActivity(mainIntent3); 
        break;
        
      case 19:
        mainIntent3 = new Intent();
        mainIntent3.setClass(context, Kafun.class);
        context.startActivity(mainIntent3); 
        break;
        
      case 18:
        mainIntent3 = new Intent();
        mainIntent3.setClass(context, UvActivity.class);
        context.startActivity(mainIntent3); 
        break;
        
      case 12:
        mainIntent3 = new Intent();
        mainIntent3.setClass(context, AllJapanWeather.class);
        context.startActivity(mainIntent3); 
        break;
        
      case 11:
        mainIntent3 = new Intent();
        mainIntent3.setClass(context, RaderActivity.class);
        context.startActivity(mainIntent3); 
        break;
        
      case -1:
        break;
        
      case 14:
        {
          // The braces give this case and case 15 their own location and intent variables. obj
          // must be a City, which goes to LiveCameraActivity in the extra named Location.
          City location = (City) m.obj;
          Intent intent = new Intent();
          intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
          intent.putExtra("Location", location);
          intent.setClass(context, LiveCameraActivity.class);
          // setFlags replaces the flags set above, so this intent carries only CLEAR_TOP, while
          // case 15 carries only NO_HISTORY.
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          context.startActivity(intent);
        }
        break;
      case 15:
        {
          City location = (City) m.obj;
          Intent intent = new Intent();
          intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
          intent.putExtra("Location", location);
          intent.setClass(context, LiveCameraActivity.class);
          context.startActivity(intent);
        }
        break;
        
      case 999:
        {
          mainIntent3 = new Intent();
          mainIntent3.setClass(context, SandBox.class);
          context.startActivity(mainIntent3); 
        }
        break;
      }
      
    } catch (Exception e) {
      e.printStackTrace();
    }
    
  }
  
}
