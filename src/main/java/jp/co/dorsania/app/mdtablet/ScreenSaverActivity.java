/*
 * Shows the screen saver message and slides it horizontally across the screen until it is touched.
 * startAnimation sets the text view's margins from the tick counter and reposts itself through the
 * Handler every delay milliseconds while stopFlag is false. onDestroy sets the flag to end the
 * loop. A touch cancels and clears the static registTimer held by FloorListActivity, then
 * finishes.
 */
package jp.co.dorsania.app.mdtablet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Timer;

/**
 * スクリーンセイバー画面
 *
 */
public class ScreenSaverActivity extends Activity {

	private View view = null;
	private boolean stopFlag = true;
	private int count = 0;
	/**
	 * 40 steps of 250 ms make one pass take 10 seconds before count wraps back to 0.
	 */
	private int maxCount = 40;
	private int delay = 250;
	private Handler handler = new Handler();
	private Timer timer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen_saver);

		// スリープモード抑制設定
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Bundle extras = getIntent().getExtras();

		view = findViewById(R.id.screen_saver_text);

		if (extras != null) {
			// スクリーンセイバーメッセージ
			String screen_saver_message = extras.getString("screen_saver_message");
			((TextView) view).setText(screen_saver_message);
		}

		// Must be false before the first startAnimation call, or the first frame would be drawn
		// without reposting.
		this.stopFlag = false;
		// メッセージを動かす
		startAnimation();
		
	}

	@Override
	protected void onDestroy() {
		// A callback already queued still runs once, but it sees the flag and does not post again.
		this.stopFlag = true;
		super.onDestroy();
	}

	// スクリーンセイバーの解除タッチ処理
	@Override
	public boolean onTouchEvent(MotionEvent event) {
        // タイマーが起動中の場合はキャンセルする
		if (FloorListActivity.registTimer != null) {
			FloorListActivity.registTimer.cancel();
			FloorListActivity.registTimer.purge();
			FloorListActivity.registTimer = null;
		}
        // 自画面終了
        this.finish();
        return true;
	}
	
	@SuppressLint("NewApi")
	protected void startAnimation() {

		System.gc();
		Display display =  this.getWindowManager().getDefaultDisplay();//端末の画面幅を取得
		int displayWidth = 0;

		// getSize is not available before HONEYCOMB_MR2, so older devices use getWidth; NewApi is
		// suppressed because of this version check.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			displayWidth = display.getWidth();
		} else {
			Point size = new Point();
			display.getSize(size);
			displayWidth = size.x;
		}

		// Example with width 800: count 0 gives -800, so the left margin is +800 and the text sits
		// one width to the right. Count 20 gives 0, and count 39 gives 760, shifting it left. The
		// double cast keeps count/maxCount from rounding down to 0.
		int marginLeft = (int) (displayWidth * (((double) count/maxCount*2) - 1));//経過時間に応じた座標位置計算式

		ViewGroup.MarginLayoutParams marginParams =
			(ViewGroup.MarginLayoutParams) view.getLayoutParams();         //view:移動させたいTextView
			// The left and right margins are negatives of each other, so the view keeps its width
			// and only shifts sideways.
			marginParams.setMargins(marginLeft * -1, marginParams.topMargin, marginLeft, marginParams.bottomMargin); //移動するようにTextViewを再配置

		view.setLayoutParams(marginParams);

		if (! stopFlag) {
			//delayミリ秒後に無名クラスが起動し、さらにstartAnimationを起動して繰り返している
			handler.postDelayed(new Runnable() {
				public void run() {
					count++;
					if (count >= maxCount) {
						count = 0;
					}
					startAnimation();
				}
			}, delay);
		}
	}
}
