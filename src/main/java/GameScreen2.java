/*
 * Loads graphics from a packed chunk archive and draws the play screen and the menu screens of a
 * MIDP game, keeping all state in static fields shared between calls. loadArchive must run first:
 * it reads the offset table and caches every chunk, and readChunk and getImage hand chunks out
 * either as copies or by releasing the cached bytes, after which the chunk is reread from the
 * resource. For play, startLevel builds backBuffer through loadBoard and buildBackground,
 * drawScene and drawShakingFrame draw over it each frame, and releaseImages drops those assets.
 * For menus, loadScreen renders a static screenBuffer and sets up the spawn pools used by
 * drawSpawns, and drawCurrentScreen blits it each frame and runs the dancer transitions queued by
 * scheduleAction. Tunes go through playTune, stopTune and replayTune, which share lastTune and
 * tunePlaying.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 implements GameConstants {
    /**
     * Single player shared by playTune and stopTune; tunePlaying records whether it was started
     * and not yet stopped.
     */
    private static StateHolder tunePlayer = new StateHolder();
    public static int[] tileX;
    public static int[] tileY;
    public static int[] tileSprite;
    public static SpriteFrame[] sprites;
    public static SpriteFrame[] frameSprites;
    public static Image backBuffer;
    public static int screenId;
    /**
     * '0' means there is nothing to replay; any other value is the tune replayTune restarts.
     */
    public static char lastTune;
    public static boolean tunePlaying;
    /**
     * Counts drawn frames for the play screen and the menus alike; startLevel, loadDancer and a
     * starting slide-out reset it, and its remainders time the slot blinking, ring highlight,
     * pattern steps and dancer updates.
     */
    public static int frameCounter;
    /**
     * Target y and remaining steps of the dancer slide run by drawCurrentScreen; each step covers
     * 1/transitionSteps of the remaining distance.
     */
    public static int transitionTarget;
    public static int transitionSteps;
    public static int levelType;
    /**
     * Dancer id queued by scheduleAction, or -1 after loadDancer; read once pendingActionTime has
     * passed.
     */
    public static int pendingAction;
    /**
     * Variant stored with pendingAction; loadDancer replaces it with 255 for a locked level.
     */
    public static int previewVariant;
    public static Image backgroundImage;
    public static Image overlayImage;
    public static Image buttonImage;
    public static Image logoImage;
    public static Image tempImage;
    public static Image spriteSheet;
    public static Image headerImage;
    public static Image titleImage;
    public static Image screenBuffer;
    public static Image[] cellImages;
    public static Image gradientImage;
    public static Image starImage;
    public static Image panelImage;
    public static Image[] iconImages;
    public static Image borderImage;
    public static Image[] stateImages;
    public static Image cursorImage;
    public static Sprite2 iconSprite;
    public static Sprite2 cursorSprite;
    /**
     * Type 4 sweep state: both fans ease from their current x toward their target over
     * animationTimer steps, then swap ends.
     */
    public static int animationTimer;
    public static int leftLineX;
    public static int rightLineX;
    public static int leftLineTarget;
    public static int rightLineTarget;
    public static int patternIndex;
    /**
     * Per-bubble size percent (kept within 15..85 once moving), step and direction for level type
     * 3, 15 entries each.
     */
    public static int[] bubblePos;
    public static int[] bubbleSpeed;
    public static int[] slotX;
    public static int[] slotY;
    /**
     * Number of blinking overlay slots and the bound for slotX, slotY and slotVisible; 0 for level
     * type 0.
     */
    public static int slotCount;
    public static int spinCenterX;
    public static int spinCenterY;
    public static int altCenterX;
    public static int altCenterY;
    /**
     * Sprites per spawn batch, and the second term of the 12-sprite cap in drawSpawns.
     */
    public static int spawnCount;
    public static int highlightIndex;
    public static boolean lineFlip;
    public static boolean[] slotVisible;
    public static boolean[] bubbleDir;
    /**
     * Flipped before each spawn batch; true selects spinCenter with spawnPoolA, false altCenter
     * with spawnPoolB.
     */
    public static boolean useAltCenter;
    public static boolean doubleSpawn;
    public static boolean spawnPaused;
    public static boolean blinkOn;
    public static ObjectList spriteList;
    public static int[] spawnPoolA;
    public static int[] spawnPoolB;
    /**
     * -1 means nothing is scheduled; otherwise the wall-clock time after which drawCurrentScreen
     * acts on pendingAction.
     */
    public static long pendingActionTime = -1L;
    /**
     * End time of the level-passed message, or -1 when none is running.
     */
    public static long passedMessageEnd = -1L;
    public static long lastSpawnTime;
    public static long blinkTime;
    /**
     * Positive while a shake is running; drawShakingFrame resets it to -1 once the time is
     * reached.
     */
    public static long shakeEndTime = -1L;
    public static BitmapFont font;
    /**
     * Cached chunk bytes by index; a null entry means the chunk must be reread from resourcePath.
     */
    public static byte[][] resourceChunks;
    public static String resourcePath;
    public static int[] chunkOffsets;
    public static int chunkCount;

    /**
     * Reads the whole archive into resourceChunks: an unsigned 16-bit chunk count N, N+1
     * big-endian 3-byte offsets, then the chunk bytes back to back, chunk i being offsets[i+1] -
     * offsets[i] bytes long. With loading set, chunk 0 is shown on screen as soon as it arrives.
     * Any exception ends loading silently and leaves whatever fields were already set.
     */
    public static final void loadArchive(String path, boolean loading) {
        resourcePath = path;
        try {
            InputStream stream = MuppetCanvas.midlet.getClass().getResourceAsStream(resourcePath);
            DataInputStream data;
            int capacity;
            chunkCount = capacity = (data = new DataInputStream(stream)).readUnsignedShort();
            // One more offset than chunks, so the size of the last chunk is also a difference of
            // two entries.
            chunkOffsets = new int[capacity + 1];
            for (int i = 0; i <= capacity; i++) {
                // Builds a 24-bit value from three bytes, most significant first; bytes 1, 0, 2
                // give 65538.
                chunkOffsets[i] = data.readUnsignedByte() << 16 | data.readUnsignedByte() << 8 | data.readUnsignedByte();
            }
            resourceChunks = new byte[capacity][];
            for (int i = 0; i < capacity; i++) {
                int size = chunkOffsets[i + 1] - chunkOffsets[i];
                resourceChunks[i] = new byte[size];
                data.readFully(resourceChunks[i]);
                if (loading && i == 0) {
                    // getImage(0) releases the cached chunk 0, so any later request for it rereads
                    // it from the stream.
                    Image logo = getImage(0);
                    // Clears the 176x220 offscreen buffer and centers the image at 88,110 with
                    // anchor 3, HCENTER | VCENTER.
                    MuppetCanvas.offscreenGraphics.setClip(0, 0, 176, 220);
                    MuppetCanvas.offscreenGraphics.setColor(3553429);
                    MuppetCanvas.offscreenGraphics.fillRect(0, 0, 176, 220);
                    MuppetCanvas.offscreenGraphics.drawImage(logo, 88, 110, 3);
                    MuppetMIDlet.canvas.repaintIfShown();
                }
                // Called once per chunk, so progress advances N times over the load.
                MuppetCanvas.advanceProgress();
            }
            data.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Shorthand that releases the cached chunk after decoding.
     */
    public static final Image getImage(int i) throws Exception {
        return getImage(i, true);
    }

    /**
     * Decodes chunk i through loadPatchedImage; with release true the cached bytes are dropped by
     * this call.
     */
    public static final Image getImage(int i, boolean release) {
        return MuppetCanvas.loadPatchedImage(readChunk(i, release));
    }

    /**
     * Drops only the cached bytes; chunkOffsets stays, so readChunk can still fetch the chunk from
     * the stream.
     */
    public static final void releaseChunk(int i) {
        resourceChunks[i] = null;
        System.gc();
    }

    /**
     * Returns the bytes of chunk i. A cached chunk is copied when release is false, so callers may
     * patch the copy without touching the cache, or handed over and uncached when release is true.
     * An uncached chunk is reread from the resource whatever release says. Any exception,
     * including a null table after clearChunks, yields null.
     */
    public static final byte[] readChunk(int i, boolean release) {
        try {
            if (resourceChunks[i] == null) {
                InputStream stream = MuppetCanvas.midlet.getClass().getResourceAsStream(resourcePath);
                DataInputStream data = new DataInputStream(stream);
                // Skips the count and the offset table, for N = 3 that is 2 + 4 * 3 = 14 bytes,
                // then adds the sizes of all chunks before i.
                int skip = 2 + (chunkCount + 1) * 3;
                for (int index = 0; index < i; index++) {
                    skip += chunkOffsets[index + 1] - chunkOffsets[index];
                }
                data.skipBytes(skip);
                byte[] data2 = new byte[chunkOffsets[i + 1] - chunkOffsets[i]];
                data.readFully(data2);
                data.close();
                return data2;
            }
            byte[] data2;
            if (!release) {
                data2 = new byte[resourceChunks[i].length];
                System.arraycopy(resourceChunks[i], 0, data2, 0, data2.length);
            } else {
                data2 = resourceChunks[i];
                releaseChunk(i);
            }
            return data2;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * After this readChunk returns null for every chunk until loadArchive runs again.
     */
    public static final void clearChunks() {
        resourceChunks = null;
        chunkOffsets = null;
        chunkCount = 0;
        System.gc();
    }

    /**
     * Sets up a level of the given type: loads the overlay, background and title images, builds
     * backBuffer through loadBoard, then lays out the blinking slots and the per-type effect state
     * that drawScene animates. ch selects the backdrop row together with type.
     */
    public static final void startLevel(int type, int ch) throws Exception {
        pendingActionTime = -1L;
        overlayImage = getImage(22);
        levelType = type;
        frameCounter = 0;
        backgroundImage = getImage(28);
        titleImage = getImage(31, true);
        loadBoard(levelType, ch);
        // Each type places slotCount overlay slots at fixed coordinates; type 0 has none and
        // builds a 12x79 gradient bar for its blinking instead.
        if (levelType == 2) {
            highlightIndex = 0;
            slotCount = 12;
            slotX = new int[]{8, 8, 8, 8, 26, 44, 131, 149, 167, 167, 167, 167};
            slotY = new int[]{82, 68, 54, 35, 35, 35, 35, 35, 35, 54, 68, 82};
        } else if (levelType == 1) {
            slotCount = 8;
            slotX = new int[]{7, 23, 39, 55, 121, 137, 153, 169};
            slotY = new int[]{56, 56, 56, 56, 56, 56, 56, 56};
        } else if (levelType == 0) {
            slotCount = 0;
            gradientImage = Image.createImage(12, 79);
            Graphics g = gradientImage.getGraphics();
            // The bar is two 6-pixel halves with the gradient reversed in the second, so the color
            // runs out and back across its width; setRect fixes the area that the following fill
            // uses.
            MuppetCanvas.setRect(0, 0, 6, 79);
            MuppetCanvas.fillGradientHorizontal(g, 9183580, 16481473);
            MuppetCanvas.setRect(6, 0, 7, 79);
            MuppetCanvas.fillGradientHorizontal(g, 16481473, 9183580);
            blinkOn = false;
            blinkTime = System.currentTimeMillis();
        } else if (levelType == 3) {
            slotCount = 6;
            slotX = new int[]{13, 13, 13, 162, 162, 162};
            slotY = new int[]{32, 49, 66, 66, 49, 32};
            bubblePos = new int[15];
            bubbleDir = new boolean[15];
            bubbleSpeed = new int[15];
            // The unsigned shift clears the sign bit, so the remainder is 0..99; speeds come out
            // as 2..9.
            bubblePos[0] = (MuppetCanvas.random.nextInt() >>> 1) % 100;
            bubbleDir[0] = true;
            bubbleSpeed[0] = (MuppetCanvas.random.nextInt() >>> 1) % 8 + 2;
            for (int i = 1; i < 15; i++) {
                bubblePos[i] = (MuppetCanvas.random.nextInt() >>> 1) % 100;
                // Neighbouring bubbles start in opposite directions; true means the size decreases
                // in drawScene.
                bubbleDir[i] = !bubbleDir[i - 1];
                bubbleSpeed[i] = (MuppetCanvas.random.nextInt() >>> 1) % 8 + 2;
            }
        } else if (levelType == 4) {
            slotCount = 7;
            slotX = new int[]{7, 7, 7, 7, 167, 167, 167};
            slotY = new int[]{46, 61, 76, 91, 76, 61, 46};
        }
        if (slotCount > 0) {
            slotVisible = new boolean[slotCount];
            for (int i = 0; i < slotCount; i++) {
                // Even slots start lit and odd ones dark; drawScene flips all of them together, so
                // the two sets trade places.
                slotVisible[i] = (i & 1) == 0;
            }
        }
        // The type 4 sweep starts with the left fan moving from 44 to 132 and the right fan the
        // other way; these values are set for every type.
        lineFlip = true;
        animationTimer = 20;
        leftLineX = 44;
        leftLineTarget = 132;
        rightLineX = 132;
        rightLineTarget = 44;
    }

    /**
     * Draws backBuffer shifted by -1, 0 or 1 pixel on each axis while a shake runs, then the
     * header over it. The caller's clip is kept, so callers use it to redraw only part of the
     * background.
     */
    public static final void drawShakingFrame(Graphics g) {
        int sx = 0;
        int sy = 0;
        if (shakeEndTime > 0L) {
            // Only bit 0 of each random sets the size of the offset; bits 0 and 1 of a third
            // random choose the two signs independently.
            sx = MuppetCanvas.random.nextInt() & 1;
            sy = MuppetCanvas.random.nextInt() & 1;
            int signs;
            if (((signs = MuppetCanvas.random.nextInt() & 3) & 1) == 1) {
                sx = -sx;
            }
            if ((signs & 2) == 2) {
                sy = -sy;
            }
            // The frame on which the end time is reached is still shaken; later frames draw at
            // 0,0.
            if (shakeEndTime - System.currentTimeMillis() <= 0L) {
                shakeEndTime = -1L;
            }
        }
        g.drawImage(backBuffer, sx, sy, 20);
        // The title is left off in bonus mode.
        drawHeader(g, !MuppetCanvas.gameLevel.bonusMode);
    }

    /**
     * Draws the animated parts of the play field for levelType, then repaints strips of backBuffer
     * over them. speed scales the effects: type 2 uses it in the ring timer, and types 3 and 4 add
     * layers from 5 and 8 on. Animation holds while gameLevel.state is 4, but the effects are
     * still drawn.
     */
    public static final void drawScene(int speed, Graphics g) {
        if (MuppetCanvas.gameLevel.state != 4) {
            frameCounter++;
        }
        // Every fifth frame all slots flip, so lit and dark slots swap.
        if (frameCounter % 5 == 0) {
            for (int i = 0; i < slotCount; i++) {
                slotVisible[i] = !slotVisible[i];
            }
        }
        for (int i = 0; i < slotCount; i++) {
            if (slotVisible[i]) {
                g.drawImage(overlayImage, slotX[i], slotY[i], 3);
            }
        }
        if (levelType == 2) {
            g.setClip(47, 53, 82, 43);
            g.setColor(4259589);
            g.fillRect(47, 53, 82, 43);
            // The highlight steps every 10 - speed frames, so speed must stay below 10 here; at
            // speed 7 it moves every 3 frames.
            if (frameCounter % (10 - speed) == 0) {
                highlightIndex++;
                // The index runs 0..5 while only rings 0..4 exist, so one position in six has no
                // highlighted ring.
                if (highlightIndex > 5) {
                    highlightIndex = 0;
                }
            }
            for (int i = 0; i < 5; i++) {
                g.setColor(2998272 + 109676 * i);
                if (i == highlightIndex) {
                    g.setColor(12320675);
                }
                // Rings shrink as i grows, from 100x60 at i = 0 to 20x12 at i = 4, all centered on
                // 88,74, so each ring is painted inside the previous one.
                int w = (5 - i) * 20;
                int h = (5 - i) * 12;
                g.fillArc(88 - (w >> 1), 74 - (h >> 1), w, h, 0, 360);
            }
        } else if (levelType == 0) {
            // Blinking is timed by the clock, once per second, not by frameCounter, so it
            // continues while the game state is 4.
            if (System.currentTimeMillis() - blinkTime >= 1000L) {
                blinkOn = !blinkOn;
                blinkTime = System.currentTimeMillis();
            }
        } else if (levelType == 3) {
            if (frameCounter % 6 == 0) {
                patternIndex++;
                if (patternIndex >= patternTable.length) {
                    patternIndex = 0;
                }
            }
            for (int i = 0; i < 15; i++) {
                if (MuppetCanvas.gameLevel.state != 4) {
                    if (bubbleDir[i]) {
                        bubblePos[i] -= bubbleSpeed[i];
                    } else {
                        bubblePos[i] += bubbleSpeed[i];
                    }
                    // Sizes bounce between 15 and 85; at each bound the bubble turns around with a
                    // fresh step of 2..9.
                    if (bubblePos[i] <= 15) {
                        bubblePos[i] = 15;
                        bubbleSpeed[i] = (MuppetCanvas.random.nextInt() >>> 1) % 8 + 2;
                        bubbleDir[i] = !bubbleDir[i];
                    } else if (bubblePos[i] >= 85) {
                        bubblePos[i] = 85;
                        bubbleSpeed[i] = (MuppetCanvas.random.nextInt() >>> 1) % 8 + 2;
                        bubbleDir[i] = !bubbleDir[i];
                    }
                }
                // Bubbles form a 5x3 grid of 24-pixel cells; i = 7 has its center at 88,67.
                int x = 28 + i % 5 * 24 + 12;
                int y = 31 + i / 5 * 24 + 12;
                // The inner square's side is the size percent of 24; size 50 gives 12.
                int w = 24 * bubblePos[i] / 100;
                int h = 24 * bubblePos[i] / 100;
                int color = bubblePos[i] << 18;
                int color2 = 255 - bubblePos[i] << 16;
                // From speed 5 the current patternTable row chooses per bubble whether both colors
                // are shifted down by one or two bytes of the RGB value passed to setColor.
                if (speed >= 5 && patternTable[patternIndex][i] == 1) {
                    color >>= 8;
                    color2 >>= 8;
                } else if (speed >= 5 && patternTable[patternIndex][i] == 2) {
                    color >>= 16;
                    color2 >>= 16;
                }
                g.setClip(0, 18, 176, 181);
                g.setColor(color);
                g.fillRect(x - 12, y - 12, 24, 24);
                g.setColor(color2);
                g.fillRect(x - (w >> 1), y - (h >> 1), w, h);
            }
        } else if (levelType == 4) {
            if (animationTimer > 0 && MuppetCanvas.gameLevel.state != 4) {
                // Integer easing spreads the remaining distance over the remaining steps: from 44
                // toward 132 with timer 20 the first step is 88 / 20 = 4, and the last step, at
                // timer 1, lands exactly on the target.
                leftLineX += (leftLineTarget - leftLineX) / animationTimer;
                rightLineX += (rightLineTarget - rightLineX) / animationTimer;
                animationTimer--;
                if (animationTimer <= 0) {
                    // After each 20-step sweep the fans swap start and target, so they sweep back
                    // and forth.
                    lineFlip = !lineFlip;
                    animationTimer = 20;
                    if (lineFlip) {
                        leftLineX = 44;
                        leftLineTarget = 132;
                        rightLineX = 132;
                        rightLineTarget = 44;
                    } else {
                        leftLineX = 132;
                        leftLineTarget = 44;
                        rightLineX = 44;
                        rightLineTarget = 132;
                    }
                }
            }
            if (speed >= 5) {
                // Ten lines per fan from 80,113 and 96,113 to the bottom edge at y 199, spaced 20
                // pixels around the moving x.
                for (int i = -5; i < 5; i++) {
                    g.setColor(16645931);
                    g.drawLine(80, 113, leftLineX + i * 20, 199);
                    g.setColor(16121856);
                    g.drawLine(96, 113, rightLineX + i * 20, 199);
                }
            }
            if (speed >= 8) {
                // From speed 8, six more lines per fan reach the top edge, 40 apart in two
                // alternating colors; for negative odd i, i % 2 is -1, which also selects the
                // second color.
                for (int i = -3; i < 3; i++) {
                    if (i % 2 == 0) {
                        g.setColor(1632019);
                    } else {
                        g.setColor(26367);
                    }
                    g.drawLine(80, 113, leftLineX + i * 40, 0);
                    g.drawLine(96, 113, rightLineX + i * 40, 0);
                }
            }
        }
        // Redraws background and header inside a 4-pixel strip along the header edge over the
        // effects; the clip confines drawShakingFrame to it.
        g.setClip(40, 18, 95, 4);
        drawShakingFrame(g);
        if (levelType == 3) {
            // Type 3 restores the black box that buildBackground painted at 53,19.
            g.setClip(53, 19, 69, 30);
            drawShakingFrame(g);
            return;
        } else if (levelType == 0 && blinkOn) {
            // While the blink is on, the bars at x 41 and 122 cover the pillars drawn into
            // backBuffer, and the header lines and title are then redrawn inside rows 18 to 31.
            g.setClip(0, 18, 176, 82);
            g.drawImage(gradientImage, 41, 18, 20);
            g.drawImage(gradientImage, 122, 18, 20);
            g.setClip(0, 18, 176, 14);
            drawHeader(g, !MuppetCanvas.gameLevel.bonusMode);
            g.drawImage(titleImage, 88, 2, 17);
            return;
        }
    }

    /**
     * Draw order matters here. The background image and header are drawn after the two figures and
     * cover them wherever they overlap.
     */
    public static final void drawAll(Graphics g) {
        // The shake offset moves only the background image; figures, overlay and header stay in
        // place.
        drawShakingFrame(g);
        MuppetCanvas.rightFigure.paint(g);
        MuppetCanvas.leftFigure.paint(g);
        g.drawImage(backgroundImage, 0, 0, 20);
        drawHeader(g, true);
    }

    /**
     * Drops the level assets built by startLevel and clears any running shake; the spawn list and
     * pools are cleared too, while screenBuffer and cellImages are kept.
     */
    public static final void releaseImages() {
        backBuffer = null;
        sprites = null;
        tileX = null;
        tileY = null;
        tileSprite = null;
        shakeEndTime = -1L;
        spawnPoolA = null;
        spawnPoolB = null;
        spriteList = null;
        backgroundImage = null;
        gradientImage = null;
        overlayImage = null;
        bubblePos = null;
        bubbleSpeed = null;
        bubbleDir = null;
        slotX = null;
        slotY = null;
        slotVisible = null;
        titleImage = null;
    }

    /**
     * Advances, draws and prunes the spawned sprites, then starts a new wave every 750 ms while
     * the list stays small enough. Does nothing on screen 3 or while paused, where spriteList is
     * null or spawnPaused is set.
     */
    public static final void drawSpawns(Graphics g) {
        if (spriteList != null && !spawnPaused) {
            g.setClip(0, 0, 176, 199);
            int i = 0;
            while (i < spriteList.size) {
                Sprite2 sprite;
                (sprite = (Sprite2)spriteList.get(i)).update();
                sprite.draw(g, 3);
                if (!sprite.alive) {
                    // i is not advanced after a removal, because the next sprite shifts down into
                    // slot i.
                    spriteList.removeAt(i);
                } else {
                    i++;
                }
            }
            // The cap counts live sprites plus one batch: with spawnCount 8 a wave starts only
            // when 4 or fewer remain.
            if (System.currentTimeMillis() - lastSpawnTime >= 750L && spriteList.size + spawnCount <= 12) {
                int spawnBatches = 1;
                if (doubleSpawn) {
                    spawnBatches = 2;
                }
                for (int batch = 0; batch < spawnBatches; batch++) {
                    // Batches alternate between the two centers and pools across waves; with
                    // doubleSpawn one wave uses both.
                    useAltCenter = !useAltCenter;
                    int centerX;
                    int centerY;
                    if (useAltCenter) {
                        centerX = spinCenterX;
                        centerY = spinCenterY;
                    } else {
                        centerX = altCenterX;
                        centerY = altCenterY;
                    }
                    // A fresh candidate list per batch, from which each sprite removes its code,
                    // so sprites of one batch take different directions.
                    ObjectList slotList = new ObjectList();
                    if (useAltCenter) {
                        for (int j = 0; j < spawnPoolA.length; j++) {
                            slotList.add(new Integer(spawnPoolA[j]));
                        }
                    } else {
                        for (int j = 0; j < spawnPoolB.length; j++) {
                            slotList.add(new Integer(spawnPoolB[j]));
                        }
                    }
                    lastSpawnTime = System.currentTimeMillis();
                    for (int k = 0; k < spawnCount && slotList.size > 0; k++) {
                        int ran;
                        // One non-negative random supplies the slot, the travel time of 6..15, the
                        // image variant and the starting frame, each by its own remainder.
                        int slotIndex = (ran = MuppetCanvas.random.nextInt() >>> 1) % slotList.size;
                        int slotCode = (Integer)slotList.get(slotIndex);
                        slotList.removeAt(slotIndex);
                        int duration = 6 + ran % 10;
                        int variant = ran % cellRanges.length;
                        int toX = 0;
                        int toY = 0;
                        // Codes run clockwise around the center from the left, 47 pixels out on
                        // each axis: 0 left, 2 up, 4 right, 6 down, odd codes on the diagonals. A
                        // code outside 0..7 keeps the target 0,0.
                        if (slotCode == 0) {
                            toX = centerX - 47;
                            toY = centerY;
                        } else if (slotCode == 1) {
                            toX = centerX - 47;
                            toY = centerY - 47;
                        } else if (slotCode == 2) {
                            toX = centerX;
                            toY = centerY - 47;
                        } else if (slotCode == 3) {
                            toX = centerX + 47;
                            toY = centerY - 47;
                        } else if (slotCode == 4) {
                            toX = centerX + 47;
                            toY = centerY;
                        } else if (slotCode == 5) {
                            toX = centerX + 47;
                            toY = centerY + 47;
                        } else if (slotCode == 6) {
                            toX = centerX;
                            toY = centerY + 47;
                        } else if (slotCode == 7) {
                            toX = centerX - 47;
                            toY = centerY + 47;
                        }
                        Sprite2 sprite2;
                        (sprite2 = new Sprite2(cellImages[variant], 4)).frame = ran % 4;
                        // Each sprite starts at the center and is sent toward its slot over
                        // duration; update in the loop above advances it on later calls.
                        sprite2.setPosition(centerX, centerY);
                        sprite2.moveTo(toX, toY, duration);
                        spriteList.add(sprite2);
                    }
                }
            }
        }
    }

    /**
     * Does nothing when MuppetCanvas.vibrateOn is false.
     */
    public static final void vibrate(int millis) {
        if (MuppetCanvas.vibrateOn) {
            MuppetMIDlet.display.vibrate(millis);
        }
    }

    /**
     * Runs the action after delay ms. The tune stops unless the action is already the current
     * actor's id.
     */
    public static final void scheduleAction(int action, int delay) {
        // drawCurrentScreen carries this out once pendingActionTime has passed, and only when the
        // id or the variant differs from the current dancer.
        pendingAction = action;
        previewVariant = MuppetCanvas.variant;
        pendingActionTime = System.currentTimeMillis() + delay;
        // Requires a dancer to exist; for the same id the tune keeps playing, and playTune later
        // skips it as already playing.
        if (MuppetCanvas.dancer.id != action) {
            stopTune();
        }
    }

    /**
     * Marks the chosen level on screens 4 and 5 with the frameSprites loaded by loadScreen;
     * nothing is drawn while selectedLevel is negative.
     */
    public static final void drawLevelMarkers(Graphics g) {
        if ((screenId == 4 || screenId == 5) && MuppetCanvas.selectedLevel >= 0) {
            g.setClip(0, 0, 176, 199);
            frameSprites[MuppetCanvas.selectedLevel].draw(g, iconX[MuppetCanvas.selectedLevel], iconY[MuppetCanvas.selectedLevel], 1);
        }
    }

    /**
     * Plays the tune unless that same tune is already playing. When sounds are not active or the
     * game is paused, it only records the tune, so replayTune can play it later.
     */
    public static final void playTune(char tune, boolean loop) {
        // With sound off nothing happens, and lastTune is not recorded either.
        if (MuppetCanvas.soundOn && (!tunePlaying || tune != lastTune)) {
            // The tune starts only while progressHidden is set and the game is not paused;
            // otherwise it is only remembered.
            if (MuppetCanvas.progressHidden && !MuppetCanvas.paused) {
                stopTune();
                try {
                    tunePlayer.play(String.valueOf(tune), loop);
                    // If play throws, tunePlaying stays false and lastTune keeps whatever stopTune
                    // left.
                    tunePlaying = true;
                    lastTune = tune;
                    return;
                } catch (Exception ignore) {
                    return;
                }
            }
            lastTune = tune;
        }
    }

    public static final void replayTune() {
        // '0' marks nothing to replay.
        if (!tunePlaying && lastTune != '0') {
            // Always replays looping, whatever loop flag the tune was first started with.
            playTune(lastTune, true);
        }
    }

    public static final void stopTune() {
        // While hidden or paused, the last tune is kept so that replayTune can restart it
        // afterwards.
        if (!MuppetCanvas.hidden && !MuppetCanvas.paused) {
            lastTune = '0';
        }
        // The player is told to stop only when it was started; a failing stop still counts as
        // stopped.
        if (tunePlaying) {
            try {
                tunePlayer.stop();
            } catch (Exception ignore) {
            }
            tunePlaying = false;
        }
    }

    /**
     * Reads a sprite table from data section blockId: a count byte, then per frame a slot index
     * byte, two 16-bit big-endian values and two single bytes, each wrapped with image in a
     * SpriteFrame. Records may come in any order since each names its slot; slots no record names
     * stay null. resetDataStream runs only on success.
     */
    public static final SpriteFrame[] readSprites(Image image, int blockId, boolean reverse) throws Exception {
        MuppetCanvas.seekSection(blockId);
        int count;
        SpriteFrame[] out = new SpriteFrame[count = MuppetCanvas.readByte()];
        for (int i = 0; i < count; i++) {
            int dataIndex = MuppetCanvas.readByte();
            int[] data;
            (data = new int[4])[0] = MuppetCanvas.readByte() << 8 | MuppetCanvas.readByte();
            data[1] = MuppetCanvas.readByte() << 8 | MuppetCanvas.readByte();
            data[2] = MuppetCanvas.readByte();
            data[3] = MuppetCanvas.readByte();
            int index = dataIndex;
            if (reverse) {
                // reverse mirrors the slot order: with 4 frames, record index 0 fills slot 3.
                index = count - dataIndex - 1;
            }
            out[index] = new SpriteFrame(image, data);
        }
        MuppetCanvas.resetDataStream();
        return out;
    }

    /**
     * Builds the board for type into backBuffer: board sprites from section 10 over image 20, then
     * tile placements from /fc.bga. Any failure returns before buildBackground, so backBuffer
     * keeps its previous value.
     */
    public static final void loadBoard(int type, int ch) {
        Image boardImage;
        try {
            boardImage = getImage(20);
        } catch (Exception e) {
            return;
        }
        try {
            sprites = readSprites(boardImage, 10, false);
            InputStream stream = MuppetCanvas.midlet.getClass().getResourceAsStream("/fc.bga");
            DataInputStream data = new DataInputStream(stream);
            // Skips the file's leading byte.
            data.readUnsignedByte();
            // Tile lists are stored one per type in order; each pass overwrites the arrays,
            // leaving only the list for type. Type 2 reads lists 0, 1 and 2 and keeps the last.
            for (int i = 0; i < type + 1; i++) {
                int count;
                tileX = new int[count = data.readUnsignedByte()];
                tileY = new int[count];
                tileSprite = new int[count];
                for (int j = 0; j < count; j++) {
                    // Each tile is three unsigned bytes: sprite index, then x, then y.
                    tileSprite[j] = data.readUnsignedByte();
                    tileX[j] = data.readUnsignedByte();
                    tileY[j] = data.readUnsignedByte();
                }
            }
            data.close();
        } catch (Exception e) {
            return;
        }
        buildBackground(type, ch, 176, 199);
    }

    /**
     * Covers the 21-pixel strip below the 199-pixel play area with black and two highlight lines
     * along its top edge.
     */
    public static final void drawBottomBar(Graphics g) {
        g.setClip(0, 199, 176, 21);
        g.setColor(0);
        g.fillRect(0, 199, 176, 21);
        g.setColor(9211036);
        g.drawLine(0, 199, 176, 199);
        g.setColor(11384270);
        g.drawLine(0, 200, 176, 200);
    }

    /**
     * Paints the black top band and a three-line edge whose middle, x 55 to 120, sits 3 pixels
     * higher than the sides, joined by short diagonals. The title is anchored TOP | HCENTER at
     * 88,2.
     */
    public static final void drawHeader(Graphics g, boolean showTitle) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 19);
        g.setColor(4276545);
        g.drawLine(0, 21, 51, 21);
        g.drawLine(55, 18, 120, 18);
        g.drawLine(124, 21, 176, 21);
        g.drawLine(51, 21, 55, 18);
        g.drawLine(120, 18, 124, 21);
        g.setColor(7041907);
        g.drawLine(0, 20, 51, 20);
        g.drawLine(55, 17, 120, 17);
        g.drawLine(124, 20, 176, 20);
        g.drawLine(51, 20, 55, 17);
        g.drawLine(120, 17, 124, 20);
        g.setColor(11392726);
        g.drawLine(0, 19, 51, 19);
        g.drawLine(55, 16, 120, 16);
        g.drawLine(124, 19, 176, 19);
        g.drawLine(51, 19, 55, 16);
        g.drawLine(120, 16, 124, 19);
        // The top row also gets the lightest of the three colors.
        g.drawLine(0, 0, 176, 0);
        if (showTitle) {
            g.drawImage(titleImage, 88, 2, 17);
        }
    }

    /**
     * Renders the static background into a new width x height backBuffer: a backdrop chosen by
     * type and ch, a per-type floor band, the board tiles, the type 0 pillars and the header
     * without its title. It consumes the tile arrays and sprites from loadBoard and nulls them at
     * the end, so each call needs a fresh loadBoard.
     */
    public static final void buildBackground(int type, int ch, int width, int height) {
        backBuffer = Image.createImage(width, height);
        Graphics bg;
        (bg = backBuffer.getGraphics()).setColor(0);
        bg.fillRect(0, 0, width, height);
        // type * 4 + ch picks the table row, so type 2 with ch 1 uses row 9; entries 0 to 3 are
        // colors and entry 4 the layout.
        int cfg = type * 4 + ch;
        int c0 = backdropTable[cfg][0], c1 = backdropTable[cfg][1];
        int c2 = backdropTable[cfg][2], c3 = backdropTable[cfg][3];
        int mode;
        // Mode 0 stacks three vertical gradients c0 to c1, c1 to c2, c2 to c3 over rows 0 to 139;
        // mode 1 lays the same three as columns across the width; mode 2 draws four quarter arcs
        // cycling c0, c1, c2, c3 and back to c0. setRect sets the area the next fill uses, so it
        // must come first.
        if ((mode = backdropTable[cfg][4]) == 0) {
            int y0 = 0;
            MuppetCanvas.setRect(0, 0, 176, y0 + 46);
            MuppetCanvas.fillGradientVertical(bg, c0, c1);
            MuppetCanvas.setRect(0, y0 + 45, 176, 46);
            MuppetCanvas.fillGradientVertical(bg, c1, c2);
            MuppetCanvas.setRect(0, y0 + 91, 176, 49);
            MuppetCanvas.fillGradientVertical(bg, c2, c3);
        } else if (mode == 1) {
            int x0 = 0;
            MuppetCanvas.setRect(0, 0, x0 + 58, 199);
            MuppetCanvas.fillGradientHorizontal(bg, c0, c1);
            MuppetCanvas.setRect(x0 + 57, 0, 58, 199);
            MuppetCanvas.fillGradientHorizontal(bg, c1, c2);
            MuppetCanvas.setRect(x0 + 115, 0, 61, 199);
            MuppetCanvas.fillGradientHorizontal(bg, c2, c3);
        } else if (mode == 2) {
            int r = 0;
            MuppetCanvas.setRect(0, 0, 176, 199);
            MuppetCanvas.drawGradientArc(bg, r + 30, 0, 90, c0, c1);
            MuppetCanvas.drawGradientArc(bg, r + 30, 90, 180, c1, c2);
            MuppetCanvas.drawGradientArc(bg, r + 30, 180, 270, c2, c3);
            MuppetCanvas.drawGradientArc(bg, r + 30, 270, 360, c3, c0);
        }
        // Types 4, 0, 3 and 2 paint a full-circle gradient arc clipped to rows 126 to 155; type 1
        // fills from y 90 down with one flat color instead.
        if (type == 4) {
            bg.setClip(0, 126, 176, 30);
            MuppetCanvas.setRect(0, 0, 176, 199);
            MuppetCanvas.drawGradientArc(bg, 12, 0, 360, 12189951, 2883644);
        } else if (type == 0) {
            bg.setColor(6165267);
            bg.fillRect(0, 96, 176, 37);
            bg.setClip(0, 126, 176, 30);
            MuppetCanvas.setRect(0, 0, 176, 199);
            MuppetCanvas.drawGradientArc(bg, 12, 0, 360, 2162749, 0);
        } else if (type == 3) {
            bg.setClip(0, 126, 176, 30);
            MuppetCanvas.setRect(0, 0, 176, 199);
            MuppetCanvas.drawGradientArc(bg, 12, 0, 360, 16711680, 6356992);
            // Type 3 keeps a black box under the header; drawScene redraws it from backBuffer each
            // frame.
            bg.setClip(53, 19, 69, 30);
            bg.setColor(0);
            bg.fillRect(53, 19, 69, 30);
        } else if (type == 1) {
            bg.setColor(15142928);
            bg.fillRect(0, 90, 176, 199);
        } else if (type == 2) {
            bg.setClip(0, 126, 176, 30);
            MuppetCanvas.setRect(0, 0, 176, 199);
            MuppetCanvas.drawGradientArc(bg, 12, 0, 360, 855551, 60);
        }
        bg.setClip(0, 0, 176, 199);
        // Tiles are drawn from last to first, so earlier entries end up on top.
        for (int i = tileSprite.length - 1; i >= 0; i--) {
            sprites[tileSprite[i]].draw(bg, tileX[i], tileY[i], 20);
        }
        bg.setClip(0, 0, width, height);
        if (type == 0) {
            // Type 0 gets two 12-pixel pillars at x 41 and 122, each made of two mirrored 6-pixel
            // gradients; the blinking bars in drawScene cover them.
            int y = 18;
            MuppetCanvas.setRect(41, y, 6, 78);
            MuppetCanvas.fillGradientHorizontal(bg, 6426468, 14103032);
            MuppetCanvas.setRect(47, y, 6, 78);
            MuppetCanvas.fillGradientHorizontal(bg, 14103032, 6426468);
            MuppetCanvas.setRect(122, y, 6, 78);
            MuppetCanvas.fillGradientHorizontal(bg, 6426468, 14103032);
            MuppetCanvas.setRect(128, y, 6, 78);
            MuppetCanvas.fillGradientHorizontal(bg, 14103032, 6426468);
        }
        drawHeader(bg, false);
        tileX = null;
        tileY = null;
        tileSprite = null;
        sprites = null;
    }

    /**
     * Clears the full 220-pixel screen and centers image 27 vertically: a 100-pixel image lands at
     * y 60.
     */
    public static final void drawSplash(Graphics g) throws Exception {
        g.setClip(0, 0, 176, 220);
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        Image image;
        g.drawImage(image = getImage(27), 0, (220 - image.getHeight()) / 2, 20);
    }

    /**
     * Renders menu screen into a fresh screenBuffer and prepares the sprite spawns for it;
     * drawCurrentScreen then draws it every frame. Screens 0 to 3 share a gradient background and
     * header strips, screens 1 and 2 load the level-choice art, and screens 4 to 6 draw a
     * full-screen picture with frame sprites. selection only moves the black band on screen 0.
     */
    public static final void loadScreen(int screen, int selection) throws Exception {
        screenId = screen;
        // Screen 5 first drops the screen 1 and 2 assets; their null checks below reload them when
        // they are next needed.
        if (screen == 5) {
            iconImages = null;
            iconSprite = null;
            font = null;
            starImage = null;
            stateImages = null;
            cursorImage = null;
            cursorSprite = null;
            panelImage = null;
            logoImage = null;
            System.gc();
        }
        // The old buffer is released and collected before the new 176x220 one is allocated, so the
        // collector can reclaim it first.
        screenBuffer = null;
        System.gc();
        screenBuffer = Image.createImage(176, 220);
        Graphics g = screenBuffer.getGraphics();
        if (screen != 4 && screen != 6 && screen != 5) {
            g.setClip(0, 0, 176, 220);
            MuppetCanvas.setRect(0, 0, 176, 220);
            MuppetCanvas.fillGradientVertical(g, 43, 1584634);
            if (screen != 3) {
                MuppetCanvas.setRect(0, 150, 176, 70);
                MuppetCanvas.fillGradientVertical(g, 0, 7225888);
            }
            // The header strip is made lazily but nulled at the end of this method, so it is
            // rebuilt on each call for screens 0 to 3.
            if (headerImage == null) {
                headerImage = Image.createImage(176, 6);
                Graphics hg = headerImage.getGraphics();
                MuppetCanvas.setRect(0, 0, 176, 3);
                MuppetCanvas.fillGradientVertical(hg, 673707, 12247039);
                MuppetCanvas.setRect(0, 2, 176, 4);
                MuppetCanvas.fillGradientVertical(hg, 12247039, 1274832);
            }
        }
        if (screen == 3) {
            g.drawImage(headerImage, 0, 0, 20);
            g.drawImage(headerImage, 0, 199 - headerImage.getHeight(), 20);
        } else if (screen == 0) {
            buttonImage = getImage(3, false);
            logoImage = getImage(2, false);
            int ly;
            // Selections 3, 4 and 5 put the lower header at 66, 80 and 94; any other value uses
            // 108.
            if (selection == 3) {
                ly = 66;
            } else if (selection == 4) {
                ly = 80;
            } else if (selection == 5) {
                ly = 94;
            } else {
                ly = 108;
            }
            g.setColor(0);
            g.fillRect(0, 4, 176, ly - 4);
            g.drawImage(headerImage, 0, 4, 20);
            g.fillRect(0, 10, 176, ly - 10);
            g.drawImage(headerImage, 0, ly, 20);
            // Anchor 36 is BOTTOM | LEFT, so both buttons end at y 179.
            g.drawImage(buttonImage, 13, 179, 36);
            g.drawImage(buttonImage, 103, 179, 36);
            g.drawImage(logoImage, 59, 127, 20);
            // Both figures are reset to frame 0 and set to loop animation 5, with returnAnim also
            // set to 5.
            MuppetCanvas.rightFigure.selected = true;
            MuppetCanvas.rightFigure.stepOffset = 0;
            MuppetCanvas.rightFigure.animFrame = 0;
            MuppetCanvas.rightFigure.play(5, true);
            MuppetCanvas.rightFigure.returnAnim = 5;
            MuppetCanvas.leftFigure.selected = true;
            MuppetCanvas.leftFigure.stepOffset = 0;
            MuppetCanvas.leftFigure.animFrame = 0;
            MuppetCanvas.leftFigure.play(5, true);
            MuppetCanvas.leftFigure.returnAnim = 5;
            logoImage = null;
        } else if (screen == 1 || screen == 2) {
            buttonImage = getImage(3, false);
            // Images kept across calls load only once; the cursor reloads every time because
            // screen 2 replaces it with a rotated copy.
            if (starImage == null) {
                starImage = getImage(34);
            }
            if (panelImage == null) {
                panelImage = getImage(5);
            }
            if (borderImage == null) {
                borderImage = getImage(37);
            }
            cursorImage = getImage(36);
            if (screen == 2) {
                // Transform 5 is Sprite.TRANS_ROT90, a quarter turn clockwise.
                cursorImage = Image.createImage(cursorImage, 0, 0,
                    cursorImage.getWidth(), cursorImage.getHeight(), 5);
                cursorSprite = new Sprite2(cursorImage);
                cursorSprite.setPosition(21, 40);
            }
            stateImages = new Image[3];
            byte[] sd;
            // Three versions of one image: decode, change palette entry 0 in the copied bytes,
            // decode again. Reading with release false leaves the cached chunk unpatched.
            stateImages[0] = MuppetCanvas.loadPatchedImage(sd =
                readChunk(35, false));
            MuppetCanvas.setPaletteEntry(sd, 0, 9043968);
            stateImages[1] = MuppetCanvas.loadPatchedImage(sd);
            MuppetCanvas.setPaletteEntry(sd, 0, 4539717);
            stateImages[2] = MuppetCanvas.loadPatchedImage(sd);
            if (screen == 2) {
                for (int j = 0; j < 3; j++) {
                    Image tmp;
                    stateImages[j] = Image.createImage(tmp =
                        stateImages[j], 0, 0, tmp.getWidth(),
                        tmp.getHeight(), 5);
                }
            }
            logoImage = getImage(1, false);
            byte[] data = readChunk(32, false);
            iconImages = new Image[3];
            // Icons follow the same pattern: iconImages[2] comes from the unchanged bytes, then
            // entries 0 and 1 after palette changes from blockRanges rows 2 and 3.
            iconImages[2] = MuppetCanvas.loadPatchedImage(data);
            MuppetCanvas.loadPaletteImage(data, blockRanges[2], 1,
                blockRanges[2].length);
            iconImages[0] = MuppetCanvas.loadPatchedImage(data);
            MuppetCanvas.loadPaletteImage(data, blockRanges[3], 1,
                blockRanges[3].length);
            iconImages[1] = MuppetCanvas.loadPatchedImage(data);
            iconSprite = new Sprite2(iconImages[0], 4);
            if (font == null) {
                // Falls back to the main font when the points font cannot be built.
                try {
                    font = new BitmapFont(MuppetCanvas.pointsFontData[0],
                        MuppetCanvas.pointsFontData[1]);
                } catch (Exception unused) {
                    font = MuppetCanvas.font;
                }
            }
            int msgY = 75;
            g.setColor(0);
            g.fillRect(0, 4, 176, 84);
            g.drawImage(headerImage, 0, 4, 20);
            g.drawImage(headerImage, 0, 88, 20);
            // Text 138 is drawn into the buffer only when no level was just passed;
            // drawCurrentScreen shows text 146 in that case.
            if (!MuppetCanvas.levelPassed) {
                MuppetCanvas.font.drawText(g, MuppetCanvas.texts[138],
                    88, msgY, 1);
            }
            g.drawImage(buttonImage, 13, 179, 36);
            g.drawImage(buttonImage, 103, 179, 36);
        } else if (screen == 4 || screen == 5 || screen == 6) {
            // Screen 6 fills with the selected level's color when the index lies within
            // levelColors, otherwise with black, the initial color of a new Graphics.
            stopTune();
            g.setClip(0, 0, 176, 199);
            if (screen != 4 && screen != 5) {
                if (MuppetCanvas.selectedLevel >= 0
                    && MuppetCanvas.selectedLevel < levelColors.length) {
                    g.setColor(levelColors[MuppetCanvas.selectedLevel]);
                }
            } else {
                g.setColor(0);
            }
            g.fillRect(0, 0, 176, 199);
            // Image 4 stays cached except on screen 5, which releases it.
            tempImage = getImage(4, screen == 5);
            g.drawImage(tempImage, 0, 0, 20);
            tempImage = null;
            System.gc();
            if (MuppetCanvas.selectedLevel >= 0) {
                logoImage = null;
            }
            MuppetCanvas.advanceProgress();
            // The sprite sheet and frameSprites are kept until releaseAll, so they load once.
            if (spriteSheet == null) {
                spriteSheet = getImage(6);
                frameSprites = readSprites(spriteSheet, 9, false);
                MuppetCanvas.advanceProgress();
            }
            buttonImage = getImage(3, false);
            if (screen == 4 || screen == 5) {
                g.setClip(4, 0, 176, 199);
                frameSprites[5].draw(g, 5, 129, 0);
                frameSprites[6].draw(g, 144, 113, 1);
            }
            g.setClip(0, 0, 176, 199);
            g.drawImage(buttonImage, 58, 113, 20);
            if (screen == 6 && MuppetCanvas.selectedLevel >= 0) {
                frameSprites[MuppetCanvas.selectedLevel].draw(g,
                    levelX[MuppetCanvas.selectedLevel],
                    levelY[MuppetCanvas.selectedLevel], 0);
            }
        }
        // cellImages are built once from chunk 21, one palette variant per cellRanges row, and
        // serve as the spawned sprites.
        if (cellImages == null) {
            cellImages = new Image[5];
            byte[] bytes = readChunk(21, false);
            for (int j = 0; j < 5; j++) {
                MuppetCanvas.loadPaletteImage(bytes, cellRanges[j], 2,
                    cellRanges[j].length);
                cellImages[j] = MuppetCanvas.loadPatchedImage(bytes);
            }
        }
        // Screen 3 gets no spawns: spriteList stays null and spawnPaused set, and drawSpawns skips
        // in both cases.
        spriteList = null;
        spawnPaused = true;
        if (screen == 0 || screen == 1 || screen == 2) {
            spriteList = new ObjectList();
            // Screens 0 to 2 share one pool of all eight directions, so each batch of 8 fills
            // every direction, alternating between centers 43,130 and 133,130.
            spawnPoolA = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
            spawnPoolB = spawnPoolA;
            spinCenterX = 43;
            spinCenterY = 130;
            altCenterX = 133;
            altCenterY = 130;
            spawnCount = 8;
            doubleSpawn = false;
            spawnPaused = false;
            lastSpawnTime = System.currentTimeMillis();
        } else if (screen != 3) {
            spriteList = new ObjectList();
            // Other screens use pool A for left, the upper three and right, pool B for left, right
            // and the lower three; batches of 5 empty a pool, and doubleSpawn runs both in one
            // wave around centers 86,130 and 86,166.
            spawnPoolA = new int[]{0, 1, 2, 3, 4};
            spawnPoolB = new int[]{0, 4, 5, 6, 7};
            spinCenterX = 86;
            spinCenterY = 130;
            altCenterX = 86;
            altCenterY = 166;
            spawnCount = 5;
            doubleSpawn = true;
            spawnPaused = false;
            lastSpawnTime = System.currentTimeMillis();
        }
        // Drops temporary images whose last use was drawing into screenBuffer.
        headerImage = null;
        tempImage = null;
        buttonImage = null;
        if (MuppetCanvas.levelPassed) {
            // drawCurrentScreen shows the passed message for 5 s from here, then clears
            // levelPassed.
            passedMessageEnd = System.currentTimeMillis() + 5000L;
        }
    }

    /**
     * Replaces the dancer with actor id, keeping input locked meanwhile. The old actor is dropped
     * and collected before the new one is made. It then starts the slide-in: the actor begins at y
     * 220 and drawCurrentScreen eases it to 120 over 6 steps.
     */
    public static final void loadDancer(int id) throws Exception {
        MuppetCanvas.inputLocked = true;
        // With pendingAction at -1 the slide-in stops at y 120 instead of loading again.
        pendingAction = -1;
        MuppetCanvas.dancer = null;
        System.gc();
        MuppetCanvas.advanceProgress();
        // A level past unlockedLevels, or in bonus mode one without its medal bit, is shown with
        // variant 255.
        if (!MuppetCanvas.bonusMode
            && MuppetCanvas.unlockedLevels < id
            || MuppetCanvas.bonusMode
            && (MuppetCanvas.medalBits & 1 << id) == 0) {
            previewVariant = 255;
        }
        MuppetCanvas.dancer = new Actor(id, previewVariant, 88, 220);
        // Id 4 carries a second actor, id 5, which drawCurrentScreen keeps 88 pixels left of and
        // 99 above the first during transitions.
        if (id == 4) {
            MuppetCanvas.dancer.secondActor = new
                Actor(5, previewVariant, 88, 220);
        }
        MuppetCanvas.dancer.frameHold = 4;
        MuppetCanvas.advanceProgress();
        spawnPaused = false;
        System.gc();
        frameCounter = 0;
        transitionTarget = 120;
        transitionSteps = 6;
        MuppetCanvas.inputLocked = false;
    }

    /**
     * Draws the current menu from screenBuffer plus its live parts: the dancer and its slides,
     * icons and level grid on screens 1 and 2, the figures on screen 0 and frame art on screen 6.
     * It also carries out the action queued by scheduleAction. The screen is chosen by
     * menu.layout, which overwrites screenId.
     */
    public static final void drawCurrentScreen(Graphics g, Menu menu) throws
        Exception {
        screenId = menu.layout;
        g.drawImage(screenBuffer, 0, 0, 20);
        // The dancer or the figures advance on every second frame.
        if (++frameCounter % 2 == 0) {
            if (screenId == 1 || screenId == 2) {
                if (MuppetCanvas.dancer != null) {
                    MuppetCanvas.dancer.update();
                }
            } else if (screenId == 0) {
                MuppetCanvas.rightFigure.update();
                MuppetCanvas.leftFigure.update();
            }
        }
        if (screenId == 6) {
            g.setClip(4, 0, 176, 199);
            // The first character of the first label picks which of the two frame sprites is
            // shown.
            if (menu.labels[0].charAt(0) == 'S') {
                frameSprites[6].draw(g, 5, 113, 0);
            } else {
                frameSprites[5].draw(g, 5, 129, 0);
            }
        } else if (screenId == 1 || screenId == 2) {
            // dir alternates 0 and 1 with the frame, so while editing the two panels move apart by
            // a pixel every other frame.
            int dir = frameCounter % 2 == 0 ? 1 : 0;
            Sprite2 panel = new Sprite2(panelImage, 2);
            Sprite2 border = new Sprite2(borderImage, 6);
            if (MuppetCanvas.dancer != null) {
                MuppetCanvas.dancer.paint(g);
                // Once the scheduled time passes the request is used once; a request with
                // pendingAction below 0, or naming the current id and variant, is dropped.
                if (pendingActionTime > 0L
                    && System.currentTimeMillis() > pendingActionTime) {
                    pendingActionTime = -1L;
                    if (pendingAction >= 0
                        && (pendingAction != MuppetCanvas.dancer.id
                        || previewVariant != MuppetCanvas.dancer.variant)) {
                        // Starts the slide-out: 5 steps toward y 220, with spawns cleared and
                        // paused.
                        frameCounter = 0;
                        if (spriteList != null) {
                            spriteList.clear();
                            spawnPaused = true;
                        }
                        transitionTarget = 220;
                        transitionSteps = 5;
                    }
                }
                if (transitionSteps > 0) {
                    // Each step covers a share of what remains: sliding out from 120 to 220 in 5
                    // steps gives 140, 160, 180, 200, 220; sliding in from 220 to 120 in 6 steps,
                    // the first step gives 220 - 100 / 6 = 204.
                    MuppetCanvas.dancer.y -= (MuppetCanvas.dancer.y
                        - transitionTarget) / transitionSteps;
                    if (MuppetCanvas.dancer.secondActor != null) {
                        MuppetCanvas.dancer.secondActor.y =
                            MuppetCanvas.dancer.y - 99;
                        MuppetCanvas.dancer.secondActor.x =
                            MuppetCanvas.dancer.x - 88;
                    }
                    transitionSteps--;
                    // The end of a slide-out loads the new dancer, which starts the next slide-in;
                    // a slide-in ends with pendingAction at -1 and loads nothing.
                    if (transitionSteps <= 0 && pendingAction >= 0) {
                        // loadDancer resets pendingAction, so keep the id
                        int level = pendingAction;
                        loadDancer(level);
                        if (MuppetCanvas.bonusMode
                            && (MuppetCanvas.medalBits & 1
                            << level) != 0
                            || !MuppetCanvas.bonusMode
                            && level <= MuppetCanvas.unlockedLevels) {
                            // A locked level plays 't' instead of its own tune.
                            playTune("pfkgadsw".charAt(level), true);
                        } else {
                            playTune('t', true);
                        }
                    }
                }
            }
            // Anchored TOP | HCENTER at 88,138.
            g.drawImage(logoImage, 88, 138, 17);
            // While editing, two panel frames flank a highlight box at 58,178.
            if (MuppetCanvas.menus.editing) {
                panel.frame = 0;
                panel.draw(g, 44 - dir, 174, 2);
                panel.frame = 1;
                panel.draw(g, 126 + dir, 174, 2);
                g.setColor(16210779);
                g.drawRect(58, 178, 61, 15);
            }
            int x = 65;
            int y = 0;
            iconSprite.frame = 3;
            // Four icons sit at x 65, 77, 89 and 101, with the first and last one pixel lower. Dim
            // icons mark a locked level or a count past its retries. While editing, the icon for
            // variant blinks on odd frames.
            for (int i = 0; i < 4; i++) {
                if (!MuppetCanvas.bonusMode
                    && MuppetCanvas.unlockedLevels < MuppetCanvas.menus.selected
                    || MuppetCanvas.bonusMode
                    && (MuppetCanvas.medalBits & 1
                    << MuppetCanvas.menus.selected) == 0
                    || i > MuppetCanvas.retries[MuppetCanvas.menus.selected]) {
                    if (MuppetCanvas.menus.editing
                        && i == MuppetCanvas.variant
                        && frameCounter % 2 != 0) {
                        iconSprite.image = iconImages[2];
                    } else {
                        iconSprite.image = iconImages[1];
                    }
                } else if (MuppetCanvas.menus.editing
                    && i == MuppetCanvas.variant
                    && frameCounter % 2 != 0) {
                    iconSprite.image = iconImages[1];
                } else {
                    iconSprite.image = iconImages[0];
                }
                iconSprite.draw(g, x, i != 0 && i != 3 ? 146 : 147, 0);
                x += 12;
            }
            int cx = 21;
            g.setClip(0, 0, 176, 199);
            // Screen 2 shows the medal view; screen 1 the retries grid, or the passed message
            // while levelPassed is set.
            if (screenId == 2) {
                int ix;
                // Text 117 is followed by 119 for the first level, 120 for the next two and 121
                // for the rest.
                if (MuppetCanvas.menus.selected == 0) {
                    ix = 119;
                } else if (MuppetCanvas.menus.selected < 3) {
                    ix = 120;
                } else {
                    ix = 121;
                }
                MuppetCanvas.font.drawText(g,
                    new StringBuffer().append(MuppetCanvas.texts[117])
                    .append(MuppetCanvas.texts[ix]).toString(), 88, 56, 1);
                // A background row of stateImages[2] every 12 pixels from x 16; cx ends at 165, so
                // the frame rectangle spans x 14 to 162.
                do {
                    g.drawImage(stateImages[2], cx - 5, 33, 0);
                    cx += 12;
                } while (cx < 156);
                if (MuppetCanvas.menus.editing) {
                    g.setColor(11665408);
                } else {
                    g.setColor(16777009);
                }
                g.drawRect(14, 31, cx - 14 - 3, 19);
                // moveTo is issued only when the cursor's x differs from the selected column's x,
                // one of 28, 58, 88, 118 or 148; update advances it each frame.
                cursorSprite.update();
                int ox = 21;
                for (int i = 0; i < 5; i++) {
                    // A level with its medal bit shows border frame i, others frame 5; levels
                    // without the medal also get a star at y 40.
                    if ((MuppetCanvas.medalBits & 1 << i) != 0) {
                        border.frame = i;
                    } else {
                        border.frame = 5;
                    }
                    if (MuppetCanvas.menus.selected == i) {
                        cursorSprite.draw(g, 3);
                        if (cursorSprite.x != ox + 7) {
                            cursorSprite.moveTo(ox + 7, 40, 4);
                        }
                    }
                    border.draw(g, ox + 7, 29 - border.height, 1);
                    ox += 30;
                }
                ox = 21;
                for (int i = 0; i < 5; i++) {
                    if ((MuppetCanvas.medalBits & 1 << i) == 0) {
                        g.drawImage(starImage, ox + 7, 40, 3);
                    }
                    ox += 30;
                }
            } else if (!MuppetCanvas.levelPassed) {
                for (int i = 0; i < 3; i++) {
                    // Row labels read 3, 2 and 1 from top to bottom.
                    String val = Integer.toString(3 - i);
                    font.drawText(g, val, 13, 34 + i * 12 + 1, 8);
                    font.drawText(g, val, 164, 34 + i * 12 + 1, 4);
                }
                int ox = 21;
                for (int i = 0; i < 5; i++) {
                    int j = 34;
                    // Levels up to unlockedLevels show their own border frame, later ones frame 5.
                    border.frame = i <= MuppetCanvas.unlockedLevels
                        ? i : 5;
                    border.draw(g, ox + 7, 29 - border.height, 1);
                    if (MuppetCanvas.menus.selected == i) {
                        if (MuppetCanvas.menus.editing) {
                            g.setColor(11665408);
                        } else {
                            g.setColor(16777009);
                        }
                        g.drawRect(ox - 3, 31, 20, 43);
                    }
                    // Rows run k = 2, 1, 0 from y 34 down in 12-pixel steps. A count above k gives
                    // stateImages[0]; a count equal to k gives [2], except k = 0 in a column past
                    // unlockedLevels; all else gives [1] with a star. With retries 1 on an
                    // unlocked level: top [1] with star, middle [2], bottom [0].
                    for (int k = 2; k >= 0; k--) {
                        if (MuppetCanvas.retries[i] > k) {
                            g.drawImage(stateImages[0], ox, j, 0);
                        } else if (MuppetCanvas.retries[i] == k
                            && (k != 0 || i <= MuppetCanvas.unlockedLevels)) {
                            g.drawImage(stateImages[2], ox, j, 0);
                        } else {
                            g.drawImage(stateImages[1], ox, j, 0);
                        }
                        // The cursor marks the row stored in menus.levels for this column.
                        if (MuppetCanvas.menus.levels[i] == k) {
                            g.drawImage(cursorImage, ox + 7, j + 6, 3);
                        }
                        if (MuppetCanvas.retries[i] <= k
                            && (MuppetCanvas.retries[i] != k
                            || k == 0 && i > MuppetCanvas.unlockedLevels)) {
                            g.drawImage(starImage, ox + 7, j + 6, 3);
                        }
                        j += 12;
                    }
                    ox += 30;
                }
            } else {
                MuppetCanvas.smallFont.drawText(g,
                    MuppetCanvas.texts[146], 88, 46, 3);
                // Once passedMessageEnd has passed, levelPassed is cleared, so later frames show
                // the grid instead.
                if (passedMessageEnd >= 0L
                    && System.currentTimeMillis() > passedMessageEnd) {
                    MuppetCanvas.levelPassed = false;
                    passedMessageEnd = -1L;
                    return;
                }
            }
        } else if (screenId == 0) {
            // The left figure is painted last, on top wherever the two overlap.
            MuppetCanvas.rightFigure.paint(g);
            MuppetCanvas.leftFigure.paint(g);
        }
    }

    /**
     * Drops every menu asset loaded by loadScreen, including the ones it keeps across calls, so
     * the next loadScreen rebuilds them.
     */
    public static final void releaseAll() {
        screenBuffer = null;
        buttonImage = null;
        logoImage = null;
        tempImage = null;
        spriteSheet = null;
        headerImage = null;
        titleImage = null;
        starImage = null;
        stateImages = null;
        cursorImage = null;
        cursorSprite = null;
        iconImages = null;
        borderImage = null;
        panelImage = null;
        iconSprite = null;
        font = null;
        spriteList = null;
        cellImages = null;
        spawnPoolA = null;
        spawnPoolB = null;
        System.gc();
    }
}
