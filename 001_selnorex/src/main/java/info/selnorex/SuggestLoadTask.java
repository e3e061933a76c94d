package info.selnorex;

/** The loader thread of MoreGameActivity: fetches and parses suggest.xml. */
public class SuggestLoadTask implements Runnable {
	private final MoreGameActivity activity;

	public SuggestLoadTask(MoreGameActivity activity) {
		this.activity = activity;
	}

	public void run() {
		MoreGameActivity.loadSuggestXml(activity);
	}
}
