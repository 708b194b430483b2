/*
 * Draws a square grid of Board.SIZE cells together with the player's pending placed tiles, and
 * handles panning, pinch zoom, double-tap zoom and dragging those tiles through the drag-and-drop
 * manager of the nearest DragAndDropView ancestor. Frames are rendered into an offscreen bitmap
 * that contentChanged marks stale. When the scaled board is larger than twice the view's longer
 * side, it is drawn directly and only visible cells are painted. The placedTiles list is shared by
 * drawing, drag pick-up, drop placement and the public editing methods. A nested countdown timer
 * makes a given set of tiles blink, and its remaining time survives state save and restore.
 */
package pl.garnevio.literaxx.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pl.garnevio.literaxx.R;
import pl.garnevio.literaxx.core.Board;
import pl.garnevio.literaxx.core.Cell;
import pl.garnevio.literaxx.core.PlacedTileInfo;
import pl.garnevio.literaxx.core.Tile;
import pl.garnevio.literaxx.util.PreciseCountDownTimer;
import pl.garnevio.literaxx.views.dragdrop.DragAndDropManager;
import pl.garnevio.literaxx.views.dragdrop.DragAndDropView;

public class BoardView extends View implements DragAndDropManager.DnDAcceptor, DragAndDropManager.DnDInitiator {

	private static final long ZOOM_DURATION = 500;
	/**
	 * Delay in milliseconds after the last pinch step before the cache is rebuilt; until then each
	 * pinch frame stretches the old cached bitmap.
	 */
	private static int ZOOM_REFRESH_DELAY = 200;
	/**
	 * Pixels the board may be scrolled past each of its edges.
	 */
	private static final int SCROLL_INSET = 5;
	
	/**
	 * Direction vectors indexed left, up, right, down; index (d + 1) % 4 is always the direction a
	 * quarter turn further in this order.
	 */
	private static final int[] DX = new int[] {-1, 0, 1, 0};
	private static final int[] DY = new int[] {0, -1, 0, 1};
	
	private Board board = new Board();
	private TileDrawer tileDrawer;
	/**
	 * Pixels per cell side; changeTileSize never lets it drop below 1.
	 */
	private float tileSize = 1;
	
	private int maxTileSize = 128;
	private boolean isFitted = false;
	
	/**
	 * Zero means the zoom was applied before animating; non-zero is a size that onAnimationEnd
	 * still has to apply, about animationTargetPivot.
	 */
	private float animationTargetSize;
	private final PointF animationTargetPivot = new PointF();
	
	private boolean placedTilesVisible = true;
	/**
	 * The cache holds the whole board at the current tileSize and is reused only while
	 * isCacheValid is true and its width equals the rounded board size.
	 */
	private boolean isCacheValid = false;
	private Canvas cacheCanvas = new Canvas();
	private Bitmap cache;

	private final int backgroundColor;
	
	/**
	 * Scratch objects reused to avoid allocation; getCellRect writes into tempRect, so callers
	 * read tempRect right after calling it.
	 */
	private final Point tempPoint = new Point();
	private final Rect tempRect = new Rect();
	
	/**
	 * Tiles put down this turn, which are not yet part of Board; a tile being dragged is taken out
	 * of this list.
	 */
	private final List<PlacedTileInfo> placedTiles = new ArrayList<PlacedTileInfo>(7);
	private final Bitmap glowSide;
	private final Bitmap glowCorner;
	private final Bitmap glowBackground;
	/**
	 * The tile lifted off this board by the current drag, or null; it goes back into placedTiles
	 * if no acceptor takes it.
	 */
	private PlacedTileInfo draggedTile;
	private TouchManager touchManager;
	private StateChangeListener stateChangeListener;
	/**
	 * Posted with a delay by onScale and removed before each repost, so only the last pinch step
	 * triggers a cache rebuild.
	 */
	private Runnable contentChanged = new Runnable() {
		@Override
		public void run() {
			contentChanged();
		}
	};
	private Blinker blinker;
	
