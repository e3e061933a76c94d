package info.selnorex.input;

import android.view.MotionEvent;

/** Gets the trackball motion of a game view. */
public interface OnTrackballListener {
	boolean onTrackball(MotionEvent event, int sensitivity);
}
