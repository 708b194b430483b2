/*
 * Answers whether a word is in a dictionary stored as a bit-packed tree of letter nodes. load
 * reads the alphabet, two bit widths and two byte arrays from a Java object stream, and
 * setAlphabet derives a letter-position table and the bits per letter. checkWord walks one node
 * per letter through nodeData, stepping past sibling subtrees with skipNode and following node ids
 * through the address table in addressData. Both readers are fields created on first use and
 * rewound on each lookup, so their position is state shared by all calls on one instance.
 */
package pl.garnevio.literaxx.core;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;

public class SimpleDictionary implements Dictionary {
  
  /**
   * Bit widths of a node id and of one entry in the address table.
   */
  private int idLength;
  private int addressLength;
  private byte[] nodeData;
  private byte[] addressData;
  private byte[] letterIndices;
  private int alphabetLength;
  
  private int bitsPerLetter;
  private BitReader nodeReader;
  private BitReader addressReader;
  
  private static final String TAG = "core.Dictionary";
  
  private SimpleDictionary() {
  }
  
  public static SimpleDictionary load(InputStream inputStream)
      throws IOException {
    // Fields come in a fixed order; closing in finally also closes the supplied stream.
    ObjectInputStream input = new ObjectInputStream(inputStream);
    SimpleDictionary dictionary = new SimpleDictionary();
    try {
      char[] alphabet = (char[]) input.readObject();
      dictionary.setAlphabet(alphabet);
      dictionary.idLength = input.readInt();
      dictionary.addressLength = input.readInt();
      dictionary.nodeData = (byte[]) input.readObject();
      dictionary.addressData = (byte[]) input.readObject();
    } catch (ClassNotFoundException e) {
      throw new IOException("Dictionary file corrupted (ClassNotFoundException: "
          + e.getMessage() + ")");
    }
    finally {
      input.close();
    }

    return dictionary;
  }
  
  /**
   * letterIndices maps a char code to its alphabet position, or -1 for a char not in the alphabet.
   * bitsPerLetter is the smallest b with 2^b >= alphabet size, so 32 letters need 5 bits and 33
   * need 6.
   */
  private void setAlphabet(char[] alphabet) {
    alphabetLength = alphabet.length;
    int maxLetter = 0;
    for (char c : alphabet) {
      maxLetter = Math.max(maxLetter, c);
    }
    Log.d(TAG, "Letter index will take " + maxLetter);
    letterIndices = new byte[maxLetter + 1];
    Arrays.fill(letterIndices, (byte) -1);
    for (int i = 0; i < alphabet.length; i++) {
      char letter = alphabet[i];
      letterIndices[letter] = (byte) i;
    }
    bitsPerLetter = 0;
    while (1 << bitsPerLetter < alphabetLength) {
      bitsPerLetter++;
    }
  }
  
  /**
   * Entries are addressLength bits each, packed back to back, so id n starts at bit
   * n*addressLength; with width 20, id 3 skips 60 bits. The result is a byte offset into nodeData.
   */
  private int getAddress(int nodeId) {
    if (addressReader == null) {
      addressReader = new BitReader(addressData, 0);
    }
    addressReader.jump(0);
    addressReader.skipBits(addressLength * nodeId);
    return addressReader.readBits(addressLength);
  }

