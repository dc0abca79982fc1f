/*
 * Draws and runs a two-player clock. Black's circle is on top with its text rotated 180 degrees
 * for the player opposite; red's circle is at the bottom. A touch starts the game when idle, hands
 * the turn over while running, and resets after a timeout. A java.util.Timer thread adds one to
 * mPlayerStepTimeTaken each second and posts invalidate to the handler, and onDraw derives the
 * remaining times from that count and detects timeouts.
 */
package solveza.chess;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class ClockView extends View {
  // 0: 黑方，1：红方
  int mTurn = 1;
  boolean mRunning = false;
  boolean mGameOver = false;

  /**
   * Whole-game, per-move and minimum-move limits in seconds, set by configure and restored by
   * reset.
   */
  int mGameTime = 600;
  int mStepTime = 120;
  int mAddTime = 0;

  // 0：黑方，1：红方
  int[] mPlayerGameTime = {600, 600};
  int mPlayerStepTime = 120;
  int mPlayerStepTimeLast = -1;
  /**
   * Seconds used in the current move; the timer thread increments it and the UI thread reads it.
   */
  int mPlayerStepTimeTaken = 0;

  Timer mTimer = null;
  /**
   * Created on the constructing thread, which is typically the UI thread, so that redraws
   * requested from the timer thread run there.
   */
  Handler mHandler = new Handler();
  Context mContext = null;

  public ClockView(Context context) {
    super(context);
    mContext = context;
  }

  public ClockView(Context context, AttributeSet attrs) {
    super(context, attrs);
    mContext = context;
  }

  public ClockView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    mContext = context;
  }

  /**
   * Resets both players' remaining time and the move limit, but leaves mTurn and any running timer
   * as they are.
   */
  void configure(int gameTime, int stepTime, int addTime) {
    mGameTime = gameTime;
    mStepTime = stepTime;
    mAddTime = addTime;
    mPlayerGameTime[0] = mGameTime;
    mPlayerGameTime[1] = mGameTime;
    mPlayerStepTime = mStepTime;
    invalidate();
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    int w = this.getWidth();
    int h = this.getHeight();

    Paint p = new Paint();
    p.setColor(Color.BLACK);
    p.setTextAlign(Paint.Align.CENTER);
    p.setTextSize(mLargeTextSize);
    // Half of ascent plus descent; subtracting it from y centres the text vertically on the
    // circle's middle.
    float delta = (p.descent() + p.ascent()) / 2;

    // The radius is the smaller of w/2 and h/4, less one eighth. For w=400 and h=1000, r=200 stays
    // 200 and becomes 175.
    int r = w/2;
    if (r > h/4) r = h /4;
    r = r - (r >> 3);

    // two circles
    p.setColor(Color.BLACK);
    canvas.drawOval(new RectF(w/2-r, h/4 - r, w/2 + r, h/4 + r), p);
    p.setColor(Color.RED);
    canvas.drawOval(new RectF(w/2-r, h*3/4 - r, w/2 + r, h*3/4 + r), p);

    // text
    p.setColor(Color.WHITE);
    if (!mRunning) {
      p.setTextSize(mLargeTextSize);
      // Rotating about the centre maps the h*3/4 position into the top circle and turns black's
      // text upside down; the second rotation restores the canvas for red.
      canvas.rotate(180, w / 2, h / 2);
      if (mGameOver) {
        // A timeout is only detected for the side to move, so mTurn is the loser: mTurn 0 shows
        // lose for black and win for red.
        canvas.drawText(mTurn == 0 ? mContext.getString(R.string.chess_clock_lose) : mContext.getString(R.string.chess_clock_win),
                        w / 2, h * 3 / 4 - delta, p);
      } else {
        canvas.drawText(formatTime(mPlayerGameTime[0]), w / 2, h * 3 / 4 - delta, p);
      }

      canvas.rotate(180, w / 2, h / 2);
      if (mGameOver) {
        canvas.drawText(mTurn == 1 ? mContext.getString(R.string.chess_clock_lose) :  mContext.getString(R.string.chess_clock_win),
                        w / 2, h * 3 / 4 - delta, p);
      } else {
        canvas.drawText(formatTime(mPlayerGameTime[1]), w / 2, h * 3 / 4 - delta, p);
      }
    } else {
      if (mTurn == 0) {
        canvas.rotate(180, w / 2, h / 2);

        // The remaining move time is clamped at 0, and reaching 0 ends the game from inside the
        // draw.
        int stepTime = mPlayerStepTime - mPlayerStepTimeTaken;
        if (stepTime < 0) stepTime = 0;

        if (stepTime == 0) {
          handleTimeout();
        }
        p.setTextSize(mLargeTextSize);
        canvas.drawText("" + stepTime, w / 2, h * 3 / 4 - delta, p);
        p.setTextSize(mSmallTextSize);
        // The game time is shown live as stored remaining minus this move's elapsed seconds,
        // without changing the stored value.
        int gameTime = mPlayerGameTime[0] - mPlayerStepTimeTaken;
        if (gameTime < 0) gameTime = 0;
        canvas.drawText(formatTime(gameTime), w / 2, h*5 / 8, p);

        canvas.rotate(180, w / 2, h / 2);
        p.setTextSize(mLargeTextSize);
        canvas.drawText(formatTime(mPlayerGameTime[1]), w / 2, h * 3 / 4 - delta, p);
      } else {
        canvas.rotate(180, w / 2, h / 2);
        p.setTextSize(mLargeTextSize);
        canvas.drawText(formatTime(mPlayerGameTime[0]), w / 2, h * 3 / 4 - delta, p);

        canvas.rotate(180, w / 2, h / 2);
        p.setTextSize(mLargeTextSize);
        int stepTime = mPlayerStepTime - mPlayerStepTimeTaken;
        if (stepTime < 0) stepTime = 0;

        if (stepTime == 0) {
          handleTimeout();
        }
        canvas.drawText("" + stepTime, w / 2, h * 3 / 4 - delta, p);

        p.setTextSize(mSmallTextSize);
        int gameTime = mPlayerGameTime[1] - mPlayerStepTimeTaken;
        if (gameTime < 0) gameTime = 0;
        canvas.drawText(formatTime(gameTime), w / 2, h*5/8, p);
      }
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int action = event.getAction();
    // Acts only on finger-up; returning true keeps receiving the whole gesture.
    if (action == MotionEvent.ACTION_UP) {
      if (!mRunning) {
        if (mGameOver) {
          reset();
        } else {
          startGame();
        }
      } else {
        changeTurn();
      }
      invalidate();
    }
    return true;
  }

  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh) {
    // Text sizes stay 0 until the view has a non-zero width.
    if (w != 0) {
      initFirstTime();
    }
  }

  private void initFirstTime() {
    int w = this.getWidth();
    int h = this.getHeight();

    int r = w/2;
    if (r > h/4) r = h /4;
    r = r - (r >> 3);

    // With r=175, the large text size is 87 and the small one 43.
    mLargeTextSize = r >> 1;
    mSmallTextSize = r >> 2;
  }

  void changeTurn() {
    stopTimer();
    // Charges the elapsed seconds to the side that just moved, clamped at 0.
    mPlayerGameTime[mTurn] = mPlayerGameTime[mTurn] - mPlayerStepTimeTaken;
    if (mPlayerGameTime[mTurn] < 0) {
      mPlayerGameTime[mTurn] = 0;
    }

    mTurn ^=1;
    mPlayerStepTimeTaken = 0;
    // The next move limit is mStepTime, capped at that side's remaining time but not below
    // mAddTime. For step 120 and add 30, 50 seconds remaining gives 50; 10 remaining gives 30.
    mPlayerStepTime = mStepTime;
    if (mPlayerStepTime > mPlayerGameTime[mTurn]) {
      mPlayerStepTime = mPlayerGameTime[mTurn];
      if (mPlayerStepTime < mAddTime) mPlayerStepTime = mAddTime;
    }

    startTimer();
  }

  void reset() {
    mTurn = 1;
    mRunning = false;
    mGameOver = false;
    mPlayerGameTime[0] = mGameTime;
    mPlayerGameTime[1] = mGameTime;
    mPlayerStepTime = mStepTime;
  }

  void startGame() {
    // reset returns the turn to red and both sides to full time before the timer starts.
    reset();

    mRunning = true;
    startTimer();
  }

  void stopGame() {
    mRunning = false;
    stopTimer();
  }

  void startTimer() {
    // The first tick comes after one second, then one every second at a fixed rate.
    mPlayerStepTimeTaken = 0;
    mTimer = new Timer();
    mTimer.scheduleAtFixedRate(new TimerTask() {
        @Override
        public void run() {
          mPlayerStepTimeTaken++;
          Log.d("chess", getId() + ", " + mPlayerStepTimeTaken);
          mHandler.post(new Runnable() {
              public void run() {
                invalidate();
              }
            });
        }
      }, 1000, 1000);
  }

  void stopTimer() {
    if (mTimer != null) {
      mTimer.cancel();
      mTimer = null;
    }
  }

  void handleTimeout() {
    // Called from onDraw on the UI thread; stopGame clears mRunning, so the next draw shows win or
    // lose.
    mGameOver = true;
    stopGame();
    invalidate();
  }

  int mLargeTextSize = 0;
  int mSmallTextSize = 0;

  String formatTime(int sec) {
    // For example, 600 gives "10:00" and 65 gives "1:05".
    int minutes = sec / 60;
    int seconds = sec % 60;
    return String.format("%d:%02d", minutes, seconds);
  }
}
