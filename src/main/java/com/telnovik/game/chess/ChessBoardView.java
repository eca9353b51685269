/*
 * Draws a Chinese chess (xiangqi) board on a SurfaceView and turns the player's touches into moves
 * against a computer opponent held in GameEngine. The view keeps its own copy of the engine's
 * 256-cell board in boardCells, and every drawing and hit test reads that copy, so copyBoardState
 * must run after each engine change. A touch-down picks up one of the player's pieces, moves drag
 * it, and release checks for a repeated cycle and for legality, then applies the move. A
 * background thread then runs GameEngine.aiMove and applies the reply. Layout values and game
 * flags live in AppSettings statics, which loadBitmaps and drawControls also write. loadBitmaps
 * runs in the constructor and surfaceCreated supplies the holder, and both must happen before
 * redraw can draw.
 */
package com.telnovik.game.chess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.quchangli.chinesechessmaster.R;

import java.util.Stack;

public class ChessBoardView extends SurfaceView implements SurfaceHolder.Callback {
    ChessActivity activity;
    SurfaceHolder surfaceHolder;
    boolean ready;
    boolean active;
    /**
     * Set to false while the AI thread is searching; onTouchEvent ignores all input until it is
     * true again, and drawBoard shows last-move highlights only while it is true.
     */
    boolean humanTurn;
    /**
     * Chooses which side's piece bitmap drawControls shows as the turn indicator.
     */
    boolean aiThinking;
    /**
     * Set by a touch-down on the slider strip; while it is set, drawControls derives barCount and
     * AppSettings.level from touchX on every frame.
     */
    boolean isDraggingSlider;
    /**
     * True from a touch-down on one of the player's pieces until the release, or until a move
     * event finds no held piece.
     */
    boolean pieceHeld;
    boolean undoPressed;
    boolean levelPressed;
    /**
     * While set, drawBoard draws two highlight rings and an enlarged copy of the held piece under
     * the finger.
     */
    boolean hasSelection;
    boolean extraButtonPressed;
    boolean sliderEnabled;
    /**
     * Snapshot of GameEngine.board. Grid point (row, col) lives at (row + 3) * 16 + col + 3, so
     * (0, 0) is index 51 and (9, 8) is index 203. Zero means empty; otherwise code / 16 picks the
     * side and code % 8 the bitmap.
     */
    int[] boardCells;
    /**
     * Board index of the held piece; it becomes the low part of the move built on release.
     */
    int selectedIndex;
    /**
     * Counts undos since the last accepted player move and is checked against
     * AppSettings.maxUndos.
     */
    int undoCount;
    /**
     * Grid point nearest the last touch, as found by the hit test in onTouchEvent; it keeps its
     * old value when a touch is not close to any point.
     */
    int hoverRow;
    int hoverCol;
    /**
     * One entry per slider bar, holding the first three arguments given to setARGB, which are
     * alpha, red and green; blue is always 0.
     */
    int barColors[][] = new int[20][3];
    /**
     * Number of slider bars drawn, clamped to 1..20 in drawControls; it starts at four bars per
     * level.
     */
    int barCount;
    float dragOffset;
    /**
     * Last pointer position. It is updated on every ACTION_MOVE and on a touch-down in the slider
     * strip, and is read both for the dragged piece and for the slider.
     */
    float touchX;
    float touchY;
    Paint paint;
    Bitmap riverLabelBitmap;
    Bitmap markerBitmap;
    Bitmap markerBitmapLeft;
    Bitmap markerBitmapRight;
    Bitmap backgroundBitmap;
    Bitmap undoButtonBitmap;
    Bitmap levelButtonBitmap;
    Bitmap boardBitmap;
    Bitmap selectedBitmap;
    /**
     * Two rows of seven bitmaps; the row is picked by piece code / 16 and the column by piece code
     * % 8.
     */
    Bitmap[][] pieceBitmaps;
    Bitmap winBitmap;
    Bitmap lossBitmap;
    Bitmap resultOverlayBitmap;
    /**
     * One record per applied move, with the piece code that stood on the destination beforehand; a
     * player move is normally followed by the AI reply, and undo pops the two together.
     */
    Stack<MoveRecord> moveHistory;
    /**
     * Canvas held between lockCanvas and unlockCanvasAndPost; redraw and surfaceCreated share it,
     * and redraw can be called from the AI thread as well.
     */
    Canvas lockedCanvas;
    /**
     * Horizontal offset that centres the board bitmap on screen; only that bitmap uses it.
     */
    private int boardOffsetX;

    /**
     * The context is cast to ChessActivity, so creating the view from any other context throws a
     * ClassCastException.
     */
    public ChessBoardView(Context context) {
        super(context);
        ready = true;
        active = true;
        humanTurn = true;
        pieceHeld = false;
        undoPressed = false;
        levelPressed = false;
        undoCount = 0;
        selectedIndex = 0;
        dragOffset = 0.0f;
        boardCells = new int[256];
        moveHistory = new Stack<MoveRecord>();
        activity = (ChessActivity) context;
        getHolder().addCallback(this);
        paint = new Paint();
        paint.setAntiAlias(true);
        AppSettings.boardEnabled = true;
        // Initial slider length follows the stored level, e.g. level 3 gives 12 bars.
        barCount = AppSettings.level * 4;
        initBarColors();
        // The engine is reset before copyBoardState so the snapshot shows the starting position.
        // loadBitmaps comes next because it sets AppSettings.boardTop, which drawing and hit tests
        // need.
        GameEngine.reset();
        copyBoardState();
        loadBitmaps();
        GameEngine.pendingSquare = 0;
        AppSettings.currentState = AppSettings.idleState;
    }

