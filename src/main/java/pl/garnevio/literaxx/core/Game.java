/*
 * Runs a word game over a shared Board. start deals each player tiles from a TileBag and picks who
 * moves first, and play sends each Move to a placement, swap or pass that validates and scores it,
 * advances the turn and records it in history. currentPlayer doubles as the running flag and is
 * negative when no game runs. A game ends when a placement empties the mover's hand, or after
 * twice as many consecutive passes as players; leftover tiles are then scored as GAME_END moves.
 * write saves the settings and history, and read rebuilds a game by replaying that history through
 * play.
 */
package pl.garnevio.literaxx.core;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import pl.garnevio.literaxx.core.exceptions.InvalidGameStateException;

public class Game {
	private static final String TAG = Game.class.getSimpleName();

	/**
	 * Supplies a Dictionary for a language. read calls it before starting a restored game that is
	 * not already running.
	 */
	public static interface DictionaryLoader {
		Dictionary loadDictionary(TileSet.Language lang);
	}
	
	public static final int MAX_PLAYERS_COUNT = 8;
	
	/**
	 * Added to a move's score when it places exactly Player.TILES_COUNT tiles.
	 */
	private static final int FULL_HAND_BONUS = 50;
	/**
	 * Stored in currentPlayer, and in currentTurn when a game ends.
	 */
	private static final int GAME_NOT_IN_PROGRESS = -1;

	private final Board board = new Board();

	private Settings settings;
	private TileBag tileBag;
	/**
	 * Saved by write and read back, so a restored game chooses its first player the same way.
	 */
	private boolean startingPlayerDrawn;
	private final List<Player> players = new ArrayList<Player>();
	private Dictionary dictionary;

	private final List<Move> history = new ArrayList<Move>();
	/**
	 * Read-only view of history returned by getHistory; it reflects later additions.
	 */
	private final List<Move> historyOut = Collections.unmodifiableList(history);

	private volatile int currentPlayer = GAME_NOT_IN_PROGRESS;
	private volatile int currentTurn = 0;
	/**
	 * Counts passes in a row. Placements and swaps reset it, and reaching twice the player count
	 * ends the game.
	 */
	private int consecutivePassesCount = 0;

	public void setDictionary(Dictionary dictionary) {
		// The dictionary can only be changed while no game runs.
		if (isInProgress())
			throw new InvalidGameStateException("Game already started");
		this.dictionary = dictionary;
	}

	public Settings getSettings() {
		return settings;
	}

	public List<Move> getHistory() {
		return historyOut;
	}

	public Board getBoard() {
		return board;
	}

	/**
	 * @return an unmodifiable list of game players. The order of this list is the order of moves.
	 */
	public List<Player> getPlayers() {
		return Collections.unmodifiableList(players);
	}

	public Player getCurrentPlayer() {
		return currentPlayer < 0 ? null : players.get(currentPlayer);
	}

	public Player getPreviousPlayer() {
		// Wraps backwards: with three players and currentPlayer 0 this gives (0-1+3)%3 = 2.
		return currentPlayer < 0 ? null : players.get(
				(currentPlayer - 1 + players.size()) % players.size());
	}

	public Player getWinner() {
		if (isInProgress())
			return null;
		// Scans in order and keeps the first strictly higher score; an equal best score clears the
		// result. So scores 10, 10 give null, but 10, 10, 12 give the third player.
		Player result = null;
		int bestScore = Integer.MIN_VALUE;
		for (Player pl : players) {
			if (pl.score > bestScore) {
				result = pl;
				bestScore = pl.score;
			} else if (pl.score == bestScore) {
				result = null;
			}
		}
		return result;
	}

	public boolean isInProgress() {
		return currentPlayer >= 0;
	}

	public int getCurrentTurn() {
		return currentTurn;
	}

	public boolean isVerificationRequired() {
		// Verification happens only in two-player games with a nonzero verification time. In timed
		// games it also requires the previous player, here the current player's opponent, to have
		// game time left.
		return isInProgress() && players.size() == 2
				&& settings.getVerificationTime() != 0
				&& (settings.getGameTime() == 0 || getPreviousPlayer()
						.getGameTimeLeft() != 0);
	}

