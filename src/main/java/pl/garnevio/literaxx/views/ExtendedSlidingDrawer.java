package pl.garnevio.literaxx.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A drawer that slides up from the bottom of its area. The handle and content views are named by
 * the android:handle and android:content attributes. Closed, only the handle shows, at the bottom.
 * Opening moves the handle up and uncovers the content from its bottom edge, which stays put, so a
 * partly open drawer shows the content's bottom rows. The content keeps its own layout height, up
 * to the space above the handle.
 * <p>
 * Tapping the handle toggles the drawer; dragging it follows the finger and on release settles
 * open or closed, in the direction of the drag.
 */
public class ExtendedSlidingDrawer extends ViewGroup {

    /** Sorted ascending, as obtainStyledAttributes requires: handle is 0x0101025a, content 0x0101025b. */
    private static final int[] ATTRS = new int[]{android.R.attr.handle, android.R.attr.content};
    private static final int ANIMATION_DURATION = 250;

    private final int handleId;
    private final int contentId;
    private final int touchSlop;
    private final Scroller scroller;
    private View handle;
    private View content;
    private OnDrawerScrollListener scrollListener;

    /** Measured content height, as of the last layout. */
    private int contentHeight;
    /** Pixels of content uncovered, from 0 (closed) to contentHeight (open). */
    private int openPx;

    private boolean isTracking;
    private boolean isDragged;
    private int downY;
    private int downOpenPx;

    /**
     * Told when the user presses and releases the handle. Animations, including the settling after
     * a release and those started by the animate methods, are not reported.
     */
    public interface OnDrawerScrollListener {

        void onScrollStarted();

        void onScrollEnded();
    }

    public ExtendedSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        handleId = a.getResourceId(0, 0);
        contentId = a.getResourceId(1, 0);
        a.recycle();
        if (handleId == 0 || contentId == 0) {
            throw new IllegalArgumentException("Both android:handle and android:content must be set");
        }
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scroller = new Scroller(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        handle = findViewById(handleId);
        content = findViewById(contentId);
        if (handle == null || content == null) {
            throw new IllegalArgumentException("The handle and content must be children of the drawer");
        }
        content.setVisibility(INVISIBLE);
    }

    public void setOnDrawerScrollListener(OnDrawerScrollListener listener) {
        scrollListener = listener;
    }

    public void animateClose() {
        animateTo(0);
    }

    /**
     * Opens the drawer so that px pixels of the content's bottom edge show. A drawer already open
     * further is left as it is.
     */
    public void animatePartialOpen(int px) {
        animateTo(Math.max(px, openPx));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        measureChild(handle, widthMeasureSpec, heightMeasureSpec);
        int contentSpace = Math.max(0, height - handle.getMeasuredHeight());
        measureChild(content, widthMeasureSpec, MeasureSpec.makeMeasureSpec(contentSpace, MeasureSpec.EXACTLY));
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    /**
     * Lays both children out in their closed places, bottom-aligned and centered across; the
     * handle is then moved up by its translation.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int handleLeft = (width - handle.getMeasuredWidth()) / 2;
        handle.layout(handleLeft, height - handle.getMeasuredHeight(), handleLeft + handle.getMeasuredWidth(), height);
        int contentLeft = (width - content.getMeasuredWidth()) / 2;
        content.layout(contentLeft, height - content.getMeasuredHeight(), contentLeft + content.getMeasuredWidth(), height);

        // A fully open drawer stays fully open when the content changes height.
        boolean wasOpened = openPx > 0 && openPx == contentHeight;
        contentHeight = content.getMeasuredHeight();
        setOpenPx(wasOpened ? contentHeight : openPx);
    }

    /**
     * Draws only the uncovered part of the content, below the handle.
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (child != content) {
            return super.drawChild(canvas, child, drawingTime);
        }
        canvas.save();
        canvas.clipRect(0, getHeight() - openPx, getWidth(), getHeight());
        boolean more = super.drawChild(canvas, child, drawingTime);
        canvas.restore();
        return more;
    }

    /**
     * Leaves the covered part of the content out of the child's visible rectangle, so
     * getGlobalVisibleRect on the content gives only what shows.
     */
    @Override
    public boolean getChildVisibleRect(View child, Rect r, Point offset) {
        if (child == content && !r.intersect(r.left, contentHeight - openPx, r.right, r.bottom)) {
            return false;
        }
        return super.getChildVisibleRect(child, r, offset);
    }

    /**
     * Takes presses on the handle, to track them, and presses above the uncovered content, which
     * onTouchEvent declines so that they reach the views underneath.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return event.getActionMasked() == MotionEvent.ACTION_DOWN
                && (isOnHandle(event) || event.getY() < getHeight() - openPx);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int y = (int) event.getY();
        if (action == MotionEvent.ACTION_DOWN) {
            isTracking = isOnHandle(event);
            if (isTracking) {
                scroller.abortAnimation();
                isDragged = false;
                downY = y;
                downOpenPx = openPx;
                if (scrollListener != null) {
                    scrollListener.onScrollStarted();
                }
            }
            return isTracking;
        }
        if (!isTracking) {
            return false;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            isDragged |= Math.abs(y - downY) > touchSlop;
            if (isDragged) {
                setOpenPx(downOpenPx + downY - y);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            isTracking = false;
            // A tap opens a drawer that is not fully open and closes an open one. A drag, or a
            // cancelled press, settles in the direction the handle moved.
            boolean open = (isDragged || action == MotionEvent.ACTION_CANCEL)
                    ? openPx > downOpenPx : openPx < contentHeight;
            animateTo(open ? contentHeight : 0);
            if (scrollListener != null) {
                scrollListener.onScrollEnded();
            }
        }
        return true;
    }

    /**
     * Ignored while the user holds the handle, so the drawer does not move under the finger.
     */
    private void animateTo(int target) {
        if (!isTracking) {
            scroller.startScroll(0, openPx, 0, target - openPx, ANIMATION_DURATION);
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            setOpenPx(scroller.getCurrY());
            // An invalidate made while drawing is lost, so the next step is posted.
            postInvalidate();
        }
    }

    private void setOpenPx(int px) {
        openPx = Math.max(0, Math.min(px, contentHeight));
        handle.setTranslationY(-openPx);
        content.setVisibility(openPx > 0 ? VISIBLE : INVISIBLE);
        invalidate();
    }

    private boolean isOnHandle(MotionEvent event) {
        // The handle is laid out closed and moved by its translation, -openPx.
        float x = event.getX();
        float y = event.getY() + openPx;
        return x >= handle.getLeft() && x < handle.getRight() && y >= handle.getTop() && y < handle.getBottom();
    }
}
