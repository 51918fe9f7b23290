/*
 * Shows the call screen, using the phone or tablet layout chosen by screen size, and keeps the
 * display on while it is open. When the launching intent has extras, it copies the type and the
 * unlock, reception, floor-list, screen-saver and QR flags from them. It reads the terminal id
 * from the "mdtablet" preferences. It shows a toast when the phone number field is null or empty.
 */
package jp.co.dorsania.app.mdtablet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;

import jp.co.dorsania.app.mdtablet.adapter.ReceptionUserAdapter;
import jp.co.dorsania.app.mdtablet.data.Floor;
import jp.co.dorsania.app.mdtablet.data.Reception;

public class ReceptionCallActivity extends Activity {

	private Bundle bundle;					
	private String receptionId = null;
	private String phoneNumber = "090XXXXXXXX"; // 電話番号
	private ProgressDialog progress = null;
	private String MACAddress = null;
	private ReceptionUserAdapter adapter = null;
	private Reception reception = null;
	private Floor floor = null;
	private String type = "kana";
	private String kanaIndex = null;
	private String from = "ReceptionList";
	boolean unlock_flag = false;
	boolean floor_list_flag = false;
	boolean reception_flag = false;
	boolean screen_saver_flag = false;
	boolean qr_flag = true; // QR自動起動設定
	String qr_auth = null; // QR認証利用設定
	private Handler handler = new Handler();
	Timer timer = new Timer(true);
	int count = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bundle = savedInstanceState;
		if (isPhone()) {
			setContentView(R.layout.activity_reception_call_phone);
		} else {
			setContentView(R.layout.activity_reception_call);
		}
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Bundle.getString returns null for an absent key, so the next check restores the
			// default "kana".
			type = extras.getString("type");
			if (type == null) {
				type = "kana";
			}
			unlock_flag = extras.getBoolean("unlock_flag", false);
			reception_flag = extras.getBoolean("reception_flag", false);
			floor_list_flag = extras.getBoolean("floor_list_flag", false);
			// This call has no explicit default, so an absent key reads as false, the same as the
			// other flags.
			screen_saver_flag = extras.getBoolean("screen_saver_flag");
			// Once extras exist, an absent key turns qr_flag false, although the field starts as
			// true. Only a launch with no extras at all keeps the initial true.
			qr_flag = extras.getBoolean("qr_flag", false);

			TextView textName = (TextView)findViewById( R.id.control_panel_service_name );
			TextView textPanelName = (TextView)findViewById( R.id.control_panel_name );
			
			ImageView img = (ImageView)findViewById(R.id.control_panel_image);

		}

		// ボタン表示
		findViewById(R.id.actionbar_btn_reception).setVisibility(View.INVISIBLE);
		SharedPreferences prefs = getSharedPreferences("mdtablet", MODE_PRIVATE);
		// The key is read as spelled. MACAddress stays null when nothing is stored under it.
		if(prefs.getString("taminal_id", null) != null){
			MACAddress = prefs.getString("taminal_id", null);
		}

		if(phoneNumber != null && !phoneNumber.equals("")) {

		} else {
			Toast.makeText(ReceptionCallActivity.this, "電話番号が不正です。", Toast.LENGTH_SHORT).show();
 		}

	}
	
	/**
	 * アプリケーションが動作しているデバイスが摘要するレイアウトのサイズの判定を行います。<br>
	 * @return true：スマートフォン、false：タブレット。
	 */
	private boolean isPhone() {
		// Masks out the size bits and compares them with LARGE. Small, normal and undefined sizes
		// count as phone; large and xlarge count as tablet. For example, a normal screen gives
		// SIZE_NORMAL (2), which is below SIZE_LARGE (3), so the result is true.
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

}
