/*
 * Drives the game from start-up to level results: the constructor loads sound and config
 * resources, runIntro loads assets in stages, tick advances whatever is running, paint draws it,
 * and handleKey moves between screens. The static gameState, with menuState for the menus, picks
 * the branch each of those three methods takes. A change to one screen's handling therefore
 * usually needs matching edits in the other two. Camera, level, piece, cloud and effect data live
 * in static fields that all methods share. Level progress, settings and per-level scores are kept
 * in record stores, and strings, layout values and sound ids are read from resource files.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/*
 * Game controller: menus, key handling, drawing, level flow and stored data.
 */
public final class BloxoCanvas {

	/**
	 * Inclusive bounds for a name-entry slot in nameChars once it holds a value; the up and down
	 * keys clamp every stored offset into this range.
	 */
	public static byte minChar = 0x20;
	public static byte maxChar = 0x39;
	public boolean rotateNoticeShown = false;

	/**
	 * Set by placePullSprite and cleared in tick when pullSprite's animation ends. While it is
	 * set, play-state keys are ignored and paint skips drawing the pieces.
	 */
	public static boolean inputLocked = false;
	public static boolean randomMode = false;

	/**
	 * Set by startLevel, startRandomLevel and startFromMenu, and cleared when a result dialog is
	 * ready or the player confirms a restart; while it is set, choosing a start item first asks
	 * for confirmation with pendingCode 50.
	 */
	public boolean busy; // Busy entering game
	public static Random random = new Random(System.currentTimeMillis());
	public static boolean running = false;
	/**
	 * Set on key release and cleared on key press; while it is set, every tick calls
	 * resetTransition, which in play drops the queued direction.
	 */
	public static boolean keyReleased = false;
	/**
	 * When false, drawDualLabels swaps the left and right labels.
	 */
	public static boolean mirrored = true;
	private static long lastFrameTime = 0;
	/**
	 * Two nine-key sequences checked in menuState 3. They start with different keys, so the first
	 * key decides which array later keys are compared against; see the matching code in handleKey.
	 */
	public static int keysNext[] = { Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM9, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_STAR, Canvas.KEY_POUND, Canvas.KEY_NUM1 };
	public static int keysAlt[] = { Canvas.KEY_STAR, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM9, Canvas.KEY_NUM7, Canvas.KEY_NUM6, Canvas.KEY_POUND, Canvas.KEY_NUM1, Canvas.KEY_STAR };
	public static int cheatIndex = 0;
	public static byte cheatMode = 0;
	public static boolean hintPending = false;
	/**
	 * Menu arrays hold string indices. Each entry is both the label passed to getString and the
	 * code that handleKey branches on. runIntro picks the promo variants, which add item 6, when
	 * PromoScreen reports gmgEnabled.
	 */
	public final byte mainMenuItems[] = {2, 4, 8, 7, 5, 14};
	public final byte promoMainMenuItems[] = {2, 4, 8, 7, 5, 14, 6};
	public byte activeMenu[];
	public final byte gameMenuItems[] = {3, 2, 4, 8, 7, 5, 14};
	public final byte promoGameMenuItems[] = {3, 2, 4, 8, 7, 5, 14, 6};
	public byte menuHome[];
	/**
	 * submenuItems is opened by item 14. confirmMenu is the single row of the level select screen,
	 * and paint appends levelNumber to its label.
	 */
	public final byte submenuItems[] = {15, 30, 31};
	public final byte confirmMenu[] = {29};
	public byte currentMenu[];
	/**
	 * Snapshot of the menu, cursor and menuState taken before opening a submenu, the level select
	 * or the promo screen, and restored when leaving them with -7.
	 */
	public byte savedMenu[];
	public byte savedCursor;
	public byte savedState = 0;
	/**
	 * Set to 0 with activeMenu, 1 with menuHome, 2 with submenuItems, 3 with confirmMenu for level
	 * choice and 5 while the promo screen runs. The -7 key treats 2 and 4 alike.
	 */
	public byte menuState = 0;
	private static short menuTop = 0;
	/**
	 * Anchor codes compared by drawTile and drawNumber; anchorTopLeft and the other values they do
	 * not test leave the position unchanged.
	 */
	public static byte anchorCenter = 0;
	public static byte anchorTopLeft = 1;
	public static byte anchorRight = 2;
	public static byte anchorMiddle = 3;
	public static byte anchorBottom = 5;
	public static byte anchorEnd = 6;
	/**
	 * digitFont is a strip of this many equal cells: runIntro sets digitWidth to the strip width
	 * divided by 11, and cell 10 is the extra non-digit cell drawHud draws before the level
	 * number.
	 */
	public static short digitCount = 11;
	public static int digitWidth,
		digitHeight,
		spriteOffsetX,
		spriteOffsetY;
	public static short frameDelay = 40;
	public static short lineHeight = 18;
	public static byte visibleItems = 5;
	public static byte dialogStyle,
		dialogStyleAlt;
	public static short dialogX,
		dialogY,
		dialogWidth,
		dialogHeight,
		shortDialogHeight;
	public static short menuOffsetX = 2,
		menuOffsetY = 0;
	public static byte idleSleep = 50,
		busySleep = 50;
	public static short logoDelay = 1500;
	public static byte logoFrames = 5,
		introFrames = 11;
	public static int[] bgColors;
	public static short statsX,
		statsY;
	public static GlyphFont font;
	public static short titleX,
		titleY,
		hudX,
		hudY;
	public static boolean cursorBlink = true;
	public static byte blinkCounter = 0;
	public static int volumeLevel;
	public static String[] soundFiles = {
		"Bloxo_-_Music_Main_Theme",
		"Bloxo_-_Music_Game_Theme_1",
		"Bloxo_-_Music_Game_Theme_2",
		"Bloxo_-_Music_Start_Level",
		"Bloxo_-_Music_End_Level",
		"Bloxo_-_SFX_Bloxo_Fall",
		"Bloxo_-_SFX_Bridge_Open_Close",
		"Bloxo_-_SFX_Move_1",
		"Bloxo_-_SFX_Move_2",
		"Bloxo_-_SFX_Switch",
		"Bloxo_-_SFX_Tile_Fall",
		"Bloxo_-_SFX_Join",
		"Bloxo_-_SFX_Split",
		"Bloxo_-_SFX_Switch_2"
	};
	/**
	 * Filled by loadSoundData, one entry per soundFiles name, with -1 where a sound is missing;
	 * initSoundChoices derives noMusic, noSfx and soundMode from it.
	 */
	public static byte[] soundIds;
	public static final byte[] tileHeights = {
		22, 21, 21, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20
	};
	public static final byte[] soundPriorities = {
		0x00, 0x00, 0x00, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01
	};
	public SoundPlayer sound;
	public static boolean soundOn;
	public static byte soundIndex;
	public static byte[] soundChoices;
	public static boolean noMusic = false,
		noSfx = false;
	public static byte soundMode = 0;
	public static short hudBaseX = 0,
		hudBaseY = 0;
	public static byte nameCursor = 0;
	/**
	 * One slot per name character: -1 is empty, otherwise the value plus 33 is the character.
	 * loadSettings fills it from a stored name.
	 */
	public static byte[] nameChars = {
		-1, -1, -1, -1, -1
	};
	public byte menuCursor = 0;
	/**
	 * String index of the question shown in the confirmation dialog (gameState 12); on key -6
	 * handleKey dispatches on this value.
	 */
	private byte pendingCode;
	/**
	 * checkGoal resets fadeFrames to 0, and tick sets it to fadeLength once the result dialog text
	 * is built; paint draws that dialog only when the two are equal.
	 */
	public static byte fadeFrames = 0,
		fadeLength = 30;
	public byte introStage = 0;
	public boolean drawnOnce = false;
	/**
	 * Read by paint, tick and handleKey: 0 while a level is played, 1 during the intro, 2 in
	 * menus, 10 after reaching the goal, 3 between levels, 4 and 8 while a Loader runs, 9 after
	 * the last level, 7 for name entry, and 5, 6, 12, 13 and 11 for text, confirmation, promo and
	 * score dialogs.
	 */
	public static byte gameState = 0;
	public byte previousState = 0;
	public static int viewWidth,
		viewHeight;
	/**
	 * World pixel position of the view's top-left corner; cameraBottom is the world y of its
	 * bottom edge, which checkFallOff compares against.
	 */
	public static int cameraX,
		cameraY,
		cameraBottom;
	public static int halfViewWidth,
		halfViewHeight;
	public static int viewTop = 0;
	/**
	 * Drives the camera pan to a switched object. checkTriggers sets it to 1; tick counts 1 to 11,
	 * then counts only on ticks when the camera stops moving, fires the switch at 15, heads back
	 * at 25 by setting -1, and returns to 0 once the camera settles on the player.
	 */
	public static byte transitionTimer = 0;
	public static int targetTileX,
		targetTileY;
	/**
	 * Request to cut the current pan short: tick then fires any pending switch early and recentres
	 * on the player.
	 */
	public static boolean pendingMove = false;
	/**
	 * resetTransition sets 3 when it is neither 0 nor 3, and tick sets 0 after the pan back; the
	 * 15 and 25 steps run only in phase 0 or 3.
	 */
	public static byte phase = 0;
	/**
	 * Id of the item a switch acts on, or -10 when no switch is pending.
	 */
	public static int triggerTile;
	public static byte triggerKind;
	public static int lastCameraX,
		lastCameraY;
	/**
	 * Current level, 1 to 80. maxLevelReached is the highest level unlocked for the level select;
	 * random play never raises it.
	 */
	public static byte levelNumber = 1;
	public static byte maxLevelReached = 1;
	public static int screenWidth,
		screenHeight;
	/**
	 * Two piece slots, slotA and slotB. playerIndex and otherIndex point into them and swap when
	 * the pieces are split; after a join, playerIndex is slotA again.
	 */
	public static Progress[] pieces = new Progress[2];
	public static Sprite fallingTile, hudIcon, dragSpriteA, tapSprite, pullSprite, tapSpriteB, dragSpriteB, shadowSpriteA, shadowSpriteB;
	public static Sprite[] spriteTypes;
	public static short playerIndex,
		otherIndex;
	public static short slotA = 0,
		slotB = 1;
	/**
	 * Set by checkSplit while two separate pieces are on the board and cleared by checkJoin and
	 * checkFallOff; swapPlayers and the fall check consider the second piece only while it is set.
	 */
	public static boolean pieceLinked = false;
	public static int spawnX = 0,
		spawnY = 0;
	public Game game;
	public PlayCanvas screen;
	public MenuPanel menu;
	private PromoScreen promo;
	public static byte textMargin = 3;
	/**
	 * Loading progress, kept within 0 to 100 by setProgress.
	 */
	private static int progress;
	/**
	 * Rectangle of the loading band that drawStripes paints: the 8 pixel strip at the bottom of
	 * the screen.
	 */
	private static int viewX,
		viewY,
		viewWidthPx,
		viewHeightPx;
	public static short stripeOffset = 0;
	public static Loader loaderTask;
	public boolean introLoaded = false,
		resultLoaded = false;
	public static String gameVersion = "1.0.0";
	private static String[] langStrings;
	public static Image splashImage;
	public static Image[] sheets;
	public static Image introImage;
	public static Image arrowImage;
	public static Image logoImage;
	public static Image hudImage;
	public static Image menuBackground;
	public static Image digitFont;
	public static Image[] cloudImages;
	public static int[] cloudX;
	public static int[] cloudY;
	public static int[] cloudDir;
	public static int[] cloudSpeed;
	public static int cloudCount = 4;
	public static int cloudStep = 1;
	public static int cloudDelay = 50;
	public static long lastCloudTime;
	public static Image blockImage;
	public static Image halfImage;
	public static Image shadowImage;
	public static Image shadowImage2;
	/**
	 * Allocated with 0x32 slots in runIntro; addEffect reuses dead entries, and tick kills
	 * finished ones, except kind 2, which restarts.
	 */
	public static Effect[] effects;
	/**
	 * One score and name per slot, loaded by openStores, with -1 and "" for an empty slot; slot n
	 * - 1 belongs to level n.
	 */
	public static short[] scores;
	public static String[] scoreNames;
	private static RecordStore recordStore;
	private static byte slotCount;
	private static String storeName;

	/**
	 * Returns the position of choice in soundChoices, or 0 when it is absent, so a missing choice
	 * falls back to the first entry.
	 */
	public static final byte indexOfChoice(byte choice) {

		for (byte i = 0; i < soundChoices.length; i++)
			if (soundChoices[i] == choice) return i;
		return 0;
	}

	/**
	 * Applies soundChoices[soundIndex]. Choice 0 turns the player off and stops sound 0. Choice 2
	 * sets soundOn, choice 1 clears it, and choice 3 sets it only when sound effects exist.
	 * soundOn guards the in-game sound calls; when it is false, resuming play starts a music track
	 * through playRandomSound.
	 */
	public static final void applySoundChoice() {

		if (soundChoices[soundIndex] == 0) {
			SoundPlayer.enabled = false;
			soundOn = false;
			SoundPlayer.stop(0);
			return;
		}
		SoundPlayer.enabled = true;
		if (soundChoices[soundIndex] == 2) soundOn = true;
		else if (soundChoices[soundIndex] == 3 && noSfx || soundChoices[soundIndex] == 1) soundOn = false;
		else soundOn = true;
	}

	/**
	 * Checks soundIds for music, which needs id 1 or 2, and for effects, meaning any id from 3 on.
	 * With both present the menu cycles choices 0, 1 and 2; otherwise it cycles 0 and 3. soundMode
	 * ends as 2 whenever id 2 exists, which lets playRandomSound pick between the two game themes.
	 */
	public static final void initSoundChoices() {

		if (soundIds[1] == -1 && soundIds[2] == -1) {
			noMusic = true;
			soundMode = 0;
		}
		if (soundIds[1] != -1) soundMode = 1;
		if (soundIds[2] != -1) soundMode = 2;
		for (int i = 3; i < soundIds.length; i++) {
			if (soundIds[i] != -1) {
				noSfx = false;
				break;
			}
			noSfx = true;
		}
		if (!noMusic && !noSfx) soundChoices = new byte[]{0, 1, 2};
		else soundChoices = new byte[]{0, 3};
	}

