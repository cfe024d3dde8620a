/*
 * Runs map characters, party members, enemies, chests, portals and event triggers through one
 * class, where the type field picks the behaviour in reset and update. Static lists hold the party
 * (side 0) and the battle enemies (side 1), with hero as the first party slot. Static item counts,
 * gold and flag bits make up the game state that saveGame writes to three records and loadGame
 * reads back. Each frame, update finishes a completed animation with its follow-up code, runs the
 * per-type logic, then applies at most one queued action through applyAction, which maps an action
 * index to a script entry that runCommand decodes. Battles start with startEncounter and
 * startBattle, resolve hits through startAttack and computeDamage, and end with endBattle, which
 * returns the hero to the spot saved at the start.
 */
import java.util.Random;

public final class Unit extends Entity {
	/**
	 * The index i of a held key picks walking animation i + 4 in update; the codes go to
	 * Screen.isPressed unchanged.
	 */
	private static int[] MOVE_KEYS = {32770, 32771, 32769, 32768};
	
	/**
	 * Side 0 is the party and side 1 the battle enemies, with three slots each. enlist fills the
	 * first null slot and the loops stop at the first null, so filled slots must stay packed at
	 * the front.
	 */
	static Unit[][] units = new Unit[2][3];
	/**
	 * Filled slots per side, kept equal to the packed prefix of units by enlist, clearUnits and
	 * event opcode 18.
	 */
	static int[] unitCounts = new int[2];
	/**
	 * Set to units[0][0] by enlist and by event opcode 18, and cleared by resetAll; the camera
	 * follows it.
	 */
	static Unit hero;
	/**
	 * Nearest unit flagged 0x40000 within 50 of the hero, recomputed each frame the hero is in
	 * state 0; a tap inside its hitBox posts the action key.
	 */
	static Unit target;
	/**
	 * Portal that started the current battle; endBattle passes its anim to moveHeroToPortal.
	 */
	private static Unit exitPortal;
	/**
	 * Spawned fresh by startLevel; update shows it over target, except over chests (type 14).
	 */
	private static Unit targetMarker;
	/**
	 * Id of the entity whose position the hero takes in reset; a negative value leaves the spawn
	 * position.
	 */
	static int savedCheckpoint;

	private static Random random = new Random();

	/**
	 * Portal index where startLevel places the hero after usePortal changed maps. -1 means
	 * startLevel loads the party from saveBuffer instead, and resetAll keeps the party only while
	 * this is set.
	 */
	private static int pendingPortal = -1;
	/**
	 * Hero position saved when a battle starts and restored by endBattle.
	 */
	private static int returnX;
	private static int returnY;
	/**
	 * True while a type 35 script runs; cleared by opcodes -1 and 26.
	 */
	static boolean eventRunning;
	/**
	 * Set by startEncounter to the unit that began the encounter.
	 */
	static Unit lastActor = null;

	/**
	 * Column 0 of the last script entry run; update branches on it by type, and for type 35 it
	 * stays 0 until the script starts.
	 */
	private int state;
	/**
	 * Incremented at the end of every update; zeroed by runCommand with group bit 0x2000, by
	 * stopWalking and by a freshly entered wait opcode.
	 */
	private int stateTimer;
	/**
	 * Action index applied once at the end of update; update sets it to -1 first, meaning none.
	 */
	private int pendingAction;
	private int flags;
	/**
	 * Raw script code, not an index into actions, run when the current animation finishes; -1
	 * means none.
	 */
	private int nextAction;
	/**
	 * Maps an action index to a code. Bit 0x1000 routes to handleCommand, negative codes toggle
	 * enable or pause, and other codes pick 5-short entries of actionScript.
	 */
	private short[] actions;
	/**
	 * For type 35 this holds the event script instead, and actionTimer is its program counter.
	 */
	private short[] actionScript;
	/**
	 * Unit struck by the last startAttack. For a move that hits a whole side it ends as the last
	 * living unit hit, and update waits on that unit's isTurnOver.
	 */
	Unit activeUnit;
	/**
	 * Set by event opcode 22 and read through getDialog.
	 */
	private int dialog;
	/**
	 * False for enemies (types 4-7); computeDamage halves hits from units with it false.
	 */
	boolean playerSide;
	/**
	 * Halves incoming damage in computeDamage and makes startAttack use reaction action 9 instead
	 * of 4.
	 */
	boolean guarded;
	/**
	 * Holds two values: on an attacker, the statTable column 0 value from chooseMove added to its
	 * damage; on a target, the last HP change from computeDamage.
	 */
	int damageRoll;
	/**
	 * For type 35, the opcode run last, so a wait opcode can tell whether it has just been
	 * entered.
	 */
	int lastAction;
	/**
	 * Countdown read by isTurnOver and state 4 (startAttack sets 25), or the script position for
	 * type 35.
	 */
	int actionTimer;
	/**
	 * 1 when the unit spawned with horizontal velocity, 2 vertical, 0 still; a nonzero value
	 * enables patrol turning in update.
	 */
	private int patrolAxis;
	/**
	 * Each row starts with 28 stats copied by loadStats. The skill data after them is read by
	 * chooseMove, skillForLevel, isBoss and opcode 27.
	 */
	private static short[][] levelTable = {{ 1,   0, 1, 21, 0, 0,   32,  39, 0, 0,  80, 200,  0, 0,  0, 80, 160, 0, 0,  0,  20, 8,  0, 0, 0,  20,  8,  0, 9, 43, 11,  62},
										   { 1,   0, 6, 26, 0, 1,   33,  40, 0, 0,  80, 160,  0, 0,  0, 80, 240, 0, 0,  0,  15, 6,  0, 0, 0,  15,  6,  0, 10, 48, 12, 64, 15, 65},
										   { 1,   0, 11, 31, 0, 2,  34,  48, 0, 0,  80, 240,  0, 0,  0, 80,  80, 0, 0,  0,  30, 10, 0, 0, 0,  20,  10, 0, 12, 51, 15, 52},
										   { 1,   0, 11, 26, 0, 2,  34,  48, 0, 0, 100, 200,  0, 0,  0, 80, 176, 0, 0,  0,  20, 10, 0, 0, 0,  20,  9,  0},
										   { 1, 0,  0, 0,    0, 0,  33,  39, 0, 0, 100, 112,  0, 0,  0, 50,  96, 0, 0,  0,  30,  6, 0, 0, 0,  20,  6,  0, 0},
										   { 1, 0,  0, 0,    0, 0,  33,  39, 0, 0, 100, 112,  0, 0,  0, 80,  96, 0, 0,  0,  25, 10, 0, 0, 0,  20,  8,  0, 0},
	     								   { 1, 0,  0, 0,    0, 0,  33,  39, 0, 0, 3000, 160,  0, 0,  0, 200, 120, 0, 0,  0,  30,  6, 0, 0, 0,  20,  6,  0,  1, 8, 83, 18, 84, 25, 85}};
	/**
	 * The row index comes from an enemy's stats[1]. Columns 0 and 1 are per-level multipliers for
	 * rewards[0] and [1], followed by (low, item id, high) triples on a 0..31 roll scale that
	 * prepareRewards reads from the last triple back.
	 */
	private static short[][] rewardTable = {{2, 2,  0, 71, 15, 16, 74, 25, 26, 72, 30},
	                                       {2, 2,  0, 71, 10, 11, 74, 20, 21, 72, 25, 26, 75, 30},
	                                       {4, 2,  0, 71, 16, 17, 74, 24, 28, 72, 30},
	                                       {8, 2,  0, 71, 16, 17, 74, 24, 28, 72, 30}};

	static int[] rewards = new int[8];
	static int rewardCount;

	/**
	 * Layout: [0] level, [1] exp (also read as the rewardTable row on enemies), [2..4] statTable
	 * ids whose rows add bonuses, four 5-wide blocks at 8, 13, 18 and 23 (current, max, base,
	 * growth, bonus), [28] levelTable row, [29] skill count, [30..36] skill ids.
	 */
	short[] stats = new short[37];
	/**
	 * Returns a value in 0..max-1 from the shared Random, or 0 when max is zero or negative.
	 */
	private static int randomInt(int max) {
		if (max <= 0)
			return 0;
		return Math.abs(random.nextInt()) % max;
	}
	
	/**
	 * 7 header bytes (party count, stageIndex, currentLevel, 4-byte gold) plus 34 bytes for each
	 * of three members: 7 + 3 * 34 = 109.
	 */
	static byte[] saveBuffer = new byte[109];
	/**
	 * expTable[level] is the exp needed to leave that level; index 15, the last, is the cap where
	 * advanceExp stops.
	 */
	public static final short[] expTable = {0, 10, 28, 47, 67, 88, 110, 133, 157, 182, 238, 315, 413, 532, 672, 833};
	/**
	 * Rows of 9 shorts addressed as id * 9. recalcStats adds columns 0..3 as bonuses to the four
	 * stat blocks; for moves, chooseMove reads column 0 and startAttack reads columns 1, 2, 3 and
	 * 6.
	 */
	public static final short[] statTable = {0, 0, 0, 0, -1, -1, 1, 0, -1, 0, 0, 2, 0, 54, 55, 1, 320, 1, 0, 0, 4, 0, 56, 57,
			1, 750, 1, 0, 0, 6, 0, 58, 59, 1, 1050, 1, 0, 0, 8, 0, 60, 61, 1, 4200, 1, 0, 0, 10, 5, 62, 63, 1, 12000, 1,
			0, 0, 2, 0, 64, 65, 1, 280, 7, 0, 0, 4, 0, 66, 67, 1, 600, 7, 0, 0, 6, 0, 68, 69, 1, 950, 7, 0, 0, 8, 0, 70,
			71, 1, 2800, 7, 0, 0, 2, 0, 64, 65, 1, 280, 7, 0, 0, 2, 0, 72, 73, 1, 750, 13, 0, 0, 2, 0, 72, 73, 1, 300,
			13, 0, 0, 2, 0, 72, 73, 1, 300, 13, 0, 0, 2, 0, 72, 73, 1, 300, 13, 0, 0, 2, 0, 72, 73, 1, 300, 13, 0, 0, 2,
			0, 72, 73, 1, 300, 13, 0, 0, 2, 0, 72, 73, 1, 300, 13, 0, 0, 2, 0, 72, 73, 1, 300, 13, 0, 0, 2, 0, 72, 73,
			1, 300, 13, 0, 0, 2, 0, 72, 73, 1, 300, 13, 0, 0, 0, 2, 74, 75, 2, 80, 25, 0, 0, 0, 4, 76, 77, 2, 400, 25,
			0, 0, 0, 6, 78, 79, 2, 1000, 25, 0, 0, 0, 8, 80, 81, 2, 3000, 25, 0, 0, 5, 10, 82, 83, 2, 10000, 25, 0, 0,
			0, 2, 84, 85, 2, 120, 31, 0, 0, 0, 4, 86, 87, 2, 600, 31, 0, 0, 0, 6, 88, 89, 2, 1200, 31, 0, 0, 0, 8, 90,
			91, 2, 3200, 31, 0, 0, 0, 2, 84, 85, 2, 120, 31, 0, 0, 0, 2, 92, 93, 2, 80, 37, 0, 0, 0, 4, 94, 95, 2, 380,
			37, 0, 0, 0, 6, 96, 97, 2, 800, 37, 0, 0, 0, 2, 92, 93, 2, 80, 37, 0, 0, 0, 2, 92, 93, 2, 80, 37, 0, 0, 0,
			2, 92, 93, 2, 80, 37, 0, 0, 0, 4, 94, 95, 2, 380, 37, 0, 0, 0, 6, 96, 97, 2, 800, 37, 0, 0, 0, 2, 92, 93, 2,
			80, 37, 0, 0, 0, 2, 92, 93, 2, 80, 37, -45, 1, 17, 0, 122, 123, -1, 20, 1, -35, 3, 17, 1, 124, 125, -2, 30,
			1, -70, 3, 17, 2, 126, 127, -2, 50, 1, -70, 0, 17, 2, 126, 127, -2, 80, 1, -70, 0, 17, 2, 126, 127, -2, 80,
			1, -45, 1, 18, 0, 128, 129, -1, 25, 7, -35, 3, 19, 0, 130, 131, -2, 30, 7, -70, 3, 18, 1, 132, 133, -2, 50,
			7, -70, 0, 18, 1, 132, 133, -2, 80, 7, -70, 0, 18, 1, 132, 133, -2, 80, 7, -120, 1, 20, 0, 134, 135, -1, 40,
			13, -100, 3, 20, 1, 136, 137, -2, 80, 13, -100, 0, 20, 0, 136, 137, -2, 80, 13, -100, 0, 20, 0, 136, 137,
			-2, 80, 13, -100, 0, 20, 0, 136, 137, -2, 80, 13, -60, 0, 20, 1, 134, 135, -1, 30, 13, -70, 0, 20, 0, 136,
			137, -2, 60, 13, -70, 0, 20, 0, 136, 137, -2, 60, 13, -70, 0, 20, 0, 136, 137, -2, 60, 13, -70, 0, 20, 0,
			136, 137, -2, 60, 13, 100, 0, 23, 0, 138, 139, -1, 15, 1, 150, 0, 23, 0, 140, 141, -1, 25, 1, 110, 0, 24, 0,
			142, 143, -2, 20, 7, 160, 0, 24, 1, 144, 145, -2, 35, 7, 2000, 0, 24, 2, 146, 147, -1, 35, 7, 2000, 0, 24,
			0, 146, 147, -1, 45, 7, 2000, 0, 24, 0, 146, 147, -1, 45, 7, 2000, 0, 24, 0, 146, 147, -1, 45, 7, 2000, 0,
			24, 0, 146, 147, -1, 45, 7, 2000, 0, 24, 0, 146, 147, -1, 45, 7, 110, 0, 0, 0, 98, 99, 0, 80, 49, 200, 0, 0,
			0, 100, 101, 0, 200, 49, 400, 0, 0, 0, 102, 103, 0, 500, 49, 0, 150, 0, 0, 104, 105, 0, 100, 53, 0, 220, 0,
			0, 106, 107, 0, 300, 53, 0, 400, 0, 0, 108, 109, 0, 700, 53, 120, 120, 0, 0, 110, 111, 0, 200, 57, 200, 200,
			0, 0, 112, 113, 0, 400, 57, 400, 400, 0, 0, 114, 115, 0, 900, 57, 2000, 0, 0, 0, 116, 117, 0, 600, 61, 0,
			2000, 0, 0, 118, 119, 0, 800, 61, 2000, 1000, 0, 0, 120, 121, 0, 1000, 61, -30, 2, 21, 0, 136, 137, -1, 20,
			13, -10, 1, 21, 1, 136, 137, -1, 20, 13, -50, 3, 22, 0, 136, 137, -1, 60, 13};
	
