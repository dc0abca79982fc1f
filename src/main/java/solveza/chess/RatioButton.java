/*
 * Button whose height is its measured width times a ratio read from the ratio attribute of the
 * RatioButton styleable; the ratio is 1.0 when the button is built in code or the attribute is
 * unset.
 */
package solveza.chess;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

public class RatioButton extends Button {
	
	private float mRatio = 1.0f;
	
	public RatioButton(Context context) {
		super(context);
	}

	public RatioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
        TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.RatioButton);
        
        // The ratio attribute gives the height-to-width ratio, 1.0 if it is missing.
        mRatio = typeArray.getFloat(R.styleable.RatioButton_ratio, 1.0f);
        typeArray.recycle();
	}

	public RatioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.RatioButton);
        
        mRatio = typeArray.getFloat(R.styleable.RatioButton_ratio, 1.0f);
        typeArray.recycle();
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, widthMeasureSpec / 3);
        int newWidth = getMeasuredWidth();
        // Only the width from the normal measure is kept; the height becomes width times mRatio,
        // e.g. 300 px at 0.5 gives 150.
        setMeasuredDimension(newWidth, (int) (newWidth * mRatio));
    }
}
