/*
 * A list view whose rows can be dragged to a new position with one touch. A press on a row, if the
 * listener accepts it, starts a Drag that copies the row's image into a floating, half-transparent
 * window. Each later move shifts that window, works out the target position, scrolls the list when
 * the finger is near its top or bottom, and redraws a horizontal bar at the target. Release or
 * cancel removes the window and passes the source and target positions to the listener; the list
 * itself changes no data. Touches outside a drag go to the normal list handling.
 */
package pl.garnevio.literaxx.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import pl.garnevio.literaxx.R;

public class MovableListView extends ListView {

    private static final String TAG = MovableListView.class.getSimpleName();

    private Drag drag = null;
    private MoveListener moveListener;
    private final Paint insertBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Six equal bands of the list's height, top to bottom. Each is a share of the screen height to
     * scroll per move event: faster near the edges, none in the middle two bands.
     */
    private final float[] scrollSpeedCoefs = new float[]{-0.03f, -0.01f, 0.0f, 0.0f, 0.01f, 0.03f};
    private final int screenHeight;

    public MovableListView(Context context) {
        this(context, null);
    }

    public MovableListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public MovableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Screen height in pixels, the scale for the scroll coefficients.
        screenHeight = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MovableListView, 0, 0);
        try {
            // The defaults are black and a width of 1.
            int insertBarColor = a.getColor(R.styleable.MovableListView_insertBarColor, Color.BLACK);
            insertBarPaint.setColor(insertBarColor);
            float insertBarWidth = a.getFloat(R.styleable.MovableListView_insertBarWidth, 1.0f);
            insertBarPaint.setStrokeWidth(insertBarWidth);
        } finally {
            a.recycle();
        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = true;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press on no row, or on a row that is accepted or has no listener, is consumed
                // here and never reaches the list. Only a press the listener refuses falls through
                // to the normal handling.
                int hitPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
                if (hitPosition != INVALID_POSITION) {
                    // Child views are indexed from the first visible position, not from the
                    // adapter position.
                    View view = getChildAt(hitPosition - getFirstVisiblePosition());
                    if (moveListener != null && !moveListener.acceptDrag(view, (int) ev.getRawX(), (int) ev.getRawY())) {
                        break;
                    }
                    drag = new Drag(hitPosition);
                    drag.start((int) ev.getRawY(), view);
                }
                return handled;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (drag != null) {
                    drag.drop();
                    drag = null;
                    return handled;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (drag != null) {
                    drag.move((int) ev.getRawY());
                    scroll((int) ev.getY());
                    return handled;
                }
                break;
            default:
                break;
        }

        handled = false;
        // An ArrayIndexOutOfBoundsException from the list's own handling is swallowed, and the
        // event is then reported as not handled.
        try {
            handled = super.dispatchTouchEvent(ev);
        } catch (ArrayIndexOutOfBoundsException ex) {
        }

        return handled;
    }

    private void scroll(int y) {
        int height = getHeight();

        // y is in list coordinates and is clamped to the first or last band when it is outside the
        // list. For example, with height 600 and y 50, 6*50/600 is band 0, giving -0.03; with a
        // screen height of 800 that is -24 pixels.
        int hitPart = scrollSpeedCoefs.length * y / height;
        if (hitPart < 0) hitPart = 0;
        if (hitPart > scrollSpeedCoefs.length - 1) hitPart = scrollSpeedCoefs.length - 1;

        float scrollSpeed = scrollSpeedCoefs[hitPart] * screenHeight;

        if (scrollSpeed == 0) return;

        // The row at the vertical middle is moved; a middle point on a divider takes the row below
        // it.
        int middleItemPos = pointToPosition(0, height / 2);
        if (middleItemPos == INVALID_POSITION)
            middleItemPos = pointToPosition(0, height / 2 + getDividerHeight());
        View middleItemView = getChildAt(middleItemPos - getFirstVisiblePosition());
        // If no row is found, getChildAt gets a negative index, returns null, and no scroll
        // happens.
        if (middleItemView != null) {
            // Subtracting the speed moves the content: with -24 and a row top of 280, the row goes
            // to 304, so the list shows earlier rows.
            setSelectionFromTop(middleItemPos, middleItemView.getTop() - (int) (scrollSpeed));
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // The bar is drawn after the list so it lies on top of the rows.
        if (drag != null && drag.getInsertPosition() != INVALID_POSITION) {
            float strokeWidth = insertBarPaint.getStrokeWidth();
            int insertBarY;
            // A target after the last row puts the bar just above that row's bottom edge, half a
            // stroke in, so the line isn't clipped; nothing is drawn if that row is not laid out.
            if (drag.getInsertPosition() >= getCount()) {
                View hoveredView = getChildAt(-getFirstVisiblePosition() + getCount() - 1);
                if (hoveredView == null) return;
                insertBarY = (int) (hoveredView.getBottom() - strokeWidth / 2f);
            } else if (drag.getInsertPosition() == 0) {
                // The bar for the first position sits half a stroke below the top edge so it stays
                // fully visible.
                insertBarY = (int) (strokeWidth / 2f);
            } else {
                View hoveredView = getChildAt(drag.getInsertPosition() - getFirstVisiblePosition());
                if (hoveredView == null) return;
                insertBarY = hoveredView.getTop();
            }
            canvas.drawLine(0, insertBarY, getWidth(), insertBarY, insertBarPaint);
        }
    }

    public void setMoveListener(MoveListener moveListener) {
        this.moveListener = moveListener;
    }

    public static interface MoveListener {
        /**
         * to is the insertion point before a row and can equal the item count, meaning after the
         * last row.
         */
        void move(int from, int to);

        /**
         * Coordinates are raw screen coordinates; returning false leaves the press to the normal
         * list handling.
         */
        boolean acceptDrag(View view, int touchX, int touchY);
    }

    private class Drag {

        private int itemClickOffset;
        private ImageView draggingItemView;
        private final WindowManager windowManager;
        private WindowManager.LayoutParams windowParams;
        /**
         * Alpha on a 0 to 255 scale, so the floating copy is about half transparent.
         */
        private final int DRAG_ALPHA = 0x7F;
        private final int[] dragViewLocation = new int[2];
        private final int[] listViewLocation = new int[2];
        private final int hitItemPosition;
        /**
         * INVALID_POSITION means no target.
         */
        private int insertPosition = INVALID_POSITION;

        public Drag(int hitItemPosition) {
            this.hitItemPosition = hitItemPosition;
            windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        }

        /**
         * The bitmap is created before the drawing cache is turned off again.
         */
        public void start(int rawY, View view) {
            draggingItemView = new ImageView(getContext());
            view.setDrawingCacheEnabled(true);

            Bitmap itemViewBitmap = Bitmap.createBitmap(view.getDrawingCache());
            draggingItemView.setImageBitmap(itemViewBitmap);
            view.setDrawingCacheEnabled(false);

            draggingItemView.setAlpha(DRAG_ALPHA);

            windowParams = new WindowManager.LayoutParams();
            windowParams.gravity = Gravity.TOP;
            windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            windowParams.width = WindowManager.LayoutParams.FILL_PARENT;
            // The floating window takes no focus or touches, so the list keeps getting the
            // gesture.
            windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            windowParams.format = PixelFormat.TRANSLUCENT;
            windowParams.windowAnimations = 0;

            int[] originalLocation = new int[2];
            view.getLocationOnScreen(originalLocation);
            // Keeps the finger's distance from the row's top. For example, a row top at 400 and a
            // touch at 430 give 30, so the copy starts exactly over the row.
            itemClickOffset = rawY - originalLocation[1];
            windowParams.x = 0;
            windowParams.y = rawY - itemClickOffset;
            windowManager.addView(draggingItemView, windowParams);
        }

        public void move(int rawY) {
            if (draggingItemView != null) {
                windowParams.y = rawY - itemClickOffset;
                try {
                    windowManager.updateViewLayout(draggingItemView, windowParams);
                } catch (Exception e) {
                    Log.e(TAG, "Cant remove view: " + draggingItemView, e);
                }
                // Each move recomputes the target and redraws the insert bar.
                updateInsertPosition();
            }
        }

        public void drop() {
            if (draggingItemView != null) {
                try {
                    windowManager.removeView(draggingItemView);
                } catch (Exception e) {
                    Log.e(TAG, "Cant remove view: " + draggingItemView, e);
                }
                // The target is computed once more at release, from the window's last position.
                updateInsertPosition();
                // The listener is told only when there is a target and it differs from the dragged
                // row's position.
                if (moveListener != null && insertPosition != INVALID_POSITION && hitItemPosition != insertPosition) {
                    moveListener.move(hitItemPosition, insertPosition);
                }
                draggingItemView = null;
                insertPosition = INVALID_POSITION;
            }
        }

        private void updateInsertPosition() {
            draggingItemView.getLocationOnScreen(dragViewLocation);
            // The target is decided by the floating image's vertical centre. Above the list it is
            // 0; a point on a divider takes the item below it, and a point that hits no item, such
            // as one below the last shown item, the position after that item.
            int referencePointY = draggingItemView.getHeight() / 2 + dragViewLocation[1];
            // The list's screen position turns the floating image's centre into list coordinates
            // for pointToPosition.
            getLocationOnScreen(listViewLocation);
            if (referencePointY < listViewLocation[1]) {
                insertPosition = 0;
            } else {
                insertPosition = pointToPosition(0, referencePointY - listViewLocation[1]);
                if (insertPosition == INVALID_POSITION) {
                    insertPosition = pointToPosition(0, referencePointY - listViewLocation[1] + getDividerHeight());
                }
                if (insertPosition == INVALID_POSITION) {
                    insertPosition = getLastVisiblePosition() + 1;
                }
            }

            // Redraws the list so draw moves the insert bar to the new target.
            invalidate();
        }

        private int getInsertPosition() {
            return insertPosition;
        }
    }
}
