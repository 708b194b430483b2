/*
 * Pairs a tile with its board square, given as byte coordinates x and y. It reads and writes
 * itself on the same binary stream Move uses: x, y, then the tile's own bytes.
 */
package pl.garnevio.literaxx.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class PlacedTileInfo implements Comparable<PlacedTileInfo>, Serializable {
	private final Tile tile;
	private final byte x;
	private final byte y;
	
	public PlacedTileInfo(Tile tile, byte x, byte y) {
		this.tile = tile;
		this.x = x;
		this.y = y;
	}

	public Tile getTile() {
		return tile;
	}

	public byte getX() {
		return x;
	}

	public byte getY() {
		return y;
	}
	
	/**
	 * Orders by x, then by y; byte differences cannot overflow an int. The tile is not compared,
	 * so two entries for one square with different tiles compare as 0 while equals returns false.
	 */
	@Override
	public int compareTo(PlacedTileInfo another) {
		if (x != another.getX()) {
			return x - another.getX();
		}
		else {
			return y - another.getY();
		}
	}
	
	@Override
	public String toString() {
		return "[" + tile.toString() + "-> (" + x + ", " + y + ")]";
	}

	/**
	 * Combines tile, x and y, the same fields equals compares.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((tile == null) ? 0 : tile.hashCode());
		result = prime * result + x;
		result = prime * result + y;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PlacedTileInfo other = (PlacedTileInfo) obj;
		if (tile == null) {
			if (other.tile != null)
				return false;
		} else if (!tile.equals(other.tile))
			return false;
		if (x != other.x)
			return false;
		if (y != other.y)
			return false;
		return true;
	}
	
	/**
	 * Five bytes in all: x, y, then Tile.write's two-byte letter and one-byte point value, which
	 * read takes back in the same order.
	 */
	public void write(DataOutputStream out) throws IOException {
		out.writeByte(x);
		out.writeByte(y);
		tile.write(out);
	}
	
	public static PlacedTileInfo read(DataInputStream in) throws IOException {
		byte x = in.readByte();
		byte y = in.readByte();
		Tile tile = Tile.read(in);
		return new PlacedTileInfo(tile, x, y);
	}
}
