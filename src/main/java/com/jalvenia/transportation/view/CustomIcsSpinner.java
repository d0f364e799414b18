/*
 * Extends the library's IcsSpinner so that one optional callback hears each click just before the
 * spinner's own click handling runs.
 */
package com.jalvenia.transportation.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.actionbarsherlock.internal.widget.IcsSpinner;

public class CustomIcsSpinner extends IcsSpinner {
	private OnSpinnerClick mOnSpinnerClickListener;
	
	public CustomIcsSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustomIcsSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean performClick() {
		// With no listener set, clicks behave exactly as in the base spinner.
		if(mOnSpinnerClickListener != null) {
			mOnSpinnerClickListener.onClick(this);
		}
		
		// Runs after the callback, so the listener acts before the base handling, whose result is
		// returned unchanged.
		return super.performClick();
	}
	
	/**
	 * Passing null removes the current listener.
	 */
	public void setOnSpinnerClickListener(CustomIcsSpinner.OnSpinnerClick listener) {
		mOnSpinnerClickListener = listener;
	}
	
	public interface OnSpinnerClick {
		public void onClick(View v);
	}
}
