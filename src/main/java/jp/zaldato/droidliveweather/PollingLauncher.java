/*
 * Starts a background thread that watches a camera connection and posts one task to a handler once
 * that connection is delivering frames. Each poll chooses the receiving thread from the
 * connection's settings code, checking for "p" first, then "c", then "s". It then reads that
 * thread's started, frame-received and first-frame flags. The thread is returned so the caller can
 * interrupt it to stop polling.
 */
package jp.zaldato.droidliveweather;

import android.os.Handler;

/**
 * カメラ接続の状態を監視し、準備ができたらタスクを投稿するスレッドを起動する
 *
 */
public class PollingLauncher {

  public static PollingThread start(Handler handler, Runnable target, CameraConnector connector) {
    PollingThread thread = new PollingThread(handler, target, connector);
    thread.start();
    return thread;
  }
  
  
  /**
   * Polls every 10 ms until the connection's receiving thread is ready, then posts task once to
   * handler and ends; an interrupt ends it too.
   */
  public static class PollingThread extends Thread {

    public Handler handler = null;
    public Runnable task = null;
    public CameraConnector target = null;
    /**
     * Counts polls in a row with no frame received; it goes back to 0 only when a frame arrives.
     */
    public int idleCount = 0;
    
    /**
     * コンストラクタ
     * @param handler ハンドラ
     * @param task 実行するタスク
     * @param target 監視対象のカメラ接続
     */
    public PollingThread(Handler handler, Runnable task, CameraConnector target) {
      this.handler = handler;
      this.task = task;
      this.target = target;
    }
    @Override
    public void run() {
      while(true) {
        try {
          Thread.sleep(10);
        } catch (InterruptedException e) {
          // an interrupt from the caller ends the polling
          e.printStackTrace();
          return;
        }

        // The do-while(false) block runs once per poll. Each break means wait and poll again, and
        // only reaching the end posts the task.
        do {
          if(target==null) {
            break;
          }

          // 受信スレッドが開始済みか判定する
          boolean isRunning = false;
          int mode = target.settings.code.indexOf("p");
          // A code with none of the three letters leaves isRunning false, as does a null target
          // above, so polling goes on until the thread is interrupted.
          if(mode>=0) {
            isRunning = target.mjpegThread!=null;
          } else {
            mode = target.settings.code.indexOf("c");
            if(mode>=0) {
              isRunning = target.imageThread!=null;
            } else {
              mode = target.settings.code.indexOf("s");
              if(mode>=0) {
                isRunning = target.snapshotThread!=null;
              }
            }
          }
          if(isRunning) {
            boolean isReceived = false;
            mode = target.settings.code.indexOf("p");
            if(mode>=0) {
              isReceived = target.mjpegThread!=null ? target.mjpegThread.frameReceived : false;
            } else {
              mode = target.settings.code.indexOf("c");
              if(mode>=0) {
                isReceived = target.imageThread!=null ? target.imageThread.frameReceived : false;
              } else {
                mode = target.settings.code.indexOf("s");
                if(mode>=0) {
                  isReceived = target.snapshotThread!=null ? target.snapshotThread.frameReceived : false;
                }
              }
            }

            if(!isReceived) {
              idleCount++;
            } else {
              idleCount = 0;
            }
            // The first 29 idle polls still go on to the next check. From the 30th idle poll,
            // after at least 300 ms without a frame, it waits until a frame resets the count.
            if(idleCount>=30) {
              // 受信の無い状態が続く間は待機する
              break;
            }


            boolean isReady = false;
            mode = target.settings.code.indexOf("p");
            if(mode>=0) {
              isReady = target.mjpegThread!=null ? target.mjpegThread.waitingFirstFrame : false;
            } else {
              mode = target.settings.code.indexOf("c");
              if(mode>=0) {
                isReady = target.imageThread!=null ? target.imageThread.waitingFirstFrame : false;
              } else {
                mode = target.settings.code.indexOf("s");
                if(mode>=0) {
                  isReady = target.snapshotThread!=null ? target.snapshotThread.waitingFirstFrame : false;
                }
              }
            }

            // 待ち受け中でまだ接続されていない場合は待機する
            if(isReady && !target.hasGivenUp()) {
                break;
            }
          } else {
            // まだ開始していない
            break;
          }
          handler.post(task);
          return;
        } while (false);
      }
    }

    public void destroy() {
    }
  }
}
