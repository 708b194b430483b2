import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a word list in the format core/SimpleDictionary reads (see its load and checkWord).
 * Not part of the app. Usage (the word list is read as UTF-8):
 *
 * <pre>
 * LC_ALL=C.UTF-8 java tools/DictionaryEncoder.java WORDLIST ALPHABET OUT [MAX_LENGTH]
 * </pre>
 *
 * ALPHABET is every lowercase letter of the tile set, in tile set order; the letter index is the
 * position in it. Only words of 2 to MAX_LENGTH (default 15) letters, all in ALPHABET, are kept;
 * anything else (capitals, other characters) is dropped. An empty WORDLIST (/dev/null) gives an
 * empty dictionary.
 *
 * The words are built into a minimal DAWG (incremental construction over sorted input). A node
 * referred to once and small enough is written inline in its parent; every other node is a
 * byte-aligned block found by id through the address table, so skipping a sibling stays cheap.
 */
public class DictionaryEncoder {

  /** Largest subtree, in nodes, written inline; bigger ones become blocks found by id. */
  private static final int MAX_INLINE_NODES = 2;

  private static class Node {
    boolean word;
    byte[] letters = new byte[2];
    Node[] children = new Node[2];
    int count;
    // set while encoding
    int refs;
    int size;
    boolean inline;
    int id = -1;

    Node last() {
      return count == 0 ? null : children[count - 1];
    }

    void add(byte letter, Node child) {
      if (count == letters.length) {
        letters = Arrays.copyOf(letters, count * 2);
        children = Arrays.copyOf(children, count * 2);
      }
      letters[count] = letter;
      children[count++] = child;
    }

    @Override
    public int hashCode() {
      int h = word ? 1 : 0;
      for (int i = 0; i < count; i++) {
        h = 31 * (31 * h + letters[i]) + System.identityHashCode(children[i]);
      }
      return h;
    }

    @Override
    public boolean equals(Object o) {
      Node other = (Node) o;
      if (word != other.word || count != other.count) {
        return false;
      }
      for (int i = 0; i < count; i++) {
        if (letters[i] != other.letters[i] || children[i] != other.children[i]) {
          return false;
        }
      }
      return true;
    }
  }

  private static class BitWriter {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    int current;
    int bits;

    /** Writes the n low bits of value, most significant first. */
    void write(int value, int n) {
      for (int i = n - 1; i >= 0; i--) {
        current = (current << 1) | ((value >> i) & 1);
        if (++bits == 8) {
          out.write(current);
          current = 0;
          bits = 0;
        }
      }
    }

    void pad() {
      if (bits > 0) {
        write(0, 8 - bits);
      }
    }

    int byteOffset() {
      return out.size();
    }
  }

  private final char[] alphabet;
  private final int bitsPerLetter;
  private final Map<Node, Node> register = new HashMap<Node, Node>();
  private final Node root = new Node();
  private final List<Node> blocks = new ArrayList<Node>();
  private int idLength;

  private DictionaryEncoder(char[] alphabet) {
    this.alphabet = alphabet;
    int bits = 0;
    while (1 << bits < alphabet.length) {
      bits++;
    }
    bitsPerLetter = bits;
  }

  public static void main(String[] args) throws IOException {
    if (args.length < 3 || args.length > 4) {
      System.err.println("Usage: java tools/DictionaryEncoder.java WORDLIST ALPHABET OUT [MAX_LENGTH]");
      System.exit(2);
    }
    char[] alphabet = args[1].toCharArray();
    int maxLength = args.length > 3 ? Integer.parseInt(args[3]) : 15;
    int[] index = new int[Character.MAX_VALUE + 1];
    Arrays.fill(index, -1);
    for (int i = 0; i < alphabet.length; i++) {
      if (alphabet[i] == 0 || index[alphabet[i]] != -1 || alphabet.length > 32) {
        throw new IllegalArgumentException("Alphabet must be at most 32 distinct letters: " + args[1]);
      }
      index[alphabet[i]] = i;
    }

    List<byte[]> words = new ArrayList<byte[]>();
    int skipped = 0;
    try (BufferedReader reader = Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)) {
      String line;
      next:
      while ((line = reader.readLine()) != null) {
        if (line.length() < 2 || line.length() > maxLength) {
          skipped++;
          continue;
        }
        byte[] word = new byte[line.length()];
        for (int i = 0; i < word.length; i++) {
          int letter = index[line.charAt(i)];
          if (letter < 0) {
            skipped++;
            continue next;
          }
          word[i] = (byte) letter;
        }
        words.add(word);
      }
    }
    words.sort(Arrays::compare);

