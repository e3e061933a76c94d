package info.selnorex;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.stats.agent.AppStats;

import info.selnorex.game.snes_bssupermariousa3.R;

public class AboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.about);
	}
	
	@Override
    protected void onPause() {
	    super.onPause();
	    AppStats.onPause(this);
    }
	
		@Override
    protected void onResume() {
	    super.onResume();
	    AppStats.onResume(this);
    }
}
