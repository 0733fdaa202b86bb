// Stand-in for CommonsWare's cwac TouchListView: a ListView whose rows are dragged by their
// grabber (the row's view named by the layout's grabber attribute, else the whole row once the
// finger moves) and dropped onto another row, which is told to the DropListener as adapter
// positions; a row released beside the list goes to the RemoveListener. The shuffle and ad rows
// the flags mark sit at the top: they are neither dragged nor dropped onto.
package com.commonsware.cwac.tlv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class TouchListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener dropListener;
	private RemoveListener removeListener;
	private boolean shuffleFlag;
	private boolean vungleFlag;
	private int grabberId;
	private final int touchSlop;
	private int dragFrom = INVALID_POSITION;
	private boolean dragging;
	private float downY;
	private View dragView;

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Only the grabber attribute is read. The cwac list's other layout attributes, such as its
		// row heights and remove mode, have no effect here.
		int grabberAttr = context.getResources().getIdentifier("grabber", "attr", context.getPackageName());
		if (grabberAttr != 0) {
			TypedArray a = context.obtainStyledAttributes(attrs, new int[] { grabberAttr });
			grabberId = a.getResourceId(0, 0);
			a.recycle();
		}
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		removeListener = listener;
	}

	public void setShuffleFlag(boolean flag) {
		shuffleFlag = flag;
	}

	public void setVungleFlag(boolean flag) {
		vungleFlag = flag;
	}

	private int fixedRows() {
		return (shuffleFlag ? 1 : 0) + (vungleFlag ? 1 : 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return drag(ev) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return drag(ev) || super.onTouchEvent(ev);
	}

	/** Returns true while the event belongs to a drag. */
	private boolean drag(MotionEvent ev) {
		if (dropListener == null && removeListener == null) {
			endDrag();
			return false;
		}
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			endDrag();
			int position = pointToPosition(x, y);
			if (position == INVALID_POSITION || position < fixedRows())
				return false;
			View row = getChildAt(position - getFirstVisiblePosition());
			View grabber = grabberId != 0 ? row.findViewById(grabberId) : null;
			if (grabber != null) {
				Rect bounds = new Rect();
				grabber.getDrawingRect(bounds);
				offsetDescendantRectToMyCoords(grabber, bounds);
				if (!bounds.contains(x, y))
					return false;
			}
			dragFrom = position;
			dragView = row;
			downY = y;
			if (grabber != null)
				startDrag();
			return dragging;
		case MotionEvent.ACTION_MOVE:
			if (dragFrom != INVALID_POSITION && !dragging && Math.abs(y - downY) > touchSlop) {
				startDrag();
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
			return dragging;
		case MotionEvent.ACTION_UP:
			boolean dropped = dragging;
			if (dragging)
				dropAt(x, y);
			endDrag();
			return dropped;
		case MotionEvent.ACTION_CANCEL:
			boolean cancelled = dragging;
			endDrag();
			return cancelled;
		default:
			return dragging;
		}
	}

	/**
	 * This only dims the picked row to half alpha and leaves it in place. The cwac TouchListView
	 * instead floats an image of the row under the finger while dragging.
	 */
	private void startDrag() {
		dragging = true;
		dragView.setAlpha(0.5f);
	}

	private void dropAt(int x, int y) {
		if ((x < 0 || x >= getWidth()) && removeListener != null) {
			removeListener.remove(dragFrom);
			return;
		}
		int to = pointToPosition(Math.max(0, Math.min(x, getWidth() - 1)), y);
		if (to == INVALID_POSITION) {
			// Between rows or past the ends: the last row whose top is above the finger.
			to = getFirstVisiblePosition();
			for (int i = 0; i < getChildCount(); i++)
				if (getChildAt(i).getTop() <= y)
					to = getFirstVisiblePosition() + i;
		}
		to = Math.max(to, fixedRows());
		if (dropListener != null && to != dragFrom)
			dropListener.drop(dragFrom, to);
	}

	private void endDrag() {
		if (dragView != null)
			dragView.setAlpha(1f);
		dragView = null;
		dragFrom = INVALID_POSITION;
		dragging = false;
	}
}
