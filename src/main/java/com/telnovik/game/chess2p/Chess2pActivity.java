/*
 * Runs a two-player chess match between two devices over a socket: one side waits for an incoming
 * connection, the other dials an address typed into a dialog, and both then exchange MoveMessage
 * objects serialized as JSON bytes. Moves made on the local ChessView are flipped vertically and
 * sent, and incoming messages are routed by their flags to replay a move, reset the board, finish
 * the handshake or show a text notice. The connection and connected fields are shared between the
 * click handlers, the accept thread and the receive listener. messageListener is built in
 * onCreate, so both connect paths depend on onCreate having run first.
 */
package com.telnovik.game.chess2p;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telnovik.game.socket.SocketAcceptor;
import com.telnovik.game.socket.SocketClient;
import com.telnovik.game.util.DialogHelper;
import com.telnovik.game.util.JsonMapper;
import com.telnovik.game.util.NetworkUtils;
import com.quchangli.chinesechessmaster.R;

import java.net.Socket;

import org.json.JSONObject;

/**
 * Activity class for a 2-player chess match over the network.
 */
public class Chess2pActivity extends Activity {

    /**
     * Null until one of the connect buttons is pressed; each press creates a new client and
     * replaces the previous one.
     */
    private SocketClient connection;
    private TextView statusText;
    private TextView tipView;
    private TextView ipText;
    private ChessView chessView;
    private Button connectButton;
    /**
     * Created once in onCreate and attached to whichever SocketClient is created later, so both
     * roles share the same receive handling.
     */
    private SocketClient.Listener messageListener;
    private Button changeButton;
    /**
     * Set to true by the accept thread and by showConnectedState; the change, give-up and move
     * handlers send nothing while it is false.
     */
    private boolean connected = false;
    private Button getConnectButton;
    private Button giveUpButton;

    /**
     * Switches the screen into match mode by hiding the connect controls and showing the change
     * and give-up buttons. It is called by the listening side once it has sent its handshake, and
     * by the dialing side when that handshake arrives in onReceive.
     */
    private void showConnectedState() {
        getConnectButton.setVisibility(View.GONE);
        connectButton.setVisibility(View.GONE);
        tipView.setVisibility(View.GONE);
        changeButton.setVisibility(View.VISIBLE);
        giveUpButton.setVisibility(View.VISIBLE);
        connected = true;
        Toast.makeText(Chess2pActivity.this, R.string.tip_0, Toast.LENGTH_SHORT).show();
        statusText.setText(R.string.tip_1);
        getConnectButton.setEnabled(false);
    }

