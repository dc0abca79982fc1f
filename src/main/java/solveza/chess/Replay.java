/*
 * Shows a chess game record on a board with a move list and a level spinner, and lets the user
 * step through it, branch into alternative moves, annotate, edit, save and export it. onCreate
 * picks a Loader subclass by file extension (or a zip entry inside the assets), and LoaderTask
 * fills it off the UI thread before it sets up the board and calls updateList. Every handler
 * shares mCurrent, the tree node whose move is last on the board, and mList, the line shown from
 * the first move down to the end. Handlers keep the board in step with mCurrent by calling move
 * for each step down the tree and retreat for each step up. mChanged records unsaved edits, which
 * drive the save prompt on back and the temp file kept across recreation.
 */
package solveza.chess;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Replay extends Activity implements 
	ListView.OnItemClickListener,
	ListView.OnItemLongClickListener,
	Spinner.OnItemSelectedListener,
	Button.OnLongClickListener
{
	/**
	 * Board view. Its mState holds the shown position, which the navigation code keeps equal to
	 * the path from the root to mCurrent.
	 */
	private ReplayView mChessView;
	/**
	 * The record being shown: the move tree rooted at mRoot, header fields and init data. It must
	 * be set before updateList runs, because updateList seeds mCurrent from mRoot.
	 */
	private Loader mLoader;
	private SimpleAdapter mAdapter;
	private ListView mListView;
	private CountDownTimer mTimer = null;
	/**
	 * Either a plain path or the form "assets:<zip>:<entry>". It is null for a record that has
	 * never been saved, and then saveReplay asks for a name.
	 */
	private String mFilename = null;
	/**
	 * Directory that a new record is saved into; askForFilename and showNewReplayDialog check it
	 * for name clashes.
	 */
	private String mCurrentDir = null;
	/**
	 * Slash-separated child indexes from the root, for example "0/2/1". LoaderTask replays them
	 * once the record is loaded.
	 */
	private String mBranch = null;
	/**
	 * Set for records opened from the assets; onPrepareOptionsMenu then uses the reduced menu.
	 */
	private boolean mShowReplayInAssets = false;
	/**
	 * Set by every edit and cleared by a successful save. It decides whether back asks to save and
	 * whether onSaveInstanceState writes a temp file.
	 */
	private boolean mChanged = false;
	/**
	 * File name of the last successful save; it is returned to the caller as "new_replay".
	 */
	private String mNewReplay = null;
	private boolean mHeaderGenerated = false;
	/**
	 * True while the route list from selectRoutesFromList is open. makeMove refuses moves then,
	 * and onClick and onBackPressed only close the list.
	 */
	private boolean mSelectingRoute = false;
	private ListView mRouteListView = null;
	private LinearLayout mReplayListPanel = null;
	/**
	 * Remembers whether the list panel was gone before the route list forced it visible, so
	 * closing the route list can hide it again.
	 */
	private boolean mReplayListPanelHidden = true;
	private Spinner mPu = null;
	/**
	 * One spinner entry per node on the shown line, root included, so a spinner position equals a
	 * node level.
	 */
	ArrayList<String> mPuList = null;
	ArrayAdapter<String> mPuAdapter = null;
	/**
	 * Rows are the data maps of the tree nodes themselves (root excluded), so row index equals
	 * node level minus one.
	 */
	private ArrayList<HashMap<String, Object>> mList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Current node in mLoader's tree; its move is the last one played on the board.
	 */
	TreeNode<HashMap<String, Object>> mCurrent = null;
	SmartAi mAi = null;
	/**
	 * The popup on screen; showJiePanel and selectRoutes both reuse this field, and its button
	 * handlers dismiss it.
	 */
	PopupWindow mPop = null;
	/**
	 * Route handed to showJiePanel; the eat buttons and the dismiss handler write the chosen
	 * capture value back into it.
	 */
	ChessRoute mCurrentRoute = null; 
	/**
	 * FEN field of the new-record dialog. onStartEditor reads it, so it needs showNewReplayDialog
	 * to have run first.
	 */
	EditText mFenEdit = null;
	
	static final int COMMENT_DURATION = 60;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    // Android only accepts window features before setContentView. This one backs the progress
	    // spinner used by aiGetRoute.
	    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.replay);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		mChessView = (ReplayView)findViewById(R.id.chess_view);
		
		// An optional background image; if it can't be loaded, the exception is swallowed and the
		// layout background stays.
		if(mChessView.mAllowConfig)
		{
			try
			{
				Drawable b = new BitmapDrawable(getResources(), String.format("%s/res/bg.png", Util.xq()));
				mChessView.setBackground(b);
			}
			catch(Exception e)
			{
			}
		}
		
		// Binds the "num", "step" and "var" keys of each row map to the three text views of a step
		// row.
		mAdapter = new SimpleAdapter(this, mList, R.layout.replay_step,
				new String[]{"num","step", "var"}, new int[]{R.id.replay_num,R.id.replay_text,R.id.replay_var});
		mListView = (ListView) findViewById(R.id.step_list);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setScrollbarFadingEnabled(false);
		mListView.setOnItemLongClickListener(this);
		
		mReplayListPanel = (LinearLayout)findViewById(R.id.replay_list_panel);
		
		mRouteListView = (ListView)findViewById(R.id.replay_routes);
		
		mPu = (Spinner)findViewById(R.id.replay_pu);
		mPuList = new ArrayList<String>();
		mPuAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, mPuList);
		mPu.setAdapter(mPuAdapter);
		mPu.setOnItemSelectedListener(this);
		
		
		Button btnJin = (Button) findViewById(R.id.replay_jin);
		btnJin.setOnLongClickListener(this);

		Button btnTui = (Button) findViewById(R.id.replay_tui);
		btnTui.setOnLongClickListener(this);

		// With a "filename" extra an existing record is opened. Without one, a new record is
		// started in the "dir" directory.
		Intent intent = getIntent();
		if(intent.getStringExtra("filename")!= null)
		{
			mFilename = intent.getStringExtra("filename");
			mBranch = intent.getStringExtra("branch");
			// After recreation the saved branch replaces the one from the intent. A saved temp
			// file holds unsaved edits, so mChanged is set again.
			if(savedInstanceState != null)
			{
				mBranch = savedInstanceState.getString("mBranch", null);
				String tempFile = savedInstanceState.getString("tempFile", null);
				if(tempFile != null)
				{
					// Unsaved edits come back from the temp file instead of the original file.
					mLoader = new XqrLoader(tempFile);
					mChanged = true;
					mShowReplayInAssets = mFilename.startsWith("assets");
				}
			}
		}
		else
		{
			// 新建
			mCurrentDir = intent.getStringExtra("dir");
			// For a new record, the name chosen before recreation comes back from the bundle,
			// along with any temp file.
			if(savedInstanceState != null)
			{
				mFilename = savedInstanceState.getString("filename", null);
				mBranch = savedInstanceState.getString("mBranch", null);
				String tempFile = savedInstanceState.getString("tempFile", null);
				if(tempFile != null)
				{
					mLoader = new XqrLoader(tempFile);
					mChanged = true;
				}
			}
		}
		
		// A loader is chosen here only when none was restored from a temp file.
		if(mFilename != null && mLoader == null)
		{
			String file = mFilename;
			// Asset records look like "assets:a.zip:dir/g.pgn", which splits into
			// {"assets","a.zip","dir/g.pgn"}. The loop stops with the zip stream positioned at the
			// matching entry, and the loader then reads that entry from it.
			if(file.startsWith("assets"))
			{
				mShowReplayInAssets = true;
				try
				{
					String parts[] = file.split(":");
					ZipInputStream zip = new ZipInputStream(getAssets().open(parts[1]));
			        ZipEntry e;
					boolean found = false;
					while ((e = zip.getNextEntry()) != null) 
					{
						String name = e.getName();
						if(name.equals(parts[2]))
						{
							found = true;
							break;
						}
					}
					if(found)
					{
						String extension = parts[2].substring(parts[2].lastIndexOf('.')+1).toLowerCase();
						if(extension.equals("pgn"))
						{
							mLoader = new PgnLoader(zip);
						}
						else if(extension.equals("xqf"))
						{
							mLoader = new XqfLoader(zip);
						}
						else if(extension.equals("xqr"))
						{
							mLoader = new XqrLoader(zip);
						}
						else
						{
							// An unsupported extension or a missing entry clears mFilename and
							// closes the zip, so the code below treats this as a new record.
							mFilename = null;
							zip.close();
						}
					}
					else
					{
						mFilename = null;
						zip.close();
					}
				}
				catch(Exception e)
				{
					// An exception is only logged. mLoader stays null and the new-record path
					// below runs.
					Log.d("chess", ""+e);
				}
			}
			else
			{
				// The extension is compared in lower case, so "Game.PGN" loads as PGN.
				String extension = file.substring(file.lastIndexOf('.')+1);
				if (extension.toLowerCase().equals("pgn")) 
				{
					mLoader = new PgnLoader(file);
				}
				else if (extension.toLowerCase().equals("xqf"))
				{
					mLoader = new XqfLoader(file);
				}
				else if (extension.toLowerCase().equals("xqr")) 
				{
					mLoader = new XqrLoader(file);
				}
				else if (extension.toLowerCase().equals("gif")) 
				{
					// GifLoader.load returns null on failure and leaves a code in mErrorCode. Only
					// the two known codes produce a toast.
					GifLoader gif = new GifLoader();
					mLoader = gif.load(file);
					if(mLoader == null)
					{
						int ret = gif.mErrorCode;
						if(ret != 0)
						{
							if(ret == GifLoader.ERR_NOT_GIF)
							{
								Toast.makeText(this, getString(R.string.replay_invalid_gif),
											Toast.LENGTH_SHORT).show();
								Log.d("chess","invalid gif");
							}
							else if(ret == GifLoader.ERR_NO_XQR)
							{
								Toast.makeText(this, 
										getString(R.string.replay_no_xqr_found),
										Toast.LENGTH_SHORT).show();
								Log.d("chess","no xqr found");
							}
						}
					}
				}
				else
				{
					mFilename = null;
				}
			}
		}

		// Loading runs in the background. The updateList at the end of onCreate runs first, on the
		// tree as it is now, and LoaderTask.onPostExecute refreshes again once the load is done.
		// Without a loader, an empty record is created and the user picks the kind of new record.
		if (mLoader != null) 
		{
			new LoaderTask().execute();
		}
		else
		{
			mLoader = new Loader();
			showNewReplaySelection();
		}
		
		// The title uses the base name, for example "/d/q/Game1.xqr" gives "Game1". Without a dot,
		// the whole filename is used.
		if(mFilename != null)
		{
			String name = mFilename;
			int sep = mFilename.lastIndexOf(File.separator);
			if(sep == -1)
				sep = 0;
			else
				++sep;
			int dot = mFilename.lastIndexOf('.');
			if(dot != -1)
				name = mFilename.substring(sep, dot);
			setTitle(String.format("%s(%s)", getString(R.string.app_name), name));
		}
		else
		{
			setTitle(getString(R.string.app_name));
		}
		
		updateList();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("filename", mFilename);
		// getBranch ends with '/', which is cut before storing. At the root it returns "", so no
		// branch is stored.
		String branch = getBranch();
		if(branch.length() > 0)
		{
			outState.putString("mBranch", branch.substring(0, branch.length()-1));  // remove last '/'
		}
		// Unsaved edits survive recreation through temp.xqr in the app's external files dir,
		// which onCreate reads back in place of the file named in the intent.
		if(mChanged)
		{
			boolean ok = true;
			String tempFile = getExternalFilesDir(null) + File.separator +"temp.xqr";
			try
			{
				new XqrLoader().save(mLoader, tempFile);
			}
			catch(Exception e)
			{
				Log.d("chess",""+e);
				e.printStackTrace();
				ok = false;
			}
			// The temp path is stored only if the save succeeded. Otherwise onCreate reopens the
			// file from the intent and the edits are lost.
			if(ok)
			{
				outState.putString("tempFile",tempFile);
			}
		}
	}

	/**
	 * Builds the path from the root to mCurrent as child indexes, walking up and prepending. For
	 * example, the second child of the root's first child gives "0/1/". Each index is the first
	 * sibling whose route eq the node's route, so it relies on makeMove keeping sibling routes
	 * distinct. A null mCurrent or the root gives "".
	 */
	String getBranch()
	{
		String branch = "";
		for(TreeNode<HashMap<String, Object>> node = mCurrent; node!=null && node.parent != null; node = node.parent)
		{
			ChessRoute route = (ChessRoute)node.data.get("route");
			int i;
			for(i=0; i<node.parent.children.size(); ++i)
			{
				ChessRoute routeOfSibling = (ChessRoute)node.parent.children.get(i).data.get("route");
				if(routeOfSibling.eq(route))
					break;
			}
			branch = i+"/" + branch;
		}
		return branch;
	}
	
	/**
	 * Adds a move below mCurrent. It returns false without change if nothing is loaded or the
	 * route list is open. It also returns false, with a toast, if a child already has an eq route.
	 */
	boolean makeMove(ChessRoute route)
	{
		dismissComment();
		if(mCurrent == null || mSelectingRoute)
			return false;
		boolean ok = true;
		if(mCurrent.children.size() >= 1)
		{
			for(TreeNode<HashMap<String, Object>> node: mCurrent.children)
			{
				ChessRoute routeOfMap = (ChessRoute)node.data.get("route");
				if(route.eq(routeOfMap))
					ok = false;
			}
		}
		if(ok)
		{
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Stores the value of the target square into the route as its capture, before the
			// route is added to the tree.
			route.eat(mChessView.mState.mIndex[route.x2()][route.y2()]);
			map.put("route", route);
			// The step text is computed on a copy of the board state.
			ChessState state = new ChessState(mChessView.mState);
			map.put("step", PgnLoader.getText(route, state));
			// addTree appends under mLoader.mCurrent and advances it to the new node, which then
			// becomes this activity's mCurrent.
			mLoader.mCurrent = mCurrent;
			mLoader.addTree(map);
			mCurrent = mLoader.mCurrent;
			mChanged = true;
			updateList();
		}
		else
		{
			Toast.makeText(this, R.string.self_already_exists, Toast.LENGTH_SHORT).show();
		}
		return ok;
	}
	
	/**
	 * Handles a move that leaves a value unset. Either the moved piece's target square has its low
	 * three bits all set, or the capture (any eat() other than -1) has bits 0x38 all set. The
	 * original values are saved into route.jie, and a popup lists the types that side still has
	 * hidden. Choosing one writes it into the board and the init data. Closing the popup with the
	 * move's type still unset undoes the move.
	 */
	void showJiePanel(ChessRoute route)
	{
		mCurrentRoute = route;
		boolean moveUnknown, eatUnknown;
		moveUnknown = ((mChessView.mState.mIndex[route.x2()][route.y2()]&7)==7);
		int eat = route.eat();
		eatUnknown = (eat != -1 && (eat&0x38)==0x38);
		if((!moveUnknown&&!eatUnknown))
			return;
		if(moveUnknown)
		{
			// Keeps the target square's value in bits 8 to 15 of jie; resetInit reads it back from
			// there.
			route.jie &= ~0xff00;
			route.jie |= mChessView.mState.mIndex[route.x2()][route.y2()]<<8;
		}
		
		if(eatUnknown)
		{
			// Keeps the unset capture value in the low byte of jie, which resetInit restores.
			route.jie &= ~0x00ff;
			route.jie |= eat;
		}
		int color = mChessView.mState.getColor(route.x2(), route.y2());
		
		final ChessRoute fRoute = new ChessRoute(route);
		LayoutInflater factory = LayoutInflater.from(this);
		final View view = factory.inflate(R.layout.popup_jie, null);
		View button = view.findViewById(R.id.dialog_btn);
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mPop.dismiss();
			}
		} );

		View btnPanel = findViewById(R.id.button_panel);
		
		LinearLayout layout = (LinearLayout)view.findViewById(R.id.replay_move_panel);
		if(moveUnknown)
			view.findViewById(R.id.replay_move_panel_container).setVisibility(View.VISIBLE);
		// Types 1 to 6 are offered only if getHidden reports some left. Each button's id is its
		// type, which onClick reads back.
		for(int i=1; i<7; ++i)
		{
			if(mChessView.mState.getHidden(color, i) == 0) continue;
			RadioButton btn = new RadioButton(this);
			btn.setLayoutParams(new LinearLayout.LayoutParams(mChessView.mGap, mChessView.mGap));
			btn.setTextColor(0xffffffff);
			btn.setGravity(Gravity.CENTER);
			String[][] text = new String[][]{
					new String[]{"将", "士", "象", "马", "车", "炮", "卒"}, 
					new String[]{"帅", "仕", "相", "马", "车", "炮", "兵"}};
			btn.setText(text[color][i]);
			btn.setBackgroundResource(color==0?R.drawable.check_black:R.drawable.check_red);
			btn.setButtonDrawable(new StateListDrawable());
			btn.setId(i);
			btn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v)
				{
					int cat = v.getId();
					int x1 = fRoute.x1();
					int y1 = fRoute.y1();
					int x2 = fRoute.x2();
					int y2 = fRoute.y2();
					int old = mChessView.mState.mIndex[x2][y2];
					// Puts the chosen type in the low three bits of the square. For example, old
					// 0x0F with cat 3 gives 0x0B.
					old = (old&(~7))|cat;
					mChessView.mState.mIndex[x2][y2] = old;
					mChessView.invalidate();
					
					// Rebuilds the value for the starting square's init entry. Bit 7 is kept, bit
					// 6 is set, the type goes into bits 3 to 5, and the old bits 3 to 5 move to
					// bits 0 to 2. For example, 0x0B with cat 3 gives 0x59.
					old = (old&0x80)|0x40|(cat<<3)|((old>>3)&7);
					setInit(x1,y1,old);
				}
			});
			layout.addView(btn);
		}
		
		LinearLayout eatLayout = (LinearLayout)view.findViewById(R.id.replay_eat_panel);
		if(eatUnknown)
			view.findViewById(R.id.replay_eat_panel_container).setVisibility(View.VISIBLE);
		// The capture belongs to the other side, hence color^1.
		for(int i=1,eatColor=color^1; i<7; ++i)
		{
			if(mChessView.mState.getHidden(eatColor, i) == 0) continue;
			RadioButton btn = new RadioButton(this);
			btn.setLayoutParams(new LinearLayout.LayoutParams(mChessView.mGap, mChessView.mGap));
			btn.setTextColor(0xffffffff);
			btn.setGravity(Gravity.CENTER);
			String[][] text = new String[][]{
					new String[]{"将", "士", "象", "马", "车", "炮", "卒"}, 
					new String[]{"帅", "仕", "相", "马", "车", "炮", "兵"}};
			btn.setText(text[eatColor][i]);
			btn.setBackgroundResource(eatColor==0?R.drawable.check_black:R.drawable.check_red);
			btn.setButtonDrawable(new StateListDrawable());
			btn.setId(i);
			btn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v)
				{
					// The last route in mRouteList is the move just played. Its capture gets the
					// chosen type in bits 3 to 5, for example 0x3A with cat 4 gives 0x22. It is
					// then written to the board, to mCurrentRoute and to the target square's init
					// entry.
					ArrayList<ChessRoute> list = mChessView.mState.mRouteList;
					ChessRoute route = list.get(list.size()-1);
					int eat = (route.eat()&0xff);
					int cat = v.getId();
					eat = (eat&(~0x38))|(cat<<3);
					route.eat(eat);
					mChessView.updateDead();
					mCurrentRoute.eat(eat);
					
					int x2 = fRoute.x2();
					int y2 = fRoute.y2();
					setInit(x2,y2,eat);
				}
			});
			eatLayout.addView(btn);
		}
		
		// The popup takes the size of the button panel. The background drawable is what lets
		// PopupWindow close on an outside touch.
		mPop = new PopupWindow(view, btnPanel.getWidth(), btnPanel.getHeight() );
		mPop.setBackgroundDrawable(new BitmapDrawable());
		mPop.setOutsideTouchable(true);
		final boolean moveUnknownCopy = moveUnknown;
		final boolean eatUnknownCopy = eatUnknown;
		mPop.setOnDismissListener(new PopupWindow.OnDismissListener(){
			public void onDismiss(){
				ArrayList<ChessRoute> list = mChessView.mState.mRouteList;
				ChessRoute route = list.get(list.size()-1);
				int eat = route.eat();
				int x2 = route.x2();
				int y2 = route.y2();
				boolean abort = false;
				// The move is undone only if the move type still has its low three bits set. An
				// unset capture is first restored into the route and the init data, so nothing
				// from the popup survives.
				if(moveUnknownCopy && (mChessView.mState.mIndex[x2][y2]&7)==7) 
					abort = true;
				if(abort)
				{
					if(eatUnknownCopy)
					{
						eat |= 0x38;
						route.eat(eat);
						mCurrentRoute.eat(eat);
						setInit(x2,y2,eat);
					}
					// remove detaches the node and returns the node that becomes current. retreat
					// undoes the board move so the board and the tree agree again.
					mCurrent = mCurrent.remove();
					mChessView.retreat();
					updateList();
				}
			}
	    });
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			mPop.showAtLocation(mPu, Gravity.BOTTOM,0,0);
		else
			mPop.showAtLocation(mPu, Gravity.BOTTOM|Gravity.RIGHT,0,0);
	}

	/**
	 * Rebuilds both lists from the tree. It descends first children from mCurrent to the end of
	 * the line, then walks up to the root and prepends each node. The "var" column shows "(n)"
	 * when a node has n>1 siblings, else ✍ for a comment. A spinner entry such as "(2*)5/12" means
	 * level 5 of a 12-move line, with 2 alternatives and a comment.
	 */
	void updateList()
	{
		mPuList.clear();
		mList.clear();
		// Before the first refresh, mCurrent starts at the root of the loader's tree.
		if(mCurrent == null)
			mCurrent = mLoader.mRoot;
		// Follow the first children down to the end of the line
		TreeNode<HashMap<String, Object>> node = mCurrent;
		int num = 0;
		while((num = node.children.size()) >= 1)
		{
			node = node.children.get(0);
		}
		int depth = node.getLevel();
		while(node != null)
		{
			int level = node.getLevel();
			HashMap<String, Object> map = node.data;
			boolean bComment = node.data.get("comment")!=null?true:false;
			node = node.parent;
			if(node != null)
			{
				num = node.children.size();
				mList.add(0, map);
			}
			else
				num = 1;
			// This writes into the node's own data map, which is also what a saved record would
			// carry.
			map.put("var", num>1?("("+num+")"):(bComment?"✍":""));
			String extra = "";
			if(bComment || num > 1)
			{
				extra = String.format("(%s%s)", num>1?(""+num):"",bComment?"*":"");
			}
			mPuList.add(0, String.format("%s%d/%d", extra, level, depth));
		}
		mAdapter.notifyDataSetChanged();
		mPuAdapter.notifyDataSetChanged();
		updateSelection();
	}

	/**
	 * The list row of a node is its level minus one, and its spinner entry is its level. The list
	 * scrolls so the previous step is at the top.
	 */
	void updateSelection()
	{
		int level = mCurrent.getLevel()-1;
		mListView.smoothScrollToPositionFromTop(level-1, 0);
		mListView.setItemChecked(level, true);
		mPu.setSelection(mCurrent.getLevel());
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		dismissComment();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	/**
	 * The comment button only hides the comment. While the route list is open, any other click
	 * just closes it. Otherwise tui steps back and jin steps forward. Forward with several
	 * children opens the selectRoutes popup and returns early. A board that refuses the move
	 * leaves mCurrent unchanged. At the root or at a leaf only the comment and selection are
	 * refreshed.
	 */
	public void onClick(View v) 
	{
		if(v.getId() == R.id.replay_comment_button)
		{
			dismissComment();
		}
		else if(mSelectingRoute)
		{
			mSelectingRoute = false;
			mRouteListView.setVisibility(View.INVISIBLE);
			if(mReplayListPanelHidden)
			{
				mReplayListPanel.setVisibility(View.GONE);
			}
		}
		else
		{
			if (v.getId() == R.id.replay_tui && mCurrent.parent != null) 
			{
				dismissComment();
				mChessView.retreat();
				mCurrent = mCurrent.parent;
			}
	
			if (v.getId() == R.id.replay_jin && ! mCurrent.isLeaf())
			{
				dismissComment();
				if(mCurrent.children.size() != 1)
				{
					selectRoutes();
					return;
				}
				else
				{
					TreeNode<HashMap<String, Object>> node = mCurrent.children.get(0);
					ChessRoute route = (ChessRoute) node.data.get("route");
					if( ! mChessView.move(route, false) )
						return;
					mCurrent = node;
				}
			}
			String comment = (String) mCurrent.data.get("comment");
			if (comment != null)
			{
				showComment(comment);
			}
			updateSelection();
		}
	}
	
	/**
	 * Long press jumps to the next (jin) or previous (tui) alternative. It finds the nearest node,
	 * from mCurrent upwards, that has such a sibling. For example, at C under B where B has a next
	 * sibling B2, it retreats to B, then to B's parent, and plays B2. Returning true consumes the
	 * press, so no click follows.
	 */
	public boolean onLongClick(View v) 
	{
		TreeNode<HashMap<String, Object>> node = mCurrent;
		if(v.getId() == R.id.replay_jin)
		{
			while(node.getNextSibling() == null && node.parent != null)
				node = node.parent;
			if(node.parent != null)
			{
				while(mCurrent.getNextSibling() == null)
				{
					mCurrent = mCurrent.parent;
					mChessView.retreat();
				}
				
				node = mCurrent.getNextSibling();
				mCurrent = mCurrent.parent;
				mChessView.retreat();
				ChessRoute route = (ChessRoute) node.data.get("route");
				mChessView.move(route, false);
				mCurrent = node;
			}
		}

		if (v.getId() == R.id.replay_tui)
		{
			while(node.getPrevSibling() == null && node.parent != null)
				node = node.parent;
			if(node.parent != null)
			{
				while(mCurrent.getPrevSibling() == null)
				{
					mCurrent = mCurrent.parent;
					mChessView.retreat();
				}
				
				node = mCurrent.getPrevSibling();
				mCurrent = mCurrent.parent;
				mChessView.retreat();
				ChessRoute route = (ChessRoute) node.data.get("route");
				mChessView.move(route, false);
				mCurrent = node;
			}
		}

		String comment = (String) mCurrent.data.get("comment");
		if (comment != null)
		{
			showComment(comment);
		}
		// The shown line changes to the sibling's branch, so the lists are rebuilt rather than
		// only reselected.
		updateList();
		return (true);
	}

	/**
	 * The spinner position is the target level. Going forward, each step picks the child whose
	 * route equals the mList row at index level, which is the row for the next level, and plays
	 * it.
	 */
	public void onItemSelected(AdapterView<?> adapter, View view, int pos,long id)
	{
		if (mCurrent == null) return;
		
		dismissComment();
		int level = mCurrent.getLevel();
		// 前进
		if(level < pos)
		{
			while((level=mCurrent.getLevel()) != pos)
			{
				for(TreeNode<HashMap<String, Object>> node: mCurrent.children)
				{
					if(((ChessRoute)node.data.get("route")).equals(mList.get(level).get("route")))
					{
						mCurrent = node;
						break;
					}
				}
				ChessRoute route = (ChessRoute) mCurrent.data.get("route");
				mChessView.move(route, false);
			}
			// pos step may have child, so need ask
			if(mCurrent.parent.children.size() > 1)
			{
				mCurrent = mCurrent.parent;
				mChessView.retreat();
				selectRoutes();
				updateSelection();
				return;
			}
		}
		// 后退
		if(level > pos)
		{
			while(mCurrent.getLevel() > pos)
			{
				mChessView.retreat();
				mCurrent = mCurrent.parent;
			}
		}
		
		String comment = (String) mCurrent.data.get("comment");
		if (comment != null)
		{
			showComment(comment);
		}
		
		updateSelection();
	}
	
	public void onNothingSelected(AdapterView<?> p1)
	{
	}
	
	/** 棋谱列表响应 */
	public void onItemClick(AdapterView<?> adapter, View view, int pos,long id)
	{
		if (mCurrent == null) return;
		dismissComment();
		
		int level = mCurrent.getLevel()-1;
		// 前进
		if(level < pos)
		{
			while((level=mCurrent.getLevel()-1) != pos)
			{
				for(TreeNode<HashMap<String, Object>> node: mCurrent.children)
				{
					if(((ChessRoute)node.data.get("route")).equals(mList.get(level+1).get("route")))
					{
						mCurrent = node;
						break;
					}
				}
				ChessRoute route = (ChessRoute) mCurrent.data.get("route");
				mChessView.move(route, false);
			}
			// pos step may have child, so need ask
			if(mCurrent.parent.children.size() > 1)
			{
				mCurrent = mCurrent.parent;
				mChessView.retreat();
				selectRoutes();
				updateSelection();
				return;
			}
		}
		// 后退
		if(level > pos)
		{
			while(mCurrent.getLevel()-1 > pos)
			{
				mChessView.retreat();
				mCurrent = mCurrent.parent;
			}
		}
		
		String comment = (String) mCurrent.data.get("comment");
		if (comment != null)
		{
			showComment(comment);
		}
		
		updateSelection();
	}
	
	/**
	 * Shows a popup with a numbered button per child of mCurrent. Button id i selects child i and
	 * its label is i+1. The side to move is recorded now, so a click can detect that the board
	 * moved on in the meantime.
	 */
	void selectRoutes()
	{
		// 获取当前走方颜色
		int color = mChessView.mState.getColor(mChessView.mState.mTurn);
		LayoutInflater factory = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = factory.inflate(R.layout.popup, null);
		View button = view.findViewById(R.id.dialog_btn);
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mPop.dismiss();
			}
		} );
		final int turn = mChessView.mState.mTurn;
		LinearLayout layout = (LinearLayout)view.findViewById(R.id.replay_jie_panel);
		View btnPanel = findViewById(R.id.button_panel);
		int i = 0;
		for(TreeNode<HashMap<String, Object>> child: mCurrent.children)
		{
			RadioButton btn = new RadioButton(this);
			btn.setLayoutParams(new LinearLayout.LayoutParams(mChessView.mGap, mChessView.mGap));
			btn.setBackgroundResource(color==0?R.drawable.check_black:R.drawable.check_red);
			btn.setButtonDrawable(new StateListDrawable());
			btn.setId(i++);
			btn.setText(""+i);
			btn.setLines(1);
			// The label height is a quarter of a board cell.
			btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, mChessView.mGap/4);
		    btn.setGravity(Gravity.CENTER);
		    btn.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
			btn.setTextColor(Color.WHITE);
			btn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v)
				{
					// 判断当前走方是否已经改变，如果改变了，先去上层节点
					if(mChessView.mState.mTurn != turn)
					{
						mCurrent = mCurrent.parent;
						mChessView.retreat();
						dismissComment();
					}
					
					// The tree is updated and the lists rebuilt before the board plays the chosen
					// move.
					mCurrent = mCurrent.children.get(v.getId());
					updateList();
					HashMap<String, Object> map = mCurrent.data;
					ChessRoute route = (ChessRoute) map.get("route");
					mChessView.move(route, false);
					String comment = (String) map.get("comment");
					if (comment != null)
					{
						showComment(comment);
					}
					mSelectingRoute = false;
				}
			});
			layout.addView(btn);
		}
		mPop = new PopupWindow(view, btnPanel.getWidth(), btnPanel.getHeight() );
		mPop.setBackgroundDrawable(new BitmapDrawable());
		mPop.setOutsideTouchable(true);
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			mPop.showAtLocation(mPu, Gravity.BOTTOM,0,0);
		else
			mPop.showAtLocation(mPu, Gravity.BOTTOM|Gravity.RIGHT,0,0);
	}	
	
	/**
	 * List form of the alternative picker: one row per child of mCurrent, with its step text and a
	 * ✍ if commented. While it is open, mSelectingRoute makes clicks and back only close it.
	 * Choosing a row plays that child, refreshes and restores the panel's earlier visibility.
	 */
	void selectRoutesFromList()
	{
		mSelectingRoute = true;
		mReplayListPanelHidden = (mReplayListPanel.getVisibility()==View.GONE);
		if(mReplayListPanelHidden)
		{
			mReplayListPanel.setVisibility(View.VISIBLE);
		}
		mRouteListView.setVisibility(View.VISIBLE);
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		int i = 1;
		for(TreeNode<HashMap<String, Object>> node: mCurrent.children)
		{
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("num", getString(R.string.replay_moves)+(i++));
			map.put("step", node.data.get("step"));
			map.put("var", node.data.get("comment")==null?"":"✍");
			list.add(map);
		}
		SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.replay_step,
				new String[]{"num","step", "var"}, new int[]{R.id.replay_num,R.id.replay_text,R.id.replay_var});
		mRouteListView.setAdapter(adapter);
		mRouteListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> av, View v, int id, long _id)
			{
				mCurrent = mCurrent.children.get(id);
				updateList();
				HashMap<String, Object> map = mCurrent.data;
				ChessRoute route = (ChessRoute) map.get("route");
				mChessView.move(route, false);
				String comment = (String) map.get("comment");
				if (comment != null)
				{
					showComment(comment);
				}
				updateSelection();
				mRouteListView.setVisibility(View.INVISIBLE);
				mSelectingRoute = false;
				if(mReplayListPanelHidden)
				{
					mReplayListPanel.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * Navigates like onItemClick. If the target has siblings, a dialog of their step texts picks
	 * one. Otherwise the comment/remove dialog opens for the reached node. Returning true consumes
	 * the long press.
	 */
	public boolean onItemLongClick (AdapterView<?> adapter, View view, int pos, long id)
	{
		dismissComment();
		int level = mCurrent.getLevel()-1;
		// 前进
		if(level < pos)
		{
			while((level=mCurrent.getLevel()-1) != pos)
			{
				for(TreeNode<HashMap<String, Object>> node: mCurrent.children)
				{
					if(((ChessRoute)node.data.get("route")).equals(mList.get(level+1).get("route")))
					{
						mCurrent = node;
						break;
					}
				}
				ChessRoute route = (ChessRoute) mCurrent.data.get("route");
				mChessView.move(route, false);
			}
			// pos step may have child, so need ask
			if(mCurrent.parent.children.size() > 1)
			{
				mCurrent = mCurrent.parent;
				mChessView.retreat();
				
				ArrayList<String> arr = new ArrayList<String>();
				for(TreeNode<HashMap<String, Object>> node: mCurrent.children)
				{
					arr.add((String) node.data.get("step"));
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder.setTitle(R.string.play_with_computer);
			    builder.setItems(arr.toArray(new String[arr.size()]), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id)
					{
						mCurrent = mCurrent.children.get(id);
						updateList();
						HashMap<String, Object> map = mCurrent.data;
						ChessRoute route = (ChessRoute) map.get("route");
						mChessView.move(route, false);
						showCommentAndRemoveDialog();
					}
				});
			    builder.show();
				
				return true;
			}
		}
		// 后退
		if(level > pos)
		{
			while(mCurrent.getLevel()-1 > pos)
			{
				mChessView.retreat();
				mCurrent = mCurrent.parent;
			}
		}
		
		showCommentAndRemoveDialog();

		return true;
	}
	
	/**
	 * Offers two items for mCurrent: 0 edits the comment, and 1 removes the step after
	 * confirmation. Removal is refused at the root (level 0).
	 */
	void showCommentAndRemoveDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle((String)mCurrent.data.get("step"));
	    builder.setItems(R.array.replay_long_click, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id)
			{
				if(id == 0)
					showCommentDialog();
				if(id == 1 && mCurrent.getLevel() != 0)
				{
					new AlertDialog.Builder(Replay.this)
							.setTitle((String)mCurrent.data.get("step"))
							.setMessage(R.string.replay_remove_step_confirm)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton) 
								{
									mCurrent = mCurrent.remove();
									mChessView.retreat();
									mChanged = true;
									// After removal every node in the tree gets a fresh "id"
									// string, numbered from "0" in the tree's iteration order.
									int i = 0;
									for(TreeNode<HashMap<String, Object>> node: mLoader.mRoot)
									{
										node.data.put("id",""+(i++));
									}
									updateList();
								}
							})
							.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton) 
								{
								}
						})
						.show();
				}
			}
		});
	    builder.show();
	}
	
	/**
	 * Comment editor for mCurrent. Saving empty text removes the comment by storing null. mChanged
	 * is set only when the text really differs, for example old "a" with new "" counts as a
	 * change. The neutral button removes the current step.
	 */
	void showCommentDialog()
	{
		EditText et;
		if(mCurrent != null)
		{
			et = new EditText(this);
			et.setLines(3);
			et.setGravity(Gravity.TOP|Gravity.LEFT);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			et.setLayoutParams(lp);
			String comment = (String)mCurrent.data.get("comment");
			if(comment != null)
				et.setText(comment);
			final EditText et1 = et;
			final String commentOld = comment;
			new AlertDialog.Builder(Replay.this)
					.setTitle(R.string.replay_comment)
					.setView(et)
					.setPositiveButton(R.string.replay_save_comment, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							boolean update = false;
							String commentNew = et1.getText().toString();
							if(commentNew.length() == 0)
							{
								commentNew = null;
							}
							if(commentOld != null)
							{
								if(commentNew!=null && !commentNew.equals(commentOld))
									update = true;
								if(commentNew == null)
									update = true;
							}
							else
							{
								if(commentNew!=null)
									update = true;
							}
							if(update)
							{
								mChanged = true;
								mCurrent.data.put("comment", commentNew);
							}
						}
					})
					.setNeutralButton(R.string.replay_remove_step, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							if(mCurrent.getLevel() != 0)
							{
								// The board steps back first. In the reveal mode, resetInit then
								// restores the squares that the removed subtree had recorded,
								// before the node is detached.
								mChessView.retreat();
								if(mChessView.mState.mJie)
								{
									for(TreeNode<HashMap<String, Object>> node: mCurrent.children)
									{
										resetInit(node);
									}
									resetInit(mCurrent);
								}
								mCurrent = mCurrent.remove();
								mChanged = true;
								updateList();
							}
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton) 
						{
						}
			}).show();
		}
	}
	
	/**
	 * Walks the subtree in post-order, so an ancestor's saved values are applied last and win on a
	 * shared square. A nonzero low byte of jie is restored to the target square. A nonzero high
	 * byte is restored to the start square and run through unJie. Each result is also written into
	 * the init data.
	 */
	void resetInit(TreeNode<HashMap<String, Object>> node)
	{
		if(node == null)
			return;
		for(TreeNode<HashMap<String, Object>> child: node.children)
		{
			resetInit(child);
		}
		ChessRoute route = (ChessRoute) node.data.get("route");
		route.eat();
		int old = (route.jie&0xff);
		if(old != 0)
		{
			int x2 = route.x2();
			int y2 = route.y2();
			mChessView.mState.mIndex[x2][y2] = old;
			setInit(x2,y2,old);
		}
		old = ((route.jie>>8)&0xff);
		if(old != 0)
		{
			int x1 = route.x1();
			int y1 = route.y1();
			mChessView.mState.mIndex[x1][y1] = old;
			mChessView.mState.unJie(x1,y1);
			setInit(x1,y1,mChessView.mState.mIndex[x1][y1]);
		}
	}
	
	/**
	 * mInitData has 32 entries, each with its square in the low byte as (x<<4)|y, for example x=3,
	 * y=5 gives 0x35. The first match gets bits 8 to 15 replaced by v, in both the board state and
	 * the loader. With no match nothing changes. v is not masked, so any bits above its eighth are
	 * ORed into bit 16 and up.
	 */
	void setInit(int x, int y, int v)
	{
		for(int i=0; i<32; ++i)
		{
			int temp = mChessView.mState.mInitData[i];
			if((temp&255) != ((x<<4)|y))
				continue;
			temp &=0xffff00ff;
			
			temp |= (( v ) << 8);
			mChessView.mState.mInitData[i] = temp;
			mLoader.mInitData[i] = temp;
			break;
		}
	}
	
	/**
	 * Ids for showDialog; onCreateDialog builds the matching dialog.
	 */
	static final int CLONE_DIALOG = 0;
	static final int INFO_DIALOG = 1;
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog= null;
		if(id == CLONE_DIALOG)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle(R.string.clone_type);
		    builder.setItems(R.array.clone_type, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id)
				{
					handleClone(id);
					dismissDialog(CLONE_DIALOG);
				}
			});
			dialog = builder.create();
		}
		else if(id == INFO_DIALOG)
		{
			// The dialog is removed before each showDialog, so these fields hold the present
			// values.
			View view = LayoutInflater.from(this).inflate(R.layout.replay_info, null);
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle(R.string.replay_info);
		    builder.setView(view);
		    
			final EditText editEvent = (EditText)view.findViewById(R.id.replay_info_event);
			editEvent.setText(mLoader.mEvent);
			
			final EditText editDate = (EditText)view.findViewById(R.id.replay_info_date);
			editDate.setText(mLoader.mDate);
			
			final EditText editSite = (EditText)view.findViewById(R.id.replay_info_site);
			editSite.setText(mLoader.mSite);
			
			final EditText editRed = (EditText)view.findViewById(R.id.replay_info_red);
			editRed.setText(mLoader.mRed);
			
			final EditText editBlack = (EditText)view.findViewById(R.id.replay_info_black);
			editBlack.setText(mLoader.mBlack);
			
			final RadioGroup editResult = (RadioGroup)view.findViewById(R.id.replay_info_result);
		    // Result codes: 0 is black wins, 1 is red wins, 2 is a draw, and anything else is
		    // unknown. OK maps the checked button back, with -1 for unknown.
		    if(mLoader.mResult == 0)
		    {
		    	editResult.check(R.id.replay_info_result_black_win);
		    }
		    else if(mLoader.mResult == 1)
		    {
		    	editResult.check(R.id.replay_info_result_red_win);
		    }
		    else if(mLoader.mResult == 2)
		    {
		    	editResult.check(R.id.replay_info_result_draw_game);
		    }
		    else
		    {
		    	editResult.check(R.id.replay_info_result_unknown);
		    }

		    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
		    {
		    	public void onClick(DialogInterface dialog, int whichButton) 
		    	{
		    		int changed = 0;
		    		String text = editEvent.getText().toString();
		    		// Each header string is compared with equals, so the loader's header fields
		    		// must not be null when OK is pressed.
		    		if(!mLoader.mEvent.equals(text))
		    		{
		    			mLoader.mEvent = text;
		    			changed |= 1;
		    		}
		    		text = editDate.getText().toString();
		    		if(!mLoader.mDate.equals(text))
		    		{
		    			mLoader.mDate = text;
		    			changed |= 1;
		    		}
		    		text = editSite.getText().toString();
		    		if(!mLoader.mSite.equals(text))
		    		{
		    			mLoader.mSite = text;
		    			changed |= 1;
		    		}
		    		text = editRed.getText().toString();
		    		if(!mLoader.mRed.equals(text))
		    		{
		    			mLoader.mRed = text;
		    			changed |= 1;
		    		}
		    		text = editBlack.getText().toString();
		    		if(!mLoader.mBlack.equals(text))
		    		{
		    			mLoader.mBlack = text;
		    			changed |= 1;
		    		}
		    		byte res = -1;
		    		int id = editResult.getCheckedRadioButtonId();
		    		if(id == R.id.replay_info_result_red_win)
		    		{
		    			res = 1;
		    		}
		    		else if(id == R.id.replay_info_result_black_win)
		    		{
		    			res = 0;
		    		}
		    		else if(id == R.id.replay_info_result_draw_game)
		    		{
		    			res = 2;
		    		}
		    		if(mLoader.mResult != res)
		    		{
		    			mLoader.mResult = res;
		    			changed |= 1;
		    		}
		    		
		    		if(changed == 1)
		    		{
		    			mChanged = true;
		    		}
		    	}
		    }
			);

		    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		    {
		    	public void onClick(DialogInterface dialog, int whichButton) 
		    	{
		    	}
		    }
			);
		    dialog = builder.create();
		}
		return dialog;
	}
	
	/**
	 * Item 0 opens CanjuPlay and item 1 opens BluePlay. Both get the current position as a FEN
	 * "init" extra, and nothing starts if toFen returns null.
	 */
	void handleClone(int id)
	{
		Intent intent = new Intent();
		if(id == 0)
		{
			intent.setClass(this, CanjuPlay.class);
			intent.putExtra("ai_mask", 0);
			intent.putExtra("from", "replay");
		}
		else if(id == 1)
		{
			intent.setClass(this, BluePlay.class);
		}
		String init = PgnLoader.toFen(mChessView.mState);
		if(init != null)
		{
			intent.putExtra("init", init);
			startActivity(intent);
		}
	}
	
	/**
	 * Back first closes an open route list. With no edits it leaves at once. Otherwise it asks:
	 * save leaves only if the save succeeded, and discard leaves without saving.
	 */
	public void onBackPressed()
	{
		if(mSelectingRoute)
		{
			mSelectingRoute = false;
			mRouteListView.setVisibility(View.INVISIBLE);
			if(mReplayListPanelHidden)
			{
				mReplayListPanel.setVisibility(View.GONE);
			}
		}
		else if(!mChanged)
		{
			setResultAndBackPressed();
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.load_replay);
			builder.setMessage(R.string.replay_comment_changed);
			builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() 
		    {
		    	public void onClick(DialogInterface dialog, int whichButton) 
		    	{
		    		if(saveReplay())
		    		{
		    			setResultAndBackPressed();
		    		}
		    	}
			});
			builder.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() 
		    {
		    	public void onClick(DialogInterface dialog, int whichButton) 
		    	{
		    		setResultAndBackPressed();
		    	}
			});
			builder.create().show();
		}
	}
	
	/**
	 * Returns the saved name to the caller if a save happened, then calls the base back handling
	 * so the save prompt is not shown again.
	 */
	public void setResultAndBackPressed()
	{
		if(mNewReplay != null)
		{
			// 返回结果
			Intent intent = new Intent();
			intent.putExtra("new_replay", mNewReplay);
			setResult(RESULT_OK, intent);
		}
		super.onBackPressed();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		menu.clear();
		if(mShowReplayInAssets)
		{
			inflater.inflate(R.menu.replay_tiny, menu);
		}
		else
		{
			if(mChessView.mState.mJie)
			{
				inflater.inflate(R.menu.replay_jie, menu);
			}
			else
			{
				inflater.inflate(R.menu.replay, menu);
			}
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		switch(id)
		{
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.replay_flip_board:
			mChessView.toggleFlipBoard();
			break;
		case R.id.replay_add_fav:
			addFavorite();
			break;
		case R.id.replay_info:
			removeDialog(INFO_DIALOG);
			showDialog(INFO_DIALOG);
			break;
		case R.id.replay_comment:
			showCommentDialog();
			break;
			
		case R.id.replay_ai_help:
			aiGetRoute();
			break;
		case R.id.replay_clone:
			showDialog(CLONE_DIALOG);
			break;
			
		case R.id.replay_fen:
			showFenDialog();
			break;
		case R.id.replay_save_png:
			showSaveTypeDialog();
			break;

		case R.id.replay_save:
			saveReplay();
			break;

		case R.id.replay_save_text:
			copyStepsToClipboard();
			break;

		case R.id.replay_save_board:
		{
			// The board editor gets the current position. The name extra is passed only when
			// mFilename has both a separator and a dot.
			String init = PgnLoader.toFen(mChessView.mState);
			if(init != null)
			{
				Intent intent = new Intent();
				intent.setClass(this, BoardPicker.class);
				intent.putExtra("init", init);
				intent.putExtra("save", true);
				if(mFilename != null)
				{
					int sep = mFilename.lastIndexOf(File.separator);
					int dot = mFilename.lastIndexOf(".");
					if(sep != -1 && dot != -1)
					{
						intent.putExtra("name", mFilename.substring(sep+1, dot));
					}
				}
				startActivity(intent);
			}
			break;
		}
		}
		return true;
	}
	
	/**
	 * Shows the current position as FEN with a copy button. OK does not read the text field, so
	 * edits there are not applied.
	 */
	void showFenDialog()
	{
		View view = LayoutInflater.from(this).inflate(R.layout.replay_fen, null);
		Button btn = (Button)view.findViewById(R.id.replay_fen_copy);
		btn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View p1)
			{
				ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setPrimaryClip(ClipData.newPlainText("fen",PgnLoader.toFen(mChessView.mState)));

				Toast.makeText(Replay.this, Replay.this.getString(R.string.replay_copied_to_clipboard),
					Toast.LENGTH_SHORT).show();
			}
		});
		EditText et = (EditText)view.findViewById(R.id.replay_fen_text);
		et.setText(PgnLoader.toFen(mChessView.mState));
		new AlertDialog.Builder(this)
			.setTitle(R.string.self_edit_fen)
			.setView(view)
			.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface p1, int p2)
				{
				}
			}
			)
			.show();
	}
	
	/**
	 * The engine is created once and reused. It gets the board on the UI thread and searches a
	 * copy in the background. The suggested move is only shown as text in a toast; it is not
	 * played.
	 */
	void aiGetRoute()
	{
		if(mAi == null)
		{
			mAi = new SmartAi();
			mAi.init(getAssets(), SignatureHash.getSignatureHash(this)^0x7be);
		}
		mAi.initBoard(mChessView.mState);
		// The engine works on a copy, so moves made meanwhile do not change the board it reads.
		final ChessState state = new ChessState(mChessView.mState);
		
		setProgressBarIndeterminateVisibility(true);

		new AsyncTask<Void,Void,ChessRoute>(){
			protected ChessRoute doInBackground(Void... v){
				return mAi.getRoute(state);
			}

			protected void onPostExecute(ChessRoute route){
				setProgressBarIndeterminateVisibility(false);
				if(route != null)
				{
					Toast.makeText(Replay.this,""+PgnLoader.getText(route, state), Toast.LENGTH_LONG).show();
				}
			}
	    }.execute();
	}
	
	void askForFilename()
	{
		final EditText et = new EditText(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		et.setLayoutParams(lp);
		et.setHint(R.string.replay_filename_prompt);
		// Warns while typing if the name exists in mCurrentDir as xqr, xqf or pgn. The warning
		// does not block OK.
		et.addTextChangedListener(new TextWatcher(){
				public void beforeTextChanged(CharSequence cs, int start, int before, int count){}
				public void onTextChanged(CharSequence cs, int start, int before, int count)
				{
							String name = ""+cs;
							if(name.length() != 0 && 
								(
									(new File(mCurrentDir,name+".xqr")).exists()
									|| (new File(mCurrentDir,name+".xqf")).exists()
									|| (new File(mCurrentDir,name+".pgn")).exists()
									)
								)
							{
								et.setError(getString(R.string.replay_already_exists));
							}
							else
							{
								et.setError(null);
							}
				}
				public void afterTextChanged(Editable e){}
		});

		new AlertDialog.Builder(this)
				.setTitle(mCurrentDir)
				.setView(et)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String textNew = et.getText().toString();
						// Builds "<dir>/<name>.<format>" from the replay_format setting, default
						// "xqr". saveReplay then runs with a non-null name.
						mFilename = mCurrentDir + File.separator;
						mFilename += textNew + "." ;
						mFilename += Setting.getPrefString(Replay.this, "replay_format", "xqr");
						saveReplay();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}
	
	/**
	 * With no filename it asks for one and returns false, so a save from the back prompt does not
	 * leave yet. The parent directory is created if needed. Loader.saveReplay returns the name
	 * actually written, encoded with the pgn_encoding setting (default GBK).
	 */
	boolean saveReplay()
	{
		boolean ok = true;
		if(mFilename == null)
		{
			// 询问新文件名
			askForFilename();
			return (false);
		}

		String fullname = mFilename;
		int p1 = fullname.lastIndexOf(File.separator);
		File dir = new File(fullname.substring(0,p1));
		if(!dir.exists())
			dir.mkdirs();
		try
		{
			fullname = Loader.saveReplay(mLoader, mFilename, Setting.getPrefString(this, "pgn_encoding", "GBK"));
		}
		catch(Exception e)
		{
			Log.d("chess",""+e);
			e.printStackTrace();
			ok = false;
		}
		if(ok)
		{
			Toast.makeText(this, fullname, Toast.LENGTH_SHORT).show();
			// The cut point p1 was found in mFilename and is applied to the returned name.
			mNewReplay = fullname.substring(p1+1);
			mChanged = false;
		}
		return (ok);
	}
	
	/**
	 * A favorite is keyed by a CRC32 over the string forms of the routes from the current step to
	 * the end of the line; at the root the whole line is used. Entries are stored as
	 * "crc:name:filename:branch" in a string set. A match on the CRC or on the filename only shows
	 * the existing name.
	 */
	void addFavorite()
	{
		if(mCurrent == null) return;
		CRC32 c = new CRC32();
		// checksum of the steps from the current one on
		int start = mCurrent.getLevel()-1;
		if(start < 0)
			start = 0;
		for(int i=start; i<mList.size(); ++i)
		{
			ChessRoute r = (ChessRoute) mList.get(i).get("route");
			c.update((""+r).getBytes());
		}
		final long fCrc = c.getValue();
		
		SharedPreferences pref = Setting.getPref(this);
		if(pref == null) return;
		Set<String> saved = pref.getStringSet("replay_favorite", null);
		String name = null;
		boolean found = false;
		if(saved != null)
		for(String s1: saved)
		{
			// A limit of -1 keeps trailing empty fields, so an entry with an empty branch still
			// splits into four parts.
			String[] p = s1.split(":", -1);
			long pCrc = Long.parseLong(p[0]);
			if(pCrc == fCrc || (mFilename != null && mFilename.equals(p[2])))
			{
				found = true;
				name = p[1];
				String branch = p[2];
				break;
			}
		}
		
		if(found)
		{
			Toast.makeText(this, getString(R.string.replay_add_fav_added)+":\n"+name,Toast.LENGTH_SHORT).show();
		}
		else
		{
			View view = LayoutInflater.from(this).inflate(R.layout.replay_add_fav, null);
			final RadioGroup rg = (RadioGroup)view.findViewById(R.id.replay_add_fav_pos);
			final EditText et = (EditText)view.findViewById(R.id.replay_add_fav_name_text);
			if(mFilename != null)
			{
				int begin = mFilename.lastIndexOf(File.separator);
				int end = mFilename.lastIndexOf(".");
				// The suggested name is the file's base name.
				et.setText(mFilename.substring(begin+1, end));
			}
			if(mCurrent.getLevel() == 0)
			{
				rg.setVisibility(View.GONE);
			}
			
			new AlertDialog.Builder(this)
				.setView(view)
				.setTitle(R.string.replay_add_fav)
				.setPositiveButton(
					found?R.string.ok:R.string.save, 
					new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton){
							String name = et.getText().toString();
							if(name.length()>0)
							{
								String branch = "";
								if(rg.getCheckedRadioButtonId() == R.id.replay_add_fav_after)
								{
									branch = getBranch();
								}
								// The stored set is copied into a new HashSet before adding,
								// because the set from getStringSet must not be modified.
								Set<String> set = new HashSet<String>();
								SharedPreferences pref = Setting.getPref(Replay.this);
								if(pref != null)
								{
									Set<String> localSaved = pref.getStringSet("replay_favorite", null);
									if(localSaved != null)
									{
										for(String s: localSaved)
										{
											set.add(s);
										}
									}
									set.add(""+fCrc+":"+name+":"+(mFilename==null?"":mFilename)+":"+branch);
									SharedPreferences.Editor spe = pref.edit();
									spe.putStringSet("replay_favorite", set);
									spe.commit();
								}
							}
						}
					}
				)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			    {
			    	public void onClick(DialogInterface dialog, int whichButton) 
			    	{
			    	}
			    }
				)
				.show();
		}
	}
	
	/**
	 * At the root it copies the whole line. Otherwise it asks whether to copy from the start or
	 * from the current position.
	 */
	void copyStepsToClipboard()
	{
		if(mCurrent.getLevel() == 0)
		{
			copyStepsToClipboard(0);
		}
		else
		{
			View view = LayoutInflater.from(this).inflate(R.layout.replay_add_fav, null);
			final RadioGroup rg = (RadioGroup)view.findViewById(R.id.replay_add_fav_pos);
			LinearLayout name = (LinearLayout)view.findViewById(R.id.replay_add_fav_name);
			name.setVisibility(View.GONE);
			
			new AlertDialog.Builder(this)
				.setView(view)
				.setTitle(R.string.replay_copy_text)
				.setPositiveButton(
					R.string.ok, 
					new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton){
							if(rg.getCheckedRadioButtonId() == R.id.replay_add_fav_after)
							{
								copyStepsToClipboard(mCurrent.getLevel());
							}
							else
							{
								copyStepsToClipboard(0);
							}
						}
					}
				)
				.show();
		}
	}
	
	/**
	 * Starting at 0 uses the initial position, otherwise the current one. The FEN header is
	 * written only when the position isn't the standard start. Steps are paired per move number,
	 * so [a,b,c] gives "1. a b" and "2. c". With start equal to the level, the first copied row is
	 * the move after the current position.
	 */
	void copyStepsToClipboard(int start)
	{
		String steps = "";
		String fen = PgnLoader.toFen(mChessView.mState.mInitData, mChessView.mState.mInitTurn);
		if(start != 0)
		{
			fen = PgnLoader.toFen(mChessView.mState);
		}
		if(!fen.equals(PgnLoader.STANDARD))
			steps += String.format("[FEN \"%s\"]\n", fen);
		for(int i=start; i < mList.size(); i+=2)
		{
			String stepA = (String)(mList.get(i).get("step"));
			String stepB;
			if(i+1 < mList.size())
				stepB = (String)(mList.get(i+1).get("step"));
			else
				stepB = null;
			steps += String.format("%d. %s%s\n", (i-start)/2+1, stepA, stepB==null?"":(" "+stepB));
		}

		ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("steps", steps));
		
	    Toast.makeText(this, getString(R.string.replay_copied_to_clipboard), 
	    		Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * The comment panel stays visible until dismissComment hides it; most navigation calls that
	 * first.
	 */
	void showComment(String comment)
	{
		findViewById(R.id.replay_comment_view).setVisibility(View.VISIBLE);
		TextView text = (TextView)findViewById(R.id.replay_comment_text);
		text.setText(comment);
	}
	
	void dismissComment()
	{
			findViewById(R.id.replay_comment_view).setVisibility(View.GONE);
	}
	
	void showSaveTypeDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(R.string.replay_save_png);
	    final ArrayList<String> arr = new ArrayList<String>();
	    arr.add(getString(R.string.replay_save_current));
	    
	    boolean bLarge = false;
	    if(bLarge)
	    {
	    	arr.add(getString(R.string.replay_save_all_large));
	    }

	    arr.add(getString(R.string.replay_save_all_gif));
	    
	    boolean bMp4 = false;
	    if(bMp4) {
		    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) 
		    {
		    	arr.add(getString(R.string.replay_save_all_mp4));
		    }
	    }
	    
	    boolean bPdf = true;
	    if(bPdf) {
		    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
		    {
		    	arr.add(getString(R.string.replay_save_all_pdf));
		    }
	    }
	    
	    // The chosen entry is matched by its text, not its index, because which entries exist
	    // depends on the Android version.
	    builder.setItems(arr.toArray(new String[arr.size()]), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id)
			{
				String filename;
				if(mFilename == null)
					filename = getString(R.string.unknown);
				else
				{
					int p1 = mFilename.lastIndexOf(File.separator)+1;
					int p2 = mFilename.lastIndexOf('.');
					filename = mFilename.substring(p1, p2);
				}
				final ComposorTask task = new ComposorTask(filename);
				// The composer works on the line shown in the list.
				mLoader.mList = mList;
				task.mComposor.setLoader(mLoader);
				
				ListView lv = ((AlertDialog)dialog).getListView();
				String s = (String)lv.getAdapter().getItem(id);
				
				if(getString(R.string.replay_save_current).equals(s))
				{
					task.setType(ComposorTask.TYPE_PNG);
					// "Current" renders the present position: init data prepared from the board,
					// with the side to move.
					task.mComposor.setLoader(mLoader, mChessView.mState.prepareInitData(), 
						mChessView.mState.mTurn);
					task.execute();
				}
				else if(getString(R.string.replay_save_all_large).equals(s))
				{
					task.setType(ComposorTask.TYPE_PNG_LARGE);
					task.execute();
				}
				else if(getString(R.string.replay_save_all_gif).equals(s))
				{
					task.setType(ComposorTask.TYPE_GIF);
					
					LayoutInflater factory = LayoutInflater.from(Replay.this);
					final View view = factory.inflate(R.layout.replay_save_gif, null);
					final EditText et = (EditText)view.findViewById(R.id.replay_save_gif_name_text);
					et.setText(filename);
					final Spinner sp = (Spinner)view.findViewById(R.id.replay_save_gif_step_time);
					sp.setSelection(1);
					final CheckBox cbOpening = (CheckBox)view.findViewById(R.id.replay_save_gif_double_opening);
					final CheckBox cbClosing = (CheckBox)view.findViewById(R.id.replay_save_gif_double_closing);
					final RadioGroup rg = (RadioGroup)view.findViewById(R.id.replay_save_gif_pos);
					// The start-position choice is hidden at the root, where it makes no
					// difference.
					if(mCurrent.getLevel() == 0)
					{
						rg.setVisibility(View.GONE);
					}					
					new AlertDialog.Builder(Replay.this)
							.setView(view)
							.setTitle(R.string.replay_save_all_gif)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int whichButton){
										task.mComposor.mGifTitle = et.getText().toString();
										if(rg.getCheckedRadioButtonId() == R.id.replay_save_gif_after)
										{
											task.mComposor.mPosStart = mCurrent.getLevel();
											task.mComposor.setLoader(mLoader, 
												mChessView.mState.prepareInitData(), 
												mChessView.mState.mTurn);
										}
										else
										{
											task.mComposor.mPosStart = 0;
										}
										// The spinner text is read as seconds and turned into
										// milliseconds, so "2" gives 2000.
										task.mComposor.mGifDelay = Integer.parseInt(((TextView)sp.getSelectedView()).getText().toString())*1000;
										task.mComposor.mGifDoubleOpening = cbOpening.isChecked();
										task.mComposor.mGifDoubleClosing = cbClosing.isChecked();
										task.execute();
									}
							}).show();
				}
				else if(getString(R.string.replay_save_all_mp4).equals(s))
				{
					task.setType(ComposorTask.TYPE_MP4);

					LayoutInflater factory = LayoutInflater.from(Replay.this);
					final View view = factory.inflate(R.layout.replay_video_info, null);
	
				    AlertDialog.Builder builder = new AlertDialog.Builder(Replay.this);
				    builder.setTitle(filename);
				    builder.setView(view);
				    
					final EditText editTitle = (EditText)view.findViewById(R.id.replay_video_info_title);
					editTitle.setText(filename);
					
					final EditText editEvent = (EditText)view.findViewById(R.id.replay_video_info_event);
					editEvent.setText(mLoader.mEvent);
					
					final EditText editRed = (EditText)view.findViewById(R.id.replay_video_info_red);
					editRed.setText(mLoader.mRed);
					
					final EditText editBlack = (EditText)view.findViewById(R.id.replay_video_info_black);
					editBlack.setText(mLoader.mBlack);
					
				    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int whichButton) 
				    	{
							String title = editTitle.getText().toString();
							String event = editEvent.getText().toString();
							String red = editRed.getText().toString();
							String black = editBlack.getText().toString();
							task.mComposor.setVideoInfo(title, event, red, black);
				    		task.execute();
				    	}
				    });
				    
				    builder.show();
				}
				else if(getString(R.string.replay_save_all_pdf).equals(s))
				{
					task.setType(ComposorTask.TYPE_PDF);
					task.execute();
				}
				else
				{
				    Log.d("chess","unkown save format: "+s);
				}
			}
		});
	    builder.show();
	}
	
	/**
	 * Writes a copy of the bitmap as PNG in the background, so later drawing on the source does
	 * not change the saved image. It then toasts the path or the exception text.
	 */
	class CaptureTask extends AsyncTask<Void,Void,Boolean>
	{
		String mError = "error";
		Bitmap mBitmap = null;
		String mFilename = null;

		public CaptureTask(Bitmap bitmap, String filename)
		{
			mBitmap = bitmap.copy(bitmap.getConfig(), true);
			mFilename = filename;
		}
		
		protected Boolean doInBackground(Void... v)
		{
			try
			{
				FileOutputStream fos = new FileOutputStream(mFilename);
				mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
			}
			catch(Exception e)
			{
				mError = ""+e;
				return false;
			}
			return true;
		}

		protected void onPostExecute(Boolean success)
		{
			if(success)
			{
			    Toast.makeText(Replay.this, mFilename, Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(Replay.this, mError, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Runs a Composor export in the background, chosen by mType. Composor reports progress through
	 * updateProgress, which publishProgress carries to the UI thread to update the dialog message.
	 */
	class ComposorTask extends AsyncTask<Void,String,Boolean> implements Composor.Listener
	{
		public static final int TYPE_PNG = 0;
		public static final int TYPE_PNG_LARGE = 1;
		public static final int TYPE_GIF = 2;
		public static final int TYPE_PDF = 3;
		public static final int TYPE_MP4 = 4;
		Composor mComposor = null;
		int mType = TYPE_PNG;
		String mFilename = null;
		String mError = "error";
		private ProgressDialog mWaitDialog = null;

		public ComposorTask(String filename)
		{
			mFilename = filename;
			mComposor = new Composor(Replay.this, this);
		}

		public void updateProgress(String text)
		{
			publishProgress(text);
		}
		
		public void setType(int type)
		{
			mType = type;
		}

		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate and can't be cancelled, so it stays until onPostExecute
			// dismisses it.
			mWaitDialog = ProgressDialog.show(Replay.this, getString(R.string.replay_save_png), 
				getString(R.string.replay_save_png_in_progress), true, false);
		}

		@Override
		protected void onProgressUpdate(String... msgs)
		{
			if (mWaitDialog != null) {
				mWaitDialog.setMessage(msgs[0]);
			}
		}
		
		protected Boolean doInBackground(Void... v)
		{
			try
			{
				if(mType == TYPE_PNG)
				{
					mComposor.savePng(mFilename);
				}
				else if(mType == TYPE_PNG_LARGE)
				{
					mComposor.savePngLarge(mFilename);
				}
				else if(mType == TYPE_GIF)
				{
					mComposor.saveGif(mFilename);
				}
				else if(mType == TYPE_MP4)
				{
					mComposor.saveMp4(mFilename);
				}
				else
				{
					mComposor.savePdf(mFilename);
				}
			}
			catch(Exception e)
			{
				Log.d("chess",""+e);
				mError = ""+e;
				e.printStackTrace();
				return false;
			}
			return true;
		}

		protected void onPostExecute(Boolean success)
		{
			mWaitDialog.dismiss();
			mWaitDialog = null;
			if(success)
			{
			    Toast.makeText(Replay.this, mComposor.mFullname, Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(Replay.this, mError, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Loads mLoader in the background, with this task as the progress listener that updates the
	 * progress text. Afterwards it sets up the board, refreshes the lists and replays mBranch.
	 */
	class LoaderTask extends AsyncTask<Void,String,Boolean> implements Loader.Listener
	{
		View mProgressPannel = null;
		TextView mProgressText = null;
		
		public void updateProgress(String text)
		{
			publishProgress(text);
		}
		
		protected void onProgressUpdate(String... msgs)
		{
			if (mProgressText != null)
			{
				mProgressText.setText(msgs[0]);
			}
		}
		
		protected void onPreExecute()
		{
			mProgressPannel = findViewById(R.id.replay_load_progress);
			mProgressPannel.setVisibility(View.VISIBLE);
			mProgressText = (TextView) findViewById(R.id.replay_load_progress_text);
		}
		
		protected Boolean doInBackground(Void... v)
		{
			mLoader.load(this);
			// The result is always true, so onPostExecute always sets up the board.
			return true;
		}

		protected void onPostExecute(Boolean success) 
		{
			mProgressPannel.setVisibility(View.GONE);
			if (success) 
			{
				// mChess of 1 selects the reveal mode and the display of pieces off the board.
				mChessView.mState.setJie(mLoader.mChess==1);
				mChessView.mShowPieceOffBoard = (mLoader.mChess==1);
				mChessView.initBoard(mLoader.mInitData, mLoader.mTurn);
				updateList();
				String comment = (String) mCurrent.data.get("comment");
				if (comment != null)
				{
					showComment(comment);
				}
				if(mBranch != null)
				{
					// Each index picks a child and plays it. The walk stops at the first index out
					// of range; a non-number throws from parseInt.
					String[] branches = mBranch.split("/");
					for(int i=0; i<branches.length; i++)
					{
						dismissComment();
						int child = Integer.parseInt(branches[i]);
						if(mCurrent.children.size()==0 || child<0 || child>=mCurrent.children.size())
							break;
						mCurrent = mCurrent.children.get(child);
						HashMap<String, Object> map = mCurrent.data;
						ChessRoute route = (ChessRoute) map.get("route");
						mChessView.move(route, false);
						comment = (String) map.get("comment");
						if (comment != null)
						{
							showComment(comment);
						}
					}
					updateList();
				}
			}
		}
	}
	
	/**
	 * Opens BoardEditor with the FEN typed so far. onActivityResult puts the returned FEN back
	 * into the same field.
	 */
	public void onStartEditor(View v)
	{
		Intent intent = new Intent(this, BoardEditor.class);
		String fen = mFenEdit.getText().toString();
		if(fen.length()>0)
			intent.putExtra("init", fen);
		startActivityForResult(intent, REQUEST_CODE_EDITOR);
	}

	static final int REQUEST_CODE_EDITOR = 0;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		switch(requestCode)
		{
		case REQUEST_CODE_EDITOR:
			if(resultCode == RESULT_OK)
			{
				String init = intent.getStringExtra("init");
				if(init != null && mFenEdit != null)
				{
					mFenEdit.setText(init);
				}
			}
			break;
		}
	}
	
	/**
	 * Item 1 sets up a reveal-mode record directly from INIT_DATA_JIE. Any other item opens
	 * showNewReplayDialog with that index.
	 */
	public void showNewReplaySelection() 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(R.array.replay_picker_new, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				if(id == 1) // 揭棋
				{
					mLoader.mChess = 1;
					mLoader.mInitData = new int[32];
					System.arraycopy(ChessState.INIT_DATA_JIE, 0, mLoader.mInitData, 0, 32);
					mChessView.setJie(true);
					mChessView.mShowPieceOffBoard = true;
					mChessView.initBoard(mLoader.mInitData, mLoader.mTurn);
				}
				else
					showNewReplayDialog(id);
			}
		}).show();
	}
	
	public void showNewReplayDialog(int choice)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View v = getLayoutInflater().inflate(R.layout.replay_picker_new, null);
		final EditText titleView = (EditText)v.findViewById(R.id.picker_new_title);
		final EditText fenView = (EditText)v.findViewById(R.id.picker_new_fen);
		final EditText stepsView = (EditText)v.findViewById(R.id.picker_new_steps);
		String title;
		// Picks the first free default title "<prefix>N", counting N from 1, that exists in
		// mCurrentDir with none of the three extensions.
		for(int i=0;;i++)
		{
			title = String.format("%s%d", getString(R.string.replay_picker_new), i+1);
			if((new File(String.format("%s/%s.%s", mCurrentDir, title, "pgn"))).exists()
					|| (new File(String.format("%s/%s.%s", mCurrentDir, title, "xqr"))).exists()
					|| (new File(String.format("%s/%s.%s", mCurrentDir, title, "xqf"))).exists())
				continue;
			else
				break;
		}
		titleView.setText(title);
		
		// Choice 2 (import) shows the steps field. Choice 1 also hides the FEN field.
		if(choice != 2)
		{
			stepsView.setVisibility(View.GONE);
			if(choice == 1)
			{
				v.findViewById(R.id.picker_new_fen_panel).setVisibility(View.GONE);
			}
		}
		
		mFenEdit = fenView;
		fenView.addTextChangedListener(new TextWatcher(){
			public void beforeTextChanged(CharSequence cs, int start, int before, int count){}
			public void onTextChanged(CharSequence cs, int start, int before, int count)
			{
				// Accepts ten ranks of piece letters or digits 1 to 9 separated by '/', then
				// spaces and w, r or b, with optional trailing fields. An empty field counts as
				// valid.
				String fenRegex = "^([kabnrcpKABNRCP1-9]+/){9}[kabnrcpKABNRCP1-9]+/? +[wrb]( .*)?$";
				String fen = ""+cs;
				if(fen.length() == 0 || fen.matches(fenRegex))
				{
					fenView.setError(null);
				}
				else
				{
					fenView.setError(getString(R.string.replay_invalid_fen));
				}
			}
			public void afterTextChanged(Editable e){}
		});
		stepsView.addTextChangedListener(new TextWatcher(){
			public void beforeTextChanged(CharSequence cs, int start, int before, int count){}
			public void onTextChanged(CharSequence cs, int start, int before, int count)
			{
				// The steps are valid if they are runs of four-character moves separated by
				// spaces, commas or newlines. Text with "DhtmlXQ" is also accepted. Otherwise
				// every line must be blank, a numbered move line such as "1. abcd efgh", or a
				// "key:value" line whose key has 2 to 4 characters.
				String stepsRegex1 = "^( *[^\\. ]{4})+$";
				String steps = ""+cs;
				String stepsNew = steps.replaceAll("\n|，|,", " ");
				if(steps.length() == 0 || stepsNew.matches(stepsRegex1))
				{
					stepsView.setError(null);
				}
				else
				{
					if(steps.indexOf("DhtmlXQ") != -1)
					{
						stepsView.setError(null);
						return;
					}
					String blank = "^ *$";
					String reg= "^( *[0-9]+\\. *[^\\. ]{4}( +[^\\. ]{4})? *)+$";
					String regInfo= "^[^:]{2,4}:.*$";
					String[] lines = steps
						.replaceAll("，|,|[\\* ][m ]|\\* |棋谱由 http://www.dpxq.com/ 生成", " ")
						.split("\n");
					boolean matched = true;
					for(String s: lines)
					{
						if(!s.matches(blank) && !s.matches(reg) && !s.matches(regInfo))
						{
							matched = false;
							break;
						}
					}
					if(matched)
						stepsView.setError(null);
					else
						stepsView.setError(getString(R.string.replay_invalid_steps));
				}
			}
			public void afterTextChanged(Editable e){}
		});
		final int fChoice = choice;
		DialogInterface.OnClickListener listener;
		
		if(choice != 2)
		{
			listener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// An empty FEN leaves the default board. Any choice other than 0 sets up the
					// reveal mode with INIT_DATA_JIE.
					if(fChoice == 0)
					{
						String fen = fenView.getText().toString();
						if(fen.length()>0)
						{
							mChessView.initBoard(fen);
							mLoader.setInit(fen);
							mChanged = true;
						}
					}
					else
					{
						mChessView.mState.setJie(true);
						mLoader.mChess = 1;
						mLoader.mInitData = new int[32];
						System.arraycopy(ChessState.INIT_DATA_JIE, 0, mLoader.mInitData, 0, 32);
					}
				}
			};
		}
		else
		{
			listener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					String fen = fenView.getText().toString();
					String steps = stepsView.getText().toString();
					// Nothing is imported from an empty steps field. Text containing
					// DhtmlXQ_movelist goes to the UBB importer and anything else to
					// importFromPgn. A failure keeps the steps read so far and says so.
					if(steps.length() == 0)
						return;
					try
					{
						Loader loader = null;
						if(steps.indexOf("DhtmlXQ_movelist") != -1)
						{
							loader = new UbbLoader().importFromUbb(mLoader, steps);
						}
						else
						{
							// The board is set from the FEN before the steps are parsed into
							// mLoader.
							mChessView.initBoard(fen);
							loader = importFromPgn(mLoader, fen, steps);
						}
						
						if(loader != null)
						{
							mChanged = true;
							updateList();
						}
					}
					catch(Exception e)
					{
						Log.d("chess",""+e);
						e.printStackTrace();
						// The steps added before the failure stay in the tree and are shown.
						mChanged = true;
						updateList();
						Toast.makeText(Replay.this, R.string.replay_invalid_steps, Toast.LENGTH_SHORT).show();
					}
				}
			};
		}
		builder.setView(v)
			.setTitle(choice==2?R.string.replay_picker_import:R.string.replay_picker_new)
			.setPositiveButton(R.string.ok, listener)
			.show();
	}
	
	/**
	 * Reads steps into loader starting from the given FEN. Each step becomes a map with its route,
	 * from PgnLoader.getRoute on a local state, and its text, and is added with addTree.
	 */
	Loader importFromPgn(Loader loader, String fen, String steps)
	{
		loader.setInit(fen);
		ChessState state = new ChessState();
		state.initBoard(fen);
		String stepsNew = steps.replaceAll("\n|，|,", " ");
		// First format: bare four-character moves, for example "abcd efgh", split on runs of
		// spaces.
		if(stepsNew.matches("^( *[^\\. ]{4})+$"))
		{
			String[] s = stepsNew.split(" +");
			for(int i=0; i<s.length; i++)
			{
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("route", PgnLoader.getRoute(s[i], state));
				map.put("step", s[i]);
				loader.addTree(map);
			}
		}
		else
		{
			// Second format: numbered lines and "key:value" info lines. Commas and the sequences
			// matched by "[\\* ][m ]" are turned into spaces first.
			stepsNew = steps
				.replaceAll("，|,|[\\* ][m ]", " ");
			String reg= "^( *[0-9]+\\. *[^\\. ]{4}( +[^\\. ]{4})? *)+$";
			String regInfo= "^[^:]{2,4}:.*$";
			String[] a = stepsNew.split("\n");
			for(String line: a)
			{
				if(line.matches(reg))
				{
					// Splitting on ". " or spaces leaves each move number as a part of its own,
					// which is skipped.
					String[] p = line.trim().split("\\. *| +");
					for(int i=0; i<p.length; i++)
					{
						if(p[i].matches("[0-9]+"))
							continue;
						Log.d("chess","p["+i+"]="+p[i]);
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("route", PgnLoader.getRoute(p[i], state));
						map.put("step", p[i]);
						loader.addTree(map);
					}
				}
				else if(line.matches(regInfo))
				{
					// The keys fill event, site, date, red, black and result, in that order. The
					// result text maps to the codes the info dialog uses: 1, 0, 2, or -1 for
					// anything else.
					String[] from = {"赛事", "地点", "日期", "红方", "黑方", "结果" };
					for(int i=0; i<from.length; i++)
					{
						if(line.matches("^"+from[i]+": *.*$"))
						{
							String content = line.substring((from[i]+":").length()).trim();
							if(i == 0)
								loader.mEvent = content;
							else if(i == 1)
								loader.mSite = content;
							else if(i == 2)
								loader.mDate = content;
							else if(i == 3)
								loader.mRed = content;
							else if(i == 4)
								loader.mBlack = content;
							else
							{
								if(content.equals("红方胜"))
								{
									loader.mResult = 1;
								}
								else if(content.equals("黑方胜"))
								{
									loader.mResult = 0;
								}
								else if(content.equals("和棋"))
								{
									loader.mResult = 2;
								}
								else
								{
									loader.mResult = -1;
								}
							}
						}
					}
				}
			}
		}
		return loader;
	}
}
