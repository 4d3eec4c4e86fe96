package app.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * Display and app-info helpers shared by the activities and dialogs.
 */
public class DisplayUtils {

  public static Drawable getAppIcon(Context context) {
    return context.getApplicationInfo().loadIcon(context.getPackageManager());
  }

  /**
   * Opens the store's page for the given package.
   */
  public static void openStorePage(String packageName, Context context) {
    JsBridge.openUrl("market://details?id=" + packageName, context);
  }

  public static int dpToPx(int dp, Context context) {
    return Math.round(dp * context.getResources().getDisplayMetrics().density);
  }

  /**
   * Common setup of a settings screen: the action bar's home button goes back.
   */
  public static void setupActivity(Activity activity) {
    showBackButton(activity);
  }

  public static void showBackButton(Activity activity) {
    activity.getActionBar().setDisplayHomeAsUpEnabled(true);
  }

  public static String getVersionName(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }
    catch (PackageManager.NameNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The About dialog's positive button opens this app's own store page.
   */
  public static void handleAboutPositive(Context context) {
    openStorePage(context.getPackageName(), context);
  }
}
