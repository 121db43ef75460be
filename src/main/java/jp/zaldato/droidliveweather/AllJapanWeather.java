/*
 * Shows a nationwide weather forecast screen whose data is downloaded on a background thread. Each
 * onResume stops any running WeatherFetchThread and starts a new one. The thread fetches today's
 * overview image and the weekly forecast page, then parses the page into static fields: wrapped
 * text, dates, area names, per-day forecasts, distinct icon names and their bitmaps. After that it
 * calls MessageHelper.obtain with the static handler and code 10 every 480 ms until asked to stop.
 * onPause, onStop and onDestroy all stop the thread, and onDestroy also clears the static fields,
 * since they outlive this instance.
 */
package jp.zaldato.droidliveweather;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.weather.support.DebugLog;
import app.weather.support.MessageHelper;
import app.weather.support.WeekForecastHandler;

import config.AppConfig;

public class AllJapanWeather extends Activity
{
	/**
	 * Static so the fetch thread can reach the activity's context; set in onCreate and cleared in
	 * onDestroy.
	 */
	public static Context appContext;
	/**
	 * Assigned a WeekForecastHandler in onCreate; the fetch thread hands it code 10 on each loop
	 * pass.
	 */
	public static Handler handler;
	
	public LinearLayout topLayout = null;
	public ImageButton mapButton = null;
	public TextView weekDetailText = null;
	
	public boolean weatherLoaded = false;
	public static View layoutView;
	
	public static LinearLayout bodyLayout;
	/// today's telop image
	public static Bitmap telopImage;
	/// weekly forecast text
	public static String telopText;
	
	/**
	 * At most one thread is tracked; stopRadarThread waits for it to end and sets this back to
	 * null.
	 */
	public WeatherFetchThread radarThread = null;
	
	/**
	 * Filled by the fetch thread in page order, one entry per icon cell.
	 */
	public static ArrayList<DayForecast> forecasts;
	
	public static String weekPageHtml;
	
	public static List<String> regions;
	
	/**
	 * Keyed by icon file name; each distinct icon is downloaded once even when several days share
	 * it.
	 */
	public static Map<String, Bitmap> regionImages;
	
	public static ArrayList<String> areaNames;       /// area name
	public static ArrayList<String> dates;           /// date values
	
	/**
	 * Holds one forecast cell's parsed strings exactly as cut from the page, with no number
	 * parsing.
	 */
	public static class DayForecast {
      public String iconName;
      public String maxTemp;
      public String minTemp;
      public String precipitationChance;
      
      public DayForecast(String iconName, String forecast, String minTemp,
                         String maxTemp, String precipitationChance) {
          this.iconName = iconName;
          this.minTemp = minTemp;
          this.maxTemp = maxTemp;
          this.precipitationChance = precipitationChance;
          // forecast is accepted but not kept
      }
    }
	
	public class WeatherFetchThread extends Thread {
		/**
		 * Volatile so the UI thread's write is seen by this thread; the flag is checked only in
		 * the final loop, not during the downloads.
		 */
		public volatile boolean stopRequested = false;
		
