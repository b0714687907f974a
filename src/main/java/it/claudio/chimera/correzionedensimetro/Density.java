/*
 * Holds one hydrometer reading: a timestamp string, densita, densita_letta, a calibration
 * temperature, a read temperature and a selection flag. toSaveString writes the fields
 * space-separated as time, densita, densita_letta, calibration temperature and read temperature,
 * and fromString reads them back in that same order. getTime(Context, String) turns the timestamp
 * into localized date and time text.
 */
package it.claudio.chimera.correzionedensimetro;

import android.content.Context;

import java.text.DateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class Density {
	private String time;
	private double densita_letta;
	private double densita;
	private double temperatura_calibrazione;
	private double temperatura_letta;
	private boolean selected;
	
	/**
	 * Used only by fromString; fields it cannot fill keep a null time and −1 values.
	 */
	private Density() {
		this(null, -1, -1, -1, -1);
	}
	
	public Density(double dc, double dl, double tc, double tl) {
		this(IOUtils.getFullTime(), dc, dl, tc, tl);
	}
	
	public Density(String dc, String dl, String tc, String tl) {
		// Parses each value as a float before widening to double, so precision beyond float is
		// lost; unparsable text throws NumberFormatException.
		this(IOUtils.getFullTime(), Float.parseFloat(dc), Float.parseFloat(dl), Float.parseFloat(tc), Float.parseFloat(tl));
	}
	
	public Density(String t, double dc, double dl, double tc, double tl) {
		clear();
		time = t;
		densita = dc;
		densita_letta = dl;
		temperatura_letta = tl;
		temperatura_calibrazione = tc;
		setSelected(false);
	}

	public String getDensityString() {
		return Double.toString(densita);
	}
	
	public double getDensity() {
		return densita;
	}
	
	public String getTime() {
		return time;
	}

	public void clear() {
		time = null;
		densita = densita_letta = temperatura_letta = temperatura_calibrazione = -1;
	}

	public String getTime(Context context) {
		return getTime(context, time);
	}
	
	/**
	 * Expects at least twelve leading digits: year (4), month, day, hour and minute (2 each).
	 * Seconds are set to zero.
	 */
	public static String getTime(Context context, String time) {
		String result;
		try {
			int year = Integer.parseInt(time.substring(0, 4));
			int month = Integer.parseInt(time.substring(4, 6));
			int day = Integer.parseInt(time.substring(6, 8));
			int hour = Integer.parseInt(time.substring(8, 10));
			int minute = Integer.parseInt(time.substring(10, 12));
			// GregorianCalendar months start at zero, hence month − 1.
			GregorianCalendar gc = new GregorianCalendar(year, month - 1, day, hour, minute, 0);
			Date date = gc.getTime();
			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
			result = dateFormat.format(date);
			dateFormat = android.text.format.DateFormat.getTimeFormat(context);
			result += " " + dateFormat.format(date);
		} catch (Exception e) {
			result = context.getString(R.string.unknown);
		}
		
		return result;
	}
	
	@Override
	public String toString() {
		return time + " " + densita;
	}
	
	public String toSaveString() {
		return time + " " + densita + " " + densita_letta + " " + temperatura_calibrazione + " " + temperatura_letta;
	}

	public static Density fromString(String s) {
		Density d = new Density();
		
		String [] tmp = s.split(" ");
		// The cases fall through, so n fields fill the first n values in save order. A single
		// field fills only the time, and an empty string splits into one empty field.
		switch (tmp.length) {
		case 5:
			d.temperatura_letta = Double.parseDouble(tmp[4]);
		case 4:
			d.temperatura_calibrazione = Double.parseDouble(tmp[3]);
		case 3:
			d.densita_letta = Double.parseDouble(tmp[2]);
		case 2:
			d.densita = Double.parseDouble(tmp[1]);
		case 1:
			d.time = tmp[0];
			break;
		default:
			// Numero di campi non valido: restano i valori di default
		}
		
		return d;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
