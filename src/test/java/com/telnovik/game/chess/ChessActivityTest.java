/*
 * Drives the game screen through its touch input, the way a player would, under Robolectric. setUp
 * opens the menu, clicks the item that starts ChessActivity and builds that activity from the
 * started intent, so the engine and view start as they do at launch. The helpers turn board rows
 * and columns into screen points, then send raw touch events to the board view. The computer's
 * reply comes later than the drag that asks for it, so tests that need it poll with awaitReply.
 * maxUndos is a static setting, so it is reset before and after each test.
 */
package com.telnovik.game.chess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.quchangli.chinesechessmaster.R;
import com.telnovik.game.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The game against the computer, started from the menu as the program starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChessActivityTest {

	ChessActivity activity;
	ChessBoardView view;
	int[] start;

	@Before
	public void setUp() {
		// Static settings outlive a test, so a limit changed by one test must not carry into the
		// next.
		AppSettings.maxUndos = 2;
		MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);
		menu.findViewById(R.id.tv_0).performClick();
		activity = Robolectric.buildActivity(ChessActivity.class, shadowOf(menu).getNextStartedActivity())
				.setup().get();
		view = activity.gameView;
		// A copy of the start position, compared later against the board after refused moves and
		// new games.
		start = view.boardCells.clone();
	}

	@After
	public void tearDown() {
		AppSettings.maxUndos = 2;
	}

	static float pointX(int col) {
		// Grid point c sits one cell in from the board's left edge; at scale 1 with boardLeft 0,
		// column 0 is at x 48.
		return AppSettings.boardLeft + (col + 1) * AppSettings.cellWidth;
	}

	static float pointY(int row) {
		return AppSettings.boardTop + (row + 1) * AppSettings.cellHeight;
	}

	boolean touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same, with no meta keys; the result is whether the view
		// took the event.
		return view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	void drag(int row, int col, int row2, int col2) {
		// A full drag (down on the source, a move, and up on the target) is what the view turns
		// into one move.
		touch(MotionEvent.ACTION_DOWN, pointX(col), pointY(row));
		touch(MotionEvent.ACTION_MOVE, pointX(col2), pointY(row2));
		touch(MotionEvent.ACTION_UP, pointX(col2), pointY(row2));
	}

	// Presses a button drawn below the board, at (cells from the board's left, cells from its top).
	void press(float col, float row) {
		// Unlike pointX and pointY, there is no extra cell here; at scale 1, (7.5, 12) is 360
		// pixels right of boardLeft and 576 below boardTop.
		touch(MotionEvent.ACTION_DOWN, AppSettings.boardLeft + col * AppSettings.cellWidth,
				AppSettings.boardTop + row * AppSettings.cellHeight);
		touch(MotionEvent.ACTION_UP, AppSettings.boardLeft + col * AppSettings.cellWidth,
				AppSettings.boardTop + row * AppSettings.cellHeight);
	}

	void awaitReply(int plies) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		// Waits up to 30 seconds, 20 ms at a time, for the history to reach plies and the turn to
		// come back.
		while ((view.moveHistory.size() < plies || !view.humanTurn) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// After a timeout these asserts fail with the counts reached, not with a hang.
		assertEquals(plies, view.moveHistory.size());
		assertTrue(view.humanTurn);
	}

	@Test
	public void boardShowsTheStartPosition() {
		assertEquals(ViewState.GAME_VIEW, activity.currentView);
		assertEquals(view, ((ViewGroup) activity.findViewById(R.id.rl_main)).getChildAt(0));
		Bitmap bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		view.drawScene(new Canvas(bitmap));
		// A sixth of a cell moves each sample off the point itself, where the grid lines cross.
		float d = AppSettings.cellWidth / 6;
		// The player's pawn on row 6 is red, the computer's chariot on row 0 dark, an empty point
		// the board's colour.
		int pawn = bitmap.getPixel((int) (pointX(0) + d), (int) (pointY(6) + d));
		int chariot = bitmap.getPixel((int) (pointX(0) + d), (int) (pointY(0) + d));
		int empty = bitmap.getPixel((int) (pointX(0) + d), (int) (pointY(7) + d));
		assertTrue(Color.red(pawn) > 150 && Color.green(pawn) < 80);
		assertTrue(Color.red(chariot) < 60 && Color.green(chariot) < 60);
		assertTrue(Color.red(empty) > 200 && Color.green(empty) > 150 && Color.blue(empty) < 150);
		// Codes are 8 + kind for the player and 16 + kind for the computer, so a pawn is 14 and a
		// chariot 20.
		assertEquals(8 + 6, view.boardCells[GameEngineTest.sq(6, 0)]);
		assertEquals(16 + 4, view.boardCells[GameEngineTest.sq(0, 0)]);
	}

	@Test
	public void dragMakesAMoveAndTheComputerReplies() throws InterruptedException {
		drag(6, 0, 4, 0);
		assertArrayEquals("two points forward is illegal", start, view.boardCells);
		drag(6, 0, 5, 0);
		assertEquals(8 + 6, view.boardCells[GameEngineTest.sq(5, 0)]);
		assertEquals(0, view.boardCells[GameEngineTest.sq(6, 0)]);
		awaitReply(2);
		int reply = view.moveHistory.peek().move;
		assertEquals(reply, GameEngine.lastMove);
		// Dividing by 16 gives 1 only for the computer's codes, 16..22, so the reply's target
		// holds a computer piece.
		assertEquals(view.boardCells[BoardUtils.highByte(reply)] / 16, 1);
		assertEquals(0, view.boardCells[BoardUtils.lowByte(reply)]);
		// Off the grid the piece goes back.
		int[] before = view.boardCells.clone();
		touch(MotionEvent.ACTION_DOWN, pointX(0), pointY(5));
		// Two cells left of column 0 is off the grid.
		touch(MotionEvent.ACTION_MOVE, pointX(0) - 2 * AppSettings.cellWidth, pointY(5));
		touch(MotionEvent.ACTION_UP, pointX(0) - 2 * AppSettings.cellWidth, pointY(5));
		assertArrayEquals(before, view.boardCells);
		assertEquals(2, view.moveHistory.size());
	}

	@Test
	public void undoTakesBackPairsUpToTheLimit() throws InterruptedException {
		AppSettings.maxUndos = 0;
		drag(6, 0, 5, 0);
		awaitReply(2);
		int[] afterFirstPair = view.boardCells.clone();
		int firstReply = view.moveHistory.peek().move;
		drag(6, 8, 5, 8);
		awaitReply(4);
		// With four plies recorded, one press takes back the last pair, leaving two.
		press(7.5f, 12f);
		assertEquals(2, view.moveHistory.size());
		assertArrayEquals(afterFirstPair, view.boardCells);
		assertEquals(firstReply, GameEngine.lastMove);
		// maxUndos 0 lets one undo in a row through.
		press(7.5f, 12f);
		assertEquals(2, view.moveHistory.size());
		assertEquals(activity.getString(R.string.tip_9), ShadowToast.getTextOfLatestToast());
		// The refusal releases the button: the next drag is a move, and the computer replies.
		drag(6, 8, 5, 8);
		assertEquals(8 + 6, view.boardCells[GameEngineTest.sq(5, 8)]);
		awaitReply(4);
	}

	@Test
	public void levelDialogSetsAndStoresTheLevel() {
		Preferences.putInt(activity, "LIMIT_DEPTH", 12);
		Robolectric.setupActivity(MenuActivity.class);
		press(4.5f, 12f);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Stored depth 12 checks rb_1 and rb_2 sets 18: the button index is depth / 6 - 1.
		assertTrue(((RadioButton) dialog.findViewById(R.id.rb_1)).isChecked());
		dialog.findViewById(R.id.rb_2).performClick();
		assertEquals(18, AttackTables.limitDepth);
		assertFalse(dialog.isShowing());
		assertEquals(activity.getString(R.string.lv_2), ShadowToast.getTextOfLatestToast());
		// Clearing the setting and reopening the menu shows that 18 is read back from the stored
		// preference.
		AttackTables.limitDepth = 6;
		Robolectric.setupActivity(MenuActivity.class);
		assertEquals(18, AttackTables.limitDepth);
	}

	@Test
	public void resultDialogStartsANewGameOrLeaves() throws InterruptedException {
		drag(6, 0, 5, 0);
		awaitReply(2);
		// true brings up the dialog whose OK button starts a new game; false, below, brings up the
		// one whose cancel button finishes the activity.
		activity.showResultDialog(true);
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_ok).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertArrayEquals(start, view.boardCells);
		assertTrue(view.moveHistory.isEmpty());
		assertFalse(activity.isFinishing());
		activity.showResultDialog(false);
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_cancel).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void thirdRoundOfACycleIsRefused() {
		int out = BoardUtils.packSquare(GameEngineTest.sq(9, 0), GameEngineTest.sq(8, 0));
		int back = BoardUtils.packSquare(GameEngineTest.sq(8, 0), GameEngineTest.sq(9, 0));
		int aiOut = BoardUtils.packSquare(GameEngineTest.sq(0, 0), GameEngineTest.sq(1, 0));
		int aiBack = BoardUtils.packSquare(GameEngineTest.sq(1, 0), GameEngineTest.sq(0, 0));
		int[] cycle = { out, aiOut, back, aiBack };
		// Both chariots step out directly on the engine; copyBoardState then copies that position
		// into the view.
		assertTrue(GameEngine.makeMove(out, 0));
		assertTrue(GameEngine.makeMove(aiOut, 0));
		view.copyBoardState();
		for (int i = 0; i < 14; i++) {
			// Fourteen records repeat out, aiOut, back, aiBack and end on aiOut, so the dragged
			// move back would start the cycle's next round.
			view.moveHistory.push(new MoveRecord(cycle[i % 4], 0));
		}
		int[] before = view.boardCells.clone();
		drag(8, 0, 9, 0);
		assertEquals(activity.getString(R.string.tip_8), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(before, view.boardCells);
		assertEquals(14, view.moveHistory.size());
	}

	@Test
	public void backTwiceLeaves() {
		// The first back press only warns; the second finishes the activity and deactivates the
		// board view.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(activity.getString(R.string.hint_exit_click), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertFalse(view.active);
	}
}
