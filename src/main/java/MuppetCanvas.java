/*
 * Runs the game's single full-screen canvas. run() loads the fonts, texts, splash screens and
 * menus, then loops about every 80 ms: it hands the one pending key to the level or the menus,
 * ticks them, and copies the off-screen buffer to the screen. Most state is static and shared
 * between the display callbacks (keyPressed, hideNotify, showNotify, paint), the game thread, and
 * the level and menu classes. Progress is saved to a record store in a fixed field order that the
 * constructor reads back. The class also holds a loading bar, palette patching with checksum
 * repair for image bytes, a reader for a sectioned data file, and gradient fills.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Static fields are shared with GameScreen and GameCanvas, which read and write them directly.
 * Only one instance is expected, reached as MuppetMIDlet.canvas.
 */
public final class MuppetCanvas extends Canvas
	implements GameConstants, Runnable, CommandListener {
	
	public static MuppetMIDlet midlet;
	public static GameCanvas menus;
	public static GameScreen gameLevel;
	public static Actor dancer;
	public static Actor rightFigure;
	public static Actor leftFigure;
	public static BitmapFont font;
	public static BitmapFont smallFont;
	public static Random random;
	/**
	 * A one-slot key buffer. keyPressed writes it on the display thread and run consumes it, so a
	 * newer press replaces one not yet handled.
	 */
	public static int pendingKey;
	/**
	 * Everything is drawn into screenBuffer through this Graphics, and paint only copies the
	 * buffer to the screen.
	 */
	public static Graphics offscreenGraphics;
	public static String[] fontData; // Store font attributes in an array
	public static String[] titleFontData; // Store titleFont attributes in an array
	public static String[] pointsFontData;// Store pointsFont attributes in an array
	public static String[] comboFontData;// Store comboFont attributes in an array
	public static String[] numberFontData;// Store numberFont attributes in an array
	public static Image progressBarImage;
	public static Image screenBuffer;
	public static Sprite2 spriteSheet;
	public static int frameCount;
	public static int selectedLevel;
	public static int difficulty;
	public static int pendingNibble;
	public static int variant;
	public static int languageIndex;
	public static int unlockedLevels;
	/**
	 * One bit per level, set in finishLevel when that level is won. resetProgress starts it at 1.
	 */
	public static int medalBits;
	/**
	 * Ten slots: 0 to 4 hold normal levels and 5 to 9 hold bonus levels. The value -1 marks an
	 * unplayed slot.
	 */
	public static int[] bestScores;
	/**
	 * Best maxChain per slot, indexed like bestScores.
	 */
	public static int[] bestMoves;
	public static int totalScore;
	/**
	 * Retry counters per normal level, capped at 3 in finishLevel.
	 */
	public static int[] retries;
	public static int progressColor;
	public static int progressMax;
	public static int progressValue;
	public static int progressX;
	public static int progressY;
	public static int progressWidth;
	public static int progressHeight;
	/**
	 * Picks how much of the loading screen drawLoading redraws; startLoading resets it to 0.
	 */
	public static int loadingPhase;
	/**
	 * While true, keyPressed drops keys. It is set during key dispatch in run and by startLoading.
	 */
	public static boolean inputLocked;
	public static boolean paused;
	public static boolean needsClear;
	public static boolean levelPassed;
	public static boolean retryFlag;
	// volatile: the run loop spins on it while hidden, and the display thread clears it
	public static volatile boolean hidden;
	public static boolean freshStart;
	public static boolean bonusMode;
	public static boolean nibbleHalf;
	public static boolean running;
	/**
	 * Set by showNotify. run treats it as "the screen came back" and redraws or pauses.
	 */
	public static boolean repaintRequested;
	public static boolean soundOn;
	public static boolean vibrateOn;
	public static boolean tutorialOn;
	public static boolean showCarouselHelp;
	public static boolean portalEnabled;
	public static boolean progressHidden;
	public static long pausedTime;
	public static long elapsedTime;
	public static String[] texts;
	public static String[] texts2;
	public static String[] levelTexts;
	public static String portalUrl;
	public static String levelName;
	/**
	 * CRC lookup table, built on the first crc32 call.
	 */
	public static int[] crcTable;
	public static int dataRemaining;
	public static int dataPos;
	/**
	 * Holds either the whole data file (dataLoaded true) or one section of it (dataLoaded false).
	 * Values are unsigned bytes widened to short.
	 */
	public static short[] dataBuffer;
	public static boolean dataLoaded;
	/**
	 * Shared rectangle that setRect fills for the gradient and arc helpers; set it before each
	 * call.
	 */
	public static int rectX;
	public static int rectY;
	public static int rectW;
	public static int rectH;

	static {
		MuppetCanvas.random = new Random();
		new Command("", Command.OK, 0);
		new Command("", Command.ITEM, 0);
	}

	/**
	 * Loads saved settings and progress from record 1 of "rsprefs". If the store or the record is
	 * missing, the RecordStoreException branch writes defaults instead.
	 */
	public MuppetCanvas(final MuppetMIDlet midlet) {
		this.setFullScreenMode(true);
		System.out.println("FULL_SCREEN");
		MuppetCanvas.midlet = midlet;
		// Stays -1 if nothing is read, so run opens the language menu on first start.
		MuppetCanvas.languageIndex = -1;
		try {
			final RecordStore open = RecordStore.openRecordStore("rsprefs", false);
			final byte[] record;
			// A store left empty by a failed first save has no record 1: close it all the same.
			try {
				record = open.getRecord(1);
			} finally {
				open.closeRecordStore();
			}
			// The stream reads in the order saveProgress writes; any change in one must match the
			// other.
			final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
			final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
			MuppetCanvas.bestScores = new int[10];
			MuppetCanvas.bestMoves = new int[10];
			MuppetCanvas.retries = new int[5];
			// A short record stops at the first missing field. Later fields keep their earlier
			// values, and the arrays keep zeros.
			try {
				MuppetCanvas.soundOn = dataInputStream.readBoolean();
				MuppetCanvas.vibrateOn = dataInputStream.readBoolean();
				MuppetCanvas.tutorialOn = dataInputStream.readBoolean();
				MuppetCanvas.showCarouselHelp = dataInputStream.readBoolean();
				MuppetCanvas.unlockedLevels = dataInputStream.readShort();
				MuppetCanvas.medalBits = dataInputStream.readShort();
				// It picks GameCanvas.languageCodes in loadTexts; -1 means none is chosen yet.
				MuppetCanvas.languageIndex = dataInputStream.readShort();
				MuppetCanvas.totalScore = 0;
				for (int i = 0; i < 10; ++i) {
					MuppetCanvas.bestScores[i] = dataInputStream.readInt();
					// An unplayed slot holds -1 (see resetProgress) and adds nothing.
					if (MuppetCanvas.bestScores[i] > 0) {
						MuppetCanvas.totalScore += MuppetCanvas.bestScores[i];
					}
				}
				for (int i = 0; i < 10; ++i) {
					MuppetCanvas.bestMoves[i] = dataInputStream.readInt();
				}
				for (int i = 0; i < 5; ++i) {
					MuppetCanvas.retries[i] = dataInputStream.readShort();
				}
			} catch (Exception ex) {
				try {
					if (null != byteArrayInputStream) {
						byteArrayInputStream.close();
					}
				} catch (Exception ex2) {
				}
			}
		} catch (RecordStoreException ex2) {
			// resetProgress also saves, so a fresh store gets its first record here.
			this.resetProgress();
			this.saveProgress();
		}
		MuppetCanvas.selectedLevel = -1;
		MuppetCanvas.progressHidden = true;
		MuppetCanvas.needsClear = true;
		MuppetCanvas.repaintRequested = false;
		MuppetCanvas.inputLocked = false;
		
	}

	/**
	 * The progress screen is shown only while progressHidden is false. startLoading clears the
	 * flag and finishLoading sets it again. Phase 1 skips the background and bands and redraws
	 * only the bar.
	 */
	private void drawLoading(final Graphics g) throws Exception {
		if (MuppetCanvas.font == null || MuppetCanvas.progressHidden) {
			return;
		}
		g.setClip(0, 0, 176, 220);
		// b marks the first loading screen with texts available. It forces a full clear every
		// frame and moves the band to y 50, with height 59 on the next line.
		final boolean b = MuppetCanvas.loadingPhase == 0 && MuppetCanvas.texts != null;
		if (MuppetCanvas.loadingPhase != 1 && (MuppetCanvas.needsClear || MuppetCanvas.repaintRequested || b)) {
			g.setColor(108);
			g.fillRect(0, 0, 176, 220);
			MuppetCanvas.needsClear = false;
			if (b) {
				MuppetCanvas.progressY = 50;
			}
		}
		final int n = b ? 59 : MuppetCanvas.progressHeight;
		// Bar width is three quarters of progressWidth: 110 gives 330 >> 2 = 82. The bar is
		// centred, so n4 = 30 + 55 - 41 = 44.
		final int n2 = 3 * MuppetCanvas.progressWidth >> 2;
		final int n4 = MuppetCanvas.progressX + (MuppetCanvas.progressWidth >> 1) - (n2 >> 1);
		final int n5 = MuppetCanvas.progressY + (n >> 1) + 5;
		int n6;
		// Full width when value reaches max; this also avoids dividing by a progressMax of 0. For
		// example, 5 of 15 gives 82 * 5 / 15 = 27.
		if (MuppetCanvas.progressValue >= MuppetCanvas.progressMax) {
			n6 = n2;
		} else {
			n6 = n2 * MuppetCanvas.progressValue / MuppetCanvas.progressMax;
		}
		if (n6 > n2) {
			n6 = n2;
		}
		if (MuppetCanvas.loadingPhase != 1) {
			g.setColor(0);
			g.fillRect(0, MuppetCanvas.progressY, 176, n);
			// The 6-pixel gradient strip edges the band at its top and again just below its bottom
			// (109 = 50 + 59 in the b layout).
			g.drawImage(MuppetCanvas.progressBarImage, 0, MuppetCanvas.progressY, Graphics.TOP|Graphics.LEFT);
			g.drawImage(MuppetCanvas.progressBarImage, 0, b ? 109 : (MuppetCanvas.progressY + MuppetCanvas.progressHeight), Graphics.TOP|Graphics.LEFT);
		}
		// Draws a help layout of four sprite frames with their captions: one above, one below, one
		// left and one right of the row at n8.
		if (MuppetCanvas.loadingPhase == 0 && MuppetCanvas.texts != null) {
			final int height = MuppetCanvas.spriteSheet.height;
			final int width = MuppetCanvas.spriteSheet.width;
			int n7 = 0;
			MuppetCanvas.font.drawText(g,MuppetCanvas.texts[143], 88, 18, Graphics.HCENTER);
			MuppetCanvas.font.drawText(g, MuppetCanvas.texts[140], 88, 140 - MuppetCanvas.font.lineHeight, Graphics.HCENTER);
			MuppetCanvas.spriteSheet.frame = 1;
			MuppetCanvas.spriteSheet.draw(g, 88, 140, Graphics.HCENTER);
			final int n8 = 140 + (height + 1);
			MuppetCanvas.font.drawText(g, MuppetCanvas.texts[139], 88 - width - (width >> 1) - 2, n8 + (height >> 1), 0x2 | 0x8);
			MuppetCanvas.spriteSheet.frame = 0;
			MuppetCanvas.spriteSheet.draw(g, 88 - width, n8, Graphics.HCENTER);
			MuppetCanvas.font.drawText(g, MuppetCanvas.texts[142], 88, n8 + height + 1, Graphics.HCENTER);
			MuppetCanvas.spriteSheet.frame = 3;
			MuppetCanvas.spriteSheet.draw(g, 88, n8, Graphics.HCENTER);
			MuppetCanvas.font.drawText(g, MuppetCanvas.texts[141], 88 + width + (width >> 1) + 2, n8 + (height >> 1), 0x2);
			MuppetCanvas.spriteSheet.frame = 2;
			MuppetCanvas.spriteSheet.draw(g, 88 + width, n8, Graphics.HCENTER);
		}
		g.setColor(MuppetCanvas.progressColor);
		g.fillRect(n4, n5, n6, 10);
		g.setColor(0xFFFFFF);
		g.drawRect(n4, n5, n2 , 10);
		// The level name sits vertically centred in the band, shifted up by the font baseline.
		MuppetCanvas.font.drawText(g,MuppetCanvas.levelName, 88, MuppetCanvas.progressY + (n >> 1) - MuppetCanvas.font.baseline, Graphics.HCENTER);
	}

	public final synchronized void paint(final Graphics graphics) {
		try {
			if (null == graphics) {
				return;
			}
			// The loading overlay is drawn into the off-screen buffer first, so the single
			// drawImage shows both the game frame and the bar.
			this.drawLoading(MuppetCanvas.offscreenGraphics);
			graphics.setClip(0, 0, 176, 220);
			graphics.drawImage(MuppetCanvas.screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		} catch (Exception ex) {
		}
	}

	public final void repaintIfShown() {
		try {
			if (this.isShown()) {
				this.repaint();
				// serviceRepaints blocks until paint has run, so each frame is on screen before
				// run continues.
				this.serviceRepaints();
			}
		} catch (Exception ex) {
		}
	}

	public final void commandAction(final Command command, final Displayable displayable) {
		// OK is routed like key -6, which keyPressed stores as -7.
		if (command.getCommandType() == Command.OK) {
			this.keyPressed(-6);
		} else {
			// Every other command arrives as -7 and ends up stored as -6.
			this.keyPressed(-7);
		}
	}

	public static final synchronized void clearPendingKey() {
		MuppetCanvas.pendingKey = 0;
	}

	public final void keyPressed(final int n) {
		if (MuppetCanvas.inputLocked) {
			return;
		}
		try {
			int gameAction;
			// The two codes are swapped on purpose, so game code that tests -7 responds to the OK
			// command.
			if (n == -6 || n == -7) {
				if (n == -6) {
					gameAction = -7;
				} else {
					gameAction = -6;
				}
			} else {
				// Digit keys 1, 3, 7 and 9 keep their MIDP KEY_NUM codes (49 to 57).
				if (n == 49) {
					gameAction = 49;
				} else if (n == 51) {
					gameAction = 51;
				} else if (n == 55) {
					gameAction = 55;
				} else if (n == 57) {
					gameAction = 57;
				} else if (n == 50) {
					// Digit keys 2, 8, 4, 6 and 5 become Canvas.UP, DOWN, LEFT, RIGHT and FIRE (1,
					// 6, 2, 5, 8), matching what getGameAction returns for the arrow keys.
					gameAction = 1;
				} else if (n == 56) {
					gameAction = 6;
				} else if (n == 52) {
					gameAction = 2;
				} else if (n == 54) {
					gameAction = 5;
				} else if (n == 53) {
					gameAction = 8;
				} else {
					gameAction = this.getGameAction(n);
				}
			}
			MuppetCanvas.pendingKey = gameAction;
		} catch (Exception ex) {
		}
	}

	public final synchronized void hideNotify() {
		MuppetCanvas.repaintRequested = false;
		if (!MuppetCanvas.hidden) {
			// The hidden check makes repeated hide calls save the time and stop the tune only
			// once.
			MuppetCanvas.hidden = true;
			// run later passes this to gameLevel.pauseGame when the screen returns.
			MuppetCanvas.pausedTime = MuppetCanvas.elapsedTime;
			if (MuppetCanvas.menus != null && MuppetCanvas.running) {
				MuppetCanvas.paused = true;
			}
			GameScreen2.stopTune();
			sleep(100L);
		}
	}

	public final synchronized void showNotify() {
		if (MuppetCanvas.menus != null && MuppetCanvas.running) {
			MuppetCanvas.paused = true;
		}
		if (!MuppetCanvas.progressHidden) {
			this.repaintIfShown();
		}
		// Set before hidden is cleared, so the run loop sees the return on its first pass after
		// leaving its wait.
		MuppetCanvas.repaintRequested = true;
		MuppetCanvas.hidden = false;
	}

	public static final void sleep(final long n) {
		try {
			// Zero or negative waits are skipped; interruptions are ignored.
			if (0L < n) {
				Thread.sleep(n);
			}
		} catch (Exception ex) {
		}
	}

	public final void run() {
		try {
			// Only the first run performs the boot sequence; later calls go straight to the main
			// loop.
			if (MuppetMIDlet.startPending) {
                MuppetCanvas.hidden = false;
                MuppetMIDlet.startPending = false;
				MuppetCanvas.repaintRequested = false;
				MuppetCanvas.screenBuffer = Image.createImage(176, 220);
				MuppetCanvas.offscreenGraphics = MuppetCanvas.screenBuffer.getGraphics();
				clearPendingKey();
				GameScreen2.loadArchive("/img.smh", true);
				final long currentTimeMillis = System.currentTimeMillis();

				// n is the earliest moment the next screen may appear, so the first screen stays
				// up for at least 3 seconds however fast the loading is.
				long n = currentTimeMillis + 3000L;
				try {
					TextLoader textLoader2 = new TextLoader("/xfont.txt"); // font file path
					MuppetCanvas.fontData = textLoader2.readSection("font"); // section in font text
					MuppetCanvas.titleFontData = textLoader2.readSection("dancebreakmix"); // section in text
					MuppetCanvas.pointsFontData = textLoader2.readSection("points_font"); // section in text
					MuppetCanvas.comboFontData = textLoader2.readSection("combofont"); // section in text
					MuppetCanvas.numberFontData = textLoader2.readSection("numberfont"); // section in text

				} catch (Exception ex) {
				}
				BitmapFont.screenWidth = 176;
				try {
					MuppetCanvas.font = new BitmapFont(MuppetCanvas.fontData[0],MuppetCanvas.fontData[1]);
				} catch (Exception ex2) {
				}
				try {
					MuppetCanvas.smallFont = new BitmapFont(MuppetCanvas.comboFontData[0],MuppetCanvas.comboFontData[1]);
					MuppetCanvas.smallFont.colorKey = -1;
				} catch (Exception ex2) {
					// If the second font cannot be built, the main font stands in so callers never
					// see null.
					MuppetCanvas.smallFont = MuppetCanvas.font;
				}
				GameCanvas.loadLanguages();
				// A saved index becomes localeIndex one higher. A saved index at or past
				// languageCount is reset to -1 so the language menu opens. With a single language,
				// index 0 is forced and no choice is offered.
				if (1 < GameCanvas.languageCount) {
					if (GameCanvas.localeIndex == 0) {
						GameCanvas.detectLocale();
					}
					if (MuppetCanvas.languageIndex < GameCanvas.languageCount) {
						GameCanvas.localeIndex = MuppetCanvas.languageIndex + 1;
					} else {
						MuppetCanvas.languageIndex = -1;
					}
				} else {
					GameCanvas.localeIndex = 1;
					MuppetCanvas.languageIndex = 0;
				}
				MuppetCanvas.menus = new GameCanvas();

				while (System.currentTimeMillis() < n) {
					Thread.yield();
				}
				final long n2 = System.currentTimeMillis() + 3000L;
				clearPendingKey();
				final String s = "b a b a|r  |   o|g  |   a||babaroga studio";
				// The text's width and height centre it on y 99. The frame drawn below starts one
				// line lower and is four lines tall.
				final int measureWidth = MuppetCanvas.font.width(s);
				final int measureHeight = MuppetCanvas.font.measureHeight(s.toCharArray());
				MuppetCanvas.offscreenGraphics.setColor(51);
				MuppetCanvas.offscreenGraphics.fillRect(0, 0, 176, 220);
				MuppetMIDlet.canvas.repaintIfShown();
				MuppetCanvas.offscreenGraphics.fillRect(0, 0, 176, 220);
				MuppetCanvas.font.drawText(MuppetCanvas.offscreenGraphics, s, 88, 99 - (measureHeight >> 1), 0x1);
				MuppetCanvas.offscreenGraphics.setColor(16777215);
				MuppetCanvas.offscreenGraphics.drawRect(88 - (measureWidth >> 1), 99 - (measureHeight >> 1) + MuppetCanvas.font.lineHeight,measureWidth, 1 + MuppetCanvas.font.lineHeight * 4);
				MuppetMIDlet.canvas.repaintIfShown();
				MuppetCanvas.spriteSheet = new Sprite2(GameScreen2.getImage(38), 4);
				MuppetCanvas.loadDataResource("/dn.mup");
				MuppetCanvas.rightFigure = new Actor(7, 0, 0, 0);
				MuppetCanvas.leftFigure = new Actor(6, 0, 0, 0);
				MuppetCanvas.rightFigure.play(5, true);
				MuppetCanvas.leftFigure.play(5, true);
				MuppetCanvas.rightFigure.hopHeight = 5;
				MuppetCanvas.leftFigure.hopHeight = 5;
				while (System.currentTimeMillis() < n2) {
					Thread.yield();
				}
				boolean b = true;
				// Draws the splash at least once, and again whenever showNotify set
				// repaintRequested during the draw.
				while (MuppetCanvas.repaintRequested || b) {
					MuppetCanvas.repaintRequested = false;
					clearPendingKey();
					GameScreen2.drawSplash(MuppetCanvas.offscreenGraphics);
					b = false;
				}
				MuppetMIDlet.canvas.repaintIfShown();
				final long n3 = System.currentTimeMillis() + 2000L;
				clearPendingKey();
				MuppetCanvas.loadingPhase = 2;
				advanceProgress();
				if (MuppetCanvas.languageIndex == -1) {
					MuppetCanvas.menus.openMenu(MuppetCanvas.menus.languageIntroMenu);
				} else {
					loadTexts();
					MuppetCanvas.menus.initMenus();
					MuppetCanvas.menus.openMenu(MuppetCanvas.menus.welcomeMenu);
				}
				// The last wait ends early if the canvas is re-shown.
				while (System.currentTimeMillis() < n3 && !MuppetCanvas.repaintRequested) {
					Thread.yield();
				}
			}
			MuppetCanvas.frameCount = 0;
			MuppetCanvas.running = true;
			while (MuppetCanvas.running) {
				// While hidden, the loop spins without sleeping until showNotify clears the flag.
				if (MuppetCanvas.hidden) {
					continue;
				}
				if (MuppetCanvas.repaintRequested) {
					clearPendingKey();
					// frameCount > 0 skips this on the first frame, so only a real return from
					// hiding pauses the level.
					if (MuppetCanvas.running && MuppetCanvas.frameCount > 0) {
						sleep(50L);
						GameScreen2.stopTune();
						if (MuppetCanvas.gameLevel != null && MuppetCanvas.gameLevel.state >= 0) {
							// A running, unpaused level is paused at the saved time, except in
							// state 5, which gets its own event mask. A level in state 0 or
							// already paused gets a mask that depends on bonusMode.
							if (MuppetCanvas.gameLevel.state != 0 && !MuppetCanvas.gameLevel.paused) {
								if (MuppetCanvas.gameLevel.state == 5) {
									MuppetCanvas.gameLevel.eventMask = 8192;
								} else {
									MuppetCanvas.gameLevel.inputEnabled = true;
									MuppetCanvas.gameLevel.pauseGame(MuppetCanvas.pausedTime);
								}
							} else if (!MuppetCanvas.bonusMode) {
								MuppetCanvas.gameLevel.eventMask = 1088;
							} else {
								MuppetCanvas.gameLevel.eventMask = 1152;
							}
						} else if (MuppetCanvas.menus != null && MuppetCanvas.paused) {
							MuppetCanvas.menus.paint(MuppetCanvas.offscreenGraphics);
						}
					}
					MuppetCanvas.repaintRequested = false;
				}
				final long currentTimeMillis2 = System.currentTimeMillis();
				// Keys arriving while a key is dispatched are dropped instead of overwriting
				// pendingKey.
				MuppetCanvas.inputLocked = true;
				if (0 != MuppetCanvas.pendingKey) {
					final int pendingKey = MuppetCanvas.pendingKey;
					clearPendingKey();
					if (MuppetCanvas.gameLevel != null) {
						MuppetCanvas.gameLevel.handleKey(pendingKey);
					} else if (MuppetCanvas.menus != null && MuppetCanvas.menus.currentMenu != null && !MuppetCanvas.paused) {
						MuppetCanvas.menus.handleKey(pendingKey);
					} else if (MuppetCanvas.paused && (pendingKey == 8 || pendingKey == -7)) {
						MuppetCanvas.paused = false;
						GameScreen2.replayTune();
						clearPendingKey();
						sleep(50L);
					}
				}
				MuppetCanvas.inputLocked = false;
				if (MuppetCanvas.gameLevel != null) {
					// State -1 is turned into 0 once, and keys pressed during the change are
					// discarded.
					if (MuppetCanvas.gameLevel.state == -1) {
						clearPendingKey();
						MuppetCanvas.gameLevel.state = 0;
					}
					if (MuppetCanvas.gameLevel.state == 7) {
						finishLevel(MuppetCanvas.gameLevel.result);
					} else {
						MuppetCanvas.gameLevel.updateTick();
						MuppetCanvas.elapsedTime = MuppetCanvas.gameLevel.now;
					}
				} else if (MuppetCanvas.menus != null && !MuppetCanvas.paused) {
					// The menus request a level by setting pendingState, and startNewGame then
					// replaces the menus with the level.
					if (MuppetCanvas.menus.pendingState >= 0) {
						startNewGame();
					} else if (MuppetCanvas.menus.currentMenu != null) {
						MuppetCanvas.menus.paint(MuppetCanvas.offscreenGraphics);
					}
				} else if (MuppetCanvas.paused) {
					// Draws the pause box into a clipped 160x78 area: a fill, two borders, the
					// cursor and mascot sprites, and two text lines.
					MuppetCanvas.offscreenGraphics.setClip(13, 52, 160, 78);
					MuppetCanvas.offscreenGraphics.setColor(108);
					MuppetCanvas.offscreenGraphics.fillRect(13, 52, 160, 78);
					MuppetCanvas.offscreenGraphics.setColor(16777215);
					MuppetCanvas.offscreenGraphics.drawRect(13, 52, 159, 77);
					MuppetCanvas.offscreenGraphics.setColor(0x8C8C8C);
					MuppetCanvas.offscreenGraphics.drawRect(14, 53, 158, 76);
					final int n5 = 53 - (MuppetCanvas.menus.iconWidth >> 1);
					MuppetCanvas.offscreenGraphics.drawImage(GameCanvas.subtitleFrame, n5, 80 + 24, Graphics.LEFT|Graphics.VCENTER);
					MuppetCanvas.menus.cursorSprite.update();
					MuppetCanvas.menus.cursorSprite.draw(MuppetCanvas.offscreenGraphics, n5, 80 + 24, 3);
					MuppetCanvas.menus.mascotSprite.draw(MuppetCanvas.offscreenGraphics, n5, 80 + 24, 3);
					MuppetCanvas.font.drawText(MuppetCanvas.offscreenGraphics, MuppetCanvas.texts[104], 80 + 13, 78, 3);
					MuppetCanvas.font.drawText(MuppetCanvas.offscreenGraphics, MuppetCanvas.texts[9], 53, 80 + 24, 2);

				}
				this.repaintIfShown();
				// Pads each frame to 80 ms. For example, 30 ms of work leaves a 50 ms sleep.
				if (System.currentTimeMillis() - currentTimeMillis2 < 80L) {
					sleep(80L - (System.currentTimeMillis() - currentTimeMillis2));
				}
				++MuppetCanvas.frameCount;
			}
			// The loop ends only when running is set false elsewhere. An exception leaves run
			// through the outer catch without this shutdown.
			if (!MuppetCanvas.running) {
				unloadData();
				GameScreen2.stopTune();
				MuppetCanvas.midlet.notifyDestroyed();
			}
		} catch (Exception ex2) {
		}
	}

	public static final void loadTexts() {
		try {
			// A negative index means no choice was made, so the first language code is used.
			if (MuppetCanvas.languageIndex < 0) {
				MuppetCanvas.languageIndex = 0;
			}
			String s = null;
			TextLoader textLoader = new TextLoader("text__" + GameCanvas.languageCodes[MuppetCanvas.languageIndex] + ".txt");
			MuppetCanvas.texts = textLoader.readSection("text");
			StringBuffer stringBuffer = new StringBuffer();
			// Entry 114 becomes itself, a slash, and entry 128, for example "A/B".
			MuppetCanvas.texts[114] = stringBuffer.append(MuppetCanvas.texts[114]).append("/").append(MuppetCanvas.texts[128]).toString();
			MuppetCanvas.levelName = MuppetCanvas.texts[196];
			MuppetCanvas.texts2 = textLoader.readSection("text2");
			textLoader.close();
			TextLoader textLoader2 = new TextLoader("lang.txt");
			String[] vUrl = textLoader2.readSection("urls");
			// Every entry starting with "portal=" overwrites portalUrl, so the last one wins.
			for (int i = 0; i < vUrl.length; ++i) {
				if (0 == vUrl[i].indexOf("portal=")) {
					MuppetCanvas.portalUrl = vUrl[i].substring("portal=".length());
					MuppetCanvas.portalEnabled = true;
				}
			}
			textLoader2.close();
			if (MuppetCanvas.languageIndex >= 0) {
				// Puts the MIDlet-Version property in place of the '%' in entry 129.
				MuppetCanvas.texts[129] = replacePercent(MuppetCanvas.texts[129], MuppetCanvas.midlet.getAppProperty("MIDlet-Version"));
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * s must contain '%'; only the first one is replaced. For example, "v%" with "1.0" gives
	 * "v1.0".
	 */
	public static final String replacePercent(final String s, final String s2) {
		final int index = s.indexOf('%');
		return new StringBuffer().append(s.substring(0, index)).append(s2).append(s.substring(index + 1)).toString();
	}

	public static final void startNewGame() throws Exception {
		GameScreen2.releaseAll();
		// The menus and their images are freed before the level is built, to leave memory for
		// it.
		MuppetCanvas.menus = null;
		clearPendingKey();
		GameScreen2.stopTune();
		// Start New Game
		startLoading(15);
		MuppetCanvas.progressY = 50;
		MuppetCanvas.progressHeight = 59;
		advanceProgress();
		// The level gets texts 2 onward: 97 entries with the tutorial, 73 without.
		MuppetCanvas.levelTexts = new String[MuppetCanvas.tutorialOn ? 97 : 73];
		System.arraycopy(MuppetCanvas.texts, 2, MuppetCanvas.levelTexts, 0, MuppetCanvas.levelTexts.length);
		// Tutorial and bonus play use difficulty 0, and the bonus flag is passed only outside the
		// tutorial.
		MuppetCanvas.gameLevel = new GameScreen(MuppetCanvas.selectedLevel, MuppetCanvas.tutorialOn ? 0 : (MuppetCanvas.bonusMode ? 0 : MuppetCanvas.difficulty), !MuppetCanvas.tutorialOn && MuppetCanvas.bonusMode);
		MuppetCanvas.gameLevel.startGame();
		// Clearing texts after the level is built frees memory. It also stops drawLoading from
		// drawing its text layout until loadTexts runs again.
		MuppetCanvas.texts = null;
		System.gc();
	}

	/**
	 * Records the result n of the finished level, saves if anything changed, reloads the menu
	 * assets, and opens the menu that fits n.
	 */
	public static final void finishLevel(final int n) throws Exception {
		MuppetCanvas.levelPassed = false;
		MuppetCanvas.retryFlag = false;
		MuppetCanvas.variant = 0;
		clearPendingKey();
		MuppetCanvas.levelTexts = null;
		GameScreen2.stopTune();
		startLoading(59);
		MuppetCanvas.loadingPhase = 2;
		boolean b = false;
		final int maxChain = MuppetCanvas.gameLevel.maxChain;
		int n2 = MuppetCanvas.gameLevel.score;
		if (!MuppetCanvas.tutorialOn) {

			int selectedLevel;
			if (MuppetCanvas.bonusMode) {
				// Bonus results use slots 5 to 9. For example, bonus level 2 goes to slot 7.
				selectedLevel = 5 + MuppetCanvas.selectedLevel;
				if (n2 > MuppetCanvas.bestScores[selectedLevel]) {
					MuppetCanvas.bestScores[selectedLevel] = n2;
					b = true;
				}
			} else {
				selectedLevel = MuppetCanvas.selectedLevel;
				if (n2 > MuppetCanvas.bestScores[selectedLevel]) {
					MuppetCanvas.bestScores[selectedLevel] = n2;
					b = true;
				}
			}
			if (maxChain > MuppetCanvas.bestMoves[selectedLevel]) {
				MuppetCanvas.bestMoves[selectedLevel] = maxChain;
				b = true;
			}
		}
		if (n <= 1 && !MuppetCanvas.bonusMode) {
			// The retry count grows while it is at most difficulty and below 3. With difficulty 1,
			// it goes 0 to 1 to 2 and then stops.
			if (MuppetCanvas.retries[MuppetCanvas.selectedLevel] <= MuppetCanvas.difficulty && MuppetCanvas.retries[MuppetCanvas.selectedLevel] < 3) {
				++MuppetCanvas.retries[MuppetCanvas.selectedLevel];
				MuppetCanvas.retryFlag = true;
				b = true;
			}
			// Result 0 on the highest open level unlocks the next level and sets that level's
			// medal bit. levelPassed stays false on level 4.
			if (n == 0 && MuppetCanvas.unlockedLevels <= MuppetCanvas.selectedLevel) {
				if (MuppetCanvas.selectedLevel != 4) {
					MuppetCanvas.levelPassed = true;
				}
				b = true;
				++MuppetCanvas.unlockedLevels;
				MuppetCanvas.medalBits |= 1 << MuppetCanvas.selectedLevel;
			}
		} else if (n == 4 && MuppetCanvas.tutorialOn) {
			MuppetCanvas.tutorialOn = false;
			b = true;
			MuppetCanvas.showCarouselHelp = true;
		}
		// b collects every change above, so the record store is written only when something
		// changed.
		if (b) {
			saveProgress();
		}
		MuppetCanvas.gameLevel = null;
		GameScreen2.clearChunks();
		advanceProgress();
		loadDataResource("/dn.mup");
		GameScreen2.loadArchive("/img.smh", false);
		// After the full reload, each chunk in chunkIds is released again.
		for (int i = 0; i < MuppetCanvas.chunkIds.length; ++i) {
			GameScreen2.releaseChunk(MuppetCanvas.chunkIds[i]);
		}
		loadTexts();
		MuppetCanvas.menus = new GameCanvas();
		advanceProgress();
		if (n == 3) {
			MuppetCanvas.menus.openMenu(MuppetCanvas.menus.mainMenu);
			if (!MuppetCanvas.bonusMode) {
				MuppetCanvas.menus.selected = 0;
			}
			GameScreen2.playTune('t', true);
			return;
		}
		if (n == 4) {
			MuppetCanvas.menus.openMenu(MuppetCanvas.menus.mainMenu);
			if (MuppetCanvas.bonusMode) {
				MuppetCanvas.menus.mainMenu.selection = 1;
				MuppetCanvas.menus.openMenu(MuppetCanvas.menus.skillUnlockMenu);
			} else {
				MuppetCanvas.menus.mainMenu.selection = 0;
				MuppetCanvas.menus.openMenu(MuppetCanvas.menus.skillMenu);
			}
			MuppetCanvas.menus.selected = MuppetCanvas.selectedLevel;
		} else {
			if (MuppetCanvas.bonusMode) {
				MuppetCanvas.menus.openMenu(MuppetCanvas.menus.mainMenu);
				MuppetCanvas.menus.openMenu(MuppetCanvas.menus.skillUnlockMenu);
				MuppetCanvas.menus.selected = MuppetCanvas.selectedLevel;
				MuppetCanvas.menus.currentMenu.selection = MuppetCanvas.selectedLevel;
				return;
			}
			int n5 = 147;
			if (n <= 0) {
				MuppetCanvas.freshStart = true;
				n5 += 4;
			} else {
				MuppetCanvas.freshStart = false;
				n5 += 7;
			}
			advanceProgress();
			// Text id: 147 plus 4 for a result at or below 0, or 7 otherwise, plus 9 per level,
			// plus difficulty. For example, result 0 on level 2 at difficulty 1 gives 151 + 18 + 1
			// = 170.
			MuppetCanvas.menus.resultDialog = new Menu(1, n5 + MuppetCanvas.selectedLevel * 9 + MuppetCanvas.difficulty, 6, 99, 100, 18, 18);
			MuppetCanvas.menus.openMenu(MuppetCanvas.menus.resultDialog);
			GameScreen2.playTune('t', true);
		}
	}

	/**
	 * Restores first-run defaults and saves them at once; -1 in the score and move slots means
	 * never played.
	 */
	public static final void resetProgress() {
		MuppetCanvas.soundOn = true;
		MuppetCanvas.vibrateOn = false;
		MuppetCanvas.tutorialOn = true;
		MuppetCanvas.showCarouselHelp = true;
		MuppetCanvas.unlockedLevels = 0;
		MuppetCanvas.medalBits = 1;
		MuppetCanvas.bestScores = new int[10];
		MuppetCanvas.bestMoves = new int[10];
		for (int i = 0; i < 10; ++i) {
			MuppetCanvas.bestScores[i] = -1;
			MuppetCanvas.bestMoves[i] = -1;
		}
		MuppetCanvas.retries = new int[5];
		for (int j = 0; j < 5; ++j) {
			MuppetCanvas.retries[j] = 0;
		}
		MuppetCanvas.totalScore = 0;
		saveProgress();
	}

	/**
	 * Writes 4 booleans, 3 shorts, 10 ints, 10 ints and 5 shorts: 4 + 6 + 40 + 40 + 10 = 100 bytes
	 * in one record.
	 */
	public static final void saveProgress() {
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		try {
			dataOutputStream.writeBoolean(MuppetCanvas.soundOn);
			dataOutputStream.writeBoolean(MuppetCanvas.vibrateOn);
			dataOutputStream.writeBoolean(MuppetCanvas.tutorialOn);
			dataOutputStream.writeBoolean(MuppetCanvas.showCarouselHelp);
			dataOutputStream.writeShort(MuppetCanvas.unlockedLevels);
			dataOutputStream.writeShort(MuppetCanvas.medalBits);
			// writeShort and readShort keep the sign, so a languageIndex of -1 comes back as -1.
			dataOutputStream.writeShort(MuppetCanvas.languageIndex);
			for (int i = 0; i < 10; ++i) {
				dataOutputStream.writeInt(MuppetCanvas.bestScores[i]);
			}
			for (int j = 0; j < 10; ++j) {
				dataOutputStream.writeInt(MuppetCanvas.bestMoves[j]);
			}
			for (int k = 0; k < 5; ++k) {
				dataOutputStream.writeShort(MuppetCanvas.retries[k]);
			}
		} catch (Exception ex) {
			try {
				if (null != byteArrayOutputStream) {
					byteArrayOutputStream.close();
				}
			} catch (Exception ex2) {
			}
		}
		final byte[] byteArray = byteArrayOutputStream.toByteArray();
		RecordStore open = null;
		try {
			open = RecordStore.openRecordStore("rsprefs", true);
			// The first record added to an empty store gets id 1, which the constructor and the
			// else branch rely on.
			if (open.getNumRecords() == 0) {
				open.addRecord(byteArray, 0, byteArray.length);
			} else {
				open.setRecord(1, byteArray, 0, byteArray.length);
			}
		} catch (RecordStoreException ex3) {
		} finally {
			// A failed add or set (storage full) must still close the store.
			try {
				if (open != null) {
					open.closeRecordStore();
				}
			} catch (RecordStoreException ex4) {
			}
		}
	}

	public static final void startLoading(final int progressMax) {
		clearPendingKey();
		// Acts only when no bar is showing, so a nested call keeps the first bar's maximum and
		// progress.
		if (MuppetCanvas.progressHidden) {
			GameScreen2.stopTune();
			MuppetCanvas.progressMax = progressMax;
			MuppetCanvas.progressValue = 0;
			MuppetCanvas.progressHidden = false;
			MuppetCanvas.inputLocked = true;
			MuppetCanvas.progressBarImage = Image.createImage(176, 6);
			final Graphics graphics = MuppetCanvas.progressBarImage.getGraphics();
			// A vertical gradient fills rows 0 to 2. The horizontal gradient then covers rows 2 to
			// 5 and overwrites row 2.
			setRect(0, 0, 176, 3);
			fillGradientVertical(graphics, 673707, 12247039);
			setRect(0, 2, 176, 4);
			fillGradientHorizontal(graphics, 12247039, 1274832);
			// Default layout: a 110-wide, 42-high band at (30, 85). startNewGame changes it after
			// this call.
			MuppetCanvas.progressX = 30;
			MuppetCanvas.progressY = 85;
			MuppetCanvas.progressWidth = 110;
			MuppetCanvas.progressHeight = 42;
			MuppetCanvas.loadingPhase = 0;
			MuppetCanvas.progressColor = 16776960;
		}
	}

	public static final void advanceProgress() {
		if (!MuppetCanvas.progressHidden) {
			MuppetCanvas.progressValue++;
			// Extra calls stay at the maximum, so callers may overcount steps.
			if (MuppetCanvas.progressValue > MuppetCanvas.progressMax) {
				MuppetCanvas.progressValue = MuppetCanvas.progressMax;
			}
			if (MuppetMIDlet.canvas.isShown()) {
				MuppetMIDlet.canvas.repaintIfShown();
			}
		}
	}

	public static final void finishLoading() {
		// Input is unlocked even when no bar was showing.
		MuppetCanvas.inputLocked = false;
		if (!MuppetCanvas.progressHidden) {
			MuppetCanvas.progressValue = MuppetCanvas.progressMax;
			MuppetMIDlet.canvas.repaintIfShown();
			// The full bar stays visible for 250 ms before it is hidden. The -1 values are not
			// drawn because progressHidden is true.
			sleep(250L);
			MuppetCanvas.progressMax = -1;
			MuppetCanvas.progressValue = -1;
			MuppetCanvas.progressHidden = true;
			System.gc();
			if (!MuppetCanvas.paused) {
				GameScreen2.replayTune();
			}
		}
	}

	public static final void setPaletteEntry(final byte[] array, final int n, final int n2) {
		int n3 = 0;
		for (int i = 8; i < array.length; ++i) {
			// Finds a four-byte chunk marker. n3 then points at that chunk's 4-byte length field,
			// which sits 4 bytes before the marker; its entries start 8 bytes later.
			if (array[i - 3] == 80 && array[i - 2] == 76 && array[i - 1] == 84 && array[i - 0] == 69) {
				n3 = i + 1 - 8;
				break;
			}
		}
		final int n4 = n3 + 8;
		// Entries are 3 bytes, written high to low from n2 as 0xRRGGBB. Entry 2 starts 6 bytes
		// into the data. The checksum is left as it was; loadPatchedImage recomputes it.
		final int n5 = n4 + n * 3;
		array[n5 + 0] = (byte)(n2 >> 16);
		array[n5 + 1] = (byte)(n2 >> 8);
		array[n5 + 2] = (byte)n2;
	}

	public static final void adjustPalette(final byte[] array, final int n) {
		int n2 = 0;
		for (int i = 8; i < array.length; ++i) {
			if (array[i - 3] == 80 && array[i - 2] == 76 && array[i - 1] == 84 && array[i - 0] == 69) {
				n2 = i + 1 - 8;
				break;
			}
		}
		// The number of 3-byte entries is the big-endian chunk length divided by 3.
		final int n3 = ((array[n2 + 0] & 0xFF) << 24 | (array[n2 + 1] & 0xFF) << 16 | (array[n2 + 2] & 0xFF) << 8 | (array[n2 + 3] & 0xFF)) / 3;
		final int n4 = n2 + 8;
		for (int j = 0; j < n3; ++j) {
			final int n5 = n4 + 3 * j;
			int n6;
			// Adding 256 to negative bytes reads them as unsigned. Each channel is then shifted by
			// n and clamped: 200 + 80 = 280 becomes 255, and a negative n darkens.
			if ((n6 = (array[n5 + 0] + ((array[n5 + 0] < 0) ? 256 : 0) + n)) > 255) {
				n6 = 255;
			} else if (n6 < 0) {
				n6 = 0;
			}
			int n7;
			if ((n7 = (array[n5 + 1] + ((array[n5 + 1] < 0) ? 256 : 0) + n)) > 255) {
				n7 = 255;
			} else if (n7 < 0) {
				n7 = 0;
			}
			int n8;
			if ((n8 = (array[n5 + 2] + ((array[n5 + 2] < 0) ? 256 : 0) + n)) > 255) {
				n8 = 255;
			} else if (n8 < 0) {
				n8 = 0;
			}
			array[n5 + 0] = (byte)n6;
			array[n5 + 1] = (byte)n7;
			array[n5 + 2] = (byte)n8;
		}
	}

	public static final Image loadPatchedImage(final byte[] array) {
		try {
			int n = 0;
			for (int i = 8; i < array.length; ++i) {
				if (array[i - 3] == 80 && array[i - 2] == 76 && array[i - 1] == 84 && array[i - 0] == 69) {
					n = i + 1 - 8;
					break;
				}
			}
			// Without a marker, n stays 0 and the bytes are decoded unchanged.
			if (n > 0) {
				final int n2 = (array[n + 0] & 0xFF) << 24 | (array[n + 1] & 0xFF) << 16 | (array[n + 2] & 0xFF) << 8 | (array[n + 3] & 0xFF);
				final int n3 = n + 8;
				final int n4 = n3 + n2;
				// The checksum covers the 4-byte type plus the chunk data and is stored big-endian
				// right after the data. crc32 leaves the final inversion to the caller.
				final int crc32 = ~crc32(array, n3 - 4, n2 + 4);
				array[n4 + 0] = (byte)(crc32 >> 24);
				array[n4 + 1] = (byte)(crc32 >> 16);
				array[n4 + 2] = (byte)(crc32 >> 8);
				array[n4 + 3] = (byte)crc32;
			}
			System.gc();
			Thread.yield();
			return Image.createImage(array, 0, array.length);
		} catch (Exception ex) {
			return null;
		}
	}

	public static final int crc32(final byte[] array, final int n, int n2) {
		if (MuppetCanvas.crcTable == null) {
			MuppetCanvas.crcTable = new int[256];
			// Builds the standard reflected CRC-32 table with polynomial 0xEDB88320. This runs
			// once; later calls reuse crcTable.
			for (int i = 0; i < 256; ++i) {
				int n3 = i;
				for (int j = 8; j > 0; --j) {
					if ((n3 & 0x1) == 0x1) {
						n3 = (n3 >>> 1 ^ 0xEDB88320);
					} else {
						n3 >>>= 1;
					}
				}
				MuppetCanvas.crcTable[i] = n3;
			}
		}
		int n4 = n;
		// Starts from all ones; a length of 0 returns -1 unchanged.
		int n5 = -1;
		while (true) {
			final int n6 = n2;
			--n2;
			if (n6 == 0) {
				break;
			}
			n5 = (MuppetCanvas.crcTable[(n5 ^ array[n4++]) & 0xFF] ^ n5 >>> 8);
		}
		return n5;
	}

	public static final Image loadPaletteImage(final byte[] array, final int[] array2, final int n, final int n2) {
		int n3 = 0;
		for (int i = 8; i < array.length; ++i) {
			if (array[i - 3] == 80 && array[i - 2] == 76 && array[i - 1] == 84 && array[i - 0] == 69) {
				n3 = i + 1 - 8;
				break;
			}
		}
		final int n4 = n3 + 8;
		// Writes n2 colours from array2 into entries n onward. For example, n = 4 and n2 = 2 fill
		// entries 4 and 5, at data offsets 12 and 15.
		for (int j = 0; j < n2; ++j) {
			final int n5 = n4 + 3 * (j + n);
			final int n6 = array2[j];
			array[n5 + 0] = (byte)(n6 >> 16);
			array[n5 + 1] = (byte)(n6 >> 8);
			array[n5 + 2] = (byte)n6;
		}
		return loadPatchedImage(array);
	}

	/**
	 * Loads the whole sectioned file. It holds an unsigned-short section count c, then c + 1
	 * offsets of 3 bytes each (a 16-bit high part and an 8-bit low part), then the data. The last
	 * offset is the file length.
	 */
	public static final void loadDataResource(final String s) throws Exception {
		MuppetCanvas.dataLoaded = true;
		final DataInputStream dataInputStream = new DataInputStream(MuppetCanvas.midlet.getClass().getResourceAsStream(s));
		final int unsignedShort = dataInputStream.readUnsignedShort();
		final int[] array = new int[unsignedShort + 1];
		for (int i = 0; i <= unsignedShort; ++i) {
			array[i] = (dataInputStream.readUnsignedShort() << 8 | dataInputStream.readUnsignedByte());
			advanceProgress();
		}
		final int n = array[unsignedShort];
		MuppetCanvas.dataBuffer = new short[n];
		// The header is rebuilt at the front of dataBuffer, so the offsets index dataBuffer
		// directly.
		MuppetCanvas.dataBuffer[0] = (short)(unsignedShort >> 8);
		MuppetCanvas.dataBuffer[1] = (short)(unsignedShort & 0xFF);
		int n2 = 2;
		for (int j = 0; j <= unsignedShort; ++j) {
			MuppetCanvas.dataBuffer[n2++] = (short)(array[j] >> 16);
			MuppetCanvas.dataBuffer[n2++] = (short)(array[j] >> 8);
			MuppetCanvas.dataBuffer[n2++] = (short)(array[j] & 0xFF);
		}
		// Progress advances once per tenth of the file. The length must be at least 10 so that n3
		// is not 0.
		final int n3 = n / 10;
		// Reading starts after the 2 + 3(c + 1) header bytes. For example, c = 3 gives a 14-byte
		// header.
		for (int k = n2; k < n; ++k) {
			MuppetCanvas.dataBuffer[k] = (short)dataInputStream.readUnsignedByte();
			if (k % n3 == 0) {
				advanceProgress();
			}
		}
		advanceProgress();
		dataInputStream.close();
		System.gc();
		Thread.yield();
	}

	/**
	 * Reads only section n into dataBuffer. Its length is the next offset minus this one, and it
	 * is read from position 0.
	 */
	public static final void seekDataResource(final String s, final int n) throws Exception {
		final DataInputStream dataInputStream = new DataInputStream(MuppetCanvas.midlet.getClass().getResourceAsStream(s));
		dataInputStream.readUnsignedShort();
		dataInputStream.skipBytes(n * 3);
		final int n2 = dataInputStream.readUnsignedShort() << 8 | dataInputStream.readUnsignedByte();
		MuppetCanvas.dataRemaining = (dataInputStream.readUnsignedShort() << 8 | dataInputStream.readUnsignedByte()) - n2;
		// 2 + 3n + 6 = 8 + 3n bytes have been read so far, so skipping the rest lands on the
		// section start. For example, n = 1 has read 11 bytes.
		dataInputStream.skipBytes(n2 - (8 + n * 3));
		MuppetCanvas.dataBuffer = new short[MuppetCanvas.dataRemaining];
		for (int i = 0; i < MuppetCanvas.dataRemaining; ++i) {
			MuppetCanvas.dataBuffer[i] = (short)dataInputStream.readUnsignedByte();
		}
		MuppetCanvas.dataPos = 0;
		MuppetCanvas.dataLoaded = false;
		dataInputStream.close();
		System.gc();
		Thread.yield();
	}

	public static final void seekSection(final int n) {
		try {
			// With nothing loaded, the section is streamed from the file. Otherwise it is found in
			// the full buffer.
			if (MuppetCanvas.dataBuffer == null) {
				seekDataResource("/dn.mup", n);
				MuppetCanvas.dataLoaded = false;
			} else {
				MuppetCanvas.dataPos = 0;
				// skip the two-byte section count
				readByte();
				readByte();
				MuppetCanvas.dataPos += n * 3;
				// Offsets are 24-bit big-endian. dataRemaining is the gap to the next offset, and
				// dataPos jumps to the section start.
				final int n2 = readByte() << 16 | readByte() << 8 | readByte();
				MuppetCanvas.dataRemaining = (readByte() << 16 | readByte() << 8 | readByte()) - n2;
				MuppetCanvas.dataPos = n2;
			}
		} catch (Exception ex) {
		}
	}

	public static final int readByte() {
		// Not bounded by dataRemaining; readStreamByte is the bounded reader.
		return MuppetCanvas.dataBuffer[MuppetCanvas.dataPos++];
	}

	public static final int readStreamByte() {
		if (MuppetCanvas.dataRemaining <= 0) {
			// Returns -1 once the section is used up, so callers can stop without knowing its
			// length.
			return -1;
		}
		final int byte1 = readByte();
		--MuppetCanvas.dataRemaining;
		return byte1;
	}

	public static final int readNibble() {
		// Returns the high nibble first and then the low one, so byte 0xA7 yields 10 and then 7.
		// seekSection and resetDataStream leave nibbleHalf as it is.
		if (!MuppetCanvas.nibbleHalf) {
			MuppetCanvas.pendingNibble = readStreamByte();
			if (MuppetCanvas.pendingNibble == -1) {
				return -1;
			}
			MuppetCanvas.nibbleHalf = true;
			return MuppetCanvas.pendingNibble >>> 4;
		} else {
			MuppetCanvas.nibbleHalf = false;
			return MuppetCanvas.pendingNibble & 0xF;
		}
	}

	public static final void resetDataStream() {
		MuppetCanvas.dataPos = 0;
		MuppetCanvas.dataRemaining = -1;
		// A fully loaded file (dataLoaded) is kept for later seeks, while a single streamed
		// section is freed.
		if (!MuppetCanvas.dataLoaded) {
			unloadData();
		}
	}

	public static final void unloadData() {
		MuppetCanvas.dataPos = 0;
		MuppetCanvas.dataRemaining = -1;
		MuppetCanvas.dataBuffer = null;
		MuppetCanvas.dataLoaded = false;
		System.gc();
	}

	public static final void setRect(final int rectX, final int rectY, final int rectW, final int rectH) {
		MuppetCanvas.rectX = rectX;
		MuppetCanvas.rectY = rectY;
		MuppetCanvas.rectW = rectW;
		MuppetCanvas.rectH = rectH;
	}

	public static final void fillGradientVertical(final Graphics graphics, final int n, final int n2) {
		final int rectY = MuppetCanvas.rectY;
		final int n3 = MuppetCanvas.rectY + MuppetCanvas.rectH;
		final int n4 = n >> 16 & 0xFF;
		final int n5 = n >> 8 & 0xFF;
		final int n6 = n & 0xFF;
		final int n7 = n2 >> 16 & 0xFF;
		final int n8 = n2 >> 8 & 0xFF;
		final int n9 = n2 & 0xFF;
		for (int i = rectY; i < n3; ++i) {
			// Each channel is interpolated as start + row * (end - start) / height. With height 3,
			// rows get 0, 1/3 and 2/3 of the way, so the end colour itself is never drawn. A
			// height of 0 draws nothing.
			graphics.setColor((n4 + (i - rectY) * (n7 - n4) / (n3 - rectY)) << 16 | (n5 + (i - rectY) * (n8 - n5) / (n3 - rectY)) << 8 | (n6 + (i - rectY) * (n9 - n6) / (n3 - rectY)));
			graphics.drawLine(MuppetCanvas.rectX, i, MuppetCanvas.rectX + MuppetCanvas.rectW, i);
		}
	}

	public static final void fillGradientHorizontal(final Graphics graphics, final int n, final int n2) {
		final int rectX = MuppetCanvas.rectX;
		final int n3 = MuppetCanvas.rectX + MuppetCanvas.rectW;
		final int n4 = n >> 16 & 0xFF;
		final int n5 = n >> 8 & 0xFF;
		final int n6 = n & 0xFF;
		final int n7 = n2 >> 16 & 0xFF;
		final int n8 = n2 >> 8 & 0xFF;
		final int n9 = n2 & 0xFF;
		for (int i = rectX; i < n3; ++i) {
			// Same interpolation by column. Each vertical line spans rectY to rectY + rectH
			// inclusive.
			graphics.setColor((n4 + (i - rectX) * (n7 - n4) / (n3 - rectX)) << 16 | (n5 + (i - rectX) * (n8 - n5) / (n3 - rectX)) << 8 | (n6 + (i - rectX) * (n9 - n6) / (n3 - rectX)));
			graphics.drawLine(i, MuppetCanvas.rectY, i, MuppetCanvas.rectY + MuppetCanvas.rectH);
		}
	}

	/**
	 * The ellipse is centred on the middle of the setRect rectangle, with radii rectW and rectH. It
	 * is filled once in the end colour, then in n+1 slices widened by 2 degrees on each side so no
	 * gaps show. n must be above 0.
	 */
	public static final void drawGradientArc(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
		final int n6 = n4 >> 16 & 0xFF;
		final int n7 = n4 >> 8 & 0xFF;
		final int n8 = n4 & 0xFF;
		final int n9 = n5 >> 16 & 0xFF;
		final int n10 = n5 >> 8 & 0xFF;
		final int n11 = n5 & 0xFF;
		int n12;
		// The span is the absolute distance between start angle n2 and end angle n3.
		if ((n12 = n3 - n2) < 0) {
			n12 = n2 - n3;
		}
		// Integer division drops the remainder. For example, a 100-degree span with n = 3 gives
		// 33-degree slices.
		final int n13 = n12 / n;
		graphics.setColor(n5);
		final int n14 = n2 % 360;
		graphics.fillArc(MuppetCanvas.rectX - (MuppetCanvas.rectW >> 1), MuppetCanvas.rectY - (MuppetCanvas.rectH >> 1), MuppetCanvas.rectW << 1, MuppetCanvas.rectH << 1, n14, n12);
		for (int i = 0; i <= n; ++i) {
			final int n15 = (n2 + i * n13) % 360;
			// The colour goes from n4 at i = 0 to n5 at i = n, in n equal integer steps per
			// channel.
			graphics.setColor((n6 + i * (n9 - n6) / n) << 16 | (n7 + i * (n10 - n7) / n) << 8 | (n8 + i * (n11 - n8) / n));
			graphics.fillArc(MuppetCanvas.rectX - (MuppetCanvas.rectW >> 1), MuppetCanvas.rectY - (MuppetCanvas.rectH >> 1), MuppetCanvas.rectW << 1, MuppetCanvas.rectH << 1, n15 - 2, n13 + 4);
		}
	}
}
