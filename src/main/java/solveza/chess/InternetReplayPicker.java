/*
 * Lists this player's saved game records from one directory and opens a tapped record in the
 * Replay activity. onCreate reads the directory and the player's name from the launching Intent
 * and starts a ReplayLoader. Its background step calls updateListForDir, which keeps only .xqr,
 * .xqf and .pgn files whose red or black name matches that player and builds one row map per game
 * into mTempList. onPostExecute then copies those rows into mItemList, the adapter's backing list,
 * and can check a row by file name. Each row's "name" key holds the file name used to build the
 * path on click.
 */
package solveza.chess;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class InternetReplayPicker extends Activity implements AdapterView.OnItemClickListener {
	
	static final int REQUEST_CODE_EDITOR = 0;
	static final int REQUEST_CODE_NEW_REPLAY = 1;
	
	/**
	 * Backing list of the adapter; rows are added only in onPostExecute, on the UI thread, after
	 * the background pass ends.
	 */
	ArrayList<HashMap<String, Object>> mItemList = null;
	/**
	 * Staging list filled by updateListForDir on the background thread and kept in ascending date
	 * order.
	 */
	ArrayList<HashMap<String, Object>> mTempList = null;
	String mCurrentDir = null;
	
	ListView mListView = null;
	
	SimpleAdapter mListAdapter = null;
	
	boolean mLoadingInProgress = false;
	
	String mSelfName = null;
	
    /**
     * Accepts visible regular files whose name ends, in any letter case, with .xqr, .xqf or .pgn;
     * directories and hidden files are rejected first.
     */
    FileFilter mFilter = new FileFilter() {
    	public boolean accept(File file) {
    		boolean ret = false;
    		
			if (file.isHidden() || file.isDirectory())
			{
				return ret;
			}
			
			String name = file.getName();
			if (name.toLowerCase().endsWith(".xqr"))
			{
				ret = true;
			} else if (name.toLowerCase().endsWith(".xqf")) {
				ret = true;
			} else if (name.toLowerCase().endsWith(".pgn")) {
				ret = true;
			}
			
			return ret;
    	}
    };
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.internet_replay_picker);
        
        mItemList = new ArrayList<HashMap<String, Object>>();
        mTempList = new ArrayList<HashMap<String, Object>>();
        
        mListView = (ListView)findViewById(R.id.internet_replay_picker_list);
        mListView.setOnItemClickListener(this);
        
        // The result view gets two keys. "result" is a String, so the binder declines it and the
        // default binding sets the text; "result_to_me" is a Byte, so the binder only sets the
        // color.
        mListAdapter = new SimpleAdapter(this,
				mItemList,
				R.layout.internet_replay_picker_list_item,
				new String[] {"date", "red",  "result", "black", "result_to_me"},
				new int[] {R.id.item_date, R.id.item_red, R.id.item_result, R.id.item_black, R.id.item_result});
        mListAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			public boolean setViewValue(View view, Object data,
					String textRepresentation) 
			{
				boolean ret = false;
				// Byte 1 colors green, 2 red and 3 blue; any other byte keeps the current color
				// but still reports the view as bound.
				if (view.getId() == R.id.item_result && data instanceof Byte) {
					TextView tv = (TextView)view;
					byte result = (Byte)data;
					if (result == 1) {
						tv.setTextColor(getResources().getColor(R.color.green));
					} else if (result == 2) {
						tv.setTextColor(getResources().getColor(R.color.red));
					} else if (result == 3) {
						tv.setTextColor(getResources().getColor(R.color.blue));
					}
					ret = true;
				}
				return ret;
			}
        	
		});
        mListView.setAdapter(mListAdapter);
        
        // mSelfName must not be null, since updateListForDir calls equals on it for every loaded
        // file.
        mCurrentDir = this.getIntent().getStringExtra("replay_dir");
        mSelfName = this.getIntent().getStringExtra("self_name");
        
        updateList();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, so the menu event counts as handled even when it is not the
        // home button.
        switch (item.getItemId()) {
        	case android.R.id.home:
        		// app icon in action bar clicked; go home
        		this.onBackPressed();
        }
        return true;
    }
    
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		HashMap<String, Object> map = mItemList.get(position);
		// The path joins the picker's directory with the file name stored in the row, the same
		// directory updateListForDir listed.
		String newPath = mCurrentDir + File.separator + (String)map.get("name");
		mListView.setItemChecked(position, true);
		Intent intent = new Intent(this, Replay.class);
		intent.putExtra("filename", newPath);
		startActivity(intent);
	}

	void updateListForDir()
	{
		File dir = new File(mCurrentDir);
		File[] files = dir.listFiles(mFilter);
		if (files != null) {
			// Files are visited oldest-modified first; returning the sign of the long difference
			// avoids truncating it to int.
			Arrays.sort(files, new Comparator<File>(){

				public int compare(File f1, File f2) {
					long time = f1.lastModified() - f2.lastModified();
					return time < 0? -1 : time > 0? 1 : 0;
				}

			});
			for (File file : files) {
				Loader loader = Loader.loadReplay(file);
				
				// Unreadable records (null loader) and games the player did not take part in are
				// skipped.
				if (loader == null || (!mSelfName.equals(loader.mRed) && !mSelfName.equals(loader.mBlack)))
				{
					continue;
				}
				
				HashMap<String, Object> map = new HashMap<String, Object>();
				
				map.put("name", file.getName());
				map.put("date", loader.mDate);
				map.put("red", loader.mRed);
				map.put("black", loader.mBlack);
				String res;
				// mResult is 0 black won, 1 red won, 2 draw; here 1, 2, 3 are red's win, loss, draw.
				byte result = (byte)(loader.mResult == 0 ? 2 : loader.mResult == 2 ? 3 : loader.mResult);
				if (result == 1)
				{
					res = getString(R.string.sheng);
				} else if (result == 2) {
					res = getString(R.string.fu);
				} else {
					res = getString(R.string.he);
				}
				map.put("result", res);
				byte resToMe = 0;
				// For red the red-side code is kept; for black, 1 and 2 are swapped so win and
				// loss read from the player's side, while 3 (draw) stays.
				if (mSelfName.equals(loader.mRed))
				{
					resToMe = result;
				} else if (mSelfName.equals(loader.mBlack)) {
					// swap win and loss when playing black
					resToMe = result;
					if (resToMe == 1)
					{
						resToMe = 2;
					} else if (resToMe == 2) {
						resToMe = 1;
					}
				}
				map.put("result_to_me", resToMe);
				int i;
				// Inserting before the first row whose date is equal or later keeps mTempList
				// ascending by date string. With dates B and D present, a new C goes to index 1,
				// and a second D goes before the existing D, so among equal dates the
				// later-modified file comes first.
				for (i = 0; i < mTempList.size(); ++i)
				{
					if (loader.mDate.compareTo((String)mTempList.get(i).get("date")) <= 0)
					{
						break;
					}
				}
				mTempList.add(i, map);
			}
		}
	}
	
	void updateList(){
		updateList(null);
	}
	
	/**
	 * Both lists are cleared and the adapter refreshed before loading starts, so old rows vanish
	 * at once; name, if not null, is the file name to check after loading.
	 */
	void updateList(String name){
		mItemList.clear();
		mTempList.clear();
		mListAdapter.notifyDataSetChanged();
		new ReplayLoader(name).execute();
	}
	
    /**
     * Runs updateListForDir off the UI thread and publishes its rows afterwards; the title-bar
     * spinner shows for the whole run.
     */
    private class ReplayLoader extends AsyncTask<String, Void, Boolean> {
    	
    	String mItemToSelect = null;
    	
    	public ReplayLoader(String name)
    	{
    		mItemToSelect = name;
    	}
    	
        protected void onPreExecute(){
        	mLoadingInProgress = true;
        	setProgressBarIndeterminateVisibility(true);
        }

        protected Boolean doInBackground(String... params) {
    		updateListForDir();
    		
            return true;
        }

        protected void onPostExecute(Boolean result) {
    		mItemList.addAll(mTempList);
    		
    		int i;
    		// With no name requested, i stays 0 and the first row is checked; if the name is not
    		// found, i ends at the list size and nothing is checked.
    		for (i = 0; i < mItemList.size(); ++i)
    		{
    			if (mItemToSelect == null)
    				break;
    			
    			HashMap<String, Object> map = mItemList.get(i);
    			if (((String)map.get("name")).equals(mItemToSelect))
    			{
    				break;
    			}
    		}
    		
        	mListAdapter.notifyDataSetChanged();
        	setProgressBarIndeterminateVisibility(false);
        	mLoadingInProgress = false;
        	
        	if (i < mItemList.size())
        	{
        		mListView.setItemChecked(i, true);
        		mListView.setSelection(i);
        	}
        }
    }
}
