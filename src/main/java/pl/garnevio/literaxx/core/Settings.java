/*
 * Holds the game options and a random seed. The seed constructor sets the defaults, and the
 * no-argument constructor draws a fresh seed. write and read use a fixed-size binary form led by a
 * length byte, then the seed and the options in a set order that read follows exactly.
 */
package pl.garnevio.literaxx.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Random;

import pl.garnevio.literaxx.communication.exceptions.IncompatibleVersionException;

public class Settings implements Serializable {
  /**
   * Bytes after the length byte: 8 for the seed, 4 each for moveTime, gameTime, acceptableFaults
   * and verificationTime, 1 for the language and 1 for each of three flags, so 8+16+1+3 = 28. A
   * field added to write needs this updated too.
   */
  private static final int BYTES_LENGTH = 28;
  
	private int moveTime;
  private int gameTime;
  private TileSet.Language language;
  private boolean pauseEnabled;
  private boolean autoPlayOnTimeUp;  
  private int acceptableFaults;
  private int verificationTime;
	private boolean checkingPunishable;
  private long randomSeed;
	
	/**
	 * Defaults: zero times and faults, NEWEST_PL, pausing off, auto play on time-up on and
	 * punishable checking on.
	 */
	public Settings(long randomSeed) {
	  moveTime = 0;
	  gameTime = 0;
	  language = TileSet.Language.NEWEST_PL;
	  pauseEnabled = false;
	  autoPlayOnTimeUp = true;
	  acceptableFaults = 0;
	  verificationTime = 0;
	  checkingPunishable = true;
	  this.randomSeed = randomSeed;
	}
	
	public Settings() {
	  this(new Random().nextLong());
	}

  public long getRandomSeed() {
		return randomSeed;
	}

  /**
   * Replaces the seed with a new random one; write sends whatever seed is current.
   */
  public void resetRandomSeed() {
		randomSeed = new Random().nextLong();
	}

	public int getMoveTime() {
		return moveTime;
	}

	public void setMoveTime(int moveTime) {
		this.moveTime = moveTime;
	}

	public int getGameTime() {
		return gameTime;
	}

	public void setGameTime(int gameTime) {
		this.gameTime = gameTime;
	}

	public TileSet.Language getLanguage() {
		return language;
	}

	public void setLanguage(TileSet.Language language) {
		this.language = language;
	}

	public boolean isPauseEnabled() {
		return pauseEnabled;
	}

	public void setPauseEnabled(boolean pauseEnabled) {
		this.pauseEnabled = pauseEnabled;
	}
	
	public boolean isAutoPlayOnTimeUp() {
    return autoPlayOnTimeUp;
  }

  public void setAutoPlayOnTimeUp(boolean autoPlayOnTimeUp) {
    this.autoPlayOnTimeUp = autoPlayOnTimeUp;
  }

	public int getAcceptableFaults() {
		return acceptableFaults;
	}

	public void setAcceptableFaults(int acceptableFaults) {
		this.acceptableFaults = acceptableFaults;
	}

	public int getVerificationTime() {
		return verificationTime;
	}

	public void setVerificationTime(int verificationTime) {
		this.verificationTime = verificationTime;
	}

	public boolean isCheckingPunishable() {
		return checkingPunishable;
	}

	public void setCheckingPunishable(boolean checkingPunishable) {
		this.checkingPunishable = checkingPunishable;
	}
	
	/**
	 * The order matters: read takes the fields back in this exact sequence.
	 */
	public void write(DataOutputStream out) throws IOException {
	  out.writeByte(BYTES_LENGTH);
	  out.writeLong(randomSeed);
    out.writeInt(moveTime);
    out.writeInt(gameTime);
    // Stored as the enum ordinal in one byte; read maps it back through
    // TileSet.Language.allLanguages, so that array must keep the enum's order.
    out.writeByte(language.ordinal());
    out.writeBoolean(pauseEnabled);
    out.writeBoolean(autoPlayOnTimeUp);
    out.writeInt(acceptableFaults);
    out.writeInt(verificationTime);
    out.writeBoolean(checkingPunishable);
	}
	
	public static Settings read(DataInputStream in) throws IOException {
	  byte bytesLength = in.readByte();
	  // Any other length byte means a layout this class cannot read, so it stops before reading
	  // any field.
	  if (bytesLength != BYTES_LENGTH) {
	    throw new IllegalStateException("Stored settnigs length is invalid: " + bytesLength);
	  }
	  long randomSeed = in.readLong();
	  Settings result = new Settings(randomSeed);
	  result.setMoveTime(in.readInt());
    result.setGameTime(in.readInt());
    int languageIndex = in.readByte();
    // An index past the known languages is reported as IncompatibleVersionException instead of an
    // array error.
    if (languageIndex >= TileSet.Language.allLanguages.length) {
      throw new IncompatibleVersionException(true);
    }
    else {
      result.setLanguage(TileSet.Language.allLanguages[languageIndex]);
    }
    result.setPauseEnabled(in.readBoolean());
    result.setAutoPlayOnTimeUp(in.readBoolean());
    result.setAcceptableFaults(in.readInt());
    result.setVerificationTime(in.readInt());
    result.setCheckingPunishable(in.readBoolean());
    return result;
	}
}