	static final byte[] shopStock = {71, 72, 73, 74, 75, 76, 77, 78, 79 };
	/**
	 * Count per item id, kept in 0..99 by addItem and saved as record 3.
	 */
	static byte[] itemCounts = new byte[statTable.length];
	/**
	 * Saved as 4 bytes at saveBuffer offset 3; event opcode 24 keeps it from dropping below 0.
	 */
	static int gold;
	
	static final short[][] dialogScript = {{1025, 3, 150}, {0, 2, 189, 0, 0, 190}, {0, 2, 192, 1025, 0, 193},
			{0, 2, 194, 0, 0, 195, 0, 2, 196, 1025, 0, 197, 0, 0, 198},
			{0, 0, 199, 1025, 0, 200, 0, 0, 201, 1025, 0, 202, 0, 2, 203, 0, 0, 204, 0, 1, 205, 0, 0, 206, 0, 1, 207,
			1025, 0, 208, 0, 2, 209, 1025, 0, 210}, {1025, 0, 211, 0, 2, 212, 0, 1, 213, 1025, 0, 214, 0, 0, 215},
			{0, 2, 216, 1025, 0, 217, 0, 2, 218, 1025, 0, 219, 0, 0, 220, 1025, 0, 221, 0, 2, 222, 1025, 0, 223, 0, 2,
			224, 0, 0, 225, 1025, 0, 226, 0, 0, 227, 1025, 0, 228, 0, 0, 229, 0, 0, 230, 0, 1, 231, 1025, 0, 232, 0, 0,
			233, 0, 2, 234, 0, 0, 235, 0, 1, 236, 1025, 0, 237, 0, 2, 238, 1025, 0, 239, 0, 1, 240, 0, 0, 241, 0, 1,
			242, 0, 0, 243, 1025, 0, 244},
			{1025, 0, 246, 0, 0, 247, 0, 2, 248, 0, 0, 249, 0, 1, 250, 0, 0, 251, 0, 1, 252, 1025, 0, 253, 0, 0, 254, 0,
			1, 255, 0, 0, 256, 1025, 0, 257}, {0, 0, 259, 0, 1, 260, 0, 0, 261, 1025, 0, 262},
			{0, 2, 263, 0, 2, 264, 0, 0, 265, 1025, 0, 266, 0, 0, 267, 0, 1, 268, 0, 0, 269, 0, 1, 270, 0, 2, 271, 1025,
			0, 272}, {0, 0, 273, 0, 0, 274, 0, 2, 275, 0, 0, 276, 0, 1, 277, 0, 0, 278}, {0, 2, 280},
			{0, 0, 281, 0, 1, 282, 0, 0, 283, 0, 2, 284, 0, 0, 285},
			{0, 0, 286, 0, 1, 287, 0, 2, 288, 0, 0, 289, 0, 1, 290, 0, 2, 291, 0, 0, 292}, {0, 2, 294, 0, 0, 295},
			{0, 2, 299},
			{0, 1, 301, 0, 0, 302, 0, 1, 303, 0, 1, 304, 0, 0, 305, 0, 1, 306, 0, 1, 307, 0, 0, 308, 0, 1, 309, 0, 0,
			310}, {0, 0, 297}, {1025, 3, 312, 0, 0, 313, 0, 0, 314, 1025, 3, 315, 0, 0, 316, 1025, 3, 317, 0, 0, 318},
			{1025, 3, 320, 0, 0, 321, 1025, 3, 322, 0, 0, 323, 1025, 3, 324, 0, 0, 325, 1025, 3, 326, 0, 0, 327, 1025,
			3, 328, 0, 0, 329}, {1025, 3, 331, 0, 0, 332, 1025, 3, 333, 0, 0, 334, 1025, 3, 335, 0, 0, 336},
			{0, 0, 338, 1025, 3, 339, 0, 0, 340},
			{1025, 3, 342, 0, 0, 343, 1025, 3, 344, 0, 0, 345, 1025, 3, 346, 0, 0, 347, 1025, 3, 348, 0, 0, 349, 1025,
			3, 350, 0, 0, 351}, {1025, 3, 353}, {1025, 3, 355}, {1025, 3, 357, 0, 0, 358},
			{1025, 3, 360, 0, 0, 361, 1025, 3, 362, 0, 0, 363, 1025, 3, 364, 0, 0, 365, 1025, 3, 366},
			{0, 1, 368, 0, 0, 369}, {0, 1, 371, 0, 0, 372, 0, 1, 373},
			{0, 0, 374, 0, 1, 375, 0, 0, 376, 0, 1, 377, 0, 0, 378}, {0, 0, 380}, {1025, 3, 382}, {1025, 3, 383},
			{0, 0, 384, 0, 1, 385, 0, 0, 386},
			{1025, 3, 387, 0, 1, 388, 0, 0, 389, 1025, 3, 390, 0, 1, 391, 1025, 3, 392, 0, 1, 393, 0, 0, 394, 1025, 3,
			395}, {0, 0, 396}, {1025, 3, 398, 0, 0, 399}, {0, 1, 400}, {0, 0, 401}, {1025, 3, 402},
			{1025, 3, 403, 0, 0, 404, 0, 1, 405, 0, 1, 406, 1025, 3, 407, 0, 1, 408, 0, 0, 409},
			{0, 0, 411, 1025, 3, 412},
			{0, 1, 413, 1025, 3, 414, 1025, 3, 415, 1025, 3, 416, 0, 1, 417, 0, 0, 418, 1025, 3, 419, 0, 0, 420, 1025,
			3, 421, 0, 0, 422, 0, 1, 423, 0, 0, 424, 1025, 3, 425, 1025, 3, 426}, {0, 0, 427, 1025, 3, 428, 0, 1, 429},
			{1025, 3, 431, 0, 1, 432}, {1025, 3, 434, 0, 1, 435}, {1025, 1, 437, 0, 0, 438}, {0, 1, 439},
			{0, 2, 440, 1025, 1, 441}, {0, 2, 442, 1025, 1, 443, 0, 2, 444, 1025, 1, 445},
			{0, 0, 446, 0, 1, 447, 0, 2, 448}, {1025, 3, 450, 0, 0, 451}, {1025, 3, 453, 0, 0, 454, 1025, 3, 455},
			{1025, 3, 457, 0, 0, 458}, {1025, 3, 460, 0, 0, 461}, {1025, 3, 463, 0, 0, 464}, {1025, 3, 466},
			{1025, 3, 468}, {1025, 3, 470, 0, 0, 471}, {1025, 3, 473, 0, 0, 474, 1025, 3, 475}, {0, 1, 477},
			{0, 0, 479, 0, 2, 480, 0, 1, 481}, {1025, 3, 483, 0, 0, 484}, {0, 1, 485}, {0, 0, 486, 0, 2, 487},
			{0, 0, 489}, {0, 1, 490, 0, 2, 491}, {0, 0, 493, 0, 0, 494, 0, 0, 495, 0, 0, 496, 0, 0, 497},
			{1025, 3, 499, 0, 0, 500}, {1025, 3, 501}, {0, 0, 502, 0, 1, 503}, {1025, 3, 504},
			{0, 0, 505, 0, 2, 506, 0, 1, 507, 0, 0, 508}, {0, 0, 510, 0, 2, 511}, {1025, 2, 513, 0, 0, 514},
			{1025, 2, 515}, {0, 2, 516}, {0, 0, 517, 0, 1, 518, 0, 0, 519, 0, 2, 520, 0, 1, 521, 0, 0, 522},
			{0, 0, 524}, {0, 2, 525, 0, 1, 526, 0, 0, 527, 0, 1, 528, 0, 0, 529}, {0, 0, 530},
			{0, 0, 532, 0, 0, 533, 0, 0, 534}, {1025, 0, 535, 0, 0, 536, 1025, 0, 537, 0, 0, 538, 0, 0, 539},
			{0, 0, 540, 0, 0, 541}, {0, 0, 542},
			{1025, 0, 543, 0, 2, 544, 0, 3, 545, 0, 0, 546, 0, 1, 547, 0, 2, 548, 0, 3, 549, 0, 3, 550, 0, 2, 551, 0, 3,
			552, 0, 3, 553, 0, 0, 554, 0, 3, 555, 0, 0, 556, 0, 3, 557, 0, 1, 558, 0, 3, 559, 1025, 0, 560, 0, 2, 561,
			0, 1, 562, 0, 0, 563},
			{0, 0, 565, 0, 1, 566, 0, 0, 567, 0, 1, 568, 0, 0, 569, 0, 0, 570, 0, 1, 571, 0, 0, 572, 0, 1, 573, 0, 0,
			574}, {0, 0, 576}, {0, 0, 578}, {0, 0, 580}, {0, 1, 581, 0, 0, 582, 0, 0, 583, 0, 1, 584}, {0, 0, 585},
			{0, 0, 586, 0, 1, 587},
			{0, 1, 588, 0, 0, 589, 0, 0, 590, 0, 1, 591, 0, 1, 592, 0, 0, 593, 0, 1, 594, 0, 0, 595, 0, 1, 596},
			{0, 0, 598, 0, 3, 599, 0, 0, 600, 0, 3, 601, 0, 0, 602, 1025, 0, 603, 0, 0, 604, 0, 3, 605, 0, 0, 606, 0, 1,
			607, 0, 3, 608, 0, 0, 609, 0, 3, 610, 0, 0, 611, 0, 3, 612, 0, 3, 613, 0, 3, 614, 0, 3, 615, 0, 0, 616, 0,
			3, 617, 0, 1, 618, 0, 0, 619, 0, 3, 620, 0, 1, 621, 0, 0, 622, 1025, 0, 623, 0, 0, 624, 1025, 0, 625, 0, 0,
			626}, {0, 0, 628}, {0, 0, 630, 0, 0, 631, 0, 0, 632},
			{0, 3, 634, 0, 0, 635, 0, 3, 636, 0, 3, 637, 0, 0, 638, 0, 3, 639, 0, 3, 640, 0, 0, 641},
			{0, 3, 642, 0, 0, 643, 0, 3, 644, 0, 0, 645, 0, 3, 646, 0, 0, 647, 0, 1, 648}, {0, 0, 649, 0, 1, 650},
			{0, 3, 651}, {0, 1, 652, 0, 1, 653, 0, 0, 654, 0, 3, 655, 0, 0, 656}, {0, 1, 657},
			{0, 3, 658, 0, 0, 659, 0, 1, 660, 0, 3, 661, 0, 1, 662, 0, 0, 663, 0, 1, 664},
			{0, 3, 665, 0, 1, 666, 0, 0, 667}, {0, 0, 669, 0, 0, 670, 0, 0, 671, 0, 0, 672}, {0, 0, 674}, {0, 0, 676},
			{0, 0, 678}, {0, 0, 680}, {0, 0, 682}, {0, 3, 684, 0, 0, 685}, {0, 0, 687},
			{0, 1, 688, 0, 1, 689, 0, 0, 690, 0, 1, 691, 0, 0, 692, 0, 3, 693, 0, 1, 694, 0, 3, 695}, {0, 0, 697}};

	private int moveCounter;
	/**
	 * Low bytes are bit flags read by isFlagSet and written by opcode 25. Bytes from 16 on mark
	 * opened chests, byte 63 holds the quest number, and opcode 6 writes any byte directly. All 64
	 * bytes are saved as record 4.
	 */
	private static byte[] flagBits = new byte[64];
	/**
	 * Order value of the flag mergeFlags chose last; a new 0x1000 arriving at or after it keeps
	 * the new flags unchanged.
	 */
	private int priority;
	
	/**
	 * Party action table. Index 0 is used on placement in battle, 6 by reset and endBattle, 7 by
	 * animateLiving, 4 and 9 for a hit, 5 for a knockout, 10 by the walking opcodes, and index 8
	 * carries 0x1000 to run handleCommand(1).
	 */
	private static short[] idleActionCodes = {2, 3, 4, 5, 6, 7, 1, 10, 4097, 11, 12, 13, 14};
	/**
	 * Entries of 5 shorts. runCommand reads column 0 as state, 1 as animation, 2 as the follow-up
	 * code and 4 as animParam. A hit applies action 4, which gives code 6 and entry {17, 11, 2}:
	 * state 17 with animation 11, and when that animation ends code 2 sets state 2 with animation
	 * 8.
	 */
	private static short[] idleActionScript = {1, 0, -1, 0, 0, 0, 0, -1, 0, 0, 2, 8, -1, 0, 0, 4, 14, 9, 0, 0, 3, 10, 8, 0, 0, 3, 9, 8, 0, 0, 17, 11, 2, 0, 0, 26, 13, -1, 0, 0, 3, 8, -1, 0, 0, 4, 8, -1, 0, 0, 5, 14, -1, 0, 0, 17, 12, 2, 0, 0, 27, 4, -1, 0, 0, 27, 0, -1, 0, 0, 27, 8, -1, 0, 0 };
	/**
	 * Same indices as idleActionCodes, used by enemies and NPCs. A -1 entry reaches runCommand as
	 * a negative code with no case, so it does nothing.
	 */
	private static short[] attackActionCodes = {0, -1, -1, 1, 3, 4, -1, -1, -1, -1, 6, 7};
	/**
	 * Action 10 gives code 6 and entry {27, 4, -1}, the same state and animation that idle action
	 * 10 reaches through code 12, so the walking opcodes work with either table.
	 */
	private static short[] attackActionScript = {2, 8, -1, 0, 0, 3, 9, 2, 0, 0, 3, 8, -1, 0, 0, 4, 11, 0, 0, 0, 5, 13, 5, 0, 0, 5, 14, -1, 0, 0, 27, 4, -1, 0, 0, 27, 0, -1, 0, 0 };

