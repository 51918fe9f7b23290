/*
 * Scans a QR code with camera id 1 and posts it, with the stored terminal id and the control panel
 * id, to the unlock API. The reply decides the next step: a result dialog, an exit-or-extend
 * choice, an automatic extension, or a move to the reservation entry screen. On every resume,
 * CheckTask re-reads the panel's registration from the server. That refreshes the panel fields and
 * the unlock, reception, floor list, screen saver and QR flags, and these decide which buttons
 * show or which screen takes over. A one-second timer runs checkCount on the main thread to count
 * idle seconds and hand over when a threshold is reached. Much shared state lives in fields here:
 * panel, the flags, count, the cached terminal id, the tracked alertDialog and the timers.
 */
package jp.co.dorsania.app.mdtablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.dorsania.app.mdtablet.base.Connection;

import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * QRコードを読み取るアクティビティです。
 */
public class CameraActivity extends Activity implements View.OnClickListener {
    //コンパウンドバーコード View
    private CompoundBarcodeView mBarcodeView;
    //QR読み取り枠の背景
    private View mBarcodeViewDummy;
    //案内用テキスト
    private TextView mBarcodeViewText;
    /**
     * Looked up in startQrDecode, not onCreate; stopQrDecode reads it, so it is set only once
     * scanning has started at least once.
     */
    private TextView mBarcodeViewBtnText;
    //QR読み取りボタン
    private LinearLayout mQrButton;
    /**
     * Like mBarcodeViewBtnText, assigned in startQrDecode and reused by stopQrDecode.
     */
    private LinearLayout mQrButtonLayout;
    // 「QRコードで解錠」が押下されたときに読み取ったQRコードの文字列
    private String qrPassword = null;
    // 解錠中のプログレスダイアログ
    private ProgressDialog progress = null;
    // アラートダイアログ
    private AlertDialog alertDialog = null;
    // コントロールパネルこの情報格納用
    private ControlPanel panel = null;
    // 取得したMacアドレス
    private String MACAddress = null;
    // 解錠ボタンを表示するかどうか（true:表示、false:非表示）
    boolean unlock_flag = false;
    // フロアリストへ遷移するかどうか（true:フロアリストへ遷移、false:非表示）
    boolean floor_list_flag = false;
    // 受付ボタンを表示するかどうか（true:受付ボタンへ遷移、false:非表示）
    boolean reception_flag = false;
    // スクリーンセーバーを表示するかどうか（true:表示、false:非表示）
    boolean screen_saver_flag = false;
    // QRボタンを表示するかどうか（true:表示、false:非表示）
    boolean qr_flag = true;
    // QRボタンを表示するかどうかの設定値
    String qr_auth = null;
    // 起動時にQRコード読み取りを開始するかどうか
    boolean start_qr_flag = false;
    // 解錠処理が完了したか
    boolean unlocked = false;
    // QRコード読み取り中か
    boolean nowDecoding = false;
    // 初回チェック用
    boolean firstDecoding = true;
    //　読み取り音
    private SoundPool soundPool = null;
    /**
     * Sample id returned by SoundPool.load in onCreate, played by UnlockTask.onPostExecute when
     * the unlock call returns a null result.
     */
    private int soundCorrectId = 0;
    /**
     * Sample id played by UnlockTask.onPostExecute on any non-null result, including the paths
     * that go on to auto-extension or reservation entry.
     */
    private int soundIncorrectId = 0;
    // ハンドラー
    private Handler handler = new Handler();
    // タイマーの変数
    Timer timer = null;
    // タイマーの変数
    Timer registTimer = new Timer(true);
    // ループするごとに１加算される。
    int count = 0;

    //------------- Activityのライフサイクルメソッド -------------

