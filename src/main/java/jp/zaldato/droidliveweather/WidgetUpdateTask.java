/*
 * Refreshes the home-screen widget in the two stages of an AsyncTask. doInBackground takes a
 * Context as its first argument and picks the data source for the point chosen in the settings,
 * loading area tables first if no cities exist. On the first run, or at minutes divisible by 30,
 * it downloads forecast and location data and waits for each loader thread to end. onPostExecute
 * runs on the UI thread: it fills the widget's RemoteViews from the loaded weather, or shows an
 * error, and pushes them to every instance. Widget00.dataSource and Widget00.initialized are
 * static state shared with the widget.
 */
package jp.zaldato.droidliveweather;

import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;

/*
 * ウィジェットの更新
 * 更新して表示するところまで
 *
 */
public class WidgetUpdateTask extends AsyncTask {
    public final Widget00 widget;

    public WidgetUpdateTask(final Widget00 widget) {
        this.widget = widget;
    }

    @Override
    public Object doInBackground(Object[] values) {
        final String text;
        final Context context = (Context) values[0];
        String updateText = "";
        try {

            final DateTimeHelper.DateFields dateTimeNow = new DateTimeHelper().now();
            final long currentHour = dateTimeNow.hours;
            final long currentMinute = dateTimeNow.minutes;
            final long currentSecond = dateTimeNow.seconds;

            // Cleared first, so a run without a selected point, or without cities, keeps no source
            // from an earlier run.
            Widget00.dataSource = null;

            final float cameraID = WeatherConfig.ConfigHolder.getInstance(context).values.getPointId();

            if (cameraID > 0) { // カメラが選択されていたら

                if (!Prefectures.hasCities()) {
                    // 都市が未定義なら先に読み込む
                    final WeatherLoader loader = new WeatherLoader();
                    WeatherLoader.loadUserAgent(context);
                    loader.loadAreaTables(context);
                }

                if (Prefectures.hasCities()) {
                    Widget00.dataSource = CameraList.findById(cameraID);
                }
            }

            if (Widget00.dataSource != null) {
                updateText = String.format("Update:%dH%dm%ds", currentHour, currentMinute, currentSecond);

                // The first run after initialized is set always loads; after that only minutes 0
                // and 30 do, so minute 30 loads and minute 31 doesn't.
                final boolean isValidMinute = Widget00.initialized || (currentMinute % 30) == 0;
                if (Widget00.initialized) {
                    Widget00.initialized = false;
                }
                if (isValidMinute) {
                    Thread thread = null;

                    if (Widget00.dataSource != null) {
                        final WeatherLoader dataLoader = new WeatherLoader();
                        WeatherLoader.loadUserAgent(context);

                        thread = dataLoader.startForecast(
                                null,
                                Prefectures.getCityRegion(Widget00.dataSource.category),
                                Prefectures.getCityArea(Widget00.dataSource.category),
                                true);

                        // Polls every 100 ms, so this background task doesn't go on until the
                        // forecast thread has finished.
                        while (thread.isAlive()) {
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    thread = null;

                    final WeatherLoader mapLoader = new WeatherLoader();
                    thread = mapLoader.startLocationLoad(null, true);

                    while (thread.isAlive()) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        text = updateText;

        // WidgetHolder is an inner class of Widget00, so it is created through this widget. It is
        // built even after an exception, with an empty text when no source was found.
        final Widget00.WidgetHolder holder = widget.new WidgetHolder(context, text);

        return holder;
    }

    @Override
    public void onPostExecute(Object postValues) {
        final Widget00.WidgetHolder holder = (Widget00.WidgetHolder) postValues;

        try {
            final boolean isCameraLoaded = CameraList.cameras.size() > 0;

            // Weather is drawn only when the camera list has entries and the weather flag is set;
            // otherwise the place line shows the error string in opaque red.
            if (isCameraLoaded && JsonUtil.isWeatherLoaded()) {
                widget.rv.setTextColor(R.id.W_place, 0xff000000);
                final CameraList.CameraEntry dataSourceHolder = Widget00.dataSource;
                if (dataSourceHolder != null) {
                    widget.rv.setTextViewText(R.id.W_place,
                            dataSourceHolder.name);
                }

                Widget00.updateForecastViews(holder.context, widget.rv);
            } else {
                widget.rv.setTextViewText(R.id.W_place,
                        holder.context.getResources().getString(R.string.downloadErrorStr));
                widget.rv.setTextColor(R.id.W_place, 0xffff0000);
            }

            final String text = holder.text;

            final CameraList.CameraEntry cameraData = Widget00.dataSource;

            Widget00.applyBackgroundAlpha(holder.context, widget.rv);

            final ComponentName widgetName = widget.widgetName;
            final int[] ids = widget.widgetManager.getAppWidgetIds(widgetName);
            // The same RemoteViews go to every widget id of this provider.
            for (final int id : ids) {
                widget.widgetManager.updateAppWidget(id, widget.rv);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
