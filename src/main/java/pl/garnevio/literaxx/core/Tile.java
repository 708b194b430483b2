/*
 * Immutable letter tile with a point value. A point value of 0 marks a blank, whose letter is
 * ignored by equals and hashCode. write and read use three bytes: the letter as a char, then the
 * point value.
 */
package pl.garnevio.literaxx.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public final class Tile implements Serializable {
	/**
	 * toString prints this char as a space, so a blank with it shows as [ 0].
	 */
	public static final char BLANK_CHAR = '\0';
	
	private final char letter;
	private final byte pointValue;
	
	public Tile(char letter, byte pointValue) {
		this.letter = letter;
		this.pointValue = pointValue;		
	}
	
	public char getLetter() {
		return letter;
	}
	
	public byte getPointValue() {
		return pointValue;
	}
	
	/**
	 * Depends only on the point value, not on the letter.
	 */
	public boolean isBlank() {
		return pointValue==0;
	}
	
	@Override
	public String toString() {
	  return new StringBuilder("[")
	      .append(letter == BLANK_CHAR ? " " : letter)
	      .append(pointValue)
	      .append("]").toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Blanks hash with letter 0, so blanks with different letters share a hash, as equals
		// requires.
		result = prime * result + (isBlank() ? 0 : letter);
		result = prime * result + (int) pointValue;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = true;
		if (this == obj)
			result = true;
		else if (obj == null)
			result = false;
		else if (getClass() != obj.getClass())
			result = false;
		else {
			Tile other = (Tile) obj;
			// Two blanks match whatever their letters, so ('a', 0) equals ('\0', 0). Otherwise
			// letter and points must both match.
			if (letter != other.letter && !(isBlank() && other.isBlank()))
				result = false;
			else if (pointValue != other.pointValue)
				result = false;
		}
		return result;
	}
	
  public void write(DataOutputStream out) throws IOException {
    out.writeChar(letter);
    out.writeByte(pointValue);
  }

  public static Tile read(DataInputStream in) throws IOException {
    char letter = in.readChar();
    byte pointValue = in.readByte();
    return new Tile(letter, pointValue);
  }
}
