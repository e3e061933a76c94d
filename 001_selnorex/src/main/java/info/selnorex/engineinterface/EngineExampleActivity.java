package info.selnorex.engineinterface;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import info.selnorex.happybay.engine.GameEngineConfig;
import info.selnorex.happybay.engine.GameEngineInterface;
import info.selnorex.happybay.engine.SaveLoadListener;

/**
 * The engine's example: installs the game package of the extras (game: the package zip's path,
 * which installGame deletes; apkid; rom: the ROM's name; type: 1 MAME, 2 NES, 3 SNES, 5 MD, 6 GBA)
 * and plays it, with save and load to state.sav in the game's folder.
 */
public class EngineExampleActivity extends Activity {
	private GameEngineInterface mEngine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String apkid = intent.getStringExtra("apkid");
		int type = intent.getIntExtra("type", 0);

		mEngine = GameEngineUtil.getEngineInterface(this);
		mEngine.installGame(apkid, type, intent.getStringExtra("game"));

		final String stateFile = GameEngineConfig.getDefaultZZCSDir(apkid) + "state.sav";
		mEngine.setSaveLoadListener(new SaveLoadListener() {
			public void onSave() {
				mEngine.setState(stateFile);
			}

			public void onLoad() {
				mEngine.loadState(stateFile);
			}
		});
		View view = mEngine.loadRom(apkid, intent.getStringExtra("rom"), type, 0);
		if (view == null) {
			finish();
			return;
		}
		setContentView(view);
		mEngine.loadKeyboardSettings();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mEngine.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mEngine.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mEngine.onDestroy();
	}
}
