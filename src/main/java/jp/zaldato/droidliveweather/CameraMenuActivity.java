/*
 * Shows a list of live-camera titles with thumbnails and lets the options menu choose how the list
 * is searched: near the selected point, current location, prefecture order, YouTube, keyword,
 * favorites or one of two preview rankings. Each menu choice sets searchMode, keyword or latitude
 * and longitude, then posts message 0 to uiHandler. Error text goes to handler as message 9.
 * createListView turns titles into adapter rows, and each row starts a ThumbnailLoader that reads
 * a thumbnail file into the shared BitmapCache.bitmaps, which showThumbnailPopup later reads.
 * Rankings come from a cached file plus a server request, and the cached list is kept when the
 * request fails.
 */
package jp.zaldato.droidliveweather;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.weather.support.BitmapCache;
import app.weather.support.CameraMenuClickListener;
import app.weather.support.DebugLog;
import app.weather.support.LocationFinder;
import app.weather.support.MessageHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraMenuActivity extends Activity {
    /**
     * Value searchMode is reset to in onCreate, meaning the list is ordered by distance from the
     * selected point.
     */
    public static final int DEFAULT_MODE = 0;
    public Context context = null;
    public Handler handler = null;
    public Handler uiHandler = null;


    public LinearLayout layout = null;
    /**
     * Read from config in onCreate. buildOptionsMenu looks it up with CameraList.findById and adds
     * no items if it is not found.
     */
    public float pointId = 1;
    public float latitude = 0;
    public float longitude = 0;
    public int searchMode = 0;//0:選択地域に近い順 1:現在位置 2:都道府県順 3:youtube 4:キーワード 5:お気に入り 6,7:ランキング
    public String keyword = "";
    /**
     * Replaced by each parseRankList call. hasRankList treats null and empty the same.
     */
    public List<String> rankList;
    public List<String> titles= new ArrayList<>();
    /**
     * Set at the end of onCreate, so onPrepareOptionsMenu only builds items once the fields above
     * have their initial values.
     */
    public boolean menuReady = false;

    public TextView titleView = null;
    public ThumbnailAdapter myArrayAdapter = null;

    /**
     * Paired with to: the map key "title" is bound to the R.id.title view for SimpleAdapter.
     */
    public String[] from = {"title"};
    public int[] to = {R.id.title};
    public LocationFinder locationTask;
    public ListView listView = null;
    public Menu menu = null;
    public ArrayList<Map<String, Object>> items;

    /**
     * Builds one map per title under the key "title", for example titles [A, B] give two rows. The
     * adapter is always created, but it is attached only when there is at least one row, so an
     * empty titles list yields a ListView with no adapter.
     */
    public static ListView createListView(CameraMenuActivity activity) {
        activity.listView = new ListView(activity.context);
        activity.items = new ArrayList<>();
        for (int i = 0; i < activity.titles.size(); i++) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("title", activity.titles.get(i));
            activity.items.add(map);
        }
        // ThumbnailAdapter is a non-static inner class, so it is created through the activity
        // instance and can reach its uiHandler.
        activity.myArrayAdapter = activity.new ThumbnailAdapter(activity.context, activity.items, R.layout.thumbnaillist, activity.from, activity.to);
        ArrayList<Map<String, Object>> items = activity.items;
        if (items != null && items.size() > 0) {
            // getView reads this field rather than the SimpleAdapter data, so it must be set
            // before the adapter is attached.
            activity.myArrayAdapter.items = activity.items;
            activity.listView.setFocusable(false);
            activity.listView.setAdapter(activity.myArrayAdapter);
            activity.listView.setScrollingCacheEnabled(false);
            activity.listView.setTextFilterEnabled(true);
        }
        return activity.listView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first because the handlers, the config lookups and the menu code all use context.
        context = this;
        DebugLog.initDebugFlag(this);

        StorageUtil.setBasePath(context);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        pointId = WeatherConfig.ConfigHolder.getInstance(context).values.getPointId();
        ImageView popupImage = MessageHelper.sharedImage;
        // handler receives message 9 with error text. uiHandler receives message 0 after a mode
        // change and message 1 when a thumbnail is tapped.
        handler = new NavigationHandler(context);
        uiHandler = new CameraMenuHandler(this,context);
        setTitle("選択地域に近い順のライブカメラ");

        //画面
        layout = new LinearLayout(this);
        setContentView(layout);

        //場所と都道府県と画面のリセット
        latitude = 0;
        longitude = 0;
        searchMode = DEFAULT_MODE;
        keyword = "";

        menuReady = true;
        MessageHelper.obtain(uiHandler, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only non-null once the current-location item has been chosen.
        if (locationTask != null) locationTask.stopLocating();
        myArrayAdapter = null;
        listView = null;
        // Drops every cached thumbnail, so rows and popups read the files again.
        BitmapCache.bitmaps = null;
        BitmapCache.bitmaps = new HashMap<>();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the cache on each resume. notifyDataSetChanged then rebinds the visible rows, and
        // each one starts a new loader.
        BitmapCache.bitmaps = null;
        BitmapCache.bitmaps = new HashMap<>();
        SimpleAdapter adapter = myArrayAdapter;
        if (adapter != null) adapter.notifyDataSetChanged();
        // Portrait is used when isCameraLandscape is false, and landscape when it is true. The menu
        // label in buildOptionsMenu follows the same flag.
        setRequestedOrientation(!WeatherConfig.ConfigHolder.getInstance(this).values.isCameraLandscape()
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Rebuilt from scratch on each call. Ids 100 to 107 select search modes in
     * onOptionsItemSelected, and 200 toggles the landscape flag. If menu or the camera entry is
     * null, no items are added.
     */
    public final void buildOptionsMenu() {
        if (menu == null) return;
        menu.clear();
        CameraList.CameraEntry item = CameraList.findById(pointId);
        if (item==null)return;
        //メニュー構築
        menu.add(0 ,106, 0, "プレビューランキング(全時間帯)");
        menu.add(0, 107, 0, "プレビューランキング(現在時間帯)" );
        menu.add(0, 101, 0, item.name + "に近い順");
        menu.add(0, 100, 0, "現在位置から取得");
        menu.add(0, 102, 0, "都道府県順");
        menu.add(0, 103, 0, "YouTubeカメラ");
        menu.add(0, 104, 0, "キーワード検索");
        menu.add(0, 105, 0, "お気に入り");
        //フラグ付きメニュー
        String label = "カメラ選択を「横」画面にする";
        if (WeatherConfig.ConfigHolder.getInstance(context).values.isCameraLandscape())
            label = "カメラ選択を「縦」画面にする";
        menu.add(0, 200, 0, label);
    }

    //オプションメニューの内容が変わる場合は、表示される度に作りなおす
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Stored so buildOptionsMenu can rebuild it each time the menu opens, keeping the point
        // name and the orientation label current.
        this.menu = menu;
        if (menuReady) buildOptionsMenu();
        return true;
    }

    /**
     * Every path returns false. Most choices post message 0 to uiHandler after updating the search
     * state.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId()==100) {
            //現在位置から取得
            locationTask = new LocationFinder(this.context, this.handler);
            (new Thread(new Runnable(){
                @Override
                public void run() {
                    boolean adopted = false;
                    for(int n=0; n<1000; n++){
                        try{
                            Thread.sleep(5);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        if (locationTask.located) {
                            latitude = locationTask.latitude;
                            longitude = locationTask.longitude;
                            adopted = true;
                            break;
                        }
                    }
                    if (adopted) { //5秒以内にlocatedが立った
                        searchMode = 1;
                        MessageHelper.obtain(uiHandler, 0);
                    } else { //lat,lonは変更なし
                        locationTask.stopLocating();
                        MessageHelper.obtainWithObject(handler, 9,"取得できませんでした");
                    }
                }
            })).start();

        } else if (item.getItemId()==106||item.getItemId()==107) {
            //プレビューランキング
            String path="";
            String type="";
            if (item.getItemId()==106){path="ranking/rankallAll.txt";type="all";}
            if (item.getItemId()==107){path="ranking/rankallNear.txt";type="near";}
            if (fetchRanking(path,type)) {
                searchMode = item.getItemId()==106?6:7;
                MessageHelper.obtain(uiHandler, 0);
            }
                return false;
        } else {
            // Ids 101, 102, 103 and 105 map to modes 0, 2, 3 and 5. 103 also sets keyword to
            // "(YouTube)". 200 flips the landscape flag and still posts message 0. Any other id
            // returns without posting.
            if (item.getItemId()==101) searchMode = 0;
            else if (item.getItemId()==102) searchMode = 2;
            else if (item.getItemId()==103) {searchMode = 3; keyword = "(YouTube)";}
            else if (item.getItemId()==104) {
                //ダイアログ
                LayoutInflater inflater = LayoutInflater.from(context);
                View overrideView = inflater.inflate(R.layout.inputdialog, null);
                final EditText input  = (EditText)overrideView.findViewById(R.id.dialog_edittext);
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("検索したいキーワードを入力")
                        .setView(overrideView)
                        .setPositiveButton("決定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                searchMode = 4;
                                keyword = input.getText().toString();
                                MessageHelper.obtain(uiHandler, 0);
                            }
                        })
                        .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create();
                dialog.show();
                return false;
            } else if (item.getItemId()==105) searchMode = 5;
            else if (item.getItemId()==200) {
                // Only the stored flag changes here. onResume reads it to request the orientation.
                boolean pl = WeatherConfig.ConfigHolder.getInstance(context).values.isCameraLandscape();
                WeatherConfig.ConfigHolder.getInstance(context).values.setCameraLandscape(!pl);
            }
            else return false;

            MessageHelper.obtain(uiHandler, 0);
        }
        return false;
    }

    /**
     * The first line of the cached file becomes the ut query value. Parsing the cache also fills
     * rankList, which is the fallback when the download fails. Example: a cache "123\nA" sends
     * type and ut=123. No file or an empty first line sends ut=0.
     */
    public final boolean fetchRanking(String file, String type) {
        String ut="0";

        // The ranking directory is created before the read here and the write at the end.
        StorageUtil.createDir("ranking");
        String text = StorageUtil.readFileAsText(file);
        if (text != null) ut = parseRankList(text);
        if (ut==null || ut.length() == 0) ut = "0";//リスト無しでリクエスト

        //Preランキング一覧を新規Downloadしてcacheする。
        WeatherLoader weatherloader = new WeatherLoader();
        String uri = String.format("%sgetranking.php?id=%s&ut=%s"
                ,String.format("%s/%s","http://weatherserver.example","liveweather/server/v2022/"),type,ut);
        WeatherLoader.StringDownloadThread thread=weatherloader.new StringDownloadThread(uri);
        thread.start();
        // Polls finished every 10 ms for at most 300 rounds. A break leaves i below 300, so i
        // reaching 300 means the wait timed out.
        int i=0;
        while (i<300){// 受信待ち（最大約3秒）
            try {
                if (thread.finished)break;
                thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            i++;
        }
        // On timeout, a null result or a one-character result, a non-empty rankList from the cache
        // still counts as success. Only with no list is message 9 posted and false returned.
        if (i>=300){
            if (hasRankList())return true;//既存リストがあればOK
            MessageHelper.obtainWithObject(handler, 9,"読み込みに失敗しました");
            return false;
        }
        String result = thread.result;
        if (result==null) {
            if (hasRankList())return true;//既存リストがあればOK
            MessageHelper.obtainWithObject(handler, 9,"データが見つかりません");
            return false;
        }
        if (result.length() == 1) {
            if (hasRankList())return true;//既存リストがあればOK
            MessageHelper.obtainWithObject(handler, 9,"取得に失敗しました");
            return false;
        }
        // The new ut is ignored here. Writing the response back means the next call sends its
        // first line as ut.
        parseRankList(result);
        StorageUtil.writeText(file, result);
        return true;
    }
    public final boolean hasRankList(){
        if (rankList==null) return false;
        if (rankList.size()>0) return true;
        return false;
    }
    /**
     * Replaces rankList with a new list and returns the first line, the ut. The remaining lines
     * are camera names, and only names found in CityRegistry.cities are kept, in file order. Unknown
     * names are only logged. An empty text still yields strs[0] == "", so the result is empty
     * rather than null.
     */
    public final String parseRankList(String text) {//リスト作成
        // The old list is cleared before being replaced, so any holder of the old reference sees
        // it empty.
        if (rankList != null) {
            rankList.clear();
            rankList = null;
        }
        String[] pref = CityRegistry.prefectures;
        ArrayList<String> names = new ArrayList<>();
        // Valid names are collected again from CityRegistry.cities on each call.
        for (CityRegistry.City c: CityRegistry.cities) {
            names.add(c.name);
        }
        rankList = new ArrayList<>();
        String[] strs = text.split("\n");//改行区切り
        String result = strs[0];//最初の行にはutが入っている。
        for (int i=1; i<strs.length; i++){
            //カメラ名
            String n = strs[i];
            if (names.contains(n)) {
                rankList.add(n);
            }else {DebugLog.logDebug("makeRankList:無し:"+n);}
        }
        return result;
    }


    /**
     * Rows bind a title and start an asynchronous thumbnail load. The progress bar stays visible
     * and the image hidden until the loader finishes or fails.
     */
    public class ThumbnailAdapter extends SimpleAdapter {

        public LayoutInflater inflater;
        public ArrayList<Map<String, Object>> items;

        public ThumbnailAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.thumbnaillist, null);
            }

            // Uses the items field set in createListView, not the list passed to the SimpleAdapter
            // constructor.
            Map<String, Object> data = items.get(position);

            final TextView title = ((TextView) convertView.findViewById(R.id.title));
            final ProgressBar waitBar = ((ProgressBar) convertView.findViewById(R.id.WaitBar));
            final ImageView thumbnail = ((ImageView) convertView.findViewById(R.id.thumbnail));
            // A tap sends the row's tag, its full title, to uiHandler as message 1.
            // setOnClickListener also makes the view clickable again, undoing setClickable(false)
            // from an earlier failed bind of a recycled row.
            thumbnail.setOnClickListener(new View.OnClickListener() {//サムネイルポップアップ
                @Override
                public void onClick(View v) {
                    MessageHelper.obtainWithObject(uiHandler,1, v.getTag());
                }
            });
            waitBar.setVisibility(View.VISIBLE);
            thumbnail.setVisibility(View.GONE);

            String s = data.get("title").toString();
            title.setText(s);
            // Clears an image left over from a recycled row before the new load begins.
            thumbnail.setImageDrawable(null);
            try {

                // Must come before the loader is built, since its constructor copies this tag.
                thumbnail.setTag(s);
                ThumbnailLoader mThumbnailLoader =
                        new ThumbnailLoader(thumbnail, waitBar);
                mThumbnailLoader.execute(s);
            } catch (Exception e) {
                thumbnail.setImageDrawable(null);
                thumbnail.setClickable(false);
                waitBar.setVisibility(View.GONE);
                thumbnail.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

    }

    /**
     * Loads one thumbnail off the UI thread, first from BitmapCache and otherwise from a file,
     * then shows it only if the target view still carries the same title.
     */
    public class  ThumbnailLoader extends AsyncTask<String, Void, Bitmap> {
        public ImageView thumbnail;
        public ProgressBar waitBar;
        public String tag;

        @Override
        public Bitmap doInBackground(String... urls) {
            synchronized (this) {
                try {
                    Bitmap bitmap = BitmapCache.getCachedBitmap(urls[0]);

                    if (bitmap == null) {
                        String name = urls[0];
                        // The file name is the part before the first "[", for example "CamA[2]"
                        // reads thumbnail/CamA. A "[" at index 0 keeps the whole name.
                        int index = name.indexOf("[");
                        String cameraName = StringUtil.sanitizeFileName(index > 0 ? name.substring(0, index) : name);
                        if (cameraName == null) return null;
                        String path = StorageUtil.getDataDir()+ "/thumbnail/"+cameraName;

                        FileInputStream fis = new FileInputStream(new File(path));

                        bitmap = BitmapFactory.decodeStream(fis);

                        // Cached under the full title, the same key showThumbnailPopup and the
                        // next getView look up.
                        BitmapCache.bitmaps.put(urls[0], bitmap);

                        fis.close();
                    }

                    return bitmap;
                }catch (IOException e){/*おかしい*/}
            }
            return null;
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            // Runs on the UI thread. If the row was recycled for another title, its tag differs
            // and this result is discarded, leaving the view to its newer loader.
            if(tag.equals(thumbnail.getTag())) {
                if(bitmap != null) {
                    thumbnail.setImageBitmap(bitmap);
                } else {
                    thumbnail.setImageDrawable(null);
                    thumbnail.setClickable(false);
                }
                waitBar.setVisibility(View.GONE);
                thumbnail.setVisibility(View.VISIBLE);
            }
        }

        public ThumbnailLoader(ImageView t, ProgressBar p) {
            thumbnail = t;
            waitBar = p;
            // Requires the tag to be non-null, which getView ensures by setting it just before
            // construction.
            tag = t.getTag().toString();
        }
    }

    /**
     * Uses only the cached bitmap, so it returns without a dialog if the thumbnail is not cached,
     * for example right after onResume cleared the cache.
     */
    public static void showThumbnailPopup(CameraMenuActivity activity, String cameraName) {
        Bitmap bitmap = BitmapCache.getCachedBitmap(cameraName);
        if (bitmap == null) return;//取得不能
        AlertDialog.Builder ab = new AlertDialog.Builder(activity.context);
        ab.setMessage(cameraName + "\n");
        ab.setPositiveButton("戻る", new CameraMenuClickListener(activity));
        AlertDialog dlg = ab.create();
        View layout = LayoutInflater.from(activity.context).inflate(R.layout.popupthumbnail, null);
        ((ImageView)layout.findViewById(R.id.thumb)).setImageBitmap(bitmap);
        TextView timeLabel = (TextView)layout.findViewById(R.id.popupthumbTimeStamp);
        //タイムスタンプ
        int index =cameraName.indexOf("[");
        if (index>0)cameraName = cameraName.substring(0,index);
        cameraName = StringUtil.sanitizeFileName(cameraName);
        if (cameraName != null) {
            Date c = StorageUtil.getFileLastModified("thumbnail/"+cameraName);
            if (c!=null) {
                DateTimeHelper dt = new DateTimeHelper();
                DateTimeHelper.DateFields fields = dt.fromMillis(c.getTime());
                // The format adds 1900 to year and 1 to month, so the year field counts from 1900
                // and months start at zero.
                timeLabel.setText(String.format("最終閲覧時刻：%04d/%02d/%02d %02d:%02d",fields.year+1900,fields.month+1,fields.dayOfMonth,fields.hours,fields.minutes));
            }
        }
        dlg.setView(layout);
        dlg.show();
    }
}
