/*
 * Shows a browsable list of folders, zip archives and replay files (pgn, xqf, xqr, gif) and opens
 * a chosen file in the Replay activity. Where the list is looking is held by two fields:
 * mCurrentDir alone for a plain folder, or mCurrentDir naming a zip file plus mCurrentDirInZip for
 * the folder inside it, with "" meaning the archive root. Each move changes that pair and then
 * calls updateList, which resets the rows and starts ReplayLoader. The loader's background step
 * fills mTempList through updateListForDir or updateListForZip, and its onPostExecute appends
 * those rows to mItemList, the list the adapter shows, and checks a named row. Long presses on
 * disk rows offer rename and delete, and the first launch copies a bundled archive into place
 * before anything is listed.
 */
package solveza.chess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Each row is a map with keys "text", "image" and "color". The "image" resource id also gives the
 * row's kind: ic_chess marks a replay file, and any other id (folder, folder_zip, folder_up) is
 * treated as something to enter.
 */
public class ReplayPicker extends Activity
  implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Sent by onNewReplay and matched in onActivityResult, so only a result from that launch is
     * handled.
     */
    static final int REQUEST_CODE_NEW_REPLAY = 0;
    TextView mDirView;
    /**
     * mItemList is the list the adapter holds. mTempList is filled on the loader's background
     * thread and merged in only in onPostExecute, so the background step writes to a list the
     * adapter does not read.
     */
    ArrayList<HashMap<String, Object>> mItemList =null, mTempList = null;
    String mCurrentDir = null; // this path is the one to use, also it could be a zip file, 
    // if mCurrentDirInZip is not null.
    String mCurrentDirInZip = null; // the path inside the zip file being displayed.
    ListView mListView = null;
    /**
     * Index of the row last opened as a replay; set back to -1 whenever a click changes folder
     * instead.
     */
    int mPosition = -1;
    SimpleAdapter mListAdapter = null;
    /**
     * True while ReplayLoader runs. Clicks, back presses and directory switches are ignored then,
     * because row positions do not yet match the list being rebuilt, and a second loader would
     * fill the same lists.
     */
    boolean mLoadingInProgress = false;
    EditText mFenEdit = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, which Android requires for window features;
        // ReplayLoader toggles this spinner while it loads.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.replay_picker);

        // Both lists are created before the adapter because SimpleAdapter keeps a reference to
        // mItemList; later clear and add calls on that same list are what the adapter shows after
        // notifyDataSetChanged.
        mItemList = new ArrayList<HashMap<String, Object>>();
        mTempList = new ArrayList<HashMap<String, Object>>();

        mDirView = (TextView)findViewById(R.id.picker_directory);
        mListView = (ListView)findViewById(R.id.picker_list);

        mListView.setOnItemClickListener(this);

        // single choice mode
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        // long press
        mListView.setOnItemLongClickListener(this);

        // plainRows is always true, so rows bind only text and icon. The other branch would also apply
        // "color" as the row background.
        boolean plainRows = true;
        if(plainRows) {
            mListAdapter = new SimpleAdapter(this,
                    mItemList, R.layout.list_item, 
                    new String[]{"text", "image"}, 
                    new int[]{R.id.item_text, R.id.item_icon});
        } else {
            mListAdapter = new SimpleAdapter(this,
                    mItemList, R.layout.list_item, 
                    new String[]{"text", "image", "color"}, 
                    new int[]{R.id.item_text, R.id.item_icon, R.id.list_item});

            // to set row background color
            mListAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                    @Override
                    public boolean setViewValue(View view, Object data, String textRepresentation) {
                        boolean b = false;
                        if(view instanceof LinearLayout
                                && data instanceof Integer) {
                            ((LinearLayout)view).setBackgroundColor(((Integer)data).intValue());
                            b = true;
                        }
                        return b;
                    }
                });
        }

        mListView.setAdapter(mListAdapter);

        // After a restart the saved pair comes back, mCurrentDir is no longer null, and the
        // first-launch setup below is skipped.
        if(savedInstanceState != null) {
            mCurrentDir = savedInstanceState.getString("mCurrentDir", null);
            mCurrentDirInZip = savedInstanceState.getString("mCurrentDirInZip", null);
        }

        // On a fresh start the list opens at Util.xq() and the bundled archive is set up once;
        // then SetupReplayTask lists the folder, after the archive is in place.
        if(mCurrentDir == null) {
            mCurrentDir = Util.xq();
            // True means SetupReplayTask was started; returning skips updateList here so the
            // folder is not listed before the archive is written, and the task lists it itself
            // when done.
            if(setupReplayDatabase())
                return;
        }

        updateList();
    }

    /**
     * Only the navigation pair is saved; the rows are rebuilt from storage in onCreate.
     */
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("mCurrentDir", mCurrentDir);
        outState.putString("mCurrentDirInZip", mCurrentDirInZip);
    }

    /**
     * Click handler taking a View, so it is wired from the layout. updateList hides the button
     * inside zips, so mCurrentDir here is a real folder that Replay receives as "dir".
     */
    public void onNewReplay(View v) {
        Intent intent = new Intent(this, Replay.class);
        intent.putExtra("dir", mCurrentDir);
        startActivityForResult(intent, REQUEST_CODE_NEW_REPLAY);
    }

    /**
     * Replay returns the new file's name in "new_replay"; the folder is listed again with that row
     * checked. A missing name leaves the list as it is.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_CODE_NEW_REPLAY:
                if(resultCode == RESULT_OK) {
                    String name = data.getStringExtra("new_replay");

                    if(name != null)
                        updateList(name);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The flag is committed before the copy starts, so the copy is attempted only once per
     * install, even if it fails. Returns true only on the call that starts it; every later call
     * returns false.
     */
    boolean setupReplayDatabase() {
        SharedPreferences pref = getSharedPreferences("replay_pref", MODE_PRIVATE);
        boolean done = pref.getBoolean("setup_replay_done", false);
        if(!done) {

            SharedPreferences.Editor spe = pref.edit();
            spe.putBoolean("setup_replay_done", true);
            spe.commit();

            // start a task to setup
            new SetupReplayTask().execute();
        }
        return !done;
    }

    /**
     * Goes up one level, the same way the up row does. With mCurrentDir ".../a.zip" and
     * mCurrentDirInZip "b/c", it becomes "b" and row "c" is selected; from "b" it becomes "" with
     * "b" selected; from "" it leaves the archive, mCurrentDir drops to the parent folder and
     * "a.zip" is selected.
     */
    public void onBackPressed() {
        // Ignored while loading, so the position does not change under a running ReplayLoader.
        if(mLoadingInProgress) {
            return ;
        }

        // At Util.xq() or Util.root() there is nothing to climb within this list, so the activity
        // closes as usual.
        if(isInHomeDir(mCurrentDir) || isInTopDir(mCurrentDir)) {
            super.onBackPressed();
            return ;
        }

        String name = null;
        if(mCurrentDirInZip == null) {
            int ei = mCurrentDir.lastIndexOf(File.separator);
            name = mCurrentDir.substring(ei + 1);
            mCurrentDir = mCurrentDir.substring(0, ei);
        } else {
            if(mCurrentDirInZip.length() == 0) {
                // exit the zip file
                mCurrentDirInZip = null;
                int ei = mCurrentDir.lastIndexOf(File.separator);
                name = mCurrentDir.substring(ei + 1);
                mCurrentDir = mCurrentDir.substring(0, ei);
            } else {
                int ei = mCurrentDirInZip.lastIndexOf(File.separator);
                if(ei == -1) {
                    name = mCurrentDirInZip;
                    mCurrentDirInZip = "";
                }
                else {
                    name = mCurrentDirInZip.substring(ei + 1);
                    mCurrentDirInZip = mCurrentDirInZip.substring(0, ei);
                }
            }
        }

        updateList(name);
    }

    /**
     * Always returns true, so a long press never also counts as a click. The condition reads as
     * (up row) or (inside a zip): the up row and archive entries get no menu, since rename and
     * delete work on files on disk.
     */
    public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {

        if(pos == 0 && !isInTopDir(mCurrentDir)
                || mCurrentDirInZip != null) {
            return true;
        }

        final int fpos = pos;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle((String)mItemList.get(pos).get("text"));
        // Position 0 of the item array starts a rename and position 1 a delete.
        builder.setItems(R.array.replay_picker_long_click, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if(id == 0) {
                        // rename
                        
                        final EditText et = new EditText(ReplayPicker.this);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, 
                                ViewGroup.LayoutParams.WRAP_CONTENT); 
                        et.setLayoutParams(lp);
                        String text = (String)mItemList.get(fpos).get("text");
                        et.setText(text);

                        final String textOld = text;

                        new AlertDialog.Builder(ReplayPicker.this)
                            .setTitle(R.string.replay_picker_rename)
                            .setView(et)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    String textNew = et.getText().toString();

                                    // For file rows the old extension is kept: renaming "game.pgn"
                                    // to "final" gives "final.pgn", while "final.pgn" stays as
                                    // typed. Folder names are used exactly as entered.
                                    if(((Integer)mItemList.get(fpos).get("image")).intValue() 
                                            == R.drawable.ic_chess) {

                                        int pos = textOld.lastIndexOf('.');
                                        String ext = textOld.substring(pos);

                                        if(!textNew.endsWith(ext)) {
                                            textNew += ext;
                                        }
                                    }

                                    // The names are compared without case, so a new name that
                                    // differs only in letter case renames nothing and does not
                                    // relist.
                                    if (textNew.compareToIgnoreCase(textOld) != 0) {
                                        (new File(directoryAppend(mCurrentDir, textOld)))
                                            .renameTo(new File(directoryAppend(mCurrentDir, textNew)));
                                        // Relists and checks the renamed row, found by its new
                                        // name.
                                        updateList(textNew);
                                    }
                                }
                            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // to do nothing
                                }
                            }).show();

                    }
                    if(id == 1) {
                        new AlertDialog.Builder(ReplayPicker.this)
                            .setTitle((String)mItemList.get(fpos).get("text"))
                            .setMessage(R.string.replay_remove_step_confirm)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                // Deletes the file on disk; for a folder, File.delete only removes
                                // it when it is empty. The row above is then selected, or none
                                // when the deleted row was at index 0.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    (new File(directoryAppend(mCurrentDir, (String)mItemList.get(fpos).get("text")))).delete();
                                    String sel = null;
                                    if(fpos - 1 >= 0) {
                                        sel = (String)mItemList.get(fpos - 1).get("text");
                                    }
                                    updateList(sel);
                                }
                            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // to do nothing
                                }
                            }).show();
                    }
                }
            });

        builder.show();

        return true;
    }

    /**
     * Up row goes to the parent, folder and zip rows change the pair and relist, and file rows
     * open Replay with a full path. A file inside an archive gets a path that runs through the zip
     * file, such as ".../a.zip/b/g.pgn".
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        String sel = null;

        // Row positions are being rebuilt, so the click is dropped and the rows are only redrawn.
        if(mLoadingInProgress) {
            mListAdapter.notifyDataSetChanged();
            return ;
        }

        HashMap<String, Object> map = mItemList.get(position);
        boolean showReplay = false;
        String newPath = null;
        // Row 0 is the up row whenever the list is not at Util.root(); the steps below match
        // onBackPressed and set sel to the level just left.
        if(position == 0 && !isInTopDir(mCurrentDir)) {
            // go to parent
            if(mCurrentDirInZip == null) {
                int ei = mCurrentDir.lastIndexOf(File.separator);
                sel = mCurrentDir.substring(ei + 1);
                mCurrentDir = mCurrentDir.substring(0, ei);
            } else {
                if(mCurrentDirInZip.length() == 0) {
                    // exit the zip file
                    mCurrentDirInZip = null;
                    int ei = mCurrentDir.lastIndexOf(File.separator);
                    sel = mCurrentDir.substring(ei + 1);
                    mCurrentDir = mCurrentDir.substring(0, ei);
                } else {
                    int ei = mCurrentDirInZip.lastIndexOf(File.separator);
                    if(ei == -1) {
                        sel = mCurrentDirInZip;
                        mCurrentDirInZip = "";
                    }
                    else {
                        sel = mCurrentDirInZip.substring(ei + 1);
                        mCurrentDirInZip = mCurrentDirInZip.substring(0, ei);
                    }
                }
            }
        } else {
            newPath = directoryAppend(mCurrentDir, (String)map.get("text"));

            boolean isDir = false;
            // Any row not marked ic_chess counts as a folder, zip rows included; outside an
            // archive the zip test below runs first, so zip rows are entered as archives.
            if(((Integer)map.get("image")).intValue() != R.drawable.ic_chess) { // is not chess board
                isDir = true;
            }

            if(mCurrentDirInZip == null) { // we are not in zip now
                // Decided by extension alone; entering sets mCurrentDirInZip to "" for the archive
                // root.
                if(isZipFile(newPath)) {
                    // change the current directory
                    mCurrentDirInZip = "";
                    // the current directory is a zip file now
                    mCurrentDir = newPath;
                } else {
                    if(isDir) {
                        mCurrentDir = newPath;
                    } else { // this is a replay file
                        // show!
                        showReplay = true;
                    }
                }
            } else { // we are in zip now
                // mCurrentDir is a zip file
                
                newPath = directoryAppend(mCurrentDirInZip, (String)map.get("text"));

                if(isDir) {
                    mCurrentDirInZip = newPath;
                } else {

                    newPath = directoryAppend(mCurrentDir, newPath);

                    // show!
                    showReplay = true;
                }
            }
        }

        // Opening a replay keeps the current rows and checks the opened one; any other click
        // relists, with sel naming the folder just left, or null when entering a folder.
        if(showReplay) {
            mPosition = position;
            mListView.setItemChecked(mPosition, true); // mark it as selected
            Intent intent = new Intent(this, Replay.class);
            intent.putExtra("filename", newPath);
            startActivity(intent);
        } else {
            mPosition = -1;
            updateList(sel);
        }
    }

    boolean isInTopDir(String dir) {
        // Compares with Util.root() by exact string, so a path with a trailing separator would not
        // count as the top.
        return dir.equals(Util.root());
    }

    boolean isInHomeDir(String dir) {
        return dir.equals(Util.xq());
    }

    /**
     * Takes the text after the last dot, lowercases it and matches it against type as a whole
     * regex: "Game.PGN" matches "pgn|xqf". A name without a dot is tested in full.
     */
    boolean isFileType(String path, String type) {
        String ext = path.substring(path.lastIndexOf('.') + 1);
        return ext.toLowerCase().matches(type);
    }

    boolean isZipFile(String path) {
        return isFileType(path, "zip");
    }

    boolean isDirectory(String path) {
        return (new File(path)).isDirectory();
    }

    /**
     * Opens mCurrentDir as an archive; any exception, including one from an entry that is not
     * present, yields false.
     */
    boolean isDirectoryInZip(String path) {
        // mCurrentDir supposed to be a zip file
        boolean ret = false;
        try {
            ZipFile zip = new ZipFile(mCurrentDir);
            ZipEntry e = zip.getEntry(path);
            ret = e.isDirectory();
        } catch(Exception e) {
            Log.d("chess", "" + e); e.printStackTrace();
        }

        return ret;
    }

    String directoryAppend(String path, String name) {
        // An empty path returns the name alone, so the archive root "" joined with "g.pgn" gives
        // "g.pgn" rather than "/g.pgn".
        return (path.length() != 0) ? path + File.separator + name : name;
    }

    /**
     * Runs on ReplayLoader's background thread and only appends to mTempList; mItemList is left to
     * onPostExecute.
     */
    void updateListForDir() {
        // add all files under mCurrentDir
        String path = mCurrentDir;
        if(mCurrentDirInZip != null) {
            updateListForZip(path);
        } else {

            File dir = new File(path);

            // xqf, pgn, zip, folder, xqr, gif
            File[] files = dir.listFiles(mFilter);
            if(files != null) {
                // sort, first by directory and file, second a-z
                Arrays.sort(files, new Comparator<File>() {
                                public int compare(File f1, File f2) {
                                    Collator cmp = Collator.getInstance();
                                    if(!f1.isDirectory() && !isZipFile(f1.getName())) {
                                        if(f2.isFile() && !isZipFile(f2.getName())) {
                                            return cmp.compare(f1.getName(), f2.getName());
                                        } else {
                                            return 1;
                                        }
                                    } else { // f1 is directory or f1 is zip
                                        if(f2.isDirectory() || isZipFile(f2.getName())) {
                                            return cmp.compare(f1.getName(), f2.getName());
                                        } else {
                                            return -1;
                                        }
                                    }
                                }
                            });

                for(File file : files) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("text", file.getName());
                    // The zip test runs before isFile because an archive is also a file and would
                    // otherwise get the replay icon.
                    if(isZipFile(file.getName())) {
                        map.put("image", R.drawable.folder_zip);
                    } else if(file.isFile()) {
                        map.put("image", R.drawable.ic_chess);
                    } else {
                        map.put("image", R.drawable.folder);
                    }

                    // Alternating shade by position; with plainRows it is never bound to the view.
                    map.put("color", mTempList.size() % 2 == 0 ? new Integer(0xffc0c0c0) : new Integer(0xffd0d0d0));

                    mTempList.add(map);
                }
            }
        }
    }

    /**
     * Archive entries arrive in archive order, so rows are placed by insertion rather than sorted
     * afterwards. Folders go after earlier folders with smaller names and before the first file
     * row; files go before the first file row with a larger name, or at the end. These comparisons
     * use String.compareTo, which orders by character code and is case-sensitive, unlike the
     * Collator used for folders on disk.
     */
    void updateListForZip(String path) {
        // Try-with-resources closes the archive; an exception is logged, and rows added before it
        // stay in the list.
        try (ZipFile z = new ZipFile(path)) {
            Enumeration<? extends ZipEntry> entries = z.entries();
            while(entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                String name = e.getName(); // relative

                // The pattern accepts only direct children of mCurrentDirInZip. With "x" as the
                // current folder, "x/y/" and "x/g.pgn" match, but "x/y/z.pgn" does not. The name
                // is lowercased first, so extensions match in any case; the folder is lowercased
                // too, and quoted, so its letters and any "(", "[" or "." match themselves.
                String dirPattern = "^";
                // At the archive root the pattern has no folder part, so only top-level names such
                // as "g.pgn" or "y/" pass.
                if(mCurrentDirInZip.length() > 0) {
                    dirPattern += Pattern.quote(mCurrentDirInZip.toLowerCase());
                    dirPattern += File.separator;
                }

                // ends with '/' for directories, or .xqf, pgn, xqr for files
                dirPattern += "[^/]+(/|\\.xqf|\\.pgn|\\.xqr)$";

                // when in a zip, only folder, xqf, pgn, and xqr
                if(name.toLowerCase().matches(dirPattern)) {

                    HashMap<String, Object> map = new HashMap<String, Object>();
                    // Searching from length - 2 skips a folder's trailing slash: "x/y/" gives ei 1
                    // and then "y" after the slash is cut, while "x/g.pgn" gives "g.pgn".
                    int ei = name.lastIndexOf(File.separator, name.length() - 2);
                    int startIndex;
                    if(ei == -1) {
                        startIndex = 0;
                    } else {
                        startIndex = ei + 1;
                    }
                    String newName;
                    if(e.isDirectory()) {
                        newName = name.substring(startIndex, name.length() - 1);
                    } else {
                        newName = name.substring(startIndex);
                    }

                    // move the name to the right location
                    int insertIndex;
                    if(e.isDirectory()) {
                        // Stops at the first file row or at the first folder whose name is larger,
                        // so folders stay ahead of files and in order among themselves.
                        for(insertIndex = 0; insertIndex < mTempList.size(); insertIndex++) {
                            HashMap<String, Object> m = mTempList.get(insertIndex);

                            if( ((Integer)m.get("image")).intValue() == R.drawable.ic_chess ) {
                                break; // the bingo slot
                            } else {
                                String text = (String)m.get("text");
                                if(newName.compareTo(text) < 0) {
                                    break;
                                }
                            }
                        }
                    } else {
                        // Goes past every folder and every smaller file name; with no larger file
                        // name insertIndex ends at the size and the row is appended.
                        for(insertIndex = 0; insertIndex < mTempList.size(); insertIndex++) {
                            HashMap<String, Object> m = mTempList.get(insertIndex);

                            if( ((Integer)m.get("image")).intValue() == R.drawable.ic_chess ) {
                                String text = (String)m.get("text");
                                if(newName.compareTo(text) < 0) {
                                    break; // the bingo slot
                                }
                            }
                        }
                    }
                    map.put("text", newName);
                    map.put("image", e.isDirectory() ? R.drawable.folder : R.drawable.ic_chess);

                    // The shade is based on the size before insertion, not on the row's final
                    // position.
                    map.put("color", mTempList.size() % 2 == 0 ? new Integer(0xffc0c0c0) : new Integer(0xffd0d0d0));

                    mTempList.add(insertIndex, map);
                }
            }

        } catch(Exception e) {
            Log.d("chess", "" + e);
        }
    }

    void updateList() {
        updateList(null);
    }

    /**
     * Runs on the UI thread and returns before the rows are in; nameToSelect is passed to
     * ReplayLoader, which checks that row once loading ends, and null checks none.
     */
    void updateList(final String nameToSelect) {
        String fullname = mCurrentDir;
        if(mCurrentDirInZip != null) {
            fullname = directoryAppend(mCurrentDir, mCurrentDirInZip);
        }

        Button btn = (Button)findViewById(R.id.picker_new_button);
        // New replays are written into mCurrentDir, which is a zip file while browsing an archive,
        // so the button is hidden there.
        if(mCurrentDirInZip != null) {
            btn.setVisibility(View.GONE);
        } else {
            btn.setVisibility(View.VISIBLE);
        }

        // The Util.root() prefix is shown as "/sdcard": a root of "/storage/x" and a path
        // "/storage/x/xq/a.zip/b" show "/sdcard/xq/a.zip/b". A path outside that root shows just
        // "/sdcard".
        String extDir = Util.root();
        String name = "/sdcard";
        if(fullname.startsWith(extDir)) {
            name = "/sdcard" + fullname.substring(extDir.length());
        }
        mDirView.setText(name);

        mItemList.clear();
        mTempList.clear();

        // The up row is added right away, so it is at index 0 during loading and the loader's rows
        // follow it; this is the row that onItemClick and onItemLongClick test with position 0.
        if(!isInTopDir(mCurrentDir)) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("text", getString(R.string.up_one_level));
            map.put("image", R.drawable.folder_up);
            map.put("color", mItemList.size() % 2 == 0 ? new Integer(0xffc0c0c0) : new Integer(0xffd0d0d0));

            mItemList.add(map);
        }

        // Shows the cleared list at once, before the loader fills it.
        mListAdapter.notifyDataSetChanged();

        // A new loader each time, since an AsyncTask can run only once.
        new ReplayLoader(nameToSelect).execute();
    }

    /**
     * Switches between Util.xq() and the app-named folder under the public Pictures directory:
     * from anywhere other than Util.xq() it goes to Util.xq(), and from Util.xq() it goes to
     * Pictures.
     */
    public void onSwitchDirectory(View v) {
        if(mLoadingInProgress) {
            return ;
        }

        if(!mCurrentDir.equals(Util.xq()))
            mCurrentDir = Util.xq();
        else {
            mCurrentDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
            mCurrentDir += File.separator;
            mCurrentDir += getString(R.string.app_name);
        }

        updateList();
    }

    /**
     * Accepts every folder that is not hidden and any file whose extension is pgn, xqf, zip, xqr
     * or gif, in any case; hidden entries are always left out.
     */
    FileFilter mFilter = new FileFilter() {
            public boolean accept(File file) {
                if(!file.isHidden()) {
                    if(file.isDirectory()) {
                        return true;
                    } else {
                        String name = file.getName();
                        if(isFileType(name, "pgn|xqf|zip|xqr|gif")) {
                            return true;
                        }
                    }
                }
                return false;
            }
        };

    /**
     * Multi-choice action mode whose one action deletes the checked rows and prunes the saved
     * favorites that point at them.
     */
    private class ModeCallback implements AbsListView.MultiChoiceModeListener {
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // removing is only possible outside zip files
            if(mCurrentDirInZip == null) {
                getMenuInflater().inflate(R.menu.replay_picker_remove, menu);
            }
            return true;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch(item.getItemId()) {
                case R.id.replay_remove:
                    // Positions map to checked flags; an entry can be present with false after a
                    // row is unchecked, hence the valueAt test below.
                    SparseBooleanArray items = mListView.getCheckedItemPositions();
                    if(items != null && items.size() > 0) {
                        SharedPreferences pref = Setting.getPref(ReplayPicker.this);
                        Set<String> localSaved = pref.getStringSet("replay_favorite", null);
                        Set<String> newFav = new HashSet<String>();
                        boolean found = false;
                        // from the last one, so the positions stay valid while removing
                        for(int i = items.size() - 1; i >= 0; i--) {
                            if(!items.valueAt(i)) {
                                continue;
                            }
                            int id = items.keyAt(i);
                            String filename = (String)mItemList.get(id).get("text");
                            String fullname = directoryAppend(mCurrentDir, filename);
                            (new File(fullname)).delete();
                            mItemList.remove(id);

                            // drop favorites pointing to the removed file
                            if(localSaved != null) {
                                for(String s : localSaved) {
                                    // A favorite is a ":"-separated string whose third field is
                                    // compared with the deleted path as a prefix.
                                    if(s.split(":")[2].startsWith(fullname)) {
                                        found = true;
                                        continue;
                                    }
                                    newFav.add(s);
                                }
                            }
                        }

                        // The preference is written back only when at least one favorite matched;
                        // otherwise the stored set is left untouched.
                        if(found) {
                            SharedPreferences.Editor spe = pref.edit();
                            spe.putStringSet("replay_favorite", newFav);
                            spe.commit();
                        }

                        mListAdapter.notifyDataSetChanged();
                    }
                    mode.finish();
                    break;
                default:
                    break;
            }
            return true;
        }

        public void onDestroyActionMode(ActionMode mode) {
        }

        /**
         * The action bar title shows how many rows are checked.
         */
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            mode.setTitle("" + mListView.getCheckedItemCount());
        }
    }

    /**
     * Fills the list off the UI thread; mItemToSelect names the row to check afterwards.
     */
    private class ReplayLoader extends AsyncTask<String, Void, Boolean> {
        String mItemToSelect = null;

        public ReplayLoader(String name) {
            mItemToSelect = name;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground starts, so clicks, back and the switch
            // button are already ignored while the background step runs.
            mLoadingInProgress = true;
            // enable loading indicator
            getParent().setProgressBarIndeterminateVisibility(true);
        }

        protected Boolean doInBackground(String... strs) {
            // do update here
            updateListForDir();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Appended after the up row, which updateList has already put at index 0.
            mItemList.addAll(mTempList);

            int i = 0;
            // Looks for the first row whose text equals mItemToSelect; with null, or no match, i
            // ends at the list size and no row is checked.
            while(i < mItemList.size() 
                    && !(mItemToSelect != null && ((String)mItemList.get(i).get("text")).equals(mItemToSelect))) {
                i++;
            }

            mListAdapter.notifyDataSetChanged();

            // disable loading indicator
            getParent().setProgressBarIndeterminateVisibility(false);
            // Cleared only after the merge and notify, so clicks resume with positions that match
            // the shown rows.
            mLoadingInProgress = false;

            if(i < mItemList.size()) {
                mListView.setItemChecked(i, true);
                mListView.setSelection(i);
            }
        }
    };

    /**
     * First-launch copy of the bundled "replays.zip" asset into mCurrentDir, named after a
     * localized string plus ".zip", followed by the first listing.
     */
    private class SetupReplayTask extends AsyncTask<Void, Void, Boolean> {
        protected Boolean doInBackground(Void... unused) {
            // copy the replays.zip to the right place
            try (InputStream in = getAssets().open("replays.zip");
                 FileOutputStream out = new FileOutputStream(
                        directoryAppend(mCurrentDir, getString(R.string.replay_picker_classic) + ".zip")
                        )) {
                byte[] buf = new byte[1024];
                while(true) {
                    int ret = in.read(buf);
                    // read returns -1 at end of stream, and the loop stops on any result below 1;
                    // the file is written in chunks of up to 1024 bytes.
                    if(ret > 0) {
                        out.write(buf, 0, ret);
                    } else break;
                }
                
            } catch(Exception e) {
                // A failed copy is only logged; onPostExecute still lists the folder.
                Log.d("chess", "" + e);
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean unused) {

            // Done on the UI thread after the copy, so the new archive appears in the list.
            updateList();
        }
    };

    /**
     * Reads "dup.zip" in Util.xq() and groups its xqf entries by a CRC32 of their move lists, so
     * entries with the same moves fall under one checksum. Later names with a checksum already
     * seen are logged under "crc". The grouping stays in a local map, and onPostExecute does
     * nothing with it.
     */
    private class CheckDupTask extends AsyncTask<Void, Void, Boolean> {
        protected Boolean doInBackground(Void... unused) {
            try {
                String fileName = "dup.zip";
                // verify whether there is any duplicate

                HashMap<Long, ArrayList<String> > duplicateMap = new HashMap<Long, ArrayList<String> >();
                String path = directoryAppend(Util.xq(), fileName);
                ZipFile z = new ZipFile(path);
                Enumeration<? extends ZipEntry> entries = z.entries();
                while(entries.hasMoreElements()) {
                    ZipEntry e = entries.nextElement();
                    String name = e.getName();
                    // Folders and entries whose extension is not xqf are skipped; the regex lists
                    // both cases, and isFileType lowercases before matching anyway.
                    if(e.isDirectory() || !isFileType(name, "xqf|XQF")) {
                        continue;
                    }

                    XqfLoader loader = new XqfLoader(directoryAppend(path, name));
                    // Entries that fail to load are skipped and get no checksum.
                    if(!loader.load(null)) {
                        continue;
                    }

                    ArrayList<HashMap<String, Object>> list = loader.mList;


                    CRC32 c = new CRC32();

                    for(int i = 0; i < list.size(); i++) {
                        ChessRoute r = (ChessRoute)list.get(i).get("route");

                        // The checksum covers each route's string form in list order, so the same
                        // moves in the same order give the same value.
                        c.update(("" + r).getBytes());
                    }

                    long crc = c.getValue();

                    // The first name for a checksum starts a new list; any later one is added to
                    // it and logged.
                    if(duplicateMap.get(crc) == null) {
                        ArrayList<String> l = new ArrayList<String>();
                        l.add(name);
                        duplicateMap.put(crc, l);
                    } else {
                        ArrayList<String> l = duplicateMap.get(crc);
                        l.add(name);
                        duplicateMap.put(crc, l);
                        Log.d("crc", name);
                    }
                }

            } catch(Exception e) {
                Log.d("chess", "" + e);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean unused) {

        }
    };

}
