package jp.zaldato.droidliveweather;

import java.util.HashMap;
import java.util.Map;

public class StringUtil {

    /**
     * Returns the text from open up to close, with every occurrence of open removed. Returns null
     * if either marker is missing or the extraction fails; open null starts at 0, close null runs
     * to the end.
     */
    public static String substringBetween(String str, String open, String close) {
        String retStr = "";
        int start = 0;

        try {
            if(open != null) {
                start = str.indexOf(open, 0);
                if(start < 0)return null;
            }
            int openLength = open != null ? open.length() : 0;

            int end;
            if(close != null) {
                end = str.indexOf(close, start + openLength);
                if(end < 0)return null;
            } else {
                end = str.length();
            }
            // the opening text is kept in the substring and removed below, as written
            retStr = str.substring(start, end);
            retStr = open != null ? retStr.replace(open, "") : retStr;
        } catch (Exception ex) {ex.printStackTrace(); retStr = null;}

        return retStr;

    }

    /**
     * Returns the text after the (skip+1)-th occurrence of open up to the next close; skip 0 uses
     * the first match. Returns null if either is missing or null, or if the extraction fails.
     */
    public static String substringBetweenNth(String source, String open, String close, int skip) {
        if(open == null || close == null) return null;
        String retStr = "";
        int start = 0;
        try {
            for (int i = 0 ; i < skip + 1; i++) {
                start = source.indexOf(open, start);
                if(start < 0)return null;
                start += open.length();
            }
            source = source.substring(start);
            int end;
            end = source.indexOf(close, 0);
            if(end < 0)return null;

            retStr = source.substring(0, end);
            retStr = retStr.replace(open, "");
        } catch (Exception ex) {ex.printStackTrace(); retStr = null;}

        return retStr;

    }

    /**
     * Maps characters not allowed in file names to bracketed tokens so the name can be restored or
     * stays unique.
     */
    public static final Map<String, String> charReplacements = new HashMap<String, String>() {{
        put("\\", "[en]");
        put("/", "[slash]");
        put(":", "[coron]");
        put("*", "[astr]");
        put("?", "[ques]");
        put("\"", "[dq]");
        put("<", "[gt]");
        put(">", "[lt]");
        put("|", "[vb]");
    }};

    public static String sanitizeFileName(String inputName) {
        for (Map.Entry<String, String> entry : charReplacements.entrySet()) {
            inputName = inputName.replace(entry.getKey(), entry.getValue());
        }
        // Every result gets a .png extension, so callers must pass the bare name.
        return inputName + ".png";
    }
}
