/*
 * Shows the saved history in a list whose adapter is built on the loaded vector, and lets the user
 * tick, remove and share entries. Changes reach the file only through the save menu item. Each
 * removal sets modified, which makes the back key ask for confirmation, and refreshes the share
 * intent so the shared text matches the visible rows. The share provider exists only after
 * onCreateOptionsMenu, so setShareIntent does nothing before the menu is built. Changing the unit
 * spinner redraws the rows and rebuilds the share text.
 */
package it.claudio.chimera.correzionedensimetro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.ShareActionProvider;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Vector;

public class HistoryActivity extends ActionBarActivity {

	ListView lv;
	History history;

	HistoryAdapter adapter;
	/**
	 * modified marks unsaved removals; selectAll is the value the next press of the select button
	 * will apply.
	 */
	boolean modified, selectAll;

	private ShareActionProvider mShareActionProvider;
	private MenuItem shareItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		modified = false;
		selectAll = true;
		history = new History();
		// A false result means the file could not be opened or decoded.
		if (!history.load())
			Toast.makeText(this, R.string.load_error, Toast.LENGTH_SHORT).show();
		lv = (ListView)findViewById(R.id.lvDensity);
		final Spinner sGravity = (Spinner) findViewById(R.id.s_d_corretta);
		adapter = new HistoryAdapter(this, R.layout.item_density, history.getHistory(), sGravity);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent,View v,
					int position,long id){
				// A plain tap removes the row at once, with no confirmation.
				adapter.remove(adapter.getItem(position));
				modified = true;
				setShareIntent();
			}
		});
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				showPopupMenu(view, HistoryActivity.this, position);
				// Consumed, so the tap that ends the press does not also remove the row.
				return true;
			}
		});
		Button bSelectAll = (Button) findViewById(R.id.bSelectAllNone);
		bSelectAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Trace: starting from true, the first press ticks every row, flips the flag to
				// false and relabels the button to select none; the next press unticks every row.
				setAllChecked(selectAll);
				selectAll = !selectAll;
				Button b = (Button) v;
				if (selectAll)
					b.setText(R.string.selectAll);
				else
					b.setText(R.string.selectNone);
			}
		});
		sGravity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View vi, int pos,
					long id) {
				adapter.notifyDataSetChanged();
				setShareIntent();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}

	// Call to update the share intent
	private void setShareIntent() {
		// Null until the options menu has been created.
		if (mShareActionProvider != null) {
			Intent intent = new Intent (Intent.ACTION_SEND);
			intent.setType("text/plain");
			String sc = getShareContent();
			intent.putExtra(Intent.EXTRA_TEXT, sc);
			mShareActionProvider.setShareIntent(intent);
			shareItem.setEnabled(sc != null);
		}
	}

	private String getShareContent() {
		return getString(R.string.density_list_share, adapter.getShareContent(), getString(R.string.app_name), IOUtils.getGooglePlayAppUrl());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.history, menu);

		// Locate MenuItem with ShareActionProvider
		shareItem = menu.findItem(R.id.menu_share);

		// Fetch and store ShareActionProvider
		mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
		// Needed here because any earlier call was a no-op while the provider was still null.
		setShareIntent();

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
			case R.id.menu_more_apps:
				IOUtils.startMyAppsIntent(this);
				return super.onOptionsItemSelected(item);
	
			case R.id.menu_exit:
				finish();
				return true;
	
			case R.id.menu_clear_history:
				// Selected rows are gathered first and removed afterwards, because removing while
				// walking by index would shift the later rows and skip some.
				Vector<Density> toRemove = new Vector<Density>();
				for (int i = 0; i < adapter.getCount(); i++) {
					Density d = adapter.getItem(i);
					if (d.isSelected())
						toRemove.add(d);
				}
				// Removal happens only when something is ticked; otherwise a toast asks for a
				// selection and modified is left as it was.
				if (toRemove.size() > 0) {
					for (Density r : toRemove) {
						adapter.remove(r);
					}
					modified = true;
				} else {
					Toast.makeText(this, getString(R.string.select_some_first), Toast.LENGTH_SHORT).show();
				}
				adapter.notifyDataSetChanged();
				setShareIntent();
				return super.onOptionsItemSelected(item);
	
			case R.id.menu_save:
				// Copies the adapter rows into history first, so the file reflects the removals.
				history.set(adapter);
				int msgId = history.save();
				// save returns 0 on success or an error string id, which is shown as is; modified
				// is cleared only on success, so a failed save still prompts on exit.
				if (msgId == 0) {
					msgId = R.string.saved;
					modified = false;
				}
				Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
				return super.onOptionsItemSelected(item);

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		// Consumes the back key while unsaved removals exist and asks first; otherwise default
		// handling closes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && modified) {
			showConfirmOnExitDialog();
			return true;
		} else 
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * Sets the flag directly on each Density, then redraws so the checkboxes show it.
	 */
	public void setAllChecked(boolean b) {
		for (int i = 0; i < adapter.getCount(); i++)
			adapter.getItem(i).setSelected(b);
		adapter.notifyDataSetChanged();
	}
	public void showConfirmOnExitDialog() {
		// Does nothing when there are no unsaved changes; yes closes the screen without saving, no
		// only dismisses.
		if (modified){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.not_saved_exit_anyway))
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							finish();
						}
					})
					.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			builder.show();
		}
	}

	/**
	 * position is fixed when the menu opens, so the remove entry deletes the row that was
	 * long-pressed.
	 */
	private void showPopupMenu(View view, Activity activity, final int position) {
		PopupMenu popup = new PopupMenu(activity, view);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.popup, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				boolean result = true;
				switch (menuItem.getItemId()) {
					case R.id.menu_remove:
						adapter.remove(adapter.getItem(position));
						adapter.notifyDataSetChanged();
						modified = true;
						setShareIntent();
						break;
	
					default:
						// Ids not handled here return false so the popup's default handling can
						// run.
						result = false;
						break;
				}
				return result;
			}
		});
		popup.show();
	}

}
