/*
 * Classifies a poker hand given as a comma-separated string of card ranks into pair of tens or
 * better, two pairs, three of a kind, full house, four of a kind or straight, with rank 1 counted
 * alongside ranks above 10 as high. Every method parses and sorts the ranks on its own, so the
 * methods share no state and can be called in any order. A five-value string is judged as dealt,
 * while a four-value string is judged as if one card is still free to take any rank, as IsStraight
 * does explicitly. Three-value strings get fixed answers or looser checks that vary by method. Any
 * count other than 3 or 4 falls into the five-card branch, which reads index 4.
 */
package com.renritra.dengta;

import java.util.Arrays;

public class Poker {
	
	/**
	 * 判断是否为 一对10或以上
	 */
	public static boolean IsAPairsBetterThan10( String numbersOfCards ) {
		boolean is1P = false;
		int[] noOfCards = new int[numbersOfCards.split(",").length];
		for ( int i=0; i<numbersOfCards.split(",").length; i++ ) {
			noOfCards[i] = Integer.parseInt( numbersOfCards.split(",")[i], 10 );
		}
		// Sorting first puts equal ranks side by side, which every adjacent-index check below
		// relies on.
		Arrays.sort(noOfCards);
		// With four values, a pair can come only from the free card matching a high card, so all
		// four ranks must be distinct and one must be 1 or above 10; e.g. 3,11,5,7 sorts to
		// 3,5,7,11 and gives true, and any repeated rank makes this branch false.
		if( numbersOfCards.split(",").length == 4 ){
			// A 234
			// 2 A 34
			// 23 A 4
			if( noOfCards[0]!=noOfCards[1] && noOfCards[1]!=noOfCards[2] && noOfCards[2]!=noOfCards[3] ) {
				if ( noOfCards[0]>10 || noOfCards[1]>10 || noOfCards[2]>10 || noOfCards[3]>10 ||
						noOfCards[0]==1 || noOfCards[1]==1 || noOfCards[2]==1 || noOfCards[3]==1 )
					is1P = true;
			}
		} else if( numbersOfCards.split(",").length == 3 ){
			is1P = false;
		} else {
			// AA234
			// 2AA34
			// 22AA4
			// 223AA
			if( (noOfCards[0]==noOfCards[1] && (noOfCards[0]>10||noOfCards[0]==1)) || 
				(noOfCards[1]==noOfCards[2] && (noOfCards[1]>10||noOfCards[1]==1)) ||
				(noOfCards[2]==noOfCards[3] && (noOfCards[2]>10||noOfCards[2]==1)) ||
				(noOfCards[3]==noOfCards[4] && (noOfCards[3]>10||noOfCards[3]==1)) ) {
				// Reached when any adjacent sorted pair is equal and high; e.g. 2,12,5,12,7 sorts
				// to 2,5,7,12,12 and matches at positions 3 and 4.
				is1P = true;
			}
		}
		return is1P;
	}
	
	/**
	 * 判断是否为 两对
	 */
	public static boolean Is2Pairs( String numbersOfCards ) {
		boolean is2P = false;
		int[] noOfCards = new int[numbersOfCards.split(",").length];
		for ( int i=0; i<numbersOfCards.split(",").length; i++ ) {
			noOfCards[i] = Integer.parseInt( numbersOfCards.split(",")[i], 10 );
		}
		Arrays.sort(noOfCards);
		// Only a five-value hand is checked; four or three values always give false here.
		if( numbersOfCards.split(",").length == 4 ){
			is2P = false;
		} else if( numbersOfCards.split(",").length == 3 ){
			is2P = false;
		} else {
			// AAKK4
			// AA44K
			// K44AA
			if( (noOfCards[0]==noOfCards[1] && noOfCards[2]==noOfCards[3]) || 
				(noOfCards[1]==noOfCards[2] && noOfCards[3]==noOfCards[4]) ||
				(noOfCards[0]==noOfCards[1] && noOfCards[3]==noOfCards[4]) ) {
				// The three layouts cover where the single odd card can sit after sorting: last,
				// first or middle; a full house such as 2,2,2,5,5 also matches through positions
				// 0-1 and 3-4.
				is2P = true;
			}
		}
		return is2P;
	}
	