	/**
	 * Maps the tile at (tx, ty) on layer 0 to collision bits; tiles not listed give 0.
	 */
	public final int tileCollision(int tx, int ty) {
		int result;
		switch (Camera.tileAt(0, tx, ty)) {
		case 7:
			result = 16;
			break;
		case 10:
			result = 24;
			break;
		case 2:
			result = 16408;
			break;
		case 14:
			result = 32792;
			break;
		case 11:
			result = 4120;
			break;
		case 1:
			result = 280;
			break;
		case 3:
			result = 152;
			break;
		default:
			result = 0;
			break;
		}
		return result;
	}

	/**
	 * Only the hero (type 0) is blocked, getting 1536 against units carrying 0x40000, which reset
	 * sets on types 8-14.
	 */
	public final int blockFlags(Entity other) {
		int result = 0;
		Unit unit = (Unit) other;
		switch (type) {
		case 0:
			if ((unit.flags & 0x40000) != 0)
				result = 1536;
			break;
		}
		return result;
	}

	/**
	 * Combines a new contact's flags with earlier ones. For bits 0x8, one of 0x80, 0x1000 and
	 * 0x100 from oldFlags is carried over, in that order of preference, and its order is stored in
	 * priority. For bits 0x10, 0x4000 and 0x8000 are copied from oldFlags when the new flags lack
	 * 0x10, and otherwise survive only when both sides have them.
	 */
	public final int mergeFlags(int base, int order, int oldFlags, int bits,
			int newFlags) {
		int merged = newFlags | bits;
		switch (bits) {
		case 0x8:
			if ((oldFlags & 0x1180) != 0) {
				if ((oldFlags & 0x80) != 0) {
					merged |= 0x80;
					priority = order;
				} else if ((newFlags & 0x80) == 0)
					if ((oldFlags & 0x1000) != 0) {
						// A new 0x1000 that arrives at an equal or later order than the recorded
						// one is kept without updating priority.
						if ((((newFlags & 0x1000) != 0) && (order >= priority)))
							break;
						merged |= 0x1000;
						priority = order;
					} else if (((newFlags & 0x1000) == 0)
							&& ((oldFlags & 0x100) != 0)) {
						merged |= 0x100;
						priority = order;
					}
			}
			break;
		case 0x10:
			if ((newFlags & 0x10) == 0) {
				if ((oldFlags & 0x4000) != 0)
					merged |= 0x4000;
				if ((oldFlags & 0x8000) != 0)
					merged |= 0x8000;
			} else {
				if (((newFlags & 0x4000) != 0 ^ (oldFlags & 0x4000) != 0))
					merged &= 0xFFFFBFFF;
				if (((newFlags & 0x8000) != 0 ^ (oldFlags & 0x8000) != 0))
					merged &= 0xFFFF7FFF;
			}
			break;
		}
		return merged;
	}

	/**
	 * -1 means no action. A code with 0x1000 runs handleCommand and its returned index is applied
	 * in turn; handleCommand returns -1 in every case, so the chain stops after one step.
	 */
	public final void applyAction(int index) {
		if (index == -1)
			return;
		short code;
		if (((code = actions[index]) & 0x1000) != 0)
			applyAction(handleCommand(code & ~0x1000));
		else
			runCommand(code);
	}

	/**
	 * The low byte picks the entry at low byte * 5. In the high byte, 0x800 flips facing, 0x400
	 * restarts the animation even when state and animation match, 0x4000 passes 12 instead of 15
	 * to setAnimation, and 0x2000 zeroes stateTimer.
	 */
	private void runCommand(int code) {
		// Negative codes: -5 enables, -4 disables, -3 pauses and -2 resumes; any other negative
		// code is ignored.
		if (code < 0) {
			switch (code) {
			case -5:
				setEnabled(true);
				break;
			case -4:
				setEnabled(false);
				return;
			case -3:
				setPaused(true);
				return;
			case -2:
				setPaused(false);
				return;
			}
			return;
		}
		int group = code & 0xff00;
		int offset = (code & 0xff) * 5;
		Unit unit = this;
		int mirror = ((group & 0x800) != 0) ? 1 : 0;
		int newState = unit.actionScript[offset] & 0xff;
		short timer = unit.actionScript[offset + 1];
		unit.nextAction = unit.actionScript[(offset + 2)];
		unit.animParam = unit.actionScript[(offset + 4)];
		// Only a change of state or animation, or bit 0x400, calls setAnimation; otherwise a flip
		// is applied alone through setFlipped.
		if ((newState != unit.state) || (timer != unit.anim)
				|| ((group & 0x400) != 0)) {
			if (mirror != 0)
				unit.flipped = (!unit.flipped);
			unit.state = newState;
			unit.setAnimation(timer, ((group & 0x4000) == 0) ? 15 : 12);
		} else if (mirror != 0)
			unit.setFlipped((unit.flipped ^ true), 15);
		if ((group & 0x2000) != 0)
			unit.stateTimer = 0;
	}

	/**
	 * Command 1 queues action 0 unless state is 4, plays effect 23, and returns -1 so applyAction
	 * stops.
	 */
	private int handleCommand(int command) {
		switch (command) {
		case 1:
			if (state != 4)
				pendingAction = 0;
			playEffect(23, 0, false);
			break;
		}
		return -1;
	}

	/**
	 * Clears per-unit state, then the type picks stats, skills and action tables. Types 0-3 are
	 * party members (0 is also the hero, with starting items and gold), 4-7 enemies with a random
	 * level, 8-14 units flagged 0x40000 so the hero can target them, 34 hidden portals and 35
	 * hidden event triggers; any other type cannot act.
	 */
	public final void reset() {
		animParam = 0;
		collision = 0;
		playerControlled = false;
		triggersScripts = false;
		pushable = false;
		entityCollision = false;
		mapCollision = false;
		state = 0;
		stateTimer = 0;
		nextAction = -1;
		flags = 0;
		activeUnit = null;
		active = true;
		dialog = 0;
		playerSide = true;
		actionTimer = 0;
		// Skill count; addSkill appends after it, so reset starts each unit with an empty skill
		// list.
		stats[29] = 0;
		int next = -1;
		switch (type) {
		case 0:
			enlist(0);
			this.mapCollision = true;
			this.entityCollision = true;
			this.playerControlled = true;
			this.triggersScripts = true;
			loadStats(0, 8);
			addSkill(41);
			addSkill(42);
			addSkill(61);
			addItem(71, 4);
			addItem(74, 2);
			gold = 100;
			// Moves the hero onto the entity with the saved checkpoint id.
			if (savedCheckpoint >= 0) {
				Entity ent = findById(savedCheckpoint);
				setPosition(ent.posX, ent.posY, true);
			}
			this.actions = idleActionCodes;
			this.actionScript = idleActionScript;
			// Action 6 maps to code 1, the idle entry {0, 0, -1}: state 0, animation 0, no
			// follow-up.
			next = 6;
			break;
		case 1:
			loadStats(1, 9);
			addSkill(46);
			addSkill(47);
			addSkill(61);
			addSkill(63);
			this.actions = idleActionCodes;
			this.actionScript = idleActionScript;
			next = 6;
			break;
		case 2:
			loadStats(2, 10);
			addSkill(61);
			this.actions = idleActionCodes;
			this.actionScript = idleActionScript;
			next = 6;
			break;
		case 3:
			loadStats(3, 16);
			addSkill(61);
			this.actions = idleActionCodes;
			this.actionScript = idleActionScript;
			next = 6;
			break;
		case 4:
		case 5:
		case 6:
		case 7:
			// Records the spawn velocity axis so patrolling in update can turn along it.
			updatePatrolAxis();
			this.playerSide = false;
			if (this.type == 7) {
				loadStats(6, 12);
			} else if (this.type == 5) {
				// 1 + randomInt(3) is 1..3, so type 5 gets level 25..27, type 6 gets 16..18 and
				// type 4 gets 13..15; type 7 is fixed at 12.
				loadStats(5, randomInt(3) + 1 + 24);
			} else if (this.type == 6) {
				loadStats(5, randomInt(3) + 1 + 15);
			} else {
				loadStats(4, randomInt(3) + 1 + 12);
			}
			this.state = 0;
			this.actions = attackActionCodes;
			this.actionScript = attackActionScript;
			break;
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
			updatePatrolAxis();
			dialog = 0;
			this.flags |= 0x40000;
			this.state = 0;
			this.actions = attackActionCodes;
			this.actionScript = attackActionScript;
			break;
		case 14:
			// Chest already opened: collectItem sets flagBits[16 + anim - 1] to 1, so the chest is
			// disabled when it is created again.
			if (flagBits[16 + anim - 1] > 0)
				setEnabled(false);
			this.flags |= 0x40000;
			break;
		case 34:
			visible = false;
			break;
		case 35:
			// When isMobile() holds and the flag numbered by anim is clear, the script starts at
			// once instead of waiting for the hero to step into triggerArea.
			if (isMobile() && !isFlagSet(anim)) {
				state = 1;
				eventRunning = true;
			}
			// anim selects the event script, and actionTimer starts as its program counter.
			actionScript = eventScripts[anim];
			actionTimer = 0;
			visible = false;
			break;
		default:
			canAct = false;
			break;
		}
		// Only types 0-3 set next; for every other type applyAction(-1) does nothing.
		applyAction(next);
	}

