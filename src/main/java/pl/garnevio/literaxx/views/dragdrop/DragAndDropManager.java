/*
 * Drags a single tile across a view tree and draws it under the finger. startDrag records the tile
 * and the initiator that owns it. Each touch event on the managed layout then stores the pointer
 * position and searches the view hierarchy for an acceptor. ACTION_UP drops the tile on the last
 * acceptor that agreed, and ACTION_UP or ACTION_CANCEL ends the drag and tells the initiator
 * whether a drop happened. The owning layout calls draw after its children so the tile appears on
 * top.
 */
package pl.garnevio.literaxx.views.dragdrop;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import pl.garnevio.literaxx.core.Tile;
import pl.garnevio.literaxx.views.TileDrawer;

public class DragAndDropManager implements View.OnTouchListener  {
    private final ViewGroup managedView;
    /**
     * Non-null exactly while a drag is in progress; isDragInProgress, draw and onTouch all key off
     * it.
     */
    private Tile draggedTile;
    private DnDInitiator initiator;
    /**
     * Set with dropX/dropY, in that acceptor's own coordinates, whenever onDragOver agrees. It is
     * not cleared when the pointer moves elsewhere, so a release outside any acceptor still drops
     * at the last accepted point.
     */
    private DnDAcceptor lastValidAcceptor;
    private int dropX;
    private int dropY;
    private TileDrawer tileDrawer;
    /**
     * Side in pixels of the square the dragged tile is drawn into.
     */
    private int tileSize = 60;
    private PointF location = new PointF();
    /**
     * Scratch rect shared by draw and hit testing, so no rect is allocated per event.
     */
    private Rect tempRect = new Rect();

    public DragAndDropManager(ViewGroup managedLayout) {
        this.managedView = managedLayout;
    }

    public boolean isDragInProgress() {
        return draggedTile != null;
    }

    public void startDrag(DnDInitiator initiator,Tile tile){
        this.draggedTile = tile;
        this.lastValidAcceptor = null;
        this.initiator = initiator;
    }

    /**
     * Only acts while a drag is running, so a second call does nothing.
     */
    public void cancelDrag() {
        if(isDragInProgress()){
            initiator.onDragFinished(draggedTile,false);
            draggedTile = null;
            initiator = null;
            managedView.invalidate();
        }
    }

    public TileDrawer getTileDrawer() {
        return tileDrawer;
    }

    public void setTileDrawer(TileDrawer tileDrawer) {
        this.tileDrawer = tileDrawer;
    }

    public int getTileSize() {
        return tileSize;
    }

    public void setTileSize(int tileSize) {
        this.tileSize = tileSize;
    }

    void draw(Canvas canvas){
        if (isDragInProgress()) {
            // Centres a square on the last touch point: tileSize 60 at (100,40) gives
            // (70,10)-(130,70).
            tempRect.set(Math.round(location.x - 0.5f * tileSize),
                    Math.round(location.y - 0.5f * tileSize),
                    Math.round(location.x + 0.5f * tileSize),
                    Math.round(location.y + 0.5f * tileSize));
            tileDrawer.drawTile(draggedTile, canvas, tempRect);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Recorded before the drag check, so draw has a current position as soon as a drag starts.
        location.set(event.getX(), event.getY());
        if (!isDragInProgress()) {
            // no DnD
            return false;
        }

        // The return value is unused; the search updates lastValidAcceptor, dropX and dropY as
        // side effects.
        dragOverAcceptor(managedView, Math.round(location.x), Math.round(location.y));
        boolean dropped = false;
        int action = event.getAction();
        if (lastValidAcceptor != null && action == MotionEvent.ACTION_UP) {
            // drop
            lastValidAcceptor.drop(draggedTile, dropX, dropY);
            dropped = true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // terminate
            initiator.onDragFinished(draggedTile, dropped);
            draggedTile = null;
        }
        managedView.invalidate();
        // Consumes every event while dragging.
        return true;
    }

    /**
     * Searches depth first. The view itself is asked first, then each child in index order whose
     * hit rect contains the point, with the point shifted into the child's coordinates. A child at
     * left 20, top 50 receives (30,70) as (10,20). Returns the first acceptor that agrees, or
     * null.
     */
    private DnDAcceptor dragOverAcceptor(View view, int x, int y) {
        if (view instanceof DnDAcceptor) {
            DnDAcceptor acceptor = (DnDAcceptor) view;
            if (acceptor.onDragOver(draggedTile, x, y)) {
                this.dropX = x;
                this.dropY = y;
                this.lastValidAcceptor = acceptor;
                return acceptor;
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;

            for (int i = 0, childCount = parent.getChildCount(); i < childCount; ++i) {
                View child = parent.getChildAt(i);
                child.getHitRect(tempRect);
                if (tempRect.contains(x, y)) {
                    // The offsets are read as arguments before recursing, so the recursion
                    // overwriting tempRect does not affect them.
                    DnDAcceptor result = dragOverAcceptor(child,
                            x - tempRect.left,
                            y - tempRect.top);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Told once per drag, when it ends or is cancelled.
     */
    public interface DnDInitiator {
        void onDragFinished(Tile draggedTile, boolean dropped);
    }

    public interface DnDAcceptor {
        /**
         * x and y are in the acceptor's own coordinates; return true if the tile could be dropped
         * there.
         */
        boolean onDragOver(Tile draggedTile, int x, int y);

        void drop(Tile draggedTile, int x, int y);
    }

}