	/**
	 * 判断是否为 3条
	 */
	public static boolean Is3OfAKind( String numbersOfCards ) {
		boolean is3OAK = false;
		int[] noOfCards = new int[numbersOfCards.split(",").length];
		for ( int i=0; i<numbersOfCards.split(",").length; i++ ) {
			noOfCards[i] = Integer.parseInt( numbersOfCards.split(",")[i], 10 );
		}
		Arrays.sort(noOfCards);
		// With four values any adjacent equal pair is enough, since the free card can make it
		// three; e.g. 4,4,7,9 gives true.
		if( numbersOfCards.split(",").length == 4 ){
			// AAA4
			// A444
			// 444A
			if( noOfCards[0]==noOfCards[1] || noOfCards[1]==noOfCards[2] || noOfCards[2]==noOfCards[3] ) {
				is3OAK = true;
			}
		} else if( numbersOfCards.split(",").length == 3 ){
			// Three values always count, as two free cards can match any one of them.
			is3OAK = true;
		} else {
			// AAAKQ
			// KAAAQ
			// QKAAA
			if( (noOfCards[0]==noOfCards[1] && noOfCards[1]==noOfCards[2]) ||
				(noOfCards[1]==noOfCards[2] && noOfCards[2]==noOfCards[3]) ||
				(noOfCards[2]==noOfCards[3] && noOfCards[3]==noOfCards[4]) ) {
				// Any three adjacent equal sorted ranks match, so a full house or four of a kind
				// also returns true.
				is3OAK = true;
			}
		}
		return is3OAK;
	}
	
	/**
	 * 判断是否为 葫芦（3带2）
	 */
	public static boolean Is3With2( String numbersOfCards ) {
		boolean is3W2 = false;
		int[] noOfCards = new int[numbersOfCards.split(",").length];
		for ( int i=0; i<numbersOfCards.split(",").length; i++ ) {
			noOfCards[i] = Integer.parseInt( numbersOfCards.split(",")[i], 10 );
		}
		Arrays.sort(noOfCards);
		if( numbersOfCards.split(",").length == 4 ){
			// Four values need two pairs after sorting, e.g. 5,5,9,9, so the free card can join
			// either pair.
			if( noOfCards[0]==noOfCards[1] && noOfCards[2]==noOfCards[3]) {
				is3W2 = true;
			}
		} else if( numbersOfCards.split(",").length == 3 ){
			is3W2 = false;
		} else {
			// Five values match when the triple sits at the low end, as in 3,3,3,8,8, or at the
			// high end, as in 3,3,8,8,8.
			if( ( noOfCards[0]==noOfCards[1] && noOfCards[1]==noOfCards[2] && noOfCards[3]==noOfCards[4] ) ||
				( noOfCards[0]==noOfCards[1] && noOfCards[2]==noOfCards[3] && noOfCards[3]==noOfCards[4] ) ) {
				is3W2 = true;
			}
		}
		return is3W2;
	}
	
	/**
	 * 判断是否为 炸（4带1）
	 */
	public static boolean Is4OfAKind( String numbersOfCards ) {
		boolean is4OAK = false;
		int[] noOfCards = new int[numbersOfCards.split(",").length];
		for ( int i=0; i<numbersOfCards.split(",").length; i++ ) {
			noOfCards[i] = Integer.parseInt( numbersOfCards.split(",")[i], 10 );
		}
		Arrays.sort(noOfCards);
		if( numbersOfCards.split(",").length == 4 ) {
			// With four values any three equal ranks suffice, the free card making the fourth;
			// sorting keeps a triple adjacent, e.g. 6,6,6,10.
			if( (noOfCards[0]==noOfCards[1] && noOfCards[1]==noOfCards[2]) ||
				(noOfCards[1]==noOfCards[2] && noOfCards[2]==noOfCards[3]) ||
				(noOfCards[0]==noOfCards[1] && noOfCards[1]==noOfCards[3]) ||
				(noOfCards[0]==noOfCards[2] && noOfCards[2]==noOfCards[3]) ) {
				is4OAK = true;
			}
		} else if( numbersOfCards.split(",").length == 3 ) {
			// Three values need any pair, leaving two free cards to complete four.
			if( noOfCards[0]==noOfCards[1] || noOfCards[1]==noOfCards[2] || noOfCards[0]==noOfCards[2] ){
				is4OAK = true;
			}
		} else {
			// In a sorted five-value hand the four equal ranks occupy either positions 0-3 or 1-4.
			if( ( noOfCards[0]==noOfCards[1] && noOfCards[1]==noOfCards[2] && noOfCards[2]==noOfCards[3] ) ||
				( noOfCards[1]==noOfCards[2] && noOfCards[2]==noOfCards[3] && noOfCards[3]==noOfCards[4] ) ) {
				is4OAK = true;
			}
		}
		return is4OAK;
	}
	
