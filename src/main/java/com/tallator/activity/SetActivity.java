/*
 * Settings screen that sends device commands through a CmdSocket and keeps a few local choices.
 * onCreate reads the screen size, builds the config helpers and the socket (handing it this
 * activity's handler), runs widgetInit to find and place every view, and then fills the resolution
 * spinner. Button clicks turn edit-text and spinner values into sendCMD calls. Replies arrive as
 * messages on the handler, which either shows a result dialog or rebuilds the spinner. The two
 * switch buttons save their state through SwitchConfig, and leaving the screen stops the socket.
 */
package com.tallator.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tallator.config.HandlerParams;
import com.tallator.config.PathConfig;
import com.tallator.config.SwitchButton;
import com.tallator.config.SwitchConfig;
import com.toydemo.activity.R;
import com.zennora.icamera.CmdSocket;

import java.util.ArrayList;

public class SetActivity extends Activity {
	private static final String TAG = "SetActivity";

	private ImageView iv_Return;
	private EditText edt_Change_Name, edt_Change_Password;
	private Button btn_Change_Name, btn_Reboot, btn_Change_Password, btn_Clear_Password, btn_Change_Resolution;
	private Spinner spin_Resolution;
	private TextView txt_SdcardChoose, txt_TurnDirention;

	// 构建 滑动辅助工具对象
	private SwitchButton switchBtn_SdcardChoose, switchBtn_TurnDirection;

	// 命令socket
	private CmdSocket mSocket;

	/**
	 * Display size in pixels, read once in onCreate before widgetInit; every size and margin there
	 * is a fraction of these, so with zero values every offset would also be zero.
	 */
	private int screenWidth, screenHeight;

	/**
	 * mPathConfig is only asked for getRootPath when the SD switch turns on; mSwitchConfig stores
	 * and restores both switch states.
	 */
	private PathConfig mPathConfig;
	private SwitchConfig mSwitchConfig;

	// 分辨率参数
	private ArrayAdapter<String> mAdapter;
	/**
	 * Spinner position to select, shared by onCreate and the handler; the click listener declares
	 * a local of the same name that holds the '*' position instead.
	 */
	private int index = 0;
	/**
	 * Built-in resolution list, each entry 'width*height'; the click listener splits on '*', so
	 * new entries must keep that form, and the order fixes the positions the if-chains below map
	 * to.
	 */
	private ArrayList<String> paramsResolution = new ArrayList<String>();
	private String resolution;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		mPathConfig = new PathConfig(this);
		mSwitchConfig = new SwitchConfig(this);

		// The handler passed here is the one whose messages 33–36 drive dialogs and spinner
		// updates; it is bound to the looper of the thread that created the activity.
		mSocket = new CmdSocket(this, handler);

		// Must come after mSocket is assigned, because widgetInit reads the default WiFi name from
		// the socket.
		widgetInit();

		Log.e(TAG, "HandlerParams.isGaoPaiYi=" + HandlerParams.isGaoPaiYi);

		paramsResolution.add("2048*1536");
		paramsResolution.add("2592*1944");
		paramsResolution.add("1280*720");
		paramsResolution.add("1920*1080");
		paramsResolution.add("1600*1200");
		paramsResolution.add("640*480");

		resolution = getDefaultResolutionString();
		Log.e(TAG, "resolution===" + resolution);
		// Maps the saved string to its list position: the default '640*480' gives 5, the last
		// entry, while a string not in the list, such as '800*600', falls through to 0.
		if (resolution.equals("640*480")) {
			index = 5;
		} else if (resolution.equals("1600*1200")) {
			index = 4;
		} else if (resolution.equals("1920*1080")) {
			index = 3;
		} else if (resolution.equals("1280*720")) {
			index = 2;
		} else if (resolution.equals("2592*1944")) {
			index = 1;
		} else {
			index = 0;
		}

