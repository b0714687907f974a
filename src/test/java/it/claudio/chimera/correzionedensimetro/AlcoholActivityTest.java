/*
 * Exercises the alcohol screen under Robolectric. It always reaches that screen through the main
 * screen's menu by way of App, so the intent the menu builds is the one used. Tests type densities
 * or pick spinner positions, let App run the main looper, then compare output fields, toasts and
 * shared text with fixed strings.
 */
package it.claudio.chimera.correzionedensimetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlcoholActivityTest {

	/**
	 * Every output asserted after a call to beer derives from this pair, 1.048 down to 1.012.
	 */
	private static AlcoholActivity beer() {
		final AlcoholActivity a = App.open(App.start(), R.id.menu_alcohol, AlcoholActivity.class);
		App.text(a, R.id.et_original_density, "1.048");
		App.text(a, R.id.et_final_density, "1.012");
		return a;
	}

	@Test
	public void computesAlcoholAndCalories() {
		final AlcoholActivity a = beer();
		assertEquals("1.019", App.text(a, R.id.et_real_density));
		assertEquals("74.2%", App.text(a, R.id.et_apparent_attenuation_p));
		assertEquals("60.3%", App.text(a, R.id.et_real_attenuation_p));
		assertEquals("3.7%", App.text(a, R.id.et_alcohol_by_weight_p));
		assertEquals("4.7%", App.text(a, R.id.et_alcohol_by_volume_p));
		assertEquals("-2.2", App.text(a, R.id.et_freezing_point));
		assertEquals("", App.text(a, R.id.et_total_calories));
		// Position 1 counts a thousandth of position 0. The share test gets 461.0 for 1 l, and
		// 461.0 × 0.33 = 152.13, which shows as 152.1 for 330 here.
		App.select(a, R.id.s_calorie_content_for, 1);
		App.text(a, R.id.et_calorie_content_for, "330");
		assertEquals("152.1", App.text(a, R.id.et_total_calories));
	}

	@Test
	public void savedReadingsPrefillTheDensities() {
		final MainActivity main = App.start();
		// Equal temperatures leave each saved corrected density equal to the typed reading, so the
		// expected prefill can be read straight off the array.
		App.text(main, R.id.et_original_density, "20");
		App.text(main, R.id.et_final_density, "20");
		for (final String reading : new String[] { "1.050", "1.030", "1.010" }) {
			App.text(main, R.id.et_real_density, reading);
			shadowOf(main).clickMenuItem(R.id.menu_save);
		}
		final AlcoholActivity a = App.open(main, R.id.menu_alcohol, AlcoholActivity.class);
		// The first of the three saves fills the original density and the last fills the final
		// one; the middle save is not used.
		assertEquals("1.050", App.text(a, R.id.et_original_density));
		assertEquals("1.010", App.text(a, R.id.et_final_density));
		assertEquals("5.2%", App.text(a, R.id.et_alcohol_by_volume_p));
	}

	@Test
	public void wrongDensitiesAreReportedOrClearTheOutputs() {
		final AlcoholActivity a = beer();
		App.text(a, R.id.et_final_density, "1.060");
		assertEquals("The final density must not be above the original density", ShadowToast.getTextOfLatestToast());
		App.text(a, R.id.et_original_density, "1.5");
		assertEquals("Original density must be between 0.98 and 1.18", ShadowToast.getTextOfLatestToast());
		// The field is emptied first so the unit change has nothing to convert before 50 is typed.
		App.text(a, R.id.et_original_density, "");
		App.select(a, R.id.s_original_density, 1);
		App.text(a, R.id.et_original_density, "50");
		assertEquals("Original density must be between -5.0 and 40.0", ShadowToast.getTextOfLatestToast());
		App.select(a, R.id.s_original_density, 2);
		App.text(a, R.id.et_original_density, "90");
		assertEquals("Wrong value for Original density", ShadowToast.getTextOfLatestToast());

		// Clearing an input blanks the computed outputs instead of leaving stale ones.
		App.text(a, R.id.et_original_density, "");
		assertEquals("", App.text(a, R.id.et_real_density));
		assertEquals("", App.text(a, R.id.et_alcohol_by_volume_p));
	}

	@Test
	public void unitChangesConvertTheShownValues() {
		final AlcoholActivity a = beer();
		App.select(a, R.id.s_original_density, 1);
		assertEquals("11.9", App.text(a, R.id.et_original_density));
		App.select(a, R.id.s_final_density, 2);
		assertEquals("1.71", App.text(a, R.id.et_final_density));
		// This matches C2F: -2.2 × 1.8 + 32 = 28.04, shown with one decimal.
		App.select(a, R.id.s_freezing_point, 1);
		assertEquals("28.0", App.text(a, R.id.et_freezing_point));
		App.select(a, R.id.s_calorie_content_for, 1);
		assertEquals("4.7%", App.text(a, R.id.et_alcohol_by_volume_p));
		App.text(a, R.id.et_calorie_content_for, "1000");
		App.select(a, R.id.s_calorie_content_for, 0);
		assertEquals("1.0", App.text(a, R.id.et_calorie_content_for));
	}

	@Test
	public void losingFocusReformatsTheInputs() {
		final AlcoholActivity a = App.open(App.start(), R.id.menu_alcohol, AlcoholActivity.class);
		// Focus leaving the original field reformats it to three decimals, so 1.0484 becomes
		// 1.048.
		final EditText original = App.text(a, R.id.et_original_density, "1.0484");
		original.requestFocus();
		App.text(a, R.id.et_final_density, "1.012").requestFocus();
		App.idle();
		assertEquals("1.048", App.text(a, R.id.et_original_density));
		assertEquals("1.012", App.text(a, R.id.et_final_density));
		// A lone minus sign cannot be parsed, so it survives losing focus exactly as typed.
		App.text(a, R.id.et_original_density, "-").requestFocus();
		a.findViewById(R.id.et_final_density).requestFocus();
		App.idle();
		assertEquals("-", App.text(a, R.id.et_original_density));
	}

	@Test
	public void shareCarriesCaloriesWhenShown() throws Exception {
		final AlcoholActivity a = beer();
		// App.shared is called again as the assertion message, so a failure prints the actual
		// shared text.
		assertTrue(App.shared(), App.shared().startsWith("Original density: 1.048 SG\nFinal density: 1.012 SG\n"
				+ "Real density: 1.019 SG\nApparent attenuation: 74.2%\n"));
		assertTrue(App.shared(), App.shared().contains("Freezing point: -2.2 °C\n\nHydrometer correction "));
		App.text(a, R.id.et_calorie_content_for, "1");
		// Only once a quantity is entered does a calories line appear before the blank line.
		assertTrue(App.shared(), App.shared().contains("Freezing point: -2.2 °C\nCalories for 1 l: 461.0 kcal\n\n"));
	}

	@Test
	public void menuOpensHistoryAndMoreAppsAndExits() {
		final AlcoholActivity a = App.open(App.start(), R.id.menu_alcohol, AlcoholActivity.class);
		App.open(a, R.id.menu_history, HistoryActivity.class);
		shadowOf(a).clickMenuItem(R.id.menu_more_apps);
		assertEquals(IOUtils.getMoreAppsUrl(), shadowOf(a).getNextStartedActivity().getDataString());
		shadowOf(a).clickMenuItem(R.id.menu_exit);
		assertTrue(a.isFinishing());
	}
}
