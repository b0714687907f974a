/*
 * Keeps an in-memory list of Density entries and stores it as a text file in the app's files
 * directory. save writes a fixed header line, then one line per entry from toSaveString. load
 * skips that header and rebuilds the list with Density.fromString, trying the current directory
 * before the old one. append chains load, add and save, and set copies an adapter's rows back in
 * before a save.
 */
package it.claudio.chimera.correzionedensimetro;

import android.util.Log;
import android.widget.ArrayAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class History {

	/**
	 * Appended straight to a directory path, which setPaths always ends with a separator.
	 */
	public static final String HISTORY_FILE_NAME = "density";
	private static final String TAG = History.class.getSimpleName();

	Vector<Density> history = new Vector<Density>();

	public Vector<Density> getHistory() {
		return history;
	}


	String filename;

	public History() {
		this(HISTORY_FILE_NAME);
	}

	public History(String filename) {
		this.filename = filename;
	}

	/**
	 * Returns 0 on success, otherwise a string resource id for the failure, which callers can show
	 * directly.
	 */
	public int save() {
		String s = IOUtils.getAppFilesDir();
		return save(s + filename);
	}

	private int save(String filename) {
		FileOutputStream out = null;
		File f;
		f = new File(filename);
		try {
			try {
				out = new FileOutputStream(f);
				// load discards the first line unread, so every later line must hold exactly one
				// entry.
				out.write("1 Please do not modify\n".getBytes(IOUtils.DEFAULT_FILE_ENCODING));
				for (int i = 0; i < history.size(); i++) {
					out.write((history.get(i).toSaveString() + "\n").getBytes(IOUtils.DEFAULT_FILE_ENCODING));
				}		
			} catch (FileNotFoundException e) {
				Log.e(TAG, "create " + filename + " error", e);
				return R.string.create_error;
			} catch (IOException e) {
				Log.e(TAG, "write " + filename + " error", e);
				return R.string.write_error;
			}
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {}
			}
		}
		return 0;
	}

	public boolean load() {
		String s = IOUtils.getAppFilesDir();
		// If the current directory has no file, the old directory is tried instead.
		File f = new File(s + filename);
		if (f.exists())
			return load(s + filename);
		else
			s = IOUtils.getAppOldFilesDir();
		return load(s + filename);
	}

	private boolean load(String filename) {
		File f = new File(filename);
		if (!f.exists()) {
			Log.e(TAG, "Load error for " + filename + ": file doesn't exist");
			// A missing file is not a load failure: the list keeps its previous contents and true
			// is returned.
			return true;
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Open error for " + filename, e);
			return false;
		}
		BufferedReader br;
		try {
			br = new BufferedReader(new InputStreamReader(fis, IOUtils.DEFAULT_FILE_ENCODING));
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Encoding error for " + filename, e);
			try {
				fis.close();
			} catch (IOException e1) {}
			return false;
		}
		try {
			String line;
			line = br.readLine(); // header line, skipped
			Vector<Density> v = new Vector<Density>();
			while ((line = br.readLine()) != null) {
				v.add(Density.fromString(line));
			}
			// Assigned only after the loop, so a read that throws partway leaves the previous list
			// in place.
			history = v;
		} catch (IOException e) {
			Log.e(TAG, "readFirstLine error", e);
			return true;
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
			}
		}
		return true;
	}

	public void set(ArrayAdapter<Density> adapter) {
		// Rebuilt from the adapter's current rows, so removals made in the list view are what save
		// writes.
		history = new Vector<Density>();
		for (int i = 0; i < adapter.getCount(); i++) {
			history.add(adapter.getItem(i));
		}
	}

	public void add(double dc, double dl, double tc, double tl) {
		history.add(new Density(dc, dl, tc, tl));		
	}

	/**
	 * Reloads from disk, so the new entry is added to whatever was last saved.
	 */
	public static int append(double dc, double dl, double tc, double tl) {
		History dh = new History();
		dh.load();
		dh.add(dc, dl, tc, tl);
		return dh.save();
	}
}
