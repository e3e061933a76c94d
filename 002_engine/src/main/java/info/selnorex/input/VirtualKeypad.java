package info.selnorex.input;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The on-screen pad: square controls laid out over the game view, the direction pad at the bottom
 * left, A and B at the bottom right, select and start at the top right, and scale, save, load and
 * mute at the top left. Held pad controls reach the listener as the console's bits.
 */
public class VirtualKeypad {
	public interface KeyListener {
		void onKeyTriggered(int keyStates);

		void onScaleTriggered();

		void onSaveTriggered();

		void onLoadTriggered();

		void onMuteTriggered();
	}

	// Ids of the controls that are not pad keys.
	private static final int SCALE = -1, SAVE = -2, LOAD = -3, MUTE = -4;

	private static class Control {
		int id;
		String word;
		Rect rect;
	}

	private KeyListener mListener;
	private List<Control> mControls = new ArrayList<Control>();
	private int mKeyStates;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public void setKeyListener(KeyListener listener) {
		mListener = listener;
	}

	/** Lays the controls out for a view of width x height; a control's side is a sixth of the shorter one. */
	public void initControls(Context ctx, int width, int height) {
		int u = Math.min(width, height) / 6;
		mControls.clear();
		add(SCALE, "SCALE", 0, 0, u);
		add(SAVE, "SAVE", u, 0, u);
		add(LOAD, "LOAD", 2 * u, 0, u);
		add(MUTE, "MUTE", 3 * u, 0, u);
		add(VControlConfig.SELECT, "SELECT", width - 2 * u, 0, u);
		add(VControlConfig.START, "START", width - u, 0, u);
		add(VControlConfig.UP, "UP", u, height - 3 * u, u);
		add(VControlConfig.LEFT, "LEFT", 0, height - 2 * u, u);
		add(VControlConfig.RIGHT, "RIGHT", 2 * u, height - 2 * u, u);
		add(VControlConfig.DOWN, "DOWN", u, height - u, u);
		add(VControlConfig.A, "A", width - u, height - 2 * u, u);
		add(VControlConfig.B, "B", width - 2 * u, height - u, u);
		mPaint.setTextSize(12 * ctx.getResources().getDisplayMetrics().density);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	private void add(int id, String word, int left, int top, int size) {
		// A button the console lacks is left out.
		if (id > 0 && VControlConfig.getEngineKey(id) == 0)
			return;
		Control c = new Control();
		c.id = id;
		c.word = word;
		c.rect = new Rect(left, top, left + size, top + size);
		mControls.add(c);
	}

	private Control find(float x, float y) {
		for (Control c : mControls) {
			if (c.rect.contains((int) x, (int) y))
				return c;
		}
		return null;
	}

	/**
	 * Pad controls count while a finger is on them; scale, save, load and mute act when touched.
	 * Returns whether the touch was on a control or released one.
	 */
	public boolean onTouch(MotionEvent event) {
		int action = event.getActionMasked();
		int keyStates = 0;
		boolean hit = false;
		for (int i = 0; i < event.getPointerCount(); i++) {
			Control c = find(event.getX(i), event.getY(i));
			boolean lifted = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
					|| (action == MotionEvent.ACTION_POINTER_UP && i == event.getActionIndex());
			if (c == null || lifted)
				continue;
			hit = true;
			if (c.id > 0)
				keyStates |= VControlConfig.getEngineKey(c.id);
			else if (action == MotionEvent.ACTION_DOWN
					|| (action == MotionEvent.ACTION_POINTER_DOWN && i == event.getActionIndex()))
				trigger(c.id);
		}
		if (keyStates == mKeyStates)
			return hit;
		mKeyStates = keyStates;
		if (mListener != null)
			mListener.onKeyTriggered(keyStates);
		return true;
	}

	private void trigger(int id) {
		if (mListener == null)
			return;
		if (id == SCALE)
			mListener.onScaleTriggered();
		else if (id == SAVE)
			mListener.onSaveTriggered();
		else if (id == LOAD)
			mListener.onLoadTriggered();
		else if (id == MUTE)
			mListener.onMuteTriggered();
	}

	/** Lets go of every held control. */
	public void reset() {
		mKeyStates = 0;
	}

	/** Each control is a square with its word: pad keys grey, the others blue, held ones yellow. */
	public void draw(Canvas canvas) {
		for (Control c : mControls) {
			boolean held = c.id > 0 && (mKeyStates & VControlConfig.getEngineKey(c.id)) != 0;
			mPaint.setColor(held ? Color.YELLOW : c.id > 0 ? Color.DKGRAY : Color.BLUE);
			mPaint.setAlpha(160);
			canvas.drawRect(c.rect, mPaint);
			mPaint.setColor(held ? Color.BLACK : Color.WHITE);
			canvas.drawText(c.word, c.rect.exactCenterX(), c.rect.exactCenterY() + mPaint.getTextSize() / 3, mPaint);
		}
	}
}
