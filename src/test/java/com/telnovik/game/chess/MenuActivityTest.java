/*
 * Checks that starting the menu screen sets the search depth and the board scale, and that its two
 * entries open the computer game and the two-player game. The depth is zeroed first so that any
 * value seen after setup must have been written by the menu. A stored LIMIT_DEPTH of 18 is read
 * back unchanged, while a stored 3 comes back as 6.
 */
package com.telnovik.game.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.quchangli.chinesechessmaster.R;
import com.telnovik.game.chess2p.Chess2pActivity;
import com.telnovik.game.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

	@Test
	public void menuOpensBothGamesAndReadsTheLevel() {
		AttackTables.limitDepth = 0;
		MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);
		// Before this test writes any LIMIT_DEPTH, setup leaves the depth at 6.
		assertEquals(6, AttackTables.limitDepth);
		// 320 x 470: the height limits, 470 / 800.
		assertEquals(470 / 800f, AppSettings.scale, 1e-4);
		// A cell is 48 units scaled, so 48 * 0.5875 = 28.2 here.
		assertEquals(48 * AppSettings.scale, AppSettings.cellWidth, 1e-4);
		assertTrue(AppSettings.boardLeft > 0);

		View playComputer = menu.findViewById(R.id.tv_0);
		assertEquals(View.VISIBLE, playComputer.getVisibility());
		playComputer.performClick();
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(ChessActivity.class.getName(), next.getComponent().getClassName());
		menu.findViewById(R.id.tv_1).performClick();
		next = shadowOf(menu).getNextStartedActivity();
		assertEquals(Chess2pActivity.class.getName(), next.getComponent().getClassName());

		Preferences.putInt(menu, "LIMIT_DEPTH", 18);
		Robolectric.setupActivity(MenuActivity.class);
		assertEquals(18, AttackTables.limitDepth);
		Preferences.putInt(menu, "LIMIT_DEPTH", 3);
		Robolectric.setupActivity(MenuActivity.class);
		assertEquals(6, AttackTables.limitDepth);
	}
}