		// Adapter over the built-in list; message 35 or 36 later replaces it with a new adapter.
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, paramsResolution);
		mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin_Resolution.setAdapter(mAdapter);
		spin_Resolution.setSelection(index);
		Log.e(TAG, "index===" + index);
	}

	/**
	 * Finds each view, wires the shared click listener and a separate ChangeListener per switch,
	 * restores switch states, then gives every view absolute size and margins; needs screenWidth,
	 * screenHeight and mSocket already set.
	 */
	private void widgetInit() {
		Log.d(TAG, "widget init now...");
		iv_Return = findViewById(R.id.iv_Return);
		iv_Return.setOnClickListener(clickListener);

		btn_Change_Name = findViewById(R.id.btn_Change_Name);
		btn_Change_Name.setOnClickListener(clickListener);

		btn_Change_Password = findViewById(R.id.btn_Change_Password);
		btn_Change_Password.setOnClickListener(clickListener);

		btn_Reboot = findViewById(R.id.btn_Reboot);
		btn_Reboot.setOnClickListener(clickListener);

		btn_Clear_Password = findViewById(R.id.btn_Clear_Password);
		btn_Clear_Password.setOnClickListener(clickListener);

		edt_Change_Name = findViewById(R.id.edt_Change_Name);
		edt_Change_Name.setText(mSocket.getDefaultWifiName());// 显示默认wifi名
		edt_Change_Password = findViewById(R.id.edt_Change_Password);

		spin_Resolution = findViewById(R.id.spin_resolution);

		btn_Change_Resolution = findViewById(R.id.btn_Change_Resolution);
		btn_Change_Resolution.setOnClickListener(clickListener);

		txt_SdcardChoose = findViewById(R.id.txt_SdcardChoose);
		txt_TurnDirention = findViewById(R.id.txt_TurnDirention);

		switchBtn_SdcardChoose = findViewById(R.id.switchBtn_SdcardChoose);
		switchBtn_SdcardChoose.setOnChangeListener(new ChangeListener());
		switchBtn_TurnDirection = findViewById(R.id.switchBtn_TurnDirection);
		switchBtn_TurnDirection.setOnChangeListener(new ChangeListener());

		RelativeLayout.LayoutParams lp_return = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The return image uses a 960-unit grid: on a 1920x1080 screen it becomes 360 px wide and
		// 101 px tall, with top margin 929 and left margin 800.
		lp_return.width = screenWidth * 180 / 960;
		lp_return.height = screenHeight * 90 / 960;
		lp_return.topMargin = screenHeight * 826 / 960;
		lp_return.leftMargin = screenWidth * 400 / 960;
		iv_Return.setLayoutParams(lp_return);

		// 初始化切换窗
		switchBtn_SdcardChoose.setSwitchState(mSwitchConfig.readSdcardChoose());
		switchBtn_TurnDirection.setSwitchState(mSwitchConfig.readTurnLeftRight());

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The remaining views form rows at sevenths of the height: name field with change and
		// reboot buttons, password field with its two buttons, spinner with its button, then two
		// switches with labels. Multiplying before dividing keeps integer precision, e.g. a height
		// of 1080 gives row tops 154, 308 and 462.
		lp.width = screenWidth * 1 / 5;
		lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		lp.topMargin = screenHeight * 1 / 7;
		lp.leftMargin = screenWidth * 1 / 7;
		edt_Change_Name.setLayoutParams(lp);

		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp1.width = screenWidth * 1 / 5;
		lp1.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		lp1.topMargin = screenHeight * 2 / 7;
		lp1.leftMargin = screenWidth * 1 / 7;
		edt_Change_Password.setLayoutParams(lp1);

		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp2.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		lp2.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		lp2.topMargin = screenHeight * 3 / 7;
		lp2.leftMargin = screenWidth * 1 / 5;
		spin_Resolution.setLayoutParams(lp2);

		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp3.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		lp3.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		// Labels sit screenHeight/50 below their switch rows; on a 1080 px screen that is 617 + 21
		// = 638.
		lp3.topMargin = screenHeight * 4 / 7 + screenHeight / 50;
		lp3.leftMargin = screenWidth * 1 / 5;
		txt_SdcardChoose.setLayoutParams(lp3);

		RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp4.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		lp4.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		lp4.topMargin = screenHeight * 5 / 7 + screenHeight / 50;
		lp4.leftMargin = screenWidth * 1 / 5;
		txt_TurnDirention.setLayoutParams(lp4);

		RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp5.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		lp5.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		lp5.topMargin = screenHeight * 1 / 7;
		lp5.leftMargin = screenWidth * 4 / 10;
		btn_Change_Name.setLayoutParams(lp5);

		RelativeLayout.LayoutParams lp6 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp6.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		lp6.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		lp6.topMargin = screenHeight * 1 / 7;
		lp6.leftMargin = screenWidth * 7 / 10;
		btn_Reboot.setLayoutParams(lp6);

		RelativeLayout.LayoutParams lp7 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp7.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		lp7.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		lp7.topMargin = screenHeight * 2 / 7;
		lp7.leftMargin = screenWidth * 4 / 10;
		btn_Change_Password.setLayoutParams(lp7);

		RelativeLayout.LayoutParams lp8 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp8.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		lp8.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		lp8.topMargin = screenHeight * 2 / 7;
		lp8.leftMargin = screenWidth * 7 / 10;
		btn_Clear_Password.setLayoutParams(lp8);

		RelativeLayout.LayoutParams lp9 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp9.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		lp9.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		lp9.topMargin = screenHeight * 3 / 7;
		lp9.leftMargin = screenWidth * 6 / 10;
		btn_Change_Resolution.setLayoutParams(lp9);

		RelativeLayout.LayoutParams lp10 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp10.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		lp10.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		lp10.topMargin = screenHeight * 4 / 7;
		lp10.leftMargin = screenWidth * 3 / 5;
		switchBtn_SdcardChoose.setLayoutParams(lp10);

		RelativeLayout.LayoutParams lp11 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp11.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		lp11.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		lp11.topMargin = screenHeight * 5 / 7;
		lp11.leftMargin = screenWidth * 3 / 5;
		switchBtn_TurnDirection.setLayoutParams(lp11);

	}

	/**
	 * One listener for every button and the return image, chosen by view id.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.iv_Return:// 返回主界面
				onBackPressed();
				break;
			case R.id.btn_Change_Name:// 修改wifi名
				String wifiName = edt_Change_Name.getText().toString();
				// An empty name sends nothing and shows a dialog; when sent, only the name
				// argument is filled and the numeric arguments stay 0.
				if (wifiName.length() > 0) {
					mSocket.sendCMD(CmdSocket.CMD_SET_WIFI_NAME, wifiName, null, 0, 0, 0);
				} else {
					WIFI_Dialog(getString(R.string.str_set_namenull));
				}
				break;
			case R.id.btn_Change_Password:// 修改wifi密码
				String password = edt_Change_Password.getText().toString();
				// A shorter password, e.g. 'abc1234' with 7 characters, shows a dialog and sends
				// nothing.
				if (password.length() >= 8) {// wifi密码至少8个字符
					mSocket.sendCMD(CmdSocket.CMD_SET_WIFI_PASSWORD, null, password, 0, 0, 0);
				} else {
					WIFI_Dialog(getString(R.string.str_set_lessthaneight));
				}
				break;
			case R.id.btn_Reboot:// 重启设备
				mSocket.sendCMD(CmdSocket.CMD_SET_REBOOT, null, null, 0, 0, 0);
				break;
			case R.id.btn_Clear_Password:// 清除wifi密码
				mSocket.sendCMD(CmdSocket.CMD_SET_WIFI_CLEAR_PASSWORD, null, null, 0, 0, 0);
				break;
			case R.id.btn_Change_Resolution:// 修改分辨率
				// Splits the selected entry at its first '*': '1920*1080' gives width 1920 and
				// height 1080. Entries may come from the device list of message 35; a non-numeric
				// side makes parseInt throw NumberFormatException, and no '*' makes index -1 so
				// substring throws.
				int resSelectedItem = spin_Resolution.getSelectedItemPosition();
				String resStr = spin_Resolution.getItemAtPosition(resSelectedItem).toString();
				int index = resStr.indexOf("*");
				int width = Integer.parseInt(resStr.substring(0, index));
				int height = Integer.parseInt(resStr.substring(index + 1, resStr.length()));
				Log.e(TAG, resSelectedItem + "  " + width + " " + height);
				// Only a positive width and height are sent, together with the fixed value 25 as
				// the fourth argument; otherwise a dialog reports a wrong resolution.
				if (width > 0 && height > 0) {
					mSocket.sendCMD(CmdSocket.CMD_SET_CAMERA_RESOLUTION, null, null, 25, width, height);
					
					// This saves the spinner position, not the string, in a different preferences
					// file from the one getDefaultResolutionString reads. Only case 35 reads the
					// position; onCreate and case 36 read the string form and do not see this write.
					setDefaultResolution(resSelectedItem);// 换分辨率后并保存
					Log.e(TAG, "resSelectedItem=" + resSelectedItem);
				} else {
					WIFI_Dialog(getString(R.string.str_set_wrongres));
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Dispatches CmdSocket results by msg.what: 33 and 34 show result dialogs, 35 swaps in the
	 * list carried by msg.obj, 36 restores the built-in list; returning true marks every message
	 * handled, unknown codes included.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 33:// 设置成功
				WIFI_Dialog(getString(R.string.str_set_setok));
				break;
			case 34:// 设置失败
				WIFI_Dialog(getString(R.string.str_set_setfail));
				break;
			case 35:
				// msg.obj must be an ArrayList<String>; any other object throws ClassCastException
				// at this cast.
				ArrayList<String> params = (ArrayList<String>) msg.obj;
				mAdapter = new ArrayAdapter<String>(SetActivity.this, android.R.layout.simple_spinner_item, params);
				mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spin_Resolution.setAdapter(mAdapter);
				// The saved position is applied to the list the device just sent, so it picks
				// whichever entry sits at that position in the new list, or the first entry when
				// the list is shorter.
				index = getDefaultResolution();
				if (index >= params.size()) index = 0;
				spin_Resolution.setSelection(index);
				break;
			case 36:
				Log.e(TAG, "5555555555555");
				// Refills the shared list in place and repeats onCreate's mapping from the saved
				// string to a position, ignoring the position that the resolution button saved.
				paramsResolution.clear();
				paramsResolution.add("2048*1536");
				paramsResolution.add("2592*1944");
				paramsResolution.add("1280*720");
				paramsResolution.add("1920*1080");
				paramsResolution.add("1600*1200");
				paramsResolution.add("640*480");
				
				resolution = getDefaultResolutionString();
				Log.e(TAG, "resolution===" + resolution);
				if (resolution.equals("640*480")) {
					index = 5;
				} else if (resolution.equals("1600*1200")) {
					index = 4;
				} else if (resolution.equals("1920*1080")) {
					index = 3;
				} else if (resolution.equals("1280*720")) {
					index = 2;
				} else if (resolution.equals("2592*1944")) {
					index = 1;
				} else {
					index = 0;
				}

				// A fresh adapter is needed because the spinner may still hold the adapter built
				// over the device list in message 35.
				mAdapter = new ArrayAdapter<String>(SetActivity.this, android.R.layout.simple_spinner_item, paramsResolution);
				mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spin_Resolution.setAdapter(mAdapter);
				spin_Resolution.setSelection(index);
				break;
			}
			return true;
		}
	});

	/**
	 * Handles both switches by view id; each switch gets its own instance, but the instances keep
	 * no state of their own.
	 */
	private class ChangeListener implements SwitchButton.OnChangeListener {
		public void onChange(SwitchButton sb, boolean state) {
			switch (sb.getId()) {
			case R.id.switchBtn_SdcardChoose:
				// The static selector is set to external before the check; if getRootPath is null,
				// the switch, the selector and the saved choice all go back to built-in, so a
				// stored true always means a root path was found at that moment.
				if (state) {// 选择外置sdcard
					PathConfig.sdcardItem = PathConfig.SdcardSelector.EXTERNAL;
					if (mPathConfig.getRootPath() != null) {
						mSwitchConfig.writeSdcardChoose(true);// 只有找到外置SDcard时才可以切换
					} else {
						Toast.makeText(SetActivity.this, R.string.str_playback_notfindexcard, Toast.LENGTH_SHORT)
								.show();
						switchBtn_SdcardChoose.setSwitchState(false);
						// 没找到外置SDcard时强制设置为选择内置sdcard
						PathConfig.sdcardItem = PathConfig.SdcardSelector.BUILT_IN;
						mSwitchConfig.writeSdcardChoose(false);
					}
				} else {
					PathConfig.sdcardItem = PathConfig.SdcardSelector.BUILT_IN;
					mSwitchConfig.writeSdcardChoose(false);
				}
				break;
			case R.id.switchBtn_TurnDirection:
				// Saves the direction switch as given; widgetInit reads it back the next time the
				// screen opens.
				if (state) {
					mSwitchConfig.writeTurnLeftRight(true);
				} else {
					mSwitchConfig.writeTurnLeftRight(false);
				}
				break;
			}
		}
	}

	/**
	 * Shows an info dialog with the given text; the positive button has an empty handler and
	 * relies on the dialog closing on click, while the negative button has an empty label and
	 * cancels.
	 */
	private void WIFI_Dialog(String buffer) {
		new AlertDialog.Builder(this).setTitle(R.string.str_set_tips).setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(buffer)
				.setPositiveButton(R.string.str_set_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}

				}).setNegativeButton("", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).create().show();
	}

	@Override
	public void onBackPressed() {
		// Finishes this screen, then starts MainActivity explicitly and closes the socket;
		// onDestroy also calls stopSocket, so it may run twice on this path.
		super.onBackPressed();
		finish();
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		mSocket.stopSocket();
	}

	@Override
	protected void onDestroy() {
		// Also when the screen is rotated or closed without the back key.
		mSocket.stopSocket();
		super.onDestroy();
	}

	// 设置默认分辨率
	private void setDefaultResolution(int index) {
		// Stores the spinner position under the key DefaultResolution; commit writes synchronously
		// and its boolean result is ignored.
		SharedPreferences sp = getSharedPreferences("DefaultResolution", Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt("DefaultResolution", index);
		edit.commit();
	}

	// 获得默认分辨率
	private int getDefaultResolution() {
		SharedPreferences sp = getSharedPreferences("DefaultResolution", Activity.MODE_PRIVATE);
		// Returns position 0 when nothing has been saved yet.
		return sp.getInt("DefaultResolution", 0);
	}
	
	// 读取字符串形式的默认分辨率
	private String getDefaultResolutionString() {
		// Reads a different file from setDefaultResolution and returns '640*480' when no value is
		// stored; nothing in this class writes to this file.
		SharedPreferences sp = getSharedPreferences("StringDefaultResolution", Activity.MODE_PRIVATE);
		return sp.getString("StringDefaultResolution", "640*480");
	}
	
}
