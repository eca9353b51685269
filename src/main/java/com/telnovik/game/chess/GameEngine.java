package com.telnovik.game.chess;

import java.util.Arrays;

/**
 * Rules of xiangqi and the computer player. The player's pieces (bottom, side 0, moving first)
 * are 8 + kind, the computer's (top, side 1) 16 + kind; kinds are 0 king, 1 advisor, 2 elephant,
 * 3 horse, 4 chariot, 5 cannon, 6 pawn. A move is from + to * 256.
 */
public class GameEngine {

	static final int KING = 0, ADVISOR = 1, ELEPHANT = 2, HORSE = 3, CHARIOT = 4, CANNON = 5, PAWN = 6;

	public static int[] board = AttackTables.pieceTable;
	public static int lastMove;
	public static int pendingSquare;
	// The side to move, 0 the player and 1 the computer.
	static int side;

	private static final int[] KNIGHT = { -33, -31, -18, -14, 14, 18, 31, 33 };
	private static final int[] BACK_ROW = { CHARIOT, HORSE, ELEPHANT, ADVISOR, KING, ADVISOR, ELEPHANT, HORSE, CHARIOT };
	private static final int[] VALUES = { 0, 20, 20, 40, 90, 45, 10 };
	private static final int MATE = 10000;
	private static final int MAX_MOVES = 160;
	private static final int MAX_PLY = 64;

	private static final int[] history = new int[65536];
	private static long deadline;
	private static boolean timed;
	private static boolean stopped;
	private static int nodes;

	private static int square(int row, int col) {
		return (row + 3) * 16 + col + 3;
	}

	private static boolean inPalace(int sq) {
		int file = BoardUtils.fileOf(sq), rank = BoardUtils.rankOf(sq);
		return file >= 6 && file <= 8 && (rank <= 5 || rank >= 10) && BoardUtils.isValidSquare(sq);
	}

	/**
	 * The start position, the player to move.
	 */
	public static void reset() {
		Arrays.fill(board, 0);
		for (int c = 0; c < 9; c++) {
			board[square(0, c)] = 16 + BACK_ROW[c];
			board[square(9, c)] = 8 + BACK_ROW[c];
		}
		for (int c = 1; c < 9; c += 6) {
			board[square(2, c)] = 16 + CANNON;
			board[square(7, c)] = 8 + CANNON;
		}
		for (int c = 0; c < 9; c += 2) {
			board[square(3, c)] = 16 + PAWN;
			board[square(6, c)] = 8 + PAWN;
		}
		side = 0;
		lastMove = 0;
	}

	/**
	 * Whether the piece on from is the mover's and its rules take it to to. Whether the move
	 * leaves the mover in check is makeMove's test.
	 */
	public static boolean isLegal(int move) {
		int from = BoardUtils.lowByte(move), to = BoardUtils.highByte(move);
		if (!BoardUtils.isValidSquare(from) || !BoardUtils.isValidSquare(to)) {
			return false;
		}
		int self = BoardUtils.sideTag(side), piece = board[from];
		if ((piece & self) == 0 || (board[to] & self) != 0) {
			return false;
		}
		switch (piece & 7) {
		case KING:
			return inPalace(to) && BoardUtils.isStraightAttack(from, to);
		case ADVISOR:
			return inPalace(to) && BoardUtils.isDiagonalAttack(from, to);
		case ELEPHANT:
			int eye = BoardUtils.midpoint(from, to);
			return BoardUtils.sameHalf(from, to) && BoardUtils.isDiagonalAttack(from, eye)
					&& eye * 2 - from == to && !BoardUtils.isOccupied(eye);
		case HORSE:
			return BoardUtils.isKnightAttack(from, to) && !BoardUtils.isOccupied(BoardUtils.nextOnPath(from, to));
		case CHARIOT:
		case CANNON:
			if (!BoardUtils.sameRank(from, to) && !BoardUtils.sameFile(from, to)) {
				return false;
			}
			int between = 0;
			for (int sq = BoardUtils.nextOnPath(from, to); sq != to; sq = BoardUtils.nextOnPath(sq, to)) {
				if (BoardUtils.isOccupied(sq)) {
					between++;
				}
			}
			if ((piece & 7) == CHARIOT || board[to] == 0) {
				return between == 0;
			}
			return between == 1;
		default:
			return to == BoardUtils.squareAhead(from, side) || (BoardUtils.isAwayHalf(from, side)
					&& BoardUtils.sameRank(from, to) && BoardUtils.isStraightAttack(from, to));
		}
	}

