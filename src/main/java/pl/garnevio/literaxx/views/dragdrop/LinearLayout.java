/*
 * A LinearLayout that installs its own DragAndDropManager as its touch listener and paints the
 * dragged tile after its children, so the tile stays above them. Callers reach the manager through
 * getDragAndDropManager.
 */
package pl.garnevio.literaxx.views.dragdrop;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class LinearLayout extends android.widget.LinearLayout implements DragAndDropView {
    private final DragAndDropManager dndManager;

    public LinearLayout(Context context, AttributeSet attrs){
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
