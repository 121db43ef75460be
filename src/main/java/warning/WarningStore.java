/*
 * Holds the latest warnings JSON, which the main screen reads for its warning display.
 */
package warning;

import org.json.JSONObject;

/**
 * 警報・注意報の保持
 */
public class WarningStore {
	public static JSONObject warningJson;
}
