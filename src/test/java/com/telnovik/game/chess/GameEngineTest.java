package com.telnovik.game.chess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules and the computer player. Rows r 0..9 run from the computer's side at the top to the
 * player's at the bottom; the player (8 + kind) moves first.
 */
public class GameEngineTest {

	static final int K = 0, A = 1, B = 2, N = 3, R = 4, C = 5, P = 6, ME = 8, AI = 16;

	static int sq(int r, int c) {
		return (r + 3) * 16 + c + 3;
	}

	static int mv(int r, int c, int r2, int c2) {
		return BoardUtils.packSquare(sq(r, c), sq(r2, c2));
	}

	@Before
	public void setUp() {
		GameEngine.reset();
	}

	/** An empty board but for the given pieces (code, row, column), the given side to move. */
	static void position(int side, int... pieces) {
		Arrays.fill(GameEngine.board, 0);
		for (int i = 0; i < pieces.length; i += 3) {
			GameEngine.board[sq(pieces[i + 1], pieces[i + 2])] = pieces[i];
		}
		GameEngine.side = side;
	}

	static long perft(int depth) {
		int[] moves = new int[160];
		int n = GameEngine.generate(moves, false);
		long count = 0;
		for (int i = 0; i < n; i++) {
			int captured = GameEngine.board[BoardUtils.highByte(moves[i])];
			if (GameEngine.makeMove(moves[i], 0)) {
				count += depth == 1 ? 1 : perft(depth - 1);
				GameEngine.undoMove(moves[i], captured);
			}
		}
		return count;
	}

	/** Whether isLegal and makeMove take the move, putting it back afterwards. */
	static boolean accepts(int move) {
		int captured = GameEngine.board[BoardUtils.highByte(move)];
		if (!GameEngine.isLegal(move) || !GameEngine.makeMove(move, 0)) {
			return false;
		}
		GameEngine.undoMove(move, captured);
		return true;
	}

	@Test
	public void startPositionMoveCounts() {
		assertEquals(44, perft(1));
		assertEquals(1920, perft(2));
		assertEquals(79666, perft(3));
		assertEquals(ME + K, GameEngine.board[sq(9, 4)]);
		assertEquals(AI + R, GameEngine.board[sq(0, 8)]);
	}

	@Test
	public void everyGeneratedMoveIsLegalAndNoOther() {
		int[] moves = new int[160];
		int n = GameEngine.generate(moves, false);
		int legal = 0;
		for (int from = 0; from < 256; from++) {
			for (int to = 0; to < 256; to++) {
				if (GameEngine.isLegal(BoardUtils.packSquare(from, to))) {
					legal++;
				}
			}
		}
		assertEquals(n, legal);
		for (int i = 0; i < n; i++) {
			assertTrue(GameEngine.isLegal(moves[i]));
		}
	}

	@Test
	public void pieceRulesAndTheirBlocks() {
		// King and advisor stay in the palace.
		position(0, ME + K, 9, 4, ME + A, 9, 3, AI + K, 0, 3);
		assertTrue(accepts(mv(9, 4, 8, 4)));
		assertFalse(accepts(mv(9, 4, 7, 4)));
		assertFalse(accepts(mv(9, 4, 8, 5)));
		assertTrue(accepts(mv(9, 3, 8, 4)));
		assertFalse(accepts(mv(9, 3, 8, 2)));
		assertFalse("onto an own piece", accepts(mv(9, 4, 9, 3)));
		// Elephant: two points diagonally, stopped at its eye, never across the river.
		position(0, ME + K, 9, 4, AI + K, 0, 3, ME + B, 5, 2, ME + P, 6, 3);
		assertTrue(accepts(mv(5, 2, 7, 0)));
		assertFalse("eye", accepts(mv(5, 2, 7, 4)));
		assertFalse("river", accepts(mv(5, 2, 3, 0)));
		assertFalse(accepts(mv(5, 2, 6, 2)));
		// Horse: stopped at its leg.
		position(0, ME + K, 9, 4, AI + K, 0, 3, ME + N, 5, 5, ME + P, 4, 5);
		assertTrue(accepts(mv(5, 5, 6, 7)));
		assertTrue(accepts(mv(5, 5, 7, 4)));
		assertFalse("leg", accepts(mv(5, 5, 3, 4)));
		assertFalse(accepts(mv(5, 5, 3, 3)));
		// Chariot: along a line up to the first piece, taking it when it is the other side's.
		position(0, ME + K, 9, 4, AI + K, 0, 3, ME + R, 5, 0, AI + P, 5, 3, ME + P, 2, 0);
		assertTrue(accepts(mv(5, 0, 5, 3)));
		assertFalse(accepts(mv(5, 0, 5, 4)));
		assertTrue(accepts(mv(5, 0, 3, 0)));
		assertFalse(accepts(mv(5, 0, 2, 0)));
		assertFalse(accepts(mv(5, 0, 4, 1)));
		// Cannon: moves like a chariot, captures over exactly one screen.
		position(0, ME + K, 9, 4, AI + K, 0, 3, ME + C, 5, 0, AI + P, 5, 3, AI + N, 5, 6, AI + R, 5, 8);
		assertTrue(accepts(mv(5, 0, 5, 2)));
		assertFalse(accepts(mv(5, 0, 5, 3)));
		assertTrue(accepts(mv(5, 0, 5, 6)));
		assertFalse("two screens", accepts(mv(5, 0, 5, 8)));
		assertFalse(accepts(mv(5, 0, 5, 5)));
		// Pawn: forward, and sideways only past the river.
		position(0, ME + K, 9, 4, AI + K, 0, 3, ME + P, 6, 0, ME + P, 4, 4);
		assertTrue(accepts(mv(6, 0, 5, 0)));
		assertFalse(accepts(mv(6, 0, 6, 1)));
		assertFalse(accepts(mv(6, 0, 7, 0)));
		assertTrue(accepts(mv(4, 4, 4, 3)));
		assertTrue(accepts(mv(4, 4, 3, 4)));
		assertFalse(accepts(mv(4, 4, 5, 4)));
		// The computer's pawn goes down the board.
		position(1, ME + K, 9, 4, AI + K, 0, 3, AI + P, 5, 2);
		assertTrue(accepts(mv(5, 2, 6, 2)));
		assertTrue(accepts(mv(5, 2, 5, 1)));
		assertFalse(accepts(mv(5, 2, 4, 2)));
		assertFalse("not the mover's piece", accepts(mv(9, 4, 8, 4)));
	}