    /**
     * 生成時に呼ばれます。
     *
     * @param savedInstanceState インスタンスの状態を持つオブジェクト
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // タブレットとスマホで用意した画面を使い分ける
        if (isPhone()) {
            // Phone and tablet layouts must both contain every view id used below, because the
            // code looks them up without checking the layout.
            setContentView(R.layout.activity_camera_phone);
        } else {
            setContentView(R.layout.activity_camera);
        }
        // スリープさせない
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Keeps the soft keyboard hidden whenever this window takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //サウンド準備
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        // リソースから音をロード
        soundCorrectId = soundPool.load(this, R.raw.sound_correct, 1);
        // リソースから音（インコレクト用をロード
        soundIncorrectId = soundPool.load(this, R.raw.sound_incorrect, 1);

        // 変数を初期化
        panel = new ControlPanel();

        // Intentから値を取得
        Bundle bundle = getIntent().getExtras();
        // Without extras, the panel fields stay null and the flags keep their field defaults until
        // CheckTask fills them from the server.
        if (bundle != null) {
            panel.id = bundle.getString("id");
            panel.serviceName = bundle.getString("serviceName");
            panel.name = bundle.getString("name");
            panel.imageUrl = bundle.getString("imageUrl");
            // The bitmap travels as a Parcelable extra; a missing key leaves the image null, which
            // the check below tolerates.
            panel.image = (Bitmap) bundle.get("image");
            panel.screenSaverMessage = bundle.getString("screen_saver_message");
            // No default is given, so a missing key reads as false.
            screen_saver_flag = bundle.getBoolean("screen_saver_flag");
            unlock_flag = bundle.getBoolean("unlock_flag", false);
            reception_flag = bundle.getBoolean("reception_flag", false);
            floor_list_flag = bundle.getBoolean("floor_list_flag", false);
            // The field starts true, but once extras exist a missing key turns it false; only a
            // launch with no extras at all keeps true.
            qr_flag = bundle.getBoolean("qr_flag", false);
            // 起動時にQRコード読み取りを開始する指定
            if (bundle.getBoolean("startQr", false)) {
                start_qr_flag = true;
            }

            //サービス名
            ((TextView) findViewById(R.id.control_panel_service_name)).setText(panel.serviceName);
            //ロケーション名
            ((TextView) findViewById(R.id.control_panel_name)).setText(panel.name);

            //3x3イメージ
            ImageView image = (ImageView) findViewById(R.id.control_panel_image);
            // Both sides are checked: the extra may be absent, and a layout may lack the image
            // view.
            if (panel.image != null && image != null) {
                image.setImageBitmap(panel.image);
            }

        }

        // 受付ボタンのリスナ登録
        findViewById(R.id.actionbar_btn_reception).setOnClickListener(this);
        // Registered early and hidden; the flag checks below decide whether it becomes visible.
        findViewById(R.id.actionbar_btn_reception).setVisibility(View.INVISIBLE);//受付ボタン
        findViewById(R.id.qr_btn_unlock).setOnClickListener(this);//QRコードで解錠
        findViewById(R.id.qr_btn_back).setOnClickListener(this);//キャンセル
        findViewById(R.id.qr_btn_back_b).setOnClickListener(this);//キャンセル
        findViewById(R.id.qr_btn_stop).setOnClickListener(this);//キャンセル
        findViewById(R.id.policy).setOnClickListener(this);//プライバシーポリシー

        // 受付・解錠ともにボタンを表示する指示の場合は受付ボタンを表示
        if (unlock_flag && (reception_flag || floor_list_flag)) {
            //受付ボタンを表示
            findViewById(R.id.actionbar_btn_dummy).setVisibility(View.INVISIBLE);
            // Unlock plus reception or floor list: the dummy keeps its space as INVISIBLE while
            // the reception button shows.
            findViewById(R.id.actionbar_btn_reception).setVisibility(View.VISIBLE);
        } else if (unlock_flag) {
            //解錠ボタン
            findViewById(R.id.actionbar_btn_dummy).setVisibility(View.GONE);
            // Unlock only: the dummy is removed from the layout and the reception button stays
            // hidden.
            findViewById(R.id.actionbar_btn_reception).setVisibility(View.INVISIBLE);
        } else if (reception_flag || floor_list_flag) {
            // Without unlock there is nothing to scan for, so this screen hands over and closes
            // before the scanner and the count timer start.
            startReceptionActivity();
            finish();
            return;
        } else {
            //連動なし QR
            findViewById(R.id.actionbar_btn_dummy).setVisibility(View.GONE);
            // Neither unlock nor reception: same layout as unlock only; scanning is still offered.
            findViewById(R.id.actionbar_btn_reception).setVisibility(View.INVISIBLE);
        }

        //コンパウンドバーコード View
        mBarcodeView = findViewById(R.id.barcodeView);
        //QR読み取り枠の背景
        mBarcodeViewDummy = findViewById(R.id.barcodeViewDummy);
        //QRコードで解錠 ボタン
        mQrButton = findViewById(R.id.qrButton);
        // 最初は読み込み側を出さない
        mBarcodeView.setVisibility(View.GONE);
        // Scanner and stop button stay hidden until startQrDecode runs; the placeholder background
        // shows meanwhile.
        mQrButton.setVisibility(View.GONE);

        //カメラの向き レンズの向き
        // 外側 0
        // 内側 1
        CameraSettings cameraSettings = mBarcodeView.getBarcodeView().getCameraSettings();
        //スキャンアクティブか
        if (mBarcodeView.getBarcodeView().isPreviewActive()) {
            // Camera settings are changed only while the preview is paused, then resume restarts
            // it with the new camera.
            mBarcodeView.pause();
        }
        // Selects camera id 1; an id the device lacks is left to the scanner library to handle.
        cameraSettings.setRequestedCameraId(1);
        //カメラ設定を反映
        mBarcodeView.getBarcodeView().setCameraSettings(cameraSettings);
        mBarcodeView.resume();

        //カウントチェック用タイマー
        cancelTimer();
        // A daemon timer ticks once a second; each tick posts to the main-thread handler, because
        // checkCount touches views and starts activities.
        timer = new Timer(true);
        timer.scheduleAtFixedRate(new TimerTask() {
            // 実行したい内容
            @Override
            public void run() {
                // ハンドラーを使用
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread, so count is only changed there.
                        checkCount();
                    }
                });
            }
        }, 1000, 1000); // 初回1000ms（1秒）後、1000ms（1秒）間隔
    }


    /**
     * 再開時に呼ばれます。
     */
    @Override
    public void onResume() {
        // Each resume restarts the scanner view, honours a pending startQr request once, and
        // always runs a non-live registration check so the screen reflects the server state.
        super.onResume();
        mBarcodeView.resume();
        if (start_qr_flag) {
            startQrDecode();
            // Cleared after the first use so later resumes do not reopen the scanner on their own.
            start_qr_flag = false;
        }

        //QR待受時も初回アクセス～再開
        showCheckDialog(false);
    }