    // the board has 9 columns (x) and 10 rows (y)
    private static boolean isOnBoard(int x, int y) {
        // For example, (8, 9) passes, (9, 0) fails on x < 9, and the (-1, -1) that is used to
        // clear the selection fails too.
        return x >= 0 && x < 9 && y >= 0 && y < 10;
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_connect:// connect to another player

                // Disabling the listen button here stops this device from taking both roles.
                getConnectButton.setEnabled(false);
                DialogHelper dialogHelper = new DialogHelper(this);
                final EditText editText = new EditText(this);
                editText.setText(NetworkUtils.getLocalIpAddress());
                // Puts the cursor at the end of the prefilled local address, so the user can edit
                // it straight away.
                editText.setSelection(NetworkUtils.getLocalIpAddress().length());
                dialogHelper.showDialog(getString(R.string.tip_5), "", getString(R.string.ok), "", editText,
                        new   DialogHelper.DialogCallback() {
                    @Override
      public void onPositive() {
                        // The entered text is used as the host. The listener is attached only
                        // after connect() has been called.
                        connection = new SocketClient(editText.getText().toString());
                        connection.connect();
                        connection.setListener(messageListener);
                        connectButton.setEnabled(false);
                        statusText.setText(getString(R.string.tip_6) + editText.getText().toString());
                    }

                    @Override
      public void onNegative() {

                    }
                });
                tipView.setVisibility(View.GONE);
                break;

            case R.id.btn_getconnect:

                // Both buttons are locked while this side waits for a peer.
                statusText.setText(R.string.tip_3);
                getConnectButton.setEnabled(false);
                connectButton.setEnabled(false);
                connection = new SocketClient();
                // Accepting can block, so the wait runs on a worker thread rather than on the UI
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // If the acceptor is already listening, this thread only installs a
                        // callback that receives the socket later. Otherwise it calls accept()
                        // itself and blocks here.
                        if (SocketAcceptor.listening) {
                            SocketAcceptor.listener = new SocketAcceptor.AcceptListener() {
                                @Override
                                public void onAccept(Socket socket) {
                                    connection.setPendingSocket(socket);
                                    connection.startReceiving();
                                    connection.setListener(messageListener);
                                    connected = true;
                                    try {
                                        // Waits 200 ms after receiving starts before the handshake
                                        // is sent.
                                        Thread.sleep(200);
                                    } catch (InterruptedException e1) {
                                        e1.printStackTrace();
                                    }
                                    // Handshake message. On the peer it reaches the isConnected
                                    // branch of onReceive only when isChanged and isFirst are both
                                    // false.
                                    MoveMessage msg = new MoveMessage();
                                    msg.setConnected(true);
                                    msg.setMessage("");
                                    connection.send(JsonMapper.toJsonString(msg).getBytes());
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            // View changes are posted to the main thread, because
                                            // Android views may only be touched there.
                                            showConnectedState();
                                        }

                                    });
                                }
                            };
                        } else {
                            // Blocks this worker thread until a peer connects.
                            Socket socket = SocketAcceptor.accept();
                            connection.setPendingSocket(socket);
                            connection.startReceiving();
                            connection.setListener(messageListener);
                            connected = true;
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            MoveMessage msg = new MoveMessage();
                            msg.setConnected(true);
                            msg.setMessage("");
                            connection.send(JsonMapper.toJsonString(msg).getBytes());
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    showConnectedState();
                                }

                            });
                        }
                    }
                }).start();

                tipView.setVisibility(View.GONE);
                break;

            case R.id.btn_change:
                // The button does nothing until a peer is attached and the handshake has
                // completed.
                if (connection == null || !connected) {
                    return;
                }
                // Claims the first move: the peer resets its board and locks its own change
                // button. This side unlocks its board, so the opponent cannot move until this
                // side's first move arrives.
                MoveMessage msg = new MoveMessage();
                msg.setChanged(false);
                msg.setFirst(true);
                msg.setMessage("");
                connection.send(JsonMapper.toJsonString(msg).getBytes());
                changeButton.setEnabled(false);
                chessView.setCanClick(true);
                statusText.setText(R.string.tip_2);
                break;

            case R.id.btn_gaokuai:
                if (connection == null || !connected) {
                    return;
                }
                // A give-up notice carries the tip_7 text. On the peer it falls through to the
                // final else branch and is shown as a toast when its other flags are false.
                MoveMessage msg1 = new MoveMessage();
                msg1.setChanged(false);
                msg1.setMessage(getString(R.string.tip_7));
                connection.send(JsonMapper.toJsonString(msg1).getBytes());
                // Clears the last-move highlight on this side's board.
                chessView.setLastMove(null, null);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen awake for the length of the match.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.chess2p);
        chessView = findViewById(R.id.chessView1);
        // The board stays locked until this side takes the first move or an opponent move is
        // received.
        chessView.setCanClick(false);
        chessView.initBoard();
        ipText = findViewById(R.id.tx_ip);
        statusText = findViewById(R.id.tx_status);
        getConnectButton = findViewById(R.id.btn_getconnect);
        changeButton = findViewById(R.id.btn_change);
        connectButton = findViewById(R.id.btn_connect);
        giveUpButton = findViewById(R.id.btn_gaokuai);
        tipView = findViewById(R.id.tv_tip);
        changeButton.setVisibility(View.GONE);
        giveUpButton.setVisibility(View.GONE);
        ipText.setText(getString(R.string.ip) + NetworkUtils.getLocalIpAddress());
        chessView.setListener(new ChessView.MoveListener() {
            @Override
            public void onMove(int fromX, int fromY, int toX, int toY) {
                // The board is locked right after a local move and unlocked again only when the
                // opponent's reply has been replayed.
                chessView.setCanClick(false);
                if (connection == null || !connected) {
                    return;
                }
                // the opponent sees the board mirrored, so rows are flipped
                MoveMessage moveMessage = new MoveMessage();
                moveMessage.setNewX(toX);
                // Only rows are mirrored: a move from row 0 to row 2 is sent as 9 to 7, while the
                // columns are sent unchanged.
                moveMessage.setNewY(9 - toY);
                moveMessage.setOldX(fromX);
                moveMessage.setOldY(9 - fromY);
                // The changed flag is what makes the receiver treat the message as a move.
                moveMessage.setChanged(true);
                moveMessage.setMessage("");
                connection.send(JsonMapper.toJsonString(moveMessage).getBytes());
                chessView.setLastMove(null, null);
            }
        });

        messageListener = new SocketClient.Listener() {
            @Override
            public void onError() {

            }

            @Override
            public void onReceive(byte[] data) {
                try {
                    // The bytes are decoded as a JSON string. Parse errors and any other exception
                    // are swallowed by the empty catch, so bad data is simply dropped.
                    final MoveMessage moveMessage = JsonMapper.parseObject(MoveMessage.class,
              new JSONObject(new String(data)));
                    if (moveMessage.isChanged()) {
                        // Coordinates outside the 9x10 board are rejected before they can reach
                        // the view.
                        if (!isOnBoard(moveMessage.getOldX(), moveMessage.getOldY())
                                || !isOnBoard(moveMessage.getNewX(), moveMessage.getNewY())) {
                            return;
                        }
                        // The replay runs on its own thread because of the sleeps: select the
                        // source square, wait 200 ms, select the target, wait 200 ms, then clear
                        // the selection with (-1, -1).
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                chessView.setCanClick(false);
                                chessView.selectPosition(moveMessage.getOldX(), moveMessage.getOldY());
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e1) {
                                    e1.printStackTrace();
                                }
                                chessView.selectPosition(moveMessage.getNewX(), moveMessage.getNewY());
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e1) {
                                    e1.printStackTrace();
                                }
                                chessView.selectPosition(-1, -1);
                                // Records the move just replayed so the view can mark the last
                                // move. Each ChessPiece is built from coordinates only.
                                chessView.setLastMove(new ChessPiece(moveMessage.getOldX(),
                                        moveMessage.getOldY()), new ChessPiece(moveMessage.getNewX(),
                                        moveMessage.getNewY()));
                                // It is now this side's turn.
                                chessView.setCanClick(true);
                            }
                        }).start();
                    } else if (moveMessage.isFirst()) {
                        // The peer has claimed the first move: the board is reset and the change
                        // button locked, and clicking stays off until that first move arrives.
                        chessView.initBoard();
                        changeButton.setEnabled(false);
                        statusText.setText(R.string.tip_2);
                    } else if (moveMessage.isConnected()) {
                        // The listening side's handshake has arrived, so the dialing side enters
                        // match mode as well.
                        showConnectedState();
                    } else { // give up
                        Toast.makeText(Chess2pActivity.this, moveMessage.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onSent() {

            }

        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A listener left here would hand a later accepted socket to this destroyed screen.
        SocketAcceptor.listener = null;
        try {
            // connection is still null if neither connect button was used. The empty catch absorbs
            // that case as well as any failure while closing.
            connection.close();
        } catch (Exception e) {
        }
    }
}
