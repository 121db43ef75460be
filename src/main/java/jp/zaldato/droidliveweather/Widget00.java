/*
 * Drives a home-screen widget that shows two forecast days' icons, day labels, temperatures and
 * precipitation, or a red setup prompt when no point is chosen or permissions are missing. Each
 * update broadcast cancels and re-arms an RTC alarm about 15 seconds ahead that sends the same
 * broadcast, so updates repeat until onDisabled cancels it. updateWidget builds fresh RemoteViews
 * and either pushes the prompt directly or hands this provider to WidgetUpdateTask.
 * updateForecastViews fills the forecast fields from JsonUtil.WeatherData and keeps decoded icons
 * in a static array that the delete broadcast recycles.
 */
package jp.zaldato.droidliveweather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import app.weather.support.DebugLog;

public class Widget00 extends AppWidgetProvider {

    /**
     * Filled anew by each updateWidget call; this provider object is passed to WidgetUpdateTask
     * with them already set.
     */
    public RemoteViews rv = null;
    public ComponentName widgetName = null;
    public AppWidgetManager widgetManager = null;

    public static CameraList.CameraEntry dataSource = null;
    /**
     * Static so decoded icons survive across broadcasts, since the provider object itself is
     * created per broadcast; indexes 0 and 1 match the two forecast days.
     */
    public static Bitmap[] iconBitmaps = new Bitmap[2];
    public static boolean initialized = true;

    public final void cancelAlarm(Context context) {
        AlarmManager alm_manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent operation = new Intent(context, Widget00.class);
        operation.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Same component, action and request code as in onReceive, so this PendingIntent matches
        // the one the alarm holds and cancel removes it.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, operation, 0);

        alm_manager.cancel(pending);


    }

    public static void applyBackgroundAlpha(Context context, RemoteViews rv) {
        if (rv != null) {
            SharedPreferences prefs = WeatherConfig.ConfigHolder.getInstance(context).prefs;
            int alpha = prefs.getInt("WidgetAlpha", 100);
            // alpha is stored as a percentage; the widget background is white
            int bckColor = 0x00ffffff | ((alpha * 0xff / 100) << 24);
            rv.setInt(R.id.widgetLayout, "setBackgroundColor", bckColor);
            // The inner layouts are made fully transparent so only the outer layout's tint shows.
            rv.setInt(R.id.widgetLayout2, "setBackgroundColor", 0);
            rv.setInt(R.id.widgetLayout3, "setBackgroundColor", 0);
            rv.setInt(R.id.widgetLayout4, "setBackgroundColor", 0);
            rv.setInt(R.id.widgetLayout5, "setBackgroundColor", 0);
            rv.setInt(R.id.widgetLayout6, "setBackgroundColor", 0);
            rv.setInt(R.id.widgetLayout7, "setBackgroundColor", 0);

        }
    }


