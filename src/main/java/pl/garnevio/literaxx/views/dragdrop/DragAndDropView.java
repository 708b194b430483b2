package pl.garnevio.literaxx.views.dragdrop;

/** Interface to be implemented by all views that support drag and drop.
 * This is usually a layout view that delegates handling to some {@link DragAndDropManager} instance.
 */
public interface DragAndDropView {
    /** Gets the {@link DragAndDropManager} for this view */
    DragAndDropManager getDragAndDropManager();
}
