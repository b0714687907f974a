/*
 * Holds the app's storage paths, link builders and small helpers for connectivity, preferences and
 * timestamps. The paths are computed once in the static initializer from the external storage root
 * and this class's package name, and the current files directory is created there. Every directory
 * path ends with a separator, so callers such as History append file names directly.
 */
package it.claudio.chimera.correzionedensimetro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class IOUtils {
	public static final String DEFAULT_FILE_ENCODING = "UTF-8";
	public static final String IT_CLAUDIO_CHIMERA = "it.claudio.chimera";
	/**
	 * Both this and packageName come from this class's Java package, not from a Context.
	 */
	private static final String PREFERENCES_NAME = IOUtils.class.getPackage().getName();
	private static final String CONNECTED = NetworkInfo.DetailedState.CONNECTED.toString();

	private static String sdDir;
    private static String androidAppFilesDir;
	private static String appFilesDir;
	private static String appOldFilesDir;

    private static final String packageName = IOUtils.class.getPackage().getName();

	static {
		setPaths();
		File f = new File(appFilesDir);
		// mkdirs also creates any missing parent directories.
		f.mkdirs();
	}

	public static String getMoreAppsUrl() {
		return "market://search?q=pub:\"Example Publisher\"";
	}

	public static void startMyAppsIntent(Context context) {
		Intent myIntentMoreApps = new Intent(Intent.ACTION_VIEW, Uri.parse(getMoreAppsUrl()));
		// Keeps the launched store screen off the back stack once the user leaves it.
		myIntentMoreApps.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		context.startActivity(myIntentMoreApps);
	}

	public static String getGooglePlayAppUrl() {
		return "https://play.google.com/store/apps/details?id=" + packageName;
	}

	public static boolean isConnected(Context context) {
	    ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo[] info = connectivity.getAllNetworkInfo();
	    for (int i = 0; i < info.length; i++) {
	    	// Compares the string form of each network's detailed state and returns on the first
	    	// connected one; false when none is.
	    	if (CONNECTED.equals(info[i].getDetailedState().toString())) {
	            return true;
	        }
	    }
		return false;
	}

	public static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static String getSDDir() {
		return sdDir;
	}

    public static String getAndroidAppFilesDir() {
		return androidAppFilesDir;
	}
	public static String getAppFilesDir() {
		return appFilesDir;
	}
	public static String getAppOldFilesDir() {
		return appOldFilesDir;
	}

	private static void setPaths() {
		sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		// Adds the trailing separator that all derived paths rely on.
		if (!sdDir.endsWith(File.separator))
			sdDir += File.separator;
        androidAppFilesDir = sdDir + "Android" + File.separator + "data" + File.separator + packageName + File.separator + "files" + File.separator;
		appOldFilesDir = sdDir + packageName + File.separator;
		if (packageName.startsWith(IT_CLAUDIO_CHIMERA)) {
			// Drops the prefix and the dot after it: for this package the result is the root, then
			// the prefix constant's value as one folder, then correzionedensimetro.
			appFilesDir = sdDir + IT_CLAUDIO_CHIMERA + File.separator + packageName.substring(IT_CLAUDIO_CHIMERA.length() + 1) + File.separator;
		} else {
			// Without the prefix, the current and old directories are the same, so History's
			// fallback reads the same place.
			appFilesDir = appOldFilesDir;
		}
	}

	/**
	 * Builds yyyyMMddHHmm with zero padding; MONTH is zero-based, hence the +1.
	 */
	public static String getFullTime() {
		GregorianCalendar gc = new GregorianCalendar();
		String time = "";
		int year = gc.get(Calendar.YEAR);
		time += year;
		int month = gc.get(Calendar.MONTH) + 1;
		if (month < 10) {
			time += "0";
		}
		time += month;
		int day = gc.get(Calendar.DAY_OF_MONTH);
		if (day < 10) {
			time += "0";
		}
		time += day;
		int hour = gc.get(Calendar.HOUR_OF_DAY);
		if (hour < 10) {
			time += "0";
		}
		time += hour;
		int min = gc.get(Calendar.MINUTE);
		if (min < 10) {
			time += "0";
		}
		time += min;
		return time;
	}

	/**
	 * Returns HHmm on a 24-hour clock, e.g. 9:07 gives "0907".
	 */
	public static String getNow() {
		GregorianCalendar gc = new GregorianCalendar();
		int hour = gc.get(Calendar.HOUR_OF_DAY);
		int min = gc.get(Calendar.MINUTE);
		String time = "";
		if (hour < 10) {
			time += "0";
		}
		time += hour;
		if (min < 10) {
			time += "0";
		}
		time += min;
		return time;
	}
}
