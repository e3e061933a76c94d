/*
 * Used once per category: each game element is stored under that category, and other elements are
 * skipped.
 */
package info.selnorex.appcenter;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/** A category's info.xml: <info><game name=""/>...</info>; stores each game in the catalogue. */
class InfoXmlHandler extends DefaultHandler {
	private final AppCenter appCenter;
	private final CategoryInfo category;

	InfoXmlHandler(AppCenter appCenter, CategoryInfo category) {
		this.appCenter = appCenter;
		this.category = category;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// A name repeated within a category replaces the earlier row.
		if (qName.equals("game")) {
			appCenter.helper.addGame(category, attributes.getValue("name"));
		}
	}
}