    /**
     * 中断時に呼ばれます。
     */
    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera while the activity is not in front; onResume resumes it.
        mBarcodeView.pause();
    }

    /**
     * 後処理時に呼ばれます。
     */
    @Override
    protected void onDestroy() {
        // Stops both timers so no new idle ticks or registration rechecks are queued after
        // destruction.
        cancelTimer();
        cancelRegistTimer();
        super.onDestroy();
    }
    //------------- privateメソッド -------------

    /**
     * 端末の登録状況を確認します。
     */
    private void showCheckDialog(boolean liveCheckFlag) {
        // アクティビティ初期化時に取得できなかった場合は再取得する
        if (MACAddress == null) {
            // The terminal id is loaded lazily from private preferences and then cached in the
            // field for later calls.
            SharedPreferences prefs = getSharedPreferences("mdtablet", MODE_PRIVATE);
            MACAddress = prefs.getString("taminal_id", null);
            // A missing id ends in the error dialog, whose OK or cancel finishes the activity, and
            // no request is sent.
            if (MACAddress == null) {
                showErrorDialog(getString(R.string.pattern_password_err_dialog_msg_wifi));
                return;
            }
            // Normalised before sending, for example "aa:bb:cc" becomes "AA-BB-CC" with an
            // uppercase locale.
            MACAddress = MACAddress.toUpperCase(Locale.getDefault()).replaceAll(":", "-");
        }
        // サーバに送信
        CheckTask task = new CheckTask();
        // Inputs are set on the task before execute, because doInBackground reads them on the
        // worker thread.
        task.MACAddress = MACAddress;
        task.liveCheckFlag = liveCheckFlag;
        // The task updates panel and flags in the background and reacts in onPostExecute on the
        // main thread.
        task.execute();
    }

    /**
     * 解錠リクエストを送信します。
     */
    private void showAccessDialog() {
        // アクティビティ初期化時に取得できなかった場合は再取得する
        if (MACAddress == null) {
            SharedPreferences prefs = getSharedPreferences("mdtablet", MODE_PRIVATE);
            MACAddress = prefs.getString("taminal_id", null);
            // Same lookup and normalisation as showCheckDialog; whichever runs first fills the
            // shared field.
            if (MACAddress == null) {
                showErrorDialog(getString(R.string.pattern_password_err_dialog_msg_wifi));
                return;
            }
            MACAddress = MACAddress.toUpperCase(Locale.getDefault()).replaceAll(":", "-");
        }

        // 解錠中のダイアログを生成
        progress = new ProgressDialog(CameraActivity.this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Cannot be dismissed by the user; UnlockTask.onPostExecute dismisses it when the reply
        // arrives.
        progress.setCancelable(false);
        progress.setTitle(R.string.pattern_password_access_dialog_title);
        progress.setMessage(getString(R.string.pattern_password_access_dialog_msg));
        progress.show();

        //リクエストデータの送信
        UnlockTask task = new UnlockTask();
        // Takes the value the barcode callback stored in the activity field just before calling
        // this method.
        task.qrPassword = qrPassword;
        task.MACAddress = MACAddress;
        task.controlPanelId = panel.id;
        task.execute();
    }

    /**
     * 確認ダイアログを表示します。
     *
     * @param panel ControlPanelオブジェクト
     */
    private void showMessageDialog(ControlPanel panel, String message) {
        // Shows the server's unlock message; OK and cancel both finish the activity, so this is
        // the end of a successful unlock.
        Builder dialog = new Builder(this);
        dialog.setTitle(panel.serviceName);
        // メッセージ取得できなかった場合は表示用文言へ
        if ("".equals(message)) {
            // An empty server message falls back to the built-in confirmation text.
            dialog.setMessage(getString(R.string.pattern_password_confirm_dialog_msg));
        } else {
            dialog.setMessage(message);//サーバーからのメッセージ
        }
        dialog.setNegativeButton(R.string.pattern_password_confirm_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        // キャンセルしたとき
        dialog.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        // Kept in alertDialog so showErrorDialog and the screen transitions can dismiss it.
        alertDialog = dialog.create();
        alertDialog.show();
    }

    /**
     * 確認ダイアログを表示します。
     *
     * @param panel ControlPanelオブジェクト
     */
    private void showConfirmDialog(final ControlPanel panel, final String reservationId, final boolean unlock) {
        // アラートダイアログを生成
        Builder dialog=new Builder(this);
        // Offers extend or exit after an unlock or auto-extension that returned a reservation id.
        dialog.setTitle("予約延長");
        dialog.setMessage("退出しますか、延長しますか？");
        dialog.setPositiveButton(R.string.pattern_password_err_dialog_btn_extension, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // unlock true (after an unlock) sends extension_flag "0"; unlock false (after
                // auto-extension) sends "1".
                startReservationDetailActivity(reservationId, unlock);
            }
        });
        dialog.setNegativeButton(R.string.pattern_password_err_dialog_btn_exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                //退出しますを選んだ
                UnlockTask task = new UnlockTask();
                task.qrPassword = qrPassword;
                task.MACAddress = MACAddress;
                task.controlPanelId = panel.id;
                // "1" sends the unlock again as an exit; in onPostExecute it skips this confirm
                // dialog, so the plain message dialog follows.
                task.unlockPermission = "1";
                task.execute();
            }
        });

        // キャンセルした時の処理
        dialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                // Backing out of the choice closes the screen without extending or exiting.
                finish();
            }
        });

        // Not stored in alertDialog, so later calls cannot dismiss it.
        dialog.create().show();
    }

    /**
     * エラーダイアログを表示します。
     *
     * @param message メッセージ
     */
    private void showErrorDialog(String message) {
        // Every exit from the error dialog finishes the activity.
        Builder dialog = new Builder(this);
        dialog.setTitle(R.string.pattern_password_err_dialog_title);
        dialog.setMessage(message);
        dialog.setPositiveButton(R.string.pattern_password_err_dialog_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        // Dismisses the previously tracked dialog before replacing the reference, so it is not
        // left open untracked.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        dialog.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        // The new dialog becomes the tracked one; a successful CheckTask dismisses it when a retry
        // succeeds.
        alertDialog = dialog.create();
        alertDialog.show();
    }

    /**
     * エラーダイアログを表示します。
     *
     * @param baseId           ベースID
     * @param spaceId          スペースID
     * @param spaceAttributeId スペースの属性ID
     */
    private void showErrorConfirmDialog(final String baseId, final String spaceId, final String spaceAttributeId) {
        Builder dialog = new Builder(this);
        // Shown when the unlock failed with status "-1" and the server returned base, space and
        // attribute ids but no reservation id.
        dialog.setTitle("予約");
        dialog.setMessage("予約の登録が確認できませんでした。\n予約入力画面を表示しますか？");
        dialog.setPositiveButton(R.string.pattern_password_err_dialog_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // OK opens reservation entry with the three ids; cancel or back finishes the
                // activity.
                startReservationActivity(baseId, spaceId, spaceAttributeId);
            }
        });
        dialog.setNegativeButton(R.string.pattern_password_err_dialog_btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        dialog.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        dialog.create().show();
    }

    /**
     * 予約入力画面に遷移します。
     *
     * @param baseId           ベースID
     * @param spaceId          スペースID
     * @param spaceAttributeId スペースの属性ID
     */
    private void startReservationActivity(String baseId, String spaceId, String spaceAttributeId) {
        // アクティビティ遷移時に前アクティビティのタイマーを停止する。
        if (timer != null) {
            // Same steps as cancelTimer; registTimer is left to onDestroy, which the finish below
            // leads to.
            timer.cancel();
            timer.purge();
            timer = null;
            count = 0;
        }
        // アクティビティ遷移時に前アクティビティのアラートダイアログを閉じる。
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        // 予約画面に遷移
        Intent intent = new Intent(this, ReservationActivity.class);
        intent.putExtra("serviceName", panel.serviceName);
        intent.putExtra("id", panel.id);
        intent.putExtra("name", panel.name);
        intent.putExtra("imageUrl", panel.imageUrl);
        // Panel data, flags and the scanned code are forwarded so the next screen can rebuild the
        // same context.
        intent.putExtra("image", panel.image);
        intent.putExtra("unlock_flag", unlock_flag);
        intent.putExtra("reception_flag", reception_flag);
        intent.putExtra("floor_list_flag", floor_list_flag);
        intent.putExtra("screen_saver_flag", screen_saver_flag);
        intent.putExtra("screen_saver_message", panel.screenSaverMessage);
        intent.putExtra("base_id", baseId);
        intent.putExtra("space_id", spaceId);
        intent.putExtra("space_attribute_id", spaceAttributeId);
        // The scanned code goes along so the reservation screen can use it without a new scan.
        intent.putExtra("qr_password", qrPassword);
        startActivity(intent);
        // 本画面を終了
        finish();
    }

    /**
     * 予約延長・詳細画面に遷移します。
     *
     * @param reservationId 予約ID
     * @param extension     延長かどうか
     */
    private void startReservationDetailActivity(String reservationId, boolean extension) {
        // アクティビティ遷移時に前アクティビティのタイマーを停止する。
        if (timer != null) {
            // Stops the idle timer and resets count, as cancelTimer does.
            timer.cancel();
            timer.purge();
            timer = null;
            count = 0;
        }
        // アクティビティ遷移時に前アクティビティのアラートダイアログを閉じる。
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        // 予約詳細画面に遷移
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
        // The reservation id comes from the unlock or auto-extension reply.
        intent.putExtra("reservation_id", reservationId);
        intent.putExtra("qr_password", qrPassword);
        //退出フラグセット
        if (extension) {
            //延長
            intent.putExtra("extension_flag", "0");
        } else {
            //退出
            intent.putExtra("extension_flag", "1");
        }
        // extension true gives "0" and false gives "1"; see showConfirmDialog for which caller
        // passes which.
        startActivity(intent);
        // 本画面を終了
        finish();
    }

    /**
     * 受付画面に遷移します。
     */
    private void startReceptionActivity() {
        // アクティビティ遷移時に前アクティビティのタイマーを停止する。
        cancelTimer();
        // Both timers stop here, so an idle tick or recheck cannot fire while the next screen
        // runs.
        cancelRegistTimer();
        // アクティビティ遷移時に前アクティビティのアラートダイアログを閉じる。
        if (alertDialog != null) {
            // This method does not finish the activity; onCreate finishes it itself, while the
            // idle timer, the button and CheckTask leave it on the back stack.
            alertDialog.dismiss();
            alertDialog = null;
        }

        Intent intent;
        // When both floor list and reception are enabled, the floor list wins.
        if (floor_list_flag) {
            intent = new Intent(this, FloorListActivity.class);
        } else {
            intent = new Intent(this, ReceptionActivity.class);
        }
        intent.putExtra("serviceName", panel.serviceName);
        intent.putExtra("name", panel.name);
        intent.putExtra("imageUrl", panel.imageUrl);
        intent.putExtra("image", panel.image);
        // Fixed value passed through unchanged to the next screen.
        intent.putExtra("type", "kana");
        intent.putExtra("unlock_flag", unlock_flag);
        intent.putExtra("reception_flag", reception_flag);
        intent.putExtra("floor_list_flag", floor_list_flag);
        intent.putExtra("screen_saver_flag", screen_saver_flag);
        intent.putExtra("qr_flag", qr_flag);
        intent.putExtra("screen_saver_message", panel.screenSaverMessage);
        // No reservation or QR password extras are sent, only panel display data and the flags.
        startActivity(intent);

    }

    /**
     * スクリーンセーバーに遷移します。
     */
    private void startScreenSaverActivity() {
        // アクティビティ遷移時に前アクティビティのタイマーを停止する。
        cancelTimer();

        // Only the idle timer stops; when the user returns, onResume runs a check that restarts it
        // when unlock or screen saver is on.
        Intent intent = new Intent(this, ScreenSaverActivity.class);
        // Reuses an existing screen saver instance instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("screen_saver_message", panel.screenSaverMessage);
        startActivity(intent);
    }

    /**
     * QRコード読み込みを開始します。
     */
    private void startQrDecode() {
        // Setting this first makes the QR button act as stop and lets checkCount close the scanner
        // after the idle limit.
        nowDecoding = true;
        //QRコードで解錠 ボタン
        Button qrButton = (Button) findViewById(R.id.qr_btn_unlock);
        // stopQrDecode sets the same background resource.
        qrButton.setBackgroundResource(R.drawable.qr_button_background);
        // テキスト
        mBarcodeViewText = findViewById(R.id.barcodeViewText);
        // These lookups store the views in fields, and stopQrDecode relies on them.
        mBarcodeViewBtnText = findViewById(R.id.barcodeViewBtnText);
        mQrButtonLayout = findViewById(R.id.qrButtonLayout);

        // Shows the live preview and its stop button and hides the placeholder, texts and start
        // button.
        mBarcodeView.setVisibility(View.VISIBLE);//コンパウンドバーコード View
        mBarcodeViewDummy.setVisibility(View.GONE);//QR読み取り枠の背景
        mBarcodeViewText.setVisibility(View.GONE);//案内用テキスト
        mBarcodeViewBtnText.setVisibility(View.GONE);//案内用テキスト
        mQrButtonLayout.setVisibility(View.GONE);//QRコードで解錠 ボタン
        mQrButton.setVisibility(View.VISIBLE);//QRコードで解錠 ボタン

        if (firstDecoding) {
            // The decode callback is registered only on the first start; later starts only resume
            // the preview.
            firstDecoding = false;
            // QRコード読み込み用
            mBarcodeView.decodeSingle(new BarcodeCallback() {
                @Override
                public void barcodeResult(BarcodeResult result) {
                    // The scanned text goes into the field that showAccessDialog and
                    // showConfirmDialog send to the server.
                    qrPassword = result.getText();//QR読み取りの値

                    // QRコードが正しく読み取れたかのチェック
                    final Pattern pattern = Pattern.compile("^[0-9a-z]*$");
                    final Matcher matcher = pattern.matcher(qrPassword);
                    if (matcher.find()) {
                        //解錠中
                        showAccessDialog();
                    } else {
                        // Replaces any tracked dialog with the invalid-code message.
                        if (alertDialog != null) {
                            alertDialog.dismiss();
                        }
                        Builder dialog = new Builder(CameraActivity.this);
                        dialog.setTitle("QR Code value");
                        dialog.setMessage("解錠用QRコードが正しくありません。");
                        dialog.setNegativeButton(R.string.pattern_password_confirm_dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });
                        // Closing it with back ends the screen, as OK does.
                        dialog.setOnCancelListener(new OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        });
                        // Tracked so a later error dialog dismisses it instead of stacking on top.
                        alertDialog = dialog.create();
                        alertDialog.show();
                    }
                }

                @Override
                public void possibleResultPoints(List<ResultPoint> resultPoints) {
                }
            });
        } else {
            // Resumes the preview without registering a new decode callback.
            mBarcodeView.resume();
        }
    }

    /**
     * QRコード読み込みを終了します。
     */
    private void stopQrDecode() {
        // Clearing the flag makes the QR button start scanning again and stops checkCount from
        // stopping it twice.
        nowDecoding = false;
        Button qrButton = (Button) findViewById(R.id.qr_btn_unlock);
        qrButton.setBackgroundResource(R.drawable.qr_button_background);
        mBarcodeView.setVisibility(View.GONE);//コンパウンドバーコード View
        mBarcodeViewDummy.setVisibility(View.VISIBLE);//QR読み取り枠の背景
        mBarcodeViewText.setVisibility(View.VISIBLE);//案内用テキスト
        mBarcodeViewBtnText.setVisibility(View.VISIBLE);
        mQrButtonLayout.setVisibility(View.VISIBLE);
        mQrButton.setVisibility(View.GONE);
        // Pauses the camera after the views are switched back to the placeholder.
        mBarcodeView.pause();
    }

    /**
     * 指定時間操作無しの場合は待受画面に遷移します。
     */
    private void checkCount() {
        // 受付画面遷移秒数
        int moveWaitTime = getResources().getInteger(R.integer.move_wait_time);
        // Both limits are in ticks of the one-second timer, so a value of 30 means about 30 idle
        // seconds.
        int screenSaverTime = getResources().getInteger(R.integer.screen_saver_time);

        // カウント
        count++;
        // QRコード読み取り処理のカウント
        if (nowDecoding && count >= moveWaitTime) {
            // The reset means the reception and screen-saver checks below count again from zero
            // after the scanner closes.
            count = 0;
            stopQrDecode();
        }
        // 受付ボタン表示時
        if ((reception_flag || floor_list_flag) && count >= moveWaitTime) {
            // Stops ticking before starting the next screen, so this check cannot run again while
            // that screen is open.
            cancelTimer();
            count = 0;
            // 受付画面に遷移
            startReceptionActivity();
        }
        // スクリーンセーバー表示時
        if (screen_saver_flag && count >= screenSaverTime) {
            // With reception or floor list on and screen_saver_time no larger than move_wait_time,
            // the reception branch reaches its limit first and resets count.
            cancelTimer();
            count = 0;
            // スクリーンセーバ画面に遷移
            startScreenSaverActivity();
        }
    }

    /**
     * スマホの場合はtrue。
     * タブレットの場合はfalse。
     */
    private boolean isPhone() {
        // Masks the screen size bits; SMALL and NORMAL, and an undefined size of 0, count as
        // phone, while LARGE and XLARGE count as tablet.
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                < Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * タイマーを停止します。
     */
    private void cancelTimer() {

        // Null-safe, so it is called freely before each new timer and on every exit path.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            // A cancelled Timer cannot be reused, so the field is cleared and the next start
            // creates a new one.
            timer = null;
            count = 0;
        }
    }

    /**
     * タイマーを停止します。
     */
    private void cancelRegistTimer() {

        if (registTimer != null) {
            // A cancelled java.util.Timer cannot be scheduled again, so the field is nulled. Each
            // reschedule creates a new Timer.
            registTimer.cancel();
            registTimer.purge();
            registTimer = null;
        }
    }

    @Override
    public void onClick(View v) {//クリックしたら
        // Each back button returns to MainActivity, bringing an existing instance forward, and
        // finishes this screen.
        switch (v.getId()) {
            case R.id.actionbar_btn_back:
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
                break;

            case R.id.qr_btn_back:
                Intent qr_intent = new Intent(this, MainActivity.class);
                qr_intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(qr_intent);
                finish();
                break;

            case R.id.qr_btn_back_b:
                Intent qr_intent_b = new Intent(this, MainActivity.class);
                qr_intent_b.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(qr_intent_b);
                finish();
                break;

            case R.id.qr_btn_stop:
                // Only closes the scanner; the screen and the idle timer stay as they are.
                stopQrDecode();
                break;

            case R.id.qr_btn_unlock:
                // The same button toggles scanning, using nowDecoding as the current state.
                if (!nowDecoding) {
                    startQrDecode();
                } else {
                    stopQrDecode();
                }
                break;

            case R.id.policy:
                // Opens the policy address from a string resource in whatever app handles
                // ACTION_VIEW for it.
                Uri uri = Uri.parse(getString(R.string.url_policy));
                Intent intent_b = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent_b);
                break;

            case R.id.actionbar_btn_reception:
                // 受付ボタン
                startReceptionActivity();
                // The activity stays open behind the reception screen.
                break;

            default:
                break;
        }
    }

    //------------- ControlPanelクラス -------------

    /**
     * コントロールパネルの情報を保持するクラスです。
     */
    private static class ControlPanel {

        /**
         * Filled first from the launch extras, then overwritten by each successful CheckTask.
         */
        public String id = null;
        public String serviceName = null;
        public String name = null;
        public String imageUrl = null;
        public Bitmap image = null;
        /**
         * The panel's own MAC value from the server, separate from the activity's terminal id; a
         * non-empty value other than "null" turns unlock on.
         */
        public String MACAddress = null;
        public String receptionSetId = null;
        public String floorListId = null;
        /**
         * Only the exact string "1" turns the screen saver on.
         */
        public String screenSaverFlag = null;
        public String screenSaverMessage = null;
    }

    //------------- AsyncTaskクラス -------------
    private class UnlockTask extends AsyncTask<Void, Void, String> {

        /**
         * Inputs are set by the caller before execute; the fields after them hold reply data that
         * doInBackground writes and onPostExecute reads.
         */
        public String MACAddress = null;
        public String qrPassword = null;
        public String controlPanelId = "";
        /**
         * "0" asks for a normal unlock; the exit choice in showConfirmDialog sends "1".
         */
        public String unlockPermission = "0";
        String reservationMsg = "";
        /**
         * Stays "0" unless a reply is parsed, so network and exception failures never take the
         * "-1" branches in onPostExecute.
         */
        String status = "0";
        String baseId = null;
        String spaceId = null;
        String spaceAttributeId = null;
        String reservationId = null;

        @Override
        protected String doInBackground(Void... params) {
            // A null return means success; any string is an error message for onPostExecute.
            String result = null;

            try {
                // リスエストデータ作成
                JSONObject requestJson = new JSONObject();
                requestJson.put("terminal_id", MACAddress);
                requestJson.put("qr_password", qrPassword);
                requestJson.put("control_panel_id", controlPanelId);
                requestJson.put("unlock_permission", unlockPermission);

                // Posts the JSON as a form-style body, for example
                // json={"terminal_id":"AA-BB",...}.
                StringEntity entity = new StringEntity("json=" + requestJson.toString());

                // 結果を送信
                String url = getString(R.string.url_api_terminal_qr);
                Connection connection = new Connection(CameraActivity.this);
                connection.post(url, entity);
                // Any status other than 200 reports the default error message.
                if (connection.getStatusCode() == HttpStatus.SC_OK) {
                    String json = connection.getString();
                    JSONObject jsonObj = new JSONObject(json);

                    // getString throws when the key is absent, so a reply without "status" lands
                    // in the catch with the default message.
                    status = jsonObj.getString("status");
                    // Success reads "message" with getString too; a "0" reply without it is caught
                    // and reported as the default error.
                    if (status.equals("0")) {
                        // 成功メッセージ
                        reservationMsg = jsonObj.getString("message");
                        result = null;
                        if (jsonObj.has("param")) {
                            JSONObject json_param = jsonObj.getJSONObject("param");
                            if (json_param.has("reservation_id")) {
                                // A reservation id on success leads onPostExecute to the
                                // extend-or-exit dialog.
                                reservationId = json_param.getString("reservation_id");
                            }
                        }
                        return result;
                    } else if (status.equals("-1")) {
                        // 予約画面への遷移情報
                        if (jsonObj.has("param")) {
                            JSONObject json_param = jsonObj.getJSONObject("param");
                            // The three ids are taken only when all are present, so baseId stays
                            // null if any is missing.
                            if (json_param.has("base_id") && json_param.has("space_id") && json_param.has("space_attribute_id")) {
                                baseId = json_param.getString("base_id");
                                spaceId = json_param.getString("space_id");
                                spaceAttributeId = json_param.getString("space_attribute_id");
                            }
                            //予約IDを持っていたら予約詳細へ遷移
                            if (json_param.has("reservation_id")) {
                                // When this is set, onPostExecute tries auto-extension first,
                                // ahead of the reservation entry offer.
                                reservationId = json_param.getString("reservation_id");
                            }

                        }
                    }

                    // メッセージを取得
                    result = jsonObj.getString("message");
                    // 存在しない場合は定型文
                    if (result == null) {
                        result = getString(R.string.pattern_password_err_dialog_msg_default);
                    }
                } else {
                    // 通信エラー時は定型文
                    result = getString(R.string.pattern_password_err_dialog_msg_default);
                }
            } catch (Exception e) {
                // 例外時は定型文
                e.printStackTrace();
                // Covers JSON build and parse failures as well as connection errors, all reported
                // as the default message.
                result = getString(R.string.pattern_password_err_dialog_msg_default);
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismisses the spinner from showAccessDialog before any sound or dialog.
            progress.dismiss();
            // 結果判定
            if (result == null) {
                // 成功音
                soundPool.play(soundCorrectId, 1.0F, 1.0F, 0, 0, 1.0F);
                // 確認ダイアログを表示
                // 解錠後に予約IDを取得予約IDがあれば延長・退出ダイアログへ遷移
                if (reservationId != null && !unlockPermission.equals("1")) {
                    // The exit request from showConfirmDialog sends "1", so it skips this branch
                    // and ends with the message dialog.
                    showConfirmDialog(panel, reservationId, true);
                } else {
                    //JSONから解錠成功メッセージを受け取る
                    showMessageDialog(panel, reservationMsg);//、メッセージを渡す　解錠しましたの文言
                }
            } else {
                // エラー音
                soundPool.play(soundIncorrectId, 1.0F, 1.0F, 0, 0, 1.0F);
                //パスワードエラーの場合は自動延長
                if (status.equals("-1") && reservationId != null) {
                    // Status "-1" with a reservation id requests an automatic extension for that
                    // reservation; AutoExtensionTask then shows the next dialog.
                    AutoExtensionTask task = new AutoExtensionTask();
                    task.qrPassword = qrPassword;
                    task.MACAddress = MACAddress;
                    task.controlPanelId = controlPanelId;
                    task.reservationId = reservationId;
                    task.execute();
                    // Returns early so unlocked is set by AutoExtensionTask when it finishes, not
                    // here.
                    return;
                } else if (status.equals("-1") && baseId != null) {
                    // パスワードエラー時にベースIDが返る場合は予約入力の確認
                    showErrorConfirmDialog(baseId, spaceId, spaceAttributeId);
                } else {
                    // エラーダイアログを表示
                    showErrorDialog(result);
                }

            }
            // Set after every outcome except the auto-extension hand-off above.
            unlocked = true;
        }
    }

    /**
     * Posts only the terminal id and reservation id to the auto-extension API; status "0" leads to
     * the extend-or-exit dialog, anything else to the error dialog.
     */
    private class AutoExtensionTask extends AsyncTask<Void, Void, String> {

        /**
         * Copied from the failed UnlockTask before execute.
         */
        public String MACAddress = null;
        public String qrPassword = null;
        public String controlPanelId = "";
        public String reservationId = null;
        String reservationMsg = "";
        String status = "0";
        String baseId = null;
        String spaceId = null;
        String spaceAttributeId = null;

        @Override
        protected String doInBackground(Void... params) {
            String result = null;

            try {
                // リスエストデータ作成
                JSONObject requestJson = new JSONObject();
                // Only these two values go into the request body.
                requestJson.put("terminal_id", MACAddress);
                requestJson.put("reservation_id", reservationId);

                StringEntity entity = new StringEntity("json=" + requestJson.toString());

                // 結果を送信
                String url = getString(R.string.url_api_terminal_auto_extension);
                Connection connection = new Connection(CameraActivity.this);
                connection.post(url, entity);
                if (connection.getStatusCode() == HttpStatus.SC_OK) {
                    String json = connection.getString();
                    JSONObject jsonObj = new JSONObject(json);

                    status = jsonObj.getString("status");
                    // Success needs only status "0"; no message is read on this path.
                    if (status.equals("0")) {
                        result = null;
                        return result;
                    }

                    // メッセージを取得
                    result = jsonObj.getString("message");
                    // 存在しない場合は定型文
                    if (result == null) {
                        result = getString(R.string.pattern_password_err_dialog_msg_default);
                    }
                } else {
                    // 通信エラー時は定型文
                    result = getString(R.string.pattern_password_err_dialog_msg_default);
                }
            } catch (Exception e) {
                // 例外時は定型文
                e.printStackTrace();
                result = getString(R.string.pattern_password_err_dialog_msg_default);
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The spinner was already dismissed by UnlockTask; dismissing a closed dialog again
            // has no visible effect.
            progress.dismiss();
            // 結果判定
            if (result == null) {
                // 確認ダイアログを表示
                showConfirmDialog(panel, reservationId, false);
            } else {
                // エラーダイアログを表示
                showErrorDialog(result);
            }
            // Marks the unlock flow as finished whichever way the extension ended.
            unlocked = true;
        }
    }

    /**
     * Registration check: posts the terminal id, refreshes panel data and flags on success, and in
     * onPostExecute redraws the header and picks buttons, a hand-off, or a retry schedule.
     */
    private class CheckTask extends AsyncTask<Void, Void, String> {

        public String MACAddress = null;
        /**
         * False for the check run from onResume, which may restart the idle timer; true for the
         * timed rechecks, which leave the idle count running.
         */
        public boolean liveCheckFlag = false; //定期確認時true
        /**
         * Set only when an exception occurs; a non-200 reply or an error status shows the error
         * dialog without a retry.
         */
        private boolean retryFlag = false;

        @Override
        protected String doInBackground(Void... params) {
            String result = null;

            try {
                JSONObject requestJson = new JSONObject();
                requestJson.put("terminal_id", MACAddress);
                // Sent as the number 1 on every check.
                requestJson.put("save_access_time", 1);

                StringEntity entity = new StringEntity("json=" + requestJson.toString());

                // 結果を送信
                String url = getString(R.string.url_api_terminal_regists);
                Connection connection = new Connection(CameraActivity.this);
                connection.post(url, entity);
                // Anything other than 200 gives the default message with no retry.
                if (connection.getStatusCode() == HttpStatus.SC_OK) {
                    String json = connection.getString();
                    JSONObject jsonObj = new JSONObject(json);
                    // ステータスを取得
                    String status = jsonObj.getString("status");
                    if (status.equals("0")) {
                        // An empty control panel id with status "0" counts as not registered and
                        // follows the error path below.
                        if (!jsonObj.getString("control_panel_id").equals("")) {
                            panel.id = jsonObj.getString("control_panel_id");
                            panel.serviceName = jsonObj.getString("control_panel_service_name");
                            panel.name = jsonObj.getString("control_panel_name");
                            panel.imageUrl = jsonObj.getString("control_panel_image_url");
                            // Keys read with getString are required; a missing one throws, and the
                            // catch schedules a retry.
                            panel.MACAddress = jsonObj.getString("mac_address");
                            panel.receptionSetId = jsonObj.getString("reception_set_id");
                            // Both keys are optional. A missing key reads as "", so each is read
                            // on its own and neither keeps a value from an earlier check.
                            panel.floorListId = jsonObj.optString("floor_list_id");
                            qr_auth = jsonObj.optString("qr_auth");
                            panel.screenSaverFlag = jsonObj.getString("screen_saver_flag");
                            panel.screenSaverMessage = jsonObj.getString("screen_saver_text");
                            // Reuses the connection for the image, so the status check below
                            // refers to the image request.
                            connection.load(panel.imageUrl);
                            if (connection.getStatusCode() == HttpStatus.SC_OK) {
                                try {
                                    // On failure the previous panel image is kept.
                                    panel.image = connection.getBitmap();
                                } catch (IOException ignored) {
                                }
                            }

                            // The server may send "null" as text, so "", "null" and null all count
                            // as absent.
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
                            if ("1".equals(panel.screenSaverFlag)) {
                                screen_saver_flag = true;
                            } else {
                                screen_saver_flag = false;
                            }
                            // A missing qr_auth reads as "" and turns QR off, which sends
                            // onPostExecute back to MainActivity.
                            if ("1".equals(qr_auth)) {
                                qr_flag = true;
                            } else {
                                qr_flag = false;
                            }
                        } else {
                            // With getString this is never null; an empty message is replaced by
                            // the not-registered text below.
                            result = jsonObj.getString("message");
                            // 存在しない場合は定型文
                            if (result == null) {
                                result = getString(R.string.pattern_password_err_dialog_msg_default);
                            }
                            if (result.equals("")) {
                                result = getString(R.string.pattern_password_err_dialog_msg_not_regist);
                            }
                            // Only unlock, reception and floor list are cleared; screen_saver_flag
                            // and qr_flag keep their last values.
                            unlock_flag = false;
                            reception_flag = false;
                            floor_list_flag = false;
                        }

                    } else {
                        // メッセージを取得
                        result = jsonObj.getString("message");
                        // 存在しない場合は定型文
                        if (result == null) {
                            result = getString(R.string.pattern_password_err_dialog_msg_default);
                        }
                        if (result.equals("")) {
                            result = getString(R.string.pattern_password_err_dialog_msg_not_regist);
                        }
                        // Error status clears the same three flags as an unregistered panel.
                        unlock_flag = false;
                        reception_flag = false;
                        floor_list_flag = false;
                    }
                } else {
                    // 通信エラー時は定型文
                    result = getString(R.string.pattern_password_err_dialog_msg_default);
                }
            } catch (Exception e) {
                // 例外時はリトライする
                retryFlag = true;
                e.printStackTrace();
                result = getString(R.string.pattern_password_err_dialog_msg_default);
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // 結果判定
            if (result == null) {

                // Closes an error dialog left by an earlier failed check, so a successful retry
                // removes it.
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }

                // サービス名
                ((TextView) findViewById(R.id.control_panel_service_name)).setText(panel.serviceName);
                // ロケーション名
                ((TextView) findViewById(R.id.control_panel_name)).setText(panel.name);
                // イメージ
                ImageView image = (ImageView) findViewById(R.id.control_panel_image);
                // The image view may be missing in a layout, and the download may have failed.
                if (panel.image != null && image != null) {
                    image.setImageBitmap(panel.image);
                }
                // QR enabled: the screen stays and its buttons are rearranged; otherwise the app
                // goes back to MainActivity.
                if (qr_flag) {// QR認証が有効な場合
                    // Restarting resets count to 0, so a live recheck skips this step and the idle
                    // count keeps running.
                    if ((unlock_flag || screen_saver_flag) && !liveCheckFlag) {
                        cancelTimer();
                        timer = new Timer(true);
                        timer.scheduleAtFixedRate(new TimerTask() {
                            // 実行したい内容
                            @Override
                            public void run() {
                                // ハンドラーを使用
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        checkCount();
                                    }
                                });
                            }
                        }, 1000, 1000); // 初回1000ms（1秒）後、1000ms（1秒）間隔
                    }

                    // 受付ボタン・解錠ボタンボタンの表示切替
                    if (unlock_flag && (reception_flag || floor_list_flag)) {
                        // Same button layout as onCreate uses for unlock plus reception or floor
                        // list.
                        findViewById(R.id.actionbar_btn_dummy).setVisibility(View.INVISIBLE);
                        //　ボタンの処理
                        findViewById(R.id.actionbar_btn_reception).setVisibility(View.VISIBLE);
                    } else if (unlock_flag) {//解錠のみ
                        // Unlock only is the one branch that schedules a recheck, and each live
                        // check that lands here schedules the next.
                        findViewById(R.id.actionbar_btn_dummy).setVisibility(View.GONE);
                        //　ボタンの処理
                        findViewById(R.id.actionbar_btn_reception).setVisibility(View.INVISIBLE);
                        //一定時間後に再度登録状況を確認
                        int registCheckTime = getResources().getInteger(R.integer.regist_check_time);
                        // Replaces any pending recheck so only one is queued.
                        cancelRegistTimer();
                        registTimer = new Timer(true);
                        // regist_check_time is in seconds; for example 60 waits 60000 ms before a
                        // live check runs on the main thread.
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
                        }, registCheckTime * 1000);

                    } else if (reception_flag || floor_list_flag) {
                        // The activity stays open behind the reception or floor list screen, and
                        // its idle timer is stopped there.
                        startReceptionActivity();//受付画面があれば
                    } else {
                        //連動なし QR
                        findViewById(R.id.actionbar_btn_dummy).setVisibility(View.GONE);
                        //　ボタンの処理
                        findViewById(R.id.actionbar_btn_reception).setVisibility(View.INVISIBLE);
                    }
                } else {
                    //qr_auth＝’0’の場合スタンバイ画面のロゴ画面へ遷移
                    cancelTimer();
                    // Both timers stop before leaving, so neither fires after finish.
                    cancelRegistTimer();
                    Intent intent = new Intent(CameraActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    // Finishes so QR scanning is unavailable until the app opens this screen
                    // again.
                    finish();
                }

            } else {
                // エラーダイアログを表示
                showErrorDialog(result);

                // サービス名
                ((TextView) findViewById(R.id.control_panel_service_name)).setText(R.string.pattern_password_control_panel_service_name);
                // ロケーション名
                ((TextView) findViewById(R.id.control_panel_name)).setText(R.string.pattern_password_control_panel_name);
                // デフォルトイメージ
                Drawable drawable = getResources().getDrawable(R.drawable.pattern_password_img);
                ((ImageView) findViewById(R.id.control_panel_image)).setImageDrawable(drawable);

                // On failure the reception button is hidden, leaving no way to the reception
                // screen from here.
                findViewById(R.id.actionbar_btn_dummy).setVisibility(View.GONE);
                findViewById(R.id.actionbar_btn_reception).setVisibility(View.INVISIBLE);

                // リトライフラグが立っていればリトライを予約
                if (retryFlag) {
                    // Value in seconds, multiplied by 1000 below for Timer.schedule.
                    int registCheckRetryTime = getResources().getInteger(R.integer.regist_check_retry_time);
                    // リトライ時間
                    cancelRegistTimer();
                    // A new Timer is needed because cancelRegistTimer has just cancelled and
                    // cleared the old one.
                    registTimer = new Timer(true);
                    // registCheckRetryTime is in seconds; for example, 10 gives a 10000 ms delay
                    // before the failed check runs again with its own liveCheckFlag.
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
                    }, registCheckRetryTime * 1000);
                }
            }
        }
    }


}
