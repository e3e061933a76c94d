package info.selnorex;

/** The fetch thread of GameService: reads the push config and fetches the push image and icon. */
public class ConfigFetchTask implements Runnable {
	private final GameService service;

	public ConfigFetchTask(GameService service) {
		this.service = service;
	}

	public void run() {
		GameService.fetchPushConfig(service);
	}
}
