/*
 * Plays scripted moves on core.Game with a fixed deal and checks scores, turn order, move checks,
 * invalid-word faults, the end of the game and saving. newGame fixes the seed, language and
 * allowed faults, and word and at build placements from the current player's hand, so each word
 * must be spelled with letters that player holds. Two tests also write the game out, read it into
 * a new game and compare the copy with the game played.
 */
package pl.garnevio.literaxx.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of core.Game. Seed 32 in English deals player A [r1 i1 l1 h3 f3 o1 x5] and player B
 * [n1 o1 u1 a1 v3 d2 s1].
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /**
     * Player names in seat order, used both to start a game and to read a saved one back.
     */
    private static final List<String> NAMES = Arrays.asList("A", "B");

    /**
     * Seed 32 gives the deal in the class comment; faults sets how many rejected plays a player
     * gets through with the turn kept, and dictionary may be null.
     */
    private static Game newGame(int faults, Dictionary dictionary) {
        Settings settings = new Settings(32);
        settings.setLanguage(TileSet.Language.EN);
        settings.setAcceptableFaults(faults);
        Game game = new Game();
        game.setDictionary(dictionary);
        game.start(settings, NAMES, false);
        return game;
    }

    /**
     * Takes the first tile with that letter from the current player's hand, skipping empty slots;
     * a missing letter fails the test.
     */
    private static PlacedTileInfo at(Game game, char letter, int x, int y) {
        for (Tile tile : game.getCurrentPlayer().getTilesInHand()) {
            if (tile != null && tile.getLetter() == letter)
                return new PlacedTileInfo(tile, (byte) x, (byte) y);
        }
        throw new AssertionError("no " + letter + " in hand");
    }

    /** Places the letters in a row from (x, y), or in a column when vertical. */
    private static List<PlacedTileInfo> word(Game game, String letters, int x, int y, boolean vertical) {
        List<PlacedTileInfo> tiles = new ArrayList<PlacedTileInfo>();
        // Letter i goes at x + i across or at y + i down; for example, rix from (5, 7) across
        // fills (5,7), (6,7) and (7,7).
        for (int i = 0; i < letters.length(); i++)
            tiles.add(at(game, letters.charAt(i), vertical ? x : x + i, vertical ? y + i : y));
        return tiles;
    }

    @Test
    public void scoresLetterAndWordBonusesAndTheFullHandBonus() {
        Game game = newGame(0, null);
        // h3 and f3 on LETTER_3 (5,7) and (9,7), x5 on the centre: 1+9+1+15+1+9+1, plus 50
        Move first = Move.createPlayMove(word(game, "rhixlfo", 4, 7, false));
        // 37 points for the word plus 50 for laying all seven tiles gives 87, credited to A.
        game.play(first);
        assertEquals(87, first.getScore());
        assertEquals(Arrays.asList("rhixlfo"), first.getWords());
        assertEquals(87, game.getPlayers().get(0).getScore());
        // n on WORD_X2 (4,3), a1 on LETTER_1 (4,5), down to the r on (4,7): (1+1+3+1+1) * 2
        Move second = Move.createPlayMove(word(game, "noau", 4, 3, true));
        game.play(second);
        assertEquals(14, second.getScore());
        // B's four letters join A's r at (4,7), so the word read is noaur.
        assertEquals("noaur", second.getWords().get(0));
    }

    @Test
    public void rejectsInvalidPositions() {
        Game game = newGame(0, null);
        // checkMove returns -1 for a rejected placement; ri at (2,2) does not reach the centre
        // cell (7,7).
        assertEquals(-1, game.checkMove(word(game, "ri", 2, 2, false), false, null));
        // A single tile on the centre is refused as a first move.
        assertEquals(-1, game.checkMove(Arrays.asList(at(game, 'x', 7, 7)), false, null));
        // r at (6,7) and i at (8,7) leave (7,7) empty between them.
        List<PlacedTileInfo> gap = Arrays.asList(at(game, 'r', 6, 7), at(game, 'i', 8, 7));
        assertEquals(-1, game.checkMove(gap, false, null));
        game.play(Move.createPlayMove(word(game, "rhixlfo", 4, 7, false)));
        // After rhixlfo fills (4,7) to (10,7), no at (0,0) touches nothing, while no from (11,7)
        // extends the row and gets a positive score.
        assertEquals(-1, game.checkMove(word(game, "no", 0, 0, false), false, null));
        assertTrue(game.checkMove(word(game, "no", 11, 7, false), false, null) > 0);
    }

    @Test
    public void playPassAndSwapTakeTurnsInOrder() {
        Game game = newGame(0, null);
        Player a = game.getPlayers().get(0);
        Player b = game.getPlayers().get(1);
        assertEquals(a, game.getCurrentPlayer());
        game.play(Move.createPlayMove(word(game, "rix", 5, 7, false)));
        assertEquals(b, game.getCurrentPlayer());
        // A draws back up to seven after laying three.
        assertEquals(7, a.getTilesCount());
        // From 100 tiles, 14 were dealt to the two hands and A then drew 3.
        assertEquals(100 - 14 - 3, game.getTilesLeft());
        game.play(Move.createPassMove());
        assertEquals(a, game.getCurrentPlayer());
        List<Tile> old = new ArrayList<Tile>(a.getTilesInHand());
        // Swapping two tiles puts two back and draws two, so the count left is unchanged, and the
        // turn passes as with any move.
        game.play(Move.createSwapTilesMove(old.subList(0, 2)));
        assertEquals(b, game.getCurrentPlayer());
        assertNotEquals(old, a.getTilesInHand());
        assertEquals(100 - 14 - 3, game.getTilesLeft());
        // Play, pass and swap make three turns.
        assertEquals(3, game.getCurrentTurn());
    }

    @Test
    public void invalidWordsCostAFaultThenTheTurn() {
        // One fault is allowed, and the dictionary accepts no word.
        Game game = newGame(1, word -> false);
        Player a = game.getCurrentPlayer();
        Move first = Move.createPlayMove(word(game, "rix", 5, 7, false));
        game.play(first);
        // The first rejected word uses up the one fault: the turn stays with A and no tile reaches
        // the board.
        assertEquals(Move.MoveType.INVALID_PLAY, first.getType());
        assertEquals(Arrays.asList("rix"), first.getInvalidWords());
        assertEquals(0, first.getFaultsLeft());
        assertEquals(a, game.getCurrentPlayer());
        assertTrue(game.getBoard().getCell(7, 7).isEmpty());
        Move second = Move.createPlayMove(word(game, "rix", 5, 7, false));
        game.play(second);
        // With no fault left, the count drops to -1 and the turn passes.
        assertEquals(-1, second.getFaultsLeft());
        assertNotEquals(a, game.getCurrentPlayer());
    }

    @Test
    public void consecutivePassesEndTheGameWithHandTilesSubtracted() {
        Game game = newGame(0, null);
        // Two passes each, four in a row, end the game.
        for (int i = 0; i < 4; i++) {
            assertTrue(game.isInProgress());
            game.play(Move.createPassMove());
        }
        assertFalse(game.isInProgress());
        // A holds 15 points, B 10
        assertEquals(-15, game.getPlayers().get(0).getScore());
        assertEquals(-10, game.getPlayers().get(1).getScore());
        assertEquals(game.getPlayers().get(1), game.getWinner());
        assertEquals(Move.MoveType.GAME_END, game.getHistory().get(game.getHistory().size() - 1).getType());
    }

    @Test
    public void emptiedHandEndsTheGameAndTheReplayMatches() throws Exception {
        Game game = newGame(0, null);
        // Every player lays his whole hand along the next row: 7 down to 14, then 6 up.
        int row = 7;
        int[] before = new int[2];
        while (game.isInProgress()) {
            Player player = game.getCurrentPlayer();
            List<PlacedTileInfo> tiles = new ArrayList<PlacedTileInfo>();
            for (Tile tile : player.getTilesInHand()) {
                // A blank is played as an e tile worth 0; each hand fills consecutive cells from x
                // 4 along its row.
                if (tile != null)
                    tiles.add(new PlacedTileInfo(tile.isBlank() ? new Tile('e', (byte) 0) : tile,
                            (byte) (4 + tiles.size()), (byte) row));
            }
            // Scores are taken before each move, so after the loop they hold the scores from
            // before the last play.
            before[0] = game.getPlayers().get(0).getScore();
            before[1] = game.getPlayers().get(1).getScore();
            game.play(Move.createPlayMove(tiles));
            row = row >= 14 ? 6 : row > 7 ? row + 1 : row == 7 ? 8 : row - 1;
        }
        // The player who went out is the one with no tiles left.
        Player out = game.getPlayers().get(0).getTilesCount() == 0 ? game.getPlayers().get(0) : game.getPlayers().get(1);
        Player other = game.getPlayers().get(out == game.getPlayers().get(0) ? 1 : 0);
        int held = 0;
        for (Tile tile : other.getTilesInHand()) {
            if (tile != null)
                held += tile.getPointValue();
        }
        assertTrue(held > 0);
        int otherIndex = game.getPlayers().indexOf(other);
        // The last play scores only for the player who went out, so the other player's score is
        // the score before that play minus the points still held.
        assertEquals(before[otherIndex] - held, other.getScore());
        List<Move> history = game.getHistory();
        assertEquals(Move.MoveType.GAME_END, history.get(history.size() - 1).getType());
        // The GAME_END move records the held points as its score.
        assertEquals(held, history.get(history.size() - 1).getScore());

        // The copy must match the game played in its end state, history length, both scores and
        // every board cell.
        Game replay = replay(game);
        assertFalse(replay.isInProgress());
        assertEquals(game.getHistory().size(), replay.getHistory().size());
        for (int i = 0; i < 2; i++)
            assertEquals(game.getPlayers().get(i).getScore(), replay.getPlayers().get(i).getScore());
        for (int x = 0; x < Board.SIZE; x++) {
            for (int y = 0; y < Board.SIZE; y++)
                assertEquals(game.getBoard().getCell(x, y).getTile(), replay.getBoard().getCell(x, y).getTile());
        }
    }

    @Test
    public void aRejectedMoveStaysOutOfHistoryAndTheReplay() throws Exception {
        Game game = newGame(0, null);
        // A's rix makes one history entry.
        game.play(Move.createPlayMove(word(game, "rix", 5, 7, false)));
        // B's word touches nothing on the board
        List<PlacedTileInfo> apart = word(game, "no", 0, 0, false);
        // play itself throws for a placement that touches nothing, and the history keeps only rix.
        assertThrows(IllegalArgumentException.class, () -> game.play(Move.createPlayMove(apart)));
        assertEquals(1, game.getHistory().size());
        game.play(Move.createPassMove());
        Game replay = replay(game);
        // The replay holds only rix and the pass, so the thrown move never reached the saved game.
        assertEquals(2, replay.getHistory().size());
        // Both games agree on whose turn it is.
        assertEquals(game.getCurrentPlayer().getName(), replay.getCurrentPlayer().getName());
    }

    /** The game written as it is saved, and read back into a new game. */
    private static Game replay(Game game) throws Exception {
        // The new game is read with the same names in the same order and with null as its last
        // argument.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        game.write(new DataOutputStream(bytes));
        return new Game().read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), NAMES, null);
    }
}
