package com.weltemex.android.app;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.weltemex.android.app.util.LogUtils;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleFloatViewManager;

/**
 * A touch starts a drag when it stays on a drag handle for 300 ms without lifting or moving more
 * than 30 pixels. onScroll can also start a drag after a vertical move beyond the touch slop.
 */
public class GQDragSortController extends SimpleFloatViewManager implements View.OnTouchListener, GestureDetector.OnGestureListener {
	public static final String TAG = LogUtils.makeLogTag(GQDragSortController.class);
	public static final int MISS = -1;
	public DragSortListView listView;
	public GestureDetector gestureDetector;
	public int touchSlop;
	public int dragHandleId;
	public float downX;
	public float downY;
	public float currentX;
	public float currentY;
	/**
	 * MISS means no drag handle was hit.
	 */
	public int dragStartPosition = MISS;
	public int hoverPosition = MISS;
	public int downOffsetX;
	public int downOffsetY;
	public int[] screenLocation = new int[2];
	public float floatAlpha = 1.0F;

	/**
	 * Holds the pending delayed-drag thread; null when none is pending.
	 */
	public Thread longPressThread = null;

	public GQDragSortController(DragSortListView listView) {
		this(listView, 0);
	}

	public GQDragSortController(DragSortListView listView, int dragHandleId) {
		super(listView);
		this.listView = listView;
		gestureDetector = new GestureDetector(listView.getContext(),this);
		touchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
		this.dragHandleId = dragHandleId;
		floatAlpha = listView.getFloatAlpha();
	}

	/**
	 * Return the position in the ListView of the item that should be dragged,
	 * given a touch event over the drag handle. If the given <code>ev</code>
	 * is not over a drag handle, MISS is returned.
	 *
	 * @param ev The ACTION_DOWN MotionEvent.
	 * @return The float view position to drag, or MISS if a drag should not be initiated.
	 */
	public int dragHandleHitPosition(MotionEvent ev) {
		return viewIdHitPosition(ev, dragHandleId);
	}

	/**
	 * Return the position in the ListView of the item that should be dragged,
	 * given a child view id. If the child view is not found in a visible list
	 * item, MISS is returned.
	 *
	 * @param ev       The ACTION_DOWN MotionEvent.
	 * @param childId The child resource id.
	 * @return The float view position to drag, or MISS if a drag should not be initiated.
	 */
	public int viewIdHitPosition(MotionEvent ev, int childId) {
		final int x = (int) ev.getX();
		final int y = (int) ev.getY();

		int touchPos = listView.pointToPosition(x, y);
		final int numHeaders = listView.getHeaderViewsCount();
		final int numFooters = listView.getFooterViewsCount();
		final int count = listView.getCount();

		// Only adapter rows count, so headers and footers are skipped. For example, with 1 header,
		// 10 rows and 1 footer, count is 12 and positions 1 to 10 are valid.
		if (touchPos != MISS && touchPos >= numHeaders && touchPos < (count - numFooters)) {
			// getChildAt takes an index among the visible children, not a list position.
			final View item = listView.getChildAt(touchPos - listView.getFirstVisiblePosition());
			final int rawX = (int) ev.getRawX();
			final int rawY = (int) ev.getRawY();

			int dragTargetPos = MISS;

			final View dragBox = (View) item.findViewById(childId);

			if (dragBox != null) {
				dragBox.getLocationOnScreen(screenLocation);

				// Raw screen coordinates are compared with the handle's on-screen bounds. The
				// edges are excluded.
				if (rawX > screenLocation[0] && rawY > screenLocation[1] && rawX < screenLocation[0] + dragBox.getWidth() && rawY < screenLocation[1] + dragBox.getHeight()) {
					// The item's left and top are kept so startDrag receives the touch offset
					// within the item.
					downOffsetX = item.getLeft();
					downOffsetY = item.getTop();
					dragTargetPos = touchPos;
					return dragTargetPos;
				}
			}
		}

		return MISS;
	}

