package info.selnorex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.stats.agent.AppStats;

import info.selnorex.appcenter.AppUtils;
import info.selnorex.game.snes_bssupermariousa3.R;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class MoreGameActivity extends Activity {
	public ListView suggestList;
	public GridView suggestGrid;
	public ProgressBar progressBar;
	Vector<String[]> suggestItems;
	Vector<Bitmap> suggestIcons;
	LayoutInflater inflater;
	private String defaultXmlUrl = "http://m.games.example/suggest/suggest.xml";
	String baseUrl = "http://m.games.example/suggest/";
	Handler handler;
	String xmlUrl;

	public MoreGameActivity() {
		super();
		handler = new Handler();
		xmlUrl = defaultXmlUrl;
	}

	static void loadSuggestXml(MoreGameActivity activity) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			XMLReader xmlReader = factory.newSAXParser().getXMLReader();
			// never resolve external entities of the downloaded xml
			try {
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
			}
			SuggestXmlHandler xmlHandler = new SuggestXmlHandler();
			xmlReader.setContentHandler(xmlHandler);
			xmlReader.setErrorHandler(xmlHandler);
			URLConnection connection = new URL(activity.xmlUrl + "?" + System.currentTimeMillis())
			        .openConnection();
			AppUtils.setHttpHeader(activity, connection);
			connection.setConnectTimeout(15000);
			connection.setUseCaches(false);
			InputStream inputStream;
			try {
				inputStream = connection.getInputStream();
				if (inputStream == null) {
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			try {
				xmlReader.parse(new InputSource(inputStream));
			} finally {
				inputStream.close();
			}
			activity.suggestItems = xmlHandler.getSuggestItems();
			activity.suggestIcons = xmlHandler.getSuggestIcons();
			activity.handler.post(new SuggestShowTask(activity));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void showSuggestList(MoreGameActivity activity) {
		activity.progressBar.setVisibility(View.GONE);
		activity.setProgressBarIndeterminateVisibility(false);
		SuggestGridAdapter gridAdapter = new SuggestGridAdapter(activity);
		// two columns, each row scaled from a 240px wide layout
		int gridHeight = (int) (AppStorage.screenWidth / 240.0f * 122.0f)
		        * ((activity.suggestItems.size() + 1) / 2);
		activity.suggestGrid.setLayoutParams(new AbsListView.LayoutParams(
		        AbsListView.LayoutParams.FILL_PARENT, gridHeight));
		activity.suggestGrid.setCacheColorHint(0);
		activity.suggestGrid.setBackgroundColor(activity.getResources().getColor(
		        R.color.suggestgame_background));
		activity.suggestGrid.setHorizontalSpacing(2);
		activity.suggestGrid.setVerticalSpacing(2);
		activity.suggestGrid.setAdapter(gridAdapter);
		activity.suggestList.addHeaderView(activity.suggestGrid);
		activity.suggestGrid.setOnItemClickListener(new SuggestGridClickListener(activity));
		SuggestListAdapter listAdapter = new SuggestListAdapter(activity);
		activity.suggestList.setAdapter(listAdapter);
		activity.suggestList.setOnItemClickListener(new SuggestListClickListener(activity));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		Intent intent = getIntent();
		if (null != intent) {
			Bundle bundle = intent.getExtras();
			if (null != bundle) {
				String gameListUrl = bundle.getString("suggestgamexml");
				if (gameListUrl.length() > 0) {
					xmlUrl = gameListUrl;
				}

				String title = bundle.getString("title");
				if (title.length() > 0) {
					setTitle(title);
				}
			}
		}

		inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		setContentView(R.layout.suggest_list);
		setProgressBarIndeterminateVisibility(true);
		progressBar = (ProgressBar) findViewById(R.id.recommend_progress);
		suggestList = (ListView) findViewById(R.id.recommend_list);
		suggestGrid = new GridView(MoreGameActivity.this);
		suggestGrid.setNumColumns(2);
		
	    new Thread(new SuggestLoadTask(this)).start();

	    // log the open event
	    AppStats.onEvent(this, "openGameList");
	}
}