		@Override
		public void run() {
			Context context = AllJapanWeather.appContext;
			WeatherLoader weatherLoader = new WeatherLoader();
			
			AllJapanWeather.telopImage = null;
			AllJapanWeather.telopImage = weatherLoader.fetchBitmap("http://www.jma.go.jp/jp/yoho/images/000_telop_today.png");
			
			AllJapanWeather.weekPageHtml = null;
			
			try {
                // Fetch the weekly forecast page
			     AllJapanWeather.weekPageHtml =
			                 weatherLoader.fetchString("http://www.jma.go.jp/jp/week/");
			} catch (IOException e) {
			    e.printStackTrace();
			} catch (InterruptedException e) {
			    e.printStackTrace();
			}
			
			// When the page download failed, every parse step is skipped and the parsed static
			// fields keep whatever they held before.
			if (AllJapanWeather.weekPageHtml != null) {
			  String telop;

			  // Text between the textframe marker and the closing pre and p tags becomes the
			  // overview text, cleaned by stripTags before wrapping.
			  telop = StringUtil.substringBetween(AllJapanWeather.weekPageHtml,
			                                  "\"textframe\">", "</pre></p>");
			  if (telop != null) {
	              telop = AllJapanWeather.stripTags(telop, "\"textframe\">");
			      if (telop != null) {
			          String[] sa = telop.split("");
			          telop = "";
			          // Insert a newline roughly every 25 characters.
			          int charLineChars = 0;
			          // Wraps at 25 characters: a 60-character text with no newlines becomes lines
			          // of 25, 25 and 10, and no newline is added after the last character.
			          for (int ii = 0; ii < sa.length; ++ii) {
			              // decide if we want to add a newline before this character, so every line
			              // holds 25 characters and no break trails the text
			              if (charLineChars != 0 && charLineChars >= 25) {
			                  telop += '\n';
			                  charLineChars = 0;
			              }
			              telop += sa[ii];
			              if (sa[ii] == "\n") {
			                  charLineChars = 0;
			              }
			              ++charLineChars;
			          }
			          AllJapanWeather.telopText = telop;
			      }
			  }

			  // Dates come from the part between the date header cell and the first rowspan cell,
			  // each taken from a day cell up to its closing th.
			  String daysRaw =
			      StringUtil.substringBetween(AllJapanWeather.weekPageHtml,
			                                  "<th class=\"weekday\">\u65e5\u4ed8</th>",
			                                  "<td rowspan=\"2\"");
			  if (daysRaw != null) {
			      daysRaw = stripTags(daysRaw, "<th class=\"weekday\">\u65e5\u4ed8</th>");
			      if (daysRaw != null) {
			          AllJapanWeather.dates = extractAll(daysRaw, "day\">", "</th>");
			      }
			  }

			  // If we have the chunk, strip that out and get the area names
			  daysRaw = StringUtil.substringBetween(AllJapanWeather.weekPageHtml,
			                                          "<th class=\"weekday\">\u65e5\u4ed8</th>", 
			                                          "<div id=\"explain\">");
			  // The second cut runs from the same header to the explain block, so it covers all
			  // area rows, not just the date row.
			  if (daysRaw != null) {
			      daysRaw = stripTags(daysRaw, "<th class=\"weekday\">\u65e5\u4ed8</th>");
			      if (daysRaw != null) {
			          areaNames = extractAll(daysRaw,
			                                 "<td rowspan=\"2\" class=\"area\">", ">");
			          // Each extracted name runs up to the next '>', so it is cut at its first
			          // '<'; a value without '<' would make substring throw.
			          for (int ii = 0; ii < areaNames.size(); ++ii) {
			              String area = areaNames.get(ii);
			              area = area.substring(0, area.indexOf("<"));
			              areaNames.set(ii, area);
			          }
			          // Each record starts right after an image src quote and ends at the cell
			          // close, so it begins with the icon file name.
			          ArrayList<String> areaRawList =
			              extractAll(daysRaw, "<img src=\"", "</td>");

			          forecasts = new ArrayList<DayForecast>();
			          for (int ii = 0; ii < areaRawList.size(); ++ii) {
			              String areaData = areaRawList.get(ii);
			              // Icon file name up to the closing quote
			              int istart = areaData.indexOf("\"");
			              String icon = areaData.substring(0, istart);
			              
			              // Forecast title
			              String rest = StringUtil.substringBetween(areaData.substring(istart), "title=\"", null);
			              int end = rest.indexOf("\"");
			              String forecast = rest.substring(0, end);
			              
			              // Find the minimum temperature
			              rest = StringUtil.substringBetween(rest.substring(end), "\"mintemp\">", null);
			              end = rest.indexOf("<");
			              String minTemp = rest.substring(0, end);

			              // Find the maximum temperature
			              rest = StringUtil.substringBetween(rest.substring(end), "\"maxtemp\">", null);
			              end = rest.indexOf("<");
			              String maxTemp = rest.substring(0, end);

			              // Find the chance of precipitation
			              rest = StringUtil.substringBetween(rest.substring(end), "\"pop\">", null);
			              end = rest.indexOf("<");
			              String precipitationFirst = rest.substring(0, end);
			              rest.substring(end);

			              DayForecast forecastData = new DayForecast(icon, forecast, minTemp, maxTemp,
			                                                      precipitationFirst);
			              forecasts.add(forecastData);
			          }

			          ArrayList<String> iconNames = new ArrayList<String>();
			          for (int jj = 0; jj < AllJapanWeather.forecasts.size(); ++jj) {
			              iconNames.add(AllJapanWeather.forecasts.get(jj).iconName);
			          }
			          // The HashSet drops duplicate icon names, so icons [a, b, a] give two
			          // entries, and the resulting order is not page order.
			          regions = new ArrayList<String>(new HashSet<String>(iconNames));
			      }
			  }

			  if (regions != null && regions.size() != 0) {
			      WeatherLoader wl =
			          new WeatherLoader();
			      regionImages = new HashMap<String, Bitmap>();
			      for (int ii = 0; ii < regions.size(); ++ii) {
			          String iconName = regions.get(ii);
			          // Icon names are appended to the weekly page address, the same base the page
			          // itself was fetched from.
			          Bitmap icon = wl.fetchBitmap("http://www.jma.go.jp/jp/week/" +
			                                           iconName);
			          regionImages.put(iconName, icon);
			      }
			  }
			}
			
			// After loading, the thread keeps running and hands code 10 to the handler roughly
			// every 480 ms. An interrupt during sleep is caught and the loop rechecks the flag, so
			// only stopRequested ends it.
			while (!this.stopRequested)
			{
				try {
					Thread.sleep(480L);
					MessageHelper.obtain(AllJapanWeather.handler, 10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			DebugLog.logDebug("MainThread");
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		this.setTitle("" + "\u5168\u56fd\u4e3b\u8981\u5730\u70b9\u306e\u5929\u6c17\u4e88\u5831");
		
		// Stopping first ensures only one loader writes the static fields; every resume downloads
		// everything again.
		this.stopRadarThread();

		this.radarThread = new WeatherFetchThread();
		this.radarThread.start();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		this.stopRadarThread();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		this.stopRadarThread();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		this.stopRadarThread();
		
		// Static fields outlive the activity. Clearing them drops the references to the context,
		// the views and the bitmaps.
		handler = null;
		telopImage = null;
		appContext = null;
		if (dates != null) dates.clear();
		dates = null;
		if (areaNames != null) areaNames.clear();
		areaNames = null;
		if (forecasts != null) forecasts.clear();
		forecasts = null;
		if (regions != null) regions.clear();
		regions = null;
		if (regionImages != null) regionImages.clear();
		regionImages = null;
		layoutView = null;
		bodyLayout = null;
	}
	
	/**
	 * Sets stopRequested, interrupts, and waits until the thread has ended, so no earlier loader
	 * writes the static fields once a new one starts or onDestroy clears them.
	 */
	public final void stopRadarThread()
	{
		if(this.radarThread != null)
		{
			DebugLog.logDebug("raderThreadKill");
			WeatherFetchThread thread = this.radarThread;
			if(!thread.stopRequested) {
				thread.interrupt();
			}
			thread.stopRequested = true;
			DebugLog.logDebug("MainThread:end");

			// wait until the thread has finished, interrupting it on every pass so that each
			// download still pending breaks off at its next read
			while(this.radarThread.isAlive())
			{
				thread.interrupt();
				try {
					Thread.sleep(10L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			DebugLog.logDebug("raderThreadKill::thread end");

			thread = this.radarThread;
			if(!thread.stopRequested) {
				thread.interrupt();
			}
			thread.stopRequested = true;
			DebugLog.logDebug("MainThread:end");

			this.radarThread = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppConfig.initialized = false;

		appContext = this;
		
		DebugLog.initDebugFlag(this);

		StorageUtil.createDataDir();
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// The handler is stored in the static field the fetch thread reads, so it must exist
		// before onResume starts the thread; onCreate always runs before onResume.
		this.handler = new WeekForecastHandler(this, this);
		
		//まずxmlからlayout取得
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated by hand so its views can be looked up and kept in fields before
		// it becomes the content view.
		this.layoutView = inflater.inflate(R.layout.alljapanweatheractivity, null);
		
		//TopLayoutの表示非表示やtopLayoutにある要素のviewの取得
		this.topLayout = (LinearLayout)this.layoutView.findViewById(R.id.allJapanWeatherTop);
		
        //mapボタンは使わないし、使いたければこの見方ひょうじやめればいいだけ
        
        //使わないけどviewのインスタンスは取って置く
		this.mapButton = (ImageButton)this.layoutView.findViewById(R.id.mapPicId);
		this.mapButton.setVisibility(View.GONE);
		
        this.weekDetailText = (TextView)this.layoutView.findViewById(R.id.weekdetail1);
		this.weekDetailText.setVisibility(View.GONE);

		this.bodyLayout = (LinearLayout)this.layoutView.findViewById(R.id.bodylayout);
		
		//では、layoutViewでContentViewを指定
		this.setContentView(layoutView);
	}
	
	/**
	 * Collects every value between start and end. It calls substringBetween, cuts the source just
	 * past the first start and repeats. It returns when no further value is found or when start no
	 * longer occurs.
	 */
	public static ArrayList<String> extractAll(String source, String start, String end) {
		ArrayList<String> values = new ArrayList<String>();
		while (true) {
			String currentValue = StringUtil.substringBetween(source, start, end);
			if (currentValue == null) {
    			return values;
    		} else {
    			values.add(currentValue);
    			// Remove the start, and try again
    			int indexValues = source.indexOf(start);
    			if (indexValues < 0) {
    				break;
    			}
    			// Cutting past the start marker rather than past the value lets the next search
    			// begin at the following marker.
    			source = source.substring(indexValues + start.length());
 			}
		}
		return values;
	}
	
	/*
	 * strip all tags with start, but also \n and \r, as well as HTML characters that we
	 * don't want to print out.
	 */
	public static String stripTags(String source, String tag) {
		// Order matters. Entities are decoded after the <br> removal, so an encoded "&lt;br&gt;"
		// survives as a literal "<br>".
		String cleaned = source;
		// Example: with tag "X", the input "X a<br>b&lt;i&gt;<__>" yields " ab<i>".
		cleaned = cleaned.replace(tag, "");
		cleaned = cleaned.replace("&#10;", "");
		cleaned = cleaned.replace("\n", "");
		cleaned = cleaned.replace("\r", "");
		// This will fail if there's another space.
		cleaned = cleaned.replace("<br>", "");
		cleaned = cleaned.replace("< br>", "");
		cleaned = cleaned.replace("<BR>", "");
		cleaned = cleaned.replace("< BR>", "");
		// Less than and greater than
		cleaned = cleaned.replace("&lt;", "<");
		cleaned = cleaned.replace("&gt;", ">");
		// Bold tags
		cleaned = cleaned.replace("<b>", "");
		cleaned = cleaned.replace("</b>", "");
	    // finally drop tags made of underscores
		cleaned = cleaned.replaceAll("<_+?>", "");
		return cleaned;
	}
}
