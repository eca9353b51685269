package com.telnovik.game.chess2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.quchangli.chinesechessmaster.R;
import com.telnovik.game.chess.MenuActivity;
import com.telnovik.game.socket.SocketClient;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The two-player screen, started from the menu; the test plays the peer over a loopback socket
 * in SocketClient's frames: a length byte, then the JSON of a MoveMessage.
 */
@RunWith(RobolectricTestRunner.class)
public class Chess2pActivityTest {

	ActivityController<Chess2pActivity> controller;
	Chess2pActivity activity;
	ChessView board;

	@Before
	public void setUp() {
		MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);
		menu.findViewById(R.id.tv_1).performClick();
		controller = Robolectric.buildActivity(Chess2pActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
		activity = controller.get();
		board = activity.findViewById(R.id.chessView1);
	}

	void tap(int x, int y) {
		float cell = Math.min(board.getWidth() / 9f, board.getHeight() / 10f);
		float left = (board.getWidth() - 8 * cell) / 2, top = (board.getHeight() - 9 * cell) / 2;
		long now = SystemClock.uptimeMillis();
		board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, left + x * cell, top + (9 - y) * cell, 0));
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.call());
	}

	static JSONObject readFrame(DataInputStream in) throws Exception {
		byte[] data = new byte[in.readUnsignedByte()];
		in.readFully(data);
		return new JSONObject(new String(data, "UTF-8"));
	}

	static void sendFrame(OutputStream out, String json) throws Exception {
		byte[] data = json.getBytes("UTF-8");
		out.write(data.length);
		out.write(data);
		out.flush();
	}

	// The targets that collectMoves finds for piece among others, as "(x,y)" in its order.
	static String targets(ChessPiece piece, ChessPiece... others) {
		List<ChessPiece> pieces = new ArrayList<ChessPiece>(Arrays.asList(others));
		pieces.add(piece);
		List<ChessPiece> found = new ArrayList<ChessPiece>();
		piece.collectMoves(pieces, found);
		String text = "";
		for (ChessPiece p : found) {
			text += "(" + p.getCenterX() + "," + p.getCenterY() + ")";
		}
		return text;
	}

	String status() {
		return ((TextView) activity.findViewById(R.id.tx_status)).getText().toString();
	}

	@Test
	public void ownMovesFollowTheRulesAndPeerMovesReplay() {
		assertEquals(32, board.chessList.size());
		assertTrue(((TextView) activity.findViewById(R.id.tx_ip)).getText().toString()
				.startsWith(activity.getString(R.string.ip)));
		tap(0, 3);
		assertNull("locked", board.selected);
		board.setCanClick(true);
		tap(0, 6);
		assertNull("the peer's piece", board.selected);
		ChessPiece pawn = board.pieceAt(0, 3);
		tap(0, 3);
		assertSame(pawn, board.selected);
		tap(0, 5);
		assertTrue(pawn.isAt(0, 3));
		assertNull(board.selected);
		tap(0, 3);
		tap(0, 4);
		assertTrue(pawn.isAt(0, 4));
		assertFalse("a move locks the board", board.canClick);

		// A blocked eye or leg holds even when the piece to take comes first in the list, and an
		// elephant on an edge column stays on the board.
		assertEquals("(0,2)", targets(new ChessPiece(2, 0, 3, true), new ChessPiece(4, 2, 0, false),
				new ChessPiece(3, 1, 4, true)));
		assertEquals("(3,1)", targets(new ChessPiece(1, 0, 2, true), new ChessPiece(2, 2, 0, false),
				new ChessPiece(1, 1, 0, true)));
		assertEquals("(2,4)(2,0)", targets(new ChessPiece(0, 2, 3, true)));

		// A peer's move replays: select, move, clear; its cannon takes the horse over a screen.
		ChessPiece peerPawn = board.pieceAt(4, 6);
		board.selectPosition(4, 6);
		board.selectPosition(4, 5);
		board.selectPosition(-1, -1);
		assertTrue(peerPawn.isAt(4, 5));
		assertNull(board.selected);
		ChessPiece cannon = board.pieceAt(1, 7);
		board.selectPosition(1, 7);
		board.selectPosition(1, 0);
		assertTrue(cannon.isAt(1, 0));
		assertEquals(31, board.chessList.size());
	}

	@Test
	public void listeningSideConnectsAndExchangesMoves() throws Exception {
		activity.findViewById(R.id.btn_getconnect).performClick();
		assertEquals(activity.getString(R.string.tip_3), status());
		Socket peer = null;
		for (int i = 0; peer == null && i < 100; i++) {
			try {
				peer = new Socket("127.0.0.1", 2000);
			} catch (java.io.IOException e) {
				Thread.sleep(50);
			}
		}
		assertNotNull(peer);
		peer.setSoTimeout(10000);
		DataInputStream in = new DataInputStream(peer.getInputStream());
		OutputStream out = peer.getOutputStream();

		// The handshake, then the connected state.
		assertTrue(readFrame(in).getBoolean("conn"));
		final View change = activity.findViewById(R.id.btn_change);
		waitFor(() -> change.getVisibility() == View.VISIBLE);
		assertEquals(activity.getString(R.string.tip_1), status());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_gaokuai).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.btn_connect).getVisibility());

		// Move first.
		change.performClick();
		assertTrue(readFrame(in).getBoolean("isfirst"));
		assertTrue(board.canClick);
		assertEquals(activity.getString(R.string.tip_2), status());

		// A move goes out with its rows mirrored.
		tap(4, 3);
		tap(4, 4);
		JSONObject move = readFrame(in);
		assertTrue(move.getBoolean("ischange"));
		assertEquals(4, move.getInt("oldx"));
		assertEquals(6, move.getInt("oldy"));
		assertEquals(5, move.getInt("cy"));
		assertFalse(board.canClick);

		// The peer's horse from its (1, 0) to (2, 2) lands on (2, 7) here.
		final ChessPiece horse = board.pieceAt(1, 9);
		sendFrame(out, "{\"oldx\":1,\"oldy\":9,\"cx\":2,\"cy\":7,\"ischange\":true,\"message\":\"\"}");
		waitFor(() -> board.canClick);
		assertTrue(horse.isAt(2, 7));
		assertTrue(board.lastTo.isAt(2, 7));

		// An off-board move is dropped; give up shows the peer's text.
		sendFrame(out, "{\"oldx\":2,\"oldy\":7,\"cx\":9,\"cy\":7,\"ischange\":true,\"message\":\"\"}");
		sendFrame(out, "{\"message\":\"peer gives up\"}");
		waitFor(() -> "peer gives up".equals(ShadowToast.getTextOfLatestToast()));
		Thread.sleep(600);
		assertTrue(horse.isAt(2, 7));
		assertTrue(board.lastTo.isAt(2, 7));

		// Give up from this side, then leaving closes the connection.
		activity.findViewById(R.id.btn_gaokuai).performClick();
		assertEquals(activity.getString(R.string.tip_7), readFrame(in).getString("message"));
		controller.pause().stop().destroy();
		assertEquals(-1, in.read());
		peer.close();
	}

	@Test
	public void socketClientReportsFailuresAndKeepsFramesWhole() throws Exception {
		final List<String> events = new ArrayList<String>();
		SocketClient.Listener listener = new SocketClient.Listener() {
			public void onSent() {
				events.add("sent");
			}

			public void onReceive(byte[] bytes) {
				events.add(new String(bytes));
			}

			public void onError() {
				events.add("error");
			}
		};
		// Nothing listens on port 2000 now, so the connection is refused.
		SocketClient refused = new SocketClient("127.0.0.1");
		refused.setListener(listener);
		refused.connect();
		waitFor(() -> events.contains("error"));

		events.clear();
		ServerSocket server = new ServerSocket(0);
		SocketClient client = new SocketClient();
		client.setPendingSocket(new Socket("127.0.0.1", server.getLocalPort()));
		Socket peer = server.accept();
		server.close();
		peer.setSoTimeout(10000);
		client.setListener(listener);
		client.startReceiving();
		// A payload too long for the one-byte length fails and leaves the next frame whole.
		client.send(new byte[300]);
		waitFor(() -> events.contains("error"));
		client.send("{\"message\":\"next\"}".getBytes());
		assertEquals("next", readFrame(new DataInputStream(peer.getInputStream())).getString("message"));

		// The peer leaving ends the connection with an error.
		events.clear();
		peer.close();
		waitFor(() -> events.contains("error"));
		client.close();
	}
}
