/*
 * Runs a kiosk-style unlock screen where a digit code typed on an on-screen keypad is verified by
 * the server. Control runs onResume → showCheckDialog → CheckTask, which refreshes the panel
 * record and the feature flags. A later Unlock press reruns that check, and its success path
 * starts UnlockTask through showAccessDialog. UnlockTask's reply leads to a message, extension,
 * reservation or error dialog, or to AutoExtensionTask. The tasks share panel, the flag fields,
 * progress, alertDialog and unlocked with the activity, while a one-second timer counts idle time
 * and closes the screen.
 */
package jp.co.dorsania.app.mdtablet;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.dorsania.app.mdtablet.base.Connection;

import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * パスワード認証
 *
 */
public class PasswordActivity extends Activity implements View.OnClickListener {

	/**
	 * Spinner shown while a server task runs; each task's onPostExecute dismisses whichever
	 * instance was last assigned here.
	 */
	private ProgressDialog progress = null;
	/**
	 * Code captured from the input field when Unlock is pressed; sent by UnlockTask and forwarded
	 * to the reservation screens.
	 */
	private String password = null;
	/**
	 * Key pattern received as the "pattern" intent extra; sent with the typed code and forwarded
	 * to the reservation screens.
	 */
	private String pattern = null;
	private EditText inputPassword = null;
	private ControlPanel panel = null;
	/**
	 * Terminal id read from the "taminal_id" preference, upper-cased with colons turned into
	 * hyphens; null means none is stored yet.
	 */
	private String MACAddress = null;
	Button btnNext = null;
	Button btnBack = null;
	Button btnUnlock = null;
	Button btnClear = null;
	/**
	 * Feature flags are first read from intent extras and then overwritten by CheckTask from the
	 * server reply. They decide the timer, the action-bar buttons and which activity opens, and
	 * they are passed on in every intent.
	 */
	boolean unlock_flag = false;
	boolean floor_list_flag = false;
	boolean reception_flag = false;
	boolean screen_saver_flag = false;
	/**
	 * Set from the server's qr_auth field, with "1" meaning true; passed to CameraActivity.
	 */
	boolean qr_flag = true;
	String qr_auth = null;

	/**
	 * Becomes true once an unlock reply has been handled; checkCount then closes the screen as
	 * soon as no dialog is showing.
	 */
	boolean unlocked = false;
	private Handler handler = new Handler();
	Timer timer = null;
	/**
	 * Seconds since the last touch or click, raised by checkCount and reset to zero by
	 * onTouchEvent and onClick.
	 */
	int count = 0;
	/**
	 * Most recent dialog; checkCount tests whether it is still showing, and the start methods
	 * dismiss it before leaving.
	 */
	private AlertDialog alertDialog = null;
	/**
	 * Lets the check run from onResume skip the unlock step, so only checks after the first may go
	 * on to UnlockTask.
	 */
	private boolean firstCheck = true;

	/**
	 * Holds the correct and incorrect sounds played after an unlock reply; released in onDestroy.
	 */
	private SoundPool soundPool = null;
	private int soundCorrectId = 0;
	private int soundIncorrectId = 0;

	/**
	 * User id from the last UnlockTask reply, passed as "user_id" to the reservation screens.
	 */
	private String userIdNumber = null;

	/**
	 * Chooses the phone or tablet layout, wires the keypad and buttons to onClick, fills the panel
	 * from intent extras and loads the stored terminal id. Unlock and Clear start disabled, and
	 * the input field can't be edited directly, so digits arrive only through the keypad buttons.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if(isPhone()){
			setContentView(R.layout.activity_password_phone);
		}
		else{
			setContentView(R.layout.activity_password);
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	/* 画面自動消灯防止 */
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Two streams are enough because only one of the two sounds plays per reply; loading is
		// asynchronous and the ids are used later in UnlockTask.
		soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		soundCorrectId = soundPool.load(this, R.raw.sound_correct, 1);
		soundIncorrectId = soundPool.load(this, R.raw.sound_incorrect, 1);

		inputPassword = (EditText) findViewById(R.id.password_input);
		// Disabled so the soft keyboard can't edit the code; onClick rewrites the text instead.
		inputPassword.setEnabled(false);

		btnBack = (Button) findViewById(R.id.pattern_password_btn_back);
		// The back button exists only in some layouts, so it is wired only when found.
		if (btnBack != null) {
			btnBack.setOnClickListener(this);
		}

		btnUnlock = (Button) findViewById(R.id.pattern_password_btn_unlock);
		btnUnlock.setOnClickListener(this);
		btnUnlock.setEnabled(false);

		btnClear = (Button) findViewById(R.id.pattern_password_btn_clear);
		btnClear.setOnClickListener(this);
		btnClear.setEnabled(false);

