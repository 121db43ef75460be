/*
 * Builds the location-picking screens of a menu activity, one per message code, replacing the
 * whole content view each time and recording the code in activity.mode. Code 0 lists prefectures
 * plus a current-location button. Code 1 lists the cities of the chosen group. Code 2 lists
 * cameras by category, nearness or search text according to requestType. Code 3 lists favorites
 * read from "book_city.txt". Item clicks store the selection on the activity and post the next
 * code to commandHandler, so the activity's fields carry state from one screen to the next.
 */
package jp.zaldato.droidliveweather;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.weather.support.LocationFinder;
import app.weather.support.DebugLog;
import app.weather.support.MessageHelper;

public class LocationMenuHandler extends Handler {
  public final LocationMenuActivity activity;
  
  public LocationMenuHandler(final LocationMenuActivity activity) {
    this.activity = activity;
  }

  @SuppressLint("NewApi")
  @Override
  public void handleMessage(final Message msg) {
    try {
      // Screen 0. Tapping row N stores N + 1 in previousMode and posts 1 to build that group's
      // city list, e.g. the first row gives group 1.
      if (msg.what == 0) { // build prefecture list
        activity.setTitle("県選択");
        ArrayAdapter<String> a_1 = new ArrayAdapter<String>(activity.context, R.layout.rawdata, Prefectures.listCityOptions());
        ListView lv = new ListView(activity.context);
        lv.setAdapter(a_1);
        lv.setScrollingCacheEnabled(false);
        lv.setFocusable(true);
        lv.setOnItemClickListener(
          new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
              DebugLog.logDebug("" + position);
              activity.previousMode = position + 1;
              MessageHelper.obtain(activity.commandHandler, 1);
            }
          }
        );
        activity.rootLayout = new LinearLayout(activity.context);
        activity.rootLayout.setOrientation(LinearLayout.VERTICAL);
        // The button and the list share a vertical layout: the button keeps its wrapped height
        // (weight 0), and the list takes the remaining space (weight 1).
        Button b_0 = new Button(activity.context);
        b_0.setId(100);
        b_0.setText("現在地から取得");
        b_0.setTextSize(22.0f);
        b_0.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Each press starts a new finder and polling thread; the earlier finder is stopped.
            if (activity.locationFinder != null) activity.locationFinder.stopLocating();
            // The thread below reads activity.locationFinder on every poll rather than a local
            // copy, so a newer press swaps the finder an older thread is watching.
            activity.locationFinder = new LocationFinder(activity.context, activity.mainHandler);
            (new Thread(new Runnable() { 
              public void run() { 
                boolean found = false;
                // Polls every 5 ms for up to 1000 rounds, about 5 seconds plus scheduling delay.
                // On a fix it copies latitude and longitude, sets requestType 1 for the
                // nearest-first list and posts 2. Otherwise it stops the finder and posts message
                // 9 with a failure text to mainHandler.
                for (int i = 0; i < 1000; i++) {
                  try { Thread.sleep(5); } catch (Exception e) { e.printStackTrace(); }
                  if (activity.locationFinder.located) {
                    activity.latitude = activity.locationFinder.latitude;
                    activity.longitude = activity.locationFinder.longitude;
                    activity.requestType = 1;
                    MessageHelper.obtain(activity.commandHandler, 2);
                    found = true;
                    break;
                  }
                }
                if (!found) {
                  activity.locationFinder.stopLocating();
                  MessageHelper.obtainWithObject(activity.mainHandler, 9, "取得できませんでした");
                }
              }
            })).start();
          }
        });
        activity.rootLayout.addView(b_0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f));
        activity.rootLayout.addView(lv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        activity.setContentView(activity.rootLayout);
        activity.mode = 0;
      } else if (msg.what == 1) { // build prefecture city list
        activity.candidateNames = Prefectures.listCitiesByGroup(activity.previousMode);
        activity.setTitle(Prefectures.prefectureNames.get(activity.previousMode));
        ArrayAdapter<String> a_1 = new ArrayAdapter<String>(activity.context, R.layout.rawdata, activity.candidateNames);
        ListView lv = new ListView(activity.context);
        lv.setAdapter(a_1);
        lv.setScrollingCacheEnabled(false);
        lv.setFocusable(true);
        lv.setOnItemClickListener(
          new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
              DebugLog.logDebug("" + position);
              // candidateNames is read at click time by position, so it has to still be the list
              // this adapter shows; each screen build reassigns that field.
              String cityName = activity.candidateNames.get(position);
              Prefectures.CityEntry city = null;
              // Entries may take the form "prefix:name". Only the text after the first ':' past
              // position 0 is compared, e.g. "x:Foo" matches the city "Foo".
              cityName = cityName.indexOf(":") > 0 ? cityName.substring(cityName.indexOf(":") + 1) : cityName;
              for (Prefectures.CityEntry c: Prefectures.cities) {
                // The first equal name wins; later entries with the same name are never reached.
                if (cityName.equals(c.name)) {
                  city = c;
                  break;
                }
              }
              // The city id becomes lastMode, which screen 2 reads as the category when
              // requestType is 0. requestType is not changed here, so screen 2 uses whatever value
              // it already holds.
              activity.lastMode = city.id; 
              MessageHelper.obtain(activity.commandHandler, 2);
            }
          }
        );
        activity.rootLayout = new LinearLayout(activity.context);
        // This screen's layout keeps LinearLayout's default horizontal orientation and holds only
        // the list.
        activity.rootLayout.addView(lv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f));
        activity.setContentView(activity.rootLayout);
        activity.mode = 1;
      } else if (msg.what == 2) { // build camera list
        if (activity.requestType == 0) {
          activity.candidateNames = CameraList.listByCategory(activity.lastMode);
          activity.setTitle(Prefectures.getCityName(activity.lastMode));
        } else if (activity.requestType == 1) {
          // nearest to the current location
          activity.candidateNames = CameraList.listNearby(activity.latitude, activity.longitude);
          activity.setTitle("現在地に近い順の地域");
        } else if (activity.requestType == 2) {
          // string search
          activity.setTitle(activity.searchQuery + "で検索");
          activity.candidateNames = CameraList.searchByName(activity.searchQuery);
        }
        // The adapter is built from candidateNames as it stands now; the click handler reads the
        // same field by position.
        ArrayAdapter<String> arrayAdaptor = new ArrayAdapter<String>(activity.context, R.layout.rawdata, activity.candidateNames);
        activity.statusText = new TextView(activity.context);
        ListView listView = new ListView(activity.context);
        listView.setAdapter(arrayAdaptor);
        listView.setScrollingCacheEnabled(false);
        listView.setFocusable(true);
        listView.setOnItemClickListener(
          new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
              DebugLog.logDebug("" + position);
              String candidate = activity.candidateNames.get(position);
              // The text before the first ':' past position 0 is parsed as a Float id, e.g.
              // "12.5:Name" gives 12.5. Text without such a ':' is parsed whole, and non-numeric
              // text makes Float.valueOf throw NumberFormatException.
              Float cameraId = Float.valueOf(candidate.indexOf(":") > 0 ? candidate.substring(0, candidate.indexOf(":")) : candidate);
              final CameraList.CameraEntry camera = CameraList.findById(cameraId);
              AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity.context);
              // The title shows the rank to one decimal, then the name, e.g. rank 3 and "Foo" give
              // "3.0:Foo".
              alertDialogBuilder.setTitle(String.format("%.1f:%s", camera.rank, camera.name));
              alertDialogBuilder.setMessage("");
              alertDialogBuilder.setPositiveButton(
                "ここに設定",
                new PointSaveClickListener(activity, camera)
              );
              alertDialogBuilder.setNeutralButton(
                "お気に入り",
                new FavoriteCityClickListener(activity, camera)
              );
              alertDialogBuilder.setNegativeButton(
                "戻る",
                new NoOpClickListener(activity)
              );               
              alertDialogBuilder.setCancelable(true);
              AlertDialog alertDialog = alertDialogBuilder.create();
              alertDialog.show();        
            }
          }
        );
        activity.rootLayout = new LinearLayout(activity.context);
        activity.rootLayout.setOrientation(LinearLayout.VERTICAL);
        activity.statusText.setTextSize(15f);
        activity.statusText.setTextColor(0xFF802080);
        activity.statusText.setText("市区町村を「お気に入り」登録できます。");
        activity.rootLayout.addView(activity.statusText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f));
        // Unlike screen 0, both children have weight 0, so the list gets only its wrapped height.
        activity.rootLayout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f));
        activity.setContentView(activity.rootLayout);
        activity.mode = 2;
      } else if (msg.what == 3) { // build favorite list
        byte[] favoritesData = StorageUtil.readFile("book_city.txt");
        // A null result from readFile means no favorites file, which gives an empty list;
        // createCsvList is called here only on data that was read.
        activity.candidateNames = favoritesData != null ? StorageUtil.createCsvList(favoritesData) : new ArrayList<String>();
        
        activity.setTitle(String.valueOf(activity.candidateNames.size()) + "件:お気に入り（長押しで削除）" );
        ArrayAdapter<String> arrayAdaptor = new ArrayAdapter<String>(activity.context, R.layout.rawdata, activity.candidateNames);
        activity.statusText = new TextView(activity.context);
        ListView listView = new ListView(activity.context);
        listView.setAdapter(arrayAdaptor);
        listView.setScrollingCacheEnabled(false);
        listView.setFocusable(true);
        listView.setOnItemClickListener(
          new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
              DebugLog.logDebug("" + position);
              String candidate = activity.candidateNames.get(position);
              // Uses the same id parsing as screen 2, but the dialog offers only setting the point
              // or cancelling.
              Float cameraId = Float.valueOf(candidate.indexOf(":") > 0 ? candidate.substring(0, candidate.indexOf(":")) : candidate);
              final CameraList.CameraEntry camera = CameraList.findById(cameraId);
              AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity.context);
              alertDialogBuilder.setTitle(String.format("%.1f:%s", camera.rank, camera.name));
              alertDialogBuilder.setMessage("ここに設定しますか？");
              alertDialogBuilder.setPositiveButton("はい", new SetCurrentCityListener(activity, camera));
              alertDialogBuilder.setNegativeButton("いいえ", new CancelClickListener(activity));               
              alertDialogBuilder.setCancelable(true);
              AlertDialog alertDialog = alertDialogBuilder.create();
              alertDialog.show();        
            }
          }
        );
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() { 
          @Override
          public boolean onItemLongClick(AdapterView<?> adaptor, View view, int position, long id) {
            // Deletion is offered only while requestType is 3; for any other value, false is
            // returned and the long press is left unhandled.
            if (activity.requestType ==3) {
              final String item = activity.candidateNames.get(position);
              // Because the dialog is not cancelable, only its two buttons close it.
              new AlertDialog.Builder(activity.context)
              .setMessage("「" + item + "」\nをお気に入りから削除しますか？")
              .setCancelable(false)
              .setPositiveButton(
                "はい",
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface arg0, int arg1) {
                    try{
                      // Re-reads the file rather than using candidateNames, then keeps each entry
                      // not equal to the item, so every copy of it is removed.
                      List<String> favorites = StorageUtil.createCsvList( StorageUtil.readFile("book_city.txt") );
                      List<String> newFavorites = new ArrayList<String>();
                      if (favorites != null) {
                        for (String favorite: favorites) {
                          if (favorite.equals(item)) continue;
                          newFavorites.add(favorite);
                        }
                      }
                      // Rebuilds the CSV with a comma after each entry, e.g. ["a", "b"] becomes
                      // "a,b,"; an empty list writes an empty string.
                      String called = "";
                      for (Iterator<String> it = newFavorites.iterator(); it.hasNext(); ) {
                        called = called + it.next();
                        called = called + ",";
                      }
                      StorageUtil.writeText("book_city.txt", called);
                    } catch (Exception e) {
                      e.printStackTrace();
                    }
                    // Posted even when the rewrite failed, so screen 3 is rebuilt from whatever
                    // the file now holds.
                    MessageHelper.obtain(activity.commandHandler, 3); 
                  }
                }
              )
              .setNegativeButton(
                "いいえ",
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface arg0, int arg1) {
                    // no operation
                  }
                }
              )
              .show();
              // The long press is consumed, so the click does not open a second dialog.
              return true;
            }
            return false;
          }
        });
        activity.rootLayout = new LinearLayout(activity.context);
        activity.rootLayout.setOrientation(LinearLayout.VERTICAL);
        activity.rootLayout.addView(activity.statusText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f));
        activity.rootLayout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f));
        activity.setContentView(activity.rootLayout);
        activity.mode = 3;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
