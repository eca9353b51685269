package com.telnovik.game.socket;

import android.os.Handler;
import android.os.Message;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Connects to port 2000 or takes an accepted socket, then exchanges frames made of a one-byte
 * length and that many payload bytes.
 */
public class SocketClient {

	InputStream inputStream;
	int port;
	InetAddress address;
	/**
	 * Both sockets are static, so every SocketClient instance shares one active and one pending
	 * connection.
	 */
	private static Socket socket = null;
	private static Socket pendingSocket = null;
	private Listener listener;
	private final int MSG_RECEIVE = 0, MSG_SENT = 1, MSG_ERROR = 2;
	/**
	 * Built with no Looper, so listener callbacks run on the thread that created this client, not
	 * on the socket threads.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_RECEIVE:
				if (listener != null) {
					listener.onReceive((byte[]) msg.obj);
				}
				break;
			case MSG_SENT:
				if (listener != null) {
					listener.onSent();
				}
				break;
			case MSG_ERROR:
				if (listener != null) {
					listener.onError();
				}
				break;

			default:
				break;
			}
		}
	};

	public interface Listener {
		public void onSent();

		public void onReceive(byte[] bytes);

		public void onError();
	}

	public SocketClient() {

	}

	public SocketClient(String remoteHost) {
		port = 2000;
		try {
			address = InetAddress.getByName(remoteHost);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}

	public void close() {
		listener = null;
		try {
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		inputStream = null;
		try {
			socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setPendingSocket(Socket socket) {
		pendingSocket = socket;
	}

	/**
	 * Writes on a new thread for each call. readFrame reads the length as one unsigned byte, so a
	 * frame carries 0 to 255 bytes; a longer payload is not written and reports an error.
	 */
	public void send(final byte[] data) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// the length prefix is written as a single byte
					if (data.length > 255) {
						throw new IOException("payload longer than 255 bytes");
					}
					// one frame at a time, so the prefix and payload of two sends do not interleave
					synchronized (SocketClient.class) {
						socket.getOutputStream().write(data.length);
						socket.getOutputStream().write(data);
					}
					handler.sendEmptyMessage(MSG_SENT);
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = MSG_ERROR;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * Promotes the socket given to setPendingSocket and reads frames from it until the stream ends
	 * or fails.
	 */
	public void startReceiving() {
		socket = pendingSocket;
		try {
			if (socket != null) {
				socket.setKeepAlive(true);
			}
		} catch (SocketException e1) {
			e1.printStackTrace();
		}
		if (socket != null && socket.isConnected()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						while (true) {
							inputStream = socket.getInputStream();
							byte[] buff = readFrame(inputStream);

							Message msg = new Message();
							msg.what = MSG_RECEIVE;
							msg.obj = buff;
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(MSG_ERROR);
					}
				}
			}).start();
		}
	}

	/**
	 * Loops because read may return fewer bytes than asked. A zero length gives an empty array.
	 * End of stream throws, which ends the receive loop with an error.
	 */
	private static byte[] readFrame(InputStream in) throws IOException {
		int length = in.read();
		if (length < 0) {
			throw new EOFException();
		}
		byte[] buff = new byte[length];
		int offset = 0;
		while (offset < length) {
			int count = in.read(buff, offset, length - offset);
			if (count < 0) {
				throw new EOFException();
			}
			offset += count;
		}
		return buff;
	}

	/**
	 * Opens the connection and reads on one background thread. A failed connection, like the end
	 * of the stream, reports an error.
	 */
	public void connect() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					socket = new Socket(address, port);
					socket.setKeepAlive(true);

					while (true) {
						inputStream = socket.getInputStream();
						byte[] buff = readFrame(inputStream);

						Message msg = new Message();
						msg.what = MSG_RECEIVE;
						msg.obj = buff;
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(MSG_ERROR);
				}
			}
		}).start();
	}


}
