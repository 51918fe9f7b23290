/*
 * Shows an existing reservation's confirmation page in a WebView and closes itself after an idle
 * period. onCreate fills the header from intent extras, chooses pattern/password or QR
 * credentials, adds an extension flag, and POSTs the form to a URL formatted from the reservation
 * id. For navigations whose URL starts with one hard-coded prefix, an ACTION_VIEW intent is also
 * launched for an outside viewer. A one-second Timer posts checkCount to the main thread through
 * the Handler. Touches reset the shared counter, and reaching the move_wait_time resource ends the
 * activity, as does the back button.
 */
package jp.co.dorsania.app.mdtablet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 施設予約確認画面
 *
 */
public class ReservationDetailActivity extends Activity implements OnClickListener {

	private Handler handler = new Handler();
	Timer timer = null;
	/**
	 * Count of one-second ticks since the last touch or timer reset; both the touch paths and
	 * checkCount change it on the main thread.
	 */
	int count = 0;

    private ControlPanel panel = null;
    boolean unlock_flag = false;
    boolean floor_list_flag = false;
    boolean reception_flag = false;
    boolean screen_saver_flag = false;

	/**
	 * Kept as a field because the anonymous WebViewClient below calls stopLoading on it.
	 */
	private WebView myWebView;	

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation_detail);

        // スリープモード抑制設定
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// ソフトキーボードを常に非表示にする
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // 案内盤情報
        panel = new ControlPanel();
        Bundle extras = getIntent().getExtras();
        // With no extras the header is left untouched and every flag remains false.
        if (extras != null) {
        	panel.id = extras.getString("id");
        	panel.serviceName = extras.getString("serviceName");
        	panel.name = extras.getString("name");
        	panel.imageUrl = extras.getString("imageUrl");
        	// Cast from an untyped get, so the sender has to store a Bitmap under "image"; an
        	// absent key gives null and the image view keeps its layout content.
        	panel.image = (Bitmap) extras.get("image");
        	panel.screenSaverMessage = extras.getString("screen_saver_message");

        	screen_saver_flag = extras.getBoolean("screen_saver_flag");

        	unlock_flag = extras.getBoolean("unlock_flag", false);				// 不在施設予約フラグ
        	reception_flag = extras.getBoolean("reception_flag", false);		// 受付フラグ
        	floor_list_flag = extras.getBoolean("floor_list_flag", false);	// フロアガイドフラグ

            // ヘッダ
            ((TextView)findViewById(R.id.control_panel_service_name)).setText(panel.serviceName);
            ((TextView)findViewById(R.id.control_panel_name)).setText(panel.name);
            ImageView image = (ImageView)findViewById(R.id.control_panel_image);
            if (panel.image != null && image != null) {
            	image.setImageBitmap(panel.image);
            }
        }

        // 「受付」
		findViewById(R.id.actionbar_btn_reception).setVisibility(View.INVISIBLE);
		// 「戻る」
		findViewById(R.id.actionbar_btn_back).setOnClickListener(this);
		findViewById(R.id.actionbar_btn_back).setVisibility(View.VISIBLE);

		String reservationId;
		String qrPassword = null;
		String pattern = "";
		String password = "";
		String userId = "";
		// The empty default means extension_flag is always present in the POST body, sent with an
		// empty value when the intent does not carry it.
		String extensionFlag = "";

		Intent intent = this.getIntent();
		reservationId = intent.getStringExtra("reservation_id");

		// パターン・パスワード認証の情報があればそれを使い、なければQR認証のパスワードを使う
		if (intent.hasExtra("pattern") && intent.hasExtra("password") && intent.hasExtra("user_id")) { 
			pattern = intent.getStringExtra("pattern");
			password = intent.getStringExtra("password");
			userId = intent.getStringExtra("user_id");
		} else if (intent.hasExtra("qr_password")) {
			qrPassword = intent.getStringExtra("qr_password");
		}
		if (intent.hasExtra("extension_flag")) {
			extensionFlag = intent.getStringExtra("extension_flag");
		}

		myWebView = (WebView) findViewById(R.id.webView1);
		myWebView.setWebViewClient(new WebViewClient(){

		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url){
		    	// The method returns false for every URL, so the WebView keeps handling each
		    	// navigation itself. For URLs with this prefix it first stops the current load and
		    	// launches an ACTION_VIEW intent.
		    	if(url.startsWith("https://www.google.co.jp")){
			    	myWebView.stopLoading();
			    	Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					ReservationDetailActivity.this.startActivity(mIntent);
			    }
		        return false;
		    }
		  });
		myWebView.getSettings().setJavaScriptEnabled(true);
	    // 画面をピンチ操作で拡縮可能にする設定をWebViewに設定
		myWebView.getSettings().setBuiltInZoomControls(true);

		String url = getString(R.string.url_view_reservation_configs, reservationId);
		// Example: pattern "7", password "x&y", user "u1" and extension flag "1" give
		// terminal=1&key_pattern=7&key_password=x%26y&user_id=u1&extension_flag=1.
		String postParam = String.format("terminal=1&key_pattern=%s&key_password=%s&user_id=%s&extension_flag=%s", encodeParam(pattern), encodeParam(password), encodeParam(userId), encodeParam(extensionFlag));
		if (qrPassword != null) {
			// The QR body keeps the extension flag, but user_id stays empty because userId is only
			// read in the pattern/password branch.
			postParam = String.format("terminal=1&qr_password=%s&user_id=%s&extension_flag=%s", encodeParam(qrPassword), encodeParam(userId), encodeParam(extensionFlag));
		}
		// Every value is URL-encoded to ASCII before formatting, so the default-charset getBytes
		// gives the same body on any device.
		myWebView.postUrl(url, postParam.getBytes());

        // タッチ操作を受け取るViewを設定
		findViewById(R.id.touchView).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
		        // Resets the idle time and returns false, so touchView still handles the event
		        // itself.
		        count = 0;
				return false;
			}
		});

        // タイマーが起動中の場合はキャンセルする
        cancelTimer();
        // Daemon thread, first run after 1000 ms and then every 1000 ms. The task body only posts
        // to the Handler, so checkCount and the count updates stay on the UI thread.
        timer = new Timer(true);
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

    // POSTパラメータの値をURLエンコードする
    private static String encodeParam(String value) {
    	try {
    		// A null becomes the literal text "null" before encoding. The catch returns the value
    		// unencoded, but UTF-8 support is required on every Java platform.
    		return URLEncoder.encode(String.valueOf(value), "UTF-8");
    	} catch (UnsupportedEncodingException e) {
    		return String.valueOf(value);
    	}
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// 戻るキーなどで閉じた場合もタイマーを止める
		cancelTimer();
		super.onDestroy();
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View v)
    {
		switch (v.getId()) {
		case R.id.actionbar_btn_back:
			// 戻る
			cancelTimer();
			finish();
			break;
		}
    }


    // メイン画面へ戻る
	private void startMainActivity() {
		// Stops the timer and finishes, returning to the previous activity in the stack rather
		// than starting a new one.
		cancelTimer();
    	finish();
	}

    // エラーダイアログを表示する
    private void showErrorDialog(String msg) {
    	// OK and cancel both close the whole activity, not only the dialog.
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    	alertDialogBuilder.setTitle(R.string.pattern_password_err_dialog_title);
    	alertDialogBuilder.setMessage(msg);
    	alertDialogBuilder.setPositiveButton(R.string.pattern_password_err_dialog_btn_ok,
    		new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				ReservationDetailActivity.this.finish();
    			}
    	});
    	alertDialogBuilder.setOnCancelListener(new OnCancelListener() {
    		@Override
    		public void onCancel(DialogInterface dialog) {
    			ReservationDetailActivity.this.finish();
    		}
    	});
    	AlertDialog alertDialog = alertDialogBuilder.create();
    	alertDialog.show();
    }

	// 無操作時間を監視する
	private void checkCount() {
		// Example: a resource value of 30 closes the screen on the 30th consecutive tick with no
		// touch, about 30 seconds after the last reset.
		int moveWaitTime = this.getResources().getInteger(R.integer.move_wait_time);
		count ++;
		if (count >= moveWaitTime) {
        	cancelTimer();
			count = 0;
        	startMainActivity();
		}
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that no child view consumed reset the counter and are marked handled.
        count = 0;
        return true;
    }

	// タイマーキャンセル
    private void cancelTimer() {
        // Clearing the field turns later calls into no-ops, and the counter reset means a newly
        // started timer counts from zero.
        if (timer != null) {
        	timer.cancel();
        	timer.purge();
        	timer = null;
        	count = 0;
        }
    }

    /**
     * ControlPanel情報クラス
     */
    private static class ControlPanel {
    	/**
    	 * Header data read from extras in onCreate; serviceName, name and image are the ones shown
    	 * on screen.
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
}
