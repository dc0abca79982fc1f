/*
 * Browses the puzzle files packed in the canju.zip asset as a folder tree, previews a selected
 * .xqf or .pgn on a ChessView, and opens CanjuPlay on enter. mCurrentDirInZip is the shared
 * cursor: onItemClick moves it down into folders or up one level, and updateList rescans the whole
 * zip each time to rebuild mItemList for that folder, with an up row first below the top level.
 * Each file row shows a flag icon read from the canju_flag preferences, which a long click sets or
 * clears. loadCanjuAt previews a file and sets mInitData, and mFilename is cleared whenever a load
 * fails, so onEnter only acts after a successful preview.
 */
package solveza.chess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CanjuPicker extends Activity
    implements ListView.OnItemClickListener, ListView.OnItemLongClickListener {

  /**
   * Preferences file mapping each zip path, such as "a/b.xqf", to the flag shown on its row.
   */
  static final String PREF_NAME = "canju_flag";

  ArrayList<HashMap<String, Object>> mItemList = null;
  /**
   * Empty at the top level, otherwise the folder path without a trailing slash, such as "a/b".
   */
  String mCurrentDirInZip = "";
  String mFilename = null;
  String mInitData = null;

  ChessView mChessView = null;
  ListView mListView = null;
  SimpleAdapter mListAdapter = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.canju_picker);

    mItemList = new ArrayList<HashMap<String, Object>>();
    ListView list = (ListView) findViewById(R.id.canju_picker_list);
    list.setOnItemClickListener(this);
    list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    list.setOnItemLongClickListener(this);
    mListView = list;

    mChessView = (ChessView) findViewById(R.id.canju_picker_chess_view);
    boolean plainRows = true;
    if (plainRows) {
      mListAdapter = new SimpleAdapter(this, mItemList, R.layout.list_item,
          new String[]{"text", "image"},
          new int[]{R.id.item_text, R.id.item_icon});
      mListAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
          @Override
          public boolean setViewValue(View view, Object obj, String text) {
            return false;
          }
        });
    } else {
      // Test code.
      mListAdapter = new SimpleAdapter(this, mItemList, R.layout.list_item,
          new String[]{"text", "image", "color"},
          new int[]{R.id.item_text, R.id.item_icon, R.id.list_item});
      mListAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
          @Override
          public boolean setViewValue(View view, Object obj, String text) {
            boolean done = false;
            if (view instanceof LinearLayout &&
                obj instanceof Integer) {
              LinearLayout v = (LinearLayout) view;
              v.setBackgroundColor(((Integer) obj).intValue());
              done = true;
            }
            return done;
          }
        });
    }
    list.setAdapter(mListAdapter);

    updateList();
    HashMap<String, Object> map = mItemList.get(0);
    // At the top level there is no up row, so row 0 is the first folder or file; a file is
    // previewed at once, a folder leaves the board empty.
    boolean isDir = ((Integer) map.get("image")).intValue() == R.drawable.folder;
    if (!isDir) {
      String text = (String) map.get("name");
      String path;
      if (mCurrentDirInZip.length() == 0) {
        path = text;
      } else {
        path = directoryAppend(mCurrentDirInZip, text);
      }
      mFilename = path;
      loadCanjuAt(path);
    } else {
      mChessView.clear();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    updateList();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    HashMap<String, Object> map = mItemList.get(position);
    boolean isDir = ((Integer) map.get("image")).intValue() == R.drawable.folder;
    boolean preview = false;
    String newPath = null;

    // Below the top level row 0 is the up row; cutting at the last separator turns "a/b" into "a"
    // and "a" into "".
    if (position == 0 && !isInTopDir()) {
      int index = mCurrentDirInZip.lastIndexOf(File.separator);
      if (index == -1) {
        mCurrentDirInZip = "";
      } else {
        mCurrentDirInZip = mCurrentDirInZip.substring(0, index);
      }
    } else {
      newPath = directoryAppend(mCurrentDirInZip, (String) map.get("name"));
      if (isDir) {
        mCurrentDirInZip = newPath;
      } else {
        preview = true;
      }
    }
    // Entering or leaving a folder clears mFilename and the board, so enter does nothing until a
    // file is previewed.
    if (preview) {
      mFilename = newPath;
      loadCanjuAt(newPath);
    } else {
      mFilename = null;
      mChessView.clear();
      updateList();
    }
    view.setSelected(true);
  }

  @Override
  public boolean onItemLongClick(
      AdapterView<?> adapter, View view, int pos, long id) {
    int icon = (Integer) mItemList.get(pos).get("image");
    // Folder and up rows carry no flag, so their long click is consumed without a menu.
    if (icon == R.drawable.folder || icon == R.drawable.folder_up) return true;
    final int position = pos;

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setItems(R.array.canju_picker_long_click,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            HashMap<String, Object> map = mItemList.get(position);
            boolean set = id == 0 ? true : false;
            SharedPreferences pref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
            SharedPreferences.Editor spe = pref.edit();
            // The key is the file's full path in the zip including its extension, the same key
            // updateList reads for the icon.
            spe.putBoolean(directoryAppend(mCurrentDirInZip, (String) map.get("name")), set);
            spe.commit();
            updateList();
          }
        });
    builder.show();
    return true;
  }

  /**
   * Reads the zip sequentially until the entry named path, leaving the stream at that entry's data
   * for the loader of its extension. Errors are logged, and the board and mFilename are cleared, so
   * enter does nothing.
   */
  void loadCanjuAt(String path) {
    try (ZipInputStream zip =
          new ZipInputStream(getAssets().open("canju.zip"))) {
      while (true) {
        ZipEntry entry = zip.getNextEntry();
        if (entry == null) break;
        if (entry.getName().equals(path)) break;
      }
      // Files ending in pgn go to PgnLoader; every other entry is read as xqf.
      Loader loader = Loader.extension(path).equals("pgn") ?
          new PgnLoader(zip) : new XqfLoader(zip);
      if (!loader.load(null)) throw new Exception("cannot load " + path);
      mInitData = PgnLoader.toFen(
          loader.mInitData, loader.mTurn);
      mChessView.initBoard(mInitData);
    } catch (Exception e) {
      Log.d("chess", "" + e);
      mFilename = null;
      mChessView.clear();
    }
  }

  boolean isInTopDir() {
    return mCurrentDirInZip.length() == 0;
  }

  /**
   * directoryAppend("a", "x.pgn") gives "a/x.pgn"; an empty folder path returns the name
   * unchanged.
   */
  String directoryAppend(String path, String name) {
    return path.length() != 0 ?
        path + File.separator + name : name;
  }

  void updateList() {
    mItemList.clear();
    final SharedPreferences pref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
    if (!isInTopDir()) {
      HashMap<String, Object> map = new HashMap<String, Object>();
      map.put("text", getString(R.string.up_one_level));
      map.put("name", getString(R.string.up_one_level));
      map.put("image", new Integer(R.drawable.folder_up));
      mItemList.add(map);
    }

    try (ZipInputStream zip =
          new ZipInputStream(getAssets().open("canju.zip"))) {
      while (true) {
        ZipEntry entry = zip.getNextEntry();
        if (entry == null) break;
        String name = entry.getName();
        // At the top the pattern is "^[^/]+(/|\.xqf|\.pgn)$"; inside "a" the entry "a/x.pgn" is
        // reduced to "/x.pgn" and must match with a leading separator, so only direct children
        // pass and a sibling such as "ab/x.pgn" is rejected.
        String pattern = "^";
        if (mCurrentDirInZip.length() > 0) {
          pattern += File.separator;
        }
        pattern += "[^/]+(/|\\.xqf|\\.pgn)$";
        if (!name.startsWith(mCurrentDirInZip) ||
            !name.substring(mCurrentDirInZip.length()).toLowerCase().matches(pattern)) {
          continue;
        }
        HashMap<String, Object> map = new HashMap<String, Object>();
        // Searching from length minus 2 skips a folder entry's trailing slash: "a/b/" gives index
        // 1, so the name starts at 2 and becomes "b".
        int start = name.lastIndexOf(File.separator, name.length() - 2);
        start = (-1 == start) ? 0 : start + 1;
        String newName;
        String text;
        int i;
        // Rows are inserted in sorted place rather than sorted afterwards: folders stay before
        // files and each group is ordered by text.
        int startIndex = isInTopDir() ? 0 : 1; // Skip dir up one level.
        if (entry.isDirectory()) {
          newName = name.substring(start, name.length() - 1);
          text = new String(newName);
          // The scan stops at the first non-folder row or the first folder whose text is greater,
          // giving the insertion index for the new folder.
          for (i = startIndex; i < mItemList.size(); ++i) {
            HashMap<String, Object> m = mItemList.get(i);
            if (((Integer) m.get("image")).intValue() != R.drawable.folder) {
              break;
            }
            if (text.compareTo((String) m.get("text")) < 0) {
              break;
            }
          }
        } else {
          newName = name.substring(start);
          // The dot is searched in the full entry name, and text drops the extension, so "a/x.pgn"
          // shows as "x".
          int dot = name.lastIndexOf('.');
          text = name.substring(start, dot);
          // Only flagged file rows are compared, so folders and the up row are stepped over; if no
          // file sorts after this one, i ends at the list size and the row is appended.
          for (i = startIndex; i < mItemList.size(); ++i) {
            HashMap<String, Object> m = mItemList.get(i);
            if (((Integer) m.get("image")).intValue() == R.drawable.flag_set ||
                ((Integer) m.get("image")).intValue() == R.drawable.flag_unset) {
              if (text.compareTo((String) m.get("text")) < 0) {
                break;
              }
            }
          }
        }
        map.put("text", text);
        map.put("name", newName);
        if (!entry.isDirectory()) {
          if (pref.getBoolean(directoryAppend(mCurrentDirInZip, newName), false)) {
            map.put("image", R.drawable.flag_set);
          } else {
            map.put("image", R.drawable.flag_unset);
          }
        } else {
          map.put("image", R.drawable.folder);
        }
        mItemList.add(i, map);
      }
      // Colors are assigned after all insertions, so they alternate by the rows' final order.
      for (int i = 0; i < mItemList.size(); ++i) {
        HashMap<String, Object> m = mItemList.get(i);
        m.put("color",
            i % 2 == 0 ? new Integer(0xffc0c0c0) : new Integer(0xffd0d0d0));
      }
    } catch (Exception e) {
      // A read error is only logged; rows added before it stay in the list.
      Log.d("chess", "" + e);
    }
    mListAdapter.notifyDataSetChanged();
  }

  public void onEnter(View v) {
    // mFilename is non-null only after a successful preview, and CanjuPlay receives both the FEN
    // and the zip path.
    if (mFilename != null) {
      Intent intent = new Intent(this, CanjuPlay.class);
      intent.putExtra("init", mInitData);
      intent.putExtra("filename", mFilename);
      intent.putExtra("from", "canju");
      startActivity(intent);
    }
  }
}
