package pl.garnevio.literaxx.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.garnevio.literaxx.core.Dictionary;
import pl.garnevio.literaxx.core.TileSet;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {

    @Test
    public void acceptsWordsAndRejectsTheRest() {
        Context context = RuntimeEnvironment.getApplication();
        // PL_04 is dict_pl_04 alone; PL layers the three (empty) diff pairs on top of it.
        for (TileSet.Language language : new TileSet.Language[] { TileSet.Language.PL_04, TileSet.Language.PL }) {
            Dictionary pl = Util.loadDictionary(language, context);
            assertTrue(language.name(), pl.checkWord("żółw"));
            assertTrue(language.name(), pl.checkWord("kot")); // also a prefix of "kotek"
            assertFalse(language.name(), pl.checkWord("chrząsz")); // only a prefix of "chrząszcz"
            assertFalse(language.name(), pl.checkWord("żółwąą"));
        }
        Dictionary en = Util.loadDictionary(TileSet.Language.EN, context);
        assertTrue(en.checkWord("house"));
        assertTrue(en.checkWord("ho")); // also a prefix of "house"
        assertFalse(en.checkWord("hous")); // only a prefix of "house"
        assertFalse(en.checkWord("qzxv"));
    }
}
