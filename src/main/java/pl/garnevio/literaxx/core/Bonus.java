/*
 * Board bonuses. A letterType of 0 marks a word bonus, whose multiplier scales the whole word.
 * Otherwise Game applies the multiplier only to a tile whose point value equals letterType, so
 * CENTER scores like LETTER_5.
 */
package pl.garnevio.literaxx.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum Bonus {
	WORD_X2(0,2),
	WORD_X3(0,3),
	LETTER_1(1,3),
	LETTER_2(2,3),
	LETTER_3(3,3),
	LETTER_5(5,3),
	CENTER(5,3)
	;

	public static final List<Bonus> values = Collections.unmodifiableList(
			Arrays.asList(Bonus.values()));

	public final byte letterType;
	public final byte multiplier;

	private Bonus(int letterType, int multiplier) {
		this.letterType = (byte)letterType;
		this.multiplier = (byte)multiplier;
	}

	public boolean isWordBonus() {
		return letterType == 0;
	}
}