    public final void updateWidget(Context context) {

        StorageUtil.setBasePath(context);

        rv = new RemoteViews(context.getPackageName(), R.layout.widget00);
        widgetName = new ComponentName(context, Widget00.class);
        widgetManager = AppWidgetManager.getInstance(context);


        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, 0);
        // Tapping the widget opens MainActivity in both the prompt state and the forecast state.
        rv.setOnClickPendingIntent(R.id.widgetLayout, pending);
        boolean isLocationOk = true;
        // Below Android M, permissions are granted at install, so the check runs only from M on,
        // and both fine location and storage write must be granted.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            String locationPermission = android.Manifest.permission.ACCESS_FINE_LOCATION;
            String strageWrite = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
            int perm1 = context.checkPermission(locationPermission, android.os.Process.myPid(), android.os.Process.myUid());
            int perm2 = context.checkPermission(strageWrite, android.os.Process.myPid(), android.os.Process.myUid());
            List reqestPermissionList = new ArrayList();
            if (perm1 == PackageManager.PERMISSION_GRANTED && perm2 == PackageManager.PERMISSION_GRANTED) {
                isLocationOk = true;
            } else {
                isLocationOk = false;
            }
        }

        // A negative point id means no point has been chosen; in that case, or without the
        // permissions, the widget only shows a red prompt asking the user to tap and set up, and
        // every instance of this provider gets it.
        if (WeatherConfig.ConfigHolder.getInstance(context).values.getPointId() < 0 || !isLocationOk) {
            rv.setViewVisibility(R.id.W_place, View.VISIBLE);

            rv.setTextViewText(R.id.W_place, "ここをタッチして設定を行って下さい");
            rv.setTextColor(R.id.W_place, Color.RED);
            applyBackgroundAlpha(context, rv);

            for(int id : widgetManager.getAppWidgetIds(widgetName)) {
                widgetManager.updateAppWidget(id, rv);
            }

        } else {
            // Otherwise the forecast is drawn through WidgetUpdateTask, which receives this
            // provider with rv, widgetName and widgetManager already set.
            new WidgetUpdateTask(this).execute(context);

        }
    }

    public static void updateForecastViews(Context context, RemoteViews rv) {
        int[] icons = new int[] {
                R.id.W_Icon1,
                R.id.W_Icon2
        };

        int[] calDays = new int[] {
                R.id.W_day1,
                R.id.W_day2
        };

        int[] maxTemps = new int[] {
                R.id.W_maxTemp1,
                R.id.W_maxTemp2
        };

        int[] minTemps = new int[] {
                R.id.W_minTemp1,
                R.id.W_minTemp2
        };

        int[] humidities = new int[] {
                R.id.W_precip1,
                R.id.W_precip2
        };

        // When weather data has not loaded, nothing is set on rv.
        if(!JsonUtil.isWeatherLoaded())return;
        ArrayList<String> maxMinList = JsonUtil.WeatherData.getTempRow();
        ArrayList<String> precipList = JsonUtil.WeatherData.getHumidityRow();
        String maxTemp;
        String minTemp;

        //アイコン描画
        for(int i = 0; i < icons.length ; i++) {
            if(JsonUtil.WeatherData.weatherImages[i] != null) {
                // A new image recycles the previous bitmap first; without a new image, the cached
                // bitmap is reused.
                if(iconBitmaps[i] != null)iconBitmaps[i].recycle();
                iconBitmaps[i] = BitmapFactory.decodeByteArray(JsonUtil.WeatherData.weatherImages[i], 0, JsonUtil.WeatherData.weatherImages[i].length);
            }

            if(iconBitmaps[i] != null) {
                rv.setImageViewBitmap(icons[i], iconBitmaps[i]);
            }

            //曜日表示
            String day = JsonUtil.WeatherData.getWeekDate(i);
            rv.setTextViewText(calDays[i], day);

            //最低・最高気温
            if(i == 0) {
                // The temperature row holds min then max for each day: entries 0 and 1 are the
                // first day, and entries 2 and 3 are the second.
                maxTemp = maxMinList.get(1);
                minTemp = maxMinList.get(0);

            } else {
                maxTemp = maxMinList.get(3);
                minTemp = maxMinList.get(2);
            }
            rv.setTextViewText(maxTemps[i], maxTemp );
            rv.setTextViewText(minTemps[i], minTemp );
        }
        //降水確率
        String chanceOfPrecipitation = String.format("%s%s%s%s", precipList.get(0), precipList.get(1), precipList.get(2), precipList.get(3));
        chanceOfPrecipitation = chanceOfPrecipitation.replace("%", " ");
        rv.setTextViewText(humidities[0], chanceOfPrecipitation);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if(intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {

            cancelAlarm(context);
            AlarmManager alm_manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // 1000*10*3/2 is 15000 ms. With the clock at 1234567 ms, now becomes 1234568, is cut
            // to the whole second 1234000, then set to 1249000, so the alarm fires roughly 14 to
            // 15 seconds later on a second boundary.
            long CIRCLE_TIME = 1000 * 10 * 3 / 2;

            long now = System.currentTimeMillis() + 1; //直ぐには実行させない
            now -= now % 1000;
            now += CIRCLE_TIME;


            Intent operation = new Intent(context, Widget00.class);
            operation.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            PendingIntent pending = PendingIntent.getBroadcast(context, 0, operation, 0);

            // RTC alarms do not wake the device, so while it sleeps the next update waits until it
            // wakes.
            alm_manager.set(AlarmManager.RTC, now, pending);
            updateWidget(context);
        } else if(intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
            // Bitmaps are recycled and dropped from the array, so a later draw without a fresh
            // image leaves the icon as it is instead of setting a recycled bitmap.
            for (int i = 0; i < 2; i++) {
                if (iconBitmaps[i] != null) iconBitmaps[i].recycle();
                iconBitmaps[i] = null;
            }
        }

    }

    public static void sendUpdateBroadcast(Context context) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // The intent names only the action, with no component and no widget ids.
        context.sendBroadcast(sendIntent);
    }

    @Override
    public void onDisabled (Context context) {
        // This runs when the last instance is removed; cancelling here stops the self-rearming
        // alarm chain.
        cancelAlarm(context);
        super.onDisabled(context);

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        DebugLog.initDebugFlag(context);

        // The debug flag and user agent are set up before updateWidget starts its work.
        WeatherLoader.loadUserAgent(context);
        updateWidget(context);

        DateTimeHelper datetime = new DateTimeHelper();
        DateTimeHelper.DateFields datetimeField = datetime.now();
        DebugLog.logDebug("onUpdate:" + datetimeField.hours + ":" + datetimeField.minutes + ":" + datetimeField.seconds);

    }

    /**
     * Pairs a Context with a text; as a non-static inner class, it needs a Widget00 instance to be
     * created.
     */
    public class WidgetHolder {
        public Context context;
        public String text;
        public WidgetHolder(Context context, String text) {
            this.context = context;
            this.text = text;
        }

    }
}
