/*
 * Takes an original and a final gravity, each typed into a field with a unit spinner, and derives
 * real gravity, apparent and real attenuation, alcohol by weight and by volume, freezing point
 * and, when a volume is given, total calories. Every edit, focus loss or unit change goes through
 * updateValues, which runs calc, then reformat, then rebuilds the share intent so the shared text
 * matches the fields. Spinners and their fields are paired by index in spinners and editTexts, and
 * spinnersValues keeps each spinner's previous position so that a unit change can convert the
 * value already entered. At creation the first and last saved history readings prefill the two
 * input gravities.
 */
package it.claudio.chimera.correzionedensimetro;

import android.content.Intent;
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

import java.util.Vector;

/**
 * Registers itself as the listener for spinner selections, text edits and focus changes of its own
 * fields.
 */
public class AlcoholActivity extends ActionBarActivity implements AdapterView.OnItemSelectedListener, TextWatcher, View.OnFocusChangeListener {
	/**
	 * Stays null until onCreateOptionsMenu runs, and setShareIntent does nothing while it is null.
	 */
	private ShareActionProvider mShareActionProvider;
	/**
	 * Kept so setShareIntent can disable sharing while there is nothing to share.
	 */
	private MenuItem shareItem;

	private Spinner sOriginalDensity;
	private Spinner sFinalDensity;
	private Spinner sRealDensity;
	private EditText etOriginalDensity;
	private EditText etFinalDensity;
	private EditText etRealDensity;

	private EditText etApparentAttenuation;
	private EditText etRealAttenuation;
	private EditText etAlcoholByWeight;
	private EditText etAlcoholByVolume;
	
	private EditText etCalorieContentFor;
	private Spinner sCalorieContentFor;
	private EditText etTotalCalories;
	
	private EditText etFreezingPoint;
	private Spinner sFreezingPoint;
	