    /**
     * Copies all 256 cells, padding included. Any GameEngine.reset, makeMove or undoMove that is
     * not followed by this call leaves the screen and the touch handling out of date.
     */
    public void copyBoardState() {
        int i;
        for (i = 0; i < 256; ++i)
            boardCells[i] = GameEngine.board[i];
    }

    /**
     * Layers are painted back to front: black clear, background, the board only while
     * AppSettings.boardEnabled is set, then the controls, which are always drawn.
     */
    public void drawScene(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(backgroundBitmap, AppSettings.boardLeft, 0.0f, null);
        if (AppSettings.boardEnabled)
        {
            drawBoard(canvas, AppSettings.boardLeft, AppSettings.boardTop);
        }
        drawControls(canvas, AppSettings.boardLeft, AppSettings.boardTop);
    }

    /**
     * Grid point (col c, row r) sits at (left + (c + 1) * cellWidth, top + (r + 1) * cellHeight).
     * Pieces, markers and highlights all use this mapping.
     */
    public void drawBoard(Canvas canvas, int left, int top) {

        // Only the board bitmap is shifted by boardOffsetX; grid lines, markers and pieces are
        // placed from left alone.
        canvas.drawBitmap(boardBitmap, boardOffsetX+left, top, null);


        paint.setColor(Color.RED);
        paint.setStrokeWidth(3f);


        int row;
        int col;
        // Ten horizontal rank lines, each running from grid column 0 (x = left + cellWidth) to
        // column 8 (x = left + 9 * cellWidth).
        for (row = 0; row < 10; row++)
        {
            canvas.drawLine(left + AppSettings.cellWidth, top + (AppSettings.cellHeight + AppSettings.cellHeight * row), left + AppSettings.cellWidth * 9f, top + AppSettings.cellHeight + AppSettings.cellHeight * row, paint);
        }

        // Nine vertical file lines, each spanning rank 0 to rank 9 (y from cellHeight to 10 *
        // cellHeight).
        for (col = 0; col < 9; col++)
        {
            canvas.drawLine( (left + AppSettings.cellWidth) + AppSettings.cellWidth * col, top + AppSettings.cellHeight ,  (left + AppSettings.cellWidth) + AppSettings.cellWidth * col, top + AppSettings.cellHeight * 10f, paint);
        }


        // Palace diagonals: an X over columns 3 to 5 on ranks 0 to 2, and below the same X on
        // ranks 7 to 9.
        canvas.drawLine(left + AppSettings.cellWidth * 4f, top + AppSettings.cellHeight,  left + AppSettings.cellWidth * 6f, top + AppSettings.cellHeight * 3f, paint);
        canvas.drawLine(left + AppSettings.cellWidth * 6f, top + AppSettings.cellHeight,  left + AppSettings.cellWidth * 4f, top + AppSettings.cellHeight * 3f, paint);

        canvas.drawLine(left + AppSettings.cellWidth * 4f, top + AppSettings.cellHeight * 8f,  left + AppSettings.cellWidth * 6f, top + AppSettings.cellHeight * 10f, paint);
        canvas.drawLine(left + AppSettings.cellWidth * 6f, top + AppSettings.cellHeight * 8f,  left + AppSettings.cellWidth * 4f, top + AppSettings.cellHeight * 10f, paint);


        // The thicker frame lies at 0.8 and 9.2 cell widths and 0.8 and 10.2 cell heights, a fifth
        // of a cell outside the outer grid lines on each side.
        paint.setStrokeWidth(5f);

        canvas.drawLine(left + AppSettings.cellWidth * .8f, top + AppSettings.cellHeight * 0.8f, left + AppSettings.cellWidth * 9.2f, top + AppSettings.cellHeight * 0.8f, paint);
        canvas.drawLine(left + AppSettings.cellWidth * .8f, top + AppSettings.cellHeight * 0.8f, left + AppSettings.cellWidth * .8f, top + AppSettings.cellHeight * 10.2f, paint);
        canvas.drawLine(left + AppSettings.cellWidth * 9.2f, top + AppSettings.cellHeight * 0.8f, left + AppSettings.cellWidth * 9.2f, top + AppSettings.cellHeight * 10.2f, paint);
        canvas.drawLine(left + AppSettings.cellWidth * .8f, top + AppSettings.cellHeight * 10.2f, left + AppSettings.cellWidth * 9.2f, top + AppSettings.cellHeight * 10.2f, paint);


        // River label sits just right of the first file line and one pixel below rank 4 (y = 5 *
        // cellHeight).
        canvas.drawBitmap(riverLabelBitmap, left + AppSettings.cellWidth + 1.8f, top + 5f * AppSettings.cellHeight + 1, null);

        // 炮
        canvas.drawBitmap(markerBitmap, left + 2f * AppSettings.cellWidth - AppSettings.pieceRadius * .86f, top + AppSettings.cellHeight * 3f - AppSettings.pieceRadius * .86f, null);
        // With the line above, these markers fall on grid points (col 1, row 2), (1, 7), (7, 2)
        // and (7, 7), because x is 2 or 8 cell widths and y is 3 or 8 cell heights.
        canvas.drawBitmap(markerBitmap, left + 2f * AppSettings.cellWidth - AppSettings.pieceRadius * .86f, top + 8f * AppSettings.cellHeight - AppSettings.pieceRadius * .86f, null);

        canvas.drawBitmap(markerBitmap, left + 8f * AppSettings.cellWidth - AppSettings.pieceRadius * .86f, top + AppSettings.cellHeight * 3f - AppSettings.pieceRadius * .86f, null);
        canvas.drawBitmap(markerBitmap, left + 8f * AppSettings.cellWidth - AppSettings.pieceRadius * .86f, top + 8f * AppSettings.cellHeight - AppSettings.pieceRadius * .86f, null);

        // The edge files (1 and 9) use the Left and Right marker bitmaps; the inner points use
        // markerBitmap. Subtracting pieceRadius * .86 centres these 0.6-scaled bitmaps on the
        // intersection.
        canvas.drawBitmap(markerBitmapLeft, left + 1f * AppSettings.cellWidth - AppSettings.pieceRadius * .86f, top + AppSettings.cellHeight * 4f - AppSettings.pieceRadius * .86f, null);
        // Inner markers at x = 3, 5 and 7 cell widths are grid columns 2, 4 and 6 on row 3; the
        // same pattern repeats on row 6 below.
        canvas.drawBitmap(markerBitmap, left + AppSettings.cellWidth * 3f - AppSettings.pieceRadius * .86f, top + AppSettings.cellHeight * 4f - AppSettings.pieceRadius * .86f, null);
        canvas.drawBitmap(markerBitmap, left + 5f * AppSettings.cellWidth - AppSettings.pieceRadius * .86f, top + AppSettings.cellHeight * 4f - AppSettings.pieceRadius * .86f, null);
        canvas.drawBitmap(markerBitmap, left + 7f * AppSettings.cellWidth - AppSettings.pieceRadius * .86f, top + AppSettings.cellHeight * 4f - AppSettings.pieceRadius * .86f, null);

        canvas.drawBitmap(markerBitmapRight, left + 9f * AppSettings.cellWidth - AppSettings.pieceRadius * .86f, top + AppSettings.cellHeight * 4f - AppSettings.pieceRadius * .86f, null);

        canvas.drawBitmap(markerBitmapLeft, left + 1f * AppSettings.cellWidth - AppSettings.pieceRadius * .86f, top + 7f * AppSettings.cellHeight - AppSettings.pieceRadius * .86f, null);
        canvas.drawBitmap(markerBitmap, left + AppSettings.cellWidth * 3 - AppSettings.pieceRadius * .86f, top + 7f * AppSettings.cellHeight - AppSettings.pieceRadius * .86f, null);
        canvas.drawBitmap(markerBitmap, left + 5f * AppSettings.cellWidth - AppSettings.pieceRadius * .86f, top + 7f * AppSettings.cellHeight - AppSettings.pieceRadius * .86f, null);
        canvas.drawBitmap(markerBitmap, left + 7f * AppSettings.cellWidth - AppSettings.pieceRadius * .86f, top + 7f * AppSettings.cellHeight - AppSettings.pieceRadius * .86f, null);
        canvas.drawBitmap(markerBitmapRight, left + 9f * AppSettings.cellWidth - AppSettings.pieceRadius * .86f, top + 7f * AppSettings.cellHeight - AppSettings.pieceRadius * .86f, null);

        // 画棋子
        for (row = 0; row < 10; ++row)
        {
            for (col = 0; col < 9; ++col)
            {
                // The three-cell offset on row and column keeps the 10 x 9 grid inside the
                // 256-cell array. Each piece is drawn with its top-left at the grid point minus
                // pieceRadius.
                if (boardCells[(row + 3) * 16 + col + 3] != 0)
                {
                    canvas.drawBitmap(pieceBitmaps[boardCells[(row + 3) * 16 + col + 3] / 16][boardCells[(row + 3) * 16 + col + 3] % 8],
                            left + col * AppSettings.cellWidth - AppSettings.pieceRadius + AppSettings.cellWidth, top + row * AppSettings.cellHeight - AppSettings.pieceRadius + AppSettings.cellHeight,  null);

                }
            }
        }

        // One ring marks the source square taken from selectedIndex, where fileOf(...) - 2 and
        // rankOf(...) - 2 take the place of c + 1 and r + 1 in the grid mapping. The other ring
        // marks the hovered point.
        if (hasSelection)
        {
            canvas.drawBitmap(selectedBitmap, left + (BoardUtils.fileOf(BoardUtils.lowByte(selectedIndex)) - 2) * AppSettings.cellWidth - AppSettings.pieceRadius, top + (BoardUtils.rankOf(BoardUtils.lowByte(selectedIndex)) - 2) * AppSettings.cellHeight - AppSettings.pieceRadius, null);
            canvas.drawBitmap(selectedBitmap, left + (hoverCol + 1) * AppSettings.cellWidth - AppSettings.pieceRadius, top + (hoverRow + 1) * AppSettings.cellHeight - AppSettings.pieceRadius, null);

        }

        // A move packs its source in the low byte and its destination in the high byte (from + to
        // * 256, as built in onTouchEvent), so both ends of GameEngine.lastMove get a ring.
        if (humanTurn && moveHistory.size() > 0)
        {
            canvas.drawBitmap(selectedBitmap, left + (BoardUtils.fileOf(BoardUtils.lowByte(GameEngine.lastMove)) - 2) * AppSettings.cellWidth - AppSettings.pieceRadius, top + (BoardUtils.rankOf(BoardUtils.lowByte(GameEngine.lastMove)) - 2) * AppSettings.cellHeight - AppSettings.pieceRadius, null);
            canvas.drawBitmap(selectedBitmap, left + (BoardUtils.fileOf(BoardUtils.highByte(GameEngine.lastMove)) - 2) * AppSettings.cellWidth - AppSettings.pieceRadius, top + (BoardUtils.rankOf(BoardUtils.highByte(GameEngine.lastMove)) - 2) * AppSettings.cellHeight - AppSettings.pieceRadius, null);

        }

        // Drawn last so it covers everything. It is drawn at double size with alpha 200 and
        // shifted up and left by twice pieceRadius to match the doubled size.
        if (hasSelection)
        {
            paint.setAlpha(200);
            canvas.drawBitmap(AppSettings.scaleBitmap(pieceBitmaps[boardCells[selectedIndex] / 16][boardCells[selectedIndex] % 8], 2f), touchX - 2 * AppSettings.pieceRadius, touchY - 2f * AppSettings.pieceRadius, paint);

        }
    }

