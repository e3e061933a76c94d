package info.selnorex.input;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** The overlay of the on-screen pad over a game view: it draws the pad and hands it the touches. */
public class NesInputView extends View {
	private VirtualKeypad mVKeypad = new VirtualKeypad();

	public NesInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VirtualKeypad getVKeypad() {
		return mVKeypad;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mVKeypad.initControls(getContext(), w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mVKeypad.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = mVKeypad.onTouch(event);
		invalidate();
		return handled;
	}

	public void onPause() {
		mVKeypad.reset();
		invalidate();
	}

	public void onResume() {
		mVKeypad.reset();
		invalidate();
	}
}