	/**
	 * Runs one frame for this unit: finishes a completed animation with its follow-up code, runs
	 * the type's logic, counts stateTimer up, then applies the action queued in pendingAction.
	 */
	public final void update() {
		this.pendingAction = -1;

		if (this.actionDelay == -1)
			this.actionDelay = 0;

		// nextAction is a raw code, so it goes to runCommand without the actions table; only
		// non-negative codes with 0x1000 go to handleCommand.
		if ((this.nextAction != -1) && (this.animationDone)) {
			if (((this.nextAction & 0x1000) != 0) && (this.nextAction >= 0))
				applyAction(handleCommand(this.nextAction & ~0x1000));
			else {
				runCommand(this.nextAction);
			}
		}
		switch (this.type) {
		case 0:
		case 1:
		case 2:
		case 3: {
			Unit unit = this;

			switch (unit.state) {
			case 0: {
				boolean keyHandled = false;
				// Pointer positions are in screen space, so the camera offset is added before hit
				// testing against map boxes.
				if (Screen.isPressed(Screen.POINTER)) {
					int px = Screen.pointerX + Camera.camX;
					int py = Screen.pointerY + Camera.camY;
					int key;
					// a tap on the highlighted target acts on it, otherwise it walks towards the tap
					if (target != null && Util.contains(target.hitBox, px, py)) {
						key = 16388;
					} else {
						int dx = px - hero.posX;
						int dy = py - hero.posY;
						// The larger axis picks the direction key: a tap at dx = 30, dy = -10
						// gives 900 > 100 and posts 16387.
						if (dx * dx > dy * dy)
							key = dx >= 0 ? 16387 : 16386;
						else
							key = dy >= 0 ? 16385 : 16384;
					}
					// Posts the key under both event types 0 and 4.
					Screen.postEvent(0, key);
					Screen.postEvent(4, key);
				}
				for (int i = 0; i < MOVE_KEYS.length; i++) {
					if (Screen.isPressed(MOVE_KEYS[i])) {
						// The held key's index i selects walking animation i + 4; with no key
						// held, anim & 3 keeps the facing within animations 0..3.
						unit.setAnimation(i + 4, 1039);
						keyHandled = true;
						break;
					}
				}
				if (!keyHandled)
					unit.setAnimation(0 + (unit.anim & 3), 1039);
				// Rebuilt every frame: the nearest unit flagged 0x40000 that is under 50 away
				// becomes target.
				target = null;
				Unit cand = (Unit) head;
				int nearest = 50;
				for (; cand != null; cand = (Unit) cand.next) {
					int dist;
					if ((cand.flags & 0x40000) != 0
							&& (dist = Util.distance(cand.posX - unit.posX, cand.posY - unit.posY)) < nearest) {
						nearest = dist;
						target = cand;
					}
				}
				if (target != null) {
					targetMarker.visible = true;
					switch (target.type) {
					case 14:
						targetMarker.visible = false;
						break;
					}
					targetMarker.setAnimation(0, 1024);
					targetMarker.setPosition(target.posX, target.posY, false);
					// This break leaves the state switch, so the hide below runs only when there
					// is no target.
					break;
				}
				targetMarker.visible = false;
				break;
			}
			// Attack state. startAttack runs while params[0] differs from posX. Once the animation
			// ends, camera effects stop, and the turn ends when the struck unit's isTurnOver
			// reports it, which cannot happen before that unit's countdown of 25 set by
			// startAttack runs out.
			case 3:
				if (unit.params[0] - unit.posX != 0) {
					unit.startAttack();
					Camera.startFlash();
				}
				if (unit.animationDone) {
					Camera.flashing = false;
					Camera.shaking = false;
					if (unit.activeUnit.isTurnOver())
						unit.pendingAction = 0;
				}
				break;
			case 4:
				// Holds state 4 for actionTimer frames after the animation ends, then queues
				// action 0.
				if (unit.animationDone && --unit.actionTimer <= 0)
					unit.pendingAction = 0;
				break;
			default:
				break;
			}
			break;
		}
		case 4:
		case 5:
		case 6:
		case 7:
		case 10:
		case 11:
		case 12:
		case 13: {
			Unit unit = this;

			switch (unit.state) {
			case 0:
				// Patrol: a stopped unit waits 30 frames, then walks the other way. anim pairs 2k
				// and 2k + 1 are opposite facings, so anim 0 becomes walking animation 5.
				if (unit.patrolAxis != 0) {
					if ((unit.velX == 0) && (unit.velY == 0)) {
						if (++unit.stateTimer >= 30) {
							unit.setAnimation((((unit.anim & 0x1) != 0) ? unit.anim - 1
									: unit.anim + 1) + 4, 15);
						}
					} else if ((!Util.contains(unit.triggerArea, unit.posX + unit.velX, unit.posY
									+ unit.velY))
							|| (unit.collision != 0)) {
						// Stops before a step would leave triggerArea, or after a collision.
						unit.stopWalking();
					}
				}
				// An enemy sees the hero when the hero is inside its triggerArea and closer than
				// 50; the hero is frozen and the enemy runs straight at it.
				if ((!unit.playerSide)
						&& (Util.intersects(unit.triggerArea, hero.hitBox))
						&& (Util.distance(unit.posX - hero.posX, unit.posY - hero.posY) < 50)) {
					unit.state = 1;
					hero.canAct = false;
					Unit h2 = hero;
					Unit self2 = unit;
					unit.faceTarget(h2);
					self2.setAnimation((self2.anim + 4), 15);
					// Chase speed is the magnitude of the unit's own speed, or 1280 when it has
					// none.
					int speed;
					if ((speed = self2.speedX != 0 ? self2.speedX
							: self2.speedY) < 0) {
						speed = -speed;
					} else if (speed == 0) {
						speed = 1280;
					}
					int ang = Util.angle(h2.posX
							- self2.posX, h2.posY
							- self2.posY, true);
					self2.setVelX(Util.scaleCos(speed, ang));
					self2.setVelY(Util.scaleSin(speed, ang));
				}
				break;
			// While closing in, coming within 20 of the hero starts the encounter.
			case 1:
				if (Util.distance(unit.posX - hero.posX,
						unit.posY - hero.posY) < 20)
					unit.startEncounter();
				break;
			case 3:
				if (unit.params[0] - unit.posX != 0)
					unit.startAttack();
				if (unit.animationDone) {
					Camera.flashing = false;
					Camera.shaking = false;
					if (unit.activeUnit.isTurnOver())
						unit.pendingAction = 0;
				}
				break;
			default:
				break;
			}
			break;
		}
		case 14: //chest
			// collectItem sets anim 46; the chest disappears once its message is closed.
			if (anim == 46 && !GameScreen.messageVisible)
				setEnabled(false);
			break;
		case 34: {
			Unit unit = this;
			// The portal is used whenever the hero's hitBox overlaps it.
			if (Util.intersects(hitBox, hero.hitBox))
				unit.usePortal();
			break;
		}
		case 35: {
			// event script interpreter
			Unit unit = this;
			// The script waits until the hero enters triggerArea while the flag numbered by anim
			// is clear.
			if (unit.state == 0) {
				if ((!Util.intersects(unit.triggerArea, hero.hitBox))
						|| (isFlagSet(unit.anim))) {
					break;
				}
				unit.state = 1;
				unit.lastAction = -1;
				eventRunning = true;
				unit.activate();
			}
			// Opcodes run back to back in one frame until one waits (advance = 0) or yields
			// (running = false). A wait leaves actionTimer on the same opcode so it is retried
			// next frame; a yield moves past it first.
			boolean running = true;
			// skipCount is 1 plus the operand count of the opcode just run.
			int skipCount = 1;
			while (running) {
				int advance = 1;
				Unit other;
				switch (unit.actionScript[unit.actionTimer]) {
				// End: disables the trigger so the script does not run again.
				case -1:
					unit.setEnabled(false);
					eventRunning = false;
					advance = 0;
					break;
				case 0:
					// Opcode 0 (id, action, facing) applies the action, then sets facing 0..3, or
					// keeps the old facing when the operand is negative.
					if ((other = (Unit) findById(unit.actionScript[(unit.actionTimer + 1)])) != null) {
						int facing = other.anim & 0x3;
						other.applyAction(unit.actionScript[(unit.actionTimer + 2)]);
						if (unit.actionScript[(unit.actionTimer + 3)] >= 0) {
							other.setAnimation((other.anim & ~3)
									+ unit.actionScript[(unit.actionTimer + 3)], 15);
						} else {
							other.setAnimation((other.anim & ~3) + facing, 15);
						}
					}
					skipCount = 4;
					break;
				case 1:
					// Opcode 1 waits until stateTimer reaches the operand. stateTimer restarts
					// only when the previous opcode was not also a wait, so two waits in a row
					// share one count.
					if (unit.lastAction != 1)
						unit.stateTimer = 0;
					if (unit.stateTimer < unit.actionScript[(unit.actionTimer + 1)])
						advance = 0;
					skipCount = 2;
					break;
				// Opcode 2 (id, then spawn's four arguments) creates a unit and gives it the id
				// that later opcodes use with findById.
				case 2:
					(other = (Unit) spawn(unit.actionScript[(unit.actionTimer + 2)],
							unit.actionScript[(unit.actionTimer + 3)],
							unit.actionScript[(unit.actionTimer + 4)],
							unit.actionScript[(unit.actionTimer + 5)])).id = unit.actionScript[(unit.actionTimer + 1)];
					skipCount = 6;
					break;
				case 3:
					if ((other = (Unit) findById(unit.actionScript[(unit.actionTimer + 1)])) != null)
						other.setPosition(unit.actionScript[(unit.actionTimer + 2)],
								unit.actionScript[(unit.actionTimer + 3)],
								true);
					skipCount = 4;
					break;
				case 4:
					if ((other = (Unit) findById(unit.actionScript[(unit.actionTimer + 1)])) != null)
						other.setEnabled(false);
					skipCount = 2;
					break;
				case 5:
					// Opens the dialog and yields for this frame; the script continues from the
					// next opcode on a later update.
					GameScreen.openDialog(unit.actionScript[(unit.actionTimer + 1)]);
					running = false;
					skipCount = 2;
					break;
				case 6:
					// Writes a whole byte of flagBits, unlike opcode 25, which changes one bit.
					flagBits[unit.actionScript[(unit.actionTimer + 1)]] = (byte) unit.actionScript[(unit.actionTimer + 2)];
					skipCount = 3;
					break;
				case 7:
					if ((other = (Unit) findById(unit.actionScript[(unit.actionTimer + 1)])) != null)
						other.startEncounter();
					skipCount = 2;
					break;
				case 8:
					// Waits while a battle is active or wipeX >= 0, so a script that starts an
					// encounter resumes after it.
					if ((GameScreen.battleActive) || (GameScreen.wipeX >= 0)) {
						advance = 0;
					}
					skipCount = 1;
					break;
				case 9:
					setQuest(unit.actionScript[(unit.actionTimer + 1)], true);
					running = false;
					skipCount = 2;
					break;
				case 10:
					// Opcode 10 (id, x) walks the unit horizontally to x. Within one step (|posX -
					// x| <= |velX|) it snaps to x and moves on; otherwise a stopped unit gets
					// action 10 and faces +0 when x is to its left or +1 otherwise, and the script
					// waits.
					if ((other = (Unit) findById(unit.actionScript[(unit.actionTimer + 1)])) != null)
						if (Math.abs(other.posX
								- unit.actionScript[(unit.actionTimer + 2)]) <= Math
								.abs(other.velX))
							other.setPosition(
									unit.actionScript[(unit.actionTimer + 2)],
									other.posY, true);
						else {
							if (other.velX == 0) {
								other.applyAction(10);
								other.setAnimation(
										other.anim
												+ ((other.posX > unit.actionScript[(unit.actionTimer + 2)]) ? 0
														: 1),
										15);
							}
							advance = 0;
						}
					skipCount = 3;
					break;
				case 11:
					// Same as opcode 10 on the y axis: facing +3 when posY is greater than the
					// target, otherwise +2.
					if ((other = (Unit) findById(unit.actionScript[(unit.actionTimer + 1)])) != null)
						if (Math.abs(other.posY
								- unit.actionScript[(unit.actionTimer + 2)]) <= Math
								.abs(other.velY))
							other.setPosition(other.posX,
									unit.actionScript[(unit.actionTimer + 2)],
									true);
						else {
							if (other.velY == 0) {
								other.applyAction(10);
								other.setAnimation(
										other.anim
												+ ((other.posY > unit.actionScript[(unit.actionTimer + 2)]) ? 3
														: 2),
										15);
							}
							advance = 0;
						}
					skipCount = 3;
					break;
				case 12:
					// Detaches the camera and sets both the total and the remaining scroll to the
					// operand.
					Camera.follow = null;
					Camera.scrollTotal = unit.actionScript[(unit.actionTimer + 1)];
					Camera.scrollRemaining = unit.actionScript[(unit.actionTimer + 1)];
					skipCount = 2;
					break;
				case 13:
					Camera.centerOn(unit.actionScript[(unit.actionTimer + 1)],
							unit.actionScript[(unit.actionTimer + 2)]);
					// Waits while the camera still has scroll remaining.
					if (Camera.scrollRemaining > 0)
						advance = 0;
					skipCount = 3;
					break;
				case 14:
					Camera.follow = (Unit) findById(unit.actionScript[(unit.actionTimer + 1)]);
					skipCount = 2;
					break;
				case 15:
					if ((other = (Unit) findById(unit.actionScript[(unit.actionTimer + 1)])) != null)
						other.enlist(unit.actionScript[(unit.actionTimer + 2)]);
					skipCount = 3;
					break;
				case 16:
					GameScreen.showMessageText(GameScreen.texts[unit.actionScript[(unit.actionTimer + 1)]]);
					running = false;
					skipCount = 2;
					break;
				case 17:
					if ((other = (Unit) findById(unit.actionScript[(unit.actionTimer + 1)])) != null)
						other.usePortal();
					skipCount = 2;
					break;
				case 18: //removeNpc
					if ((other = (Unit) findById(unit.actionScript[(unit.actionTimer + 1)])) != null) {
						// Removes the unit from the side's list and shifts later entries left: [A,
						// B, C] minus B gives [A, C, null] with count 2. On side 0, list[0]
						// becomes hero and camera target again.
						short side = unit.actionScript[(unit.actionTimer + 2)];
						Unit[] list = units[side];
						int count = 0;
						boolean removed = false;
						for (int k = 0; k < list.length; k++) {
							if (list[k] == null)
								break;
							count++;
							if (list[k] == other) {
								removed = true;
								count--;
							}
							if (removed)
								list[k] = (k < list.length - 1 ? list[k + 1]
										: null);
						}
						unitCounts[side] = count;
						if (side == 0)
							Camera.follow = hero = list[0];
					}
					skipCount = 3;
					break;
				case 19:
					Camera.requestLevel(unit.actionScript[(unit.actionTimer + 1)]);
					skipCount = 2;
					break;
				case 20: //save
					// The save records the hero at the script's (x, y) rather than where the hero
					// stands; the real position is then restored.
					int savedX = hero.posX;
					int savedY = hero.posY;
					hero.setPosition(unit.actionScript[(unit.actionTimer + 1)],
							unit.actionScript[(unit.actionTimer + 2)], false);
					saveGame("sj2", 2);
					hero.setPosition(savedX, savedY, false);
					GameScreen.showMessageText("自动保存游戏完成");
					running = false;
					skipCount = 3;
					break;
				case 21:
					if ((other = (Unit) findById(unit.actionScript[(unit.actionTimer + 1)])) != null) {
						Camera.centerOn(other.posX, other.posY);
						if (Camera.scrollRemaining > 0)
							advance = 0;
					}
					skipCount = 2;
					break;
				case 22: //setDialog
					if ((other = (Unit) findById(unit.actionScript[(unit.actionTimer + 1)])) != null)
						other.dialog = unit.actionScript[(unit.actionTimer + 2)];
					skipCount = 3;
					break;
				case 23:
					if ((other = (Unit) findById(unit.actionScript[(unit.actionTimer + 1)])) != null)
						other.startPath(unit.actionScript[(unit.actionTimer + 2)],
								unit.actionScript[(unit.actionTimer + 3)],
								unit.actionScript[(unit.actionTimer + 4)],
								unit.actionScript[(unit.actionTimer + 5)]);
					skipCount = 6;
					break;
				case 24:
					// Opcode 24 (id, amount): id 0 changes gold, floored at 0; other ids go
					// through addItem and are clamped to 0..99.
					if (unit.actionScript[(unit.actionTimer + 1)] == 0) {
						short delta = unit.actionScript[(unit.actionTimer + 2)];
						if ((gold += delta) < 0)
							gold = 0;
					} else
						addItem(unit.actionScript[(unit.actionTimer + 1)],
								unit.actionScript[(unit.actionTimer + 2)]);
					skipCount = 3;
					break;
				case 25: {
					short bit = unit.actionScript[(unit.actionTimer + 1)];
					short value = unit.actionScript[(unit.actionTimer + 2)];
					// Bit n lives at byte n >> 3 under mask 1 << (n & 7); for example, bit 17 is
					// byte 2, mask 2.
					int bitPos = bit & 7;
					int index = bit - bitPos >> 3;
					int mask = 1 << bitPos;
					if (value == 0)
						flagBits[index] &= ~mask;
					else
						flagBits[index] |= mask;
					skipCount = 3;
					break;
				}
				case 26: //endmove
					// Rearms the trigger: with state 0 and actionTimer 0, the script restarts from
					// its start the next time the hero enters triggerArea while the flag is clear.
					unit.state = 0;
					unit.actionTimer = 0;
					eventRunning = false;
					advance = 0;
					break;
				case 27:
					if ((other = (Unit) findById(unit.actionScript[(unit.actionTimer + 1)])) != null) {
						// Opcode 27 (id, level) reloads stats at that level from the unit's own
						// levelTable row, then appends each skill whose threshold is at or below
						// the level. Row 0 has (9, 43) and (11, 62), so level 12 adds both;
						// loadStats leaves stats[29] alone, so these are added after the skills
						// already held.
						other.loadStats(other.stats[28],
								unit.actionScript[(unit.actionTimer + 2)]);
						short amount = unit.actionScript[(unit.actionTimer + 2)];
						short levelIndex = other.stats[28];
						short[] table = levelTable[levelIndex];
						for (int k = 28; k < table.length && k + 1 < table.length; k += 2) {
							if (table[k] <= amount)
								other.addSkill(table[k + 1]);
						}
					}
					skipCount = 3;
					break;
				default:
					break;
				}
				// Stored before advancing so the next opcode can see which one ran.
				unit.lastAction = unit.actionScript[unit.actionTimer];
				if (advance != 0) {
					unit.actionTimer += skipCount;
				} else {
					running = false;
				}
			}
			break;
		}
		default:
			break;
		}
		// Counts frames for patrol turns and script waits.
		this.stateTimer += 1;
		moveCounter -= 1;

		if (this.pendingAction != -1)
			applyAction(this.pendingAction);
	}

