package pl.garnevio.literaxx.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.garnevio.literaxx.R;
import pl.garnevio.literaxx.core.Player;
import pl.garnevio.literaxx.core.Tile;
import pl.garnevio.literaxx.views.dragdrop.DragAndDropManager;
import pl.garnevio.literaxx.views.dragdrop.DragAndDropView;

/**
 * Component for displaying player's hand.
 * 
 */
public class HandView extends View implements
	DragAndDropManager.DnDInitiator, DragAndDropManager.DnDAcceptor {
	/**
	 * Values 0..6 index tilesInHand; no index may appear in two slots, since findInTilesOrder
	 * returns the first match.
	 */
	public byte[] tilesOrder = new byte[Player.TILES_COUNT];   // order of tiles in hand, i-th byte = -1 when there is no tile at i-th position in hand.
	                                                           // Otherwise it holds the index of the tile in tilesInHand.
	
	private final Rect rectHolder = new Rect();
	private TileDrawer tileDrawer;

	private ArrayList<Tile> tilesInHand = new ArrayList<Tile>(Player.TILES_COUNT);
	private DragAndDropManager dragAndDropManager;
	private Bitmap placeholderBitmap;
	private int tileSize;

	/** position from which drag has been started, or last hovered during drag */
	private int previouslyTouchedPosition;

	/** saved orders of tiles for every player; playerName -> byteArray order */
	private Bundle playerToOrder = new Bundle();
	
	private String playerName;
	private boolean dragEnabled;

	public HandView(Context context, AttributeSet attrs) {
		super(context, attrs);
		tileDrawer = TileDrawer.getTileDrawer(context);
		
	}

	/**
	 * The tiles are always replaced, but the saved order is switched only when the player name
	 * changes.
	 */
	public void setPlayer(Player player) {
		tilesInHand.clear();
		tilesInHand.addAll(player.getTilesInHand());
		if (!player.getName().equals(playerName)) {
			playerName = player.getName();
			if (dragAndDropManager == null) {
				// Looks for the drag manager again when none was found, for example when no
				// DragAndDropView ancestor existed yet.
				onAttachedToWindow();
			}
			tilesOrder = playerToOrder.getByteArray(player.getName());
			if (tilesOrder == null) {
				tilesOrder = new byte[Player.TILES_COUNT];
				// A new player starts with slot i showing tile i, and the array is stored by
				// reference, so later edits to tilesOrder persist for that player.
				for (int i = 0; i < Player.TILES_COUNT; ++i) tilesOrder[i] = (byte) i;
				playerToOrder.putByteArray(player.getName(), tilesOrder);
			}
			// The player's own order takes the tiles drawn since their last turn.
			refill();
		}
	}

	/**
	 * Puts every hand index 0..6 that is not yet shown into the first empty slot; indices already
	 * shown stay where they are.
	 */
	public void refill() {
		for (byte i = 0; i < Player.TILES_COUNT; ++i) {
			refill(i);
		}
		invalidate();
	}

	/**
	 * Tiles are matched with equals; with duplicate letters the first matching index not yet shown
	 * is used. Throws if no matching index is free.
	 */
	public void refill(List<Tile> returningTiles) {
		for (Tile tile : returningTiles) {
			boolean success = false;
			for (int i = 0; i < tilesInHand.size(); ++i) {
				if (tile.equals(tilesInHand.get(i))) {
					if (refill((byte) i)) {
						success = true;
						break;
					}
				}
			}
			if (!success) {
				throw new RuntimeException("Problem with refilling tile " + tile +
						" (inHand: " + tilesInHand + ", order:" + Arrays.toString(tilesOrder) + ")");
			}
		}
		invalidate();
	}

	/**
	 * Puts if it's possible. Will not replace the tile, if it already exists there.
	 */
	private boolean refill(byte posInPlayerHand) {
		if ((tilesOrder == null) ||
				(findInTilesOrder(posInPlayerHand) >= 0)) {
			return false;
		}

		// Fills the leftmost empty slot.
		for (int i = 0; i < Player.TILES_COUNT; ++i) {
			if (tilesOrder[i] < 0) {
				tilesOrder[i] = posInPlayerHand;
				return true;
			}
		}

		return false;
	}
	
	public List<Tile> getTiles() {
		List<Tile> ret = new ArrayList<Tile>(Player.TILES_COUNT);
		for (int i = 0; i < Player.TILES_COUNT; ++i) {
			// Slots are read left to right and empty ones are skipped.
			if (tilesOrder[i] >= 0) {
				ret.add(tilesInHand.get(tilesOrder[i]));
			}
		}
		return ret;
	}
	public void shuffleTiles() {
		if (tilesOrder == null) return;
		// Fisher-Yates shuffle over all seven slots, so empty slots move too.
		for (int i = tilesOrder.length; i > 1; --i) {
			byte temp = tilesOrder[i - 1];
			int randIx = (int) (Math.random() * i);
			tilesOrder[i - 1] = tilesOrder[randIx];
			tilesOrder[randIx] = temp;
		}
		invalidate();
	}

	public void setDragEnabled(boolean dragEnabled) {
		this.dragEnabled = dragEnabled;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle ret = new Bundle();
		ret.putParcelable("instanceState", super.onSaveInstanceState());

		if (dragAndDropManager != null) {
			dragAndDropManager.cancelDrag();
		}

		// Copied so the saved state shares no arrays with the orders still being edited.
		Bundle playerToOrderCopy = new Bundle();
		for (String name : playerToOrder.keySet()) {
			byte[] order = playerToOrder.getByteArray(name);
			byte[] orderCopy = new byte[order.length];
			for (int i = 0; i < order.length; ++i) orderCopy[i] = order[i];
			playerToOrderCopy.putByteArray(name, orderCopy);
		}
		ret.putParcelable("playerToOrder", playerToOrderCopy);
		ret.putString("playerName", playerName);
		ret.putSerializable("tilesInHand", tilesInHand);
		return ret;
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle b = (Bundle) state;
			playerToOrder = (Bundle) b.getParcelable("playerToOrder");
			playerName = b.getString("playerName");
			// tilesOrder is the same array as the one in the restored bundle, so later edits stay
			// recorded for this player.
			tilesOrder = playerToOrder.getByteArray(playerName);
			tilesInHand = (ArrayList<Tile>) b.getSerializable("tilesInHand");
			super.onRestoreInstanceState(b.getParcelable("instanceState"));
		} else {
			super.onRestoreInstanceState(state);
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		WindowManager wm = (WindowManager) getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		final int width;
		final int measuredWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		if (measuredWidthMode == MeasureSpec.UNSPECIFIED) {
			width = display.getWidth();
		} else {
			width = MeasureSpec.getSize(widthMeasureSpec);
		}
		final int height;
		final int measuredHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (measuredHeightMode == MeasureSpec.UNSPECIFIED) {
			height = display.getHeight();
		} else {
			height = MeasureSpec.getSize(heightMeasureSpec);
		}
		// Largest square that fits seven in a row: width 700 and height 120 give 100.
		tileSize = Math.min(width / Player.TILES_COUNT, height);
		setMeasuredDimension(tileSize * Player.TILES_COUNT, tileSize);
		if (dragAndDropManager != null) {
			dragAndDropManager.setTileSize(tileSize);
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		ViewParent viewParent = getParent();
		while (viewParent != null) {
			if (viewParent instanceof DragAndDropView) {
				DragAndDropView dndView = (DragAndDropView) viewParent;
				dragAndDropManager = dndView.getDragAndDropManager();
				// Hands this view's drawer and tile size to the nearest DragAndDropView ancestor.
				dragAndDropManager.setTileDrawer(tileDrawer);
				dragAndDropManager.setTileSize(tileSize);
				break;
			} else {
				viewParent = viewParent.getParent();
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		rectHolder.set(0, 0, tileSize, tileSize);
		for (int i = 0; i < Player.TILES_COUNT; ++i) {
			Tile tile = null;
			// Until a player is set, every slot shows the placeholder.
			if (playerName != null && tilesOrder[i] >= 0) {
				tile = tilesInHand.get(tilesOrder[i]);
				if (tile != null) {
					tileDrawer.drawTile(tile, canvas, rectHolder);
				}
			}
			if (tile == null) {
				canvas.drawBitmap(getPlaceholderBitmap(), rectHolder.left, rectHolder.top, null);
			}
			rectHolder.offset(tileSize, 0);
		}
	}

	private Bitmap getPlaceholderBitmap() {
		if (placeholderBitmap == null) {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.tile_placeholder);
			// Scaled once to the tileSize current at first draw; a later size change keeps the old
			// scale.
			placeholderBitmap = Bitmap.createScaledBitmap(bitmap,
					tileSize, tileSize, true);
		}

		return placeholderBitmap;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int touchedPosition = (int) (event.getX() / tileSize);
		if (dragAndDropManager != null) {
			if (event.getAction() == MotionEvent.ACTION_DOWN && tilesOrder[touchedPosition] >= 0
					&& dragEnabled) {
				Tile tile = tilesInHand.get(tilesOrder[touchedPosition]);
				if (tile != null) {
					// replace dragged tile with the one from its original position
					for (int i = 0; i < tilesInHand.size(); ++i) {
						if (tile.equals(tilesInHand.get(i))) {
							int j = findInTilesOrder(i);
							if (j >= 0) {
								tilesOrder[j] = tilesOrder[touchedPosition];
								break;
							}
						}
					}
					dragAndDropManager.startDrag(this, tile);
					tilesOrder[touchedPosition] = -1;
					previouslyTouchedPosition = touchedPosition;
					invalidate();
				}
			}
		}
		// Always false, so the view does not claim the gesture and gets only its ACTION_DOWN.
		return false;
	}

	@Override
	public boolean onDragOver(Tile tile, int x, int y) {
		int touchedPosition = x / tileSize;

		boolean ret = false;
		if (dragAndDropManager != null && dragAndDropManager.isDragInProgress()) {
			// Opens a gap under the pointer, so the slot used on drop is always empty.
			makeSurePositionEmpty(touchedPosition);
			previouslyTouchedPosition = touchedPosition;
			ret = true;
		}
		return ret;
	}

	@Override
	public void drop(Tile tile, int x, int y) {
		// Takes the highest index equal to the tile that is not shown, and puts it in the slot
		// last hovered or where the drag started. Throws if no such index exists.
		for (byte i = (byte) (tilesInHand.size() - 1); i >= 0; --i) {
			if (tilesInHand.get(i) != null &&
					tilesInHand.get(i).equals(tile) && findInTilesOrder(i) == -1) {
				tilesOrder[previouslyTouchedPosition] = i;
				invalidate();
				return;
			}
		}
		throw new RuntimeException("Could not drop tile " + tile + " in position " + previouslyTouchedPosition);
	}

	@Override
	public void onDragFinished(Tile tile, boolean dropSuccessful) {
		if (!dropSuccessful) {
			// drop tile in original position
			drop(tile, 0, 0);
		}
	}
	
	/**
	 * @return Position in tilesOrder that references the tile at index inTilesInHandIx of tilesInHand, or -1 if none
	 */
	private int findInTilesOrder(int inTilesInHandIx) {
		for (int i = 0; i < Player.TILES_COUNT; ++i) {
			if (tilesOrder[i] == inTilesInHandIx) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Tries to make empty tile at given position in player's hand.
	 * Tiles are first shifted toward previouslyTouchedPosition; if there isn't an empty tile
	 * in that direction, the other direction is tried.
	 * Component is invalidated if changes happen.
	 */
	private void makeSurePositionEmpty(int position) {
		if (tilesOrder[position] >= 0) {
			// Looks first toward the slot last hovered, which holds the gap, so the gap follows
			// the pointer and tiles slide by one.
			int direction = previouslyTouchedPosition > position ? 1 : -1;
			boolean ok = makeRoom(position, direction);
			if (!ok) {
				ok = makeRoom(position, -direction);
			}
			if (!ok) {
				// Only reachable when all seven slots are filled during a drag.
				throw new IllegalStateException("No empty room in hand");
			}
			invalidate();
		}
	}

	/**
	 * Tries to make empty room at position in hand in given direction (1 toward the right border, -1 toward the left border)
	 * by moving tiles in the range (position, 6 or 0] at specified direction, if there's an empty tile.
	 * Sets empty tile at position. Returns whether it succeeded.
	 */
	private boolean makeRoom(int position, int direction) {
		for (int i = position + direction; i >= 0 && i < Player.TILES_COUNT; i += direction) {
			if (tilesOrder[i] < 0) {
				// found; shift tiles between position and the empty place by one
				for (int j = i; j != position; j -= direction) {
					// With position 2, the gap at 5 and direction 1, slots 2..4 move to 3..5 and
					// slot 2 is freed.
					tilesOrder[j] = tilesOrder[j - direction];
				}
				// leave this empty so we know where to place the tile on drop event
				tilesOrder[position] = -1;
				return true;
			}
		}

		return false;
	}
}
