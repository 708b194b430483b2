package pl.garnevio.literaxx.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.SparseArray;

import pl.garnevio.literaxx.R;
import pl.garnevio.literaxx.core.Bonus;
import pl.garnevio.literaxx.core.Cell;
import pl.garnevio.literaxx.core.Tile;
import android.util.LruCache;

/**
 * Draws tiles and cells.
 */
public class TileDrawer {

	private final Paint bitmapPaint;
	private final Paint linePaint;
	private final Paint fontPaint;
	private final char[] charHolder = new char[2];
	private final Rect rectHolder = new Rect();
	private final RectF rectFHolder = new RectF();
	private final int gridColor1;
	private final int gridColor2;
	private final BitmapCache tileBitmaps;
	private final BitmapCache cellBitmaps;
	private boolean previewMode = false;

	/**
	 * One shared drawer per mode. Each is built with the context of its first request; later
	 * contexts are ignored.
	 */
	private static TileDrawer instance;
	private static TileDrawer previewInstance;

	TileDrawer(Context context) {
		{
			// Indexed by tile point value. Slot 4 stays 0, and BitmapCache skips zero ids when
			// preloading.
			int[] bitmapIds = new int[6];
			bitmapIds[0] = R.drawable.tile_blank;
			bitmapIds[1] = R.drawable.tile_1;
			bitmapIds[2] = R.drawable.tile_2;
			bitmapIds[3] = R.drawable.tile_3;
			bitmapIds[5] = R.drawable.tile_5;
			tileBitmaps = new BitmapCache(context, bitmapIds);
		}
		// Indexed by position in Bonus.values. The last entry is the fallback when the bonus is
		// not in that list, including a null cell.
		cellBitmaps = new BitmapCache(context, new int[] { R.drawable.cell_word, R.drawable.cell_word, R.drawable.cell_l1,
				R.drawable.cell_l2, R.drawable.cell_l3, R.drawable.cell_l5, R.drawable.cell_center, R.drawable.cell_empty });

		bitmapPaint = new Paint();
		linePaint = new Paint();
		// Must run after both paints exist, since it sets their flags.
		setPreviewMode(false);

		fontPaint = new Paint();
		fontPaint.setColor(Color.BLACK);
		fontPaint.setAntiAlias(true);
		fontPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

		gridColor1 = context.getResources().getColor(R.color.board_grid_1);
		gridColor2 = context.getResources().getColor(R.color.board_grid_2);
	}

	/**
	 * Gets an instance of draws. This method should be called by the UI to get instance of drawer to draw with.
	 * 
	 * @param context
	 *            Context of the caller. Used to get resources.
	 * @return an drawer that can be used to draw tiles.
	 */
	public static TileDrawer getTileDrawer(Context context) {
		return getTileDrawer(context, false);
	}

	/**
	 * Gets an instance of draws. This method should be called by the UI to get instance of drawer to draw with.
	 * 
	 * @param context
	 *            Context of the caller. Used to load graphics.
	 * @param previewMode
	 *            indicates if the view is a tile preview
	 * @return a drawer that can be used to draw tiles.
	 */
	public static TileDrawer getTileDrawer(Context context, boolean previewMode) {
		if (previewMode) {
			if (previewInstance == null) {
				previewInstance = new TileDrawer(context);
				previewInstance.setPreviewMode(true);
			}
			return previewInstance;
		}

		if (instance == null) {
			instance = new TileDrawer(context);
		}
		return instance;
	}

	/**
	 * Preview mode smooths bitmaps (filter, dither, antialias) but draws grid lines without
	 * antialiasing. Normal mode does the reverse.
	 */
	private void setPreviewMode(boolean previewMode) {
		this.previewMode = previewMode;

		linePaint.setAntiAlias(!previewMode);
		bitmapPaint.setAntiAlias(previewMode);
		bitmapPaint.setFilterBitmap(previewMode);
		bitmapPaint.setDither(previewMode);
	}

	/**
	 * Draws the specified tile.
	 * 
	 * @param tile
	 *            tile to be drawn. Can be null to draw an empty cell.
	 * @param canvas
	 *            canvas to draw on.
	 * @param dst
	 *            destination boundaries of the drawing.
	 */
	public void drawTile(Tile tile, Canvas canvas, Rect dst) {
		rectFHolder.set(dst);
		drawTile(tile, canvas, rectFHolder);
	}