	/**
	 * Copies the first 28 row values into stats, records the row in stats[28], caps the level at
	 * 99, and fills the four stat blocks to their maxima. The row's column 0 is overwritten by the
	 * level.
	 */
	private void loadStats(int row, int level) {
		System.arraycopy(levelTable[row], 0, stats, 0, 28);
		stats[28] = (short) row;
		stats[0] = (short) Math.min(level, 99);
		recalcStats(false, true);
	}

	/**
	 * Packs the party into saveBuffer, then writes it, itemCounts and flagBits as records 2, 3 and
	 * 4 under name. Each member uses 33 of its 34 bytes: type, posX and posY (4 each), a level
	 * byte, 4-byte exp, three id bytes, 4-byte stats[8] and stats[13], then the skill count and
	 * seven skill bytes. Single bytes keep only the low 8 bits.
	 */
	public static void saveGame(String name, int slot) {
		int i = unitCounts[0];
		saveBuffer[0] = (byte) i;
		saveBuffer[1] = (byte) GameScreen.stageIndex;
		saveBuffer[2] = (byte) GameScreen.currentLevel;

		Util.writeInt(saveBuffer, 3, gold);
		for (i = 0; i < unitCounts[0]; i++) {
			Unit unit = units[0][i];
			// Member i starts at 7 + 34 * i, so member 2 starts at 75.
			int pos = i * 34 + 7;
			saveBuffer[pos++] = (byte) unit.type;
			Util.writeInt(saveBuffer, pos, unit.posX);
			pos += 4;
			Util.writeInt(saveBuffer, pos, unit.posY);
			pos += 4;
			int s;
			for (s = 0; s < 5; s++)
				if (s != 1) {
					saveBuffer[pos++] = (byte) unit.stats[s];
				} else {
					Util.writeInt(saveBuffer, pos, unit.stats[s]);
					pos += 4;
				}
			Util.writeInt(saveBuffer, pos, unit.stats[8]);
			pos += 4;
			Util.writeInt(saveBuffer, pos, unit.stats[13]);
			pos += 4;
			for (s = 0; s < 8; s++)
				saveBuffer[(pos++)] = (byte) unit.stats[s + 29];
		}
		Screen.saveRecord(name, true, 2, saveBuffer, 0, saveBuffer.length);
		Screen.saveRecord(name, true, 3, itemCounts, 0, itemCounts.length);
		Screen.saveRecord(name, true, 4, flagBits, 0, flagBits.length);
	}

	/**
	 * Mode 1 only reads flagBits and saveBuffer from storage and reports whether the buffer read
	 * returned data. Any other mode rebuilds the party from the saveBuffer already in memory, then
	 * sets gold and reads item counts.
	 */
	public static boolean loadGame(String name, int unused, int mode,
			short[] override) {
		if (mode == 1) {
			Screen.saveRecord(name, false, 4, flagBits, 0, flagBits.length);
			if (Screen.saveRecord(name, false, 2, saveBuffer, 0,
					saveBuffer.length) > 0)
				return true;
			return false;
		}
		// A zero count still restores one member.
		if (saveBuffer[0] == 0) {
			saveBuffer[0] = 1;
		}
		int pos = 7;
		for (int i = 0; i < saveBuffer[0]; i++) {
			Unit unit;
			// override replaces the first member's spawn arguments with override[1..4]; on stage 0
			// loading stops right after that, leaving stats, gold and items untouched.
			if ((override != null) && (i == 0))
				unit = (Unit) spawn(override[1], override[2], override[3], override[4]);
			else {
				unit = (Unit) spawn(saveBuffer[pos], -1, Util.readInt(saveBuffer,
						pos + 1), Util.readInt(saveBuffer, pos + 5));
			}
			unit.register();
			if ((override != null) && (GameScreen.stageIndex == 0))
				return true;
			int p = pos + 9;
			for (int s = 0; s < 5; s++)
				if (s != 1) {
					// & 0xFF reads the bytes back as 0..255, matching the truncation in saveGame.
					unit.stats[s] = (short) (saveBuffer[(p++)] & 0xFF);
				} else {
					unit.stats[s] = (short) Util.readInt(
							saveBuffer, p);
					p += 4;
				}
			unit.setStat(8, Util.readInt(saveBuffer, p));
			p += 4;
			unit.setStat(13, Util.readInt(saveBuffer, p));
			p += 4;
			for (int s = 0; s < 8; s++)
				unit.stats[s + 29] = (short) (saveBuffer[(p++)] & 0xFF);
			// Recomputes the maxima from the restored level and ids; blocks 8 and 13 keep the
			// loaded current values, while blocks 18 and 23 are refilled.
			unit.recalcStats(true, true);
			// Members after the first join side 0 here, and enlist hides them and stops them
			// acting because they are not the hero.
			if (i != 0)
				unit.enlist(0);
			pos += 34;
		}

		gold = Util.readInt(saveBuffer, 3);
		Screen.saveRecord(name, false, 3, itemCounts, 0, itemCounts.length);
		return true;
	}

	/**
	 * Horizontal velocity wins when both axes are moving.
	 */
	private void updatePatrolAxis() {
		if (this.velX != 0) {
			this.patrolAxis = 1;
			return;
		}
		if (this.velY != 0) {
			this.patrolAxis = 2;
			return;
		}
		this.patrolAxis = 0;
	}

	/**
	 * Undoes the +4 that walking adds to the animation and restarts stateTimer for the next patrol
	 * wait.
	 */
	private void stopWalking() {
		if ((this.velX != 0) || (this.velY != 0)) {
			setAnimation(this.anim - 4, 15);
			this.stateTimer = 0;
		}
	}

	/**
	 * For each block j = 0..3 (at 8, 13, 18 and 23), sums statTable[id * 9 + j] over the positive
	 * ids in stats[2..4] into the bonus slot, then recalculates that block. Only blocks 8 and 13
	 * keep their current value when z is true. Id 1's row starts {0, 0, 2, 0}, so it adds 2 to
	 * block 18's bonus, stats[22].
	 */
	public final void recalcStats(boolean z, boolean z1) {
	    int i = 8;
	    for (int j = 0; j < 4; j++) {
	      int dataSum = 0;
	      for (int k = 2; k <= 4; k++) {
	        short itemId;
	        if ((itemId = stats[k]) <= 0)
	          continue;
	        dataSum += statTable[9 * itemId + j];
	      }
	      stats[i + 4] = (short)dataSum;
	      recalcStat(i, (j == 0) || (j == 1) ? z : false);
	      i += 5;
	    }
	  }
	
	/**
	 * max = bonus + base + (level * growth >> 3). Row 0 at level 8 with no bonus gives block 8 a
	 * max of 0 + 80 + (8 * 200 >> 3) = 280; current is then set to the old current (z) or to max,
	 * through setStat's clamps.
	 */
	private void recalcStat(int statIndex, boolean z) {
	    stats[statIndex + 1] = (short)(stats[statIndex + 4] + stats[(statIndex + 2)] +
	      (stats[0] * stats[(statIndex + 3)] >> 3));
	    setStat(statIndex, stats[(statIndex + (z ? 0 : 1))]);
	  }
	
	/**
	 * For stat blocks (index >= 8) the value is capped at stats[index + 1], the block's max; at or
	 * below that it is floored at 0. The returned stored value is what startAttack compares with 0
	 * to detect a knockout.
	 */
	public final int setStat(int index, int value) {
		if ((index >= 8) && (value > this.stats[(index + 1)])) {
			value = this.stats[(index + 1)];
		} else if (value < 0)
			value = 0;
		this.stats[index] = (short) value;
		return value;
	}

	public final int addStat(int index, int delta) {
		return setStat(index, this.stats[index] + delta);
	}

	public final int getStat(int index) {
		return this.stats[index];
	}

	/**
	 * statTable row offset for the id held in stats[index].
	 */
	public final int getEquip(int index) {
		return this.stats[index] * 9;
	}

	/**
	 * Grants at most one level per call and carries the excess. Level 2 with 20 exp gaining 10
	 * reaches 30 >= 28, giving level 3 with 2 exp. Returns the new level, 0 when no level is
	 * gained, or -1 at or past the cap of 15. Reaching the cap sets exp to 0.
	 */
	public final int advanceExp(int amount) {
		int level;
		int result;
		if ((level = this.stats[0]) >= expTable.length - 1)
			result = -1;
		else {
			int exp;
			if ((exp = amount + this.stats[1]) >= expTable[level]) {
				exp -= expTable[level];
				level++;
				if (level == expTable.length - 1)
					exp = 0;
				this.stats[0] = (short) level;
				int i;
				// A level-up refills all four blocks, at 8, 13, 18 and 23, to their new maxima.
				for (i = 0; 8 + i < 28; i += 5)
					recalcStat(8 + i, false);
				result = level;
			} else
				result = 0;
			this.stats[1] = (short) exp;
		}
		return result;
	}

	/**
	 * Appends at stats[30 + count]; stats has room for seven skills, at 30..36.
	 */
	public final void addSkill(int skill) {
		this.stats[(30 + this.stats[29])] = (short) skill;
		this.stats[29] = (short) (this.stats[29] + 1);
	}

	/**
	 * Returns the new count after clamping to 0..99.
	 */
	public static int addItem(int index, int delta) {
		int value;
		value = delta + itemCounts[index];
		if (value <= 0)
			value = 0;
		else if (value > 99)
			value = 99;
		itemCounts[index] = (byte) value;
		return value;
	}

	/**
	 * Puts this unit in the first free slot and sets the count to that slot + 1; a full list
	 * leaves the unit out and not activated. Joining side 0 makes list[0] the hero and camera
	 * target, hides any other member and calls makePartyMember.
	 */
	private void enlist(int side) {
		Unit[] list = units[side];

		int i = 0;
		while (i < list.length) {
			if (list[i] == null) {
				list[i] = this;
				unitCounts[side] = (i + 1);
				break;
			}

			i++;
		}

		if (i == list.length) {
			return;
		}

		activate();
		if (side == 0) {
			Camera.follow = hero = list[0];
			if (this != hero) {
				this.visible = false;
				this.canAct = false;
			}
			makePartyMember();
		}
	}

	/**
	 * Disables and removes units up to the first empty slot, then zeroes the count.
	 */
	private static void clearUnits(int side) {
		Unit[] list = units[side];
		int i = 0;
		while (i < list.length) {
			if (list[i] == null)
				break;
			list[i].setEnabled(false);
			list[i] = null;
			i++;
		}
		unitCounts[side] = 0;
	}

	public final int getDialog() {
		return this.dialog;
	}

	/**
	 * roll is 0..31. (threshold, skill) pairs are read downward from the end of the level row,
	 * stopping before index 28. The first threshold not above the roll wins, so thresholds must
	 * rise along the row. With no match, selectIndex stays 0.
	 */
	public final void chooseMove() {
		int roll = randomInt(32);
		short[] table = levelTable[this.stats[28]];
		GameScreen.selectIndex = 0;
		// Row 6 ends with (8, 83), (18, 84), (25, 85): a roll of 20 skips 25 and matches 18,
		// giving selectIndex = 84 * 9, while a roll under 8 leaves 0.
		for (int i = table.length - 2; i > 28; i -= 2) {
			if (roll >= table[i]) {
				// selectIndex is a statTable row offset, and damageRoll below takes column 0 of
				// that row.
				GameScreen.selectIndex = (table[(i + 1)] * 9);
				break;
			}
		}

		// statTable[0] is 0, so a roll with no match adds nothing to damage.
		this.damageRoll = statTable[GameScreen.selectIndex];
	}

	/**
	 * Records the unit, starts the screen wipe and plays sound 1; event opcode 8 waits on
	 * battleActive or wipeX >= 0.
	 */
	private void startEncounter() {
		lastActor = this;
		GameScreen.startWipe();
		GameScreen.playSound(1, -1);
	}
	
	/**
	 * Finds the type 34 portal with params[0] - posX equal to 2 whose triggerArea holds this unit,
	 * saves the hero's spot, moves the hero to the paired portal, and lays out both sides on
	 * screen. Without such a portal, or when the paired one is missing, the hero gets control back
	 * and this unit is disabled.
	 */
	public final void startBattle() {
		Unit unit = this;
		Entity cand = Entity.head;
		Unit found;
		while (true) {
			if (cand == null) {
				found = null;
				break;
			}
			else if ((cand.type == 34) && (cand.params[0] - cand.posX == 2) && (Util.contains(cand.triggerArea, unit.posX, unit.posY))) {
				found = (Unit) cand;
				break;
			}
			
			cand = cand.next;
		}

		Unit exit = found;
		if (found != null) {
			returnX = hero.posX;
			returnY = hero.posY;
			exitPortal = exit;
			Unit start;
			if ((start = moveHeroToPortal(exit.getOppositeDir())) != null) {
				Unit self = this;
				Unit startUnit = start;
				Camera.follow = start;
				Camera.centerOn(startUnit.posX, startUnit.posY);
				clearUnits(1);
				self.enlist(1);

				int i;
				// Extra copies of this unit: 0..1, or 1..2 when the party has more than one
				// member, unless it is a boss.
				if (!self.isBoss(0, 1)) {
					i = randomInt(2);
					if (unitCounts[0] > 1) i = i + 1;
					for (int k = 0; k < i; k++) {
						((Unit) spawn(self.type, -1, 0, 0)).enlist(1);
					}
				}

				// Each side spreads over a quarter screen in count + 1 gaps, starting half a
				// screen up. With height 320 and two members, dy1 = 320 / 12 = 26 and the first
				// member sits at y = 160 + 26 = 186.
				int dy1 = Screen.height / (4 * (unitCounts[0] + 1));
				int dy2 = Screen.height / (4 * (unitCounts[1] + 1));
				int y1 = Screen.height - Screen.height / 2 + dy1;
				int y2 = Screen.height - Screen.height / 2 + dy2;
				int x1 = Screen.width / 6 + 20;
				// Enemies go on the left facing the hero, and party members on the right facing
				// the first enemy; each row moves x1 in by 20, and placeUnit skips empty slots.
				for (i = 0; i < 3; i++) {
					placeUnit(units[1][i], units[0][0], Camera.camX + x1, Camera.camY + y2);
					placeUnit(units[0][i], units[1][0], Camera.camX + Screen.width - x1, Camera.camY + y1);
					x1 -= 20;
					y1 += dy1;
					y2 += dy2;
				}
				GameScreen.startBattle(true, 0);
				return;
			}
		}
		hero.canAct = true;
		setEnabled(false);
	}

