package com.telnovik.game.chess;

/**
 * One ply of the history: the move (from + to * 256) and the code that stood on its target, 0
 * for none, so that GameEngine.undoMove can put it back.
 */
public class MoveRecord {
	public int move;
	public int captured;

	public MoveRecord(int move, int captured) {
		this.move = move;
		this.captured = captured;
	}
}
