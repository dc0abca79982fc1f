/*
 * Runs a two-player chess game between two phones over Bluetooth. Startup goes onCreate, then
 * initBlue, which asks to enable the adapter if needed, then selectMode and handleBlueMode. That
 * path either makes the device discoverable and listens, or lets the user pick a device in
 * BluePicker and connects to it. The connection posts events to BlueHandler, which runs them on
 * the UI thread: on connect it exchanges TYPE_READY, and the host then sends the board layout.
 * Each wire message is a type byte, a length byte and a payload. Incoming messages are decoded in
 * handleBlueMessage, and most outgoing ones are built by encode and queued as MESSAGE_WRITE.
 */
package solveza.chess;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Random;

public class BluePlay extends Activity {
	
	public static final boolean DEBUG = false;
	
	private int BLUE_MODE_DIALOG = 1;
	private int WAITING_DIALOG = 2;
	private BlueView mChessView;
	/**
	 * Created lazily by startListening or connect and reused after that; it stays null until a
	 * mode is chosen, which is why onDestroy, leave and getRoleColor check it.
	 */
	Connection mConnection = null;
	/**
	 * Bit mask of readiness: bit 1 is set when the local link comes up, and bit 2 when the peer's
	 * TYPE_READY arrives.
	 */
	int mReady = 0;
	private ChessState mState = null;
	BlueHandler mHandler = null;
	BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Item index picked in the mode dialog, or MODE_HOST when forced; 0 and 1 wait for an incoming
	 * connection, and any other value connects out.
	 */
	int mBlueMode = 0;
	/**
	 * Read by sendInit: 0 sends the view's own init data, and any other value builds a randomly
	 * shuffled layout.
	 */
	int mGameType = 1;
	/**
	 * Set when the launching intent carries an "init" layout; selectMode then skips the dialog and
	 * goes straight to listening.
	 */
	boolean mForceListening = false;
	
	// Intent request codes
    public static final int REQUEST_ACCESS_COARSE_LOCATION = 0;
    public static final int BLUETOOTH_ENABLE = 1;
    public static final int ENABLE_DISCOVERABLE = 2;
    public static final int BLUETOOTH_SETUP = 3;
    
    public static final int MODE_GUESTING = 0;
    public static final int MODE_HOST = 0;
    
    // Key names used with the connection Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String DEVICE_ADDRESS = "device_address";
    
    /**
     * Wire type codes, sent as the first byte of every message and numbered in sequence from 0 to
     * 10.
     */
    public static final int TYPE_MOVE = 0;
    public static final int TYPE_READY = TYPE_MOVE + 1;
    public static final int TYPE_INIT = TYPE_READY + 1;
    public static final int TYPE_LEAVE_REQ = TYPE_INIT + 1;
    public static final int TYPE_LEAVE_RESP = TYPE_LEAVE_REQ + 1;
    public static final int TYPE_RETREAT_REQ = TYPE_LEAVE_RESP + 1;
    public static final int TYPE_RETREAT_RESP = TYPE_RETREAT_REQ + 1;
    public static final int TYPE_DRAW_REQ = TYPE_RETREAT_RESP + 1;
    public static final int TYPE_DRAW_RESP = TYPE_DRAW_REQ + 1;
    public static final int TYPE_SURRENDER = TYPE_DRAW_RESP + 1;
    public static final int TYPE_TEST = TYPE_SURRENDER + 1;
    
    
    // Message types handled by BlueHandler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_WRITTEN = 4;
    public static final int MESSAGE_CONNECTED = 5;
    public static final int MESSAGE_TOAST = 6;
    public static final int MESSAGE_WAITING = 7;
    public static final int MESSAGE_REPORT_READY = 8;
    public static final int MESSAGE_CONN_FAIL = 9;
    
    public static final String TOAST = "toast";
    public static final String BLUE_MODE = "blue_mode";
    
