/*
 * Keeps a best-times table for each level, with each row in ascending order so that smaller values
 * rank higher; empty slots hold the default score and the name "-". storeScore inserts into a row
 * by shifting later entries down, and isHighscore compares with the row's last slot. Both take a
 * 1-based level, while getName and getScore take 0-based indexes. The table is written either to
 * one marker-delimited string through toString and fromString, or to a Bundle with one key per
 * entry.
 */
package com.prilelix.framework;

import android.os.Bundle;

public class Highscore {
	
	/**
	 * Inner rather than static, so reset can read the outer class's defaultScore.
	 */
	public class Score{
		private long score;
		private String name;
		
		public Score(){
			reset();
		}

		public void reset(){
			score = defaultScore;
			name = "-";	
		}
		
		public Score(long score, String name){
			this.score = score;
			this.name = name;
		}
		
		public long getScore(){
			return score;
		}
		
		public String getName(){
			return name;
		}
		
		public void setScore(long score){
			this.score = score;
		}
		
		public void setName(String name){
			this.name = name;
		}
	}
	
    private final long defaultScore = 356400000L; // 99 hours
    
    private int levels;
    private int numberOfScores;
    private Score[][] score;
    
	public Highscore(int levels, int numberOfScores){
		this.levels = levels;
		this.numberOfScores = numberOfScores;
		
		score = new Score[levels][numberOfScores];
		for (int i = 0; i < levels; i++ ){
			for(int j = 0; j < numberOfScores; j++ ){
				score[i][j] = new Score();
			}
		}
	}
	
	public void reset(){
		for (int i = 0; i < levels; i++ ){
			for(int j = 0; j < numberOfScores; j++ ){
				score[i][j].reset();
			}
		}
	}

	public int getLevels(){
		return levels;
	}
	
	public int getNumberOfScores(){
		return numberOfScores;
	}
	
	public String getName(int level, int number){
		// Out-of-range indexes give an empty name, or a score of 0 below, instead of throwing.
		if ((level >= 0) && (level < levels) && (number >= 0) && (number < numberOfScores)){
			return score[level][number].getName();	
		}else{ 
			return "";
		}
	}
	
	public long getScore(int level, int number){
		if ((level >= 0) && (level < levels) && (number >= 0) && (number < numberOfScores)){
			return score[level][number].getScore(); 
		}else {
			return 0;
		}  
	}
	
	public boolean fromString(String highscore){
		
		String sMarker01 = "\u00df\u00df\u00df\u00df\u00df";
		String sMarker02 = "\u00df\u00df";
		String sMarker03 = "\u00df\u00df";
		String sMarker11 = "\u00fc\u00fc\u00fc\u00fc\u00fc";
		String sMarker12 = "\u00fc\u00fc";
		String sMarker13 = "\u00fc\u00fc";
		int indexStart;
		int indexEnd;
		boolean success;
        // A string shorter than 12 characters per entry is rejected without being parsed.
        success = (highscore.length() >= levels * numberOfScores * 12);
        if (success){	
        	for (int i = 0; i < levels; i++ ){
        		for(int j = 0; j < numberOfScores; j++ ){
        			if (success){        				
        				// Each score field is found by its own marker, which carries i and j. For
        				// example, level 0 entry 1 is tagged with the score marker parts around
        				// "0" and "1", and the number runs to the start of the next name marker or
        				// to the end of the string.
        				indexStart = highscore.indexOf(sMarker01 + String.valueOf(i) + sMarker02 + String.valueOf(j) + sMarker03);
        				if (indexStart >= 0){
        					indexStart += (sMarker01 + String.valueOf(i) + sMarker02 + String.valueOf(j) + sMarker03).length();
        					indexEnd = highscore.indexOf(sMarker11, indexStart);
        					if (indexEnd < 0) indexEnd = highscore.length();
        					try {
        						score[i][j].setScore(Long.parseLong(highscore.substring(indexStart, indexEnd)));
        					}catch (Exception e){
        						// Once success is false, the remaining entries are skipped and the
        						// whole table is reset below, so a partly parsed string never
        						// leaves mixed data.
        						success = false;
        					}
        				}else{
        					success = false;
        				}                				
        				indexStart = highscore.indexOf(sMarker11 + String.valueOf(i) + sMarker12 + String.valueOf(j) + sMarker13);
        				if (indexStart >= 0){
        					indexStart += (sMarker11 + String.valueOf(i) + sMarker12 + String.valueOf(j) + sMarker13).length();
        					// A name ends where the next entry's score marker starts, or at the
        					// end of the string for the last entry.
        					indexEnd = highscore.indexOf(sMarker01, indexStart);
        					if (indexEnd < 0) indexEnd = highscore.length();
        					score[i][j].setName(highscore.substring(indexStart, indexEnd));
        				}else{
        					success = false;
        				}
        			}
        		}
        	}
        }
        if (!success){
			reset();
		}
		
		return success;
	}
	
