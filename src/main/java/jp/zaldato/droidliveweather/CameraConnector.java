package jp.zaldato.droidliveweather;

import android.os.Handler;

import logging.Logger;

/**
 * Picks a camera stream type from the letters in the city's code and runs the matching loader
 * thread.
 */
public class CameraConnector {

    public CityList.City settings = null;
    public Handler handler = null;
    public WeatherLoader streamer = null;

    public WeatherLoader.MjpegImageThread mjpegThread = null;
    public WeatherLoader.SnapshotImageThread imageThread = null;
    public WeatherLoader.StreamImageThread snapshotThread = null;

    public CameraConnector(CityList.City settings, Handler handler) {
        this.settings = settings;

        this.handler = handler;
    }

    /**
     * Code letters are checked in order p, c, s; the first match wins. A pointCode of one
     * character or less falls back to port 80.
     */
    public void connect() {
        streamer = new WeatherLoader();
        if(settings.code.indexOf("p") >= 0) {
            String portStr = settings.pointCode.length() > 1 ? ":" + settings.pointCode : ":80";
            // For p, the MJPEG path is appended and kana is used as the host.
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
            String url = String.format("http://%s%s/%s", settings.kana, portStr, settings.altitude);
            snapshotThread = streamer.new StreamImageThread(url, handler);
            snapshotThread.start();
        }
    }

    /**
     * Each thread is asked to stop, then waited on for at most 100 x 10 ms, then asked again in
     * case it was still blocked.
     */
    public void destroy() {

        Logger.logDebug("CameraConnector::destroy");
        if(imageThread != null) {
            Logger.logDebug("CameraConnector::C");
            imageThread.stopRequested = true;
            imageThread.interrupt();
            Logger.logDebug("ImageThreadC:end");
            // wait up to about one second for the thread to finish
            for (int i = 0; imageThread.isAlive() && i < 100; i++){
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Logger.logDebug("CameraConnector::C thread end");
            imageThread.stopRequested = true;
            imageThread.interrupt();
            Logger.logDebug("ImageThreadC:end");
        }
        Logger.logDebug("CameraConnector::C thread end Finish");
        imageThread = null;

        if(mjpegThread != null) {
            Logger.logDebug("CameraConnector::P");
            mjpegThread.stopRequested = true;
            mjpegThread.interrupt();
            Logger.logDebug("ImageThread:end");
            // wait up to about one second for the thread to finish
            for (int i = 0; mjpegThread.isAlive() && i < 100; i++) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Logger.logDebug("CameraConnector::P thread end");
            mjpegThread.stopRequested = true;
            mjpegThread.interrupt();
            Logger.logDebug("ImageThread:end");
        }
        Logger.logDebug("CameraConnector::P thread end finish");
        mjpegThread = null;


        if(snapshotThread != null) {
            Logger.logDebug("CameraConnector::S");
            snapshotThread.stopRequested = true;
            snapshotThread.interrupt();
            Logger.logDebug("ImageThreadS:end");
            // wait up to about one second for the thread to finish
            for (int i = 0; snapshotThread.isAlive() && i < 100; i++) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Logger.logDebug("CameraConnector::S thread end");
            snapshotThread.stopRequested = true;
            snapshotThread.interrupt();
            Logger.logDebug("ImageThreadS:end");
        }
        Logger.logDebug("CameraConnector::S thread end finish");
        snapshotThread = null;
        streamer = null;



    }

    /**
     * Counts as connected only after the active thread has received at least 5 frames, so one
     * early frame is not enough.
     */
    public boolean isConnected() {
        if(settings.code.indexOf("p") >= 0) {
            if(mjpegThread == null)return false;
            return mjpegThread.frameCount >= 5;
        } else if(settings.code.indexOf("c") >= 0) {
            if(imageThread == null)return false;
            return imageThread.frameCount >= 5;
        } else if(settings.code.indexOf("s") >= 0) {
            if(snapshotThread == null)return false;
            return snapshotThread.frameCount >= 5;
        }

        return false;
    }


}
