/*
 * Fills a new Message with what, obj, arg1 and arg2, sends it to a handler and returns it. A null
 * handler means nothing is sent and null is returned. It also keeps shared static references,
 * including a ProgressHandle made with argument 3 when the class loads.
 */
package app.weather.support;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import worker.ProgressHandle;

@SuppressLint("NewApi")
public class MessageHelper {
    public static ProgressHandle workerPool;
    
    public static View sharedView;
    public static ImageView sharedImage;
    static {
	workerPool = new ProgressHandle(3);
    }
    public static Message obtain(Handler handler, int what) {
	return send(handler, what, null, 0, 0);
    }
    
    public static Message obtainWithObject(Handler handler, int what, Object object) {
	return send(handler, what, object, 0, 0);
    }

    public static Message send(Handler handler, int what, Object object, int arg1, int arg2) {
	// Tolerating a null handler lets callers pass a handler that may not be set.
	if (handler == null) {
	    return null;
	}
	Message message = new Message();
	message.what = what;
	message.arg1 = arg1;
	message.arg2 = arg2;
	message.obj = object;
	handler.sendMessage(message);
	return message;
    }


}