	/**
	 * Decrements actionTimer on each call; once it reaches 0 the turn is over if state is 2 or the
	 * unit is down (stats[8] <= 0).
	 */
	public final boolean isTurnOver() {
		boolean over;
		if (--actionTimer <= 0) {
			if (playerSide ? (state == 2)
					: (state == 2)) {
				over = true;
			} else {
				over = !(stats[8] > 0);
			}

		} else {
			over = false;
		}

		return over;
	}

	/**
	 * selectIndex is a statTable row offset. In column 1, bit 0 shakes and bit 1 flashes.
	 * Columns 2 and 3 give the effect shown on each target, and -2 in column 6 makes the move hit
	 * every living unit on one side.
	 */
	private void startAttack() {
		this.actionTimer = 0;
		// An effect per target needs a chosen move (selectIndex > 0), column 2 above 0 and column
		// 3 at least 0.
		boolean hasItem = (GameScreen.selectIndex > 0) && (statTable[GameScreen.selectIndex + 2] > 0)
				&& (statTable[GameScreen.selectIndex + 3] >= 0);
		// Column 6 of -2 hits every living unit on the side given by GameScreen.targetEnemySide (1
		// when true, 0 when false).
		if (statTable[GameScreen.selectIndex + 6] == -2) {

			int side = GameScreen.targetEnemySide ? 1 : 0;
			for (int i = 0; i < unitCounts[side]; i++) {
				Unit unit = units[side][i];
				Unit unit1 = unit;
				if (unit.stats[8] > 0) {
					unit1.actionTimer = 25;
					unit1.damageRoll = computeDamage(this, unit1);
					unit1.lastAction = 0;
					Unit unit3;
					int next;
					// A result at or below 0 after adding the negative change means the unit is
					// down and gets action 5; otherwise it gets 9 when guarded, else 4.
					if (unit1.addStat(8, unit1.damageRoll) <= 0){
						next = 5;
						unit3 = unit1;
					} else {
						next = (unit1.guarded ? 9 : 4);
						unit3 = unit1;
					}
					unit3.applyAction(next);
					this.activeUnit = unit1;
					if (hasItem) {
						unit1.playEffect(statTable[GameScreen.selectIndex + 2], statTable[GameScreen.selectIndex + 3], false);
					}
				}
			}
		} else {
			this.activeUnit.actionTimer = 25;
			this.activeUnit.damageRoll = computeDamage(this, this.activeUnit);
			this.activeUnit.lastAction = 0;
			Unit unit;
			int next = (unit = this.activeUnit).addStat(8,
					unit.damageRoll) <= 0 ? 5
					: unit.guarded ? 9 : 4;
			unit.applyAction(next);

			if (hasItem) {
				activeUnit.playEffect(statTable[GameScreen.selectIndex + 2],
						statTable[GameScreen.selectIndex + 3], false);
			}
		}

		if ((statTable[GameScreen.selectIndex + 1] & 1) != 0) {
			Camera.shaking = true;
			Camera.shakeStep = 0;
			Camera.shakeDir = 2;
		}

		if ((statTable[GameScreen.selectIndex + 1] & 2) != 0)
			Camera.startFlash();
	}

	/**
	 * hit = level_a * stats[18]_a / level_d + stats[18]_a squared / defender stats[23]. Level 8
	 * with stats[18] = 20 against level 4 with stats[23] = 10 gives 160 / 4 + 400 / 10 = 80. An
	 * enemy attacker halves that to 40, spread 10 then adds randomInt(10) - 5, so -5..4, and
	 * guarding halves it again.
	 */
	private static int computeDamage(Unit attacker, Unit defender) {
		int atk = attacker.stats[0]
				* attacker.stats[18];
		int def = defender.stats[0];
		int hit = atk / def + attacker.stats[18]
				* attacker.stats[18] / defender.stats[23];
		if (!attacker.playerSide)
			hit >>= 1;
		if (hit <= 0)
			hit = 1;
		else {
			int spread;
			if ((spread = hit >> 2) > 0)
				hit += randomInt(spread) - (spread >> 1);
			if (defender.guarded)
				hit >>= 1;
		}
		// Returned negative so it can go straight to addStat as an HP change. The attacker's
		// damageRoll, set by chooseMove, is added on top.
		return -(hit <= 0 ? 1 : hit) + attacker.damageRoll;
	}

	/**
	 * Stops walking first. Within 10 horizontally the unit faces vertically (+2 when the other is
	 * lower, dy > 0, else +3); otherwise it faces +1 to the right or +0 to the left, added to anim
	 * & ~3.
	 */
	private void faceTarget(Unit other) {
		stopWalking();
		int base = anim & ~3;
		int dx = other.posX - this.posX;
		int dy = other.posY - this.posY;
		int dir;
		if (dx < 10 && dx > -10) {
			dir = base + (dy > 0 ? 2 : 3);
		} else {
			dir = base + (dx > 0 ? 1 : 0);
		}
		setAnimation(dir, 15);
	}

	public final void faceEachOther(Unit other) {
		faceTarget(other);
		other.faceTarget(this);
	}

