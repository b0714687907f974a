/*
 * Checks the static rules the screens rely on, without opening any screen. It covers rounding and
 * padding in MainActivity's formatters, unit conversions, and parsing and printing of saved
 * density lines. It also covers stamps shown as readable time and a History file round trip with
 * its error code.
 */
package it.claudio.chimera.correzionedensimetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.GregorianCalendar;

/** The rules that the three screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void acceptEula() {
		App.start();
	}

	private String format(final String text, final int dec) {
		final EditText et = new EditText(context);
		et.setText(text);
		// format rewrites the field's text in place.
		MainActivity.format(et, dec);
		return et.getText().toString();
	}

	@Test
	public void getFormatRoundsHalfUpCutsAndPads() {
		assertEquals("1.046", format("1.0456", 3));
		assertEquals("1.500", format("1.5", 3));
		// A half rounds away from zero, so -2.25 becomes -2.3.
		assertEquals("-2.3", format("-2.25", 1));
		// Blank text becomes empty instead of failing.
		assertEquals("", format(" ", 2));
		final EditText et = new EditText(context);
		et.setText("12.345%");
		MainActivity.formatPercentage(et, 1);
		assertEquals("12.3%", et.getText().toString());
	}

	@Test
	public void unitConversionsGoBothWays() {
		assertEquals(68.0, MainActivity.C2F(20), 1e-9);
		assertEquals(20.0, MainActivity.F2C(68), 1e-9);
		assertEquals(1.0745, MainActivity.Baume2SG(10), 1e-4);
		assertEquals(10.0, MainActivity.SG2Baume(MainActivity.Baume2SG(10)), 1e-9);
		assertEquals(1.048, MainActivity.Plato2SG(MainActivity.SG2Plato(1.048)), 1e-4);
		assertEquals(0.0, MainActivity.SG2Plato(0.99), 0);
		assertEquals(0.2199692, MainActivity.getVolumeCoeff("imp GAL"), 0);
		// An unknown volume name gives a coefficient of 0.0.
		assertEquals(0.0, MainActivity.getVolumeCoeff("pint"), 0);
	}

	@Test
	public void fromStringFillsTheFieldsItIsGiven() {
		assertEquals("202612151030 1.05 1.04 68.0 77.0", Density.fromString("202612151030 1.05 1.04 68.0 77.0").toSaveString());
		// Fields that the line does not supply are printed as -1.0.
		assertEquals("202612151030 1.05 -1.0 -1.0 -1.0", Density.fromString("202612151030 1.05").toSaveString());
		// A line with six tokens fills nothing: the time prints as null and every value as -1.0.
		assertEquals("null -1.0 -1.0 -1.0 -1.0", Density.fromString("a 1 2 3 4 5").toSaveString());
	}

	@Test
	public void getTimeShowsTheSavedDate() {
		final java.util.Date date = new GregorianCalendar(2026, 11, 15, 10, 30).getTime();
		assertEquals(android.text.format.DateFormat.getDateFormat(context).format(date) + " "
				+ android.text.format.DateFormat.getTimeFormat(context).format(date),
				Density.getTime(context, "202612151030"));
		// A stamp too short to read, or null, shows as Unknown.
		assertEquals("Unknown", Density.getTime(context, "2026121"));
		assertEquals("Unknown", Density.getTime(context, null));
	}

	@Test
	public void historyFileRoundTripsAndReportsErrors() {
		final History saved = new History("round_trip");
		saved.add(1.051, 1.05, 68, 77);
		saved.add(1.012, 1.01, 60, 59);
		// save returns 0 on success, and load then returns true.
		assertEquals(0, saved.save());
		final History loaded = new History("round_trip");
		assertTrue(loaded.load());
		assertEquals(2, loaded.getHistory().size());
		for (int i = 0; i < 2; i++) {
			assertEquals(saved.getHistory().get(i).toSaveString(), loaded.getHistory().get(i).toSaveString());
		}
		// A missing folder makes save return the string resource id of its error message.
		assertEquals(R.string.create_error, new History("no/such/folder").save());
	}
}