	/**
	 * Makes the move and passes the turn. A move that leaves the mover's king in check, or the
	 * kings facing each other, is taken back and refused.
	 */
	public static boolean makeMove(int move, int unused) {
		int from = BoardUtils.lowByte(move), to = BoardUtils.highByte(move);
		int captured = board[to];
		board[to] = board[from];
		board[from] = 0;
		if (isChecked(side)) {
			board[from] = board[to];
			board[to] = captured;
			return false;
		}
		side ^= 1;
		return true;
	}

	public static void undoMove(int move, int captured) {
		int from = BoardUtils.lowByte(move), to = BoardUtils.highByte(move);
		side ^= 1;
		board[from] = board[to];
		board[to] = captured;
	}

	/**
	 * Whether the king of sd is attacked; a king facing the other on an open file counts.
	 */
	static boolean isChecked(int sd) {
		int king = 0;
		while (king < 256 && board[king] != BoardUtils.sideTag(sd) + KING) {
			king++;
		}
		if (king == 256) {
			return false;
		}
		int opp = BoardUtils.opponentSideTag(sd);
		// An enemy pawn ahead of the king, or beside it, which it can only be past the river.
		if (board[BoardUtils.squareAhead(king, sd)] == opp + PAWN || board[king - 1] == opp + PAWN
				|| board[king + 1] == opp + PAWN) {
			return true;
		}
		for (int d : KNIGHT) {
			int sq = king + d;
			if (board[sq] == opp + HORSE && !BoardUtils.isOccupied(BoardUtils.nextOnPath(sq, king))) {
				return true;
			}
		}
		for (int s : AttackTables.STRAIGHT) {
			int sq = king + s;
			while (BoardUtils.isValidSquare(sq) && !BoardUtils.isOccupied(sq)) {
				sq += s;
			}
			if (!BoardUtils.isValidSquare(sq)) {
				continue;
			}
			if (board[sq] == opp + CHARIOT || board[sq] == opp + KING) {
				return true;
			}
			sq += s;
			while (BoardUtils.isValidSquare(sq) && !BoardUtils.isOccupied(sq)) {
				sq += s;
			}
			if (BoardUtils.isValidSquare(sq) && board[sq] == opp + CANNON) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the side to move has no move that makeMove accepts: it has lost.
	 */
	public static boolean isGameOver() {
		return legalMoves(new int[MAX_MOVES]) == 0;
	}

	/**
	 * Fills moves with the moves of the side to move that makeMove accepts, and returns their
	 * count; the board is as before.
	 */
	private static int legalMoves(int[] moves) {
		int count = generate(moves, false), n = 0;
		for (int i = 0; i < count; i++) {
			int captured = board[BoardUtils.highByte(moves[i])];
			if (makeMove(moves[i], 0)) {
				undoMove(moves[i], captured);
				moves[n++] = moves[i];
			}
		}
		return n;
	}

	private static int add(int[] moves, int n, int from, int to, boolean capturesOnly) {
		if (BoardUtils.isValidSquare(to) && (board[to] & BoardUtils.sideTag(side)) == 0 && (!capturesOnly || board[to] != 0)) {
			moves[n++] = BoardUtils.packSquare(from, to);
		}
		return n;
	}

	/**
	 * The moves of the side to move by the pieces' rules, some of which may leave its king in
	 * check; with capturesOnly, the captures alone.
	 */
	static int generate(int[] moves, boolean capturesOnly) {
		int n = 0, self = BoardUtils.sideTag(side);
		for (int from = 0; from < 256; from++) {
			int piece = board[from];
			if ((piece & self) == 0) {
				continue;
			}
			switch (piece & 7) {
			case KING:
			case ADVISOR:
				for (int s : (piece & 7) == KING ? AttackTables.STRAIGHT : AttackTables.DIAGONAL) {
					if (inPalace(from + s)) {
						n = add(moves, n, from, from + s, capturesOnly);
					}
				}
				break;
			case ELEPHANT:
				for (int s : AttackTables.DIAGONAL) {
					int to = from + 2 * s;
					if (BoardUtils.isValidSquare(to) && BoardUtils.sameHalf(from, to) && !BoardUtils.isOccupied(from + s)) {
						n = add(moves, n, from, to, capturesOnly);
					}
				}
				break;
			case HORSE:
				for (int d : KNIGHT) {
					if (BoardUtils.isValidSquare(from + d) && !BoardUtils.isOccupied(BoardUtils.nextOnPath(from, from + d))) {
						n = add(moves, n, from, from + d, capturesOnly);
					}
				}
				break;
			case CHARIOT:
			case CANNON:
				for (int s : AttackTables.STRAIGHT) {
					int to = from + s;
					while (BoardUtils.isValidSquare(to) && !BoardUtils.isOccupied(to)) {
						if (!capturesOnly) {
							moves[n++] = BoardUtils.packSquare(from, to);
						}
						to += s;
					}
					if ((piece & 7) == CANNON) {
						// The first piece met is the screen; the cannon captures the next one.
						to += s;
						while (BoardUtils.isValidSquare(to) && !BoardUtils.isOccupied(to)) {
							to += s;
						}
					}
					n = add(moves, n, from, to, true);
				}
				break;
			default:
				n = add(moves, n, from, BoardUtils.squareAhead(from, side), capturesOnly);
				if (BoardUtils.isAwayHalf(from, side)) {
					n = add(moves, n, from, from - 1, capturesOnly);
					n = add(moves, n, from, from + 1, capturesOnly);
				}
				break;
			}
		}
		return n;
	}

	/**
	 * Material, pawns past the river, and the larger pieces near the middle files; from the side
	 * to move's view.
	 */
	private static int evaluate() {
		int score = 0;
		for (int sq = 51; sq <= 187; sq++) {
			int piece = board[sq];
			if (piece == 0) {
				continue;
			}
			int kind = piece & 7, sd = piece >> 4;
			int value = VALUES[kind];
			if (kind == PAWN && BoardUtils.isAwayHalf(sq, sd)) {
				value += 10;
			} else if (kind == HORSE || kind == CHARIOT || kind == CANNON) {
				value += 4 - Math.abs(BoardUtils.fileOf(sq) - 7);
			}
			score += sd == side ? value : -value;
		}
		return score;
	}

	private static boolean timeUp() {
		if (timed && (++nodes & 1023) == 0 && System.currentTimeMillis() > deadline) {
			stopped = true;
		}
		return stopped;
	}

	// Captures of the most valuable piece by the least valuable first, then by history.
	private static void order(int[] moves, int n) {
		int[] keys = new int[n];
		for (int i = 0; i < n; i++) {
			int victim = board[BoardUtils.highByte(moves[i])];
			keys[i] = victim == 0 ? history[moves[i]]
					: (1 << 24) + (VALUES[victim & 7] << 8) - VALUES[board[BoardUtils.lowByte(moves[i])] & 7];
		}
		for (int i = 1; i < n; i++) {
			int move = moves[i], key = keys[i], j = i - 1;
			for (; j >= 0 && keys[j] < key; j--) {
				moves[j + 1] = moves[j];
				keys[j + 1] = keys[j];
			}
			moves[j + 1] = move;
			keys[j + 1] = key;
		}
	}

	private static int search(int depth, int alpha, int beta, int ply) {
		if (depth <= 0) {
			return quiesce(alpha, beta, ply);
		}
		if (timeUp()) {
			return 0;
		}
		int[] moves = new int[MAX_MOVES];
		int n = generate(moves, false);
		order(moves, n);
		// With no move that makeMove accepts the side to move has lost.
		int best = -MATE + ply, bestMove = 0;
		for (int i = 0; i < n; i++) {
			int captured = board[BoardUtils.highByte(moves[i])];
			if (!makeMove(moves[i], 0)) {
				continue;
			}
			int score = -search(depth - 1, -beta, -alpha, ply + 1);
			undoMove(moves[i], captured);
			if (stopped) {
				return 0;
			}
			if (score > best) {
				best = score;
				bestMove = moves[i];
				if (score > alpha) {
					alpha = score;
					if (score >= beta) {
						break;
					}
				}
			}
		}
		if (bestMove != 0) {
			history[bestMove] += depth * depth;
		}
		return best;
	}

	// Captures until the position is quiet; in check, every move, so that a mate is seen.
	private static int quiesce(int alpha, int beta, int ply) {
		if (timeUp()) {
			return 0;
		}
		boolean inCheck = isChecked(side);
		int best = -MATE + ply;
		if (!inCheck || ply >= MAX_PLY) {
			best = evaluate();
			if (best >= beta || ply >= MAX_PLY) {
				return best;
			}
			alpha = Math.max(alpha, best);
		}
		int[] moves = new int[MAX_MOVES];
		int n = generate(moves, !inCheck);
		order(moves, n);
		for (int i = 0; i < n; i++) {
			int captured = board[BoardUtils.highByte(moves[i])];
			if (!makeMove(moves[i], 0)) {
				continue;
			}
			int score = -quiesce(-beta, -alpha, ply + 1);
			undoMove(moves[i], captured);
			if (stopped) {
				return 0;
			}
			if (score > best) {
				best = score;
				if (score > alpha) {
					alpha = score;
					if (score >= beta) {
						break;
					}
				}
			}
		}
		return best;
	}

	/**
	 * Searches for the side to move by alpha-beta with iterative deepening, to at most limitDepth
	 * plies, and leaves the best move of the last depth that it finished in lastMove. The first
	 * three depths always finish; deeper ones stop on a time budget that grows with the level.
	 * The board is as before when it returns.
	 */
	public static void aiMove() {
		long start = System.currentTimeMillis();
		long budget = AttackTables.limitDepth * 150L;
		deadline = start + budget;
		stopped = false;
		nodes = 0;
		Arrays.fill(history, 0);
		int[] moves = new int[MAX_MOVES];
		int n = legalMoves(moves);
		order(moves, n);
		if (n == 0) {
			return;
		}
		int best = moves[0];
		for (int depth = 1; depth <= AttackTables.limitDepth; depth++) {
			timed = depth > 3;
			int alpha = -MATE, bestHere = 0;
			for (int i = 0; i < n; i++) {
				int captured = board[BoardUtils.highByte(moves[i])];
				makeMove(moves[i], 0);
				int score = -search(depth - 1, -MATE, -alpha, 1);
				undoMove(moves[i], captured);
				if (stopped) {
					break;
				}
				if (score > alpha) {
					alpha = score;
					bestHere = i;
				}
			}
			if (stopped) {
				break;
			}
			// The best move goes first, to be searched first at the next depth.
			best = moves[bestHere];
			System.arraycopy(moves, 0, moves, 1, bestHere);
			moves[0] = best;
			if (Math.abs(alpha) > MATE - MAX_PLY || System.currentTimeMillis() - start > budget / 2) {
				break;
			}
		}
		lastMove = best;
	}
}
