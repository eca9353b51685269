/*
 * Blocks until one client connects on port 2000, then closes the server socket so only that
 * connection is taken. The socket is returned and also passed once to the static listener, which
 * is then cleared. A failure passes and returns null.
 */
package com.telnovik.game.socket;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketAcceptor {

	public static boolean listening = false;
	public static AcceptListener listener;

	public interface AcceptListener {
		public void onAccept(Socket socket);
	}

	public static Socket accept(){
		Socket client = null;
		ServerSocket server = null;
		try {
			server = new ServerSocket(2000);
			listening = true;
			while (client == null) {
				client = server.accept();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				server.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			listening = false;
			if (listener != null) {
				listener.onAccept(client);
				listener = null;
			}
		}
		return client;
	}
}