	/**
	 * params[0] - posX selects the behaviour. 1 also needs the held key or a fitting offset, then
	 * acts like 0. When params[1] - posY is 1..levelCount, map dy - 1 loads and the opposite
	 * portal is kept for startLevel. Otherwise the hero jumps to that portal on this map.
	 */
	private void usePortal() {
		int sel;
		switch (sel = this.params[0] - this.posX) {
		case 1:
			// Selector 1 needs key 32772 held, or a tap that isTapped finds inside tapBox.
			if (!Screen.isHeld(32772) && !isTapped(tapBox))
				break;
			// falls through
		case 0: {
			int dy = this.params[1] - this.posY;
			int opposite = getOppositeDir();
			if ((dy > 0) && (dy <= GameScreen.levelCount)) {
				Camera.requestLevel(dy - 1);
				pendingPortal = opposite;
				return;
			}
			moveHeroToPortal(opposite);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Finds the type 34 portal with the given index and puts the hero on it. The camera is limited
	 * to that portal's area when params[2] - posX is positive, otherwise to portal 0's area or to
	 * none. Returns the portal, or null.
	 */
	private static Unit moveHeroToPortal(int index) {
		Unit unit;
		if ((unit = (Unit) findByType(34, index)) != null) {
			hero.setPosition(unit.posX, unit.posY, true);
			if (unit.params[2] - unit.posX > 0)
				boundView(unit);
			else
				boundView(null);
		} else {
			boundView(null);
		}
		return unit;
	}

	/**
	 * Pairs 2k with 2k + 1: anim 4 gives 5 and anim 5 gives 4. Portals use this to name the portal
	 * at the other end.
	 */
	private int getOppositeDir() {
		if ((anim & 0x1) == 0)
			return anim + 1;
		return anim - 1;
	}

	/**
	 * pendingPortal >= 0 means a change between portals, so the party is re-registered and placed.
	 * Otherwise the map loads fresh: loadMode -2 restores the saved party, and anything else
	 * starts at the map start and saves at once.
	 */
	public static void startLevel() {
		// resetAll keeps the party while pendingPortal is set, so the members only need
		// registering again before the hero is placed.
		if (pendingPortal >= 0) {
			for (int i = 0; i < unitCounts[0]; i++) {
				units[0][i].register();
			}
			
			moveHeroToPortal(pendingPortal);
			
			pendingPortal = -1;
		} else {
			boundView(null);
			if (GameScreen.loadMode == -2) {
				loadGame("sj2", 2, 2, null);
			} else {
				loadGame("sj2", 2, 2, GameScreen.stageRoutes[GameScreen.stageIndex]);
				saveGame("sj2", 2);
			}
		}
		(targetMarker = (Unit) spawn(16, -1, 0, 0)).activate();
		// The marker stays hidden until update finds a target.
		targetMarker.visible = false;
		GameScreen.playMusic();
	}

	/**
	 * Enemies are cleared on every call; the party, hero and item counts only when no portal
	 * change is pending.
	 */
	public static void resetAll() {
		target = null;
		if (pendingPortal == -1) {
			hero = null;
			clearUnits(0);
			for (int i = 0; i < itemCounts.length; i++)
				itemCounts[i] = 0;
		}
		clearUnits(1);
	}

	/**
	 * null falls back to portal index 0. The camera is bounded by the portal's triggerArea after
	 * Util.adjustRect with 15, or unbounded when no portal is found.
	 */
	private static void boundView(Entity ent) {
		if (ent == null) {
			ent = findByType(34, 0);
		}

		if (ent != null) {
			Util.adjustRect(ent.triggerArea, 15, true);
			Camera.setBounds(ent.triggerArea[0], ent.triggerArea[1], ent.triggerArea[2], ent.triggerArea[3],
					0);
		} else {
			Camera.clearBounds();
		}
	}

	/**
	 * Puts a unit on the battle screen facing other, visible and unguarded, and applies action 0.
	 * In both action tables that reaches entry {2, 8, -1}, so state 2 lets isTurnOver end its turn
	 * once the countdown runs out.
	 */
	private static void placeUnit(Unit unit, Unit other, int x, int y) {
		if (unit == null)
			return;
		unit.setPosition(x, y, true);
		if (other != null)
			unit.faceTarget(other);
		unit.canAct = true;
		unit.visible = true;
		unit.guarded = false;
		unit.applyAction(0);
	}

	/**
	 * Leaves battle mode, removes the enemies, hides every member but the lead, revives downed
	 * members at 1, applies action 6 (state 0), re-bounds the camera through exitPortal's anim,
	 * and puts the hero back at the spot saved by startBattle.
	 */
	public static void endBattle(boolean z) {
		GameScreen.startBattle(false, 0);

		Camera.follow = hero;
		int i = 1;
		clearUnits(i);

		for (i = 0;; i++) {
			if (i >= unitCounts[0]) {
				break;
			}

			Unit unit = units[0][i];
			if (i > 0) {
				unit.canAct = false;
				unit.visible = false;
			}
			if (!(unit.stats[8] > 0)) {
				unit.setStat(8, 1);
			}

			unit.applyAction(6);
		}

		moveHeroToPortal(exitPortal.anim);
		hero.setPosition(returnX, returnY, true);
		Camera.locked = false;
		Camera.centerOn(returnX, returnY);
		GameScreen.stopSound();
		GameScreen.playMusic();
	}

	/**
	 * True when no listed unit has stats[8] > 0, including when the side is empty.
	 */
	public static boolean allDead(int side) {
		Unit[] list = units[side];
		int i = 0;
		while (i < unitCounts[side]) {
			if (list[i] == null) {
				break;
			}

			if (list[i].stats[8] > 0) {
				return false;
			}

			i++;
		}
		return true;
	}

	/**
	 * Scans the party list and returns true when any member has stats[8] <= 0.
	 */
	public static boolean anyDown(int side) {
		Unit[] list = units[0];
		int i = 0;
		while (i < unitCounts[0]) {
			if (list[i] == null) {
				break;
			}

			if (list[i].stats[8] <= 0) {
				return true;
			}

			i++;
		}
		return false;
	}

	public static Unit getUnit(int side, int index) {
		return units[side][index];
	}

	/**
	 * step 0 returns start unchanged. Otherwise it steps by step through Util.wrap over the side's
	 * count; with wrap true it returns after one step, and otherwise it keeps stepping until it
	 * reaches a unit with stats[8] > 0.
	 */
	public static int findNext(int side, int start, int step,
			boolean wrap) {
		int index;
		if (step == 0) {
			index = start;
		} else{
			int next;
			do {
				index = Util.wrap(next = start + step, unitCounts[side]);

				if (wrap) {
					break;
				}
				start = index;
			} while ((units[side][index].stats[8] <= 0));
		}
		return index;
	}

	/**
	 * Starts findNext one slot before a random party slot, so the rolled slot is checked first and
	 * a downed member passes the pick on to the next living one.
	 */
	public static Unit pickRandom(int side, boolean z) {
		return units[0][findNext(0,
				randomInt(unitCounts[0]) - 1, 1, false)];
	}

	/**
	 * Index of the first unit with stats[8] > 0, or 0 when none is alive.
	 */
	public static int findFirstAlive(int side, boolean z) {
		Unit[] list = units[side];
		int i = 0;
		while (i < unitCounts[side]) {
			if (list[i] == null)
				break;
			if (list[i].stats[8] > 0)
				return i;
			i++;
		}
		return 0;
	}

	/**
	 * Index of the first living unit that isTapped reports for tapBox, or -1 when none.
	 */
	public static int findTapped(int side, boolean z) {
		Unit[] list = units[side];
		int i = 0;
		while (i < unitCounts[side]) {
			if (list[i] == null)
				break;
			if ((list[i].stats[8] > 0)
					&& (list[i].isTapped(tapBox)))
				return i;
			i++;
		}
		return -1;
	}

	/**
	 * Clears guarded on every party member.
	 */
	public static void clearGuards(int side) {
		for (int i = 0; i < unitCounts[0]; i++)
			units[0][i].guarded = false;
	}

	/**
	 * Zeroes damageRoll and lastAction for each unit of the side, so the next computeDamage adds
	 * no leftover value.
	 */
	public static void resetCounters(int side) {
		for (int i = 0; i < unitCounts[side]; i++) {
			units[side][i].damageRoll = 0;
			units[side][i].lastAction = 0;
		}
	}

	/**
	 * Moves each party member 2048 along fixedX through moveFixed.
	 */
	public static void fleeStep(int x, int y, int layer) {
		for (int i = 0; i < unitCounts[0]; i++) {
			Entity ent = units[0][i];
			int dy = 0;
			int flag = 2048;
			Entity ent1 = ent;
			ent.moveFixed(ent1.fixedX + flag, ent1.fixedY + dy, false);
		}
	}

	/**
	 * Applies action 7 to each party member with stats[8] > 0.
	 */
	public static void animateLiving(int side, int unused) {
		for (int i = 0; i < unitCounts[0]; i++) {
			Unit unit = units[0][i];
			if (!(unit.stats[8] > 0)) {
				continue;
			}
			units[0][i].applyAction(7);
		}
	}

	/**
	 * rewards[0] and [1] add up each enemy's two rewardTable multipliers times its level. From
	 * index 2 on, the array holds up to three (id, count) pairs, which is why it has 8 entries.
	 * The whole scan stops once three distinct ids are found.
	 */
	public static void prepareRewards() {
		rewardCount = 0;
		rewards[0] = 0;
		rewards[1] = 0;
		Unit[] list = units[1]; //list of enemies

		for (int i = 0; i < unitCounts[1]; i++) {
			Unit unit = list[i];
			short kind = unit.stats[1];
			unit = list[i];
			short level = unit.stats[0];

			if (kind >= 0) {
				short[] table = rewardTable[kind];

				rewards[0] += table[0] * level;
				rewards[1] += table[1] * level;

				// Each level above 1 adds 32 to the roll. When the roll is in a higher 32-band
				// than a triple's high value, 32 is taken off and the same triple is tried again:
				// in row 0, level 2 rolling 40 misses (26, 72, 30), folds to 8, and lands on (0,
				// 71, 15), giving item 71.
				int roll = randomInt(32) + ((level - 1) << 5);
				int j = table.length - 3;
				while (j > 1) {
					if (table[j] <= roll && roll <= table[(j + 2)]) {
						int slot = (rewardCount << 1) + 2;
						int found;
						// An id already listed has its count raised, and found = -1 marks that; a
						// new id takes the next free pair.
						for (found = 2; found < slot; found += 2) {
							if (rewards[found] == table[(j + 1)]) {
								rewards[(found + 1)] += 1;
								found = -1;
								break;
							}
						}

						if (found > 0) {
							rewards[slot] = table[(j + 1)];
							rewards[(slot + 1)] = 1;
							rewardCount += 1;

							if (rewardCount >= 3)
								return;
						}
					} else if ((roll & ~0x1f) > (table[(j + 2)] & ~0x1f)) {
						roll -= 32;
						j += 3;
					}
					j -= 3;
				}
			}
		}
	}

	/**
	 * Returns the skill paired with a threshold exactly equal to level, searching from column 28,
	 * or -1; row 0 has (9, 43), so level 9 gives 43.
	 */
	public final int skillForLevel(int level) {
		short levelIdx = this.stats[28];
		short[] table = levelTable[levelIdx];
		int i = 28;
		while (i < table.length) {
			if (table[i] == level)
				return table[(i + 1)];
			i += 2;
		}
		return -1;
	}

	/**
	 * A unit is a boss when its row has data past column 27 and column 28 is odd; row 6, for
	 * example, starts that part with 1.
	 */
	public final boolean isBoss(int unused, int unused2) {
		short[] table;
		if (((table = levelTable[this.stats[28]]).length > 28)
				&& ((table[28] & 0x1) != 0)) {
			return true;
		}
		return false;
	}

	/**
	 * Stores the quest number in flagBits[63], so it is saved with the other flags; z also
	 * notifies GameScreen.
	 */
	public static void setQuest(int mode, boolean z) {
		flagBits[63] = ((byte) mode);
		if (z)
			GameScreen.notifyQuest(mode);
	}

	public static int getQuest() {
		return flagBits[63];
	}

	/**
	 * Marks chest anim - 1 as opened in flagBits[16 + index]. A negative chestRewards entry is
	 * gold, -entry * 100 (-3 gives 300); otherwise the entry is an item id added once. Animation
	 * 46 then lets update remove the chest once its message closes.
	 */
	public static void collectItem(Unit unit) {
		int index = unit.anim - 1;
		flagBits[(16 + index)] = 1;
		byte reward;
		if ((reward = chestRewards[index]) < 0) {
			int amount = -reward * 100;
			gold += amount;
			GameScreen.showMessageText(new StringBuffer().append("获得:").append(amount)
					.append("金币").toString());
		} else {
			addItem(reward, 1);
			GameScreen.showMessageText(new StringBuffer().append("获得:")
					.append(GameScreen.getItemName(reward * 9)).toString());
		}
		unit.setAnimation(46, 0);
	}

	/**
	 * Clears all 64 flag bytes, including chest marks and the quest number.
	 */
	public static void clearFlags() {
		for (int i = 0; i < 64; i++)
			flagBits[i] = 0;
	}
	
	/**
	 * Same bit layout as opcode 25: byte bit >> 3, mask 1 << (bit & 7).
	 */
	private static boolean isFlagSet(int bit) {
		int bitPos;
		if ((flagBits[((bit
				- (bitPos = bit & 0x7)) >> 3) + 0] & 1 << bitPos) != 0)
			return true;
		return false;
	}

	/**
	 * Scripts for type 35 triggers, selected by anim; they use the opcodes and operand counts of
	 * the interpreter in update and end with -1 or 26.
	 */
	private static short[][] eventScripts = {{0, 0, 11, 3, 16, 170, 16, 171, 0, 0, 10, 3, 1, 10, 0, 0, 11, 3, 2, -2, 1, 3, 150,
			450, 2, -3, 2, 3, 200, 450, 0, -2, 10, 3, 0, -3, 10, 3, 1, 15, 0, -2, 11, 3, 0, -3, 11, 3, 5, 1, 4, -2, 4,
			-3, 9, 0, 25, 0, 1, 25, 7, 1, 25, 1, 0, 25, 5, 0, 14, 0, 0, 0, 6, 3, -1},
			{0, 0, 11, 1, 2, -4, 12, 2, 120, 150, 2, -2, 1, 3, 105, 310, 2, -3, 2, 3, 140, 300, 0, -2, 11, 3, 0, -3, 11,
			3, 0, 0, 10, 3, 1, 15, 0, 0, 11, 3, 5, 2, 0, -2, 10, 3, 0, -3, 10, 3, 1, 15, 0, -2, 11, 3, 0, -3, 11, 3, 5,
			3, 16, 173, 16, 174, 2, -7, 23, -1, 120, 210, 5, 4, 2, -5, 24, 1, 120, 160, 2, -6, 24, 1, 120, 210, 1, 20,
			4, -5, 4, -6, 5, 5, 16, 175, 4, -7, 5, 6, 0, -4, 10, 3, 1, 15, 4, -4, 0, -2, 10, 3, 0, -3, 10, 3, 1, 30, 4,
			-2, 4, -3, 9, 1, 25, 1, 1, 25, 5, 1, 25, 7, 0, 25, 6, 0, 25, 2, 0, 14, 0, 0, 0, 6, 3, -1},
			{0, 0, 11, -1, 5, 7, 2, -2, 24, 0, 505, 136, 0, 6, 10, 1, 1, 5, 4, 6, 1, 5, 0, 7, 10, 0, 1, 3, 4, 7, 1, 5,
			0, 8, 10, 2, 1, 3, 4, 8, 1, 5, 10, 0, 505, 11, 0, 155, 1, 3, 4, -2, 25, 2, 1, 25, 3, 0, 14, 0, 0, 0, 6, 3,
			17, 9, -1},
			{0, 0, 11, 3, 2, -8, 24, 0, 145, 750, 1, 5, 2, -5, 24, 0, 80, 720, 1, 5, 4, -8, 2, -4, 12, 3, 80, 720, 1, 5,
			2, -6, 24, 0, 125, 750, 1, 5, 4, -5, 2, -2, 1, 3, 125, 750, 0, -2, 11, 3, 1, 5, 2, -7, 24, 0, 110, 770, 1,
			5, 4, -6, 2, -3, 2, 3, 110, 770, 0, -3, 11, 3, 1, 10, 4, -7, 1, 5, 0, -4, 10, 3, 0, 0, 10, 3, 0, -2, 10, 3,
			0, -3, 10, 3, 1, 10, 0, -4, 11, 1, 0, 0, 11, 1, 0, -2, 11, 1, 0, -3, 11, 1, 5, 8, 12, 10, 21, 4, 1, 15, 12,
			10, 21, 0, 5, 9, 0, 0, 11, 0, 0, -2, 11, 0, 0, -3, 11, 0, 2, -5, 24, 0, 80, 660, 1, 15, 4, -4, 1, 15, 4, -5,
			5, 10, 0, 0, 11, 1, 0, -2, 11, 1, 0, -3, 11, 1, 15, 1, 0, 16, 45, 15, 2, 0, 16, 46, 4, -2, 4, -3, 9, 2, 25,
			3, 1, 25, 4, 0, 25, 12, 1, 25, 17, 1, 14, 0, 0, 0, 6, 1, -1},
			{0, 0, 11, 3, 0, 0, 10, 3, 1, 5, 2, -2, 1, 3, 305, 790, 2, -3, 2, 3, 320, 765, 0, -2, 10, 3, 0, -3, 10, 3,
			1, 10, 0, 0, 11, 3, 0, -2, 11, 3, 0, -3, 11, 3, 5, 11, 12, 15, 13, 215, 600, 12, 15, 13, 300, 500, 12, 15,
			13, 430, 570, 12, 10, 21, 0, 14, 0, 5, 12, 0, 0, 11, 3, 1, 10, 0, 0, 11, 0, 1, 10, 0, 0, 11, 1, 1, 10, 0, 0,
			11, 2, 1, 5, 5, 13, 4, -2, 4, -3, 9, 3, 25, 4, 1, 25, 12, 1, 25, 13, 1, 25, 14, 1, 25, 15, 1, 25, 16, 1, 14,
			0, 0, 0, 6, 3, -1}, {0, 0, 11, 3, 0, 0, 10, 3, 1, 10, 0, 0, 11, 3, 5, 14, 14, 0, 0, 0, 6, 3, 26},
			{1, 1, 22, 5, 15, 22, 4, 16, -1},
			{0, 0, 11, 3, 0, 0, 10, 3, 1, 10, 0, 0, 11, 3, 5, 17, 14, 0, 0, 0, 6, 3, 26},
			{1, 1, 22, 4, 18, 22, 5, 19, 22, 6, 20, 22, 7, 21, 22, 8, 22, 22, 9, 23, 22, 10, 24, 22, 11, 25, 22, 12, 26,
			22, 13, 27, -1},
			{0, 0, 11, 3, 0, 13, 11, 2, 5, 28, 16, 177, 24, 78, 2, 5, 29, 25, 9, 1, 14, 0, 0, 0, 6, 3, -1},
			{0, 0, 11, 2, 0, 0, 10, 2, 1, 10, 0, 0, 11, 2, 5, 30, 14, 0, 0, 0, 6, 2, 26},
			{0, 0, 11, 3, 5, 31, 2, -2, 11, 3, 340, 410, 12, 10, 21, -2, 2, -3, 1, 2, 350, 180, 0, -3, 11, 2, 5, 32, 12,
			10, 21, 0, 14, 0, 5, 33, 0, 0, 10, 2, 0, -3, 10, 2, 1, 30, 0, 0, 11, 2, 0, -3, 11, 2, 5, 34, 10, -2, 450, 4,
			-2, 5, 35, 4, -3, 9, 4, 25, 11, 1, 25, 12, 0, 25, 15, 0, 14, 0, 0, 0, 6, 2, -1},
			{0, 0, 11, 0, 5, 36, 2, -2, 13, 0, 185, 140, 2, -3, 4, 1, 125, 140, 12, 10, 21, -2, 1, 15, 2, -4, 1, 0, 350,
			85, 12, 10, 21, 0, 14, 0, 0, -4, 11, 0, 5, 37, 0, 0, 10, 0, 0, -4, 10, 0, 1, 20, 0, 0, 10, 2, 0, -4, 10, 2,
			1, 5, 0, 0, 11, 0, 0, -4, 11, 0, 5, 38, 0, 0, 12, -1, 2, -5, 17, -1, 125, 140, 1, 10, 0, 0, 11, 0, 4, -5, 5,
			39, 4, -3, 0, -2, 11, 1, 5, 40, 16, 179, 4, -2, 4, -4, 9, 5, 25, 12, 1, 25, 13, 0, 25, 14, 0, 14, 0, 0, 0,
			6, 1, -1},
			{0, 0, 11, 3, 5, 41, 2, -2, 1, 3, 140, 300, 2, -3, 13, 3, 165, 280, 0, -2, 10, 3, 0, -3, 10, 3, 1, 5, 0, 0,
			10, 3, 1, 20, 0, 0, 11, 3, 0, -2, 11, 3, 1, 15, 0, -3, 11, 2, 5, 42, 16, 177, 9, 6, 0, -2, 10, 2, 1, 10, 0,
			0, 10, 2, 1, 10, 4, -2, 4, -3, 0, 0, 11, 2, 25, 13, 1, 25, 16, 0, 25, 14, 1, 14, 0, 0, 0, 6, 2, 17, 5, -1},
			{1, 1, 22, 4, 44, -1}, {1, 1, 22, 4, 45, -1},
			{0, 0, 11, 3, 2, -2, 13, 2, 310, 115, 5, 46, 2, -3, 1, 3, 165, 315, 0, -3, 10, 3, 1, 5, 0, -3, 11, 3, 5, 47,
			0, 0, 10, 3, 0, -3, 10, 3, 1, 20, 0, 0, 10, 1, 0, -3, 10, 1, 1, 30, 0, 0, 11, 3, 0, -3, 11, 3, 5, 48, 2, -4,
			2, 3, 165, 315, 11, -4, 210, 10, -4, 280, 0, -4, 11, 3, 5, 49, 2, -5, 24, 0, 310, 115, 1, 5, 4, -2, 1, 5, 4,
			-5, 5, 50, 4, -3, 4, -4, 9, 7, 25, 16, 1, 25, 17, 0, 25, 10, 1, 25, 8, 1, 14, 0, 0, 0, 6, 2, -1},
			{1, 1, 22, 4, 51, 22, 5, 52, 22, 6, 53, 22, 7, 54, 22, 8, 55, 22, 9, 56, 22, 10, 57, 22, 11, 58, 22, 12, 59,
			22, 13, 60, -1},
			{0, 0, 11, 3, 2, -2, 1, 3, 115, 780, 2, -3, 2, 3, 80, 775, 0, -2, 10, 3, 0, -3, 10, 3, 1, 5, 0, -2, 11, 3,
			0, -3, 11, 3, 5, 61, 4, -2, 4, -3, 25, 18, 1, 14, 0, 0, 0, 6, 3, -1},
			{0, 0, 11, 3, 5, 62, 2, -2, 1, 3, 90, 615, 2, -3, 2, 3, 120, 630, 2, -4, 6, 2, 115, 355, 0, -2, 10, 3, 0,
			-3, 10, 3, 0, -4, 10, 2, 1, 20, 0, -2, 11, 3, 0, -3, 11, 3, 0, -4, 10, 2, 5, 63, 7, -4, 8, 5, 64, 4, -2, 4,
			-3, 25, 19, 1, 14, 0, 0, 0, 6, 3, -1},
			{0, 0, 11, 1, 2, -2, 1, 1, 1065, 270, 2, -3, 2, 1, 1070, 300, 0, -2, 10, 1, 0, -3, 10, 1, 1, 20, 0, -2, 11,
			1, 0, -3, 11, 1, 5, 65, 0, 0, 10, 1, 1, 5, 0, 0, 11, 1, 5, 66, 0, -2, 10, 1, 0, -3, 10, 1, 0, 0, 10, 1, 1,
			15, 4, -2, 4, -3, 25, 20, 1, 14, 0, 0, 0, 6, 1, 17, 4, -1},
			{0, 0, 11, 1, 2, -2, 1, 1, 10, 125, 2, -3, 2, 1, 5, 150, 0, 0, 10, 1, 0, -2, 10, 1, 0, -3, 10, 1, 1, 15, 0,
			0, 11, 2, 0, -2, 11, 2, 0, -3, 11, 2, 5, 67, 4, -2, 4, -3, 25, 20, 1, 25, 21, 1, 14, 0, 0, 0, 6, 2, -1},
			{0, 0, 11, 3, 2, -4, 5, 2, 275, 95, 11, -4, 180, 0, -4, 11, 2, 5, 68, 2, -2, 1, 3, 270, 345, 2, -3, 2, 3,
			300, 340, 0, -2, 10, 3, 0, -3, 10, 3, 1, 10, 0, -2, 11, 3, 0, -3, 11, 3, 7, -4, 8, 2, -4, 5, 2, 275, 210, 0,
			0, 11, 3, 5, 69, 11, -4, 110, 0, -4, 11, 1, 5, 70, 2, -5, 7, 0, 425, 120, 12, 10, 21, -5, 14, -5, 10, -4,
			360, 0, -4, 11, 1, 10, -5, 370, 0, -5, 11, 0, 5, 71, 4, -4, 12, 10, 21, 0, 10, -5, 475, 4, -5, 5, 72, 4, -2,
			4, -3, 25, 22, 1, 14, 0, 0, 0, 6, 3, -1},
			{0, 0, 11, 2, 12, 10, 13, 730, 275, 1, 10, 5, 73, 12, 10, 21, 0, 25, 22, 1, 14, 0, 0, 0, 6, 2, -1},
			{0, 0, 11, 0, 2, -4, 7, 1, 290, 175, 10, -4, 340, 0, -4, 11, 1, 5, 74, 10, 0, 400, 0, 0, 11, 0, 2, -2, 1, 0,
			510, 155, 2, -3, 2, 0, 510, 180, 0, -2, 10, 0, 0, -3, 10, 0, 1, 15, 0, -2, 11, 0, 0, -3, 11, 0, 5, 75, 10,
			-4, 370, 0, -4, 11, 1, 5, 76, 7, -4, 8, 2, -4, 7, 1, 370, 175, 16, 181, 10, -4, 220, 4, -4, 5, 77, 4, -2, 4,
			-3, 25, 24, 1, 25, 28, 1, 25, 29, 1, 25, 36, 1, 25, 37, 1, 25, 38, 1, 25, 39, 1, 25, 40, 1, 25, 41, 1, 25,
			42, 1, 25, 43, 1, 14, 0, 0, 0, 6, 0, -1},
			{0, 0, 11, 3, 0, 0, 10, 3, 1, 10, 0, 0, 11, 3, 5, 78, 2, -2, 1, 3, 60, 625, 2, -3, 2, 3, 95, 630, 0, -2, 10,
			3, 0, -3, 10, 3, 1, 15, 0, -2, 11, 3, 0, -3, 11, 3, 5, 79, 12, 10, 13, 290, 320, 1, 5, 12, 10, 21, 0, 5, 80,
			4, -2, 4, -3, 25, 25, 1, 25, 27, 1, 25, 28, 1, 25, 29, 1, 25, 30, 1, 25, 31, 1, 25, 32, 1, 25, 33, 1, 25,
			34, 1, 25, 35, 1, 25, 36, 1, 25, 37, 1, 25, 38, 1, 25, 39, 1, 25, 40, 1, 25, 41, 1, 25, 42, 1, 25, 43, 1,
			25, 44, 1, 25, 45, 1, 25, 46, 1, 14, 0, 0, 0, 6, 3, -1},
			{0, 0, 11, 3, 2, -4, 12, 2, 145, 160, 2, -5, 3, 2, 165, 160, 0, -5, 11, 2, 1, 10, 5, 81, 2, -2, 1, 3, 135,
			315, 2, -3, 2, 3, 165, 315, 0, -2, 10, 3, 0, -3, 10, 3, 0, 0, 10, 3, 1, 15, 0, -2, 11, 3, 0, -3, 11, 3, 0,
			0, 11, 3, 5, 82, 0, 0, 11, 2, 5, 83, 1, 5, 0, 0, 11, 3, 1, 5, 0, 0, 11, 2, 1, 5, 5, 84, 0, 0, 11, 3, 5, 85,
			0, -2, 10, 2, 0, 0, 10, 2, 1, 15, 0, -2, 11, 2, 0, 0, 11, 2, 4, -2, 4, -3, 4, -4, 4, -5, 25, 26, 1, 25, 27,
			0, 25, 28, 0, 25, 29, 0, 14, 0, 0, 0, 6, 2, 17, 4, -1},
			{0, 0, 11, 2, 2, -2, 1, 2, 330, 370, 0, 0, 10, 2, 0, -2, 10, 2, 1, 5, 0, 0, 11, 1, 0, -2, 11, 0, 5, 86, 4,
			-2, 25, 27, 1, 25, 30, 0, 14, 0, 0, 0, 6, 1, -1},
			{0, 0, 11, 2, 0, 0, 10, 2, 1, 10, 0, 0, 11, 2, 5, 87, 14, 0, 0, 0, 6, 2, 26},
			{0, 0, 11, 3, 0, 0, 10, 3, 1, 10, 0, 0, 11, 3, 5, 88, 14, 0, 0, 0, 6, 3, 26},
			{0, 0, 11, 3, 2, -2, 1, 3, 165, 305, 0, 0, 10, 3, 0, -2, 10, 3, 1, 15, 0, 0, 11, 3, 0, -2, 11, 3, 1, 10, 0,
			0, 11, 0, 1, 10, 0, 0, 11, 1, 1, 10, 0, 0, 11, 3, 5, 89, 11, 0, 100, 0, 0, 11, 3, 11, -2, 105, 0, -2, 11, 3,
			5, 90, 16, 183, 5, 91, 16, 184, 5, 92, 16, 185, 5, 93, 4, -2, 25, 30, 1, 25, 31, 0, 25, 36, 0, 25, 28, 1,
			25, 29, 1, 14, 0, 0, 0, 6, 2, -1},
			{0, 0, 11, 3, 2, -4, 12, 2, 145, 160, 2, -5, 3, 2, 165, 160, 2, -3, 2, 2, 175, 165, 1, 1, 2, -2, 1, 3, 135,
			315, 0, -2, 10, 3, 0, 0, 10, 3, 1, 15, 0, -2, 11, 3, 0, 0, 11, 3, 5, 94, 0, 0, 10, 2, 1, 15, 0, 0, 11, 2, 4,
			-2, 4, -3, 4, -4, 4, -5, 25, 31, 1, 25, 32, 0, 25, 36, 1, 25, 37, 0, 25, 38, 0, 14, 0, 0, 0, 6, 2, 17, 4,
			-1}, {0, 0, 11, 2, 0, 0, 10, 2, 1, 5, 0, 0, 11, 2, 5, 95, 25, 32, 1, 25, 33, 0, 14, 0, 0, 0, 6, 2, -1},
			{0, 0, 11, 3, 11, 0, 100, 0, 0, 11, 3, 16, 187, 5, 96, 25, 33, 1, 25, 34, 0, 25, 39, 0, 25, 37, 1, 25, 38,
			1, 14, 0, 0, 0, 6, 2, -1},
			{0, 0, 11, 3, 0, 0, 10, 3, 1, 15, 0, 0, 11, 3, 1, 10, 2, -2, 3, 3, 135, 315, 0, -2, 10, 3, 1, 15, 0, -2, 11,
			3, 0, 0, 11, 2, 5, 97, 0, 0, 10, 2, 1, 2, 0, 0, 11, 2, 1, 5, 5, 98, 2, -3, 1, 3, 165, 315, 0, -3, 10, 3, 1,
			15, 0, -3, 11, 3, 5, 99, 0, -2, 11, 1, 5, 100, 0, -3, 11, 0, 5, 101, 0, -3, 11, 3, 5, 102, 0, -2, 11, 3, 5,
			103, 0, -2, 11, 1, 5, 104, 0, 0, 10, 2, 1, 10, 0, 0, 11, 2, 4, -2, 4, -3, 25, 34, 1, 25, 35, 0, 25, 44, 0,
			25, 40, 0, 25, 41, 0, 25, 42, 0, 25, 43, 0, 25, 39, 1, 14, 0, 0, 0, 6, 2, 17, 4, -1},
			{0, 0, 11, 2, 0, 0, 10, 2, 1, 5, 0, 0, 11, 2, 5, 105, 25, 35, 1, 14, 0, 0, 0, 6, 2, -1},
			{0, 0, 11, 3, 0, 0, 10, 3, 1, 10, 0, 0, 11, 3, 5, 106, 14, 0, 0, 0, 6, 3, 26},
			{0, 0, 11, 2, 0, 0, 10, 2, 1, 5, 0, 0, 11, 2, 5, 107, 14, 0, 0, 0, 6, 2, 26},
			{0, 0, 11, 3, 0, 0, 10, 3, 1, 10, 0, 0, 11, 3, 5, 108, 14, 0, 0, 0, 6, 3, 26},
			{0, 0, 11, 3, 0, 0, 10, 3, 1, 10, 0, 0, 11, 3, 5, 109, 14, 0, 0, 0, 6, 3, 26},
			{0, 0, 11, 3, 0, 0, 10, 3, 1, 10, 0, 0, 11, 3, 5, 110, 14, 0, 0, 0, 6, 3, 26},
			{0, 0, 11, 2, 0, 0, 10, 2, 1, 5, 0, 0, 11, 2, 5, 110, 14, 0, 0, 0, 6, 2, 26},
			{0, 0, 11, 2, 0, 0, 10, 2, 1, 5, 0, 0, 11, 2, 5, 110, 14, 0, 0, 0, 6, 2, 26},
			{0, 0, 11, 2, 0, 0, 10, 2, 1, 5, 0, 0, 11, 2, 5, 110, 14, 0, 0, 0, 6, 2, 26},
			{0, 0, 11, 1, 0, 0, 10, 1, 1, 15, 0, 0, 11, 1, 5, 110, 2, -2, 3, 1, 390, 445, 0, -2, 10, 1, 1, 20, 0, -2,
			11, 1, 0, 0, 11, 0, 5, 111, 4, -2, 25, 44, 1, 25, 45, 0, 25, 46, 0, 25, 40, 1, 25, 41, 1, 25, 42, 1, 25, 43,
			1, 14, 0, 0, 0, 6, 0, -1},
			{0, 0, 11, 3, 11, 0, 100, 0, 0, 11, 3, 2, -2, 3, 3, 165, 305, 11, -2, 135, 0, -2, 11, 3, 0, 0, 11, 2, 5,
			112, 2, -3, 1, 3, 135, 305, 11, -3, 135, 0, -3, 11, 3, 0, -2, 11, 0, 5, 113, 1, 2, 0, -2, 12, 2, 1, 2, 0,
			-2, 11, 0, 2, -4, 24, 0, 150, 105, 1, 1, 2, -5, 24, 0, 135, 140, 1, 1, 2, -6, 24, 0, 165, 140, 1, 20, 4, -2,
			4, -3, 16, 24, 25, 45, 1, 14, 0, 0, 0, 6, 3, 19, -1, -1},
			{0, 0, 11, 2, 0, 0, 10, 2, 1, 5, 0, 0, 11, 2, 5, 114, 14, 0, 0, 0, 6, 2, 26}};
	
	/**
	 * Indexed by chest anim - 1; positive values are item ids and negative values are gold in
	 * hundreds.
	 */
	private static byte[] chestRewards = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, -3, -4 };

	/**
	 * Box passed to isTapped by usePortal and findTapped.
	 */
	public static short[] tapBox = {-10, -40, 10, 0};
}
