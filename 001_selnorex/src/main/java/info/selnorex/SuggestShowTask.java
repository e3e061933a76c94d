package info.selnorex;

/** Posted back to the UI thread once suggest.xml is read: shows the grid and the list. */
public class SuggestShowTask implements Runnable {
	private final MoreGameActivity activity;

	public SuggestShowTask(MoreGameActivity activity) {
		this.activity = activity;
	}

	public void run() {
		MoreGameActivity.showSuggestList(activity);
	}
}
