/*
 * Binds each Density to a list row showing its formatted value, its time and a checkbox tied to
 * its selected flag. Values are formatted per the unit chosen in the spinner, and getShareContent
 * uses the same spinner to render every row as tab-separated plain text.
 */
package it.claudio.chimera.correzionedensimetro;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

public class HistoryAdapter extends ArrayAdapter<Density> {
	int resource;
	Spinner sGravity;
	Context context;

	public HistoryAdapter(Context context, int resource, List<Density> objects, Spinner sGravity) {
		// Passing tvDensity lets the base class inflate the row and fill that view, which getView
		// then overwrites.
		super(context, resource, R.id.tvDensity, objects);
		this.resource = resource;
		this.sGravity = sGravity;
		this.context = context;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        /* create a new view of my layout and inflate it in the row */
		View view = super.getView(position, convertView, parent);

        /* Extract item at 'position' */
        final Density d = getItem(position);

        /* Find the TextView and CheckBox objects in your layout */
        TextView tvDensity = (TextView) view.findViewById(R.id.tvDensity);
        TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
        CheckBox cbSelected = (CheckBox) view.findViewById(R.id.cbSelected);
        // Cleared before setChecked because a recycled row still holds the previous item's
        // listener, which would otherwise change that other Density's flag.
        cbSelected.setOnCheckedChangeListener(null);
        double sg = d.getDensity();
        String sd = MainActivity.getGravityFormatted(sg, sGravity);
        tvDensity.setText(sd);
        tvTime.setText(d.getTime(getContext()));
        cbSelected.setChecked(d.isSelected());
        cbSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				d.setSelected(isChecked);
			}
		});
        return view;
    }

	public String getShareContent() {
		// The spinner's selected text becomes the unit suffix on each line.
		String gu = sGravity.getSelectedItem().toString();
        // Output is this header, a blank line, then one line per row: time, two tabs, and the
        // formatted value followed directly by the unit.
        String c = context.getString(R.string.date) + "\t\t" + context.getString(R.string.d_corretta) + "\n\n";
		for (int i = 0; i < getCount(); i++) {
            Density d = getItem(i);
            c += d.getTime(getContext());
            c += "\t\t";
            double sg = d.getDensity();
            c += MainActivity.getGravityFormatted(sg, sGravity) + gu + "\n";
		}
		return c;
	}
}
