/*
 * Lists the saved board files (.pgn, .xqr, .xqf) in a folder under Util.xq(), previews the
 * selected one on a ChessView, and either hands a position back or saves one, depending on the
 * "save" extra of the starting intent. onCreate reads the intent extras and binds mItemList to the
 * list. onResume rebuilds the rows through updateList and previews a default row through loadSave.
 * mPosition is the shared cursor: row clicks, the long-click delete and onEnter all read or move
 * it. In save mode the last row is always a "new" entry with no filename, and onEnter either saves
 * under a chosen name or returns the previewed FEN, or opens Replay on the file.
 */
package solveza.chess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class BoardPicker extends Activity
    implements ListView.OnItemClickListener,
    ListView.OnItemLongClickListener {

  /**
   * Folder built in onCreate; every file listed, renamed, deleted, previewed or saved is resolved
   * against it.
   */
  String mBoardRoot = null;
  ArrayList<HashMap<String, Object>> mItemList = null;
  String mFilename = null;
  /**
   * FEN of the previewed file, or null when it could not be loaded; onEnter returns it in load
   * mode.
   */
  String mInitData = null;
  /**
   * Position passed in through the "init" extra; saveTo writes it to disk.
   */
  String mInitToSave = null;
  /**
   * Suggested name from the "name" extra, used to prefill the new-name dialog.
   */
  String mName = null;

  ChessView mChessView = null;
  ListView mListView = null;
  SimpleAdapter mListAdapter = null;

  /**
   * Index into mItemList of the selected row.
   */
  int mPosition = 0;
  /**
   * Overwritten in onCreate whenever an intent is present, where a missing "save" extra means load
   * mode.
   */
  boolean mSave = true;
  boolean mStartReplay = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.canju_picker);
    // File.mkdir below creates only the last path component, so the folder returned by Util.xq()
    // must already exist for it to succeed.
    mBoardRoot = Util.xq() + File.separator + getString(R.string.self_board);
    File dir = new File(mBoardRoot);
    if (!dir.exists()) {
      dir.mkdir();
    }

    Button btn = (Button) findViewById(R.id.canju_picker_enter);
    Intent intent = getIntent();
    if (intent != null) {
      mSave = intent.getBooleanExtra("save", false);
      mStartReplay = intent.getBooleanExtra("startReplay", false);
      mInitToSave = intent.getStringExtra("init");
      mName = intent.getStringExtra("name");
    }
    if (mSave) {
      btn.setText(R.string.save);
    } else {
      btn.setText(R.string.load);
    }

    mItemList = new ArrayList<HashMap<String, Object>>();
    mListView = (ListView) findViewById(R.id.canju_picker_list);
    mListView.setOnItemClickListener(this);
    mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    mListView.setOnItemLongClickListener(this);

    mChessView = (ChessView) findViewById(R.id.canju_picker_chess_view);
    boolean plainRows = true;

    if (plainRows) {
      // Show icons.
      mListAdapter = new SimpleAdapter(this, mItemList, R.layout.list_item,
          new String[]{"name", "image"},
          new int[]{R.id.item_text, R.id.item_icon});
    } else {
      // Alternate background color.
      mListAdapter = new SimpleAdapter(this, mItemList, R.layout.list_item,
          new String[]{"name", "image", "color"},
          new int[]{R.id.item_text, R.id.item_icon, R.id.list_item});
      // Binds an Integer "color" value as the background of the row layout; returning false for
      // other views leaves them to SimpleAdapter's default binding.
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
    mListView.setAdapter(mListAdapter);
  }

  @Override
  public void onResume() {
    super.onResume();
    // The list is rebuilt on every resume, so files changed while this screen was hidden show up.
    updateList();
    if (mSave) {
      // In save mode this picks the trailing "new" row, whose missing filename makes loadSave
      // clear the board; in load mode it picks the first file.
      mPosition = mItemList.size() - 1;
    } else {
      mPosition = 0;
    }
    mListView.setSelection(mPosition);
    loadSave(mPosition);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    view.setSelected(true);
    mPosition = position;
    loadSave(mPosition);
  }

  @Override
  public boolean onItemLongClick(
      AdapterView<?> adapter, View view, int pos, long id) {
    // The "new" row has no file behind it, so it gets no rename or delete menu; returning true
    // still consumes the long click.
    if (mSave && pos == mItemList.size() - 1) {
      // Item for saving new.
      return true;
    }
    // Copied into a final local so the nested dialog listeners can read the row index.
    final int fpos = pos;

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle((String) mItemList.get(pos).get("name"));
    // The option index follows the order of R.array.replay_picker_long_click: 0 renames, 1
    // deletes.
    builder.setItems(R.array.replay_picker_long_click,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            if (id == 0) {
              final EditText et = new EditText(BoardPicker.this);
              LinearLayout.LayoutParams lp =
                  new LinearLayout.LayoutParams(
                      LinearLayout.LayoutParams.MATCH_PARENT,
                      LinearLayout.LayoutParams.WRAP_CONTENT);
              et.setLayoutParams(lp);
              final String textOld =
                  (String) mItemList.get(fpos).get("name");
              et.setText(textOld);
              et.addTextChangedListener(new TextWatcher() {
                  @Override
                  public void beforeTextChanged(
                      CharSequence cs, int start, int before, int count) {
                  }

                  @Override
                  public void onTextChanged(
                      CharSequence cs, int start, int before, int count) {
                    // The warning checks only for a .xqr file with that name, whatever the row's
                    // real extension; an empty name clears the warning.
                    String name = "" + cs;
                    if (name.length() == 0 ||
                        !(new File(mBoardRoot, name + ".xqr")).exists()) {
                      et.setError(null);
                    } else {
                      et.setError(getString(R.string.self_already_exists));
                    }
                  }

                  @Override
                  public void afterTextChanged(Editable e) {
                  }
                });
              new AlertDialog.Builder(BoardPicker.this)
                  .setTitle(R.string.replay_picker_rename)
                  .setView(et)
                  .setPositiveButton(android.R.string.ok,
                      new DialogInterface.OnClickListener() {
                        public void onClick(
                            DialogInterface dialog, int whichButton) {
                          // For a file "a.b.xqr" the display name is "a", so renaming to "c" keeps
                          // the suffix ".b.xqr" and gives "c.b.xqr".
                          String textNew = et.getText().toString();
                          if (!textNew.equals(textOld)) {
                            // The file keeps what follows its display name, e.g. ".pgn".
                            String file = (String) mItemList.get(fpos).get("filename");
                            (new File(mBoardRoot, file))
                            .renameTo(
                                new File(mBoardRoot, textNew + file.substring(textOld.length())));
                            // Rereading the folder means the list shows the file under its new
                            // name only if the rename took effect on disk.
                            updateList();
                          }
                        }
                      })
                  .setNegativeButton(android.R.string.cancel,
                      new DialogInterface.OnClickListener() {
                        public void onClick(
                            DialogInterface dialog, int whichButton) {
                        }
                      })
                  .show();
            }
            if (id == 1) {
              final String file =
                  (String) mItemList.get(fpos).get("filename");
              new AlertDialog.Builder(BoardPicker.this)
                  .setTitle((String) mItemList.get(fpos).get("name"))
                  .setMessage(R.string.replay_remove_step_confirm)
                  .setPositiveButton(android.R.string.ok,
                      new DialogInterface.OnClickListener() {
                        public void onClick(
                            DialogInterface dialog, int whichButton) {
                          (new File(mBoardRoot, file)).delete();
                          // Row indices shift after the reread, which is why the selection is
                          // clamped next.
                          updateList();
                          // A selection past the shorter list moves to its last row.
                          mPosition = Math.min(mPosition, mItemList.size() - 1);
                        }
                      })
                  .setNegativeButton(android.R.string.cancel,
                      new DialogInterface.OnClickListener() {
                        public void onClick(
                            DialogInterface dialog, int whichButton) {
                        }
                      })
                  .show();
            }
          }
        });
    builder.show();
    return true;
  }

  /**
   * position must be a valid index into mItemList; an empty list or a row without a filename (the
   * save-mode "new" row) just clears the board.
   */
  public void loadSave(int position) {
    if (mItemList.size() == 0) {
      mChessView.clear();
      return;
    }

    String filename = (String) mItemList.get(position).get("filename");
    if (filename == null) {
      mChessView.clear();
      return;
    }

    Loader loader =
        Loader.loadReplay(new File(mBoardRoot + File.separator + filename));
    // A null loader means the file could not be read, and the board is then cleared; otherwise the
    // initial pieces and side to move become a FEN string.
    mInitData = loader == null ? null :
        PgnLoader.toFen(loader.mInitData, loader.mTurn);
    if (mInitData != null) {
      mChessView.initBoard(mInitData);
    } else {
      mChessView.clear();
    }
  }

  /**
   * Rebuilds mItemList from the folder on disk, then appends the "new" row in save mode, and
   * notifies the adapter.
   */
  void updateList() {
    mItemList.clear();
    // List local files.
    {
      File dir = new File(mBoardRoot);
      // Accepts visible regular files whose lowercased name ends in .pgn, .xqr or .xqf, so
      // extensions match regardless of case.
      File [] files = dir.listFiles(new FileFilter() {
          @Override
          public boolean accept(File file) {
            if (!file.isHidden() &&
                !file.isDirectory() &&
                file.getName().toLowerCase().matches("^.*\\.(pgn|xqr|xqf)$")) {
              return true;
            }
            return false;
          }
        }
        );
      // listFiles returns null when the folder is missing or cannot be read, leaving the list with
      // no file rows.
      if (files != null) {
        // String.compareTo is case-sensitive, so names starting with capitals sort before
        // lowercase ones.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
              return f1.getName().compareTo(f2.getName());
            }
          }
          );
        for (File file : files) {
          HashMap<String, Object> map = new HashMap<String, Object>();
          String name = file.getName();
          // The display name stops at the first dot, so "a.b.xqr" shows as "a"; the rename above
          // relies on this prefix length.
          map.put("name", name.substring(0, name.indexOf(".")));
          map.put("filename", name);
          map.put("image", new Integer(R.drawable.ic_chess));
          // Alternates two background colors by row parity.
          map.put("color", mItemList.size() % 2 == 0 ?
              new Integer(0xffc0c0c0) : new Integer(0xffd0d0d0));
          mItemList.add(map);
        }
      }
    }

    if (mSave) {
      // This row gets no "filename" key; loadSave, onItemLongClick and onEnter tell it apart by
      // that key or by its last position.
      HashMap<String, Object> map = new HashMap<String, Object>();
      map.put("name", getString(R.string.self_loader_new));
      map.put("image", new Integer(R.drawable.ic_chess));
      map.put("color", mItemList.size() % 2 == 0 ?
              new Integer(0xffc0c0c0) : new Integer(0xffd0d0d0));
      mItemList.add(map);
    }
    mListAdapter.notifyDataSetChanged();
  }

  /**
   * The extension comes from the "replay_format" preference (default "xqr") and the text encoding
   * from "pgn_encoding" (default "GBK"). Any exception while saving is reported only through the
   * failure message; both outcomes return RESULT_OK with an "info" text, show it in a toast and
   * close the activity.
   */
  void saveTo(String name) {
    String ext = Setting.getPrefString(this, "replay_format", "xqr");
    String path = mBoardRoot + File.separator + name + "." + ext;
    boolean done = false;
    try {
      Loader loader = new Loader();
      loader.setInit(mInitToSave);
      Loader.saveReplay(loader, path,
          Setting.getPrefString(this, "pgn_encoding", "GBK"));
      done = true;
    } catch (Exception e) {
    }
    String info;
    if (done) {
      info = getString(R.string.self_saved_to) + path;
      Intent intent = new Intent();
      intent.putExtra("info", info);
      setResult(Activity.RESULT_OK, intent);
    } else {
      info = getString(R.string.self_saved_failed) + name;
      Intent intent = new Intent();
      intent.putExtra("info", info);
      setResult(Activity.RESULT_OK, intent);
    }

    Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
    finish();
  }

  void showPromptNameDialog() {
    final EditText et = new EditText(this);
    LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    et.setLayoutParams(lp);
    // Without a suggested name the field starts empty.
    if (mName != null) {
      et.setText(mName);
    }
    et.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(
            CharSequence cs, int start, int before, int count) {
        }

        @Override
        public void onTextChanged(
            CharSequence cs, int start, int before, int count) {
          String name = "" + cs;
          // The warning here only informs the user: OK below still saves under a name that already
          // exists.
          if (name.length() == 0 ||
              !(new File(mBoardRoot, name + ".xqr")).exists()) {
            et.setError(null);
          } else {
            et.setError(getString(R.string.self_already_exists));
          }
        }

        @Override
        public void afterTextChanged(Editable e) {
        }
      });

    new AlertDialog.Builder(this)
        .setView(et)
        .setTitle(R.string.self_loader_name)
        .setPositiveButton(R.string.ok,
                           new DialogInterface.OnClickListener() {
                             public void onClick(
                                 DialogInterface dialog, int whichButton) {
                               String name = et.getText().toString();
                               // An empty name closes the dialog without saving.
                               if (name.length() != 0) {
                                 saveTo(name);
                               }
                             }
                           })
        .show();
  }

  /**
   * In save mode an existing row is saved again under its display name, using the current
   * preference extension, while the last row asks for a new name.
   */
  public void onEnter(View v) {
    if (mSave) {
      if (mPosition != mItemList.size() - 1) {
        saveTo((String) mItemList.get(mPosition).get("name"));
      } else {
        showPromptNameDialog();
      }
      return;
    }

    // Load mode with no files has nothing to return.
    if (mItemList.size() == 0) {
      return;
    }

    Intent intent = new Intent();
    // Without "startReplay" the previewed FEN goes back to the caller; it may be null if the file
    // failed to load.
    if (!mStartReplay) {
      intent.putExtra("init", mInitData);
      setResult(Activity.RESULT_OK, intent);
      finish();
    } else {
      String filename =
          (String) mItemList.get(mPosition).get("filename");
      String fullname = mBoardRoot + File.separator + filename;
      // The replay is started on top of this activity, which stays open.
      Intent replayIntent = new Intent(this, Replay.class);
      replayIntent.putExtra("filename", fullname);
      startActivity(replayIntent);
    }
  }

  /**
   * Contextual action mode for removing checked rows: a row is dropped from mItemList only if the
   * "self_save" preference set holds an entry whose text before ":" equals the row's name, and the
   * set is then rewritten.
   */
  private class ModeCallback implements ListView.MultiChoiceModeListener {
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.replay_picker_remove, menu);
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
        case R.id.replay_remove :
          SparseBooleanArray items =
              mListView.getCheckedItemPositions();
          if (items != null && items.size() > 0) {
            SharedPreferences pref = Setting.getPref(BoardPicker.this);
            Set<String> localSaved =
                pref.getStringSet("self_save", /*default*/null);
            Set<String> newSaved = new HashSet<String>();
            // Checked positions are walked from the highest key down, so removing a row by index
            // does not shift the rows still to be visited.
            for (int i = items.size() - 1; i >= 0; --i) {
              if (items.valueAt(i)) {
                int id = items.keyAt(i);
                String name = (String) mItemList.get(id).get("name");
                boolean found = false;
                if (localSaved != null) {
                  for (String s : localSaved) {
                    String parts[] = s.split(":");
                    if (!parts[0].equals(name)) {
                      newSaved.add(s);
                    } else {
                      found = true;
                    }
                  }
                }
                if (found) {
                  mItemList.remove(id);
                }
              }
            }
            SharedPreferences.Editor spe = pref.edit();
            spe.putStringSet("self_save", newSaved);
            spe.commit();
            mListAdapter.notifyDataSetChanged();
          }

          mode.finish();
          break;
        default :
          break;
      }
      return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

    @Override
    public void onItemCheckedStateChanged(
        ActionMode mode, int position, long id, boolean checked) {
      // The action bar title shows how many rows are checked.
      mode.setTitle("" + mListView.getCheckedItemCount());
    }
  }
}
