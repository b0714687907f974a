/*
 * Exercises the main correction screen: the EULA dialog on first start and the corrected density
 * computed from two temperatures and a read density. It also covers reformatting on focus loss,
 * unit changes that convert values and survive a restart, appending readings to the history file,
 * and the share and menu items. reading sets up the base case: temperatures 20 and 25 with a read
 * density of 1.050, which is corrected to 1.051.
 */
package it.claudio.chimera.correzionedensimetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileReader;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static MainActivity reading() {
		final MainActivity main = App.start();
		App.text(main, R.id.et_original_density, "20");
		App.text(main, R.id.et_final_density, "25");
		App.text(main, R.id.et_real_density, "1.050");
		return main;
	}

	@Test
	public void eulaIsAskedUntilAccepted() {
		// No acceptance has been stored yet, so building the activity shows the license dialog.
		final MainActivity declined = Robolectric.buildActivity(MainActivity.class).setup().get();
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("License agreement", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Hydrometer correction is provided"));
		App.click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(declined.isFinishing());

		final MainActivity backed = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		App.idle();
		assertTrue(backed.isFinishing());

		// Once App.start has accepted, a new main screen shows no dialog: the latest dialog is
		// still the one App.start answered, and the activity keeps running.
		App.start();
		final AlertDialog accepted = ShadowAlertDialog.getLatestAlertDialog();
		final MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertSame(accepted, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(later.isFinishing());
	}

	@Test
	public void correctsTheReadDensityAndBlanksOnMissingInput() throws Exception {
		final MainActivity main = reading();
		// On this screen, the field with id p_alcohol_by_weight holds the corrected density.
		assertEquals("1.051", App.text(main, R.id.p_alcohol_by_weight));
		App.text(main, R.id.et_final_density, "");
		assertEquals("", App.text(main, R.id.p_alcohol_by_weight));
	}

	@Test
	public void losingFocusRoundsEachFieldForItsUnit() {
		final MainActivity main = reading();
		App.select(main, R.id.s_d_corretta, 1);
		// Typing and then moving focus reformats the field just left. Temperatures keep one
		// decimal and SG readings three, so 20.04 becomes 20.0 and 1.0496 becomes 1.050.
		App.text(main, R.id.et_original_density, "20.04").requestFocus();
		App.text(main, R.id.et_real_density, "1.0496").requestFocus();
		App.idle();
		assertEquals("20.0", App.text(main, R.id.et_original_density));
		assertEquals("25.0", App.text(main, R.id.et_final_density));
		assertEquals("1.050", App.text(main, R.id.et_real_density));
		assertEquals("12.7", App.text(main, R.id.p_alcohol_by_weight));
		App.text(main, R.id.et_original_density, "-").requestFocus();
		App.text(main, R.id.et_real_density, "1.050").requestFocus();
		App.idle();
		// A lone minus sign stays as typed and, not being a number, blanks the corrected output.
		assertEquals("-", App.text(main, R.id.et_original_density));
		assertEquals("", App.text(main, R.id.p_alcohol_by_weight));
	}

	@Test
	public void unitChangeConvertsRecomputesAndIsRestored() {
		final MainActivity main = reading();
		App.select(main, R.id.s_density, 1);
		// Position 1 of s_density turns 20 into 68.0, matching C2F(20) in RulesTest.
		assertEquals("68.0", App.text(main, R.id.et_original_density));
		App.select(main, R.id.s_d_letta, 1);
		// Position 1 of s_d_letta shows 1.050 as 12.4.
		assertEquals("12.4", App.text(main, R.id.et_real_density));
		App.select(main, R.id.s_d_corretta, 2);
		assertEquals("7.04", App.text(main, R.id.p_alcohol_by_weight));

		// A fresh activity shows the same typed texts, spinner positions and output 7.04.
		final MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("68.0", App.text(next, R.id.et_original_density));
		assertEquals("25.0", App.text(next, R.id.et_final_density));
		assertEquals("12.4", App.text(next, R.id.et_real_density));
		assertEquals(1, ((Spinner) next.findViewById(R.id.s_density)).getSelectedItemPosition());
		assertEquals(2, ((Spinner) next.findViewById(R.id.s_d_corretta)).getSelectedItemPosition());
		assertEquals("7.04", App.text(next, R.id.p_alcohol_by_weight));
	}

	@Test
	public void unitChangeOnAnEmptyFieldIsKeptAndTypedTextIsSavedOnPause() {
		App.start();
		// Built after App.start, so the EULA is already accepted and no dialog gets in the way.
		final ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity main = c.get();
		// The unit changes while the field is empty, so nothing is converted and 68 is then typed
		// in the new unit; switching back gives 20.0.
		App.select(main, R.id.s_density, 1);
		App.text(main, R.id.et_original_density, "68");
		App.select(main, R.id.s_density, 0);
		assertEquals("20.0", App.text(main, R.id.et_original_density));
		App.text(main, R.id.et_final_density, "25");
		// The final density was only typed, never reformatted by focus. Pausing stores it, and the
		// next start shows it as 25.0.
		c.pause().stop().destroy();
		final MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("25.0", App.text(next, R.id.et_final_density));
	}

	@Test
	public void saveAppendsToTheHistoryFile() throws Exception {
		final MainActivity main = reading();
		shadowOf(main).clickMenuItem(R.id.menu_save);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		try (BufferedReader r = new BufferedReader(new FileReader(IOUtils.getAppFilesDir() + History.HISTORY_FILE_NAME))) {
			// The first line is skipped unchecked; the second line is this save.
			r.readLine();
			// The saved line ends with the corrected and read densities, then both temperatures as
			// 68.0 and 77.0, the C2F values of 20 and 25.
			assertTrue(r.readLine().endsWith(" 1.051 1.05 68.0 77.0"));
			assertNull(r.readLine());
		}

		App.text(main, R.id.et_real_density, "");
		shadowOf(main).clickMenuItem(R.id.menu_save);
		assertEquals("Missing data: nothing to save", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareCarriesTheReadingOnlyWithAResult() throws Exception {
		final MainActivity main = reading();
		// Share is enabled only while a corrected density is shown.
		assertTrue(App.menuItem(main, R.id.menu_share).isEnabled());
		assertEquals("Calibration temperature: 20.0 °C\nReading temperature: 25.0 °C\n"
				+ "Read density: 1.050 SG\nCorrected density: 1.051 SG\n\nHydrometer correction "
				+ IOUtils.getGooglePlayAppUrl(), App.shared());
		App.text(main, R.id.et_real_density, "");
		assertFalse(App.menuItem(main, R.id.menu_share).isEnabled());
		App.text(main, R.id.et_real_density, "1.050");
		// An unparsable temperature disables share and makes save refuse, just as a missing
		// reading does.
		App.text(main, R.id.et_original_density, "-");
		assertFalse(App.menuItem(main, R.id.menu_share).isEnabled());
		shadowOf(main).clickMenuItem(R.id.menu_save);
		assertEquals("Missing data: nothing to save", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuOpensTheOtherScreensAndExits() {
		final MainActivity main = App.start();
		App.open(main, R.id.menu_alcohol, AlcoholActivity.class);
		App.open(main, R.id.menu_history, HistoryActivity.class);
		shadowOf(main).clickMenuItem(R.id.menu_more_apps);
		final Intent market = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(IOUtils.getMoreAppsUrl(), market.getDataString());
		shadowOf(main).clickMenuItem(R.id.menu_exit);
		assertTrue(main.isFinishing());
	}
}