    /**
     * Linear ramp: bar 0 gets (61, 24, 5) and bar 19 gets (175, 138, 100). Because the first value
     * is alpha, later bars are both brighter and more opaque.
     */
    public void initBarColors() {
        for (int i = 0; i < 20; ++i) {
            barColors[i][0] = i * 6 + 61;
            barColors[i][1] = i * 6 + 24;
            barColors[i][2] = i * 5 + 5;
        }
    }

    /**
     * Draws the turn indicator, the level and undo buttons, and the strength slider when it is
     * shown. Pressed buttons are drawn at 1.2 times scale.
     */
    public void drawControls(Canvas canvas, int left, int top) {
        if (aiThinking)
            canvas.drawBitmap(AppSettings.scaleBitmap(pieceBitmaps[1][0], 0.9f), left + AppSettings.cellWidth * 1.1f, top + 11.45f * AppSettings.cellHeight, null);
        else
            canvas.drawBitmap(AppSettings.scaleBitmap(pieceBitmaps[0][0], 0.9f), left + AppSettings.cellWidth * 1.1f, top + 11.45f * AppSettings.cellHeight, null);

        // The pressed undo button moves its origin 0.1 cell up and left of the normal position.
        if (undoPressed)
            canvas.drawBitmap(AppSettings.scaleBitmap(undoButtonBitmap, 1.2f), left + 6.9f * AppSettings.cellWidth, top + 11.25f * AppSettings.cellHeight, null);
        else {
            canvas.drawBitmap(undoButtonBitmap, left + 7f * AppSettings.cellWidth, top + 11.35f * AppSettings.cellHeight, null);
        }

        // The pressed level button sits at 4.0 cell widths against 3.9 normally, so it moves right
        // while undo moves left.
        if (levelPressed)
            canvas.drawBitmap(AppSettings.scaleBitmap(levelButtonBitmap, 1.2f), left + 4f * AppSettings.cellWidth, top + 11.25f * AppSettings.cellHeight, null);
        else {
            canvas.drawBitmap(levelButtonBitmap, left + 3.9f * AppSettings.cellWidth, top + 11.35f * AppSettings.cellHeight, null);
        }

        // The slider is drawn only when the board is disabled and sliderEnabled is set; in every
        // other case the method returns before any bar is drawn.
        if ((AppSettings.boardEnabled) || (!sliderEnabled)) {
            float clipLeft = left + 40 * AppSettings.scale;
            float clipTop = top + 15 * AppSettings.cellHeight;
            float clipRight = left + 9 * AppSettings.cellWidth;
            float clipBottom = top + 15.2f * AppSettings.cellHeight + 40 * AppSettings.scale;
            canvas.save();
            canvas.clipRect(new RectF(clipLeft, clipTop, clipRight, clipBottom));
            canvas.restore();
            return;
        }
        Rect rect = new Rect(50, 50, 200, 200);

        // Example with scale 1: touchX 200 px right of left gives barCount 10 and level 2, so
        // searchDepth is 12. At 500 px, level is 5 and barCount 25 is clamped to 20. Under 90 px
        // the level truncates to 0 and is raised to 1, so the depth always lies between 6 and 30.
        if (isDraggingSlider) {
            barCount = (int) ((this.touchX - left) / (20 * AppSettings.scale));
            AppSettings.level = (int) ((this.touchX - left) / (90 * AppSettings.scale));

            if (AppSettings.level < 1) AppSettings.level = 1;
            if (AppSettings.level > 5) AppSettings.level = 5;


            AttackTables.searchDepth = 6 * AppSettings.level;
        }

        // Keeps the bar index inside the 20-entry barColors table.
        if (barCount < 1)
            barCount = 1;
        else if (barCount > 20)
            barCount = 20;

        // Each bar is 13 * scale wide on an 18 * scale pitch, starting 60 * scale from left, and
        // 32 * scale tall at 15.3 cell heights down.
        for (int bar = 0; bar < barCount; ++bar) {
            paint.setARGB(barColors[bar][0], barColors[bar][1], barColors[bar][2], 0);
            canvas.drawRect(new Rect((int) (left + 60 * AppSettings.scale + bar * AppSettings.scale * 18), (int) (top + 15.3f * AppSettings.cellHeight), (int) (left + 60 * AppSettings.scale + bar * AppSettings.scale * 18 + 13 * AppSettings.scale),
                    (int) (top + 15.3f * AppSettings.cellHeight + 32 * AppSettings.scale)), paint);
        }
    }

