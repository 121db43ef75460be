/*
 * Downloads weather data over HTTP and turns it into shared state: files through StorageUtil, and
 * static fields in CityRegistry, AppConfig, WarningStore, Prefectures, CameraList and
 * JsonUtil.WeatherData. Each loader is a Thread subclass. Many of them call fetchBytes or
 * fetchString, which read a whole response into memory and return null on most failures. Location
 * and forecast loading first check file age to decide whether to download, then parse the stored
 * file, so the parse step also runs from cache. The three camera threads loop until their stopped
 * flag is set and post a copied Bitmap of each decoded frame to a Handler with message code 4.
 */
package jp.zaldato.droidliveweather;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import config.AppConfig;
import forecast.ProgressHandle;
import app.weather.support.DebugLog;
import app.weather.support.MessageHelper;
import warning.WarningStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherLoader {
    /**
     * Shared across all WeatherLoader instances. startForecast reuses this thread unless it is
     * null or a refresh is forced.
     */
    public static ForecastLoader forecastThread;

    /**
     * Downloads the location archive, writes it to storage, unpacks it and then passes the archive
     * name to StorageUtil.deleteDir. LocationLoader waits for this thread before it reads the
     * extracted CSV.
     */
    public class ZipDownloadThread extends Thread {
        public ZipDownloadThread() {
        }

        @Override // java.lang.Thread, java.lang.Runnable
        public void run() {
            // The URL is the server base, the versioned path and the archive name, joined as
            // "%s/%s%s".
            String url = String.format("%s/%s%s", "http://weather-server.example", "liveweather/server/v2022/", "loc4.zip");
            try {
                // If the download or write throws, the stack trace is printed and the unzip and
                // delete steps are skipped.
                StorageUtil.writeFile("loc4.zip", WeatherLoader.this.fetchBytes(url));
                DebugLog.logDebug("UNZIP START");
                StorageUtil.unzip("", "loc4.zip", null);
                StorageUtil.deleteDir("loc4.zip");
                DebugLog.logDebug("LOC UNZIP END");
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds CityRegistry.cities from encwork4/loc4dat.csv, downloading a fresh archive first
     * when needed. It posts message code 3 to resultHandler once after a download and once more at
     * the end of run.
     */
    public class LocationLoader extends Thread {
        public Handler resultHandler = null;
        public boolean forceReload = false;
        public boolean skipLoad = false;

        public LocationLoader(Handler resultHandler, boolean forceReload) {
            this.resultHandler = resultHandler;
            this.forceReload = forceReload;
            // Skips the download only when the CSV is not expired by StorageUtil's age check
            // (threshold 360) and no reload was forced. It is fixed at construction, so the file
            // age is checked on the caller's thread.
            this.skipLoad = (StorageUtil.isDataFileExpired("encwork4/loc4dat.csv", 360L) || this.forceReload) ? false : true;
        }

        @Override // java.lang.Thread, java.lang.Runnable
        public void run() {
            boolean loadedOK = false;
            if (!this.skipLoad) {
                // ZipDownloadThread is an inner class, so it needs an enclosing WeatherLoader
                // instance; a new one is created for it here.
                WeatherLoader loader = new WeatherLoader();
                ZipDownloadThread loc4thread = loader.new ZipDownloadThread();
                loc4thread.start();
                // Polls every 20 ms until the download thread ends, which blocks this thread much
                // like a join would. Parsing must not start before the archive has been extracted.
                do {
                    try {
                        Thread.sleep(20L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } while (loc4thread.isAlive());
                MessageHelper.obtain(this.resultHandler, 3);
                // The list is emptied after a download so that the parse below starts from nothing
                // instead of appending duplicate cities.
                CityRegistry.cities.clear();
            }
            // The file is parsed unless the download was skipped and cities is already filled. For
            // example, with a fresh file (skipLoad true) and an empty list, loadedOK stays false
            // and the list is filled from disk without a download.
            if (!this.skipLoad || CityRegistry.cities.size() <= 0) {
                loadedOK = false;
            } else {
                loadedOK = true;
            }
            if (!loadedOK) {
                String data = StorageUtil.readFileAsText("encwork4/loc4dat.csv");
                if (data != null && data.length() > 0) {
                    // Records in the file are separated by "^", and each record's fields by ",".
                    StringTokenizer st = new StringTokenizer(data, "^");
                    ArrayList<String> list = new ArrayList<>();
                    do {
                        list.add(st.nextToken());
                    } while (st.hasMoreElements());
                    try {
                        Iterator<String> i = list.iterator();
                        while (i.hasNext()) {
                            // The first field is a type code. A row is kept only if that code
                            // contains any of p, c, s or y. Such a row must then supply ten more
                            // fields: seven strings, two floats and a flags string.
                            StringTokenizer st2 = new StringTokenizer(i.next(), ",");
                            String tycode = st2.nextToken();
                            if (tycode.indexOf("p") >= 0 || tycode.indexOf("c") >= 0 || tycode.indexOf("s") >= 0 || tycode.indexOf("y") >= 0) {
                                String col1 = st2.nextToken();
                                String col2 = st2.nextToken();
                                String col3 = st2.nextToken();
                                String col4 = st2.nextToken();
                                String col5 = st2.nextToken();
                                String col6 = st2.nextToken();
                                String col7 = st2.nextToken();
                                // A non-numeric value here throws, and the catch below ends
                                // parsing for all remaining rows. Cities added before that row
                                // stay in the list.
                                float firstFloat = Float.valueOf(st2.nextToken()).floatValue();
                                float secondFloat = Float.valueOf(st2.nextToken()).floatValue();
                                String flags = st2.nextToken();
                                // rows flagged with "x" are skipped; the two float columns are passed in swapped order
                                if (flags.indexOf("x") < 0) {
                                    CityRegistry.cities.add(new CityRegistry.City(tycode, col1, col2, col3, col4, col5, col6, col7, secondFloat, firstFloat, flags));
                                }
                            }
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        DebugLog.logDebug("Loc:)decodeData Failed");
                    }
                    DebugLog.logDebug("Finished");
                }
            }
            // Sent whether or not parsing succeeded, so the handler has to inspect
            // CityRegistry.cities itself.
            MessageHelper.obtain(this.resultHandler, 3);
        }
    }

    /**
     * Starts the loader right away and returns it, so the caller can keep a reference to it.
     */
    public LocationLoader startLocationLoad(Handler handler, boolean forceReload) {
        LocationLoader loader = new LocationLoader(handler, forceReload);
        loader.start();
        return loader;
    }

    /**
     * Performs a GET with a 3 s connect timeout and a 10 s read timeout. It copies the body in 128
     * KiB chunks into an in-memory buffer and returns the whole body. On an OutOfMemoryError or
     * any Exception it logs the URL and returns null, so callers must check for null.
     */
    public final byte[] fetchBytes(String url) throws InterruptedException, IOException {
        HttpURLConnection httpUrlConnection = null;
        InputStream inputStream = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            URL dest = new URL(url);
            httpUrlConnection = (HttpURLConnection) dest.openConnection();
            httpUrlConnection.setRequestMethod("GET");
            httpUrlConnection.setConnectTimeout(3000);
            httpUrlConnection.setReadTimeout(10000);
            httpUrlConnection.connect();
            inputStream = httpUrlConnection.getInputStream();
            boolean stopped = false;
            // 131072 bytes is 128 KiB. This buffer is allocated on every call, in addition to the
            // growing output buffer.
            byte[] buf = new byte[131072];
            while (!stopped) {
                // read returns -1 at end of stream. The stream and the connection are closed at
                // that point, before the bytes are returned.
                int size = inputStream.read(buf);
                if (size < 0) {
                    stopped = true;
                    inputStream.close();
                    httpUrlConnection.disconnect();
                } else {
                    baos.write(buf, 0, size);
                    // Pauses 20 ms after every chunk. A 1 MiB body read in full 128 KiB chunks
                    // therefore costs at least 8 pauses (160 ms), and shorter reads add more
                    // pauses. An interrupt during this sleep is caught by the general handler
                    // below and also yields null.
                    Thread.sleep(20L);
                }
            }
        } catch (OutOfMemoryError e) {
            DebugLog.logDebug("loading:out of memory:" + url);
            if (inputStream != null) {
                inputStream.close();
            }
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
            return null;
        } catch (Exception e2) {
            DebugLog.logDebug("loading:failed:" + url);
            e2.printStackTrace();
            if (inputStream != null) {
                inputStream.close();
            }
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
            return null;
        }
        return baos.toByteArray();
    }

    /**
     * Returns null if the download fails, and BitmapFactory also returns null for bytes it cannot
     * decode. Callers must handle both cases.
     */
    public Bitmap fetchBitmap(String url) {
        byte[] data = null;
        try {
            data = fetchBytes(url);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        }
        if (data == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Runs fetchBytes once, stores the result in data and sets finished, then idles until destroy
     * is called. A caller polls finished, reads data and then calls destroy so that the thread can
     * end.
     */
    public class ByteDownloadThread extends Thread {
        public byte[] data;
        public boolean finished = false;
        public boolean stopRequested = false;
        public String url = null;

        public ByteDownloadThread(String urlstr) {
            this.url = urlstr;
        }

        @Override // java.lang.Thread, java.lang.Runnable
        public void run() {
            // Cleared first so that a failed fetch leaves null rather than an earlier result.
            this.data = null;
            try {
                this.data = WeatherLoader.this.fetchBytes(this.url);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
            // Set even when the fetch failed, so a finished thread with a null data means failure.
            this.finished = true;
            // Keeps the thread alive after the fetch, checking every 100 ms, until stopRequested
            // becomes true.
            while (!this.stopRequested) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            }
        }

        /**
         * Only sets the flag. The thread ends within about one 100 ms sleep, after its current
         * loop check.
         */
        public void destroy() {
            this.stopRequested = true;
        }
    }

    /**
     * Same GET, timeouts and 20 ms per-chunk pacing as fetchBytes. The body is decoded into a
     * String with the platform default charset. It returns null on an OutOfMemoryError or any
     * Exception, and unlike fetchBytes it prints no stack trace for the latter.
     */
    public String fetchString(String url) throws InterruptedException, IOException {
        String ret = new String();
        HttpURLConnection httpUrlConnection = null;
        InputStream inputStream = null;
        try {
            // Asks the VM for a garbage collection before the connection and the 128 KiB buffer
            // are set up.
            System.gc();
            URL dest = new URL(url);
            httpUrlConnection = (HttpURLConnection) dest.openConnection();
            httpUrlConnection.setRequestMethod("GET");
            httpUrlConnection.setConnectTimeout(3000);
            httpUrlConnection.setReadTimeout(10000);
            httpUrlConnection.connect();
            inputStream = httpUrlConnection.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            boolean stopped = false;
            byte[] buf = new byte[131072];
            while (!stopped) {
                int size = inputStream.read(buf);
                if (size < 0) {
                    stopped = true;
                    inputStream.close();
                    // Set to null once closed, so that the error handlers do not close this stream
                    // a second time.
                    inputStream = null;
                } else {
                    baos.write(buf, 0, size);
                    Thread.sleep(20L);
                }
            }
            // After the loop, both handles are released and set to null, and only then is the
            // buffer turned into the result string.
            httpUrlConnection.disconnect();
            httpUrlConnection = null;
            return new String(baos.toByteArray());
        } catch (OutOfMemoryError e) {
            DebugLog.logDebug("loading:out of memory:" + url);
            if (inputStream != null) {
                inputStream.close();
            }
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
            return null;
        } catch (Exception e2) {
            DebugLog.logDebug("loadDoc:failed:" + url);
            if (inputStream != null) {
                inputStream.close();
            }
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
            return null;
        }
    }

    /**
     * The same handshake as ByteDownloadThread, holding a String result: poll finished, read
     * result (null on failure), then call destroy to end the idle loop.
     */
    public class StringDownloadThread extends Thread {
        public boolean finished = false;
        public boolean stopRequested = false;
        public String result;
        public String url = null;

        public StringDownloadThread(String urlstr) {
            this.url = urlstr;
        }

        public void destroy() {
            this.stopRequested = true;
        }

        @Override // java.lang.Thread, java.lang.Runnable
        public void run() {
            // Reset before the fetch so that a failure leaves null instead of a stale result.
            this.result = null;
            try {
                this.result = WeatherLoader.this.fetchString(this.url);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
            this.finished = true;
            while (!this.stopRequested) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            }
        }
    }

    /**
     * Fires one GET through fetchString and discards the response. Only the request reaching the
     * server has any effect.
     */
    public class RequestThread extends Thread {
        public String url;

        public RequestThread(String url) {
            this.url = url;
        }

        @Override // java.lang.Thread, java.lang.Runnable
        public void run() {
            try {
                WeatherLoader.this.fetchString(this.url);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Fills AppConfig.primaryImages from armUrls and AppConfig.secondaryImages from rearUrls. For
     * each list it tries the first half of the URLs and falls back to the second half only if the
     * first half fails.
     */
    public class ImagePairLoader extends Thread {
        public String[] armUrls;
        public String[] rearUrls;

        public ImagePairLoader(Handler handler, String[] armUrls, String[] rearUrls) {
            this.armUrls = armUrls;
            this.rearUrls = rearUrls;
        }

        /**
         * Downloads one half of Urls and decodes each image into Bmps starting at slot 0. It
         * recycles any bitmap already in a slot before replacing it. It returns false at the first
         * failed download, leaving earlier slots replaced. Bmps must hold at least as many slots
         * as the half has URLs.
         */
        public final boolean downloadImages(int i, String[] Urls, Bitmap[] Bmps) {
            byte[] data;
            int sidx = 0;
            int eidx = Urls.length;
            // Works out the range. With i == 0 it covers [0, length/2); otherwise it covers
            // [length/2, length). For 6 URLs, half 0 covers indices 0–2 and half 1 covers 3–5. For
            // 5 URLs they cover 0–1 and 2–4. With 0 or 1 URL and i != 0, sidx is 0, so eidx also
            // becomes length/2 = 0 and nothing is fetched.
            if (i == 0) {
                sidx = 0;
            } else {
                sidx = Urls.length / 2;
            }
            if (sidx == 0) {
                eidx = Urls.length / 2;
            }
            int ix = 0;
            boolean success = true;
            try {
                for (int ii = sidx; ii < eidx; ii++) {
                    data = WeatherLoader.this.fetchBytes(Urls[ii]);
                    if (data == null) {
                        success = false;
                        break;
                    }
                    if (Bmps[ix] != null) {
                        Bmps[ix].recycle();
                        Bmps[ix] = null;
                    }
                    Bmps[ix] = BitmapFactory.decodeByteArray(data, 0, data.length);
                    ix++;
                }
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            } catch (InterruptedException e2) {
                e2.printStackTrace();
                success = false;
            }
            return success;
        }

        @Override // java.lang.Thread, java.lang.Runnable
        public void run() {
            // Both halves write into the same slots from index 0, so a successful fallback
            // replaces whatever the failed first pass left behind.
            if (!downloadImages(0, this.armUrls, AppConfig.primaryImages)) {
                downloadImages(1, this.armUrls, AppConfig.primaryImages);
            }
            if (!downloadImages(0, this.rearUrls, AppConfig.secondaryImages)) {
                downloadImages(1, this.rearUrls, AppConfig.secondaryImages);
            }
        }
    }

    /**
     * For each index it downloads a left image into AppConfig.primaryImages[ii] and then a right
     * image into AppConfig.secondaryImages[ii]. imageUrlsRight and both AppConfig arrays must be
     * at least as long as imageUrlsLeft.
     */
    public class ImageArrayLoader extends Thread {
        public String[] imageUrlsLeft;
        public String[] imageUrlsRight;

        public ImageArrayLoader(Handler handler, String[] imageUrlsLeft, String[] imageUrlsRight) {
            this.imageUrlsLeft = imageUrlsLeft;
            this.imageUrlsRight = imageUrlsRight;
        }

        @Override // java.lang.Thread, java.lang.Runnable
        public void run() {
            byte[] data;
            try {
                for (int ii = 0; ii < this.imageUrlsLeft.length; ii++) {
                    data = WeatherLoader.this.fetchBytes(this.imageUrlsLeft[ii]);
                    // The first failed download ends the whole run. Slots updated before it keep
                    // their new bitmaps, and later slots keep their old ones.
                    if (data == null) {
                        return;
                    }
                    if (AppConfig.primaryImages[ii] != null) {
                        AppConfig.primaryImages[ii].recycle();
                        AppConfig.primaryImages[ii] = null;
                    }
                    AppConfig.primaryImages[ii] = BitmapFactory.decodeByteArray(data, 0, data.length);
                    data = WeatherLoader.this.fetchBytes(this.imageUrlsRight[ii]);
                    if (data == null) {
                        return;
                    }
                    if (AppConfig.secondaryImages[ii] != null) {
                        AppConfig.secondaryImages[ii].recycle();
                        AppConfig.secondaryImages[ii] = null;
                    }
                    AppConfig.secondaryImages[ii] = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Fetches UV area text for a pair of ids into AppConfig.uvAreaText.
     */
    public class UvAreaFetcher extends Thread {
        public int id1;
        public int id0;

        public UvAreaFetcher(Handler handler, int id1, int id0) {
            this.id1 = id1;
            this.id0 = id0;
            // Cleared on the creating thread, so readers see an empty string until run stores the
            // response.
            AppConfig.uvAreaText = "";
        }

        @Override // java.lang.Thread, java.lang.Runnable
        public void run() {
            try {
                // The two ids are written back to back as decimal digits with id0 first, although
                // the constructor takes id1 first. For example, id0 = 13 and id1 = 5 produce
                // "id=135".
                String url = String.format("%s/%sgetuvarea.php?id=%d%d", "http://weather-server.example", "liveweather/server/v2022/", Integer.valueOf(this.id0), Integer.valueOf(this.id1));
                String response = WeatherLoader.this.fetchString(url);
                // fetchString returns null on failure, so the field can become null here as well
                // as a string.
                AppConfig.uvAreaText = response;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Fetches radar text for a pair of ids and also stores a copy in which every three-digit radar
     * and nowcast path number is replaced by 000.
     */
    public class RadarInfoFetcher extends Thread {
        public int id1;
        public int id0;

        public RadarInfoFetcher(Handler handler, int id1, int id0) {
            this.id1 = id1;
            this.id0 = id0;
        }

        @Override // java.lang.Thread, java.lang.Runnable
        public void run() {
            try {
                // The ids are joined the same way as in UvAreaFetcher, id0's digits followed by
                // id1's.
                String url = String.format("%s/%sgetrader.php?id=%d%d", "http://weather-server.example", "liveweather/server/v2022/", Integer.valueOf(this.id0), Integer.valueOf(this.id1));
                String response = WeatherLoader.this.fetchString(url);
                // Set even when the response is null, whereas radarBaseText keeps its previous
                // value in that case.
                AppConfig.radarText = response;
                if (response != null) {
                    // For example, "radar/123/a.png" becomes "radar/000/a.png" and "nowcast/045/b"
                    // becomes "nowcast/000/b". Digits beyond the first three after the slash are
                    // kept.
                    AppConfig.radarBaseText = response.replaceAll("radar/\\d{3}", "radar/000").replaceAll("nowcast/\\d{3}", "nowcast/000");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Fetches warning data for one id and stores the parsed JSON object in
     * WarningStore.warningJson. If the fetch fails, the previous value stays.
     */
    public class WarningFetcher extends Thread {
        public int id;

        public WarningFetcher(Handler handler, int id) {
            this.id = id;
        }

        @Override // java.lang.Thread, java.lang.Runnable
        public void run() {
            try {
                String url = String.format("%s/%sgetwarn.php?id=%d", "http://weather-server.example", "liveweather/server/v2022/", Integer.valueOf(this.id));
                String response = WeatherLoader.this.fetchString(url);
                if (response != null) {
                    // Removes every newline from the text before it is handed to the JSON parser.
                    response = response.replace("\n", "");
                    WarningStore.warningJson = JsonUtil.parseJsonObject(response);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Refreshes the forecast files when needed, then parses yohoJson.txt and gaikyouJson.txt from
     * storage into the static fields of JsonUtil.WeatherData.
     */
    public class ForecastLoader extends Thread {
        public int placeCode;
        public int parentCode;
        public boolean skipDownload = false;
        public boolean forceRefresh = false;

        public ForecastLoader(Handler handler, int placeCode, int parentCode, boolean forceRefresh) {
            this.forceRefresh = forceRefresh;
            this.placeCode = placeCode;
            this.parentCode = parentCode;
            // A download happens if any one of the files checked here (jikei, week, yoho) is older
            // than the threshold of 15, or if a refresh was forced.
            if (StorageUtil.isDataFileExpired("jikei", 15L) || StorageUtil.isDataFileExpired("week", 15L) || StorageUtil.isDataFileExpired("yoho", 15L) || this.forceRefresh) {
                this.skipDownload = false;
            } else {
                this.skipDownload = true;
            }
        }

        @Override // java.lang.Thread, java.lang.Runnable
        public void run() {
            if (!this.skipDownload) {
                WeatherLoader.this.getForecastTables(this.placeCode, this.parentCode);
            }
            // Parsing runs after a download, and also from cached files when JsonUtil reports that
            // no weather data is loaded yet.
            if (!this.skipDownload || !JsonUtil.isWeatherLoaded()) {
                String forecastText = StorageUtil.readFileAsText("yohoJson.txt");
                // Reset before parsing so that an unreadable or missing file leaves jArray null
                // and marks the data as not loaded.
                JsonUtil.WeatherData.jArray = null;
                try {
                    JsonUtil.WeatherData.jArray = new JSONArray(forecastText);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (JsonUtil.WeatherData.jArray == null) {
                    JsonUtil.WeatherData.loaded = false;
                } else {
                    try {
                        // Element 0 of the stored array becomes forecastJson and element 1 becomes
                        // reportJson. The steps below read timeSeries arrays from both of them.
                        JsonUtil.WeatherData.forecastJson = JsonUtil.WeatherData.jArray.getJSONObject(0);
                        JsonUtil.WeatherData.reportJson = JsonUtil.WeatherData.jArray.getJSONObject(1);
                        DebugLog.logDebug("getPublishingOffice():" + JsonUtil.getStringField(JsonUtil.WeatherData.reportJson, "publishingOffice"));
                        DebugLog.logDebug("getReportDate():" + JsonUtil.getStringField(JsonUtil.WeatherData.reportJson, "reportDatetime"));
                        DebugLog.logDebug("getDate(0):" + JsonUtil.WeatherData.getWeekDate(0));
                        DebugLog.logDebug("getDate(1):" + JsonUtil.WeatherData.getWeekDate(1));
                        JsonUtil.WeatherData.loadWeatherImages(this.parentCode);
                        JsonUtil.WeatherData.loadWeatherTexts(this.parentCode);
                        DebugLog.logDebug(JsonUtil.WeatherData.weatherTexts[0]);
                        DebugLog.logDebug(JsonUtil.WeatherData.weatherTexts[1]);
                        JsonUtil.WeatherData.loadWindTexts(this.parentCode);
                        DebugLog.logDebug(JsonUtil.WeatherData.windTexts[0]);
                        DebugLog.logDebug(JsonUtil.WeatherData.windTexts[1]);
                        JSONArray timeSeries = null;
                        try {
                            timeSeries = JsonUtil.WeatherData.forecastJson.getJSONArray("timeSeries");
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        // Follows the path forecastJson.timeSeries[1].areas[parentCode].pops, so
                        // parentCode is used as an index into the areas array.
                        JsonUtil.WeatherData.humidityArray = JsonUtil.getJsonArray(JsonUtil.getJsonObject(JsonUtil.getJsonArray(JsonUtil.getJsonObject(timeSeries, 1), "areas"), this.parentCode), "pops");
                        ArrayList<String> hums = JsonUtil.WeatherData.getHumidityRow();
                        int i = 0;
                        while (i < hums.size()) {
                            DebugLog.logDebug(hums.get(i));
                            i++;
                        }
                        JSONArray timeSeries2 = null;
                        try {
                            timeSeries2 = JsonUtil.WeatherData.forecastJson.getJSONArray("timeSeries");
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                        // Follows the path forecastJson.timeSeries[2].areas[parentCode].temps.
                        JsonUtil.WeatherData.tempArray = JsonUtil.getJsonArray(JsonUtil.getJsonObject(JsonUtil.getJsonArray(JsonUtil.getJsonObject(timeSeries2, 2), "areas"), this.parentCode), "temps");
                        ArrayList<String> temcs = JsonUtil.WeatherData.getTempRow();
                        for (int i2 = 0; i2 < temcs.size(); i2++) {
                            DebugLog.logDebug(temcs.get(i2));
                        }
                        JSONArray timeSeries3 = null;
                        try {
                            timeSeries3 = JsonUtil.WeatherData.reportJson.getJSONArray("timeSeries");
                        } catch (Exception e4) {
                            e4.printStackTrace();
                        }
                        // Follows the path reportJson.timeSeries[1].timeDefines.
                        JsonUtil.WeatherData.dayArray = JsonUtil.getJsonArray(JsonUtil.getJsonObject(timeSeries3, 1), "timeDefines");
                        JsonUtil.getStringAt(JsonUtil.WeatherData.dayArray, 0).substring(8, 10);
                        JsonUtil.WeatherData.loadWeekImages();
                        JSONArray timeSeries4 = null;
                        try {
                            timeSeries4 = JsonUtil.WeatherData.reportJson.getJSONArray("timeSeries");
                        } catch (Exception e5) {
                            e5.printStackTrace();
                        }
                        // Follows the path reportJson.timeSeries[0].areas[0].pops. The first area
                        // is always used here, whatever parentCode is.
                        JsonUtil.WeatherData.mArray = JsonUtil.getJsonArray(JsonUtil.getJsonObject(JsonUtil.getJsonArray(JsonUtil.getJsonObject(timeSeries4, 0), "areas"), 0), "pops");
                        JsonUtil.getStringAt(JsonUtil.WeatherData.mArray, 0);
                        JsonUtil.WeatherData.loadTemps();
                        JsonUtil.getStringAt(JsonUtil.WeatherData.tempsMaxArray, 1);
                        JsonUtil.getStringAt(JsonUtil.WeatherData.tempsMaxUpperArray, 1);
                        JsonUtil.getStringAt(JsonUtil.WeatherData.tempsMaxLowerArray, 1);
                        JsonUtil.getStringAt(JsonUtil.WeatherData.tempsMinArray, 1);
                        JsonUtil.getStringAt(JsonUtil.WeatherData.tempsMinUpperArray, 1);
                        JsonUtil.getStringAt(JsonUtil.WeatherData.tempsMinLowerArray, 1);
                    } catch (Exception e6) {
                        e6.printStackTrace();
                    }
                    JsonUtil.WeatherData.loaded = true;
                }
                String weatherText = StorageUtil.readFileAsText("gaikyouJson.txt");
                // Cleared first so that a missing or unparsable overview file leaves an empty text
                // instead of the previous one.
                JsonUtil.WeatherData.text = "";
                if (weatherText != null && weatherText.length() != 0) {
                    try {
                        JSONObject g_data = new JSONObject(weatherText);
                        // The headline comes first, followed by a newline if it is non-empty. For
                        // example, headline "A" and text "B" give "A\nB", while an empty headline
                        // gives just "B".
                        String headlineText = JsonUtil.getStringField(g_data, "headlineText");
                        if (headlineText == null) {
                            headlineText = "";
                        } else if (headlineText.length() > 0) {
                            headlineText = headlineText + "\n";
                        }
                        JsonUtil.WeatherData.text = JsonUtil.getStringField(g_data, "text");
                        JsonUtil.WeatherData.text = headlineText + JsonUtil.WeatherData.text;
                    } catch (Exception e7) {
                        e7.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns the existing forecastThread unless it is null or forceRefresh is true. When the
     * thread is reused, the codes passed in this call are not applied.
     */
    public ForecastLoader startForecast(Handler handler, int chiikiCode, int parentCode, boolean forceRefresh) {
        if (forecastThread == null || forceRefresh) {
            forecastThread = new ForecastLoader(handler, chiikiCode, parentCode, forceRefresh);
            forecastThread.start();
        }
        return forecastThread;
    }

    public static void loadUserAgent(Context context) {
        SharedPreferences prefs = WeatherConfig.ConfigHolder.getInstance(context).prefs;
        String str = prefs.getString("UserAgentName", "");
    }

    /**
     * Fills Prefectures.cities from the area2017.csv asset, unless it already holds cities. Then,
     * if CameraList.cameras is empty, it fills that list from citylatlong.csv. Both parses stop at
     * the first malformed row and keep the rows added before it.
     */
    public void loadAreaTables(Context context) {
        if (!Prefectures.hasCities()) {
            String csv = StorageUtil.readAssetAsText("area2017.csv", context);
            ArrayList<String> list = new ArrayList<>();
            // Rows are separated by newlines and fields by ",". The counter below lets the first
            // row be dropped.
            StringTokenizer st = new StringTokenizer(csv, "\n");
            int line = 0;
            do {
                String row = st.nextToken();
                // the first row is the header
                if (line != 0) {
                    list.add(row);
                }
                line++;
            } while (st.hasMoreElements());
            try {
                for (String row : list) {
                    StringTokenizer st2 = new StringTokenizer(row, ",");
                    String col0 = st2.nextToken();
                    int col1 = Integer.valueOf(st2.nextToken());
                    float col2 = Float.valueOf(st2.nextToken());
                    float col3 = Float.valueOf(st2.nextToken());
                    String col4 = st2.nextToken();
                    String col5 = st2.nextToken();
                    String col6 = st2.nextToken();
                    int col7 = Integer.valueOf(st2.nextToken());
                    int col8 = Integer.valueOf(st2.nextToken());
                    // The last column is stored minus one, so a value of 1 in the file is stored
                    // as 0.
                    int col9 = Integer.valueOf(st2.nextToken()).intValue() - 1;
                    Prefectures.cities.add(new Prefectures.CityEntry(col0, col1, col2, col3, col4, col5, col6, col7, col8, col9));
                }
            } catch (Exception e) {
                // parsing stops silently at the first malformed row
            }
        }
        if (CameraList.cameras.size() <= 0) {
            String csv = StorageUtil.readAssetAsText("citylatlong.csv", context);
            ArrayList<String> list = new ArrayList<>();
            // In this asset, records are separated by "=" rather than by newlines.
            StringTokenizer st = new StringTokenizer(csv, "=");
            do {
                list.add(st.nextToken());
            } while (st.hasMoreElements());
            try {
                if (CameraList.cameras != null) {
                    CameraList.cameras.clear();
                }
                for (String row : list) {
                    StringTokenizer st2 = new StringTokenizer(row, ",");
                    String cityName = st2.nextToken();
                    float latitude = Float.valueOf(st2.nextToken());
                    float longitude = Float.valueOf(st2.nextToken());
                    int col3 = Integer.valueOf(st2.nextToken());
                    int col4 = Integer.valueOf(st2.nextToken());
                    int col5 = Integer.valueOf(st2.nextToken());
                    // "_" stands for the decimal point in this column
                    float col6 = Float.valueOf(st2.nextToken().replace("_", "."));
                    CameraList.cameras.add(new CameraList.CameraEntry(cityName, latitude, longitude, col3, col4, col5, col6));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            DebugLog.logDebug("Finished");
        }
    }

    /**
     * Reads a continuous HTTP stream and scans it byte by byte for JPEG start and end markers to
     * cut out frames. Each complete frame is decoded and posted to resultHandler. It reconnects at
     * end of stream or after any Exception. Another thread stops it by setting stopped.
     */
    public class StreamImageThread extends Thread {
        public boolean stopped = false;
        public boolean waitingFirstFrame = true;
        public int errorCount = 0;
        public boolean frameReceived = false;
        public Bitmap bitmap = null;
        public String jpegUrl;
        public Handler resultHandler;

        public StreamImageThread(String jpegUrl, Handler handler) {
            this.jpegUrl = jpegUrl;
            this.resultHandler = handler;
        }

        @Override // java.lang.Thread, java.lang.Runnable
        public void run() {
            this.bitmap = null;
            this.stopped = false;
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            InputStream inputStream = null;
            HttpURLConnection connection = null;
            // Starting with reconnect true makes the first loop pass open the connection.
            boolean reconnect = true;
            // 0: waiting for a JPEG start marker, 1: inside a frame, 2: frame complete
            int state = 0;
            while (!this.stopped) {
                try {
                    Thread.sleep(16L);
                    // Once errorCount reaches 5 the loop only sleeps. errorCount is reset only
                    // after a decoded frame, so no new connection is tried unless something
                    // outside this loop lowers errorCount.
                    if (this.errorCount >= 5) {
                        Thread.sleep(16L);
                        continue;
                    }
                    if (reconnect) {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                                inputStream = null;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (connection != null) {
                            connection.disconnect();
                            connection = null;
                        }
                        connection = (HttpURLConnection) new URL(this.jpegUrl).openConnection();
                        connection.setConnectTimeout(3000);
                        connection.setReadTimeout(10000);
                        connection.setInstanceFollowRedirects(true);
                        connection.setRequestMethod("GET");
                        connection.connect();
                        inputStream = connection.getInputStream();
                        reconnect = false;
                        // A new connection discards any partly collected frame state by returning
                        // to state 0.
                        state = 0;
                    }
                    int read = inputStream.read(buf);
                    // A read of -1 skips the scan and the frame checks, and the next pass opens a
                    // new connection.
                    if (read == -1) {
                        reconnect = true;
                    }
                    int start = 0;
                    byte prev = 0;
                    for (int pos = 0; pos < read; pos++) {
                        if (prev == -1) {
                            if (buf[pos] == -40) {
                                // FF D8: start of image
                                frame.reset();
                                // Points at the byte before the start marker's second byte, so the
                                // saved frame begins with both marker bytes.
                                start = pos - 1;
                                state = 1;
                            } else if (buf[pos] == -39) {
                                // FF D9: end of image
                                if (state == 0) {
                                    // An end marker seen while no frame is open is ignored.
                                    continue;
                                }
                                // Truncates the chunk just past the end marker. For example, an
                                // end marker at pos 100 sets read to 101, and any bytes after that
                                // in this chunk are dropped.
                                read = pos + 1;
                                state = 2;
                                break;
                            }
                        }
                        prev = buf[pos];
                    }
                    // A frame still open after this chunk gets the bytes from start to read
                    // appended. For a chunk that continues an earlier frame, start is 0, so the
                    // whole chunk is appended.
                    if (state == 1 && start >= 0 && read > start) {
                        frame.write(buf, start, read - start);
                        continue;
                    }
                    if (state != 2) {
                        continue;
                    }
                    state = 0;
                    // Appends the last piece of the frame, from start (or 0 if the frame began in
                    // an earlier chunk) through the end marker.
                    frame.write(buf, start, read - start);
                    if (this.bitmap != null) {
                        this.bitmap.recycle();
                        this.bitmap = null;
                    }
                    this.bitmap = BitmapFactory.decodeByteArray(frame.toByteArray(), 0, frame.size());
                    frame.reset();
                    if (this.bitmap != null) {
                        // Posts a mutable copy so that this thread can recycle its own bitmap
                        // right away. The receiver owns the copy.
                        MessageHelper.obtainWithObject(this.resultHandler, 4, this.bitmap.copy(this.bitmap.getConfig(), true));
                        this.waitingFirstFrame = false;
                    }
                    if (this.bitmap != null) {
                        this.bitmap.recycle();
                        this.bitmap = null;
                    }
                    // A decoded frame clears the error count.
                    this.errorCount = 0;
                    this.frameReceived = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Each failure adds one to the error count and forces a reconnect on the next
                    // pass.
                    this.errorCount++;
                    reconnect = true;
                }
            }
            // Runs after stopped is set, releasing the stream, the connection and any bitmap still
            // held.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            if (this.bitmap != null) {
                this.bitmap.recycle();
                this.bitmap = null;
            }
            DebugLog.logDebug("ImageThreadS:exit");
        }
    }

    /**
     * Frame parsing, posting and reconnecting work the same way as in StreamImageThread.
     */
    public class MjpegImageThread extends Thread {
        public boolean stopped = false;
        public boolean waitingFirstFrame = true;
        public int errorCount = 0;
        public boolean frameReceived = false;
        public Bitmap bitmap = null;
        public String jpegUrl;
        public Handler resultHandler;

        public MjpegImageThread(String jpegUrl, Handler handler) {
            this.jpegUrl = jpegUrl;
            this.resultHandler = handler;
        }

        @Override // java.lang.Thread, java.lang.Runnable
        public void run() {
            this.bitmap = null;
            this.stopped = false;
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            InputStream inputStream = null;
            HttpURLConnection connection = null;
            boolean reconnect = true;
            // 0: waiting for a JPEG start marker, 1: inside a frame, 2: frame complete
            int state = 0;
            while (!this.stopped) {
                try {
                    Thread.sleep(16L);
                    if (this.errorCount >= 5) {
                        Thread.sleep(16L);
                        continue;
                    }
                    if (reconnect) {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                                inputStream = null;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (connection != null) {
                            connection.disconnect();
                            connection = null;
                        }
                        connection = (HttpURLConnection) new URL(this.jpegUrl).openConnection();
                        connection.setConnectTimeout(3000);
                        connection.setReadTimeout(10000);
                        connection.setInstanceFollowRedirects(true);
                        connection.setRequestMethod("GET");
                        connection.connect();
                        inputStream = connection.getInputStream();
                        reconnect = false;
                        state = 0;
                    }
                    int read = inputStream.read(buf);
                    if (read == -1) {
                        reconnect = true;
                    }
                    int start = 0;
                    byte prev = 0;
                    for (int pos = 0; pos < read; pos++) {
                        if (prev == -1) {
                            if (buf[pos] == -40) {
                                // FF D8: start of image
                                frame.reset();
                                start = pos - 1;
                                state = 1;
                            } else if (buf[pos] == -39) {
                                // FF D9: end of image
                                if (state == 0) {
                                    continue;
                                }
                                read = pos + 1;
                                state = 2;
                                break;
                            }
                        }
                        prev = buf[pos];
                    }
                    // Unlike StreamImageThread, this check does not test start >= 0.
                    if (state == 1 && read > start) {
                        frame.write(buf, start, read - start);
                        continue;
                    }
                    if (state != 2) {
                        continue;
                    }
                    state = 0;
                    frame.write(buf, start, read - start);
                    if (this.bitmap != null) {
                        this.bitmap.recycle();
                        this.bitmap = null;
                    }
                    this.bitmap = BitmapFactory.decodeByteArray(frame.toByteArray(), 0, frame.size());
                    frame.reset();
                    if (this.bitmap != null) {
                        MessageHelper.obtainWithObject(this.resultHandler, 4, this.bitmap.copy(this.bitmap.getConfig(), true));
                        this.waitingFirstFrame = false;
                    }
                    if (this.bitmap != null) {
                        this.bitmap.recycle();
                        this.bitmap = null;
                    }
                    this.errorCount = 0;
                    this.frameReceived = true;
                } catch (InterruptedException | IOException e) {
                    e.printStackTrace();
                    this.errorCount++;
                    reconnect = true;
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            if (this.bitmap != null) {
                this.bitmap.recycle();
                this.bitmap = null;
            }
            DebugLog.logDebug("ImageThread:exit");
        }
    }

    /**
     * Polls single JPEG snapshots from jpegUrl with an increasing seq parameter. Each decoded
     * image is scaled to 320×240 and a copy is posted to resultHandler until stopped is set.
     */
    public class SnapshotImageThread extends Thread {
        public boolean stopped = false;
        public boolean waitingFirstFrame = true;
        public int errorCount = 0;
        public boolean frameReceived = false;
        public Bitmap bitmap = null;
        public String jpegUrl;
        public Handler resultHandler;

        public SnapshotImageThread(String jpegUrl, Handler handler) {
            this.jpegUrl = jpegUrl;
            this.resultHandler = handler;
        }

        @Override // java.lang.Thread, java.lang.Runnable
        public void run() {
            this.bitmap = null;
            this.stopped = false;
            int seq = 0;
            while (!this.stopped) {
                try {
                    Thread.sleep(16L);
                    if (this.errorCount >= 5) {
                        Thread.sleep(16L);
                        continue;
                    }
                    // The seq value changes on every successful download, which makes each request
                    // URL different.
                    String url = this.jpegUrl + "/-wvhttp-01-/image.cgi?v=jpg&640x480&seq=" + seq;
                    byte[] data = WeatherLoader.this.fetchBytes(url);
                    // A failed download counts as an error. After 5 counted errors the loop only
                    // sleeps, because errorCount is reset only after a posted frame.
                    if (data == null) {
                        this.errorCount++;
                        continue;
                    }
                    int next = seq + 1;
                    // seq counts 0, 1, …, 4000, 4001 and then wraps to 0. At 4000 the test is
                    // false, so seq becomes 4001, and at 4001 the test is true, so it becomes 0.
                    if (seq > 4000) {
                        seq = 0;
                    } else {
                        seq = next;
                    }
                    if (this.bitmap != null) {
                        this.bitmap.recycle();
                        this.bitmap = null;
                    }
                    Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length);
                    this.bitmap = decoded;
                    if (decoded != null) {
                        // The last argument turns off filtering during the scale. The copy is
                        // posted so that the scaled bitmap can be recycled just after.
                        Bitmap scaled = Bitmap.createScaledBitmap(decoded, 320, 240, false);
                        this.bitmap = scaled;
                        MessageHelper.obtainWithObject(this.resultHandler, 4, scaled.copy(scaled.getConfig(), true));
                        this.waitingFirstFrame = false;
                    } else {
                        // an undecodable frame counts as an error, not as a frame received
                        this.errorCount++;
                        continue;
                    }
                    if (this.bitmap != null) {
                        this.bitmap.recycle();
                        this.bitmap = null;
                    }
                    this.errorCount = 0;
                    this.frameReceived = true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (IOException e2) {
                    e2.printStackTrace();
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            }
            if (this.bitmap != null) {
                this.bitmap.recycle();
                this.bitmap = null;
            }
            DebugLog.logDebug("ImageThreadD:exit");
        }
    }

    /**
     * Downloads the forecast, the overview and the time-series JSON in that order and writes them
     * to their files. An exception ends the sequence, so files not yet reached keep their previous
     * contents.
     */
    private void getForecastTables(int placeCode, int parentCode) {
        try {
            ProgressHandle urls = new ProgressHandle(4);
            StorageUtil.writeFile("yohoJson.txt", fetchBytes(urls.getForecastUrl(placeCode)));
            StorageUtil.writeFile("gaikyouJson.txt", fetchBytes(urls.getOverviewUrl(placeCode)));
            StorageUtil.writeFile("jikeiJson21.txt", fetchBytes(urls.getTimeSeriesUrl(placeCode, parentCode)));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        }
    }
}
