/**
 * One gem on the board. row and column say where it belongs, counted from the bottom left; x and
 * y say where it is drawn now, with y its bottom edge. fall and slide move it on towards where it
 * belongs, and moving stays true while it is still on its way.
 */
final class Cell {

	static int cellSize;
	static int boardHeight;

	/** Released cells, handed out again by create. */
	private static final CellList freeCells = new CellList();

	byte type;
	int row;
	int column;
	int x;
	int y;
	boolean moving;

	static Cell create(int row, int column, byte type) {
		Cell cell;
		int size = freeCells.size();
		if (size > 0) {
			cell = (Cell) freeCells.elementAt(size - 1);
			freeCells.removeElementAt(size - 1);
		} else {
			cell = new Cell();
		}
		cell.type = type;
		cell.row = row;
		cell.column = column;
		cell.x = column * cellSize;
		cell.y = boardHeight - row * cellSize;
		cell.moving = false;
		return cell;
	}

	/** A cell may be released from more than one list; it is kept once. */
	void release() {
		if (!freeCells.contains(this)) {
			freeCells.addElement(this);
		}
	}

	/**
	 * A negative n starts a drop of -n rows. Otherwise n is the time of a frame in ms, and the cell
	 * moves one cell every 40 ms towards its place.
	 */
	void fall(int n) {
		if (n < 0) {
			row += n;
			moving = true;
			return;
		}
		int step = cellSize * n / 40;
		if (step < 1) {
			step = 1;
		}
		x = moveTowards(x, column * cellSize, step);
		y = moveTowards(y, boardHeight - row * cellSize, step);
		moving = x != column * cellSize || y != boardHeight - row * cellSize;
	}

	/** Starts a sideways move of n columns. */
	void slide(int n) {
		column += n;
		moving = true;
	}

	private static int moveTowards(int from, int to, int step) {
		if (from < to) {
			return from + step < to ? from + step : to;
		}
		return from - step > to ? from - step : to;
	}
}
