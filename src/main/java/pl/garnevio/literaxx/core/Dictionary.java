/*
 * Contract for answering whether a single word is accepted.
 */
package pl.garnevio.literaxx.core;

public interface Dictionary {

	boolean checkWord(String word);

}