	/**
	 * Draws the specified tile.
	 * 
	 * @param tile
	 *            tile to be drawn. Can be null to draw an empty cell.
	 * @param canvas
	 *            canvas to draw on.
	 * @param dst
	 *            destination boundaries of the drawing.
	 */
	public void drawTile(Tile tile, Canvas canvas, RectF dst) {
		if (tile == null) {
			drawCell(null, canvas, dst);
		} else {
			// Adding 0.5 rounds the size to the nearest pixel, e.g. 31.6 -> 32, so nearby sizes
			// share one scaled bitmap.
			Bitmap tileBitmap = tileBitmaps.getBitmap(tile.getPointValue(), (int) (dst.width() + 0.5),
					(int) (dst.height() + 0.5));
			// The bitmap is drawn at the origin, so the canvas is shifted to dst and shifted back
			// afterwards.
			canvas.translate(dst.left, dst.top);
			canvas.drawBitmap(tileBitmap, 0, 0, bitmapPaint);
			canvas.translate(-dst.left, -dst.top);

			// A zero letter means the tile shows no letter. In preview mode every letter is drawn
			// as '?'.
			if (tile.getLetter() != Tile.BLANK_CHAR) {
				charHolder[0] = previewMode ? '?' : Character.toUpperCase(tile.getLetter());
				// The letter is 70% of the cell height, e.g. 40 px -> 28 px.
				fontPaint.setTextSize(dst.height() * 7 / 10);
				fontPaint.setColor(Color.BLACK);

				centerText(canvas, dst, 1);
			}
		}
	}

	/**
	 * Draws the first charCount chars of charHolder centred in dst. It overwrites rectHolder.
	 */
	private void centerText(Canvas canvas, RectF dst, int charCount) {
		// Vertical centring uses the height of "X" so every letter sits on the same baseline,
		// whatever its own bounds.
		fontPaint.getTextBounds("X", 0, 1, rectHolder);
		float textHeight = rectHolder.height();

		fontPaint.getTextBounds(charHolder, 0, charCount, rectHolder);

		// Subtracting rectHolder.left cancels the glyph's side bearing, so the ink itself is
		// centred.
		float textX = dst.left - rectHolder.left + (dst.width() - rectHolder.width()) / 2.0f;
		float textY = dst.bottom - (dst.height() - textHeight) / 2.0f;

		canvas.drawText(charHolder, 0, charCount, textX, textY, fontPaint);
	}

	/**
	 * Draws the specified cell.
	 * 
	 * @param cell
	 *            cell to be drawn. Can be null to draw an ordinary empty cell.
	 * @param canvas
	 *            canvas to draw on.
	 * @param dst
	 *            destination boundaries of the drawing.
	 */
	public void drawCell(Cell cell, Canvas canvas, Rect dst) {
		rectFHolder.set(dst);
		drawCell(cell, canvas, rectFHolder);
	}

	/**
	 * Draws the specified cell.
	 * 
	 * @param cell
	 *            cell to be drawn. Can be null to draw an ordinary empty cell.
	 * @param canvas
	 *            canvas to draw on.
	 * @param dst
	 *            destination boundaries of the drawing.
	 */
	public void drawCell(Cell cell, Canvas canvas, RectF dst) {
		Bonus tileBonus;
		linePaint.setColor(gridColor1);
		// Left and top edges are always drawn. Bottom and right edges are drawn 1 px inside dst so
		// they stay within the cell.
		canvas.drawLine(dst.left, dst.top, dst.left, dst.bottom, linePaint);
		canvas.drawLine(dst.left, dst.top, dst.right, dst.top, linePaint);

		if (!previewMode) {
			linePaint.setColor(gridColor2);
			canvas.drawLine(dst.left, dst.bottom - 1, dst.right, dst.bottom - 1, linePaint);
			canvas.drawLine(dst.right - 1, dst.top, dst.right - 1, dst.bottom, linePaint);
		}

		// Empty cells show a backdrop chosen by their bonus. Occupied cells are drawn as their
		// tile.
		if (cell == null || cell.isEmpty()) {
			tileBonus = cell == null ? null : cell.getTileBonus();
			int bmIndex = Bonus.values.indexOf(tileBonus);
			if (bmIndex < 0) {
				bmIndex = cellBitmaps.countBitmaps() - 1;
			}

			Bitmap backdrop = cellBitmaps.getBitmap(bmIndex, (int) (dst.width() + 0.5), (int) (dst.height() + 0.5));
			canvas.translate(dst.left, dst.top);
			canvas.drawBitmap(backdrop, 0, 0, bitmapPaint);
			canvas.translate(-dst.left, -dst.top);

			if ((tileBonus == Bonus.WORD_X2 || tileBonus == Bonus.WORD_X3) && !previewMode) {
				charHolder[0] = (tileBonus == Bonus.WORD_X2 ? '2' : '3');
				charHolder[1] = (char) 0xD7;
				// The word-bonus label is 40% of the cell height, e.g. 40 px -> 16 px.
				fontPaint.setTextSize(dst.height() * 2 / 5);
				fontPaint.setColor(Color.WHITE);

				centerText(canvas, dst, 2);
			}
		} else {
			drawTile(cell.getTile(), canvas, dst);
		}
	}

