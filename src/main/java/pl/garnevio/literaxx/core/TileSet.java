/*
 * Defines per-language tile distributions and builds a fresh tile bag from one. Each set keeps
 * three arrays parallel by index: letters[i] is worth points[i] and has counts[i] copies. Every
 * Polish language variant shares the single PL set, and English has its own.
 */
package pl.garnevio.literaxx.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TileSet {

	public static enum Language {
		PL, EN, PL_02, PL_03, PL_04;

		public static final Language NEWEST_PL = PL_04;
		public static final Language NEWEST_EN = EN;

		/**
		 * Cached result of values(), which returns a new array on each call.
		 */
		public static final Language[] allLanguages = values();
		public static final Language[] newestLanguages = { NEWEST_PL,
				NEWEST_EN };
	}

	/**
	 * Every Polish variant; getTileSet maps any of them to the same PL tile set.
	 */
	public static final List<Language> LANGS_PL = Arrays.asList(Language.PL,
			Language.PL_02, Language.PL_03, Language.PL_04);

	private static final char[] PL_LETTERS = { 0, 'a', 'ą', 'b', 'c', 'ć', 'd',
			'e', 'ę', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'ł', 'm', 'n', 'ń',
			'o', 'ó', 'p', 'r', 's', 'ś', 't', 'u', 'w', 'y', 'z', 'ź', 'ż' };

	private static final byte[] PL_POINTS = { 0, 1, 5, 3, 2, 5, 2, 1, 5, 5, 3,
			3, 1, 3, 2, 2, 3, 2, 1, 5, 1, 5, 2, 1, 1, 5, 2, 3, 1, 2, 1, 5, 5 };

	private static final byte[] PL_COUNTS = { 2, 9, 1, 2, 3, 1, 3, 7, 1, 1, 2,
			2, 8, 2, 3, 3, 2, 3, 5, 1, 6, 1, 3, 4, 4, 1, 3, 2, 4, 4, 5, 1, 1 };

	private static final char[] EN_LETTERS = { 0, 'a', 'b', 'c', 'd', 'e', 'f',
			'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's',
			't', 'u', 'v', 'w', 'x', 'y', 'z' };

	private static final byte[] EN_POINTS = { 0, 1, 3, 3, 2, 1, 3, 2, 3, 1, 5,
			5, 1, 3, 1, 1, 3, 5, 1, 1, 1, 1, 3, 3, 5, 3, 5 };

	private static final byte[] EN_COUNTS = { 2, 9, 2, 2, 4, 12, 2, 3, 2, 9, 1,
			1, 4, 2, 6, 8, 2, 1, 6, 4, 6, 4, 2, 2, 1, 2, 1 };

	public static final TileSet PL = new TileSet(Language.PL, PL_LETTERS,
			PL_POINTS, PL_COUNTS);
	public static final TileSet EN = new TileSet(Language.EN, EN_LETTERS,
			EN_POINTS, EN_COUNTS);

	/**
	 * A null or unlisted language throws, since neither the list check nor the EN comparison
	 * matches it.
	 */
	public static TileSet getTileSet(Language language) {
		TileSet set;
		if (LANGS_PL.contains(language)) {
			set = PL;
		} else if (language == Language.EN) {
			set = EN;
		} else {
			throw new IllegalArgumentException("Unknown language: " + language);
		}
		return set;
	}

	private final Language language;
	private final char[] letters;
	private final byte[] points;
	private final byte[] counts;

	private TileSet(Language language, char[] letters, byte[] points,
			byte[] counts) {
		this.language = language;
		this.letters = letters;
		this.points = points;
		this.counts = counts;
	}

	/**
	 * Linear search for the index shared by all three arrays; in EN, 'c' gives 3.
	 */
	public int getOrder(char letter) {
		for (int i = 0; i < letters.length; i++) {
			if (letters[i] == letter) {
				return i;
			}
		}
		throw new IllegalArgumentException("No such letter: " + letter);
	}

	public int getLetterCount() {
		return letters.length;
	}

	public char getLetter(int pos) {
		return letters[pos];
	}

	public Language getLanguage() {
		return language;
	}

	/**
	 * Adds counts[i] tiles of letters[i] worth points[i] each, so the bag holds the sum of counts.
	 * A new list on each call keeps bags independent of one another.
	 */
	public TileBag createTileBag(long randomSeed) {
		List<Tile> tiles = new ArrayList<Tile>();
		for (int i = 0; i < letters.length; i++) {
			for (int j = 0; j < counts[i]; j++) {
				tiles.add(new Tile(letters[i], points[i]));
			}
		}
		return new TileBag(tiles, randomSeed);
	}
}
