package com.telnovik.game.chess;

/**
 * The engine's tables and depth settings. Squares are those of GameEngine.board: playable row r
 * (0..9) and column c (0..8) at (r + 3) * 16 + c + 3. Tables of steps are indexed by to - from +
 * 256.
 */
public class AttackTables {

	// The level: the most plies that the computer searches, 6, 12, 18 or 24.
	public static int limitDepth = 6;
	// The slider's depth, 6 per slider level.
	public static int searchDepth = 6;

	// The board itself, shared with GameEngine.board: the code on each square, 0 for none.
	public static final int[] pieceTable = new int[256];
	// 1 on the 90 playable squares.
	public static final int[] validSquares = new int[256];
	// 1 one straight step, 2 one diagonal step, 3 a knight's jump.
	public static final int[] attackTypes = new int[512];
	// The first step from from toward to: the unit step along a rank or a file, the eye of an
	// elephant's move, the leg of a knight's jump.
	public static final int[] offsets = new int[512];
	// One step along a rank or a file, and one diagonal step.
	static final int[] STRAIGHT = { -16, -1, 1, 16 };
	static final int[] DIAGONAL = { -17, -15, 15, 17 };

	static {
		for (int r = 0; r < 10; r++) {
			for (int c = 0; c < 9; c++) {
				validSquares[(r + 3) * 16 + c + 3] = 1;
			}
		}
		// Along a rank a piece goes at most 8 files, along a file at most 9 ranks.
		for (int d = 1; d <= 9; d++) {
			if (d <= 8) {
				offsets[256 + d] = 1;
				offsets[256 - d] = -1;
			}
			offsets[256 + d * 16] = 16;
			offsets[256 - d * 16] = -16;
		}
		for (int s : STRAIGHT) {
			attackTypes[256 + s] = 1;
			// A knight jumps two steps along its leg and one step across.
			for (int across : STRAIGHT) {
				if (across != s && across != -s) {
					attackTypes[256 + 2 * s + across] = 3;
					offsets[256 + 2 * s + across] = s;
				}
			}
		}
		for (int s : DIAGONAL) {
			attackTypes[256 + s] = 2;
			offsets[256 + s] = s;
			offsets[256 + 2 * s] = s;
		}
	}
}