    /**
     * One bit per test index: index n sets bit n%8 of byte n/8, so 128 bytes cover indices 0 to
     * 1023.
     */
    byte[] mBitmap = new byte[128]; // 1024 bits used in dedicated test
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		setContentView(R.layout.play_blue);
		mChessView = (BlueView) findViewById(R.id.chess_view);
        mChessView.requestFocus();
		// Shares the view's state object, so sendInit reads the same init data the view holds.
		mState = mChessView.mState;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// getDefaultAdapter returns null on hardware without Bluetooth; the activity closes and
		// never reaches handleExtra or initBlue.
		if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
		} else {
			// handleExtra must run first so that mForceListening is set before initBlue reaches
			// selectMode.
			handleExtra();
			initBlue();
		}
    }
	
	void handleExtra() {
		Intent intent = getIntent();
		if (intent != null) {
			String init = intent.getStringExtra("init");
			if (init != null) {
				mChessView.initBoard(init);
				mForceListening = true;
			}
		}
	}
	
	public void initBlue() {
        // Built on the thread running onCreate (the UI thread), so messages the connection posts
        // here run on that thread.
        mHandler = new BlueHandler();
        // The local adapter name starts as the bottom label; MESSAGE_CONNECTED may swap it with
        // the peer's name.
        mChessView.mBotName = mBluetoothAdapter.getName();
        if (mBluetoothAdapter.isEnabled()) {
            selectMode();
        } else {
            // Asks the user to turn Bluetooth on; the answer comes back in onActivityResult as
            // BLUETOOTH_ENABLE.
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, BLUETOOTH_ENABLE);
        }
	}
    
    public void showWaiting() {
    	// Showing a dialog on an activity that is closing is avoided here and in the other show
    	// and dismiss helpers.
    	if (!isFinishing()) {
    		showDialog(WAITING_DIALOG);
    	}
    }
    
    public void dismissWaiting() {
    	if (!isFinishing()) {
    	    // dismissDialog throws IllegalArgumentException if WAITING_DIALOG was never shown
    	    // through showDialog; the error is shown as a toast instead of crashing.
    	    try {
    		dismissDialog(WAITING_DIALOG);
    	    } catch (IllegalArgumentException ex) {
    		Toast.makeText(this, "" + ex, Toast.LENGTH_LONG).show();
    	    }
    	}
    }
    
    public void showConnectionFailed() {
    	if (!isFinishing()) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.play_with_bluetooth);
        builder.setMessage(R.string.connection_failed);
        builder
           .setPositiveButton(R.string.ok, 
        	   new DialogInterface.OnClickListener() {
        	   public void onClick(DialogInterface dialog, int whichButton) {
        	      // The only button closes the activity, because there is no connection to retry
        	      // with.
        	      finish();
              }
           });
        
        AlertDialog dialog = builder.create();
        dialog.show();
    	}
    }
    
    public void selectMode() {
    	if (mForceListening) {
    		handleBlueMode(MODE_HOST);
    	} else {
    		showDialog(BLUE_MODE_DIALOG);
    	}
    }
    
        
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mConnection != null) {
        	mConnection.stop();
        	mChessView.stopGame();
        }
    }
    
    void quitGame() {
    	// Calls the superclass directly to skip the confirm dialog of the override below, which
    	// would otherwise open again.
    	super.onBackPressed();
    }
    
    @Override
    public void onBackPressed() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.play_with_bluetooth);
        builder.setMessage(R.string.confirm_quit);
        builder
           .setPositiveButton(R.string.ok, 
        	   new DialogInterface.OnClickListener() {
        	   public void onClick(DialogInterface dialog, int whichButton) {
        	      quitGame();
              }
           })
          .setNegativeButton(R.string.cancel, 
        		  new DialogInterface.OnClickListener() {
        	   // Cancel only closes the dialog, and the game continues.
        	   public void onClick(DialogInterface dialog, int whichButton) {
              }
           });
        
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	if (id == BLUE_MODE_DIALOG) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.select_mode);
            builder.setItems(R.array.blue_modes, 
            		new DialogInterface.OnClickListener() {
                		   public void onClick(DialogInterface dialog, int id) {
                			   // The tapped item's index becomes the Bluetooth mode, with 0 and 1
                			   // for listening.
                			   handleBlueMode(id);
                			   dismissDialog(BLUE_MODE_DIALOG);
                		   }
                	});
            builder.setOnCancelListener(
            		new DialogInterface.OnCancelListener() {
            				public void onCancel(DialogInterface di) {
            					// Backing out of the mode choice ends the activity, since no
            					// connection path was picked.
            					finish();
            				}
            		});
            
            dialog = builder.create();
    	} else if (id == WAITING_DIALOG) {
    		ProgressDialog ret = null;
    		// ProgressDialog.show already displays the dialog; modes 0 and 1 get the waiting text,
    		// and other modes get the connecting text.
    		if (mBlueMode == 0 || mBlueMode == 1) {
    			ret = ProgressDialog.show(this,
   	    			     getString(R.string.wait_title),
   	    			     getString(R.string.wait_waiting), true, true);	
    		} else {
    			ret = ProgressDialog.show(this,
    	    			     getString(R.string.wait_title),
    	    			     getString(R.string.wait_connect), true, true);
    		}
    				     
    		if (ret != null) {
    			ret.setOnCancelListener(
        			new DialogInterface.OnCancelListener() {
        				public void onCancel(DialogInterface di) {
        					// Cancelling the wait closes the activity.
        					finish();
        				}
                	});
    			}
    		dialog = ret;   				     
        } 
    	
    	return dialog;
	}
    
    public void handleBlueMode(int val) {
    	mBlueMode = val;
    	if (val == 0 || val == 1) {
    		mGameType = val;
    		if (val == 1) {
    			// Mode 1 also shows the pieces kept off the board; invalidate redraws the view
    			// with that flag.
    			mChessView.mShowPieceOffBoard = true;
    			mChessView.invalidate();
    		}
    		// When the device is already connectable and discoverable, the system request is
    		// skipped and listening starts at once.
    		if (mBluetoothAdapter.getScanMode() !=
    		        BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
    		    Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
    		    // Requests 300 seconds of discoverability.
    		    discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
    		    startActivityForResult(discoverableIntent, ENABLE_DISCOVERABLE);
    		} else {
    			startListening();
    		}
    	} else {
    		Intent intent = new Intent();
    		intent.setClass(this, BluePicker.class);
    		startActivityForResult(intent, BLUETOOTH_SETUP);
    	}
	}
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("chess", "BluePlay resultCode: " + resultCode);
        switch (requestCode) {
        case BLUETOOTH_ENABLE:
        	if (resultCode == RESULT_OK) {
        		selectMode();
        	} else {
        		finish();
        	}
        	break;
        case ENABLE_DISCOVERABLE:
        	// The discoverable request returns RESULT_CANCELED when declined; any other result
        	// code counts as accepted, and listening starts.
        	if (resultCode == RESULT_CANCELED) {
        		finish();
        	} else {
        		startListening();
        	}
        	break;
        case BLUETOOTH_SETUP:
        	if (resultCode == RESULT_OK) {
        		// BluePicker returns the chosen address under "device_address"; a null address
        		// leaves the activity open without connecting.
        		String address = data.getStringExtra("device_address");
        		if (address != null) {
        			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        			connect(device);
        		}
            }
        	else {
        		finish();
        	}
        	break;
        }
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.blue, menu);
		return true;
	}
    
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
        	onBackPressed();
		} else {
        	switch(id) {
        	case R.id.menu_retreat:
        		retreatTry();
        		break;
        	case R.id.menu_surrender:
        		surrender();
        		break;
        	case R.id.menu_draw:
        		drawTry(); 
        		break;
        	case R.id.menu_send:
        		// Starts a background run that sends 1024 numbered test strings to the peer.
        		Tester tester = new Tester();
        		tester.execute();
        		break;
        	case R.id.menu_recv_clear:
        		Arrays.fill(mBitmap, (byte) 0);
        		break;
        	case R.id.menu_recv_stat:
        		// Counts the unset bits in all 1024: if only indices 0 to 9 arrived, byte 0 is
        		// 0xFF and byte 1 is 0x03, so missed is 1014.
        		int missed = 0;
        		for (int i = 0; i < 128; i++) {
        			for (int j = 0; j < 8; j++) {
        				if (((mBitmap[i] >> j) & 1) == 0) missed++;
        			}
        		}
        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.play_with_bluetooth);
                builder.setMessage("missed: " + missed);
                builder
                   .setPositiveButton(R.string.ok, 
                	   new DialogInterface.OnClickListener() {
                	   public void onClick(DialogInterface dialog, int whichButton) {
              }
           });
        
        AlertDialog dialog = builder.create();
        dialog.show();
        		break;
        	}
		}

		return true;
	}
    
    public void startListening() {
    	if (mConnection == null) {
    		mConnection = new BlueConnection(this, mHandler);
    	}
    	// start() is called even when the connection already exists, for example on a second
    	// listen request.
    	mConnection.start();
    }
    
    public void connect(BluetoothDevice device) {
    	if (mConnection == null) {
    		mConnection = new BlueConnection(this, mHandler);
    	}
    	mConnection.connect(device);
    }
    
    void leave() {
    	if (mConnection != null) {
    		// Writes straight to the connection, not through the handler.
    		mConnection.write("leave_request".getBytes());
    	}
    }
    
    public void drawTry() {
    	if (mChessView.mGameOver) {
    		Toast.makeText(this, R.string.game_over, Toast.LENGTH_SHORT).show();
    	} else {
    		// Queued as MESSAGE_WRITE, so the write runs on the handler's thread; the peer's
    		// answer arrives as TYPE_DRAW_RESP.
    		mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_WRITE, encode(TYPE_DRAW_REQ)));
    		Toast.makeText(this, R.string.draw_sent, Toast.LENGTH_SHORT).show();
    	}
    }
    
    /**
     * Always returns true; the game is ended as a draw in the view, which calls handleOver.
     */
    public boolean draw() {
    	mChessView.handleOver(ChessView.DRAW_GAME, getString(R.string.draw_game));
    	return true;
    }
	
	public boolean retreat() {
		return mChessView.retreat();
	}
	
	/**
	 * Builds a message with no payload: encode(TYPE_DRAW_REQ) gives {7, 0}.
	 */
	byte[] encode(int type) {
		byte[] ret = new byte[2];
		ret[0] = (byte) type;
		ret[1] = 0;
		return ret;
	}
	
	/**
	 * Builds a message with a one-byte payload: encode(TYPE_RETREAT_RESP, 1) gives {6, 1, 1}. The
	 * callers use r = 0 for approval and 1 for denial.
	 */
	byte[] encode(int type, int r) {
		byte[] ret = new byte[3];
		ret[0] = (byte) type;
		ret[1] = 1;
		ret[2] = (byte) r;
		return ret;
	}
	
	/**
	 * Returns 0 for the guest and 1 for the host, and also 1 while there is no connection.
	 */
	int getRoleColor() {
		int ret = 1;
		if (mConnection != null) {
			if (mConnection.getRole() == Connection.ROLE_GUEST) {
				ret = 0;
			}
		}
		return ret;
	}
	
	public void retreatTry() {
		if (mChessView.mGameOver) {
			return;
		}
		
		int color = mChessView.getColor(mChessView.mState.mTurn);
		// An undo is only asked for while it is the opponent's turn, that is, right after the
		// local player has moved.
		if (color == getRoleColor()) {
			return;
		}
		mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_WRITE, encode(TYPE_RETREAT_REQ)));
		Toast.makeText(this, R.string.retreat_sent, Toast.LENGTH_SHORT).show();
	}
    
    void surrender() {
    	if (mChessView.mGameOver) {
    		Toast.makeText(this, R.string.game_over, Toast.LENGTH_SHORT).show();
    	} else {
    		mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_WRITE, encode(TYPE_SURRENDER)));
    		// The flip gives the opponent's color (1 becomes 0, 0 becomes 1). The receiver passes
    		// its own role color at TYPE_SURRENDER, so both ends pass the color of the player who
    		// did not give up.
    		mChessView.surrender(getRoleColor() ^ 1);
    	}
    }
    
    void handleRemoteLeaveRequest() {
		// Marks the connection done before replying, and the reply is still queued through the
		// handler.
		mConnection.mDone = true;
		mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_WRITE, encode(TYPE_LEAVE_RESP)));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.play_with_bluetooth);
        builder.setMessage(R.string.remote_leave_message);
        builder
           .setPositiveButton(R.string.ok, 
        	   new DialogInterface.OnClickListener() {
        	   public void onClick(DialogInterface dialog, int whichButton) {
        		 mConnection.stop();
        	      finish();
              }
           });
        
        AlertDialog dialog = builder.create();
        dialog.show();
	}
    
    void handleRemoteLeaveResponse() {
		// The peer acknowledged our leave request, so the link is closed and the activity ends
		// without a prompt.
		mConnection.stop();
		finish();
	}
    
    void handleRemoteRetreat() {
		// Denied at once unless it is the local player's turn, meaning the local player did not
		// move last; the user is prompted only in the valid case.
		if (mChessView.mState.getColor(mChessView.mState.mTurn) != getRoleColor()) {
			mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_WRITE, encode(TYPE_RETREAT_RESP, 1)));
			return;
		}
		
		// prompt user
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.play_with_bluetooth);
        builder.setMessage(R.string.retreat_request);
        builder
           .setPositiveButton(R.string.approve, 
        	   new DialogInterface.OnClickListener() {
        	   public void onClick(DialogInterface dialog, int whichButton) {
        		  // Undoes locally before replying, so both boards drop the same move: the
        		  // requester undoes on approval at TYPE_RETREAT_RESP.
        		  retreat();
        		  mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_WRITE, encode(TYPE_RETREAT_RESP, 0)));
              }
           })
        .setNegativeButton(R.string.deny, 
        	   new DialogInterface.OnClickListener() {
        	   public void onClick(DialogInterface dialog, int whichButton) {
        		  mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_WRITE, encode(TYPE_RETREAT_RESP, 1)));
              }
           });
        
        AlertDialog dialog = builder.create();
        dialog.show();
	}
    
    void handleRemoteDraw() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.play_with_bluetooth);
        builder.setMessage(R.string.draw_received);
        builder
           .setPositiveButton(R.string.approve, 
        	   new DialogInterface.OnClickListener() {
        	   public void onClick(DialogInterface dialog, int whichButton) {
        		  // Ends the game locally, then sends approval so the requester also calls draw.
        		  draw();
        		  mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_WRITE, encode(TYPE_DRAW_RESP, 0)));
              }
           })
        .setNegativeButton(R.string.deny, 
        	   new DialogInterface.OnClickListener() {
        	   public void onClick(DialogInterface dialog, int whichButton) {
        		  mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_WRITE, encode(TYPE_DRAW_RESP, 1)));
              }
           });
        
        AlertDialog dialog = builder.create();
        dialog.show();
	}
	
	public void handleBlueMessage(byte[] msg) {
		// Every message needs at least the type and length bytes; shorter input is dropped
		// silently.
		if (msg == null || msg.length < 2) {
			return;
		}
		int type = msg[0];
		int len = msg[1];
		if (type == TYPE_MOVE) {
			if (msg.length < 4) {
				return;
			}
			// Each payload byte packs x in the high nibble and y in the low nibble. Masking with
			// 0xf undoes the sign extension of the byte: 0x97 is -105, and (-105 >> 4) & 0xf gives
			// x = 9.
			int x1 = (msg[2] >> 4) & 0xf;
			int y1 = (msg[2] >> 0) & 0xf;
			int x2 = (msg[3] >> 4) & 0xf;
			int y2 = (msg[3] >> 0) & 0xf;
			
			mChessView.move(new ChessRoute(x1, y1, x2, y2));
		} else if (type == TYPE_READY) {
			// Marks the peer as ready; startGame runs on the peer's report, not on the local one.
			mReady |= 2;
			mChessView.startGame();
		} else if (type == TYPE_INIT) {
			// The payload holds 16-bit little-endian values, and the header counts as one pair: a
			// 66-byte message yields 32 values. The 0xff masks keep negative bytes from
			// sign-extending.
			int initnum = (msg.length / 2) - 1;
			int[] init = new int[initnum];
			for (int i = 0; i < initnum; i++) {
				init[i] = ((msg[i * 2 + 2] & 0xff) << 0) | ((msg[i * 2 + 3] & 0xff) << 8);
			}
			mChessView.initBoard(init, 1);
			// When the loaded state has mJie set, the off-board pieces are shown, as mode 1 does
			// on the host.
			if (mChessView.mState.mJie) {
	        	mChessView.mShowPieceOffBoard = true;
	        }
			// The receiving side always flips after loading; the host loads the same layout at
			// sendInit without flipping.
			mChessView.flipBoard(true);
		} else if (type == TYPE_LEAVE_REQ) {
			handleRemoteLeaveRequest();
		} else if (type == TYPE_LEAVE_RESP) {
			handleRemoteLeaveResponse();
		} else if (type == TYPE_RETREAT_REQ) {
			handleRemoteRetreat();
		} else if (type == TYPE_RETREAT_RESP) {
			if (msg.length < 3) {
				return;
			}
			if (msg[2] == 0) {
				// receive approval, proceed
				// retreat only if current turn is not local
				if (mChessView.mState.getColor(mChessView.mState.mTurn) != getRoleColor()) {
					retreat();
				}
			} else {
				Toast.makeText(this, R.string.retreat_denied, Toast.LENGTH_SHORT).show();
			}
		} else if (type == TYPE_DRAW_REQ) {
			handleRemoteDraw();
		} else if (type == TYPE_DRAW_RESP) {
			if (msg.length < 3) {
				return;
			}
			// A payload of 0 means approval, and any other value means denial.
			if (msg[2] == 0) {
				// receive approval, proceed
				draw();
			} else {
				Toast.makeText(this, R.string.draw_denied, Toast.LENGTH_SHORT).show();
			}
		} else if (type == TYPE_SURRENDER) {
			mChessView.surrender(getRoleColor());
		} else if (type == TYPE_TEST) {
			if (msg.length < 3) {
				return;
			}
			// The index is a signed byte. Negative values and indices past the 128-byte bitmap are
			// dropped, and index 13 sets bit 5 of byte 1.
			int idx  = msg[2];
			int i = idx / 8;
			int j = idx % 8;
			if (idx < 0 || i >= mBitmap.length) {
				return;
			}
			
			mBitmap[i] |= (1 << j);
			Log.d("chess", "set " + idx);
		}
	}
	
	/**
	 * Only the host calls this, from MESSAGE_REPORT_READY, so its TYPE_READY is written before the
	 * layout.
	 */
	void sendInit() {
		byte[] buf;
		if (mGameType == 0) {
			// Each int becomes two little-endian bytes: 32 entries give a 66-byte buffer with a
			// length byte of 64.
			buf = new byte[mState.mInitData.length * 2 + 2];
			buf[0] = TYPE_INIT;
			buf[1] = (byte) (mState.mInitData.length * 2);
			for (int i = 0; i < mState.mInitData.length; i++) {
				buf[i * 2 + 2 + 0] = (byte) ((mState.mInitData[i] >> 0) & 0xff);
				buf[i * 2 + 2 + 1] = (byte) ((mState.mInitData[i] >> 8) & 0xff);
			}
		} else {
			Random r = new Random();
			// 32 pieces at two bytes each.
			int len = 64;
			buf = new byte[len + 2];
			buf[0] = TYPE_INIT;
			buf[1] = (byte) len;
			// 16 codes per side. On each side, all codes except 0x0004 and 0x8094 have bit 0x4000
			// set, which leaves exactly 15 per side to match cat's 15 slots.
			int[] init = new int[] {0x7c00,0x7b01,0x7a02,0x7903,0x0004,0x7905,0x7a06,0x7b07,0x7c08,0x7d21,0x7d27,0x7e30,0x7e32,0x7e34,0x7e36,0x7e38,
					0xfe60,0xfe62,0xfe64,0xfe66,0xfe68,0xfd71,0xfd77,0xfc90,0xfb91,0xfa92,0xf993,0x8094,0xf995,0xfa96,0xfb97,0xfc98};
			// Kinds to hand out: two each of 1 to 5 and five of 6, which makes 15.
			int[] cat = new int[] {4,3,2,1,1,2,3,4,5,5,6,6,6,6,6};
			// pieces flagged with 0x4000 get a shuffled kind in bits 11-13, per side
			for (int i = 14; i >= 1; i--) {
				// idx falls in 0..i, so cat[i] may also stay in its own slot.
				int idx = r.nextInt(i + 1);
				int tmp = cat[i];
				cat[i] = cat[idx];
				cat[idx] = tmp;
			}
			for (int i = 0, j = 0; i < 16; i++) {
				if ((init[i] & 0x4000) != 0) {
					// Clears bits 11 to 13 and then writes the shuffled kind there. For example,
					// with cat 6 the code 0x7c00 becomes 0x4400 and then 0x7400.
					init[i] &= ~0x3800;
					init[i] |= (cat[j]) << 11;
					j++;
				}
			}
			// Shuffles the first side's permutation again, so the second side gets its own
			// independent order of the same kinds.
			for (int i = 14; i >= 1; i--) {
				int idx = r.nextInt(i + 1);
				int tmp = cat[i];
				cat[i] = cat[idx];
				cat[idx] = tmp;
			}
			for (int i = 16, j = 0; i < 32; i++) {
				if ((init[i] & 0x4000) != 0) {
					init[i] &= ~0x3800;
					init[i] |= (cat[j]) << 11;
					j++;
				}
			}
			for (int i = 0; i < 32; i++) {
				buf[i * 2 + 2 + 0] = (byte) ((init[i] >> 0) & 0xff);
				buf[i * 2 + 2 + 1] = (byte) ((init[i] >> 8) & 0xff);
			}
			// The host loads the layout it sends, so both boards start from identical codes.
			mChessView.initBoard(init, 1);
		}
		mConnection.write(buf);
	}
	
	void handleOver(int whoWon, String msg) {
		// The whoWon argument is not read here; the view saves the replay, and its file name is
		// used later by the Replay button.
		findViewById(R.id.game_over).setVisibility(View.VISIBLE);
		TextView tv = (TextView) findViewById(R.id.game_over_desc);
		tv.setText(msg);
		mChessView.saveReplay();
	}
	
	public void onGameOverButtonClick(View v) {
		if (v.getId() == R.id.game_over_reset) {
			findViewById(R.id.game_over).setVisibility(View.GONE);
			// The reset button hides the overlay and resets the board; any other button opens the
			// saved replay file.
			mChessView.reset();
		} else {
			Intent intent = new Intent(this, Replay.class);
        	intent.putExtra("filename", mChessView.mFullname);
    		startActivity(intent);
		}
	}
	
	void reportReady() {
		// Posts rather than writing directly, so the ready report goes out after the current
		// handler message finishes.
		mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_REPORT_READY));
	}
	
	/**
	 * Runs connection events on the UI thread. MESSAGE_WRITE and MESSAGE_READ carry byte arrays in
	 * obj, and codes without a case here are ignored.
	 */
	public class BlueHandler extends Handler {
	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	        case MESSAGE_WRITE:
	        	mConnection.write((byte[]) msg.obj);
	            break;
	        case MESSAGE_READ:
				handleBlueMessage((byte[]) msg.obj);
	            break;
	        case MESSAGE_CONNECTED:
	        	// The peer's name arrives in the message's data bundle under DEVICE_NAME.
	        	String deviceName = msg.getData().getString(DEVICE_NAME);
	            mChessView.mTopName = deviceName;
	            Toast.makeText(BluePlay.this, getString(R.string.connected_to) + deviceName, Toast.LENGTH_SHORT).show();
	            dismissWaiting();
	            // Role 0 owns the initial layout and sends it to the peer with its ready report below.
	            // Role 1 swaps the two name labels so each player shows in the position that matches
	            // its side of the board.
	            if (mConnection.getRole() != Connection.ROLE_HOST) {
	            	String t = mChessView.mTopName;
	            	mChessView.mTopName = mChessView.mBotName;
	            	mChessView.mBotName = t;
	            }
	            // Sets the local-ready bit; the peer's bit is set when its TYPE_READY arrives in
	            // handleBlueMessage.
	            mReady |= 1;
	            reportReady();
	            break;
	        case MESSAGE_WAITING:
	            showWaiting();
	            break;
	        case MESSAGE_REPORT_READY:
	        	byte[] buf = new byte[2];
	        	// The same bytes as encode(TYPE_READY): {1, 0}.
	        	buf[0] = TYPE_READY;
	        	buf[1] = 0;
	        	mConnection.write(buf);
        		if (mConnection.getRole() == Connection.ROLE_HOST) {
	            	sendInit();
	            } 
	        	break;
	        case MESSAGE_CONN_FAIL:
	        	showConnectionFailed();
	        	break;
	        }
	    }
	}
	
	private class Tester extends AsyncTask<String, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(String... arg0) {
			for (int i = 0; i < 1024; i++) {
				String str = "test:" + i;
				mConnection.write(str.getBytes());
				Log.d("chess", "send " + i);
				try {
					Thread.sleep(200);
				} catch (Exception ex) {
					;
				}
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean res) {
			// Runs back on the UI thread once all sends are done.
			Toast.makeText(BluePlay.this, "Done", Toast.LENGTH_LONG).show();
		}
	};
}
