package rp.HotelRest;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

// A small clock face whose hands show the minutes passed since a table's last order:
// the big hand the minutes, the small hand the hours.
public class AnalogChronometer extends View {

	private Drawable dial, bigHand, smallHand;
	private int minutes;

	public AnalogChronometer(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ClockView);
		dial = a.getDrawable(R.styleable.ClockView_dial);
		bigHand = a.getDrawable(R.styleable.ClockView_big_hand);
		smallHand = a.getDrawable(R.styleable.ClockView_small_hand);
		minutes = a.getInt(R.styleable.ClockView_hour, 0) * 60 + a.getInt(R.styleable.ClockView_min, 0);
		a.recycle();
	}

	public void setTime(int minutes) {
		this.minutes = minutes;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		drawHand(canvas, dial, 0, 0, 0, w, h);
		drawHand(canvas, smallHand, (minutes % 720) / 2f, w / 2 - w / 12, h / 5, w / 2 + w / 12, h / 2);
		drawHand(canvas, bigHand, (minutes % 60) * 6f, w / 2 - w / 16, h / 20, w / 2 + w / 16, h / 2);
	}

	private void drawHand(Canvas canvas, Drawable d, float degrees, int left, int top, int right, int bottom) {
		if (d == null) return;
		canvas.save();
		canvas.rotate(degrees, getWidth() / 2f, getHeight() / 2f);
		d.setBounds(left, top, right, bottom);
		d.draw(canvas);
		canvas.restore();
	}
}
