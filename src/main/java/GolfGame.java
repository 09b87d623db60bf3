/*
 * Runs one hole of a ball-and-hole game on a 64 by 64 isometric tile map, from loading through
 * play to the result menus. loadStep builds everything in numbered steps: it parses the level
 * bytes into block, wall, zone and object lists, rasterises the blocks into tileMap, prerenders
 * the terrain into one background image, and creates the HUD animations and menus. update takes
 * the key requests that handleKey records, advances timers and animations, then runs fixed 20 ms
 * ticks of a gameState machine whose rolling states call moveObject for physics and collisions.
 * paint draws the background, animated conveyor stripes, wall segments, the aim trace, sprites,
 * HUD and any menu. Map data, camera, ball and aim sprites are static, so groundHeight, toScreenX
 * and toScreenY work without an instance; the constructor must run first, and setStartInfo and
 * setScreenSize must run before the load steps.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GolfGame
{
    /**
     * Owner screen, set at load step 3 and dropped by releaseResources. It supplies the frame bar,
     * default font, title text lines and border that the menus and HUD use.
     */
    private DcChallengeScreen screen;
    /**
     * Raised when update handles an exit request and lowered at the start of the next update call,
     * so isRestartRequested reads true only between those two calls.
     */
    private boolean restartRequested;
    private Font2 titleFont;
    private Font2 textFont;
    private Font2 hudFont;
    private int titleFontHeight;
    /**
     * Static drawer for tile sprites. Each constructor replaces it, buildBackground draws through
     * it, and clearTileCache empties its cache.
     */
    private static CachedSpriteDrawer resources;
    /**
     * Clock value at the last setGameState call; getStateTime measures the time spent in the
     * current state from it.
     */
    private int stateStartClock;
    /**
     * Strokes taken on this hole. States 0 and 4 compare it with holeLimit to decide whether the
     * hole has failed, and the sink shortcut raises it to at least 1.
     */
    private int strokes = 0;
    /**
     * Round totals. startRound clears them, showResults adds this hole's strokes, and load step 21
     * adds to totalPar only in mode 5.
     */
    private int totalStrokes;
    private int totalPar;
    /**
     * Force of the pending stroke. It is refreshed while the charge key is held in state 1 and
     * applied by moveObject only during state 3.
     */
    private int lastPower = 0;
    /**
     * Starts at 1000 for each hole at load step 7. update drains it per second or per stroke
     * depending on holeLimit, and each wall bounce of the real ball adds 10.
     */
    private int energy;

    // [0],[1] screen size, [2],[3] ball position, [5],[6] map origin, [7],[8] tee position
    private static int[] cameraState = new int[10];
    /**
     * Level number passed to Display.loadLevelData at load step 2.
     */
    private int levelIndex;
    /**
     * Theme 0 to 3 read from the level. It picks the background fill colour, the tile sprite table
     * and the type returned for tiles outside the map.
     */
    private int terrainTheme;
    /**
     * Stroke limit for the hole. loadLevel reads it from the level, and load step 21 then replaces
     * it in challenge mode and in modes 3, 4 and 5.
     */
    private int holeLimit;
    /**
     * Mode 5 carries the limit from hole to hole here. Finishing under the limit lowers it, but
     * not when the limit is already 3 or less; a failed hole raises it, up to 7.
     */
    private int nextHoleLimit;
    /**
     * Mode 1 to 5; challenge mode always plays mode 1 (load step 4). Mode 2 counts time down, mode
     * 3 scores holes sunk, mode 4 also counts type-13 pickups, and mode 5 moves the limit between
     * holes.
     */
    private int gameMode;
    /**
     * True from load step 7 until updateCamera ends the intro camera move. While it is set, input
     * can only skip the intro.
     */
    private boolean inTeeMode;
    /**
     * Set once the intro camera has been aimed at the hole; update also uses it to decide when
     * drawing may start.
     */
    private boolean cameraFollowing = false;
    /**
     * Path grid taken from the type-123 object at load step 31 and read through getTile.
     */
    private static int[][] pathTable;
    /**
     * While false, the instruction messages 184, 185 and 186 are shown and gate the aiming
     * controls. The first hole result of any kind sets it for good.
     */
    private boolean practiceMode;
    /**
     * Type-13 objects collected on this hole. In mode 4 the sixth one wakes the blockers, and 14
     * is the target shown in the HUD.
     */
    private int holeCount;
    private int totalHoleCount;
    /**
     * Holes sunk in mode 3, counted in state 20.
     */
    private int score;
    /**
     * Remaining time in milliseconds for mode 2. setTimeLimit converts seconds, each type-12
     * object adds 5000, and update counts it down only after the first stroke.
     */
    private int timeLimit;
    /**
     * Whole seconds derived from timeLimit by updateTimer; checkTimeout and the mode-2 warning
     * read it.
     */
    private int secondsLeft;
    /**
     * Number of updateTimer calls in which secondsLeft dropped; it is kept per hole and summed
     * over the round in mode 2.
     */
    private int secondsLost;
    private int totalSecondsLost;
    /**
     * Seconds added by type-12 pickups over the round, 5 each, shown on the last result screen.
     */
    private int bonusSeconds;
    /**
     * Set by the first strike of the hole. The mode-2 countdown does not run before it.
     */
    private boolean firstStrokeDone;
    /**
     * Armed at load step 3 and cleared when checkTimeout reports a timeout, so a timeout is
     * reported at most once per load.
     */
    private boolean startPending;
    private AnimationPlayer effectSprite;
    private boolean effectActive;
    private AnimationPlayer holeAnim;
    private AnimationPlayer holeInOneAnim;
    /**
     * While set, the hole animation plays over the hole until it finishes. After a single stroke
     * outside mode 3, the hole-in-one animation is used instead.
     */
    private boolean puttHintActive;
    private AnimationPlayer ballIcon;
    private AnimationPlayer powerMeter;
    private AnimationPlayer flagMeter;
    private AnimationPlayer secondFlagMeter;
    private AnimationPlayer aimHud;
    private AnimationPlayer powerFill;
    private AnimationPlayer aimGuide;
    private AnimationPlayer hintFlash;
    private AnimationPlayer holeFlash;
    private AnimationPlayer messageBox;
    private AnimationPlayer hintBox;
    /**
     * Two warning meters feed one blink cycle. A meter plays once, then penaltyDelayed and
     * penaltyRunning alternate under blinkTimer, and paint hides the mode icon during the running
     * phase.
     */
    private boolean flagMeterActive;
    private boolean secondFlagMeterActive;
    private boolean holeFlashActive;
    /**
     * When set, the blink cycle stops after its next running phase. The first mode-2 stroke sets
     * it.
     */
    private boolean skipPenalty;
    private boolean penaltyDelayed;
    private boolean penaltyRunning;
    /**
     * Milliseconds left in the current blink phase.
     */
    private int blinkTimer;
    /**
     * Milliseconds left for the scrolling status message. The message shows while this is
     * positive, and paint restarts it once the text has scrolled out of the box.
     */
    private int messageTimer;
    private String statusText;
    /**
     * Id of the status message last shown. Aiming and scrolling check it to step through the
     * instructions.
     */
    private int messageId;
    /**
     * Camera scroll in map pixels. The previous call's values in lastCameraX and lastCameraY let
     * updateCamera tell when the camera has come to rest.
     */
    private static int cameraX;
    private static int cameraY;
    private static int lastCameraX;
    private static int lastCameraY;
    /**
     * For each screen cell, the tileX - tileY value of the terrain covering it. markVisibility
     * writes it at load step 29 and isVisible reads it.
     */
    private short[][] visibilityGrid;
    /**
     * Maps tile type to sprite id for the current theme. Type 0 uses grassTileIndices by tile
     * position instead.
     */
    private static int[] tileIndexTable;
    private static int[] grassTileIndices;
    /**
     * Launcher object (types 41 to 44) holding the ball in state 19. The launch reads its
     * animation phase, and paint draws the effect at its position.
     */
    private static Sprite targetObject;
    /**
     * A single image covering the whole map. buildBackground renders it once per level, and paint
     * draws it offset by the camera.
     */
    private static Image[][] backgroundImages;
    /**
     * 64 by 64 cells indexed [y][x]. The low byte is the height, which is shifted left by 10 for
     * comparison with z; the high byte is the terrain type.
     */
    private static short[][] tileMap;
    /**
     * Per-tile shading added to 127 when the background is drawn. buildTerrain step 14 builds it
     * from objects of types 200 to 205.
     */
    private static int[][] tileCost;
    /**
     * Aim rotation speed. It ramps by one per tick up to plus or minus 60 while a rotate key is
     * held, and the angle moves by a quarter of it each tick.
     */
    private static int spinTorque;
    /**
     * Rectangular blocks from the level: [0] terrain kind, [1],[2] one corner and [3],[4] the
     * other in tiles, [5] base height. buildTerrain rasterises them, and paint animates kinds 16
     * to 19.
     */
    private static short[][] wallSegments;
    /**
     * Line walls: [1] to [4] are endpoints in half tiles and [5] is the kind. Kinds 0 and 3 are
     * plain, kind 1 flashes and boosts, kind 2 turns into kind 4 after one hit, and kind 4 is
     * neither tested nor drawn.
     */
    private static short[][] hazardSegments;
    /**
     * Clock time of the last hit on each kind-1 wall; paint shows the hit colours for 200 ms after
     * it.
     */
    private static int[] hazardTimes;
    /**
     * Zones from the level: [1] left, [3] right, [4] top and [2] bottom in tiles, and [0],[5] the
     * tile that resetSlope aims at while the ball rests inside.
     */
    private static byte[][] elevationSegments;
    /**
     * ballSprite is the played ball (type 206). aimTraceSprite is a type-207 copy that paint
     * simulates for the aim dots, and aimSprite holds the aim direction in its angle.
     */
    private static Sprite ballSprite;
    private static Sprite aimTraceSprite;
    private static Sprite aimSprite;
    /**
     * Tile dimensions set once by the constructor. With a 32 px tile they are tileHalfHeight 16,
     * tileHalfWidth 16, tileScale 8, and a 1024 by 512 px map.
     */
    private static int tileSize;
    private static int tileHalfHeight;
    private static int tileHalfWidth;
    /**
     * Vertical screen offset per tile step. It is also the lift for four height units, so
     * toScreenY and the background agree.
     */
    public static int tileScale;
    /**
     * buildTerrain step 10 can enlarge the map to the screen size, so the camera clamp never goes
     * below zero.
     */
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    /**
     * Triangle-wave power from 0 to 1023 while charging. paint turns it into the power bar frame,
     * and state 2 compares it with 512.
     */
    private int strokePower;
    private boolean resetRequested;
    /**
     * Whether loadLevel keeps type-13 objects.
     */
    private boolean hazardsEnabled;
    /**
     * Given as param to objects of types 130 to 133 when they load.
     */
    private int spriteLayer;
    /**
     * Raw level bytes from load step 2. Step 6 parses them, and releaseResources drops them.
     */
    private byte[] levelData;
    /**
     * Marks that the HUD animations already exist. While set, load steps 137 to 151 create nothing
     * and step 161 only rewinds them; step 162 sets it on the first hole of a round, and
     * clearPendingMenu clears it.
     */
    private boolean dialogShown;
    private boolean introLoaded;
    /**
     * elapsedTime sums the real deltas given to update. clock follows it in 20 ms ticks and is
     * held between 120 ms behind and 20 ms ahead of it.
     */
    private int elapsedTime;
    private int clock;
    /**
     * Percent applied to the charged power; setBallPower resets it to 100.
     */
    private int powerScale;
    private int aimDepth;
    /**
     * State queued for the start of the next tick: 4 leads to state 6 (hole done), 5 to state 7
     * (hole failed), and -1 means none.
     */
    private int pendingState = -1;
    /**
     * Requests recorded by handleKey and consumed by update, at most one per update call.
     */
    private boolean leftSoftPending;
    private boolean rightSoftPending;
    private boolean menuKeyPending;
    private boolean exitRequest;
    private boolean skipIntroRequested;
    private boolean keyUpRequested;
    private boolean keyDownRequested;
    private boolean softKeysDirty;
    /**
     * Set when the ball has nearly stopped in the ring around a type-123 object; state 4 then does
     * not end the roll. resetBallState clears it.
     */
    private static boolean ballLocked = false;
    /**
     * Camera target kept from the previous call and used when the current state sets no new one.
     */
    private int lastTargetX = 0;
    private int lastTargetY = 0;
    private int energyTick;
    /**
     * Ten traced aim points, each holding x, y and z in map fixed-point.
     */
    private int[][] aimPoints = new int[10][4];
    /**
     * Every sprite of the level: 20 spares first, then the file's objects, any path companions,
     * the ball and the aim sprite. moveObject appends hit sparks when no object in state 7 can be
     * reused.
     */
    private Vector objects;
    /**
     * Blocker objects (types 24, 25, 28, 29, 32, 33, 37, 38) in load order; the array has room for
     * eight.
     */
    private Sprite[] ballTargets = new Sprite[8];
    private int ballTargetCount = 0;
    /**
     * paint draws nothing while this is false. update sets it once the mode's intro condition is
     * met, and hideView or leaving a result screen clears it.
     */
    private boolean redrawNeeded;
    /**
     * Text whose length sets the message scroll time at 100 ms per character; updateCamera sets it
     * when the intro ends.
     */
    private String holeName;
    private int[] digitBuffer = new int[10];
    /**
     * Held-key bits from handleKey: 1, 2, 4 and 8 scroll, 0x40 and 0x80 rotate, 0x400 charges, and
     * 0x4000000 fires a launcher.
     */
    private int inputFlags;
    private int gameState;
    /**
     * Copy of gameState taken by setGameState; resume restores it after an interruption.
     */
    private int savedState;
    /**
     * Enables the raw-key shortcuts in handleKey and the 0x1000 check in state 4.
     */
    private boolean aimAssistEnabled = false;
    /**
     * Values and counts passed to menu.setSlots for the five-icon rating row.
     */
    private final int[] optionValues = { 50, -1, -1, -1, 50 };
    private final int[] optionCounts = { 6, 3, 3, 3, 2 };
    private PageView menu;
    /**
     * Menu box height and top from layoutMenu; paint uses them to place the arrow.
     */
    private int menuHeight;
    private int menuTop;
    private AnimationPlayer arrowSprite;
    private AnimationPlayer filledSlotIcon;
    private AnimationPlayer emptySlotIcon;
    private AnimationPlayer bonusIcon;
    /**
     * True from startRound until a result screen is left with a soft key, so only the first hole
     * loaded after startRound sees it. It selects the intro menu (steps 16 and 163 to 167) and the
     * first mode-5 limit.
     */
    private boolean inPlay;
    /**
     * True while showResults builds the last result of the deck or round; the menu then shows
     * round totals instead of hole values.
     */
    private boolean lastMove;
    /**
     * Set by failHole in challenge mode, so state 7 ends in the challenge failure state 11 instead
     * of 10.
     */
    private boolean hazardExit;
    /**
     * Running counts of filled and empty rating icons added by showResults; nothing here resets
     * them.
     */
    private int filledSlots;
    private int emptySlots;

    public final void setRestartRequested(boolean v)
    {
        this.restartRequested = v;
    }

    public final boolean isRestartRequested()
    {
        return this.restartRequested;
    }

    public final void setFonts(Font2 titleFont, Font2 bodyFont, Font2 numberFont)
    {
        this.titleFont = titleFont;
        this.textFont = bodyFont;
        this.hudFont = numberFont;
        // Cached because layoutMenu and the menu title code read it on every layout. setFonts must
        // run before those, and paint skips the HUD while hudFont or textFont is null.
        this.titleFontHeight = this.titleFont.getHeight();
    }

    public final void setPracticeMode(boolean v)
    {
        this.practiceMode = v;
    }

    public final boolean isPracticeMode()
    {
        return this.practiceMode;
    }

    public final int getHoleLimit()
    {
        return this.holeLimit;
    }

    public final int getHoleCount()
    {
        return this.holeCount;
    }

    public final int getScore()
    {
        return this.score;
    }

    public final int getSecondsLeft()
    {
        return this.secondsLeft;
    }

    private void setTimeLimit(int seconds)
    {
        // Stored in milliseconds, so 50 seconds becomes 50000.
        this.timeLimit = seconds * 1000;
    }

    private boolean checkTimeout()
    {
        // Only mode 2 has a timeout, and it is not reported from the result or menu states 6, 7,
        // 8, 10 and 11. Clearing startPending makes any later call return false even if
        // secondsLeft stays at 0.
        if (!startPending || gameMode != 2 || gameState == 8 || gameState == 10 || gameState == 11 || gameState == 6 || gameState == 7) {
            return false;
        } else if (secondsLeft > 0) {
            return false;
        } else {
            startPending = false;
            return true;
        }
    }

    private void wakeHazards()
    {
        // Switches every blocker still in state 1 to state 10. It runs when the sink shortcut
        // starts a roll in mode 4, when the sixth type-13 pickup is taken, and after every tick in
        // challenge mode; objects already past state 1 are left alone, so repeated calls change
        // nothing further.
        int len = objects.size();

        for (int i = 0; i < len; i++) {
            Sprite cur;
            switch ((cur = (Sprite) objects.elementAt(i)).type)
            {
            case 24:
            case 25:
            case 28:
            case 29:
            case 32:
            case 33:
            case 37:
            case 38:
                if (cur.state == 1)
                    cur.setState(10);
            default:
                break;
            }
        }
    }

    public final void requestReset()
    {
        this.resetRequested = true;
    }

    public final void resetIfRequested()
    {
        // updateTimer runs on every call, not only on a reset, so secondsLeft follows timeLimit
        // even between holes.
        this.updateTimer();

        if (this.resetRequested)
        {
            // Clears every pending key request and the per-hole counters and animation flags.
            // Strokes and timeLimit are reset by load steps 5 and 7 instead.
            this.resetRequested = false;
            this.leftSoftPending = false;
            this.exitRequest = false;
            this.skipIntroRequested = false;
            this.keyUpRequested = false;
            this.keyDownRequested = false;
            this.secondsLost = 0;
            this.firstStrokeDone = false;
            this.holeCount = 0;
            this.effectActive = false;
            this.puttHintActive = false;
            this.skipPenalty = false;
            this.flagMeterActive = false;
            this.secondFlagMeterActive = false;
            this.penaltyDelayed = false;
            this.penaltyRunning = false;
            this.holeFlashActive = false;
            // Outside challenge mode, the stored hole result returns to -1 until the hole ends;
            // failHole writes 0.
            if (!DcChallengeScreen.isChallengeMode()) {
                GameScreen.setHoleResult(-1);
            }
        }
    }

    public final void setStartInfo(int level, boolean hazards, int layer)
    {
        // Must run before load step 2 reads levelIndex and step 6 reads hazardsEnabled and
        // spriteLayer.
        this.spriteLayer = layer;
        this.hazardsEnabled = hazards;
        this.levelIndex = level;
    }

    /**
     * 168 load steps outside challenge mode, 163 inside it.
     */
    public final int getLoadStepCount() {
        // Steps up to 162 run in every mode. The five steps counted only outside challenge mode
        // match steps 163 to 167, which build the intro menu.
        int steps = 0;

        if (!DcChallengeScreen.isChallengeMode()) {
            steps += 1;
            steps += 1;
            steps += 1;
            steps += 1;
            steps += 1;
        }

        return 160 + 3 + steps;
    }

    public final void clearPendingMenu()
    {
        this.dialogShown = false;
    }

    public final void clearRedrawFlag()
    {
        this.introLoaded = false;
    }

    // Runs one numbered step of level setup or menu preparation.
    public final void loadStep(int step, DcChallengeScreen owner)
    {
        // Step 1 frees the previous level's data, objects and background so the following steps
        // start from empty fields.
        if (step == 1) {
            this.releaseResources();
        } else if (step == 2) {
            // The bytes stay in levelData until step 6 parses them.
            this.levelData = Display.loadLevelData(this.levelIndex);
        } else if (step == 3) {
            this.screen = owner;
            // Re-arms checkTimeout for the new hole and puts the camera back at the map corner
            // before any level data exists.
            this.startPending = true;
            this.cameraFollowing = false;
            cameraX = 0;
            cameraY = 0;
            ballLocked = false;
            this.ballTargetCount = 0;
        } else if (step == 4) {
            // Challenge mode always plays under the mode-1 rules.
            if (DcChallengeScreen.isChallengeMode())
                gameMode = 1;
            else
                gameMode = GameScreen.getMode();
        } else if (step == 5) {
            // Only mode 2 outside challenge mode gets a countdown. The other modes get 0, so
            // updateTimer reports 0 seconds.
            if (DcChallengeScreen.isChallengeMode())
                this.setTimeLimit(0);
            else if (this.gameMode == 2)
                this.setTimeLimit(50);
            else
                this.setTimeLimit(0);
        } else if (step >= 6 && step <= 7) {
            if (step == 6) {
                // Parsing fills the segments, zones, objects, tee position, theme, map origin and
                // the level's holeLimit, and every later step depends on these.
                this.loadLevel(new DataInputStream(new ByteArrayInputStream(this.levelData)));
            } else if (step == 7) {
                // The respawn point starts at the tee, so step 19 places the ball there.
                cameraState[2] = cameraState[7];
                cameraState[3] = cameraState[8];
                this.elapsedTime = 0;
                this.clock = 0;
                this.stateStartClock = 0;
                this.strokes = 0;
                this.energy = 1000;
                this.energyTick = 0;
                this.inTeeMode = true;
                ballLocked = false;
            }
        } else if (step >= 8 && step <= 14) {
            // Steps 8 to 14 need wallSegments and objects from step 6. Step 10 also needs
            // setScreenSize to have run.
            this.buildTerrain(step);
        } else if (step >= 15 && step <= 20) {
            // Step 15 puts every object into state 1.
            if (step == 15)
                this.refreshSprites();
            if (step == 16) {
                // The first hole of a round outside challenge mode opens the intro menu (8). Later
                // mode-5 holes open the mode-5 menu (9), and otherwise state 15 starts play on the
                // first tick. Dropping pendingState discards any transition queued by the previous
                // hole.
                if (!DcChallengeScreen.isChallengeMode()) {
                    if (this.inPlay)
                        this.setGameState(8);
                    else if (this.gameMode == 5)
                        this.setGameState(9);
                    else
                        this.setGameState(15);
                } else {
                    this.setGameState(15);
                }
                this.pendingState = -1;
            } else if (step >= 17 && step <= 19) {
                // Steps 17 to 19 frame the camera, drop every object onto the ground, then put the
                // ball on the respawn point.
                this.updateInterval(step);
            } else if (step == 20) {
                // Aims at the zone target if the ball starts inside a zone.
                this.resetSlope();
            }
        } else if (step == 21) {
            if (DcChallengeScreen.isChallengeMode()) {
                // Challenge difficulty sets the limit: 0 gives 5, 1 gives 4, and 2 or more gives
                // 3.
                int limit = 5;
                int difficulty;
                if ((difficulty = LevelState.getMode()) > 1)
                    limit -= 2;
                else if (difficulty == 1)
                    limit--;
                System.out.println(limit);
                this.holeLimit = limit;
            } else {
                int mode;
                // Mode 4 always allows 8 strokes and mode 3 one; modes 1 and 2 keep the level's
                // value.
                if ((mode = GameScreen.getMode()) == 4) {
                    this.holeLimit = 8;
                } else if (mode == 3) {
                    this.holeLimit = 1;
                } else if (mode == 5) {
                    int limit;
                    // Mode 5 starts a round at 5, and later holes use nextHoleLimit as moved by
                    // the previous result. Each hole's limit is added to totalPar.
                    if (this.inPlay) {
                        limit = 5;
                        this.holeLimit = 5;
                        this.nextHoleLimit = this.holeLimit;
                    } else {
                        limit = this.nextHoleLimit;
                        this.holeLimit = this.nextHoleLimit;
                    }
                    this.totalPar += limit;
                }
            }
        } else if (step == 22) {
            // One cell per half tile across and per tileScale down; 1024 by 512 px with 32 px
            // tiles gives 64 by 64 cells. This step must follow step 10, which may enlarge the
            // map.
            this.visibilityGrid = new short[mapPixelHeight / tileScale][mapPixelWidth / tileHalfWidth];
        } else if (step != 23) {
            if (step >= 24 && step <= 29) {
                // Steps 24 to 29 render the background. After the last quarter, step 29 walks the
                // diagonal tile grid starting at the map origin to fill the visibility grid.
                this.buildBackground(step);
                if (step == 29) {
                    int tileX = cameraState[5];
                    int tileY = cameraState[6];
                    // Columns and rows cover the map in screen cells with a margin; with 32 px
                    // tiles that is 1024 / 32 + 3 = 35 columns and 512 / 8 + 12 = 76 rows.
                    int columns = mapPixelWidth / (tileHalfWidth << 1) + 3;
                    int rows = mapPixelHeight / tileScale + 12;
                    for (int row = 0; row < rows; row++) {
                        int cellY = tileY;
                        int cellX = tileX;
                        // Each screen row starts one tile further along x or y in turn, and each
                        // column moves one tile along both. From origin (5, 6), row 0 visits (6,
                        // 7), (7, 8)…, row 1 visits (7, 7), (8, 8)…, and row 2 visits (7, 6), (8,
                        // 7)….
                        if ((row & 1) == 1) {
                            tileY--;
                        } else {
                            tileX++;
                        }
                        for (int col = 0; col < columns; col++) {
                            cellY++;
                            cellX++;
                            this.markVisibility(cellX, cellY);
                        }
                    }
                }
            } else if (step == 30) {
                // Step 30 empties the tile sprite caches now that the background is drawn; tile
                // sprites are drawn only by buildBackground.
                clearTileCache();
            } else if (step == 31) {
                // Step 31 queues each object's resources. A path object also supplies pathTable
                // and queues the companion types 5000 and 5001, once, after the last object.
                boolean hasPath = false;
                int size = this.objects.size();
                for (int i = 0; i < size; i++) {
                    Sprite obj = (Sprite) this.objects.elementAt(i);
                    Resources.getInstance().request(Sprite.resourcesFor(obj.type));
                    if (obj.type == 123) {
                        pathTable = obj.getPath();
                        hasPath = true;
                    }
                    if (i == size - 1 && hasPath) {
                        hasPath = false;
                        Resources.getInstance().request(Sprite.resourcesFor(5000));
                        Resources.getInstance().request(Sprite.resourcesFor(5001));
                    }
                }
            } else if (step >= 32 && step <= 34) {
                // Steps 32 to 34 queue the spark type 212, type 211 and the dot animation that
                // drawAimTrace uses.
                if (step == 32)
                    Resources.getInstance().request(Sprite.resourcesFor(211));
                if (step == 33)
                    Resources.getInstance().request(Sprite.resourcesFor(212));
                if (step == 34)
                    Resources.getInstance().request(new int[] { 196837 });
            } else if (step >= 35 && step <= 135) {
                // Steps 35 to 135 load queued resources with indices 0 to 100, one per step.
                Resources.getInstance().load(step - 35);
            } else if (step >= 136 && step <= 160) {
                if (step == 136)
                    this.messageTimer = 0;
                // The HUD animations are created only when no earlier hole has built them.
                if (!this.dialogShown) {
                    if (step == 137) {
                        // A single loop lets isFinished report the end; state 6 waits for it
                        // before showing the result.
                        this.holeAnim = new AnimationPlayer(262277);
                        this.holeAnim.restart(0);
                        this.holeAnim.setLoops(1);
                    } else if (step == 138) {
                        this.holeInOneAnim = new AnimationPlayer(262280);
                        this.holeInOneAnim.restart(0);
                        this.holeInOneAnim.setLoops(1);
                    } else if (step == 139) {
                        this.ballIcon = new AnimationPlayer(196866);
                    } else if (step == 140) {
                        this.powerMeter = new AnimationPlayer(196872);
                    } else if (step == 141) {
                        this.powerMeter.restart(0);
                    } else if (step == 142) {
                        // Mode n shows animation n - 1 on the mode icon.
                        switch (this.gameMode) {
                        case 1:
                            this.powerMeter.restart(0);
                            break;
                        case 2:
                            this.powerMeter.restart(1);
                            break;
                        case 3:
                            this.powerMeter.restart(2);
                            break;
                        case 4:
                            this.powerMeter.restart(3);
                            break;
                        case 5:
                            this.powerMeter.restart(4);
                            break;
                        default:
                            break;
                        }
                    } else if (step == 143) {
                        switch (this.gameMode)
                        {
                        // Mode 4 has a second meter for the stroke warning next to the pickup
                        // warning.
                        case 1:
                            this.flagMeter = new AnimationPlayer(196868);
                            break;
                        case 2:
                            this.flagMeter = new AnimationPlayer(196878);
                            break;
                        case 3:
                            this.flagMeter = new AnimationPlayer(196875);
                            break;
                        case 4:
                            this.flagMeter = new AnimationPlayer(196864);
                            this.secondFlagMeter = new AnimationPlayer(196868);
                            break;
                        case 5:
                            this.flagMeter = new AnimationPlayer(196865);
                            break;
                        default:
                            break;
                        }
                        this.flagMeter.restart(0);
                        this.flagMeter.setLoops(1);
                        if (this.secondFlagMeter != null)
                        {
                            this.secondFlagMeter.restart(0);
                            this.secondFlagMeter.setLoops(1);
                        }
                    } else if (step == 144) {
                        this.aimHud = new AnimationPlayer(196871);
                    } else if (step == 145) {
                        this.powerFill = new AnimationPlayer(196869);
                    } else if (step == 146) {
                        this.aimGuide = new AnimationPlayer(262237);
                    } else if (step == 147) {
                        // Restarted whenever a type-12 pickup adds time.
                        this.hintFlash = new AnimationPlayer(-1);
                        this.hintFlash.restart(0);
                        this.hintFlash.setLoops(1);
                    } else if (step == 148) {
                        this.holeFlash = new AnimationPlayer(262272);
                        this.holeFlash.restart(0);
                        // Loops without end; paint shows it only while holeFlashActive is set.
                        this.holeFlash.setLoops(-1);
                    } else if (step == 149) {
                        this.messageBox = new AnimationPlayer(262328);
                    } else if (step == 150) {
                        this.effectSprite = new AnimationPlayer(196910);
                        this.effectSprite.restart(0);
                        this.effectSprite.setLoops(1);
                    } else if (step == 151) {
                        this.hintBox = new AnimationPlayer(262334);
                    }
                }
                if ((step >= 152) && (step <= 162) && (!this.introLoaded)) {
                }
            } else if (step == 161) {
                // Step 161 rewinds animations kept from an earlier hole so they play again from
                // the start.
                if (this.dialogShown) {
                    this.holeAnim.restart(0);
                    this.holeInOneAnim.restart(0);
                    this.flagMeter.restart(0);
                    this.effectSprite.restart(0);
                    if (this.secondFlagMeter != null)
                        this.secondFlagMeter.restart(0);
                    if (this.hintFlash != null)
                        this.hintFlash.restart(0);
                    if (this.holeFlash != null)
                        this.holeFlash.restart(0);
                }
            } else if (step == 162 && this.inPlay) {
                // Only the first hole of a round marks the animations as built.
                this.dialogShown = true;
                this.introLoaded = true;
            }
        }

        // Steps 163 to 167 build the intro menu for the first hole of a round outside challenge
        // mode; getLoadStepCount counts these five steps only in that case.
        if (this.inPlay && !DcChallengeScreen.isChallengeMode())
        {
            switch (step)
            {
            case 163:
                this.hazardExit = false;
                return;
            case 164:
                // Icons for the five-slot rating row in showResults.
                this.filledSlotIcon = new AnimationPlayer(196898);
                this.emptySlotIcon = new AnimationPlayer(196899);
                if (this.gameMode == 2) {
                    // Only mode 2 needs the bonus icon; the early return leaves the step.
                    this.bonusIcon = new AnimationPlayer(196902);
                    return;
                }
                break;
            case 165:
                // Seven centred lines, filled at step 166 and laid out at step 167.
                this.menu = new PageView();
                this.menu.init(1, 7, 1);
                this.menu.centered = true;
                return;
            case 166:
            {
                int holeTotal = GameScreen.getHoleCount();
                String courseName = Display.getString(GameScreen.getCourseTextId());
                String modeName = null;
                switch (this.gameMode) {
                case 1:
                    modeName = Display.getString(112);
                    break;
                case 2:
                    modeName = Display.getString(113);
                    break;
                case 3:
                    modeName = Display.getString(114);
                    break;
                case 4:
                    modeName = Display.getString(115);
                    break;
                case 5:
                    modeName = Display.getString(116);
                    break;
                default:
                    break;
                }
                String[] args = new String[1];
                this.menu.addItem(0, 1, Display.getString(117), (Image[]) null, 0);
                this.menu.addItem(1, 1, courseName, (Image[]) null, 0);
                this.menu.addItem(2, 1, new StringBuffer().append("\\n").append(modeName).append("\\n").toString(), (Image[]) null, 0);
                switch (this.gameMode) {
                case 1:
                {
                    // Mode 1 fills the rule text with the stroke limit.
                    args[0] = new StringBuffer().append("").append(this.holeLimit).toString();
                    String text = Display.format(Display.getString(119), args);
                    this.menu.addItem(3, 1, text, (Image[]) null, 0);
                    this.menu.addItem(4, 1, new StringBuffer().append("\\n").append(Display.getString(120)).toString(), (Image[]) null, 0);
                    return;
                }
                case 2:
                {
                    // "50" and "5" match the code: load step 5 gives 50 seconds, and each type-12
                    // pickup adds 5.
                    args[0] = "50";
                    String text = Display.format(Display.getString(121), args);
                    this.menu.addItem(3, 1, new StringBuffer().append(text).append("\\n").toString(), (Image[]) null, 0);
                    this.menu.addItem(4, 1, null, this.bonusIcon, 0);
                    args[0] = "5";
                    String bonusText = Display.format(Display.getString(122), args);
                    this.menu.addItem(5, 1, bonusText, (Image[]) null, 0);
                    this.menu.addItem(6, 1, new StringBuffer().append("\\n").append(Display.getString(123)).toString(), (Image[]) null, 0);
                    return;
                }
                case 3:
                    this.menu.addItem(3, 1, Display.getString(124), (Image[]) null, 0);
                    return;
                case 4:
                {
                    String[] counts;
                    (counts = new String[2])[0] = "8";
                    counts[1] = "6";
                    String text = Display.format(Display.getString(125), counts);
                    this.menu.addItem(3, 1, text, (Image[]) null, 0);
                    this.menu.addItem(4, 1, new StringBuffer().append("\\n").append(Display.getString(126)).toString(), (Image[]) null, 0);
                    return;
                }
                case 5:
                {
                    // Mode 5 fills the text with the number of holes in the course.
                    args[0] = new StringBuffer().append("").append(holeTotal).toString();
                    String text = Display.format(Display.getString(127), args);
                    this.menu.addItem(3, 1, text, (Image[]) null, 0);
                    this.menu.addItem(4, 1, new StringBuffer().append("\\n").append(Display.getString(128)).toString(), (Image[]) null, 1);
                    break;
                }
                default:
                    break;
                }
                return;
            }
            case 167:
                // Laid out only after every item exists, because layoutMenu measures the content.
                this.layoutMenu();
                break;
            default:
                break;
            }
        }
    }

    public final void releaseResources() {

        // Releases per-level data: the background, caches, segments, level bytes and objects.
        // clearTileCache needs the constructor to have run. screen is dropped last, so load step 3
        // must set it again, and the HUD animations stay until disposeSprites.
        backgroundImages = null;
        clearTileCache();

        wallSegments = null;
        hazardSegments = null;
        hazardTimes = null;
        elevationSegments = null;

        this.levelData = null;

        // Each object is disposed before the list is dropped; loadLevel builds a new list.
        if (this.objects != null) {
            for (int i = 0; i < this.objects.size(); i++) {
                ((Sprite) this.objects.elementAt(i)).dispose();
            }
            this.objects = null;
        }

        if (this.bonusIcon != null) {
            this.bonusIcon.dispose();
            this.bonusIcon = null;
        }

        this.introLoaded = false;

        this.holeName = null;

        if (screen != null) {
            screen.clearTextLines();
            screen = null;
        }
    }

    public final void disposeSprites() {
        // Frees the HUD animations and the menu. If dialogShown is still set, step 161 of the next
        // load rewinds these fields, so clearPendingMenu must run before loading again.
        if (this.holeAnim != null) {
            this.holeAnim.dispose();
            this.holeAnim = null;
        }

        if (this.holeInOneAnim != null) {
            this.holeInOneAnim.dispose();
            this.holeInOneAnim = null;
        }

        if (this.ballIcon != null) {
            this.ballIcon.dispose();
            this.ballIcon = null;
        }

        if (this.powerMeter != null) {
            this.powerMeter.dispose();
            this.powerMeter = null;
        }

        if (this.flagMeter != null) {
            this.flagMeter.dispose();
            this.flagMeter = null;
        }

        if (this.secondFlagMeter != null) {
            this.secondFlagMeter.dispose();
            this.secondFlagMeter = null;
        }
        if (this.aimHud != null) {
            this.aimHud.dispose();
            this.aimHud = null;
        }
        if (this.powerFill != null) {
            this.powerFill.dispose();
            this.powerFill = null;
        }
        if (this.aimGuide != null) {
            this.aimGuide.dispose();
            this.aimGuide = null;
        }
        if (this.hintFlash != null) {
            this.hintFlash.dispose();
            this.hintFlash = null;
        }
        if (this.holeFlash != null) {
            this.holeFlash.dispose();
            this.holeFlash = null;
        }
        if (this.messageBox != null) {
            this.messageBox.dispose();
            this.messageBox = null;
        }
        if (this.hintBox != null) {
            this.hintBox.dispose();
            this.hintBox = null;
        }

        if (this.menu != null) {
            this.menu.dispose();
            this.menu = null;
        }
    }

    private static void clearTileCache()
    {
        // Needs resources, which the constructor creates.
        resources.clearCache();
        Display.clearCache();
    }

    public GolfGame()
    {
        // The drawer is static, so each new instance replaces the one that all instances share.
        resources = new CachedSpriteDrawer();
        // FixedMath tables are initialised before anything here uses them.
        FixedMath.init();
        // Tile size comes from the anchor of a tile sprite, and every map dimension derives from
        // it. A size of 32 gives tileHalfHeight 16, tileHalfWidth 16, tileScale 8, mapPixelWidth
        // 32 * 32 = 1024 and mapPixelHeight 16 * 32 = 512.
        tileHalfHeight = (tileSize = new AnimationPlayer(ResourceText.getSprite(196801, true), true).getAnchorX()) / 2;
        tileHalfWidth = tileSize >> 1;
        tileScale = tileHalfHeight >> 1;
        mapPixelWidth = tileSize << 6 >> 1;
        mapPixelHeight = tileHalfHeight << 6 >> 1;
    }

    // Renders the static terrain into the background image, a quarter of the rows per step.
    private final boolean buildBackground(int step)
    {
        // Width and height are the map size after step 10.
        int width = mapPixelWidth;
        int height = mapPixelHeight;

        // The image is created once and kept until releaseResources sets it to null; the loops
        // cover a one-by-one grid.
        if (step == 24 && backgroundImages == null)
        {
            backgroundImages = new Image[1][1];
            for (int row = 0; row < 1; row++)
            {
                for (int col = 0; col < 1; col++)
                {
                    backgroundImages[0][0] = Image.createImage(mapPixelWidth, mapPixelHeight);
                }
            }
        }

        if (step >= 25 && step <= 29)
        {
            for (int row = 0; row < 1; row++)
            {
                for (int col = 0; col < 1; col++)
                {
                    Graphics g = backgroundImages[0][0].getGraphics();

                    if (step == 25)
                    {
                        // Step 25 clears the whole image to the theme's ground colour.
                        switch (terrainTheme) {
                        case 0:
                            g.setColor(2928210);
                            break;
                        case 1:
                            g.setColor(2064698);
                            break;
                        case 2:
                            g.setColor(8905467);
                            break;
                        case 3:
                            g.setColor(3821698);
                            break;
                        default:
                            break;
                        }

                        g.fillRect(0, 0, width, height);
                    }

                    // Tiles are drawn in map coordinates, so the camera is zeroed here; load step
                    // 17 moves it again.
                    cameraX = 0;
                    cameraY = 0;

                    if (step >= 26 && step <= 29)
                    {
                        // Steps 26 to 29 each draw a quarter of the rows. With 76 rows, part 0
                        // covers rows 0 to 19, part 1 covers 19 to 38, part 2 covers 38 to 57 and
                        // part 3 covers 57 to 76; the upper bound is inclusive, so shared rows are
                        // drawn twice.
                        int part = step - 26;
                        int imageWidth = mapPixelWidth;
                        int imageHeight = mapPixelHeight;
                        int startCol = cameraX / tileSize;
                        int startRow = cameraY / tileHalfHeight;
                        int columns = imageWidth / (tileHalfWidth << 1) + 3;
                        int rows = imageHeight / tileScale + 12;
                        // The walk starts two tiles back in x and one in y from the origin;
                        // startCol and startRow are 0 because the camera was just zeroed.
                        int tileX = cameraState[5] - 2 + startCol + startRow;
                        int tileY = cameraState[6] - 1 + startCol - startRow;
                        int firstRow = rows * part >> 2;
                        int lastRow = rows * (part + 1) >> 2;
                        for (int r = 0; r < rows; r++) {
                            int ty = tileY;
                            int tx = tileX;
                            if ((r & 1) == 1) {
                                tileY--;
                            } else {
                                tileX++;
                            }
                            for (int c = 0; c < columns; c++) {
                                ty++;
                                tx++;
                                if (r >= firstRow && r <= lastRow) {
                                    int originX = cameraState[5];
                                    int originY = cameraState[6];
                                    int type = this.tileTypeAt(tx, ty);
                                    // Isometric projection: a step in x moves right by
                                    // tileHalfWidth and down by tileScale, and a step in y moves
                                    // right and up by the same amounts. The tile one step along x
                                    // from the origin lands at (2 * tileHalfWidth, 0).
                                    int screenX = (tx + ty - originX - originY + 1) * tileHalfWidth - cameraX;
                                    int screenY = (tx - ty - originX + originY - 1) * tileScale - cameraY;
                                    int spriteId = tileSpriteId(type, tx, ty);
                                    int shade = 128;
                                    boolean inside = false;
                                    // Rows and columns 0, 1 and 63 are skipped, so the neighbour
                                    // reads at ty - 1 and tx + 1 stay inside the 64-cell array;
                                    // those tiles are not drawn.
                                    if (tx > 1 && tx < 63 && ty > 1 && ty < 63) {
                                        short cell;
                                        int cellType = (cell = tileMap[ty][tx]) >> 8 & 0xff;
                                        inside = true;
                                        // The shade is 127 plus the tile's cost, held between 0
                                        // and 200.
                                        if ((shade = 127 + tileCost[ty][tx]) > 200) {
                                            shade = 200;
                                        }
                                        if (shade < 0) {
                                            shade = 0;
                                        }
                                        int wallShade = shade;
                                        // One height unit lifts the tile by a quarter of
                                        // tileScale; height 8 with tileScale 8 lifts it 16 px.
                                        int lift = (cell & 0xff) * tileScale >> 2;
                                        // Neighbour (tx, ty - 1) appears to the lower left and (tx
                                        // + 1, ty) to the lower right, so their lifts decide how
                                        // far each side wall reaches down.
                                        int liftLeft = (tileMap[ty - 1][tx] & 0xff) * tileScale >> 2;
                                        int liftRight = (tileMap[ty][tx + 1] & 0xff) * tileScale >> 2;
                                        screenY -= lift;
                                        int dx = tx - originX;
                                        int dy = ty - originY;
                                        int leftX = (dx + dy - 1 + 1) * tileHalfWidth - cameraX;
                                        int leftY = (dx - dy + 1 - 1) * tileScale - liftLeft - cameraY;
                                        int rightX = (dx + 1 + dy + 1) * tileHalfWidth - cameraX;
                                        int rightY = (dx + 1 - dy - 1) * tileScale - liftRight - cameraY;
                                        int cellX = dx + originX;
                                        int cellY = dy + originY;
                                        spriteId = tileSpriteId(cellType, cellX, cellY);
                                        int wallY = screenY + tileScale;
                                        int wallStep = tileHalfHeight;
                                        // Half-tile kinds 8, 10 and 11 first draw the neighbouring
                                        // tile's top under the cut, and kind 8 also stacks its own
                                        // wall column.
                                        switch (cellType) {
                                        case 8:
                                            resources.draw(g, screenX, leftY, tileSpriteId(this.tileTypeAt(cellX + 1, cellY - 1), cellX, cellY), shade);
                                            // Wall pieces of type 24 are stacked every
                                            // tileHalfHeight down to the neighbour's top, and the
                                            // last one is capped with type 25.
                                            while (wallY < leftY) {
                                                resources.draw(g, leftX + tileHalfWidth, wallY, tileSpriteId(24, cellX, cellY), wallShade);
                                                if ((wallY += wallStep) >= leftY) {
                                                    resources.draw(g, screenX, leftY, tileSpriteId(25, cellX, cellY), wallShade);
                                                }
                                            }
                                            break;
                                        case 10:
                                            resources.draw(g, screenX, leftY, tileSpriteId(this.tileTypeAt(cellX - 1, cellY - 1), cellX, cellY), shade);
                                            break;
                                        case 11:
                                            resources.draw(g, screenX, rightY, tileSpriteId(this.tileTypeAt(cellX + 1, cellY + 1), cellX, cellY), shade);
                                            break;
                                        default:
                                            break;
                                        }
                                        int leftType = this.tileTypeAt(cellX, cellY - 1);
                                        int rightType = this.tileTypeAt(cellX + 1, cellY);
                                        // Kinds 8 and 10 draw no left face and kind 11 no right
                                        // face. The others draw a face wherever they stand above
                                        // the neighbour, or are level with it for the listed
                                        // neighbour types.
                                        if (cellType != 8) {
                                            if (cellType != 10) {
                                                if (lift > liftLeft || lift == liftLeft && (leftType == 4 || rightType == 3)) {
                                                    resources.draw(g, screenX, screenY + tileScale, tileSpriteId(26, cellX, cellY), shade);
                                                    resources.draw(g, leftX, leftY + tileScale, tileSpriteId(27, cellX, cellY), wallShade);
                                                }
                                                // Faces taller than one piece are filled every
                                                // tileHalfHeight. When the drop exceeds
                                                // tileHalfHeight, a final piece is aligned to the
                                                // neighbour's top.
                                                while (wallY < leftY) {
                                                    if (wallY <= leftY - tileHalfHeight) {
                                                        resources.draw(g, leftX + tileHalfWidth, wallY, tileSpriteId(26, cellX, cellY), shade);
                                                    }
                                                    if ((wallY += wallStep) >= leftY) {
                                                        if (leftY - screenY > tileHalfHeight) {
                                                            resources.draw(g, leftX + tileHalfWidth, leftY - tileHalfHeight, tileSpriteId(26, cellX, cellY), shade);
                                                        }
                                                        resources.draw(g, leftX, leftY + tileScale, tileSpriteId(27, cellX, cellY), wallShade);
                                                    }
                                                }
                                            }
                                            if (cellType != 11) {
                                                if (lift > liftRight || lift == liftRight && (rightType == 5 || rightType == 2)) {
                                                    resources.draw(g, screenX, screenY + tileScale, tileSpriteId(28, cellX, cellY), shade);
                                                    resources.draw(g, rightX, rightY + tileScale, tileSpriteId(29, cellX, cellY), wallShade);
                                                }
                                                int rightWallY = screenY + tileScale;
                                                while (rightWallY < rightY) {
                                                    if (rightWallY <= rightY - tileHalfHeight) {
                                                        resources.draw(g, rightX - tileHalfWidth, rightWallY, tileSpriteId(28, cellX, cellY), shade);
                                                    }
                                                    if ((rightWallY += wallStep) >= rightY) {
                                                        if (rightY - screenY > tileHalfHeight) {
                                                            resources.draw(g, rightX - tileHalfWidth, rightY - tileHalfHeight, tileSpriteId(28, cellX, cellY), shade);
                                                        }
                                                        resources.draw(g, rightX, rightY + tileScale, tileSpriteId(29, cellX, cellY), wallShade);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // The tile top is drawn last so it covers the upper edge of
                                    // its own walls.
                                    if (inside) {
                                        resources.draw(g, screenX, screenY + tileScale, spriteId, shade);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return true;
    }

    private void setGameState(int state)
    {
        // Every state change records savedState for resume and restarts getStateTime.
        gameState = state;
        savedState = gameState;
        stateStartClock = clock;

        new StringBuffer().append("Engine.changeGameState(").append(state).append(")").toString();

        switch (state)
        {
        case 0:
        {
            // Aiming starts with the aim sprite on the ball. The hole returns to state 1, and the
            // aim points at any zone target.
            aimSprite.x = ballSprite.x;
            aimSprite.y = ballSprite.y;
            aimSprite.z = ballSprite.z;

            Sprite hole;
            if ((hole = findSprite(1)) != null) {
                hole.setState(1);
            }
            ballSprite.setState(1);
            aimSprite.setState(1);
            resetSlope();
            lastPower = 0;
            strokePower = 0;
            return;
        }
        case 1:
            // Charging starts from zero power.
            lastPower = 0;
            strokePower = 0;
            return;
        case 2:
            // The aim sprite plays its state-5 animation, and state 2 waits until it leaves that
            // state.
            aimSprite.setState(5);
            messageTimer = 0;
            return;
        case 5:
            // The ball plays its state-7 animation while it settles in the hole.
            ballSprite.setState(7);
            return;
        case 6:
            // Result states place the aim sprite 1000 units up and left of the ball, on the
            // ground. State 6 waits for it to leave state 11 and state 7 for it to leave state 12.
            aimSprite.setState(11);
            aimSprite.x = ballSprite.x - 1000;
            aimSprite.y = ballSprite.y - 1000;
            aimSprite.z = groundHeight(aimSprite.x, aimSprite.y);
            penaltyDelayed = false;
            penaltyRunning = false;
            // The first result of any hole ends the instruction messages for later holes.
            if (!practiceMode) {
                practiceMode = true;
                return;
            }
            break;
        case 7:
            aimSprite.setState(12);
            aimSprite.x = ballSprite.x - 1000;
            aimSprite.y = ballSprite.y - 1000;
            aimSprite.z = groundHeight(aimSprite.x, aimSprite.y);
            penaltyDelayed = false;
            penaltyRunning = false;
            if (!practiceMode) {
                practiceMode = true;
            }
            Display.playSound(131075);
            return;
        case 9:
        {
            // The mode-5 menu has four variants, chosen by ResetState.getCurrent() and by whether
            // this is the first hole of the round. It shows holeLimit on the first hole and
            // nextHoleLimit otherwise.
            this.menu = new PageView();
            this.menu.init(1, 4, 1);
            if (this.gameMode == 5) {
                String[] args = new String[1];
                if (ResetState.getCurrent() == 0) {
                    if (this.inPlay) {
                        this.menu.addItem(0, 1, Display.getString(136), (Image[]) null, 0);
                        String pattern = Display.getString(137);
                        args[0] = new StringBuffer().append("").append(this.holeLimit).toString();
                        String text = Display.format(pattern, args);
                        this.menu.addItem(1, 1, new StringBuffer().append("\\n").append(text).toString(), (Image[]) null, 0);
                        this.menu.addItem(2, 1, new StringBuffer().append("\\n").append(Display.getString(138)).toString(), (Image[]) null, 0);
                    } else {
                        this.menu.addItem(0, 1, Display.getString(139), (Image[]) null, 0);
                        String pattern = Display.getString(140);
                        args[0] = new StringBuffer().append("").append(this.nextHoleLimit).toString();
                        String text = Display.format(pattern, args);
                        this.menu.addItem(1, 1, new StringBuffer().append("\\n").append(text).toString(), (Image[]) null, 0);
                        this.menu.addItem(2, 1, new StringBuffer().append("\\n").append(Display.getString(141)).toString(), (Image[]) null, 0);
                    }
                } else if (this.inPlay) {
                    this.menu.addItem(0, 1, Display.getString(129), (Image[]) null, 0);
                    String pattern = Display.getString(130);
                    args[0] = new StringBuffer().append("").append(this.holeLimit).toString();
                    String text = Display.format(pattern, args);
                    this.menu.addItem(1, 1, new StringBuffer().append("\\n").append(text).toString(), (Image[]) null, 0);
                    this.menu.addItem(2, 1, new StringBuffer().append("\\n").append(Display.getString(131)).toString(), (Image[]) null, 0);
                } else {
                    this.menu.addItem(0, 1, Display.getString(132), (Image[]) null, 0);
                    this.menu.addItem(1, 1, new StringBuffer().append("\\n").append(Display.getString(133)).toString(), (Image[]) null, 0);
                    String pattern = Display.getString(134);
                    args[0] = new StringBuffer().append("").append(this.nextHoleLimit).toString();
                    String text = Display.format(pattern, args);
                    this.menu.addItem(2, 1, new StringBuffer().append("\\n").append(text).toString(), (Image[]) null, 0);
                    this.menu.addItem(3, 1, new StringBuffer().append("\\n").append(Display.getString(135)).toString(), (Image[]) null, 0);
                }
            }

            this.layoutMenu();
            break;
        }
        case 17:
            // The ball's state 4 plays while state 17 waits for it to reach state 7.
            ballSprite.setState(4);
            return;
        case 19:
            // Clearing inputFlags means a launch needs a fresh press, because handleKey only
            // clears the launch bit when the flags are cleared.
            holeFlashActive = true;
            inputFlags = 0;
            return;
        case 20:
            System.out.println("Ball in hole.");
            return;
        default:
            break;
        }
    }

    private Sprite findSprite(int type)
    {
        // Scans the objects in list order and returns the first one of type 1, or null when there
        // is none.
        int count = this.objects.size();
        for (int i = 0; i < count; i++)
        {
            Sprite obj;
            if ((obj = (Sprite) this.objects.elementAt(i)).type == 1)
            {
                return obj;
            }
        }
        return null;
    }

    public static int getTile(int row, int col)
    {
        // pathTable is set at load step 31, and only for levels with a type-123 object.
        return pathTable[row][col];
    }

    public final int getClock()
    {
        return clock;
    }

    private final int getStateTime()
    {
        // Milliseconds of tick time since the last setGameState.
        return clock - stateStartClock;
    }

    private void showResults()
    {
        // Builds the result menu for state 10 (after a hole) or state 11 (challenge failure),
        // after first recording the hole with LevelState or GameScreen.
        switch (gameState)
        {
        case 10:
        {
            if (DcChallengeScreen.isChallengeMode())
            {
                // A card is added only when the challenge deck reaches its end.
                if (LevelState.isAtEnd()) {
                    LevelState.addCards();
                }
            }
            else {
                // The hole is recorded first so that isRoundOver counts it.
                GameScreen.finishHole();
                if (GameScreen.isRoundOver()) {
                    GameScreen.finishRound();
                }
            }

            screen.clearTextLines();
            // Totals include this hole before the last-hole screen reads them.
            this.totalStrokes += this.strokes;
            if (this.gameMode == 2)
                this.totalSecondsLost += this.secondsLost;
            if (this.gameMode == 4)
                this.totalHoleCount += this.holeCount;
            this.menu = new PageView();
            this.menu.init(1, 7, 1);
            int mode;
            if (DcChallengeScreen.isChallengeMode()) {
                mode = 1;
            } else {
                mode = GameScreen.getMode();
            }

            if (DcChallengeScreen.isChallengeMode())
            {
                int current = LevelState.getCursor();
                int total = LevelState.getDeckSize();
                String[] args = new String[2];
                // lastMove marks the final result of the challenge deck.
                if (LevelState.isAtEnd())
                    this.lastMove = true;
                else
                    this.lastMove = false;

                this.menu.addItem(0, 1, Display.getString(60), (Image[]) null, 0);
                String pattern = Display.getString(142);
                args[0] = new StringBuffer().append("").append(current).toString();
                args[1] = new StringBuffer().append("").append(total).toString();
                String text = Display.format(pattern, args);
                this.menu.addItem(1, 1, new StringBuffer().append("\\n").append(text).toString(), (Image[]) null, 0);
                switch (LevelState.getMode())
                {
                case 0:
                    text = Display.getString(100);
                    break;
                case 1:
                    text = Display.getString(101);
                    break;
                case 2:
                    text = Display.getString(102);
                    break;
                default:
                    break;
                }
                this.menu.addItem(2, 1, text, (Image[]) null, 0);
                if (this.lastMove)
                {
                    String bestPattern = Display.getString(118);
                    args[0] = new StringBuffer().append("").append(LevelState.getRemaining()).toString();
                    args[1] = new StringBuffer().append("").append(LevelState.getItemCount()).toString();
                    String result = Display.format(bestPattern, args);
                    this.menu.addItem(3, 1, new StringBuffer().append("\\n").append(result).toString(), (Image[]) null, 0);
                    this.menu.addItem(4, 1, new StringBuffer().append("\\n").append(Display.getString(64)).toString(), (Image[]) null, 0);
                } else
                {
                    String strokePattern = Display.getString(143);
                    args[0] = new StringBuffer().append("").append(this.strokes).toString();
                    args[1] = new StringBuffer().append("").append(this.holeLimit).toString();
                    String result = Display.format(strokePattern, args);
                    this.menu.addItem(3, 1, new StringBuffer().append("\\n").append(result).toString(), (Image[]) null, 0);
                }
            } else {
                int line = 0;
                // line tracks the next free menu index so the rating rows follow the mode's lines.
                this.menu.centered = true;
                String courseName = Display.getString(GameScreen.getCourseTextId());
                String modeName = null;
                switch (mode)
                {
                case 1:
                    modeName = Display.getString(112);
                    break;
                case 2:
                    modeName = Display.getString(113);
                    break;
                case 3:
                    modeName = Display.getString(114);
                    break;
                case 4:
                    modeName = Display.getString(115);
                    break;
                case 5:
                    modeName = Display.getString(116);
                    break;
                default:
                    break;
                }
                int currentHole = GameScreen.getCurrentHole();
                int holeTotal = GameScreen.getHoleCount();
                String[] args = new String[2];
                if (GameScreen.isRoundOver())
                    this.lastMove = true;
                else
                    this.lastMove = false;

                this.menu.addItem(0, 1, courseName, (Image[]) null, 0);
                this.menu.addItem(1, 1, "", (Image[]) null, 0);
                this.menu.addItem(2, 1, modeName, (Image[]) null, 0);

                // The hole counter appears only mid-round, so on the last hole the mode line moves
                // up to index 3 and line ends one lower.
                if (!lastMove) {
                    String pattern = Display.getString(142);
                    args[0] = new StringBuffer().append("").append(currentHole).toString();
                    args[1] = new StringBuffer().append("").append(holeTotal).toString();
                    String text = Display.format(pattern, args);
                    this.menu.addItem(3, 1, text, (Image[]) null, 0);
                }

                switch (mode)
                {
                case 1:
                {
                    String pattern = Display.getString(143);
                    // Mode 1 shows round strokes against round par on the last hole, and this
                    // hole's strokes against its limit otherwise.
                    if (lastMove) {
                        args[0] = new StringBuffer().append("").append(this.totalStrokes).toString();
                        args[1] = new StringBuffer().append("").append(GameScreen.getTotalPar()).toString();
                    } else {
                        args[0] = new StringBuffer().append("").append(this.strokes).toString();
                        args[1] = new StringBuffer().append("").append(this.holeLimit).toString();
                    }
                    String text = Display.format(pattern, args);
                    if (lastMove) {
                        this.menu.addItem(3, 1, new StringBuffer().append("\\n").append(text).toString(), (Image[]) null, 0);
                        line = 4;
                        break;
                    }
                    this.menu.addItem(4, 1, new StringBuffer().append("\\n").append(text).toString(), (Image[]) null, 0);
                    line = 5;
                    break;
                }
                case 2:
                {
                    String pattern;
                    if (lastMove) {
                        args[0] = new StringBuffer().append("").append(this.totalSecondsLost).toString();
                        args[1] = new StringBuffer().append("").append(GameScreen.getTotalTime()).toString();
                        pattern = Display.getString(145);
                    } else {
                        (args = new String[1])[0] = new StringBuffer().append("").append(this.secondsLeft).toString();
                        pattern = Display.getString(144);
                    }
                    String text = Display.format(pattern, args);
                    if (lastMove) {
                        this.menu.addItem(3, 1, new StringBuffer().append("\\n").append(text).toString(), (Image[]) null, 0);
                        line = 4;
                    } else {
                        this.menu.addItem(4, 1, new StringBuffer().append("\\n").append(text).toString(), (Image[]) null, 0);
                        line = 5;
                    }

                    // The bonus line takes index 4 and moves the rating down to index 5.
                    if (lastMove && this.bonusSeconds > 0) {
                        String[] bonusArgs;
                        (bonusArgs = new String[1])[0] = new StringBuffer().append("").append(this.bonusSeconds).toString();
                        String bonusText = Display.format(Display.getString(146), bonusArgs);
                        this.menu.addItem(4, 1, bonusText, (Image[]) null, 0);
                        line = 5;
                    }
                    break;
                }
                case 3:
                {
                    String[] scoreArgs;
                    (scoreArgs = new String[1])[0] = new StringBuffer().append("").append(this.score).toString();
                    String text = Display.format(Display.getString(147), scoreArgs);
                    if (lastMove)
                    {
                        this.menu.addItem(3, 1, new StringBuffer().append("\\n").append(text).toString(), (Image[]) null, 0);
                        line = 4;
                        break;
                    }
                    this.menu.addItem(4, 1, new StringBuffer().append("\\n").append(text).toString(), (Image[]) null, 0);
                    line = 5;
                    break;
                }
                case 4:
                {
                    String pattern = Display.getString(148);
                    if (lastMove) {
                        args[0] = new StringBuffer().append("").append(this.totalHoleCount).toString();
                        // Mode 4 needs 14 pickups per hole, so a 9-hole round shows a target of
                        // 126.
                        args[1] = new StringBuffer().append("").append(holeTotal * 14).toString();
                    } else {
                        args[0] = new StringBuffer().append("").append(this.holeCount).toString();
                        args[1] = "14";
                    }
                    String text = Display.format(pattern, args);
                    if (lastMove) {
                        this.menu.addItem(3, 1, new StringBuffer().append("\\n").append(text).toString(), (Image[]) null, 0);
                        line = 4;
                        break;
                    }
                    this.menu.addItem(4, 1, new StringBuffer().append("\\n").append(text).toString(), (Image[]) null, 0);
                    line = 5;
                    break;
                }
                case 5:
                {
                    if (lastMove) {
                        args[0] = new StringBuffer().append("").append(this.totalStrokes).toString();
                        args[1] = new StringBuffer().append("").append(this.totalPar).toString();
                    } else {
                        args[0] = new StringBuffer().append("").append(this.strokes).toString();
                        args[1] = new StringBuffer().append("").append(this.holeLimit).toString();
                    }
                    String text = Display.format(Display.getString(143), args);
                    if (lastMove) {
                        this.menu.addItem(3, 1, new StringBuffer().append("\\n").append(text).toString(), (Image[]) null, 0);
                        line = 4;
                        break;
                    }
                    this.menu.addItem(4, 1, new StringBuffer().append("\\n").append(text).toString(), (Image[]) null, 0);
                    line = 5;
                    break;
                }
                default:
                    break;
                }

                // Mode 3 shows the rating only on the last screen.
                if ((this.gameMode != 3) || ((this.gameMode == 3) && (this.lastMove))) {
                    int rating;
                    String title;
                    if (this.lastMove) {
                        rating = GameScreen.getRoundRating();
                        title = Display.getString(150);
                    } else {
                        rating = GameScreen.getHoleRating();
                        title = Display.getString(149);
                    }

                    this.menu.addItem(line, 1, new StringBuffer().append("\\n").append(title).toString(), (Image[]) null, 0);
                    AnimationPlayer[] icons = new AnimationPlayer[5];

                    // Rating r gives r filled icons, then 5 - r empty ones; a rating of 3 gives
                    // three filled and two empty.
                    for (int i = 0; i < rating; i++) {
                        icons[i] = this.filledSlotIcon;
                        this.filledSlots++;
                    }

                    for (int i = rating; i < 5; i++) {
                        icons[i] = this.emptySlotIcon;
                        this.emptySlots++;
                    }

                    this.menu.setSlots(line + 1, this.optionValues, this.optionCounts, null, icons);
                }
            }

            this.layoutMenu();
            if (this.lastMove)
            {
                Display.playSound(131073);
            }
            return;
        }
        case 11:
        {
            // Challenge failure lists the deck position, the difficulty and five option lines;
            // outside challenge mode the menu stays empty.
            this.menu = new PageView();
            this.menu.init(1, 8, 1);
            if (DcChallengeScreen.isChallengeMode()) {
                int current = LevelState.getCursor();
                int total = LevelState.getDeckSize();
                String[] args = new String[2];
                this.menu.addItem(0, 1, Display.getString(60), (Image[]) null, 0);
                String pattern = Display.getString(142);
                args[0] = new StringBuffer().append("").append(current).toString();
                args[1] = new StringBuffer().append("").append(total).toString();
                String text = Display.format(pattern, args);
                this.menu.addItem(1, 1, new StringBuffer().append("\\n").append(text).toString(), (Image[]) null, 0);
                switch (LevelState.getMode())
                {
                case 0:
                    text = Display.getString(100);
                    break;
                case 1:
                    text = Display.getString(101);
                    break;
                case 2:
                    text = Display.getString(102);
                    break;
                default:
                    break;
                }

                this.menu.addItem(2, 1, new StringBuffer().append(text).append("\\n").toString(), (Image[]) null, 0);
                this.menu.addItem(3, 1, Display.getString(151), (Image[]) null, 0);
                this.menu.addItem(4, 1, new StringBuffer().append(Display.getString(152)).append("\\n").toString(), (Image[]) null, 0);
                this.menu.addItem(5, 1, Display.getString(153), (Image[]) null, 0);
                this.menu.addItem(6, 1, new StringBuffer().append(Display.getString(154)).append("\\n").toString(), (Image[]) null, 0);
                this.menu.addItem(7, 1, Display.getString(155), (Image[]) null, 0);
            }
            this.layoutMenu();
            break;
        }
        default:
            break;
        }
    }

    public static void setScreenSize(int width, int height)
    {
        // Screen size used by the camera bands and clamp and by buildTerrain step 10, so it must
        // be set before loading.
        cameraState[0] = width;
        cameraState[1] = height;
    }

    public final void setBallPower(int aimType, int power, int depth)
    {
        // Resets the power scale to 100 percent and the trace depth to 7 on every setup.
        this.powerScale = 100;
        this.aimDepth = 7;

        // aimSprite must already exist, so loadLevel calls this only after creating it.
        aimSprite.setup(aimSprite.x, aimSprite.y, aimSprite.z, aimType);

        if (arrowSprite != null) {
            arrowSprite.dispose();
            arrowSprite = null;
        }
        // The arrow that paint draws under menus depends on the current character, 0 or 1.
        switch (ResetState.getCurrent())
        {
        case 0:
            arrowSprite = new AnimationPlayer(196905);
            return;
        case 1:
            arrowSprite = new AnimationPlayer(196906);
            break;
        default:
            break;
        }
    }

    public final int getStrokes()
    {
        return this.strokes;
    }

    private void refreshSprites()
    {
        // Puts each non-null object into state 1.
        for (int ix = 0; ix < this.objects.size(); ix++)
        {
            Sprite spr;
            if ((spr = (Sprite) this.objects.elementAt(ix)) != null) {
                spr.setState(1);
            }
        }
    }

    private void updateInterval(int step)
    {
        // Step 17 frames the camera once with no input; redrawNeeded stays false, so nothing is
        // drawn yet.
        if (step == 17) {
            this.updateCamera(0);
            redrawNeeded = false;
        }
        else if (step == 18) {
            // Step 18 drops every object to the ground height under it.
            int count = this.objects.size();
            for (int i = 0; i < count; i++)
            {
                Sprite obj = (Sprite) this.objects.elementAt(i);
                obj.z = groundHeight(obj.x, obj.y);
            }
        }

        // Step 19 places the ball at the respawn point, which step 7 set to the tee.
        if (step == 19)
            resetBallState();
    }

    public final int update(int delta)
    {
        // The restart flag raised by an exit request is lowered again on the next call.
        if (this.restartRequested)
        {
            this.restartRequested = false;
        }

        // Only one pending request is handled per call, in the order left soft key, right soft
        // key, menu key, exit, then the two shortcuts. A call that handles a request skips the
        // whole simulation.
        if (leftSoftPending)
        {
            leftSoftPending = false;
            // Left soft key: the intro menu leads to the mode-5 menu in mode 5 and to play (15)
            // otherwise, the mode-5 menu leads to play, and a result screen leaves the hole with
            // state 12.
            if (this.gameState == 8)
            {
                if (gameMode == 5) {
                    setGameState(9);
                }
                else
                {
                    setGameState(15);
                    this.softKeysDirty = true;
                }
            }
            else if (this.gameState == 9)
            {
                setGameState(15);
                this.softKeysDirty = true;
            }
            else if (this.gameState == 10)
            {
                redrawNeeded = false;
                inPlay = false;
                // Assigned directly, so savedState and stateStartClock keep the result state's
                // values.
                gameState = 12;
            }
        }
        else if (rightSoftPending)
        {
            rightSoftPending = false;
            // On the challenge failure screen, the right soft key leaves with state 13 and the
            // menu key with state 14.
            if (this.gameState == 11)
            {
                redrawNeeded = false;
                inPlay = false;
                gameState = 13;
            }
        }
        else if (menuKeyPending)
        {
            menuKeyPending = false;
            if (this.gameState == 11)
            {
                redrawNeeded = false;
                inPlay = false;
                gameState = 14;
            }
        }
        else if (this.exitRequest)
        {
            this.exitRequest = false;

            // Exit stops sound, hides the level, records its state and relabels soft key 13 before
            // entering state 21.
            Display.stopAll();
            SoundPlayer.hide();
            screen.hideLevel(true);
            screen.recordState();
            this.restartRequested = true;
            Display.setSoftKeyLabel(13, Display.getString(6));
            gameState = 21;
        }
        else if (this.keyUpRequested)
        {
            // Shortcut that sinks the ball. The ball drops onto the hole with a small upward speed
            // and counts at least one stroke; in mode 4 the pickup count is set to the full 14.
            this.keyUpRequested = false;
            this.softKeysDirty = true;
            this.messageTimer = 0;
            if (this.strokes == 0)
                this.strokes = 1;
            if (this.gameMode == 4)
            {
                this.holeCount = 14;
            }

            Sprite start;
            (start = findSprite(1)).setState(2);
            ballSprite.x = start.x;
            ballSprite.y = start.y;
            ballSprite.z = start.z;
            ballSprite.vx = 0;
            ballSprite.vy = 0;
            ballSprite.vz = 10;
            setGameState(4);
            this.moveObject(ballSprite);

            if (this.gameMode == 4)
            {
                wakeHazards();
            }
        }
        else if (this.keyDownRequested)
        {
            // Shortcut that fails the hole. Mode 2 empties the timer and other modes use up the
            // strokes; the queued 5 turns into state 7 on the next tick.
            this.keyDownRequested = false;
            this.softKeysDirty = true;

            failHole();
            messageTimer = 0;
            if (this.gameMode == 2)
                this.timeLimit = 0;
            else
                this.strokes = this.holeLimit;
            this.pendingState = 5;
        }
        else
        {
            // Menus animate with the real delta.
            if ((gameState == 8 || gameState == 9 || gameState == 10 || gameState == 11) && menu != null) {
                menu.update(delta);
            }

            // Objects animate with the real delta on every call, independent of the 20 ms ticks.
            for (int i = 0; i < this.objects.size(); i++)
            {
                Sprite spr = (Sprite) this.objects.elementAt(i);
                spr.update(delta);
            }

            // With holeLimit of 10 or more, energy drains by 1000 / holeLimit for each full second
            // in play after the first stroke, which is 100 per second at a limit of 10. Below 10,
            // state 3 charges per stroke instead. Subtracting 1000 keeps the leftover
            // milliseconds.
            if (hasEnoughHoles() && this.strokes > 0 && (this.gameState == 0 || this.gameState == 1 || this.gameState == 3 || this.gameState == 4)) {
                this.energyTick += delta;
                if (this.energyTick > 1000) {
                    this.energyTick -= 1000;
                    int drain = 1000 / this.holeLimit;
                    this.energy -= drain;
                    if (this.energy < 1000) {
                        this.energy = this.energy;
                    }
                }
            }

            // Advances the hole animation that paint shows, until it finishes.
            if (this.puttHintActive) {
                if ((this.gameMode != 3) && (this.strokes == 1)) {
                    this.holeInOneAnim.advance(delta);
                    if (this.holeInOneAnim.isFinished()) {
                        this.puttHintActive = false;
                    }
                } else {
                    this.holeAnim.advance(delta);
                    if (this.holeAnim.isFinished()) {
                        this.puttHintActive = false;
                    }
                }
            }

            if (effectActive)
            {
                // The effect rewinds when done, so the next launch shows it from the start.
                effectSprite.advance(delta);
                if (effectSprite.isFinished())
                {
                    effectActive = false;
                    effectSprite.restart(0);
                }
            }

            // The mode-2 clock runs outside menus, results and the ball-in-hole states, only after
            // the first stroke, and never below 0; updateTimer then recomputes secondsLeft.
            if ((this.gameMode == 2) && (this.gameState != 8) && (this.gameState != 10) && (this.gameState != 11) && (this.gameState != 5) && (this.gameState != 20) && (this.gameState != 6) && (this.gameState != 7))
            {
                if (this.firstStrokeDone && this.timeLimit > 0)
                {
                    this.timeLimit -= delta;
                    if (this.timeLimit < 0) {
                        this.timeLimit = 0;
                    }
                }
                updateTimer();
            }

            // When the warning meter finishes, the blink cycle starts with a 300 ms delay in mode
            // 1 and 200 in mode 2; modes 3 and 5 keep their current blinkTimer.
            if (flagMeterActive) {
                flagMeter.advance(delta);
                if (flagMeter.isFinished()) {
                    flagMeterActive = false;
                    if (gameMode != 4) {
                        penaltyDelayed = true;
                        if (gameMode == 1) blinkTimer = 300;
                        else if (gameMode == 2) blinkTimer = 200;
                    }
                }
            }

            // In mode 4, the stroke warning meter starts the cycle with a 300 ms delay.
            if (secondFlagMeterActive) {
                secondFlagMeter.advance(delta);
                if (secondFlagMeter.isFinished()) {
                    secondFlagMeterActive = false;
                    if (gameMode == 4) {
                        penaltyDelayed = true;
                        blinkTimer = 300;
                    }
                }
            }

            // Alternates the mode icon between its two blink phases.
            if ((penaltyDelayed) || (penaltyRunning)) {
                // Delay and running phase lengths per mode are: mode 2 200 and 100 ms, mode 3 3000
                // and 300, mode 5 300 and 150, and modes 1 and 4 300 and 150. skipPenalty ends the
                // cycle after one running phase.
                blinkTimer -= delta;
                if (blinkTimer <= 0) {
                    if (penaltyDelayed) {
                        penaltyDelayed = false;
                        penaltyRunning = true;
                        if ((gameMode != 1) && (gameMode != 4)) {
                            if (gameMode == 2) {
                                blinkTimer = 100;
                            } else if (gameMode == 3) {
                                blinkTimer = 300;
                            } else if (gameMode == 5) {
                                blinkTimer = 150;
                            }
                        } else {
                            blinkTimer = 150;
                        }
                    } else if (penaltyRunning) {
                        penaltyRunning = false;
                        if (skipPenalty) {
                            skipPenalty = false;
                        } else {
                            penaltyDelayed = true;
                            if ((gameMode != 1) && (gameMode != 4)) {
                                if (gameMode == 2) {
                                    blinkTimer = 200;
                                } else if (gameMode == 3) {
                                    blinkTimer = 3000;
                                } else if (gameMode == 5) {
                                    blinkTimer = 300;
                                }
                            } else {
                                blinkTimer = 300;
                            }
                        }
                    }
                }
            }
            // Warnings start when aiming the last allowed stroke (modes 1, 4 and 5), when 5
            // seconds remain (mode 2) or at the sixth pickup (mode 4), never while a blink cycle
            // runs.
            switch (gameMode) {
            case 1:
                if ((gameState == 0) && (strokes == holeLimit - 1) && (!penaltyDelayed) && (!penaltyRunning)) {
                    flagMeterActive = true;
                }
                break;
            case 2:
                if ((secondsLeft == 5) && (!penaltyDelayed) && (!penaltyRunning)) {
                    flagMeterActive = true;
                }
                break;
            case 4:
                if ((holeCount == 6) && (!penaltyDelayed) && (!penaltyRunning)) {
                    flagMeterActive = true;
                }
                if ((gameState == 0) && (strokes == holeLimit - 1) && (!penaltyDelayed) && (!penaltyRunning)) {
                    secondFlagMeterActive = true;
                }
                break;
            case 5:
                if ((gameState == 0) && (strokes == holeLimit - 1) && (!penaltyDelayed) && (!penaltyRunning)) {
                    flagMeterActive = true;
                }
                break;
            default:
                break;
            }

            if (this.holeFlashActive)
            {
                this.holeFlash.advance(delta);
            }
            // The message timer runs only after the intro.
            if ((!this.inTeeMode) && (this.messageTimer > 0))
            {
                this.messageTimer -= delta;
            }
            // From 5000 ms into the hole on, the soft keys are rebuilt on every call.
            this.elapsedTime += delta;
            if (this.elapsedTime >= 5000) {
                this.softKeysDirty = true;
            }
            // The clock stays within 120 ms behind and 20 ms ahead of elapsed time, so one call
            // runs at most six ticks. With the two equal, a 50 ms delta runs three ticks and
            // leaves the clock 10 ms ahead; the next 50 ms runs two ticks.
            if (this.clock < this.elapsedTime - 120)
            {
                this.clock = this.elapsedTime - 120;
            }
            if (this.clock > this.elapsedTime + 20)
            {
                this.clock = this.elapsedTime + 20;
            }
            // Fixed 20 ms logic ticks.
            while (this.clock < this.elapsedTime)
            {
                this.clock += 20;
                // A queued state takes effect at the start of the next tick: 4 becomes state 6 and
                // 5 becomes state 7.
                if (this.pendingState != -1)
                {
                    int next = this.pendingState;
                    this.pendingState = -1;
                    switch (next)
                    {
                    case 4:
                        this.setGameState(6);
                        break;
                    case 5:
                        this.setGameState(7);
                        break;
                    default:
                        break;
                    }
                }
                // All states in this tick read the same key snapshot.
                int keys = this.inputFlags;

                switch (this.gameState)
                {
                case 0:
                    // Aiming starts only once the intro has ended.
                    if (!this.inTeeMode) {
                        if (checkTimeout()) {
                            failHole();
                            this.pendingState = 5;
                        }
                        else {
                            // The respawn point follows the resting ball, so a lost ball returns
                            // to its last stop.
                            cameraState[2] = ballSprite.x;
                            cameraState[3] = ballSprite.y;

                            // While message 184 shows, aiming ignores input until a scroll key in
                            // updateCamera replaces it with 185. A rotate key then brings up 186,
                            // and from then on the controls work.
                            if (!this.practiceMode) {
                                if (this.messageId == 184 || this.messageId != 186 && (keys & 0x40) == 0 && (keys & 0x80) == 0) {
                                    break;
                                }
                                if (this.messageId != 186)
                                    this.showMessage(186);
                            }

                            // Rotation speeds up while a key is held: after 8 ticks the torque is
                            // 8 and the angle moves 2 units per tick, up to 15 at the cap of 60.
                            // Reversing direction restarts from zero.
                            if ((keys & 0x40) != 0) {
                                if (spinTorque < 0)
                                    spinTorque = 0;
                                if (spinTorque < 60)
                                    spinTorque++;
                                aimSprite.angle += spinTorque >> 2;
                            } else if ((keys & 0x80) != 0) {
                                if (spinTorque > 0)
                                    spinTorque = 0;
                                if (spinTorque > -60)
                                    spinTorque--;
                                aimSprite.angle += spinTorque >> 2;
                            } else if ((keys & 0x400) != 0) {
                                this.setGameState(1);
                            } else {
                                spinTorque = 0;
                            }
                        }
                    }
                    break;
                case 1:
                {
                    if (checkTimeout()) {
                        failHole();
                        pendingState = 5;
                        break;
                    }
                    int held;
                    // Releasing within 150 ms returns to aiming, so a tap never shoots.
                    if ((held = this.clock - this.stateStartClock) < 150) {
                        if ((keys & 0x400) == 0) {
                            this.setGameState(0);
                        }
                        break;
                    }
                    int power;
                    // Power climbs about 0.65 per millisecond after the first 150 ms, peaks at
                    // 1023, falls back, and repeats about every 3150 ms; holding for 650 ms gives
                    // 500 * 333 >> 9 = 325.
                    if ((power = (held - 150) * 333 >> 9 & 0x7FF) > 1023) {
                        power = 2047 - power;
                    }
                    this.strokePower = power;
                    // On release, the power bar's frame is passed to the guide animation and state
                    // 2 begins; while the key is held, lastPower keeps the latest force.
                    int force = power * this.powerScale / 100;
                    if ((keys & 0x400) == 0) {
                        this.aimGuide.restart(this.powerFill.getFrameIndex());
                        this.setGameState(2);
                        break;
                    }
                    this.lastPower = force;
                    break;
                }
                case 2:
                    if (checkTimeout()) {
                        failHole();
                        this.pendingState = 5;
                        break;
                    }
                    // The strike happens when the aim sprite leaves its state-5 animation.
                    if (aimSprite.state != 5) {
                        System.out.println(new StringBuffer().append("Stroke power == ").append(this.strokePower).toString());
                        this.setGameState(3);

                        // The first mode-2 stroke starts one blink cycle of the mode icon.
                        if (!this.firstStrokeDone) {
                            this.firstStrokeDone = true;
                            if (this.gameMode == 2) {
                                this.skipPenalty = true;
                                this.penaltyDelayed = true;
                                this.blinkTimer = 200;
                            }
                        }

                        // Below half power the aim sprite goes straight back to state 1.
                        if (this.strokePower < 512) {
                            aimSprite.setState(1);
                        }
                    }
                    break;
                case 3:
                    // One physics step with the stroke force, then the stroke is counted;
                    // moveObject applies lastPower only in state 3.
                    this.moveObject(ballSprite);
                    this.inputFlags = 0;
                    this.strokes++;
                    this.strokePower = 0;
                    // With a limit under 10, each stroke costs 1000 / (3 * holeLimit) energy,
                    // which is 66 with a limit of 5.
                    if (!hasEnoughHoles()) {
                        this.energy -= 1000 / (3 * this.holeLimit);
                    }
                    this.setGameState(4);
                    break;
                case 4:
                    this.moveObject(ballSprite);
                    // The roll ends when the ball stops, unless moveObject just switched to state
                    // 17 or a type-123 ring holds it. Running out of strokes (outside mode 2) or
                    // out of time fails the hole; otherwise aiming resumes.
                    if ((ballSprite.speed == 0) && (this.gameState != 17) && (!ballLocked)) {
                        if ((this.gameMode != 2) && (this.strokes == this.holeLimit)) {
                            failHole();
                            this.pendingState = 5;
                        }
                        else if (checkTimeout()) {
                            failHole();
                            this.pendingState = 5;
                        } else {
                            this.setGameState(0);
                        }
                    }
                    // With aimAssistEnabled, key bit 0x1000 also drops the ball onto the hole.
                    if (this.aimAssistEnabled && (keys & 0x1000) != 0)
                    {
                        Sprite hole;
                        if ((hole = findSprite(1)) != null) {
                            ballSprite.x = hole.x;
                            ballSprite.y = hole.y;
                            ballSprite.z = hole.z;
                        }
                        ballSprite.vx = 0;
                        ballSprite.vy = 0;
                        ballSprite.vz = 10;
                        if (this.strokes < 1) {
                            this.strokes = 1;
                        }
                        this.setGameState(4);
                        this.moveObject(ballSprite);
                    }
                    break;
                case 5:
                    // After 2000 ms in the hole, the respawn point moves to the ball and state 20
                    // follows.
                    if (this.getStateTime() > 2000)
                    {
                        cameraState[2] = ballSprite.x;
                        cameraState[3] = ballSprite.y;
                        this.setGameState(20);
                    }
                    break;
                case 6:
                    // The hole ends once the aim sprite has left state 11 and the matching hole
                    // animation has finished. Finishing under a limit above 3 lowers nextHoleLimit
                    // by one.
                    if ((aimSprite.state != 11) && (((this.gameMode == 3) && (this.holeAnim.isFinished())) || ((this.gameMode != 3) && (this.strokes == 1) && (this.holeInOneAnim.isFinished())) || ((this.strokes > 1) && (this.holeAnim.isFinished()))))
                    {
                        if ((this.strokes < this.holeLimit) && (this.holeLimit > 3)) {
                            this.nextHoleLimit--;
                        }
                        this.setGameState(10);
                        this.softKeysDirty = true;
                        showResults();
                    }
                    break;
                case 7:
                    if (aimSprite.state != 12)
                    {
                        // A challenge failure shows the failure screen; otherwise mode 5 raises
                        // the next limit, up to 7.
                        if (this.hazardExit) {
                            this.setGameState(11);
                            this.softKeysDirty = true;
                            showResults();
                            break;
                        }
                        if ((this.gameMode == 5) && (this.holeLimit < 7)) {
                            this.nextHoleLimit++;
                        }
                        this.setGameState(10);
                        this.softKeysDirty = true;
                        showResults();
                    }
                    break;
                case 15:
                    // Play starts with the ball at the tee; mode 3 begins with a 3000 ms blink
                    // delay.
                    cameraState[2] = cameraState[7];
                    cameraState[3] = cameraState[8];
                    this.moveObject(ballSprite);
                    this.setGameState(0);
                    this.resetSlope();
                    if (this.gameMode == 3)
                    {
                        this.penaltyDelayed = true;
                        this.blinkTimer = 3000;
                    }
                    this.softKeysDirty = true;
                    break;
                case 17:
                    // The ball respawns once its lost animation reaches state 7.
                    if (ballSprite.state == 7)
                    {
                        resetBallState();
                        this.setGameState(4);
                    }
                    break;
                case 18:
                    // A 1000 ms pause after a teleport before the roll continues.
                    if (this.getStateTime() > 1000)
                    {
                        ballSprite.setState(1);
                        this.setGameState(4);
                    }
                    break;
                case 19:
                    // Launches the ball from a catapult, strength depending on its animation phase.
                    if ((keys & 0x4000000) != 0)
                    {
                        this.holeFlashActive = false;
                        this.effectActive = true;
                        ballSprite.vx = 0;
                        // Launch strength depends on the launcher animation's phase. With a period
                        // of 1000, phase 0 gives push 2000 and upward speed 14000, phase 250 gives
                        // push 0 and 17000, and phase 500 gives push -2000 and 20000.
                        int period = targetObject.animator.getDuration();
                        int phase = targetObject.getAge() % period;
                        int push = (Math.abs(period / 2 - phase) - period / 4) * 2000 / (period / 4);
                        // Types 42 and 43 launch along y and types 44 and 41 along x, each pair in
                        // opposite directions.
                        if (targetObject.type == 42)
                        {
                            ballSprite.vy = push;
                        }
                        else if (targetObject.type == 43)
                        {
                            ballSprite.vy = -push;
                        }
                        else if (targetObject.type == 44)
                        {
                            ballSprite.vx = push;
                        }
                        else if (targetObject.type == 41)
                        {
                            ballSprite.vx = -push;
                        }
                        ballSprite.vz = 20000 - Math.abs(period / 2 - phase) * 2000 * 3 / (period / 2);
                        ballSprite.speed = 1700;
                        // The ball was parked far below the launcher while waiting; it now starts
                        // 15000 above it.
                        ballSprite.z = targetObject.z + 15000;
                        this.inputFlags = 0;
                        targetObject.setState(10);
                        this.moveObject(ballSprite);
                        this.setGameState(4);
                    }
                    break;
                case 20:
                    // The ball is in: the hole animation starts, mode 3 scores, and the result
                    // follows on the next tick.
                    this.puttHintActive = true;
                    if (this.gameMode == 3)
                        this.score++;
                    if (this.strokes == 1)
                    {
                        Display.playSound(131073);
                    }
                    this.pendingState = 4;
                    break;
                default:
                    break;
                }
                // After every tick: one sort pass, challenge blockers woken, and the camera moved
                // with the live key bits.
                this.sortObjects();
                if (DcChallengeScreen.isChallengeMode()) {
                    wakeHazards();
                }
                this.updateCamera(this.inputFlags);
                // Drawing starts in challenge mode and plain play once the intro camera has been
                // aimed at the hole; with an intro screen it starts when the intro menu (8) is up,
                // and in mode 5 when the mode-5 menu (9) is up.
                if (!this.redrawNeeded)
                {
                    if (DcChallengeScreen.isChallengeMode())
                    {
                        if ((inTeeMode) && (this.cameraFollowing)) {
                            this.redrawNeeded = true;
                        }
                    }
                    else if (GameScreen.showsIntro())
                    {
                        if (this.gameState == 8) {
                            this.redrawNeeded = true;
                            this.softKeysDirty = true;
                        }
                    }
                    else if (gameMode == 5)
                    {
                        if (this.gameState == 9) {
                            this.redrawNeeded = true;
                            this.softKeysDirty = true;
                        }
                    }
                    else if ((inTeeMode) && (this.cameraFollowing)) {
                        this.redrawNeeded = true;
                    }
                }
            }
        }
        // Soft key ids match handleKey's type-3 commands: 1 on menus and results, 2 and 7 on the
        // challenge failure screen, 14 during the intro and 9 in play.
        if (this.softKeysDirty)
        {
            Display.clearSoftKeys();
            if ((this.gameState == 8) || (this.gameState == 9) || (this.gameState == 10))
            {
                Display.setSoftKey(1, 0);
            } else if (this.gameState == 11)
            {
                Display.setSoftKey(2, 0);
                Display.setSoftKey(7, 0);
            } else {
                if ((this.gameState == 0) && (this.inTeeMode)) {
                    Display.setSoftKey(14, 0);
                }
                Display.setSoftKey(9, 0);
            }
            this.softKeysDirty = false;
        }
        return gameState;
    }

    private void updateTimer() {
        // secondsLeft is built from four digits that DcChallengeScreen derives from timeLimit: the
        // first three weigh 100, 10 and 1, and a non-zero fourth adds one.
        int previous = this.secondsLeft;
        DcChallengeScreen.setMoneyDigits(this.timeLimit);
        this.secondsLeft = 0;
        this.secondsLeft += 100 * DcChallengeScreen.getMoneyDigit(0);
        this.secondsLeft += 10 * DcChallengeScreen.getMoneyDigit(1);
        this.secondsLeft += DcChallengeScreen.getMoneyDigit(2);
        if (DcChallengeScreen.getMoneyDigit(3) > 0) {
            this.secondsLeft++;
        }
        // Any drop counts once, so going from 12 to 11 and from 12 to 10 both add 1.
        if (previous > this.secondsLeft) {
            this.secondsLost++;
        }
    }

    // Points the aim at the target of the zone the ball lies in.
    private void resetSlope()
    {
        // Positions use 1024 units per tile, so >> 10 gives the tile.
        int tileX = ballSprite.x >> 10;
        int tileY = ballSprite.y >> 10;
        if (elevationSegments != null) {
            int count = elevationSegments.length;
            for (int i = 0; i < count; i++) {
                byte[] zone;
                byte left = (zone = elevationSegments[i])[1];
                byte right = zone[3];
                byte bottom = zone[2];
                byte top = zone[4];
                // The last zone containing the ball wins, and zones exclude their right and bottom
                // edges.
                if (tileX >= left && tileX < right && tileY >= top && tileY < bottom) {
                    // The target is the centre of the zone's target tile.
                    int dx = (zone[0] << 10) + 512 - ballSprite.x;
                    int dy = (zone[5] << 10) + 512 - ballSprite.y;
                    // cosine is the x part of the unit vector times 1024; the OR with 1 avoids a
                    // division by zero when the ball sits on the target.
                    int cosine = (dx << 10) / (FixedMath.sqrt(dx * dx + dy * dy) | 1);
                    int angle = 0;
                    // A nine-bit binary search over the first 512 entries of FixedMath.cosTable,
                    // keeping each bit while the table value there is not below cosine.
                    for (int bit = 256; bit != 0; bit >>= 1) {
                        angle ^= bit;
                        if (FixedMath.cosTable[angle] < cosine) {
                            angle ^= bit;
                        }
                    }
                    // The search covers only a half turn, so a negative dy mirrors the angle;
                    // masking keeps it within 0 to 1023.
                    if (dy < 0) {
                        angle = -angle;
                    }
                    aimSprite.angle = angle & 0x3ff;
                }
            }
        }
        // Any charged force is discarded.
        lastPower = 0;
    }

    private void updateCamera(int keys)
    {
        // The camera moves a quarter tile per step, tripled while the intro is being skipped.
        int step = tileSize >> 2;
        int viewX = cameraX;
        int viewY = cameraY;
        // Normal follow band is 40 to 80 percent of the height and 30 to 70 percent of the width;
        // on a 240 by 320 screen that is 128 to 256 by 72 to 168.
        int top = (cameraState[1] << 2) / 10;
        int bottom = (cameraState[1] << 3) / 10;
        int left = cameraState[0] * 3 / 10;
        int right = cameraState[0] * 7 / 10;
        int targetX = lastTargetX;
        int targetY = lastTargetY;
        // Before aiming starts, the intro aims the camera once at the hole, centred on the screen.
        if (inTeeMode && gameState != 0 && !cameraFollowing) {
            Sprite hole;
            if ((hole = findSprite(1)) != null) {
                targetX = hole.getScreenX() - (Display.getWidth() >> 1);
                targetY = hole.getScreenY() - (Display.getHeight() >> 1);
                cameraFollowing = true;
            }
        } else if (gameState == 0) {
            // In the intro the camera turns to the ball after 2000 ms or on a skip.
            if (inTeeMode) {
                if (skipIntroRequested) {
                    step *= 3;
                    targetX = ballSprite.getScreenX() - (Display.getWidth() >> 1);
                    targetY = ballSprite.getScreenY() - (Display.getHeight() >> 1);
                } else if (getStateTime() >= 2000) {
                    targetX = ballSprite.getScreenX() - (Display.getWidth() >> 1);
                    targetY = ballSprite.getScreenY() - (Display.getHeight() >> 1);
                }
            } else {
                targetX = ballSprite.getScreenX();
                targetY = ballSprite.getScreenY();
            }
        } else if (gameState == 4 || gameState == 5) {
            targetX = ballSprite.getScreenX();
            targetY = ballSprite.getScreenY();
        }
        if (gameState == 0) {
            if (inTeeMode) {
                if (skipIntroRequested || getStateTime() >= 2000) {
                    // After the intro delay the band narrows to 60 to 70 percent of the height and
                    // 40 to 60 percent of the width.
                    top = cameraState[1] * 6 / 10;
                    bottom = cameraState[1] * 7 / 10;
                    left = (cameraState[0] << 2) / 10;
                    right = cameraState[0] * 6 / 10;
                }
            } else {
                // While aiming, the target leads ahead of the ball along the aim direction.
                int cos = FixedMath.cos(aimSprite.angle) << 1;
                int sin = FixedMath.sin(aimSprite.angle) << 1;
                targetX += (cos + sin) * tileSize >> 11;
                targetY += (cos - sin) * tileHalfHeight >> 11;
            }
        }
        if (gameState != 0 && gameState != 19 && gameState != 6 && gameState != 7) {
            // During the intro the view jumps straight to the target; otherwise it moves just
            // enough to bring the target back inside the band.
            if (inTeeMode) {
                if (targetX > 0) {
                    viewX += targetX - viewX;
                } else if (targetX < 0) {
                    viewX -= viewX - targetX;
                }
                if (targetY > 0) {
                    viewY += targetY - viewY;
                } else if (targetY < 0) {
                    viewY -= viewY - targetY;
                }
            } else {
                if (targetX > right) {
                    viewX += targetX - right;
                }
                if (targetY > bottom) {
                    viewY += targetY - bottom;
                }
                if (targetX < left) {
                    viewX -= left - targetX;
                }
                if (targetY < top) {
                    viewY -= top - targetY;
                }
            }
        } else {
            // Result states replace the vertical band with one four half-tiles tall around the old
            // bottom line.
            if (gameState == 6 || gameState == 7) {
                top = bottom - (tileHalfHeight << 1);
                bottom += tileHalfHeight << 1;
            }
            // In the intro the view stays on the hole until 2000 ms pass or the player skips, then
            // glides toward the ball one step per axis per tick until it is within a step.
            if (gameState == 0 && inTeeMode) {
                if (!skipIntroRequested && getStateTime() < 2000) {
                    if (targetX > 0) {
                        viewX += targetX - viewX;
                    } else if (targetX < 0) {
                        viewX -= viewX - targetX;
                    }
                    if (targetY > 0) {
                        viewY += targetY - viewY;
                    } else if (targetY < 0) {
                        viewY -= viewY - targetY;
                    }
                } else {
                    if (targetX > step) {
                        viewX += step;
                    }
                    if (targetY > step) {
                        viewY += step;
                    }
                    if (targetX < -step) {
                        viewX -= step;
                    }
                    if (targetY < -step) {
                        viewY -= step;
                    }
                }
            } else {
                // The first scroll key press while message 184 shows replaces it with 185.
                if (!practiceMode && ((keys & 1) != 0 || (keys & 2) != 0 || (keys & 4) != 0 || (keys & 8) != 0) && messageId == 184) {
                    showMessage(185);
                }
                if (gameState != 6 && gameState != 7) {
                    // Scroll keys move the view diagonally by one step. Without them the view
                    // steps toward the target, which in state 19 is the launcher.
                    if ((keys & 1) != 0) {
                        viewX -= step;
                        viewY -= step;
                    } else if ((keys & 2) != 0) {
                        viewX += step;
                        viewY -= step;
                    } else if ((keys & 4) != 0) {
                        viewX -= step;
                        viewY += step;
                    } else if ((keys & 8) != 0) {
                        viewX += step;
                        viewY += step;
                    } else {
                        if (gameState == 19) {
                            targetX = toScreenX(targetObject.x, targetObject.y);
                            targetY = toScreenY(targetObject.x, targetObject.y, targetObject.z);
                        }
                        if (targetX > right) {
                            viewX += step;
                        }
                        if (targetY > bottom) {
                            viewY += step;
                        }
                        if (targetX < left) {
                            viewX -= step;
                        }
                        if (targetY < top) {
                            viewY -= step;
                        }
                    }
                }
            }
        }
        // The view is clamped to the map; step 10 keeps the map at least as large as the screen.
        if (viewX < 0) {
            viewX = 0;
        }
        if (viewY < 0) {
            viewY = 0;
        }
        if (viewX > mapPixelWidth - cameraState[0]) {
            viewX = mapPixelWidth - cameraState[0];
        }
        if (viewY > mapPixelHeight - cameraState[1]) {
            viewY = mapPixelHeight - cameraState[1];
        }
        cameraX = viewX;
        cameraY = viewY;
        // The intro fly-over ends once the camera has come to rest on the ball.
        if (inTeeMode && gameState == 0 && (skipIntroRequested || getStateTime() >= 2000) && cameraX == lastCameraX && cameraY == lastCameraY) {
            // The intro ends here, and before the first result the aiming instructions begin with
            // message 184.
            inTeeMode = false;
            softKeysDirty = true;
            skipIntroRequested = false;
            if (!practiceMode) {
                holeName = Display.getString(186);
                showMessage(184);
            }
            inputFlags = 0;
        }
        // These values feed the rest test and the default target on the next call.
        lastCameraX = cameraX;
        lastCameraY = cameraY;
        lastTargetX = targetX;
        lastTargetY = targetY;
    }

    // One fixed-point physics step; returns 1 when the object fell, bounced off a wall or was stopped.
    private int moveObject(Sprite obj)
    {
        // Positions are fixed-point with 1024 units per tile, each tick moves them by a quarter of
        // the velocity, and speed is capped at 1700.
        if (obj.speed > 1700) {
            obj.setSpeed(1700);
        }
        short[][] map = tileMap;
        int startX = obj.x;
        int startY = obj.y;
        int startZ = obj.z;
        int tileX = startX >> 10;
        int tileY = startY >> 10;
        int groundType = 0;
        int ground = 0;
        // Ground under the start point is the height byte times 1024 plus the slope. Types 2 and
        // 16 rise with x, 3 and 17 with y, 4 and 18 fall with y, and 5 and 19 fall with x, by up
        // to 4 height units across the tile; height 3, type 2 at x fraction 512 gives 3072 + 2048
        // = 5120.
        if (tileX >= 0 && tileY >= 0 && tileX < 64 && tileY < 64) {
            short cell;
            ground = ((cell = map[tileY][tileX]) & 0xff) << 10;
            switch (groundType = cell >> 8 & 0xff) {
            case 2:
            case 16:
                ground += (startX & 0x3ff) << 2;
                break;
            case 3:
            case 17:
                ground += (startY & 0x3ff) << 2;
                break;
            case 4:
            case 18:
                ground += 1024 - (startY & 0x3ff) << 2;
                break;
            case 5:
            case 19:
                ground += 1024 - (startX & 0x3ff) << 2;
                break;
            default:
                break;
            }
        }
        int height = startZ - ground;
        obj.speed = FixedMath.sqrt(obj.vx * obj.vx + obj.vy * obj.vy);
        // A planar speed below 20 with a vertical speed below 5 stops the object completely.
        if (obj.speed < 20 && obj.vz * obj.vz < 25) {
            obj.speed = 0;
            obj.vx = 0;
            obj.vy = 0;
            obj.vz = 0;
        }
        // Setting the low bit keeps speed non-zero, which state 4 treats as still moving; a fast
        // vertical speed counts as moving.
        if (obj.vz > 375 || obj.vz < -375) {
            obj.speed |= 1;
        }
        int accelX = 0;
        int accelY = 0;
        if (obj.speed > 0) {
            int friction;
            // Friction opposes the velocity with 10 on type 21, 1 on type 20 and 4 elsewhere,
            // clamped so it never reverses an axis. With vx 300 and vy 400 at friction 4 it gives
            // -3 and -4.
            if (groundType == 21) {
                friction = 10;
            } else if (groundType == 20) {
                friction = 1;
            } else {
                friction = 4;
            }
            if ((accelX = -((obj.vx << 10) / obj.speed) * friction >> 10) > 0 && accelX > -obj.vx || accelX < 0 && accelX < -obj.vx) {
                accelX = -obj.vx;
            }
            if ((accelY = -((obj.vy << 10) / obj.speed) * friction >> 10) > 0 && accelY > -obj.vy || accelY < 0 && accelY < -obj.vy) {
                accelY = -obj.vy;
            }
        }
        // Within 256 of the ground, slopes pull 8 per tick downhill, and types 16 to 19 push the
        // object to at least 400 in their direction.
        if (height < 256) {
            switch (groundType) {
            case 2:
                accelX -= 8;
                break;
            case 3:
                accelY -= 8;
                break;
            case 4:
                accelY += 8;
                break;
            case 5:
                accelX += 8;
                break;
            case 16:
                if (obj.vx < 400) {
                    obj.vx = 400;
                }
                break;
            case 17:
                if (obj.vy < 400) {
                    obj.vy = 400;
                }
                break;
            case 18:
                if (obj.vy > -400) {
                    obj.vy = -400;
                }
                break;
            case 19:
                if (obj.vx > -400) {
                    obj.vx = -400;
                }
                break;
            default:
                break;
            }
        }
        // The strike adds the charged force along the aim angle; on type 21 the ball is also
        // lifted by 500.
        if (gameState == 3) {
            accelX += lastPower * FixedMath.cos(aimSprite.angle) >> 9;
            accelY += lastPower * FixedMath.sin(aimSprite.angle) >> 9;
            obj.speed |= 1;
            if (groundType == 21) {
                obj.z += 500;
            }
        }
        obj.vx += accelX;
        obj.vy += accelY;
        obj.x = startX + (obj.vx >> 2);
        obj.y = startY + (obj.vy >> 2);
        obj.z = startZ + (obj.vz >> 2);
        int newTileX = obj.x >> 10;
        int newTileY = obj.y >> 10;
        int newGround = 0;
        int newType = 0;
        if (newTileX >= 0 && newTileY >= 0 && newTileX < 64 && newTileY < 64) {
            // A tile more than 5 height units above the object blocks it. The x move is tested
            // against the old row and the y move against the resulting column; a blocked axis is
            // undone and its speed reversed at three quarters. With z 2048 the limit is 7, so a
            // tile of height 8 blocks.
            int sideHeight = map[tileY][newTileX] & 0xff;
            int limit = (obj.z >> 10) + 5;
            if (sideHeight > limit) {
                obj.vx = -obj.vx * 3 >> 2;
                obj.x = startX;
                newTileX = startX >> 10;
            }
            if ((newGround = map[newTileY][newTileX] & 0xff) > limit) {
                obj.vy = -obj.vy * 3 >> 2;
                obj.y = startY;
                newTileY = startY >> 10;
            }
        }
        if (newTileX >= 0 && newTileY >= 0 && newTileX < 64 && newTileY < 64) {
            short cell;
            // Ground at the new position; slopes here also keep the object moving.
            newGround = ((cell = map[newTileY][newTileX]) & 0xff) << 10;
            switch (newType = cell >> 8 & 0xff) {
            case 2:
            case 16:
                newGround += (obj.x & 0x3ff) << 2;
                obj.speed |= 1;
                break;
            case 3:
            case 17:
                newGround += (obj.y & 0x3ff) << 2;
                obj.speed |= 1;
                break;
            case 4:
            case 18:
                newGround += 1023 - (obj.y & 0x3ff) << 2;
                obj.speed |= 1;
                break;
            case 5:
            case 19:
                newGround += 1023 - (obj.x & 0x3ff) << 2;
                obj.speed |= 1;
                break;
            default:
                break;
            }
        }
        int above;
        // More than 256 above the ground, gravity takes 500 per tick; closer than that, the object
        // is pulled down by half the gap; at or below the ground, the ground type decides.
        if ((above = obj.z - newGround) > 256) {
            obj.vz -= 500;
            obj.speed |= 1;
        } else if (above > 0) {
            obj.vz -= above >> 1;
        } else {
            switch (newType) {
            case 1:
            case 8:
            case 9:
            case 10:
            case 11:
            case 20:
            case 22:
                // Flat types land the object, turning a fall into a bounce at half speed.
                if (obj.vz < 0) {
                    obj.vz = -obj.vz >> 1;
                }
                obj.z = newGround;
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 16:
            case 17:
            case 18:
            case 19:
                // Slopes push back by four times the penetration up to 3096 deep; anything deeper
                // gets a fixed upward kick of 12384.
                if (above > -3096) {
                    obj.vz -= above << 2;
                    obj.z = newGround;
                    break;
                }
                obj.vz += 12384;
                obj.z = newGround;
                break;
            case 6:
            case 21:
                // Types 6 and 21 stop vertical motion.
                obj.vz = 0;
                obj.z = newGround;
                break;
            default:
                // Any other type means no ground. The trace ball just stops and reports it; the
                // real ball becomes lost in state 17, with flag 0x10 when the type is 14.
                if (obj.type == 207) {
                    obj.vx = 0;
                    obj.vy = 0;
                    obj.vz = 0;
                    return 1;
                }
                if (gameState != 17) {
                    if (newType == 14) {
                        ballSprite.flags |= 0x10;
                    }
                    setGameState(17);
                    obj.z = groundHeight(obj.x, obj.y);
                }
                return 1;
            }
        }
        int bounced = 0;
        // Wall segments count only while the object moves and is within 8192 of the ground both
        // before and after the step.
        if (obj.speed > 0 && height < 8192 && above < 8192) {
            int prevY = startY;
            int prevX = startX;
            int hit = 0;
            int nearest = Integer.MAX_VALUE;
            int count = hazardSegments.length;
            for (int i = 0; i < count; i++) {
                short[] wall;
                // Endpoints are stored in half tiles, so << 9 converts them to fixed-point.
                int x1 = (wall = hazardSegments[i])[1] << 9;
                int y1 = wall[2] << 9;
                int x2 = wall[3] << 9;
                int y2 = wall[4] << 9;
                // wall[0] caches half the segment length, which is odd, so doubling it and adding
                // one gives it back whole. Zero, read as a length of 1, means not yet measured, and
                // loadLevel leaves it zero.
                int length = (wall[0] & 0xffff) << 1 | 1;
                int minX;
                int maxX;
                if (x1 < x2) {
                    minX = x1;
                    maxX = x2;
                } else {
                    minX = x2;
                    maxX = x1;
                }
                int minY;
                int maxY;
                if (y1 < y2) {
                    minY = y1;
                    maxY = y2;
                } else {
                    minY = y2;
                    maxY = y1;
                }
                // Only walls whose box, padded by 600, contains the object are tested.
                int boxLeft = minX - 600;
                int boxTop = minY - 600;
                maxX += 600;
                maxY += 600;
                if (obj.x >= boxLeft && obj.x <= maxX && obj.y >= boxTop && obj.y <= maxY) {
                    int boost = 0;
                    // A kind-1 hit adds 130 of speed and a kind-2 hit 200; kind-4 walls are
                    // skipped.
                    switch (wall[5]) {
                    case 0:
                        boost = 0;
                        break;
                    case 1:
                        boost = 130;
                        break;
                    case 2:
                        boost = 200;
                        break;
                    case 4:
                        continue;
                    default:
                        break;
                    }
                    int dx = x2 - x1;
                    int dy = y2 - y1;
                    if (length == 1) {
                        length = FixedMath.sqrt(dx * dx + dy * dy) | 1;
                        // Only the half is kept, to match how it is read back at the top of the loop.
                        wall[0] = (short) (length >> 1);
                    }
                    // dir is the unit direction times 1024. across is the signed distance from the
                    // wall line, and along is the distance along it from x1.
                    int dirX = (dx << 10) / length;
                    int dirY = (dy << 10) / length;
                    int relX = obj.x - x1;
                    int relY;
                    int across = (relY = obj.y - y1) * dirX - relX * dirY >> 10;
                    int along;
                    // Past either end the wall acts as a round post of radius 400 (160000
                    // squared), with its normal taken from the previous position. A later wall
                    // counts only if it is nearer than the nearest so far.
                    if ((along = relX * dirX + relY * dirY >> 10) < 0) {
                        int ex = obj.x - x1;
                        int ey = obj.y - y1;
                        int dist;
                        if ((dist = ex * ex + ey * ey) <= 160000 && dist < nearest) {
                            nearest = dist;
                            int px = prevX - x1;
                            int py = prevY - y1;
                            int plen = FixedMath.sqrt(px * px + py * py) | 1;
                            int nx = (px << 10) / plen;
                            int ny = (py << 10) / plen;
                            int normal = obj.vx * nx + obj.vy * ny >> 10;
                            int tangent = obj.vy * nx - obj.vx * ny >> 10;
                            if (normal < 0) {
                                // A bounce adds 480/256 of the incoming normal speed, leaving 7/8
                                // of it reversed, and keeps 7/8 of the sliding speed; a normal
                                // speed of -400 becomes 350.
                                int out = -normal * 480 >> 8;
                                int slide = -tangent << 5 >> 8;
                                obj.vx += out * nx - slide * ny >> 10;
                                obj.vy += out * ny + slide * nx >> 10;
                                hit = 1;
                                // A kind-2 wall becomes kind 4 after the real ball hits it, which
                                // removes it from collision and from drawing.
                                if (wall[5] == 2 && obj.type != 207) {
                                    wall[5] = 4;
                                }
                            }
                        }
                    } else if (along <= length) {
                        int dist;
                        if ((dist = across * across) <= 160000 && dist < nearest) {
                            nearest = dist;
                            int normal = obj.vy * dirX - obj.vx * dirY >> 10;
                            int tangent = obj.vx * dirX + obj.vy * dirY >> 10;
                            // Only motion toward the wall from the side the object is on bounces.
                            if (normal * across < 0) {
                                int out = -normal * 480 >> 8;
                                int slide = -tangent << 5 >> 8;
                                if (wall[5] == 2 && obj.type != 207) {
                                    wall[5] = 4;
                                }
                                if (wall[5] == 1 && obj.type != 207) {
                                    // Records the hit time for the kind-1 flash.
                                    hazardTimes[i] = clock;
                                }
                                obj.vx += slide * dirX - out * dirY >> 10;
                                obj.vy += slide * dirY + out * dirX >> 10;
                                // The boost is added along the new direction, scaled by the speed
                                // before the bounce.
                                int unitX = (obj.vx << 10) / obj.speed;
                                int unitY = (obj.vy << 10) / obj.speed;
                                obj.vx += boost * unitX >> 10;
                                obj.vy += boost * unitY >> 10;
                                hit = 1;
                            }
                        }
                    } else {
                        int ex = obj.x - x2;
                        int ey = obj.y - y2;
                        int dist;
                        if ((dist = ex * ex + ey * ey) <= 160000 && dist < nearest) {
                            nearest = dist;
                            int px = prevX - x2;
                            int py = prevY - y2;
                            int plen = FixedMath.sqrt(px * px + py * py) | 1;
                            int nx = (px << 10) / plen;
                            int ny = (py << 10) / plen;
                            int normal = obj.vx * nx + obj.vy * ny >> 10;
                            int tangent = obj.vy * nx - obj.vx * ny >> 10;
                            if (normal < 0) {
                                int out = -normal * 480 >> 8;
                                int slide = -tangent << 5 >> 8;
                                obj.vx += out * nx - slide * ny >> 10;
                                obj.vy += out * ny + slide * nx >> 10;
                                hit = 1;
                                if (wall[5] == 2 && obj.type != 207) {
                                    wall[5] = 4;
                                }
                            }
                        }
                    }
                }
            }
            bounced = hit;
            // A real hit adds 10 energy and shows a spark at the hit point; an object in state 7
            // is reused, otherwise a new one is appended.
            if (hit != 0 && obj.type != 207) {
                energy += 10;
                int hitX = obj.x;
                int hitY = obj.y;
                int hitZ = obj.z;
                Sprite spark = null;
                int size = objects.size();
                for (int i = 0; i < size; i++) {
                    Sprite other;
                    if ((other = (Sprite) objects.elementAt(i)).state == 7) {
                        other.setup(hitX, hitY, hitZ, 212);
                        spark = other;
                        break;
                    }
                }
                if (spark == null) {
                    spark = new Sprite(this, hitX, hitY, hitZ, 212);
                    objects.addElement(spark);
                }
                spark.param = 10;
            }
        }
        int result;
        // Objects interact only when no wall bounced the object this step. The trace ball sees
        // only blockers, and objects of width 0 are ignored.
        if (bounced == 0) {
            int size = objects.size();
            for (int i = 0; i < size; i++) {
                Sprite other;
                if ((other = (Sprite) objects.elementAt(i)) != obj && other.width != 0 && (obj.type != 207 || other.type == 25
                        || other.type == 24 || other.type == 33 || other.type == 32 || other.type == 29 || other.type == 28 || other.type == 38
                        || other.type == 37)) {
                    int otherType = other.type;
                    int otherX = other.x;
                    int otherY = other.y;
                    // Nothing interacts while the object is more than 10000 above the ground.
                    if (obj.z - groundHeight(obj.x, obj.y) <= 10000) {
                        switch (otherType) {
                        case 1:
                        case 2:
                        {
                            // Holes (1) and teleports (2) attract within 850 units and capture
                            // within 500, where speed decays by 1/32 per tick. The pull is 45 per
                            // tick, or 100 in mode 3.
                            int outer = 722500;
                            int inner = 250000;
                            int dx = otherX - obj.x;
                            int dy = otherY - obj.y;
                            int dist;
                            if ((dist = dx * dx + dy * dy) < outer) {
                                if (dist >= inner) {
                                    obj.speed |= 1;
                                    int pull;
                                    if (gameMode == 3) {
                                        pull = 100;
                                    } else {
                                        pull = 45;
                                    }
                                    int len = FixedMath.sqrt(dx * dx + dy * dy) | 1;
                                    int nx = (dx << 10) / len;
                                    int ny = (dy << 10) / len;
                                    obj.vx += nx * pull >> 10;
                                    obj.vy += ny * pull >> 10;
                                    obj.speed = FixedMath.sqrt(obj.vx * obj.vx + obj.vy * obj.vy);
                                    if (obj.speed > 1700) {
                                        obj.setSpeed(1700);
                                    }
                                    break;
                                }
                                obj.vx = obj.vx * 31 >> 5;
                                obj.vy = obj.vy * 31 >> 5;
                                // Below speed 500, a hole ends the roll in state 5, and a teleport
                                // moves the object to its exit and pauses in state 18.
                                if (obj.speed < 500) {
                                    if (otherType == 1 && gameState != 5) {
                                        energy = energy;
                                        setGameState(5);
                                        other.setState(2);
                                        Display.playSound(131072);
                                    }
                                    Sprite exit;
                                    if (otherType == 2 && (exit = other.target) != null) {
                                        obj.x = exit.x;
                                        obj.y = exit.y;
                                        obj.z = groundHeight(obj.x, obj.y);
                                        obj.vx = 0;
                                        obj.vy = 0;
                                        obj.vz = 0;
                                        setGameState(18);
                                        other.setState(10);
                                        exit.setState(10);
                                        Display.playSound(131074);
                                    }
                                }
                            }
                            break;
                        }
                        case 4:
                        case 5:
                            // Only a type-5 object in state 1 reacts, switching itself and its
                            // target to state 10.
                            if (other.collides(obj) && otherType != 4 && otherType == 5 && other.state == 1) {
                                other.setState(10);
                                Sprite exit;
                                if ((exit = other.target) != null) {
                                    exit.setState(10);
                                }
                            }
                            break;
                        case 12:
                            // Type 12 adds 5 seconds once, since it leaves state 1. Types 12 and
                            // 13 do nothing in challenge mode.
                            if (!DcChallengeScreen.isChallengeMode() && other.collides(obj) && other.state == 1) {
                                timeLimit += 5000;
                                bonusSeconds += 5;
                                if (ballIcon != null) {
                                    hintFlash.restart(0);
                                }
                                other.setState(4);
                            }
                            break;
                        case 13:
                            if (!DcChallengeScreen.isChallengeMode() && other.collides(obj) && other.state == 1) {
                                // The sixth type-13 pickup wakes the blockers.
                                holeCount++;
                                if (holeCount == 6) {
                                    wakeHazards();
                                }
                                other.setState(4);
                            }
                            break;
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                            // Push zones add 40 per tick along one axis (types 14 to 17) or 30
                            // (types 18 to 21), and keep the object moving.
                            if (other.collides(obj)) {
                                if (other.state == 1) {
                                    other.setState(10);
                                }
                                if (otherType == 14) {
                                    obj.vy += 40;
                                    obj.speed |= 1;
                                    break;
                                }
                                if (otherType == 17) {
                                    obj.vy -= 40;
                                    obj.speed |= 1;
                                    break;
                                }
                                if (otherType == 16) {
                                    obj.vx += 40;
                                    obj.speed |= 1;
                                    break;
                                }
                                if (otherType == 15) {
                                    obj.vx -= 40;
                                    obj.speed |= 1;
                                    break;
                                }
                                if (otherType == 18) {
                                    obj.vy -= 30;
                                    obj.speed |= 1;
                                    break;
                                }
                                if (otherType == 21) {
                                    obj.vy += 30;
                                    obj.speed |= 1;
                                    break;
                                }
                                if (otherType == 20) {
                                    obj.vx -= 30;
                                    obj.speed |= 1;
                                    break;
                                }
                                if (otherType == 19) {
                                    obj.vx += 30;
                                    obj.speed |= 1;
                                }
                            }
                            break;
                        case 22:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                        case 35:
                        case 36:
                        case 37:
                        case 38:
                            if (other.collides(obj)) {
                                // Types 24, 28, 32 and 37 in state 1 reflect x, and types 25, 29,
                                // 33 and 38 reflect y; each also moves the object by its full new
                                // velocity.
                                if (otherType != 22 && otherType != 30 && otherType != 26 && otherType != 35) {
                                    if (otherType != 27 && otherType != 31 && otherType != 36) {
                                        if ((otherType == 24 || otherType == 32 || otherType == 28 || otherType == 37) && other.state == 1) {
                                            obj.vx = -obj.vx;
                                            obj.x += obj.vx;
                                        }
                                        if (otherType != 25 && otherType != 33 && otherType != 29 && otherType != 38 || other.state != 1) {
                                            break;
                                        }
                                        obj.vy = -obj.vy;
                                        obj.y += obj.vy;
                                        break;
                                    }
                                    // Types 27, 31 and 36 trigger on contact. Once triggered for
                                    // over 200 ms, or when the ball is slower than 34, they lose
                                    // the ball with flag 0x40 for type 31 and 8 for the others.
                                    if (other.state == 1) {
                                        other.setState(10);
                                    }
                                    if (other.state == 10 && (other.getAge() > 200 || obj.speed < 34) && gameState != 17) {
                                        if (otherType == 31) {
                                            ballSprite.flags |= 0x40;
                                        } else {
                                            ballSprite.flags |= 8;
                                        }
                                        setGameState(17);
                                    }
                                    break;
                                }
                                // Types 22, 26, 30 and 35 throw the object up by 10000 once they
                                // have been in state 1 for more than 3000 ms.
                                if (other.state == 1 && other.getAge() > 3000) {
                                    obj.vz = 10000;
                                    obj.z += 10000;
                                    other.setState(10);
                                }
                            }
                            break;
                        case 23:
                        case 40:
                            // Types 23 and 40 trigger on contact and lose the ball once they reach
                            // state 10.
                            if (other.collides(obj)) {
                                if (other.state == 1) {
                                    other.setState(8);
                                }
                                if (other.state == 10 && gameState != 17) {
                                    ballSprite.flags |= 0x20;
                                    setGameState(17);
                                }
                            }
                            break;
                        case 34:
                            if (other.collides(obj)) {
                                // Type 34 loses the ball 400 ms after it triggers.
                                if (other.state == 1) {
                                    other.setState(8);
                                }
                                if (other.state == 8 && other.getAge() > 400) {
                                    other.setState(10);
                                    if (gameState != 17) {
                                        ballSprite.flags |= 0x40;
                                        setGameState(17);
                                    }
                                }
                            }
                            break;
                        case 41:
                        case 42:
                        case 43:
                        case 44:
                            // A launcher captures the ball, parks it far below its position and
                            // waits in state 19.
                            if (other.collides(obj) && other.state == 1) {
                                targetObject = other;
                                other.setState(9);
                                ballSprite.vx = 0;
                                ballSprite.vy = 0;
                                ballSprite.vz = 0;
                                ballSprite.x = otherX;
                                ballSprite.y = otherY;
                                ballSprite.z = -150000;
                                setGameState(19);
                            }
                            break;
                        case 123:
                            // The object is held when nearly stopped at a distance between 3584
                            // and 6656 from a type-123 object.
                            if (other.collides(obj) && obj.speed < 20) {
                                int distX = Math.abs(other.x - obj.x);
                                int distY = Math.abs(other.y - obj.y);
                                int dist;
                                if ((dist = FixedMath.sqrt(distX * distX + distY * distY)) < 6656 && dist > 3584) {
                                    ballLocked = true;
                                    obj.speed = 0;
                                }
                            }
                            break;
                        case 5000:
                        case 5001:
                            // The path companions lose the ball on contact.
                            if (other.collides(obj) && gameState != 17) {
                                ballSprite.flags |= 0x20;
                                setGameState(17);
                            }
                            break;
                        default:
                            break;
                        }
                    }
                }
            }
            result = 0;
        } else {
            result = 1;
        }
        // Any stop, bounce or loss of the real ball plays a sound.
        if (obj.type != 207 && result != 0) {
            Display.playSound(-1);
        }
        if (result != 0) {
            return 1;
        }
        return 0;
    }

    private static void resetBallState()
    {
        // Respawns the ball at cameraState[2] and [3] with a small downward speed and speed 1, so
        // state 4 treats it as moving and lets it settle.
        ballSprite.setState(1);
        aimSprite.setState(1);
        ballSprite.x = cameraState[2];
        ballSprite.y = cameraState[3];
        ballSprite.z = groundHeight(ballSprite.x, ballSprite.y);
        ballSprite.vx = 0;
        ballSprite.vy = 0;
        ballSprite.vz = -100;
        ballSprite.speed = 1;
        ballLocked = false;
    }

    private int tileTypeAt(int tileX, int tileY)
    {
        // Outside the map this returns the theme's border type: 7 for themes 0 and 1, 14 for
        // themes 2 and 3. Row and column 0 count as outside.
        int type = 7;
        switch (terrainTheme) {
        case 0:
            type = 7;
            break;
        case 1:
            type = 7;
            break;
        case 2:
            type = 14;
            break;
        case 3:
            type = 14;
            break;
        default:
            break;
        }
        // tileMap is null before load step 8, which also gives the border type.
        if (tileX > 0 && tileX < 64 && tileY > 0 && tileY < 64 && tileMap != null) {
            type = tileMap[tileY][tileX] >> 8 & 0xff;
        }
        return type;
    }

    public static final int groundHeight(int x, int y)
    {
        // Height in fixed-point; it is 0 before the map exists and on the border rows and columns.
        if (tileMap == null) {
            return 0;
        }
        int tileX = x >> 10;
        int tileY = y >> 10;
        int result = 0;
        if (tileX > 0 && tileX < 64 && tileY > 0 && tileY < 64) {
            if ((x & 0x3ff) == 0 && (y & 0x3ff) == 0) {
                // On a tile corner take the highest of the four neighbouring tiles.
                short cell;
                int type = (cell = tileMap[tileY][tileX]) >> 8 & 0xff;
                int level = cell & 0xff;
                // Each tile meeting at the corner adds 4 when its slope is at its top there, so
                // the corner takes the highest edge that meets it.
                if (type == 5 || type == 4 || type == 19 || type == 18) {
                    level += 4;
                }
                short upCell;
                int upType = (upCell = tileMap[tileY - 1][tileX]) >> 8 & 0xff;
                int upLevel = upCell & 0xff;
                if (upType == 5 || upType == 3 || upType == 19 || upType == 17) {
                    upLevel += 4;
                }
                short leftCell;
                int leftType = (leftCell = tileMap[tileY][tileX - 1]) >> 8 & 0xff;
                int leftLevel = leftCell & 0xff;
                if (leftType == 4 || leftType == 2 || leftType == 18 || leftType == 16) {
                    leftLevel += 4;
                }
                short cornerCell;
                int cornerType = (cornerCell = tileMap[tileY - 1][tileX - 1]) >> 8 & 0xff;
                int cornerLevel = cornerCell & 0xff;
                if (cornerType == 2 || cornerType == 3 || cornerType == 16 || cornerType == 17) {
                    cornerLevel += 4;
                }
                if (level < upLevel) {
                    level = upLevel;
                }
                if (level < leftLevel) {
                    level = leftLevel;
                }
                if (level < cornerLevel) {
                    level = cornerLevel;
                }
                result = level << 10;
            } else {
                short cell;
                int type = (cell = tileMap[tileY][tileX]) >> 8 & 0xff;
                result = (cell & 0xff) << 10;
                // Inside a tile the slope adds up to 4 height units; height 2, type 3 at y
                // fraction 256 gives 2048 + 1024 = 3072.
                if (type != 0) {
                    int slope = 0;
                    switch (type) {
                    case 2:
                    case 16:
                        slope = x & 0x3ff;
                        break;
                    case 3:
                    case 17:
                        slope = y & 0x3ff;
                        break;
                    case 4:
                    case 18:
                        slope = 1023 - (y & 0x3ff);
                        break;
                    case 5:
                    case 19:
                        slope = 1023 - (x & 0x3ff);
                        break;
                    default:
                        break;
                    }
                    result += slope << 2;
                }
            }
        }
        return result;
    }

    public final boolean hasEnoughHoles() {
        // True for limits of 10 or more, which makes update drain energy per second instead of per
        // stroke.
        if (this.holeLimit >= 10) {
            return true;
        }
        return false;
    }

    private void drawAimTrace(int depth, Graphics g)
    {
        // The unsigned shift keeps the frame index non-negative. The frame changes every 128 ms,
        // and each dot runs one frame ahead of the one before it.
        for (int i = 0; i < 10; i++) {
            int pointX = aimPoints[i][0];
            int pointY = aimPoints[i][1];
            int pointZ = aimPoints[i][2];
            int screenX = toScreenX(pointX, pointY);
            int screenY = toScreenY(pointX, pointY, pointZ);
            AnimationPlayer dot = Resources.getInstance().getAnimation(196837);
            dot.restart(((-clock >>> 7) + i) % dot.getFrameCount());
            dot.paintAt(g, screenX, screenY);
        }
    }

    private void linkTeleporters()
    {
        // Each type-2 object links to the first type-3 object after it in the list. Several
        // entries can share one exit, and an entry with none after it keeps a null target, so it
        // never teleports.
        System.out.println("Finding object targets...");
        int size = objects.size();
        for (int i = 0; i < size; i++) {
            Sprite entry;
            if ((entry = (Sprite) objects.elementAt(i)).type == 2) {
                for (int j = i + 1; j < size; j++) {
                    Sprite exit;
                    if ((exit = (Sprite) objects.elementAt(j)).type == 3) {
                        entry.target = exit;
                        break;
                    }
                }
            }
        }
    }

    private final void loadLevel(DataInputStream stream)
    {
        try {
            int blockCount;
            // Block bytes arrive in the order kind, x1, y2, x2, y1, base and are stored at [0],
            // [1], [4], [3], [2], [5].
            wallSegments = new short[blockCount = stream.readUnsignedByte()][6];
            for (int i = 0; i < blockCount; i++) {
                short[] block;
                (block = new short[6])[0] = (short) stream.readUnsignedByte();
                block[1] = (short) stream.readUnsignedByte();
                block[4] = (short) stream.readUnsignedByte();
                block[3] = (short) stream.readUnsignedByte();
                block[2] = (short) stream.readUnsignedByte();
                block[5] = (short) stream.readUnsignedByte();
                wallSegments[i] = block;
            }
            int wallCount;
            // Walls come as a count, then five bytes each: x1, y1, x2, y2 and kind.
            hazardSegments = new short[wallCount = stream.read()][6];
            // One hit time per wall, used by the kind-1 flash.
            hazardTimes = new int[wallCount];
            for (int i = 0; i < wallCount; i++) {
                short[] wall;
                (wall = new short[6])[1] = (short) stream.readUnsignedByte();
                wall[2] = (short) stream.readUnsignedByte();
                wall[3] = (short) stream.readUnsignedByte();
                wall[4] = (short) stream.readUnsignedByte();
                wall[5] = (short) stream.readUnsignedByte();
                hazardSegments[i] = wall;
            }
            int objectCount = stream.read();
            objects = new Vector();
            // Twenty spare sprites lead the list.
            for (int i = 0; i < 20; i++) {
                objects.addElement(new Sprite(this));
            }
            boolean hasPath = false;
            int pathX = 0;
            int pathY = 0;
            int pathZ = 0;
            // Each object is x, y, z, a skipped byte and the type, with x and y in half tiles.
            for (int i = 0; i < objectCount; i++) {
                short tileX = (short) stream.readUnsignedByte();
                short tileY = (short) stream.readUnsignedByte();
                short z = (short) stream.readUnsignedByte();
                stream.readUnsignedByte();
                short type = (short) stream.readUnsignedByte();
                Sprite obj;
                // << 9 turns half tiles into fixed-point.
                switch ((obj = new Sprite(this, tileX << 9, tileY << 9, z, type)).type) {
                case 1:
                    objects.addElement(obj);
                    break;
                case 13:
                    // Type-13 objects are kept only when hazardsEnabled is set.
                    if (hazardsEnabled) {
                        objects.addElement(obj);
                    }
                    break;
                case 24:
                case 25:
                case 28:
                case 29:
                case 32:
                case 33:
                case 37:
                case 38:
                    objects.addElement(obj);
                    // Blockers are also listed in ballTargets.
                    ballTargets[ballTargetCount] = obj;
                    ballTargetCount++;
                    break;
                case 123:
                    objects.addElement(obj);
                    hasPath = true;
                    pathX = obj.x;
                    pathY = obj.y;
                    pathZ = obj.z;
                    break;
                case 130:
                case 131:
                case 132:
                case 133:
                    obj.param = spriteLayer;
                    objects.addElement(obj);
                    break;
                default:
                    objects.addElement(obj);
                    break;
                }
            }
            // A path object brings two extra companion sprites (5000 and 5001) at its position.
            // loadStep step 31 requests their resources to match.
            if (hasPath) {
                objects.addElement(new Sprite(this, pathX, pathY, pathZ, 5000));
                objects.addElement(new Sprite(this, pathX, pathY, pathZ, 5001));
            }
            // Links are made only after all objects exist.
            linkTeleporters();
            int zoneCount;
            // Zone bytes are left, top, right, bottom, target x and target y.
            elevationSegments = new byte[zoneCount = stream.read()][6];
            for (int i = 0; i < zoneCount; i++) {
                byte[] zone;
                (zone = new byte[6])[1] = (byte) stream.read();
                zone[4] = (byte) stream.read();
                zone[3] = (byte) stream.read();
                zone[2] = (byte) stream.read();
                zone[0] = (byte) stream.read();
                zone[5] = (byte) stream.read();
                elevationSegments[i] = zone;
            }
            byte teeX = (byte) stream.read();
            byte teeY = (byte) stream.read();
            // The tee is a half-tile position shifted half a tile forward in x and half a tile
            // back in y.
            cameraState[7] = (teeX << 9) + 512;
            cameraState[8] = (teeY << 9) - 512;
            ballSprite = new Sprite(this, cameraState[7], cameraState[8], 512, 206);
            aimTraceSprite = new Sprite(this, cameraState[7], cameraState[8], 512, 207);
            int character;
            // The aim sprite type depends on the current character, 0 or 1.
            switch (character = ResetState.getCurrent()) {
            case 0:
                aimSprite = new Sprite(this, cameraState[7], cameraState[8], 512, 198);
                break;
            case 1:
                aimSprite = new Sprite(this, cameraState[7], cameraState[8], 512, 199);
                break;
            default:
                break;
            }
            // Must follow the creation of aimSprite.
            setBallPower(ResetState.codeFor(character), 100, 7);
            objects.addElement(ballSprite);
            objects.addElement(aimSprite);
            terrainTheme = stream.read();
            // The map origin is stored doubled, as a signed byte, and halved here.
            cameraState[5] = (byte) stream.read() >> 1;
            cameraState[6] = (byte) stream.read() >> 1;
            // The stroke limit is a signed byte.
            holeLimit = (byte) stream.read();
            int high = (byte) stream.read() & 0xff;
            // A 16-bit big-endian value stored in cameraState[9].
            int value = high << 8 | (byte) stream.read() & 0xff;
            cameraState[9] = value;
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sixteen grass variants, chosen by a 4 by 4 pattern over tile positions.
        grassTileIndices = new int[] { 196816, 196843, 196816, 196843, 196794, 196836, 196794, 196836, 196816, 196843, 196816, 196843,
                196794, 196836, 196794, 196836 };
        // One table per theme, mapping tile types to sprites.
        switch (terrainTheme) {
        case 0:
            tileIndexTable = new int[] { 196836, 196801, 196813, 196839, 196807, 196749, 196790, 196859, 196829, 196743, 196726,
                    196852, 196731, 196850, 196785, 196718, -1, -1, -1, -1, -1, 196790, 196731, 196793, 196860,
                    196767, 196831, 196717, 196846, 196725, 196850 };
            return;
        case 1:
            tileIndexTable = new int[] { 196836, 196738, 196783, 196751, 196744, 196750, 196790, 196859, 196737, 196824, 196753,
                    196736, 196731, 196850, 196785, 196718, -1, -1, -1, -1, -1, 196790, 196731, 196793, 196861,
                    196819, 196825, 196732, 196745, 196853, 196850 };
            return;
        case 2:
            tileIndexTable = new int[] { 196836, 196771, 196787, 196811, 196797, 196827, 196790, 196859, 196815, 196752, 196730,
                    196735, 196731, 196850, 196785, 196718, -1, -1, -1, -1, -1, 196790, 196731, 196793, 196723,
                    196788, 196777, 196840, 196845, 196844, 196850 };
            return;
        case 3:
            tileIndexTable = new int[] { 196836, 196722, 196728, 196789, 196821, 196778, 196790, 196859, 196799, 196848, 196833,
                    196841, 196731, 196850, 196785, 196718, -1, -1, -1, -1, -1, 196790, 196731, 196793, 196854,
                    196830, 196822, 196856, 196757, 196784, 196850 };
            break;
        default:
            break;
        }
    }

    // Builds the height/type map and the shading in numbered steps.
    private final boolean buildTerrain(int step)
    {
        if (step == 8) {
            // Step 8 allocates the map, and step 9 fills it with the theme's border type at height
            // 0.
            tileMap = new short[64][64];
        } else if (step == 9) {
            int type = tileTypeAt(-1, -1);
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 64; y++) {
                    tileMap[y][x] = (short) (type << 8);
                }
            }
        } else if (step == 10) {
            // Step 10 makes the map image at least as large as the screen.
            if (mapPixelHeight < cameraState[1]) {
                mapPixelHeight = cameraState[1];
            }
            if (mapPixelWidth < cameraState[0]) {
                mapPixelWidth = cameraState[0];
            }
        } else if (step == 11) {
            // Step 11 rasterises each block over x from x1 up to but not including x2, and
            // likewise for y, skipping map row and column 0.
            int count = wallSegments.length;
            for (int i = 0; i < count; i++) {
                short[] block;
                short x1 = (block = wallSegments[i])[1];
                short y1 = block[2];
                short x2 = block[3];
                short y2 = block[4];
                short base = block[5];
                short kind = block[0];
                if (x1 > x2) {
                    short swap = x1;
                    x1 = x2;
                    x2 = swap;
                }
                if (y1 > y2) {
                    short swap = y1;
                    y1 = y2;
                    y2 = swap;
                }
                for (int y = y1; y < y2; y++) {
                    for (int x = x1; x < x2; x++) {
                        // Slopes rise 4 height units per tile across the block. A type-2 block
                        // from x 10 to 13 with base 2 gets heights 2, 6 and 10, so each tile's
                        // high edge meets the next tile's base.
                        int slope = 0;
                        if (x > 0 && x < 64 && y > 0 && y < 64) {
                            short type = kind;
                            switch (kind) {
                            case 2:
                            case 16:
                                slope = x - x1 << 2;
                                break;
                            case 3:
                            case 17:
                                slope = y - y1 << 2;
                                break;
                            case 4:
                            case 18:
                                slope = y2 - y - 1 << 2;
                                break;
                            case 5:
                            case 19:
                                slope = x2 - x - 1 << 2;
                                break;
                            // Diagonal kinds split the block: tiles on one side become flat type
                            // 1, tiles on the diagonal keep the kind, and tiles on the other side
                            // are left untouched.
                            case 8:
                            {
                                int dx = x - x1;
                                int dy = y - y1;
                                if (dx - dy < 0) {
                                    type = 1;
                                    break;
                                }
                                if (dx - dy == 0) {
                                    break;
                                }
                                continue;
                            }
                            case 9:
                            {
                                int dx = x - x1;
                                int dy = y - y1;
                                if (dx - dy > 0) {
                                    type = 1;
                                    break;
                                }
                                if (dx - dy == 0) {
                                    break;
                                }
                                continue;
                            }
                            case 10:
                            {
                                int dx = x - x1;
                                int dy = y - y1;
                                int diagonal = x2 - x1 - 1;
                                if (dx + dy > diagonal) {
                                    type = 1;
                                    break;
                                }
                                if (dx + dy == diagonal) {
                                    break;
                                }
                                continue;
                            }
                            case 11:
                            {
                                int dx = x - x1;
                                int dy = y - y1;
                                int diagonal = x2 - x1 - 1;
                                if (dx + dy < diagonal) {
                                    type = 1;
                                    break;
                                }
                                if (dx + dy == diagonal) {
                                    break;
                                }
                                continue;
                            }
                            default:
                                break;
                            }
                            // The height is masked into the low byte and the type goes into the
                            // high byte.
                            tileMap[y][x] = (short) (slope + base & 0xff | type << 8);
                        }
                    }
                }
            }
        } else if (step == 12) {
            // Step 12 starts a fresh shading grid.
            tileCost = new int[64][64];
        } else if (step != 13 && step == 14) {
            // Step 14 grounds every object and lets types 200 to 205 stamp shading around
            // themselves. The amount is 2(r-1)^2 - dx^2 - dy^2, clamped at 0 and negated for types
            // 200, 201 and 204; radius 4 gives 18 at the centre and 9 three tiles away.
            for (int i = 0; i < objects.size(); i++) {
                Sprite obj = (Sprite) objects.elementAt(i);
                obj.z = groundHeight(obj.x, obj.y);
                int sign = 1;
                int radius;
                switch (obj.type) {
                case 200:
                    radius = 4;
                    sign = -1;
                    break;
                case 201:
                    radius = 6;
                    sign = -1;
                    break;
                case 202:
                    radius = 4;
                    break;
                case 203:
                    radius = 6;
                    break;
                case 204:
                    radius = 8;
                    sign = -1;
                    break;
                case 205:
                    radius = 8;
                    break;
                default:
                    continue;
                }
                for (int dy = -radius; dy <= radius; dy++) {
                    for (int dx = -radius; dx <= radius; dx++) {
                        int tx = dx + (obj.x >> 10);
                        int ty = dy + (obj.y >> 10);
                        if (tx >= 0 && tx < 64 && ty >= 0 && ty < 64) {
                            int amount;
                            if ((amount = ((radius - 1) * (radius - 1) << 1) - dx * dx - dy * dy) < 0) {
                                amount = 0;
                            }
                            int shade = amount * sign + tileCost[ty][tx];
                            tileCost[ty][tx] = shade;
                        }
                    }
                }
            }
        }
        return true;
    }

    // One bubble pass that keeps the objects in drawing order.
    private void sortObjects()
    {
        // Each object advances its state, then swaps with its predecessor when it has flag 1 and
        // the predecessor does not, or when its x - y is smaller and the predecessor lacks flag 1.
        // Screen y grows with x - y, so smaller values are drawn first; one pass per tick lets the
        // order settle over several ticks.
        for (int i = 0; i < objects.size(); i++) {
            Sprite obj;
            (obj = (Sprite) objects.elementAt(i)).advanceState();
            if (i > 0) {
                Sprite prev = (Sprite) objects.elementAt(i - 1);
                if ((obj.flags & 1) != 0 && (prev.flags & 1) == 0 || obj.x - obj.y < prev.x - prev.y && (prev.flags & 1) == 0) {
                    objects.setElementAt(prev, i);
                    objects.setElementAt(obj, i - 1);
                }
            }
        }
    }

    public final void hideView()
    {
        // Stops painting until update sets redrawNeeded again.
        redrawNeeded = false;
    }

    public final void paint(Graphics g)
    {
        if (redrawNeeded) {
            // Nothing is drawn before a level has been parsed.
            if (hazardSegments == null) {
                return;
            }
            int width = mapPixelWidth;
            int height = mapPixelHeight;
            for (int row = 0; row < 1; row++) {
                for (int col = 0; col < 1; col++) {
                    // The background sits at the map origin, so it is drawn offset by the camera,
                    // and only when it overlaps the screen.
                    int x = 0 - cameraX;
                    int y = 0 - cameraY;
                    if (0 < x + width && 0 < y + height && cameraState[0] > x && cameraState[1] > y && backgroundImages[0][0] != null) {
                        g.drawImage(backgroundImages[0][0], x, y, 0);
                    }
                }
            }
            // Moving stripes on conveyor blocks.
            int count = wallSegments.length;
            // The camera is negated for the stripe code, which adds it, and restored afterwards;
            // no other code reads it in between.
            cameraX = -cameraX;
            cameraY = -cameraY;
            for (int i = 0; i < count; i++) {
                short[] block;
                short kind;
                if ((kind = (block = wallSegments[i])[0]) == 16 || kind == 18 || kind == 17 || kind == 19) {
                    // Block corners relative to the map origin, shifted one row lower.
                    int x1 = block[1] - cameraState[5];
                    int y1 = block[2] - cameraState[6] + 1;
                    int x2 = block[3] - cameraState[5];
                    int y2 = block[4] - cameraState[6] + 1;
                    short base = block[5];
                    int scroll;
                    // Stripes scroll 3 units per millisecond and repeat every 2048 units, the
                    // two-tile stripe spacing; rise keeps them on the four-units-per-tile slope.
                    // At clock 1000, scroll is 952.
                    int rise = (scroll = clock * 3 & 0x7ff) << 2;
                    switch (kind) {
                    case 16:
                    {
                        int lift = 0;
                        int rowA = y1 << 10;
                        int rowB = y2 << 10;
                        // One stripe every two tiles, drawn as three lines in different colours.
                        for (; x1 < x2; x1 += 2) {
                            int pos = (x1 << 10) + scroll;
                            int z = (lift + base << 10) + rise;
                            lift += 8;
                            int h = z * tileScale >> 2 >> 10;
                            int sxA = (pos + rowA) * tileHalfWidth >> 10;
                            int sxB = (pos + rowB) * tileHalfWidth >> 10;
                            int syA = (pos - rowA) * tileScale >> 10;
                            int syB = (pos - rowB) * tileScale >> 10;
                            int pyA = syA + tileScale;
                            int pyB = syB + tileScale;
                            int ax = sxA + cameraX;
                            int ay = pyA + cameraY;
                            int bx = sxB + cameraX;
                            int by = pyB + cameraY;
                            g.setColor(13678079);
                            g.drawLine(ax - tileHalfWidth, ay - h - 2, bx - tileHalfWidth, by - h - 2);
                            g.setColor(9064167);
                            g.drawLine(ax - tileHalfWidth, ay - h - 1, bx - tileHalfWidth, by - h - 1);
                            g.setColor(3276926);
                            g.drawLine(ax - tileHalfWidth, ay - h, bx - tileHalfWidth, by - h);
                        }
                        break;
                    }
                    case 17:
                    {
                        int lift = 0;
                        int colA = x1 << 10;
                        int colB = x2 << 10;
                        for (int row = y1; row < y2; row += 2) {
                            int pos = (row << 10) + scroll;
                            int z = (lift + base << 10) + rise;
                            lift += 8;
                            int h = z * tileScale >> 2 >> 10;
                            int sxA = (colA + pos) * tileHalfWidth >> 10;
                            int sxB = (colB + pos) * tileHalfWidth >> 10;
                            int syA = (colA - pos) * tileScale >> 10;
                            int syB = (colB - pos) * tileScale >> 10;
                            int pyA = syA + tileScale;
                            int pyB = syB + tileScale;
                            int ax = sxA + cameraX;
                            int ay = pyA + cameraY;
                            int bx = sxB + cameraX;
                            int by = pyB + cameraY;
                            g.setColor(13678079);
                            g.drawLine(ax - tileHalfWidth, ay - h - 2, bx - tileHalfWidth, by - h - 2);
                            g.setColor(9064167);
                            g.drawLine(ax - tileHalfWidth, ay - h - 1, bx - tileHalfWidth, by - h - 1);
                            g.setColor(3276926);
                            g.drawLine(ax - tileHalfWidth, ay - h, bx - tileHalfWidth, by - h);
                        }
                        break;
                    }
                    case 18:
                    {
                        int lift = 0;
                        int colA = x1 << 10;
                        int colB = x2 << 10;
                        // Falling kinds start at the block's high end and descend 8 height units
                        // per stripe.
                        int start = base + (y2 - y1 - 2 << 2);
                        for (int row = y1 + 2; row < y2 + 2; row += 2) {
                            int pos = (row << 10) - scroll;
                            int z = (lift + start << 10) + rise;
                            lift -= 8;
                            int h = z * tileScale >> 2 >> 10;
                            int sxA = (colA + pos) * tileHalfWidth >> 10;
                            int sxB = (colB + pos) * tileHalfWidth >> 10;
                            int syA = (colA - pos) * tileScale >> 10;
                            int syB = (colB - pos) * tileScale >> 10;
                            int pyA = syA + tileScale;
                            int pyB = syB + tileScale;
                            int ax = sxA + cameraX;
                            int ay = pyA + cameraY;
                            int bx = sxB + cameraX;
                            int by = pyB + cameraY;
                            g.setColor(13678079);
                            g.drawLine(ax - tileHalfWidth, ay - h - 2, bx - tileHalfWidth, by - h - 2);
                            g.setColor(9064167);
                            g.drawLine(ax - tileHalfWidth, ay - h - 1, bx - tileHalfWidth, by - h - 1);
                            g.setColor(3276926);
                            g.drawLine(ax - tileHalfWidth, ay - h, bx - tileHalfWidth, by - h);
                        }
                        break;
                    }
                    case 19:
                    {
                        int lift = 0;
                        int rowA = y1 << 10;
                        int rowB = y2 << 10;
                        int start = base + (x2 - x1 - 2 << 2);
                        x1 += 2;
                        for (; x1 < x2 + 2; x1 += 2) {
                            int pos = (x1 << 10) - scroll;
                            int z = (lift + start << 10) + rise;
                            lift -= 8;
                            int h = z * tileScale >> 2 >> 10;
                            int sxA = (pos + rowA) * tileHalfWidth >> 10;
                            int sxB = (pos + rowB) * tileHalfWidth >> 10;
                            int syA = (pos - rowA) * tileScale >> 10;
                            int syB = (pos - rowB) * tileScale >> 10;
                            int pyA = syA + tileScale;
                            int pyB = syB + tileScale;
                            int ax = sxA + cameraX;
                            int ay = pyA + cameraY;
                            int bx = sxB + cameraX;
                            int by = pyB + cameraY;
                            g.setColor(13678079);
                            g.drawLine(ax - tileHalfWidth, ay - h - 2, bx - tileHalfWidth, by - h - 2);
                            g.setColor(9064167);
                            g.drawLine(ax - tileHalfWidth, ay - h - 1, bx - tileHalfWidth, by - h - 1);
                            g.setColor(3276926);
                            g.drawLine(ax - tileHalfWidth, ay - h, bx - tileHalfWidth, by - h);
                        }
                        break;
                    }
                    default:
                        break;
                    }
                }
            }
            cameraX = -cameraX;
            cameraY = -cameraY;
            short[][] walls = hazardSegments;
            if (walls != null) {
                int pulse;
                // pulse is a triangle wave from 0 to 1023 that repeats every 1024 ms.
                if ((pulse = clock << 1 & 0x7ff) > 1023) {
                    pulse = 2047 - pulse;
                }
                // Walls are drawn as tileScale layers blending from colorA at the bottom to colorB
                // at the top, each two pixels wide.
                for (int layer = 0; layer < tileScale; layer++) {
                    int wallCount = walls.length;
                    for (int i = 0; i < wallCount; i++) {
                        int colorA;
                        int colorB;
                        switch (walls[i][5]) {
                        case 0:
                            colorA = 14786560;
                            colorB = 14810880;
                            break;
                        case 1:
                            // Kind-1 walls pulse, except within 200 ms of a hit, when fixed
                            // colours show instead.
                            if (clock - hazardTimes[i] > 200) {
                                colorA = FixedMath.blend(7733248, 7753472, 1024, pulse);
                                colorB = FixedMath.blend(16712194, 16755456, 1024, pulse);
                                break;
                            }
                            colorA = 234880362;
                            colorB = 16775403;
                            break;
                        case 2:
                            colorA = 1638400;
                            colorB = 14745600;
                            break;
                        case 3:
                            colorA = 7864320;
                            colorB = 14745600;
                            break;
                        // Kind-4 walls are not drawn.
                        default:
                            continue;
                        }
                        g.setColor(FixedMath.blend(colorA, colorB, tileScale - 1, layer));
                        short[] wall;
                        int x1 = (wall = hazardSegments[i])[1] << 9;
                        int y1 = wall[2] << 9;
                        int x2 = wall[3] << 9;
                        int y2 = wall[4] << 9;
                        // Endpoint heights use the same lift as toScreenY.
                        int z1 = groundHeight(x1, y1) * tileScale >> 12;
                        int dx1 = x1 - (cameraState[5] << 10);
                        int dy1 = y1 - (cameraState[6] << 10);
                        int sx1 = ((dx1 + dy1) * tileHalfWidth >> 10) - cameraX;
                        int sy1 = ((dx1 - dy1) * tileScale >> 10) - z1 - cameraY;
                        int z2 = groundHeight(x2, y2) * tileScale >> 12;
                        int dx2 = x2 - (cameraState[5] << 10);
                        int dy2 = y2 - (cameraState[6] << 10);
                        int sx2 = ((dx2 + dy2) * tileHalfWidth >> 10) - cameraX;
                        int sy2 = ((dx2 - dy2) * tileScale >> 10) - z2 - cameraY;
                        // A zero-length line is nudged so it still draws.
                        if (sx2 == sx1 && sy2 == sy1) {
                            sx2++;
                            sy2++;
                        }
                        g.drawLine(sx1, sy1 - layer, sx2, sy2 - layer);
                        g.drawLine(sx1 + 1, sy1 - layer, sx2 + 1, sy2 - layer);
                    }
                }
            }
            if (gameState == 0) {
                // Simulates a test ball to place the aiming dots.
                aimTraceSprite.x = ballSprite.x;
                aimTraceSprite.y = ballSprite.y;
                aimTraceSprite.z = ballSprite.z;
                // The trace ball is fired at speed 1360 along the aim, and its speed is reset
                // every step so friction does not shorten the trace. Each dot is recorded after
                // two steps, or earlier when moveObject reports a stop, bounce or fall; type 207
                // keeps moveObject from changing state, walls or energy.
                aimTraceSprite.vx = 1360 * FixedMath.cos(aimSprite.angle) >> 9;
                aimTraceSprite.vy = 1360 * FixedMath.sin(aimSprite.angle) >> 9;
                aimTraceSprite.vz = 0;
                for (int i = 0; i < 10; i++) {
                    int tick = 0;
                    while (tick < 2) {
                        tick++;
                        aimTraceSprite.setSpeed(1360);
                        int stopped = this.moveObject(aimTraceSprite);
                        if (tick == 2 || stopped == 1) {
                            aimPoints[i][0] = aimTraceSprite.x;
                            aimPoints[i][1] = aimTraceSprite.y;
                            aimPoints[i][2] = aimTraceSprite.z;
                            break;
                        }
                    }
                }
                drawAimTrace(aimDepth, g);
            }
            // While charging, the dots from the last aiming frame stay on screen.
            if (gameState == 1) {
                drawAimTrace(aimDepth, g);
            }
            for (int i = 0; i < objects.size(); i++) {
                Sprite obj = (Sprite) objects.elementAt(i);
                // Challenge mode hides types 12 and 13.
                if (!DcChallengeScreen.isChallengeMode() || obj.type != 12 && obj.type != 13) {
                    obj.draw(g);
                }
            }
            if (this.puttHintActive) {
                // The hole animation plays at the first type-1 object; setting i to size ends the
                // search.
                int holeX = 0;
                int holeY = 0;
                int size = objects.size();
                for (int i = 0; i < size; i++) {
                    Sprite obj;
                    if ((obj = (Sprite) objects.elementAt(i)).type == 1) {
                        holeX = toScreenX(obj.x, obj.y);
                        holeY = toScreenY(obj.x, obj.y, obj.z);
                        i = size;
                    }
                }
                // Matches update's choice of animation.
                if (gameMode != 3 && strokes == 1) {
                    holeInOneAnim.paintAt(g, holeX, holeY);
                } else {
                    holeAnim.paintAt(g, holeX, holeY);
                }
            }
            if (effectActive) {
                // The effect plays at the launcher, offset by Sprite.cachedFrame.
                int effectX = toScreenX(targetObject.x, targetObject.y);
                int effectY = toScreenY(targetObject.x, targetObject.y, targetObject.z);
                Rect offset = Sprite.cachedFrame;
                int drawX = effectX + offset.x;
                int drawY = effectY + Sprite.cachedFrame.y;
                effectSprite.paintAt(g, drawX, drawY);
            }
            int screenWidth = Display.getWidth();
            int screenHeight = Display.getHeight();
            // The HUD needs the fonts from setFonts.
            if (hudFont != null && textFont != null) {
                int digitHeight = hudFont.getHeight();
                String counter = null;
                String secondCounter = null;
                int lowerOffset = 0;
                // Counters show strokes against the limit, the seconds left in mode 2, and in mode
                // 4 pickups out of 14 plus strokes against the limit on a second row.
                switch (gameMode) {
                case 1:
                    counter = new StringBuffer().append(strokes).append("/").append(holeLimit).toString();
                    break;
                case 2:
                    counter = new StringBuffer().append("").append(secondsLeft).toString();
                    break;
                case 3:
                    counter = new StringBuffer().append(strokes).append("/").append(holeLimit).toString();
                    break;
                case 4:
                    counter = new StringBuffer().append(holeCount).append("/").append(14).toString();
                    secondCounter = new StringBuffer().append(strokes).append("/").append(holeLimit).toString();
                    break;
                case 5:
                    counter = new StringBuffer().append(strokes).append("/").append(holeLimit).toString();
                    break;
                default:
                    break;
                }
                if (gameMode == 4) {
                    // Mode 4's second row sits just above the bottom text line.
                    lowerOffset = screenHeight - 2 - screen.getDefaultFont().getHeight() - ballIcon.getAnchorY();
                }
                ballIcon.paintAt(g, 0, 0);
                if (gameMode == 4) {
                    ballIcon.paintAt(g, 0, lowerOffset);
                }
                Rect counterBox = ballIcon.getFrame(0);
                int textX = counterBox.x + (counterBox.width >> 1);
                // The counter text is centred in frame 0 of the ball icon; a frame y of 4, height
                // 20 and digit height 10 give (4 + 20 - 10) >> 1 = 7.
                int textY = counterBox.y + counterBox.height - digitHeight >> 1;
                hudFont.drawString(g, counter, textX, textY, Graphics.TOP | Graphics.HCENTER);
                if (gameMode == 4) {
                    hudFont.drawString(g, secondCounter, textX, textY + lowerOffset, Graphics.TOP | Graphics.HCENTER);
                }
                Rect iconBox = ballIcon.getFrame(1);
                int iconX = iconBox.x;
                int iconY = iconBox.y;
                if (gameMode != 4) {
                    // The mode icon is hidden during the running phase of the blink cycle, but
                    // mode 4 always draws its upper icon.
                    if (!penaltyDelayed && !penaltyRunning) {
                        powerMeter.paintAt(g, iconX, iconY);
                    } else if (penaltyDelayed) {
                        powerMeter.paintAt(g, iconX, iconY);
                    }
                } else {
                    powerMeter.paintAt(g, iconX, iconY);
                }
                if (flagMeterActive) {
                    flagMeter.paintAt(g, iconX, iconY);
                }
                if (gameMode == 4) {
                    int lowerY = iconY + lowerOffset;
                    // One animation serves both rows in mode 4: frame 0 for the lower icon, then
                    // frame 3 is restored for the upper.
                    powerMeter.restart(0);
                    if (!penaltyDelayed && !penaltyRunning || penaltyDelayed) {
                        powerMeter.paintAt(g, iconX, lowerY);
                    }
                    powerMeter.restart(3);
                    if (secondFlagMeterActive) {
                        secondFlagMeter.paintAt(g, iconX, lowerY);
                    }
                }
                if (gameState == 1) {
                    aimHud.paintAt(g, 0, 0);
                    int level;
                    // The bar has 25 levels: power 512 gives level 12 and frame 11, and at 0
                    // nothing is drawn.
                    if ((level = (gameState == 1 ? strokePower : -9999) * 25 / 1023) > 0) {
                        powerFill.restart(level - 1);
                        powerFill.paintAt(g, 0, 0);
                    }
                    if (strokes > 0) {
                        aimGuide.paintAt(g, 0, 0);
                    }
                }
                // The flash is centred above the bottom text line.
                if (holeFlashActive) {
                    int flashX = screenWidth >> 1;
                    int flashY = screenHeight - 2 - screen.getDefaultFont().getHeight();
                    holeFlash.paintAt(g, flashX, flashY);
                }
                // Scrolling status message.
                if (messageTimer > 0 && messageBox != null) {
                    // The text scrolls leftwards from the box's right edge over holeName length
                    // times 100 ms, so a 10-character holeName gives 1000 ms. Once it leaves the
                    // box on the left, the timer restarts and the text scrolls in again.
                    int boxTop = messageBox.getAnchorY();
                    int boxWidth = messageBox.getAnchorX();
                    statusText.length();
                    int duration = holeName.length() * 100;
                    g.setClip((screenWidth >> 1) - (boxWidth >> 1), screenHeight - boxTop, boxWidth, messageBox.getAnchorY());
                    messageBox.paintAt(g, screenWidth >> 1, screenHeight);
                    int messageX = (screenWidth >> 1) + (boxWidth >> 1) - (textFont.stringWidth(holeName) + boxWidth) * (duration - messageTimer) / duration;
                    textFont.drawString(g, statusText, messageX, screenHeight - boxTop, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    if (messageX < (screenWidth >> 1) - (boxWidth >> 1) - textFont.stringWidth(statusText)) {
                        messageTimer = holeName.length() * 100;
                    }
                }
            }
            // Menus are drawn with their border, any title lines and the arrow below, except the
            // arrow on the mode-5 intro menu.
            if (gameState == 8 || gameState == 9 || gameState == 10 || gameState == 11) {
                menu.paint(g);
                int menuX = menu.x;
                int menuY = menu.y;
                int menuWidth = menu.width;
                int menuBoxHeight = menu.height;
                screen.drawBorder(g, menuX, menuY, menuWidth, menuBoxHeight);
                if (screen.getTextLine(0) != null) {
                    int buttonX = Display.getWidth() >> 1;
                    int buttonY = titleFontHeight >> 2;
                    screen.drawTextLines(g, 0, buttonX, buttonY, titleFont);
                }
                if (gameMode != 5 || gameState != 8) {
                    int arrowY = menuTop + menuHeight - 7 + screen.getBar().getFrameSize(1);
                    arrowSprite.paintAt(g, 0, arrowY);
                }
            }
        }
    }

    private void showMessage(int textId)
    {
        // The duration depends on holeName, which updateCamera sets before the first message.
        statusText = Display.getString(textId);
        messageTimer = holeName.length() * 100;
        this.messageId = textId;
    }

    public final void drawNumber(Graphics g, int spriteId, int value, int x, int y)
    {
        // Digits are stored least significant first and drawn right to left, centred on x; 305
        // with 8 px digits puts 5 at x + 8, 0 at x and 3 at x - 8. Signs are dropped, and 0 gives
        // a single digit.
        AnimationPlayer digits = Resources.getInstance().getAnimation(spriteId);
        int count = 0;
        do {
            digitBuffer[count] = Math.abs(value % 10);
            value /= 10;
            count++;
        } while (value != 0 && count < digitBuffer.length);
        int digitWidth;
        int total = (digitWidth = digits.getAnchorX()) * count;
        for (int i = 0; i < count; i++) {
            digits.restart(digitBuffer[i]);
            digits.paintAt(g, x + total / 2 - digitWidth / 2 - i * digitWidth, y);
        }
    }

    private static int tileSpriteId(int type, int tileX, int tileY)
    {
        // Unknown types fall back to type 0, whose sprite follows a 4 by 4 grass pattern by tile
        // position.
        if (type >= tileIndexTable.length) {
            type = 0;
        }
        int id;
        if (type == 0) {
            id = grassTileIndices[(tileX & 3) + (tileY << 2) & 0xf];
        } else {
            id = tileIndexTable[type];
        }
        return id;
    }

    // Records how high the terrain covers each screen cell, used to hide objects behind it.
    private void markVisibility(int tileX, int tileY)
    {
        // Tiles outside 2 to 62 are skipped.
        int originX = cameraState[5];
        int originY = cameraState[6];
        if (tileX > 1 && tileX < 63 && tileY > 1 && tileY < 63) {
            short cell = tileMap[tileY][tileX];
            if (visibilityGrid != null) {
                // col and row give the tile's screen cell. A height h covers h / 4 cells upward
                // (one fewer when non-zero), so height 8 marks the cell and the one above it, each
                // in two adjacent columns.
                int col = tileX + tileY - originX - originY + 1;
                int row = tileX - tileY - originX + originY - 1;
                int rows;
                if ((rows = (cell & 0xff) >> 2) > 0) {
                    rows--;
                }
                for (int i = 0; i <= rows; i++) {
                    if (col > 0 && row - i >= 0 && col < visibilityGrid[0].length && row < visibilityGrid.length) {
                        visibilityGrid[row - i][col] = (short) (tileX - tileY);
                        visibilityGrid[row - i][col - 1] = (short) (tileX - tileY);
                    }
                }
            }
        }
    }

    public final boolean isVisible(int x, int y, int z, int baseZ)
    {
        // Needs the visibility grid from load step 22. A point is hidden when the value stored for
        // its screen cell exceeds its height above baseZ, in height units, plus one.
        boolean visible = true;
        int col = (x + cameraX) / tileHalfWidth;
        int row = (y + cameraY) / tileScale;
        if (col >= 0 && row >= 0 && col < visibilityGrid[0].length && row < visibilityGrid.length && visibilityGrid[row][col] > (z - baseZ >> 10) + 1) {
            visible = false;
        }
        return visible;
    }

    public static int toScreenX(int x, int y)
    {
        // 1024 units per tile; the point one tile along x from the origin maps to tileHalfWidth -
        // cameraX.
        int origin = (cameraState[5] + cameraState[6]) * tileHalfWidth;
        return ((x + y) * tileHalfWidth >> 10) - origin - cameraX;
    }

    public static int toScreenY(int x, int y, int z)
    {
        // 4096 of z, four height units, lifts the point by tileScale, matching the background.
        int origin = (cameraState[5] - cameraState[6]) * tileScale;
        int lift = z * tileScale >> 12;
        return ((x - y) * tileScale >> 10) - origin - cameraY - lift;
    }

    public final boolean isMenuState()
    {
        if (gameState != 8 && gameState != 10 && gameState != 11 && gameState != 9) {
            return false;
        }
        return true;
    }

    // type 0 = pressed, 1 = released, 3 = soft key command.
    public final void handleKey(int key, int type)
    {
        // Type-3 commands only set request flags that update handles later; their ids match the
        // soft keys that update assigns.
        int action = Display.getGameAction(key);
        if (type != 0 && type != 1) {
            if (type == 3) {
                if (key == 1) {
                    leftSoftPending = true;
                    return;
                }
                if (key == 2) {
                    rightSoftPending = true;
                    return;
                }
                if (key == 7) {
                    menuKeyPending = true;
                    return;
                }
                if (key == 14) {
                    skipIntroRequested = true;
                    return;
                }
                if (key == 13 || key == 9) {
                    exitRequest = true;
                }
            }
        } else {
            // The menu sees every press and release.
            if (menu != null) {
                menu.handleKey(key, type);
            }
            if (gameState != 8 && gameState != 9 && gameState != 10 && gameState != 11) {
                // During the intro only action 53 works, as a skip.
                if (inTeeMode) {
                    if (type == 0 && action == 53) {
                        skipIntroRequested = true;
                        return;
                    }
                } else {
                    int bits = 0;
                    int extra = 0;
                    // Actions map to bits: 49, 51, 55 and 57 scroll (1, 2, 4, 8), 52 and 54 carry
                    // the rotate bits 0x40 and 0x80, and 53 carries the charge bit 0x400 plus the
                    // launch bit.
                    switch (action) {
                    case 48:
                        bits = 2048;
                        break;
                    case 49:
                        bits = 1;
                        break;
                    case 50:
                        bits = 272;
                        break;
                    case 51:
                        bits = 2;
                        break;
                    case 52:
                        bits = 4194368;
                        break;
                    case 53:
                        bits = 1024;
                        extra = 67108864;
                        break;
                    case 54:
                        bits = 8388736;
                        break;
                    case 55:
                        bits = 4;
                        break;
                    case 56:
                        bits = 544;
                        break;
                    case 57:
                        bits = 8;
                        break;
                    default:
                        break;
                    }
                    if (type == 0) {
                        // A release clears only bits, so the launch bit from action 53 stays set
                        // until inputFlags is cleared.
                        inputFlags |= bits | extra;
                    } else if (type == 1) {
                        inputFlags &= ~bits;
                    }
                    if (type == 0) {
                        // With aimAssistEnabled, raw keys 50 and 56 pressed while aiming request
                        // the sink and fail shortcuts.
                        if (key == 50 && gameState == 0 && aimAssistEnabled) {
                            keyUpRequested = true;
                        }
                        if (key == 56 && gameState == 0 && aimAssistEnabled) {
                            keyDownRequested = true;
                            return;
                        }
                    }
                }
            } else if (redrawNeeded && type == 0 && action == 53 && (gameState == 11 || gameState == 8 || gameState == 9 || gameState == 10)) {
                leftSoftPending = true;
                if (gameState == 11) {
                    rightSoftPending = true;
                    return;
                }
            }
        }
    }

    public final void resume()
    {
        // Key bits are dropped, so a charge in progress would shoot on the next tick; going back
        // to aiming avoids that.
        inputFlags = 0;
        gameState = savedState;
        redrawNeeded = true;
        if (gameState == 1) {
            setGameState(0);
        }
        softKeysDirty = true;
    }

    public final void setAimAssistEnabled(boolean enabled)
    {
        aimAssistEnabled = enabled;
    }

    public final void startRound()
    {
        // Call before loading the first hole, so inPlay selects the intro menu and the first
        // limits.
        inPlay = true;
        totalStrokes = 0;
        totalSecondsLost = 0;
        bonusSeconds = 0;
        totalHoleCount = 0;
        score = 0;
        totalPar = 0;
    }

    private void failHole()
    {
        // In challenge mode a failure only marks hazardExit, which sends state 7 to the failure
        // screen.
        if (DcChallengeScreen.isChallengeMode()) {
            hazardExit = true;
            return;
        }
        GameScreen.setHoleResult(0);
        hazardExit = false;
    }

    /**
     * Fits the menu between the frame parts and any buttons, 15 px from each side. If the content
     * fits, the menu is centred at its measured height instead.
     */
    private void layoutMenu()
    {
        AnimationPlayer frame = screen.getBar();
        int screenWidth = Display.getWidth();
        int screenHeight = Display.getHeight();
        // Starts from the screen above the bottom text line, with the top at a quarter of the
        // rest; a 320 px screen with a 16 px font gives height 302 and top 4, before the frame
        // parts are removed.
        menuHeight = screenHeight - 2 - screen.getDefaultFont().getHeight();
        menuTop = screenHeight - menuHeight >> 2;
        menuHeight -= frame.getFrameSize(1) + frame.getFrameSize(5);
        int buttons = 0;
        if (screen.getTextLine(0) != null) {
            buttons++;
            if (screen.getTextLine(1) != null) {
                buttons++;
            }
        }
        // Each title line takes its height plus half a frame part off the top.
        for (int i = 0; i < buttons; i++) {
            menuHeight -= titleFontHeight;
            menuTop += titleFontHeight;
            menuHeight -= frame.getFrameSize(1) >> 1;
            menuTop += frame.getFrameSize(1) >> 1;
        }
        // Without title lines the box shrinks by 54 and moves down by 27, keeping its centre.
        if (buttons == 0) {
            menuHeight -= 54;
            menuTop += 27;
        }
        menu.setBounds(15, menuTop, screenWidth - 30, menuHeight);
        // When the content fits, the box gets its measured height and is centred 10 px above the
        // screen middle.
        if (!menu.isOverflowing()) {
            int needed = menu.measureHeight(screenWidth - 30, menuHeight);
            menu.setBounds(15, (screenHeight - needed >> 1) - 10, screenWidth - 30, needed);
        }
        menu.setFonts(titleFont, textFont, titleFont);
        menu.layout();
    }

    public final void disposeSlotIcons()
    {
        // Frees the rating icons created at load step 164.
        if (filledSlotIcon != null) {
            filledSlotIcon.dispose();
            filledSlotIcon = null;
        }
        if (emptySlotIcon != null) {
            emptySlotIcon.dispose();
            emptySlotIcon = null;
        }
    }

    public static int getMedalTextId()
    {
        // Medals 1 to 4 map to fixed text ids; any other value gives -1.
        int textId = -1;
        int medal;
        if (DcChallengeScreen.isChallengeMode()) {
            medal = LevelState.spriteIndexFor(LevelState.getCurrentCard());
        } else {
            medal = GameScreen.getMedal();
        }
        switch (medal) {
        case 1:
            textId = 65548;
            break;
        case 2:
            textId = 65549;
            break;
        case 3:
            textId = 65550;
            break;
        case 4:
            textId = 65551;
            break;
        default:
            break;
        }
        return textId;
    }
}
