/*
 * Holds undrawn tiles and hands them out in random order from a seeded generator, so the same seed
 * and starting list repeat the same draws.
 */
package pl.garnevio.literaxx.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class TileBag {

	private final List<Tile> tiles;
	private final Random random;

	/* default */TileBag(List<Tile> tiles, long randomSeed) {
		this.tiles = tiles;
		this.random = new Random(randomSeed);
	}

	public int tilesLeft() {
		return tiles.size();
	}

	public Tile drawTile() {
		// An empty bag makes nextInt(0) throw, so callers check isEmpty first.
		int index = random.nextInt(tiles.size());
		return tiles.remove(index);
	}

	public List<Tile> drawTiles(int count) {
		List<Tile> result = new ArrayList<Tile>();
		while (count-- > 0 && !isEmpty()) {
			result.add(drawTile());
		}
		return result;
	}

	public boolean isEmpty() {
		return tiles.isEmpty();
	}

	public void returnTiles(List<Tile> returningTiles) {
		tiles.addAll(returningTiles);
	}
}
