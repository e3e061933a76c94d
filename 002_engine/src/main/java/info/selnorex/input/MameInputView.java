package info.selnorex.input;

import android.content.Context;
import android.util.AttributeSet;

/** The on-screen pad overlay of the MAME engine; the pad's bits follow the current game type. */
public class MameInputView extends NesInputView {
	public MameInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
