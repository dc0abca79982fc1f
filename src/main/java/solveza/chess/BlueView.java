/*
 * Adapts the shared game view to a match against a remote player, with the BluePlay context
 * holding the readiness flags, the connection and the outgoing message handler. Play starts only
 * when mReady equals 3, that is when both low bits are set; bit 0 is this side's flag, set in
 * reset after readiness is reported. Moves made here are packed into four-byte messages for the
 * handler, while moves from the remote only trigger a vibration check. Game end clears mReady, so
 * both sides must reset again.
 */
package solveza.chess;

import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BlueView extends GameView {

    /**
     * Cast from the view's Context in initBlue; every override below reads it, so the view only
     * works when created inside a BluePlay.
     */
    BluePlay mPlay;

    public BlueView(Context context) {
        super(context);
        mPlay = null;
        initBlue(context);
    }

    public BlueView(Context context, AttributeSet attr) {
        super(context, attr);
        mPlay = null;
        initBlue(context);
    }

    public BlueView(Context context,
                    AttributeSet attr, int style) {
        super(context, attr, style);
        mPlay = null;
        initBlue(context);
    }

    public void initBlue(Context context) {
        mPlay = (BluePlay)context;
    }

    @Override
    public boolean checkTurn(int x, int y) {
        // A piece can be picked only if it has this side's role color and that color is on move;
        // if so but the remote is not ready, a toast explains why the touch is ignored.
        boolean ret = false;
        int color = mState.getColor(x, y);
        if (color == mPlay.getRoleColor() &&
            color == getColor(mState.mTurn))
        {
            if (mPlay.mReady == 3) {
                ret = true;
            }
            else {
                Toast.makeText(mContext, R.string.remote_not_ready,
                               Toast.LENGTH_SHORT).show();
            }
        }
        return ret;
    }

    @Override
    boolean shouldHide(int color) {
        return mPlay.getRoleColor() == color;
    }

    @Override
    public boolean reset() {
        boolean ret = true;
        // With bit 0 already set the board is left alone and true is returned, so readiness is not
        // reported twice; false comes back only when the base reset fails.
        if ((mPlay.mReady & 1) != 1) {
            if (super.reset()) {
                mPlay.reportReady();
                mPlay.mReady |= 1;
                if (mPlay.mReady == 3) { startGame(); }
                else {
                    updateIndicatorMessage("", mContext.getString(R.string.remote_not_ready));
                }
            }
            else { ret = false; }
        }
        return ret;
    }

    @Override
    public boolean move(ChessRoute step) {
        boolean ret = false;
        stopTimer();
        int turn = mState.mTurn;
        // The elapsed step time is charged to the mover's game clock before the move is applied,
        // clamped at zero.
        mPlayerStepTimeLast = mPlayerStepTimeTaken;
        mPlayerGameTime[turn] -= mPlayerStepTimeTaken;
        if (mPlayerGameTime[turn] < 0) { mPlayerGameTime[turn] = 0; }
        if (super.move(step)) {
            if (mGameOver) {
                stopGame();
                ret = true;
            }
            else {
                turn = mState.mTurn;
                // Next step allowance is mStepTime capped by the remaining game time, but not
                // below mAddTime: step 60, remaining 20, add 30 gives 20, then 30.
                mPlayerStepTime = mStepTime;
                if (mPlayerStepTime > mPlayerGameTime[turn]) {
                    mPlayerStepTime = mPlayerGameTime[turn];
                    if (mPlayerStepTime < mAddTime) {
                        mPlayerStepTime = mAddTime;
                    }
                }
                startTimer();
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Sends our own move to the remote side; vibrates when the remote move gives check.
     */
    @Override
    public int postMove(ChessRoute step) {
        // A destination holding this side's role color means the local player just moved, so the
        // move is sent; otherwise it came from the remote.
        if (mState.getColor(step.x2(), step.y2()) ==
            mPlay.getRoleColor()) {
            int x1 = step.x1();
            int y1 = step.y1();
            int x2 = step.x2();
            int y2 = step.y2();
            byte[] move = new byte[4];
            move[0] = BluePlay.TYPE_MOVE;
            move[1] = 2; // payload length.
            // Each square fits one byte, x in the high nibble and y in the low: x1=2, y1=9 gives
            // 0x29.
            move[2] = (byte)((x1 << 4) | y1);
            move[3] = (byte)((x2 << 4) | y2);
            mPlay.mHandler.sendMessage(
                mPlay.mHandler.obtainMessage(BluePlay.MESSAGE_WRITE, move));
        } else {
            // The copy has its turn flipped and routes computed, and the device vibrates for 50 ms
            // when that sets mJiang; the live state is untouched.
            ChessState state = new ChessState(mState);
            state.mTurn ^= 1;
            state.getRoutes();
            if (state.mJiang) {
                Vibrator vib = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
                if (vib != null) { vib.vibrate(50); }
            }
        }
        return -1;
    }

    @Override
    public void updateIndicator() {
    }

    @Override
    public void handleOver(int turn) {
        // Clearing both ready bits keeps startGame blocked until each side resets again.
        mPlay.mReady = 0;
        super.handleOver(turn);
    }

    @Override
    public void handleOver(int turn, String winReason) {
        mPlay.mReady = 0;
        super.handleOver(turn, winReason);
        if (mContext instanceof BluePlay) {
            ((BluePlay)mContext).handleOver(turn, winReason);
        }
    }

    @Override
    String getReplayFilename() {
        String fullname;
        if (mState.mJie) {
            fullname = mContext.getString(R.string.bluetooth_jieqi_path);
        } else {
            fullname = mContext.getString(R.string.bluetooth_xiangqi_path);
        }
        // Path is Util.xq(), a folder chosen by mJie, a twelve-digit timestamp with a dot, then
        // the replay_format preference, xqr by default.
        fullname = Util.xq() + File.separator + fullname + File.separator;
        fullname += (new SimpleDateFormat("yyMMddHHmmss.")).format(new Date());
        fullname += Setting.getPrefString(mContext, "replay_format", "xqr");
        return fullname;
    }

    @Override
    void startGame() {
        if (mPlay.mReady == 3) {
            super.startGame();
        }
    }

    @Override
    boolean shouldCountdown() {
        // Clocks run down only while the connection is in STATE_CONNECTED.
        return mPlay.mConnection.mState == Connection.STATE_CONNECTED;
    }

}