	/**
	 * 
	 * @param placedTiles
	 *            list of tiles to place
	 * @param strict
	 *            if true, throw on an occupied position instead of treating it as invalid.
	 * @param outWords
	 *            can be null
	 * @return negative int if invalid position, otherwise the score of the move
	 */
	public int checkMove(List<PlacedTileInfo> placedTiles, boolean strict, List<String> outWords) {
		int result;
		// Position rules are checked first. The move is then read horizontally and, if that fails,
		// vertically, with outWords cleared so the first reading's words are dropped.
		if (placedTiles.isEmpty() || !isValidPosition(placedTiles, strict)) {
			result = -1;
		} else {
			result = checkMove(placedTiles, true, outWords, false);
			if (result < 0) {
				if (outWords != null) {
					outWords.clear();
				}
				result = checkMove(placedTiles, false, outWords, false);
			}
		}
		return result;
	}

	public String getMainWord(List<PlacedTileInfo> placedTiles) {
		List<String> outWords = new ArrayList<String>();
		boolean horizontal = true;
		// Skips the position checks and allows unfilled blanks. checkMove inserts the main word at
		// index 0, so after a successful reading it is the first entry.
		int result = checkMove(placedTiles, horizontal, outWords, true);
		if (result < 0) {
			horizontal = false;
			outWords.clear();
			result = checkMove(placedTiles, horizontal, outWords, true);
		}
		return outWords.isEmpty() ? null : outWords.get(0);
	}

	public void play(Move m) {
		if (!isInProgress())
			throw new InvalidGameStateException("Game is not in progress");

		// The move joins history only once it is accepted, ahead of any GAME_END moves it adds.
		int index = history.size();
		// Set before dispatch, so the stored move names the player whose turn it was.
		m.player = getCurrentPlayer();
		switch (m.getType()) {
		case PLAY:
		case INVALID_PLAY:
			makeMove(m);
			break;
		case SWAP_TILES:
			swapTiles(m.swappedTiles, m.timeElapsed);
			break;
		case PASS:
			pass(m.timeElapsed);
			break;
		// Other types, such as GAME_END, are recorded without changing game state.
		default:
			break;
		}
		history.add(index, m);
	}

	private void makeMove(Move m) {
		m.words = new ArrayList<String>();
		// Strict mode makes an occupied target throw instead of just failing.
		m.score = checkMove(m.placedTiles, true, m.words);
		if (m.score < 0)
			throw new IllegalArgumentException("Invalid move");

		Player pl = getCurrentPlayer();
		List<Tile> tilesInHand = pl.getTilesInHand();
		// Each placed tile must be in the hand; List.contains compares by equals.
		for (PlacedTileInfo ptInfo : m.placedTiles) {
			if (tilesInHand.contains(ptInfo.getTile()))
				continue;
			throw new IllegalArgumentException("The current player has no such tile ("
					+ ptInfo.getTile() + ")");
		}

		Log.v(TAG,
				pl.getName() + ": " + m.words + " (+" + m.score + "=" + pl.score + ")"
						+ (m.opponentAccepted == null ? "" : " (accepted: " + m.opponentAccepted + ")"));

		// An opponent decision must be present exactly when verification is required.
		boolean verificationRequired = isVerificationRequired();
		if (verificationRequired && m.opponentAccepted == null)
			throw new IllegalArgumentException(
					"Verificaiton required, but opponent's decision not given.");
		if (!verificationRequired && m.opponentAccepted != null)
			throw new IllegalArgumentException(
					"Opponent's decision provided although verification is not possible.");

		// Words go to the dictionary unless the opponent accepted them. An invalid play leaves the
		// tiles off the board and only punishes, so the player keeps the turn unless the
		// punishment forces a pass.
		if (!verificationRequired || !m.opponentAccepted) {
			List<String> invWords = getInvalidWords(m.words);
			if (invWords != null) {
				m.type = Move.MoveType.INVALID_PLAY;
				m.invalidWords = invWords;
			}
			// A move that arrives already typed INVALID_PLAY, as one read back by read can be, is
			// punished even if the dictionary finds nothing wrong.
			if (m.type == Move.MoveType.INVALID_PLAY) {
				m.faultsLeft = punishCurrentPlayer(m.timeElapsed);
				return;
			}
		}

		for (PlacedTileInfo ptInfo : m.placedTiles) {
			pl.removeTile(ptInfo.getTile());
			Cell cell = board.getCell(ptInfo.getX(), ptInfo.getY());
			cell.setTile(ptInfo.getTile());
		}
		pl.score += m.score;
		// Refills the hand with as many tiles as were placed.
		pl.addTiles(tileBag.drawTiles(m.placedTiles.size()));
		// Charges the time to the mover and passes the turn on before any punishment below.
		nextTurn(m.timeElapsed);
		consecutivePassesCount = 0;
		// Because the turn has already passed, this punishes the opponent who rejected a move in
		// which the dictionary found no invalid word, and charges no time.
		if (verificationRequired && !m.opponentAccepted && settings.isCheckingPunishable()) {
			m.faultsLeft = punishCurrentPlayer(0);
		}

		// The mover has no tiles even after drawing, which ends the game and scores the remaining
		// hands.
		if (pl.getTilesCount() == 0) {
			Log.v(TAG, pl.getName() + " ends the game");
			countScoreForTilesInHands();
			currentTurn = GAME_NOT_IN_PROGRESS;
			currentPlayer = GAME_NOT_IN_PROGRESS;
		}
	}

