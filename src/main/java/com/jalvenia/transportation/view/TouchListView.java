package com.jalvenia.transportation.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A list whose rows can be reordered and removed by touch: a long press picks a row up, and where
 * the finger lifts it is dropped at the row under the finger; a row swiped sideways by a third of
 * the list's width asks for its removal. A finger that moves before the long press scrolls as usual.
 */
public class TouchListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener mDropListener;
	private RemoveListener mRemoveListener;

	private final int mTouchSlop;

	private int mDownX;
	private int mDownY;
	private int mDownPosition = INVALID_POSITION;
	private View mRow;
	private boolean mDragging;
	private boolean mSwiping;

	private final Runnable mStartDrag = new Runnable() {
		@Override
		public void run() {
			mDragging = true;
			cancelListTouch();
			if (mRow != null) {
				mRow.setAlpha(0.5f);
			}
		}
	};

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		mRemoveListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return track(ev) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return track(ev) || super.onTouchEvent(ev);
	}

	/**
	 * Returns true while a row is being dragged or swiped, so the list neither scrolls nor clicks.
	 * A down event can arrive here twice (intercept, then touch); handling it is repeatable.
	 */
	private boolean track(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mDownY = y;
			mDownPosition = pointToPosition(x, y);
			mRow = mDownPosition == INVALID_POSITION ? null : getChildAt(mDownPosition - getFirstVisiblePosition());
			mDragging = false;
			mSwiping = false;
			removeCallbacks(mStartDrag);
			if (mDownPosition != INVALID_POSITION && mDropListener != null) {
				postDelayed(mStartDrag, ViewConfiguration.getLongPressTimeout());
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			if (mDragging) {
				mRow.setTranslationY(y - mDownY);
				return true;
			}
			if (mSwiping) {
				mRow.setTranslationX(x - mDownX);
				return true;
			}
			int dx = Math.abs(x - mDownX);
			int dy = Math.abs(y - mDownY);
			if (mDownPosition != INVALID_POSITION && (dx > mTouchSlop || dy > mTouchSlop)) {
				removeCallbacks(mStartDrag);
				if (dx > dy && mRemoveListener != null && mRow != null) {
					mSwiping = true;
					cancelListTouch();
					return true;
				}
				// A scroll: this gesture moves no row.
				mDownPosition = INVALID_POSITION;
			}
			return false;
		case MotionEvent.ACTION_UP:
			removeCallbacks(mStartDrag);
			if (mDragging) {
				endGesture();
				// Only the height counts: the row is dropped where the finger is, or at the first
				// or last visible row when the finger is past the rows.
				int to = pointToPosition(mDownX, y);
				if (to == INVALID_POSITION) {
					to = y < mDownY ? getFirstVisiblePosition() : getLastVisiblePosition();
				}
				if (to != mDownPosition) {
					mDropListener.drop(mDownPosition, to);
				}
				return true;
			}
			if (mSwiping) {
				endGesture();
				if (Math.abs(x - mDownX) > getWidth() / 3) {
					mRemoveListener.remove(mDownPosition);
				}
				return true;
			}
			return false;
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(mStartDrag);
			boolean moving = mDragging || mSwiping;
			endGesture();
			return moving;
		default:
			return mDragging || mSwiping;
		}
	}

	private void endGesture() {
		if (mRow != null) {
			mRow.setTranslationX(0);
			mRow.setTranslationY(0);
			mRow.setAlpha(1f);
		}
		mDragging = false;
		mSwiping = false;
	}

	/**
	 * Tells the list's own touch handling that the gesture is taken over (no click, no scroll).
	 */
	private void cancelListTouch() {
		long now = SystemClock.uptimeMillis();
		MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
		super.onTouchEvent(cancel);
		cancel.recycle();
	}
}