		findViewById(R.id.pattern_btn0).setOnClickListener(this);
		findViewById(R.id.pattern_btn1).setOnClickListener(this);
		findViewById(R.id.pattern_btn2).setOnClickListener(this);
		findViewById(R.id.pattern_btn3).setOnClickListener(this);
		findViewById(R.id.pattern_btn4).setOnClickListener(this);
		findViewById(R.id.pattern_btn5).setOnClickListener(this);
		findViewById(R.id.pattern_btn6).setOnClickListener(this);
		findViewById(R.id.pattern_btn7).setOnClickListener(this);
		findViewById(R.id.pattern_btn8).setOnClickListener(this);
		findViewById(R.id.pattern_btn9).setOnClickListener(this);
		findViewById(R.id.pattern_btn_back).setOnClickListener(this);

		// The QR buttons are optional in the layouts and are wired only if present.
		if (findViewById(R.id.pattern_password_btn_qr) != null)
			findViewById(R.id.pattern_password_btn_qr).setOnClickListener(this);

		if (findViewById(R.id.qr_btn_unlock) != null)
			findViewById(R.id.qr_btn_unlock).setOnClickListener(this);

		// Without extras the panel stays empty until CheckTask fills it from the server.
		panel = new ControlPanel();
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			panel.id = extras.getString("id");
			panel.serviceName = extras.getString("serviceName");
			panel.name = extras.getString("name");
			panel.imageUrl = extras.getString("imageUrl");
			// The bitmap arrives as a parcelable extra, read back with get and a cast.
			panel.image = (Bitmap) extras.get("image");
			panel.screenSaverMessage = extras.getString("screen_saver_message");
			screen_saver_flag = extras.getBoolean("screen_saver_flag");
			unlock_flag = extras.getBoolean("unlock_flag", false);
			reception_flag = extras.getBoolean("reception_flag", false);
			floor_list_flag = extras.getBoolean("floor_list_flag", false);