	/**
	 * Starts a delayed drag on touch down and cancels it when the touch
	 * moves too far or ends. Always lets the event pass on.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		// The gesture detector sees the event first, so onDown runs before the delayed thread
		// starts. Dragging is turned off before it, so onDown can't start a drag early.
		if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
			listView.setDragEnabled(false);
		}
		gestureDetector.onTouchEvent(ev);

		int action = ev.getAction();
		
		currentX = ev.getX();
		currentY = ev.getY();
		
		// The mask strips the pointer index, so multi-pointer events still match.
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			//Starting a long press thread
			downX = ev.getX();
			downY = ev.getY();
			
			// The list recycles ev once it is handled, so the thread keeps a copy.
			longPressThread = new Thread(new DragInitRunnable(MotionEvent.obtain(ev)));
			longPressThread.start();
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isDragging = false;
			if (longPressThread != null) {
				listView.cancelDrag();
				// Interrupting ends the 300 ms wait before initiateDrag is posted.
				longPressThread.interrupt();
				longPressThread = null;
			}
            
			break;
		case MotionEvent.ACTION_MOVE:
			if (longPressThread != null){
				// These thresholds are plain pixels, not scaled by density like touchSlop.
				float xThreshold = 30;
				float yThreshold = 30;
	            if (Math.abs(currentX - downX) > xThreshold ||
	                    Math.abs(currentY - downY) > yThreshold) {
	            
					longPressThread.interrupt();
					longPressThread = null;
					// With the hold abandoned, onScroll may start the drag.
					listView.setDragEnabled(true);
				}
			}
			break;
		}

		// Returning false lets the list handle the event as well.
		return false;
	}

	/**
	 * Calls {@link DragSortListView#startDrag}. Enables dragging on
	 * the List in the first place.
	 */
	public boolean initiateDrag(MotionEvent event) {
		// Turns dragging back on, because DragInitRunnable turned it off for the wait.
		listView.setDragEnabled(true);

		dragStartPosition = startDragPosition(event);
		if (dragStartPosition != MISS) {
			startDrag(dragStartPosition, (int) event.getX() - downOffsetX, (int) event.getY() - downOffsetY);
		}

		return true;
	}

	@Override
	public boolean onDown(MotionEvent event) {
		dragStartPosition = startDragPosition(event);
		if (dragStartPosition != MISS) {
			startDrag(dragStartPosition, (int) event.getX() - downOffsetX, (int) event.getY() - downOffsetY);
		}

		// the GestureDetector will ignore old events. If we don't return true
		// here, subsequent events for this action (e.g. ACTION_MOVE) will not
		// be passed to the gesture detector (and our click listener). And
		// because our listener always returns true, the DragSortListView's
		// onTouchEvent will get these events and thus be able to manage its 
		// currently floating item.
		return true;
	}

	@Override
	public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {
	}

	@Override
	public boolean onScroll(MotionEvent event, MotionEvent event1, float distanceX, float distanceY) {
		if (!listView.isDragEnabled()) {
			return false;
		}

		if (dragStartPosition != MISS && !isDragging) {
			int x1 = (int) event.getX();
			int y1 = (int) event.getY();

			int x2 = (int) event1.getX();
			int y2 = (int) event1.getY();

			int deltaX2 = x2 - downOffsetX;
			int deltaY2 = y2 - downOffsetY;

			// Start dragging once the vertical movement exceeds the touch slop.
			if (Math.abs(y2 - y1) > touchSlop) {
				startDrag(dragStartPosition, deltaX2, deltaY2);
			}
		}

		return false; // Allows fling event
	}

	@Override
	public void onShowPress(MotionEvent event) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return true;
	}

	public int startDragPosition(MotionEvent ev) {
		return dragHandleHitPosition(ev);
	}

	public void setDragHandleId(int dragHandleId) {
		this.dragHandleId = dragHandleId;
	}

	public boolean isDragging = false;

	/**
	 * Starts dragging the given item vertically, if dragging is enabled.
	 *
	 * @param floatPosition    Item to begin dragging.
	 * @param activeTranslateX Horizontal offset of the touch within the item.
	 * @param activeTranslateY Vertical offset of the touch within the item.
	 */
	public boolean startDrag(int floatPosition, int activeTranslateX, int activeTranslateY) {
		if (!listView.isDragEnabled()) {
			return false;
		}
		
		// The header count is subtracted from the position. The drag is restricted to vertical
		// movement, up or down.
		isDragging = listView.startDrag(floatPosition - listView.getHeaderViewsCount(), DragSortListView.DRAG_POS_Y | DragSortListView.DRAG_NEG_Y, activeTranslateX, activeTranslateY);
		return isDragging;
	}

	public class DragInitRunnable implements Runnable{

		public final MotionEvent downEvent;

		public DragInitRunnable(final MotionEvent downEvent){
			this.downEvent = downEvent;

		}

		@Override
		public void run() {
			try {
				// Dragging stays off during the wait, so onDown and onScroll can't start a drag
				// early.
				listView.setDragEnabled(false);

				Thread.sleep(300);
				
				// initiateDrag is posted to the list, so it runs on the list's thread, not this
				// one.
				listView.post(new Runnable (){
					@Override
					public void run(){
						// The wait is over, so lifting the finger now drops the item.
						longPressThread = null;
			            initiateDrag(downEvent);
					}
				});
	        } catch (InterruptedException e) {
	            // interrupted when the touch moved or ended before the delay elapsed
	        }
		}

	}

}
