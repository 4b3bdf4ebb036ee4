/*
 * Records one move as two tile positions and the tile types taken from their fields when each tile
 * was set. The string form is tile1 text, tile2 text, then both types as two-digit numbers;
 * fromString reads 4 characters per tile and 2 per type. A cleared move has unset tiles and types
 * of -1, and only a move with two set, distinct tiles of the same type counts as valid.
 */
package com.qualedex.shisen2;

public class Move {
	
	private Coordinates tile1;
	private Coordinates tile2;
	private int content1;
	private int content2;
	
	public Move() {		
		tile1 = new Coordinates();
		tile2 = new Coordinates();
		clear();
	}
	
	public String toString() {
		String tempString = "";
		String returnValue = "";
		// content1 (2digits)
		tempString = String.valueOf(content1);
		if (tempString.length() < 2)
			tempString = "0" + tempString;
		returnValue += tempString;
		// content2 (2digits)
		tempString = String.valueOf(content2);
		if (tempString.length() < 2)
			tempString = "0" + tempString;
		returnValue += tempString;
		// Tiles come first and types last, matching the offsets fromString reads.
		returnValue = tile1.toString() + tile2.toString() + returnValue;
		return returnValue;
	}
	
	public boolean fromString(String aString) {		
		boolean error = false;
		// check size of string
		if (aString.length() < 12) {
			error = true;
		}
		if (!error)
			error = !tile1.fromString(aString.substring(0, 4));
		if (!error)
			error = !tile2.fromString(aString.substring(4, 8));
		// now process string
		if (!error) {
			try {
				content1 = Integer.parseInt(aString.substring(8, 10));
				content2 = Integer.parseInt(aString.substring(10, 12));
			}
			catch (Exception e) {
				error = true;
			}
		}
		// Clearing on failure discards a tile1 that parsed before a later part failed.
		if (error == true) {
			clear();
		}
		return !error;
	}
	
	public void setFirstTile(int xTile, int yTile, Field aField) {
		tile1.set(xTile, yTile);
		content1 = aField.getType();
	}
	
	public void setSecondTile(int xTile, int yTile, Field aField) {
		tile2.set(xTile, yTile);
		content2 = aField.getType();
	}
		
	/**
	 * Copies values rather than sharing the Coordinates objects, so later changes to the source
	 * leave this copy unchanged.
	 */
	public void copyFrom(Move aMove) {
		tile1.set(aMove.getFirstTile().getX(), aMove.getFirstTile().getY());
		tile2.set(aMove.getSecondTile().getX(), aMove.getSecondTile().getY());		
		content1 = aMove.content1;
		content2 = aMove.content2;
	}
	
	/**
	 * Example: two type-5 tiles at (3,2) and (3,2) are not valid because the positions are equal.
	 */
	public boolean isValid() {
		if (content1 == content2 
				&& tile1.isSet() && tile2.isSet())
		{
			if (tile1.getX() != tile2.getX() || tile1.getY() != tile2.getY()) 
			{
				return true;
			}
			else
				return false;
		}
		else {
			return false;
		}
	}
	
	public Coordinates getFirstTile() {
		return tile1;
	}
	
	public Coordinates getSecondTile() {
		return tile2;
	}
	
	public int getFirstContent() {
		return content1;
	}
	
	public int getSecondContent() {
		return content2;
	}
	
	public boolean firstTileSet() {
		return tile1.isSet();
	}
	
	public boolean secondTileSet() {
		return tile2.isSet();
	}
	
	public boolean isEmpty() {
		// A move with only one tile set is neither empty nor valid.
		return !tile1.isSet() && !tile2.isSet();
	}
	
	public void clear() {
		tile1.clear();
		tile2.clear();
		content1 = -1;
		content2 = -1;
	}

}
