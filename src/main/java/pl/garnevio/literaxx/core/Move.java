/*
 * Models one turn as a PLAY, INVALID_PLAY, SWAP_TILES, PASS or GAME_END move. Each move is built
 * only through a static factory, which can be followed by setting the elapsed time and the
 * opponent's acceptance. write and read give a compact binary form: type code, elapsed time,
 * acceptance byte, then whatever tile list the type carries. read rebuilds the move through the
 * same factories, so its lists become read-only again. The transient fields are left out of both
 * Java serialization and this binary form.
 */
package pl.garnevio.literaxx.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Move implements Serializable {

  /**
   * Set once by a factory; its byte code is the first byte of the binary form.
   */
  MoveType type;

  /**
   * Each constant carries a fixed one-byte wire code from 1 to 5, and write and read rely on these
   * codes.
   */
  public static enum MoveType {
    PLAY(1), INVALID_PLAY(2), SWAP_TILES(3), PASS(4), GAME_END(5);

    private byte code;
 
    private MoveType(int code) {
      this.code = (byte) code;
    }
    
    public byte getCode() {
      return code;
    }
    
    /**
     * Linear search over the constants. A byte with no matching code, such as 0 or 6, raises
     * IllegalArgumentException, which is how read rejects an unknown leading byte.
     */
    public static MoveType fromCode(byte code) {
      for (MoveType mt : MoveType.values()) {
        if (mt.getCode() == code) {
          return mt;
        }
      }
      throw new IllegalArgumentException("No value for code " + code);
    }
  }
  
  /**
   * Only SWAP_TILES moves fill swappedTiles, and only PLAY and INVALID_PLAY moves fill
   * placedTiles; the other list stays null.
   */
  List<Tile> swappedTiles;	
  List<PlacedTileInfo> placedTiles;
  
  // For play phase, this indicates whether opponent accepted move
  Boolean opponentAccepted;
  List<String> invalidWords;
  /**
   * These four fields are transient and write skips them too, so a move rebuilt by read has player
   * and words null and score and faultsLeft zero.
   */
  transient Player player;
  transient List<String> words;
  transient int score;
  transient int faultsLeft;
  int timeElapsed;
  
  public static Move createPlayMove(List<PlacedTileInfo> placedTiles) {
    Move m = new Move();
    m.type = MoveType.PLAY;
    // Copies the caller's list before wrapping it, so later changes to that list do not reach the
    // move, and the getter hands out a read-only list.
    m.placedTiles = Collections.unmodifiableList(new ArrayList<PlacedTileInfo>(placedTiles));
    return m;
    
  }
  
  public static Move createInvalidMove(List<PlacedTileInfo> placedTiles) {
    Move m = new Move();
    m.type = MoveType.INVALID_PLAY;
    m.placedTiles = Collections.unmodifiableList(new ArrayList<PlacedTileInfo>(placedTiles));
    return m;
  }
  
  public static Move createPassMove() {
    Move m = new Move();
    m.type = MoveType.PASS;
    return m;
  }
  
  public static Move createSwapTilesMove(List<Tile> swappedTiles) {
    Move m = new Move();
    m.type = MoveType.SWAP_TILES;
    m.swappedTiles = Collections.unmodifiableList(new ArrayList<Tile>(swappedTiles));
    return m;
  }
  
  /**
   * Only player and score are set here, and both are transient, so neither survives write and
   * read.
   */
  public static Move createGameEndMove(Player winner, int finalScore) {
    Move m = new Move();
    m.type = MoveType.GAME_END;
    m.player = winner;
    m.score = finalScore;
    return m;
  }

  private Move() {}

	public MoveType getType() {
		return type;
	}
	
	public int getTimeElapsed() {
		return timeElapsed;
	}
	
	public void setTimeElapsed(int timeElapsed) {
		this.timeElapsed = timeElapsed;
	}
	
	public List<Tile> getSwappedTiles() {
		return swappedTiles;
	}
	
	public List<PlacedTileInfo> getPlacedTiles() {
		return placedTiles;
	}

  public Player getPlayer() {
    return player;
  }

  public List<String> getWords() {
    return words;
  }
  
  public int getScore() {
    return score;
  }

  public int getFaultsLeft() {
    return faultsLeft;
  }

  /**
   * Boxed so that null can mean no acceptance was recorded.
   */
  public Boolean isOpponentAccepted() {
    return opponentAccepted;
  }
  
  public void setOpponentAccepted(Boolean val) {
    this.opponentAccepted = val;
  }

  public List<String> getInvalidWords() {
    return invalidWords;
  }
  
  /**
   * Null fields are left out; timeElapsed, score and faultsLeft always appear.
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("Move [");
    if (type != null)
      builder.append("type=").append(type).append(", ");
    builder.append("timeElapsed=").append(timeElapsed).append(", ");
    if (swappedTiles != null)
      builder.append("swappedTiles=").append(swappedTiles).append(", ");
    if (placedTiles != null)
      builder.append("placedTiles=").append(placedTiles).append(", ");
    if (opponentAccepted != null)
      builder.append("opponentAccepted=").append(opponentAccepted).append(", ");
    if (invalidWords != null)
      builder.append("invalidWords=").append(invalidWords).append(", ");
    if (player != null)
      builder.append("player=").append(player).append(", ");
    if (words != null)
      builder.append("words=").append(words).append(", ");
    builder.append("score=").append(score)
        .append(", faultsLeft=").append(faultsLeft).append("]");
    return builder.toString();
  }
  
  /**
   * Writes the type code byte, two bytes of timeElapsed and the acceptance byte. PLAY and
   * INVALID_PLAY then add an int count and five bytes per placed tile, and SWAP_TILES an int count
   * and three bytes per tile. PASS and GAME_END stop after the first four bytes, and a PLAY with
   * two tiles takes 1+2+1+4+2*5 = 18 bytes.
   */
  public void write(DataOutputStream out) throws IOException {
    out.writeByte(type.getCode());// type
    // Sent as an unsigned 16-bit value, which read restores with readChar.
    out.writeChar(timeElapsed); // timeElapsed
    // null, true and false become -1, 1 and 0.
    out.writeByte(opponentAccepted == null ? -1 : opponentAccepted ? 1 : 0);
    switch (type) { // other fields
      case PLAY:
      case INVALID_PLAY: 
        out.writeInt(placedTiles.size());
        for (PlacedTileInfo pti : placedTiles) {
          pti.write(out);
        }
        break;
      case SWAP_TILES: 
        out.writeInt(swappedTiles.size());
        for (Tile swapped : swappedTiles) {
          swapped.write(out);
        }
        break;
    }
  }

  /**
   * Consumes bytes in exactly the order write produced them; the type decides which list follows.
   */
  public static Move read(DataInputStream in) throws IOException {
    MoveType type = MoveType.fromCode(in.readByte()); // type
    int timeElapsed = in.readChar(); // timeElapsed
    byte opponentAccepted = in.readByte();
    Move move;
    switch (type) { // other fields
      case PLAY:
        int placedTilesSize = in.readInt();
        List<PlacedTileInfo> placedTiles = new ArrayList<PlacedTileInfo>();
        for (int i = 0; i < placedTilesSize; i++) {
          placedTiles.add (PlacedTileInfo.read(in));
        }
        // Going through the factory makes the list read-only, as for a move created locally.
        move = Move.createPlayMove(placedTiles);
        break;
      case INVALID_PLAY:
        placedTilesSize = in.readInt();
        placedTiles = new ArrayList<PlacedTileInfo>();
        for (int i = 0; i < placedTilesSize; i++) {
          placedTiles.add (PlacedTileInfo.read(in));
        }
        move = Move.createInvalidMove(placedTiles);
        break;
      case SWAP_TILES:
        int swappedTilesSize = in.readInt();
        List<Tile> swappedTiles = new ArrayList<Tile>();
        for (int i = 0; i < swappedTilesSize; i++) {
          swappedTiles.add(Tile.read(in));
        }
        move = Move.createSwapTilesMove(swappedTiles);
        break;
      case PASS:
        // Nothing to read
        move = Move.createPassMove();
        break;
      // GAME_END lands here, so a stored game-end move is rejected with IllegalStateException.
      default:
        throw new IllegalStateException("Invalid move type: " + type);
    }
    
    move.setTimeElapsed(timeElapsed);
    // -1 leaves the field null, 1 gives true, and any other byte gives false.
    if (opponentAccepted != -1) {
      move.setOpponentAccepted(opponentAccepted == 1 ? true : false);
    }

    return move;
  }
}
