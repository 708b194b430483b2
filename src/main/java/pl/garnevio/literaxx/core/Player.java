/*
 * Holds one player's name, remaining game time, remaining faults, score and a hand of TILES_COUNT
 * slots, where an empty slot is null. The protected addTiles, removeTile and swapTiles change the
 * hand, filling tiles into the first free slots. getTilesInHand exposes a read-only live view of
 * those slots. Players are equal when their names are equal.
 */
package pl.garnevio.literaxx.core;

import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Player {
	public static final int TILES_COUNT = 7;
	
	private static final String TAG = Player.class.getSimpleName();
	
	private String name;
  private int gameTimeLeft;
  int faultsLeft;
  int score = 0;

	private final Tile[] hand = new Tile[TILES_COUNT];
	/**
	 * Arrays.asList is backed by hand, so this view shows later changes, null slots included,
	 * without copying.
	 */
	private final List<Tile> handout = Collections.unmodifiableList(Arrays.asList(hand));

	public Player(String name, int gameTime, int acceptableFaults) {
		this.name = name;
		this.gameTimeLeft = gameTime;
		this.faultsLeft = acceptableFaults;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String newName) {
		this.name = newName;
	}
  
  public int getScore() {
    return score;
  }
  
  public int getGameTimeLeft() {
    return gameTimeLeft;
  }
  
  public int getFaultsLeft() {
    return faultsLeft;
  }
	
	protected void spendFault() {
		this.faultsLeft--;
	}
	
	/**
	 * Clamped at zero, so spending 30 seconds with 10 left leaves 0.
	 */
	protected void spendTime(int seconds) {
		this.gameTimeLeft = Math.max(0, gameTimeLeft - seconds);
	  Log.v(TAG, "Player " + name + " spent " + seconds + " sec (Time left: " + gameTimeLeft + ").");
	}
	
	/**
	 * Puts each tile into the next null slot from the left: with slots 0 and 2 empty, [A, B] puts
	 * A in 0 and B in 2. Running past the last slot becomes IllegalArgumentException, after the
	 * tiles that fit are already placed.
	 */
	protected void addTiles(List<Tile> tiles) {
	  try {
	    int i = 0;
  		for (Tile tile : tiles) {
  			while (hand[i] != null) {
  				i++;
  			}
  			hand[i++] = tile;
  		}
	  }
	  catch (ArrayIndexOutOfBoundsException ex) {
	    throw new IllegalArgumentException("Hand full, can't add more tiles");
	  }
	}
	
	/**
	 * Clears only the first slot holding an equal tile, so one of two duplicates stays; returns
	 * false when nothing matches.
	 */
	protected boolean removeTile(Tile tile) {
		boolean removed = false;
		for (int i = 0; i < TILES_COUNT; i++) {
			if (tile.equals(hand[i])) {
				hand[i] = null;
				removed = true;
				break;
			}
		}
		return removed;
	}

	public List<Tile> getTilesInHand() {
		return handout;
	}
	
	public int getTilesCount() {
		int result = 0;
		for (Tile t : hand) {
			if (t != null) {
				result++;
			}
		}
		return result;
	}
	
	/**
	 * Removes every old tile before adding new ones. If one is missing, the tiles already removed
	 * go back through addTiles into the first free slots, not their old ones, and then the
	 * exception is thrown.
	 */
	protected void swapTiles(List<Tile> oldTiles, List<Tile> newTiles) {
		for (int i = 0; i < oldTiles.size(); i++) {
			boolean removed = removeTile(oldTiles.get(i));
			if (!removed) {
				addTiles(oldTiles.subList(0, i));
				throw new IllegalArgumentException("Current player does not hold such tile: "+oldTiles.get(i));
			}
		}
		addTiles(newTiles);
	}

	/**
	 * Uses only name, matching equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (this == obj)
			result = true;
		else if (obj != null && getClass() == obj.getClass()) {
      Player other = (Player) obj;
      result = (name.equals(other.name));
    }
		return result;
	}
}
