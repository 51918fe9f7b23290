/*
 * Shows the facility reservation form inside a WebView and closes itself after a period without
 * touches. onCreate copies header data from the launching intent and builds a form-encoded POST
 * body from either pattern/password credentials or a QR password. It posts that body to a URL
 * formatted from the base, space and space-attribute ids. A one-second Timer hands each tick to
 * the main thread through the Handler, where checkCount advances the shared idle counter that
 * touches reset to zero. The screen ends through the back button, the idle limit, or a page load
 * into the reservation confirmation URL caught by CustomWebViewClient, and each of these three
 * paths stops the timer first.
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
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 施設予約画面
 *
 */
public class ReservationActivity extends Activity implements OnClickListener {
	HashMap<Integer, String> hash = null;

	private Handler handler = new Handler();
	Timer timer = null;
	/**
	 * Idle ticks since the last touch. Touch handlers and checkCount both change it on the main
	 * thread, and cancelTimer resets it.
	 */
	int count = 0;
	
	Button btnRegist = null;
    Button btnCheck = null;
    private ControlPanel panel = null;

    /**
     * Feature flags copied from intent extras in onCreate; they stay false when there are no
     * extras or a key is absent.
     */
    boolean unlock_flag = false;
    boolean floor_list_flag = false;
    boolean reception_flag = false;
    boolean screen_saver_flag = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation);

        // スリープモード抑制設定
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// ソフトキーボードを常に非表示にする
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // 案内盤情報
        panel = new ControlPanel();
        // With no extras this whole block is skipped, so the header keeps its layout defaults and
        // the panel fields stay null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	panel.id = extras.getString("id");
        	panel.serviceName = extras.getString("serviceName");
        	panel.name = extras.getString("name");
        	panel.imageUrl = extras.getString("imageUrl");
        	// Read with an untyped get and cast, so the sender must have stored a Bitmap under
        	// this key; an absent key gives null, which the image check below allows for.
        	panel.image = (Bitmap) extras.get("image");
        	panel.screenSaverMessage = extras.getString("screen_saver_message");

        	screen_saver_flag = extras.getBoolean("screen_saver_flag");

        	// 機能フラグ取得
        	unlock_flag = extras.getBoolean("unlock_flag", false);				// 不在施設予約フラグ
        	reception_flag = extras.getBoolean("reception_flag", false);		// 受付フラグ
        	floor_list_flag = extras.getBoolean("floor_list_flag", false);		// フロアガイドフラグ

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

		String spaceId;
		String baseId;
		String spaceAttributeId;
		// qrPassword stays null unless the QR branch runs, and that null is what selects the
		// pattern/password POST body further down.
		String qrPassword = null;
		String pattern = "";
		String password = "";
		String userId = "";

		Intent intent = this.getIntent();
		spaceId = intent.getStringExtra("space_id");
		baseId = intent.getStringExtra("base_id");
		spaceAttributeId = intent.getStringExtra("space_attribute_id");


		// パターン・パスワード認証の情報があればそれを使い、なければQR認証のパスワードを使う
		if (intent.hasExtra("pattern") && intent.hasExtra("password") && intent.hasExtra("user_id")) { 
			pattern = intent.getStringExtra("pattern");
			password = intent.getStringExtra("password");
			userId = intent.getStringExtra("user_id");
		} else if (intent.hasExtra("qr_password")) {
			qrPassword = intent.getStringExtra("qr_password");
		}

		// スペースID
		if (spaceId == null) {
			// The "0" default is used only in the URL; baseId and spaceAttributeId are passed to
			// getString as found.
			spaceId = "0";
		}

		WebView wv = (WebView) findViewById(R.id.webView1);
		wv.setWebViewClient(new CustomWebViewClient());
		wv.getSettings().setJavaScriptEnabled(true);
	    // 画面をピンチ操作で拡縮可能にする設定をWebViewに設定
		wv.getSettings().setBuiltInZoomControls(true);

		String url = getString(R.string.url_view_reservation_regists, baseId, spaceId, spaceAttributeId);
		// Example: pattern "1234", password "a b" and an empty user id give
		// terminal=1&key_pattern=1234&key_password=a+b&user_id=.
		String postParam = String.format("terminal=1&key_pattern=%s&key_password=%s&user_id=%s", encodeParam(pattern), encodeParam(password), encodeParam(userId));
		if (qrPassword != null) {
			// In the QR case userId was never read, so user_id is always sent empty here.
			postParam = String.format("terminal=1&qr_password=%s&user_id=%s", encodeParam(qrPassword), encodeParam(userId));
		}
		// getBytes uses the default charset, but encodeParam has already reduced every value to
		// ASCII, so the body bytes are the same on any device.
		wv.postUrl(url, postParam.getBytes());

        // タッチ操作を受け取るViewを設定
		findViewById(R.id.touchView).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
		        // Returning false does not consume the event, so touchView's own handling still
		        // runs after the idle count is reset.
		        count = 0;
				return false;
			}
		});

        // タイマーが起動中の場合はキャンセルする
        cancelTimer();
        // Daemon timer thread: first tick after 1000 ms, then every 1000 ms. TimerTask runs off
        // the main thread, so each tick only posts checkCount to the Handler and the counter is
        // touched on the UI thread.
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
    		// String.valueOf turns null into the text "null", which is then encoded and sent.
    		// UTF-8 must be supported on every Java platform, so the fallback that returns the
    		// value unencoded is not expected to run.
    		return URLEncoder.encode(String.valueOf(value), "UTF-8");
    	} catch (UnsupportedEncodingException e) {
    		return String.valueOf(value);
    	}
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
		// Only stops the timer and finishes this activity; whatever screen lies beneath it in the
		// back stack is shown again.
		cancelTimer();
    	finish();
	}

    // エラーダイアログを表示する
    private void showErrorDialog(String msg) {
    	// Both the OK button and cancelling the dialog finish the activity, so the dialog never
    	// closes while leaving this screen open.
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    	alertDialogBuilder.setTitle(R.string.pattern_password_err_dialog_title);
    	alertDialogBuilder.setMessage(msg);
    	alertDialogBuilder.setPositiveButton(R.string.pattern_password_err_dialog_btn_ok,
    		new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				ReservationActivity.this.finish();
    			}
    	});
    	alertDialogBuilder.setOnCancelListener(new OnCancelListener() {
    		@Override
    		public void onCancel(DialogInterface dialog) {
    			ReservationActivity.this.finish();
    		}
    	});
    	AlertDialog alertDialog = alertDialogBuilder.create();
    	alertDialog.show();
    }

	// 無操作時間を監視する
	private void checkCount() {
		// The limit is read from resources on every tick. With a value of 60, the 60th consecutive
		// tick without a touch closes the screen, about 60 seconds after the last reset.
		int moveWaitTime = this.getResources().getInteger(R.integer.move_wait_time);
		count ++;
		if (count >= moveWaitTime) {
        	// Cancelled first so the timer posts no further ticks once the screen is closing.
        	cancelTimer();
			count = 0;
        	startMainActivity();
		}
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that no child view handled arrive here; they reset the idle counter and are
        // reported as consumed.
        count = 0;
        return true;
    }

	// タイマーキャンセル
    private void cancelTimer() {
        // The null check makes a second call do nothing. Back, idle and page-load paths cancel the
        // timer, and onDestroy then cancels it again.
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
    	 * Holds the header data. onCreate fills id, serviceName, name, imageUrl, image and
    	 * screenSaverMessage from extras, and the header shows serviceName, name and image.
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

	class CustomWebViewClient extends WebViewClient {
		
	      @Override
	      public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    	  // Formatting with an empty argument yields the confirmation URL with no reservation
	    	  // id, which is used as a prefix. ReservationDetailActivity formats the same resource
	    	  // with an id, and any load starting with this prefix ends this screen, whatever id
	    	  // follows.
	    	  String checkUrl = getString(R.string.url_view_reservation_configs, "");
		      if(url.startsWith(checkUrl)){
		    	  cancelTimer();
		    	  finish();
		      }
	      }
	}

	enum AccessType {
		REGIST, FAVORITE;
	}
}
