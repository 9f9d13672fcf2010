/*
 * Turns touches on a 3x3 grid of dots into an ordered list of shared Cell objects and draws the
 * result. Touch events feed detectAndAddHit, which maps each point to a dot with hitCell, fills in
 * a skipped middle dot and appends through addCell. addCell is the one place that marks
 * mPatternDrawLookup, enlarges the dot's CellState and notifies the listener. onDraw reads the
 * same list, lookup table and states to draw lines and dots. A pattern round-trips through a digit
 * string, which onSaveInstanceState stores and onRestoreInstanceState replays through addCell.
 */
package com.g10a;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cz.common.CellState;
import com.cz.common.Lists;
import com.cz.common.SavedState;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 pad of dots. Touching down, moving and lifting picks the dots passed over, in order and
 * each once, and a line joins them.
 */
public class LockPatternView extends View {

    /**
     * One dot of the pad. The nine instances are shared, so cells compare by identity.
     */
    public static class Cell {
        /**
         * Built once in the static block below, so each row and column pair has exactly one Cell
         * and of() never allocates.
         */
        private static final Cell[][] CELLS = new Cell[3][3];
        static {
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 3; column++) {
                    CELLS[row][column] = new Cell(row, column);
                }
            }
        }

        final int row;
        final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        /**
         * Valid for rows and columns 0 to 2; any other index falls outside CELLS and throws
         * ArrayIndexOutOfBoundsException.
         */
        static Cell of(int row, int column) {
            return CELLS[row][column];
        }
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    private static final float SELECTED_SCALE = 1.5f;

    /**
     * Dots in the order they were picked; mPatternDrawLookup mirrors it per row and column, so
     * membership checks need no list scan.
     */
    private final ArrayList<Cell> mPattern = Lists.newArrayList();
    private final boolean[][] mPatternDrawLookup = new boolean[3][3];
    /**
     * Per-dot drawing state; this class only sets scale (1.0 or SELECTED_SCALE) here, and onDraw
     * overwrites size every frame.
     */
    private final CellState[][] mCellStates = new CellState[3][3];
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener mOnPatternListener;
    /**
     * True from the first hit after a reset until the finger lifts; while true, onDraw adds a line
     * from the last dot to the finger.
     */
    private boolean mPatternInProgress;
    /**
     * Last touch position, the loose end of that line.
     */
    private float mInProgressX;
    private float mInProgressY;

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                mCellStates[row][column] = new CellState();
            }
        }
        mPathPaint.setColor(Color.rgb(21, 101, 192));
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        mOnPatternListener = onPatternListener;
    }

    /**
     * One character per dot, the digit row * 3 + column, so the same drawing always gives the
     * same string.
     */
    public static String patternToString(List<Cell> pattern) {
        // For the top row then down the right column, (0,0),(0,1),(0,2),(1,2),(2,2), this gives
        // "01258"; every value is 0 to 8, so each dot takes one character.
        StringBuilder sb = new StringBuilder(pattern.size());
        for (Cell cell : pattern) {
            sb.append(cell.row * 3 + cell.column);
        }
        return sb.toString();
    }

    private static List<Cell> stringToPattern(String string) {
        List<Cell> pattern = Lists.newArrayList();
        for (int i = 0; i < string.length(); i++) {
            // Reverses patternToString: '5' gives 5, so row 5 / 3 = 1 and column 5 % 3 = 2.
            int digit = string.charAt(i) - '0';
            pattern.add(Cell.of(digit / 3, digit % 3));
        }
        return pattern;
    }

    /**
     * Unlike resetPattern, also tells the listener; ACTION_CANCEL comes here, while ACTION_DOWN
     * and state restore call resetPattern directly.
     */
    public void clearPattern() {
        resetPattern();
        if (mOnPatternListener != null) {
            mOnPatternListener.onPatternCleared();
        }
    }

    /**
     * Empties the pattern and both per-dot tables without any callback, then redraws.
     */
    private void resetPattern() {
        mPattern.clear();
        mPatternInProgress = false;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                mPatternDrawLookup[row][column] = false;
                mCellStates[row][column].scale = 1.0f;
            }
        }
        invalidate();
    }

    private float cellWidth() {
        // One column's share of the width inside the padding; a 300-pixel-wide view with no
        // padding gives 100.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        return getPaddingLeft() + (column + 0.5f) * cellWidth();
    }

    private float centerY(int row) {
        return getPaddingTop() + (row + 0.5f) * cellHeight();
    }

    /**
     * The dot whose hit circle (a third of the smaller cell side) holds the point, or null.
     */
    private Cell hitCell(float x, float y) {
        // With 100-pixel cells the radius is 33.3, less than half a cell, so circles never overlap
        // and the row-major scan finds the only hit; a point midway between two dots, 50 from each
        // centre, hits neither.
        float radius = Math.min(cellWidth(), cellHeight()) / 3f;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                float dx = x - centerX(column);
                float dy = y - centerY(row);
                if (dx * dx + dy * dy <= radius * radius) {
                    return Cell.of(row, column);
                }
            }
        }
        return null;
    }

    /**
     * Adds the dot under the point, with a dot passed over between it and the last one first.
     */
    private void detectAndAddHit(float x, float y) {
        Cell cell = hitCell(x, y);
        // Points outside every dot, and dots already in the pattern, change nothing, so each dot
        // appears at most once.
        if (cell == null || mPatternDrawLookup[cell.row][cell.column]) {
            return;
        }
        // onPatternStart fires at the first dot actually hit, not at ACTION_DOWN.
        if (!mPatternInProgress) {
            mPatternInProgress = true;
            if (mOnPatternListener != null) {
                mOnPatternListener.onPatternStart();
            }
        }
        if (!mPattern.isEmpty()) {
            Cell last = mPattern.get(mPattern.size() - 1);
            int dRow = cell.row - last.row;
            int dColumn = cell.column - last.column;
            // True only when each step is 0 or 2 in size, a straight or diagonal jump of two: from
            // (0,0) to (0,2) the middle is (0,1), to (2,2) it is (1,1); a move to (1,2) has dRow 1
            // and adds nothing. Both steps cannot be 0, since that dot would already be taken.
            if (Math.abs(dRow) != 1 && Math.abs(dColumn) != 1) {
                Cell middle = Cell.of(last.row + dRow / 2, last.column + dColumn / 2);
                // The middle goes in before the target so the list keeps the order the finger
                // passed them.
                if (!mPatternDrawLookup[middle.row][middle.column]) {
                    addCell(middle);
                }
            }
        }
        addCell(cell);
    }

    private void addCell(Cell cell) {
        mPatternDrawLookup[cell.row][cell.column] = true;
        mCellStates[cell.row][cell.column].scale = SELECTED_SCALE;
        mPattern.add(cell);
        if (mOnPatternListener != null) {
            // Passes the live list, which later moves keep changing, while onPatternDetected gets
            // a copy.
            mOnPatternListener.onPatternCellAdded(mPattern);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled pad consumes nothing, so touches pass on to other views.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // A new gesture starts from nothing, silently; the listener hears of it only when a
            // dot is hit.
            resetPattern();
            detectAndAddHit(event.getX(), event.getY());
            break;
        case MotionEvent.ACTION_MOVE:
            // Points batched into one MOVE are replayed in order, so a quick swipe still picks up
            // dots it crossed between events.
            for (int i = 0; i < event.getHistorySize(); i++) {
                detectAndAddHit(event.getHistoricalX(i), event.getHistoricalY(i));
            }
            detectAndAddHit(event.getX(), event.getY());
            break;
        case MotionEvent.ACTION_UP:
            // Lifting without having hit a dot reports nothing; after a report the pattern stays
            // shown, but the trailing line stops.
            if (!mPattern.isEmpty()) {
                mPatternInProgress = false;
                if (mOnPatternListener != null) {
                    mOnPatternListener.onPatternDetected(new ArrayList<Cell>(mPattern));
                }
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            clearPattern();
            break;
        default:
            // Other actions are left unhandled and cause no redraw.
            return false;
        }
        mInProgressX = event.getX();
        mInProgressY = event.getY();
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Dot size and line width both follow the smaller cell side: with 100-pixel cells this is
        // 10, so a picked dot is drawn at 15.
        float dotRadius = Math.min(cellWidth(), cellHeight()) / 10f;
        mPathPaint.setStrokeWidth(dotRadius);
        for (int i = 1; i < mPattern.size(); i++) {
            Cell from = mPattern.get(i - 1);
            Cell to = mPattern.get(i);
            canvas.drawLine(centerX(from.column), centerY(from.row), centerX(to.column),
                    centerY(to.row), mPathPaint);
        }
        if (mPatternInProgress && !mPattern.isEmpty()) {
            Cell last = mPattern.get(mPattern.size() - 1);
            canvas.drawLine(centerX(last.column), centerY(last.row), mInProgressX, mInProgressY,
                    mPathPaint);
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                CellState state = mCellStates[row][column];
                state.size = dotRadius;
                // Picked dots take the path colour and the rest gray; alpha and translateY come
                // from the dot's CellState as they stand.
                mDotPaint.setColor(mPatternDrawLookup[row][column]
                        ? Color.rgb(21, 101, 192) : Color.GRAY);
                mDotPaint.setAlpha((int) (state.alpha * 255));
                canvas.drawCircle(centerX(column), centerY(row) + state.translateY,
                        state.size * state.scale, mDotPaint);
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The pattern string and the enabled flag come from this view; the other arguments are
        // fixed.
        return new SavedState(super.onSaveInstanceState(), patternToString(mPattern), 0,
                isEnabled(), false, false);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Assumes the state came from onSaveInstanceState above; the cast fails for any other
        // Parcelable.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        resetPattern();
        // Replaying through addCell restores the lookup and the enlarged dots and calls
        // onPatternCellAdded once per dot, but leaves mPatternInProgress false, so no trailing
        // line is drawn.
        for (Cell cell : stringToPattern(savedState.getSerializedPattern())) {
            addCell(cell);
        }
    }
}
