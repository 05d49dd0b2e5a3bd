/*
 * A touch view that records a path across a grid of dots and draws it. onTouchEvent resets the
 * path on a down, then passes each move point through moveTo, which samples the segment from the
 * last point, to addCellAt and addCell, so cells join the list once each in the order touched.
 * onDraw reads the same list and touch point to paint the dots, joining lines and the selected
 * bitmap on each chosen cell, tinted by the display mode the caller sets.
 */
package app.priletia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A size x size grid of dots on which the user draws a pattern by touch.
 */
public class PatternView extends View {
    private static final int CORRECT_COLOR = 0xFF8BC34A;
    private static final int WRONG_COLOR = 0xFFF44336;

    /**
     * Chosen cells in touch order, with no repeats; getPattern, getPatternString and onDraw all
     * read it.
     */
    private final List<Cell> pattern = new ArrayList<>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cellPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF rect = new RectF();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks in clearPatternDelayed and cancelClearPattern
     * finds a clear posted earlier.
     */
    private final Runnable clearRunnable = this::clearPattern;
    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private Bitmap selectedBitmap;
    private int size = 3;
    private boolean tactileFeedback;
    private boolean stealthMode;
    private boolean errorStealthMode;
    /**
     * True from a down until the up; moves outside that span are ignored, and the trailing line to
     * the finger is drawn only meanwhile.
     */
    private boolean drawing;
    private float touchX;
    private float touchY;

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(0xCCFFFFFF);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        // SRC_ATOP tints only the bitmap's visible pixels with the wrong color; Correct removes
        // the filter so the bitmap keeps its own colors.
        cellPaint.setColorFilter(mode == DisplayMode.Wrong
                ? new PorterDuffColorFilter(WRONG_COLOR, PorterDuff.Mode.SRC_ATOP) : null);
        invalidate();
    }

    public void setSelectedBitmap(int drawableResId) {
        selectedBitmap = BitmapFactory.decodeResource(getResources(), drawableResId);
        invalidate();
    }

    public void setSize(int size) {
        this.size = size;
        invalidate();
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedback = enabled;
    }

    public void setInStealthMode(boolean stealth) {
        stealthMode = stealth;
        invalidate();
    }

    public void setInErrorStealthMode(boolean stealth) {
        errorStealthMode = stealth;
        invalidate();
    }

    public void enableInput() {
        setEnabled(true);
    }

    public void clearPattern() {
        reset();
        if (listener != null) listener.onPatternCleared();
    }

    /**
     * An earlier pending clear is dropped first, so only the latest delay counts: calls with 1000
     * and then 500 clear once, 500 ms after the second.
     */
    public void clearPatternDelayed(long ms) {
        handler.removeCallbacks(clearRunnable);
        handler.postDelayed(clearRunnable, ms);
    }

    public void cancelClearPattern() {
        handler.removeCallbacks(clearRunnable);
    }

    public List<Cell> getPattern() {
        return new ArrayList<>(pattern);
    }

    /** One char per cell, row * 3 + column, as PatternParser reads it back. */
    public String getPatternString() {
        StringBuilder sb = new StringBuilder();
        // For the top-left, centre and bottom-right cells of a 3 by 3 grid this gives the chars
        // with codes 0, 4 and 8.
        for (Cell cell : pattern) sb.append((char) (cell.row * 3 + cell.column));
        return sb.toString();
    }

    /**
     * Unlike clearPattern, this resets without calling onPatternCleared; a touch down uses it and
     * reports onPatternStart instead.
     */
    private void reset() {
        pattern.clear();
        drawing = false;
        setDisplayMode(DisplayMode.Correct);
    }

    private float cellWidth() {
        // E.g. a width of 300 with 30 padding on each side and size 3 gives cells 80 wide, and
        // centerX(1) is 30 + 1.5 * 80 = 150.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) size;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) size;
    }

    private float centerX(int column) {
        return getPaddingLeft() + (column + 0.5f) * cellWidth();
    }

    private float centerY(int row) {
        return getPaddingTop() + (row + 0.5f) * cellHeight();
    }

    private float hitRadius() {
        // 35% of the smaller side keeps neighbouring hit circles apart, since two radii take 70%
        // of a cell; with 80-pixel cells the radius is 28.
        return 0.35f * Math.min(cellWidth(), cellHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A delayed clear still pending from the last attempt is cancelled so it can't wipe
            // the new path.
            cancelClearPattern();
            reset();
            touchX = event.getX();
            touchY = event.getY();
            if (listener != null) listener.onPatternStart();
            drawing = true;
            addCellAt(touchX, touchY);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            clearPattern();
        } else if (drawing) {
            // Batched points come first and in order, so cells join the list in the order the
            // finger crossed them.
            for (int i = 0; i < event.getHistorySize(); i++) {
                moveTo(event.getHistoricalX(i), event.getHistoricalY(i));
            }
            moveTo(event.getX(), event.getY());
            if (action == MotionEvent.ACTION_UP) {
                drawing = false;
                if (!pattern.isEmpty() && listener != null) listener.onPatternDetected();
            }
        }
        invalidate();
        return true;
    }

    // Samples the segment from the last point so a fast swipe still hits each cell it crosses.
    private void moveTo(float x, float y) {
        float dx = x - touchX;
        float dy = y - touchY;
        // Samples are spaced at most half the hit radius apart, and at least 1 pixel: with a
        // radius of 28, a 100-pixel move gives 100 / 14 = 7, plus 1, so 8 samples.
        int steps = (int) (Math.hypot(dx, dy) / Math.max(1f, hitRadius() / 2)) + 1;
        for (int i = 1; i <= steps; i++) {
            // i starts at 1 because the segment's start was sampled with the previous point.
            addCellAt(touchX + dx * i / steps, touchY + dy * i / steps);
        }
        touchX = x;
        touchY = y;
    }

    private void addCellAt(float x, float y) {
        float radius = hitRadius();
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                if (Math.hypot(x - centerX(col), y - centerY(row)) < radius) {
                    addCell(Cell.of(row, col));
                    return;
                }
            }
        }
    }

    private void addCell(Cell cell) {
        // Crossing back over a chosen cell adds nothing and fires no callback.
        if (pattern.contains(cell)) return;
        pattern.add(cell);
        if (tactileFeedback) {
            // FLAG_IGNORE_VIEW_SETTING plays the feedback even when the view's own haptic setting
            // is off, so setTactileFeedbackEnabled alone decides.
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        }
        if (listener != null) listener.onPatternCellAdded();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float unit = Math.min(cellWidth(), cellHeight());
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                canvas.drawCircle(centerX(col), centerY(row), unit * 0.06f, dotPaint);
            }
        }
        // Dots always show; stealth hides the path and cell images, and error stealth hides them
        // only while the mode is Wrong.
        if (stealthMode || (errorStealthMode && displayMode == DisplayMode.Wrong)) return;

        int color = displayMode == DisplayMode.Wrong ? WRONG_COLOR : CORRECT_COLOR;
        linePaint.setColor(color);
        // setColor also sets the alpha, so the alpha has to be set after it.
        linePaint.setAlpha(160);
        linePaint.setStrokeWidth(unit * 0.08f);
        cellPaint.setColor(color);
        float lastX = 0;
        float lastY = 0;
        for (int i = 0; i < pattern.size(); i++) {
            Cell cell = pattern.get(i);
            float x = centerX(cell.column);
            float y = centerY(cell.row);
            if (i > 0) canvas.drawLine(lastX, lastY, x, y, linePaint);
            lastX = x;
            lastY = y;
        }
        // While the finger is down, a line runs from the last chosen cell to the touch point.
        if (drawing && !pattern.isEmpty()) canvas.drawLine(lastX, lastY, touchX, touchY, linePaint);

        float half = unit * 0.35f;
        for (Cell cell : pattern) {
            float x = centerX(cell.column);
            float y = centerY(cell.row);
            rect.set(x - half, y - half, x + half, y + half);
            canvas.drawBitmap(selectedBitmap, null, rect, cellPaint);
        }
    }

    /**
     * Equal by row and column, so pattern.contains finds a cell that Cell.of built anew.
     */
    public static class Cell {
        private final int row;
        private final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static Cell of(int row, int column) {
            return new Cell(row, column);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Cell && ((Cell) o).row == row && ((Cell) o).column == column;
        }

        @Override
        public int hashCode() {
            return row * 31 + column;
        }
    }

    public enum DisplayMode {
        Correct, Wrong
    }

    /**
     * Per gesture: onPatternStart, onPatternCellAdded for each new cell, then onPatternDetected on
     * an up with cells, or onPatternCleared on a cancel or a clear.
     */
    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded();

        void onPatternDetected();
    }
}
