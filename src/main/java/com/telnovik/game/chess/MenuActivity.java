/*
 * Shows the start menu and opens ChessActivity or Chess2pActivity from its two entries. onCreate
 * also computes the shared screen scale and layout values in AppSettings and loads the saved
 * search depth, so these statics are set before either game screen starts.
 */
package com.telnovik.game.chess;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import com.telnovik.game.chess2p.Chess2pActivity;
import com.telnovik.game.util.Preferences;
import com.quchangli.chinesechessmaster.R;

public class MenuActivity extends Activity implements View.OnClickListener {

	private void openChessGame() {
		Intent intent = new Intent(this, ChessActivity.class);
		startActivity(intent);
	}

	private void openChess2pGame() {
		Intent intent = new Intent(this, Chess2pActivity.class);
		startActivity(intent);
	}

	public void initDisplaySettings() {
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int height = dm.heightPixels;
		int width = dm.widthPixels;

		if (height > width) {
			AppSettings.longSide = height;
			AppSettings.shortSide = width;
		} else {
			AppSettings.longSide = width;
			AppSettings.shortSide = height;
		}

		// The scale is the smaller of the short-side ratio to 480 and the long-side ratio to 800,
		// so content fits both ways. For example, 720x1280 gives 1.5 and 1.6, so 1.5 is used.
		float widthRatio = AppSettings.shortSide / 480.0f;
		float heightRatio = AppSettings.longSide / 800.0f;
		if (widthRatio > heightRatio) {
			AppSettings.boardScale = heightRatio;
			AppSettings.uiScale = heightRatio;
		} else {
			AppSettings.boardScale = widthRatio;
			AppSettings.uiScale = widthRatio;
		}

		AppSettings.updateLayout();

		// This centres contentHeight along the long side and is read after
		// AppSettings.updateLayout() runs.
		AppSettings.topOffset = (int) ((AppSettings.longSide - AppSettings.contentHeight) / 2.0f);

		AttackTables.limitDepth = Preferences.getInt(this,
				"LIMIT_DEPTH");
		// Any stored depth below 6 is raised to 6, the lowest level offered in ChessActivity's
		// level dialog.
		if (AttackTables.limitDepth < 6)
			AttackTables.limitDepth = 6;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_0:
			openChessGame();
			break;
		case R.id.tv_1:
			openChess2pGame();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);

		findViewById(R.id.tv_0).setOnClickListener(this);
		findViewById(R.id.tv_1).setOnClickListener(this);

		initDisplaySettings();
	}

}