	@Override
	public String toString(){

		String highscore = "";
		
		String sMarker01 = "\u00df\u00df\u00df\u00df\u00df";
		String sMarker02 = "\u00df\u00df";
		String sMarker03 = "\u00df\u00df";
		String sMarker11 = "\u00fc\u00fc\u00fc\u00fc\u00fc";
		String sMarker12 = "\u00fc\u00fc";
		String sMarker13 = "\u00fc\u00fc";
		
		for (int i = 0; i < levels; i++ ){
			for(int j = 0; j < numberOfScores; j++ ){
				// Writes the entries level by level, then entry by entry, in exactly the layout
				// that fromString searches for.
				highscore = highscore + sMarker01 + String.valueOf(i) + sMarker02 + String.valueOf(j) + sMarker03 + String.valueOf(score[i][j].getScore());
			    highscore = highscore + sMarker11 + String.valueOf(i) + sMarker12 + String.valueOf(j) + sMarker13 + score[i][j].getName();
			}
		}
		
		return highscore;
	}
	
	public void restoreState(Bundle savedInstanceState){
		//Top Score:
		for (int i = 0; i < levels; i++ ){
			for(int j = 0; j < numberOfScores; j++ ){
				// Expects the keys written by saveState; a missing key gives 0 or null from the
				// Bundle getters.
				score[i][j].setScore(savedInstanceState.getLong("Score"+String.valueOf(i)+String.valueOf(j)));
				score[i][j].setName(savedInstanceState.getString("Name"+String.valueOf(i)+String.valueOf(j)));
			}
		}
	}
	
	public Bundle saveState (){
		//Top Score:
		Bundle savedInstanceState = new Bundle();
		for (int i = 0; i < levels; i++ ){
			for(int j = 0; j < numberOfScores; j++ ){
				savedInstanceState.putLong("Score"+String.valueOf(i)+String.valueOf(j), score[i][j].getScore());
				savedInstanceState.putString("Name"+String.valueOf(i)+String.valueOf(j), score[i][j].getName());
			}
		}
		return savedInstanceState;
	}
	
	public boolean isHighscore(int level, long score) {
		int index;
		
		// level is 1-based: with 3 levels, level 2 maps to row 1, and levels 0 and 4 are rejected.
		index = level - 1;
		if ((index < 0)||(index >= levels)){
			return false;
		}else{
			return (score <= this.score[index][numberOfScores-1].getScore()); // Compare with the last entry of the level's list.
		}
	}
	
	public void storeScore(int level, long score, String name) {
		int index;

		index = level - 1;		
		if ((index >= 0)&&(index < levels)){
			for(int j = 0; j < numberOfScores; j++ ){
				// Finds the first slot that the new score ties or beats, and a tie goes ahead of
				// the existing equal entry. For example, with the row [100, 200, 300] and a score
				// of 200, j is 1, the row becomes [100, new 200, old 200], and 300 drops out.
				if (score <= this.score[index][j].getScore()){
					for (int k = numberOfScores - 1; k > j; k--){
						this.score[index][k] = this.score[index][k-1]; 
					}
					this.score[index][j] = new Score(score, name);
					break;
				}
			}
		}
	}
	
}