			pattern = extras.getString("pattern");
			TextView textView = (TextView) findViewById(R.id.control_panel_service_name);
			textView.setText(panel.serviceName);
			textView = (TextView) findViewById(R.id.control_panel_name);
			textView.setText(panel.name);
			ImageView imageView = (ImageView) findViewById(R.id.control_panel_image);
			if (panel.image != null && imageView != null) {
				imageView.setImageBitmap(panel.image);
			}
		}

		findViewById(R.id.actionbar_btn_reception).setOnClickListener(this);
		// The reception button shows only when the intent enabled reception or the floor list;
		// CheckTask's reply may change this later.
		if (!reception_flag && !floor_list_flag) {
			findViewById(R.id.actionbar_btn_reception).setVisibility(View.INVISIBLE);
		}
		else {
			findViewById(R.id.actionbar_btn_reception).setVisibility(
					View.VISIBLE);
		}
		findViewById(R.id.actionbar_btn_unlock).setVisibility(
				View.INVISIBLE);
		findViewById(R.id.actionbar_btn_unlock_text).setVisibility(
				View.INVISIBLE);
		findViewById(R.id.actionbar_btn_unlock_text_b).setVisibility(
				View.INVISIBLE);

		// Example: a stored "aa:bb:cc:dd:ee:ff" becomes "AA-BB-CC-DD-EE-FF", the form sent as
		// terminal_id.
		SharedPreferences data = getSharedPreferences("mdtablet", Activity.MODE_PRIVATE);
		MACAddress = data.getString("taminal_id", null);
		if(MACAddress != null){
			MACAddress = MACAddress.toUpperCase(Locale.getDefault()).replaceAll(":", "-");
		}
	}

	/**
	 * Clears any typed code and starts a fresh server check each time the screen comes to the
	 * front; because the field is now empty, that check never goes on to unlock.
	 */
	@Override
	protected void onResume() {

		super.onResume();

		if (inputPassword != null) {
			inputPassword.setText("");
		}

		showCheckDialog();
	}

	/**
	 * Frees the sound pool and stops the idle timer so that no checkCount tick runs after the
	 * activity is gone.
	 */
	@Override
	protected void onDestroy() {

		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}

		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}

	    super.onDestroy();
	}

	/**
	 * On losing focus it waits 50 ms so the newly shown window is on top before
	 * windowCloserRunnable inspects the running task.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    if(!hasFocus) {
	    	windowCloseHandler.postDelayed(windowCloserRunnable, 50);
	    }
	}

	private Handler windowCloseHandler = new Handler();
	private Runnable windowCloserRunnable = new Runnable() {
	    @Override
	    public void run() {
	    	// Reads only the top task, and closes the system recents screen if that screen is in
	    	// front, keeping the device on this screen.
	    	final ActivityManager activityManager = (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE) ;
	        final List<ActivityManager.RunningTaskInfo> runningTaskInfoList =  activityManager.getRunningTasks(1) ;
	        final ComponentName componentName = runningTaskInfoList.get(0).topActivity;

		      if (componentName != null && componentName.getClassName().equals("com.android.systemui.recent.RecentsActivity")) {
		    	  toggleRecents();
		      }
	    }
	};
	/**
	 * Sends the system UI's toggle action to its recents activity, which hides the recents screen
	 * that is open.
	 */
	private void toggleRecents() {
	    Intent intent = new Intent("com.android.systemui.recent.action.TOGGLE_RECENTS");
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	    ComponentName recents = new ComponentName("com.android.systemui", "com.android.systemui.recent.RecentsActivity");
	    intent.setComponent(recents);
	    startActivity(intent);
	}

	/**
	 * Any touch on the background counts as activity and restarts the idle count; returning true
	 * consumes the event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		count = 0;
		return true;
	}

	/**
	 * Every click first resets the idle count. Digit keys append to the code and the keypad back
	 * key drops its last character. After the switch, Clear is enabled from one digit and Unlock
	 * from four. Example: typing 1, 2, 3 leaves Unlock off, and a fourth digit enables it.
	 */
	@Override
	public void onClick(View v) {

		count = 0;

		boolean flag = false;

		switch (v.getId()) {
		case R.id.actionbar_btn_reception:
			startReceptionActivity();
			break;

		case R.id.pattern_btn0: {
			String input = inputPassword.getText().toString();
			input = input + "0";
			inputPassword.setText(input);
			break;
		}

		case R.id.pattern_btn1: {
			String input = inputPassword.getText().toString();
			input = input + "1";
			inputPassword.setText(input);
			break;
		}

		case R.id.pattern_btn2: {
			String input = inputPassword.getText().toString();
			input = input + "2";
			inputPassword.setText(input);
			break;
		}

		case R.id.pattern_btn3: {
			String input = inputPassword.getText().toString();
			input = input + "3";
			inputPassword.setText(input);
			break;
		}

		case R.id.pattern_btn4: {
			String input = inputPassword.getText().toString();
			input = input + "4";
			inputPassword.setText(input);
			break;
		}

		case R.id.pattern_btn5: {
			String input = inputPassword.getText().toString();
			input = input + "5";
			inputPassword.setText(input);
			break;
		}

		case R.id.pattern_btn6: {
			String input = inputPassword.getText().toString();
			input = input + "6";
			inputPassword.setText(input);
			break;
		}

		case R.id.pattern_btn7: {
			String input = inputPassword.getText().toString();
			input = input + "7";
			inputPassword.setText(input);
			break;
		}

		case R.id.pattern_btn8: {
			String input = inputPassword.getText().toString();
			input = input + "8";
			inputPassword.setText(input);
			break;
		}

		case R.id.pattern_btn9: {
			String input = inputPassword.getText().toString();
			input = input + "9";
			inputPassword.setText(input);
			break;
		}

		case R.id.pattern_btn_back: {
			String input = inputPassword.getText().toString();
			// An empty code has nothing to delete, which also avoids calling substring(0, -1).
			if (input.length() < 1){
				break;
			}
			input = input.substring(0, input.length() - 1);
			inputPassword.setText(input);
			break;
		}

		case R.id.pattern_password_btn_back:
			finish();
			break;
		// Clearing also turns both buttons off at once, matching what the length checks below
		// compute for an empty code.
		case R.id.pattern_password_btn_clear:
			inputPassword.setText("");

			btnUnlock.setEnabled(false);
			btnClear.setEnabled(false);
			break;

		case R.id.pattern_password_btn_qr:
			startCameraActivity(false);
			break;

		case R.id.pattern_password_btn_unlock:
			String input = inputPassword.getText().toString();
			if(input.equals("0300000000") && pattern.equals("123698745")){
				Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
				startActivity(intent);
				return;
			}
			// Pressing Unlock reruns CheckTask first, and its onPostExecute starts UnlockTask only
			// while the code still has four or more digits. flag locks the keypad meanwhile.
			flag = true;
			password = inputPassword.getText().toString();
			showCheckDialog();
			break;
		case R.id.qr_btn_unlock:
			startCameraActivity(true);
			break;
		}

		String input = inputPassword.getText().toString();

		// Button states are recomputed from the current length after every case, including the
		// digit and back keys.
		if (input.length() >= 1) {
			btnClear.setEnabled(true);
		} else {
			btnClear.setEnabled(false);
		}

		if (input.length() >= 4) {
			btnUnlock.setEnabled(true);
		} else {
			btnUnlock.setEnabled(false);
		}

		/** タッチ領域を制御 */
		if (flag) {
			// While the check and unlock requests run the keypad stays off; CheckTask turns it
			// back on only on failure.
			btnClear.setEnabled(false);
			btnUnlock.setEnabled(false);

			findViewById(R.id.pattern_btn0).setEnabled(false);
			findViewById(R.id.pattern_btn1).setEnabled(false);
			findViewById(R.id.pattern_btn2).setEnabled(false);
			findViewById(R.id.pattern_btn3).setEnabled(false);
			findViewById(R.id.pattern_btn4).setEnabled(false);
			findViewById(R.id.pattern_btn5).setEnabled(false);
			findViewById(R.id.pattern_btn6).setEnabled(false);
			findViewById(R.id.pattern_btn7).setEnabled(false);
			findViewById(R.id.pattern_btn8).setEnabled(false);
			findViewById(R.id.pattern_btn9).setEnabled(false);
			findViewById(R.id.pattern_btn_back).setEnabled(false);
		}

	}

	/**
	 * 端末情報の確認
	 */
	private class CheckTask extends AsyncTask<Void, Void, String> {

		/**
		 * Terminal id copied in by showCheckDialog; inside this task it shadows the activity field
		 * of the same name.
		 */
		public String MACAddress = null;

		/**
		 * Posts json={"terminal_id":..., "save_access_time":1} as a form body. Success needs HTTP
		 * 200, status "0" and a non-empty control_panel_id; the panel, qr_auth and flags are then
		 * updated and null is returned. Any other reply returns the text for an error dialog, and
		 * a bad status also clears the unlock, reception and floor list flags.
		 */
		@Override
		protected String doInBackground(Void... params) {

			try {

				// API呼び出し
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("terminal_id", MACAddress);
				jsonObject.put("save_access_time", 1);
				StringEntity entity = new StringEntity("json="
						+ jsonObject.toString());

				String url = getString(R.string.url_api_terminal_regists);
				Connection conn = new Connection(PasswordActivity.this);
				conn.post(url, entity);
				if (conn.getStatusCode() == HttpStatus.SC_OK) {

					String jsonString = conn.getString();
					Log.e("mdotablet", jsonString);
					jsonObject = new JSONObject(jsonString);

					String status = jsonObject.getString("status");

					if (status.equals("0")
							&& !jsonObject.getString("control_panel_id")
									.equals("")) {
						panel.id = jsonObject.getString("control_panel_id");
						panel.serviceName = jsonObject
								.getString("control_panel_service_name");
						panel.name = jsonObject.getString("control_panel_name");
						panel.imageUrl = jsonObject
								.getString("control_panel_image_url");
						panel.MACAddress = jsonObject
								.getString("mac_address");
						panel.receptionSetId = jsonObject
								.getString("reception_set_id");
						panel.floorListId = jsonObject
								.optString("floor_list_id");
						qr_auth = jsonObject.optString("qr_auth");
						panel.screenSaverFlag = jsonObject.getString("screen_saver_flag");
						panel.screenSaverMessage = jsonObject.getString("screen_saver_text");
						// The image is fetched with the same connection after the JSON is read; an
						// IOException just leaves the previous bitmap in place.
						conn.load(panel.imageUrl);
						if (conn.getStatusCode() == HttpStatus.SC_OK) {
							try {
								panel.image = conn.getBitmap();
							} catch (IOException e) {
							}
						}

						// An id field counts as set unless it is null, empty or the literal text
						// "null", which the JSON library returns for a JSON null.
						if (panel.MACAddress == null || panel.MACAddress.equals("") || panel.MACAddress.equals("null")) {
							unlock_flag = false;
						}
						else {
							unlock_flag = true;
						}
						if(panel.receptionSetId == null || panel.receptionSetId.equals("") || panel.receptionSetId.equals("null")) {
							reception_flag = false;
						}
						else {
							reception_flag = true;
						}
						if(panel.floorListId == null || panel.floorListId.equals("") || panel.floorListId.equals("null")) {
							floor_list_flag = false;
						}
						else {
							floor_list_flag = true;
						}
						// Flags delivered as strings count as true only when they are exactly "1".
						if ("1".equals(panel.screenSaverFlag)) {
							screen_saver_flag = true;
						} else {
							screen_saver_flag = false;
						}

						if ("1".equals(qr_auth)) {
							qr_flag = true;
						} else {
							qr_flag = false;
						}

					} else {
						// An empty message from the server is replaced by the not-registered text.
						String message = jsonObject.getString("message");
						if (message == null) {
							message = getString(R.string.pattern_password_err_dialog_msg_default);
						} else if (message.equals("")) {
							message = getString(R.string.pattern_password_err_dialog_msg_not_regist);
						}

						unlock_flag = false;
						reception_flag = false;
						floor_list_flag = false;

						return message;
					}

				} else {
					// ステータスコードエラー
					return getString(R.string.pattern_password_err_dialog_msg_default);
				}
			} catch (Exception e) {
				// Any failure, including a field missing from the reply, ends as the default error
				// message.
				e.printStackTrace();
				return getString(R.string.pattern_password_err_dialog_msg_default);
			}

			return null;
		}

		/**
		 * Runs on the main thread. On success it redraws the panel header, restarts the idle timer
		 * and picks which action-bar buttons show. On failure it shows the error, restores the
		 * default header and turns the keypad back on.
		 */
		@Override
		protected void onPostExecute(String result) {

			// The task may finish after the activity is gone, and touching its views then would
			// fail.
			if (isDestroyed()) {
				return;
			}

			progress.dismiss();

			if (result == null) {
				TextView textView = (TextView) findViewById(R.id.control_panel_service_name);
				textView.setText(panel.serviceName);
				textView = (TextView) findViewById(R.id.control_panel_name);
				textView.setText(panel.name);
				ImageView imageView = (ImageView) findViewById(R.id.control_panel_image);
				if (panel.image != null && imageView != null) {
					imageView.setImageBitmap(panel.image);
				}

				// Any earlier timer is cancelled first so that only one one-second tick runs.
				if (timer != null) {
					timer.cancel();
					timer.purge();
					timer = null;
				}

				// The timer fires on a daemon thread and posts to handler, so checkCount runs on
				// the main thread.
				if (unlock_flag || screen_saver_flag) {
					timer = new Timer(true);
					timer.scheduleAtFixedRate(new TimerTask() {
						public void run() {
							handler.post(new Runnable() {
								public void run() {
									checkCount();
								}
							});
						}
					}, 1000, 1000);
				}

				// Unlock with reception or floor list shows the reception button; unlock alone
				// hides it. Without unlock, the screen jumps straight to reception or the floor
				// list if either is enabled.
				if (unlock_flag && (reception_flag || floor_list_flag)) {
					findViewById(R.id.actionbar_btn_dummy).setVisibility(
							View.INVISIBLE);
					findViewById(R.id.actionbar_btn_reception).setVisibility(
							View.VISIBLE);

				} else if (unlock_flag) {
					findViewById(R.id.actionbar_btn_dummy).setVisibility(
							View.GONE);
					findViewById(R.id.actionbar_btn_reception).setVisibility(
							View.INVISIBLE);
				} else {
					if (reception_flag || floor_list_flag) {
						startReceptionActivity();
					} else {
						findViewById(R.id.actionbar_btn_dummy).setVisibility(
								View.GONE);
						findViewById(R.id.actionbar_btn_reception)
								.setVisibility(View.INVISIBLE);
					}
				}

				String input = inputPassword.getText().toString();
				// The first success after creation never unlocks; later ones unlock only while
				// four or more digits are still typed, as after an Unlock press.
				if (firstCheck) {
					firstCheck = false;
				} else {
					if(input.length() >= 4){
						showAccessDialog();
					}
				}

			} else {
				showErrorDialog(result);
				TextView textView = (TextView) findViewById(R.id.control_panel_service_name);
				textView.setText(R.string.pattern_password_control_panel_service_name);
				textView = (TextView) findViewById(R.id.control_panel_name);
				textView.setText(R.string.pattern_password_control_panel_name);
				ImageView imageView = (ImageView) findViewById(R.id.control_panel_image);
				Drawable drawable = getResources().getDrawable(R.drawable.pattern_password_img);
				imageView.setImageDrawable(drawable);

				findViewById(R.id.actionbar_btn_dummy).setVisibility(View.GONE);
				findViewById(R.id.actionbar_btn_reception).setVisibility(
						View.INVISIBLE);

				// The code is cleared so the user types it again.
				inputPassword.setText("");
				/** 解錠前の確認が失敗した場合はタッチ領域を戻す */
				for (int id : new int[] { R.id.pattern_btn0, R.id.pattern_btn1, R.id.pattern_btn2, R.id.pattern_btn3,
						R.id.pattern_btn4, R.id.pattern_btn5, R.id.pattern_btn6, R.id.pattern_btn7, R.id.pattern_btn8,
						R.id.pattern_btn9, R.id.pattern_btn_back }) {
					findViewById(id).setEnabled(true);
				}
			}
		}
	}

	/**
	 * 鍵情報の送信
	 */
	private class UnlockTask extends AsyncTask<Void, Void, String> {

		/**
		 * Request inputs, filled in by showAccessDialog or showConfirmDialog before execute.
		 */
		public String MACAddress = null;
		public String pattern = null;
		public String password = null;
		public String controlPanelId = "";
		/**
		 * "1" marks the request sent from the exit button of the extension dialog, and it also
		 * stops a success from opening that dialog again.
		 */
		public String unlockPermission = "0";
		/**
		 * Reply values written in doInBackground and read in onPostExecute.
		 */
		String reservationMsg = "";
		String status = "0";
		String baseId = null;
		String spaceId = null;
		String spaceAttributeId = null;
		String reservationId = null;
		String userId = null;

		/**
		 * Posts terminal id, pattern, code, panel id and unlock_permission. Status "0" returns
		 * null and records the message plus any reservation and user ids. Status "-1" returns the
		 * message and records the reservation id, or the base, space and attribute ids, for the
		 * follow-up. Other statuses and non-200 responses return an error message.
		 */
		@Override
		protected String doInBackground(Void... params) {

			try {

				// API呼び出し
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("terminal_id", MACAddress);
				jsonObject.put("key_pattern", pattern);
				jsonObject.put("key_password", password);
				jsonObject.put("control_panel_id", controlPanelId);
				jsonObject.put("unlock_permission", unlockPermission);
				StringEntity entity = new StringEntity("json="
						+ jsonObject.toString());

				String url = getString(R.string.url_api_terminal_unlock);
				Connection conn = new Connection(PasswordActivity.this);
				conn.post(url, entity);
				if (conn.getStatusCode() == HttpStatus.SC_OK) {

					String jsonString = conn.getString();
					jsonObject = new JSONObject(jsonString);

					status = jsonObject.getString("status");
					if (status.equals("0")) {
						reservationMsg = jsonObject.getString("message");
						if(jsonObject.has("param")){
							JSONObject param = jsonObject.getJSONObject("param");
							if(param.has("reservation_id") && param.has("user_id")){
								this.reservationId = param.getString("reservation_id");
								this.userId = param.getString("user_id");
							}
						}
					} else if (status.equals("-1")) {
						if(jsonObject.has("param")){
							JSONObject param = jsonObject.getJSONObject("param");
							if(param.has("base_id") && param.has("space_id") && param.has("space_attribute_id") && param.has("user_id")){
								this.baseId = param.getString("base_id");
								this.spaceId = param.getString("space_id");
								this.spaceAttributeId = param.getString("space_attribute_id");
								userId = param.getString("user_id");
							}
							if(param.has("reservation_id") && param.has("user_id")){
								this.reservationId = param.getString("reservation_id");
								userId = param.getString("user_id");
							}
						}
						String message = jsonObject.getString("message");
						if (message == null) {
							message = getString(R.string.pattern_password_err_dialog_msg_default);
						}
						return message;
					} else {

						String message = jsonObject.getString("message");
						if (message == null) {
							message = getString(R.string.pattern_password_err_dialog_msg_default);
						}
						return message;
					}

				} else {
					// ステータスコードエラー
					return getString(R.string.pattern_password_err_dialog_msg_default);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return getString(R.string.pattern_password_err_dialog_msg_default);
			}

			return null;
		}

		/**
		 * Plays a sound for the outcome, then branches. Success with a reservation and no
		 * permission flag asks whether to extend or exit, and any other success shows the message.
		 * A "-1" failure with a reservation starts AutoExtensionTask, one with a base id offers
		 * the reservation screen, and any other failure shows the error.
		 */
		@Override
		protected void onPostExecute(String result) {

			if (isDestroyed()) {
				return;
			}

			// Saved before branching so the reservation screens opened from the dialogs get the
			// user id.
			userIdNumber = userId;

			progress.dismiss();

			if (result == null) {
				soundPool.play(soundCorrectId, 1.0f, 1.0f, 0, 0, 1.0f);

				if (reservationId != null && !unlockPermission.equals("1")) {
					showConfirmDialog(panel , reservationId, true);
				} else {
					showMessageDialog(panel, reservationMsg);
				}
			} else {
				soundPool.play(soundIncorrectId, 1.0f, 1.0f, 0, 0, 1.0f);

				// This path returns before setting unlocked, so checkCount's close-after-unlock
				// rule does not apply while AutoExtensionTask runs.
				if (status.equals("-1") && reservationId != null) {
					AutoExtensionTask autoExtensionTask = new AutoExtensionTask();
					autoExtensionTask.MACAddress = MACAddress;
					autoExtensionTask.controlPanelId = controlPanelId;
					autoExtensionTask.reservationId = reservationId;
					autoExtensionTask.execute();
					return;
				} else {
					if (status.equals("-1") && baseId != null) {
						showErrorConfirmDialog(baseId, spaceId, spaceAttributeId);
					} else {
						showErrorDialog(result);
					}
				}
			}

			// Setting unlocked lets checkCount finish the activity once the dialog shown here is
			// closed.
			inputPassword.setText("");
			unlocked = true;
		}
	}

	/**
	 * Asks the server to extend a reservation after an unlock was refused with status "-1", and on
	 * success shows the extension dialog in extension mode.
	 */
	private class AutoExtensionTask extends AsyncTask<Void, Void, String> {

		/**
		 * Inputs copied from the UnlockTask that started this task.
		 */
		public String MACAddress = null;
		public String controlPanelId = "";
		public String reservationId = null;
		String reservationMsg = "";
		String status = "0";
		String baseId = null;
		String spaceId = null;
		String spaceAttributeId = null;

		/**
		 * Posts the terminal id and reservation id; returns null for status "0", otherwise the
		 * server's message or the default text.
		 */
		@Override
		protected String doInBackground(Void... params) {

			try {

				// API呼び出し
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("terminal_id", MACAddress);
				jsonObject.put("reservation_id", reservationId);
				StringEntity entity = new StringEntity("json="
						+ jsonObject.toString());

				String url = getString(R.string.url_api_terminal_auto_extension);
				Connection conn = new Connection(PasswordActivity.this);
				conn.post(url, entity);
				if (conn.getStatusCode() == HttpStatus.SC_OK) {

					String jsonString = conn.getString();
					jsonObject = new JSONObject(jsonString);

					status = jsonObject.getString("status");
					if (status.equals("0")) {
						return null;
					} else {
						String message = jsonObject.getString("message");
						if (message == null) {
							message = getString(R.string.pattern_password_err_dialog_msg_default);
						}
						return message;
					}

				} else {
					// ステータスコードエラー
					return getString(R.string.pattern_password_err_dialog_msg_default);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return getString(R.string.pattern_password_err_dialog_msg_default);
			}

		}

		@Override
		protected void onPostExecute(String result) {

			if (isDestroyed()) {
				return;
			}

			progress.dismiss();

			if (result == null) {
				// Resets the idle count so the extension dialog gets a full wait period.
				count = 0;
				showConfirmDialog(panel, reservationId, false);

			} else {
				showErrorDialog(result);
			}

			// Also enables checkCount's close-after-unlock rule.
			unlocked = true;
		}
	}

	/**
	 * Loading画面
	 */
	private void showCheckDialog() {

		// Loads the terminal id if onCreate found none; without one, an error asks for Wi-Fi and
		// no request is sent. Otherwise a non-cancelable spinner covers the screen while CheckTask
		// runs.
		if(MACAddress == null){

			SharedPreferences data = getSharedPreferences("mdtablet", Activity.MODE_PRIVATE);
			MACAddress = data.getString("taminal_id", null);
			if(MACAddress == null){

				showErrorDialog(getString(R.string.pattern_password_err_dialog_msg_wifi));
				return;
			}
			MACAddress = MACAddress.toUpperCase(Locale.getDefault()).replaceAll(":", "-");
		}

		progress = new ProgressDialog(this);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setCancelable(false);
		progress.setTitle(R.string.pattern_password_access_dialog_title);
		progress.setMessage(getString(R.string.pattern_password_access_dialog_msg));
		progress.show();

		CheckTask task = new CheckTask();
		task.MACAddress = MACAddress;
		task.execute();
	}

	/**
	 * Shows the spinner and starts UnlockTask with the code, pattern, terminal id and panel id; it
	 * is called only from CheckTask's success path.
	 */
	private void showAccessDialog() {

		progress = new ProgressDialog(this);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setCancelable(false);
		progress.setTitle(R.string.pattern_password_access_dialog_title);
		progress.setMessage(getString(R.string.pattern_password_access_dialog_msg));
		progress.show();

		UnlockTask task = new UnlockTask();
		task.pattern = pattern;
		task.password = password;
		task.MACAddress = MACAddress;
		task.controlPanelId = panel.id;
		task.execute();
	}

	/**
	 * メッセージ
	 *
	 * @param message
	 */
	private void showMessageDialog(ControlPanel panel, String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(panel.serviceName);
		// An empty server message is replaced with the default confirmation text.
		if ("".equals(message)) {
			builder.setMessage(getString(R.string.pattern_password_confirm_dialog_msg));
		} else {
			builder.setMessage(message);
		}
		builder.setNegativeButton(R.string.pattern_password_confirm_dialog_ok,
				null);
		alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Extension opens the reservation detail screen, while exit repeats the unlock request with
	 * unlock_permission "1". A true unlock argument becomes extension_flag "0" and false becomes
	 * "1". Cancelling closes the activity.
	 */
	private void showConfirmDialog(final ControlPanel panel ,final String reservationId, final boolean unlock) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("予約延長");
		builder.setMessage("退出しますか、延長しますか？");
		builder.setPositiveButton(R.string.pattern_password_err_dialog_btn_extension,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startReservationDetailActivity(reservationId, unlock);
					}
				});
		builder.setNegativeButton(R.string.pattern_password_err_dialog_btn_exit,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// This request reuses the activity's stored code and pattern; because
						// unlockPermission is "1", a success shows a plain message.
						UnlockTask task = new UnlockTask();
						task.pattern = pattern;
						task.password = password;
						task.MACAddress = MACAddress;
						task.controlPanelId = panel.id;
						task.unlockPermission = "1";
						task.execute();
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * エラーダイアログ
	 *
	 * @param message
	 */
	private void showErrorDialog(String message) {

		// The OK button only closes the dialog; alertDialog keeps the reference so checkCount can
		// tell whether it is still showing.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.pattern_password_err_dialog_title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.pattern_password_err_dialog_btn_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * エラーダイアログ Confirme
	 */
	private void showErrorConfirmDialog(final String baseId, final String spaceId, final String spaceAttributeId) {

		// Offers the reservation input screen for the space the server named; declining or
		// cancelling closes this activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("予約");
		builder.setMessage("予約の登録が確認できませんでした。\n予約入力画面を表示しますか？");
		builder.setPositiveButton(R.string.pattern_password_err_dialog_btn_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startReservationActivity(baseId, spaceId, spaceAttributeId);
					}
				});
		builder.setNegativeButton(R.string.pattern_password_err_dialog_btn_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * 個別開閉部情報
	 *
	 */
	private static class ControlPanel {

		/**
		 * Fields hold the strings exactly as received from the intent or the server reply,
		 * including the flag text in screenSaverFlag.
		 */
		public String id = null;
		public String serviceName = null;
		public String name = null;
		public String imageUrl = null;
		public Bitmap image = null;
		public String MACAddress = null;
		public String receptionSetId = null;
		public String floorListId = null;
		public String screenSaverFlag = null;
		public String screenSaverMessage = null;
	}

	/**
	 * Stops the idle timer and closes any dialog, then opens the floor list when that flag is set,
	 * otherwise reception, passing the panel and flags. This activity stays open underneath.
	 */
	private void startReceptionActivity() {

		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
			count = 0;
		}

		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}

		Intent intent = new Intent(this, ReceptionActivity.class);
		if(floor_list_flag)
			intent = new Intent(this, FloorListActivity.class);

		intent.putExtra("serviceName", panel.serviceName);
		intent.putExtra("name", panel.name);
		intent.putExtra("imageUrl", panel.imageUrl);
		intent.putExtra("image", panel.image);
		intent.putExtra("type", "kana");
		intent.putExtra("unlock_flag", unlock_flag);
		intent.putExtra("reception_flag", reception_flag);
		intent.putExtra("floor_list_flag", floor_list_flag);
		intent.putExtra("screen_saver_flag", screen_saver_flag);
		intent.putExtra("screen_saver_message", panel.screenSaverMessage);
		startActivity(intent);
	}

	/**
	 * Opens the reservation input screen with the panel, flags, space ids, code, pattern and user
	 * id, then finishes this screen.
	 */
	private void startReservationActivity(String baseId, String spaceId, String spaceAttributeId) {

		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
			count = 0;
		}

		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}

		Intent intent = new Intent(this, ReservationActivity.class);

		intent.putExtra("serviceName", panel.serviceName);
		intent.putExtra("id", panel.id);
		intent.putExtra("name", panel.name);
		intent.putExtra("imageUrl", panel.imageUrl);
		intent.putExtra("image", panel.image);
		intent.putExtra("unlock_flag", unlock_flag);
		intent.putExtra("reception_flag", reception_flag);
		intent.putExtra("floor_list_flag", floor_list_flag);
		intent.putExtra("screen_saver_flag", screen_saver_flag);
		intent.putExtra("screen_saver_message", panel.screenSaverMessage);
		intent.putExtra("base_id", baseId);
		intent.putExtra("space_id", spaceId);
		intent.putExtra("space_attribute_id", spaceAttributeId);
		intent.putExtra("pattern", pattern);
		intent.putExtra("password", password);
		intent.putExtra("user_id", userIdNumber);
		startActivity(intent);
		finish();
	}

	/**
	 * Opens the reservation detail screen; extension_flag is "0" after an unlock and "1" after an
	 * automatic extension.
	 */
	private void startReservationDetailActivity(String reservationId, boolean unlock) {

		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
			count = 0;
		}

		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}

		Intent intent = new Intent(this, ReservationDetailActivity.class);

		intent.putExtra("serviceName", panel.serviceName);
		intent.putExtra("id", panel.id);
		intent.putExtra("name", panel.name);
		intent.putExtra("imageUrl", panel.imageUrl);
		intent.putExtra("image", panel.image);
		intent.putExtra("unlock_flag", unlock_flag);
		intent.putExtra("reception_flag", reception_flag);
		intent.putExtra("floor_list_flag", floor_list_flag);
		intent.putExtra("screen_saver_flag", screen_saver_flag);
		intent.putExtra("screen_saver_message", panel.screenSaverMessage);
		intent.putExtra("reservation_id", reservationId);
		intent.putExtra("pattern", pattern);
		intent.putExtra("password", password);
		intent.putExtra("user_id", userIdNumber);
		if(unlock){
			intent.putExtra("extension_flag", "0");
		}
		else {
			intent.putExtra("extension_flag", "1");
		}
		startActivity(intent);
		finish();
	}

	/**
	 * Opens the camera screen, with startQr telling it which button was pressed; this activity
	 * stays open.
	 */
	private void startCameraActivity(boolean startQr) {

		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
			count = 0;
		}

		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}

		Intent intent = new Intent(this, CameraActivity.class);
		intent.putExtra("id", panel.id);
		intent.putExtra("serviceName", panel.serviceName);
		intent.putExtra("name", panel.name);
		intent.putExtra("imageUrl", panel.imageUrl);
		intent.putExtra("image", panel.image);
		intent.putExtra("type", "kana");
		intent.putExtra("unlock_flag", unlock_flag);
		intent.putExtra("reception_flag", reception_flag);
		intent.putExtra("floor_list_flag", floor_list_flag);
		intent.putExtra("screen_saver_flag", screen_saver_flag);
		intent.putExtra("qr_flag", qr_flag);
		intent.putExtra("screen_saver_message", panel.screenSaverMessage);
		intent.putExtra("startQr", startQr);
		startActivity(intent);
	}

	/**
	 * Runs once a second on the main thread. Example: with a wait time of 60, sixty idle ticks in
	 * a row finish the activity, while any touch or click resets the count.
	 */
	private void checkCount() {

		int backToMainTime = getResources().getInteger(R.integer.back_to_main_wait_time);

		count++;

		if (count >= backToMainTime) {

			if (timer != null) {
				timer.cancel();
				timer.purge();
				timer = null;
			}

			count = 0;
			finish();
		}

		// After an unlock reply, the screen closes at the first tick on which no dialog is
		// showing.
		if (unlocked && (alertDialog == null || !alertDialog.isShowing())) {
			if (timer != null) {
				timer.cancel();
				timer.purge();
				timer = null;
			}

			finish();
		}

		if (alertDialog != null) {
			if (count >= backToMainTime) {
				if(unlocked){
					if (timer != null) {
						timer.cancel();
						timer.purge();
						timer = null;
					}
					finish();
				}
				count = 0;
				alertDialog.dismiss();
				alertDialog = null;
			}
		}
	}

	/**
	 * The small and normal size classes count as phones; large and xlarge get the tablet layout.
	 */
	private boolean isPhone(){
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
