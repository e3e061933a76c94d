package info.selnorex.appcenter;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/** A server list XML with the elements of main.xml and info.xml: the games' names and the categories. */
class ServerListHandler extends DefaultHandler {
	private final Vector<String> items = new Vector<String>();
	private final Vector<CategoryInfo> entries = new Vector<CategoryInfo>();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (qName.equals("game")) {
			items.add(attributes.getValue("name"));
		} else if (qName.equals("category")) {
			entries.add(new CategoryInfo(Integer.parseInt(attributes.getValue("id")), attributes.getValue("name"),
					attributes.getValue("url")));
		}
	}

	Vector<String> getItems() {
		return items;
	}

	Vector<CategoryInfo> getEntries() {
		return entries;
	}
}
