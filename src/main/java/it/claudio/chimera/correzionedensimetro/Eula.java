/*
 * Stores an accepted flag in private shared preferences named after the package and shows an
 * accept/decline dialog only while that flag is unset. Accepting writes the flag and reports true
 * to the optional listener. Declining or cancelling reports false and writes nothing, so the
 * dialog appears again on the next call.
 */
package it.claudio.chimera.correzionedensimetro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Html;

/**
 * Displays an EULA ("End User License Agreement") that the user has to accept
 * before using the application. Once accepted, it is not shown again; the
 * optional listener is told whether the user accepted or declined.
 */
public class Eula {
    public interface EulaAcceptedListener {
    	void eulaAccepted(boolean accepted);
    }

    private static final String PREFERENCES_EULA = Eula.class.getPackage().getName();
    private static final String PREFERENCE_EULA_ACCEPTED = "eula_accepted";

    private static void accept(Activity activity, SharedPreferences sharedPreferences, EulaAcceptedListener eal) {
        // commit writes synchronously, so a later isEulaAccepted call already sees true.
        sharedPreferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
        if (eal != null) {
        	eal.eulaAccepted(true);
        }
    }
    
    private static void decline(EulaAcceptedListener eal) {
        if (eal != null) {
        	eal.eulaAccepted(false);
        }
    }

    /**
     * Reads false when the flag was never written.
     */
    static boolean isEulaAccepted(Context context) {
    	return context.getSharedPreferences(PREFERENCES_EULA, Context.MODE_PRIVATE).getBoolean(PREFERENCE_EULA_ACCEPTED, false);
    }
    
    static boolean isEulaAccepted(Activity activity) {
    	return isEulaAccepted(activity.getApplicationContext());
    }
    
    static boolean showIfNotAccepted(final Activity activity, int titleId, int textId) {
    	return showIfNotAccepted(activity, null, titleId, textId);
    }
    
    static boolean showIfNotAccepted(final Activity activity, EulaAcceptedListener eal, int titleId, int textId) {
		String appName = activity.getString(R.string.app_name);
		// The text resource is formatted with the application name as its argument.
		return showIfNotAccepted(activity, eal, activity.getString(titleId), activity.getString(textId, appName));
    }
    
    /**
     * Returns true only when the agreement was already accepted. When the dialog is shown it
     * returns false at once, and the user's choice arrives later through the listener.
     */
    public static boolean showIfNotAccepted(final Activity activity, final EulaAcceptedListener eal, String title, String text) {
    	boolean result = false;
        final SharedPreferences eulaSharedPreferences = activity.getSharedPreferences(PREFERENCES_EULA, Context.MODE_PRIVATE);
        if (!eulaSharedPreferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false)) {
	        AlertDialog.Builder eulaDialog = new AlertDialog.Builder(activity);
	        eulaDialog.setTitle(title);        
	        // The text is rendered as HTML, so markup in the resource is displayed formatted.
	        eulaDialog.setMessage(Html.fromHtml(text));
	        eulaDialog.setCancelable(true);
	        eulaDialog.setIcon(R.drawable.ic_launcher);
	        eulaDialog.setPositiveButton(R.string.accept,
	                new DialogInterface.OnClickListener() {
	                    @Override
						public void onClick(DialogInterface dialog, int which) {
	                        accept(activity, eulaSharedPreferences, eal);
	                    }
	                });
	        eulaDialog.setNegativeButton(R.string.decline,
	                new DialogInterface.OnClickListener() {
	                    @Override
						public void onClick(DialogInterface dialog, int which) {
	                        decline(eal);
	                    }
	                });
	        // Dismissing the dialog, for example with back, counts as declining.
	        eulaDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
                    decline(eal);
				}
			});
	        eulaDialog.show();
        } else {
        	result = true;
        }
        
        return result;
    }
}
