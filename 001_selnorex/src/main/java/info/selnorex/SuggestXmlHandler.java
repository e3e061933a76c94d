package info.selnorex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads suggest.xml: one element game (attributes name, description, link, icon) for each
 * suggested game. Each item is a String[] {name, description, link}; its icon is fetched here,
 * on the parsing thread (null when it can't be had).
 */
public class SuggestXmlHandler extends DefaultHandler {
	private final Vector<String[]> suggestItems = new Vector<String[]>();
	private final Vector<Bitmap> suggestIcons = new Vector<Bitmap>();

	public Vector<String[]> getSuggestItems() {
		return suggestItems;
	}

	public Vector<Bitmap> getSuggestIcons() {
		return suggestIcons;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (!"game".equals(qName)) {
			return;
		}
		suggestItems.add(new String[] { attributes.getValue("name"), attributes.getValue("description"),
		        attributes.getValue("link") });
		Bitmap icon = null;
		try {
			InputStream in = new URL(attributes.getValue("icon")).openStream();
			icon = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		suggestIcons.add(icon);
	}
}
