package info.selnorex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.stats.agent.AppStats;

import info.selnorex.game.snes_bssupermariousa3.R;

public class PushAdActivity extends Activity {
	String pushUrl;
	Context context;
	Button downloadButton;
	String md5sum = "";
	private int apkSize = 0; // byte

	final static String apkPath = Environment.getExternalStorageDirectory().getPath()
	                + "/.zzcs/awesome.apk";
	Handler handler;
	public boolean downloading = false;
	public boolean finished = false;
	
	

	public PushAdActivity() {
		super();
		handler = new Handler();
	}

	static void showDownloadProgress(PushAdActivity activity, String progress) {
		activity.downloadButton.setBackgroundDrawable(activity.getResources().getDrawable(
		        R.drawable.push_download_red));
		activity.downloadButton.setText(activity.getString(R.string.push_downloading) + progress);
	}

	final boolean isApkUrl() {
		return pushUrl.endsWith(".apk");
	}

	final void showCancelDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		AlertDialog alertDialog = builder.create();
		alertDialog.setMessage(context.getString(R.string.push_download_cancel));
		alertDialog.setButton3(getText(R.string.btn_yes), new CancelDownloadListener(PushAdActivity.this, alertDialog));
		alertDialog.setButton2(getText(R.string.btn_no), new KeepDownloadListener(PushAdActivity.this));
		alertDialog.show();
	}

	static void startDownload(PushAdActivity activity) {
		new ApkDownloadTask(activity).execute();
	}

	static void installApk(PushAdActivity activity) {
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + apkPath),
			        "application/vnd.android.package-archive");
			activity.startActivity(intent);
		} catch (Exception e) {
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		if (event.getAction() == KeyEvent.ACTION_UP && KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
			showCancelDialog();
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pushad);
		AppStats.onEvent(this, "push_createadactivity", getPackageName());
		this.context = this;
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle.containsKey("pushurl")) {
			pushUrl = bundle.getString("pushurl");
		}

		if (bundle.containsKey("pushmd5sum")) {
			md5sum = bundle.getString("pushmd5sum");
		}

		if (bundle.containsKey("pushapksize")) {
			this.apkSize = bundle.getInt("pushapksize");
		}

		Bitmap bitmap = BitmapFactory.decodeFile(AppStorage.getPushImagePath());
		ImageView imageView = (ImageView) findViewById(R.id.adimage);
		imageView.setImageBitmap(bitmap);

		downloadButton = (Button) findViewById(R.id.downloadbutton);
		downloadButton.setBackgroundDrawable(getResources().getDrawable(
		        R.drawable.push_download_green));
		if (isApkUrl()) {
			float apkSizeMo = apkSize / 1000.0f / 1000.0f;
			String sizeString = apkSizeMo + "";
			sizeString = sizeString.substring(0, sizeString.indexOf('.') + 2);
			downloadButton.setText(getString(R.string.push_download_start) + "(" + sizeString
			        + "M)");
		} else {
			downloadButton.setText(getString(R.string.push_download_start));
		}
		
		downloadButton.setOnClickListener(new DownloadClickListener(PushAdActivity.this));

		ImageButton closeBtn = (ImageButton) findViewById(R.id.closebutton);
		closeBtn.setOnClickListener(new CloseClickListener(PushAdActivity.this));		
	}
}
