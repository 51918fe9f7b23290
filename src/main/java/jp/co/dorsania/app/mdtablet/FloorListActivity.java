/*
 * Shows the control panel's header and a floor list read from a local database, and keeps both in
 * step with the server. On each resume showCheckDialog runs CheckTask, which posts the terminal id
 * to the registration API and stores the panel details and permission flags. On success it hands
 * off to another screen or refreshes the header, then starts GetTask to download the floor list
 * into the database and rebind the list. Two timers share the UI handler: an idle timer that
 * counts seconds toward the screen saver and is reset by touches, and a static registTimer that
 * repeats the check.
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
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.dorsania.app.mdtablet.adapter.FloorAdapter;
import jp.co.dorsania.app.mdtablet.base.Connection;
import jp.co.dorsania.app.mdtablet.data.Floor;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * フロアリスト選択画面
 *
 */
public class FloorListActivity extends Activity implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener{

	/**
	 * 最新の一覧更新時間を保持する
	 */
	private String updateTime = null;
	
	/**
	 * 認証パネル情報を保持する
	 *
	 */
	private static class ControlPanel {
		/**
		 * サービス名
		 */
		public String serviceName;
		
		/**
		 * 認証パネル名
		 */
		public String name;
		
		/**
		 * 認証パネル画像URL
		 */
		public String imageUrl;
		
		/**
		 * 認証パネル画像
		 */
		public Bitmap image;
		
		/**
		 * 認証パネル端末ID
		 */
		public String MACAddress;
		
		/**
		 * 受付セットID
		 */
		public String receptionSetId;
		
		/**
		 * フロアリストID
		 */
		public String floorListId;
		
		/**
		 * スクリーンセーバー表示フラグ
		 */
		public String screenSaverFlag;
		/**
		 * スクリーンセーバーメッセージ
		 */
		public String screenSaverMessage;
		
		
		/**
		 * All fields start null; onCreate fills some from the intent extras, and CheckTask
		 * overwrites them from the server reply.
		 */
		public ControlPanel() {
			serviceName = null;
			name = null;
			imageUrl = null;
			image = null;
			MACAddress = null;
			receptionSetId = null;
			floorListId = null;
			screenSaverFlag = null;
			screenSaverMessage = null;
		}
	}
	
	/**
	 * 処理中ダイアログ
	 */
	private ProgressDialog progress = null;
	
	/**
	 * 認証パネル情報
	 */
	private ControlPanel panel = null;
	
	/**
	 * 認証パネル端末ID(mac address)
	 */
	private String MACAddress = null;
	
	/**
	 * リストのアダプタ
	 */
	private FloorAdapter adapter = null;
	
	/**
	 * フロアデータベースオブジェクト
	 */
	private Floor floor = null;
	
	/**
	 * 解除権限フラグ
	 */
	boolean unlock_flag = false;
	
	/**
	 * 受付権限フラグ
	 */
	boolean reception_flag = false;
	
	/**
	 * フロアリスト権限フラグ
	 */
	boolean floor_list_flag = false;
	
	/**
	 * スクリーンセーバー表示フラグ
	 */
	boolean screen_saver_flag = false;
	
	/**
	 * バーコード権限フラグ
	 */
	boolean qr_flag = true;
	