	/**
	 * Returns -1 without acting when the acceptable faults setting is -1. Otherwise, a player with
	 * no faults left is made to pass and -1 is returned; any other player spends a fault and the
	 * count read afterwards is returned.
	 */
	private int punishCurrentPlayer(int timeElapsed) {
		int result = -1;
		if (settings.getAcceptableFaults() != -1) {
			Player p = getCurrentPlayer();
			if (p.getFaultsLeft() <= 0) {
				Log.v(TAG, "Punishing player " + p.getName() + ": pass");
				pass(timeElapsed);
			} else {
				p.spendFault();
				Log.v(TAG, "Punishing player " + p.getName() + ": acceptable faults decreased to "
						+ p.getFaultsLeft());
				result = p.getFaultsLeft();
			}
		}
		return result;
	}

	private void countScoreForTilesInHands() {
		// Starts one past the last player with an empty hand, so that player is processed last and
		// receives the running total. For example, with three players and player 1 empty, the
		// order is 2, 0, 1. With no empty hand, the order starts at currentPlayer.
		int startIndex = currentPlayer;
		for (int i = 0; i < players.size(); i++) {
			if (players.get(i).getTilesCount() == 0) {
				startIndex = i + 1;
			}
		}
		int total = 0;
		for (int i = 0; i < players.size(); i++) {
			Player pl = players.get((startIndex + i) % players.size());
			int scoreChange = 0;
			for (Tile tile : pl.getTilesInHand()) {
				if (tile != null) {
					scoreChange += tile.getPointValue();
				}
			}
			total += scoreChange;
			// A player still holding tiles loses their value, while an empty-handed one gains the
			// total so far. For example, hands worth 4 and 6 give the finisher +10.
			pl.score += (pl.getTilesCount() > 0 ? -scoreChange : total);
			// Each adjustment is also recorded as a GAME_END move, after the move that ended the
			// game.
			history.add(Move.createGameEndMove(pl, pl.getTilesCount() > 0 ? -scoreChange : total));
			Log.v(TAG, "Player " + pl.getName() + " score for tiles in hands: "
					+ (pl.getTilesCount() > 0 ? -scoreChange : total));
		}
	}

	private void pass(int timeElapsed) {
		Log.v(TAG, getCurrentPlayer().getName() + " passes");

		nextTurn(timeElapsed);
		consecutivePassesCount++;

		// For example, with two players the fourth pass in a row ends the game.
		if (consecutivePassesCount >= 2 * players.size()) {
			Log.v(TAG, "Each player passed in the last two turns. Game ends.");
			countScoreForTilesInHands();
			currentTurn = GAME_NOT_IN_PROGRESS;
			currentPlayer = GAME_NOT_IN_PROGRESS;
		}
	}

