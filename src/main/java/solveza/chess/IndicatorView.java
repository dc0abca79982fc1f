/*
 * Builds a status strip with a light icon on the left and, to its right, a progress view and a
 * text view that occupy the same spot. setText and updateProgress each show one of the two and
 * hide the other. turnOn and turnOff swap the light between the online and invisible presence
 * drawables. init builds the three children in code for every constructor.
 */
package solveza.chess;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class IndicatorView extends RelativeLayout {
	private static String TAG = "chess";
	
	String mMsg = "7/43, 8/45, 1/32, 33/45, 7/20, 9/30";
	
	Context mContext = null;
	ImageView mLight = null;
	ProgressView mProgressView = null;
	TextView mTextView = null;
	
	public IndicatorView(Context context) {
		super(context);
		init(context);
	}
	
	public IndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public IndicatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void init(Context context) {
		mContext = context;
		
		mLight = new ImageView(context);
		// An id is needed so the RIGHT_OF rules below can refer to this view.
		mLight.setId(1);
		mLight.setImageDrawable(context.getResources().getDrawable(
				android.R.drawable.presence_online));
		// getDimension returns pixels as a float, truncated to int here.
		int padding = (int)context.getResources().getDimension(
				R.dimen.indicator_padding);
		mLight.setPadding(padding, 0, padding, 0);
		
		RelativeLayout.LayoutParams layoutParams = 
				new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				   LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(mLight, layoutParams);
		
		mProgressView = new ProgressView(context);
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.RIGHT_OF, mLight.getId());
		addView(mProgressView, layoutParams);
		// Hidden at start, so the text view shows until updateProgress is called.
		mProgressView.setVisibility(View.GONE);
		
		mTextView = new TextView(context);
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				   LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.RIGHT_OF, mLight.getId());
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(mTextView, layoutParams);
	}
	
	void setText(int resId) {
		mProgressView.setVisibility(View.GONE);
		mTextView.setVisibility(View.VISIBLE);
		mTextView.setText(mContext.getString(resId));
	}
	
	void updateProgress(String s) {
		mTextView.setVisibility(View.GONE);
		mProgressView.setVisibility(View.VISIBLE);
		mProgressView.setMessage(s);
	}
	
	void turnOn() {
		mLight.setImageDrawable(mContext.getResources().getDrawable(
				android.R.drawable.presence_online));
	}
	
	void turnOff() {
		mLight.setImageDrawable(mContext.getResources().getDrawable(
				android.R.drawable.presence_invisible));
	}
}
