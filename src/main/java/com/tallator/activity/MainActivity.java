/*
 * Sets up the main screen in a fixed order. It reads the saved card choice into PathConfig, then
 * hands the preview surface, the handler and the path settings to ICameraOperation. It then starts
 * capture, key reading and the command thread. Clicks and camera messages meet in isRecording: the
 * video button starts or stops recording by its value, and the handler sets it from messages 16
 * and 17. onDestroy ends any recording before it stops capture and the command socket.
 */
package com.tallator.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.tallator.config.PathConfig;
import com.tallator.config.SwitchConfig;
import com.toydemo.activity.R;
import com.zennora.icamera.ICameraOperation;

/**
 * The start: live preview from the camera, photo and video buttons, and the way to the settings.
 */
public class MainActivity extends Activity {
	private ImageView iv_Photo, iv_Video, iv_Settings;
	private ICameraOperation mICameraOperation;
	// Set by message 16 (recording started), cleared by 17 (video saved).
	private boolean isRecording = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// This must come before any path is used, because getRootPath reads the static sdcardItem
		// on every call; a stored true makes it take the second folder that getExternalFilesDirs
		// lists.
		PathConfig.sdcardItem = new SwitchConfig(this).readSdcardChoose() ? PathConfig.SdcardSelector.EXTERNAL
				: PathConfig.SdcardSelector.BUILT_IN;
		PathConfig mPathConfig = new PathConfig(this);

		iv_Photo = findViewById(R.id.iv_Photo);
		iv_Photo.setOnClickListener(clickListener);
		iv_Video = findViewById(R.id.iv_Video);
		iv_Video.setOnClickListener(clickListener);
		iv_Settings = findViewById(R.id.iv_Settings);
		iv_Settings.setOnClickListener(clickListener);

		mICameraOperation = new ICameraOperation(this, handler);
		mICameraOperation.setParams(findViewById(R.id.surfaceView), handler, mPathConfig);
		mICameraOperation.setKeyValue(iv_Photo, iv_Video);
		mICameraOperation.startCapture();
		mICameraOperation.getKeyStatus();
		mICameraOperation.startCmdThread();
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.iv_Photo:
				mICameraOperation.takePhoto();
				break;
			case R.id.iv_Video:
				// The click only asks the camera; isRecording changes later, when message 16 or 17
				// comes back through the handler.
				if (isRecording) {
					mICameraOperation.stopVideoRecord();
				} else {
					mICameraOperation.startVideoRecord();
				}
				break;
			case R.id.iv_Settings:
				startActivity(new Intent(MainActivity.this, SetActivity.class));
				// Finishing leads to onDestroy, which stops this screen's capture and command
				// socket; the settings screen comes back by starting a new MainActivity.
				finish();
				break;
			default:
				break;
			}
		}
	};

	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 16:
				isRecording = true;
				Toast.makeText(MainActivity.this, R.string.str_main_recordstart, Toast.LENGTH_SHORT).show();
				break;
			case 17:
				isRecording = false;
				Toast.makeText(MainActivity.this, R.string.str_main_videosaved, Toast.LENGTH_SHORT).show();
				break;
			case 18:
				Toast.makeText(MainActivity.this, R.string.str_main_nospace, Toast.LENGTH_SHORT).show();
				break;
			}
			// Every message is marked handled, including codes other than 16 to 18, which do
			// nothing.
			return true;
		}
	});

	@Override
	protected void onDestroy() {
		// An open recording is ended before capture stops.
		if (isRecording) {
			mICameraOperation.stopVideoRecord();
		}
		mICameraOperation.stopCapture();
		mICameraOperation.stopCmdSocket();
		super.onDestroy();
	}
}
