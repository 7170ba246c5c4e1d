package rp.HotelRest;

import android.view.MotionEvent;
import android.view.View;

// Records the gesture of the current touch on the order list: left to right (LR),
// right to left (RL) or a vertical one (TT). It never consumes the touch, so the list
// still delivers its item clicks and long clicks, which then ask what was swiped.
public class SwipeDetector implements View.OnTouchListener {

	public static enum Action {
		LR, RL, TT, None
	}

	private static final int MIN_DISTANCE = 100;
	private float downX, downY;
	private Action mSwipeDetected = Action.None;

	public boolean swipeDetected() {
		return mSwipeDetected != Action.None;
	}

	public Action getAction() {
		return mSwipeDetected;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			mSwipeDetected = Action.None;
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			float deltaX = event.getX() - downX;
			float deltaY = event.getY() - downY;
			if (Math.abs(deltaX) > MIN_DISTANCE && Math.abs(deltaX) > Math.abs(deltaY)) {
				mSwipeDetected = deltaX > 0 ? Action.LR : Action.RL;
			} else if (Math.abs(deltaY) > MIN_DISTANCE) {
				mSwipeDetected = Action.TT;
			}
			break;
		}
		return false;
	}
}
