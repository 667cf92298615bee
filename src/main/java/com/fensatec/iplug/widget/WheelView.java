/*
 * Draws visibleItems rows of the adapter's texts centred on currentItem, the centre row black and
 * the others gray. onTouchEvent turns vertical drag distance into whole-item steps for
 * setCurrentItem, which clamps the index and is the only place changing listeners are called;
 * scroll listeners hear each touch down and its matching up or cancel.
 */
package com.fensatec.iplug.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮: shows the adapter's items around the current one; dragging up or down scrolls it, item by
 * item, and tells the changing listeners each new current item and the scrolling listeners the
 * start and end of a drag.
 */
public class WheelView extends View {

	private WheelAdapter adapter = null;
	private int visibleItems = 5;
	private int currentItem = 0;
	private float textSize = 0;
	private float lastY = 0;
	private float dragDistance = 0;
	private boolean scrolling = false;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context) {
		super(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// Resets to 0 without telling the changing listeners, so a caller that wants the old index
		// must read it first.
		currentItem = 0;
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		invalidate();
	}

	public void setTextSize(float size) {
		textSize = size;
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Moves to index (kept inside the items) and tells the changing listeners if it moved. */
	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		index = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, currentItem);
			}
			invalidate();
		}
	}

	private float getItemHeight() {
		int height = getHeight();
		// Before layout the height is 0, so 40 is used; with height 200 and 5 rows, each row is
		// 40.
		return height > 0 ? (float) height / visibleItems : 40;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || adapter == null) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastY = event.getY();
				dragDistance = 0;
				scrolling = true;
				for (OnWheelScrollListener listener : scrollingListeners) {
					listener.onScrollingStarted(this);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Dragging up lowers y, so the distance grows and the steps move to higher items.
				dragDistance += lastY - event.getY();
				lastY = event.getY();
				// The cast truncates toward zero: 100 px with 40 px rows gives 2 steps and keeps
				// 20, and -100 gives -2 and keeps -20; steps past either end are clamped away.
				int steps = (int) (dragDistance / getItemHeight());
				if (steps != 0) {
					dragDistance -= steps * getItemHeight();
					setCurrentItem(currentItem + steps);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// The flag makes onScrollingFinished fire once per ACTION_DOWN, even if both up
				// and cancel arrive.
				if (scrolling) {
					scrolling = false;
					for (OnWheelScrollListener listener : scrollingListeners) {
						listener.onScrollingFinished(this);
					}
				}
				break;
			default:
				break;
		}
		// Returning true keeps the move and up events coming after ACTION_DOWN.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (adapter == null) {
			return;
		}
		float itemHeight = getItemHeight();
		// A size set through setTextSize wins; otherwise 60% of the row height.
		paint.setTextSize(textSize > 0 ? textSize : itemHeight * 0.6f);
		paint.setTextAlign(Paint.Align.CENTER);
		int middle = visibleItems / 2;
		for (int i = 0; i < visibleItems; i++) {
			// With 5 rows middle is 2, so the rows show currentItem-2 to currentItem+2; indexes
			// outside the items give null from ArrayWheelAdapter and leave that row blank.
			String item = adapter.getItem(currentItem - middle + i);
			if (item == null) {
				continue;
			}
			paint.setColor(i == middle ? Color.BLACK : Color.GRAY);
			canvas.drawText(item, getWidth() / 2f, itemHeight * (i + 0.75f), paint);
		}
	}
}
