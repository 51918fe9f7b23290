/*
 * Lists reception users for a tablet terminal and drives where the terminal goes next. The list
 * cursor comes from Reception or Floor, depending on whether a reception id arrived with the
 * intent, and a tap on a row opens the call screen. A one-second timer counts idle ticks on the
 * main thread; clicks and touches reset the count, and reaching the configured wait returns to the
 * reception screen. At startup a CheckTask posts the terminal id to the server and refreshes the
 * shared panel data and flags, then either leaves for the QR or unlock screen or updates the
 * action-bar buttons.
 */
package jp.co.dorsania.app.mdtablet;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.dorsania.app.mdtablet.adapter.ReceptionUserAdapter;
import jp.co.dorsania.app.mdtablet.base.Connection;
import jp.co.dorsania.app.mdtablet.data.Floor;
import jp.co.dorsania.app.mdtablet.data.Reception;

import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class ReceptionListActivity extends Activity implements
		View.OnClickListener, View.OnTouchListener {

	private String receptionId = null;
	private ProgressDialog progress = null;
	/**
	 * Starts with the values from the intent extras. CheckTask overwrites them on success, and the
	 * screen-change methods forward them as extras.
	 */
	private ControlPanel panel = null;
	private String MACAddress = null;
	private ReceptionUserAdapter adapter = null;
	private Reception reception = null;
	private Floor floor = null;
	private String type = "kana";
	/**
	 * The intent sets these flags first and CheckTask may replace them. unlock_flag drives the
	 * unlock button; reception_flag and floor_list_flag decide whether this screen stays.
	 */
	boolean unlock_flag = false;
	boolean floor_list_flag = false;
	boolean reception_flag = false;
	boolean screen_saver_flag = false;
	/**
	 * Extras replace this initial true in onCreate, and CheckTask later replaces it with the
	 * server's qr_auth value.
	 */
	boolean qr_flag = true; // QR自動起動設定
	String qr_auth = null; // QR認証利用設定
	private Handler handler = new Handler();
	/**
	 * A daemon timer, so its thread does not keep the process alive. onDestroy or checkCount
	 * cancels it and sets it to null.
	 */
	Timer timer = new Timer(true);
	/**
	 * Counts idle timer ticks of about one second each. It is changed only on the main thread,
	 * because ticks arrive through handler.post.
	 */
	int count = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isPhone()) {
			setContentView(R.layout.activity_reception_list_phone);
		} else {
			setContentView(R.layout.activity_reception_list);
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		panel = new ControlPanel();
		Bundle extras = getIntent().getExtras();
		// Filter passed to both cursor queries. It stays null when the intent has no extras.
		String kanaIndex = null;
		if (extras != null) {
			type = extras.getString("type");
			if (type == null) {
				type = "kana";
			}
			panel.serviceName = extras.getString("serviceName");
			panel.name = extras.getString("name");
			panel.imageUrl = extras.getString("imageUrl");
			panel.image = (Bitmap) extras.get("image");
			kanaIndex = extras.getString("kanaIndex");
			unlock_flag = extras.getBoolean("unlock_flag", false);
			reception_flag = extras.getBoolean("reception_flag", false);
			floor_list_flag = extras.getBoolean("floor_list_flag", false);
			panel.screenSaverMessage = extras.getString("screen_saver_message");
			screen_saver_flag = extras.getBoolean("screen_saver_flag");
			qr_flag = extras.getBoolean("qr_flag", false);

		    TextView textName = (TextView)findViewById( R.id.control_panel_service_name );
		    textName.setText(panel.serviceName);
		    TextView textPanelName = (TextView)findViewById( R.id.control_panel_name );
		    textPanelName.setText(panel.name);
		    
		    ImageView img = (ImageView)findViewById(R.id.control_panel_image);
		    if (panel.image != null && img != null) {
		    	img.setImageBitmap(panel.image);
		    }
			try {
				receptionId = extras.getString("reception_id");
			} catch (Exception e) {
				receptionId = null;
			}
		}

		Cursor cursor = null;
		// Without a reception id the users come from Reception; otherwise Floor limits them to
		// that reception. Only the Reception instance is closed in onDestroy.
		if (receptionId == null) {
			reception = new Reception();
			cursor = reception.getUserCursor(this, kanaIndex);
		} else {
			floor = new Floor();
			cursor = floor.getReceptionUserCursor(this, receptionId, kanaIndex);
		}

		adapter = new ReceptionUserAdapter(this, cursor);
		
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		
		// ボタン登録
		findViewById(R.id.reception_btn_back)
				.setOnClickListener(this);
		findViewById(R.id.actionbar_btn_unlock)
				.setOnClickListener(this);
		// This listener only resets the idle count and returns false, so the list still scrolls
		// and handles item clicks.
		list.setOnTouchListener(this);
		// A tap on a user opens the call screen with this screen's flags.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ReceptionListActivity.this, ReceptionCallActivity.class);
				intent.putExtra("type", type);
				intent.putExtra("unlock_flag", unlock_flag);
				intent.putExtra("reception_flag", reception_flag);
				intent.putExtra("floor_list_flag", floor_list_flag);
				intent.putExtra("screen_saver_flag", screen_saver_flag);
				intent.putExtra("qr_flag", qr_flag);
				startActivity(intent);
			}
		});
		
		// ボタン表示
		findViewById(R.id.actionbar_btn_reception).setVisibility(View.INVISIBLE);
		// Sets the initial visibility from the intent flag. onPostExecute sets it again once the
		// server check finishes.
		if (unlock_flag) {
			findViewById(R.id.actionbar_btn_unlock).setVisibility(View.VISIBLE);
			findViewById(R.id.actionbar_btn_unlock_text).setVisibility(View.VISIBLE);

		} else {
			findViewById(R.id.actionbar_btn_unlock).setVisibility(View.INVISIBLE);
			findViewById(R.id.actionbar_btn_unlock_text).setVisibility(View.INVISIBLE);
		}
		SharedPreferences prefs = getSharedPreferences("mdtablet", MODE_PRIVATE);
		if(prefs.getString("taminal_id", null) != null){
			MACAddress = prefs.getString("taminal_id", null);
		}

		// タイマー処理
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						checkCount();
					}
				});
			}
		}, 1000, 1000);
		
		// チェック処理
		showCheckDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The timer is already null if checkCount has fired. Cancelling it here stops ticks from
		// calling checkCount after the activity is gone.
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		if (reception != null) {
			reception.close();
		}
		super.onDestroy();
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onWindowFocusChanged(boolean)
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (!hasFocus) {
			// The 50 ms delay lets the newly focused screen become the top activity before the
			// runnable checks it.
			windowCloseHandler.postDelayed(windowCloserRunnable, 50);
		}
	}

	private Handler windowCloseHandler = new Handler();
	private Runnable windowCloserRunnable = new Runnable() {
		@Override
		public void run() {
			ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
			// getRunningTasks(1) asks for only the most recent task. Its top activity is what took
			// focus from this window.
			ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
			if (cn != null) {
				String currentActivityName = cn.getClassName();
				// The toggle is sent only when the system recents screen is on top, which closes
				// it and returns to this app.
				if (currentActivityName.equals("com.android.systemui.recent.RecentsActivity")) {
				    toggleRecents();
				}
			}
		}
	};

	private void toggleRecents() {
		// Targets the recents activity in the system UI package explicitly. It runs as a new task
		// and is kept out of the recents list.
		Intent closeRecents = new Intent("com.android.systemui.recent.action.TOGGLE_RECENTS");
		closeRecents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	    ComponentName recents = new ComponentName("com.android.systemui", "com.android.systemui.recent.RecentsActivity");
	    closeRecents.setComponent(recents);
	    startActivity(closeRecents);
	}

	@Override
	public void onClick(View v) {
		// Any click restarts the idle countdown before the button is handled.
		count = 0;
		int id = v.getId();
		switch (id) {
		case R.id.reception_btn_back:
			changeActivityToReception(type);
			break;
		case R.id.actionbar_btn_unlock:
			changeActivityToMain();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that reach the activity itself reset the idle count and are consumed.
		count = 0;
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		count = 0;
		return false;
	}

	/**
	 * チェックダイアログの表示を行います。<br/>
	 */
	private void showCheckDialog() {

		// Rereads the preferences in case the value was not present when onCreate looked.
		if (MACAddress == null) {
			SharedPreferences prefs = getSharedPreferences("mdtablet", MODE_PRIVATE);
			if(prefs.getString("taminal_id", null) != null){
				MACAddress = prefs.getString("taminal_id", null);
			}
		}

		progress = new ProgressDialog(ReceptionListActivity.this);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The spinner cannot be dismissed by the user and blocks the screen until onPostExecute
		// dismisses it.
		progress.setCancelable(false);
		progress.setTitle(R.string.pattern_password_access_dialog_title);
		progress.setMessage(getString(R.string.pattern_password_access_dialog_msg));
		progress.show();

		CheckTask task = new CheckTask();
		// The task keeps its own copy of the id, taken at this moment.
		task.MACAddress = MACAddress;
		task.execute();
	}

	/**
	 * エラーダイアログを表示します。<br>
	 * @param message エラーメッセージ。
	 */
	private void showErrorDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ReceptionListActivity.this);
		builder.setTitle(R.string.pattern_password_err_dialog_title);
		builder.setMessage(message);
		// The OK button only closes the dialog, and the list screen stays open.
		builder.setPositiveButton(R.string.pattern_password_err_dialog_btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dlg = builder.create();
		dlg.show();
	}
	
	/**
	 * 対象の制御盤を保持するクラスです。<br/>
	 *
	 */
	private static class ControlPanel {
		/* サービス名 */
		public String serviceName = null;
		/* 制御盤の名前 */
		public String name = null;
		/* 制御盤の画像情報のURL */
		public String imageUrl = null;
		/* 制御盤の画像情報 */
		public Bitmap image = null;
		/* MACアドレス */
		public String MACAddress = null;
		/* 受付セットのID */
		public String receptionSetId = null;
		/* 対象教室データのID */
		public String floorListId = null;
		/* スクリーンセーバーの表示メッセージ */
		public String screenSaverMessage = null;
	}

	/**
	 * チェック処理を行うクラスです。<br/>
	 *
	 */
	private class CheckTask extends AsyncTask<Void, Void, String> {

		/**
		 * 端末IDコード
		 */
		public String MACAddress = null;

		/**
		 * チェック処理のバックグラウンド処理を行います。<br/>
		 */
		@Override
		protected String doInBackground(Void... params) {
			try {
				JSONObject json = new JSONObject();
				json.put("terminal_id", MACAddress);

				// パターン認証時にアクセス日を保存
				json.put("save_access_time", 1);

				// The body is the JSON text prefixed with "json=". save_access_time 1 asks the
				// server to record the access time.
				StringEntity entity = new StringEntity("json=" + json.toString());

				String url = getString(R.string.url_api_terminal_regists);
				Connection request = new Connection(ReceptionListActivity.this);
				request.post(url, entity);
				// Any status other than 200 yields the default error message.
				if (request.getStatusCode() == HttpStatus.SC_OK) {
					JSONObject result = new JSONObject(request.getString());
					String status = result.getString("status");
					// Success needs status "0" and a non-empty control_panel_id. getString throws
					// when a key is missing, and the catch below turns that into the default
					// message.
					if (status.equals("0")
							&& !result.getString("control_panel_id").equals(
									"")) {
						panel.serviceName = result.getString("control_panel_service_name");
						panel.name = result.getString("control_panel_name");
						panel.imageUrl = result.getString("control_panel_image_url");
						panel.MACAddress = result.getString("mac_address");
						panel.receptionSetId = result
								.getString("reception_set_id");
						// Both keys are optional. A missing key reads as "", so each is read on its
						// own and neither keeps an earlier value.
						panel.floorListId = result
								.optString("floor_list_id");
						qr_auth = result
								.optString("qr_auth");
						// Loads the image with the same Connection and checks the status again. On
						// a failed load or decode, panel.image keeps the bitmap from the intent.
						request.load(panel.imageUrl);
						if (request.getStatusCode() == HttpStatus.SC_OK) {
							try {
								panel.image = request.getBitmap();
							} catch (IOException ie) {
							}
						}
						// A JSON null read with getString comes back as the text "null", so it is
						// treated as missing. Each id must be non-empty and not "null" to enable
						// its flag.
						if (panel.MACAddress != null && !panel.MACAddress.equals("") && !panel.MACAddress.equals("null")) {
							unlock_flag = true;
						} else {
							unlock_flag = false;
						}
						if (panel.receptionSetId != null
								&& !panel.receptionSetId.equals("")
								&& !panel.receptionSetId.equals("null")) {
							reception_flag = true;
						} else {
							reception_flag = false;
						}
						if (panel.floorListId != null
								&& !panel.floorListId.equals("")
								&& !panel.floorListId.equals("null")) {
							floor_list_flag = true;
						} else {
							floor_list_flag = false;
						}
						// Only the exact text "1" enables QR. A missing key reads as "" and
						// disables it.
						if("1".equals(qr_auth)){
							qr_flag = true;
						}else{
							qr_flag = false;
						}
						// A null result tells onPostExecute that the check succeeded.
						return null;
					} else {
						String message = result.getString("message");
						if (message == null) {
							message = getString(R.string.pattern_password_err_dialog_msg_default);
						}
						// An empty server message is replaced with the not-registered text. A
						// missing key throws before this point and ends in the default message.
						if (message.equals("")) {
							message = getString(R.string.pattern_password_err_dialog_msg_not_regist);
						}
						return message;
					}
				} else {
					return getString(R.string.pattern_password_err_dialog_msg_default);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return getString(R.string.pattern_password_err_dialog_msg_default);
			}
		}

		/**
		 * チェック処理のバックグラウンド処理終了後処理を行います。<br/>
		 *
		 * @param message エラーメッセージ
		 */
		@Override
		protected void onPostExecute(String message) {
			// The spinner is closed on both paths. AsyncTask makes the flag and panel writes from
			// doInBackground visible here.
			progress.dismiss();
			if (message == null) {
				// データ表示
				TextView textName = (TextView)findViewById( R.id.control_panel_service_name );
				textName.setText(panel.serviceName);
				TextView textPanelName = (TextView)findViewById( R.id.control_panel_name );
				textPanelName.setText(panel.name);

				ImageView img = (ImageView)findViewById(R.id.control_panel_image);
				if (panel.image != null && img != null) {
					img.setImageBitmap(panel.image);
				}
						
				// For example, a reception_set_id of "" and a missing floor_list_id make both
				// flags false, so this screen is left at once.
				if ((reception_flag == false) && (floor_list_flag == false)) {
					// ボタンも招待ボタンも表示しない場合は、問答無用で解錠画面の表示
					changeActivityToMain();
				} else {
					// ボタン表示
					if (unlock_flag) {
						// INVISIBLE keeps the placeholder's space in the layout, while GONE
						// removes it.
						findViewById(R.id.actionbar_btn_dummy).setVisibility(View.INVISIBLE);
						findViewById(R.id.actionbar_btn_unlock).setVisibility(View.VISIBLE);
						findViewById(R.id.actionbar_btn_unlock_text).setVisibility(View.VISIBLE);
						findViewById(R.id.actionbar_btn_unlock_text_b).setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.actionbar_btn_dummy).setVisibility(View.GONE);
						findViewById(R.id.actionbar_btn_unlock).setVisibility(View.INVISIBLE);
						findViewById(R.id.actionbar_btn_unlock_text).setVisibility(View.INVISIBLE);
						findViewById(R.id.actionbar_btn_unlock_text_b).setVisibility(View.INVISIBLE);
					}
				}
			} else {
				// On an error the list stays and the idle timer keeps running, so the screen still
				// returns to reception later.
				showErrorDialog(message);
			}
		}
	}

	/**
	 * 制御盤の画面に変更します。<br/>
	 */
	private void changeActivityToMain() {
		// With QR enabled, the camera screen gets the panel data and all the flags, with id "0"
		// and type "kana". Otherwise the main screen is brought to the front with no extras.
		if(qr_flag){
			// QR起動 
			Intent intent = new Intent(this, CameraActivity.class);
			intent.putExtra("id", "0");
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
			startActivity(intent);
		}else{
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
		// This screen is finished on both paths, so the back button does not return to it.
		finish();
	}

	/**
	 * 受付の画面に変更します。<br/>
	 */
	private void changeActivityToReception(String type) {
		// Brings the reception screen to the front and passes the received reception id back along
		// with the panel data and flags.
		Intent intent = new Intent(this, ReceptionActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("serviceName", panel.serviceName);
		intent.putExtra("name", panel.name);
		intent.putExtra("imageUrl", panel.imageUrl);
		intent.putExtra("image", panel.image);
		intent.putExtra("type", type);
		intent.putExtra("unlock_flag", unlock_flag);
		intent.putExtra("reception_flag", reception_flag);
		intent.putExtra("floor_list_flag", floor_list_flag);
		intent.putExtra("qr_flag", qr_flag);
		intent.putExtra("reception_id", receptionId);
		startActivity(intent);
		
		finish();
	}

	private void checkCount() {
		// The wait is read from resources on every tick and measured in ticks. With a value of 30,
		// the 30th tick without any click or touch, about 30 s later, leaves this screen.
		int wait_time = getResources().getInteger(R.integer.move_wait_time);
		count++;
		if (count >= wait_time) {
			// 規定時間経過
			// タイマー停止（待っていた次のカウントが再びここに来ないようにカウントを戻す）
			timer.cancel();
			timer.purge();
			// Setting the timer to null makes onDestroy skip cancelling it a second time.
			timer = null;
			count = 0;

			changeActivityToReception(type);
		}
	}
	
	/**
	 * アプリケーションが動作しているデバイスが摘要するレイアウトのサイズの判定を行います。<br>
	 * @return true：スマートフォン、false：タブレット。
	 */
	private boolean isPhone() {
		// Same size test as on the call screen: sizes below LARGE choose the phone layout.
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

}