	public BoardView(Context context, AttributeSet attr) {
		super(context, attr);
		tileDrawer = new TileDrawer(context);
		backgroundColor = getResources().getColor(R.color.board_background);
		glowSide = BitmapFactory.decodeResource(getResources(), R.drawable.glow_side);
		glowCorner = BitmapFactory.decodeResource(getResources(), R.drawable.glow_corner);
		glowBackground = BitmapFactory.decodeResource(getResources(), R.drawable.glow_background);
		blinker = new Blinker();
	}
	
	public void setBoard(Board board) {
		// Tiles blinking on a replaced board (a rematch) are not this board's.
		if (this.board != null && this.board != board) {
			blinker.stop();
		}
		this.board = board;
	}
	
	public Board getBoard() {
		return board;
	}
	
	public boolean isPlacedTilesVisible() {
		return placedTilesVisible;
	}

	public void setPlacedTilesVisible(boolean placedTilesVisible) {
		this.placedTilesVisible = placedTilesVisible;
		contentChanged();
	}

	/**
	 * Forces the next onDraw to render the cache again instead of reusing it.
	 */
	private void contentChanged() {
		isCacheValid = false;
		invalidate();
	}
		
	@Override
	protected void onDraw(Canvas canvas_) {
		int boardSize = Math.round(Board.SIZE * tileSize);
		// Example: for a 720x1280 view the cap is 2560 pixels; any larger board skips the cache
		// and draws only the visible cells each frame.
		int maxCacheSize = Math.max(getWidth(), getHeight()) * 2;
		if (boardSize > maxCacheSize) {
			onDrawImpl(canvas_, false);
		} else if (isCacheValid) {
			tempRect.set(0, 0, boardSize, boardSize);
			// A null source rect scales the whole bitmap into the current board size, which
			// stretches a cache made at an older tileSize while pinching.
			canvas_.drawBitmap(cache, null, tempRect, null);
		} else {
			// The bitmap is reallocated only when the board size changes, and the old one is
			// recycled first.
			if (cache == null || cache.getWidth() != boardSize) {
				if (cache != null) {
					cache.recycle();
				}
				cache = Bitmap.createBitmap(boardSize, boardSize, Bitmap.Config.ARGB_8888);
				cacheCanvas.setBitmap(cache);
			}
			// The cache must hold every cell whatever the scroll position, hence drawAll.
			onDrawImpl(cacheCanvas, true);
			isCacheValid = true;
			// The view canvas is already offset by the scroll, so content coordinates 0,0 are the
			// board's top-left corner.
			canvas_.drawBitmap(cache, 0, 0, null);
		}
	}
	
	/**
	 * Works in content coordinates: the visible area is the view rectangle shifted by the scroll
	 * offsets.
	 */
	private void onDrawImpl(final Canvas canvas, boolean drawAll) {
		int viewLeft = getScrollX();
		int viewTop = getScrollY();
		int viewRight = viewLeft + getWidth();
		int viewBottom = viewTop + getHeight();
		
		canvas.drawColor(backgroundColor);
		for (int x = 0; x < Board.SIZE; x++) {
			for (int y = 0; y < Board.SIZE; y++) {
				getCellRect(x, y);
				if (drawAll || tempRect.intersects(
						viewLeft, viewTop, viewRight, viewBottom)) {
					tileDrawer.drawCell(board.getCell(x, y), canvas, tempRect);
				}
			}
		}
		// Blinking tiles are painted over their cells before the pending tiles.
		blinker.drawBlinkingTiles(canvas);
		if (placedTilesVisible) {
			for (PlacedTileInfo ptInfo : placedTiles) {
				getCellRect(ptInfo.getX(), ptInfo.getY());
				// The visible area is widened by half a tile on every side because the glow
				// extends that far outside the cell.
				if (drawAll || tempRect.intersects(
						(int)(viewLeft - tileSize / 2), (int)(viewTop - tileSize / 2), 
						(int)(viewRight + tileSize / 2), (int)(viewBottom + tileSize / 2))) {
					drawTileGlow(ptInfo, tempRect, canvas);
					tileDrawer.drawTile(ptInfo.getTile(), canvas, tempRect);
				}
			}
		}
	}
	
