/*
 * Lists favourite replays kept in a shared-preferences string set and opens the tapped one in
 * Replay. updateList parses each stored entry into a row map (text, path, optional branch, icon,
 * shade) in mItemList, which the SimpleAdapter displays. onItemClick reads path and branch back
 * from the same map by position. ModeCallback handles multiple selection: removing drops the
 * checked rows from mItemList and rewrites the preference set without their paths, so the list and
 * the stored set change together.
 */
package solveza.chess;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class FavoritePicker extends Activity implements AdapterView.OnItemClickListener {
	
	ArrayList<HashMap<String, Object>> mItemList = null;
	String mFilename = null;
	XqfLoader mLoader = null;
	
	ListView mListView = null;
	
	SimpleAdapter mListAdapter = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.favorite_picker);
		
		mItemList = new ArrayList();
		
		ListView listView = (ListView)findViewById(R.id.fav_list);
		listView.setOnItemClickListener(this);
		// A long press starts a multi-select action mode handled by ModeCallback.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new ModeCallback());
		mListView = listView;
		
		boolean plainRows = true;
		if (plainRows) {
			mListAdapter = new SimpleAdapter(this, mItemList, R.layout.list_item, 
					new String[]{"text", "image"}, new int[]{R.id.item_text, R.id.item_icon});
			// Returning false leaves every binding to SimpleAdapter's default handling of the text
			// and image keys.
			mListAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
							
				@Override
				public boolean setViewValue(View view, Object data, String textRepresentation) {
					return false;
				}
			});
		}
		else {
			mListAdapter = new SimpleAdapter(this, mItemList, R.layout.list_item, 
					new String[]{"text", "image", "color"}, new int[]{R.id.item_text, R.id.item_icon, R.id.list_item});
			// Paints the row layout with the Integer stored under color; any other pair falls back
			// to default binding.
			mListAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
							
				@Override
				public boolean setViewValue(View view, Object data, String textRepresentation) {
					boolean bGood = false;
					if (view instanceof LinearLayout && data instanceof Integer) {
						LinearLayout layout = (LinearLayout)view;
						layout.setBackgroundColor((Integer) data);
						bGood = true;
					}
					return bGood;
				}
			});
		}
		
		listView.setAdapter(mListAdapter);

		updateList();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// The row's path is sent as the filename extra; entries stored without a fourth part send
		// a null branch.
		view.setSelected(true);
		HashMap<String, Object> item = mItemList.get(pos);
		Intent intent = new Intent(this, Replay.class);
		intent.putExtra("filename", (String)item.get("path"));
		intent.putExtra("branch", (String)item.get("branch"));
		startActivity(intent);
	}
	
	/**
	 * An empty directory yields the filename unchanged; otherwise the two are joined by the
	 * platform separator, so "games" and "a.xqf" give "games/a.xqf" on Android.
	 */
	String directoryAppend(String directory, String filename) {
		if (directory.length() != 0) {
			return directory + File.separator + filename;
		}
		return filename;
	}
	
	void updateList() {
		// Rebuilds the rows from scratch each call; if no preferences are available the list stays
		// empty and the adapter is not notified.
		mItemList.clear();
		SharedPreferences pref = Setting.getPref(this);
		if (pref != null) {
			
			boolean clearFavorites = false;
			if (clearFavorites) {
				SharedPreferences.Editor edit = pref.edit();
				Set<String> favSet = new HashSet<String>();
				edit.putStringSet("replay_favorite", favSet);
				edit.commit();
			}
			
			// entries are stored as "<x>:<name>:<path>[:<branch>]"
			Set<String> favSet = pref.getStringSet("replay_favorite", null);
			if (favSet != null) {
				Iterator<String> i = favSet.iterator();
				while (i.hasNext()) {
					String name = i.next();
					// Entries with fewer than three colon-separated parts are skipped. The first
					// part is ignored, so "x:Game:g.xqf:2" gives text Game, path g.xqf and branch
					// 2.
					String a[] = name.split(":");
					if (a.length < 3) {
						continue;
					}
					String filename = a[1];
					String path = a[2];
					HashMap<String, Object> item = new HashMap();
					item.put("text", filename);
					item.put("path", path);
					if (a.length > 3) {
						item.put("branch", a[3]);
					}
					item.put("image", R.drawable.ic_chess);
					// Alternates the row shade by even or odd row index.
					item.put("color", mItemList.size() % 2 == 0? 0xffc0c0c0 : 0xffd0d0d0);
					mItemList.add(item);
				}
			}
			mListAdapter.notifyDataSetChanged();
		}
	}
	
	private class ModeCallback implements AbsListView.MultiChoiceModeListener {
			
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			return true;
		}
	
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.replay_picker_remove, menu);
			return true;
		}
	
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case R.id.replay_remove:
				{
					SparseBooleanArray checked = mListView.getCheckedItemPositions();
					if (checked != null && checked.size() > 0) {
						SharedPreferences pref = Setting.getPref(FavoritePicker.this);
						Set<String> localSet = pref.getStringSet("replay_favorite", null);
						// A fresh set is built because the instance getStringSet returns must not
						// be modified.
						Set<String> favSet = new HashSet();
						Set<String> removed = new HashSet<String>();
						// Walks checked positions from highest to lowest so each removal leaves
						// the indexes still to visit unchanged; with rows 1 and 3 checked, 3 goes
						// first, then 1.
						for (int i = checked.size() - 1; i >= 0; i --) {
							if (checked.valueAt(i)) {
								int key = checked.keyAt(i);
								String path = (String )mItemList.get(key).get("path");
								mItemList.remove(key);
								removed.add(path);
							}
						}
						if (localSet != null) {
							Iterator<String> it = localSet.iterator();
							while (it.hasNext()) {
								String name = it.next();
								String a[] = name.split(":");
								// Matching is by path alone, so every favourite with a removed
								// path is dropped, including other branches of the same file;
								// entries with fewer than three parts are kept.
								if (a.length < 3 || !removed.contains(a[2])) {
									favSet.add(name); 
								}
							}
						}
						SharedPreferences.Editor edit = pref.edit();
						edit.putStringSet("replay_favorite", favSet);
						edit.commit();
						mListAdapter.notifyDataSetChanged();
					}
					// Ends the action mode whether or not anything was removed.
					mode.finish();
					break;
				}
			}
			return true;
		}
	
		@Override
		public void onDestroyActionMode(ActionMode mode) {
		}
	
		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int pos, long id, 
				boolean checked) {
			// The title shows how many rows are currently checked.
			mode.setTitle("" + mListView.getCheckedItemCount());
		}
		
	}

}
