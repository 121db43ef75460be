/*
 * Reads values out of org.json trees through helpers that log a failure and return null or an
 * empty string instead of throwing, so a chain of lookups on a missing path ends in a null or
 * empty result. The nested WeatherData holds the weather state in static fields. reportJson and
 * forecastJson must be set before its load methods run. Each load method walks timeSeries, then
 * areas, then a named array, and fills more static fields, image bytes read from assets, or rows
 * ready for display. wrapText inserts line breaks into text for display.
 */
package jp.zaldato.droidliveweather;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.weather.support.DebugLog;

/*
 * JSON 関係のユーティリティ
 *
 */
public class JsonUtil {
    public static List<Object> cacheA = new ArrayList<Object>();
    public static List<Object> cacheB = new ArrayList<Object>();
    public static List<Object> cacheC = new ArrayList<Object>();
    public static List<Object> cacheD = new ArrayList<Object>();


    /**
     * Any failure gives null, including a null array, where the call throws NullPointerException
     * and the catch takes it. A null result can therefore be fed straight into the next lookup.
     */
    public static JSONObject getJsonObject(JSONArray jArray, int idx) {
        JSONObject ret = null;
        try {
            ret = jArray.getJSONObject(idx);
        } catch (Exception e) {
            e.printStackTrace();
            ret = null;
        }
        return ret;
    }

    /**
     * Same contract as getJsonObject: a null object, a missing tag or a value that isn't an array
     * all give null.
     */
    public static JSONArray getJsonArray(JSONObject jsObj, String tag) {
        JSONArray ret = null;
        try {
            ret = jsObj.getJSONArray(tag);

        } catch (Exception e) {
            e.printStackTrace();
            ret = null;
        }
        return ret;
    }

    /**
     * Only WeatherData.loaded decides the result; the log line prints fixed a and b values beside
     * it.
     */
    public static boolean isWeatherLoaded() {
        final boolean loaded = WeatherData.loaded;

        if (!loaded) {
            DebugLog.logDebug("c:Error");
        }

        DebugLog.logDebug("Weather.isLoadedWeatherData() a:true b:true c:" + loaded);
        return loaded;
    }


