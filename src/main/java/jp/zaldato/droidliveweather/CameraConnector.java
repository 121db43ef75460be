/*
 * Starts and stops one background image thread for a camera, choosing the kind of thread from
 * letters in the settings code and building its URL from the settings' host, port and path fields.
 * connect creates a fresh WeatherLoader and starts the matching thread with the shared Handler.
 * destroy stops whichever thread exists and clears all references, and hasGivenUp reads the
 * running thread's error count. A single connect call sets at most one of the three thread fields.
 */
package jp.zaldato.droidliveweather;

import android.os.Handler;

import app.weather.support.DebugLog;

public class CameraConnector {

    public CityRegistry.City settings = null;
    public Handler handler = null;
    public WeatherLoader streamer = null;

    public WeatherLoader.MjpegImageThread mjpegThread = null;
    public WeatherLoader.SnapshotImageThread imageThread = null;
    public WeatherLoader.StreamImageThread snapshotThread = null;

    public CameraConnector(CityRegistry.City settings, Handler handler) {
        this.settings = settings;

        this.handler = handler;
    }

    public void connect() {
        streamer = new WeatherLoader();
        // Letters are tested in the order p, c, s, so a code containing both p and c gets the
        // MJPEG thread; a code with none of them starts no thread and leaves streamer unused.
        if(settings.code.indexOf("p") >= 0) {
            String portStr = settings.pointCode.length() > 1 ? ":" + settings.pointCode : ":80";
            String url = String.format("http://%s%s/nphMotionJpeg?Resolution=320x240&Quality=Motion", settings.kana, portStr);
            mjpegThread = streamer.new MjpegImageThread(url, handler);
            mjpegThread.start();
        } else if(settings.code.indexOf("c") >= 0) {
            String portStr = settings.pointCode.length() > 1 ? ":" + settings.pointCode : ":80";
            String url = String.format("http://%s%s", settings.kana, portStr);
            imageThread = streamer.new SnapshotImageThread(url, handler);
            imageThread.start();
        } else if(settings.code.indexOf("s") >= 0) {
            String portStr = settings.pointCode.length() > 1 ? ":" + settings.pointCode : ":80";
            // This variant appends settings.altitude as the request path after the host and port.
            String url = String.format("http://%s%s/%s", settings.kana, portStr, settings.altitude);
            snapshotThread = streamer.new StreamImageThread(url, handler);
            snapshotThread.start();
        }
    }

    public void destroy() {

        DebugLog.logDebug("CameraConnector::destroy");
        // Each thread is stopped the same way: set its stopped flag, interrupt it, then poll
        // isAlive every 10 ms for at most 100 rounds before signalling it once more.
        if(imageThread != null) {
            DebugLog.logDebug("CameraConnector::C");
            imageThread.stopped = true;
            imageThread.interrupt();
            DebugLog.logDebug("ImageThreadC:end");
            // wait up to about one second for the thread to finish
            for (int i = 0; imageThread.isAlive() && i < 100; i++){
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            DebugLog.logDebug("CameraConnector::C thread end");
            // The flag and the interrupt are repeated for a thread that is still alive after the
            // wait, and the method does not block any longer.
            imageThread.stopped = true;
            imageThread.interrupt();
            DebugLog.logDebug("ImageThreadC:end");
        }
        DebugLog.logDebug("CameraConnector::C thread end Finish");
        // Clearing the field makes hasGivenUp report false until connect runs again.
        imageThread = null;

        if(mjpegThread != null) {
            DebugLog.logDebug("CameraConnector::P");
            mjpegThread.stopped = true;
            mjpegThread.interrupt();
            DebugLog.logDebug("ImageThread:end");
            // wait up to about one second for the thread to finish
            for (int i = 0; mjpegThread.isAlive() && i < 100; i++) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            DebugLog.logDebug("CameraConnector::P thread end");
            mjpegThread.stopped = true;
            mjpegThread.interrupt();
            DebugLog.logDebug("ImageThread:end");
        }
        DebugLog.logDebug("CameraConnector::P thread end finish");
        mjpegThread = null;


        if(snapshotThread != null) {
            DebugLog.logDebug("CameraConnector::S");
            snapshotThread.stopped = true;
            snapshotThread.interrupt();
            DebugLog.logDebug("ImageThreadS:end");
            // wait up to about one second for the thread to finish
            for (int i = 0; snapshotThread.isAlive() && i < 100; i++) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            DebugLog.logDebug("CameraConnector::S thread end");
            snapshotThread.stopped = true;
            snapshotThread.interrupt();
            DebugLog.logDebug("ImageThreadS:end");
        }
        DebugLog.logDebug("CameraConnector::S thread end finish");
        snapshotThread = null;
        // With every reference cleared, connect can be called again to start a new loader and
        // thread.
        streamer = null;



    }

    /**
     * True once the active thread has failed 5 times in a row and given up; the caller shows the
     * camera as out of service.
     */
    public boolean hasGivenUp() {
        // Uses the same letter order as connect, so it reads the error count of the thread connect
        // would have started; a missing thread, before connect or after destroy, counts as not
        // given up.
        if(settings.code.indexOf("p") >= 0) {
            if(mjpegThread == null)return false;
            return mjpegThread.errorCount >= 5;
        } else if(settings.code.indexOf("c") >= 0) {
            if(imageThread == null)return false;
            return imageThread.errorCount >= 5;
        } else if(settings.code.indexOf("s") >= 0) {
            if(snapshotThread == null)return false;
            return snapshotThread.errorCount >= 5;
        }

        return false;
    }


}
