/*
 * A board square with a bonus fixed at construction, which may be null, and a current tile that is
 * null while the square is empty.
 */
package pl.garnevio.literaxx.core;

public class Cell {
	private final Bonus tileBonus;
	private Tile tile;

	public Cell(Bonus tileBonus) {
		this.tileBonus = tileBonus;
	}

	public Tile getTile() {
		return tile;
	}

	public void setTile(Tile tile) {
		this.tile = tile;
	}

	public Bonus getTileBonus() {
		return tileBonus;
	}

	public boolean isEmpty() {
		return tile == null;
	}

}
