/*
 * Drives the app the way the tests need it. start gives a main screen with an empty history and
 * the EULA accepted, and open follows a menu item to the activity that item launched. The text,
 * select and click helpers each run the main looper afterwards, so posted work finishes before
 * anything is asserted.
 */
package it.claudio.chimera.correzionedensimetro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Test helper: drives the app as a user would, from MainActivity's start. */
final class App {
	private App() {
	}

	/** Starts MainActivity on an empty history and accepts the EULA by its button. */
	static MainActivity start() {
		// The folder must exist for the delete below and for later saves; deleting the history
		// file gives each test an empty history.
		new File(IOUtils.getAppFilesDir()).mkdirs();
		new File(IOUtils.getAppFilesDir() + History.HISTORY_FILE_NAME).delete();
		// setup runs the activity through create, start and resume, which is what brings up the
		// dialog answered next.
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		return main;
	}

	/** Picks a menu item, then starts the activity that it asked for. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(final Activity from, final int menuId, final Class<T> type) {
		shadowOf(from).clickMenuItem(menuId);
		final Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails fast if the menu item launched some activity other than the expected one.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static void click(final AlertDialog dialog, final int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static EditText text(final Activity a, final int id, final String value) {
		final EditText et = (EditText) a.findViewById(id);
		et.setText(value);
		// Lets work posted by text-change handlers run before the caller reads any output.
		idle();
		return et;
	}

	static String text(final Activity a, final int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	static void select(final Activity a, final int id, final int position) {
		((Spinner) a.findViewById(id)).setSelection(position);
		idle();
	}

	static MenuItem menuItem(final Activity a, final int id) {
		// The menu lives on the support toolbar found under the appcompat action bar id.
		final Toolbar bar = (Toolbar) a.findViewById(android.support.v7.appcompat.R.id.action_bar);
		return bar.getMenu().findItem(id);
	}

	/** The text that the share item hands on, read from the provider's chooser model. */
	static String shared() throws Exception {
		// Reads the intent held by the chooser model kept under the share provider's default
		// history file name, then returns that intent's EXTRA_TEXT.
		final Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
		final java.lang.reflect.Method get = model.getMethod("get", Context.class, String.class);
		get.setAccessible(true);
		final Object m = get.invoke(null, org.robolectric.RuntimeEnvironment.getApplication(),
				ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
		final java.lang.reflect.Method getIntent = model.getMethod("getIntent");
		getIntent.setAccessible(true);
		return ((Intent) getIntent.invoke(m)).getStringExtra(Intent.EXTRA_TEXT);
	}
}
