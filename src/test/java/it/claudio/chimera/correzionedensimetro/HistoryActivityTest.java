/*
 * Exercises the history screen on two readings saved from the main screen: 1.050 and 1.040 at
 * temperatures 20 and 25, stored as 1.051 and 1.041. Tests remove rows by tap, by long-press popup
 * or by clearing checked rows. They then check the row texts, the unsaved-changes question on
 * back, saving for the next open, the shared text and the menu.
 */
package it.claudio.chimera.correzionedensimetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

	/**
	 * Kept so a test can reopen the history from the same main screen after the first history
	 * screen finishes.
	 */
	private MainActivity main;

	/** Saves two readings from the main screen, then opens the history from its menu. */
	private HistoryActivity history() {
		main = App.start();
		App.text(main, R.id.et_original_density, "20");
		App.text(main, R.id.et_final_density, "25");
		for (final String reading : new String[] { "1.050", "1.040" }) {
			App.text(main, R.id.et_real_density, reading);
			shadowOf(main).clickMenuItem(R.id.menu_save);
		}
		return App.open(main, R.id.menu_history, HistoryActivity.class);
	}

	private static ListView list(final HistoryActivity h) {
		// Runs the looper first so the list has laid out its rows before any of them are read.
		App.idle();
		return (ListView) h.findViewById(R.id.lvDensity);
	}

	private static String row(final HistoryActivity h, final int position, final int id) {
		return ((TextView) list(h).getChildAt(position).findViewById(id)).getText().toString();
	}

	private static void back(final HistoryActivity h) {
		// Sends a full press, down then up, as a device would.
		h.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		h.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		App.idle();
	}

	/**
	 * Gives the window focus, as a shown screen has, then holds a finger on the row's text past the
	 * long-press timeout and lifts it.
	 */
	private static void longPress(final ListView lv, final View row) {
		lv.getViewRootImpl().windowFocusChanged(true);
		App.idle();
		final long down = SystemClock.uptimeMillis();
		final float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		lv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// The first wait passes the tap timeout so the press is recognised. The second passes the
		// long-press timeout so the long click fires while the finger is still down.
		ShadowLooper.idleMainLooper(ViewConfiguration.getTapTimeout(), TimeUnit.MILLISECONDS);
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout(), TimeUnit.MILLISECONDS);
		lv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		App.idle();
	}

	@Test
	public void listsSavedReadingsInTheChosenUnit() {
		final HistoryActivity h = history();
		assertEquals(2, list(h).getCount());
		assertEquals("1.051", row(h, 0, R.id.tvDensity));
		assertEquals("1.041", row(h, 1, R.id.tvDensity));
		final String today = android.text.format.DateFormat.getDateFormat(h).format(new Date());
		assertTrue(row(h, 0, R.id.tvTime), row(h, 0, R.id.tvTime).startsWith(today + " "));
		App.select(h, R.id.s_d_corretta, 1);
		assertEquals("12.6", row(h, 0, R.id.tvDensity));
	}

	@Test
	public void tapOrLongPressRemovesARow() {
		final HistoryActivity h = history();
		final ListView lv = list(h);
		longPress(lv, lv.getChildAt(0));
		// A long press alone removes nothing; only the popup item picked below does.
		assertEquals(2, lv.getCount());
		final ListView popup = (ListView) shadowOf(h.getApplication()).getLatestPopupWindow().getContentView();
		popup.performItemClick(popup.getChildAt(0), 0, 0);
		assertEquals(1, lv.getCount());
		assertEquals("1.041", row(h, 0, R.id.tvDensity));
		// The removal is unsaved, so back asks instead of finishing; answering no keeps the screen
		// open.
		back(h);
		assertFalse(h.isFinishing());
		App.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		// A plain tap removes the row at once, with no popup.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		assertEquals(0, lv.getCount());
	}

	@Test
	public void selectAllNoneAndClearTheChecked() {
		final HistoryActivity h = history();
		final Button all = (Button) h.findViewById(R.id.bSelectAllNone);
		// Clearing with nothing checked only shows a toast and leaves both rows in place.
		shadowOf(h).clickMenuItem(R.id.menu_clear_history);
		assertEquals("Select some readings first", ShadowToast.getTextOfLatestToast());
		// The same button toggles: it checks every row and relabels itself, then on a second click
		// unchecks them and relabels back.
		all.performClick();
		assertEquals("Select none", all.getText().toString());
		assertTrue(((CheckBox) list(h).getChildAt(1).findViewById(R.id.cbSelected)).isChecked());
		all.performClick();
		assertEquals("Select all", all.getText().toString());
		assertFalse(((CheckBox) list(h).getChildAt(1).findViewById(R.id.cbSelected)).isChecked());
		((CheckBox) list(h).getChildAt(1).findViewById(R.id.cbSelected)).setChecked(true);
		// Only the checked second row is removed, leaving 1.051.
		shadowOf(h).clickMenuItem(R.id.menu_clear_history);
		assertEquals(1, list(h).getCount());
		assertEquals("1.051", row(h, 0, R.id.tvDensity));
	}

	@Test
	public void saveWritesTheListForTheNextStart() {
		final HistoryActivity h = history();
		// Tapping row 0 removes 1.051, leaving only 1.041 to be saved.
		list(h).performItemClick(null, 0, 0);
		shadowOf(h).clickMenuItem(R.id.menu_save);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		// After a save, back finishes straight away with no question.
		back(h);
		assertTrue(h.isFinishing());
		// A new history screen loads the file written by the save, so only one row comes back.
		final HistoryActivity again = App.open(main, R.id.menu_history, HistoryActivity.class);
		assertEquals(1, list(again).getCount());
		assertEquals("1.041", row(again, 0, R.id.tvDensity));
	}

	@Test
	public void backWithUnsavedChangesAsksFirst() {
		final HistoryActivity h = history();
		list(h).performItemClick(null, 0, 0);
		back(h);
		final AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Changes are not saved. Exit anyway?", shadowOf(ask).getMessage().toString());
		App.click(ask, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(h.isFinishing());
		back(h);
		App.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(h.isFinishing());
	}

	@Test
	public void shareCarriesEveryRow() throws Exception {
		final HistoryActivity h = history();
		final String text = App.shared();
		// The shared text is a header line and a blank line, then one tab-separated line per row
		// ending in the density and SG. A blank line, the app name and its store link close it.
		assertTrue(text, text.startsWith("Date\t\tCorrected density\n\n"));
		assertTrue(text, text.contains("\t\t1.051SG\n"));
		assertTrue(text, text.endsWith("\t\t1.041SG\n\nHydrometer correction " + IOUtils.getGooglePlayAppUrl()));
		list(h).performItemClick(null, 0, 0);
		// Removing a row drops it from the shared text even without a save.
		assertFalse(App.shared(), App.shared().contains("1.051"));
	}

	@Test
	public void moreAppsOpensTheMarketOnceAndExitFinishes() {
		final HistoryActivity h = history();
		shadowOf(h).clickMenuItem(R.id.menu_more_apps);
		assertEquals(IOUtils.getMoreAppsUrl(), shadowOf(h).getNextStartedActivity().getDataString());
		// Exactly one activity is started for more apps.
		assertNull(shadowOf(h).getNextStartedActivity());
		shadowOf(h).clickMenuItem(R.id.menu_exit);
		assertTrue(h.isFinishing());
	}
}
