package com.sydavia.camejovenjabcg.customview;

import android.content.Context;
import android.util.AttributeSet;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

/**
 * A DragSortListView whose controller can be had, to turn sorting and swipe removal on and off;
 * swipe removal starts on.
 */
public class SwipeDragListView extends DragSortListView {

	private DragSortController mController;

	public SwipeDragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The controller reads this list's touches and draws its floating row, so both dragging
		// and swipe removal go through it.
		mController = new DragSortController(this);
		mController.setRemoveEnabled(true);
		setFloatViewManager(mController);
		setOnTouchListener(mController);
	}

	public DragSortController getDragSortController() {
		return mController;
	}

	/**
	 * Told of each drag, drop and removal when the list's adapter implements it.
	 */
	public interface DragSortListener extends DragSortListView.DragSortListener {
	}
}
