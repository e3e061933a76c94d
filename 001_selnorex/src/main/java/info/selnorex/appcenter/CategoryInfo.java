package info.selnorex.appcenter;

/** A category of main.xml: its id, the folder of its info.xml and the name the main screen shows. */
class CategoryInfo {
	final int id;
	final String name;
	final String baseUrl;

	CategoryInfo(int id, String name, String baseUrl) {
		this.id = id;
		this.name = name;
		this.baseUrl = baseUrl;
	}
}
