package com.telnovik.game.chess;

import android.graphics.Bitmap;

/**
 * Layout figures, flags and game settings shared by the menu, the activity and the board view.
 * The layout is made for a 480 x 800 screen and scaled by boardScale; the board is ten 48-pixel
 * cells wide, so grid point (c, r) sits at (boardLeft + (c + 1) * cellWidth, boardTop + (r + 1) *
 * cellHeight).
 */
public class AppSettings {

	// Screen sides in pixels, long and short, whatever the orientation. Set by MenuActivity.
	public static float longSide = 800;
	public static float shortSide = 480;
	public static float boardScale = 1;
	public static float uiScale = 1;

	// Derived by updateLayout.
	public static float scale;
	public static float contentHeight;
	public static int screenWidth;
	public static int screenHeight;
	public static float cellWidth;
	public static float cellHeight;
	public static float pieceRadius;
	public static float pieceWidth;
	public static float pieceHeight;
	public static int boardLeft;
	// Set by ChessBoardView.loadBitmaps, which centres the board vertically.
	public static int boardTop;
	public static int topOffset;

	// Where a dragged piece is held relative to the finger.
	public static int grabOffsetLeftX;
	public static int grabOffsetRightX;
	public static int grabOffsetY;
	public static int dragX;
	public static int dragY;

	// The slider's level, 1..5.
	public static int level = 1;
	public static boolean soundEnabled = true;
	public static boolean boardEnabled = true;
	public static boolean humanWon;
	public static boolean aiWon;
	public static int idleState = 0;
	public static int currentState = idleState;
	public static int maxUndos = 2;

	static {
		updateLayout();
	}

	/**
	 * The content is a 480-wide column (times scale), centred across the short side and as tall
	 * as the long side. The background fills that column.
	 */
	public static void updateLayout() {
		scale = boardScale;
		contentHeight = 800 * uiScale;
		screenWidth = (int) (480 * scale);
		screenHeight = (int) longSide;
		boardLeft = (int) ((shortSide - screenWidth) / 2.0f);
		cellWidth = 48 * scale;
		cellHeight = 48 * scale;
		pieceRadius = cellWidth / 2.0f;
		pieceWidth = cellWidth;
		pieceHeight = cellHeight;
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, float factor) {
		return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * factor),
				(int) (bitmap.getHeight() * factor), true);
	}

	/**
	 * Fits a full-screen bitmap, the background, to the content column.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap) {
		return Bitmap.createScaledBitmap(bitmap, screenWidth, screenHeight, true);
	}
}
