/*
 * Stand-in for com.andrognito.patternlockview.PatternLockView, here because that library is not
 * served. A 3x3 grid of dots: a finger drawn across it selects dots (a dot passed over between
 * two selected dots in a line is taken too), and the listeners hear the start, each step, the
 * finished pattern when the finger lifts, and the clearing. Only the members the app calls.
 */
package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.List;

public class PatternLockView extends View {

    /** The view modes of the library, as int constants. */
    public @interface PatternViewMode {
        int CORRECT = 0;
        int AUTO_DRAW = 1;
        int WRONG = 2;
    }

    /** A dot of the grid; its id is row * 3 + column, so 0 to 8. */
    public static class Dot {
        private final int row;
        private final int column;

        Dot(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getId() {
            return row * DOT_COUNT + column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        @Override
        public String toString() {
            return "(Row = " + row + ", Col = " + column + ")";
        }
    }

    private static final int DOT_COUNT = 3;

    private final Dot[][] dots = new Dot[DOT_COUNT][DOT_COUNT];
    private final boolean[][] selected = new boolean[DOT_COUNT][DOT_COUNT];
    private final List<Dot> pattern = new ArrayList<>();
    private final List<PatternLockViewListener> listeners = new ArrayList<>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int viewMode = PatternViewMode.CORRECT;
    private boolean tactileFeedbackEnabled = true;
    private boolean drawing;
    private float touchX;
    private float touchY;

    public PatternLockView(Context context) {
        this(context, null);
    }

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int row = 0; row < DOT_COUNT; row++) {
            for (int column = 0; column < DOT_COUNT; column++) {
                dots[row][column] = new Dot(row, column);
            }
        }
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        setClickable(true);
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        listeners.add(listener);
    }

    public void removePatternLockListener(PatternLockViewListener listener) {
        listeners.remove(listener);
    }

    public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
        this.tactileFeedbackEnabled = tactileFeedbackEnabled;
    }

    public void setViewMode(@PatternViewMode int viewMode) {
        this.viewMode = viewMode;
        invalidate();
    }

    public int getPatternViewMode() {
        return viewMode;
    }

    public List<Dot> getPattern() {
        return new ArrayList<>(pattern);
    }

    public void clearPattern() {
        resetPattern();
        for (PatternLockViewListener listener : listeners) {
            listener.onCleared();
        }
    }

    private void resetPattern() {
        pattern.clear();
        for (boolean[] row : selected) {
            java.util.Arrays.fill(row, false);
        }
        viewMode = PatternViewMode.CORRECT;
        drawing = false;
        invalidate();
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) DOT_COUNT;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) DOT_COUNT;
    }

    private float centerX(int column) {
        return getPaddingLeft() + cellWidth() * (column + 0.5f);
    }

    private float centerY(int row) {
        return getPaddingTop() + cellHeight() * (row + 0.5f);
    }

    /** The dot whose touch circle holds the point, or null. */
    private Dot hitDot(float x, float y) {
        float radius = Math.min(cellWidth(), cellHeight()) * 0.4f;
        for (int row = 0; row < DOT_COUNT; row++) {
            for (int column = 0; column < DOT_COUNT; column++) {
                float dx = x - centerX(column);
                float dy = y - centerY(row);
                if (dx * dx + dy * dy <= radius * radius) {
                    return dots[row][column];
                }
            }
        }
        return null;
    }

    private void addDot(Dot dot) {
        if (!pattern.isEmpty()) {
            // A dot passed over on a straight line between the last one and this one is taken too.
            Dot last = pattern.get(pattern.size() - 1);
            int rowDelta = dot.row - last.row;
            int columnDelta = dot.column - last.column;
            if (Math.abs(rowDelta) != 1 && Math.abs(columnDelta) != 1) {
                int middleRow = last.row + rowDelta / 2;
                int middleColumn = last.column + columnDelta / 2;
                if ((rowDelta % 2 == 0) && (columnDelta % 2 == 0) && !selected[middleRow][middleColumn]) {
                    selectDot(dots[middleRow][middleColumn]);
                }
            }
        }
        selectDot(dot);
    }

    private void selectDot(Dot dot) {
        selected[dot.row][dot.column] = true;
        pattern.add(dot);
        if (tactileFeedbackEnabled) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        List<Dot> progress = new ArrayList<>(pattern);
        for (PatternLockViewListener listener : listeners) {
            listener.onProgress(progress);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                resetPattern();
                drawing = true;
                for (PatternLockViewListener listener : listeners) {
                    listener.onStarted();
                }
                takeDotAt(x, y);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (drawing) {
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        takeDotAt(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    takeDotAt(x, y);
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (drawing) {
                    takeDotAt(x, y);
                    drawing = false;
                    if (!pattern.isEmpty()) {
                        List<Dot> complete = new ArrayList<>(pattern);
                        for (PatternLockViewListener listener : listeners) {
                            listener.onComplete(complete);
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (drawing) {
                    clearPattern();
                }
                break;
            }
            default:
                break;
        }
        touchX = x;
        touchY = y;
        invalidate();
        return true;
    }

    private void takeDotAt(float x, float y) {
        Dot dot = hitDot(x, y);
        if (dot != null && !selected[dot.row][dot.column]) {
            addDot(dot);
        }
    }

    private int stateColor() {
        if (viewMode == PatternViewMode.WRONG) {
            return Color.rgb(0xF4, 0x43, 0x36);
        } else if (viewMode == PatternViewMode.AUTO_DRAW) {
            return Color.rgb(0x21, 0x96, 0xF3);
        }
        return Color.rgb(0x4C, 0xAF, 0x50);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = Math.min(cellWidth(), cellHeight()) * 0.08f;
        int color = stateColor();

        pathPaint.setColor(color);
        pathPaint.setStrokeWidth(radius);
        for (int i = 1; i < pattern.size(); i++) {
            Dot from = pattern.get(i - 1);
            Dot to = pattern.get(i);
            canvas.drawLine(centerX(from.column), centerY(from.row), centerX(to.column), centerY(to.row), pathPaint);
        }
        if (drawing && !pattern.isEmpty()) {
            Dot last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last.column), centerY(last.row), touchX, touchY, pathPaint);
        }

        for (int row = 0; row < DOT_COUNT; row++) {
            for (int column = 0; column < DOT_COUNT; column++) {
                dotPaint.setColor(selected[row][column] ? color : Color.GRAY);
                canvas.drawCircle(centerX(column), centerY(row), selected[row][column] ? radius * 1.5f : radius, dotPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square: the smaller of the offered sides, or 240dp when nothing limits it.
        int fallback = (int) (240 * getResources().getDisplayMetrics().density);
        int width = resolveSize(fallback, widthMeasureSpec);
        int height = resolveSize(fallback, heightMeasureSpec);
        int side = Math.min(width, height);
        setMeasuredDimension(side, side);
    }
}
