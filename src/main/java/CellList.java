import java.util.Vector;

/**
 * A list of cells. clear, which CLDC's Vector lacks, gives its cells back to Cell's free list;
 * removeAllElements only empties the list, for cells that stay on the board.
 */
final class CellList extends Vector {

	public void clear() {
		for (int i = 0; i < size(); i++) {
			((Cell) elementAt(i)).release();
		}
		removeAllElements();
	}

	boolean containsCell(int row, int column) {
		for (int i = 0; i < size(); i++) {
			Cell cell = (Cell) elementAt(i);
			if (cell.row == row && cell.column == column) {
				return true;
			}
		}
		return false;
	}
}
