/*
 * Handles messages for the camera list screen: what 0 rebuilds the whole screen, and what 1 shows
 * a thumbnail popup for the string in obj. The rebuild reads the activity's searchMode to choose
 * where the row titles come from and what the window title says, and stores the rows in
 * activity.titles. It then puts a text header and a list view into a new vertical layout. Both
 * list listeners read activity.titles by row position, so the rows and that list must stay in
 * step. Deleting a favourite rewrites book.txt and then posts what 0 to uiHandler.
 */
package jp.zaldato.droidliveweather;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.zaldato.droidliveweather.CameraList.CameraEntry;
import jp.zaldato.droidliveweather.CityRegistry.City;
import app.weather.support.DebugLog;
import app.weather.support.MessageHelper;

public class CameraMenuHandler extends Handler {
  
  /**
   * Both fields are fixed at construction. handleMessage creates views and writes the activity's
   * fields directly, so messages must be handled on the thread that owns the activity's views.
   */
  public final Context context;
  public final CameraMenuActivity activity;
  
  /**
   * コンストラクタ
   */
  public CameraMenuHandler(CameraMenuActivity activity, Context context) {
    this.activity = activity;
    this.context = context;
  }
  
  @SuppressLint("NewApi")
  @Override
  public void handleMessage(Message m) {
    try {
      // Any exception in this branch, such as a null camera entry or a failed read, skips the
      // remaining steps. setContentView is then never reached, and the screen keeps what it showed
      // before.
      if (m.what == 0) {
        // リスト選択画面を構築する
        if(!WeatherConfig.ConfigHolder.getInstance(context).values.isCameraLandscape()) {
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        
        activity.buildOptionsMenu();
        
        int searchMode = activity.searchMode;
        // Modes 0 to 7 each set titles and the window title; any other value leaves both
        // unchanged.
        if (searchMode == 0) {
          // pointId is the saved point id; if no point matches, findById returns null
          // and camera.latitude throws, ending the rebuild in the outer catch.
          CameraEntry camera = CameraList.findById(activity.pointId);
          activity.titles = CityRegistry.findNearestCities(camera.latitude, camera.longitude);
          activity.setTitle(camera.name+"に近い順のライブカメラ");
        } else if (searchMode == 1) {
          // Mode 1 uses the activity's stored latitude and longitude, so these must be filled in
          // before what 0 is sent.
          activity.titles = CityRegistry.findNearestCities(activity.latitude, activity.longitude);
          activity.setTitle("現在地に近い順のライブカメラ");
          
        } else if (searchMode == 2) {
          activity.titles = CityRegistry.listCitiesByPrefecture();
          activity.setTitle(""+activity.titles.size()+"件:都道府県順のライブカメラ");
        } else if (searchMode == 3) {
          // Modes 3 and 4 run the same keyword search and differ only in the window title.
          activity.titles = CityRegistry.searchCities(activity.keyword);
          activity.setTitle(""+activity.titles.size()+"件:YouTubeカメラ");
        } else if (searchMode == 4) {
          activity.titles = CityRegistry.searchCities(activity.keyword);
          activity.setTitle(""+activity.titles.size()+"件:"+activity.keyword+"で検索");
        } else if (searchMode == 5) {
          byte[] book = StorageUtil.readFile("book.txt");
          // Starting from an empty list means a missing file shows 0 entries instead of failing on
          // size().
          activity.titles = new ArrayList<String>();
          if (book!=null) {
            activity.titles = StorageUtil.createCsvList(book);
          }
          activity.setTitle(""+activity.titles.size()+"件:お気に入り（長押しで削除）");
        } else if (searchMode == 6) {

          // Modes 6 and 7 share the rankList object itself, not a copy, so later changes to
          // rankList also appear in titles.
          activity.titles = activity.rankList;
          activity.setTitle(""+activity.titles.size()+"件:ランキング(全時間帯)");
        } else if (searchMode == 7) {
          activity.titles = activity.rankList;
          activity.setTitle(""+activity.titles.size()+"件:ランキング(現在時間帯)");
        }

        // リスト表示部品を生成
        final ListView mNearPlaceList = CameraMenuActivity.createListView(activity);
        // リスト要素の選択イベントハンドラを設定
        DebugLog.logDebug("mNearPlaceList"+activity.titles.size());
        mNearPlaceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

          @Override
          public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            DebugLog.logDebug(""+position);
            // Each row is looked up by its full text. A title that matches no city, such as an old
            // favourite, goes to the branch that sends message 9.
            City result = CityRegistry.findCityByName(activity.titles.get(position));
            
            if(result!=null) {
              // 選択されたカメラIDを設定してカメラ画面を開く
              City location = new City(result.code, result.name, result.kana, result.pointCode, result.region, result.cameraId, result.altitude, result.address, result.longitude, result.latitude, result.note);
              
              MessageHelper.obtainWithObject(activity.handler, 15, location);
              String cityName = location.name;
              // The camera name is URL-encoded so that spaces or Japanese text stay one query
              // value. The request runs on its own thread, and its result is not read here.
              WeatherLoader loader = new WeatherLoader();
              String url = String.format("%s/%s/%s", "http://weather-service.example", "liveweather/server/v2022/", "entrycam.php?camera="+Uri.encode(cityName));
              loader.new RequestThread(url).start();
            } else {
              MessageHelper.obtainWithObject(activity.handler, 9, "カメラが見つかりません");
            }
          }
          
        });
        mNearPlaceList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

          @Override
          public boolean onItemLongClick(AdapterView<?> adapter,
              View v, int position, long id) {
            // Long press only acts in favourites mode, where it is consumed so the normal click does
            // not also fire; elsewhere returning false lets the click run.
            if(activity.searchMode == 5) {
              // The name is captured as final so the dialog's button handler can still use it
              // after this method has returned.
              final String name=activity.titles.get(position);
              AlertDialog dialog = new AlertDialog.Builder(activity.context)
              .setMessage("「"+name+"」\nをお気に入りから削除しますか？")
              .setCancelable(false)
              .setPositiveButton("はい", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                  String deleteStr =name;
                  try {
                    // Every entry equal to the name is dropped, so duplicates are removed
                    // together; the other entries keep their order.
                    List<String> books = StorageUtil.createCsvList(StorageUtil.readFile("book.txt"));
                    ArrayList<String> booksNew = new ArrayList<String>();
                    if(books!=null) {
                      for(int i=0; i<books.size(); i++) {
                        String str= books.get(i);
                        if(str.equals(deleteStr)) {
                        } else {
                          booksNew.add(str);
                        }
                      }
                    }
                    // Entries are joined with a comma after each one, so [a, b] becomes "a,b,".
                    // With nothing left, an empty string is written.
                    String result="";
                    for(String item:booksNew) {
                      result+=item;
                      result+=",";
                    }
                    StorageUtil.writeText("book.txt", result);
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                  // This is posted whether or not the rewrite succeeded.
                  MessageHelper.obtain(activity.uiHandler, 0);
                }
              })
              .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
              })
              .show();
              return true;
            }
            return false;
          }
          
        });
        
        
        // レイアウトに作成した部品を追加
        activity.layout = new LinearLayout(activity.context);
        activity.layout.setOrientation(LinearLayout.VERTICAL);
        activity.titleView = new TextView(activity.context);
        activity.titleView.setTextSize(15.f);
        activity.titleView.setTextColor(Color.argb(255, 128, 32, 128));
        // The header text depends on the mode: 6 and 7 describe their ranking, and every other
        // mode gets the general notice.
        if(activity.searchMode==6){
          activity.titleView.setText("ライブカメラ選択でここ数日間、全ての時間帯に閲覧された回数が多い順に表示しています。\nYouTubeカメラは音声が出る場合がありますのでご注意ください");
        } else if(activity.searchMode==7){
          activity.titleView.setText("ライブカメラ選択でここ数日間、現在の時間帯に閲覧された回数が多い順に表示しています。\nYouTubeカメラは音声が出る場合がありますのでご注意ください");
        } else {
          activity.titleView.setText("時間帯による人気カメラの検索もできる「プレビューランキング」がご利用できる様になりました。\nYouTubeカメラは音声が出る場合がありますのでご注意ください。「その他」項目は観賞用です");
        }
        
        // The header takes only its wrapped height, and the list is added below it with
        // match-parent width and height.
        activity.layout.addView(activity.titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));

        activity.layout.addView(mNearPlaceList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0)); 
        // 作成したレイアウトを画面表示する
        activity.setContentView(activity.layout);
        
      } else if (m.what == 1) {
        // obj must be a String; any other type throws ClassCastException, which the outer catch
        // prints.
        CameraMenuActivity.showThumbnailPopup(activity, (String)m.obj);
        
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
}
