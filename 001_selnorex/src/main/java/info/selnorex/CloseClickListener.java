package info.selnorex;

import android.view.View;

/** The push ad's close button: asks first while the apk downloads. */
public class CloseClickListener implements View.OnClickListener {
	private final PushAdActivity activity;

	public CloseClickListener(PushAdActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		if (activity.downloading) {
			activity.showCancelDialog();
		} else {
			activity.finish();
		}
	}
}
