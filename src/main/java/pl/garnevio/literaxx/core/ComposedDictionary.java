/*
 * Layers word lists over a base dictionary. A word that invalidWords accepts is rejected;
 * otherwise validWords or the base must accept it, and the base is skipped once validWords does.
 */
package pl.garnevio.literaxx.core;

public class ComposedDictionary implements Dictionary {

    private final Dictionary baseDictionary;
    private final Dictionary invalidWords;
    private final Dictionary validWords;

    public ComposedDictionary(Dictionary baseDictionary, Dictionary invalidWords, Dictionary validWords) {
        this.baseDictionary = baseDictionary;
        this.invalidWords = invalidWords;
        this.validWords = validWords;
    }

    @Override
    public boolean checkWord(String word) {
        return !invalidWords.checkWord(word)
                && (validWords.checkWord(word) || baseDictionary.checkWord(word));
    }
}