	/**
	 * Cache for existing bitmaps
	 */
	private static class BitmapCache extends LruCache<Integer, Bitmap> {
		/**
		 * Loads each drawable once and caches scaled copies keyed by index and size.
		 */
		private final int[] drawableIds;
		private final Bitmap[] originalBitmaps;
		/**
		 * Static, so decoded originals are shared by the normal and preview drawers and keyed by
		 * resource id.
		 */
		private final static SparseArray<Bitmap> sharedBitmaps = new SparseArray<Bitmap>();
		private final Resources resources;

		public BitmapCache(Context context, int[] drawableIds) {
			// Capacity is four entries per drawable slot, e.g. 6 ids -> 24.
			super(drawableIds.length * 4);
			this.originalBitmaps = new Bitmap[drawableIds.length];
			this.resources = context.getResources();
			this.drawableIds = drawableIds;

			for (int i = 0; i < drawableIds.length; i++) {
				if (drawableIds[i] != 0) {
					getOriginalBitmap(i);
				}
			}
		}

		/**
		 * An original can be recycled when a cache evicts it, because create returns it unscaled
		 * when the size matches. Recycled or missing bitmaps are decoded again.
		 */
		private Bitmap getOriginalBitmap(int index) {
			Bitmap originalBitmap = originalBitmaps[index];
			if (originalBitmap == null || originalBitmap.isRecycled()) {
				int drawableId = drawableIds[index];
				originalBitmap = sharedBitmaps.get(drawableId);

				if (originalBitmap == null || originalBitmap.isRecycled()) {
					originalBitmap = BitmapFactory.decodeResource(resources, drawableId);
					sharedBitmaps.put(drawableId, originalBitmap);
				}

				originalBitmaps[index] = originalBitmap;
			}

			return originalBitmap;
		}

		/**
		 * Width and height must each be below 4096 to decode back unchanged. Example: index 2 at
		 * 40x40 -> 33554432 + 163840 + 40 = 33718312.
		 */
		public Bitmap getBitmap(int index, int width, int height) {
			// key packs the index and 12-bit width and height
			Integer key = (index << 24) + (width << 12) + height;
			Bitmap result = get(key);
			// A cached bitmap may have been recycled by an eviction elsewhere, including from the
			// other drawer's cache. Removing it and getting it again rebuilds the entry.
			if (result.isRecycled()) {
				remove(key);
				result = get(key);
			}
			return result;
		}

		@Override
		protected Bitmap create(Integer key) {
			int index = key >>> 24;
			int width = (key >> 12) & 0xFFF;
			int height = key & 0xFFF;
			Bitmap originalBitmap = getOriginalBitmap(index);

			if (originalBitmap.getWidth() != width || originalBitmap.getHeight() != height) {
				// originalBitmaps[index] was just filled by getOriginalBitmap.
				originalBitmap = Bitmap.createScaledBitmap(originalBitmaps[index], width, height, true);
			}

			return originalBitmap;
		}

		@Override
		protected void entryRemoved(boolean evicted, Integer key, Bitmap oldValue, Bitmap newValue) {
			// Every removed bitmap is recycled, including a shared original stored under its own
			// size.
			oldValue.recycle();
		}

		/**
		 * Number of drawable slots. The last index serves as the fallback backdrop.
		 */
		public int countBitmaps() {
			return originalBitmaps.length;
		}
	}
}
