/*
 * Hosts the single-player game screen. onCreate builds the layout with a ChessBoardView at index 0
 * of the main layout, prepares the sound pool, then starts a banner ad and loads an interstitial
 * ad. The board view calls back into playSound, showResultDialog and showLevelDialog. The result
 * dialog's buttons either reset and redraw the board or close the activity, and showing that
 * dialog also tries the interstitial. The dialog field is shared by the result and level dialogs,
 * so it holds only the one created last, and Back must be pressed twice within two seconds to
 * leave.
 */
package com.telnovik.game.chess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.telnovik.game.util.Preferences;
import com.quchangli.chinesechessmaster.R;

import java.util.HashMap;

public class ChessActivity extends Activity {

	ChessBoardView gameView;
	ViewState currentView;
	SoundPool soundPool;
	HashMap<Integer, Integer> soundIds;
	AudioManager audioManager;

	private InterstitialAd interstitialAd;
	private AdView adView;
	private RelativeLayout mainLayout;

	private long lastBackPressTime;

	private AlertDialog dialog;

	/**
	 * 初始化广告基本服务
	 */
	private void loadBannerAd() {
		adView = findViewById(R.id.ad_view);
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
		adView.loadAd(adRequest);
	}

	/**
	 * The listener requests a fresh ad after each close, so one can be ready for the next result
	 * dialog; the first load is started separately in onCreate.
	 */
	private void initInterstitialAd() {
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				loadInterstitialAd();
			}
		});
	}

	/**
	 * When no ad is ready, nothing is shown and a load is requested instead, so a later call may
	 * succeed.
	 */
	private void showInterstitialAd() {
		if (interstitialAd != null && interstitialAd.isLoaded()) {
			interstitialAd.show();
		} else {
			loadInterstitialAd();
		}
	}

	/**
	 * interstitialAd must already exist, which onCreate ensures by calling initInterstitialAd
	 * first; the guard avoids a second request while one is in flight or an ad is waiting.
	 */
	private void loadInterstitialAd() {
		if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
			AdRequest adRequest = new AdRequest.Builder().build();
			interstitialAd.loadAd(adRequest);
		}
	}

	/**
	 * A press more than 2000 ms after the recorded one only records the time and shows a hint.
	 * Presses at t=0 and t=1500 clear gameView.active and finish, while presses at t=0 and t=2500
	 * just show the hint twice.
	 */
	private void handleBackPress() {
		if (System.currentTimeMillis() - lastBackPressTime > 2000L) {
			lastBackPressTime = System.currentTimeMillis();
			Toast.makeText(getApplicationContext(), R.string.hint_exit_click,
					Toast.LENGTH_SHORT).show();
		} else {
			gameView.active = false;
			finish();
		}
	}

	/**
	 * Adding gameView at index 0 places it beneath the other children of rl_main, which draw after
	 * it.
	 */
	public void initGameView() {
		setContentView(R.layout.main);
		mainLayout = findViewById(R.id.rl_main);
		gameView = new ChessBoardView(this);
		currentView = ViewState.GAME_VIEW;
		mainLayout.addView(gameView, 0);
	}

	/**
	 * sound must be a key registered in initSounds (1, 2, 4 or 5). Volume is the music stream's
	 * current to max ratio, and values strictly between 0 and 0.5 are lifted by 0.3. For example,
	 * 3 of 15 gives 0.2, which becomes 0.5, while 0 stays silent and 0.5 or more is unchanged.
	 */
	public void playSound(int sound, int loop) {
		if (AppSettings.soundEnabled) {
			float streamVolumeCurrent = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			float streamVolumeMax = audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float volume = streamVolumeCurrent / streamVolumeMax;
			if (0.0 < volume && 0.5 > volume) {
				volume += 0.3f;
			}

			soundPool.play(soundIds.get(sound), volume, volume, 1, loop, 1.0f);
		}
	}

	public void showResultDialog(boolean youWin) {
		dialog = new AlertDialog.Builder(this).create();
		View dialogView = View.inflate(this, R.layout.game_dialog, null);
		ImageView iv_flag = dialogView.findViewById(R.id.iv_flag);
		ImageView iv_0 = dialogView.findViewById(R.id.iv_0);
		if (youWin) {
			iv_flag.setImageResource(R.drawable.red_ribbon);
			iv_0.setImageResource(R.drawable.yingjiemian);
		} else {
			iv_flag.setImageResource(R.drawable.red_ribbon_gray);
			iv_0.setImageResource(R.drawable.shuijiemian);
		}

		dialogView.findViewById(R.id.bt_ok).setOnClickListener(dialogClickListener);
		dialogView.findViewById(R.id.bt_cancel).setOnClickListener(dialogClickListener);

		// Content and size are applied to the dialog's window after show(), so the inflated view
		// replaces the default content and fills the width.
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(dialogView);
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);

		showInterstitialAd();
	}

	public void initSounds() {
		// Up to 4 sounds play at once on the music stream; the keys are the codes that playSound
		// accepts.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		soundIds = new HashMap<Integer, Integer>();
		soundIds.put(1, soundPool.load(this, R.raw.noxiaqi, 1));
		soundIds.put(2, soundPool.load(this, R.raw.dong, 1));
		soundIds.put(4, soundPool.load(this, R.raw.win, 1));
		soundIds.put(5, soundPool.load(this, R.raw.loss, 1));

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}

	public void showLevelDialog() {
		// Depths are multiples of 6, so 6, 12, 18 and 24 give levels 0 to 3; any other result is
		// clamped into that range when checking a button.
		int currentLevel = AttackTables.limitDepth / 6 - 1;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this, R.layout.dialog_level, null);
		RadioGroup rg_level = view.findViewById(R.id.rg_level);
		final int[] radioButtons = { R.id.rb_0, R.id.rb_1, R.id.rb_2, R.id.rb_3 };
		final int[] labels = { R.string.lv_0, R.string.lv_1, R.string.lv_2, R.string.lv_3 };

		((RadioButton) rg_level.findViewById(radioButtons[currentLevel < 0 ? 0
				: (currentLevel > radioButtons.length - 1 ? radioButtons.length - 1
						: currentLevel)])).setChecked(true);

		rg_level.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				for (int i = 0; i < radioButtons.length; i++) {
					if (checkedId == radioButtons[i]) {
						// Button i maps back to depth (i+1)*6 and is saved under LIMIT_DEPTH,
						// which MenuActivity reads at startup.
						AttackTables.limitDepth = (i + 1) * 6;
						Toast.makeText(ChessActivity.this, labels[i],
								Toast.LENGTH_SHORT).show();

						Preferences.putInt(ChessActivity.this,
								"LIMIT_DEPTH", AttackTables.limitDepth);

						if (dialog != null) {
							dialog.dismiss();
							dialog = null;
						}

						break;
					}
				}
			}
		});

		// Kept in dialog so the checked-change listener can dismiss it once a level is picked.
		dialog = builder.setView(view).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to come before setContentView, which initGameView calls next.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		initGameView();

		/**
		 * modify sound volume with volume buttons
		 **/
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// soundPool and audioManager stay null until this call, so playSound and onDestroy rely on
		// it having run.
		initSounds();

		loadBannerAd();
		initInterstitialAd();
		loadInterstitialAd();
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		soundPool.release();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (audioManager != null) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
						AudioManager.ADJUST_RAISE,
						AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
						AudioManager.ADJUST_LOWER,
						AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
				return true;
			default:
				break;
			}
		}

		// Back on the game view goes to handleBackPress. Every key, Back included, returns true,
		// so none reaches the default Activity handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (currentView == ViewState.WELCOME_VIEW) {
				// 已经回到一级菜单了，不再后退
				return true;
			}

			if (currentView == ViewState.GAME_VIEW) {
				handleBackPress();
			}
			return true;
		}
		return true;
	}

	/**
	 * Both result-dialog buttons share this listener, which dismisses the dialog first. OK then
	 * resets and redraws the board for a new game, and Cancel closes the activity.
	 */
	private View.OnClickListener dialogClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}

			switch (v.getId()) {
			case R.id.bt_ok:
				gameView.resetGame();
				gameView.redraw();
				break;
			case R.id.bt_cancel:
				finish();
				break;

			default:
				break;
			}
		}
	};
}