	/**
	 * Sizes the view from the PlayCanvas screen with viewTop 0, so the view is the whole screen;
	 * with a 240x320 screen, halfViewWidth is 120 and halfViewHeight is 160. Sound ids are loaded
	 * before the SoundPlayer is built, and the config file is read before the intro starts. A
	 * failure in either is printed and start-up goes on. The constructor ends with one tick in the
	 * intro state.
	 */
	public BloxoCanvas(Game game, PlayCanvas screen) {

		this.screen = screen;
		this.game = game;
		viewTop = 0;
		viewX = 0;
		viewY = PlayCanvas.screenHeight - 8;
		viewWidthPx = PlayCanvas.screenWidth;
		viewHeightPx = 8;
		viewWidth = screenWidth = PlayCanvas.screenWidth;
		screenHeight = PlayCanvas.screenHeight;
		viewHeight = screenHeight - viewTop;
		cameraX = 0;
		cameraY = viewTop;
		cameraBottom = cameraY + viewHeight;
		halfViewWidth = viewWidth >> 1;
		halfViewHeight = viewHeight >> 1;
		soundIds = new byte[soundFiles.length];
		try {
			BloxoCanvas.loadSoundData();
		}
		catch (Exception e2) {
			e2.printStackTrace();
		}
		sound = new SoundPlayer(soundFiles);
		try {
			BloxoCanvas.loadConfig();
		}
		catch (Exception e2) {
			e2.printStackTrace();
		}
		busy = false;
		running = true;
		gameState = 1;
		introStage = 0;
		clearProgress();
		LevelData.currentPalette = LevelData.palettes[0];
		LevelData.basePalette = LevelData.currentPalette;
		LevelData.startedAt = -1L;
		LevelData.init();
		try {
			LevelData.loadLevels();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		Sprite.initStepTables();
		tick();
	}

	public final void openUrl(String s) {

		game.openUrl(s);
	}

	/**
	 * Starts from the highest unlocked level with a zero score, centres the camera on the current
	 * piece and saves progress; save errors are ignored. It relies on runIntro having created
	 * pieces and fallingTile.
	 */
	public final void startLevel() {

		levelNumber = maxLevelReached;
		Progress.score = 0;
		Progress.reset();
		Progress.reset();
		fallingTile.active = false;
		transitionTimer = 0;
		centerCamera(pieces[playerIndex].x, pieces[playerIndex].y);
		fadeFrames = 0;
		lastCameraX = cameraX;
		lastCameraY = cameraY;
		snapCamera(pieces[playerIndex].x, pieces[playerIndex].y, Sprite.animSpeed);
		randomMode = false;
		try {
			BloxoCanvas.saveProgress(levelNumber);
		}
		catch (Exception e) {}
		busy = true;
	}

	/**
	 * Chooses a level from 1 to 80: abs(nextInt % 80) + 1, so nextInt -157 gives -77, then 77,
	 * then level 78. Random play sets randomMode and does not save progress.
	 */
	public final void startRandomLevel() {

		levelNumber = (byte)(Math.abs(random.nextInt() % 80) + 1);
		Progress.score = 0;
		Progress.reset();
		Progress.reset();
		fallingTile.active = false;
		transitionTimer = 0;
		centerCamera(pieces[playerIndex].x, pieces[playerIndex].y);
		fadeFrames = 0;
		lastCameraX = cameraX;
		lastCameraY = cameraY;
		snapCamera(pieces[playerIndex].x, pieces[playerIndex].y, Sprite.animSpeed);
		randomMode = true;
		busy = true;
	}

	/**
	 * Sets both the current and the highest level back to 1, saves that, and points savedMenu at
	 * the main menu.
	 */
	public final void resetProgress() {

		levelNumber = 1;
		maxLevelReached = 1;
		Progress.score = 0;
		Progress.savedLevel = 0;
		try {
			BloxoCanvas.saveProgress(levelNumber);
		}
		catch (Exception e) {}
		savedMenu = activeMenu;
		busy = false;
	}

	/**
	 * In most cases only sets gameState 3, which the next tick turns into the following level's
	 * select screen. On level 80 it goes straight to the main menu instead and saves 80 as the
	 * highest level.
	 */
	public final void finishGame() {

		PlayCanvas.showPad = false;
		gameState = 3;
		clearEffects();
		if (levelNumber == 80) {
			gameState = 2;
			menuCursor = 0;
			menuState = 0;
			currentMenu = activeMenu;
			openMenu(true);
			maxLevelReached = levelNumber;
			try {
				BloxoCanvas.saveProgress(levelNumber);
			}
			catch (Exception e2) {
				return;
			}
		}
	}

	/**
	 * Advances below level 80, raising maxLevelReached only outside random play, and saves; at
	 * level 80 it moves to state 9, the end-of-game sequence, instead.
	 */
	private void nextLevel() {

		if (levelNumber < 80) {
			++levelNumber;
			Progress.lastLevel = Progress.savedLevel;
			Progress.score = 0;
			if (levelNumber > maxLevelReached && !randomMode) maxLevelReached = levelNumber;
			try {
				BloxoCanvas.saveProgress(levelNumber);
			}
			catch (Exception e) {}
		}
		else {
			gameState = 9;
			return;
		}
	}

	/**
	 * Loads the current level, falling back to level 1 when loadLevel reports failure. It then
	 * resets the clouds and camera, clears both pieces' queued moves and starts the pull
	 * animation, which locks input until it ends.
	 */
	private void restoreLevel() {

		if (!LevelData.loadLevel(this, levelNumber)) {
			levelNumber = 1;
			LevelData.loadLevel(this, levelNumber);
		}
		initClouds();
		centerCamera(pieces[playerIndex].x, pieces[playerIndex].y);
		snapCamera(pieces[playerIndex].x, pieces[playerIndex].y, Sprite.animSpeed);
		lastCameraX = cameraX;
		lastCameraY = cameraY;
		pieces[playerIndex].nextMove = 10;
		pieces[otherIndex].nextMove = 10;
		placePullSprite();
		PlayCanvas.showPad = true;
	}

	/**
	 * Switches to the in-game menu and remembers the previous state, except while a level is
	 * ending (3 or 10) or the level select is open. It always resets the level timer and the
	 * clouds.
	 */
	public final void openMenu(boolean playSound) {

		PlayCanvas.showPad = false;
		if (playSound) SoundPlayer.play(0);
		if (gameState != 3 && gameState != 10 && menuState != 3) {
			previousState = gameState;
			gameState = 2;
			menuCursor = 0;
			menuState = 1;
			PlayCanvas.horizontalKeys = false;
			PlayCanvas.verticalKeys = true;
		}
		LevelData.levelStart = System.currentTimeMillis();
		LevelData.elapsed = 0;
		resetClouds();
	}

	/**
	 * Runs under the same lock as tick and paint, so a key never changes state halfway through a
	 * frame. States 4 and 9 ignore input.
	 */
	public synchronized final void handleKey(int key) {

		keyReleased = false;
		if (gameState == 4 || gameState == 9) return;
		// Negative codes other than -5, -6 and -7 are device keys, so they are mapped to Canvas
		// game actions; -5, -6 and -7 are kept as they are and handled by the branches below.
		if (key < 0 && key != -6 && key != -7 && key != -5) key = screen.getGameAction(key);
		if (gameState == 0) {
			if (inputLocked) return;
			// During a switch pan, 0, 5 and fire only request that the pan be cut short; they do
			// not swap pieces.
			if (transitionTimer != 0 && (key == Canvas.KEY_NUM0 || key == Canvas.KEY_NUM5 || key == Canvas.FIRE || key == -5)) {
				pendingMove = true;
				return;
			}
			switch (key) {
				case -7:
					openMenu(true);
					break;
				case -5:
				case Canvas.FIRE:
				case Canvas.KEY_NUM5:
					// A swap only takes effect while two pieces are split and the current one is
					// at rest; clearing nextMove to 10 drops any queued direction.
					swapPlayers();
					pieces[playerIndex].nextMove = 10;
					break;
				case Canvas.UP:
				case Canvas.KEY_NUM2:
					pieces[playerIndex].nextMove = 2;
					break;
				case Canvas.LEFT:
				case Canvas.KEY_NUM4:
					pieces[playerIndex].nextMove = 1;
					break;
				case Canvas.RIGHT:
				case Canvas.KEY_NUM6:
					pieces[playerIndex].nextMove = 0;
					break;
				case Canvas.DOWN:
				case Canvas.KEY_NUM8:
					pieces[playerIndex].nextMove = 3;
					break;
				case Canvas.KEY_NUM0:
					swapPlayers();
					break;
				default:
					break;
			}
		}
		else if (gameState == 10) {
			// Keys are accepted only after tick clears busy, once the result dialog has been
			// built.
			if ((key == -6 || key == Canvas.FIRE || key == Canvas.KEY_NUM5) && !busy) {
				PlayCanvas.showPad = false;
				// A ranked score outside random play goes to name entry first; random play returns
				// to the main menu; otherwise finishGame moves on.
				if (Progress.rank > 0 && !randomMode) {
					menu.setBounds(dialogX, dialogY, dialogWidth, shortDialogHeight, dialogStyle, false);
					menu.setText(BloxoCanvas.getString((short) 5), "");
					PlayCanvas.showPad = true;
					gameState = 7;
					nameCursor = 0;
					return;
				}
				if (randomMode) {
					gameState = 2;
					menuCursor = 0;
					menuState = 0;
					currentMenu = activeMenu;
					openMenu(true);
					return;
				}
				finishGame();
			}
		}
		else if (gameState == 2) {
			// Secret key sequences on the level select screen: one skips a level, the other unlocks all levels
			try {
				// A match in progress is tracked by cheatIndex and cheatMode; any wrong key resets
				// both to 0. The first key, keysNext[0] or keysAlt[0], sets the mode to 1 or 2.
				if (menuState == 3) {
					if (cheatIndex == 0) {
						if (key == keysNext[cheatIndex]) {
							++cheatIndex;
							cheatMode = 1;
						}
						else if (key == keysAlt[cheatIndex]) {
							++cheatIndex;
							cheatMode = 2;
						}
						else {
							cheatIndex = 0;
							cheatMode = 0;
						}
					}
					else if (cheatIndex > 0) {
						if (cheatMode == 1) {
							if (key == keysNext[cheatIndex]) ++cheatIndex;
							else {
								cheatIndex = 0;
								cheatMode = 0;
							}
						}
						else if (cheatMode == 2) {
							if (key == keysAlt[cheatIndex]) ++cheatIndex;
							else {
								cheatIndex = 0;
								cheatMode = 0;
							}
						}
					}
					// After all nine keys, mode 1 advances one level through nextLevel and mode 2
					// unlocks all 80 levels.
					if (cheatIndex >= keysNext.length) {
						if (cheatMode == 1) {
							if (levelNumber < 80) nextLevel();
						}
						else maxLevelReached = 80;
						cheatIndex = 0;
						cheatMode = 0;
					}
				}
			}
			catch (Exception e) {}
			switch (key) {
				// In menuState 0 or 1 this opens the exit confirmation; in a submenu it restores
				// the saved menu; in the level select it returns to the main menu.
				case -7:
					if (menuState == 1 || menuState == 0) {
						menu.setBounds(dialogX, dialogY, dialogWidth, shortDialogHeight, dialogStyleAlt, false);
						menu.setText("", BloxoCanvas.getString((short) 47));
						gameState = 12;
						pendingCode = 47;
						break;
					}
					if (menuState == 2 || menuState == 4) {
						menuState = savedState;
						currentMenu = savedMenu;
						menuCursor = savedCursor;
						SoundPlayer.play(0);
						break;
					}
					if (menuState != 3) break;
					gameState = 2;
					currentMenu = activeMenu;
					menuState = 0;
					menuCursor = 0;
					busy = false;
					SoundPlayer.play(0);
					PlayCanvas.horizontalKeys = false;
					PlayCanvas.verticalKeys = true;
					break;
				case -6:
				case -5:
				case Canvas.FIRE:
				case Canvas.KEY_NUM5:
					PlayCanvas.horizontalKeys = false;
					PlayCanvas.verticalKeys = false;
					// Item 2 starts or continues the game and opens the level select, with the
					// cursor on the current level; it asks for confirmation first while a game is
					// already running.
					if (menuCursor < currentMenu.length && currentMenu[menuCursor] == 2) {
						if (busy) {
							menu.setBounds(dialogX, dialogY, dialogWidth, shortDialogHeight, dialogStyleAlt, false);
							menu.setText("", BloxoCanvas.getString((short) 50));
							gameState = 12;
							pendingCode = 50;
							break;
						}
						this.startLevel();
						savedState = menuState;
						savedMenu = currentMenu;
						currentMenu = confirmMenu;
						menuState = 3;
						menuCursor = (byte)(levelNumber - 1);
						PlayCanvas.horizontalKeys = false;
						PlayCanvas.verticalKeys = true;
						break;
					}
					// A level is confirmed only after paint has drawn the confirm row, which sets
					// hintPending; state 4 then has tick start a Loader.
					if (menuState == 3) {
						if (!hintPending) break;
						savedState = menuState;
						clearProgress();
						resultLoaded = false;
						savedMenu = currentMenu;
						gameState = 4;
						currentMenu = menuHome;
						menuState = 1;
						hintPending = false;
						break;
					}
					// Item 4 starts a random level straight away through state 4, without the
					// level select.
					if (currentMenu[menuCursor] == 4) {
						if (busy) {
							menu.setBounds(dialogX, dialogY, dialogWidth, shortDialogHeight, dialogStyleAlt, false);
							menu.setText("", BloxoCanvas.getString((short) 50));
							gameState = 12;
							pendingCode = 50;
							break;
						}
						this.startRandomLevel();
						savedState = menuState;
						savedMenu = currentMenu;
						clearProgress();
						resultLoaded = false;
						gameState = 4;
						currentMenu = menuHome;
						menuState = 1;
						hintPending = false;
						break;
					}
					// Item 3 resumes play; levelNumber above 80 sends the game to the end sequence
					// instead.
					if (currentMenu[menuCursor] == 3) {
						if (levelNumber > 80) {
							gameState = 9;
							break;
						}
						LevelData.clearLevel();
						initClouds();
						SoundPlayer.stop(0);
						if (!soundOn) this.playRandomSound();
						gameState = 0;
						currentMenu = menuHome;
						menuState = 1;
						PlayCanvas.showPad = true;
						break;
					}
					if (currentMenu[menuCursor] == 14) {
						PlayCanvas.horizontalKeys = false;
						PlayCanvas.verticalKeys = true;
						savedState = menuState;
						savedMenu = currentMenu;
						currentMenu = submenuItems;
						menuState = 2;
						savedCursor = menuCursor;
						menuCursor = 0;
						break;
					}
					// Item 15 steps the sound choice backwards with wrap-around: with three
					// choices, index 0 becomes 2. When sound is enabled, it plays a sample so the
					// new setting can be heard.
					if (currentMenu[menuCursor] == 15) {
						--soundIndex;
						if (soundIndex < 0) soundIndex = (byte) (soundChoices.length - 1);
						BloxoCanvas.applySoundChoice();
						if (!SoundPlayer.enabled) break;
						if (soundOn && !noMusic) {
							SoundPlayer.stop(0);
							SoundPlayer.play(9);
							break;
						}
						SoundPlayer.play(0);
						break;
					}
					if (currentMenu[menuCursor] == 30) {
						menu.setBounds(dialogX, dialogY, dialogWidth, shortDialogHeight, dialogStyleAlt, false);
						menu.setText("", BloxoCanvas.getString((short) 49));
						gameState = 12;
						pendingCode = 49;
						break;
					}
					if (currentMenu[menuCursor] == 31) {
						menu.setBounds(dialogX, dialogY, dialogWidth, shortDialogHeight, dialogStyleAlt, false);
						menu.setText("", BloxoCanvas.getString((short) 48));
						gameState = 12;
						pendingCode = 48;
						break;
					}
					if (currentMenu[menuCursor] == 8) {
						String headerText = getString((short) 36);
						// The about text is the header string, a blank line, then the body string.
						String about = new StringBuffer().append(headerText).append("\n\n").append(BloxoCanvas.getString((short) 37)).toString();
						menu.setBounds(dialogX, dialogY, dialogWidth, dialogHeight, dialogStyle, true);
						menu.setText(BloxoCanvas.getString((short) 8), about);
						gameState = 6;
						PlayCanvas.horizontalKeys = false;
						PlayCanvas.verticalKeys = true;
						break;
					}
					if (currentMenu[menuCursor] == 7) {
						menu.setBounds(dialogX, dialogY, dialogWidth, dialogHeight, dialogStyle, true);
						menu.setText(BloxoCanvas.getString((short) 7), new StringBuffer().append(BloxoCanvas.getString((short) 0)).append("\n").append(BloxoCanvas.getString((short) 20)).append(gameVersion).append("\n").append(BloxoCanvas.getString((short) 32)).append("\n").append(BloxoCanvas.getString((short) 35)).append("\n").append(BloxoCanvas.getString((short) 34)).append("\n").append(BloxoCanvas.getString((short) 33)).toString());
						gameState = 6;
						PlayCanvas.horizontalKeys = false;
						PlayCanvas.verticalKeys = true;
						break;
					}
					if (currentMenu[menuCursor] == 5) {
						menu.setBounds(dialogX, dialogY, dialogWidth, dialogHeight, dialogStyle, true);
						menu.setText(BloxoCanvas.getString((short) 5), BloxoCanvas.getScoreList());
						// Scrolls the score list towards the current level: levelNumber - 2
						// outside random play, maxLevelReached - 1 in random play.
						int level = randomMode ? maxLevelReached : levelNumber - 1;
						menu.scrollTo(level - 1);
						gameState = 5;
						PlayCanvas.horizontalKeys = false;
						PlayCanvas.verticalKeys = true;
						break;
					}
					// Item 6 saves the menu context even when the promo screen is disabled, and
					// only then opens it.
					if (currentMenu[menuCursor] != 6) break;
					savedState = menuState;
					savedMenu = currentMenu;
					previousState = gameState;
					savedCursor = menuCursor;
					resultLoaded = false;
					if (!promo.gmgEnabled) break;
					gameState = 11;
					menuState = 5;
					PlayCanvas.horizontalKeys = true;
					PlayCanvas.verticalKeys = false;
					promo.open();
					break;
				case Canvas.UP:
				case Canvas.KEY_NUM2: {
					--menuCursor;
					if (menuCursor < 0) menuCursor = (byte)(currentMenu.length - 1);
					// In the level select, up raises levelNumber towards maxLevelReached and down
					// lowers it towards 1; random play leaves it unchanged.
					if (menuState == 3 && !randomMode && levelNumber < maxLevelReached) ++levelNumber;
					break;
				}
				case Canvas.DOWN:
				case Canvas.KEY_NUM8: {
					++menuCursor;
					if (menuCursor > currentMenu.length - 1) menuCursor = 0;
					if (menuState == 3 && !randomMode && levelNumber > 1) --levelNumber;
					break;
				}
				default:
					break;
			}
		}
		else if (gameState == 6) {
			if (key == -7) {
				gameState = 2;
				PlayCanvas.horizontalKeys = false;
				PlayCanvas.verticalKeys = true;
				return;
			}
			menu.onKey(key);
		}
		else if (gameState == 12) {
			if (key == -6) {
				// Code 47 exits, 50 confirms starting over while a game is running, 49 resets
				// progress and 48 clears the stored scores.
				if (pendingCode == 47) {
					SoundPlayer.stop(0);
					Game.instance.exit();
				}
				else if (pendingCode == 50) {
					busy = false;
					if (currentMenu[menuCursor] == 2) {
						this.startLevel();
						savedState = menuState;
						savedMenu = currentMenu;
						currentMenu = confirmMenu;
						gameState = 2;
						menuState = 3;
						menuCursor = (byte)(levelNumber - 1);
						PlayCanvas.horizontalKeys = false;
						PlayCanvas.verticalKeys = true;
						return;
					}
					if (currentMenu[menuCursor] != 4) return;
					this.startRandomLevel();
					savedState = menuState;
					savedMenu = currentMenu;
					clearProgress();
					resultLoaded = false;
					gameState = 4;
					currentMenu = menuHome;
					menuState = 1;
					hintPending = false;
				}
				else if (pendingCode == 49) {
					this.resetProgress();
					gameState = 2;
					PlayCanvas.horizontalKeys = false;
					PlayCanvas.verticalKeys = true;
				}
				else if (pendingCode == 48) {
					BloxoCanvas.resetScores();
					gameState = 2;
					PlayCanvas.horizontalKeys = false;
					PlayCanvas.verticalKeys = true;
				}
			}
			else if (key == -7) {
				gameState = 2;
				PlayCanvas.horizontalKeys = false;
				PlayCanvas.verticalKeys = true;
			}
		}
		else if (gameState == 5) {
			if (key == -7) {
				gameState = 2;
				PlayCanvas.horizontalKeys = false;
				PlayCanvas.verticalKeys = true;
				return;
			}
			if (key == -6) {
				menu.setBounds(dialogX, dialogY, dialogWidth, dialogHeight, dialogStyle, true);
				// Key -6 toggles between the per-level score list (state 5) and the score summary
				// (state 13).
				menu.setText(BloxoCanvas.getString((short) 53), BloxoCanvas.getScoreSummary());
				gameState = 13;
				PlayCanvas.horizontalKeys = false;
				PlayCanvas.verticalKeys = true;
				return;
			}
			menu.onKey(key);
		}
		else if (gameState == 13) {
			if (key == -7) {
				gameState = 2;
				PlayCanvas.horizontalKeys = false;
				PlayCanvas.verticalKeys = true;
				return;
			}
			if (key == -6) {
				menu.setBounds(dialogX, dialogY, dialogWidth, dialogHeight, dialogStyle, true);
				menu.setText(BloxoCanvas.getString((short) 5), BloxoCanvas.getScoreList());
				int level = randomMode ? maxLevelReached : levelNumber - 1;
				menu.scrollTo(level - 1);
				gameState = 5;
				PlayCanvas.horizontalKeys = false;
				PlayCanvas.verticalKeys = true;
				return;
			}
			menu.onKey(key);
		}
		else if (gameState == 7) {
			// Name characters are stored as offsets from '!'
			switch (key) {
				case -7: {
					// Key -7 clears every slot back to -1; key -6 accepts the name only if at
					// least one slot is filled.
					for (int i = 0; i < nameChars.length; ++i) {
						nameChars[i] = -1;
					}
					nameCursor = 0;
					break;
				}
				case -6: {
					String playerName = "";
					boolean filled = false;
					for (byte i = 0; i < nameChars.length; ++i) {
						// Empty slots turn into char 32, a space, which trim then removes from the
						// ends of the name.
						playerName = new StringBuffer().append(playerName).append((char)(nameChars[i] + 33)).toString();
						if (nameChars[i] > -1) filled = true;
					}
					playerName = playerName.trim();
					if (filled) {
						PlayCanvas.showPad = false;
						Progress.playerName = playerName;
						BloxoCanvas.setScore(levelNumber, Progress.score, Progress.playerName);
						finishGame();
					}
					break;
				}
				case Canvas.UP:
				case Canvas.KEY_NUM2: {
					// Up and down move the slot's offset within minChar to maxChar; an empty slot
					// is first raised to minChar.
					if (nameChars[nameCursor] < minChar) nameChars[nameCursor] = minChar;
					nameChars[nameCursor]++;
					if (nameChars[nameCursor] > maxChar) nameChars[nameCursor] = maxChar;
					break;
				}
				case Canvas.LEFT:
				case Canvas.KEY_NUM4: {
					--nameCursor;
					if (nameCursor < 0) nameCursor = 0;
					break;
				}
				case Canvas.RIGHT:
				case Canvas.KEY_NUM6: {
					++nameCursor;
					if (nameCursor > nameChars.length - 1) nameCursor = (byte)(nameChars.length - 1);
					break;
				}
				case Canvas.DOWN:
				case Canvas.KEY_NUM8: {
					if (nameChars[nameCursor] < minChar) nameChars[nameCursor] = minChar;
					nameChars[nameCursor]--;
					if (nameChars[nameCursor] < minChar) nameChars[nameCursor] = minChar;
					break;
				}
				default:
					break;
			}
		}
		else if (gameState == 3) {
			if (levelNumber >= 80) gameState = 9;
		}
		else if (gameState == 11) {
			if (!promo.gmgEnabled) return;
			resultLoaded = false;
			if (!promo.handleKey(key) && key == -7) {
				gameState = previousState;
				currentMenu = savedMenu;
				menuState = savedState;
				menuCursor = savedCursor;
				promo.reset();
				PlayCanvas.horizontalKeys = false;
				PlayCanvas.verticalKeys = true;
			}
		}
		else if (gameState == 1 && introStage == introFrames) {
			if (key == -7) SoundPlayer.enabled = false;
			if (key == -6 || key == Canvas.KEY_NUM5 || key == Canvas.FIRE) {
				if (!noMusic && !noSfx) {
					if (soundOn) soundIndex = BloxoCanvas.indexOfChoice((byte) 2);
					else soundIndex = BloxoCanvas.indexOfChoice((byte) 1);
				}
				else soundIndex = BloxoCanvas.indexOfChoice((byte) 3);
				BloxoCanvas.applySoundChoice();
			}
			introStage = (byte)(introFrames + 1);
			PlayCanvas.horizontalKeys = false;
			PlayCanvas.verticalKeys = true;
		}
	}

	public final void handleKeyRelease(int key) {

		keyReleased = true;
	}

	/**
	 * Draws the two soft-key labels in the bottom corners, a line height minus textMargin above
	 * the bottom edge, with textMargin pixels of inset; a null label is skipped.
	 */
	public final void drawDualLabels(Graphics g, String left, String right) {

		int labelHeight = GlyphFont.lineHeights[0] - textMargin;
		String l;
		String r;
		if (mirrored) {
			l = left;
			r = right;
		}
		else {
			l = right;
			r = left;
		}
		if (r != null) font.drawText(g, r, screenWidth - textMargin, screenHeight - labelHeight - textMargin, screenWidth, screenHeight, (byte) 0, Graphics.TOP | Graphics.RIGHT);
		if (l != null) font.drawText(g, l, textMargin, screenHeight - labelHeight - textMargin, screenWidth, screenHeight, (byte) 0, Graphics.TOP | Graphics.LEFT);
	}

	public final void addProgress(int amount) {

		setProgress(progress + amount);
	}

	/**
	 * Clamps to 0 to 100: progress 95 plus 10 gives 100.
	 */
	public final void setProgress(int value) {

		if (value < 0) value = 0;
		else if (value > 100) value = 100;
		progress = value;
	}

	public final void clearProgress() {

		progress = 0;
	}

	/**
	 * Paints the loading band as two gradients split at stripeOffset. Each call moves the split 20
	 * pixels right, and it returns to 0 after passing the screen width, so repeated paints animate
	 * the band.
	 */
	public synchronized final void drawStripes(Graphics g) {

		g.setColor(0xFFFFFF);
		g.fillRect(viewX, viewY, viewWidthPx, viewHeightPx);
		g.setColor(0x000000);
		int transition = 0;
		if (stripeOffset > screenWidth) stripeOffset = 0;
		LevelData.fillGradient(g, 0, viewY, stripeOffset, screenHeight, 0xCC, 0x66, 0x00, 0xF8, 0xD4, 0xAF, 1, transition);
		LevelData.fillGradient(g, stripeOffset, viewY, screenWidth, screenHeight, 0xF8, 0xD4, 0xAF, 0xCC, 0x66, 0x00, 1, transition);
		stripeOffset += 20;
	}

	/**
	 * Runs under the same lock as tick and handleKey, so it draws a consistent state; each
	 * gameState branch draws its whole screen and returns.
	 */
	public synchronized final void paint(Graphics g) {

		if (!running) return;
		if (rotateNoticeShown) {
			// Landscape orientation: show the rotate notice only
			g.setColor(0x000000);
			g.setClip(0, 0, screen.getWidth(), screen.getHeight());
			g.fillRect(0, 0, screen.getWidth(), screen.getHeight());
			g.setColor(0xFFFFFF);
			try {
				String message = getString((short) 58);
				int start = 0;
				int lineStep = g.getFont().getHeight() + 2;
				int lineY = screen.getHeight() / 3;
				int end;
				while ((end = message.indexOf('\n', start)) > -1) {
					g.drawString(message.substring(start, end), screen.getWidth() >> 1, lineY, Graphics.TOP | Graphics.HCENTER);
					start = end + 1;
					lineY += lineStep;
				}
				if (start < message.length()) g.drawString(message.substring(start), screen.getWidth() >> 1, lineY, Graphics.TOP | Graphics.HCENTER);
			}
			catch (Exception e) {}
			return;
		}
		if (gameState == 0) {
			lastFrameTime = System.currentTimeMillis();
			g.setClip(0, 0, screenWidth, screenHeight);
			LevelData.drawBackground(g, levelNumber);
			if (!inputLocked) {
				// Pieces in moveState 7 are drawn before the tiles so the tiles cover them.
				if (pieces[playerIndex].visible && pieces[playerIndex].moveState == 7) {
					drawSprite(g, pieces[playerIndex]);
					if (fallingTile.active) drawSprite(g, fallingTile);
				}
				if (pieces[otherIndex].visible && pieces[otherIndex].moveState == 7) {
					drawSprite(g, pieces[otherIndex]);
					if (fallingTile.active) drawSprite(g, fallingTile);
				}
			}
			try {
				LevelData.drawTiles(g, levelNumber);
			}
			catch (Exception e) {}
			for (short i = 0; i < LevelData.pullCount; i++) {
				Sprite pull = LevelData.pulls[i];
				if (pull.active) drawSprite(g, pull);
			}
			if (!inputLocked) {
				// The other piece is drawn before the current one when its y is not greater and
				// after it when it is, so the piece lower on the screen overlaps the other.
				if (pieces[otherIndex].visible && pieces[otherIndex].y <= pieces[playerIndex].y && pieces[otherIndex].moveState != 7) drawSprite(g, pieces[otherIndex]);
				if (pieces[playerIndex].visible && pieces[playerIndex].moveState != 7) drawSprite(g, pieces[playerIndex]);
				if (pieces[otherIndex].visible && pieces[otherIndex].y > pieces[playerIndex].y && pieces[otherIndex].moveState != 7) drawSprite(g, pieces[otherIndex]);
			}
			if (dragSpriteA.visible) drawSprite(g, dragSpriteA);
			if (dragSpriteB.visible) drawSprite(g, dragSpriteB);
			if (shadowSpriteA.visible) drawSprite(g, shadowSpriteA);
			if (shadowSpriteB.visible) drawSprite(g, shadowSpriteB);
			if (pullSprite.visible) drawSprite(g, pullSprite);
			for (int i = 0; i < effects.length; i++) {
				if (effects[i] != null && effects[i].alive) drawEffect(g, effects[i]);
			}
			drawCloudsBack(g);
			drawHud(g);
			// The clip shows only the upper half of arrowImage, at the bottom-right corner.
			g.setClip(screenWidth - arrowImage.getWidth(), screenHeight - (arrowImage.getHeight() >> 1), arrowImage.getWidth(), arrowImage.getHeight() >> 1);
			g.drawImage(arrowImage, screenWidth - arrowImage.getWidth(), screenHeight - arrowImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, screenWidth, screenHeight);
			return;
		}
		if (gameState == 10) {
			g.setClip(0, 0, screenWidth, screenHeight);
			LevelData.drawBackground(g, levelNumber);
			try {
				LevelData.drawTiles(g, levelNumber);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			if (tapSpriteB.visible) drawSprite(g, tapSpriteB);
			if (tapSprite.visible) drawSprite(g, tapSprite);
			for (int i = 0; i < effects.length; i++) {
				if (effects[i] != null && effects[i].alive) drawEffect(g, effects[i]);
			}
			drawCloudsBack(g);
			drawHud(g);
			// The result dialog appears only after tick has built its text and set fadeFrames to
			// fadeLength.
			if (fadeFrames == fadeLength) {
				menu.paint(g);
				drawDualLabels(g, getString((short) 23), null);
			}
			return;
		}
		if (gameState == 1) {
			// Intro stages 1 to logoFrames - 1 show a logo on bgColors[introStage - 1], or a
			// loading text and band if the logo image is missing. Later stages show the intro
			// picture, the loading band until introFrames, and the start prompt after that.
			if (introStage > 0 && introStage < logoFrames) {
				g.setColor(bgColors[introStage - 1]);
				g.fillRect(0, 0, screenWidth, screenHeight);
				if (logoImage != null) {
					g.drawImage(logoImage, (screenWidth >> 1) - (logoImage.getWidth() >> 1), screenHeight / 2 - logoImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
					return;
				}
				font.drawText(g, getString((short) 27), screenWidth >> 1, menuTop + (visibleItems >> 1) * lineHeight, screenWidth, screenHeight, (byte) 1, Graphics.TOP | Graphics.HCENTER);
				drawStripes(g);
				return;
			}
			if (introStage > logoFrames) {
				LevelData.fillGradient(g, 0, 0, screenWidth, screenHeight, 153, 255, 255, 0, 102, 204, 2, 0);
				if (introImage != null) g.drawImage(introImage, (screenWidth >> 1) - (introImage.getWidth() >> 1), 0, Graphics.TOP | Graphics.LEFT);
				if (introStage > logoFrames && introStage < introFrames) {
					drawStripes(g);
					font.drawText(g, getString((short) 27), screenWidth >> 1, screenHeight - screenHeight / 3, dialogWidth, shortDialogHeight, (byte) 0, Graphics.HCENTER);
					return;
				}
				font.drawText(g, getString((short) 28), screenWidth >> 1, screenHeight - screenHeight / 3, dialogWidth, shortDialogHeight, (byte) 0, Graphics.HCENTER);
				drawDualLabels(g, getString((short) 21), getString((short) 22));
			}
			return;
		}
		if (gameState == 2) {
			drawBackdrop(g);
			short lineOffset = 0;
			// Shows up to visibleItems rows centred on the cursor. With 6 items, visibleItems 5
			// and cursor 0, rows -2 to 2 become items 4, 5, 0, 1 and 2. A menu of visibleItems
			// items or fewer is shown whole, in order: with 3 items and cursor 1, before is 1 and
			// after is 1.
			byte before = (byte)(currentMenu.length > 4 ? visibleItems / 2 : 1);
			byte after = (byte)(currentMenu.length > 4 ? visibleItems / 2 : 1);
			if (currentMenu.length <= visibleItems) {
				before = menuCursor;
				after = (byte)(currentMenu.length - menuCursor - 1);
			}
			for (byte row = (byte)(menuCursor - before); row <= (byte)(menuCursor + after); row++) {
				// Rows wrap around the ends of the menu
				byte item = row;
				if (row < 0) item = (byte)(currentMenu.length + row);
				else if (row > currentMenu.length - 1) item = (byte)(row - currentMenu.length);
				String label = getString(currentMenu[item]);
				// The sound row shows its label plus the name of the current choice; the confirm
				// row shows its label plus levelNumber and sets hintPending, which handleKey needs
				// before it accepts the level.
				if (currentMenu[item] == 15) {
					if (soundChoices[soundIndex] == 0) label = new StringBuffer().append(getString(currentMenu[item])).append(getString((short) 17)).toString();
					else if (soundChoices[soundIndex] == 1) label = new StringBuffer().append(getString(currentMenu[item])).append(getString((short) 56)).toString();
					else if (soundChoices[soundIndex] == 2) label = new StringBuffer().append(getString(currentMenu[item])).append(getString((short) 57)).toString();
					else if (soundChoices[soundIndex] == 3) label = new StringBuffer().append(getString(currentMenu[item])).append(getString((short) 16)).toString();
				}
				else if (currentMenu[item] == 29) {
					label = new StringBuffer().append(getString(currentMenu[item])).append(levelNumber).toString();
					hintPending = true;
				}
				// In the level select every row is drawn in the highlighted style (1).
				if (item != menuCursor && menuState != 3) font.drawText(g, label, screenWidth >> 1, menuTop + lineOffset, screenWidth, screenHeight, (byte) 0, Graphics.TOP | Graphics.HCENTER);
				else font.drawText(g, label, screenWidth >> 1, menuTop + lineOffset, screenWidth, screenHeight, (byte) 1, Graphics.TOP | Graphics.HCENTER);
				lineOffset += lineHeight;
			}
			String rightLabel = null;
			if (menuState == 1 || menuState == 0) rightLabel = getString((short) 10);
			if (menuState == 2 || menuState == 4 || menuState == 3) rightLabel = getString((short) 18);
			drawDualLabels(g, getString((short) 23), rightLabel);
			if (!randomMode && menuState == 3) {
				g.setClip((screenWidth >> 1) - (arrowImage.getWidth() >> 1), screenHeight - arrowImage.getHeight(), arrowImage.getWidth(), arrowImage.getHeight());
				g.drawImage(arrowImage, (screenWidth >> 1) - (arrowImage.getWidth() >> 1), screenHeight - arrowImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			return;
		}
		// The loading states draw the backdrop, loading text and band; state 9 draws only the end
		// message. Setting drawnOnce lets tick start its Loader or end sequence only after this
		// frame has been shown.
		if (gameState == 4 || gameState == 3 || gameState == 8 || gameState == 9) {
			if (gameState != 9) {
				drawBackdrop(g);
				font.drawText(g, getString((short) 27), screenWidth >> 1, menuTop + (visibleItems >> 1) * lineHeight, screenWidth, screenHeight, (byte) 1, Graphics.TOP | Graphics.HCENTER);
				drawStripes(g);
			}
			else font.drawText(g, getString((short) 42), screenWidth >> 1, (screenHeight >> 1) - lineHeight, screenWidth, screenHeight, (byte) 0, Graphics.TOP | Graphics.HCENTER);
			drawnOnce = true;
			return;
		}
		if (gameState == 11) {
			if (promo.gmgEnabled) promo.drawScreen(g);
			return;
		}
		if (gameState == 6) {
			drawBackdrop(g);
			menu.paint(g);
			drawDualLabels(g, null, getString((short) 18));
			return;
		}
		if (gameState == 12) {
			drawBackdrop(g);
			menu.paint(g);
			drawDualLabels(g, getString((short) 21), getString((short) 22));
			return;
		}
		if (gameState == 5) {
			drawBackdrop(g);
			menu.paint(g);
			drawDualLabels(g, getString((short) 52), getString((short) 18));
			return;
		}
		if (gameState == 13) {
			drawBackdrop(g);
			menu.paint(g);
			drawDualLabels(g, getString((short) 55), getString((short) 18));
			return;
		}
		if (gameState == 7) {
			drawBackdrop(g);
			menu.paint(g);
			font.drawText(g, getString((short) 11), screenWidth >> 1, menu.textY, menu.textWidth, menu.height, (byte) 0, Graphics.TOP | Graphics.HCENTER);
			short glyphWidth = (short) font.charWidth(g, 'm', (byte) 0);
			// Centres the name: 5 slots of glyph width 10 start 25 pixels left of the screen
			// centre.
			short charX = (short)((screenWidth >> 1) - (nameChars.length * glyphWidth >> 1));
			boolean filled = false;
			for (byte i = 0; i < nameChars.length; i++) {
				// The selected character blinks by shifting one pixel; empty slots show a placeholder glyph
				if (i == nameCursor && cursorBlink) {
					// Empty slots draw char -1 + 63 + 33, a placeholder glyph.
					if (nameChars[i] == -1) font.drawGlyph(g, (char)(nameChars[i] + 63 + 33), charX, menu.textY + lineHeight, (byte) 0);
					else font.drawGlyph(g, (char)(nameChars[i] + 33), charX, menu.textY + lineHeight, (byte) 0);
					// blinkCounter counts paints of the cursor slot: at 11 it flips cursorBlink
					// and restarts from 0, so the cursor shifts by one pixel every 12 paints.
					if (blinkCounter > 10) {
						cursorBlink = !cursorBlink;
						blinkCounter = -1;
					}
					blinkCounter++;
				}
				else if (i == nameCursor && !cursorBlink) {
					if (nameChars[i] == -1) font.drawGlyph(g, (char)(nameChars[i] + 63 + 33), charX + 1, menu.textY + lineHeight + 1, (byte) 0);
					else font.drawGlyph(g, (char)(nameChars[i] + 33), charX + 1, menu.textY + lineHeight + 1, (byte) 0);
					if (blinkCounter > 10) {
						cursorBlink = !cursorBlink;
						blinkCounter = -1;
					}
					blinkCounter++;
				}
				else if (i != nameCursor) {
					if (nameChars[i] == -1) font.drawGlyph(g, (char)(nameChars[i] + 63 + 33), charX, menu.textY + lineHeight, (byte) 0);
					else font.drawGlyph(g, (char)(nameChars[i] + 33), charX, menu.textY + lineHeight, (byte) 0);
				}
				if (nameChars[i] > -1) filled = true;
				charX += glyphWidth;
			}
			if (filled) {
				drawDualLabels(g, getString((short) 23), getString((short) 24));
				return;
			}
			drawDualLabels(g, null, null);
		}
	}

	/**
	 * Fills the first null slot with a new Effect or reuses the first dead one, starting its
	 * animation at x, y. It returns the slot index, or -1 when effects is not yet allocated or no
	 * index below 0x31 is free.
	 */
	public static final short addEffect(byte kind, int x, int y) {

		short fxIndex = 0;
		boolean done = false;
		if (effects != null) {
			while (!done && fxIndex < 0x31) {
				if (effects[fxIndex] == null) {
					effects[fxIndex] = new Effect(kind);
					Effect.setAnim(effects[fxIndex], (byte) 0, true, (byte) 1);
					effects[fxIndex].x = x;
					effects[fxIndex].y = y;
					done = true;
				}
				else if (!effects[fxIndex].alive) {
					effects[fxIndex].setKind(kind);
					Effect.setAnim(effects[fxIndex], (byte) 0, true, (byte) 1);
					effects[fxIndex].x = x;
					effects[fxIndex].y = y;
					done = true;
				}
				if (!done) fxIndex++;
			}
		}
		if (done) return fxIndex;
		return -1;
	}

	/**
	 * Draws each part listed for the effect's current frame. frameValue columns 0 to 3 give the
	 * part's x and y offsets, its sprite type and its frame, and the state comes from that
	 * sprite's sequence at subFrame. A part that fails to draw is skipped.
	 */
	public final void drawEffect(Graphics g, Effect fx) {

		if (!fx.alive) return;
		for (int i = 0; i < Effect.frameTable[fx.kind][fx.frame].length; ++i) {
			try {
				short part = Effect.frameTable[fx.kind][fx.frame][i];
				short partX = Effect.frameValue(fx.kind, part, 0);
				short partY = Effect.frameValue(fx.kind, part, 1);
				short spriteType = Effect.frameValue(fx.kind, part, 2);
				short spriteFrame = Effect.frameValue(fx.kind, part, 3);
				byte state = Sprite.frameSequences[spriteType][spriteFrame][fx.subFrame];
				BloxoCanvas.drawTile(g, spriteTypes[spriteType].sheet, spriteType, state, partX + fx.x, partY + fx.y, anchorCenter);
			}
			catch (Exception e) {}
		}
	}

	public static final void clearEffects() {

		for (int i = 0; i < effects.length; ++i) {
			if (effects[i] == null) continue;
			if (!effects[i].alive) continue;
			effects[i].alive = false;
		}
	}

	/**
	 * Frame data columns 0 to 5 are the source x and y in the sheet, the width and height, and the
	 * x and y draw offsets. The clip ends at y2, so y2 is the frame's bottom edge. Errors only
	 * restore the full-screen clip.
	 */
	public static final void drawTile(Graphics g, Image image, int kind, int state, int x, int y, byte anchor) {

		try {
			short frameWidth = Sprite.getTile(kind, state, 2);
			short frameHeight = Sprite.getTile(kind, state, 3);
			int x2 = x + Sprite.getTile(kind, state, 4);
			int y2 = y + Sprite.getTile(kind, state, 5);
			// anchorCenter moves the frame left by half its width and up by half its height.
			if (anchor == anchorCenter) {
				x2 -= frameWidth >> 1;
				y2 -= frameHeight >> 1;
			}
			else if (anchor != anchorBottom && anchor == anchorEnd) x2 -= frameWidth;
			g.setClip(x2, y2 - frameHeight, frameWidth, frameHeight);
			g.drawImage(image, x2 - Sprite.getTile(kind, state, 0), y2 - Sprite.getTile(kind, state, 1), Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		catch (Exception exception) {
			g.setClip(0, 0, screenWidth, screenHeight);
			return;
		}

	}

	public final void drawBackdrop(Graphics g) {

		g.setColor(LevelData.bgColor);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(menuBackground, (screenWidth >> 1) - (menuBackground.getWidth() >> 1), 0, Graphics.TOP | Graphics.LEFT);
		BloxoCanvas.drawCloudsFront(g);
	}

	private void drawHud(Graphics g) {

		g.drawImage(hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawScreenSprite(g, hudIcon);
		BloxoCanvas.drawNumber(g, new StringBuffer().append("").append(Progress.score).toString(), statsX + LevelData.labelOffset, statsY - digitHeight, digitFont, anchorTopLeft);
		BloxoCanvas.drawDigit(g, screenWidth - (4 * digitWidth), statsY - digitHeight, digitFont, 10);
		BloxoCanvas.drawNumber(g, new StringBuffer().append("").append(levelNumber).toString(), screenWidth - (3 * digitWidth), statsY - digitHeight, digitFont, anchorTopLeft);
	}

	/**
	 * Draws a string of digit characters from the digit strip: each character c moves the strip
	 * left by (c - '0') * digitWidth under a one-cell clip. With digitWidth 8, '3' shows strip
	 * pixels 24 to 31. anchorRight ends the text at x, and anchorMiddle centres it on x.
	 */
	public static final void drawNumber(Graphics g, String num, int x, int y, Image image, byte anchor) {

		int length = num.length();
		if (anchor == anchorRight) x -= length * digitWidth;
		else if (anchor == anchorMiddle) x -= length * digitWidth >> 1;
		for (byte i = 0; i < length; ++i) {
			g.setClip(x, y, digitWidth, digitHeight);
			g.drawImage(image, x - ((num.charAt(i) - '0') * digitWidth), y, Graphics.TOP | Graphics.LEFT);
			x += digitWidth;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	public static final void drawDigit(Graphics g, int x, int y, Image image, int digit) {

		g.setClip(x, y, digitWidth, digitHeight);
		g.drawImage(image, x - (digit * digitWidth), y, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Replaces every "%<i>U" in string index with args[i].toString(): the text "A %0U B %0U" with
	 * args {5} gives "A 5 B 5". Null args leave the string unchanged.
	 */
	public static final String formatText(short index, Object[] args) {

		String s = BloxoCanvas.getString(index);
		if (args != null) {
			for (int i = 0; i < args.length; ++i) {
				// Replaces every "%<i>U" placeholder with the argument
				String key = new StringBuffer().append("%").append(i).append("U").toString();
				String val = args[i].toString();
				int idx;
				do {
					if ((idx = s.indexOf(key)) >= 0) s = new StringBuffer().append(s.substring(0, idx)).append(val).append(s.substring(idx + key.length())).toString();
				}
				while (idx >= 0);
			}
		}
		return s;
	}

	/**
	 * Converts the sprite's tile cell to world pixels through LevelData, adds its offsets,
	 * subtracts the camera and adds the frame's draw offsets. The result is the bottom-left point
	 * of the frame on screen.
	 */
	private void drawSprite(Graphics g, Sprite sprite) {

		short tile = LevelData.tileIndex(sprite.x, sprite.y);
		short baseX = (short) (LevelData.pixelX(tile) + sprite.offsetX);
		short baseY = (short) (LevelData.pixelY(tile) + sprite.offsetY);
		int x = baseX - cameraX + Sprite.getTile(sprite.id, sprite.currentFrame, 4);
		int y = baseY - cameraY + viewTop + Sprite.getTile(sprite.id, sprite.currentFrame, 5) + LevelData.offsetY;
		int sx = x;
		int sy = y;
		int sw = Sprite.getTile(sprite.id, sprite.currentFrame, 2);
		int sh = Sprite.getTile(sprite.id, sprite.currentFrame, 3);
		// Sprite id 26 is shifted right by spriteOffsetX and up by spriteOffsetY, both derived in
		// runIntro from frame 0 of sprite type 1.
		if (sprite.id == 26) {
			sx += spriteOffsetX;
			x += spriteOffsetX;
			sy -= spriteOffsetY;
			y -= spriteOffsetY;
		}
		// Trims the clip rectangle to the screen: a negative x shortens the width, the height is
		// capped at y because y is the bottom edge, and overflow on the right or bottom is cut
		// off.
		if (x < 0) {
			sw += x;
			x = 0;
		}
		if (y - sh < 0) sh = y;
		if (sx + sw > PlayCanvas.screenWidth) sw = PlayCanvas.screenWidth - sx;
		if (sy > PlayCanvas.screenHeight) {
			sh -= sy - PlayCanvas.screenHeight;
			y = PlayCanvas.screenHeight;
		}
		g.setClip(x, y - sh, sw, sh);
		// Frames 0 to 2 of id 0 and frame 0 of id 1 come from blockImage and halfImage rather than
		// the sheet. Ids 0 and 1 also get an overlay from shadowImage or shadowImage2, placed with
		// frame tables 6 and 7.
		if (sprite.id == 0 && (sprite.currentFrame == 0 || sprite.currentFrame == 1 || sprite.currentFrame == 2)) {
			g.drawImage(blockImage, sx - Sprite.getTile(sprite.id, sprite.currentFrame, 0), sy + (blockImage.getHeight() - Sprite.getTile(sprite.id, sprite.currentFrame, 1)), Graphics.BOTTOM | Graphics.LEFT);
		}
		else if (sprite.id == 1 && sprite.currentFrame == 0) {
			g.drawImage(halfImage, sx - Sprite.getTile(sprite.id, sprite.currentFrame, 0), sy + (halfImage.getHeight() - Sprite.getTile(sprite.id, sprite.currentFrame, 1)), Graphics.BOTTOM | Graphics.LEFT);
		}
		else {
			g.drawImage(sprite.sheet, sx - Sprite.getTile(sprite.id, sprite.currentFrame, 0), sy + (sprite.sheet.getHeight() - Sprite.getTile(sprite.id, sprite.currentFrame, 1)), Graphics.BOTTOM | Graphics.LEFT);
		}
		if (sprite.id == 0) g.drawImage(shadowImage, sx - Sprite.getTile(6, sprite.currentFrame, 0), sy + (shadowImage.getHeight() - Sprite.getTile(6, sprite.currentFrame, 1)), Graphics.BOTTOM | Graphics.LEFT);
		if (sprite.id == 1) g.drawImage(shadowImage2, sx - Sprite.getTile(7, sprite.currentFrame, 0), sy + (shadowImage2.getHeight() - Sprite.getTile(7, sprite.currentFrame, 1)), Graphics.BOTTOM | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Like drawSprite, but sprite.x and sprite.y are already screen pixels, so no tile lookup or
	 * camera offset is applied.
	 */
	private void drawScreenSprite(Graphics g, Sprite sprite) {

		int x = sprite.x + Sprite.getTile(sprite.id, sprite.currentFrame, 4);
		int y = sprite.y + viewTop + Sprite.getTile(sprite.id, sprite.currentFrame, 5);
		int sx = x;
		int sy = y;
		int sw = Sprite.getTile(sprite.id, sprite.currentFrame, 2);
		int sh = Sprite.getTile(sprite.id, sprite.currentFrame, 3);
		if (x < 0) {
			sw += x;
			x = 0;
		}
		if (y - sh < 0) sh = y;
		if (sx + sw > PlayCanvas.screenWidth) sw = PlayCanvas.screenWidth - sx;
		if (sy > PlayCanvas.screenHeight) {
			sh -= sy - PlayCanvas.screenHeight;
			y = PlayCanvas.screenHeight;
		}
		g.setClip(x, y - sh, sw, sh);
		g.drawImage(sprite.sheet, sx - Sprite.getTile(sprite.id, sprite.currentFrame, 0), sy + (sprite.sheet.getHeight() - Sprite.getTile(sprite.id, sprite.currentFrame, 1)), Graphics.BOTTOM | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Checks the current piece's cells against otherSprite's cell: id 0 with dir 1 covers x and x
	 * + 1, id 0 with dir -2 covers y and y + 1, and anything else covers one cell.
	 */
	public static final boolean touchesSprite(Sprite mainSprite, Sprite otherSprite) {

		boolean touches = false;
		if (mainSprite.id == 0 && mainSprite.dir == 1 && (pieces[playerIndex].x == otherSprite.x && pieces[playerIndex].y == otherSprite.y || pieces[playerIndex].x + 1 == otherSprite.x && pieces[playerIndex].y == otherSprite.y)) touches = true;
		else if (mainSprite.id == 0 && mainSprite.dir == -2 && (pieces[playerIndex].x == otherSprite.x && pieces[playerIndex].y == otherSprite.y || pieces[playerIndex].x == otherSprite.x && pieces[playerIndex].y + 1 == otherSprite.y)) touches = true;
		else if (pieces[playerIndex].x == otherSprite.x && pieces[playerIndex].y == otherSprite.y) touches = true;
		return touches;
	}

	/**
	 * When the current piece is id 0 with dir 0 and touches a spawn, both slots become kind 1
	 * pieces at the spawn's two positions. The split overlays then start, and transitionTimer is
	 * set to 25.
	 */
	public static final void checkSplit() {

		for (int i = 0; i < LevelData.spawnCount; ++i) {
			if (LevelData.spawns[i] != null && BloxoCanvas.touchesSprite(pieces[playerIndex], LevelData.spawns[i]) && pieces[playerIndex].id == 0 && pieces[playerIndex].dir == 0) {
				pieceLinked = true;
				pieces[playerIndex].init((byte) 1, (byte) 1, LevelData.spawns[i].spawnX, LevelData.spawns[i].spawnY);
				pieces[playerIndex].visible = true;
				pieces[playerIndex].active = true;
				pieces[playerIndex].animFrame = 0;
				pieces[playerIndex].nextMove = 10;
				pieces[otherIndex].init((byte) 1, (byte) 1, LevelData.spawns[i].dropX, LevelData.spawns[i].dropY);
				pieces[otherIndex].visible = true;
				pieces[otherIndex].active = true;
				pieces[otherIndex].animFrame = 0;
				pieces[otherIndex].nextMove = 10;
				pieces[playerIndex].dir = 0;
				pieces[playerIndex].moveState = 0;
				pieces[playerIndex].setKind((byte) 0);
				pieces[otherIndex].dir = 0;
				pieces[otherIndex].moveState = 0;
				pieces[otherIndex].setKind((byte) 0);
				transitionTimer = 25;
				pendingMove = false;
				placeDragSprite();
				placeShadowSprites();
				if (soundOn) {
					SoundPlayer.stop(0);
					SoundPlayer.play(12);
				}
			}
		}
	}

	/**
	 * Joins the pieces when they are side by side or one above the other. The joined piece starts
	 * at the smaller x or y of the two: if the current piece is at x 4 and the other at x 3,
	 * indexA is the other piece and direction 1 is used. Vertical neighbours use direction -2. The
	 * joined piece always takes slotA and becomes the current piece.
	 */
	public static final void checkJoin() {

		boolean canSwap = false;
		int direction = 1;
		short indexA = playerIndex;
		if (pieces[playerIndex].x == pieces[otherIndex].x + 1 && pieces[playerIndex].y == pieces[otherIndex].y) {
			canSwap = true;
			direction = 1;
			indexA = otherIndex;
		}
		if (pieces[playerIndex].x == pieces[otherIndex].x - 1 && pieces[playerIndex].y == pieces[otherIndex].y) {
			canSwap = true;
			direction = 1;
			indexA = playerIndex;
		}
		if (pieces[playerIndex].x == pieces[otherIndex].x && pieces[playerIndex].y == pieces[otherIndex].y + 1) {
			canSwap = true;
			direction = -2;
			indexA = otherIndex;
		}
		if (pieces[playerIndex].x == pieces[otherIndex].x && pieces[playerIndex].y == pieces[otherIndex].y - 1) {
			canSwap = true;
			direction = -2;
			indexA = playerIndex;
		}
		if (!canSwap) return;
		pieces[slotA].init((byte) 0, (byte) 0, pieces[indexA].x, pieces[indexA].y);
		pieces[slotA].visible = true;
		pieces[slotA].dir = (byte) direction;
		pieces[slotB].visible = false;
		playerIndex = slotA;
		otherIndex = slotB;
		pieceLinked = false;
		pieces[slotA].moveState = 0;
		pieces[slotA].setKind((byte) 0);
		pieces[slotA].nextMove = 10;
		pieces[slotB].nextMove = 10;
		if (direction == 1) {
			Sprite.setFrame(shadowSpriteB, (byte) 0, true, (byte) 1);
		}
		else {
			Sprite.setFrame(shadowSpriteB, (byte) 1, true, (byte) 1);
		}
		shadowSpriteB.x = pieces[playerIndex].x;
		shadowSpriteB.y = pieces[playerIndex].y;
		shadowSpriteB.offsetX = pieces[playerIndex].offsetX;
		shadowSpriteB.offsetY = pieces[playerIndex].offsetY;
		shadowSpriteB.visible = true;
		if (!soundOn) return;
		SoundPlayer.stop(0);
		SoundPlayer.play(11);
	}

	/**
	 * Starts dragSpriteA's animation on the current piece; tick keeps it following the piece until
	 * the animation ends.
	 */
	public static final void placeDragSprite() {

		Sprite.setFrame(dragSpriteA, (byte) 0, true, (byte) 1);
		dragSpriteA.x = pieces[playerIndex].x;
		dragSpriteA.y = pieces[playerIndex].y;
		dragSpriteA.offsetX = pieces[playerIndex].offsetX;
		dragSpriteA.offsetY = pieces[playerIndex].offsetY;
		dragSpriteA.visible = true;
	}

	/**
	 * Starts the overlays for both pieces after a split and adds effect kind 1 near the screen
	 * centre, offset by hudX and hudY.
	 */
	public static final void placeShadowSprites() {

		Sprite.setFrame(dragSpriteB, (byte) 0, true, (byte) 1);
		dragSpriteB.x = pieces[playerIndex].x;
		dragSpriteB.y = pieces[playerIndex].y;
		dragSpriteB.offsetX = pieces[playerIndex].offsetX;
		dragSpriteB.offsetY = pieces[playerIndex].offsetY;
		dragSpriteB.visible = true;
		Sprite.setFrame(shadowSpriteA, (byte) 0, true, (byte) 1);
		shadowSpriteA.x = pieces[otherIndex].x;
		shadowSpriteA.y = pieces[otherIndex].y;
		shadowSpriteA.offsetX = pieces[otherIndex].offsetX;
		shadowSpriteA.offsetY = pieces[otherIndex].offsetY;
		shadowSpriteA.visible = true;
		BloxoCanvas.addEffect((byte) 1, (short) ((screenWidth >> 1) - (screenWidth >> 3) + hudX), (short) ((screenHeight >> 1) - (screenHeight >> 3) + hudY));
	}

	/**
	 * Starts pullSprite on the current piece and locks input; tick unlocks it when the animation
	 * ends.
	 */
	public static final void placePullSprite() {

		Sprite.setFrame(pullSprite, (byte) 0, true, (byte) 1);
		pullSprite.x = pieces[playerIndex].x;
		pullSprite.y = pieces[playerIndex].y;
		pullSprite.offsetX = pieces[playerIndex].offsetX;
		pullSprite.offsetY = pieces[playerIndex].offsetY;
		pullSprite.visible = true;
		inputLocked = true;
	}

	/**
	 * Swaps only while two pieces are split and the current one is at rest (moveState 0).
	 */
	public static final void swapPlayers() {

		if (pieceLinked && pieces[playerIndex].moveState == 0) {
			short temp = playerIndex;
			playerIndex = otherIndex;
			otherIndex = temp;
			BloxoCanvas.placeDragSprite();
		}
	}

	/**
	 * A level ends only when the current piece is id 0 with dir 0 on a tile of kind 7. It then
	 * moves to state 10, starts the two goal sprites and adds the result effect.
	 */
	public static final void checkGoal() {

		short index = LevelData.tileIndex(pieces[playerIndex].x, pieces[playerIndex].y);
		if (pieces[playerIndex].id != 0 || pieces[playerIndex].dir != 0 || LevelData.tileKind(index) != 7) return;
		PlayCanvas.showPad = false;
		fadeFrames = 0;
		gameState = 10;
		tapSprite.x = pieces[playerIndex].x;
		tapSprite.y = pieces[playerIndex].y;
		tapSprite.offsetX = pieces[playerIndex].offsetX;
		tapSprite.offsetY = pieces[playerIndex].offsetY;
		tapSprite.active = true;
		tapSprite.visible = true;
		Sprite.setFrame(tapSprite, (byte) 0, true, (byte) 1);
		tapSpriteB.x = pieces[playerIndex].x;
		tapSpriteB.y = pieces[playerIndex].y;
		tapSpriteB.offsetX = pieces[playerIndex].offsetX;
		tapSpriteB.offsetY = pieces[playerIndex].offsetY;
		tapSpriteB.active = true;
		tapSpriteB.visible = true;
		Sprite.setFrame(tapSpriteB, (byte) 0, true, (byte) 1);
		if (soundOn) {
			SoundPlayer.stop(0);
			SoundPlayer.play(4);
		}
		BloxoCanvas.addEffect((byte) 0, (short) ((screenWidth >> 1) - (screenWidth >> 3) + titleX), (short) ((screenHeight >> 1) - (screenHeight >> 2) + titleY));
		// Finishing level 80 outside random play adds twelve effects of kind 2; tick restarts kind
		// 2 effects when they end, so they keep playing.
		if (levelNumber == 80 && !randomMode) {
			BloxoCanvas.addEffect((byte) 2, 0, 0);
			BloxoCanvas.addEffect((byte) 2, -screenWidth / 5, 0);
			BloxoCanvas.addEffect((byte) 2, screenWidth / 5, 0);
			BloxoCanvas.addEffect((byte) 2, screenWidth / 2, 0);
			BloxoCanvas.addEffect((byte) 2, 0, screenHeight / 3);
			BloxoCanvas.addEffect((byte) 2, -screenWidth / 5, screenHeight / 2);
			BloxoCanvas.addEffect((byte) 2, screenWidth / 5, screenHeight / 2);
			BloxoCanvas.addEffect((byte) 2, screenWidth / 5, -screenHeight / 2);
			BloxoCanvas.addEffect((byte) 2, screenWidth / 2, screenHeight / 3);
			BloxoCanvas.addEffect((byte) 2, -screenWidth / 5, screenHeight / 3);
			BloxoCanvas.addEffect((byte) 2, screenWidth / 5, screenHeight / 3);
			BloxoCanvas.addEffect((byte) 2, 0, screenHeight / 2);
		}
	}

	/**
	 * Allocates the cloud arrays on first use. Every cloud starts at the current piece's pixel x,
	 * or the screen centre if that lookup fails, with a random direction. Setting lastCloudTime
	 * back by cloudDelay lets the first move happen at once.
	 */
	public static final void initClouds() {

		if (cloudX == null) cloudX = new int[cloudCount];
		if (cloudY == null) cloudY = new int[cloudCount];
		if (cloudDir == null) cloudDir = new int[cloudCount];
		if (cloudSpeed == null) cloudSpeed = new int[cloudCount];
		int centerX = screenWidth >> 1;
		try {
			centerX = LevelData.pixelX(LevelData.tileIndex(pieces[playerIndex].x, pieces[playerIndex].y));
		}
		catch (Exception e) {}
		for (int i = 0; i < cloudCount; ++i) {
			cloudX[i] = centerX;
			// Rows are spaced by mapWidth / cloudCount in level pixels; resetClouds spaces them by
			// screen height instead, so with 320 and 4 clouds the rows are 0, 80, 160 and 240.
			cloudY[i] = (LevelData.mapWidth / cloudCount) * i;
			cloudDir[i] = Math.abs(random.nextInt() % 2);
			cloudSpeed[i] = cloudStep;
		}
		lastCloudTime = System.currentTimeMillis() - cloudDelay;
	}

	public static final void resetClouds() {

		if (cloudX == null) cloudX = new int[cloudCount];
		if (cloudY == null) cloudY = new int[cloudCount];
		if (cloudDir == null) cloudDir = new int[cloudCount];
		if (cloudSpeed == null) cloudSpeed = new int[cloudCount];
		int centerX = screenWidth >> 1;
		for (int i = 0; i < cloudCount; ++i) {
			cloudX[i] = centerX;
			cloudY[i] = (screenHeight / cloudCount) * i;
			cloudDir[i] = Math.abs(random.nextInt() % 2);
			cloudSpeed[i] = cloudStep;
		}
		lastCloudTime = System.currentTimeMillis() - cloudDelay;
	}

	/**
	 * Moves the level clouds at most once per cloudDelay milliseconds; a cloud that leaves the
	 * span between the first and last tile's pixel x reverses and steps back twice its speed.
	 */
	public static final void wrapClouds() {

		if (lastCloudTime + cloudDelay > System.currentTimeMillis()) return;
		lastCloudTime = System.currentTimeMillis();
		for (int i = 0; i < cloudCount; ++i) {
			if (cloudDir[i] > 0) cloudX[i] += cloudSpeed[i];
			else cloudX[i] -= cloudSpeed[i];
			try {
				// Turn around once the cloud leaves the level area
				if (cloudX[i] <= LevelData.pixelX((short)(LevelData.tiles.length - 1)) && cloudX[i] + cloudImages[i].getWidth() >= LevelData.pixelX((short) 0)) continue;
				if (cloudDir[i] == 0) cloudDir[i] = 1;
				else if (cloudDir[i] == 1) cloudDir[i] = 0;
				if (cloudDir[i] > 0) cloudX[i] += 2 * cloudSpeed[i];
				else cloudX[i] -= 2 * cloudSpeed[i];
			}
			catch (Exception exception) {}
		}
	}

	/**
	 * Moves the menu clouds the same way, but bounded by the screen edges.
	 */
	public static final void moveClouds() {

		if (lastCloudTime + cloudDelay > System.currentTimeMillis()) return;
		lastCloudTime = System.currentTimeMillis();
		for (int i = 0; i < cloudCount; ++i) {
			if (cloudDir[i] > 0) cloudX[i] += cloudSpeed[i];
			else cloudX[i] -= cloudSpeed[i];
			try {
				// Turn around once the cloud leaves the screen
				if (cloudX[i] <= screenWidth && cloudX[i] + cloudImages[i].getWidth() >= 0) continue;
				if (cloudDir[i] == 0) cloudDir[i] = 1;
				else if (cloudDir[i] == 1) cloudDir[i] = 0;
				if (cloudDir[i] > 0) cloudX[i] += 2 * cloudSpeed[i];
				else cloudX[i] -= 2 * cloudSpeed[i];
			}
			catch (Exception exception) {}
		}
	}

	/**
	 * The level clouds are drawn in world coordinates and shifted by the camera; the menu clouds
	 * in drawCloudsFront are drawn at screen coordinates.
	 */
	public static final void drawCloudsBack(Graphics g) {

		for (int i = 0; i < cloudCount; ++i) {
			g.drawImage(cloudImages[i], cloudX[i] - cameraX, cloudY[i] - cameraY + viewTop, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static final void drawCloudsFront(Graphics g) {

		for (int i = 0; i < cloudCount; ++i) {
			g.drawImage(cloudImages[i], cloudX[i], cloudY[i], Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * A switch still pending on entry is fired at once. Then each trigger the current piece
	 * touches records its target and mode and restarts the pan at 1. Id 8 needs an id 0 piece with
	 * dir 0; id 9 fires for any piece.
	 */
	public static final void checkTriggers() {

		if (triggerTile != -10) {
			pendingMove = true;
			BloxoCanvas.activateTriggers();
		}
		for (int i = 0; i < LevelData.triggerCount; ++i) {
			if (LevelData.triggers[i] != null && BloxoCanvas.touchesSprite(pieces[playerIndex], LevelData.triggers[i])
					&& (LevelData.triggers[i].id == 8 && pieces[playerIndex].id == 0 && pieces[playerIndex].dir == 0 || LevelData.triggers[i].id == 9)) {
				triggerTile = LevelData.triggers[i].targetId;
				triggerKind = LevelData.triggers[i].switchMode;
				transitionTimer = 1;
				if (soundOn) {
					SoundPlayer.stop(1);
					if (LevelData.triggers[i].id == 9) SoundPlayer.play(13);
					else SoundPlayer.play(9);
				}
				// When several items share the target id, the last one found sets the pan target.
				for (int j = 0; j < LevelData.items.length; ++j) {
					if (LevelData.items[j].id != triggerTile) continue;
					targetTileX = LevelData.items[j].x;
					targetTileY = LevelData.items[j].y;
				}
				pendingMove = false;
			}
		}
	}

	/**
	 * Returns a fallen piece to the spawn. The fall is detected when either piece's pixel y is at
	 * least four tiles below the camera's bottom edge: with tileSize 20 that is 80 pixels. Split
	 * pieces are joined back into one. Active items are placed again from their stored modes,
	 * which undoes switches, and effects are cleared.
	 */
	public final void checkFallOff() {

		short index2 = LevelData.tileIndex(pieces[playerIndex].x, pieces[playerIndex].y);
		int y = LevelData.pixelY(index2) + pieces[playerIndex].offsetY;
		int y2 = y;
		if (pieceLinked) {
			short index3 = LevelData.tileIndex(pieces[otherIndex].x, pieces[otherIndex].y);
			y2 = LevelData.pixelY(index3) + pieces[otherIndex].offsetY;
		}
		if (y < cameraBottom + (4 * LevelData.tileSize) && y2 < cameraBottom + (4 * LevelData.tileSize)) return;
		sleep(300);
		if (pieceLinked) {
			pieces[playerIndex].init((byte) 0, (byte) 0, spawnX, spawnY);
			pieces[otherIndex].visible = false;
			pieceLinked = false;
		}
		pieces[playerIndex].respawn(spawnX, spawnY, true);
		fallingTile.active = false;
		Progress.reset();
		for (int i = 0; i < LevelData.itemCount; ++i) {
			if (LevelData.items[i] == null) continue;
			if (!LevelData.items[i].active) continue;
			LevelData.placeObject(LevelData.items[i].x, LevelData.items[i].y, LevelData.items[i].id, LevelData.items[i].switchMode, false);
		}
		BloxoCanvas.clearEffects();
	}

	/**
	 * Applies the pending switch to every item with the target id. Mode 2 places state 1, mode 1
	 * places state 0, and mode 0 toggles by the tile's current value. It then clears the pieces'
	 * state through clear() and marks no switch as pending.
	 */
	public static final void activateTriggers() {

		boolean triggered = false;
		for (int i = 0; i < LevelData.itemCount; ++i) {
			if (LevelData.items[i].id != triggerTile) continue;
			byte objectState = 0;
			if (triggerKind == 2) objectState = 1;
			else if (triggerKind == 1) objectState = 0;
			else if (triggerKind == 0) {
				// Toggle: open when closed, close when open
				if (LevelData.tileValue(LevelData.items[i].x, LevelData.items[i].y) == 8) objectState = 0;
				else objectState = 1;
			}
			triggered = true;
			LevelData.placeObject(LevelData.items[i].x, LevelData.items[i].y, LevelData.items[i].id, objectState, true);
		}
		if (triggered && soundOn) {
			SoundPlayer.stop(0);
			SoundPlayer.play(6);
		}
		pieces[playerIndex].clear();
		if (pieceLinked) pieces[otherIndex].clear();
		triggerTile = -10;
	}

	/**
	 * Centres the camera on the tile at x, y. Pieces in moveState 7 ignore their pixel offsets. A
	 * failed lookup leaves the camera as it was.
	 */
	public static final void centerCamera(int x, int y) {

		try {
			short index2 = LevelData.tileIndex(x, y);
			if (pieces[playerIndex].moveState == 7) {
				cameraX = LevelData.pixelX(index2);
				cameraX -= screenWidth >> 1;
				cameraY = LevelData.pixelY(index2);
				cameraY -= screenHeight >> 1;
				cameraBottom = LevelData.pixelY(index2);
				cameraBottom += screenHeight >> 1;
			}
			else {
				cameraX = LevelData.pixelX(index2);
				cameraX -= screenWidth >> 1;
				cameraX += pieces[playerIndex].offsetX;
				cameraY = LevelData.pixelY(index2);
				cameraY -= screenHeight >> 1;
				cameraY += pieces[playerIndex].offsetY;
				cameraBottom = LevelData.pixelY(index2);
				cameraBottom += screenHeight >> 1;
				cameraBottom += pieces[playerIndex].offsetY;
			}
		}
		catch (Exception e) {
			return;
		}

	}

	/**
	 * Computes the same position as centerCamera; tick calls it every play frame when no pan is
	 * running.
	 */
	private void snapCamera(int x, int y, byte dist) {

		try {
			short index2 = LevelData.tileIndex(x, y);
			if (pieces[playerIndex].moveState == 7) {
				cameraX = LevelData.pixelX(index2);
				cameraX -= screenWidth >> 1;
				cameraY = LevelData.pixelY(index2);
				cameraY -= screenHeight >> 1;
				cameraBottom = LevelData.pixelY(index2);
				cameraBottom += screenHeight >> 1;
			}
			else {
				cameraX = LevelData.pixelX(index2);
				cameraX -= screenWidth >> 1;
				cameraX += pieces[playerIndex].offsetX;
				cameraY = LevelData.pixelY(index2);
				cameraY -= screenHeight >> 1;
				cameraY += pieces[playerIndex].offsetY;
				cameraBottom = LevelData.pixelY(index2);
				cameraBottom += screenHeight >> 1;
				cameraBottom += pieces[playerIndex].offsetY;
			}
		}
		catch (Exception e) {
			return;
		}

	}

	/**
	 * Steps the camera towards centring the tile by amount pixels per call, then snaps once within
	 * amount. Example with target 100, start 130 and amount 12: 118, then 106, then 100.
	 */
	private void moveCameraTowards(int x, int y, byte amount) {

		try {
			short index2 = LevelData.tileIndex(x, y);
			short px = LevelData.pixelX(index2);
			short py = LevelData.pixelY(index2);
			if (cameraX > px - halfViewWidth + amount) cameraX -= amount;
			else if (cameraX < px - halfViewWidth - amount) cameraX += amount;
			else cameraX = px - halfViewWidth;
			if (cameraY > py - halfViewHeight + amount) cameraY -= amount;
			else if (cameraY < py - halfViewHeight - amount) cameraY += amount;
			else cameraY = py - halfViewHeight;
		}
		catch (Exception e) {
			return;
		}

	}

	/**
	 * Plays sound 0 outside the intro, name entry and the goal state. In the intro it moves the
	 * stage back to introFrames or one logo back. resetTransition then cuts any pan short.
	 */
	public final void handleBack() {

		if (gameState != 1 && gameState != 7 && gameState != 10) {
			SoundPlayer.play(0);
		}
		else if (gameState == 1) {
			if (introStage >= introFrames) introStage = introFrames;
			else if (introStage < logoFrames && introStage > 1) {
				--introStage;
			}
		}
		this.resetTransition();
	}

	/**
	 * Stops sound and, during play or loading, opens the in-game menu; menu and dialog states are
	 * left as they are.
	 */
	public final void pauseIfPlaying() {

		if (gameState != 1) {
			SoundPlayer.stop(0);
			if (gameState != 7 && gameState != 2 && gameState != 12 && gameState != 6 && gameState != 5 && gameState != 13 && gameState != 11) this.openMenu(false);
			this.resetTransition();
		}
	}

	private void sleep(int duration) {

		try {
			Thread.sleep(duration);
		}
		catch (Exception e) {}
	}

	/**
	 * Sends a running pan into its return leg: with the timer at 24, the next pan step reaching 25
	 * retargets the player. In play it also stores 10, the value handleKey uses after
	 * non-direction keys, into nextMove to drop a queued direction.
	 */
	public final void resetTransition() {

		if (phase != 0 && phase != 3) {
			phase = 3;
			transitionTimer = 24;
		}
		if (gameState == 0) pieces[playerIndex].nextMove = 10;
	}

	/**
	 * Advances one step of the current state under the same lock as paint and handleKey. Any
	 * exception reloads the strings and restarts the intro.
	 */
	public synchronized final void tick() {

		if (keyReleased) resetTransition();
		try {
			if (!running) return;
			// While the screen is wider than tall after the intro has started, it shows the rotate
			// notice, pauses once and idles; when portrait returns, the code after the state
			// branches calls handleBack and clears the notice.
			if (screen.getWidth() > screen.getHeight() && introStage > 0) {
				if (!rotateNoticeShown) {
					if (langStrings == null) {
						try {
							loadStrings();
						}
						catch (Exception e) {}
					}
					rotateNoticeShown = true;
					pauseIfPlaying();
				}
				Thread.yield();
				sleep(100);
				return;
			}
			if (!rotateNoticeShown) {
				if (gameState == 0) {
					if (pieces[slotA].active) pieces[slotA].advance();
					if (pieces[slotB].active) pieces[slotB].advance();
					if (fallingTile.active) fallingTile.offsetY += Sprite.fallSpeed * Sprite.speedScale;
					lastCameraX = cameraX;
					lastCameraY = cameraY;
					// Cutting a pan short fires the switch now if it has not fired yet (the timer
					// is below 15 and not on the return leg), then recentres on the player.
					if (pendingMove && transitionTimer != 0) {
						pendingMove = false;
						if (transitionTimer < 15 && transitionTimer != -1) BloxoCanvas.activateTriggers();
						transitionTimer = 0;
						BloxoCanvas.centerCamera(pieces[playerIndex].x, pieces[playerIndex].y);
					}
					// The timer counts freely from 1 to 11; after that it only counts on ticks
					// when moveCameraTowards left the camera unchanged, meaning it has reached the
					// target.
					if (transitionTimer >= 1 && transitionTimer <= 10) ++transitionTimer;
					if (transitionTimer > 10) {
						// Pan to the switched object, then back to the player
						moveCameraTowards(targetTileX, targetTileY, (byte)(Sprite.animSpeed * 6));
						if (cameraX == lastCameraX && cameraY == lastCameraY) ++transitionTimer;
						if (transitionTimer == 15 && (phase == 0 || phase == 3)) BloxoCanvas.activateTriggers();
						if (transitionTimer == 25 && (phase == 0 || phase == 3)) {
							targetTileX = pieces[playerIndex].x;
							targetTileY = pieces[playerIndex].y;
							transitionTimer = -1;
						}
					}
					else if (transitionTimer < 0) {
						moveCameraTowards(targetTileX, targetTileY, (byte)(Sprite.animSpeed * 6));
						if (cameraX == lastCameraX && cameraY == lastCameraY) {
							transitionTimer = 0;
							phase = 0;
						}
					}
					else snapCamera(pieces[playerIndex].x, pieces[playerIndex].y, Sprite.animSpeed);
					for (short i = 0; i < LevelData.pullCount; ++i) {
						Sprite pull = LevelData.pulls[i];
						if (pull.active && Sprite.advanceFrame(pull)) LevelData.pulls[i].active = false;
					}
					boolean finished = Sprite.advanceFrame(hudIcon);
					if (finished && hudIcon.animState == 1) Sprite.setFrame(hudIcon, (byte) 0, true, (byte) -1);
					if (dragSpriteA.visible) {
						finished = Sprite.advanceFrame(dragSpriteA);
						dragSpriteA.x = pieces[playerIndex].x;
						dragSpriteA.y = pieces[playerIndex].y;
						dragSpriteA.offsetX = pieces[playerIndex].offsetX;
						dragSpriteA.offsetY = pieces[playerIndex].offsetY;
						if (finished) dragSpriteA.visible = false;
					}
					if (dragSpriteB.visible) {
						finished = Sprite.advanceFrame(dragSpriteB);
						dragSpriteB.x = pieces[playerIndex].x;
						dragSpriteB.y = pieces[playerIndex].y;
						dragSpriteB.offsetX = pieces[playerIndex].offsetX;
						dragSpriteB.offsetY = pieces[playerIndex].offsetY;
						if (finished) dragSpriteB.visible = false;
					}
					if (shadowSpriteA.visible) {
						finished = Sprite.advanceFrame(shadowSpriteA);
						shadowSpriteA.x = pieces[otherIndex].x;
						shadowSpriteA.y = pieces[otherIndex].y;
						shadowSpriteA.offsetX = pieces[otherIndex].offsetX;
						shadowSpriteA.offsetY = pieces[otherIndex].offsetY;
						if (finished) shadowSpriteA.visible = false;
					}
					if (pullSprite.visible) {
						finished = Sprite.advanceFrame(pullSprite);
						pullSprite.x = pieces[playerIndex].x;
						pullSprite.y = pieces[playerIndex].y;
						pullSprite.offsetX = pieces[playerIndex].offsetX;
						pullSprite.offsetY = pieces[playerIndex].offsetY;
						if (finished) {
							pullSprite.visible = false;
							inputLocked = false;
						}
					}
					if (shadowSpriteB.visible) {
						finished = Sprite.advanceFrame(shadowSpriteB);
						shadowSpriteB.x = pieces[playerIndex].x;
						shadowSpriteB.y = pieces[playerIndex].y;
						shadowSpriteB.offsetX = pieces[playerIndex].offsetX;
						shadowSpriteB.offsetY = pieces[playerIndex].offsetY;
						if (finished) shadowSpriteB.visible = false;
					}
					// Finished effects are killed, except kind 2, which setKind restarts.
					for (int i = 0; i < effects.length; ++i) {
						if (effects[i] == null || !effects[i].alive) continue;
						if (!Effect.update(effects[i])) continue;
						if (effects[i].kind == 2) effects[i].setKind((byte) 2);
						else effects[i].alive = false;
					}
					BloxoCanvas.wrapClouds();
					// Frame pacing: paint records lastFrameTime, so with frameDelay 40 and 15 ms
					// since the last paint, the tick sleeps 25 ms.
					long elapsed = System.currentTimeMillis() - lastFrameTime;
					long spare = frameDelay - elapsed;
					if (spare > 0L) sleep((int) spare);
					else Thread.yield();
					this.checkFallOff();
					return;
				}
				if (gameState == 10) {
					for (int i = 0; i < effects.length; ++i) {
						if (effects[i] == null || !effects[i].alive) continue;
						if (!Effect.update(effects[i])) continue;
						if (effects[i].kind == 2) effects[i].setKind((byte) 2);
						else effects[i].alive = false;
					}
					BloxoCanvas.wrapClouds();
					// Once tapSprite's animation ends, builds the result dialog with the rank for
					// this level and sets fadeFrames so paint shows it. Outside random play the
					// rank is stored for handleKey. Unranked and random results use string 43 or
					// 44 at random.
					if (fadeFrames < fadeLength && Sprite.advanceFrame(tapSprite)) {
						String finalMessage;
						if (!randomMode) {
							Progress.rank = BloxoCanvas.getScoreRank(levelNumber, Progress.score);
							if (levelNumber == 80) {
								menu.setBounds(dialogX, dialogY, dialogWidth, shortDialogHeight, dialogStyleAlt, false);
								finalMessage = BloxoCanvas.formatText((short) 41, new Object[]{new Integer(80)});
								menu.setText(BloxoCanvas.getString((short) 40), finalMessage);
							}
							else if (Progress.rank > 0) {
								if (Progress.rank == 1) finalMessage = BloxoCanvas.formatText((short) 45, new Object[]{new Integer(Progress.score)});
								else finalMessage = BloxoCanvas.formatText((short) 46, new Object[]{new Integer(Progress.score)});
								menu.setBounds(dialogX, dialogY, dialogWidth, shortDialogHeight, dialogStyleAlt, false);
								menu.setText(BloxoCanvas.getString((short) 39), finalMessage);
							}
							else {
								finalMessage = BloxoCanvas.formatText((short)(43 + Math.abs(random.nextInt() % 2)), new Object[]{new Integer(Progress.score)});
								menu.setBounds(dialogX, dialogY, dialogWidth, shortDialogHeight, dialogStyleAlt, false);
								menu.setText(BloxoCanvas.getString((short) 39), finalMessage);
							}
						}
						else {
							finalMessage = BloxoCanvas.formatText((short)(43 + Math.abs(random.nextInt() % 2)), new Object[]{new Integer(Progress.score)});
							menu.setBounds(dialogX, dialogY, dialogWidth, shortDialogHeight, dialogStyleAlt, false);
							menu.setText(BloxoCanvas.getString((short) 39), finalMessage);
						}
						fadeFrames = fadeLength;
						busy = false;
					}
					this.sleep(busySleep);
					return;
				}
				// On the first intro tick it starts a Loader and spins until it reports started.
				if (gameState == 1) {
					if (!introLoaded) {
						loaderTask = new Loader(this);
						while (!loaderTask.started) {
							Thread.yield();
						}
						introLoaded = true;
					}
					this.sleep(idleSleep);
					return;
				}
				if (gameState == 2) {
					this.sleep(idleSleep);
					LevelData.clearLevel();
					BloxoCanvas.moveClouds();
					return;
				}
				if (gameState == 4) {
					LevelData.clearLevel();
					// The Loader starts only after paint has drawn the loading screen once.
					if (drawnOnce) {
						this.sleep(100);
						if (!resultLoaded) {
							loaderTask = new Loader(this);
							while (!loaderTask.started) {
								Thread.yield();
							}
							resultLoaded = true;
						}
					}
					return;
				}
				if (gameState == 11) {
					return;
				}
				// Between levels: advances to the next level and opens the level select on it,
				// with savedMenu set so -7 returns to the main menu.
				if (gameState == 3) {
					LevelData.clearLevel();
					nextLevel();
					gameState = 2;
					menuState = 3;
					menuCursor = levelNumber;
					currentMenu = confirmMenu;
					savedMenu = activeMenu;
					savedState = 0;
					PlayCanvas.horizontalKeys = false;
					PlayCanvas.verticalKeys = true;
					initClouds();
					return;
				}
				if (gameState == 8) {
					LevelData.clearLevel();
					if (drawnOnce) {
						this.sleep(100);
						if (!resultLoaded) {
							loaderTask = new Loader(this);
							while (!loaderTask.started) {
								Thread.yield();
							}
							resultLoaded = true;
						}
					}
					return;
				}
				// End of the game: after the end message has been painted, waits one second, then
				// asks for a name if the last level was ranked or shows the scores otherwise, and
				// resets to level 1.
				if (gameState == 9) {
					PlayCanvas.showPad = false;
					LevelData.clearLevel();
					if (drawnOnce) {
						this.sleep(1000);
						if (Progress.rank > 0 && !randomMode) {
							menu.setBounds(dialogX, dialogY, dialogWidth, shortDialogHeight, dialogStyleAlt, false);
							menu.setText(BloxoCanvas.getString((short) 5), "");
							PlayCanvas.showPad = true;
							gameState = 7;
							nameCursor = 0;
						}
						else {
							gameState = 5;
							PlayCanvas.horizontalKeys = false;
							PlayCanvas.verticalKeys = true;
						}
						currentMenu = activeMenu;
						menuState = 0;
						levelNumber = 1;
						SoundPlayer.play(0);
					}
					return;
				}
				if (gameState != 6 && gameState != 5 && gameState != 13 && gameState != 12 && gameState != 7) {
					LevelData.clearLevel();
					return;
				}
				this.sleep(idleSleep);
				return;
			}
			handleBack();
			rotateNoticeShown = false;
			Thread.yield();
			sleep(100);
		}
		catch (Exception e) {
			try {
				loadStrings();
				gameState = 1;
				introStage = 0;
			}
			catch (Exception e2) {}
		}
	}

	/**
	 * Drops the level's trigger, item, spawn and pull arrays and hides both pieces. The piece
	 * indices are set to -1, so a level must be loaded and the indices reassigned before play
	 * touches pieces[playerIndex]. It also requests garbage collection and waits a second.
	 */
	public static final void resetLevelData() {

		LevelData.triggers = null;
		LevelData.items = null;
		LevelData.spawns = null;
		LevelData.pulls = null;
		LevelData.triggerCount = 0;
		LevelData.itemCount = 0;
		LevelData.pullCount = 0;
		LevelData.spawnCount = 0;
		for (int i = 0; i < pieces.length; ++i) {
			pieces[i].visible = false;
			pieces[i].active = false;
		}
		playerIndex = -1;
		otherIndex = -1;
		System.gc();
		try {
			Thread.sleep(1000L);
		}
		catch (Exception e) {}
	}

	// /lang.dat: int count, then that many UTF strings; "%0U", "%1U"... stand for formatText's arguments
	public static final void loadStrings() throws Exception {

		InputStream in = new Object().getClass().getResourceAsStream("/lang.dat");
		DataInputStream din = new DataInputStream(in);
		int count = din.readInt();
		langStrings = new String[count];
		for (short i = 0; i < count; ++i) {
			langStrings[i] = din.readUTF();
		}
		din.close();
	}

	/**
	 * Index straight into the loaded table; loadStrings must have run first.
	 */
	public static final String getString(short index) {

		return langStrings[index];
	}

	/**
	 * Sets the record store name and slot count, allocates the score arrays and loads them;
	 * runIntro opens it with 80 slots, one per level.
	 */
	public static final void openStores(String storeName, byte slotCount) {

		BloxoCanvas.storeName = storeName;
		BloxoCanvas.slotCount = slotCount;
		scores = new short[BloxoCanvas.slotCount];
		scoreNames = new String[BloxoCanvas.slotCount];
		loadScores();
	}

	private static void resetScores() {

		for (int i = 0; i < slotCount; ++i) {
			scores[i] = -1;
			scoreNames[i] = "";
		}
		BloxoCanvas.saveScores();
	}

	/**
	 * Reads record 1 as slotCount pairs of a short score and a UTF name. An empty store is first
	 * seeded with -1 and "" for every slot. Any error leaves the arrays as they were.
	 */
	private static void loadScores() {

		try {
			recordStore = RecordStore.openRecordStore(storeName, true);
			byte[] recordBytes = null;
			if (recordStore.getNumRecords() == 0) {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				DataOutputStream dout = new DataOutputStream(bout);
				for (int i = 0; i < slotCount; ++i) {
					dout.writeShort(-1);
					dout.writeUTF("");
				}
				recordBytes = bout.toByteArray();
				recordStore.addRecord(recordBytes, 0, recordBytes.length);
			}
			recordBytes = recordStore.getRecord(1);
			ByteArrayInputStream bin = new ByteArrayInputStream(recordBytes);
			DataInputStream din = new DataInputStream(bin);
			for (byte i = 0; i < slotCount; ++i) {
				scores[i] = din.readShort();
				scoreNames[i] = din.readUTF();
			}
			din.close();
			bin.close();
			recordStore.closeRecordStore();
		}
		catch (Exception e) {
			return;
		}
	}

	/**
	 * Overwrites record 1 with all slots in the same layout loadScores reads; errors are ignored.
	 */
	private static void saveScores() {

		try {
			recordStore = RecordStore.openRecordStore(storeName, true);
			byte[] recordBytes = null;
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);
			for (byte i = 0; i < slotCount; ++i) {
				dout.writeShort(scores[i]);
				dout.writeUTF(scoreNames[i]);
			}
			recordBytes = bout.toByteArray();
			recordStore.setRecord(1, recordBytes, 0, recordBytes.length);
			recordStore.closeRecordStore();
		}
		catch (Exception e) {
			return;
		}
	}

	/**
	 * Rates a score for level slot: 1 when the slot is empty, 2 when the new score is no larger
	 * than the stored one, 0 otherwise. For example, stored 30 and new 25 give 2, and new 35 gives
	 * 0.
	 */
	public static final byte getScoreRank(byte slot, short score) {

		if (scores[slot - 1] == -1) return 1;
		if (scores[slot - 1] >= score) return 2;
		return 0;
	}

	/**
	 * Stores at index slot - 1, so level 1 uses index 0, and saves at once.
	 */
	public static final void setScore(byte slot, short score, String player) {

		scores[slot - 1] = score;
		scoreNames[slot - 1] = player;
		saveScores();
	}

	/**
	 * Counts the non-empty slots, sums them and takes the integer mean: scores 10, 15 and 20 give
	 * count 3, total 45 and average 15. With no scores the average is 0.
	 */
	public static final String getScoreSummary() {

		int count = 0;
		int total = 0;
		for (byte i = 0; i < slotCount; ++i) {
			if (scores[i] <= -1) continue;
			++count;
			total += scores[i];
		}
		int avg = 0;
		if (count > 0) avg = total / count;
		return formatText((short) 54, new Object[]{new Integer(count), new Integer(total), new Integer(avg)});
	}

	/**
	 * One line per slot from string 51, with the level number, the score (" -" when empty) and the
	 * name.
	 */
	public static final String getScoreList() {

		String list = "";
		for (byte i = 0; i < slotCount; ++i) {
			list = new StringBuffer().append(list).append(formatText((short) 51, new Object[]{new Integer(i + 1), (scores[i] == -1 ? " -" : new StringBuffer().append(" ").append(scores[i]).toString()), scoreNames[i]})).append("\n").toString();
		}
		return list;
	}

	/**
	 * Record 1 of the progress store holds savedLevel as a short, then maxLevelReached and the
	 * given level as bytes; loadProgress reads them in the same order.
	 */
	public static final void saveProgress(byte levelNumber) throws Exception {

		RecordStore recordStore2 = RecordStore.openRecordStore("Bloxogd", true);
		byte[] recordBytes = null;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		dout.writeShort(Progress.savedLevel);
		dout.writeByte(maxLevelReached);
		dout.writeByte(levelNumber);
		recordBytes = bout.toByteArray();
		if (recordStore2.getNumRecords() == 0) recordStore2.addRecord(recordBytes, 0, recordBytes.length);
		else recordStore2.setRecord(1, recordBytes, 0, recordBytes.length);
		dout.close();
		bout.close();
		recordStore2.closeRecordStore();
	}

	/**
	 * Returns the stored level, or -1 when the store has no record, so restoreGame can start fresh
	 * instead.
	 */
	public static final byte loadProgress() throws Exception {

		RecordStore recordStore2 = RecordStore.openRecordStore("Bloxogd", true);
		byte[] recordBytes = null;
		byte levelOver = -1;
		if (recordStore2.getNumRecords() > 0) {
			recordBytes = recordStore2.getRecord(1);
			ByteArrayInputStream bin = new ByteArrayInputStream(recordBytes);
			DataInputStream din = new DataInputStream(bin);
			Progress.savedLevel = din.readShort();
			maxLevelReached = din.readByte();
			Progress.lastLevel = Progress.savedLevel;
			Progress.score = 0;
			levelOver = din.readByte();
			din.close();
			bin.close();
		}
		recordStore2.closeRecordStore();
		return levelOver;
	}

	/**
	 * Record 1 of the settings store holds a soundOn byte (1 or 0) and the player's name, with ""
	 * for a null name.
	 */
	public static final void saveSettings() throws Exception {

		RecordStore recordStore2 = RecordStore.openRecordStore("Bloxogs", true);
		byte[] recordBytes = null;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		dout.writeByte(soundOn ? 1 : 0);
		dout.writeUTF(Progress.playerName == null ? "" : Progress.playerName);
		recordBytes = bout.toByteArray();
		if (recordStore2.getNumRecords() == 0) recordStore2.addRecord(recordBytes, 0, recordBytes.length);
		else recordStore2.setRecord(1, recordBytes, 0, recordBytes.length);
		dout.close();
		bout.close();
		recordStore2.closeRecordStore();
	}

	public static final byte loadSettings() throws Exception {

		RecordStore recordStore2 = RecordStore.openRecordStore("Bloxogs", true);
		byte[] recordBytes = null;
		if (recordStore2.getNumRecords() > 0) {
			recordBytes = recordStore2.getRecord(1);
			ByteArrayInputStream bin = new ByteArrayInputStream(recordBytes);
			DataInputStream din = new DataInputStream(bin);
			soundOn = din.readByte() == 1;
			Progress.playerName = din.readUTF();
			// Rebuilds the name-entry slots from the stored name, turning each character back into
			// an offset from 33.
			if (Progress.playerName != null && Progress.playerName.length() > 0) {
				for (byte i = 0; i < Progress.playerName.length(); ++i) {
					nameChars[i] = (byte)(Progress.playerName.charAt(i) - 33);
				}
			}
			din.close();
			bin.close();
		}
		recordStore2.closeRecordStore();
		return -1;
	}

	// /config.dat: the fields below in the order read, as DataOutputStream writes them
	public static final void loadConfig() throws Exception {

		InputStream in = new Object().getClass().getResourceAsStream("/config.dat");
		DataInputStream din = new DataInputStream(in);
		frameDelay = din.readShort();
		gameVersion = din.readUTF();
		try {
			// The version read above is still consumed so later fields stay aligned, but the
			// MIDlet-Version property replaces it when available.
			gameVersion = Game.instance.getAppProperty("MIDlet-Version");
		}
		catch (Exception e2) {}
		lineHeight = din.readShort();
		visibleItems = din.readByte();
		menuOffsetX = din.readShort();
		menuOffsetY = din.readShort();
		dialogStyle = din.readByte();
		dialogStyleAlt = din.readByte();
		dialogX = din.readShort();
		dialogY = din.readShort();
		dialogWidth = din.readShort();
		dialogHeight = din.readShort();
		shortDialogHeight = din.readShort();
		idleSleep = din.readByte();
		busySleep = din.readByte();
		logoDelay = din.readShort();
		logoFrames = din.readByte();
		introFrames = din.readByte();
		int colorCount = din.readInt();
		bgColors = new int[colorCount];
		for (int i = 0; i < colorCount; ++i) {
			bgColors[i] = din.readInt();
		}
		titleX = din.readShort();
		titleY = din.readShort();
		hudX = din.readShort();
		hudY = din.readShort();
		statsX = din.readShort();
		statsY = din.readShort();
		din.close();
	}

	// /sound.dat: int volume level, then a byte for each of soundFiles: the sound's id (its own index), -1 for none
	public static final void loadSoundData() throws Exception {

		InputStream in = new Object().getClass().getResourceAsStream("/sound.dat");
		DataInputStream din = new DataInputStream(in);
		volumeLevel = din.readInt();
		for (int i = 0; i < soundIds.length; ++i) {
			soundIds[i] = din.readByte();
		}
		din.close();
	}

	/**
	 * Runs the intro loop until gameState leaves 1, one introStage per pass. Logo stages wait
	 * logoDelay each, and a missing logo image skips to logoFrames. Stage logoFrames + 1 loads all
	 * game data. The stage then stops at introFrames until handleKey moves it to introFrames + 1,
	 * which opens the main menu.
	 */
	public final void runIntro() {

		while (gameState == 1) {
			if (introStage <= logoFrames && introStage > 0) {
				sleep(logoDelay);
				Thread.yield();
			}
			if (introStage < logoFrames) {
				Thread.yield();
				logoImage = GlyphFont.loadImage(new StringBuffer().append("logo").append(String.valueOf(introStage + 1)).append(".png").toString());
				if (logoImage == null) introStage = logoFrames;
				Thread.yield();
			}
			if (introStage == logoFrames) {
				Thread.yield();
				introImage = GlyphFont.loadImage("intro.png");
				if (introImage == null) introImage = GlyphFont.loadImage("intro.jpg");
				logoImage = null;
				arrowImage = GlyphFont.loadImage("p1.png");
				Thread.yield();
			}
			// The load order matters: the level, tile and sprite data come before images and
			// layout, and menu, pieces and effects must exist before the menu and play states use
			// them. Any failure leaves the remaining steps undone.
			if (introStage == logoFrames + 1) {
				try {
					BloxoCanvas.openStores("Bloxots", (byte) 80);
					addProgress(10);
					Thread.yield();
					LevelData.initLevels();
					addProgress(10);
					Thread.yield();
					LevelData.initTiles();
					addProgress(5);
					Thread.yield();
					LevelData.initSprites();
					addProgress(5);
					sound.validateTracks(this);
					Thread.yield();
					LevelData.loadImages(this);
					Thread.yield();
					LevelData.loadLayout(this);
					Thread.yield();
					initSoundChoices();
					Thread.yield();
					menu = new MenuPanel();
					menu.font = font;
					Thread.yield();
					promo = new PromoScreen(this);
					if (promo.gmgEnabled) {
						activeMenu = promoMainMenuItems;
						menuHome = promoGameMenuItems;
					}
					else {
						activeMenu = mainMenuItems;
						menuHome = gameMenuItems;
					}
					Thread.yield();
					pieces[slotA] = new Progress((byte) 0);
					pieces[slotB] = new Progress((byte) 1);
					effects = new Effect[0x32];
					Thread.yield();
					BloxoCanvas.initClouds();
					playerIndex = slotA;
					otherIndex = slotB;
					Thread.yield();
					addProgress(5);
					// spriteOffsetX is the width of sprite type 1's frame 0 divided by 16, and
					// spriteOffsetY is its height; drawSprite shifts id 26 by them.
					digitWidth = digitFont.getWidth() / digitCount;
					digitHeight = digitFont.getHeight();
					spriteOffsetX = Sprite.getTile(1, 0, 2) >> 4;
					spriteOffsetY = Sprite.getTile(1, 0, 3);
					hudBaseX = menuOffsetX;
					hudBaseY = (short)(GlyphFont.lineHeights[0] + menuOffsetY);
					introImage.getHeight();
					// With hudBaseX 2, hudBaseY 20, lineHeight 18, visibleItems 5 and a 320-pixel
					// screen, 296 is above 90, so 5 rows stay; menuTop is 4 + (296 >> 1) - (90 >>
					// 1) = 107.
					if (screenHeight - hudBaseY - 2 - hudBaseX <= 5 * lineHeight) visibleItems = 3;
					// Vertically centre the visible menu rows in the space left between the header and the soft key labels
					menuTop = (short)(hudBaseX + 2 + (screenHeight - hudBaseY - (hudBaseX + 2) >> 1) - (lineHeight * visibleItems >> 1));
					Thread.yield();
				}
				catch (Exception e) {}
			}
			else if (introStage == introFrames + 1) {
				Thread.yield();
				SoundPlayer.play(0);
				currentMenu = activeMenu;
				menuState = 0;
				gameState = 2;
				PlayCanvas.horizontalKeys = false;
				PlayCanvas.verticalKeys = true;
				Thread.yield();
				resetClouds();
				Thread.yield();
			}
			// The stage stops at introFrames; only handleKey advances it past that.
			if (introStage < introFrames) ++introStage;
			Thread.yield();
		}
	}

	/**
	 * Loads the saved level, or starts from the highest unlocked level when nothing is stored or
	 * loading fails, then opens the level select on it.
	 */
	public final void restoreGame() {

		try {
			levelNumber = BloxoCanvas.loadProgress();
			if (levelNumber == -1) this.startLevel();
			else LevelData.loadLevel(this, levelNumber);
		}
		catch (Exception exception) {
			this.startLevel();
		}
		transitionTimer = 0;
		centerCamera(pieces[playerIndex].x, pieces[playerIndex].y);
		snapCamera(pieces[playerIndex].x, pieces[playerIndex].y, Sprite.animSpeed);
		lastCameraX = cameraX;
		lastCameraY = cameraY;
		gameState = 2;
		menuState = 3;
		menuCursor = levelNumber;
		currentMenu = confirmMenu;
		savedMenu = activeMenu;
		savedState = 0;
		PlayCanvas.horizontalKeys = false;
		PlayCanvas.verticalKeys = true;
		initClouds();
	}

	/**
	 * Restarts game music on channel 1: with soundMode 2 it picks track 1 or 2 about evenly,
	 * otherwise it plays track 1.
	 */
	public final void playRandomSound() {

		SoundPlayer.stop(1);
		if (soundMode == 2) {
			if (Math.abs(random.nextInt()) % 100 > 50) SoundPlayer.play(1);
			else SoundPlayer.play(2);
		}
		else SoundPlayer.play(1);
	}

	/**
	 * Loads the chosen level, enters play and marks a game as running. It plays the level-start
	 * sound when soundOn is set, or a game theme otherwise, and sets the pause menu to the in-game
	 * menu.
	 */
	public final void startFromMenu() {

		this.restoreLevel();
		gameState = 0;
		busy = true;
		if (soundOn) {
			SoundPlayer.stop(1);
			SoundPlayer.play(3);
		}
		else this.playRandomSound();
		currentMenu = menuHome;
		menuState = 1;
	}
}