	private void swapTiles(List<Tile> tiles, int timeSpent) {
		if (tiles.isEmpty())
			throw new IllegalArgumentException("Empty list of tiles to swap");
		if (!canSwapTiles())
			throw new InvalidGameStateException("Not enough tiles left in the bag");

		Player pl = getCurrentPlayer();
		// New tiles are drawn before the old ones go back, so the swapped-out tiles cannot be
		// drawn again in this swap.
		List<Tile> newTiles = tileBag.drawTiles(tiles.size());
		try {
			pl.swapTiles(tiles, newTiles);
		} catch (Exception e) {
			tileBag.returnTiles(newTiles);
			throw new IllegalArgumentException(e.getMessage());
		}
		Log.v(TAG, getCurrentPlayer().getName() + " swapped " + tiles.size() + " tiles.");
		tileBag.returnTiles(tiles);
		nextTurn(timeSpent);
		consecutivePassesCount = 0;
	}

	public boolean canSwapTiles() {
		// Swapping needs at least seven tiles in the bag.
		return tileBag.tilesLeft() >= 7;
	}

	public int getTilesLeft() {
		return tileBag.tilesLeft();
	}

	/**
	 * Returns null rather than an empty list when every word passes or no dictionary is set. A
	 * repeated invalid word is listed each time it appears.
	 */
	public List<String> getInvalidWords(List<String> words) {
		List<String> res = null;
		if (dictionary != null) {
			for (String word : words) {
				boolean valid = dictionary.checkWord(word);
				if (!valid) {
					if (res == null) {
						res = new ArrayList<String>();
					}
					res.add(word);
				}
			}
		}
		return res;
	}

	public void start(Settings s, List<String> playerNames) throws InvalidGameStateException {
		start(s, playerNames, true);
	}

	/**
	 * Keeps the dictionary but replaces the settings, bag, players, history and board tiles. Each
	 * player, in name order, draws Player.TILES_COUNT tiles.
	 */
	public void start(Settings s, List<String> playerNames, boolean drawStartingPlayer) throws InvalidGameStateException {
		if (isInProgress())
			throw new InvalidGameStateException("Game already started");
		settings = s;
		TileSet tileSet = TileSet.getTileSet(settings.getLanguage());
		tileBag = tileSet.createTileBag(settings.getRandomSeed());

		players.clear();
		for (String name : playerNames) {
			Player pl = new Player(name, settings.getGameTime(), settings.getAcceptableFaults());
			players.add(pl);
			pl.addTiles(tileBag.drawTiles(Player.TILES_COUNT));
		}
		currentPlayer = 0;
		startingPlayerDrawn = drawStartingPlayer;
		if (drawStartingPlayer) {
			// In Java the % result takes the dividend's sign, so a negative result is negated. For
			// example, seed -7 with three players gives -1, then 1.
			currentPlayer = (int) (settings.getRandomSeed() % players.size());
			if (currentPlayer < 0) {
				currentPlayer = -currentPlayer;
			}
		}
		currentTurn = 0;
		consecutivePassesCount = 0;
		board.clearAll();
		history.clear();
	}

	/**
	 * The player whose turn ends is charged the time, then the index wraps to the next player.
	 */
	private void nextTurn(int timeSpent) {
		getCurrentPlayer().spendTime(timeSpent);
		currentPlayer = (currentPlayer + 1) % players.size();
		currentTurn++;
	}

