/*
 * Handles a failed YouTube player start-up for activities that extend this class.
 * onInitializationFailure sorts the failure reason: a missing, disabled or outdated service gets a
 * dialog whose button opens a recovery screen under request code 1, and any other reason gets a
 * toast showing the reason. When that screen returns with request code 1, onActivityResult
 * initializes the player again. It does this through the provider each subclass returns from
 * getPlayerProvider, with this activity as the listener, so a fresh failure comes back through the
 * same path.
 */
package app.weather.support;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import player.PlayerErrorReason;
import player.PlayerErrorReason.RecoveryClickListener;

import market.AppLinks;

import jp.zaldato.droidliveweather.R;

import localization.MapUtils;

public abstract class BaseYouTubeActivity extends com.google.android.youtube.player.a_2
  implements com.google.android.youtube.player.YouTubePlayer.OnInitializedListener
{
  /**
   * Supplies the provider to initialize again after recovery, so it must return a usable provider
   * whenever onActivityResult sees request code 1.
   */
  public abstract com.google.android.youtube.player.YouTubePlayer.Provider getPlayerProvider();

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    // Initialize the player again after returning from the recovery screen
    if (requestCode == 1)
      getPlayerProvider().initialize("YOUR_API_KEY", this);
  }

  @Override
  public void onInitializationFailure(com.google.android.youtube.player.YouTubePlayer.Provider provider, PlayerErrorReason errorReason)
  {
    boolean shouldShowDialog;
    // Only the three reasons a user can act on lead to a dialog, and every other reason falls to
    // the toast branch.
    switch (errorReason)
    {
    case SERVICE_MISSING:
    case SERVICE_DISABLED:
    case SERVICE_VERSION_UPDATE_REQUIRED:
      shouldShowDialog = true;
      break;
    default:
      shouldShowDialog = false;
      break;
    }

    if (shouldShowDialog)
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      Intent intent = null;
      String email;
      // Picks where the dialog button leads. A missing or outdated service leads to the store
      // listing for the package name AppLinks returns. A disabled service leads to the system
      // app-details screen for that package, so the user can enable it there.
      switch (errorReason)
      {
      case SERVICE_MISSING:
      case SERVICE_VERSION_UPDATE_REQUIRED:
        email = AppLinks.getPackageName(this);
        intent = new Intent("android.intent.action.VIEW");
        intent.setData(AppLinks.PLAY_STORE_URI.buildUpon().appendQueryParameter("id", email).build());
        intent.setPackage("com.android.vending");
        intent.addFlags(524288);
        break;
      case SERVICE_DISABLED:
      {
        Uri uri = Uri.fromParts("package", AppLinks.getPackageName(this), null);
        intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(uri);
        break;
      }
      default:
        break;
      }

      // Request code 1 here is the same value onActivityResult checks, so the player is
      // initialized again when the user returns; changing one requires changing the other.
      RecoveryClickListener listener = new RecoveryClickListener(this, intent, 1);
      Resources resources = getResources();
      Locale locale;
      if (resources != null && resources.getConfiguration() != null && resources.getConfiguration().locale != null)
        locale = resources.getConfiguration().locale;
      else
        locale = Locale.getDefault();
      // English strings serve as the defaults. The map then goes to MapUtils.localize twice, first
      // with the language code and then with language and country. For a ja_JP locale the calls
      // receive "ja" and then "ja_JP", the more specific one last.
      Map eng = new HashMap();
      eng.put("error_initializing_player", "An error occurred while initializing the YouTube player.");
      eng.put("get_youtube_app_title", "Get YouTube App");
      eng.put("get_youtube_app_text", "This app won't run without the YouTube App, which is missing from your device");
      eng.put("get_youtube_app_action", "Get YouTube App");
      eng.put("enable_youtube_app_title", "Enable YouTube App");
      eng.put("enable_youtube_app_text", "This app won't work unless you enable the YouTube App.");
      eng.put("enable_youtube_app_action", "Enable YouTube App");
      eng.put("update_youtube_app_title", "Update YouTube App");
      eng.put("update_youtube_app_text", "This app won't work unless you update the YouTube App.");
      eng.put("update_youtube_app_action", "Update YouTube App");
      MapUtils.localize(eng, locale.getLanguage());
      MapUtils.localize(eng, String.valueOf(locale.getLanguage()) + "_" + locale.getCountry());
      String errorInitialize = (String)eng.get("error_initializing_player");
      String getAppTitle = (String)eng.get("get_youtube_app_title");
      String getAppText = (String)eng.get("get_youtube_app_text");
      String getAppAction = (String)eng.get("get_youtube_app_action");
      String enableAppTitle = (String)eng.get("enable_youtube_app_title");
      String enableAppText = (String)eng.get("enable_youtube_app_text");
      String enableAppAction = (String)eng.get("enable_youtube_app_action");
      String updateAppTitle = (String)eng.get("update_youtube_app_title");
      String updateAppText = (String)eng.get("update_youtube_app_text");
      String updateAppAction = (String)eng.get("update_youtube_app_action");
      switch (errorReason)
      {
      case SERVICE_MISSING:
        builder.setTitle(getAppTitle).setMessage(getAppText).setPositiveButton(getAppAction, listener);
        break;
      case SERVICE_DISABLED:
        builder.setTitle(enableAppTitle).setMessage(enableAppText).setPositiveButton(enableAppAction, listener);
        break;
      case SERVICE_VERSION_UPDATE_REQUIRED:
        builder.setTitle(updateAppTitle).setMessage(updateAppText).setPositiveButton(updateAppAction, listener);
        break;
      // This branch cannot be reached while the first switch admits only these three reasons; the
      // exception keeps the two switches from falling out of step without notice.
      default:
        email = String.valueOf(errorReason.name());
        throw new IllegalArgumentException(new StringBuilder(24 + email.length()).append("Unexpected errorReason: ").append(email).toString());
      }

      builder.create().show();
    }
    else
    {
      // Non-recoverable reasons only get a toast with the error text and the reason. Duration 1 is
      // Toast.LENGTH_LONG.
      Toast.makeText(this, String.format(getString(R.string.error_player), new Object[] { errorReason.toString() }), 1).show();
    }
  }
}
