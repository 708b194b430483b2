/*
 * A toggle button that draws a game tile through a TileDrawer instead of its text and is always
 * measured square. When checked, it renders the tile into an offscreen bitmap and lays a glow
 * along all four edges, limited to the tile's own pixels. The glow bitmap and its paint are
 * static: the first instance loads them and every instance shares them.
 */
package pl.garnevio.literaxx.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.widget.CompoundButton;

import pl.garnevio.literaxx.R;
import pl.garnevio.literaxx.core.Tile;

public class TileButton extends CompoundButton {
    private final TileDrawer tileDrawer;
    private Tile tile;

    /**
     * Scratch rectangle shared by all instances and reset on each draw.
     */
    private static final Rect tempRect = new Rect();
    private static Bitmap glowSide;
    private static Paint atopPaint;

    public TileButton(final Context context) {
        this(context, TileDrawer.getTileDrawer(context));
    }

    public TileButton(final Context context, final TileDrawer tileDrawer) {
        super(context, null, 0);
        setClickable(true);
        this.tileDrawer = tileDrawer;
        if (glowSide == null) {
            glowSide = BitmapFactory.decodeResource(getResources(), R.drawable.glow_side);
            atopPaint = new Paint();
            // SRC_ATOP paints the glow only where the tile already has pixels, keeping the tile's
            // transparency.
            atopPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        }
    }

    public void setLetter(final char letter) {
        setText("" + letter);
        // The text mirrors the letter, but drawing uses only the tile.
        tile = new Tile(letter, (byte)0);
    }

    /**
     * Before any setLetter or setTile call, tile is null and this throws NullPointerException.
     */
    public char getLetter() {
        return tile.getLetter();
    }

    public void setTile(final Tile tile) {
        setText("" + tile.getLetter());
        this.tile = tile;
    }

    public Tile getTile() {
        return tile;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        // Takes the larger offered size for both sides whatever the measure mode, so 100 by 60
        // gives 100 by 100; with no size at all it falls back to 512.
        int max_size = Math.max(width, height);
        if (max_size == 0)
            max_size = 512;
        setMeasuredDimension(max_size, max_size);
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(final Canvas canvas) {
        // Width alone sets the tile size, which relies on the square measure.
        final int size = getWidth();
        tempRect.set(0, 0, size, size);

        if (isChecked()) {
            final Bitmap drawBuffer = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            final Canvas drawBufferCanvas = new Canvas(drawBuffer);

            tileDrawer.drawTile(tile, drawBufferCanvas, tempRect);

            // The glow image is stretched over the right half; each translate by size followed by
            // a 90° rotation moves that half to the next side: right, bottom, left, top.
            tempRect.set(size / 2, 0, size, size);
            for (int i = 0; i < 4; ++i) {
                drawBufferCanvas.drawBitmap(glowSide, null, tempRect, atopPaint);
                drawBufferCanvas.translate(size, 0);
                drawBufferCanvas.rotate(90);
            }
            tempRect.set(0, 0, size, size);
            canvas.drawBitmap(drawBuffer, tempRect, tempRect, null);
            // A buffer is created and recycled on every checked draw.
            drawBuffer.recycle();
        } else {
            tileDrawer.drawTile(tile, canvas, tempRect);
        }
    }

}
