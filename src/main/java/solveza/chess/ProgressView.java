/*
 * Draws rows of dots for a progress message of comma-separated "done/total" pairs, one row per
 * pair, with the done dots green followed by the rest gray. setMessage replaces the message and
 * redraws; onSizeChanged sets the dot size from the view's width, and the rows, each one dot high,
 * are centered vertically.
 */
package solveza.chess;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class ProgressView extends View {

    private static String TAG = "chess";
    String mMsg = "7/43, 8/45, 1/32, 33/45, 7/20, 9/30";
    int mSize = 10;

    public ProgressView(Context context) {
        super(context);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMessage(String msg) {
        mMsg = msg;
        invalidate();
    }

    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.d(TAG, "w=" + getWidth());
        Log.d(TAG, "h=" + getHeight());
        // Dot diameter is one-eightieth of the width in whole pixels, e.g. 800 px gives 10; widths
        // below 80 give 0, so nothing shows.
        mSize = getWidth() / 80;
    }

    public void onDraw(Canvas canvas) {
        // 必须调用基类
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Pairs are split on a comma plus any following spaces; each must be two integers around a
        // slash, or parsing fails while drawing.
        String[] strs = mMsg.split(", *");
        int finished[] = new int[strs.length];
        int total[] = new int[strs.length];

        int max = 0;

        for (int i = 0; i < strs.length; ++i) {
            String[] slashes = strs[i].split("/");
            int index = 0;

            finished[i] = Integer.parseInt(slashes[index++]);
            total[i] = Integer.parseInt(slashes[index++]);

            if (max < total[i])
                max = total[i];
        }

        float step = mSize;
        float left = 0;
        // Centers the block of rows; e.g. height 100, dot size 10 and 3 rows start at top 35.
        float top = (getHeight() - mSize * strs.length) / 2;
        float right = left + mSize;
        float bottom = top + mSize;

        for (int i = 0; i < strs.length; ++i) {
            int j;
            // For "3/5" the row gets 3 green then 2 gray dots, each one dot width further right; a
            // done count above the total draws only green dots.
            for (j = 0; j < finished[i]; j++) {
                paint.setColor(Color.GREEN);
                RectF theOval = new RectF(left, top, right, bottom);
                canvas.drawOval(theOval, paint);
                left += step;
                right += step;
            }
            for (; j < total[i]; j++) {
                paint.setColor(Color.GRAY);
                RectF theOval = new RectF(left, top, right, bottom);
                canvas.drawOval(theOval, paint);
                left += step;
                right += step;
            }
            // Returns to the left edge and moves down one dot for the next pair.
            left = 0;
            right = left + mSize;

            top += step;
            bottom = top + mSize;
        }
    }
}
