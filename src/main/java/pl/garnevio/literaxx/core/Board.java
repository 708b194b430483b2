/*
 * Builds the fixed 15×15 grid of Cells, where each cell's bonus depends only on its Manhattan
 * distance from the centre. It can also read a single cell or clear the tiles from every cell.
 */
package pl.garnevio.literaxx.core;

public class Board {
	public static final int SIZE = 15;

	private final Cell[][] cells;

	public Board() {
		cells = new Cell[SIZE][SIZE];
		for (int x = 0; x < SIZE; x++) {
			for (int y = 0; y < SIZE; y++) {
				Bonus bonus = getBonus(x,y);
				cells[x][y] = new Cell(bonus);
			}
		}
	}

	/**
	 * With d = dx + dy measured from (7,7), any distance without a case gives null. For example,
	 * (3,4) has d=7 with dx=4 and dy=3, so it gets WORD_X2, but (0,7) gets LETTER_5. (1,1) has
	 * d=12 with dx = dy, so it gets nothing.
	 */
	private static Bonus getBonus(int x, int y) {
		Bonus bonus = null;

		final int center = SIZE / 2;
		int dx = Math.abs(center - x);
		int dy = Math.abs(center - y);
		int distToCenter = dx + dy;
		switch (distToCenter) {
		case 0:
			bonus = Bonus.CENTER;
			break;
		case 2:
			bonus = Bonus.LETTER_3;
			break;
		case 5:
			bonus = Bonus.LETTER_1;
			break;
		case 7:
			bonus = dx > 1 && dy > 1 ? Bonus.WORD_X2 : Bonus.LETTER_5;
			break;
		case 9:
			bonus = Bonus.LETTER_2;
			break;
		case 12:
			if (dx != dy)
				bonus = Bonus.WORD_X3;
			break;
		case 14:
			bonus = Bonus.LETTER_5;
			break;
		default:
			break;
		}
		return bonus;
	}

	public Cell getCell(int x, int y) {
		return cells[x][y];
	}

	public void clearAll() {
		for (int x = 0; x < SIZE; x++) {
			for (int y = 0; y < SIZE; y++) {
				cells[x][y].setTile(null);
			}
		}
	}

}
