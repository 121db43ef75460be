/*
 * Typhoon screen backed by static state shared with TyphoonHandler and TyphoonSelectListener. Each
 * resume starts a thread that downloads the typhoon list and fetches one picture per entry. The
 * thread then replaces the name and picture lists, selects the first typhoon, fills the table
 * columns and posts messages 11 and 10. parseForecast only appends to the columns, so clearLists
 * must run before it for a new selection. refreshColumns then rebuilds the table from the columns,
 * and hideButtonsIfEmpty swaps the selector for a notice when no typhoon is listed.
 */
package jp.zaldato.droidliveweather;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.weather.support.DebugLog;
import app.weather.support.MessageHelper;
import app.weather.support.TyphoonHandler;
import app.weather.support.TyphoonSelectListener;

/**
 * 台風情報（一覧・選択・画像・予報の表）
 */
public class TyphoonActivity extends Activity {

	public static Context appContext;
	public static Handler uiHandler;

	/**
	 * One object per typhoon, read for its title, image and rows; null when the download or the
	 * parse failed.
	 */
	public static JSONArray typhoonData;						// gettyphoon.phpの応答
	public static ArrayList<String> typhoonNames = new ArrayList<String>();	// 台風のタイトル
	public static ArrayList<Bitmap> typhoonPictures;			// 台風の画像（タイトルと同じ順、台風がなければnull）
	/**
	 * Index into typhoonNames and typhoonData; reset to 0 on each load.
	 */
	public static int selectedIndex = 0;
	public static String currentTitle;
	public static Button titleButton;
	public static TableLayout forecastTable;

	// 選択中の台風の表（列ごと、先頭は見出し）
	public static ArrayList<String> dateColumn = new ArrayList<String>();
	public static ArrayList<String> positionColumn = new ArrayList<String>();
	public static ArrayList<String> pressureColumn = new ArrayList<String>();
	public static ArrayList<String> windColumn = new ArrayList<String>();

	public LinearLayout topLayout;
	public ImageView typhoonImage;
	public TextView noTyphoonText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = this;
		DebugLog.initDebugFlag(this);
		StorageUtil.createDataDir();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setTitle("台風情報");

		uiHandler = new TyphoonHandler(this);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rootView = inflater.inflate(R.layout.typhoon_activity, null);
		topLayout = (LinearLayout) rootView.findViewById(R.id.typhoonTop);
		titleButton = (Button) rootView.findViewById(R.id.typhoonTitle);
		titleButton.setOnClickListener(new TyphoonSelectListener(this));
		noTyphoonText = (TextView) rootView.findViewById(R.id.typhoonNone);
		// Hidden at first; hideButtonsIfEmpty shows the notice only when no typhoon is listed.
		noTyphoonText.setVisibility(View.GONE);
		typhoonImage = (ImageView) rootView.findViewById(R.id.typhoonImage);
		typhoonImage.setVisibility(View.GONE);
		forecastTable = (TableLayout) rootView.findViewById(R.id.typhoonTable);
		setContentView(rootView);
	}

	@Override
	public void onResume() {
		super.onResume();
		// 画像は読み込み後の最初のメッセージ10で表示される
		typhoonImage.setVisibility(View.GONE);
		new Thread() {
			@Override
			public void run() {
				WeatherLoader loader = new WeatherLoader();
				JSONArray data = null;
				try {
					String json = loader.fetchString("http://weather-server.example/liveweather/server/v2022/gettyphoon.php");
					// A null body or a parse error leaves data null, which gives empty lists
					// below.
					if (json != null) {
						data = new JSONArray(json);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				ArrayList<String> names = new ArrayList<String>();
				ArrayList<Bitmap> pictures = new ArrayList<Bitmap>();
				if (data != null) {
					// Pictures are fetched one by one on this thread, in the same order as the
					// names.
					for (int i = 0; i < data.length(); i++) {
						JSONObject typhoon = data.optJSONObject(i);
						names.add(typhoon.optString("title"));
						pictures.add(loader.fetchBitmap(typhoon.optString("image")));
					}
				}
				// The shared lists are replaced whole once they are built here, rather than filled
				// in place.
				typhoonData = data;
				typhoonNames = names;
				// 台風がないときはnull（TyphoonHandlerのメッセージ10が画像を探さない）
				typhoonPictures = names.size() > 0 ? pictures : null;
				// The first typhoon is selected and its columns are rebuilt before any message is
				// posted.
				selectedIndex = 0;
				clearLists();
				parseForecast();
				MessageHelper.obtain(uiHandler, 11);
				MessageHelper.obtain(uiHandler, 10);
			}
		}.start();
	}

	/**
	 * 表の列を空にする
	 */
	public void clearLists() {
		dateColumn.clear();
		positionColumn.clear();
		pressureColumn.clear();
		windColumn.clear();
	}

	/**
	 * 選択中の台風の行を列に分ける
	 */
	public static void parseForecast() {
		// Cleared first, so it stays null when no typhoon sits at selectedIndex.
		currentTitle = null;
		// With zero typhoons and index 0, 0 <= 0 holds and nothing is parsed.
		if (typhoonNames.size() <= selectedIndex) {
			return;
		}
		currentTitle = typhoonNames.get(selectedIndex);
		// typhoonData is non-null here, because names are only added after a successful parse.
		JSONArray rows = typhoonData.optJSONObject(selectedIndex).optJSONArray("rows");
		for (int i = 0; rows != null && i < rows.length(); i++) {
			// Cells 0 to 3 go to date, position, pressure and wind; optString gives an empty
			// string for a missing cell.
			JSONArray row = rows.optJSONArray(i);
			dateColumn.add(row.optString(0));
			positionColumn.add(row.optString(1));
			pressureColumn.add(row.optString(2));
			windColumn.add(row.optString(3));
		}
	}

	/**
	 * 列から表を作り直す
	 */
	public static void refreshColumns(Context context) {
		forecastTable.removeAllViews();
		// The four columns share one length because parseForecast appends to all of them together.
		for (int i = 0; i < dateColumn.size(); i++) {
			TableRow row = new TableRow(context);
			String[] cells = { dateColumn.get(i), positionColumn.get(i), pressureColumn.get(i), windColumn.get(i) };
			for (String cell : cells) {
				TextView text = new TextView(context);
				text.setText(cell);
				// Opaque black text, with padding in pixels.
				text.setTextColor(0xff000000);
				text.setPadding(6, 4, 6, 4);
				if (i == 0) {
					text.setTypeface(Typeface.DEFAULT_BOLD);	// 見出し
				}
				row.addView(text);
			}
			forecastTable.addView(row);
		}
	}

	/**
	 * 台風がなければ選択ボタンを隠してお知らせを出す
	 */
	public static void hideButtonsIfEmpty(TyphoonActivity activity) {
		boolean empty = typhoonNames.size() == 0;
		titleButton.setVisibility(empty ? View.GONE : View.VISIBLE);
		activity.noTyphoonText.setVisibility(empty ? View.VISIBLE : View.GONE);
	}
}