	/**
	 * バーコード権限
	 */
	String qr_auth = null;
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The phone and tablet layouts must both define every view id looked up below.
		if (isPhone()) {
			setContentView(R.layout.activity_floor_list_phone);
		} else {
			setContentView(R.layout.activity_floor_list);	//画面のレイアウトを指定する
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		//画面のスリープ防止
		
		// panel must exist before onResume, because CheckTask and both navigation methods read its
		// fields.
		panel = new ControlPanel();
		
		//認証パネル情報を表示する
		Bundle extras = getIntent().getExtras();
		// Without extras the flags keep their field defaults, so qr_flag stays true and the others
		// stay false.
		if (extras != null) {
			
			panel.serviceName = extras.getString("serviceName");
			panel.name = extras.getString("name");
			panel.imageUrl = extras.getString("imageUrl");
			panel.image = (Bitmap)extras.get("image");
			panel.screenSaverMessage = extras.getString("screen_saver_message");
			
			screen_saver_flag = extras.getBoolean("screen_saver_flag");
			
			unlock_flag = extras.getBoolean("unlock_flag", false);
			reception_flag = extras.getBoolean("reception_flag", false);
			floor_list_flag = extras.getBoolean("floor_list_flag", false);
			// With extras present but this key absent, qr_flag becomes false rather than keeping
			// its initial true.
			qr_flag = extras.getBoolean("qr_flag", false);
			
			((TextView)findViewById(R.id.control_panel_service_name)).setText(panel.serviceName);
			((TextView)findViewById(R.id.control_panel_name)).setText(panel.name);
			
			ImageView image = (ImageView)findViewById(R.id.control_panel_image);
			// The image view is null-checked because a layout may lack it.
			if (panel.image != null && image != null) {
				image.setImageBitmap(panel.image);
			}
		}
		
		//フロアリストを初期化する
		ListView listView = (ListView)findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		// If opening the database fails, adapter stays null; GetTask's onPostExecute checks for
		// that before replacing it.
		try {
			floor = new Floor();
			Cursor c = floor.getFloorCursor(this);
			adapter = new FloorAdapter(this, c);
			listView.setAdapter(adapter);
		} catch (Exception e) {
			//例外の場合は何もしない
		}
		
		findViewById(R.id.actionbar_btn_unlock).setOnClickListener(this);	//タッチイベントを取得する
		// Touches on the list reset the idle count; onTouch returns false so the list still
		// handles its item clicks.
		findViewById(R.id.list).setOnTouchListener(this);
		
		//アクションバーを初期化する
		findViewById(R.id.actionbar_btn_reception).setVisibility(View.INVISIBLE);
		// This visibility comes from the intent flag and may be changed once CheckTask finishes.
		if (unlock_flag) {		//解除権限がある場合
			findViewById(R.id.actionbar_btn_unlock).setVisibility(View.VISIBLE);
			findViewById(R.id.actionbar_btn_unlock_text).setVisibility(View.VISIBLE);
			findViewById(R.id.actionbar_btn_unlock_text_b).setVisibility(View.VISIBLE);
		} else {				//解除権限が無い場合
			findViewById(R.id.actionbar_btn_unlock).setVisibility(View.INVISIBLE);
			findViewById(R.id.actionbar_btn_unlock_text).setVisibility(View.INVISIBLE);
			findViewById(R.id.actionbar_btn_unlock_text_b).setVisibility(View.INVISIBLE);
		}
		
		//端末IDを取得する
		SharedPreferences sp = getSharedPreferences("mdtablet", MODE_PRIVATE);
		// The id is normalised for the API, e.g. "aa:bb:cc" becomes "AA-BB-CC"; if it is absent,
		// showCheckDialog reads it again and shows an error.
		MACAddress = sp.getString("taminal_id", null);
		if (MACAddress != null) {
			MACAddress = MACAddress.toUpperCase(Locale.getDefault()).replaceAll(":", "-");
		}
	}
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		// Every resume runs a full check with liveCheckFlag false, which is also what restarts the
		// idle timer.
		super.onResume();
		//認証パネルの登録内容をチェックする
		showCheckDialog(false);
	}
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		//タイマーを止める
		cancelTimer();
		// Only the idle timer stops here; registTimer keeps running until onDestroy or a
		// navigation method cancels it.
		super.onPause();
	}
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		//タイマーを止める
		cancelTimer();
		cancelRegistTimer();
		if (floor != null) {
			floor.close();
		}
		super.onDestroy();
	}
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onWindowFocusChanged(boolean)
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
        // Losing focus waits 50 ms before looking for the recents screen.
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
        	// アクションバーのクローズハンドラ
            windowCloseHandler.postDelayed(windowCloserRunnable, 50);
        }
	}
	
	/**
	 * アクションバーが表示されたらすぐに閉じる用のハンドラ
	 */
	private Handler windowCloseHandler = new Handler();
	
	/**
	 * アクションバーが表示されたらすぐに閉じる用
	 */
    private Runnable windowCloserRunnable = new Runnable() {
		// Reads the top activity of the most recent task and, if it is the system recents screen,
		// sends the toggle intent to dismiss it.
		public void run() {
        	// アクションバーが表示されていれば、すぐに閉じる
        	ActivityManager manager = (ActivityManager)getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        	ActivityManager.RunningTaskInfo info = manager.getRunningTasks(1).get(0);
        	ComponentName componentName = info.topActivity;
        	
        	if (componentName != null) {
        		if (componentName.getClassName().equals("com.android.systemui.recent.RecentsActivity")) {
        			toggleRecents();		//アクティビティを閉じる
        		}
        	}
        }
    };

    /**
     * アクションバーを閉じる
     */
    private void toggleRecents() {
    	//アクションバーが表示された場合、すぐに閉じる
    	Intent closeRecents = new Intent("com.android.systemui.recent.action.TOGGLE_RECENTS");
        // The explicit component below sends the toggle action to the system UI's recents
        // activity, which closes it when it is showing.
        closeRecents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    	ComponentName recents = new ComponentName("com.android.systemui", "com.android.systemui.recent.RecentsActivity");
        closeRecents.setComponent(recents);
        this.startActivity(closeRecents);
    }
    
	/* (非 Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Any click counts as activity and restarts the idle count from zero.
		count = 0;
		if (v.getId() == R.id.actionbar_btn_unlock) {			//ボタンがアクションバーの解除ボタンの場合
			changeActivityToMain();			//解除ボタンを押した場合
		}
	}
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no child view consumed also reset the idle count and are consumed here.
		count = 0;
		return true;
	}
	
	/* (非 Javadoc)
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		count = 0;
		return false;
	}
	
	
	/**
	 * ユーザーのデータベースをチェックする
	 * @param liveCheckFlag 生存チェックフラグ
	 */
	private void showCheckDialog(boolean liveCheckFlag) {
		
		// With no stored terminal id the check cannot run, so no timer is scheduled and the list
		// is not refreshed until the next resume.
		if (MACAddress == null) {
			SharedPreferences sp = getSharedPreferences("mdtablet", MODE_PRIVATE);
			MACAddress = sp.getString("taminal_id", null);
			if (MACAddress == null) {
				showErrorDialog(getString(R.string.pattern_password_err_dialog_msg_wifi));
				return;
			}
			MACAddress = MACAddress.toUpperCase(Locale.getDefault()).replaceAll(":", "-");
		}
		
		// 処理中ダイアログを作成する
		progress = new ProgressDialog(this);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setCancelable(false);
		progress.setTitle(R.string.pattern_password_access_dialog_title);
		progress.setMessage(getString(R.string.pattern_password_access_dialog_msg));
		
		//認証タスクを開始する
		CheckTask task = new CheckTask();
		// The task takes its own copy of the id, so a later change to the field does not affect a
		// running request.
		task.MACAddress = MACAddress;
		task.liveCheckFlag = liveCheckFlag;
		task.execute();
	}
	
	/**
	 * 認証タスク
	 */
	private class CheckTask extends AsyncTask<Void, Void, String> {
		
		/**
		 * 端末ID（MACアドレス）
		 */
		public String MACAddress = null;
		/**
		 * 生存チェックフラグ
		 */
		public boolean liveCheckFlag = false;
		/**
		 * Set only when an exception is caught; onPostExecute then schedules a retry instead of
		 * showing an error dialog.
		 */
		private boolean retryFlag = false;
		/* (非 Javadoc)
		 * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
		 */
		@Override
		protected String doInBackground(Void... arg) {
			
			// A null result means success; any non-null value is the text for the error dialog.
			String message = null;
			
			try {
				// APIを実行する（端末生存チェック）
				// json文字を作成する
				JSONObject send = new JSONObject();
				send.put("terminal_id", MACAddress);
				send.put("save_access_time", 1);
				
				// HTTPで接続する
				String param = "json=" + send.toString();
				StringEntity entity = new StringEntity(param);
				
				String url = getString(R.string.url_api_terminal_regists);
				Connection con = new Connection(FloorListActivity.this);
				con.post(url, entity);
				
				// 接続結果を調べる
				if (con.getStatusCode() == HttpURLConnection.HTTP_OK) {
					// 結果文字列を取得する
					String responseMessage = con.getString();
					JSONObject json = new JSONObject(responseMessage);
					// 認証結果を調べる
					if (json.getString("status").equals("0")) {
						// Status "0" with a non-empty control_panel_id means the terminal is
						// linked to a panel; an empty id falls through to the server's message.
						String parentId = json.getString("control_panel_id");
						// 親IDを調べる
						if (!parentId.equals("")) {
							// 認証パネル情報を保持する
							panel.serviceName = json.getString("control_panel_service_name");
							// Each getString throws if its key is missing, which reaches the outer
							// catch and turns this check into a retry.
							panel.name = json.getString("control_panel_name");
							panel.imageUrl = json.getString("control_panel_image_url");
							panel.MACAddress = json.getString("mac_address");
							panel.receptionSetId = json.getString("reception_set_id");
							// floor_list_id and qr_auth are optional. A missing key reads as "", so
							// each is read on its own and neither keeps an earlier value.
							panel.floorListId = json.optString("floor_list_id");
							qr_auth = json.optString("qr_auth");
							panel.screenSaverFlag = json.getString("screen_saver_flag");
							panel.screenSaverMessage = json.getString("screen_saver_text");
							
							// 認証パネルの画像を読み込む
							con.load(panel.imageUrl);
							if (con.getStatusCode() == HttpURLConnection.HTTP_OK) {
								// 画像を取得する
								try {
									// On an IOException panel.image keeps its earlier bitmap, from
									// the extras or a previous check.
									panel.image = con.getBitmap();
								} catch (IOException e) {
									// IO例外は無視する
								}
							}
							
							// The literal "null" is tested because org.json's getString returns
							// the text "null" for a JSON null value.
							if (panel.MACAddress != null && !panel.MACAddress.equals("") && !panel.MACAddress.equals("null")) {
								unlock_flag = true;
							} else {
								unlock_flag = false;
							}
							
							if (panel.receptionSetId != null && !panel.receptionSetId.equals("") && !panel.receptionSetId.equals("null")) {
								reception_flag = true;
							} else {
								reception_flag = false;
							}
							
							if (panel.floorListId != null && !panel.floorListId.equals("") && !panel.floorListId.equals("null")) {
								floor_list_flag = true;
							} else {
								floor_list_flag = false;
							}
							
							// Only the exact string "1" turns the screen saver on; null or any
							// other value turns it off.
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
							// エラーメッセージを取得する
							message = json.getString("message");
							// An empty server message is replaced with the not-registered text.
							if (message == null) {
								message = getString(R.string.pattern_password_err_dialog_msg_default);
							} else {
								if (message.equals("")) {
									message = getString(R.string.pattern_password_err_dialog_msg_not_regist);
								}
							}
						}
					} else {
						// エラーメッセージを取得する
						message = json.getString("message");
						if (message == null) {
							message = getString(R.string.pattern_password_err_dialog_msg_default);
						} else {
							if (message.equals("")) {
								message = getString(R.string.pattern_password_err_dialog_msg_not_regist);
							}
						}
					}
				} else {
					// ネットワークに接続できない場合
					message = getString(R.string.pattern_password_err_dialog_msg_default);
				}
			} catch (Exception e) {
				// Any failure, including a malformed or incomplete reply, ends up here and is
				// retried after regist_check_retry_time seconds.
				retryFlag = true;
				e.printStackTrace();
				message = getString(R.string.pattern_password_err_dialog_msg_default);
			}
			
			return message;
		}
		
		/* (非 Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(String result) {
			progress.dismiss();
			// Success: the header is refreshed from the values the background step stored in
			// panel.
			if (result == null) {
				
				((TextView)findViewById(R.id.control_panel_service_name)).setText(panel.serviceName);
				((TextView)findViewById(R.id.control_panel_name)).setText(panel.name);
				
				ImageView image = (ImageView)findViewById(R.id.control_panel_image);
				if (panel.image != null && image != null) {
					image.setImageBitmap(panel.image);
				}
				
				// Without floor list permission, this screen hands over at once to the reception
				// screen, which finishes this activity, and nothing below runs.
				if (!floor_list_flag) {
					startReceptionActivity(null);
					return;
				}
				
				// floor_list_flag is true at this point, so unlock_flag alone decides between this
				// branch and the last one.
				if (unlock_flag && (reception_flag || floor_list_flag)) {
					findViewById(R.id.actionbar_btn_dummy).setVisibility(View.INVISIBLE);
					findViewById(R.id.actionbar_btn_unlock).setVisibility(View.VISIBLE);
					findViewById(R.id.actionbar_btn_unlock_text).setVisibility(View.VISIBLE);
					findViewById(R.id.actionbar_btn_unlock_text_b).setVisibility(View.VISIBLE);
				} else if (unlock_flag) {
					changeActivityToMain();
				} else if (!reception_flag && !floor_list_flag) {
					changeActivityToMain();
				} else {
					// GONE, unlike INVISIBLE, also gives up the dummy's layout space.
					findViewById(R.id.actionbar_btn_dummy).setVisibility(View.GONE);
					findViewById(R.id.actionbar_btn_unlock).setVisibility(View.INVISIBLE);
					findViewById(R.id.actionbar_btn_unlock_text).setVisibility(View.INVISIBLE);
					findViewById(R.id.actionbar_btn_unlock_text_b).setVisibility(View.INVISIBLE);
				}
				
				// Only the check started from onResume starts idle counting; periodic re-checks
				// leave the current count alone, and cancelTimer first ensures only one idle timer
				// runs.
				if (screen_saver_flag && !liveCheckFlag) {
					cancelTimer();
					timer = new Timer(true);
					// After a first delay of 1000 ms the timer ticks every 1000 ms; each tick is
					// posted to handler so checkCount runs on the UI thread.
					timer.scheduleAtFixedRate(new TimerTask() {
						@Override
						public void run() {
							handler.post(new Runnable() {
								@Override
								public void run() {
									checkCount();
								}
							});
						}
					}, 1000, 1000);
				}
				
				// The value is in seconds, e.g. 300 gives a 300000 ms delay; each successful check
				// schedules the next one, forming a chain of re-checks with liveCheckFlag true.
				int registCheckTime = getResources().getInteger(R.integer.regist_check_time);		//定数を取得する
				cancelRegistTimer();
				// registTimer is static, so this replaces the timer shared by every instance of
				// this activity.
				registTimer = new Timer(true);
				registTimer.schedule(new TimerTask() {
					public void run() {
						handler.post(new Runnable() {
							public void run() {
								// 処理を実行する
								showCheckDialog(true);
							}
						});
					}
				}, registCheckTime * 1000);
				
				//フロアリストを取得する
				GetTask task = new GetTask();
				task.MACAddress = MACAddress;
				// The last known update time is sent so the server can skip an unchanged list; it
				// is null on the first fetch.
				task.updateTime = updateTime;
				task.execute();
			} else {
				// A retry is scheduled only when an exception was thrown. A non-200 reply or an
				// error status schedules no further check, and its message is shown instead.
				if (retryFlag) {
					// The retry keeps the same liveCheckFlag, so a failed check from onResume
					// still starts the idle timer once it succeeds.
					int registCheckRetryTime = getResources().getInteger(R.integer.regist_check_retry_time);		//定数を取得する
					cancelRegistTimer();
					registTimer = new Timer(true);
					registTimer.schedule(new TimerTask() {
						public void run() {
							handler.post(new Runnable() {
								public void run() {
									// 処理を実行する
									showCheckDialog(liveCheckFlag);
								}
							});
						}
					}, registCheckRetryTime * 1000);
				} else {
					// After an error dialog no further check is scheduled until the next resume.
					showErrorDialog(result);
				}
			}
		}
		
	}
	
	/**
	 * フロアリスト取得タスク
	 */
	private class GetTask extends AsyncTask<Void, Void, String> {
		
		/**
		 * 端末ID（MACアドレス）
		 */
		public String MACAddress = null;
		
		/**
		 * フロアリスト最終更新日時
		 */
		public String updateTime = null;
		
		/* (非 Javadoc)
		 * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
		 */
		@Override
		protected String doInBackground(Void... arg) {
			
			String message = null;
			
			try {
				// APIを実行する（フロアリスト取得）
				// json文字を作成する
				JSONObject send = new JSONObject();
				send.put("terminal_id", MACAddress);
				// JSONObject.put with a null value stores no key, so the first request carries no
				// update_time.
				send.put("update_time", updateTime);
				
				// HTTPで接続する
				String param = "json=" + send.toString();
				StringEntity entity = new StringEntity(param);
				
				String url = getString(R.string.url_api_terminal_reception);
				Connection con = new Connection(FloorListActivity.this);
				con.post(url, entity);
				
				// 接続結果を調べる
				if (con.getStatusCode() == HttpURLConnection.HTTP_OK) {
					// 結果文字列を取得する
					String responseMessage = con.getString();
					// A reply of the quoted text "{}" means nothing changed; message stays null
					// and onPostExecute rebinds the list from the existing database.
					if (!responseMessage.equals("\"{}\"")) {		//更新がある場合
						JSONObject json = new JSONObject(responseMessage);
						
						// 認証結果を調べる
						if (json.getString("status").equals("0")) {
							
							// 更新日時を調べる
							if (!json.getString("update_time").equals(updateTime)) {
								
								//一覧を初期化する
								Floor floor = new Floor();
								// This local Floor is separate from the activity's field; clear
								// empties the stored list before the new one is written.
								floor.clear(FloorListActivity.this);
								
								// フロアリストを取得する
								updateTime = json.getString("update_time");
								// This assigns the task's own updateTime field, which shadows the
								// activity's; onPostExecute copies it back.
								floor.updateUpdateTime(FloorListActivity.this, updateTime);
								JSONArray jsonArray = json.getJSONArray("floor_list");
								
								for (int i=0; i < jsonArray.length(); i++) {
									
									JSONObject floorObj = jsonArray.getJSONObject(i);
									
									// getJSONString turns missing keys and JSON nulls into Java
									// null.
									String order = getJSONString(floorObj, "order");
									String floor_list_id = getJSONString(floorObj, "floor_list_id");
									String floor_name = getJSONString(floorObj, "floor_name");
									String extension = getJSONString(floorObj, "extension");
									String reception_id = getJSONString(floorObj, "reception_id");
									
									floor.newFloor(FloorListActivity.this, order, floor_list_id, floor_name, extension, reception_id);
									
									// Floors can share a reception: with two floors on
									// reception_id "5", the first inserts the reception and its
									// users, and the second finds one row and skips them.
									Cursor c = floor.getReceptionCursor(FloorListActivity.this, reception_id);
									
									if (c.getCount() == 0) {
										
										// If the reception object or its user list is missing, the
										// floor row stays; users already inserted in the loop stay
										// too.
										try {
											
											JSONObject receptionObj = floorObj.getJSONObject("reception");
											String reception_name = getJSONString(receptionObj, "reception_name");
											String update_time = getJSONString(receptionObj, "update_time");
											
											floor.newReception(FloorListActivity.this, reception_id, reception_name, update_time);
											
											JSONArray reception_user_list = receptionObj.getJSONArray("reception_user_list");
											
											for (int j=0; j < reception_user_list.length(); j++) {
												
												JSONObject receptionUserObj = reception_user_list.getJSONObject(j);
												String name = getJSONString(receptionUserObj, "name");
												String kana = getJSONString(receptionUserObj, "kana");
												String kana_index = getJSONString(receptionUserObj, "kana_index");
												String rext = getJSONString(receptionUserObj, "extension");
												
												floor.newReceptionUser(FloorListActivity.this, reception_id, name, kana, kana_index, rext);
											}
										} catch (Exception e) {
											// 受付情報が取得できない場合は無視する
										}
									}
									// Each floor's cursor is closed before the next iteration
									// opens another.
									c.close();
								}
								floor.close();
							}
							
						} else {
							// エラーメッセージを取得する
							message = json.getString("message");
							if (message == null) {
								message = getString(R.string.pattern_password_err_dialog_msg_default);
							} else {
								if (message.equals("")) {
									message = getString(R.string.pattern_password_err_dialog_msg_not_regist);
								}
							}
						}
					}
				} else {
					// ネットワークに接続できない場合
					message = getString(R.string.pattern_password_err_dialog_msg_default);
				}
			} catch (Exception e) {
				// No retry is scheduled here; a failed fetch leaves the list as it was until the
				// next successful check.
				e.printStackTrace();
				message = getString(R.string.pattern_password_err_dialog_msg_default);
			}
			
			return message;
		}
		
		/* (非 Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(String result) {
			progress.dismiss();
			if (result == null) {
				// Writes the fetched time back to the activity so the next GetTask sends it; when
				// nothing changed the same value is copied.
				FloorListActivity.this.updateTime = updateTime;
				// フロアリストを初期化する（前回のカーソルとデータベースは閉じる）
				if (adapter != null) {
					// The old cursor is detached from the adapter before the database that
					// produced it is closed below.
					adapter.changeCursor(null);
				}
				if (floor != null) {
					floor.close();
				}
				// A fresh Floor is opened so the list shows the rows GetTask has just written.
				floor = new Floor();
				Cursor c = floor.getFloorCursor(FloorListActivity.this);
				adapter = new FloorAdapter(FloorListActivity.this, c);
				ListView listView = (ListView)findViewById(R.id.list);
				listView.setAdapter(adapter);
				
				adapter.notifyDataSetChanged();
			}
		}
		
	}
	
	/**
	 * エラーダイアログを表示する
	 */
	private void showErrorDialog(String message) {
		// エラーダイアログを作成する
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The OK button has an empty handler, so pressing it only closes the dialog.
		builder.setTitle(R.string.pattern_password_err_dialog_title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.pattern_password_err_dialog_btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		// エラーダイアログを表示する
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * アクティビティを遷移する
	 */
	private void changeActivityToMain() {		//アクティビティを遷移する
		
		// Both timers stop before leaving, so neither the screen saver nor a re-check fires after
		// finish.
		cancelTimer();
		cancelRegistTimer();
		
		// With barcode permission the camera screen opens with the panel details and flags;
		// otherwise an existing MainActivity is brought to the front.
		if (qr_flag) {
			Intent intent = new Intent(this, CameraActivity.class);			//カメラ認証画面を開く
			intent.putExtra("id", "0");
			intent.putExtra("serviceName", panel.serviceName);				//認証パネルサービス名
			intent.putExtra("name", panel.name);							//認証パネルの名称
			intent.putExtra("imageUrl", panel.imageUrl);					//認証パネルの画像URL
			intent.putExtra("image", panel.image);							//認証パネルの画像Bitmap
			intent.putExtra("type", "kana");								//検索タイプ
			intent.putExtra("unlock_flag",unlock_flag);						//解除権限フラグ
			intent.putExtra("reception_flag",reception_flag);				//受付権限フラグ
			intent.putExtra("floor_list_flag", floor_list_flag);			//フロアリスト権限フラグ
			intent.putExtra("screen_saver_flag", screen_saver_flag);		//スクリーンセーバー表示フラグ
			intent.putExtra("qr_flag", qr_flag);	//バーコード権限フラグ
			intent.putExtra("screen_saver_message", panel.screenSaverMessage);			//スクリーンセーバーメッセージ
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, MainActivity.class);			//認証パネルを開く
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);			//既存のアクティビティを前面に出す
			startActivity(intent);											//アクティビティを開始する
		}
		// This activity finishes on either path.
		finish();
	}
	
	/**
	 * count holds seconds since the last touch or click; e.g. with screen_saver_time 60 the 60th
	 * tick stops the timer, resets count and opens the screen saver. Counting starts again only
	 * after the next check from onResume.
	 */
	private void checkCount() {
		int screen_saver_time = getResources().getInteger(R.integer.screen_saver_time);		//定数を取得する
		count++;
		if (count >= screen_saver_time) {
			cancelTimer();
			count = 0;
			if (screen_saver_flag) {
				startScreenSaverActivity();		//スクリーンセーバーを開く
			}
		}
	}
	
	/**
	 * 使用するデバイスを判別する
	 * @return 画面サイズがLARGE未満の場合true
	 */
	private boolean isPhone() {
		int size = getResources().getConfiguration().screenLayout;
		size = size & Configuration.SCREENLAYOUT_SIZE_MASK;
		// SMALL and NORMAL, and an undefined size of 0, count as phone; LARGE and XLARGE use the
		// tablet layout.
		return size < Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	/**
	 * Returns null for a missing key as well as a JSON null, unlike getString, which throws or
	 * returns "null".
	 */
	private String getJSONString(JSONObject json, String key) throws JSONException {
		if (json.isNull(key)) {
			return null;
		}
		return json.getString(key);
	}
	
	/**
	 * With a null id this is the automatic handover and this activity finishes; with an id from a
	 * list click it stays underneath.
	 */
	private void startReceptionActivity(String reception_id) {
		
		cancelTimer();		//アイドルタイマーを停止する
		cancelRegistTimer();
		
		Intent intent = new Intent(this, ReceptionActivity.class);	//アクティビティを決定する
		intent.putExtra("serviceName", panel.serviceName);			//認証パネルサービス名
		intent.putExtra("name", panel.name);						//認証パネルの名称
		intent.putExtra("imageUrl", panel.imageUrl);				//認証パネルの画像URL
		intent.putExtra("image", panel.image);						//認証パネルの画像Bitmap
		intent.putExtra("type", "kana");							//パス認証タイプ
		intent.putExtra("unlock_flag",unlock_flag);					//解除権限フラグ
		intent.putExtra("reception_flag",reception_flag);			//受付権限フラグ
		intent.putExtra("reception_id",reception_id);				//受付ID
		intent.putExtra("floor_list_flag", floor_list_flag);		//フロアリスト権限フラグ
		intent.putExtra("screen_saver_flag", screen_saver_flag);	//スクリーンセーバー表示フラグ
		intent.putExtra("qr_flag", qr_flag);	//バーコード権限フラグ
		intent.putExtra("screen_saver_message", panel.screenSaverMessage);	//スクリーンセーバーメッセージ
		startActivity(intent);
		if (reception_id == null) {
			finish();
		}
		
	}
	
	/**
	 * Only the idle timer stops; registTimer keeps running and this activity is not finished.
	 */
	private void startScreenSaverActivity() {
		
		cancelTimer();		//アイドルタイマーを停止する
		Intent intent = new Intent(this, ScreenSaverActivity.class);				//アクティビティを決定する
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);					//既存のアクティビティを前面に出す
		intent.putExtra("screen_saver_message", panel.screenSaverMessage);			//スクリーンセーバーメッセージ
		startActivity(intent);
	}
	
	/* (非 Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		
		// The row view's tag holds the reception id; "0" is ignored, while a null tag passes the
		// check and opens reception with a null id, which finishes this screen.
		String reception_id = (String)view.getTag();
		if (!"0".equals(reception_id)) {
			startReceptionActivity(reception_id);
		}
	}
	
	
	/**
	 * Created with the activity on the main thread, so runnables that timer threads post run on
	 * the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Starts as a live timer; cancelTimer sets it to null, and the next successful check from
	 * onResume creates a new one.
	 */
	Timer timer = new Timer(true);
	int count = 0;
	
	/**
	 * Static, so cancelling or replacing it from one instance affects every instance of this
	 * activity.
	 */
	public static Timer registTimer = new Timer(true);
	
	/**
	 * Also resets count; a second call does nothing because timer is already null.
	 */
	private void cancelTimer() {		//タイマーを停止する
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
			count = 0;
		}
	}
	
	/**
	 * Nulls the shared timer so the next schedule call must create a new one.
	 */
	private void cancelRegistTimer() {		//タイマーを停止する
		if (registTimer != null) {
			registTimer.cancel();
			registTimer.purge();
			registTimer = null;
		}
	}
	
}
