package com.telnovik.game.chess;

/**
 * Static helpers for square, move and side arithmetic on the board arrays.
 */
public class BoardUtils {

	// 获取某个二进制字节的低八位
	public static int lowByte(int value){
		return value & 0xff;
	}
	// 获取某个二进制字节的高八位 
	public static int highByte(int value){
		// The shift is arithmetic and unmasked. On a value from packSquare it returns to.
		return value >> 8;
	}
	public static int midpoint(int a, int b){
		return (a + b) >> 1;
	}
	public static int packSquare(int from,int to){
		// from goes in the low byte and to in the high byte. For example, from 0x33 and to 0x43
		// give 0x4333.
		return to * 256 + from;
	}
	public static int squareAhead(int square,int side){
		// One rank up (-16) for side 0, one rank down (+16) for side 1.
		return square - 16 + (side << 5);
	}
	public static int rankOf(int square){
		return square >> 4;
	}
	public static int fileOf(int square){
		return square & 15;
	}
	public static boolean sameRank(int from,int to){
		// 240 (0xF0) keeps only the rank bits.
		return ((from ^ to) & 240) == 0;
	}
	public static boolean sameFile(int from,int to){
		return ((from ^ to) & 15) == 0;
	}
	public static boolean sameHalf(int from,int to){
		// Bit 7 (128) is set on the ranks of side 0's half, the bottom one.
		return 0 == ((from ^ to) & 128);
	}
	public static boolean isOccupied(int index){
		return AttackTables.pieceTable[index] != 0;
	}
	// side is 0 or 1, so side << 7 is 0 or 0x80.
	public static boolean isHomeHalf(int square,int side){
		return (square & 0x80) != (side << 7);
	}
	public static boolean isAwayHalf(int square,int side){
		return (square & 0x80) == (side << 7);
	}
	public static boolean isValidSquare(int value){
		return AttackTables.validSquares[value] != 0;
	}
	public static boolean isStraightAttack(int from, int to){
		// Adding 256 makes a difference from -256 to 255 a valid index. Types are 1 straight, 2
		// diagonal, 3 knight.
		return AttackTables.attackTypes[to - from + 256] == 1;
	}
	public static boolean isDiagonalAttack(int from, int to){
		return AttackTables.attackTypes[to - from + 256] == 2;
	}
	public static boolean isKnightAttack(int from, int to){
		return AttackTables.attackTypes[to - from + 256] == 3;
	}
	public static int mirrorSquare(int from){
		// 254 maps rank r to 15 - r and file f to 14 - f. For example, 0x33 becomes 0xCB.
		return 254 - from;
	}
	// The code bit of side's pieces: 8 for side 0's, 16 for side 1's.
	public static int sideTag(int side){
		return side * 8 + 8;
	}
	public static int opponentSideTag(int side){
		return 16 - side * 8 ;
	}
	public static int nextOnPath(int from , int to){
		return from + AttackTables.offsets[to - from + 256];
	}
}
