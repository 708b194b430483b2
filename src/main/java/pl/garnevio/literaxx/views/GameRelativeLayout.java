package pl.garnevio.literaxx.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import pl.garnevio.literaxx.R;
import pl.garnevio.literaxx.views.dragdrop.RelativeLayout;

/**
 * Custom layout which allows dragging tiles over another elements of the view.
 * It keeps a reference to BoardView.
 */
public class GameRelativeLayout extends RelativeLayout {
	private BoardView boardView;

	/** whether passing touch events to board, until next ACTION_DOWN */
	private boolean isPassingToBoard;
	
	public GameRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The drag manager sees every event first; an event it consumes reaches neither the board
		// nor the children.
		if (dndManager.onTouch(this, event)) {
			return true;
		} else {
			if (boardView == null) {
				boardView = (BoardView) findViewById(R.id.boardView);
				if (boardView == null) {
					Log.w("GameRelativeLayout", "Can't find board view, GameRelativeLayout has no effect.");
					return super.dispatchTouchEvent(event);
				}
			}
			// The choice is made once per gesture on ACTION_DOWN and holds for its later events,
			// so the board keeps the gesture even if the finger leaves it.
			final int action = event.getAction() & MotionEvent.ACTION_MASK;
			if (action == MotionEvent.ACTION_DOWN) {
				isPassingToBoard = boardView.canStartTileDrag(event);
			}
			if (isPassingToBoard) {
				// The board's result is ignored; the layout claims the event, so children never
				// see it.
				boardView.dispatchTouchEvent(event);
				return true;
			} else {
				return super.dispatchTouchEvent(event);
			}
		}
	}

}
