/*
 * Keeps app files under one data directory, basePath plus /liveweather, and resolves against it
 * each relative name passed to the other methods. setBasePath has to run first: it stores the
 * Context used by the one-argument readAsset, fixes basePath and creates the directory. readFile
 * and writeFile move raw bytes, and the text variants convert UTF-8 on top of them; they return
 * null or false when external storage isn't mounted. unzip extracts an archive from a subdirectory
 * into the data directory. book.txt holds a comma-terminated list that addBookEntry extends
 * through createCsvList and writeText.
 */
package jp.zaldato.droidliveweather;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.weather.support.DebugLog;

/*
 * ストレージ関係のユーティリティ
 *
 */
public class StorageUtil {

    public static String basePath;
    public static Context appContext;

    public static String getDataDir() {
        return basePath + "/liveweather";
    }

    /**
     * Gives false when storage isn't mounted or mkdirs fails, and true when the directory already
     * exists or was just made.
     */
    public static boolean createDataDir() {
        boolean result = false;
        if (!isStorageMounted()) {
            result = false;
        } else {
            File f = new File(getDataDir());
            if (!f.exists()) {
                result = f.mkdirs();
                DebugLog.logDebug(f.toString() + " create:" + result);
            } else {
                result = true;
            }
        }
        return result ? true : false;
    }

    /**
     * basePath is chosen only once: the app's own Documents directory from getExternalFilesDir on
     * API 29 and later, the root of external storage before that. Later calls keep the first path
     * but still replace appContext and check the directory again.
     */
    public static boolean setBasePath(Context context) {
        appContext = context;
        String base = null;
        if (basePath == null) {
            if (Build.VERSION.SDK_INT >= 29) {
                base = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString();
            } else {
                base = Environment.getExternalStorageDirectory().toString();
            }
        }
        if (base != null) {
            basePath = base;
        }

        return createDataDir();
    }

    /**
     * Opens zipName inside the unix subdirectory and writes each entry relative to the data
     * directory itself, not to that subdirectory. The encwork4 subdirectory is removed first. The
     * result is true only when every entry was written. An I/O error, or an entry outside the data
     * directory, stops the loop with false and leaves the entries already written in place.
     */
    public static boolean unzip(String unix, String zipName, String callback) throws IOException, InterruptedException {

        boolean ret = false;
        DebugLog.logDebug(String.format("unzip:%s:remove [%s] start", zipName, unix));
        DebugLog.logDebug(String.format("unzip:%s:remove [%s] end", zipName, unix));
        deleteDir("encwork4");
        FileInputStream fis = null;
        ZipInputStream zis = null;
        ZipEntry ze = null;
        FileOutputStream fos = null;
        try {
            File zipFile = new File(getDataDir() + "/" + unix + "/" + zipName);
            fis = new FileInputStream(zipFile);
            zis = new ZipInputStream(fis);
            while (true) {
                ze = zis.getNextEntry();
                if (ze != null) {
                    DebugLog.logDebugTag("unzip:", ze.getName());
                    File entryFile = new File(getDataDir() + "/" + ze.getName());
                    // An entry name such as ../x resolves outside the data directory, so
                    // extraction ends through the IOException handler.
                    if (!isInsideDir(new File(getDataDir()), entryFile)) {
                        throw new IOException("unzip: entry outside data directory: " + ze.getName());
                    }
                    // Parents are made for every entry, so a file whose folder has no entry of its
                    // own still opens.
                    entryFile.getParentFile().mkdirs();
                    if (!ze.isDirectory()) {
                        File outFile = new File(getDataDir() + "/", ze.getName());
                        fos = new FileOutputStream(outFile);
                        // エントリ全体をバッファに溜めてからまとめて書き出す
                        byte[] array = new byte[2097152];
                        int outCount = 0;
                        // Each read returns at most 1 MiB, which is then appended to the buffer at
                        // offset outCount; the buffer doubles when an entry outgrows it.
                        byte[] outBytes = new byte[1048576];
                        int bufferned = 0;
                        while ((bufferned = zis.read(outBytes)) != -1) {
                            int aidx = 0;
                            int bidx = outCount;
                            int eidx = outCount + bufferned;
                            // Example: a 2 MiB buffer already holding 1.5 MiB gets another 1 MiB
                            // read, which needs 2.5 MiB, so the buffer becomes max(2.5, 4) = 4 MiB
                            // and keeps what it held.
                            if (eidx > array.length) array = Arrays.copyOf(array, Math.max(eidx, array.length * 2));
                            for (; bidx < eidx; bidx++, aidx++) {
                                array[bidx] = outBytes[aidx];
                            }
                            outCount = eidx;
                        }
                        // Only the first outCount bytes are written, so an entry shorter than the
                        // buffer leaves no trailing zeros.
                        fos.write(array, 0, outCount);
                        fos.close();
                    }
                } else {
                    break;
                }
            }
            ret = true;
        } catch (FileNotFoundException e) {
            DebugLog.logDebug(e.getMessage());
        } catch (IOException e2) {
            DebugLog.logDebug(e2.getMessage());
        } catch (Exception e3) {
            // 失敗時は false を返す
            e3.printStackTrace();
        } finally {
            if (zis != null) {
                zis.close();
            }
            // fos may already be closed by the loop; closing it again has no effect, and it covers
            // a failure in the middle of an entry.
            if (fos != null) {
                fos.close();
            }
        }
        return ret;
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links. The separator is added to the
     * prefix so that a sibling such as /x/liveweather2 doesn't count as inside /x/liveweather.
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String base = baseDir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * Same rules as createDataDir, for the subdirectory named by unix.
     */
    public static boolean createDir(String unix) {
        boolean ret = false;
        if (!isStorageMounted()) {
            ret = false;
        } else {
            File f = new File(getDataDir() + "/" + unix);
            if (!f.exists()) {
                boolean result = f.mkdirs();
                ret = result;
                DebugLog.logDebug(f.toString() + " create:" + result);
            } else {
                ret = true;
            }
        }
        return ret;
    }

    public static boolean isStorageMounted() {
        boolean ret;
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            ret = false;
        } else {
            ret = true;
        }
        return ret ? true : false;
    }

