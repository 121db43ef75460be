// Stand-in for the YouTube Android Player API's message localizer, for runs on this machine: Japanese only.
package localization;

import java.util.Map;

public class MapUtils {
    public static void localize(Map<String, String> map, String locale) {
        if (!"ja".equals(locale)) {
            return;
        }
        map.put("error_initializing_player", "YouTubeプレーヤーの初期化中にエラーが発生しました。");
        map.put("get_youtube_app_title", "YouTubeアプリを入手");
        map.put("get_youtube_app_text", "このアプリの実行にはYouTubeアプリが必要ですが、この端末にはありません。");
        map.put("get_youtube_app_action", "YouTubeアプリを入手");
        map.put("enable_youtube_app_title", "YouTubeアプリを有効にする");
        map.put("enable_youtube_app_text", "YouTubeアプリを有効にしないと、このアプリは動作しません。");
        map.put("enable_youtube_app_action", "YouTubeアプリを有効にする");
        map.put("update_youtube_app_title", "YouTubeアプリを更新");
        map.put("update_youtube_app_text", "YouTubeアプリを更新しないと、このアプリは動作しません。");
        map.put("update_youtube_app_action", "YouTubeアプリを更新");
    }
}