	/**
	 * On an empty centre, the move must include the centre square and strict has no effect.
	 * Otherwise tiles are checked in order: one on an occupied cell fails, or throws when strict,
	 * and the first tile with an occupied neighbour makes the position valid.
	 */
	private boolean isValidPosition(List<PlacedTileInfo> placedTiles, boolean strict) {
		final int center = Board.SIZE / 2;
		if (board.getCell(center, center).isEmpty()) {
			for (PlacedTileInfo ptInfo : placedTiles) {
				if (ptInfo.getX() == center && ptInfo.getY() == center)
					return true;
			}
		} else {
			for (PlacedTileInfo ptInfo : placedTiles) {
				int x = ptInfo.getX();
				int y = ptInfo.getY();
				if (!board.getCell(x, y).isEmpty()) {
					if (strict)
						throw new IllegalArgumentException("Position is occupied: " + ptInfo);
					return false;
				}
				// visit the four orthogonal neighbours
				for (int dx = 0; dx < 4; dx++) {
					// Because % keeps the dividend's sign, dx = 0..3 gives the offsets (-1,0),
					// (0,-1), (1,0) and (0,1).
					int x2 = x + (dx - 1) % 2;
					int y2 = y + (dx - 2) % 2;
					if (!isInbound(x2, y2))
						continue;
					if (!board.getCell(x2, y2).isEmpty())
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reads the placed tiles as one line in board order, each placed directly after the previous
	 * one plus any board tiles between them; otherwise it returns -1. Bonuses count only under
	 * newly placed tiles.
	 */
	private int checkMove(List<PlacedTileInfo> placedTiles, boolean horizontal, List<String> outWords, boolean allowBlanks) {
		int score;
		StringBuilder mainWord = new StringBuilder();
		int mainWordScore = 0;
		int mainWordMultiplier = 1;
		int crosswordsScore = 0;
		int x = 0;
		int y = 0;

		final List<Tile> tilesTemp = new ArrayList<Tile>();

		int i = 0;
		for (PlacedTileInfo ptInfo : placedTiles) {
			if (i++ == 0) {
				x = ptInfo.getX();
				y = ptInfo.getY();
				for (Tile tile : findAdjacentTiles(x, y, -1, horizontal, tilesTemp)) {
					mainWord.append(tile.getLetter());
					mainWordScore += tile.getPointValue();
				}
			} else {
				tilesTemp.clear();
				for (Tile tile : findAdjacentTiles(x, y, 1, horizontal, tilesTemp)) {
					mainWord.append(tile.getLetter());
					mainWordScore += tile.getPointValue();
				}
				if (horizontal) {
					// Skips the run of board tiles just added, plus one square. For example,
					// horizontally, with the previous tile at x=3 and a board tile at x=4, the
					// next placed tile must be at x=5.
					x += tilesTemp.size() + 1;
				} else {
					y += tilesTemp.size() + 1;
				}
				// The other coordinate must also match, which keeps every tile on one row or
				// column.
				if (ptInfo.getX() != x || ptInfo.getY() != y)
					return -1;
			}
			Bonus bonus = board.getCell(x, y).getTileBonus();
			if (bonus != null && !bonus.isWordBonus()) {
				byte ptValue = ptInfo.getTile().getPointValue();
				// A letter bonus multiplies only a tile whose points equal letterType. On
				// LETTER_3, a 3-point tile adds 9 but a 2-point tile adds 2.
				mainWordScore += ptValue * (ptValue == bonus.letterType ? bonus.multiplier : 1);
			} else {
				mainWordScore += ptInfo.getTile().getPointValue();
				if (bonus != null)
					mainWordMultiplier *= bonus.multiplier;
			}
			mainWord.append(ptInfo.getTile().getLetter());

			crosswordsScore += checkCrossword(ptInfo, !horizontal, outWords);
		}

		tilesTemp.clear();
		// Board tiles after the last placed tile complete the main word.
		for (Tile tile : findAdjacentTiles(x, y, 1, horizontal, tilesTemp)) {
			mainWord.append(tile.getLetter());
			mainWordScore += tile.getPointValue();
		}
		// A lone letter in this direction is not a word, so the caller tries the other direction.
		if (mainWord.length() < 2)
			return -1;

		if (outWords != null) {
			// Inserted at the front so the main word comes before the crosswords added in the
			// loop.
			outWords.add(0, mainWord.toString());
			// A letter with char code 0 marks an unfilled blank. It is only checked when words are
			// being collected.
			if (!allowBlanks && mainWord.toString().indexOf(0) >= 0)
				throw new IllegalArgumentException("Blank tile is not filled");
		}

		// For example, placed 2- and 3-point tiles, with the 3 on LETTER_3 and no crosswords,
		// score 2 + 9 = 11. A full hand adds 50 more.
		score = mainWordScore * mainWordMultiplier + crosswordsScore;
		if (placedTiles.size() == Player.TILES_COUNT) {
			score += FULL_HAND_BONUS;
		}
		return score;
	}

	/**
	 * Walks from the neighbour in direction dist until it meets an empty cell or the edge. For a
	 * negative dist the whole outTiles list is reversed into board order, so every caller passes
	 * it in empty.
	 */
	private List<Tile> findAdjacentTiles(int x, int y, int dist, boolean horizontal, List<Tile> outTiles) {
		if (horizontal) {
			for (int dx = x + dist; isInbound(dx); dx += dist) {
				Tile tile = board.getCell(dx, y).getTile();
				if (tile != null) {
					outTiles.add(tile);
				} else {
					break;
				}
			}
		} else {
			for (int dy = y + dist; isInbound(dy); dy += dist) {
				Tile tile = board.getCell(x, dy).getTile();
				if (tile != null) {
					outTiles.add(tile);
				} else {
					break;
				}
			}
		}
		if (dist < 0)
			Collections.reverse(outTiles);
		return outTiles;
	}

	/**
	 * Builds the word through the placed tile across the main direction. A tile standing alone
	 * there scores 0 and adds no word.
	 */
	private int checkCrossword(PlacedTileInfo ptInfo, boolean horizontal, List<String> outWords) {
		int x = ptInfo.getX();
		int y = ptInfo.getY();
		List<Tile> tiles = new ArrayList<Tile>();
		findAdjacentTiles(x, y, -1, horizontal, tiles);
		tiles.add(ptInfo.getTile());
		findAdjacentTiles(x, y, +1, horizontal, tiles);
		if (tiles.size() < 2)
			return 0;
		int result = 0;
		for (Tile tile : tiles) {
			result += tile.getPointValue();
		}
		if (outWords != null) {
			StringBuilder sb = new StringBuilder();
			for (Tile tile : tiles) {
				sb.append(tile.getLetter());
			}
			outWords.add(sb.toString());
		}

		// The square's bonus counts because its tile is new. A word bonus multiplies the
		// crossword, and a matching letter bonus adds (multiplier - 1) × points, for example 6
		// more for a 3-point tile on LETTER_3.
		Bonus bonus = board.getCell(x, y).getTileBonus();
		if (bonus != null) {
			if (bonus.isWordBonus()) {
				result *= bonus.multiplier;
			} else if (bonus.letterType == ptInfo.getTile().getPointValue()) {
				result += ptInfo.getTile().getPointValue() * (bonus.multiplier - 1);
			}
		}
		return result;
	}

	private static boolean isInbound(int x) {
		return x >= 0 && x < Board.SIZE;
	}

	private static boolean isInbound(int x, int y) {
		return isInbound(x) && isInbound(y);
	}

	//
	// IO
	//

	public void write(DataOutputStream out) throws IOException {
		settings.write(out);
		out.writeBoolean(startingPlayerDrawn);

		// Trailing GAME_END moves are left out because replaying the saved moves through play
		// recreates them.
		int n = history.size();
		while (n > 0 && history.get(n - 1).type == Move.MoveType.GAME_END) {
			n--;
		}
		out.writeInt(n);
		for (int i = 0; i < n; i++) {
			history.get(i).write(out);
		}
	}

	public Game read(DataInputStream in, List<String> playerNames, DictionaryLoader dictLoader) throws IOException {
		Settings newSettings = Settings.read(in);
		startingPlayerDrawn = in.readBoolean();
		// Only a game that is not running is restarted. It uses the saved settings, a dictionary
		// from dictLoader when one is given, and the saved starting-player choice.
		if (!isInProgress()) {
			if (dictLoader != null) {
				setDictionary(dictLoader.loadDictionary(newSettings.getLanguage()));
			}
			start(newSettings, playerNames, startingPlayerDrawn);
		}
		int historySize = in.readInt();
		// The stream may only extend the history already played here.
		if (historySize < history.size()) {
			throw new IllegalStateException("History size: " + history.size() + " -> " + historySize);
		}
		//emulate game from given moves
		for (int i = 0; i < history.size(); i++) {
			Move.read(in);
		}
		for (int i = history.size(); i < historySize; i++) {
			this.play(Move.read(in));
		}
		return this;
	}

}