	@Test
	public void movesIntoCheckOrFacingKingsAreRefused() {
		position(0, ME + K, 9, 4, AI + K, 0, 3, AI + R, 5, 5);
		int[] before = GameEngine.board.clone();
		assertTrue(GameEngine.isLegal(mv(9, 4, 9, 5)));
		assertFalse("into the chariot's file", GameEngine.makeMove(mv(9, 4, 9, 5), 0));
		assertFalse("kings facing", GameEngine.makeMove(mv(9, 4, 9, 3), 0));
		assertArrayEquals(before, GameEngine.board);
		assertEquals(0, GameEngine.side);
		assertTrue(GameEngine.makeMove(mv(9, 4, 8, 4), 0));
		assertEquals(1, GameEngine.side);
		// A horse checks unless its leg is blocked; a pawn checks from ahead.
		position(0, ME + K, 9, 4, AI + K, 0, 3, AI + N, 7, 3);
		assertTrue(GameEngine.isChecked(0));
		position(0, ME + K, 9, 4, AI + K, 0, 3, AI + N, 7, 3, ME + A, 8, 3);
		assertFalse(GameEngine.isChecked(0));
		position(0, ME + K, 9, 4, AI + K, 0, 3, AI + P, 8, 4);
		assertTrue(GameEngine.isChecked(0));
		position(0, ME + K, 9, 4, AI + K, 0, 3, AI + C, 2, 4, AI + P, 5, 4);
		assertTrue("cannon over a screen", GameEngine.isChecked(0));
	}

	@Test
	public void undoPutsACaptureBack() {
		position(0, ME + K, 9, 4, AI + K, 0, 3, ME + R, 5, 0, AI + N, 5, 6);
		int[] before = GameEngine.board.clone();
		int move = mv(5, 0, 5, 6);
		assertTrue(GameEngine.makeMove(move, 0));
		assertEquals(ME + R, GameEngine.board[sq(5, 6)]);
		GameEngine.undoMove(move, AI + N);
		assertArrayEquals(before, GameEngine.board);
		assertEquals(0, GameEngine.side);
	}

	@Test
	public void matedSideIsGameOver() {
		assertFalse(GameEngine.isGameOver());
		// Two chariots on ranks 0 and 1 mate the computer's king.
		position(1, ME + K, 9, 3, AI + K, 0, 4, ME + R, 0, 0, ME + R, 1, 8);
		assertTrue(GameEngine.isGameOver());
		GameEngine.side = 0;
		assertFalse(GameEngine.isGameOver());
	}

	@Test
	public void computerTakesAHangingChariot() {
		AttackTables.limitDepth = 6;
		position(1, ME + K, 9, 3, AI + K, 0, 4, AI + A, 0, 3, AI + A, 0, 5, ME + R, 4, 0, AI + N, 6, 1, ME + P, 6, 8);
		int[] before = GameEngine.board.clone();
		GameEngine.aiMove();
		assertEquals(mv(6, 1, 4, 0), GameEngine.lastMove);
		assertArrayEquals(before, GameEngine.board);
	}

	@Test
	public void computerMatesInOneAndAvoidsBeingMated() {
		AttackTables.limitDepth = 6;
		// The chariot from (5, 8) to rank 9 mates, the other holding rank 8.
		position(1, ME + K, 9, 4, AI + K, 0, 3, AI + R, 8, 0, AI + R, 5, 8);
		GameEngine.aiMove();
		assertTrue(GameEngine.makeMove(GameEngine.lastMove, 0));
		assertTrue(GameEngine.isGameOver());
		// The player threatens the chariot from (3, 8) to rank 0 while the other holds rank 1; the
		// horse on (4, 2) is bait, and taking it loses.
		position(1, ME + K, 9, 3, ME + R, 1, 0, ME + R, 3, 8, ME + N, 4, 2, AI + K, 0, 4, AI + R, 2, 1, AI + N, 6, 3);
		GameEngine.aiMove();
		assertTrue(GameEngine.makeMove(GameEngine.lastMove, 0));
		int[] moves = new int[160];
		int n = GameEngine.generate(moves, false);
		for (int i = 0; i < n; i++) {
			int captured = GameEngine.board[BoardUtils.highByte(moves[i])];
			if (GameEngine.makeMove(moves[i], 0)) {
				assertFalse("mated by " + Integer.toHexString(moves[i]), GameEngine.isGameOver());
				GameEngine.undoMove(moves[i], captured);
			}
		}
	}
}
