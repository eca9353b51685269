package com.telnovik.game.chess;

/**
 * Which screen ChessActivity shows; back presses are handled per screen.
 */
public enum ViewState {
	GAME_VIEW, WELCOME_VIEW
}
