// Stand-in for the YouTube Android Player API's message localizer, for runs on this machine: plain, the map is left as given.
package localization;

import java.util.Map;

public class MapUtils {
    public static void localize(Map<String, String> map, String locale) {
    }
}