	// mantengo i valori dei spinner in un vettore per capire, quando uno di questi cambia,
	// qual era il precedente in modo da convertire i valori di conseguenza
	// 0 -> Densita' Originale
	// 1 -> Densita' Finale
	// 2 -> Densita' Reale
	// 3 -> Punto di Congelamento
	// 4 -> Volume per Contenuto Calorico
	private final int [] spinnersValues = new int [5];
	/**
	 * Uses the same index order as spinnersValues; editTexts[i] is the field whose text is
	 * converted when spinners[i] changes unit.
	 */
	private final Spinner [] spinners = new Spinner [5];
	private final EditText [] editTexts = new EditText [5];
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alcohol);
        
        fillGUI();
        
        History history = new History();
        // If loading fails, the inputs stay empty and no calculation is run.
        if (history.load()) {
	        Vector<Density> densities = history.getHistory();
	        switch (densities.size()) {
	        // Case 2 sets the final gravity from the last reading and falls through to case 1 for
	        // the original gravity. With one reading only the original is set, and default sets
	        // both explicitly.
	        case 2:
	        	MainActivity.setGravity(etFinalDensity, sFinalDensity, densities.get(densities.size() - 1).getDensity());
	        case 1:
	        	MainActivity.setGravity(etOriginalDensity, sOriginalDensity, densities.get(0).getDensity());
	        	break;
	        case 0:
	        	break;
	        default:
	        	MainActivity.setGravity(etFinalDensity, sFinalDensity, densities.get(densities.size() - 1).getDensity());
	        	MainActivity.setGravity(etOriginalDensity, sOriginalDensity, densities.get(0).getDensity());
		        break;
	        }
	        
	        updateValues(true);
        }
    }
    
	@Override
	protected void onStart() {
		super.onStart();
		// Refreshes sharing on each start; before the menu exists this does nothing.
		setShareIntent();
	}

    private void fillGUI() {
        sOriginalDensity = (Spinner) findViewById(R.id.s_original_density);
        sOriginalDensity.setOnItemSelectedListener(this);

        sFinalDensity = (Spinner) findViewById(R.id.s_final_density);
        sFinalDensity.setOnItemSelectedListener(this);

        sRealDensity = (Spinner) findViewById(R.id.s_real_density);
        sRealDensity.setOnItemSelectedListener(this);

        etOriginalDensity = (EditText) findViewById(R.id.et_original_density);
        etOriginalDensity.addTextChangedListener(this);
        etOriginalDensity.setOnFocusChangeListener(this);

        etFinalDensity = (EditText) findViewById(R.id.et_final_density);
        etFinalDensity.addTextChangedListener(this);
        etFinalDensity.setOnFocusChangeListener(this);

        // Gets no listeners because calc writes it, but its spinner still converts its value
        // through onItemSelected.
        etRealDensity = (EditText) findViewById(R.id.et_real_density);

        etApparentAttenuation = (EditText) findViewById(R.id.et_apparent_attenuation_p);
        etRealAttenuation = (EditText) findViewById(R.id.et_real_attenuation_p);
        etAlcoholByWeight = (EditText) findViewById(R.id.et_alcohol_by_weight_p);
        etAlcoholByVolume = (EditText) findViewById(R.id.et_alcohol_by_volume_p);
        
        etCalorieContentFor = (EditText) findViewById(R.id.et_calorie_content_for);
        etCalorieContentFor.addTextChangedListener(this);
        etCalorieContentFor.setOnFocusChangeListener(this);
        sCalorieContentFor = (Spinner) findViewById(R.id.s_calorie_content_for);
        sCalorieContentFor.setOnItemSelectedListener(this);
        etTotalCalories = (EditText) findViewById(R.id.et_total_calories);
        
        etFreezingPoint = (EditText) findViewById(R.id.et_freezing_point);
        sFreezingPoint = (Spinner) findViewById(R.id.s_freezing_point);
        sFreezingPoint.setOnItemSelectedListener(this);
        
        // 0 -> Densita' Originale
        // 1 -> Densita' Finale
        // 2 -> Densita' Reale
        // 3 -> Punto di Congelamento
        // 4 -> Volume per Contenuto Calorico
        spinners[0] = sOriginalDensity;
        spinners[1] = sFinalDensity;
        spinners[2] = sRealDensity;
        spinners[3] = sFreezingPoint;
        spinners[4] = sCalorieContentFor;
        
        // Seeds the previous positions from the current selections. The first selection callback
        // then finds lastPos equal to pos and converts nothing.
        for (int i = 0; i < spinnersValues.length; i++) {
        	spinnersValues[i] = spinners[i].getSelectedItemPosition();
        }
        
        editTexts[0] = etOriginalDensity;
        editTexts[1] = etFinalDensity;
        editTexts[2] = etRealDensity;
        editTexts[3] = etFreezingPoint;
        editTexts[4] = etCalorieContentFor;
    }

    private void clear() {
    	etRealDensity.setText("");
    	etApparentAttenuation.setText("");
    	etRealAttenuation.setText("");
    	etAlcoholByWeight.setText("");
    	etAlcoholByVolume.setText("");
    	etFreezingPoint.setText("");
    	etTotalCalories.setText("");
    }
        
    private void calc() {
    	// Both gravities are required; the calorie volume is optional and is checked later.
    	if (MainActivity.isEmpty(etOriginalDensity) || MainActivity.isEmpty(etFinalDensity)) {
    		clear();
    	} else {
    		try {
    			final double og = MainActivity.getGravityInSG(etOriginalDensity, sOriginalDensity);
    			MainActivity.isSGOk(og);
    			// The bounds apply to the value after conversion to SG, whatever unit the spinner
    			// shows.
    			if (og < 0.98 || og > 1.18) {
    				showErrorForSG(R.string.original_density, sOriginalDensity);
    			} else {
	    			final double fg = MainActivity.getGravityInSG(etFinalDensity, sFinalDensity);
	    			if (fg < 0.98 || fg > 1.18) {
	    				showErrorForSG(R.string.final_density, sFinalDensity);
	    			} else if (og < fg) {
	    				Toast.makeText(this, R.string.final_lower_original_error, Toast.LENGTH_SHORT).show();
	    			} else {
			        	final double oe = MainActivity.SG2Plato(og);
			        	final double ae = MainActivity.SG2Plato(fg);
			        	// Worked example, assuming the conversions give oe = 12 and ae = 2.5 with
			        	// fg = 1.010: q = 0.22 + 0.012 = 0.232.
			        	final double q = 0.22 + 0.001 * oe;
			        	// Real Extract (RE) = ((q x oe) + ae) / (1.0 + q)
				        final double re = ((q * oe) + ae) / (1 + q);
				        double rsg = MainActivity.Plato2SG(re);
				        MainActivity.setGravity(etRealDensity, sRealDensity, rsg);
				        
				        // Apparent Attenuation (AA) %: (((oe - ae) / oe) x 100)
				        final double aa = ((oe - ae) / oe) * 100;
				        etApparentAttenuation.setText(Double.toString(aa));
				        
				        // Real Attenuation (RA) %: (((oe - re) / oe) x 100)
				        final double ra =  ((oe - re) / oe) * 100;
				        etRealAttenuation.setText(Double.toString(ra));
				        
				        // Alcohol by Weight (AbW): (oe - re) / (2.0665 - (0.010665 x oe))
				        final double aw = (oe - re) / (2.0665 - 0.010665 * oe);
				        etAlcoholByWeight.setText(Double.toString(aw));
				        
				        // Alcohol by Volume (AbV) = AbW x fg / 0.794
				        final double av = aw * fg / 0.794;
				        etAlcoholByVolume.setText(Double.toString(av));
				        
				        // Freezing Point (FP): -(0.42 x AbW + 0.04 x oe + 0.2) x 1.8 + 32 (result in F. So, to convert to C: ((F - 32) x 5) / 9)  
				        final double fp = -(0.42 * aw + 0.04 * oe + 0.2) * 1.8 + 32;
				        MainActivity.setTemperature(etFreezingPoint, sFreezingPoint, fp);
				        
				        // Total Calories: 3.55 x fg x (4.08 x RE + 7.1 x AbW) x VV / 12
				        if (MainActivity.isEmpty(etCalorieContentFor)) {
				        	etTotalCalories.setText("");
				        } else {
					        final double v = MainActivity.getVolumeInOZ(etCalorieContentFor, sCalorieContentFor);
					        // With the example and 12 oz: 3.55 × 1.010 × (17.50 + 28.24) × 12 / 12
					        // ≈ 164. This total is formatted right here because reformat does not
					        // touch it.
					        final double cc = 3.55 * fg * (4.08 * re + 7.1 * aw) * v / 12;
					        etTotalCalories.setText(Double.toString(cc));
					        MainActivity.format(etTotalCalories, 1);
				        }
	    			}
    			}
    		} catch (Exception e) {
    			clear();
    		}
    		
    	}
    }

	/**
	 * Reports an out-of-range gravity using the bounds of the unit selected on the given spinner:
	 * SG shows 0.98–1.18 and Plato shows −5–40.
	 */
	private void showErrorForSG(int id, Spinner spinner) {
    	double l = 0.0;
    	double h = 0.0;
    	switch (spinner.getSelectedItemPosition()) {
    	case MainActivity.POS_DENS_SG:
    		l = 0.98;
    		h = 1.18;
    		break;
    	case MainActivity.POS_DENS_P:
    		l = -5.0;
    		h = 40.0;
    		break;
    	}
    	
    	// l stays 0.0 for any other spinner position, which selects the generic wrong-value
    	// message instead of a range.
    	if (l != 0.0) {
    		Toast.makeText(this, getString(R.string.x_between_y_z, getString(id), Double.toString(l), Double.toString(h)), Toast.LENGTH_SHORT).show();
    	} else {
    		Toast.makeText(this, getString(R.string.wrong_value_for_x, getString(id)), Toast.LENGTH_SHORT).show();
    	}
	}

	/**
	 * full also reformats the two input gravities. The outputs are always reformatted because calc
	 * writes them as raw Double.toString text.
	 */
	private void reformat(boolean full) {
    	if (full) {
	    	MainActivity.formatGravity(etOriginalDensity, sOriginalDensity);
	    	MainActivity.formatGravity(etFinalDensity, sFinalDensity);
    	}
		MainActivity.formatGravity(etRealDensity, sRealDensity);
		MainActivity.formatPercentage(etApparentAttenuation, 1);
		MainActivity.formatPercentage(etRealAttenuation, 1);
		MainActivity.formatPercentage(etAlcoholByWeight, 1);
		MainActivity.formatPercentage(etAlcoholByVolume, 1);
		MainActivity.formatTemperature(etFreezingPoint, sFreezingPoint);
	}

	/**
	 * Order matters: reformat works on what calc just wrote, and the share intent is built last so
	 * it carries the formatted text.
	 */
	private void updateValues(boolean full) {
		calc();
		reformat(full);
		setShareIntent();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.alcohol, menu);
		
		// Set up the menu item for sharing.
		shareItem = menu.findItem(R.id.menu_share);
		mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
		setShareIntent();		
		return true;
	}

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        try {
	        final int p = MainActivity.getPos((Spinner) parent, spinners);
	
	        // spinnersValues is updated before parsing. If the field is empty or unparsable, the
	        // new unit is still kept and only the outputs are cleared; an empty volume, which is
	        // optional, converts nothing and keeps them.
	        final int lastPos = spinnersValues[p];
	        spinnersValues [p] = pos;
	
	        if (lastPos != pos) {
	        	// Indices 0–2 are the three gravities.
	        	if (p < 3) { // Densita'
			        final String value = editTexts[p].getText().toString();
			        double d = Double.parseDouble(value);
			        // The old value is first brought to SG. Positions other than Plato and Baumé
			        // are taken as SG already, so they are not converted.
			        switch (lastPos) {
			        case MainActivity.POS_DENS_P:
			        	d = MainActivity.Plato2SG(d);
			        	break;
			        case MainActivity.POS_DENS_BE:
			        	d = MainActivity.Baume2SG(d);
			        	break;
			        }
			        
			        // Then SG goes to the new unit; selecting SG leaves the value unchanged.
			        switch (pos) {
			        case MainActivity.POS_DENS_P:
			        	d = MainActivity.SG2Plato(d);
			        	break;
			        case MainActivity.POS_DENS_BE:
			        	d = MainActivity.SG2Baume(d);
			        	break;
			        }
			        editTexts[p].setText(Double.toString(d));
	        	} else if (p == 3) { // Temperatura
	        		final String value = editTexts[p].getText().toString();
			        double t = Double.parseDouble(value);
			        
			        // Only two temperature units are handled: any position other than Celsius is
			        // treated as Fahrenheit, and the value is converted the other way.
			        if (pos == MainActivity.POS_TEMP_C) {
			        	t = MainActivity.F2C(t);
			        } else {
			        	t = MainActivity.C2F(t);
			        }
			        editTexts[p].setText(Double.toString(t));
	        	} else if (p == 4 && !MainActivity.isEmpty(editTexts[p])) { // Volume
	        		final String value = editTexts[p].getText().toString();
			        double v = Double.parseDouble(value);
			        final String [] volumes = getResources().getStringArray(R.array.volume_array);
			        final String oldVolume = volumes[lastPos];
			        final String newVolume = volumes[pos];
			        final double oldVolumeCoeff = MainActivity.getVolumeCoeff(oldVolume);
			        final double newVolumeCoeff = MainActivity.getVolumeCoeff(newVolume);
			        // The value is divided by the old coefficient and multiplied by the new one.
			        // Coefficients of 1 and 2, for example, turn 10 into 20.
			        v = v / oldVolumeCoeff * newVolumeCoeff;
			        editTexts[p].setText(Double.toString(v));
	        	}
		        
		        // A full update, so the converted input gravities are reformatted too.
		        updateValues(true);
	        }
        } catch (Exception e) {
        	clear();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_history:
            Intent myIntent = new Intent(this, HistoryActivity.class);
            startActivity(myIntent);
			break;
		case R.id.menu_more_apps:
	        // FLAG_ACTIVITY_NO_HISTORY keeps the opened page out of the back stack once the user
	        // leaves it.
	        Intent myIntentMoreApps = new Intent(Intent.ACTION_VIEW, Uri.parse(IOUtils.getMoreAppsUrl()));
	        myIntentMoreApps.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	        startActivity(myIntentMoreApps);
			break;
		case R.id.menu_exit:
			finish();
			break;
		}
		
		// Every item, including exit, is still passed to the superclass.
		return super.onOptionsItemSelected(item);
	}
  
    @Override
    public void afterTextChanged(Editable s) {
    	// Runs on every keystroke in a listened field, but without full reformatting, so input
    	// gravities are reformatted only on focus loss or a unit change.
    	updateValues(false);
    }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	/**
	 * Shares plain text built from the current fields and disables the menu item whenever
	 * getShareContent returns null.
	 */
	private void setShareIntent() {
		if (mShareActionProvider != null) {
			/* Share */
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			final String sc = getShareContent();
			intent.putExtra(Intent.EXTRA_TEXT, sc);
			mShareActionProvider.setShareIntent(intent);
			shareItem.setEnabled(sc != null);
		}
	}
	
	/**
	 * Returns null while real density is empty, meaning no valid calculation has filled the
	 * outputs. Otherwise it fills one of two templates with the labels, values and unit names.
	 */
	private String getShareContent() {
		String s = null;
		final String srealDensity = etRealDensity.getText().toString();

		if (srealDensity.length() > 0) {
			final String sTotalCalories = etTotalCalories.getText().toString();
			// The template without calories is chosen when no total was computed, which happens
			// when the volume field is empty.
			if (sTotalCalories.length() == 0) {
				s = getString(R.string.alcohol_share, // main
						getString(R.string.original_density), // (Original Density) OD
						etOriginalDensity.getText().toString(), // value for OD
						sOriginalDensity.getSelectedItem().toString(),
						getString(R.string.final_density), // (Final Density) FD
						etFinalDensity.getText().toString(), // value for FD
						sFinalDensity.getSelectedItem().toString(),
						getString(R.string.real_density), // (Real Density) RD
						srealDensity, // value for RD
						sRealDensity.getSelectedItem().toString(),
						getString(R.string.apparent_attenuation), // (Apparent Attenuation) AA
						etApparentAttenuation.getText().toString(), // value for AA
						getString(R.string.real_attenuation), // (Real Attenuation) RA
						etRealAttenuation.getText().toString(), // value for RA
						getString(R.string.alcohol_by_weight), // (Alcohol by Weight) AbW
						etAlcoholByWeight.getText().toString(), // value for AbW
						getString(R.string.alcohol_by_volume), // (Alcohol by Volume) AbV
						etAlcoholByVolume.getText().toString(), // value for AbV
						getString(R.string.freezing_point), // (Freezing Point) FP
						etFreezingPoint.getText().toString(), // value for FP
						sFreezingPoint.getSelectedItem().toString(),
						getString(R.string.app_name),
						IOUtils.getGooglePlayAppUrl()
						);
			} else {
				s = getString(R.string.alcohol_calories_share, // main
						getString(R.string.original_density), // (Original Density) OD
						etOriginalDensity.getText().toString(), // value for OD
						sOriginalDensity.getSelectedItem().toString(),
						getString(R.string.final_density), // (Final Density) FD
						etFinalDensity.getText().toString(), // value for FD
						sFinalDensity.getSelectedItem().toString(),
						getString(R.string.real_density), // (Real Density) RD
						srealDensity, // value for RD
						sRealDensity.getSelectedItem().toString(),
						getString(R.string.apparent_attenuation), // (Apparent Attenuation) AA
						etApparentAttenuation.getText().toString(), // value for AA
						getString(R.string.real_attenuation), // (Real Attenuation) RA
						etRealAttenuation.getText().toString(), // value for RA
						getString(R.string.alcohol_by_weight), // (Alcohol by Weight) AbW
						etAlcoholByWeight.getText().toString(), // value for AbW
						getString(R.string.alcohol_by_volume), // (Alcohol by Volume) AbV
						etAlcoholByVolume.getText().toString(), // value for AbV
						getString(R.string.freezing_point), // (Freezing Point) FP
						etFreezingPoint.getText().toString(), // value for FP
						sFreezingPoint.getSelectedItem().toString(),
						getString(R.string.calorie_content_for),
						etCalorieContentFor.getText().toString(),
						sCalorieContentFor.getSelectedItem().toString(),
						etTotalCalories.getText().toString(),
						getString(R.string.app_name),
						IOUtils.getGooglePlayAppUrl()
						);
			}
		}
		
		return s;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Leaving a field triggers the full update, including the input gravities.
		if (hasFocus == false) {
			updateValues(true);
		}
	}

}
