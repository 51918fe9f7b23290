/*
 * Runs a kiosk entry screen that registers its terminal ID with a server and then lets the user
 * enter a 3x3 touch pattern or move on to other screens. On each resume, the pattern grid is
 * disabled and a CheckTask posts the ID in the background. The task fills a ControlPanel and sets
 * the unlock, reception, floor list, screen saver and QR flags. onPostExecute shows the panel's
 * name and image, enables the grid, and may start a one-second idle timer that drives checkCount
 * and a one-shot timer that repeats the check. Touch moves over the nine cells append digits to
 * patternArray, which Next sends with the panel data to PasswordActivity. When no ID is stored, a
 * dialog asks for one and saves it in SharedPreferences before checking.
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
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.dorsania.app.mdtablet.base.Connection;

import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener{

    /**
     * メンバー変数
     */
    private ProgressDialog progress = null;

    /**
     * Digits "1" to "9" in the order the finger reached them; onTouchEvent checks contains before
     * adding, so each digit appears at most once until initPattern swaps in a new empty list.
     */
    private ArrayList<String> patternArray = null;
    /**
     * Written by CheckTask.doInBackground off the UI thread, then read on the UI thread by
     * onPostExecute and by every start method that copies its fields into intent extras.
     */
    private ControlPanel panel = null;
    /**
     * Terminal ID sent to the server, read from the "taminal_id" preference; while it is null,
     * showCheckDialog goes to setTerminalId instead of contacting the server.
     */
    private String MACAddress = null;

    Button btnNext = null;
    Button btnClear = null;
    Button btnQr = null;

    /**
     * These flags are set from the server reply by CheckTask and passed as extras to each launched
     * screen; unlock_flag also decides whether onTouchEvent records the pattern at all.
     */
    boolean unlock_flag = false;
    boolean floor_list_flag = false;
    boolean reception_flag = false;
    boolean screen_saver_flag = false;
    /**
     * Starts true and keeps its last value until a successful check re-reads qr_auth; a failed
     * check does not change it.
     */
    boolean qr_flag = true;
    /**
     * Raw qr_auth text from the last successful reply; only the exact value "1" turns qr_flag on.
     */
    String qr_auth = null;
    private Handler handler = new Handler();
    /**
     * One-second idle timer that drives checkCount; null while stopped, and cancelTimer is the
     * only place it is stopped.
     */
    Timer timer = null;
    /**
     * One-shot timer that re-runs the server check; each new schedule first cancels the old one,
     * so at most one pending re-check is kept.
     */
    Timer registTimer = new Timer(true);
	/**
	 * Seconds without a touch or click, counted by checkCount; onTouchEvent, onClick, cancelTimer
	 * and each checkCount action reset it to 0.
	 */
	int count = 0;
    /**
     * The error dialog currently shown, if any; kept so that a newer error replaces it and so that
     * checkCount can close it after dialog_wait_time.
     */
    private AlertDialog alertDialog = null;
    /**
     * Mirrors the last argument to initPattern; while false, touches on the grid are ignored even
     * when unlock_flag is true.
     */
    private boolean enable = true;
    /**
     * Read only in setTerminalId; while true, the terminal ID dialog is shown even when a usable
     * Wi-Fi MAC was found.
     */
    private boolean displayDialogFirstTime = true;
    /**
     * Taps on the panel image; reaching 10 opens the terminal ID dialog, and the count is reset
     * only there.
     */
    private int imageTapCount = 0;

    /**
     * Used to run windowCloserRunnable shortly after this window loses focus.
     */
    private Handler windowCloseHandler = new Handler();
    // 最近のアプリ一覧が前面に出ていれば閉じる
    private Runnable windowCloserRunnable = new Runnable() {
        @Override
        public void run() {
            // Closes the recent apps list only when it is the top activity, so other focus losses
            // are left alone.
            boolean closeDialogs = false;
            ActivityManager am = (ActivityManager) getApplicationContext().
                    getSystemService(Activity.ACTIVITY_SERVICE);
            // getRunningTasks(1) returns the topmost task first, so get(0) gives the activity now
            // in front.
            ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
            if (cn != null) {
                if (cn.getClassName().equals("com.android.systemui.recent.RecentsActivity")) {
                    closeDialogs = true;
                }
            }
            if (closeDialogs) {
                // Recents is showing at this point, so sending the toggle intent hides it again.
                toggleRecents();
            }
        }
    };

	/**
     * 生成時の処理
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Screens below the LARGE size class get the phone layout; both layouts must provide the
        // same view IDs used below.
        if (isPhone()) {
            setContentView(R.layout.activity_pattern_phone);
        } else {
            setContentView(R.layout.activity_pattern);
        }
        // Keeps the display on while this screen is in front, so the kiosk never dims during idle
        // periods.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        btnNext = (Button) findViewById(R.id.pattern_password_btn_next);
        btnNext.setOnClickListener(this);
        // Next and Clear start disabled; onTouchEvent enables them once enough cells have been
        // touched.
        btnNext.setEnabled(false);
        btnClear = (Button) findViewById(R.id.pattern_password_btn_clear);
        btnClear.setOnClickListener(this);
        btnClear.setEnabled(false);
        btnQr = (Button) findViewById(R.id.qr_btn_unlock);
        btnQr.setOnClickListener(this);

        // The reception button is wired now but stays hidden until a check reports unlock together
        // with reception or floor list.
        findViewById(R.id.actionbar_btn_reception).setOnClickListener(this);
        findViewById(R.id.actionbar_btn_reception).setVisibility(View.INVISIBLE);
        findViewById(R.id.actionbar_btn_unlock).setVisibility(View.INVISIBLE);
        findViewById(R.id.actionbar_btn_unlock_text).setVisibility(View.INVISIBLE);
        findViewById(R.id.actionbar_btn_unlock_text_b).setVisibility(View.INVISIBLE);

        findViewById(R.id.control_panel_image).setOnClickListener(this);
        findViewById(R.id.pattern_password_btn_qr).setOnClickListener(this);

        patternArray = new ArrayList<String>();
        panel = new ControlPanel();

        // The preference file "mdtablet" and the key "taminal_id" must match setTerminalId and the
        // input dialog exactly, or a saved ID would not be found.
        SharedPreferences pref = getSharedPreferences("mdtablet", MODE_PRIVATE);
        if (pref.getString("taminal_id", null) != null) {
            MACAddress = pref.getString("taminal_id", null);
        }
    }

    /**
     * レジューム時の処理
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The grid stays disabled until the server check succeeds; because this runs on every
        // resume, coming back from another screen refreshes panel data and flags and restarts the
        // idle timer.
        initPattern(false);
        showCheckDialog(false);
    }

    /**
     * ポーズ時の処理
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
    	// Stops the idle timer so checkCount cannot launch screens while this activity is in the
    	// background; the re-check timer is cancelled only in onDestroy and before launching
    	// screens.
    	cancelTimer();
        super.onPause();
    }

    /**
     * 破棄時の処理
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
    	cancelTimer();
        cancelRegistTimer();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (!hasFocus) {
            // The 50 ms delay gives the recents screen time to become the top task before
            // windowCloserRunnable checks for it.
            windowCloseHandler.postDelayed(windowCloserRunnable, 50);
        }
    }

    /**
     * 最近のアプリ一覧の表示を切り替える
     */
    private void toggleRecents() {
        // An explicit component of the system UI recents activity; the flags start it in its own
        // task and keep it out of the recents list.
        Intent closeDialog = new Intent("com.android.systemui.recent.action.TOGGLE_RECENTS");
        closeDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        ComponentName recents =
                new ComponentName("com.android.systemui", "com.android.systemui.recent.RecentsActivity");
        closeDialog.setComponent(recents);
        startActivity(closeDialog);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Any touch counts as activity and resets the idle counter, even when the touch is
    	// otherwise ignored.
    	count = 0;

    	// Until the server reports an unlock MAC, the grid is not used; each finger lift instead
    	// retries the check, which opens a new progress dialog and task.
    	if(!unlock_flag){
    		if(event.getAction() == MotionEvent.ACTION_UP){
    			showCheckDialog(false);
    		}
    		return true;
    	}

        // Input is blocked between initPattern(false) and a successful check.
        if(!enable){
            return true;
        }

        // A finger lift ends one stroke. One cell enables Clear and four enable Next; for example,
        // 1, 5 and 9 enable only Clear. The list is not reset here, so later strokes append to the
        // same pattern until Clear is pressed.
        if(event.getAction() == MotionEvent.ACTION_UP){
        	if(patternArray.size() >= 1){
        		btnClear.setEnabled(true);
        	}
        	if(patternArray.size() >= 4){
        		btnNext.setEnabled(true);
        	}
        	return true;
        }

        // Down and move events are tested against each of the nine cells in turn; a cell under the
        // finger is highlighted and appended only on first contact, so the list follows the
        // finger's path.
        View view1 = findViewById(R.id.pattern_btn1);
        boolean flag1 = checkMoveInside(event, view1);
        if(flag1){
        	if(!patternArray.contains("1")){
	        	view1.setBackgroundResource(R.drawable.pattern_btn_pressed);
	        	patternArray.add("1");
        	}
        }

        View view2 = findViewById(R.id.pattern_btn2);
        boolean flag2 = checkMoveInside(event, view2);
        if(flag2){
        	if(!patternArray.contains("2")){
	        	view2.setBackgroundResource(R.drawable.pattern_btn_pressed);
	        	patternArray.add("2");
        	}
        }

        View view3 = findViewById(R.id.pattern_btn3);
        boolean flag3 = checkMoveInside(event, view3);
        if(flag3){
        	if(!patternArray.contains("3")){
	        	view3.setBackgroundResource(R.drawable.pattern_btn_pressed);
	        	patternArray.add("3");
        	}
        }

        View view4 = findViewById(R.id.pattern_btn4);
        boolean flag4 = checkMoveInside(event, view4);
        if(flag4){
        	if(!patternArray.contains("4")){
	        	view4.setBackgroundResource(R.drawable.pattern_btn_pressed);
	        	patternArray.add("4");
        	}
        }

        View view5 = findViewById(R.id.pattern_btn5);
        boolean flag5 = checkMoveInside(event, view5);
        if(flag5){
        	if(!patternArray.contains("5")){
	        	view5.setBackgroundResource(R.drawable.pattern_btn_pressed);
	        	patternArray.add("5");
        	}
        }

        View view6 = findViewById(R.id.pattern_btn6);
        boolean flag6 = checkMoveInside(event, view6);
        if(flag6){
        	if(!patternArray.contains("6")){
	        	view6.setBackgroundResource(R.drawable.pattern_btn_pressed);
	        	patternArray.add("6");
        	}
        }

        View view7 = findViewById(R.id.pattern_btn7);
        boolean flag7 = checkMoveInside(event, view7);
        if(flag7){
        	if(!patternArray.contains("7")){
	        	view7.setBackgroundResource(R.drawable.pattern_btn_pressed);
	        	patternArray.add("7");
        	}
        }

        View view8 = findViewById(R.id.pattern_btn8);
        boolean flag8 = checkMoveInside(event, view8);
        if(flag8){
        	if(!patternArray.contains("8")){
	        	view8.setBackgroundResource(R.drawable.pattern_btn_pressed);
	        	patternArray.add("8");
        	}
        }

        View view9 = findViewById(R.id.pattern_btn9);
        boolean flag9 = checkMoveInside(event, view9);
        if(flag9){
        	if(!patternArray.contains("9")){
	        	view9.setBackgroundResource(R.drawable.pattern_btn_pressed);
	        	patternArray.add("9");
        	}
        }

        // Every event is consumed so the gesture keeps delivering move events to this method.
        return true;
    }

    /**
     * クリック時の処理
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
    	// Clicks count as activity, just as touches do.
    	count = 0;

    	switch (v.getId()) {
        case R.id.pattern_password_btn_next:
        	startPasswordActivity();
            break;
        case R.id.pattern_password_btn_clear:
            initPattern(true);
            break;
	    case R.id.actionbar_btn_reception:
	    	startReceptionActivity();
	        break;
	    case R.id.qr_btn_unlock:
	    	startCameraActivity(true);
	    	break;
	    case R.id.control_panel_image:
            // 10回タップで端末ID入力ダイアログを表示
            imageTapCount++;
            // Taps are not time-limited, so ten taps spread over any period also open the dialog.
            if(imageTapCount >= 10) {
                // Passes the current ID so the dialog opens prefilled, with no error line.
                showInputTerminalIdDialog(MACAddress, false);
                imageTapCount = 0;
            }
	    	break;
	    case R.id.pattern_password_btn_qr:
	    	startCameraActivity(false);
	    	break;
	    }
    }

    /**
     * ターミナルID登録処理
     */
    private  void showCheckDialog (boolean liveCheckFlag) {
    	// Without an ID, setTerminalId either loads one or asks for one; each of its paths calls
    	// back into this method once an ID exists.
    	if (MACAddress == null) {
            setTerminalId();
            return;
        } else {
            // The non-cancelable spinner blocks the screen until CheckTask.onPostExecute dismisses
            // it; liveCheckFlag true marks the timed re-check, which does not restart the idle
            // timer.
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
    }

    /**
     * エラーダイアログ表示処理
     * @param msg
     */
    private void showErrorDialog(String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pattern_password_err_dialog_title);
        builder.setMessage(msg);
        // The OK button only closes the dialog.
        builder.setPositiveButton(R.string.pattern_password_err_dialog_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // Dismisses the earlier error dialog before replacing the reference, so only one stays on
        // screen and checkCount always holds the current one.
        if(alertDialog != null){
            alertDialog.dismiss();
        }
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * 端末ID入力ダイアログ表示処理
     */
    private void showInputTerminalIdDialog(String terminalId, boolean invalid ) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Reuses the dialog_create layout and relabels it for terminal ID entry.
        View layout = inflater.inflate(R.layout.dialog_create, null);
        final EditText inputTerminalId = (EditText) layout.findViewById(R.id.dialog_create_input_name);
        TextView inputLabel = (TextView) layout.findViewById(R.id.dialog_create_label);
        inputTerminalId.setText(terminalId);
        inputLabel.setText("端末IDを入力してください");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // invalid is true only when called again after a rejected entry, which adds an error line
        // to the title.
        if(invalid) {
            builder.setTitle("端末ID(10～17文字)\n端末IDが不正です");
        } else {
            builder.setTitle("端末ID(10～17文字)");
        }

        builder.setView(layout);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String inputMACAddress = inputTerminalId.getText().toString();

                // Accepts lengths 10 to 17 inclusive; for example, "AA-BB-CC-DD-EE-FF" (17
                // characters) is saved, while a 9-character entry reopens this dialog with the
                // typed text and invalid set to true.
                if (inputMACAddress != null && inputMACAddress.length() >= 10 && inputMACAddress.length() <= 17) {
                    SharedPreferences pref = getSharedPreferences("mdtablet", MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("taminal_id",inputMACAddress);
                    // commit writes synchronously, so the read just below returns the new value
                    // before the check starts.
                    editor.commit();

                    MACAddress = pref.getString("taminal_id", null);
                    showCheckDialog(false);
                } else {
                    showInputTerminalIdDialog(inputMACAddress, true);
                }
            }
        });

        // Cancel exists only when an ID is already stored; with setCancelable(false), the first
        // setup cannot be closed without a valid ID.
        if (MACAddress != null) {
            builder.setNegativeButton("Cancel", null);
        }

        builder.setCancelable(false);
        builder.show();
    }

    /**
     * パスワード画面起動処理
     */
    private void startPasswordActivity(){
    	// Stops both timers so checkCount and the re-check cannot fire while the password screen
    	// is in front; onResume starts them again afterwards.
    	cancelTimer();
        cancelRegistTimer();
        if(alertDialog != null){
            alertDialog.dismiss();
            alertDialog = null;
        }
    	// Joins the digits in touch order; for example, touching 1, 5, 9 and 6 gives "1596".
    	StringBuilder sb = new StringBuilder();
    	for(int i=0;i < patternArray.size();i++){
    		sb.append(patternArray.get(i));
    	}
    	String pattern = sb.toString();
        Intent intent = new Intent(this, PasswordActivity.class);
		// The panel bitmap travels as a Parcelable extra, along with the text fields and every
		// flag.
		intent.putExtra("serviceName", panel.serviceName);
		intent.putExtra("id", panel.id);
		intent.putExtra("name", panel.name);
		intent.putExtra("imageUrl", panel.imageUrl);
		intent.putExtra("image", panel.image);
        intent.putExtra("unlock_flag", unlock_flag);
        intent.putExtra("reception_flag", reception_flag);
        intent.putExtra("floor_list_flag", floor_list_flag);
        intent.putExtra("screen_saver_flag", screen_saver_flag);
        intent.putExtra("qr_flag", qr_flag);
        intent.putExtra("screen_saver_message", panel.screenSaverMessage);
		intent.putExtra("pattern", pattern);
        startActivity(intent);
    }

    /**
     * 受付画面起動処理(50音、よみ)
     */
    private void startReceptionActivity(){
        // Same timer and dialog cleanup as startPasswordActivity, for the same reason.
        cancelTimer();
        cancelRegistTimer();
        if(alertDialog != null){
            alertDialog.dismiss();
            alertDialog = null;
        }
    	Intent intent = new Intent(this, ReceptionActivity.class);
        // When a floor list is configured, it replaces the kana reception screen.
        if(floor_list_flag){
        	intent = new Intent(this, FloorListActivity.class);
        }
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
    }

    /**
     * QR画面起動処理
     */
    private void startCameraActivity(boolean startQr) {
    	// Same timer and dialog cleanup before leaving this screen.
    	cancelTimer();
        cancelRegistTimer();
        if(alertDialog != null){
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
        // startQr is true from the unlock QR button and false from the pattern QR button and from
        // the idle timeout in checkCount.
        intent.putExtra("startQr", startQr);
        startActivity(intent);
    }

    private void startScreenSaverActivity(){
        // Only the idle timer is stopped here; a pending re-check stays scheduled.
        cancelTimer();
        Intent intent = new Intent(this, ScreenSaverActivity.class);
        // REORDER_TO_FRONT brings an existing screen saver instance forward instead of stacking a
        // new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("screen_saver_message", panel.screenSaverMessage);
        startActivity(intent);
    }

    /**
     * パターン初期化
     * @param  enableFlg
     */
    private void initPattern(boolean enableFlg){
        // A new list is assigned instead of clearing the old one, and both action buttons are
        // disabled until the next strokes.
        patternArray = new ArrayList<String>();
        btnNext.setEnabled(false);
        btnClear.setEnabled(false);
        // Stores the state that onTouchEvent checks, then sets each cell's drawable to match.
        enable = enableFlg;
        if(enableFlg){
	        findViewById(R.id.pattern_label).setEnabled(true);
	    	findViewById(R.id.pattern_btn1).setBackgroundResource(R.drawable.pattern_btn_enable);
	    	findViewById(R.id.pattern_btn2).setBackgroundResource(R.drawable.pattern_btn_enable);
	    	findViewById(R.id.pattern_btn3).setBackgroundResource(R.drawable.pattern_btn_enable);
	    	findViewById(R.id.pattern_btn4).setBackgroundResource(R.drawable.pattern_btn_enable);
	    	findViewById(R.id.pattern_btn5).setBackgroundResource(R.drawable.pattern_btn_enable);
	    	findViewById(R.id.pattern_btn6).setBackgroundResource(R.drawable.pattern_btn_enable);
	    	findViewById(R.id.pattern_btn7).setBackgroundResource(R.drawable.pattern_btn_enable);
	    	findViewById(R.id.pattern_btn8).setBackgroundResource(R.drawable.pattern_btn_enable);
	    	findViewById(R.id.pattern_btn9).setBackgroundResource(R.drawable.pattern_btn_enable);
        }else{
	        findViewById(R.id.pattern_label).setEnabled(false);
	    	findViewById(R.id.pattern_btn1).setBackgroundResource(R.drawable.pattern_btn_disable);
	    	findViewById(R.id.pattern_btn2).setBackgroundResource(R.drawable.pattern_btn_disable);
	    	findViewById(R.id.pattern_btn3).setBackgroundResource(R.drawable.pattern_btn_disable);
	    	findViewById(R.id.pattern_btn4).setBackgroundResource(R.drawable.pattern_btn_disable);
	    	findViewById(R.id.pattern_btn5).setBackgroundResource(R.drawable.pattern_btn_disable);
	    	findViewById(R.id.pattern_btn6).setBackgroundResource(R.drawable.pattern_btn_disable);
	    	findViewById(R.id.pattern_btn7).setBackgroundResource(R.drawable.pattern_btn_disable);
	    	findViewById(R.id.pattern_btn8).setBackgroundResource(R.drawable.pattern_btn_disable);
	    	findViewById(R.id.pattern_btn9).setBackgroundResource(R.drawable.pattern_btn_disable);
        }
    }

    /**
     * viewのタップ範囲チェック処理
     * @param event
     * @param v
     * @return
     */
    private boolean checkMoveInside(MotionEvent event, View v){
    	// Tests the event position against the view's on-screen rectangle with strict bounds; for
    	// a view at x=100 with width 200, only x values from 101 to 299 inclusive pass.
    	int[] location = new int[2];
    	v.getLocationOnScreen(location);
    	int x = location[0];
    	int y = location[1];
    	int width = v.getWidth();
    	int height = v.getHeight();
    	if(event.getX() > x && event.getX() < x + width && event.getY() > y && event.getY() < y + height){
    		return true;
    	}
    	return false;
    }

    /**
     * 端末ID設定処理(保存済みのIDかMACアドレスを使用)
     */
    private void setTerminalId() {
        SharedPreferences pref = getSharedPreferences("mdtablet", MODE_PRIVATE);
        if (pref.getString("taminal_id", null) != null) {
            MACAddress = pref.getString("taminal_id", null);
            return;
        } else {
            // Uses the Wi-Fi MAC as the suggested ID, upper-cased with colons replaced by hyphens,
            // so "aa:bb:cc:dd:ee:ff" becomes "AA-BB-CC-DD-EE-FF".
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiinfo = wifiManager.getConnectionInfo();
            String macAddress = wifiinfo.getMacAddress();
            if (macAddress != null) {
                macAddress = macAddress.toUpperCase(Locale.getDefault()).replaceAll(":", "-");
            }

            // Shows the prefilled input dialog when displayDialogFirstTime is set or the MAC
            // equals the literal 02-00-00-00-00-00; otherwise the MAC is saved as the ID and the
            // check starts at once.
            if (displayDialogFirstTime || (macAddress != null && macAddress.equals("02-00-00-00-00-00"))) {
                showInputTerminalIdDialog(macAddress, false);
            } else {
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("taminal_id", macAddress);
                editor.commit();

                MACAddress = pref.getString("taminal_id", null);
                showCheckDialog(false);
            }
        }
    }

	/**
	 * Posts the terminal ID to the registration API, copies the reply into panel and the activity
	 * flags, and returns null on success or an error message otherwise.
	 */
	private class CheckTask extends AsyncTask<Void, Void, String> {
        /**
         * Both fields are set by showCheckDialog before execute.
         */
        public String MACAddress = null;
        public boolean liveCheckFlag = false;

        /**
         * Set only when an exception is thrown, so network or parse failures schedule a retry,
         * while rejected registrations and non-200 responses do not.
         */
        private boolean retryFlag = false;

        /**
         * バックグランド処理
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected String doInBackground(Void... params) {
            try {
                // The body is form-style text: "json=" followed by the JSON object holding
                // terminal_id and save_access_time.
                JSONObject obj = new JSONObject();
                obj.put("terminal_id", MACAddress);
                obj.put("save_access_time", 1);
                StringEntity entity = new StringEntity("json=" + obj.toString());

                String url = getString(R.string.url_api_terminal_regists);
                Connection con = new Connection(MainActivity.this);
                con.post(url, entity);
                int code = con.getStatusCode();
                // A non-200 status returns the default message without scheduling a retry.
                if (code == HttpStatus.SC_OK) {
                    String json = con.getString();
                    JSONObject result_obj = new JSONObject(json);
                    String status = result_obj.getString("status");
                    // Success requires status "0" and a non-empty control_panel_id. getString
                    // throws JSONException when a required key is missing, which lands in the
                    // catch block and sets retryFlag.
                    if (status.equals("0") && !result_obj.getString("control_panel_id").equals("")) {
                        panel.id = result_obj.getString("control_panel_id");
                        panel.serviceName = result_obj.getString("control_panel_service_name");
                        panel.name = result_obj.getString("control_panel_name");
                        panel.imageUrl = result_obj.getString("control_panel_image_url");
                        panel.MACAddress = result_obj.getString("mac_address");
                        panel.receptionSetId = result_obj.getString("reception_set_id");
                        // floor_list_id and qr_auth are optional. A missing key reads as "", so
                        // each is read on its own and neither keeps a value from an earlier check.
                        panel.floorListId = result_obj.optString("floor_list_id");
                        qr_auth = result_obj.optString("qr_auth");
                        panel.screenSaverFlag = result_obj.getString("screen_saver_flag");
                        panel.screenSaverMessage = result_obj.getString("screen_saver_text");

                        // The panel image is a second request. If it fails or returns a non-200
                        // status, panel.image keeps whatever bitmap it held before.
                        con.load(panel.imageUrl);
                        code = con.getStatusCode();
                        if (code == HttpStatus.SC_OK) {
                            try {
                                panel.image = con.getBitmap();
                            } catch (IOException ev) {
                            }
                        }
                        // Empty text and the literal text null both count as absent, which covers
                        // a JSON null read through getString.
                        if (panel.MACAddress == null || panel.MACAddress.equals("") || panel.MACAddress.equals("null")) {
                            unlock_flag = false;
                        } else {
                            unlock_flag = true;
                        }
                        if (panel.receptionSetId == null || panel.receptionSetId.equals("") || panel.receptionSetId.equals("null")) {
                            reception_flag = false;
                        } else {
                            reception_flag = true;
                        }
                        if (panel.floorListId == null || panel.floorListId.equals("") || panel.floorListId.equals("null")) {
                            floor_list_flag = false;
                        } else {
                            floor_list_flag = true;
                        }
                        // Screen saver and QR are enabled only by the exact string "1"; any other
                        // value, including "", turns them off.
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
                        // An empty message becomes the not-registered text, which is the usual
                        // reply for an unknown terminal.
                        String msg = result_obj.getString("message");
                        if (msg == null) {
                            msg = getString(R.string.pattern_password_err_dialog_msg_default);
                        }
                        if (msg.equals("")) {
                            msg = getString(R.string.pattern_password_err_dialog_msg_not_regist);
                        }
                        // Only these three flags are cleared on rejection; screen_saver_flag and
                        // qr_flag keep their previous values.
                        unlock_flag = false;
                        reception_flag = false;
                        floor_list_flag = false;
                        return msg;
                    }
                } else {
                    return getString(R.string.pattern_password_err_dialog_msg_default);
                }
            } catch (Exception ev) {
                // Catches every exception, including JSON and I/O errors, so any unexpected
                // failure is reported with the default message and retried later.
                retryFlag = true;
                ev.printStackTrace();
                return getString(R.string.pattern_password_err_dialog_msg_default);
            }

            // null tells onPostExecute that the check succeeded.
            return null;
        }

        /**
         * 処理後の処理
         * @see android.os.AsyncTask#onPostExecute(Result)
         */
        @Override
        protected void onPostExecute(String msg) {
        	// Runs on the UI thread, so the views and timers can be updated directly here.
        	progress.dismiss();

            if (msg == null) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
                initPattern(true);
                ((TextView) findViewById(R.id.control_panel_service_name)).setText(panel.serviceName);
                ((TextView) findViewById(R.id.control_panel_name)).setText(panel.name);
                ImageView image = (ImageView) findViewById(R.id.control_panel_image);
                if (panel.image != null && image != null) {
                    image.setImageBitmap(panel.image);
                }

                // Only a non-live check starts the idle timer, so the timed re-check leaves a
                // running idle count alone.
                if ((unlock_flag || screen_saver_flag) && !liveCheckFlag) {
                    cancelTimer();
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    checkCount();
                                }
                            });
                        }
                    };
                    timer = new Timer(true);
                    // The first tick comes after 1 s and then one per second; Timer runs on its
                    // own thread, so handler.post moves checkCount onto the UI thread.
                    timer.scheduleAtFixedRate(timerTask, 1000, 1000);
                }

                // Four cases follow. Unlock with reception or floor list shows the reception
                // button. Unlock alone schedules a live re-check. Reception or floor list without
                // unlock opens that screen at once. Neither hides the button.
                if (unlock_flag && (reception_flag || floor_list_flag)) {
                    findViewById(R.id.actionbar_btn_dummy).setVisibility(View.INVISIBLE);
                    findViewById(R.id.actionbar_btn_reception).setVisibility(View.VISIBLE);
                } else if (unlock_flag) {
                    findViewById(R.id.actionbar_btn_dummy).setVisibility(View.GONE);
                    findViewById(R.id.actionbar_btn_reception).setVisibility(View.INVISIBLE);
                    // The resource value is in seconds; for example, 300 becomes 300000 ms. Each
                    // successful live check schedules the next, so checks repeat at this interval
                    // while only unlock is set.
                    int delay_time = getResources().getInteger(R.integer.regist_check_time);
                    cancelRegistTimer();
                    registTimer = new Timer(true);
                    registTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showCheckDialog(true);
                                }
                            });
                        }
                    }, delay_time * 1000);

                } else if (reception_flag || floor_list_flag) {
                    startReceptionActivity();
                } else {
                    findViewById(R.id.actionbar_btn_dummy).setVisibility(View.GONE);
                    findViewById(R.id.actionbar_btn_reception).setVisibility(View.INVISIBLE);
                }
                if (qr_flag) {
                    btnQr.setVisibility(View.VISIBLE);
                } else {
                    btnQr.setVisibility(View.INVISIBLE);
                }
            } else {
                // On failure, the panel texts and image go back to the defaults and the grid is
                // disabled.
                showErrorDialog(msg);
                ((TextView) findViewById(R.id.control_panel_service_name)).setText(R.string.pattern_password_control_panel_service_name);
                ((TextView) findViewById(R.id.control_panel_name)).setText(R.string.pattern_password_control_panel_name);
                Drawable image = getResources().getDrawable(R.drawable.pattern_password_img);
                ((ImageView) findViewById(R.id.control_panel_image)).setImageDrawable(image);
                findViewById(R.id.actionbar_btn_dummy).setVisibility(View.GONE);
                findViewById(R.id.actionbar_btn_reception).setVisibility(View.INVISIBLE);
                initPattern(false);

                // Only exception failures retry after regist_check_retry_time seconds, reusing the
                // same liveCheckFlag.
                if (retryFlag) {
                    int delay_time = getResources().getInteger(R.integer.regist_check_retry_time);
                    cancelRegistTimer();
                    registTimer = new Timer(true);
                    registTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showCheckDialog(liveCheckFlag);
                                }
                            });
                        }
                    }, delay_time * 1000);

                }
            }
        }
    }

    /**
     * 1秒ごとの無操作時間チェック処理
     */
    private void checkCount(){
        // All three limits are in seconds, because count rises by one on each timer tick.
        int dialog_wait_time = getResources().getInteger(R.integer.dialog_wait_time);
        int move_wait_time = getResources().getInteger(R.integer.move_wait_time);
        int screen_saver_time = getResources().getInteger(R.integer.screen_saver_time);
        count++;

        // With qr_flag set and move_wait_time at 60, one minute without a touch opens the camera.
        // startCameraActivity cancels the timer and count is 0, so the later branches in this call
        // do not fire.
        if(qr_flag){
            if(count >= move_wait_time){
                cancelTimer();
                count = 0;
                startCameraActivity(false);
            }
        }

        // Reached only when the QR branch did not fire; for example, with both flags set, QR wins.
        if(reception_flag || floor_list_flag){
            if(count >= move_wait_time){
                cancelTimer();
                count = 0;
                startReceptionActivity();
            }
        }

        // Closes an idle error dialog; resetting count here also delays the other timeouts.
        if(alertDialog != null) {
            if (count >= dialog_wait_time) {
                count = 0;
                alertDialog.dismiss();
                alertDialog = null;
            }
        }

        // Runs last, so with the same limits, the QR and reception moves take precedence over the
        // screen saver.
        if(screen_saver_flag){
            if(count >= screen_saver_time){
                cancelTimer();
                count = 0;
                startScreenSaverActivity();
            }
        }
    }

    private boolean isPhone() {
        // SMALL, NORMAL and undefined size classes all count as phones.
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private void cancelTimer(){
    	// count is reset only when a timer existed; purge drops the cancelled task from the
    	// timer's queue.
    	if(timer != null){
	        timer.cancel();
	        timer.purge();
	        timer = null;
	        count = 0;
    	}
    }

    private void cancelRegistTimer(){
        // Null-safe, so callers may cancel more than once in a row.
        if(registTimer != null){
            registTimer.cancel();
            registTimer.purge();
            registTimer = null;
        }
    }

    /**
     * 内部クラス
     */
    private static class ControlPanel {
        /**
         * Fields from the last successful check; a failed check leaves them as they were until the
         * next success overwrites them.
         */
        public String id = null;
        public String serviceName = null;
        public String name = null;
        public String imageUrl = null;
        /**
         * Decoded panel image, or null when no image request has ever succeeded.
         */
        public Bitmap image = null;
        public String MACAddress = null;
        public String receptionSetId = null;
        public String floorListId = null;
        /**
         * Raw flag text; only "1" turns the screen saver on.
         */
        public String screenSaverFlag = null;
        public String screenSaverMessage = null;
    }
}