	/**
	 * Moves the canvas origin to the cell's corner and, for each of the four directions, draws a
	 * side glow outside the edge facing a neighbour without a placed tile. A corner glow is added
	 * when the next direction's neighbour and the diagonal between them are free too. It then
	 * shifts one edge length and turns 90 degrees clockwise, so each edge in turn becomes the
	 * local left edge.
	 */
	private void drawTileGlow(PlacedTileInfo ptInfo, Rect dst, Canvas canvas) {
		int left = dst.left;
		int top = dst.top;
		int width = dst.width();
		int height = dst.height();
		
		canvas.translate(left, top);
		tempRect.set(0, 0, width, height);
		canvas.drawBitmap(glowBackground, null, tempRect, null);
		
		for (int d = 0; d < 4; d++) {
			int size1 = d % 2 == 0 ? height : width;
			int size2 = d % 2 == 0 ? width : height;
			try {
				// Off-board neighbours count as free, because isTilePlaced only searches the
				// placed list.
				if (!isTilePlaced(ptInfo.getX() + DX[d], ptInfo.getY() + DY[d])) {
					tempRect.set(-size2 / 2, 0, 0, size1);
					canvas.drawBitmap(glowSide, null, tempRect, null);
					
					int d2 = (d + 1) % 4;
					if (!isTilePlaced(ptInfo.getX() + DX[d2], ptInfo.getY() + DY[d2]) && 
							!isTilePlaced(ptInfo.getX() + DX[d] + DX[d2], ptInfo.getY() + DY[d] + DY[d2])) {
						tempRect.set(-size2 / 2, -size1 / 2, 0, 0);
						canvas.drawBitmap(glowCorner, null, tempRect, null);
					}
				}
			} finally {
				canvas.translate(size2, 0);
				canvas.rotate(90);
			}
		}
		
		canvas.translate(-left, -top);
		// Restores tempRect to the cell rectangle, which onDrawImpl then passes to drawTile.
		tempRect.set(left, top, left + width, top + height);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle state = new Bundle();
		state.putParcelable("instanceState", super.onSaveInstanceState());
		// The ArrayList is serializable and is stored whole; the tile size and the blinker state
		// go into the same bundle.
		state.putSerializable("placedTiles", (Serializable) placedTiles);
		state.putFloat("tileSize", tileSize);
		blinker.saveState(state);
		return state;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onRestoreInstanceState(Parcelable state_) {
		if (state_ instanceof Bundle) {
			Bundle state = (Bundle) state_;
			placedTiles.clear();
			placedTiles.addAll((List<PlacedTileInfo>) state.getSerializable("placedTiles"));
			super.onRestoreInstanceState(state.getParcelable("instanceState"));
			blinker.restoreState(state);
			// Defaults to 1 when the bundle has no size.
			tileSize = state.getFloat("tileSize", 1.0f);
		} else {
			super.onRestoreInstanceState(state_);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Runs on the first layout only, so later ones keep the user's zoom. Caps tile size at 128,
		// 0.45 inch and a fifth of each view side, then fits the whole board into the smaller side.
		if (!isFitted) {
			isFitted = true;
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			maxTileSize = Math.min(maxTileSize, (int) (0.45 * metrics.xdpi));
			maxTileSize = Math.min(maxTileSize, (right - left) / 5);
			maxTileSize = Math.min(maxTileSize, (bottom - top) / 5);
			
			// Each side holds Board.SIZE cells at the smaller of width and height; the zoom is
			// anchored at the top-left corner.
			float newTileSize_ = (float) Math.min(getWidth(), getHeight()) * 1 / Board.SIZE;
			changeTileSize(newTileSize_, 0, 0);
		}
	};
	
	@Override
	protected void onAttachedToWindow() {
		// A new TouchManager is made on every attach, and its drag manager is taken from the first
		// DragAndDropView found walking up the parents.
		touchManager = new TouchManager();
		setOnTouchListener(touchManager);
		
		for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
			if (parent instanceof DragAndDropView) {
				touchManager.dragAndDropManager = ((DragAndDropView) parent).getDragAndDropManager();
				touchManager.dragAndDropManager.setTileDrawer(tileDrawer);
				break;
			}
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Cancels the timer and clears the blinking set before detaching.
		blinker.stop();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAnimationEnd() {
		// Only zoom-in animations defer their size change to here; zoom-out already applied it and
		// left the target at 0.
		if (animationTargetSize != 0) {
			changeTileSize(animationTargetSize, animationTargetPivot.x, animationTargetPivot.y);
		}
		contentChanged();
	}

	void boundScroll() {
		float boardSize = Board.SIZE * tileSize;
		scrollTo(boundScroll(getScrollX(), getWidth(), boardSize),
				boundScroll(getScrollY(), getHeight(), boardSize));			
	}

	/**
	 * Example: a 400-pixel board in a 500-pixel view (less than 500 + 2 * 5) gets scroll -50,
	 * which centres it. A 1000-pixel board is clamped to the range -5 to 505.
	 */
	private static int boundScroll(int scroll, int viewSize, float boardSize) {
		if (boardSize < viewSize + 2 * SCROLL_INSET) {
			return Math.round((boardSize - viewSize) / 2);
		} else {
			return Math.min(Math.max(scroll, -SCROLL_INSET), Math.round(boardSize - viewSize + SCROLL_INSET));
		}
	}
	
	@Override
	protected int computeHorizontalScrollRange() {
		return Math.round(tileSize * Board.SIZE);
	}

	@Override
	protected int computeVerticalScrollRange() {
		return Math.round(tileSize * Board.SIZE);
	}
	
	/**
	 * Keeps the board point under the focal point fixed on screen. Example: scroll 100, focal 200,
	 * size 50 gives centre 6 cells; at size 100 the scroll becomes 6 * 100 - 200 = 400, and
	 * boundScroll may then clamp it.
	 */
	void changeTileSize(float newTileSize, float focalX, float focalY) {
		float centerX = (getScrollX() + focalX)/ tileSize;
		float centerY = (getScrollY() + focalY) / tileSize;
		tileSize = Math.max(newTileSize, 1);
		scrollTo(Math.round(tileSize * centerX - focalX), Math.round(tileSize * centerY - focalY));
		boundScroll();
	}
	
	/**
	 * The int cast truncates toward zero, so a point less than one tile left of or above the board
	 * still maps to cell 0.
	 */
	Point getPos(float x, float y, Point position) {
		if (position == null) {
			position = new Point();
		}
		position.x = (int) ((getScrollX() + x) / tileSize);
		position.y = (int) ((getScrollY() + y) / tileSize);
		return position;
	}
	
	boolean canStartTileDrag(MotionEvent ev) {
		return touchManager.getTileToDrag(ev) != null;
	}

	@Override
	public boolean onDragOver(Tile tile, int x, int y) {
		// A drop is accepted only where getPos maps inside the grid.
		Point pos = getPos(x, y, tempPoint);
		return pos.x >= 0 && pos.x < Board.SIZE &&
				pos.y >= 0 && pos.y < Board.SIZE;
	}

	@Override
	public void drop(Tile tile, int dropX, int dropY) {
		// Marks the cache stale before anything else, so the view is redrawn however the placement
		// below turns out.
		contentChanged();
		
		Point pos = getPos(dropX, dropY, tempPoint);

		if (isCellEmpty(pos.x, pos.y)) {
			placedTiles.add(new PlacedTileInfo(tile, (byte) pos.x, (byte) pos.y));
			// For a drag started on this view, the notification is left to onDragFinished so it
			// happens once.
			if (draggedTile == null) {
				firePlacedTilesStateChanged();
			}
			return;
		}
		
		// search rings of growing radius for the empty cell nearest to the drop point
		for (int r = 1; r < Board.SIZE; r++) {
			float minDist = Float.MAX_VALUE;
			int x = 0, y = 0;
			
			for (int d = 0; d < 4; d++) {
				// Walks the four sides of the square ring at distance r, 2r cells each (8 in all
				// for r = 1), and keeps the free cell whose centre is nearest the drop point in
				// screen pixels.
				for (int i = -r; i < r; i++) {
					int xx = pos.x + DX[d] * r + DX[(d + 1) % 4] * i;
					int yy = pos.y + DY[d] * r + DY[(d + 1) % 4] * i;
					
					if (xx < 0 || xx >= Board.SIZE || yy < 0 || yy >= Board.SIZE) {
						continue;
					}
					
					if (isCellEmpty(xx, yy)) {
						float cx = (xx + 0.5f) * tileSize - getScrollX();
						float cy = (yy + 0.5f) * tileSize - getScrollY();
						float dist = (dropX - cx)*(dropX - cx) + (dropY - cy)*(dropY - cy);
						if (dist < minDist) {
							minDist = dist;
							x = xx;
							y = yy;
						}
					}
				}
			}
			
			if (minDist != Float.MAX_VALUE) {
				placedTiles.add(new PlacedTileInfo(tile, (byte) x, (byte) y));
				if (draggedTile == null) {
					firePlacedTilesStateChanged();
				}
				return;
			}
		}
		// Reached only when no ring up to Board.SIZE - 1 holds a free cell.
		throw new RuntimeException("No more empty cells?");
	}

	/**
	 * Rounding both edges from the float size lets neighbouring cells share edges. Example: at
	 * 33.4, cell 1 spans 33 to 67 and cell 2 spans 67 to 100.
	 */
	private Rect getCellRect(int x, int y) {
		tempRect.set(
				Math.round(x * tileSize), Math.round(y * tileSize),
				Math.round((x + 1) * tileSize), Math.round((y + 1) * tileSize));
		return tempRect;
	}
	
	private boolean isCellEmpty(int x, int y) {
		// A cell is free only if the board has no tile there and no pending tile sits on it.
		return board.getCell(x, y).isEmpty() && !isTilePlaced(x, y);
	}

	private boolean isTilePlaced(int x, int y) {
		for (PlacedTileInfo ptInfo : placedTiles) {
			if (ptInfo.getX() == x && ptInfo.getY() == y) {
				return true;
			}
		}
		return false;
	}
	
	// DnDInitiator implementation
	
	@Override
	public void onDragFinished(Tile tile, boolean accepted) {
		// An accepted drop is reported here; drop skipped the notification for drags that began on
		// this view.
		if (accepted) {
			firePlacedTilesStateChanged();
		}
		if (!accepted) {
			// dragged tile was not accepted, return it to placedTiles
			placedTiles.add(draggedTile);
			contentChanged();
		}
		draggedTile = null;
	}
	
	// StateChangeListener and friends
	
	public interface StateChangeListener {
		void onPlacedTilesStateChange(BoardView board_);
	}
	
	public void setStateChangeListener(StateChangeListener stateChangeListener) {
		this.stateChangeListener = stateChangeListener;
	}
	
	private void firePlacedTilesStateChanged() {
		if (stateChangeListener != null) {
			stateChangeListener.onPlacedTilesStateChange(this);
		}
	}
	
	public List<PlacedTileInfo> getPlacedTiles() {
		// Sorts the live list in place by PlacedTileInfo's natural order, then hands out a copy so
		// callers cannot change this view's list.
		Collections.sort(placedTiles);
		return new ArrayList<PlacedTileInfo>(placedTiles);
	}
	
	public void setPlacedTiles(List<PlacedTileInfo> placedTiles_) {
		placedTiles.clear();
		placedTiles.addAll(placedTiles_);
	}

	public void clearPlacedTiles() {
		if (touchManager != null) {
			// Any drag in progress is cancelled before the list is emptied.
			touchManager.dragAndDropManager.cancelDrag();
		}
		placedTiles.clear();
		contentChanged();
	}
	
	/**
	 * Removes pending tiles whose cells now hold board tiles and returns those tiles; i-- keeps
	 * the element shifted into slot i from being skipped.
	 */
	public List<Tile> clearConflictingPlacedTiles() {
		List<Tile> result = new ArrayList<Tile>(7);
		for (int i = 0; i < placedTiles.size(); i++) {
			PlacedTileInfo ptInfo = placedTiles.get(i);
			Cell cell = board.getCell(ptInfo.getX(), ptInfo.getY());
			if (!cell.isEmpty()) {
				result.add(ptInfo.getTile());
				placedTiles.remove(i--);
			}
		}
		return result;
	}

	/**
	 * Turns blanks that were given a letter back into plain blanks with the same point value.
	 */
	public void resetPlacedBlanks() {
		for (int i = 0; i < placedTiles.size(); i++) {
			Tile tile = placedTiles.get(i).getTile();
			if (tile.isBlank() && tile.getLetter() != Tile.BLANK_CHAR) {
				replacePlacedTile(i, new Tile(Tile.BLANK_CHAR, tile.getPointValue()));
			}
		}
		contentChanged();
	}

	public void substituteFirstBlank(char letter) {
		// Sorting first decides which blank counts as the first; exactly one blank is replaced per
		// call.
		Collections.sort(placedTiles);
		for (int i = 0; i < placedTiles.size(); i++) {
			Tile tile = placedTiles.get(i).getTile();
			if (tile.isBlank() && tile.getLetter() == Tile.BLANK_CHAR) {
				replacePlacedTile(i, new Tile(letter, tile.getPointValue()));
				return;
			}
		}
		throw new IllegalStateException("Trying to replace blank when no blank is placed on board");
	}

	/**
	 * Builds a new PlacedTileInfo at the same cell instead of changing the existing one.
	 */
	private void replacePlacedTile(int pos, Tile tile) {
		PlacedTileInfo orig = placedTiles.get(pos);
		placedTiles.set(pos, new PlacedTileInfo(tile, orig.getX(), orig.getY()));
	}
	
	public void blink(List<PlacedTileInfo> tiles, int time) {
		blinker.start(tiles, time);
		PlacedTileInfo first = tiles.get(0);
		PlacedTileInfo last = tiles.get(tiles.size() - 1);
		// Bounds, in view pixels, of the view joined with the tiles' span, taking the first tile
		// as the top-left end and the last as the bottom-right end.
		int minX_ = Math.min(0, (int)(first.getX() * tileSize) - getScrollX());
		int maxX_ = Math.max(getWidth(), (int)((last.getX() + 1) * tileSize) - getScrollX());
		int minY_ = Math.min(0, (int)(first.getY() * tileSize) - getScrollY());
		int maxY_ = Math.max(getHeight(), (int)((last.getY() + 1) * tileSize) - getScrollY());
		// The fraction needed to fit that span; 1 or more means it is already visible, so no zoom
		// happens.
		float resize = Math.min(1f * getWidth() / (maxX_ - minX_), 1f * getHeight() / (maxY_ - minY_));
		if (resize >= 1) {
			return;
		}
		float focalX = getWidth() / 2;
		if (maxX_ - minX_ > getWidth()) {
			// Chooses the focal point where both span ends land on the view edges. Example: width
			// 500 with span 0 to 600 gives focal 0 and scale 500 / 600; span -100 to 500 gives
			// focal 500.
			focalX = -minX_ * getWidth() / (maxX_ - minX_ - getWidth());
		}
		float focalY = getHeight() / 2;
		if (maxY_ - minY_ > getHeight()) {
			focalY = -minY_ * getHeight() / (maxY_ - minY_ - getHeight());
		}
		Animation animation = zoomOutAnimation(tileSize * resize, focalX, focalY);
		animation.setDuration(ZOOM_DURATION);
		startAnimation(animation);
	}

	/**
	 * Applies the new size and scroll at once, then animates from a scale of size1 / size2 back to
	 * 1 about the fixed pivot, so the first frame matches the old picture.
	 */
	private Animation zoomOutAnimation(float targetTileSize, float focalX, float focalY) {
		final float size1 = tileSize;
		final int scroll1X = getScrollX();
		final int scroll1Y = getScrollY();
		changeTileSize(targetTileSize, focalX, focalY);
		final float size2 = tileSize;
		final int scroll2X = getScrollX();
		final int scroll2Y = getScrollY();
		
		float pivotX = findPivot(scroll1X, scroll2X, size1, size2);
		float pivotY = findPivot(scroll1Y, scroll2Y, size1, size2);
		Animation animation = new ScaleAnimation(
				size1 / size2, 1, size1 / size2, 1, pivotX, pivotY);
		animationTargetSize = 0;
		return animation;
	}
	
	/**
	 * Solves for the view point that shows the same board point before and after: (scroll1 + p) /
	 * size1 = (scroll2 + p) / size2. Example: sizes 50 to 100 and scrolls 100 to 400 give p = 200.
	 */
	private static float findPivot(int scroll1, int scroll2, float size1, float size2) {
		return (scroll2 * size1 - scroll1 * size2) / (size2 - size1);
	}

	public void stopBlinking() {
		blinker.stop();
	}

	/**
	 * Feeds every touch to the pinch detector first; taps, scrolls and drags reach the gesture
	 * detector only outside a pinch.
	 */
	private class TouchManager extends GestureDetector.SimpleOnGestureListener
			implements ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {

		DragAndDropManager dragAndDropManager;
		private final ScaleGestureDetector zoomDetector;
		private final GestureDetector gestureDetector;
		/**
		 * Down time of the double tap's second press, so that press does not pick up a tile.
		 */
		private long lastDoubleTapTime;
		/**
		 * Time the last pinch ended; touch sequences that went down before it are swallowed, so
		 * fingers left after a pinch do not pan.
		 */
		private long cutoffTime;
		
		public TouchManager() {
			zoomDetector = new ScaleGestureDetector(getContext(), this);
			gestureDetector = new GestureDetector(getContext(), this);
			gestureDetector.setIsLongpressEnabled(false);
			gestureDetector.setOnDoubleTapListener(this);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Checking before and after feeding the event also swallows the event that ends a
			// pinch.
			boolean isZoomInProgress = zoomDetector.isInProgress();
			zoomDetector.onTouchEvent(event);
			if (!isZoomInProgress && !zoomDetector.isInProgress() &&
					event.getDownTime() >= cutoffTime) {
				return gestureDetector.onTouchEvent(event);
			} else {
				return true;
			}
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Lifts the tile under the finger out of placedTiles and starts dragging it, returning
			// false; otherwise returns true.
			PlacedTileInfo ptInfo = getTileToDrag(e);
			if (ptInfo != null) {
				draggedTile = ptInfo;
				placedTiles.remove(ptInfo);
				dragAndDropManager.startDrag(BoardView.this, ptInfo.getTile());
				contentChanged();
				return false;
			} else {
				return true;
			}
		}
		
		PlacedTileInfo getTileToDrag(MotionEvent e) {
			// GestureDetector reports a double tap before onDown for the same press, so the stored
			// time already matches here.
			if (e.getDownTime() == lastDoubleTapTime || !placedTilesVisible) {
				return null;
			}
			getPos(e.getX(), e.getY(), tempPoint);
			for (PlacedTileInfo ptInfo : placedTiles) {
				if (ptInfo.getX() == tempPoint.x && ptInfo.getY() == tempPoint.y) {
					return ptInfo;
				}
			}
			return null;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			lastDoubleTapTime = e.getDownTime();
			return false;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// A pinch cancels any tile drag in progress.
			dragAndDropManager.cancelDrag();
			return true;
		}
		
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			cutoffTime = detector.getEventTime();
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float newTileSize = tileSize * detector.getScaleFactor();
			newTileSize = Math.min(newTileSize, maxTileSize);
			float minTileSize = 1f * Math.min(getWidth(), getHeight()) / Board.SIZE;
			// The minimum, where the board fills the smaller side, is applied last, so it wins if
			// the cap is below it.
			newTileSize = Math.max(newTileSize, minTileSize);
			changeTileSize(newTileSize, detector.getFocusX(), detector.getFocusY());
			// The frame is redrawn at once from the stretched cache, and a full redraw follows
			// ZOOM_REFRESH_DELAY after the last step.
			getHandler().removeCallbacks(contentChanged);
			getHandler().postDelayed(contentChanged, ZOOM_REFRESH_DELAY);
			invalidate();
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// GestureDetector gives the previous minus the current position, so the content
			// follows the finger; the result is then clamped.
			scrollBy(Math.round(distanceX), Math.round(distanceY));
			boundScroll();
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			float[] targetSizes = new float[] {
					1f * getWidth() / Board.SIZE,
					1f * getHeight() / Board.SIZE,
					maxTileSize
					};
			Arrays.sort(targetSizes);
			
			int i = 0;
			// Picks the first candidate more than 10% above the current size, or wraps to the
			// smallest. Example: candidates 20, 32, 64 at size 30 give 64, and at 62 give 20.
			while (i < 3 && tileSize * 1.1 >= targetSizes[i]) {
				i++;
			}
			float targetSize = targetSizes[i % 3];
			
			Animation animation;
			if (targetSize > tileSize) {
				final float size1 = tileSize;
				final int scroll1X = getScrollX();
				final int scroll1Y = getScrollY();
				changeTileSize(targetSize, e.getX(), e.getY());
				final float size2 = tileSize;
				final int scroll2X = getScrollX();
				final int scroll2Y = getScrollY();
				
				float pivotX = findPivot(scroll1X, scroll2X, size1, size2);
				float pivotY = findPivot(scroll1Y, scroll2Y, size1, size2);

				// Restores the old size and scroll so the animation enlarges the unchanged
				// picture; onAnimationEnd then applies targetSize about the tap point.
				tileSize = size1;
				scrollTo(scroll1X, scroll1Y);
				
				animation = new ScaleAnimation(1, size2 / size1, 1, size2 / size1, pivotX, pivotY);
				animationTargetSize = targetSize;
				animationTargetPivot.set(e.getX(), e.getY());
			} else {
				animation = zoomOutAnimation(targetSize, e.getX(), e.getY());
			}
			animation.setDuration(ZOOM_DURATION);
			startAnimation(animation);
			return true;
		}
	}
	
	/**
	 * Alternates showing and hiding the given tiles on each tick until the timer finishes, then
	 * clears them.
	 */
	private class Blinker extends PreciseCountDownTimer {
		private static final int BLINK_PERIOD = 500;
		
		private final Paint backgroundPaint;
		private List<PlacedTileInfo> tiles;
		private boolean showTiles;
		
		public Blinker() {
			setPrecise(false);
			backgroundPaint = new Paint();
			backgroundPaint.setColor(backgroundColor);
		}
		
		@Override
		public void onTick(long millisUntilFinished) {
			showTiles = !showTiles;
			contentChanged();
		}
		
		@Override
		public void onFinish() {
			// Clearing tiles makes drawBlinkingTiles draw nothing until the next start.
			showTiles = false;
			tiles = null;
			contentChanged();
		}
		
		public void start(List<PlacedTileInfo> tiles_, int time) {
			tiles = tiles_;
			showTiles = true;
			start(time, BLINK_PERIOD);
		}
		
		public void stop() {
			// Does nothing when no blink is active; otherwise it cancels the timer and runs
			// onFinish to clear and redraw.
			if (tiles != null) {
				cancel();
				onFinish();
			}
		}
		
		public void saveState(Bundle state) {
			if (tiles != null) {
				state.putSerializable("blinker.tiles", (Serializable) tiles);
				// Stores the finish instant rather than the time left, so restoreState can work
				// out the remainder.
				state.putLong("blinker.stopTime", getStopTime());
			}
		}
		
		@SuppressWarnings("unchecked")
		public void restoreState(Bundle state) {
			tiles = (List<PlacedTileInfo>) state.getSerializable("blinker.tiles");
			if (tiles != null) {
				showTiles = true;
				long stopTime = state.getLong("blinker.stopTime");
				// The remaining time is the stored instant minus the current elapsedRealtime,
				// never below 0.
				start(Math.max(stopTime - SystemClock.elapsedRealtime(), 0), BLINK_PERIOD);
			}
		}
		
		public void drawBlinkingTiles(Canvas canvas) {
			if (tiles == null) {
				return;
			}
			for (PlacedTileInfo ptInfo : tiles) {
				// Puts the blinking tile (or nothing, in the hidden phase) into the board cell
				// only for drawing, and puts the original tile back afterwards.
				Cell cell = board.getCell(ptInfo.getX(), ptInfo.getY());
				Tile temp = cell.getTile();
				cell.setTile(showTiles ? ptInfo.getTile() : null);
				getCellRect(ptInfo.getX(), ptInfo.getY());
				// Fills the cell with the background first so the tile drawn underneath does not
				// show.
				canvas.drawRect(tempRect, backgroundPaint);
				tileDrawer.drawCell(cell, canvas, tempRect);
				cell.setTile(temp);
			}
		}
		
	}
}