    /**
     * A null array gives a one-element list holding an empty string, not an empty list. An element
     * that fails to read is added as null, so positions in the result match positions in the
     * array.
     */
    public static ArrayList<String> toStringList(JSONArray jsArray) {
        if (jsArray == null) {
            ArrayList<String> ret = new ArrayList<String>();
            ret.add("");
            return ret;
        } else {
            ArrayList<String> ret = new ArrayList<String>();
            for (int index = 0; index < jsArray.length(); index++) {
                String value = null;
                try {
                    value = jsArray.get(index).toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ret.add(value);
            }
            return ret;
        }
    }

    /**
     * Returns the empty string for a null array, an index out of range or a value that can't be
     * read as a string; only a successful read replaces it.
     */
    public static String getStringAt(JSONArray jsonArray, int index) {
        String value = "";
        if (jsonArray == null) {
            return value;
        }
        try {
            value = jsonArray.getString(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Same rules as getStringAt, but only JSONException is caught, so a missing tag leaves the
     * empty string.
     */
    public static String getStringField(JSONObject jsonObject, String tag) {
        String value = "";
        if (jsonObject == null) {
            return value;
        }
        try {
            value = jsonObject.getString(tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Unlike getJsonArray, a null object is checked up front and only JSONException is caught; in
     * both cases a missing array gives null.
     */
    public static JSONArray getArrayField(JSONObject jsonObject, String tag) {
        JSONArray array = null;
        if (jsonObject == null) {
            return array;
        }

        try {
            array = jsonObject.getJSONArray(tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return array;
    }

    /**
     * Null text, or text that doesn't parse as a JSON object, gives null.
     */
    public static JSONObject parseJsonObject(String jsonText) {
        JSONObject jsonObject = null;
        if (jsonText == null) {
            return jsonObject;
        }
        try {
            jsonObject = new JSONObject(jsonText);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }


    /**
     * Breaks text into lines of at most line characters, counting again from each newline already
     * in it; text must be non-null. Example: wrapText("abcde", 2) gives "ab\ncd\ne", because a
     * break is added when c arrives with count at 2, and again before e.
     */
    public static String wrapText(String text, int line) {
        int count = 0;
        String result = "";
        String[] sp = text.split("");

        for (int i = 0; i < sp.length; i++) {
            // The break goes in before the next character, so none trails the text.
            if (count != 0 && count >= line && !"\n".equals(sp[i])) {
                result += "\n";
                count = 0;
            }
            result += sp[i];
            count++;

            // A newline already in the text starts a new line, so the count restarts after it.
            if ("\n".equals(sp[i])) {
                count = 0;
            }
        }
        return result;
    }


    /**
     * Weather state in static fields shared by every caller; the load methods read reportJson or
     * forecastJson and overwrite the fields they fill.
     */
    public static class WeatherData {

        /**
         * Read by JsonUtil.isWeatherLoaded.
         */
        public static boolean loaded;
        public static JSONObject reportJson;
        public static JSONObject forecastJson;
        /**
         * Two entries, filled by loadWeatherTexts.
         */
        public static String[] weatherTexts;
        public static String[] windTexts;

        public static JSONArray jArray;
        public static JSONArray weatherCodeArray;
        public static JSONArray tempArray;
        public static JSONArray humidityArray;

        /**
         * Two slots of raw PNG bytes from assets, filled by loadWeatherImages; a slot is null when
         * its asset is missing.
         */
        public static byte[][] weatherImages;
        /**
         * One slot per weather code of the report, filled by loadWeekImages.
         */
        public static byte[][] weekImages;

        public static JSONArray dayArray;
        public static JSONArray tempsMinArray;
        public static JSONArray tempsMinUpperArray;
        public static JSONArray tempsMinLowerArray;

        public static JSONArray tempsMaxArray;
        public static JSONArray tempsMaxUpperArray;
        public static JSONArray tempsMaxLowerArray;

        public static JSONArray mArray;
        public static String text;


        /**
         * Takes characters 11 and 12 of reportJson's reportDatetime as the hour. Hours before 4 or
         * from 17 on count as night, so 3 and 17 are night, while 4 and 16 are day. A missing
         * report gives the empty string, and substring then throws.
         */
        public static boolean isNightTime() {
            String date = JsonUtil.getStringField(reportJson, "reportDatetime");
            String hourString = date.substring(11, 13);
            int hour = Integer.valueOf(hourString);
            return hour < 4 || hour >= 17;
        }

        /**
         * Takes the first two weather codes of the area at index city in forecastJson's first time
         * series, and loads an asset image for each into weatherImages[0] and [1]. An empty or
         * non-numeric code makes Integer.valueOf throw NumberFormatException out of this method.
         */
        public static void loadWeatherImages(int city) {
            String c0 = "";
            String c1 = "";

            JSONObject jsonObject = null;
            JSONArray jsonArray;
            JSONArray array;

            // 最初のtimeSeriesだけ   forecast.timeSeries[0]
            jsonArray = null;
            try {
                jsonArray = forecastJson.getJSONArray("timeSeries");
            } catch (Exception e) {
                e.printStackTrace();
                jsonArray = null;
            }

            jsonObject = JsonUtil.getJsonObject(jsonArray, 0);
            // Json areas city
            array = JsonUtil.getJsonArray(jsonObject, "areas");

            jsonObject = JsonUtil.getJsonObject(array, city);

            array = JsonUtil.getJsonArray(jsonObject, "weatherCodes");

            c0 = JsonUtil.getStringAt(array, 0);
            c1 = JsonUtil.getStringAt(array, 1);

            // Created once and reused; each call overwrites both slots.
            if (weatherImages == null) {
                weatherImages = new byte[2][];
            }


            int weatherCode = Integer.valueOf(c0);
            boolean isNightTime = isNightTime();
            // At night a code from 100 to 199 is raised by 400, so 101 becomes 501 and loads
            // image/yoho501.png; daytime codes and other codes load their own file.
            if (isNightTime && weatherCode >= 100 && weatherCode < 200) {
                weatherCode += 400;
            }
            // %03d pads to three digits, so a code of 50 would load yoho050.png.
            String path = String.format("image/yoho%03d.png", weatherCode);
            byte[] bytes = StorageUtil.readAsset(path);
            // A missing asset sets the slot to null, which clears the image of the previous load.
            if (bytes != null) {
                weatherImages[0] = bytes;
            } else {
                weatherImages[0] = null;
            }
            weatherCode = Integer.valueOf(c1);
            isNightTime = isNightTime();
            if (isNightTime && weatherCode >= 100 && weatherCode < 200) {
                weatherCode += 400;
            }
            path = String.format("image/yoho%03d.png", weatherCode);
            bytes = StorageUtil.readAsset(path);
            if (bytes != null) {
                weatherImages[1] = bytes;
            } else {
                weatherImages[1] = null;
            }
        }

        /**
         * Unlike the other image loader, this reads reportJson, area 0 of its first time series.
         * It keeps that weatherCodes array in weatherCodeArray and loads one image per code into
         * weekImages. If the array is missing, array.length() throws before any image is loaded.
         */
        public static void loadWeekImages() {
            String c0 = "";
            JSONObject jsonObject = null;
            JSONArray jsonArray;
            JSONArray array;

            // 最初のtimeSeriesだけ   forecast.timeSeries[0]
            jsonArray = null;
            try {
                jsonArray = reportJson.getJSONArray("timeSeries");
            } catch (Exception e) {
                e.printStackTrace();
                jsonArray = null;
            }

            jsonObject = JsonUtil.getJsonObject(jsonArray, 0);
            // Json areas city
            array = JsonUtil.getJsonArray(jsonObject, "areas");

            jsonObject = JsonUtil.getJsonObject(array, 0);

            array = JsonUtil.getJsonArray(jsonObject, "weatherCodes");
            weatherCodeArray = array;

            // The array is sized again whenever a report carries another number of codes, so no
            // day is left without its image and no image of an older report stays.
            if (weekImages == null || weekImages.length != array.length()) {
                weekImages = new byte[array.length()][];
            }

            for (int index = 0; index < weatherCodeArray.length(); index++) {
                try {
                    // A code that fails to read skips its slot, which keeps whatever it held
                    // before.
                    c0 = weatherCodeArray.getInt(index) + "";
                    int weatherCode = Integer.valueOf(c0);
                    String path = String.format("image/yoho%03d.png", weatherCode);
                    byte[] bytes = StorageUtil.readAsset(path);
                    if (bytes != null) {
                        weekImages[index] = bytes;
                    } else {
                        weekImages[index] = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        }

        /**
         * Reads entry index of timeDefines in forecastJson's first time series and returns its
         * characters 5 to 9 with each '-' turned into '/'. For a yyyy-MM-dd... timestamp that is
         * MM/dd. A missing entry gives the empty string, and substring then throws.
         */
        public static String getWeekDate(int index) {
            JSONObject jsonObject = null;
            JSONArray jsonArray;
            JSONArray array;

            // 最初のtimeSeriesだけ   forecast.timeSeries[0]
            jsonArray = null;
            try {
                jsonArray = forecastJson.getJSONArray("timeSeries");
            } catch (Exception e) {
                e.printStackTrace();
                jsonArray = null;
            }

            jsonObject = JsonUtil.getJsonObject(jsonArray, 0);

            array = JsonUtil.getJsonArray(jsonObject, "timeDefines");

            String date = JsonUtil.getStringAt(array, index);
            date = date.substring(5, 10);
            String mdate = date.replace("-", "/");

            return mdate;
        }

        /**
         * Builds four cells, padding on the left with "-" when tempArray holds fewer than four
         * values, and adds 度 to each value; tempArray must be non-null. Example: the two values 12
         * and 20 give -, -, 12度, 20度. When the first two cells match, the first becomes "-", so 5,
         * 5, 3, 10 give -, 5度, 3度, 10度.
         */
        public static ArrayList<String> getTempRow() {
            ArrayList<String> tempStringArray = new ArrayList<String>();
            int count = 4 - tempArray.length();
            for (int index = 0; index < count; index++) {
                tempStringArray.add("-");
            }
            for (int index = 0; index < 4 - count; index++) {
                String container = JsonUtil.getStringAt(tempArray, index);
                tempStringArray.add(container + "度");
            }
            if (tempStringArray.get(0).equals(tempStringArray.get(1))) {
                tempStringArray.set(0, "-");
            }

            return tempStringArray;
        }

        /**
         * Same left padding as getTempRow, but to eight cells with a % suffix and no check for a
         * repeated first value. For example, six values give two "-" cells and then six
         * percentages.
         */
        public static ArrayList<String> getHumidityRow() {
            ArrayList<String> tempStringArray = new ArrayList<String>();
            int humidityCount = 8 - humidityArray.length();
            for (int index = 0; index < humidityCount; index++) {
                tempStringArray.add("-");
            }

            for (int index = 0; index < 8 - humidityCount; index++) {
                String container = JsonUtil.getStringAt(humidityArray, index);
                tempStringArray.add(container + "%");
            }

            return tempStringArray;
        }

        /**
         * Fills weatherTexts with the first two entries of weathers for the area at index city in
         * forecastJson's first time series. The array is made once and reused, and a missing entry
         * or path gives the empty string rather than null.
         */
        public static void loadWeatherTexts(int city) {
            JSONObject jsonObject = null;
            JSONArray jsonArray;
            JSONArray array;

            // 最初のtimeSeriesだけ   forecast.timeSeries[0]
            jsonArray = null;
            try {
                jsonArray = forecastJson.getJSONArray("timeSeries");
            } catch (Exception e) {
                e.printStackTrace();
                jsonArray = null;
            }

            jsonObject = JsonUtil.getJsonObject(jsonArray, 0);
            // Json areas city
            array = JsonUtil.getJsonArray(jsonObject, "areas");

            jsonObject = JsonUtil.getJsonObject(array, city);

            array = JsonUtil.getJsonArray(jsonObject, "weathers");
            if (weatherTexts == null) {
                weatherTexts = new String[2];
            }
            weatherTexts[0] = JsonUtil.getStringAt(array, 0);
            weatherTexts[1] = JsonUtil.getStringAt(array, 1);
        }

        /**
         * Same path and rules as loadWeatherTexts, reading winds into windTexts.
         */
        public static void loadWindTexts(int city) {
            JSONObject jsonObject = null;
            JSONArray jsonArray;
            JSONArray array;

            // 最初のtimeSeriesだけ   forecast.timeSeries[0]
            jsonArray = null;
            try {
                jsonArray = forecastJson.getJSONArray("timeSeries");
            } catch (Exception e) {
                e.printStackTrace();
                jsonArray = null;
            }

            jsonObject = JsonUtil.getJsonObject(jsonArray, 0);
            // Json areas city
            array = JsonUtil.getJsonArray(jsonObject, "areas");

            jsonObject = JsonUtil.getJsonObject(array, city);

            array = JsonUtil.getJsonArray(jsonObject, "winds");
            if (windTexts == null) {
                windTexts = new String[2];
            }
            windTexts[0] = JsonUtil.getStringAt(array, 0);
            windTexts[1] = JsonUtil.getStringAt(array, 1);
        }

        /**
         * Reads area 0 of reportJson's second time series and stores its six min and max
         * temperature arrays. An absent array, or a broken path, sets that field to null instead
         * of keeping an older value.
         */
        public static void loadTemps() {
            JSONObject jsonObject = null;
            JSONArray jsonArray;
            JSONArray array;

            jsonArray = null;
            try {
                jsonArray = reportJson.getJSONArray("timeSeries");
            } catch (Exception e) {
                e.printStackTrace();
                jsonArray = null;
            }

            jsonObject = JsonUtil.getJsonObject(jsonArray, 1);
            // Json areas city
            array = JsonUtil.getJsonArray(jsonObject, "areas");

            jsonObject = JsonUtil.getJsonObject(array, 0);
            tempsMinArray = JsonUtil.getJsonArray(jsonObject, "tempsMin");
            tempsMinUpperArray = JsonUtil.getJsonArray(jsonObject, "tempsMinUpper");
            tempsMinLowerArray = JsonUtil.getJsonArray(jsonObject, "tempsMinLower");
            tempsMaxArray = JsonUtil.getJsonArray(jsonObject, "tempsMax");
            tempsMaxUpperArray = JsonUtil.getJsonArray(jsonObject, "tempsMaxUpper");
            tempsMaxLowerArray = JsonUtil.getJsonArray(jsonObject, "tempsMaxLower");
        }
    }
}
