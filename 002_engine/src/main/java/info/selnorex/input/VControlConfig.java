package info.selnorex.input;

import info.selnorex.happybay.engine.GameEngineConfig;

/**
 * The virtual controls and their pad bits on the console of the current game
 * (GameEngineConfig.mRomType).
 */
public class VControlConfig {
	// The ids: 1 left, 2 right, 3 up, 4 down, 5 up-left, 6 up-right, 7 down-left, 8 down-right,
	// 9 L, 10 R, 11 A, 12 B, 13 X, 14 Y, 15 C, 16 select, 17 start.
	public static final int LEFT = 1, RIGHT = 2, UP = 3, DOWN = 4;
	public static final int A = 11, B = 12, SELECT = 16, START = 17;

	/** Per game type: left, right, up, down, L, R, A, B, X, Y, C, select, start (0: none). */
	private static int[] bits(int romType) {
		switch (romType) {
		case 1: // MAME
			return new int[] { 0x04, 0x40, 0x01, 0x10, 0x400, 0x800, 0x1000, 0x2000, 0x4000, 0x8000, 0, 0x200, 0x100 };
		case 2: // NES
			return new int[] { 64, 128, 16, 32, 0, 0, 1, 2, 0, 0, 0, 4, 8 };
		case 3: // SNES
			return new int[] { 512, 256, 2048, 1024, 32, 16, 128, 32768, 64, 16384, 0, 8192, 4096 };
		case 5: // MD
			return new int[] { 4, 8, 1, 2, 0, 0, 64, 16, 0, 0, 32, 0, 128 };
		case 6: // GBA
			return new int[] { 32, 16, 64, 128, 512, 256, 1, 2, 0, 0, 0, 4, 8 };
		}
		return new int[13];
	}

	/** The pad bits of the control id on the current console; diagonals are two directions. */
	public static int getEngineKey(int id) {
		if (id >= 5 && id <= 8)
			return getEngineKey(id <= 6 ? UP : DOWN) | getEngineKey(id % 2 == 1 ? LEFT : RIGHT);
		int[] bits = bits(GameEngineConfig.mRomType);
		if (id >= LEFT && id <= DOWN)
			return bits[id - LEFT];
		if (id >= 9 && id <= START)
			return bits[id - 5];
		return 0;
	}
}
