/*
 * On message 10, fills the all-Japan weekly screen. It reveals the map button with the telop image
 * and the detail text once each is ready. It builds the weekly table the first time region icons
 * exist: one column holds one row per area and one cell per date. Each cell gets the area name on
 * the first cell only, the day label in red or blue for 日 and 土, the icon looked up by name, the
 * temperatures, the precipitation and an invisible width spacer. The column is added to the shared
 * body layout before the top layout redraws.
 */
package app.weather.support;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;

import jp.zaldato.droidliveweather.AllJapanWeather;
import jp.zaldato.droidliveweather.R;

/**
 * 週間天気情報を表示するハンドラ
 **/
public class WeekForecastHandler extends Handler{

	public final AllJapanWeather activity;
	public final Context context;

	public WeekForecastHandler(AllJapanWeather act,Context appContext){
		activity = act;
		context = appContext;
	}

	@Override
	public void handleMessage(Message msg) {
		int message = msg.what;
		switch(message){
		//週間天気コンテンツ作成処理
		case 10:
			// The map button and the detail text are each set only while still hidden, so later
			// messages do not overwrite them once shown.
			if (activity.mapButton.getVisibility() == View.GONE
					&& AllJapanWeather.telopImage != null) {
				activity.mapButton.setVisibility(View.VISIBLE);
				activity.mapButton.setImageBitmap(AllJapanWeather.telopImage);
			}
			if (activity.weekDetailText != null) {
				if (activity.weekDetailText.getVisibility() == View.GONE) {
					activity.weekDetailText.setVisibility(View.VISIBLE);
					activity.weekDetailText.setText(AllJapanWeather.telopText);
				}
			}
			// The week table is built once per activity; weatherLoaded stays false until the whole
			// table has been added, so an empty icon map defers the build to a later message.
			if (activity.weatherLoaded != true) {
				if (AllJapanWeather.regionImages.size() > 0) {

					LayoutInflater inflater = (LayoutInflater) 
							context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					LinearLayout base = (LinearLayout) 
							inflater.inflate(R.layout.weekitemcolumn, null).findViewById(R.id.weekitemcolumnbase);
					// One forecast iterator is shared across all areas, so forecasts is read
					// as consecutive runs of dates.size() entries, one run per area in
					// areaNames order.
					Iterator<AllJapanWeather.DayForecast> itw = AllJapanWeather.forecasts.iterator();
					// 地点数ループ
					for (Iterator<String> it = AllJapanWeather.areaNames.iterator(); it.hasNext();) {
						//地点数分のviewを取得
						LinearLayout baseRow = (LinearLayout) 
								inflater.inflate(R.layout.weekitemrow, null).findViewById(R.id.weekitemrowbase);
						int countDay = 0;
						String areaName = it.next();
						// 日数ループ
						for (Iterator<String> dayIt = AllJapanWeather.dates.iterator(); dayIt
								.hasNext() && itw.hasNext();) {
							String dayName = dayIt.next();
							AllJapanWeather.DayForecast forecastData = itw.next();
							View weekbase = (View) inflater.inflate(
									R.layout.weekitem, null);
							TextView _areaName = (TextView) weekbase.findViewById(R.id.areaName);
							TextView _dayName = (TextView) weekbase.findViewById(R.id.weekItemDay);
							ImageView _weekItemImage = (ImageView) weekbase.findViewById(R.id.weekItemImage);
							TextView _weekItemMaxTemp = (TextView) weekbase.findViewById(R.id.weekItemMaxTemp);
							TextView _weekItemMinTemp = (TextView) weekbase.findViewById(R.id.weekItemMinTemp);
							TextView _weekItemPrecip = (TextView) weekbase.findViewById(R.id.weekItemPrecip);
							TextView streachBase = (TextView) weekbase.findViewById(R.id.streach);

							// Only the first cell of each row gets the area name; later cells keep
							// the text their layout gives them.
							if (countDay == 0)_areaName.setText(areaName);
							if (dayName.indexOf("日") >= 0) {
								_dayName.setTextColor(Color.RED);
							} else if (dayName.indexOf("土") >= 0) {
								_dayName.setTextColor(Color.BLUE);
							}
							_dayName.setText(dayName);
							_weekItemImage.setImageBitmap(AllJapanWeather.regionImages
									.get(forecastData.iconName));
							_weekItemMaxTemp.setText(forecastData.maxTemp + "度 ");
							_weekItemMinTemp.setText(forecastData.minTemp + "度");
							_weekItemPrecip.setText(forecastData.precipitationChance);
                            // The placeholder text sizes the hidden spacer, so every cell gets the
                            // same minimum width whatever its data.
                            streachBase.setText("00/00/00/00"); //横幅用ダミー
							streachBase.setVisibility(View.INVISIBLE);
							// A failed add is printed and skipped, so one bad cell or row does not
							// stop the rest of the table from being built.
							try {
								baseRow.addView(weekbase);
							} catch (Exception e) {
								e.printStackTrace();
							}
							countDay++;
						}// 日数ループ
						try {
							base.addView(baseRow);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					try {
						AllJapanWeather.bodyLayout.addView(base);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// This is set even when some views failed to add, so later messages skip the
					// build.
					activity.weatherLoaded = true;
				}
			} // まだコンテンツ生成が終わっていなければ
			activity.topLayout.invalidate();// 再描画
			break;
		}
	}
	
}
