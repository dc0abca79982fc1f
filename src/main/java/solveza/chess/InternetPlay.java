/*
 * Runs the online play screen: three panels (login/register, hall with game and player lists, and
 * a desk with the board) are swapped by setState according to mState. onCreate starts an
 * InternetConnection that reports every protocol event to mHandler as a Message whose "data" bytes
 * are type-length-value records, read through getTag, getTagByte, getTagInt and getTagString. The
 * handler moves mState and mGameState forward, refills the list-backed SimpleAdapters, and passes
 * moves, clocks and results to the InternetView. A single tracked dialog (mDialog) and a single
 * CountDownTimer (mTimer) are shared by all prompts, so showing a new wait dialog or starting a
 * countdown replaces the previous one.
 */
package solveza.chess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class InternetPlay extends Activity implements AdapterView.OnItemClickListener
{
    /**
     * Desk lifecycle values for mGameState: WAITING after create, join, opponent leave or rematch;
     * PLAYING on GAME_START; PAUSED while the opponent is disconnected; OVER in handleOver.
     * setState puts it back to GAME_NONE whenever the desk panel is left.
     */
    static final int GAME_NONE = -1;
    static final int GAME_WAITING = 0;
    static final int GAME_PLAYING = 1;
    static final int GAME_PAUSED = 2;
    static final int GAME_OVER = 3;
    int mGameState = GAME_NONE;

    /**
     * These are compared with role bytes from the server and with InternetView.getColor, and BLACK
     * and RED also index mPlayerGameTime in UPDATE_TIME.
     */
    static final int RED = 1;
    static final int BLACK = 0;
    static final int AUDIENCE = 2;
    
    /**
     * Panel index: 0 login/register, 1 hall, 2 desk. It starts at -1 so that the first setState(0)
     * is not skipped by the state != mState check.
     */
    int mState = -1;
    InternetConnection mCon = null;
    /**
     * Stays RED until GAME_START overwrites it with the server's role; onIndicatorClick and the
     * retreat menu both read it.
     */
    int mRole = RED;

    InternetView mChessView = null;
     
    /**
     * Each row holds "desk_id", "red" and "black". Only red and black are shown; onItemClick reads
     * desk_id to join.
     */
    ArrayList<HashMap<String,Object>> mGameList = new ArrayList<HashMap<String,Object>>();
    ListView mGameListView = null;
    SimpleAdapter mGameListAdapter = null;

    /**
     * Each row holds "id" (Integer), "name" and "role" (a Byte, which the icon binder casts back).
     */
    ArrayList<HashMap<String,Object>> mPlayerList = new ArrayList<HashMap<String,Object>>();
    ListView mPlayerListView = null;
    SimpleAdapter mPlayerListAdapter = null;

    /**
     * Each row holds the sender "id" and the formatted "message"; only audience members get rows.
     */
    ArrayList<HashMap<String,Object>> mMessageList = new ArrayList<HashMap<String,Object>>();
    ListView mMessageListView = null;
    SimpleAdapter mMessageListAdapter = null;

    /**
     * Player ids of the black (top) and red (bottom) seats from GAME_START, or -1 when the server
     * sent none.
     */
    int mTopId = -1;
    int mBottomId = -1;

    /**
     * Set from a successful LOGIN_RESPONSE. The chat binder and handleOver compare against them to
     * mark this player's own messages and results.
     */
    int mSelfId = -1;
    String mSelfName = null;
    
    /**
     * True when GAME_START assigns the AUDIENCE role. It blocks board input, shows the chat panel,
     * hides the game-over panel and stops sendOver from reporting.
     */
    boolean mAudienceMode = false;
    
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.internet_play);
        // Keeps the display awake for the whole session, including while waiting on the opponent's
        // clock.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Prefills the login form from preferences written by saveUsernamePassword.
        // MESSAGE_CONNECTED reads the same keys to log in again after a reconnect.
        String username = Setting.getPrefString(this, "login_username", null);
        if (username != null)
            ((EditText)findViewById(R.id.internet_login_username)).setText(username);
        String password = Setting.getPrefString(this, "login_password", null);
        if (password != null)
            ((EditText)findViewById(R.id.internet_login_password)).setText(password);
        
        mChessView = (InternetView)findViewById(R.id.internet_chess_view);
        // Starts the board view empty; it is filled only when GAME_START arrives.
        mChessView.clear();

        // setup hall
        mGameListView = (ListView)findViewById(R.id.internet_game_list);
        // Tapping a hall row joins that desk through onItemClick.
        mGameListView.setOnItemClickListener(this);

        mGameListAdapter = new SimpleAdapter(this, mGameList, R.layout.internet_game_list_item,
                                             new String[] { "red", "black" },
                                             new int[] { R.id.internet_game_list_red, R.id.internet_game_list_black});
        mGameListView.setAdapter(mGameListAdapter);
        
        mPlayerListView = (ListView)findViewById(R.id.internet_player_list);
        mPlayerListAdapter = new SimpleAdapter(this, mPlayerList, R.layout.internet_player_list_item,
                                               new String[] { "name", "role" },
                                               new int[] { R.id.internet_player_list_name, R.id.internet_player_list_icon});
        mPlayerListView.setAdapter(mPlayerListAdapter);
        // Only the icon ImageView is handled here: its role byte picks the black or red player
        // drawable, and any other role such as AUDIENCE keeps the generic one. Returning false for
        // the name TextView leaves it to SimpleAdapter's default text binding.
        mPlayerListAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Object data, String text) {
                    if (view instanceof ImageView) {
                        ImageView iv = (ImageView)view;
                        byte role = (Byte)(data);
                        int id = R.drawable.player;
                        if (role == BLACK)
                            id = R.drawable.player_b;
                        else if (role == RED)
                            id = R.drawable.player_r;
                        iv.setImageResource(id);
                        return true;
                    }
                    return false;
                }
            });

        mMessageListView = (ListView)findViewById(R.id.internet_message_list);
        // The "id" key is bound to the row container, so this binder gets the sender id as an
        // Integer and colours the message child view. Returning true stops the default binding for
        // the container. The "message" String is not an Integer, so it falls through to normal
        // text binding.
        mMessageListAdapter = new SimpleAdapter(this, mMessageList, R.layout.internet_message_list_item,
                                                new String[] { "id", "message" },  // with key id, we are able to bind the view
                                                new int[] { R.id.internet_message_list_item, R.id.internet_message_list_message});
        mMessageListAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Object data, String text) {
                    if (data instanceof Integer) {
                        TextView tv = (TextView)view.findViewById(R.id.internet_message_list_message);
                        int id = (Integer)data;
                        if (id == mSelfId)
                            tv.setTextColor(Color.BLUE);
                        else
                            tv.setTextColor(Color.BLACK);
                        return true;
                    }
                    return false;
                }
            });
        
        mMessageListView.setAdapter(mMessageListAdapter);

        // setup login/register view
        RadioGroup rg = (RadioGroup)findViewById(R.id.internet_login_register_mode);
        // Switches between the login and register panels; each keeps its own fields.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    View login = findViewById(R.id.internet_login);
                    View register = findViewById(R.id.internet_register);
                    if (checkedId == R.id.internet_login_mode) {
                        login.setVisibility(View.VISIBLE);
                        register.setVisibility(View.GONE);
                    } else {
                        login.setVisibility(View.GONE);
                        register.setVisibility(View.VISIBLE);
                    }
                }
            });
        
        // Opens on the login panel. Because mState is -1 here, the call always takes effect.
        setState(0);
        // Server host used when no "server" preference is saved.
        String serverIp = Setting.getPrefString(this, "server", "xiangqi-server.example");
        int code = 0;
        // If the package lookup fails, the version code stays 0 and is still passed to the
        // connection.
        try {
            code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }
        Log.d("chess", "versionCode=" + code);
        // mHandler is created on the main thread with this Activity, so every connection event
        // below is handled on the UI thread.
        mCon = new InternetConnection(mHandler, serverIp);
        mCon.mVersionCode = code;
        mCon.start();
        // Blocks the screen until MESSAGE_CONNECTED dismisses this dialog; its cancel button
        // closes the activity.
        showWaitDialog(getString(R.string.internet_connect_to_server), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    finish();
                }
            });
    }

    protected void onDestroy()
    {
        Log.d("chess", "InternetPlay onDestroy");
        super.onDestroy();
        // Stops the network thread first, then cancels any countdown and tracked dialog so no
        // timer tick or server message touches the dead activity's views.
        mCon.stop();
        dismissTimer();
        dismissDialog();
        mChessView.stopGame();
    }
    
    /**
     * States outside 0..2, or equal to the current one, are ignored, so a second setState(2) never
     * resets a running desk.
     */
    void setState(int state)
    {
        int[] resId = new int[] {
            R.id.internet_login_register,
            R.id.internet_hall,
            R.id.internet_desk,
        };
        if (state >= 0 && state < resId.length && state != mState) {
            // Leaving the desk stops the board's game.
            if (mState == 2 && state != 2)
                mChessView.stopGame();
            mState = state;
            for (int i = 0; i < resId.length; i++) {
                View v = findViewById(resId[i]);
                if (state == i)
                    v.setVisibility(View.VISIBLE);
                else
                    v.setVisibility(View.GONE);
            }
            // Entering the desk restores chat visibility for audience mode, hides the previous
            // result panel, clears the view's game-over flag, and rebuilds the menu, which
            // onPrepareOptionsMenu fills only during play.
            if (mState == 2) {
                View v = findViewById(R.id.internet_chat);
                v.setVisibility(mAudienceMode ? View.VISIBLE : View.GONE);
                findViewById(R.id.internet_game_over).setVisibility(View.GONE);
                mChessView.mGameOver = false;
                invalidateOptionsMenu();
            } else {
                // Outside the desk there is no game, so the menu stays empty and desk-only
                // handlers see GAME_NONE.
                mGameState = GAME_NONE;
            }
        }
    }

    /**
     * Called on GAME_START after mAudienceMode is set. For a player it removes any listener so
     * InternetView handles touches itself. For an audience member it installs a listener that
     * consumes every touch (returns true), so pieces cannot be moved, and toggles the chat panel
     * on each finger-up.
     */
    void updateChatView()
    {
        View chatView = findViewById(R.id.internet_chat);
        chatView.setVisibility(mAudienceMode ? View.VISIBLE : View.GONE);

        mChessView.mAllowTouch = !mAudienceMode;
        if (mChessView.mAllowTouch)
            mChessView.setOnTouchListener(null);
        else {
            mChessView.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent e) {
                        if (e.getAction() == MotionEvent.ACTION_UP) {
                            View chatView = findViewById(R.id.internet_chat);
                            if (chatView.getVisibility() == View.GONE)
                                chatView.setVisibility(View.VISIBLE);
                            else
                                chatView.setVisibility(View.GONE);
                        }
                        return true;
                    }
                });
        }
    }
    
    /**
     * Lengths are counted in bytes of the default charset, not characters: the username must be
     * 1..31 bytes and the password 6..31. For example, a 5-letter password is rejected, and
     * multibyte characters use up the 31-byte limit faster. Both failures show the same toast.
     */
    public void onLogin(View v)
    {
        String username = ((EditText)findViewById(R.id.internet_login_username)).getText().toString();
        String password = ((EditText)findViewById(R.id.internet_login_password)).getText().toString();

        if (username.getBytes().length < 1 || username.getBytes().length > 31 ||
            password.getBytes().length < 6 || password.getBytes().length > 31) {
            showErrorToast(getString(R.string.internet_invalid_username));
            return;
            
        }
        // The result comes back as LOGIN_RESPONSE in mHandler.
        mCon.login(username, password);
    }

    /**
     * Uses the same byte-length limits as onLogin, applies them to the confirmation too, and
     * requires both passwords to match. The email is sent unchecked. On success REGISTER_RESPONSE
     * copies the pair into the login form and logs in.
     */
    public void onRegister(View v)
    {
        String username = ((EditText)findViewById(R.id.internet_register_username)).getText().toString();
        String password = ((EditText)findViewById(R.id.internet_register_password)).getText().toString();
        String passwordConf = ((EditText)findViewById(R.id.internet_register_password_confirm)).getText().toString();
        String email = ((EditText)findViewById(R.id.internet_register_email)).getText().toString();
        if (username.getBytes().length < 1 || username.getBytes().length > 31 ||
            password.getBytes().length < 6 || password.getBytes().length > 31 ||
            passwordConf.getBytes().length < 6 || passwordConf.getBytes().length > 31) {
	    showErrorToast(getString(R.string.internet_invalid_username));
            return;
        }
        if (!passwordConf.equals(password)) {
	    showErrorToast(getString(R.string.internet_password_mismatch));
            return;
        }
        mCon.register(username, password, email);
    }
    
    public void onHallClick(View v)
    {
        // Only the own-name button in the hall is handled; the answer is shown by
        // GET_INFO_RESPONSE.
        if (v.getId() == R.id.internet_hall_self) {
            mCon.getPlayerInfo(mSelfId, (byte)getGameType());
        }
    }

    public void onGameTypeClick(View v)
    {
        // Changing the xiangqi/jieqi choice fetches that type's games again.
        listGame();
    }
    
    void listGame()
    {
        // The list is cleared right away and filled later: each LIST_GAME_RESPONSE that arrives
        // adds one desk through updateGameList.
        mCon.listGame((byte)getGameType(), (byte)2);
        
        mGameList.clear();
        boolean test = false;
        if (test) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("desk_id", 0);
            map.put("red", "zhangsan(1900)");
            map.put("black", "lisi(1800)");
            mGameList.add(map);

            HashMap<String, Object> map1 = new HashMap<String, Object>();
            map1.put("desk_id", 1);
            map1.put("red", "alice(1900)");
            map1.put("black", "bob(1800)");
            mGameList.add(map1);
        }
        mGameListAdapter.notifyDataSetChanged();
    }
    
    /**
     * Replays are looked up under Util.xq() in a subfolder chosen by the selected game type. The
     * own name is passed so the picker can use it.
     */
    public void onViewReplay(View viewReplayBtn)
    {
        Intent intent = new Intent();
        intent.setClass(this, InternetReplayPicker.class);
        String dir = Util.xq() + File.separator;
        if (getGameType() == 0)
            dir += getString(R.string.internet_xiangqi_path);
        else
            dir += getString(R.string.internet_jieqi_path);
        intent.putExtra("replay_dir", dir);
        intent.putExtra("self_name", mSelfName);
        startActivity(intent);
    }
    
    /**
     * Builds the game options from the setup dialog and asks the server to create a desk.
     * CREATE_GAME_RESPONSE then moves to the desk.
     */
    public void onCreateGame(View createGameBtn)
    {
        final View view = LayoutInflater.from(this).inflate(R.layout.internet_game_setup, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.internet_game_setup);
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // Defaults to the 20-minute option: a game time of 1200 s, a step time of 180
                    // and a third value of 30. The 10-minute radio gives 600/120/10 and the
                    // 60-minute radio gives 3600/300/60.
                    int gameTime = 1200;
                    int stepTime = 180;
                    int noTime = 30;
                    RadioGroup rg = (RadioGroup)view.findViewById(R.id.internet_game_setup_time);
                    if (rg.getCheckedRadioButtonId() == R.id.game_time_10m) {
                        gameTime = 600;
                        stepTime = 120;
                        noTime = 10;
                    }
                    if (rg.getCheckedRadioButtonId() == R.id.game_time_60m) {
                        gameTime = 3600;
                        stepTime = 300;
                        noTime = 60;
                    }
                    // 3 is sent when neither the red nor the black seat is chosen.
                    int gameTurn = 3;
                    RadioGroup rg1 = (RadioGroup)view.findViewById(R.id.internet_game_setup_turn);
                    if (rg1.getCheckedRadioButtonId() == R.id.game_turn_red)
                        gameTurn = RED;
                    if (rg1.getCheckedRadioButtonId() == R.id.game_turn_black)
                        gameTurn = BLACK;
                    EditText et = (EditText)view.findViewById(R.id.game_password);
                    String password = et.getText().toString();
                    // An empty password string is still sent as it is.
                    mCon.createGame((byte)getGameType(), (byte)gameTurn, password, gameTime, stepTime, noTime);
                    dismissDialog();
                }
            });
        mDialog = builder.show();
    }

    /**
     * Joins by opponent name rather than by desk, with a role byte of 3. An empty name closes the
     * dialog without sending anything.
     */
    public void onJoinGame(View joinGameBtn)
    {
        final View view = LayoutInflater.from(this).inflate(R.layout.internet_join_game, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.internet_join_game);
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    EditText et = (EditText)view.findViewById(R.id.game_opponent);
                    String opponent = et.getText().toString();
                    EditText et1 = (EditText)view.findViewById(R.id.game_password);
                    String password = et1.getText().toString();
                    if (opponent.length() > 0)
                        mCon.join(opponent, (byte)3, password);
                    dismissDialog();
                }
            });
        mDialog = builder.show();
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The row's desk_id comes from updateGameList. The role byte sent is 2, the same number as
        // AUDIENCE.
        int deskId = (Integer)mGameList.get(position).get("desk_id");
        mCon.join(deskId, (byte)2);
    }

    /**
     * Logs the bytes as hex, 16 per line. The trailing log prints the remainder, which is an empty
     * string when the length is a multiple of 16.
     */
    void dump(byte[] buf)
    {
        String s = "";
        for (int i = 0; i < buf.length; i++) {
            s += String.format("%02x ", buf[i]);
            if ((i + 1) % 16 == 0) {
                Log.d("chess", s);
                s = "";
            }
        }
        Log.d("chess", s);
    }

    void dumpPlayerList()
    {
        for (HashMap<String,Object> m : mPlayerList) {
            Log.d("chess", "id=" + (Integer)m.get("id"));
            Log.d("chess", "name=" + (String)m.get("name"));
        }
    }

    /**
     * Parses one desk entry: a GAME_ID record (4-byte little-endian id), then a RED name, then an
     * optional BLACK name. It stops without adding anything if the first record is not GAME_ID,
     * the second is not RED, or a length runs past the buffer. For example,
     * GAME_ID,4,07,00,00,00,RED,3,'a','b','c' gives desk 7, red "abc", black null.
     */
    void updateGameList(byte[] data)
    {
        if (data == null || data.length < 2)
            return;
        int pos = 0;
        byte type = data[pos + 0];
        byte len = data[pos + 1];
        String red = null;
        String black = null;
        int deskId;
        if (type == InternetConnection.TYPE_GAME_ID) {
            // Lengths are signed bytes, so values above 127 read as negative and are rejected
            // here.
            if (len < 0 || pos + 2 + len > data.length)
                return;
            byte[] tmp = new byte[len];
            System.arraycopy(data, pos + 2, tmp, 0, len);
            // A GAME_ID value that is not exactly 4 bytes decodes to desk 0.
            deskId = decodeInt(tmp);
            pos += 2;
            pos += len;

            // At least two more bytes are needed for the next type/length header.
            if (pos + 1 >= data.length)
                return;
            type = data[pos + 0];
            len = data[pos + 1];
            if (type == InternetConnection.TYPE_RED) {
                if (len < 0 || pos + 2 + len > data.length)
                    return;
                red = new String(data, pos + 2, len);
                pos += 2;
                pos += len;
                
                // With no room for another header, type -1 makes the black name absent and the row
                // is added with black null.
                if (pos + 1 < data.length) {
                    type = data[pos + 0];
                    len = data[pos + 1];
                } else {
                    type = -1;
                    len = -1;
                }
                if (type == InternetConnection.TYPE_BLACK && len >= 0 && pos + 2 + len <= data.length) {
                    black = new String(data, pos + 2, len);
                    pos += 2;
                    pos += len;
                }
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("desk_id", deskId);
                map.put("red", red);
                map.put("black", black);
                mGameList.add(map);
                mGameListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns the bytes before the first zero byte, or the whole buffer if there is none. A null
     * or empty buffer gives null rather than "".
     */
    String decodeString(byte[] buf)
    {
        String s = null;
        if (buf == null || buf.length == 0)
            return null;
        int i = 0;
        for (i = 0; i < buf.length; i++) {
            if (buf[i] == 0)
                break;
        }
        s = new String(buf, 0, i);
        return s;
    }
    
    /**
     * Little-endian 32-bit decode: {0x10,0x27,0x00,0x00} gives 10000. The & 0xff stops sign
     * extension of bytes above 0x7f. Any length other than 4 gives 0.
     */
    int decodeInt(byte[] buf)
    {
        if (buf == null || buf.length != 4)
            return 0;
        return (buf[0] & 0xff) << (8 * 0) |
            (buf[1] & 0xff) << (8 * 1) |
            (buf[2] & 0xff) << (8 * 2) |
            (buf[3] & 0xff) << (8 * 3);
    }

    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Rebuilt on every invalidateOptionsMenu. Retreat, surrender and draw are offered only to
        // a seated player while the game is PLAYING.
        menu.clear();
        if (mGameState == GAME_PLAYING && !mAudienceMode)
            getMenuInflater().inflate(R.menu.blue, menu);
        return true;
    }

    /**
     * Shown after sending a retreat or draw request. It cannot be cancelled and its button is
     * hidden, so it stays until RETREAT_RESPONSE or DRAW_RESPONSE calls dismissDialog, or another
     * tracked dialog replaces it.
     */
    void showReqDialog()
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        final View view = inflater.inflate(R.layout.internet_req_dialog, null);
        View btn = view.findViewById(R.id.internet_req_dialog_btn);
        btn.setVisibility(View.GONE);
        btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    dismissDialog();
                }
            });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setCancelable(false);
        mDialog = builder.show();
    }
    
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            break;
        case R.id.menu_retreat:
            // A retreat is only requested when the side to move is not this player's colour, that
            // is, right after this player's own move.
            if (mChessView.getColor(mChessView.mState.mTurn) != mRole) {
                mCon.sendCommand(InternetConnection.RETREAT);
                showReqDialog();
            }
            break;
        case R.id.menu_surrender:
            // Surrender is sent with no confirmation; the outcome arrives as GAME_OVER.
            mCon.sendCommand(InternetConnection.SURRENDER);
            break;
        case R.id.menu_draw:
            mCon.sendCommand(InternetConnection.DRAW_REQUEST);
            showReqDialog();
            break;
        }        
        return true;
    }

    /**
     * Back steps down one panel: from login it closes the activity, from the hall it logs off to
     * login, and from the desk it leaves to the hall. Leaving during a live or paused game asks
     * for confirmation first.
     */
    public void onBackPressed()
    {
        Log.d("chess", "InternetPlay onBackPressed");
        if (mState == 0)
            super.onBackPressed();
        else if (mState == 1)  {
            mCon.logoff();
            setState(mState - 1);
        }else { 
            if (mGameState == GAME_PLAYING || mGameState == GAME_PAUSED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.confirm_quit);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            mCon.leave();
                            setState(mState - 1);
                        }
                    });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                        }
                    });
                builder.show();
            } else {
                mCon.leave();
                setState(mState - 1);   
            }
        }
    }

    Handler mHandler = new Handler() {
            public void handleMessage(Message msg)
            {
                byte[] data = msg.getData().getByteArray("data");
                // Every message's payload is scanned for a status record. If there is none, status
                // is 1.
                byte status = getTagByte(data, InternetConnection.TYPE_STATUS, (byte)1);
                switch (msg.what) {
                case InternetConnection.LOGIN_RESPONSE:
                    Log.d("chess", "login done");
                    if (status == InternetConnection.OK) {
                        String username = ((EditText)findViewById(R.id.internet_login_username)).getText().toString();
                        String password = ((EditText)findViewById(R.id.internet_login_password)).getText().toString();
                        // Saves the credentials only after the server accepts them, reading them
                        // back from the login form (REGISTER_RESPONSE fills that form first).
                        saveUsernamePassword(username, password);
                        mSelfId = getTagInt(data, InternetConnection.TYPE_PLAYER_ID, -1);
                        mSelfName = getTagString(data, InternetConnection.TYPE_PLAYER_NAME, "");
                        TextView tv = (TextView)findViewById(R.id.internet_hall_self_name);
                        tv.setText(mSelfName);
                        int playerCount = getTagInt(data, InternetConnection.TYPE_NUM_PLAYER, 0);
                        int deskCount = getTagInt(data, InternetConnection.TYPE_NUM_DESK, 0);
                        // If the server reports a game id, the player still has a game in
                        // progress, so it rejoins with the resume flag instead of opening the
                        // hall. Otherwise it opens the hall, lists games and shows any server
                        // notice.
                        int resumeId = getTagInt(data, InternetConnection.TYPE_GAME_ID, -1);
                        if (resumeId >= 0) {
                            mCon.join(resumeId, (byte)3, true);
                        } else {
                            setState(1);
                            listGame();
                            String notice = getTagString(data, InternetConnection.TYPE_NOTICE, null);
                            if (notice != null)
                                showError(notice);
                        }
                    } else {
                        String desc = getString(R.string.unknown_error);
                        // Status codes 1 to 4 have fixed texts. Any other failure uses the
                        // server's TYPE_DESC text, or "unknown error" when that is missing.
                        if (status == 1)
                            desc = getString(R.string.login_bad_username_password);
                        else if (status == 2)
                            desc = getString(R.string.no_such_user);
                        else if (status == 3)
                            desc = getString(R.string.already_logged_in);
                        else if (status == 4)
                            desc = getString(R.string.please_upgrade);
                        else
                            desc = getTagString(data, InternetConnection.TYPE_DESC, desc);
                        showErrorToast(String.format("%s: %d(%s)", getString(R.string.login_failed), status, desc));
                    }
                    break;
                case InternetConnection.LIST_GAME_RESPONSE:
                    updateGameList(data);
                    break;
                case InternetConnection.CREATE_GAME_RESPONSE:
                    // Only taken while still in the hall. The creator is added as the first player
                    // row so later getPlayerName lookups find them, and the board stays empty
                    // until GAME_START.
                    if (mState == 1 && status == InternetConnection.OK) {
                        Log.d("chess", "game id=" +  getTagInt(data, InternetConnection.TYPE_GAME_ID, -1));
                        setState(2);
                        mGameState = GAME_WAITING;
                        mPlayerList.clear();
                        
                        int id = getTagInt(data, InternetConnection.TYPE_PLAYER_ID, -1);
                        String name = getTagString(data, InternetConnection.TYPE_PLAYER_NAME, null);
                        byte role = getTagByte(data, InternetConnection.TYPE_ROLE, (byte)AUDIENCE);
                        if (id >= 0) {
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("id", id);
                            map.put("name", name);
                            map.put("role", role);
                            mPlayerList.add(map);
                            mPlayerListAdapter.notifyDataSetChanged();
                        }
                        mChessView.clearBoard();
                        mChessView.updateIndicatorMessage("", name);
                        // Cancelling the wait leaves the desk and returns to the hall.
                        showWaitDialog(getString(R.string.internet_wait_opponent_join), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    dismissDialog();
                                    mCon.leave();
                                    setState(1);
                                }
                            });
                    }
                    break;
                case InternetConnection.JOIN_GAME_RESPONSE:
                    if (status == InternetConnection.OK) {
                        // On success the player rows are cleared; JOIN_GAME messages for each
                        // occupant fill them again.
                        setState(2);
                        mGameState = GAME_WAITING;
                        mPlayerList.clear();
                        mPlayerListAdapter.notifyDataSetChanged();
                    } else {
                        int[] errIds = new int[] {
                            0,
                            R.string.game_not_found,
                            R.string.game_dismissed,
                            R.string.game_password_mismatch,
                            R.string.room_full,
                            R.string.game_started,
                        };
                        int errId = R.string.unknown_error;
                        // Status 1..5 indexes errIds directly, so entry 0 is never read. For
                        // example, status 4 shows room_full, and any other value shows
                        // unknown_error.
                        if (status > 0 && status <= 5)
                            errId = errIds[status];
                        showErrorToast(String.format("%s: %d(%s)", getString(R.string.join_game_failed), status,  getString(errId)));
                    }
                    break;
                case InternetConnection.JOIN_GAME:
                {
                    // Any row with the same name is removed first, so a player who rejoins with a
                    // new id does not appear twice. Messages without a player id are ignored.
                    int id = getTagInt(data, InternetConnection.TYPE_PLAYER_ID, -1);
                    String name = getTagString(data, InternetConnection.TYPE_PLAYER_NAME, null);
                    byte role = getTagByte(data, InternetConnection.TYPE_ROLE, (byte)AUDIENCE);
                    if (id >= 0) {
                        for (int i = 0; i < mPlayerList.size(); i++) {
                            if (mPlayerList.get(i).get("name").equals(name)) {
                                mPlayerList.remove(i);
                                break;
                            }
                        }
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("id", id);
                        map.put("name", name);
                        map.put("role", role);
                        mPlayerList.add(map);
                        mPlayerListAdapter.notifyDataSetChanged();
                    }
                    break;
                }
                case InternetConnection.LEAVE_GAME:
				{
                    byte role = getTagByte(data, InternetConnection.TYPE_ROLE, (byte)AUDIENCE);
                    // Ignored outside the desk. When a seated player leaves, the game stops and
                    // that side's name is cleared: RED is the bottom name, matching mBottomId in
                    // GAME_START.
                    if (mState >= 2) {
                        if (role != AUDIENCE) {
                            mChessView.stopGame();
                            invalidateOptionsMenu();
                            if (role == RED)
                                mChessView.mBotName = null;
                            else
                                mChessView.mTopName = null;
                            mChessView.updateIndicator();
                            // If the game had not already ended, the desk goes back to waiting
                            // with an empty board. After a finished game the result panel stays
                            // visible.
                            if (!mChessView.mGameOver) {
                                mGameState = GAME_WAITING;
                                mChessView.clearBoard();
                                showWaitDialog(getString(R.string.internet_wait_opponent_join), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton)
                                        {
                                            dismissDialog();
                                            mCon.leave();
                                            setState(1);
                                        }
                                    });
                            }
                        }
                        // The departing player's row is found by id, not by name as in JOIN_GAME.
                        int id = getTagInt(data, InternetConnection.TYPE_PLAYER_ID, -1);
                        if (id != -1) {
                            for (int i = 0; i < mPlayerList.size(); i++) {
                                if (((Integer)(mPlayerList.get(i).get("id"))).intValue() == id) {
                                    mPlayerList.remove(i);
                                    break;
                                }
                            }
                            mPlayerListAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
				}
                case InternetConnection.GAME_START:
                {
                    mGameState = GAME_PLAYING;
                    invalidateOptionsMenu();
                    dismissDialog();
                    // Defaults to AUDIENCE, so a GAME_START without a role record opens in
                    // watch-only mode.
                    mRole = AUDIENCE;
                    mRole = getTagByte(data, InternetConnection.TYPE_ROLE, (byte)mRole);
                    mAudienceMode = (mRole == AUDIENCE);
                    updateChatView();
                    
                    mChessView.reset();
                    // Type 1, also the default when the record is missing, switches the view to
                    // jieqi rules.
                    byte gameType = getTagByte(data, InternetConnection.TYPE_GAME_TYPE, (byte)1);
                    mChessView.setJie(gameType == 1);
                    byte[] initBytes = getTag(data, InternetConnection.TYPE_INIT);
                    int[] init;
                    if (initBytes != null) {
                        // Each board entry is two little-endian bytes, so {0x34,0x12} becomes
                        // 0x1234. An odd trailing byte is dropped. Without a TYPE_INIT record the
                        // standard ChessState layout is used.
                        int len = initBytes.length / 2;
                        init = new int[len];
                        for (int i = 0; i < len; i++)
                            init[i] = ((initBytes[i * 2 + 0] & 0xff) << (8 * 0)) | ((initBytes[i * 2 + 1] & 0xff) << (8 * 1));
                    } else {
                        ChessState state = new ChessState();
                        init = state.prepareInitData();
                    }
                    mChessView.initBoard(init, 1);
                    // Black players see the board flipped so their own pieces are at the bottom.
                    mChessView.flipBoard(mRole == BLACK);
                    int red = -1;
                    int black = -1;
                    red = getTagInt(data, InternetConnection.TYPE_RED, red);
                    black = getTagInt(data, InternetConnection.TYPE_BLACK, black);
                    // Ids are stored by colour (top = black, bottom = red) before any flip. Names
                    // come from the player list, so a player missing from it gets a null name.
                    mTopId = black;
                    mBottomId = red;
                    if (mTopId != -1)
                        mChessView.mTopName = getPlayerName(mTopId);
                    if (mBottomId != -1)
                        mChessView.mBotName = getPlayerName(mBottomId);
                    mChessView.updateIndicator();
                    break;
                }
                case InternetConnection.MOVE:
                {
                    byte[] mv = getTag(data, InternetConnection.TYPE_MOVE);
                    if (mv != null && mv.length == 2) {
                        // Each byte packs one square: the high nibble is x and the low nibble is
                        // y. For example, 0x47 gives x=4, y=7. A move the board rejects is only
                        // logged.
                        int x1 = (mv[0] >> 4) & 0xf;
                        int y1 = ((mv[0] >> 0) & 0xf);
                        int x2 = (mv[1] >> 4) & 0xf;
                        int y2 = ((mv[1] >> 0) & 0xf);
                        if (!mChessView.move(new ChessRoute(x1, y1, x2, y2)))
                            Log.d("chess", "network move error: " + new ChessRoute(x1, y1, x2, y2));
                    }
                    break;
                }
                case InternetConnection.RETREAT:
                    // Audience members apply the server's retreat directly; a seated player must
                    // first approve or deny the opponent's request.
                    if (mAudienceMode)
                        mChessView.retreat();
                    else
                        handleRetreatRequest();
                    break;
                case InternetConnection.RETREAT_RESPONSE:
                    // Closes the showReqDialog for this player's own request and undoes the move
                    // only if it was granted.
                    dismissDialog();
                    if (status == InternetConnection.OK)
                        mChessView.retreat();
                    else
                        showErrorToast(getString(R.string.internet_request_denied));
                    break;
                case InternetConnection.GAME_OVER:
                {
                    byte result = getTagByte(data, InternetConnection.TYPE_RESULT, (byte)(-1));
                    // The reason is read from the TYPE_DESC record as a single byte.
                    byte reason = getTagByte(data, InternetConnection.TYPE_DESC, (byte)(-1));
                    // Results outside 0..2, results arriving off the desk, and results after the
                    // view has already ended the game are ignored, so the result is only shown
                    // once.
                    if (mState >= 2 && !mChessView.mGameOver && result >= 0 && result <= 2) {
                        String red = getTagString(data, InternetConnection.TYPE_RED, null);
                        String black = getTagString(data, InternetConnection.TYPE_BLACK, null);
                        handleOver(result, reason, red, black);
                    }
                }
                    break;
                case InternetConnection.MESSAGE:
                {
                    String m = getTagString(data, InternetConnection.TYPE_MESSAGE, null);
                    if (m != null) {
                        // Audience members get the message appended to the chat list with the
                        // sender's name, which is null when the sender is not in the player list.
                        // Seated players only see a toast.
                        if (mAudienceMode) {
                            int id = getTagInt(data, InternetConnection.TYPE_PLAYER_ID, -1);
                            if (id != -1) {
                                HashMap<String, Object> map = new HashMap<String, Object>();
                                map.put("id", id);
                                map.put("message", String.format("%s: %s", getPlayerName(id), m));
                                mMessageList.add(map);
                                mMessageListAdapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(InternetPlay.this, m, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                }
                case InternetConnection.GAME_DISMISS:
                    // The desk no longer exists, so the client returns to the hall.
                    showErrorToast(getString(R.string.internet_game_dismiss));
                    setState(1);
                    break;
                case InternetConnection.DRAW_REQUEST:
                    handleDrawRequest();
                    break;
                case InternetConnection.DRAW_RESPONSE:
                    dismissDialog();
                    break;
                case InternetConnection.LOGOFF:
                {
                    dismissDialog();
                    // The connection is stopped, so no reconnect follows; the dialog's only button
                    // closes the activity. Status 1 means the account logged in elsewhere.
                    mCon.stop();
                    String desc = getString(R.string.unknown);
                    if (status == 1)
                        desc = getString(R.string.login_elsewhere);
                    String info = String.format("%s(%d: %s)", getString(R.string.force_logoff), status, desc);
                    showWaitDialog(info, R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                finish();
                            }
                        });
                    break;
                }
                case InternetConnection.REGISTER_RESPONSE:
                {
                    Log.d("chess", "register done");
                    if (status == InternetConnection.OK) {
                        // The new credentials are copied into the login form before logging in,
                        // because LOGIN_RESPONSE reads that form to save them.
                        String username = ((EditText)findViewById(R.id.internet_register_username)).getText().toString();
                        String password = ((EditText)findViewById(R.id.internet_register_password)).getText().toString();
                        EditText et = (EditText)findViewById(R.id.internet_login_username);
                        et.setText(username);
                        EditText et1 = (EditText)findViewById(R.id.internet_login_password);
                        et1.setText(password);
                        mCon.login(username, password);
                    } else {
                        String desc = getString(R.string.unknown);
                        if (status == 1)
                            desc = getString(R.string.register_server_error);
                        else if (status == 2)
                            desc = getString(R.string.register_bad_username_password);
                        else if (status == 3)
                            desc = getString(R.string.register_occupied_username_password);
                        showErrorToast(String.format("%s: %d(%s)", getString(R.string.register_failed), status, desc));
                    }
                    break;
                }
                case InternetConnection.REMOTE_DISC:
                    // Only a running game is paused. Seated players get a countdown using the
                    // server's TYPE_WAIT_TIME, or the view's step time when that is missing.
                    if (mState == 2 && mGameState == GAME_PLAYING) {
                        mGameState = GAME_PAUSED;
                        if (!mAudienceMode)
                            showWaitOpponentDialog(getTagInt(data, InternetConnection.TYPE_WAIT_TIME, mChessView.mStepTime));
                    }
                    break;
                case InternetConnection.REMOTE_CONN:
                    // Resumes only a paused game; the countdown timer stops on its next tick
                    // because mDialog is then null.
                    if (mState == 2 && mGameState == GAME_PAUSED) {
                        mGameState = GAME_PLAYING;
                        if (!mAudienceMode)
                            dismissDialog();
                    }
                    break;
                case InternetConnection.GET_INFO_RESPONSE:
                    if (status == InternetConnection.OK) {
                        String player = getTagString(data, InternetConnection.TYPE_PLAYER_NAME, getString(R.string.unknown));
                        int score = getTagInt(data, InternetConnection.TYPE_SCORE, 0);
                        int win = getTagInt(data, InternetConnection.TYPE_WIN, 0);
                        int loss = getTagInt(data, InternetConnection.TYPE_LOSS, 0);
                        int draw = getTagInt(data, InternetConnection.TYPE_DRAW, 0);
                        // Arguments are given in the order name, score, win, draw, loss to match
                        // the player_info format string.
                        String info = String.format(getString(R.string.player_info), player, score, win, draw, loss);
                        showWaitDialog(info, R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    dismissDialog();
                                }
                            });
                    }
                    break;
                case InternetConnection.UPDATE_TIME:
                {
                    // The clock is stopped, overwritten with the server's remaining game times
                    // (indexed by BLACK/RED) and current step time, then restarted, so the local
                    // display follows the server's timing.
                    mChessView.stopTimer();
                    mChessView.mPlayerGameTime[BLACK] = getTagInt(data, InternetConnection.TYPE_BLACK_TIME, mChessView.mGameTime);
                    mChessView.mPlayerGameTime[RED] = getTagInt(data, InternetConnection.TYPE_RED_TIME, mChessView.mGameTime);
                    mChessView.getColor(mChessView.mState.mTurn);
                    mChessView.mPlayerStepTime = getTagInt(data, InternetConnection.TYPE_CUR_TIME, mChessView.mPlayerStepTime);
                    mChessView.startTimer();
                    break;
                }
                case Connection.MESSAGE_DISCONNECTED:
                    // Stops local clocks and blocks the screen until MESSAGE_CONNECTED dismisses
                    // the dialog; cancelling closes the activity.
                    mChessView.stopGame();
                    showWaitDialog(getString(R.string.internet_connect_to_server), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                finish();
                            }
                        });
                    break;
                case Connection.MESSAGE_CONNECTED:
                    dismissDialog();
                    // After a reconnect past the login panel, it logs in again with the saved
                    // credentials. The login response's resume id then rejoins any unfinished
                    // game. On the first connect mState is 0, so the user logs in by hand.
                    if (mState != 0) {
                        String username = Setting.getPrefString(InternetPlay.this, "login_username", null);
                        String password = Setting.getPrefString(InternetPlay.this, "login_password", null);
                        mCon.login(username, password);
                    }
                    break;
                }
            }
        };

    // data is a sequence of (type, length, value) records
    byte getTagByte(byte[] data, byte type, byte def)
    {
        // Scans records from the start and returns on the first matching type. A match whose
        // length is not exactly 1 still returns def. A negative or overrunning length stops the
        // scan.
        if (data != null) {
            int pos = 0;
            while (pos + 1 < data.length) {
                byte t = data[pos + 0];
                byte l = data[pos + 1];
                pos += 2;
                if (l < 0 || pos + l > data.length)
                    break;
                if (t == type) {
                    byte v = def;
                    if (l == 1)
                        v = data[pos + 0];
                    return v;
                }
                pos += l;
            }
        }
        return def;
    }

    /**
     * Returns a copy of the first matching record's value. It returns null when the type is absent
     * or a malformed header comes before it. A zero-length match gives an empty array, not null.
     */
    byte[] getTag(byte[] data, byte type)
    {
        byte[] temp = null;
        if (data != null) {
            int pos = 0;
            while (pos + 1 < data.length) {
                byte t = data[pos + 0];
                byte l = data[pos + 1];
                pos += 2;
                if (l < 0 || pos + l > data.length)
                    break;
                if (t == type) {
                    temp = new byte[l];
                    System.arraycopy(data, pos, temp, 0, l);
                    return temp;
                }
                pos += l;
            }
        }
        return temp;
    }

    /**
     * Only a 4-byte value is decoded; any other length, or a missing record, gives def.
     */
    int getTagInt(byte[] data, byte type, int def)
    {
        byte[] b = getTag(data, type);
        if (b != null && b.length == 4)
            return decodeInt(b);
        return def;
    }

    /**
     * Decodes the whole value with the default charset and keeps any zero bytes. A zero-length
     * record gives "", and s is returned only when the tag is missing.
     */
    String getTagString(byte[] data, byte type, String s)
    {
        byte[] b = getTag(data, type);
        if (b != null)
            return new String(b);
        return s;
    }
    

	/**
	 * One countdown is shared by the retreat prompt, the draw prompt and the wait-for-opponent
	 * dialog; each of them cancels the current one before starting its own. mRemaining is the
	 * seconds left shown on the deny button.
	 */
	CountDownTimer mTimer = null;
	int mRemaining = 10;
    void dismissTimer()
    {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer =  null;
        }
    }
	
    /**
     * Shows the opponent's retreat request with a 10-second countdown on the deny button. The
     * timer ticks once per second for 12 s. Each tick shows mRemaining and then decrements it, so
     * the tick that shows 0 drops it to -1 and sends an automatic denial. A denial is also sent as
     * soon as the game stops being PLAYING.
     */
    void handleRetreatRequest()
    {
        if (mChessView.mState.mTurn != RED) {
            Log.d("chess", "ignore retreat since it's not my turn");
        }
        mRemaining = 10;
        final String deny = getString(R.string.deny);
        if (mTimer != null)
            dismissTimer();
        mTimer = new CountDownTimer((mRemaining + 2) * 1000, 1000) {
                public void onTick(long remaining) {
                    // If the dialog was closed elsewhere, the next tick cancels the timer.
                    if (mDialog == null)
                        dismissTimer();
                    else {
                        mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(deny + "(" + mRemaining + ")");
                        mRemaining--;
                        if (mRemaining < 0 || mGameState != GAME_PLAYING) {
                            mCon.sendRetreatResponse(InternetConnection.NOK);
                            dismissDialog();
                        }
                    }
                }
                public void onFinish() {
                }
            };
        mTimer.start();
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.retreat_request);
        // Approve is put on the negative button so that the deny label stays on BUTTON_POSITIVE,
        // the button the tick updates.
        builder.setNegativeButton(R.string.approve, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    mCon.sendRetreatResponse(InternetConnection.OK);
                    mChessView.retreat();
                    dismissDialog();
                    dismissTimer();
                }
            });
        builder.setPositiveButton(deny + "(" + mRemaining + ")", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    mCon.sendRetreatResponse(InternetConnection.NOK);
                    dismissDialog();
                    dismissTimer();
                }
            });
        mDialog = builder.show();
    }

    void showWaitOpponentDialog(int waitTime)
    {
        final String deny = getString(R.string.deny);
        if (mTimer != null)
            dismissTimer();
        // Counts down waitTime seconds while the opponent is disconnected and shows the remaining
        // seconds in the message. When it finishes it tells the server WAIT_TIMEOUT. The dialog
        // has no buttons and cannot be cancelled, so REMOTE_CONN or the timeout closes it.
        mTimer = new CountDownTimer(waitTime * 1000, 1000) {
                public void onTick(long remaining) {
                    if (mDialog == null)
                        dismissTimer();
                    else
                        mDialog.setMessage(String.format("%s (%d)", getString(R.string.internet_wait_opponent_rejoin), remaining / 1000));
                }
                public void onFinish() {
                    mCon.sendCommand(InternetConnection.WAIT_TIMEOUT);
                    dismissDialog();
                }
            };
        mTimer.start();

        // Closes whatever tracked dialog was open, for example a pending request prompt, before
        // this one takes its place.
        if (mDialog != null)
            dismissDialog();
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.play_with_internet);
        builder.setMessage(String.format("%s (%d)", getString(R.string.internet_wait_opponent_rejoin), waitTime));
        builder.setCancelable(false);
        mDialog = builder.show();
    }
    
    /**
     * Works like handleRetreatRequest for a draw offer: the same 10-count on the deny button, an
     * automatic denial when it runs out or play stops, and approve on the negative button. This
     * path also cancels the timer itself.
     */
    void handleDrawRequest()
    {
        mRemaining = 10;
        final String deny = getString(R.string.deny);
        if (mTimer != null)
            dismissTimer();
        mTimer = new CountDownTimer((mRemaining + 2) * 1000, 1000) {
                public void onTick(long remaining) {
                    if (mDialog == null)
                        dismissTimer();
                    else {
                        mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(deny + "(" + mRemaining + ")");
                        mRemaining--;
                        if (mRemaining < 0 || mGameState != GAME_PLAYING) {
                            mCon.sendDrawResponse(InternetConnection.NOK);
                            dismissDialog();
                            dismissTimer();
                        }
                    }
                }
                public void onFinish() {
                }
            };
        mTimer.start();
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.play_with_internet);
        builder.setMessage(R.string.draw_received);
        builder.setNegativeButton(R.string.approve, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    mCon.sendDrawResponse(InternetConnection.OK);
                    dismissDialog();
                    dismissTimer();
                }
            });
        builder.setPositiveButton(deny + "(" + mRemaining + ")", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    mCon.sendDrawResponse(InternetConnection.NOK);
                    dismissDialog();
                    dismissTimer();
                }
            });
        mDialog = builder.show();
    }

    void saveUsernamePassword(String username, String password)
    {
        SharedPreferences pref = Setting.getPref(this);
        SharedPreferences.Editor spe = pref.edit();
        spe.putString("login_username", username);
        spe.putString("login_password", password);
        // commit writes synchronously, so the saved pair is on disk before the login continues.
        spe.commit();
    }

    /**
     * Chat for seated players uses a three-line popup. An empty text is not sent, and the reply
     * arrives as a MESSAGE toast.
     */
    public void onSendMessage(View v)
    {
        final EditText et = new EditText(this);
        et.setLines(3);
        et.setGravity(Gravity.TOP | Gravity.LEFT);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        et.setLayoutParams(lp);
        
        new AlertDialog.Builder(this)
            .setTitle(R.string.internet_send_message)
            .setView(et)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String msg = et.getText().toString();
                        if (msg.length() > 0)
                            mCon.sendMessage(msg);
                    }
                })
            .show();
    }

    /**
     * Audience chat uses the inline field, which is cleared only after a non-empty send.
     */
    public void onSendMessageAudience(View v)
    {
        EditText et = (EditText)findViewById(R.id.internet_send_text);
        String msg = et.getText().toString();
        if (msg.length() > 0) {
            mCon.sendMessage(msg);
            et.setText("");
        }
    }
    
    /**
     * Linear search of the desk's player rows. Returns null for an id that has not joined.
     */
    String getPlayerName(int id)
    {
        for (int i = 0; i < mPlayerList.size(); i++) {
            if (id == ((Integer)mPlayerList.get(i).get("id")).intValue())
                return (String)mPlayerList.get(i).get("name");
        }
        return null;
    }
    
    /**
     * The one dialog the activity tracks. dismissDialog sets it to null, and the countdown ticks
     * use that null to cancel themselves. Dialogs shown without assigning it (showError, quit
     * confirmation, message popup) are not tracked.
     */
    AlertDialog mDialog = null;

    void dismissDialog()
    {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }
    
    void showError(String errMsg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.play_with_internet);
        builder.setMessage(errMsg);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    dialog.dismiss();
                }
            });
        builder.show();
    }

    void showErrorToast(String errMsg)
    {
        Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
    }
    
    void showWaitDialog(String msg, DialogInterface.OnClickListener listener)
    {
        // The button defaults to "cancel"; the listener decides what cancelling does.
        showWaitDialog(msg, R.string.cancel, listener);
    }

    void showWaitDialog(String msg, int btnTextId, DialogInterface.OnClickListener listener)
    {
        // Replaces any tracked dialog. Because it cannot be cancelled, only its button or a later
        // dismissDialog closes it.
        if (mDialog != null)
            dismissDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(btnTextId, listener);
        mDialog = builder.show();
    }

    void sendOver(int who, int reason)
    {
        // Audience members never report a result to the server.
        if (!mAudienceMode)
            mCon.sendOver((byte)who, (byte)reason);
    }

    /**
     * who is 0, 1 or 2, where 2 is a draw. The view ends the game locally without notifying the
     * server and saves the replay, whose path onGameOverButtonClick later opens. The result panel
     * is shown only to seated players.
     */
    void handleOver(int who, byte reason, String red, String black)
    {
        mGameState = GAME_OVER;
        mChessView.handleOverWithoutNotifyingServer(who);
        mChessView.saveReplay();
        View v = findViewById(R.id.internet_game_over);
        v.setVisibility(mAudienceMode ? View.GONE : View.VISIBLE);

        String result;
        String desc = null;
        if (who != 2) {
            String oppo = getString(R.string.black);
            result = getString(R.string.sheng);
            // For who 0 the result is R.string.fu and the opponent label is red. For who 1 it is
            // R.string.sheng with black. The label is put before the leave, surrender, timeout and
            // cont_jiang texts, while REASON_NORMAL uses juesha alone. An unknown reason leaves
            // the description view unchanged.
            if (who == 0) {
                result = getString(R.string.fu);
                oppo = getString(R.string.red);
            }
            if (reason == InternetConnection.REASON_LEAVE)
                desc = String.format("%s%s", oppo, getString(R.string.game_over_leave));
            else if (reason == InternetConnection.REASON_SURRENDER)
                desc = String.format("%s%s", oppo, getString(R.string.game_over_surrender));
            else if (reason == InternetConnection.REASON_TIMEOUT)
                desc = String.format("%s%s", oppo, getString(R.string.game_over_timeout));
            else if (reason == InternetConnection.REASON_LONG_JIANG)
                desc = String.format("%s%s", oppo, getString(R.string.cont_jiang));
			else if (reason == InternetConnection.REASON_NORMAL)
				desc = getString(R.string.juesha);
        }
        else {
            // Draws use R.string.he; negotiated, repetition and 60-round reasons each have their
            // own text.
            result = getString(R.string.he);
            if (reason == InternetConnection.REASON_NEG_DRAW)
                desc = getString(R.string.neg_draw);
            else if (reason == InternetConnection.REASON_LOOP)
                desc = getString(R.string.rep_detected);
            else if (reason == InternetConnection.REASON_60_ROUND)
                desc = getString(R.string.draw_60_round);
        }

        TextView tv = (TextView)v.findViewById(R.id.internet_game_over_red);
        tv.setText(red);
        TextView tv1 = (TextView)v.findViewById(R.id.internet_game_over_black);
        tv1.setText(black);
        if (desc != null) {
            tv = (TextView)v.findViewById(R.id.internet_game_over_desc);
            tv.setText(desc);
        }
        tv = (TextView)v.findViewById(R.id.internet_game_over_result);
        tv.setText(result);

        // flip the result colour when the own player was black
        int res = who;
        // Name labels look like "name(...)". For example, if mSelfName is "abc" and black is
        // "abc(1500)", who 1 becomes 0, so the colour shows this player's own outcome. Draws (2)
        // are never flipped.
        if (black.startsWith(mSelfName + "(") && res != 2)
            res ^= 1;
        // 0 is red, 1 is green and 2 (a draw) is blue.
        if (res == 0)
            tv.setTextColor(getResources().getColor(R.color.red));
        else if (res == 1)
            tv.setTextColor(getResources().getColor(R.color.green));
        else if (res == 2)
            tv.setTextColor(getResources().getColor(R.color.blue));

        invalidateOptionsMenu();
    }
    
    public void onGameOverButtonClick(View v)
    {
        // Rematch: clears the result and board, tells the server this player is ready, and waits.
        // Cancelling leaves to the hall.
        if (v.getId() == R.id.internet_game_over_reset) {
            findViewById(R.id.internet_game_over).setVisibility(View.GONE);
            mChessView.reset();
            mCon.ready();
            mChessView.clearBoard();
            mGameState = GAME_WAITING;
            showWaitDialog(getString(R.string.internet_wait_opponent_ready), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dismissDialog();
                        mCon.leave();
                        setState(1);
                    }
                });
        } else {
			// The other button saves the replay for audience members, or opens the saved replay
			// for players using the path handleOver stored in mFullname.
			if (mAudienceMode)
				mChessView.saveReplay();
			else {
				Intent intent = new Intent(this, Replay.class);
				intent.putExtra("filename", mChessView.mFullname);
				startActivity(intent);
			}
        }
    }

    public void onIndicatorClick(boolean top)
    {
        Log.d("chess", "click top=" + top);
        // top refers to screen position. A black player's board is flipped, so the seats are
        // swapped: tapping the top indicator as black selects mBottomId (red), the player shown on
        // top. A seat with no id does nothing.
        if (mRole == BLACK)
            top = !top;
        int id;
        if (top)
            id = mTopId;
        else
            id = mBottomId;
        if (id != -1)
            mCon.getPlayerInfo(id, (byte)getGameType());
    }

    public void onQuickStart(View v)
    {
        int id = v.getId();
        int gameTime;
        // Quick match for 10 or 20 minutes (600 or 1200 s); any other button does nothing.
        if (id == R.id.internet_game_10m)
            gameTime = 600;
        else if (id == R.id.internet_game_20m)
            gameTime = 1200;
        else
            return;
        mCon.match((byte)getGameType(), gameTime);
    }
    
    int getGameType()
    {
        RadioGroup rg = (RadioGroup)findViewById(R.id.internet_game_type);
        // 0 when the xiangqi radio is checked, 1 for any other selection. The value is sent as the
        // game-type byte and selects the replay folder.
        return (rg.getCheckedRadioButtonId() == R.id.internet_game_type_xiangqi) ? 0 : 1;
    }
}
