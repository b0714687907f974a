/*
 * Corrects a hydrometer density reading for the gap between the reading temperature and the
 * calibration temperature. Four text fields, each paired with a unit spinner, are addressed by the
 * same index constants. Edits to the first three fields run calc. calc converts the inputs to °F
 * and specific gravity, scales the reading by the ratio of SG60 at the two temperatures, and
 * writes the result into the fourth field in that field's unit. Field text and spinner positions
 * are persisted in SharedPreferences after fillGUI binds the views. The share intent and the
 * History save are rebuilt from the same fields. The public static helpers parse, convert and
 * format any EditText/Spinner pair.
 */
package it.claudio.chimera.correzionedensimetro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

public class MainActivity extends ActionBarActivity implements
		AdapterView.OnItemSelectedListener, Eula.EulaAcceptedListener, TextWatcher,
		View.OnFocusChangeListener {
	/**
	 * Spinner positions: temperature position 0 is Celsius, and any other position is treated as
	 * Fahrenheit. The density positions follow below: 0 is SG, 1 is Plato and 2 is Baumé.
	 */
	public static final int POS_TEMP_C = 0;
	public static final int POS_DENS_SG = 0;
	public static final int POS_DENS_P = 1;
	public static final int POS_DENS_BE = 2;

	/**
	 * Indices into editTexts, spinners, textValues, spinnersValues and the three ID arrays, which
	 * all share this order from 0 to 3.
	 */
	private static final int DENSITA_CORRETTA = 3;
	private static final int DENSITA_LETTA = 2;
	private static final int TEMPERATURA_LETTA = 1;
	private static final int TEMPERATURA_CALIBRAZIONE = 0;

	private static final String PREFERENCES_NAME = MainActivity.class
			.getPackage().getName();
	/**
	 * Indexed by density spinner position (SG, Plato, Baumé), giving the number of decimals for
	 * each unit.
	 */
	public static final int dec4dens[] = { 3, 1, 2 };
	/**
	 * Indexed by temperature spinner position: one decimal for both Celsius and Fahrenheit.
	 */
	private static final int dec4temp[] = { 1, 1 };

	/**
	 * The fourth entry is the corrected-density field, index DENSITA_CORRETTA, despite its ID
	 * name.
	 */
	private static final int editTextsID[] = { R.id.et_original_density, R.id.et_final_density, R.id.et_real_density, R.id.p_alcohol_by_weight };
	private static final int spinnersID[] = { R.id.s_density, R.id.s_t_letta, R.id.s_d_letta, R.id.s_d_corretta };
	/**
	 * String resources whose text is the preference key for each field; the spinner key adds an "s
	 * " prefix.
	 */
	private static final int names[] = { R.string.t_calibrazione, R.string.t_letta, R.string.d_letta, R.string.d_corretta };

	private ShareActionProvider mShareActionProvider;
	private MenuItem shareItem;
	/**
	 * Last known unit per spinner; onItemSelected compares against it to tell a real unit change
	 * from a repeated selection.
	 */
	private final int spinnersValues[] = new int[4];
	private final String textValues[] = new String[4];
	private final EditText editTexts[] = new EditText[4];
	private final Spinner spinners[] = new Spinner[4];

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Binds views and restores saved values before the EULA check; eulaAccepted runs fillGUI
		// again once the user accepts.
		fillGUI();

		Eula.showIfNotAccepted(this, this, R.string.eula_title, R.string.eula);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Does nothing until onCreateOptionsMenu has set the share provider.
		setShareIntent();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Typed text reaches the preferences here too, not only on a unit change.
		savePreferences();
	}

	private void loadPreferences() {
		final SharedPreferences sp = getSharedPreferences(MainActivity.PREFERENCES_NAME, MODE_PRIVATE);

		for (int i = 0; i < MainActivity.editTextsID.length; i++) {
			// Missing keys default to an empty field and spinner position 0.
			this.textValues[i] = sp.getString(this.getString(MainActivity.names[i]), "");
			this.spinnersValues[i] = sp.getInt("s " + this.getString(MainActivity.names[i]), 0);
			
			// setText fires afterTextChanged on watched fields, so calc runs while values load.
			this.editTexts[i].setText(this.textValues[i]);
			// The cache already holds this position, so the onItemSelected this may trigger sees
			// no change and converts nothing.
			this.spinners[i].setSelection(this.spinnersValues[i]);
		}
	}

	private void savePreferences() {
		final SharedPreferences sp = this.getSharedPreferences(MainActivity.PREFERENCES_NAME, MODE_PRIVATE);

		for (int i = 0; i < MainActivity.editTextsID.length; i++) {
			this.textValues[i] = this.editTexts[i].getText().toString().trim();
			this.spinnersValues[i] = this.spinners[i].getSelectedItemPosition();
			// Each value gets its own editor and synchronous commit.
			sp.edit().putString(this.getString(MainActivity.names[i]), this.textValues[i]).commit();
			sp.edit().putInt("s " + this.getString(MainActivity.names[i]), this.spinnersValues[i]).commit();
		}
	}

	private void fillGUI() {

		for (int i = 0; i < MainActivity.editTextsID.length; i++) {
			this.editTexts[i] = (EditText) this.findViewById(MainActivity.editTextsID[i]);
			this.spinners[i] = (Spinner) this.findViewById(MainActivity.spinnersID[i]);

			// The result field gets no watcher, so calc writing into it cannot re-enter calc, and
			// typing there triggers no recalculation.
			if (R.id.p_alcohol_by_weight != MainActivity.editTextsID[i]) {
				this.editTexts[i].addTextChangedListener(this);
				this.editTexts[i].setOnFocusChangeListener(this);
			}

			this.spinners[i].setOnItemSelectedListener(this);
		}
		loadPreferences();
	}

	/**
	 * Leaves the result empty until all three inputs are filled; text that does not parse, such as
	 * a lone "-", also clears it through the catch.
	 */
	private void calc() {
		try {
			// controllo che i primi 3 edittext siano pieni
			for (int i = 0; i < 3; i++) {
				if (isEmpty(this.editTexts[i])) {
					this.editTexts[DENSITA_CORRETTA].setText("");
					return;
				}
			}

			final double t = this.getTemperatureInF(TEMPERATURA_LETTA);
			final double tc = this.getTemperatureInF(TEMPERATURA_CALIBRAZIONE);
			final double ir = this.getGravityInSG(DENSITA_LETTA);
			// Worked example: a reading of 1.050 at 68°F with calibration at 60°F gives 1.050 ×
			// 1.000846 / 1.000063 ≈ 1.05082, shown as "1.051".
			final double cr = ir * SG60(t) / SG60(tc);

			this.setGravity(cr);

		} catch (final Exception e) {
			this.editTexts[DENSITA_CORRETTA].setText("");
		}
	}

	/**
	 * Each setText here fires afterTextChanged, which calls calc but not reformat, so no loop
	 * forms.
	 */
	private void reformat() {
		format(TEMPERATURA_CALIBRAZIONE, dec4temp);
		format(TEMPERATURA_LETTA, dec4temp);
		format(DENSITA_LETTA, dec4dens);
		format(DENSITA_CORRETTA, dec4dens);
	}

	private void format(final int pos, final int[] len) {
		format(this.editTexts[pos], this.spinners[pos], len);
	}

	public static void formatGravity(final EditText et, final Spinner sp) {
		format(et, sp, dec4dens);
	}
	
	public static void formatTemperature(final EditText et, final Spinner sp) {
		format(et, sp, dec4temp);
	}
	
	public static void format(final EditText et, final Spinner sp, final int[] len) {
		// The decimals come from len at the spinner's current position.
		format(et, len[sp.getSelectedItemPosition() ]);
	}
	
	public static void formatPercentage(final EditText et, final int dec) {
		String t = et.getText().toString().trim();
		// Strips one trailing percent sign before formatting and adds it back only when text
		// remains.
		if (t.endsWith("%")) {
			t = t.substring(0, t.length() - 1);
		}
		t = getFormat(t, dec);
		et.setText(t.length() > 0 ? t + "%" : t);
	}

	
	public static void format(final EditText et, final int dec) {
		String t = et.getText().toString().trim();
		t = getFormat(t, dec);

		et.setText(t);
	}

	/**
	 * Rounds half-up at `dec` decimals by adding half a unit away from zero, then cuts the string.
	 * Example: "1.0456" with dec 3 adds 0.0005, giving "1.0461", then "1.046". Short results are
	 * padded, so "1.5" becomes "1.500". Empty text, and text that is not yet a number, such as a
	 * lone "-" or ".", is returned unchanged.
	 */
	private static String getFormat(String t, final int dec) {
		if (t.length() > 0) {
			double d;
			try {
				d = Double.parseDouble(t);
			} catch (final NumberFormatException e) {
				return t;
			}

			double r = 0.5;

			for (int i = 0; i < dec; i++) {
				r /= 10;
			}
			// Adding half a unit away from zero makes the later truncation round halves away from
			// zero: -1.0456 becomes -1.0461, then "-1.046".
			if (d >= 0) {
				d += r;
			} else {
				d -= r;
			}

			t = Double.toString(d);
			
			int point = t.indexOf(".");

			if (point < 0) {
				t += ".";
				point = t.indexOf(".");
			}
			
			final int l = t.length();

			final int digitsLen = l - point - 1;

			// Cuts extra digits or pads with zeros so exactly dec decimals remain.
			if (digitsLen > dec) {
				t = t.substring(0, point + dec + 1);
			} else {
				for (int i = digitsLen; i < dec; i++) {
					t += "0";
				}
			}
		}
		return t;
	}

	public static boolean isEmpty(final EditText editText) {
		// Whitespace-only text counts as empty.
		final String t = editText.getText().toString().trim();
		
		return t.length() == 0;
	}

	private double getTemperatureInF(final int pos) {
		return getTemperatureInF(this.editTexts[pos], this.spinners[pos]);
	}
		
	private double getTemperatureInF(final EditText editText, final Spinner spinner) {
		final String t = editText.getText().toString();
		double temp;

		// An empty field reads as 0°F rather than raising an error.
		if (t.length() == 0) {
			temp = 0;
		} else {
			temp = Double.parseDouble(t);
			if (spinner.getSelectedItemPosition() == POS_TEMP_C) {
				temp = C2F(temp);
			}
		}
		return temp;
	}
	
	public static String getTemperatureFormatted(final double f,
			final Spinner spinner) {
		final double t = getTemperature(f, spinner);
		return getFormat(Double.toString(t),
				MainActivity.dec4temp[spinner.getSelectedItemPosition()]);
	}

	/**
	 * The inverse of getTemperatureInF: converts a °F value into the spinner's unit, leaving it
	 * unchanged for any position other than Celsius.
	 */
	public static double getTemperature(final double f, final Spinner spinner) {
		double t = f;
		final int pos = spinner.getSelectedItemPosition();

		switch (pos) {
		case MainActivity.POS_TEMP_C:
			t = F2C(f);
			break;
		}
		return t;
	}
	
	private double getGravityInSG(final int pos) {
		return getGravityInSG(this.editTexts[pos], this.spinners[pos]);
	}
	
	public static double getGravityInSG(final EditText editText, final Spinner spinner) {
		final String t = editText.getText().toString().trim();
		double temp;

		if (t.length() == 0) {
			temp = 0;
		} else {
			// An unparsable string throws NumberFormatException, which callers catch; any other
			// spinner position passes the number through as SG.
			temp = Double.parseDouble(t);
			switch (spinner.getSelectedItemPosition()) {
			case POS_DENS_SG:
				break;
			case POS_DENS_P:
				temp = Plato2SG(temp);
				break;
			case POS_DENS_BE:
				temp = Baume2SG(temp);
				break;
			}
		}

		return temp;
	}

	public static boolean isSGOk(final double sg) {
		// Both bounds are inclusive: 0.98 and 1.18 pass.
		return !(sg < 0.98) && !(sg > 1.18);
	}

	/**
	 * Converts an SG value into the spinner's density unit; the Plato conversion clamps at zero.
	 */
	public static double getGravity(final double sg, final Spinner spinner) {
		double t = sg;
		final int pos = spinner.getSelectedItemPosition();

		switch (pos) {
		case POS_DENS_SG:
			break;
		case POS_DENS_P:
			t = SG2Plato(sg);
			break;
		case POS_DENS_BE:
			t = SG2Baume(sg);
			break;
		}

		return t;
	}

	public static String getGravityFormatted(final double sg,
			final Spinner spinner) {
		final double g = getGravity(sg, spinner);
		return getFormat(Double.toString(g),
				MainActivity.dec4dens[spinner.getSelectedItemPosition()]);
	}

	private void setGravity(final double d) {
		setGravity(this.editTexts[DENSITA_CORRETTA], this.spinners[DENSITA_CORRETTA], d);
	}
	
	public static void setGravity(final EditText editText, final Spinner spinner, final double d) {
		editText.setText(getGravityFormatted(d, spinner));
	}
	
	public static void setTemperature(final EditText editText, final Spinner spinner, final double d) {
		editText.setText(getTemperatureFormatted(d, spinner));
	}

	public static double getVolumeInOZ(final EditText editText, final Spinner spinner) {
		double d;
		final String t = editText.getText().toString().trim();

		if (t.length() == 0) {
			d = 0;
		} else {
			final double temp = Double.parseDouble(t);
			// Coefficients are units per litre, so value / coefficient gives litres, and 33.81402
			// ounces per litre converts that; 2 l gives about 67.63 oz.
			d = temp * 33.81402 / getVolumeCoeff(spinner);
		}
		return d;
	}
	
	public static double getVolumeCoeff(final Spinner spinner) {
		// Matches the displayed item text, ignoring case.
		return getVolumeCoeff(spinner.getSelectedItem().toString());
	}

	public static double getVolumeCoeff(final String u) {
		// An unrecognised label leaves the coefficient at 0.
		double d = 0;
		if (u.equalsIgnoreCase("l")) {
			d = 1;
		} else if (u.equalsIgnoreCase("ml")) {
			d = 1000;
		} else if (u.equalsIgnoreCase("hl")) {
			d = 0.01;
		} else if (u.equalsIgnoreCase("cc")) {
			d = 1000;
		} else if (u.equalsIgnoreCase("m3")) {
			d = 0.001;
		} else if (u.equalsIgnoreCase("dr")) {
			d = 270.5122;
		} else if (u.equalsIgnoreCase("tsp")) {
			d = 202.8841;
		} else if (u.equalsIgnoreCase("tbsp")) {
			d = 67.62807;
		} else if (u.equalsIgnoreCase("oz")) {
			d = 33.81402;
		} else if (u.equalsIgnoreCase("cups")) {
			d = 4.226753;
		} else if (u.equalsIgnoreCase("pt")) {
			d = 2.113376;
		} else if (u.equalsIgnoreCase("qt")) {
			d = 1.056688;
		} else if (u.equalsIgnoreCase("gal")) {
			d = 0.264172;
		} else if (u.equalsIgnoreCase("bbl")) {
			d = 0.008521679;
		} else if (u.equalsIgnoreCase("dpt")) {
			d = 1.816166;
		} else if (u.equalsIgnoreCase("dqt")) {
			d = 0.9080829;
		} else if (u.equalsIgnoreCase("peck")) {
			d = 0.1135104;
		} else if (u.equalsIgnoreCase("bush")) {
			d = 0.02837759;
		} else if (u.equalsIgnoreCase("Imp oz")) {
			d = 35.19508;
		} else if (u.equalsIgnoreCase("Imp pt")) {
			d = 1.759754;
		} else if (u.equalsIgnoreCase("Imp qt")) {
			d = 0.879877;
		} else if (u.equalsIgnoreCase("Imp gal")) {
			d = 0.2199692;
		} else if (u.equalsIgnoreCase("Imp bbl")) {
			d = 0.006110257;
		} else if (u.equalsIgnoreCase("in3")) {
			d = 61.02376;
		} else if (u.equalsIgnoreCase("ft3")) {
			d = 0.03531466;
		} else if (u.equalsIgnoreCase("yd3")) {
			d = 0.001307951;
		}
		return d;
	}

	private void updateValue() {
		// Order matters: calc writes the result first, reformat then pads all four fields, and the
		// stored and shared values see the final text.
		calc();
		reformat();
		savePreferences();
		setShareIntent();
	}

	private int getPos(final Spinner spinner) {
		return getPos(spinner, this.spinners);
	}

	public static int getPos(final Spinner spinner, final Spinner[] spinners) {
		int i;
		for (i = 0; i < spinners.length; i++) {
			// Matches by view ID; returns -1 when the spinner is not in the array.
			if (spinners[i].getId() == spinner.getId()) {
				break;
			}
		}
		if (i >= spinners.length) {
			i = -1;
		}

		return i;
	}

	// Gravità specifica a 60°F rispetto l’acqua a 60° e densità dell’aria
	// uguale a 1
	private double SG60(final double t) {
		// Cubic in °F: about 1.00006 at 60°F and 1.00085 at 68°F; only the ratio of two calls is
		// used.
		return 1.00130346 - 0.000134722124 * t + 2.04052596e-6 * t * t - 
				2.32820948e-9 * t * t * t;
	}

	public static double F2C(final double f) {
		return (f - 32) * 5 / 9;
	}

	public static double C2F(final double c) {
		// 20°C gives 9 × 20 / 5 + 32 = 68°F.
		return 9 * c / 5 + 32;
	}

	public static double Baume2SG(final double B) {
		// 10 °Bé gives 144.3 / 134.3 ≈ 1.0745; SG2Baume maps that back to 10.
		return 144.3 / (144.3 - B);
	}

	public static double SG2Baume(final double SG) {
		return 144.3 * (1 - 1 / SG);
	}

	public static double Plato2SG(final double p) {
		// 12 °P gives about 1.0484.
		return 1.00001 + 0.0038661 * p + 1.3488e-5 * p * p + 4.3074e-8 * p * p *
				p;
	}

	public static double SG2Plato(final double sg) {
		// A separate fit, not an exact inverse of Plato2SG; at SG 1.000 it yields -0.002, which
		// the clamp turns into 0.
		double p = -668.962 + 1262.45 * sg - 776.43 * sg * sg + 182.94 * sg *
				sg * sg;
		if (p < 0) {
			p = 0;
		}
		return p;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);

		// Kept so setShareIntent can enable or disable the item.
		this.shareItem = menu.findItem(R.id.menu_share);
		// Fetch reference to the share action provider
		this.mShareActionProvider = (ShareActionProvider) MenuItemCompat
				.getActionProvider(this.shareItem);

		setShareIntent();
		return true;
	}

	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view,
			final int pos, final long id) {
		try {
			// Index of the changed spinner; -1 would make the array access below throw, which the
			// catch turns into a cleared result.
			final int p = getPos((Spinner) parent);
			final int lastPos = this.spinnersValues[p];
			// Kept before parsing, so an empty or partial field still takes the new unit.
			this.spinnersValues[p] = pos;

			if (lastPos != pos) {
				// Temperature spinners have only two positions, so any change is a switch between
				// Celsius and Fahrenheit: 20 becomes "68.0", later rounded by reformat.
				if (p < DENSITA_LETTA) {
					final String value = this.editTexts[p].getText().toString();
					double t = Double.parseDouble(value);
					if (pos == POS_TEMP_C) {
						t = F2C(t);
					} else {
						t = C2F(t);
					}
					this.editTexts[p].setText(Double.toString(t));
				} else if (p == DENSITA_LETTA) {
					final String value = this.editTexts[p].getText().toString();
					double d = Double.parseDouble(value);

					switch (lastPos) {
					case POS_DENS_P:
						d = Plato2SG(d);
						break;
					case POS_DENS_BE:
						d = Baume2SG(d);
						break;
					}
					switch (pos) {
					case POS_DENS_P:
						d = SG2Plato(d);
						break;
					case POS_DENS_BE:
						d = SG2Baume(d);
						break;
					}
					this.editTexts[p].setText(Double.toString(d));
				}
			}
			// The result field's text is not converted; calc recomputes it in the newly selected
			// unit.
			updateValue();
		} catch (final Exception e) {
			// An empty or unparsable field makes parseDouble throw, so updateValue is skipped and
			// only the result is cleared.
			this.editTexts[DENSITA_CORRETTA].setText("");
		}
	}

	@Override
	public void onNothingSelected(final AdapterView<?> parent) {
	}

	@Override
	public void eulaAccepted(final boolean accepted) {
		if (accepted) {
			// Accepting reruns view binding and preference loading; declining closes the activity.
			fillGUI();
		} else {
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_alcohol:
			final Intent alcoholIntent = new Intent(MainActivity.this, AlcoholActivity.class);
			startActivity(alcoholIntent);
			break;
		case R.id.menu_save:
			// Stays as missing_data unless the corrected density is above zero.
			int msgId = R.string.missing_data;
			try {
				final double dc = this.getGravityInSG(DENSITA_CORRETTA);
				final double dl = this.getGravityInSG(DENSITA_LETTA);
				final double tl = this.getTemperatureInF(TEMPERATURA_LETTA);
				final double tc = this.getTemperatureInF(TEMPERATURA_CALIBRAZIONE);

				if (dc > 0) {
					// Values go in as SG and °F, calibration temperature before reading
					// temperature; a zero return means success, and any other value is shown as a
					// message resource.
					msgId = History.append(dc, dl, tc, tl);
					if (msgId == 0) {
						msgId = R.string.saved;
					}
				}
			} catch (final NumberFormatException e) {
				// Text that is not yet a number, such as a lone "-", counts as missing data.
			}

			Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();

			break;
		case R.id.menu_history:
			final Intent historyIntent = new Intent(MainActivity.this, HistoryActivity.class);
			startActivity(historyIntent);
			break;
		case R.id.menu_exit:
			this.finish();
			break;
		case R.id.menu_more_apps:
			final Intent myIntentMoreApps = new Intent(Intent.ACTION_VIEW,
					Uri.parse(IOUtils.getMoreAppsUrl()));
			myIntentMoreApps
					.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(myIntentMoreApps);
			break;
		}

		// Reached for every item, including those handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void afterTextChanged(final Editable s) {
		// Recalculates without reformatting, so text being typed is not rewritten; padding waits
		// for focus loss or a unit change.
		calc();
		setShareIntent();
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start,
			final int count, final int after) {
		// dummy
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start,
			final int before, final int count) {
		// dummy
	}

	private void setShareIntent() {

		// Null until the menu is created, so earlier calls do nothing.
		if (this.mShareActionProvider != null) {// Create the share Intent
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			String sc;
			try {
				sc = getShareContent();
			} catch (final NumberFormatException e) {
				// A field being typed, such as a lone "-", is not yet a reading to share.
				sc = null;
			}
			intent.putExtra(Intent.EXTRA_TEXT, sc);

			// Set the share Intent
			this.mShareActionProvider.setShareIntent(intent);

			// With no shareable text the share item is disabled instead of offering an empty
			// message.
			if (sc == null) {
				this.shareItem.setEnabled(false);
			} else {
				this.shareItem.setEnabled(true);
			}
		}
	}

	private String getShareContent() {
		String ret = null;
		String stc, stl, sdl, sdc;

		// Parse errors propagate as NumberFormatException to setShareIntent.
		final double dc = this.getGravityInSG(DENSITA_CORRETTA);
		final double dl = this.getGravityInSG(DENSITA_LETTA);
		final double tl = this.getTemperatureInF(TEMPERATURA_LETTA);
		final double tc = this.getTemperatureInF(TEMPERATURA_CALIBRAZIONE);
		
		// Values go back from SG and °F to each field's unit, so the shared text shows the
		// displayed units, rounded.
		sdc = getGravityFormatted(dc, this.spinners[DENSITA_CORRETTA]);
		sdl = getGravityFormatted(dl, this.spinners[DENSITA_LETTA]);
		stl = getTemperatureFormatted(tl, this.spinners[TEMPERATURA_LETTA]);
		stc = getTemperatureFormatted(tc, this.spinners[TEMPERATURA_CALIBRAZIONE]);

		// An empty or zero corrected density yields null, which disables sharing.
		if (dc > 0) {
			final String[] densita = getResources().getStringArray(
					R.array.density_array);
			final String[] temperature = getResources().getStringArray(
					R.array.temperature_array);

			ret = getString(R.string.density_share, getString(R.string.t_calibrazione),
					stc, temperature[this.spinners[TEMPERATURA_CALIBRAZIONE].getSelectedItemPosition()],
					getString(R.string.t_letta), stl, temperature[this.spinners[TEMPERATURA_LETTA].getSelectedItemPosition()],
					getString(R.string.d_letta), sdl, densita[this.spinners[DENSITA_LETTA].getSelectedItemPosition()],
					getString(R.string.d_corretta), sdc, densita[this.spinners[DENSITA_CORRETTA].getSelectedItemPosition()],
					getString(R.string.app_name), IOUtils.getGooglePlayAppUrl());
		}
		
		return ret;
	}

	@Override
	public void onFocusChange(final View v, final boolean hasFocus) {
		// Reformatting all four fields on focus loss pads a value only after the user leaves the
		// field.
		if (!hasFocus) {
			reformat();
		}
	}
}