  /**
   * A node is a word-end bit and a children map, followed by its children in alphabet order. Each
   * child sits behind a flag bit: 1 for an id reference, 0 for the child stored inline right
   * there. After the last letter the reader stands at the final node, whose first bit says whether
   * the word ends there; an empty word just reads the root's bit.
   */
  @Override
  public boolean checkWord(String word) {
    long startTime = System.currentTimeMillis();
    if (nodeReader == null) {
      nodeReader = new BitReader(nodeData, 0);
    }
    else {
      nodeReader.jump(0);
    }
    
    for (int i = 0; i < word.length(); i++) {
      char letter = word.charAt(i);
      int index = letterIndices[letter];
      
      // Word-end bit of an inner node, not needed before the last letter.
      nodeReader.readBits(1); //T
      
      int childrenMap = readChildrenMap();
      
      if ((childrenMap & (1 << index)) == 0) {
        Log.d(TAG, "Checked '" + word + "' in "
            + (System.currentTimeMillis() - startTime) + " ms (invalid)");
        return false;
      } else {
        for (int j = 0; j < index; j++) {
          if ((childrenMap & (1 << j)) != 0) {
            boolean useId = (nodeReader.readBits(1) == 1);
            if (useId) {
              nodeReader.readBits(idLength); // old ID
            }
            else {
              // skip entire node
              skipNode();
            }
          }
        }
      }
      
      // Flag 1 means the child is referenced by id, so jump to its byte-aligned address. Flag 0
      // means it is inline and the reader already stands on it.
      boolean isExpanded = (nodeReader.readBits(1) == 1);
      if (isExpanded) {
        int nextId = nodeReader.readBits(idLength);
        int nextAddress = getAddress(nextId);
        nodeReader.jump(nextAddress);
      }
    }
    
    boolean isWord = (nodeReader.readBits(1) == 1);
    Log.d(TAG, "Checked '" + word + "' in "
        + (System.currentTimeMillis() - startTime) + " ms (" + (isWord ? "" : "in") + "valid)");
    return isWord;
  }

  /**
   * Flag 1 gives a plain bitmap of alphabetLength bits, and the first bit read lands highest. Flag
   * 0 gives a list of bitsPerLetter-bit positions, each followed by a stop bit: 0 means another
   * follows and 1 ends the list.
   */
  private int readChildrenMap() {
    int childrenMap;
    boolean useMap = (nodeReader.readBits(1) == 1);
    if (useMap) {
      childrenMap = nodeReader.readBits(alphabetLength);
    }
    else {
      // read encoded children map
      childrenMap = 0;
      do {
        int letterIndex = nodeReader.readBits(bitsPerLetter);
        childrenMap |= (1 << letterIndex);
      } while (nodeReader.readBits(1) == 0);
    }
    return childrenMap;
  }
  
  /**
   * Consumes one inline node with all its inline descendants, recursively; an id reference costs
   * only its id bits.
   */
  private void skipNode() {
    nodeReader.readBits(1); //T
    
    int childrenMap = readChildrenMap();
    
    for (int j = 0; j < alphabetLength; j++) {
      if ((childrenMap & (1 << j)) != 0) {
        boolean useId = (nodeReader.readBits(1) == 1);
        if (useId) {
          nodeReader.readBits(idLength); // old ID
        }
        else {
          // skip entire node
          skipNode();
        }
      }
    }
  }
  
  /**
   * Reads most significant bit first; offset is the current byte and bitsLeft counts its unread
   * low bits.
   */
  public class BitReader {
    
    private final byte[] bitArray;
    private int offset;
    private int bitsLeft = 8;
    
    public BitReader (byte[] bitArray, int offset) {
      this.bitArray = bitArray;
      this.offset = offset;
    }
    
    /**
     * Takes whole remainders of bytes first, then the top n unread bits. At a fresh byte, reading
     * 3 bits returns (byte >> 5) & 7 and leaves bitsLeft 5; reading 10 takes all 8 bits and then 2
     * of the next byte.
     */
    public int readBits(int n) {
      int result = 0;
      while (n >= bitsLeft) {
        n -= bitsLeft;
        result <<= bitsLeft;
        result |= bitArray[offset] & ((1 << bitsLeft) - 1);
        offset++;
        bitsLeft = 8;
      }
      if (n > 0) {
        bitsLeft -= n;
        result <<= n;
        result |= (bitArray[offset] >> bitsLeft) & ((1 << n) - 1);
      }
      
      return result;
    }
    
    /**
     * Adding whole bytes to offset keeps the position inside the byte, then the n % 8 remaining
     * bits are read and dropped; 60 bits moves 7 bytes and 4 bits.
     */
    public void skipBits(int n) {
      offset += n / 8;
      readBits(n % 8); 
    }

    /**
     * Always lands on a byte boundary, which is why addresses are byte offsets.
     */
    public void jump(int newOffset) {
      offset = newOffset;
      bitsLeft = 8;
    }
  }
}