	/**
	 * 判断是否顺子
	 */
	public static boolean IsStraight ( String numbersOfCards ) {
		boolean isStraight = true;
		// Fixed at five slots so the four-value branch can place its trial card at index 4; with
		// three values, slots 3 and 4 stay 0.
		int[] noOfCards = new int[5];
		for ( int i=0; i<numbersOfCards.split(",").length; i++ ) {
			noOfCards[i] = Integer.parseInt( numbersOfCards.split(",")[i], 10 );
		}
		if( numbersOfCards.split(",").length == 4 ){
			// try every value for the missing fifth card
			for ( int i=1; i<14+1; i++ ) {
				isStraight = true;
				// Ranks 1 to 14 are tried in turn; e.g. 3,4,6,7 becomes a run when the trial card
				// is 5.
				noOfCards[4] = i;
				// The trial hand is copied before sorting so that slot 4 of noOfCards keeps
				// holding the trial card that the next pass overwrites.
				int[] _NOC = new int[]{noOfCards[0], noOfCards[1], noOfCards[2], noOfCards[3], noOfCards[4]};
				Arrays.sort(_NOC);
				// Starting one below the smallest rank lets the first step pass, so the loop only
				// checks that each next rank is exactly one higher; a repeat or gap breaks out.
				int lastNo = _NOC[0] - 1;
				for( int j=0; j<_NOC.length; j++ ) {
					if( _NOC[j] - lastNo == 1 ) {
						lastNo = _NOC[j];
					} else {
						isStraight = false;
						break;
					}
				}
				// Stops at the first rank that completes a run; if none does, isStraight keeps the
				// false set on the last pass.
				if( isStraight ) { break; }
			}
		} else {
			if( numbersOfCards.split(",").length == 3 ) {
				// Only the first three slots are sorted, since slots 3 and 4 hold 0 and would
				// otherwise move to the front.
				Arrays.sort(noOfCards, 0, 3);
				// The six gap pairs are every way three distinct ranks fit within a span of four,
				// so two free cards can fill the gaps; e.g. 4,6,8 has gaps 2 and 2 and gives true,
				// while 4,5,9 spans five and gives false.
				if( ( (noOfCards[2]-noOfCards[1])==1 && (noOfCards[1]-noOfCards[0])==1 ) ||
					( (noOfCards[2]-noOfCards[1])==1 && (noOfCards[1]-noOfCards[0])==2 ) ||
					( (noOfCards[2]-noOfCards[1])==2 && (noOfCards[1]-noOfCards[0])==1 ) ||
					( (noOfCards[2]-noOfCards[1])==2 && (noOfCards[1]-noOfCards[0])==2 ) ||
					( (noOfCards[2]-noOfCards[1])==1 && (noOfCards[1]-noOfCards[0])==3 ) ||
					( (noOfCards[2]-noOfCards[1])==3 && (noOfCards[1]-noOfCards[0])==1 ) ) {
					isStraight = true;
				} else {
					isStraight = false;
				}
			} else {
				isStraight = true;
				// Five values must be five consecutive distinct ranks after sorting; a repeated
				// rank gives a step of 0 and fails.
				Arrays.sort(noOfCards);
				int lastNo = noOfCards[0] - 1;
				for( int j=0; j<noOfCards.length; j++ ) {
					if( noOfCards[j] - lastNo == 1 ) {
						lastNo = noOfCards[j];
					} else {
						isStraight = false;
						break;
					}
				}
			}
		}
		return isStraight;
	}

}
