/*
 * Holds per-city forecast text lists, header strings and six weather icons. loadIcons must run
 * before getIconForWeather, which maps a weather label to an icon by the label's position in
 * conditions and picks the sunny icon by hour. clearLists empties every list and sets it to null.
 * filterPairs turns a list into one entry per adjacent pair and blanks a pair when either member
 * is empty.
 */
package app.weather.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;

import jp.zaldato.droidliveweather.StorageUtil;

/**
 * 天気情報を保持するホルダーオブジェクト
 */
public class WeatherDataHolder{

	public ArrayList<String> weatherNames = null; 
	public ArrayList<String> maxTemps =null;
	public ArrayList<String> minTemps =null;
	public ArrayList<String> precipChances =null;
	public ArrayList<String> timeLabels = null;
	public ArrayList<String> windLabels = null;
	public ArrayList<String> dayLabels = null;
	public ArrayList<String> dateLabels = null;
	public Bitmap[]     weatherIcons;

	public String   cityName;
	public String   dateText;
	public String   summaryText;
	public String   titleText;
	public Context context = null;

	/**
	 * コンストラクタ
	 */
	public WeatherDataHolder(Context appContext){
		context = appContext;
	}

	/**
	 * 各リストをクリアする
	 */
	public final void clearLists() {
		if(weatherNames !=null) {
			weatherNames .clear();
		}
		weatherNames  = null; 
		if(maxTemps !=null) {
			maxTemps .clear();
		}
		maxTemps =null;
		if(minTemps !=null) { 
			minTemps .clear();
		}
		minTemps =null;
		if(precipChances !=null) {
			precipChances .clear();
		}
		precipChances =null;
		if(timeLabels !=null) {
			timeLabels .clear();
		}
		timeLabels = null;
		if(windLabels !=null) {
			windLabels .clear();
		}
		windLabels = null;
		if(dayLabels !=null) {
			dayLabels .clear();
		}
		dayLabels = null;
		if(dateLabels !=null) {
			dateLabels .clear();
		}
		dateLabels = null;
	}
	
	/**
	 * 天気記号に対応する天気画像を取得する 
	 */
	public Bitmap getIconForWeather(String weatherName,int currentHour) {
		// The hour is taken modulo 8, and a code-0 label uses icon 0 only for results 2 to 5. Hour
		// 10 gives 2 and so icon 0, while hour 7 gives 7 and so icon 5.
		int sequence = currentHour % 8;
		for(int i = 0; i<conditions.length; i++) {
			if(weatherName.equals(conditions[i].label)) {
				if(conditions[i].code == 0) {
					if(sequence > 1 && sequence < 6) {
						return weatherIcons[0];
					}
					else {
						return weatherIcons[5];
					}
				}
				else {
					// Other labels use the icon at their own index, so conditions and the icon
					// file list must stay in the same order; an unknown label returns null.
					return weatherIcons[i];
				}
			}
		}
		
		return null;
	}
	
	/**
	 * 天気記号と天気画像を対応付けるための構造体
	 */
	public class weatherCondition{
		public weatherCondition(String lbl,int cd){
			label = lbl;
			code = cd;
		}
		public String label;
		public int  code;
	}
	
	public final weatherCondition[] conditions = {
		 new weatherCondition("晴れ",0),
		 new weatherCondition("くもり",1),
		 new weatherCondition("雨",2),
		 new weatherCondition("雨または雪",3),
		 new weatherCondition("雪",4),
		 new weatherCondition("晴れ（夜）",5)
	};
	
	    /**
	     * 天気画像を画像ファイルから読み込む
	     */
	  public final void loadIcons(Context aContext){
			String[]  bitmapLabels = {"image/01.png","image/08.png","image/15.png","image/18.png","image/23.png","image/01_n.png"};
			if(weatherIcons != null) {
				// Recycles the previous six bitmaps before replacing them, so no view may keep
				// drawing an old icon after a reload.
				for(int i = 0; i<6;i++) {
					weatherIcons[i].recycle();
				}
			}
			weatherIcons = new Bitmap[6];
			for(int i = 0;i < 6;i++){
				byte[] byteIcon = StorageUtil.readAsset(bitmapLabels[i],aContext);
				weatherIcons[i] = BitmapFactory.decodeByteArray(byteIcon, 0, byteIcon.length);	
			}
		}

	/**
	 * 天気のペア配列整形
	 */
	public ArrayList<String> filterPairs(ArrayList<String> filteredList) {
		ArrayList<String> result  = new ArrayList<String>();
		// The loop stops one short of the end, so the result has size - 1 entries. ["a","b",""]
		// gives ["a",""], and an empty input gives an empty result.
		for(int i = 0;i < filteredList.size() - 1;i++) {
			if(filteredList.get(i).length() > 0 && filteredList.get(i + 1).length() > 0) {
				result.add(filteredList.get(i));
			}
			else {
				result.add("");
			}
		}
		return result;
	}

}
