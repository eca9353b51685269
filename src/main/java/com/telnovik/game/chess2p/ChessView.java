package com.telnovik.game.chess2p;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The two-player board. This device's pieces are red, on rows y 0..4, and drawn at the bottom;
 * the peer's are on rows y 5..9. selectPosition may be called from any thread.
 */
public class ChessView extends View {

    public interface MoveListener {
        public void onMove(int x, int y, int x2, int y2);
    }

    // Chariot, horse, elephant, advisor, king, as ChessPiece.getLabel numbers them.
    private static final int[] BACK_ROW = {1, 2, 3, 4, 5, 4, 3, 2, 1};

    final List<ChessPiece> chessList = new ArrayList<ChessPiece>();
    private final List<ChessPiece> targets = new ArrayList<ChessPiece>();
    ChessPiece selected;
    ChessPiece lastFrom;
    ChessPiece lastTo;
    volatile boolean canClick;
    private MoveListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ChessView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(MoveListener listener) {
        this.listener = listener;
    }

    public void setCanClick(boolean canClick) {
        this.canClick = canClick;
    }

    /**
     * Lays out the start position and clears the selection and the last-move mark.
     */
    public synchronized void initBoard() {
        chessList.clear();
        for (int x = 0; x < 9; x++) {
            chessList.add(new ChessPiece(x, 0, BACK_ROW[x], true));
            chessList.add(new ChessPiece(x, 9, BACK_ROW[x], false));
        }
        for (int x = 1; x < 9; x += 6) {
            chessList.add(new ChessPiece(x, 2, 6, true));
            chessList.add(new ChessPiece(x, 7, 6, false));
        }
        for (int x = 0; x < 9; x += 2) {
            chessList.add(new ChessPiece(x, 3, 0, true));
            chessList.add(new ChessPiece(x, 6, 0, false));
        }
        selected = null;
        targets.clear();
        lastFrom = null;
        lastTo = null;
        postInvalidate();
    }

    public synchronized void setLastMove(ChessPiece from, ChessPiece to) {
        lastFrom = from;
        lastTo = to;
        postInvalidate();
    }

    /**
     * Does what a touch on (x, y) does, for either side's pieces and while the board is locked,
     * without telling the listener. (-1, -1) clears the selection.
     */
    public void selectPosition(int x, int y) {
        play(x, y, false);
    }

    ChessPiece pieceAt(int x, int y) {
        for (ChessPiece p : chessList) {
            if (p.isAt(x, y)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Moves the selected piece to (x, y) when that is one of its targets, taking what stands
     * there, and returns true. Otherwise selects the piece on (x, y), if it may (only red ones
     * when ownOnly), or clears the selection.
     */
    private synchronized boolean play(int x, int y, boolean ownOnly) {
        if (selected != null) {
            for (ChessPiece t : targets) {
                if (t.isAt(x, y)) {
                    chessList.remove(pieceAt(x, y));
                    selected.setCenterX(x);
                    selected.setCenterY(y);
                    selected = null;
                    targets.clear();
                    postInvalidate();
                    return true;
                }
            }
        }
        ChessPiece p = pieceAt(x, y);
        selected = p != null && (p.isRed() || !ownOnly) ? p : null;
        targets.clear();
        if (selected != null) {
            selected.collectMoves(chessList, targets);
        }
        postInvalidate();
        return false;
    }

    private float cell() {
        return Math.min(getWidth() / 9f, getHeight() / 10f);
    }

    // The screen position of column 0, and of row 9, which is drawn at the top.
    private float left() {
        return (getWidth() - 8 * cell()) / 2;
    }

    private float top() {
        return (getHeight() - 9 * cell()) / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canClick) {
            return false;
        }
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return true;
        }
        int x = Math.round((event.getX() - left()) / cell());
        int y = 9 - Math.round((event.getY() - top()) / cell());
        ChessPiece from = selected;
        int fromX = from == null ? -1 : from.getCenterX();
        int fromY = from == null ? -1 : from.getCenterY();
        if (play(x, y, true) && listener != null) {
            listener.onMove(fromX, fromY, x, y);
        }
        return true;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        float cell = cell(), left = left(), top = top();
        canvas.drawColor(Color.rgb(232, 192, 125));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(Color.BLACK);
        for (int i = 0; i < 10; i++) {
            canvas.drawLine(left, top + i * cell, left + 8 * cell, top + i * cell, paint);
        }
        // The inner files stop at the river, between screen rows 4 and 5.
        for (int i = 0; i < 9; i++) {
            boolean edge = i == 0 || i == 8;
            canvas.drawLine(left + i * cell, top, left + i * cell, top + (edge ? 9 : 4) * cell, paint);
            canvas.drawLine(left + i * cell, top + (edge ? 0 : 5) * cell, left + i * cell, top + 9 * cell, paint);
        }
        for (int row = 0; row < 10; row += 7) {
            canvas.drawLine(left + 3 * cell, top + row * cell, left + 5 * cell, top + (row + 2) * cell, paint);
            canvas.drawLine(left + 5 * cell, top + row * cell, left + 3 * cell, top + (row + 2) * cell, paint);
        }
        paint.setColor(Color.BLUE);
        for (ChessPiece p : new ChessPiece[] {lastFrom, lastTo}) {
            if (p != null) {
                float cx = left + p.getCenterX() * cell, cy = top + (9 - p.getCenterY()) * cell;
                canvas.drawRect(cx - cell / 2, cy - cell / 2, cx + cell / 2, cy + cell / 2, paint);
            }
        }
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(cell * 0.5f);
        for (ChessPiece p : chessList) {
            float cx = left + p.getCenterX() * cell, cy = top + (9 - p.getCenterY()) * cell;
            int color = p.isRed() ? Color.rgb(198, 40, 40) : Color.rgb(33, 33, 33);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(250, 235, 200));
            canvas.drawCircle(cx, cy, cell * 0.45f, paint);
            paint.setColor(color);
            canvas.drawText(p.getLabel(), cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(p == selected ? 5 : 2);
            paint.setColor(p == selected ? Color.GREEN : color);
            canvas.drawCircle(cx, cy, cell * 0.45f, paint);
        }
    }
}
