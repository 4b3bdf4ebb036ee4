/*
 * Keeps a fixed-capacity stack of moves whose Move slots are all created up front; addMove copies
 * values into the next slot, so the caller can keep reusing its own Move object. The list
 * serializes to a three-digit count followed by twelve characters per move, and fromString
 * rebuilds it, clearing the list on any parse error. getLastMove pops the top slot.
 */
package com.qualedex.shisen2;

public class List {
	
	/**
	 * Capacity is twice the number of board cells.
	 */
	private final int MAX_ELEMENTS = (GameConstants.ROWS * GameConstants.COLUMNS) * 2;
	private int numberOfElements;
	Move[] elements;

	
	public List() {
		numberOfElements = 0;
		elements = new Move[MAX_ELEMENTS];
		for (int i = 0; i < MAX_ELEMENTS; i++) {
			elements[i] = new Move();
		}
	}
	
	public void clearList() {
		numberOfElements = 0;
		for (int i = 1; i < MAX_ELEMENTS; i++) {
			elements[i].clear();
		}
	}
	
	public void addMove(Move aMove) {
		// Moves added beyond capacity are dropped without notice.
		if (numberOfElements < MAX_ELEMENTS) {
			elements[numberOfElements].copyFrom(aMove);
			numberOfElements++;
		}
	}
	
	public String toString() {
		// Example: two moves give "002" followed by 24 characters of move text.
		String returnValue = String.valueOf(numberOfElements);
		while (returnValue.length() < 3) {
			returnValue = "0" + returnValue;
		}
		for (int i = 0; i < numberOfElements; i++) {
			returnValue += elements[i].toString();
		}
		return returnValue;
	}
	
	public boolean fromString(String aString) {		
		boolean error = false;
		// reset
		clearList();
		// get size
		try {
			numberOfElements = Integer.parseInt(aString.substring(0, 3));
		}
		catch (Exception e) {
			error = true;
		}
		// check size of string
		if (aString.length() != 3 + 12 * numberOfElements) {
			error = true;
		}
		// now process moves
		if (error == false) {
			for (int i = 0; i < numberOfElements && !error; i++) {
				if (!error && elements[i].fromString(aString.substring(3 + i * 12, 3 + (i + 1) * 12)))
					error = false;
				else
					error = true;
			}
		}
		if (error == true) {
			clearList();
		}
		return !error;
	}
	
	public Move getLastMove() {
		// Pops by lowering the count and returning that slot, which the list still owns and the
		// next addMove overwrites; callers must check getNumberOfElements() > 0 first.
		return elements[--numberOfElements];
	}
	
	public int getNumberOfElements() {
		return numberOfElements;
	}
}