    /**
     * An empty .nomedia file makes the Android media scanner skip the directory; it is written
     * only if the directory exists or could be made.
     */
    public static void createNoMediaDir(String unix) {
        if (createDir(unix)) {
            writeText(unix + "/.nomedia", "");
        }
    }

    /**
     * Splits UTF-8 text on commas and keeps only the fields that end with a comma, so "a,b," and
     * "a,b,c" both give a and b. An empty array gives an empty list, and null gives null. This
     * matches the comma addBookEntry writes after every entry.
     */
    public static List<String> createCsvList(byte[] csv) {
        List<String> ret = null;
        if (csv == null) {
            ret = null;
        } else {
            String str = null;
            try {
                str = new String(csv, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
            int p1;
            int p2 = 0;
            ArrayList<String> list = new ArrayList<String>();
            while (true) {
                p1 = p2;
                p2 = str.indexOf(",", p2);
                if (p2 < 0) {
                    break;
                }
                list.add(str.substring(p1, p2));
                p2++;
            }
            ret = list;
        }
        return ret;
    }

    /**
     * Null when the file doesn't exist; the java.sql.Date only carries the millisecond time.
     */
    public static Date getFileLastModified(String unix) {
        Date ret = null;
        long filelastModified;
        File f = new File(getDataDir() + "/" + unix);
        if (f.exists()) {
            filelastModified = f.lastModified();
            ret = new Date(filelastModified);
        }
        return ret;
    }

    /**
     * Compares whole minutes since the epoch, each timestamp rounded down first, and a missing
     * file counts as expired. Example with minute 30: a file modified at minute 1000 and checked
     * at minute 1029 gives 29 and isn't expired, but at minute 1030 the difference is 30 and it
     * is.
     */
    public static boolean isDataFileExpired(String unix, long minute) {
        boolean expired = true;
        Date lastModified = getFileLastModified(unix);
        if (lastModified == null) {
            return expired;
        }
        long t0 = lastModified.getTime();
        long minuteSub = t0 / 60000;

        DateTimeHelper.DateFields dtNow = new DateTimeHelper().now();
        long nowMillis = dtNow.timeMillis;
        nowMillis /= 60000;
        long nowMinute = nowMillis;
        long difMin = nowMinute - minuteSub;
        if (difMin < minute) {
            expired = false;
        }
        return expired;
    }

    /**
     * Returns null when storage isn't mounted or the file can't be opened. The buffer is sized
     * from available() and filled by one read call.
     */
    public static byte[] readFile(String unix) {
        boolean mounted = isStorageMounted();
        byte[] bytes = null;
        if (!mounted) {
            return null;
        }

        File f = null;

        try {
            String localPath = getDataDir();
            f = new File(localPath, unix.toString());
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }

        try {
            FileInputStream stream = new FileInputStream(f);
            bytes = new byte[stream.available()];
            stream.read(bytes);
            stream.close();
        } catch (IOException exception) {
            DebugLog.logDebug("ExternalStorage:Error reading:" + f);
        }
        return bytes;
    }

    /**
     * Uses the Context saved by setBasePath, so that call must come first.
     */
    public static byte[] readAsset(String unix) {
        return readAsset(unix, appContext);
    }

    /**
     * A missing asset is logged and gives null.
     */
    public static byte[] readAsset(String unix, Context context) {
        AssetManager assets = context.getResources().getAssets();
        byte[] buf = null;
        try {
            InputStream in = assets.open(unix);
            buf = new byte[in.available()];
            in.read(buf);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logDebug("Asset:Error reading:" + unix);
        }
        return buf;
    }

    public static String readAssetAsText(String unix, Context context) {
        String text = null;
        byte[] bytes = readAsset(unix, context);
        if (bytes == null) {
            return null;
        }
        try {
            text = new String(bytes, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    public static String readFileAsText(String unix) {
        String text = null;

        byte[] bytes = readFile(unix);
        if (bytes == null) {
            return null;
        }

        try {
            text = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * unix is relative to the data directory; a directory that doesn't exist is left alone.
     */
    public static void deleteDir(String unix) {
        File dir = new File(getDataDir() + "/" + unix);
        deleteRecursive(dir);
    }

    /**
     * Deletes children depth first, so each directory is empty when its own delete runs. Returns
     * false for null, a missing path, a file that won't delete or any exception. Otherwise it
     * returns true, even when the delete of a directory itself fails.
     */
    public static boolean deleteRecursive(final File dir) {

        if (dir == null) {
            return false;
        }
        try {
            if (!dir.exists()) {
                return false;
            }

            if (dir.isFile()) {
                boolean result = dir.delete();
                if (!result) {
                    return false;
                }
            }

            if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteRecursive(files[i]);
                }
                dir.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Appends unix to the comma list in book.txt unless it is already there, then rewrites the
     * whole file with a comma after every item. Example: x,y, plus z gives x,y,z,, while x,y, plus
     * y stays x,y,. A missing file starts a new list.
     */
    public static void addBookEntry(String unix) {
        byte[] bytes = readFile("book.txt");
        List<String> bookList = createCsvList(bytes);
        ArrayList<String> strArray = new ArrayList<String>();
        boolean isExistValue = false;

        // 配列へ追加
        if (bookList != null) {
            for (String item : bookList) {
                if (item.equals(unix)) {
                    isExistValue = true;
                }
                strArray.add(item);
            }
        }
        if (!isExistValue) {
            strArray.add(unix);
        }

        String csv = "";
        for (String item : strArray) {
            csv = csv + item + ",";
        }
        writeText("book.txt", csv);
    }

    /**
     * Encodes the text as UTF-8 and hands it to writeFile; null text gives false.
     */
    public static boolean writeText(String unix, String text) {
        if (text == null) {
            return false;
        }
        byte[] bytes = null;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return writeFile(unix, bytes);
    }

    /**
     * Replaces the file under the data directory, since FileOutputStream opens it without append.
     * False comes only from null bytes, unmounted storage or a path that fails to build; a write
     * error is logged and the result is still true.
     */
    public static boolean writeFile(String unix, byte[] bytes) {
        if (bytes == null) {
            return false;
        }
        if (!isStorageMounted()) {
            return false;
        }

        File f = null;
        OutputStream os = null;

        try {
            f = new File(getDataDir(), unix.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        try {
            os = new FileOutputStream(f);
            os.write(bytes);
        } catch (IOException e) {
            DebugLog.logDebug("ExternalStorage:Error writing:" + f + e);
        }

        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

}
