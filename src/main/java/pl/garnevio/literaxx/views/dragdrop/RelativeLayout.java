/*
 * A RelativeLayout that uses its own DragAndDropManager as its touch listener and draws the
 * dragged tile after its children. The manager field is protected so subclasses can start or
 * cancel drags.
 */
package pl.garnevio.literaxx.views.dragdrop;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class RelativeLayout extends android.widget.RelativeLayout implements DragAndDropView {
    protected final DragAndDropManager dndManager;

    public RelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.dndManager = new DragAndDropManager(this);
        setOnTouchListener(dndManager);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        dndManager.draw(canvas);
    }

    @Override
    public DragAndDropManager getDragAndDropManager() {
        return dndManager;
    }
}
