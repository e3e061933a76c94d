package info.selnorex.happybay.engine;

/**
 * Told when the player touches the save or load control of the on-screen pad; the app chooses the
 * state file.
 */
public interface SaveLoadListener {
	void onSave();

	void onLoad();
}