    DictionaryEncoder encoder = new DictionaryEncoder(alphabet);
    byte[] previous = new byte[0];
    int distinct = 0;
    for (byte[] word : words) {
      if (!Arrays.equals(word, previous)) {
        encoder.add(word, previous);
        previous = word;
        distinct++;
      }
    }
    words = null;
    encoder.finish();
    int size = encoder.write(args[2]);
    System.out.println(args[2] + ": " + distinct + " words (" + skipped + " lines dropped), "
        + encoder.register.size() + " nodes, " + encoder.blocks.size() + " blocks, " + size + " bytes");
  }

  /** Adds a word greater than every word added so far; previous is the last one added. */
  private void add(byte[] word, byte[] previous) {
    int prefix = 0;
    Node node = root;
    while (prefix < previous.length && prefix < word.length && previous[prefix] == word[prefix]) {
      node = node.last();
      prefix++;
    }
    if (node.count > 0) {
      replaceOrRegister(node);
    }
    for (int i = prefix; i < word.length; i++) {
      Node child = new Node();
      node.add(word[i], child);
      node = child;
    }
    node.word = true;
  }

  /** Merges the last child of node, and what hangs below it, with equal nodes already seen. */
  private void replaceOrRegister(Node node) {
    Node child = node.last();
    if (child.count > 0) {
      replaceOrRegister(child);
    }
    Node same = register.get(child);
    if (same != null) {
      node.children[node.count - 1] = same;
    } else {
      register.put(child, child);
    }
  }

  private void finish() {
    if (root.count > 0) {
      replaceOrRegister(root);
    }
    countRefs(root);
    measure(root);
    // Number the blocks in the order they are written: breadth first from the root.
    collectBlocks(root);
    for (int i = 0; i < blocks.size(); i++) {
      collectBlocks(blocks.get(i));
    }
    idLength = bitsFor(blocks.size() - 1);
  }

  private void countRefs(Node node) {
    for (int i = 0; i < node.count; i++) {
      if (node.children[i].refs++ == 0) {
        countRefs(node.children[i]);
      }
    }
  }

  /** Decides, children first, which nodes are written inline. */
  private void measure(Node node) {
    node.size = 1;
    for (int i = 0; i < node.count; i++) {
      Node child = node.children[i];
      if (child.size == 0) {
        measure(child);
      }
      child.inline = child.refs == 1 && child.size <= MAX_INLINE_NODES;
      if (child.inline) {
        node.size += child.size;
      }
    }
  }

  private void collectBlocks(Node node) {
    for (int i = 0; i < node.count; i++) {
      Node child = node.children[i];
      if (child.inline) {
        collectBlocks(child);
      } else if (child.id < 0) {
        child.id = blocks.size();
        blocks.add(child);
      }
    }
  }

  private int write(String outFile) throws IOException {
    BitWriter nodes = new BitWriter();
    int[] addresses = new int[blocks.size()];
    writeNode(nodes, root);
    nodes.pad();
    for (int i = 0; i < blocks.size(); i++) {
      addresses[i] = nodes.byteOffset();
      writeNode(nodes, blocks.get(i));
      nodes.pad();
    }
    int addressLength = bitsFor(nodes.byteOffset());
    BitWriter table = new BitWriter();
    for (int address : addresses) {
      table.write(address, addressLength);
    }
    table.pad();

    try (ObjectOutputStream output = new ObjectOutputStream(
        new BufferedOutputStream(new FileOutputStream(outFile)))) {
      output.writeObject(alphabet);
      output.writeInt(idLength);
      output.writeInt(addressLength);
      output.writeObject(nodes.out.toByteArray());
      output.writeObject(table.out.toByteArray());
    }
    return (int) Files.size(Paths.get(outFile));
  }

  private void writeNode(BitWriter out, Node node) {
    out.write(node.word ? 1 : 0, 1);
    if (node.count == 0 || alphabet.length <= node.count * (bitsPerLetter + 1)) {
      int map = 0;
      for (int i = 0; i < node.count; i++) {
        map |= 1 << node.letters[i];
      }
      out.write(1, 1);
      out.write(map, alphabet.length);
    } else {
      out.write(0, 1);
      for (int i = 0; i < node.count; i++) {
        out.write(node.letters[i], bitsPerLetter);
        out.write(i == node.count - 1 ? 1 : 0, 1);
      }
    }
    for (int i = 0; i < node.count; i++) {
      Node child = node.children[i];
      if (child.inline) {
        out.write(0, 1);
        writeNode(out, child);
      } else {
        out.write(1, 1);
        out.write(child.id, idLength);
      }
    }
  }

  /** Bits needed to write values 0..max; at least 1. */
  private static int bitsFor(int max) {
    int bits = 1;
    while (max >> bits > 0) {
      bits++;
    }
    return bits;
  }
}