    /**
     * Decodes every image and scales it by AppSettings.scale. It also fixes boardOffsetX and
     * AppSettings.boardTop, so it has to finish before any frame is drawn or any touch is mapped.
     */
    public void loadBitmaps() {
        float f = AppSettings.scale;
        resultOverlayBitmap = AppSettings.scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.shuyingfugai), f);
        winBitmap = AppSettings.scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.yingjiemian), f);
        lossBitmap = AppSettings.scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.shuijiemian), f);

        backgroundBitmap = AppSettings.scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.beijintu));
        levelButtonBitmap = AppSettings.scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.chonwan), f);
        undoButtonBitmap = AppSettings.scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.huiqi), f);
        boardBitmap = AppSettings.scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.floor2), f);

        // Centres the board: a 1080-px-wide screen and a 900-px board give an offset of 90. The
        // vertical centring is written to the shared AppSettings.boardTop.
        boardOffsetX = (int) ((AppSettings.screenWidth - boardBitmap.getWidth()) / 2.0f);
        AppSettings.boardTop = (int) ((AppSettings.screenHeight - boardBitmap.getHeight()) / 2.0f);

        riverLabelBitmap = AppSettings.scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.chuhe), f);
        selectedBitmap = AppSettings.scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.selected), f);

        // Star-point markers use 0.6 of the scale; f is then reassigned to 0.9 of the scale for
        // the pieces.
        float f2 = .6f * f;

        markerBitmap = AppSettings.scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.paotai), f2);
        markerBitmapRight = AppSettings.scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.paotai1), f2);
        markerBitmapLeft = AppSettings.scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.paotai2), f2);

        f = .9f * AppSettings.scale;
        // Row 0 is the side the player can pick up (code / 16 == 0 in onTouchEvent) and row 1 is
        // the AI side. Column order has to match piece code % 8.
        pieceBitmaps = new Bitmap[][] {

                {AppSettings.scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.rk), f),
                        AppSettings.scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ra), f),
                        AppSettings.scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.rb), f),
                        AppSettings.scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.rn), f),
                        AppSettings.scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.rr), f),
                        AppSettings.scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.rc), f),
                        AppSettings.scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.rp), f)},
                {AppSettings.scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bk), f),
                        AppSettings.scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ba), f),
                        AppSettings.scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bb), f),
                        AppSettings.scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bn), f),
                        AppSettings.scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.br), f),
                        AppSettings.scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bc), f),
                        AppSettings.scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bp), f)}};
    }

    /**
     * Clears both result flags, re-enables the board and empties the history. It then resets the
     * engine and refreshes the snapshot so the next frame shows the start position.
     */
    public void resetGame() {
        AppSettings.aiWon = false;
        AppSettings.humanWon = false;
        AppSettings.boardEnabled = true;
        AppSettings.currentState = AppSettings.idleState;
        moveHistory.clear();

        GameEngine.reset();
        copyBoardState();
    }

    /**
     * Callable from the UI thread or the AI thread, but surfaceHolder must already be set by
     * surfaceCreated. The finally block posts the canvas whenever a lock succeeded, so a drawing
     * exception still releases the surface; the exception is printed and the frame is lost.
     */
    public void redraw() {
        try {
            lockedCanvas = surfaceHolder.lockCanvas(null);
            synchronized (surfaceHolder) {
                drawScene(lockedCanvas);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (lockedCanvas != null)
                surfaceHolder.unlockCanvasAndPost(lockedCanvas);
        }
    }

    /**
     * Handles touches in three phases. Down presses a button or picks up a piece, move drags it,
     * and up runs the button action or commits the move, then hands the turn to the AI thread.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // During the AI's turn the touch is refused; a false return on ACTION_DOWN means Android
        // sends no more events from that gesture.
        if (!humanTurn) return false;

        // Integer cell indices by truncation; the int cast rounds toward zero, so a touch slightly
        // left of or above the board also maps to cell 0.
        int x = (int) ((event.getX() - AppSettings.boardLeft) / AppSettings.cellWidth);
        int y = (int) ((event.getY() - AppSettings.boardTop) / AppSettings.cellHeight);

        // Tests the four corners of the cell in the order (x, y), (x, y+1), (x+1, y+1), (x+1, y);
        // the first within cellWidth / 2 wins, and 1 is subtracted because point c sits at (c + 1)
        // * cellWidth. Example with 50-px cells at origin 0: a tap at (105, 148) gives x = 2, y =
        // 2, misses (100, 100) and hits (100, 150), so hoverCol = 1 and hoverRow = 2.
        if ((event.getX() - x * AppSettings.cellWidth - AppSettings.boardLeft) * (event.getX() - x * AppSettings.cellWidth - AppSettings.boardLeft) + (event.getY() - y * AppSettings.cellHeight - AppSettings.boardTop) * (event.getY() - y * AppSettings.cellHeight - AppSettings.boardTop) < (AppSettings.cellWidth / 2.0f) * (AppSettings.cellWidth / 2.0f)) {
            hoverCol = x - 1;
            hoverRow = y - 1;
        }else if ((event.getX() - x * AppSettings.cellWidth - AppSettings.boardLeft) * (event.getX() - x * AppSettings.cellWidth - AppSettings.boardLeft) + (event.getY() - (y + 1) * AppSettings.cellHeight - AppSettings.boardTop) * (event.getY() - (y + 1) * AppSettings.cellHeight - AppSettings.boardTop) < (AppSettings.cellWidth / 2.0f) * (AppSettings.cellWidth / 2.0f)) {
            hoverCol = x - 1;
            hoverRow = y - 0;
        }else if ((event.getX() - (x + 1) * AppSettings.cellWidth - AppSettings.boardLeft) * (event.getX() - (x + 1) * AppSettings.cellWidth - AppSettings.boardLeft) + (event.getY() - (y + 1) * AppSettings.cellHeight - AppSettings.boardTop) * (event.getY() - (y + 1) * AppSettings.cellHeight - AppSettings.boardTop) < (AppSettings.cellWidth / 2.0f) * (AppSettings.cellWidth / 2.0f)) {
            hoverCol = x - 0;
            hoverRow = y - 0;
        }else if ((event.getX() - (x + 1) * AppSettings.cellWidth - AppSettings.boardLeft) * (event.getX() - (x + 1) * AppSettings.cellWidth - AppSettings.boardLeft) + (event.getY() - (y + 0) * AppSettings.cellHeight - AppSettings.boardTop) * (event.getY() - (y + 0) * AppSettings.cellHeight - AppSettings.boardTop) < (AppSettings.cellWidth / 2.0f) * (AppSettings.cellWidth / 2.0f)) {
            hoverCol = x - 0;
            hoverRow = y - 1;
        }

        // Buttons are checked before the board, so a touch on a button never picks up a piece. The
        // level and undo buttons only record the press here; their action runs on release.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            if ((event.getX() > AppSettings.boardLeft + 3.9f * AppSettings.cellWidth) &&
                    (event.getY() > AppSettings.boardTop + AppSettings.cellHeight * 11.5f) &&
                    (event.getY() < (AppSettings.boardTop + AppSettings.cellHeight * 11.5f) + AppSettings.cellHeight * 1) &&
                    (event.getX() < (AppSettings.boardLeft + 3.9 * AppSettings.cellWidth) + AppSettings.cellWidth * 2)
                    ) {

                levelPressed = true;
                return true;
            }

            if ((event.getX() > AppSettings.boardLeft + 7f * AppSettings.cellWidth) && (event.getY() > AppSettings.boardTop + AppSettings.cellHeight * 11.5f) && (event.getY() < (AppSettings.boardTop + AppSettings.cellHeight * 11.5f) + AppSettings.cellHeight * 1) && (event.getX() < (AppSettings.boardLeft + 7f * AppSettings.cellWidth) + AppSettings.cellWidth * 2)) {
                undoPressed = true;
                return true;
            }

            // A further button one row tall at 3.3 cell widths on row 13.5 records its own press
            // flag.
            if ((event.getX() > AppSettings.boardLeft + 3.3f * AppSettings.cellWidth) && (event.getY() > AppSettings.boardTop + 13.5f * AppSettings.cellHeight )&& (event.getY() < (AppSettings.boardTop + 13.5f * AppSettings.cellHeight) + AppSettings.cellHeight * 1) && (event.getX() < (AppSettings.boardLeft + 3.3f * AppSettings.cellWidth) + AppSettings.cellWidth * 2)) {
                extraButtonPressed = true;
                return true;
            }

            // Touches in this rectangle are consumed with no other effect.
            if ((event.getX() > AppSettings.boardLeft + 5.8f * AppSettings.cellWidth) && (event.getY() > AppSettings.boardTop + 13.5f * AppSettings.cellHeight)  && (event.getY() < (AppSettings.boardTop + 13.5f * AppSettings.cellHeight) + AppSettings.cellHeight * 1) && (event.getX() < (AppSettings.boardLeft + 5.8f * AppSettings.cellWidth) + AppSettings.cellWidth * 2)) {
                return true;
            }

            // The slider strip is one row tall at 15.3 cell heights. Storing touchX here lets
            // drawControls place the slider before the first move event arrives.
            if ((event.getX() > AppSettings.boardLeft ) && (event.getY() > AppSettings.boardTop + 15.3f * AppSettings.cellHeight )&& (event.getY() < (AppSettings.boardTop + 15.3f * AppSettings.cellHeight) + AppSettings.cellHeight * 1) && (event.getX() < AppSettings.boardLeft + 10f * AppSettings.cellWidth + AppSettings.cellWidth * 2)) {
                touchX = event.getX();
                isDraggingSlider = true;
                return true;
            }


            // Checks the array bounds, not the 9 x 10 grid, and refuses input while the board is
            // disabled.
            if((((hoverRow + 3) * 16 + hoverCol + 3) < 0) || (((hoverRow + 3) * 16 + hoverCol + 3) > 255) || !AppSettings.boardEnabled) return false;


            if (boardCells[(hoverRow + 3) * 16 + hoverCol + 3] != 0) {


                // Only the side whose code / 16 is 0 can be picked up; a touch on an empty point
                // or an AI piece falls through to super.onTouchEvent.
                if (boardCells[(hoverRow + 3) * 16 + hoverCol + 3] / 16 == 0) {
                    pieceHeld = true;
                    selectedIndex = (hoverRow + 3) * 16 + hoverCol + 3;
                    hasSelection = true;
                    redraw();
                    return true;


                }

            }

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

            // Updated on every move, during slider drags too; the redraw in the else branch is
            // what makes the slider follow the finger.
            touchX = event.getX();
            touchY = event.getY();
            if (pieceHeld) {


                // Clamps the drag point so a piece stays inside the board: x within boardLeft +
                // pieceWidth / 2 to boardLeft + 480 * scale - pieceWidth / 2, and y the same with
                // 528 * scale.
                float px = touchX;
                float py = touchY;


                if (px > (AppSettings.boardLeft + 480f * AppSettings.scale) - AppSettings.pieceWidth / 2f)
                    px = (AppSettings.boardLeft + 480f * AppSettings.scale) - AppSettings.pieceWidth / 2f;
                else if (px < (AppSettings.boardLeft + 0f * AppSettings.scale) + AppSettings.pieceWidth / 2f)
                    px = (AppSettings.boardLeft + 0f * AppSettings.scale) + AppSettings.pieceWidth / 2f;

                if (py > (AppSettings.boardTop + 528f * AppSettings.scale) - AppSettings.pieceHeight / 2f)
                    py = (AppSettings.boardTop + 528f * AppSettings.scale) - AppSettings.pieceHeight / 2f;
                else if (py < (AppSettings.boardTop + 0f * AppSettings.scale) + AppSettings.pieceHeight / 2f)
                    py = (AppSettings.boardTop + 0f * AppSettings.scale) + AppSettings.pieceHeight / 2f;

                // The grab offset is taken from the right or the left setting depending on whether
                // the finger is past x = 5 cell widths.
                if (touchX > AppSettings.boardLeft + 5f * AppSettings.cellWidth) {
                    AppSettings.dragX = (int) (AppSettings.boardLeft - (px - AppSettings.pieceWidth / 2f - AppSettings.grabOffsetRightX));
                    AppSettings.dragY = (int) (AppSettings.boardTop - (py - AppSettings.pieceHeight / 2f - AppSettings.grabOffsetY));
                } else {
                    AppSettings.dragX = (int) (AppSettings.boardLeft - (px - AppSettings.pieceWidth / 2f - AppSettings.grabOffsetLeftX));
                    AppSettings.dragY = (int) (AppSettings.boardTop - (py - AppSettings.pieceHeight / 2f - AppSettings.grabOffsetY));

                }

                redraw();
                return true;
            } else {

                // A move with no piece held drops any leftover selection.
                pieceHeld = false;

                hasSelection = false;
                redraw();
                return true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // An undo runs only when both the press and the release fall inside the undo
            // rectangle.
            if ((event.getX() > AppSettings.boardLeft + 7f * AppSettings.cellWidth) && (event.getY() > AppSettings.boardTop + AppSettings.cellHeight * 11.5f) && (event.getY() < (AppSettings.boardTop + AppSettings.cellHeight * 11.5f) + AppSettings.cellHeight * 1) && (event.getX() < (AppSettings.boardLeft + 7f * AppSettings.cellWidth) + AppSettings.cellWidth * 2)) {
                if(undoPressed) {
                    // Nothing happens with an empty history or with a single record. Otherwise the
                    // AI reply and then the player's move are popped and undone in reverse order
                    // of application, each with its captured code to put back.
                    if(moveHistory.empty()) {

                    } else if(moveHistory.size() > 1) {
                        // The check runs before the increment, so with maxUndos at 2, undos at
                        // counts 0, 1 and 2 succeed and the fourth is refused with a toast until
                        // the player moves again.
                        if(undoCount > AppSettings.maxUndos) {
                            Toast.makeText(activity, getContext().getString(R.string.tip_9),
                                    Toast.LENGTH_SHORT).show();

                            undoPressed = false;
                            redraw();
                            return true;
                        }

                        undoCount++;
                        MoveRecord h = moveHistory.pop();
                        GameEngine.undoMove(h.move, h.captured);
                        h = moveHistory.pop();
                        GameEngine.undoMove(h.move, h.captured);
                        // Points lastMove at the new top so the last-move rings follow the undo;
                        // with an empty history the rings are hidden anyway by the size check in
                        // drawBoard.
                        if(!moveHistory.empty()) GameEngine.lastMove = moveHistory.peek().move;
                        copyBoardState();
                    }

                    undoPressed = false;
                    redraw();
                    return false;
                }
            } else {

                // A release outside the undo rectangle cancels the press without undoing anything.
                if(undoPressed) {
                    undoPressed = false;
                    redraw();
                    return true;
                }
            }


            // A release inside the level rectangle opens the level dialog only if the press
            // started there. post queues the call on the UI thread after this event returns, and a
            // release elsewhere just cancels the press.
            if ((event.getX() > AppSettings.boardLeft + 3.9f * AppSettings.cellWidth) &&
                    (event.getY() > AppSettings.boardTop + AppSettings.cellHeight * 11.5f) &&
                    (event.getY() < (AppSettings.boardTop + AppSettings.cellHeight * 11.5f) + AppSettings.cellHeight * 1) &&
                    (event.getX() < (AppSettings.boardLeft + 3.9 * AppSettings.cellWidth) + AppSettings.cellWidth * 2)
                    ) {
                if(levelPressed) {

                    post(new Runnable() {

                        @Override
                        public void run() {
                            activity.showLevelDialog();
                        }
                    });
                }

                levelPressed = false;
                redraw();
                return true;
            } else {

                if(levelPressed) {
                    levelPressed = false;
                    redraw();
                    return true;
                }
            }





            // Commits the dragged piece to the hovered point.
            if (pieceHeld)
            {
                // A release off the 10 x 9 grid puts the piece back by clearing the selection
                // without calling the engine.
                if(((((hoverRow + 3) * 16 + hoverCol + 3) < 0) || (((hoverRow + 3) * 16 + hoverCol + 3) > 255))) {
                    pieceHeld = false;
                    hasSelection = false;
                    redraw();
                    return true;
                }

                if(hoverRow < 0 || hoverRow > 9 || hoverCol < 0 || hoverCol > 8) {
                    pieceHeld = false;

                    hasSelection = false;
                    redraw();
                    return true;
                }
                // The captured code is read from the destination before makeMove and
                // copyBoardState change it. Example: moving from 51 to 67 gives move 51 + 67 * 256
                // = 17203, whose high byte is 67.
                int captured =  BoardUtils.highByte(selectedIndex + ((hoverRow + 3) * 16 + hoverCol + 3) * 256);
                captured = boardCells[captured];
                int move = selectedIndex + ((hoverRow + 3) * 16 + hoverCol + 3) * 256;
                // Refuse a move that would keep repeating the same cycle of positions
                if( (moveHistory.size() > 12) &&
                        (move == moveHistory.get(moveHistory.size() - 4).move) &&
                        (moveHistory.get(moveHistory.size() - 1).move == moveHistory.get(moveHistory.size() - 5).move) &&
                        (moveHistory.get(moveHistory.size() - 5).move == moveHistory.get(moveHistory.size() - 9).move) &&
                        (moveHistory.get(moveHistory.size() - 2).move == moveHistory.get(moveHistory.size() - 6).move) &&
                        (moveHistory.get(moveHistory.size() - 6).move == moveHistory.get(moveHistory.size() - 10).move) &&
                        (moveHistory.get(moveHistory.size() - 3).move == moveHistory.get(moveHistory.size() - 7).move) &&
                        (moveHistory.get(moveHistory.size() - 3).move == moveHistory.get(moveHistory.size() - 11).move) &&
                        (moveHistory.get(moveHistory.size() - 4).move == moveHistory.get(moveHistory.size() - 8).move) &&
                        (moveHistory.get(moveHistory.size() - 8).move == moveHistory.get(moveHistory.size() - 12).move)) {
                    // Reached when the last twelve moves are one four-move cycle played three
                    // times and the new move would begin a fourth. It needs more than twelve
                    // records so that index size - 12 exists.
                    pieceHeld = false;
                    hasSelection = false;
                    redraw();
                    Toast.makeText(activity, R.string.tip_8,
                            Toast.LENGTH_SHORT).show();

                    return true;
                }

                // The engine checks legality first; makeMove(move, 0) then reports whether it
                // applied the move. Only then are the snapshot, sound, undo allowance and history
                // updated.
                if (GameEngine.isLegal(move))
                {

                    if (GameEngine.makeMove(move, 0)) {
                        copyBoardState();
                        activity.playSound(2, 1);
                        // Each accepted player move gives a fresh undo allowance.
                        undoCount = 0;
                        // The source square is empty now, so the held piece is no longer drawn.
                        hasSelection = false;
                        redraw();

                        MoveRecord h = new MoveRecord(selectedIndex + ((hoverRow + 3) * 16 + hoverCol + 3) * 256, captured);
                        // The record is pushed only after the engine accepted the move, so history
                        // and engine stay in step for undo.
                        moveHistory.push(h);


                        // When the player's move ends the game, the result dialog is queued on the
                        // UI thread and no AI thread is started.
                        if (GameEngine.isGameOver())
                        {
                            AppSettings.humanWon = true;
                            post(new Runnable() {

                                @Override
                                public void run() {
                                    ChessBoardView.this.activity.showResultDialog(true);
                                }
                            });

                            activity.playSound(4, 1);
                            redraw();
                        }
                        else
                        {
                            // The search runs off the UI thread. Touches are blocked once this
                            // thread sets humanTurn to false, and stay blocked until the end of
                            // run.
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    AppSettings.currentState = AppSettings.idleState;
                                    aiThinking = true;
                                    humanTurn = false;
                                    redraw();

                                    // aiMove leaves its chosen move in GameEngine.lastMove, which
                                    // is then read for the capture and applied with makeMove.
                                    GameEngine.aiMove();
                                    // boardCells still holds the position after the player's move,
                                    // because copyBoardState runs only after makeMove, so this
                                    // reads the piece the AI is about to take.
                                    int aiCaptured = BoardUtils.highByte(GameEngine.lastMove);
                                    aiCaptured = boardCells[aiCaptured];
                                    GameEngine.makeMove(GameEngine.lastMove, 0);
                                    MoveRecord h = new MoveRecord(GameEngine.lastMove, aiCaptured);
                                    moveHistory.push(h);

                                    copyBoardState();

                                    // post moves the result dialog onto the UI thread, because
                                    // views may only be touched there and this code runs on the
                                    // worker thread.
                                    if (GameEngine.isGameOver())
                                    {
                                        AppSettings.aiWon = true;
                                        post(new Runnable() {

                                            @Override
                                            public void run() {
                                                ChessBoardView.this.activity.showResultDialog(false);
                                            }
                                        });
                                        activity.playSound(5, 1);
                                    }
                                    else
                                    {
                                        activity.playSound(2, 1);
                                    }
                                    // Flags are restored after the snapshot is refreshed, so the
                                    // next accepted touch already sees the reply on the board.
                                    humanTurn = true;
                                    aiThinking = false;
                                    AppSettings.currentState = AppSettings.idleState;
                                    redraw();
                                }
                            };
                            thread.start();
                        }
                    }
                    // Selection is cleared whether or not the engine applied the move.
                    pieceHeld = false;
                    hasSelection = false;
                    redraw();
                }
                else
                {
                    // Illegal drop: boardCells is unchanged, so the piece is drawn back on its
                    // source square.
                    pieceHeld = false;
                    hasSelection = false;
                    redraw();
                }
            }






            // Every ACTION_UP is consumed.
            return true;
        }
        // Reached by other actions and by downs that hit nothing; its result decides whether
        // Android sends the rest of the gesture.
        return super.onTouchEvent(event);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Keeps the holder for redraw, which cannot draw before this point, then paints the first
        // frame the same way redraw does.
        surfaceHolder = holder;
        lockedCanvas = null;
        try {

            lockedCanvas = holder.lockCanvas(null);

            synchronized (holder) {
                drawScene(lockedCanvas);

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (lockedCanvas != null) {
                // 更新屏幕显示内容
                holder.unlockCanvasAndPost(lockedCanvas);
            }
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

}
