/*
 * Runs a reception kiosk screen that shows a kana or alphabet index keyboard, checks this terminal
 * against a server, and hands a chosen index letter to a list screen. onCreate copies the incoming
 * extras into the panel fields and the flags, then builds the layout. Every onResume runs
 * CheckTask, whose result either leaves for the main or camera screen or starts the one-second
 * idle timer, schedules the next check, and runs GetTask to refresh the local reception user store
 * when the server's update_time changes. Touches reset the idle counter, and both timers are
 * cancelled before any screen change.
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
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.dorsania.app.mdtablet.base.Connection;
import jp.co.dorsania.app.mdtablet.data.Reception;

import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceptionActivity extends Activity implements View.OnClickListener {

	/**
	 * When this is non-null, showGetDialog returns at once, so no user-list sync runs; the value
	 * is only passed on to the list screen.
	 */
	private String receptionId = null;
	
	/**
	 * Shared by CheckTask and GetTask; each task's onPostExecute dismisses whatever dialog this
	 * field holds when that task finishes.
	 */
	private ProgressDialog progress = null;
	/**
	 * First filled from the intent extras, then overwritten by CheckTask on its background thread;
	 * the main thread reads it afterwards to fill the header views.
	 */
	private ControlPanel panel = null;
	/**
	 * Read from the "taminal_id" preference and sent as "terminal_id" in both requests; it stays
	 * null if that preference has not been saved yet.
	 */
	private String MACAddress = null;
	/**
	 * Last update_time known locally; null means unknown, and a null is what GetTask then sends to
	 * the server.
	 */
	private String updateTime = null;
	/**
	 * Only "kana" selects the kana layouts; any other value selects the alphabet layouts.
	 */
	private String type = "kana";
	boolean unlock_flag=false;
	boolean floor_list_flag=false;
	boolean reception_flag=false;
	boolean screen_saver_flag = false;
	/**
	 * This default of true only holds when the activity starts without extras, because onCreate
	 * reads qr_flag with a default of false.
	 */
	boolean qr_flag = true;
	/**
	 * Holds the raw qr_auth text from the last successful check; only "1" turns qr_flag on.
	 */
	String qr_auth = null;
	
	private Handler handler = new Handler();
	/**
	 * Idle timer ticking once a second while running; it is null when stopped.
	 */
	Timer timer = null;
	/**
	 * Holds the pending re-check or retry; cancelRegistTimer sets it to null and each new schedule
	 * replaces it.
	 */
	Timer registTimer = new Timer(true);
	/**
	 * Idle ticks since the last counted touch; checkCount compares it with the configured
	 * thresholds.
	 */
	int count = 0;
	/**
	 * Extras are read before initDisplay because the layout choice and the unlock and back button
	 * visibility depend on type, unlock_flag and floor_list_flag. With no extras, every flag keeps
	 * its field default.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		panel = new ControlPanel();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			type = extras.getString("type");
			if (type == null) {
				type = "kana";
			}
			
			panel.serviceName = extras.getString("serviceName");
			panel.name = extras.getString("name");
			panel.imageUrl = extras.getString("imageUrl");
			panel.image = (Bitmap) extras.get("image");
			panel.screenSaverMessage = extras.getString("screen_saver_message");

			screen_saver_flag = extras.getBoolean("screen_saver_flag");
			unlock_flag = extras.getBoolean("unlock_flag",false);
			reception_flag = extras.getBoolean("reception_flag",false);
			floor_list_flag = extras.getBoolean("floor_list_flag",false);
			qr_flag = extras.getBoolean("qr_flag",false);
			try{
				receptionId = extras.getString("reception_id");
			}catch (Exception e) {
				receptionId = null;
			}
		} else {
			type = "kana";
		}
		
		//画面スリープ機能OFF
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		initDisplay();
		
		// The terminal id is not needed to draw the layout, so it is read only after the screen is
		// built.
		SharedPreferences sp = getSharedPreferences("mdtablet", Context.MODE_PRIVATE);
		if (sp.getString("taminal_id", null) != null) {
			MACAddress = sp.getString("taminal_id", null);
		}
	}
	
	/**
	 * Each return to the foreground runs a fresh check with liveCheckFlag false, which may restart
	 * the idle timer.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		showCheckDialog(false);
	}
	
	/**
	 * Stops the idle timer so the floor-list move and the screen saver cannot fire while the
	 * screen is hidden; the re-check timer keeps running.
	 */
	@Override
	protected void onPause() {
		cancelTimer();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		cancelTimer();
		cancelRegistTimer();
		super.onDestroy();
	}
	
	private Handler windowCloseHandler = new Handler();

	/**
	 * On focus loss the recents check is delayed by 50 ms, giving the other screen time to reach
	 * the top of the task list.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (!hasFocus) {
			windowCloseHandler.postDelayed(windowCloserRunnable, 50);
		}
	}

	// Closes the recent-apps screen if it has come to the front
	private Runnable windowCloserRunnable = new Runnable() {
		@Override
		public void run() {
			ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
			ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
			if (cn != null && cn.getClassName().equals("com.android.systemui.recent.RecentsActivity")) {
				toggleRecents();
			}
		}
	};

	/**
	 * Sends the toggle action straight to the system UI recents component. The exclude flag keeps
	 * the launched activity out of the recent tasks list.
	 */
	private void toggleRecents() {
		Intent intent = new Intent("com.android.systemui.recent.action.TOGGLE_RECENTS");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.setComponent(new ComponentName("com.android.systemui", "com.android.systemui.recent.RecentsActivity"));
		startActivity(intent);
	}

	/**
	 * The two mode buttons redraw this screen in the other mode. Each letter button passes its
	 * hiragana or capital letter as the index for the list screen, while the unlock and back
	 * buttons leave this screen.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.reception_btn_kana:
				startReceptionActivity("kana");
				break;
			case R.id.reception_btn_alphabet:
				startReceptionActivity("alphabet");
				break;
			case R.id.reception_btn_kana_a:
				startReceptionListActivity("あ");
				break;
			case R.id.reception_btn_kana_i:
				startReceptionListActivity("い");
				break;
			case R.id.reception_btn_kana_u:
				startReceptionListActivity("う");
				break;
			case R.id.reception_btn_kana_e:
				startReceptionListActivity("え");
				break;
			case R.id.reception_btn_kana_o:
				startReceptionListActivity("お");
				break;
			case R.id.reception_btn_kana_ka:
				startReceptionListActivity("か");
				break;
			case R.id.reception_btn_kana_ki:
				startReceptionListActivity("き");
				break;
			case R.id.reception_btn_kana_ku:
				startReceptionListActivity("く");
				break;
			case R.id.reception_btn_kana_ke:
				startReceptionListActivity("け");
				break;
			case R.id.reception_btn_kana_ko:
				startReceptionListActivity("こ");
				break;
			case R.id.reception_btn_kana_sa:
				startReceptionListActivity("さ");
				break;
			case R.id.reception_btn_kana_shi:
				startReceptionListActivity("し");
				break;
			case R.id.reception_btn_kana_su:
				startReceptionListActivity("す");
				break;
			case R.id.reception_btn_kana_se:
				startReceptionListActivity("せ");
				break;
			case R.id.reception_btn_kana_so:
				startReceptionListActivity("そ");
				break;
			case R.id.reception_btn_kana_ta:
				startReceptionListActivity("た");
				break;
			case R.id.reception_btn_kana_chi:
				startReceptionListActivity("ち");
				break;
			case R.id.reception_btn_kana_tsu:
				startReceptionListActivity("つ");
				break;
			case R.id.reception_btn_kana_te:
				startReceptionListActivity("て");
				break;
			case R.id.reception_btn_kana_to:
				startReceptionListActivity("と");
				break;
			case R.id.reception_btn_kana_na:
				startReceptionListActivity("な");
				break;
			case R.id.reception_btn_kana_ni:
				startReceptionListActivity("に");
				break;
			case R.id.reception_btn_kana_nu:
				startReceptionListActivity("ぬ");
				break;
			case R.id.reception_btn_kana_ne:
				startReceptionListActivity("ね");
				break;
			case R.id.reception_btn_kana_no:
				startReceptionListActivity("の");
				break;
			case R.id.reception_btn_kana_ha:
				startReceptionListActivity("は");
				break;
			case R.id.reception_btn_kana_hi:
				startReceptionListActivity("ひ");
				break;
			case R.id.reception_btn_kana_hu:
				startReceptionListActivity("ふ");
				break;
			case R.id.reception_btn_kana_he:
				startReceptionListActivity("へ");
				break;
			case R.id.reception_btn_kana_ho:
				startReceptionListActivity("ほ");
				break;
			case R.id.reception_btn_kana_ma:
				startReceptionListActivity("ま");
				break;
			case R.id.reception_btn_kana_mi:
				startReceptionListActivity("み");
				break;
			case R.id.reception_btn_kana_mu:
				startReceptionListActivity("む");
				break;
			case R.id.reception_btn_kana_me:
				startReceptionListActivity("め");
				break;
			case R.id.reception_btn_kana_mo:
				startReceptionListActivity("も");
				break;
			case R.id.reception_btn_kana_ya:
				startReceptionListActivity("や");
				break;
			case R.id.reception_btn_kana_yu:
				startReceptionListActivity("ゆ");
				break;
			case R.id.reception_btn_kana_yo:
				startReceptionListActivity("よ");
				break;
			case R.id.reception_btn_kana_ra:
				startReceptionListActivity("ら");
				break;
			case R.id.reception_btn_kana_ri:
				startReceptionListActivity("り");
				break;
			case R.id.reception_btn_kana_ru:
				startReceptionListActivity("る");
				break;
			case R.id.reception_btn_kana_re:
				startReceptionListActivity("れ");
				break;
			case R.id.reception_btn_kana_ro:
				startReceptionListActivity("ろ");
				break;
			case R.id.reception_btn_kana_wa:
				startReceptionListActivity("わ");
				break;
			case R.id.reception_btn_kana_wo:
				startReceptionListActivity("を");
				break;
			case R.id.reception_btn_kana_n:
				startReceptionListActivity("ん");
				break;
			case R.id.reception_btn_alphabet_a:
				startReceptionListActivity("A");
				break;
			case R.id.reception_btn_alphabet_b:
				startReceptionListActivity("B");
				break;
			case R.id.reception_btn_alphabet_c:
				startReceptionListActivity("C");
				break;
			case R.id.reception_btn_alphabet_d:
				startReceptionListActivity("D");
				break;
			case R.id.reception_btn_alphabet_e:
				startReceptionListActivity("E");
				break;
			case R.id.reception_btn_alphabet_f:
				startReceptionListActivity("F");
				break;
			case R.id.reception_btn_alphabet_g:
				startReceptionListActivity("G");
				break;
			case R.id.reception_btn_alphabet_h:
				startReceptionListActivity("H");
				break;
			case R.id.reception_btn_alphabet_i:
				startReceptionListActivity("I");
				break;
			case R.id.reception_btn_alphabet_j:
				startReceptionListActivity("J");
				break;
			case R.id.reception_btn_alphabet_k:
				startReceptionListActivity("K");
				break;
			case R.id.reception_btn_alphabet_l:
				startReceptionListActivity("L");
				break;
			case R.id.reception_btn_alphabet_m:
				startReceptionListActivity("M");
				break;
			case R.id.reception_btn_alphabet_n:
				startReceptionListActivity("N");
				break;
			case R.id.reception_btn_alphabet_o:
				startReceptionListActivity("O");
				break;
			case R.id.reception_btn_alphabet_p:
				startReceptionListActivity("P");
				break;
			case R.id.reception_btn_alphabet_q:
				startReceptionListActivity("Q");
				break;
			case R.id.reception_btn_alphabet_r:
				startReceptionListActivity("R");
				break;
			case R.id.reception_btn_alphabet_s:
				startReceptionListActivity("S");
				break;
			case R.id.reception_btn_alphabet_t:
				startReceptionListActivity("T");
				break;
			case R.id.reception_btn_alphabet_u:
				startReceptionListActivity("U");
				break;
			case R.id.reception_btn_alphabet_v:
				startReceptionListActivity("V");
				break;
			case R.id.reception_btn_alphabet_w:
				startReceptionListActivity("W");
				break;
			case R.id.reception_btn_alphabet_x:
				startReceptionListActivity("X");
				break;
			case R.id.reception_btn_alphabet_y:
				startReceptionListActivity("Y");
				break;
			case R.id.reception_btn_alphabet_z:
				startReceptionListActivity("Z");
				break;	
			// Only wired when it is visible, which initDisplay ties to unlock_flag.
			case R.id.actionbar_btn_unlock:	
				changeActivityToMain();
				break;
			// Only wired when floor_list_flag is true.
			case R.id.reception_btn_back:
				startFloorListActivity();
				break;
		}
	}
	
	/**
	 * Activity.onTouchEvent only receives touches that no view handled, so taps taken by the
	 * buttons do not pass through here. Returning true consumes the event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		count = 0;
		return true;
	}

	/**
	 * Picks one of four layouts from isPhone and type, then binds the header and the buttons. It
	 * also runs again from startReceptionActivity, so switching modes re-inflates and rebinds
	 * everything. The button for the current mode gets its pressed background and no listener, so
	 * tapping it does nothing. The other mode's button gets the listener.
	 */
	private void initDisplay() {
		if (isPhone()) {
			// Only the phone branch guards setContentView; on failure the activity finishes and
			// the return skips all the binding below.
			try{
				if (type.equals("kana")) {
					setContentView(R.layout.activity_reception_kana_phone);
				} else {
					setContentView(R.layout.activity_reception_alphabet_phone);
				}
			}catch (Exception e){
				e.printStackTrace();
				finish();
				return;
			}
		} else {
			if (type.equals("kana")) {
				setContentView(R.layout.activity_reception_kana);
			} else {
				setContentView(R.layout.activity_reception_alphabet);
			}
		}
		((TextView) findViewById(R.id.control_panel_service_name)).setText(panel.serviceName);
		((TextView) findViewById(R.id.control_panel_name)).setText(panel.name);
		// The image view is checked for null, while the two text views above are not.
		ImageView imageView = (ImageView) findViewById(R.id.control_panel_image);
		if (panel.image != null && imageView != null) {
			imageView.setImageBitmap(panel.image);
		}
		
		if (type.equals("kana")) {
			if (isPhone()) {
				findViewById(R.id.reception_btn_kana).setBackgroundResource(R.drawable.reception_btn_kana_phone_pressed);
			} else {
				findViewById(R.id.reception_btn_kana).setBackgroundResource(R.drawable.reception_btn_kana_pressed);
			}
			findViewById(R.id.reception_btn_alphabet).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_a).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_i).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_u).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_e).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_o).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_ka).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_ki).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_ku).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_ke).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_ko).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_sa).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_shi).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_su).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_se).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_so).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_ta).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_chi).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_tsu).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_te).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_to).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_na).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_ni).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_nu).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_ne).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_no).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_ha).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_hi).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_hu).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_he).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_ho).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_ma).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_mi).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_mu).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_me).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_mo).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_ya).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_yu).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_yo).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_ra).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_ri).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_ru).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_re).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_ro).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_wa).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_wo).setOnClickListener(this);
			findViewById(R.id.reception_btn_kana_n).setOnClickListener(this);
		} else {
			findViewById(R.id.reception_btn_kana).setOnClickListener(this);
			if (isPhone()) {
				findViewById(R.id.reception_btn_alphabet).setBackgroundResource(R.drawable.reception_btn_alphabet_phone_pressed);
			} else {
				findViewById(R.id.reception_btn_alphabet).setBackgroundResource(R.drawable.reception_btn_alphabet_pressed);
			}
			findViewById(R.id.reception_btn_alphabet_a).setOnClickListener(this);
			findViewById(R.id.reception_btn_alphabet_b).setOnClickListener(this);
			findViewById(R.id.reception_btn_alphabet_c).setOnClickListener(this);
			findViewById(R.id.reception_btn_alphabet_d).setOnClickListener(this);
			findViewById(R.id.reception_btn_alphabet_e).setOnClickListener(this);
			findViewById(R.id.reception_btn_alphabet_f).setOnClickListener(this);
			findViewById(R.id.reception_btn_alphabet_g).setOnClickListener(this);
			findViewById(R.id.reception_btn_alphabet_h).setOnClickListener(this);
			findViewById(R.id.reception_btn_alphabet_i).setOnClickListener(this);
			findViewById(R.id.reception_btn_alphabet_j).setOnClickListener(this);
			findViewById(R.id.reception_btn_alphabet_k).setOnClickListener(this);
			findViewById(R.id.reception_btn_alphabet_l).setOnClickListener(this);
			findViewById(R.id.reception_btn_alphabet_m).setOnClickListener(this);
			findViewById(R.id.reception_btn_alphabet_n).setOnClickListener(this);
			findViewById(R.id.reception_btn_alphabet_o).setOnClickListener(this);
			findViewById(R.id.reception_btn_alphabet_p).setOnClickListener(this);
			findViewById(R.id.reception_btn_alphabet_q).setOnClickListener(this);
			findViewById(R.id.reception_btn_alphabet_r).setOnClickListener(this);
			findViewById(R.id.reception_btn_alphabet_s).setOnClickListener(this);
			findViewById(R.id.reception_btn_alphabet_t).setOnClickListener(this);
			findViewById(R.id.reception_btn_alphabet_u).setOnClickListener(this);
			findViewById(R.id.reception_btn_alphabet_v).setOnClickListener(this);
			findViewById(R.id.reception_btn_alphabet_w).setOnClickListener(this);
			findViewById(R.id.reception_btn_alphabet_x).setOnClickListener(this);
			findViewById(R.id.reception_btn_alphabet_y).setOnClickListener(this);
			findViewById(R.id.reception_btn_alphabet_z).setOnClickListener(this);
		}
		
		
		findViewById(R.id.actionbar_btn_unlock).setOnClickListener(this);
		// The reception button in the action bar is always hidden on this screen.
		findViewById(R.id.actionbar_btn_reception).setVisibility(View.INVISIBLE);
		// initDisplay sets only the three unlock views; CheckTask.onPostExecute also toggles the
		// dummy action bar button.
		if(unlock_flag){
			findViewById(R.id.actionbar_btn_unlock).setVisibility(View.VISIBLE);
			findViewById(R.id.actionbar_btn_unlock_text).setVisibility(View.VISIBLE);
			findViewById(R.id.actionbar_btn_unlock_text_b).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.actionbar_btn_unlock).setVisibility(View.INVISIBLE);
			findViewById(R.id.actionbar_btn_unlock_text).setVisibility(View.INVISIBLE);
			findViewById(R.id.actionbar_btn_unlock_text_b).setVisibility(View.INVISIBLE);
		}
		if(floor_list_flag){
			findViewById(R.id.reception_btn_back).setVisibility(View.VISIBLE);
			findViewById(R.id.reception_btn_back).setOnClickListener(this);
		}else{
			// GONE, unlike INVISIBLE, removes the back button from the layout so it takes no
			// space.
			findViewById(R.id.reception_btn_back).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Reloads the terminal id if it was not saved at creation time, shows a spinner the user
	 * cannot cancel, and starts CheckTask. liveCheckFlag is true only for the periodic re-check,
	 * which tells onPostExecute not to restart the idle timer.
	 */
	private void showCheckDialog(boolean liveCheckFlag) {
		if (MACAddress == null) {
			SharedPreferences sp = getSharedPreferences("mdtablet", Context.MODE_PRIVATE);
			if (sp.getString("taminal_id", null) != null) {
				MACAddress = sp.getString("taminal_id", null);
			}
		}
		progress = new ProgressDialog(this);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setCancelable(false);
		progress.setTitle(R.string.pattern_password_access_dialog_title);
		progress.setMessage(getString(R.string.pattern_password_access_dialog_msg));
		progress.show();
		CheckTask task = new CheckTask();
		task.MACAddress = MACAddress;
		task.liveCheckFlag = liveCheckFlag;
		task.execute();
	}
	
	/**
	 * Syncs the user list unless a reception id was supplied. Without a known update_time, it
	 * reads one from the first row of the local Reception store and turns an empty value into
	 * null, so the server gets null.
	 */
	private void showGetDialog() {
		if (receptionId != null) {
			return;
		}
		if (MACAddress == null) {
			SharedPreferences sp = getSharedPreferences("mdtablet", Context.MODE_PRIVATE);
			if (sp.getString("taminal_id", null) != null) {
				MACAddress = sp.getString("taminal_id", null);
			}
		}
		if (updateTime == null || updateTime.equals("")) {
			Reception reception = new Reception();
			Cursor cursor = reception.getCursor(this);
			cursor.moveToFirst();
			updateTime = cursor.getString(cursor.getColumnIndex("update_time"));
			if (updateTime == null || updateTime.equals("")) {
				updateTime = null;
			}
			reception.close();
		}
		progress = new ProgressDialog(this);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setCancelable(false);
		progress.setTitle(R.string.pattern_password_access_dialog_title);
		progress.setMessage(getString(R.string.pattern_password_access_dialog_msg));
		GetTask task = new GetTask();
		task.MACAddress = MACAddress;
		task.updateTime = updateTime;
		task.execute();
	}
	
	/**
	 * The OK button only closes the dialog; the screen and the timers stay as they were.
	 */
	private void showErrorDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.pattern_password_err_dialog_title);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.pattern_password_err_dialog_btn_ok, new DialogInterface.OnClickListener() {	
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}
	
	/**
	 * Both timers are cancelled first so neither fires after the screen is left. With qr_flag the
	 * camera screen gets id "0" and the full panel and flag state; otherwise an existing
	 * MainActivity is brought to the front. Either way this screen finishes.
	 */
	private void changeActivityToMain() {
		cancelTimer();
		cancelRegistTimer();
		if(qr_flag){
			Intent intent = new Intent(ReceptionActivity.this, CameraActivity.class);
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
			Intent intent = new Intent(ReceptionActivity.this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
		
		finish();
	}
	
	/**
	 * Passes the same state on but always sets type to "kana", whatever mode is showing here.
	 */
	private void startFloorListActivity() {
		cancelTimer();
		cancelRegistTimer();
		Intent intent = new Intent(ReceptionActivity.this, FloorListActivity.class);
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
		finish();
	}
	
	/**
	 * Starts no activity: it switches the keyboard mode in place by storing the type and
	 * rebuilding the layout.
	 */
	private void startReceptionActivity(String type) {
		this.type = type;
		initDisplay();
	}
	
	/**
	 * showGetDialog only starts GetTask. The list screen is launched and this activity finishes
	 * without waiting for that sync. The current type goes along so the list screen can read the
	 * index letter in the right alphabet.
	 */
	private void startReceptionListActivity(String kanaIndex) {
		showGetDialog();
		
		Intent intent = new Intent(ReceptionActivity.this, ReceptionListActivity.class);
		intent.putExtra("kanaIndex", kanaIndex);
		intent.putExtra("type", type);
		intent.putExtra("serviceName", panel.serviceName);
		intent.putExtra("name", panel.name);
		intent.putExtra("imageUrl", panel.imageUrl);
		intent.putExtra("image", panel.image);

		intent.putExtra("unlock_flag", unlock_flag);
		intent.putExtra("reception_flag", reception_flag);
		intent.putExtra("floor_list_flag", floor_list_flag);
		intent.putExtra("reception_id", receptionId);
		intent.putExtra("screen_saver_flag", screen_saver_flag);
		intent.putExtra("qr_flag", qr_flag);
		intent.putExtra("screen_saver_message", panel.screenSaverMessage);
		startActivity(intent);
		
		finish();
	}
	
	/**
	 * Cancels only the idle timer and does not finish, so this screen stays underneath. On return,
	 * onResume runs a new check that can restart the timer. REORDER_TO_FRONT reuses an existing
	 * screen-saver instance when one is present.
	 */
	private void startScreenSaverActivity() {
		cancelTimer();
		Intent intent = new Intent(ReceptionActivity.this, ScreenSaverActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("screen_saver_message", panel.screenSaverMessage);
		startActivity(intent);
	}
	
	/**
	 * Registers or verifies this terminal. It returns null on success and an error text otherwise;
	 * retryFlag is set only when an exception is thrown, and it makes onPostExecute schedule a
	 * retry instead of showing the error.
	 */
	private class CheckTask extends AsyncTask<Void, Void, String> {
		public String MACAddress = null;
		public boolean liveCheckFlag = false;
		private boolean retryFlag = false;
		
		@Override
		protected String doInBackground(Void... arg0) {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("terminal_id", MACAddress);
				jsonObject.put("save_access_time", 1);
				
				// The body is the literal prefix "json=" followed by the JSON text, not a JSON
				// document on its own.
				StringEntity se = new StringEntity("json=" + jsonObject.toString());
				String url = getString(R.string.url_api_terminal_regists);
				Connection con = new Connection(ReceptionActivity.this);
				con.post(url, se);
	
				if (con.getStatusCode() == HttpStatus.SC_OK) {
					String response = con.getString();
					JSONObject jsonObjectResponse = new JSONObject(response);
					String status = jsonObjectResponse.getString("status");
					// Success needs both status "0" and a non-empty control_panel_id. A missing
					// required key makes getString throw, which lands in the catch and triggers a
					// retry.
					if (status.equals("0") && !jsonObjectResponse.getString("control_panel_id").equals("")) {
						// These fields are written on the background thread and read on the main
						// thread in onPostExecute.
						panel.serviceName = jsonObjectResponse.getString("control_panel_service_name");
						panel.name = jsonObjectResponse.getString("control_panel_name");
						panel.imageUrl = jsonObjectResponse.getString("control_panel_image_url");
						panel.MACAddress = jsonObjectResponse.getString("mac_address");
						panel.receptionSetId = jsonObjectResponse.getString("reception_set_id");
						// floor_list_id and qr_auth are optional. A missing key reads as "", so each
						// is read on its own and neither keeps an earlier value.
						panel.floorListId = jsonObjectResponse.optString("floor_list_id");
						qr_auth = jsonObjectResponse.optString("qr_auth");
						panel.screenSaverFlag = jsonObjectResponse.getString("screen_saver_flag");
						panel.screenSaverMessage = jsonObjectResponse.getString("screen_saver_text");
						
						// A failed image download leaves panel.image as it was, so the image from
						// the extras or an earlier check stays on screen.
						con.load(panel.imageUrl);
						if (con.getStatusCode() == HttpStatus.SC_OK) {
							try {
								panel.image = con.getBitmap();
							} catch (IOException e) {
							}
						}
						// Android's getString returns a JSON null as the text "null", so "null",
						// "" and null all count as absent. For example, mac_address "null" sets
						// unlock_flag to false.
						if(panel.MACAddress != null && 
								!panel.MACAddress.equals("") && !panel.MACAddress.equals("null")){
							unlock_flag=true;
						}else{
							unlock_flag=false;
						}
						
						if (panel.receptionSetId != null && 
								!panel.receptionSetId.equals("") && !panel.receptionSetId.equals("null")) {
							reception_flag = true;
						} else {
							reception_flag = false;
						}
						
						if(panel.floorListId != null && !panel.floorListId.equals("") 
								&& !panel.floorListId.equals("null")){
							floor_list_flag = true;
						}else{
							floor_list_flag = false;
						}
						
						// Only the exact text "1" enables the screen saver; "0", "" or "null"
						// disable it.
						if("1".equals(panel.screenSaverFlag)){
							screen_saver_flag = true;
						}else{
							screen_saver_flag = false;
						}
						
						if("1".equals(qr_auth)){
							qr_flag = true;
						}else{
							qr_flag = false;
						}
						
						return null;
					} else {
						// An empty message becomes the not-registered text. A missing message key
						// throws instead and so goes to the retry path.
						String errMsg = jsonObjectResponse.getString("message");
						if (errMsg == null) {
							errMsg = getString(R.string.pattern_password_err_dialog_msg_default);
						}
						if (errMsg.equals("")) {
							errMsg = getString(R.string.pattern_password_err_dialog_msg_not_regist);
						}
						return errMsg;
					}
				} else {
					// A non-200 reply returns the default error with retryFlag still false, so the
					// error dialog is shown and no retry is scheduled.
					return getString(R.string.pattern_password_err_dialog_msg_default);
				}
			} catch (Exception e) {
				retryFlag = true;
				e.printStackTrace();
				return getString(R.string.pattern_password_err_dialog_msg_default);
			}
		}
		
		/**
		 * Runs on the main thread. On success it refreshes the header, then either leaves for the
		 * main screen or starts the timers and the user-list sync. On failure it either schedules
		 * a retry or shows the error dialog.
		 */
		@Override
		protected void onPostExecute(String errMsg) {
			progress.dismiss();
			if (errMsg == null) {
				TextView textView = (TextView) findViewById(R.id.control_panel_service_name);
				// If the current layout lacks the header view, everything after it is skipped,
				// including the timers and the sync.
				if (textView == null) {
					return;
				}
				textView.setText(panel.serviceName);
				textView = (TextView) findViewById(R.id.control_panel_name);
				textView.setText(panel.name);
				ImageView imageView = (ImageView) findViewById(R.id.control_panel_image);
				if (panel.image != null && imageView != null) {
					imageView.setImageBitmap(panel.image);
				}
				// A terminal with neither a reception set nor a floor list has nothing to show
				// here, so it leaves at once.
				if (!reception_flag && !floor_list_flag) {
					changeActivityToMain();
				} else {
					// The TimerTask runs on the timer's own thread, so each tick is posted through
					// handler so that checkCount touches views on the main thread. The first tick
					// comes after 1000 ms, then one every 1000 ms.
					if ((screen_saver_flag || floor_list_flag) && !liveCheckFlag) {
						cancelTimer();
						timer = new Timer(true);
						timer.scheduleAtFixedRate(new TimerTask() {
							@Override
							public void run() {
								handler.post( new Runnable() {
									public void run() {
										checkCount();
									}
								});
							}
						}, 1000, 1000);
					}
					if (unlock_flag) {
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
					// フロア一覧から戻る場合は再登録チェックを行わない
					if (!floor_list_flag) {
						// The resource gives seconds, multiplied into milliseconds; a value of 60
						// waits 60000 ms. A successful re-check reaches this point again, so the
						// checks repeat for as long as floor_list_flag stays false.
						int registCheckTime = getResources().getInteger(R.integer.regist_check_time);
						cancelRegistTimer();
						registTimer = new Timer(true);
						registTimer.schedule(new TimerTask() {
							public void run() {
								handler.post(new Runnable() {
									public void run() {
										showCheckDialog(true);
									}
								});
							}
						}, registCheckTime * 1000);
					}
					// The user list is synced after every successful check, including the periodic
					// ones.
					showGetDialog();
				}
			} else {
				// Only exceptions lead here; the retry keeps the same liveCheckFlag, so a failed
				// periodic re-check does not start the idle timer when it succeeds.
				if (retryFlag) {
					int registCheckRetryTime = getResources().getInteger(R.integer.regist_check_retry_time);
					cancelRegistTimer();
					registTimer = new Timer(true);
					registTimer.schedule(new TimerTask() {
						public void run() {
							handler.post(new Runnable() {
								public void run() {
									showCheckDialog(liveCheckFlag);
								}
							});
						}
					}, registCheckRetryTime * 1000);
				} else {
					showErrorDialog(errMsg);
				}
			}
		}
	}
	
	/**
	 * Downloads the reception user list for this terminal. A reply of exactly "\"{}\"", including
	 * the quotes, means nothing to apply. Otherwise a non-"0" status is an error, and a new
	 * update_time replaces the whole local list.
	 */
	private class GetTask extends AsyncTask<Void, Void, String> {
		public String MACAddress = null;
		public String updateTime = null;
		
		@Override
		protected String doInBackground(Void... arg0) {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("terminal_id", MACAddress);
				jsonObject.put("update_time", updateTime);
				
				StringEntity se = new StringEntity("json=" + jsonObject.toString());
				String url = getString(R.string.url_api_terminal_reception);
				Connection con = new Connection(ReceptionActivity.this);
				con.post(url, se);
	
				if (con.getStatusCode() == HttpStatus.SC_OK) {
					String response = con.getString();
					if (!response.equals("\"{}\"")) {
						JSONObject jsonObjectResponse = new JSONObject(response);
						String status = jsonObjectResponse.getString("status");
						if (!status.equals("0")) {
							String errMsg = jsonObjectResponse.getString("message");
							if (errMsg == null) {
								errMsg = getString(R.string.pattern_password_err_dialog_msg_default);
							}
							if (errMsg.equals("")) {
								errMsg = getString(R.string.pattern_password_err_dialog_msg_not_regist);
							}
							return errMsg;
						}
						
						String newUpdateTime = jsonObjectResponse.getString("update_time");
						// An unchanged update_time leaves the local store untouched, so only the
						// small status reply is used.
						if (!newUpdateTime.equals(updateTime)) {
							Reception reception = new Reception();
							// The store is cleared before any insert. If parsing fails partway, it
							// keeps the users inserted so far and the default error is returned.
							reception.clear(ReceptionActivity.this);
							updateTime = jsonObjectResponse.getString("update_time");
							reception.updateUpdateTime(ReceptionActivity.this, updateTime);
							JSONArray  jsonArrayReceptionUserList = jsonObjectResponse.getJSONArray("reception_user_list");
							JSONObject jsonObjectReceptionUser = null;
							for (int i = 0 ; i < jsonArrayReceptionUserList.length() ; i++) {
								jsonObjectReceptionUser = jsonArrayReceptionUserList.getJSONObject(i);
								// Any of these fields may be null when the server sends a JSON
								// null or leaves the key out.
								String name = getJSONString(jsonObjectReceptionUser, "name");
								String kana = getJSONString(jsonObjectReceptionUser, "kana");
								String kanaIndex = getJSONString(jsonObjectReceptionUser, "kana_index");
								String extension = getJSONString(jsonObjectReceptionUser, "extension");
								reception.newUser(ReceptionActivity.this, name, kana, kanaIndex, extension);
							}
						}
					}
					return null;
				} else {
					return getString(R.string.pattern_password_err_dialog_msg_default);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return getString(R.string.pattern_password_err_dialog_msg_default);
			}
		}
		
		/**
		 * On success it copies the task's updateTime back to the activity, so the next sync sends
		 * it; errors from this task are never shown.
		 */
		@Override
		protected void onPostExecute(String errMsg) {
			progress.dismiss();
			if (errMsg == null) {
				ReceptionActivity.this.updateTime = updateTime;
			}
		}
	}
	
	/**
	 * isNull is true both for a JSON null and for a missing key, so either one yields null instead
	 * of the text "null" or an exception.
	 */
	private String getJSONString(JSONObject jsonObject, String name) throws JSONException {
		if (jsonObject.isNull(name)) {
			return null;
		} else {
			return jsonObject.getString(name);
		}
	}
	
	/**
	 * screenSaverFlag is kept as the server's text and turned into the boolean screen_saver_flag
	 * by CheckTask.
	 */
	private static class ControlPanel {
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
	 * Called once per idle tick, so both thresholds count seconds. The floor-list move is tested
	 * first, and it resets count, so the screen-saver test cannot also fire on that tick. Reaching
	 * screen_saver_time stops the timer even when screen_saver_flag is false, and counting then
	 * ends. For example, with move_wait_time 30 and screen_saver_time 60, a floor-list terminal
	 * leaves after 30 ticks.
	 */
	private void checkCount() {
		int moveWaitTime = getResources().getInteger(R.integer.move_wait_time);
		int screenSaverTime = getResources().getInteger(R.integer.screen_saver_time);
		count ++;
		if ((floor_list_flag) && count >= moveWaitTime) {
			cancelTimer();
			cancelRegistTimer();
			count = 0;
			startFloorListActivity();
		}
		if (count >= screenSaverTime) {
			cancelTimer();
			count = 0;
			//スクリーンセーバー表示可否の判断
			if (screen_saver_flag) {
				startScreenSaverActivity();
			}
		}
	}
	
	/**
	 * Screen sizes below LARGE, including an undefined size, get the phone layouts.
	 */
	private boolean isPhone() {
		int screenSize = this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return (screenSize < Configuration.SCREENLAYOUT_SIZE_LARGE);
	}
	
	/**
	 * count is reset only when a timer existed; with no timer running, count keeps its value.
	 */
	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
			count = 0;
		}
	}
	
	/**
	 * Drops any pending re-check or retry.
	 */
	private void cancelRegistTimer() {
		if (registTimer != null) {
			registTimer.cancel();
			registTimer.purge();
			registTimer = null;
		}
	}
	
}
