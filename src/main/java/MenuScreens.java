/*
 * Runs the game's front end on a 240 by 300 canvas: the intro and title sequence, sliding menus,
 * scrolling text pages, high score tables, in-game message boxes, the level loading screen and the
 * HUD clock. tick is called once per frame and branches on currentScreen. Each screen draws itself
 * through drawHeader, which also runs updateMenu whenever menuItems is set, and it acts on the
 * player's choice once egMenuState reaches 3 after the slide-out. The show methods set
 * currentScreen, menuItems and selectedIndex through switchScreen. Message boxes are driven by
 * paint instead, keyed by menuKind, and share selectedIndex with the menus. Settings, progress and
 * five high score tables persist in one record written by writeSave and read by loadSave, and all
 * text comes from the buffer built by loadLanguage.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Every field and method is static, so the menu system is one shared instance driven from
 * GameCanvas and the main class.
 */
public final class MenuScreens {
    /* -------------------------- GENERAL VARIABLES ------------------------ */

    // Language strings, each one stored as a UTF record
    static byte[] dataLangBuffer;
    // Offset and length of each string inside dataLangBuffer
    static short[] offDataLangOffset;

    /**
     * Also holds the result of getLocalizedString, and drawTitleText reads it right after that
     * call instead of using the returned value; a failed read leaves the previous string here.
     */
    static String strBuffer;      // Last string read from the language data
    /**
     * Reset to 0 by startIntro and raised by 8 on each splash frame.
     */
    static int egIntroCounter;    // Intro animation counter

    /**
     * The value -1 forces playSound to switch players on its next call; it is set after loading
     * sounds and before each level starts.
     */
    private static int lastSampleID;      // Last playing sound

    /**
     * Story progress, stored in record byte 2; selectLevel uses it as the level to resume, and
     * writeSave uses it as an index into UNLOCKED_LEVELS, so it must stay within 0 to 7.
     */
    static byte unlockProgress;
    /**
     * Stored in record byte 3; a value of 0 together with unlockProgress 0 sends the Story option
     * straight to the story intro.
     */
    static byte savedCheckpoint;
    /**
     * Stored in record byte 5; resetSave sets it back to 86.
     */
    static byte savedHealth;
    /**
     * Set to 24 on each logo hit and lowered by 3 per frame, so it takes the values 24, 21, ...,
     * 3, 0; staying a multiple of 3 keeps shakeAmount >> 1 at 1 or more, so the modulo in the
     * shake never divides by zero.
     */
    private static int shakeAmount;       // Logo shaking strength
    /**
     * Position, in the name character set, of the character under the cursor; it is re-read from
     * the stored name whenever the cursor moves.
     */
    static int nameCharIndex;             // Selected character in the name entry
    /**
     * -1 while only browsing the tables, so no row is highlighted.
     */
    static int editRow;                   // High score row being edited
    // When not zero the HUD shows this time instead of the running clock
    static long frozenSeconds;
    /**
     * In challenge mode the pause box moves this value forward each frame, so the HUD's elapsed
     * time leaves out the pause.
     */
    static long startTime;                // Time the level started

    // Image set used by each challenge
    private static final int[] CHALLENGE_IMAGE_SETS = { 0, 1, 1, 2, 3 };

    // Number of unlocked levels for each progress value
    private static final byte[] UNLOCKED_LEVELS = { 0, 1, 2, 2, 3, 3, 4, 5 };

    /**
     * Stored in record byte 1; while it is false, playSound and resumeTheme do nothing.
     */
    static boolean soundOn;

    /**
     * Indices here match soundPlayers and the ids passed to playSound. The samples load in three
     * groups: 0 to 2 at the splash, 3 to 5 on the title, and 6 to 8 on screen 53. A sample played
     * before its group has loaded is skipped, because its player is still null.
     */
    private static final String[] SOUND_FILES = { "thud", "explosion", "hulk_grunt", "punch", "human_scream",
            "pickup", "hulk_transform", "take_hit", "electric_zap" };

    /**
     * Filled by loadSounds; a slot stays null if its file fails to load.
     */
    private static Player[] soundPlayers = new Player[SOUND_FILES.length];   // Array of sound "players"
    private static Player soundTheme;   // Main theme "player"
    /**
     * Always one of soundPlayers; it is the only sample player kept allocated, and playSound stops
     * and deallocates it before switching to another sample.
     */
    private static Player soundActive;  // Active "player"

    /**
     * Nine entries from buildGradient: index 0 is the normal title color and index 8 the color the
     * title reaches while it fades.
     */
    private static int[] egPalette;     // Palette to fade the title

    /* --------------------------- APP VARIABLES -------------------------- */

    private static short egMenuState;

    /**
     * Indexed [table][row][character]: five tables matching challengeIndex 0 to 4, five rows
     * ordered from the highest score down, and three-character names.
     */
    private static char[][][] egMaxScoreName = new char[5][5][3];
    /**
     * Uses the same [table][row] layout as the names; writeSave stores only the low 24 bits of
     * each score.
     */
    private static int[][] egMaxScoreValue = new int[5][5];

    /**
     * Holds the pixel position shifted left by 16, so 120 << 16 is the screen center and egSlideX
     * >> 16 gives the drawing x.
     */
    private static int egSlideX;        // Menu x position in fixed point
    /**
     * switchScreen sets it to 2 << 16, and it doubles on each frame of the slide-out.
     */
    private static int egSlideSpeed;    // Sliding speed in fixed point

    /**
     * Also counts entries loaded so far on loading screen 50, and frames on screens 53 and 54.
     */
    private static short egStep;        // Step counter of the loading and title screens

    /**
     * File names without path or extension; loadImage builds "/" + name + ".png", and a position
     * in this array is the same slot in images.
     */
    private static final String[] IMAGES = { "splash", "mforma0", "mforma1",
            "marvelpunch", "banner", "level_", "rifle", "flames", "hud",
            "ingame", "hulk", "particles", "rocket_01", "laser_dome", "cars",
            "explosion", "oil_drum", "soundeffects", "energy", "tank",
            "turrets", "antenna", "forcefield", "helicopter_02", "bomb",
            "buster_bot", "bullets" };

    private static final int IMAGE_NUM = IMAGES.length;

    /**
     * A null entry means the image is not loaded; loadImage fills one slot and unloadImages clears
     * them all.
     */
    public static Image[] images = new Image[IMAGE_NUM];

    // Complete set of images to be loaded in each level; 512 stands for the map data
    private static final short[] LEVEL1_IMAGES = {
            512, 5, 10, 4, 6, 8, 9, 11, 12, 13, 15, 16, 17, 24, 26 };
    private static final short[] LEVEL2_IMAGES = {
            512, 5, 10, 4, 6, 7, 8, 9, 11, 12, 13, 15, 16, 17, 24, 26 };
    private static final short[] LEVEL3_IMAGES = {
            512, 5, 10, 20, 4, 6, 8, 9, 11, 12, 14, 15, 16, 17, 19, 24, 26 };
    private static final short[] LEVEL4_IMAGES = {
            512, 5, 10, 20, 25, 4, 6, 8, 9, 11, 12, 14, 15, 16, 17, 19, 21, 22,
            23, 24, 26 };

    /**
     * Indexed by image set, which is worldIndex in story mode or
     * CHALLENGE_IMAGE_SETS[challengeIndex] in challenge mode. The marker 512 lies beyond any
     * IMAGES index, so it cannot clash with an image. Entry 5 is loaded by the loading screen as a
     * per-level file, not through loadImage.
     */
    private static short[][] LEVEL_IMAGES = { LEVEL1_IMAGES, LEVEL2_IMAGES, LEVEL3_IMAGES,
            LEVEL4_IMAGES }; // Levels images

    /**
     * switchScreen and the intro steps reset it; screens compare frameStartTime against it to time
     * their delays.
     */
    public static long egStartTime;     // Time the current screen started
    /**
     * Selects how paint handles select: 0 runs the pause options, 1 the quit confirmation, 2
     * returns to the previous mode, 3 restarts the level or asks to quit, 4 inserts the score, 5
     * shows help text, and 6 resumes the theme.
     */
    public static byte menuKind;

    /**
     * Lines of the open message box in display order; beginMessageBox empties it.
     */
    private static Vector messageLines = new Vector();
    /**
     * Entry i tells whether element i of messageLines is an option; paint counts only those lines
     * when matching selectedIndex.
     */
    private static boolean[] lineSelectable = new boolean[16];
    /**
     * Number of selectable lines in the open box; paint uses it to wrap the cursor.
     */
    private static int selectableCount;
    /**
     * Zero means paint must measure the box again before drawing it; clearing it after a line
     * changes forces that.
     */
    private static int boxWidth;
    private static int boxHeight;
    /**
     * The gameState to return to when a box closes; beginMessageBox keeps the first value while
     * one box replaces another.
     */
    public static int previousMode;
    /**
     * The screen code that tick branches on. Codes from 50 up are the loading and intro screens,
     * where resumeTheme does not start the theme.
     */
    public static int currentScreen;
    /**
     * Shared by the menus and the message boxes. In a box it counts only selectable lines, on
     * screen 5 it is the name character being edited, and on screen 14 it also picks the level
     * whose checkpoint maximum applies.
     */
    private static int selectedIndex;

    /**
     * drawOutlinedText compares the current font with this object to choose a 1 pixel shadow
     * instead of 2.
     */
    public static Font fntTextSize;
    public static Font fntSmallSize;
    public static Font fntNormalSize;
    public static Font fntLargeSize;
    /**
     * Height of the text font plus one; it is the line step for wrapped text pages.
     */
    public static int intLineHeight;
    public static int intSmallHeight;
    public static int intNormalHeight;
    public static int intLargeHeight;
    /**
     * The caller must set it before init, and paint replaces it with its argument; every draw
     * method here draws through it.
     */
    public static Graphics grpScreen;

    /**
     * Null means there is no menu, and drawHeader then skips updateMenu. switchScreen clears it,
     * so the show methods assign it after calling switchScreen.
     */
    private static String[] menuItems;
    /**
     * Output of wrapText, read by the text screens; the screens set it to null when they close.
     */
    public static Vector textLines;
    /**
     * Y position of the first text line; scrolling down lowers it, and 28 is the top limit used by
     * drawScrollingText.
     */
    private static int textShift;
    /**
     * Lowest value textShift may reach, computed from the line count so the text stops at a chosen
     * point near a bar.
     */
    private static int textMin;
    /**
     * Null hides the left soft key label; the same holds for rightKeyText.
     */
    private static String leftKeyText;
    private static String rightKeyText;
    private static boolean egBackChosen; // Back was chosen on the current menu
    /**
     * Number of challenge entries shown, stored in record byte 6. Only loadSave and writeSave
     * assign it, and writeSave only raises it, so progress resets keep it.
     */
    public static byte unlockedLevels;
    /**
     * Set by showQuitBox so that declining to quit returns to the pause box instead of calling
     * showDeathBox.
     */
    private static boolean fromPause;
    private static boolean startupIntro; // Intro shown at startup, not at exit

/* ========================== INITIALIZATION METHODS ====================== */

    public static final void init() {
        // Create the fonts
        fntTextSize = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // grpScreen must be set before init. The fonts come first because all drawing uses
        // them, and the gradient must exist before any title is drawn.
        intLineHeight = fntTextSize.getHeight() + 1;

        // The small and text fonts are asked for with the same face, style and size; the heights
        // read here are used later for all layout.
        fntSmallSize = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        intSmallHeight = fntSmallSize.getHeight();

        fntNormalSize = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        intNormalHeight = fntNormalSize.getHeight();

        fntLargeSize = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        intLargeHeight = fntLargeSize.getHeight();

        // Set normal font for general usage
        grpScreen.setFont(fntNormalSize);

        // Nine colors fading from 0xA091C0 to 0x695397; drawTitleText indexes them.
        egPalette = buildGradient(0xA091C0, 0x695397, 8);

        // Prepares the theme player before any menu calls resumeTheme; startTheme blocks the
        // caller for 250 ms.
        startTheme();

        // Must run before anything draws a title or a menu, because getLocalizedString reads only
        // from the buffer built here.
        loadLanguage(5);

        // Load data from storage
        loadSave();

        // Display the intro screen
        startIntro(true);
    } // End of init()

/* =========================== STATIC MENU TICK =========================== */

    public static final void tick() {
        // Each screen starts from the full-screen clip, because earlier drawing such as a message
        // box may have narrowed it.
        GameCanvas.clipToScreen();
        // Screen codes: 1 game mode, 2 main menu, 3 options, 4 and 5 high scores and name entry, 6
        // help, 7 about, 8 quit confirmation, 14 level select, 15 story menu, 16 challenge menu,
        // 17 story intro, 18 the confirmation opened from screen 15, 50 loading, and 51 to 54 the
        // intro sequence.
        switch (currentScreen) {
            case 1:
                drawHeader(10);
                // State 3 means the slide-out has finished, so the choice is acted on only once
                // the menu is off screen.
                if (egMenuState == 3) {
                    if (egBackChosen) {
                        showMainMenu(0);
                        break;
                    }
                    // Option 0 resumes the story at unlockProgress; a fresh save with no
                    // checkpoint goes straight to the story intro instead of the story menu.
                    if (selectedIndex == 0) {
                        selectLevel(unlockProgress);
                        GameCanvas.challengeMode = false;
                        if (unlockProgress == 0 && savedCheckpoint == 0) {
                            showStoryIntro();
                            break;
                        }
                        showStoryMenu();
                        break;
                    }
                    // Any other option enters challenge mode with frozenSeconds cleared, so the
                    // HUD shows the running clock.
                    GameCanvas.challengeMode = true;
                    frozenSeconds = 0L;
                    showChallengeMenu();
                }
                break;
            case 2:
                drawHeader(9); // Main menu title

                // Show the level select screen helper
                if (Hulk.cheatsEnabled && GameCanvas.consumeKey(4096)) {
                    // The key is checked on every frame of this screen, even while the menu is
                    // still sliding.
                    showLevelSelect();
                }
                // If screen transition has already ended and a menu item has
                // been selected
                if (egMenuState == 3) {
                    // Indices follow the six strings built by showMainMenu, and the screens
                    // reached from here pass the same index back to showMainMenu, so the cursor
                    // returns to the entry that was used.
                    switch (selectedIndex) {
                        case 0:
                            showGameModeMenu();
                            break;
                        case 1:
                            showOptionsMenu(0);
                            break;
                        case 2:
                            showHighScores(false);
                            break;
                        case 3:
                            showHelp();
                            break;
                        case 4:
                            showAbout();
                            break;
                        case 5:
                            showConfirmQuit();
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 3:
                drawHeader(12);
                if (egMenuState == 3) {
                    if (egBackChosen) {
                        showMainMenu(1);
                        break;
                    }
                    // Option 0 toggles sound and saves at once; the menu is then rebuilt at the
                    // same index, so its label switches between the on and off strings.
                    if (selectedIndex == 0) {
                        soundOn = !soundOn;
                        if (soundOn) {
                            resumeTheme();
                        } else {
                            stopAllSounds();
                        }
                        // Update stored parameters
                        writeSave();
                    }
                    showOptionsMenu(selectedIndex);
                }
                break;
            case 4:
            case 5:
                updateHighScores();
                break;
            case 6:
                updateHelp();
                break;
            case 7:
                updateScrolling();
                break;
            case 8:
                drawHeader(1);
                if (egMenuState == 3) {
                    // Only option 0, confirmed with select, leads to the exit splash; back or
                    // option 1 returns to the main menu on its quit entry, index 5.
                    if (!egBackChosen && selectedIndex != 1) {
                        startIntro(false);
                        break;
                    }
                    showMainMenu(5);
                }
                break;
            case 14:
                {
                    // Highest checkpoint for the selected entry, read from levelData at 3719 plus
                    // the entry index.
                    int lastCheckpoint = GameCanvas.levelData[3719 + selectedIndex];
                    // Keys 16 and 32 step the checkpoint down and up between 0 and that maximum.
                    if (GameCanvas.consumeKey(16) && GameCanvas.checkpoint > 0) {
                        GameCanvas.checkpoint--;
                    }
                    if (GameCanvas.consumeKey(32) && GameCanvas.checkpoint < lastCheckpoint) {
                        GameCanvas.checkpoint++;
                    }
                    drawHeader(-1);
                    grpScreen.setFont(fntSmallSize);
                    drawOutlinedText("Checkpoint:" + GameCanvas.checkpoint, 2, 28,
                            Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0x808080);
                    // Moving to another entry can leave a checkpoint above that entry's maximum;
                    // it is clamped here, after drawing, so the old value can show for one frame.
                    if (GameCanvas.checkpoint > lastCheckpoint) {
                        GameCanvas.checkpoint = lastCheckpoint;
                    }
                    if (egMenuState == 3) {
                        if (egBackChosen) {
                            showGameModeMenu();
                            break;
                        }
                        // selectLevel has to run before startLevel, because loading screen 50
                        // picks its image list and map from the worldIndex that selectLevel sets.
                        GameCanvas.challengeMode = false;
                        selectLevel(selectedIndex);
                        GameCanvas.saveProgress();
                        startLevel();
                    }
                    break;
                }
            case 15:
                drawHeader(7);
                if (egMenuState == 3) {
                    if (egBackChosen) {
                        showGameModeMenu();
                        break;
                    }
                    // Option 0 opens screen 18 with wrapped text 183 and a two-item menu whose
                    // cursor starts on item 1; only item 0 there reaches showStoryIntro, which
                    // erases progress. Option 1 starts the level chosen when screen 1 called
                    // selectLevel.
                    if (selectedIndex == 0) {
                        wrapText(getLocalizedString(183), 238, fntTextSize);
                        textShift = 30;
                        switchScreen(18, 0, 19);
                        selectedIndex = 1;
                        menuItems = new String[] { getLocalizedString(20), getLocalizedString(21) };
                        break;
                    }
                    startLevel();
                }
                break;
            case 16:
                drawHeader(8);
                if (egMenuState == 3) {
                    if (egBackChosen) {
                        showGameModeMenu();
                        break;
                    }
                    // Challenge worlds start at 4, after worlds 0..3 used by selectLevel.
                    GameCanvas.challengeIndex = selectedIndex;
                    GameCanvas.worldIndex = selectedIndex + 4;
                    startLevel();
                }
                break;
            case 17:
                updateStoryIntro();
                break;
            case 18:
                drawScrollingText(7, false);
                updateMenu();
                if (egMenuState == 3) {
                    if (!egBackChosen && selectedIndex != 1) {
                        showStoryIntro();
                        break;
                    }
                    showStoryMenu();
                }
                break;
            case 50:
                {
                    // Level loading: one resource per frame
                    int imageSet;
                    // Challenges can share image sets: challenges 1 and 2 both load set 1.
                    if (GameCanvas.challengeMode) {
                        imageSet = CHALLENGE_IMAGE_SETS[GameCanvas.challengeIndex];
                    } else {
                        imageSet = GameCanvas.worldIndex;
                    }
                    short[] loadList = LEVEL_IMAGES[imageSet];
                    // One entry is loaded per tick, so the progress bar is redrawn between loads.
                    // A failed load leaves egStep unchanged and is retried on the next tick.
                    if (egStep < loadList.length) {
                        short item;
                        boolean loaded;
                        // loadLevelMap swallows its read errors, so the map step always counts as
                        // loaded.
                        if ((item = loadList[egStep]) == 512) {
                            loadLevelMap();
                            loaded = true;
                        } else if (item == 5) {
                            GameCanvas.clipToScreen();
                            grpScreen.setColor(0x0000FF);
                            grpScreen.fillRect(egStep << 3, 20, 8, 8);
                            if (images[5] != null) {
                                images[5] = null;
                                System.gc();
                            }
                            try {
                                images[5] = Image.createImage("/level_" + (imageSet + 1) + ".png");
                                loaded = true;
                            } catch (Exception e) {
                                loaded = false;
                            }
                        } else {
                            loaded = loadImage(item);
                        }
                        if (loaded) {
                            egStep++;
                            // Progress bar width
                            int barWidth;
                            // Integer division makes the steps fall short of 224: LEVEL1_IMAGES
                            // has 15 entries, so each step adds 224 / 15 = 14 and 15 steps reach
                            // only 210; the last step is therefore forced to the full 224.
                            if ((barWidth = (224 / loadList.length) * egStep) > 224 || egStep == loadList.length) {
                                barWidth = 224;
                            }
                            drawHeader(57);
                            grpScreen.setColor(0xC02D2D);
                            grpScreen.drawRect(7, 149, 225, 7);
                            grpScreen.setColor(0xFFE41B);
                            grpScreen.drawRect(7, 147, 225, 7);
                            grpScreen.fillRect(8, 147, barWidth, 7);
                            System.gc();
                        }
                        break;
                    }
                    // Every entry is loaded: lastSampleID -1 makes the first in-game playSound
                    // pick its player again, and the level clock starts from this frame.
                    System.gc();
                    lastSampleID = -1;
                    GameCanvas.loadLevel();
                    startTime = GameCanvas.frameStartTime;
                    break;
                }
            case 51:
                updateSplash();
                break;
            case 52:
                {
                    // Title logo punched in, shaking on each hit
                    int x = 120;
                    int y = 138;
                    // egStep starts at 1 from startTitle. The next tick reaches 2 and loads
                    // samples 3 to 5, so sound loading is spread over several frames.
                    if (egStep < 2) {
                        // egStep counts up to 2 here, one frame at a time, before the one-second
                        // hits begin.
                        egStep++;
                        if (egStep == 2) {
                            loadSounds(SOUND_FILES, 3, 6);
                            egStartTime = GameCanvas.frameStartTime;
                        }
                    } else if (GameCanvas.frameStartTime - egStartTime > 1000L) {
                        // Each second adds one hit: steps 3 to 5 play sample 3, step 6 plays
                        // sample 1 and loads image 0 for screen 53, and step 7 frees the logo
                        // image and moves on.
                        egStartTime = GameCanvas.frameStartTime;
                        egStep++;
                        if (egStep >= 7) {
                            images[3] = null;
                            System.gc();
                            currentScreen = 53;
                            egStartTime = GameCanvas.frameStartTime;
                            egStep = 0;
                            break;
                        }
                        shakeAmount = 24;
                        if (egStep == 6) {
                            playSound(1);
                        } else {
                            playSound(3);
                        }
                        if (egStep == 6) {
                            loadImage(0);
                        }
                    }
                    if (shakeAmount > 0) {
                        // A hit starts at 24, giving an offset of (r % 12) - 6 on each axis, where
                        // r is the random value; the range narrows by 3 per frame and reaches 0
                        // after eight frames.
                        x = 120 + (GameCanvas.nextRandom() % (shakeAmount >> 1) - (shakeAmount >> 2));
                        y = 138 + (GameCanvas.nextRandom() % (shakeAmount >> 1) - (shakeAmount >> 2));
                        shakeAmount -= 3;
                    }
                    int frame;
                    // egStep 2 to 6 maps to logo frames 0 to 4.
                    if ((frame = egStep - 2) < 0) {
                        frame = 0;
                    } else if (frame > 4) {
                        frame = 4;
                    }
                    GameCanvas.clipToScreen();
                    grpScreen.setColor(0);
                    grpScreen.fillRect(0, 0, 240, 300);
                    GameCanvas.drawSprite(2072, x, y, frame, 3, false, -1);
                    GameCanvas.clipToScreen();
                    grpScreen.setFont(fntTextSize);
                    grpScreen.setColor(0xFFFFFF);
                    grpScreen.drawString("TM & \u00a9 2005 EXAMPLE LICENSOR", 120, 296,
                            Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                }
            case 53:
                // Shows image 0 for two seconds, then frees it and opens the main menu on its
                // first entry. Sounds 6 to 8 load on the second frame, so the image is drawn
                // before that pause.
                if (GameCanvas.frameStartTime - egStartTime > 2000L) {
                    images[0] = null;
                    System.gc();
                    showMainMenu(0);
                    break;
                }
                GameCanvas.clipToScreen();
                grpScreen.setColor(0);
                grpScreen.fillRect(0, 0, 240, 300);
                grpScreen.drawImage(images[0], 120, 150, Graphics.HCENTER | Graphics.VCENTER);
                egStep++;
                if (egStep == 2) {
                    loadSounds(SOUND_FILES, 6, 9);
                }
                break;
            case 54:
                {
                    GameCanvas.clipToScreen();
                    grpScreen.setColor(0);
                    grpScreen.fillRect(0, 0, 240, 300);
                    grpScreen.setFont(fntTextSize);
                    // Centers the block of text vertically: with 10 lines of 13 pixels, y = (300 -
                    // 130) >> 1 = 85.
                    int y = 300 - textLines.size() * intLineHeight >> 1;
                    for (int i = 0; i < textLines.size(); i++) {
                        drawOutlinedText((String) textLines.elementAt(i), 120, y,
                                Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0x202020);
                        y += intLineHeight;
                    }
                    // Image 3 loads on the first frame, after the text has been drawn; the page
                    // then stays until 4 seconds after egStartTime.
                    egStep++;
                    if (egStep == 1) {
                        loadImage(3);
                        break;
                    }
                    if (GameCanvas.frameStartTime - egStartTime > 4000L) {
                        startTitle();
                    }
                    break;
                }
            default:
                break;
        }

        // Restore clipping
        GameCanvas.clipToScreen();
    } // end of tick()

/*=============================== UTILITY METHODS ========================== */

    /**
     * Sets the world and sub level for the given level number.
     */
    static final void selectLevel(int level) {
        // Maps the seven level-select entries: 0 to world 0, 1 to 4 to world 1 sub levels 0 to 3,
        // and 5 and 6 to worlds 2 and 3. Other values only reset stageIndex.
        GameCanvas.stageIndex = 0;
        switch (level) {
            case 0:
                GameCanvas.worldIndex = 0;
                return;
            case 1:
            case 2:
            case 3:
            case 4:
                GameCanvas.worldIndex = 1;
                GameCanvas.stageIndex = level - 1;
                return;
            case 5:
                GameCanvas.worldIndex = 2;
                return;
            case 6:
                GameCanvas.worldIndex = 3;
                break;
            default:
                break;
        }
    }

    /**
     * Handles the menu options: moving, sliding and drawing.
     */
    private static void updateMenu() {
        int itemsNum = menuItems.length;

        // Current x position of the text
        int xPos = 120;

        // egMenuState 0 waits for input, 1 slides the menu in, 2 slides it out, and 3 means the
        // slide-out has ended and the screen must act on selectedIndex.
        switch (egMenuState) {
            case 0: // Menu in place
                if (GameCanvas.consumeKey(128)) {
                    selectedIndex++;
                    // If the last option is exceeded, go to the first one
                    if (selectedIndex == itemsNum) {
                        selectedIndex = 0;
                    }
                    break;
                }
                if (GameCanvas.consumeKey(64)) {
                    // If the first option is exceeded, go to the last one
                    if (selectedIndex == 0) {
                        selectedIndex = itemsNum - 1;
                        break;
                    }
                    selectedIndex--;
                }
                break;
            case 1: // Menu sliding in: move half of the distance to the center
                // Starting from 360, the x goes 240, 180, 150, 135, 127, 123, 121, so the slide-in
                // takes seven frames and stops one pixel off center; after that, xPos stays at its
                // default of 120.
                egSlideX += (120 << 16) - egSlideX >> 1;
                if ((xPos = egSlideX >> 16) <= 121) {
                    egMenuState = 0;
                }
                break;
            case 2: // Menu sliding out of screen, doubling the speed
                egSlideX += egSlideSpeed;
                // Steps of 2, 4, 8 pixels and so on: from about 121 the x reaches 374 on the
                // seventh frame, past the 359 limit.
                egSlideSpeed <<= 1;
                if ((xPos = egSlideX >> 16) >= 359) {
                    egMenuState = 3;
                }
                break;
            default:
                break;
        }

        // Menu options start below the text on screen 18, otherwise centered
        int y;
        // Screen 18 stacks its options under the wrapped text; on other screens the block is
        // centered around y 150.
        if (currentScreen == 18) {
            y = textShift + textLines.size() * intLineHeight + 8;
        } else {
            y = 150 - (intNormalHeight * menuItems.length >> 1);
        }

        for (int i = 0; i < menuItems.length; i++) {
            GameCanvas.clipToScreen();
            // Unselected items move with the slide x, while the chosen item stays at 120 and
            // blinks during a select slide-out.
            if (i == selectedIndex) {
                grpScreen.setFont(fntLargeSize);
                if (!egBackChosen && egMenuState == 2) {
                    // Make the chosen option blink
                    if ((GameCanvas.frameStartTime & 0x80L) == 0L) {
                        // Bit 0x80 of the millisecond clock flips every 128 ms, so the chosen item
                        // shows and hides at that rate.
                        drawOutlinedText(menuItems[i], 120, y - 2, Graphics.TOP | Graphics.HCENTER,
                                0xFFFFFF, 0xC02D2D);
                    }
                } else {
                    drawOutlinedText(menuItems[i], xPos, y - 2, Graphics.TOP | Graphics.HCENTER,
                            0xFFE41B, 0xC02D2D);
                }
            } else {
                grpScreen.setFont(fntNormalSize);
                drawOutlinedText(menuItems[i], xPos, y, Graphics.TOP | Graphics.HCENTER,
                        0xA5A5A5, 0x434343);
            }
            // A fixed 18 pixel step, although the centering above uses intNormalHeight.
            y += 18;
        }

        // Select and back are read only while the menu rests, so a slide is never cut short.
        if (egMenuState == 0) {
            // Select the current option
            if (GameCanvas.consumeKey(512)) {
                // Select and back both start the slide-out, and egBackChosen tells the screen which
                // one was used.
                egMenuState = 2;
                return;
            }
            // Go back, except on the main menu
            if (GameCanvas.consumeKey(256) && currentScreen != 2) {
                // Back is refused on the main menu, whose right soft key has no label.
                egBackChosen = true;
                egMenuState = 2;
            }
        }
    } // end of updateMenu()

    /**
     * High score table and name entry screens.
     */
    private static void updateHighScores() {
        // Screen 5 edits the three characters of row editRow in table challengeIndex; screen 4
        // only browses the tables.
        boolean inNameEntry = currentScreen == 5;
        boolean upPressed = false;
        boolean downPressed = false;

        if (inNameEntry) {
            // Go to previous name character
            if (GameCanvas.consumeKey(272) && selectedIndex > 0) {
                // 272 is 256 plus 16 and 544 is 512 plus 32, the back and select codes combined
                // with the codes used for the previous and next table.
                selectedIndex--;
                nameCharIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 .*!$@#?~"
                        .indexOf(egMaxScoreName[GameCanvas.challengeIndex][editRow][selectedIndex]);
            }
            // Go to next name character, or finish after the last one
            else if (GameCanvas.consumeKey(544)) {
                // Confirming past the third character saves every table and leaves to the main
                // menu.
                if (selectedIndex >= 2) {
                    writeSave();
                    showMainMenu(0);
                    return;
                }
                selectedIndex++;
                nameCharIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 .*!$@#?~"
                        .indexOf(egMaxScoreName[GameCanvas.challengeIndex][editRow][selectedIndex]);
            }
            // Go to previous character
            else if (GameCanvas.consumeKey(64)) {
                // Up and down move through the character set and wrap between its first and last
                // characters.
                upPressed = true;
                if (nameCharIndex > 0) {
                    nameCharIndex--;
                } else {
                    nameCharIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 .*!$@#?~".length() - 1;
                }
            }
            // Go to next character
            else if (GameCanvas.consumeKey(128)) {
                downPressed = true;
                if (nameCharIndex < "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 .*!$@#?~".length() - 1) {
                    nameCharIndex++;
                } else {
                    nameCharIndex = 0;
                }
            }
            // Written every frame, so the stored name follows nameCharIndex at once.
            egMaxScoreName[GameCanvas.challengeIndex][editRow][selectedIndex] =
                    "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 .*!$@#?~".charAt(nameCharIndex);
        } else if (GameCanvas.consumeKey(256)) {
            showMainMenu(2);
        } else if (GameCanvas.consumeKey(16)) {
            // Previous table
            if (GameCanvas.challengeIndex == 0) {
                // Keys 16 and 32 cycle through the five tables and wrap between 0 and 4.
                GameCanvas.challengeIndex = 4;
            } else {
                GameCanvas.challengeIndex--;
            }
        } else if (GameCanvas.consumeKey(32)) {
            // Next table
            if (GameCanvas.challengeIndex == 4) {
                GameCanvas.challengeIndex = 0;
            } else {
                GameCanvas.challengeIndex++;
            }
        }

        // --------------------------------
        // Draw screen graphics and strings
        // --------------------------------
        drawHeader(13);
        grpScreen.setFont(fntLargeSize);

        if (inNameEntry) {
            // Matches the character x of 103 + index * 14, so the arrows sit over the character
            // being edited.
            int cursorX = selectedIndex * 14 + 103;

            // Up arrow, white while its key is pressed
            grpScreen.setColor(upPressed ? 0xFFFFFF : 0x695397);
            // Rows 0, 2, 4 and 6 pixels wide from y 32 downward form an upward triangle; the down
            // arrow mirrors it upward from y 68. Each arrow turns white on the frame its key was
            // taken.
            for (int ww = 0; ww < 4; ww++) {
                grpScreen.fillRect(cursorX - ww, 32 + ww, ww << 1, 1);
            }

            // Down arrow, white while its key is pressed
            grpScreen.setColor(downPressed ? 0xFFFFFF : 0x695397);
            for (int ww = 0; ww < 4; ww++) {
                grpScreen.fillRect(cursorX - ww, 68 - ww, ww << 1, 1);
            }

            // Draw the name being edited
            for (int ww = 0; ww < 3; ww++) {
                drawOutlinedText(String.valueOf(egMaxScoreName[GameCanvas.challengeIndex][editRow][ww]),
                        103 + ww * 14, 34, Graphics.TOP | Graphics.HCENTER, 0xFFE41B, 0xC02D2D);
            }
        } else if ((GameCanvas.frameCount & 8) != 0) {
            // frameCount bit 8 toggles every eight frames, blinking the arrows that show the table
            // can be changed.
            drawOutlinedText("< " + getLocalizedString(176 + GameCanvas.challengeIndex) + " >", 120, 34,
                    Graphics.TOP | Graphics.HCENTER, 0xFFE41B, 0xC02D2D);
        } else {
            drawOutlinedText(getLocalizedString(176 + GameCanvas.challengeIndex), 120, 34,
                    Graphics.TOP | Graphics.HCENTER, 0xFFE41B, 0xC02D2D);
        }

        // Draw the player names and scores
        int y = 60;
        grpScreen.setFont(fntTextSize);
        // The row being edited is drawn in yellow; with editRow at -1 every row is white.
        for (int i = 0; i < 5; i++) {
            drawOutlinedText(String.valueOf(egMaxScoreName[GameCanvas.challengeIndex][i]), 6, y,
                    Graphics.TOP | Graphics.LEFT, i == editRow ? 0xFFE41B : 0xFFFFFF, 0x434343);
            drawOutlinedText(String.valueOf(egMaxScoreValue[GameCanvas.challengeIndex][i]), 234, y,
                    Graphics.TOP | Graphics.RIGHT, i == editRow ? 0xFFE41B : 0xFFFFFF, 0x434343);
            y += intLineHeight + 2;
        }
    } // end of updateHighScores()

/*============================= MENU SCREENS ====================== */

    private static void showGameModeMenu() {
        GameCanvas.gameState = 1;
        switchScreen(1, 0, 19);
        // Make the first option the current one
        selectedIndex = 0;
        // The challenge entry appears only once writeSave has raised unlockedLevels above 0.
        if (unlockedLevels > 0) {
            menuItems = new String[] { getLocalizedString(7), getLocalizedString(8) };
            return;
        }
        menuItems = new String[] { getLocalizedString(7) };
    }

    private static void showOptionsMenu(int initialOption) {
        switchScreen(3, 0, 19);
        selectedIndex = initialOption;
        // A single item whose label reflects the current sound setting.
        menuItems = new String[] { getLocalizedString(soundOn ? 30 : 31) };
    }

    /**
     * Shows the high score tables, or the name entry for a new record.
     */
    private static void showHighScores(boolean nameEntry) {
        int screen;
        if (nameEntry) {
            screen = 5;
            // The cursor starts on the position, in the set, of the first character of the new
            // row.
            nameCharIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 .*!$@#?~"
                    .indexOf(egMaxScoreName[GameCanvas.challengeIndex][editRow][0]);
        } else {
            // Browsing always opens on table 0 with no row highlighted.
            editRow = -1;
            GameCanvas.challengeIndex = 0;
            screen = 4;
        }
        // Name entry shows left key label 0; browsing hides the left key.
        switchScreen(screen, nameEntry ? 0 : -1, 19);
        selectedIndex = 0;
        menuItems = null;
    }

    private static void showConfirmQuit() {
        switchScreen(8, 0, 19);
        // Make the second option the current one
        selectedIndex = 1;
        menuItems = new String[] { getLocalizedString(20), getLocalizedString(21) };
    }

    /**
     * Sets up a smooth scrolling screen change.
     */
    private static void switchScreen(int screen, int leftKeyTextID, int rightKeyTextID) {
        // 2 << 16, so the first slide-out step moves 2 pixels.
        egSlideSpeed = 131072;
        egBackChosen = false;

        // Reset current menu items
        menuItems = null;
        System.gc();

        // Change the menu screen
        currentScreen = screen;

        // Clear key press status
        GameCanvas.clearInput();
        // Every screen change puts the canvas in state 1.
        GameCanvas.gameState = 1;

        // Set the texts for the left and right soft keys
        if (leftKeyTextID == -1) {
            leftKeyText = null;
        } else {
            leftKeyText = getLocalizedString(leftKeyTextID);
        }
        if (rightKeyTextID == -1) {
            rightKeyText = null;
        } else {
            rightKeyText = getLocalizedString(rightKeyTextID);
        }

        egStartTime = GameCanvas.frameStartTime;

        // Start the screen transition from the right of the screen
        egSlideX = 23592960;
        // egSlideX starts at 360 << 16, which is 240 pixels right of center, so the slide-in
        // begins fully off the 240 pixel wide screen; state 1 runs it.
        egMenuState = 1;
    } // End of switchScreen()

    private static void resetTimers() {
        menuItems = null;
        GameCanvas.lastTime = System.currentTimeMillis();
        GameCanvas.clearInput();
    }

    /**
     * Draws a text with a shadow below it.
     */
    public static final void drawOutlinedText(String text, int x, int y, int anchor, int color, int shadowColor) {
        // The shadow is the same string drawn lower, 1 pixel for the text font and 2 for the
        // others, and the text is then drawn on top.
        grpScreen.setColor(shadowColor);
        if (grpScreen.getFont() == fntTextSize) {
            grpScreen.drawString(text, x, y + 1, anchor);
        } else {
            grpScreen.drawString(text, x, y + 2, anchor);
        }
        grpScreen.setColor(color);
        grpScreen.drawString(text, x, y, anchor);
    }

    /**
     * Order matters: the theme stops and all images are freed before screen 50 walks its load list
     * from egStep 0, and the -1 ids hide both soft keys.
     */
    public static final void startLevel() {
        stopTheme();
        switchScreen(50, -1, -1);
        unloadImages();
        resetTimers();
        egStep = 0;
    } // End of startLevel()

/*============================= MESSAGE BOX ====================== */

    public static final void beginMessageBox(byte mode) {
        messageLines.removeAllElements();
        // Opening a box from another box keeps the mode from before the first one, so closing
        // returns to the game or the menu rather than to state 2.
        if (GameCanvas.gameState != 2) {
            previousMode = GameCanvas.gameState;
        }
        GameCanvas.gameState = 2;
        // A zero size makes paint measure the new lines on its first draw.
        boxHeight = 0;
        boxWidth = 0;
        menuKind = mode;
        selectedIndex = 0;
        selectableCount = 0;
    } // End of beginMessageBox()

    public static final void addLocalizedMessage(int stringID, boolean selectable) {
        // lineSelectable has 16 entries, so a box holds at most 16 lines.
        messageLines.addElement(getLocalizedString(stringID));

        // Save if selectable
        lineSelectable[messageLines.size() - 1] = selectable;
        // Only selectable lines raise the count that paint uses to wrap the cursor.
        if (selectable) {
            selectableCount++;
        }
    }

    /**
     * Raw lines are never selectable and leave selectableCount unchanged.
     */
    public static final void addRawMessage(String message) {
        messageLines.addElement(message);
        lineSelectable[messageLines.size() - 1] = false;
    }

    public static final void paint(Graphics g) {
        // Kind 5 draws the wrapped help text full screen; back sets state 3 and reopens the pause
        // box.
        if (menuKind == 5) {
            drawScrollingText(14, true);
            if (GameCanvas.consumeKey(256)) {
                GameCanvas.gameState = 3;
                GameCanvas.openPauseBox(false);
                return;
            }
        } else {
            grpScreen = g;
            grpScreen.setFont(fntLargeSize);
            int lines;
            if ((lines = messageLines.size()) > 0) {
                // Compute the box size the first time it is drawn
                if (boxWidth == 0) {
                    // Height is one large-font line per entry plus 8; width grows to the widest
                    // line plus 10.
                    boxHeight = lines * intLargeHeight + 8;
                    for (int m = 0; m < lines; m++) {
                        int lineWidth;
                        if ((lineWidth = fntLargeSize.stringWidth((String) messageLines.elementAt(m))) > boxWidth) {
                            boxWidth = lineWidth + 10;
                        }
                    }
                }
                int optionCounter = 0;
                // Centers the box on the 240 by 300 screen.
                int boxX = 240 - boxWidth >> 1;
                int y = 300 - boxHeight >> 1;

                GameCanvas.clipToScreen();
                grpScreen.setColor(0);
                grpScreen.fillRect(boxX, y, boxWidth, boxHeight);
                grpScreen.setColor(255, 228, 27);
                grpScreen.drawRect(boxX - 1, y - 1, boxWidth + 1, boxHeight + 1);
                // Clips to the box so long lines are cut at its edges.
                grpScreen.setClip(boxX, y, boxWidth, boxHeight);

                // The header ends at the first selectable line
                int m;
                for (m = 0; !lineSelectable[m] && m < lines; m++) {
                }
                // The header band covers the lines before the first option, plus 3 pixels; the
                // options start 5 pixels below it.
                int headerHeight = m * intLargeHeight;
                headerHeight += 3;
                int firstOptionY = y + headerHeight + 5;
                grpScreen.setColor(0x695397);
                grpScreen.fillRect(boxX, y, boxWidth, headerHeight);
                grpScreen.setColor(0xA091C0);
                grpScreen.fillRect(boxX, y + headerHeight, boxWidth, 1);
                grpScreen.setColor(0);
                grpScreen.fillRect(boxX, y + headerHeight + 1, boxWidth, boxHeight - headerHeight - 1);
                grpScreen.setColor(255, 228, 27);
                grpScreen.drawRect(boxX - 1, y - 1, boxWidth + 1, boxHeight + 1);

                // Header lines start 4 pixels down; the first option moves y to firstOptionY, and
                // every line then steps by the normal font height.
                y += 4;
                for (m = 0; m < lines; m++) {
                    if (lineSelectable[m]) {
                        if (optionCounter == 0) {
                            y = firstOptionY;
                        }
                        // The selected option uses the large font drawn 2 pixels higher; the other
                        // options use the normal font.
                        if (selectedIndex == optionCounter) {
                            grpScreen.setFont(fntLargeSize);
                            drawOutlinedText((String) messageLines.elementAt(m), 120, y - 2,
                                    Graphics.TOP | Graphics.HCENTER, 0xFFE41B, 0xC02D2D);
                        } else {
                            grpScreen.setFont(fntNormalSize);
                            drawOutlinedText((String) messageLines.elementAt(m), 120, y,
                                    Graphics.TOP | Graphics.HCENTER, 0xA5A5A5, 0x434343);
                        }
                        optionCounter++;
                    } else {
                        grpScreen.setColor(0xA091C0);
                        grpScreen.drawString((String) messageLines.elementAt(m), 120, y,
                                Graphics.TOP | Graphics.HCENTER);
                    }
                    y += intNormalHeight;
                }

                // Keep the challenge clock still while the pause box is shown
                if (GameCanvas.challengeMode && menuKind == 0) {
                    // Adding each frame's duration to startTime keeps frameStartTime - startTime
                    // constant while the box is open.
                    startTime += GameCanvas.frameStartTime - GameCanvas.lastFrameTime;
                    GameCanvas.lastFrameTime = GameCanvas.frameStartTime;
                }

                if (GameCanvas.consumeKey(512)) {
                    // Select acts according to menuKind, and selectedIndex counts only the
                    // selectable lines.
                    switch (menuKind) {
                        case 0:
                            // Pause options: 0 returns to the previous mode, 1 toggles sound, 2
                            // opens help as kind 5, and any other option opens the quit box.
                            if (selectedIndex == 0) {
                                GameCanvas.gameState = previousMode;
                                GameCanvas.resetInput();
                                break;
                            }
                            if (selectedIndex == 1) {
                                soundOn = !soundOn;
                                writeSave();
                                boxWidth = 0;
                                if (soundOn) {
                                    messageLines.setElementAt(getLocalizedString(30), 2);
                                    break;
                                }
                                messageLines.setElementAt(getLocalizedString(31), 2);
                                break;
                            }
                            if (selectedIndex == 2) {
                                showHelp();
                                // showHelp prepares textLines and textMin for the help text, then
                                // the box switches to kind 5, whose branch in paint draws that
                                // text.
                                beginMessageBox((byte) 5);
                                break;
                            }
                            showQuitBox(true);
                            break;
                        case 1:
                            // Quit confirmation: option 0 leaves to the main menu, and the other
                            // option returns to whichever box opened it, according to fromPause.
                            if (selectedIndex == 0) {
                                showMainMenu(0);
                                break;
                            }
                            if (fromPause) {
                                GameCanvas.openPauseBox(false);
                                break;
                            }
                            GameCanvas.showDeathBox();
                            break;
                        case 2:
                            GameCanvas.restorePreviousMode();
                            break;
                        case 3:
                            // Option 0 restores the previous gameState and restarts the level with
                            // playerHealth set to 22016.
                            if (selectedIndex == 0) {
                                GameCanvas.gameState = previousMode;
                                GameCanvas.playerHealth = 22016;
                                startLevel();
                                break;
                            }
                            showQuitBox(false);
                            break;
                        case 4:
                            {
                                // Insert the score in the high score table
                                boolean inserted = false;
                                // Finds the first row scoring strictly below scoreTotal, so a tie
                                // ranks under the older entry. For example, with 3000, 2500, 2000,
                                // 1500, 1000 and a score of 2200, editRow stops at 2, rows 2 and 3
                                // move down, 1000 is dropped, and the new row starts as AAA with
                                // name entry opened on it.
                                editRow = 0;
                                while (editRow < 5) {
                                    if (GameCanvas.scoreTotal <= egMaxScoreValue[GameCanvas.challengeIndex][editRow]) {
                                        editRow++;
                                        continue;
                                    }
                                    // Move down the lower scores
                                    for (int row = 4; row > editRow; row--) {
                                        for (int c = 0; c < 3; c++) {
                                            egMaxScoreName[GameCanvas.challengeIndex][row][c] =
                                                    egMaxScoreName[GameCanvas.challengeIndex][row - 1][c];
                                        }
                                        egMaxScoreValue[GameCanvas.challengeIndex][row] =
                                                egMaxScoreValue[GameCanvas.challengeIndex][row - 1];
                                    }
                                    for (int c = 0; c < 3; c++) {
                                        egMaxScoreName[GameCanvas.challengeIndex][editRow][c] = 'A';
                                    }
                                    egMaxScoreValue[GameCanvas.challengeIndex][editRow] = GameCanvas.scoreTotal;
                                    inserted = true;
                                    showHighScores(true);
                                    break;
                                }
                                // A score that beats no row skips name entry and goes to the main
                                // menu.
                                if (!inserted) {
                                    showMainMenu(0);
                                }
                                break;
                            }
                        case 6:
                            resumeTheme();
                            GameCanvas.gameState = 1;
                            break;
                        default:
                            break;
                    }
                }

                // Move between the selectable options
                if (selectableCount > 0) {
                    // Up and down wrap within the selectable lines; this runs after the select
                    // handling, on the same frame.
                    if (GameCanvas.consumeKey(64)) {
                        if (selectedIndex == 0) {
                            selectedIndex = selectableCount - 1;
                            return;
                        }
                        selectedIndex--;
                        return;
                    }
                    if (GameCanvas.consumeKey(128)) {
                        if (selectedIndex == selectableCount - 1) {
                            selectedIndex = 0;
                            return;
                        }
                        selectedIndex++;
                    }
                }
            }
        }
    } // End of paint()

    private static void showQuitBox(boolean fromPauseMenu) {
        fromPause = fromPauseMenu;
        beginMessageBox((byte) 1);
        // The header text depends on whether the box was opened over the menus, mode 1, or over
        // the game.
        if (previousMode == 1) {
            addLocalizedMessage(28, false);
        } else {
            addLocalizedMessage(27, false);
        }
        addLocalizedMessage(29, false);
        addLocalizedMessage(20, true);
        addLocalizedMessage(21, true);
        // The cursor starts on the second option.
        selectedIndex = 1;
    }

    private static void showHelp() {
        switchScreen(6, -1, 19);
        wrapText(getLocalizedString(59), 236, fntTextSize);
        textShift = 28;
        // Lets the last line scroll up to y 277: with 40 lines of 13 pixels, textMin is -520 + 277
        // = -243, which puts the last line at y 264 with its bottom at 277.
        textMin = -(textLines.size() * intLineHeight) + 277;
    }

    private static void updateHelp() {
        // Back frees the text and returns to the main menu on its help entry, index 3.
        if (GameCanvas.consumeKey(256)) {
            textLines = null;
            System.gc();
            showMainMenu(3);
            return;
        }
        drawScrollingText(14, true);
    } // End of updateHelp()

    private static void drawScrollingText(int txtID, boolean drawScroll) {
        int y = textShift;
        GameCanvas.clipToScreen();
        grpScreen.setFont(fntTextSize);
        grpScreen.setColor(0);
        grpScreen.fillRect(0, 0, 240, 300);
        grpScreen.setColor(0xFFFFFF);

        // Draw the visible lines of text
        for (int n = 0; y < 300 && n < textLines.size(); y += intLineHeight, n++) {
            // Only lines that reach into the screen are drawn, from one line above the top down to
            // y 300, where the loop stops.
            if (y > -intLineHeight) {
                grpScreen.drawString((String) textLines.elementAt(n), 120, y, Graphics.TOP | Graphics.HCENTER);
            }
        }

        // Header and footer bars
        grpScreen.setColor(0x705090);
        // The bars are drawn after the text, so lines scrolling under them are hidden.
        grpScreen.fillRect(0, 0, 240, 26);
        grpScreen.fillRect(0, 275, 240, 25);
        grpScreen.setFont(fntNormalSize);
        drawTitleText(txtID);
        drawSoftKeys();

        if (drawScroll) {
            // Scrolling up is allowed while the text sits below its top position of 28, and down
            // while it is above textMin; down wins when both keys are held, and each step moves 6
            // pixels.
            boolean scrollUp = textShift < 28;
            boolean scrollDown;
            if ((scrollDown = textShift > textMin) && GameCanvas.isHeld(128)) {
                textShift -= 6;
            } else if (scrollUp && GameCanvas.isHeld(64)) {
                textShift += 6;
            }
            // Draw the scroll up arrow
            if (scrollUp) {
                grpScreen.setColor(0xC02D2D);
                // Red rows 4 and 5 pixels below form the shadow of the upward yellow triangle,
                // which turns white while up is held.
                for (int i = 4; i < 6; i++) {
                    grpScreen.drawLine(120 - i, 284 + i, 120 + i, 284 + i);
                }
                if (GameCanvas.isHeld(64)) {
                    grpScreen.setColor(0xFFFFFF);
                } else {
                    grpScreen.setColor(0xFFE41B);
                }
                for (int i = 0; i < 6; i++) {
                    grpScreen.drawLine(120 - i, 282 + i, 120 + i, 282 + i);
                }
            }
            if (scrollDown) {
                drawScrollDownArrow();
            }
        }
    } // End of drawScrollingText()

    /**
     * Draws the scroll down arrow.
     */
    private static void drawScrollDownArrow() {
        // A red copy 2 pixels lower is the shadow of the yellow triangle, which turns white while
        // down is held.
        grpScreen.setColor(0xC02D2D);
        for (int yPos = 0; yPos < 6; yPos++) {
            grpScreen.drawLine(120 - yPos, 298 - yPos, 120 + yPos, 298 - yPos);
        }
        if (GameCanvas.isHeld(128)) {
            grpScreen.setColor(0xFFFFFF);
        } else {
            grpScreen.setColor(0xFFE41B);
        }
        for (int yPos = 0; yPos < 6; yPos++) {
            grpScreen.drawLine(120 - yPos, 296 - yPos, 120 + yPos, 296 - yPos);
        }
    } // End of drawScrollDownArrow()

    public static final void showMainMenu(int initialOption) {
        // Images are freed on every return to the main menu, so any screen that needs an image
        // loads it again.
        unloadImages();
        switchScreen(2, 0, -1);
        selectedIndex = initialOption;
        menuItems = new String[] { getLocalizedString(11), getLocalizedString(12), getLocalizedString(13),
                getLocalizedString(14), getLocalizedString(15), getLocalizedString(16) };
        // The stored settings are read again here, so in-memory values not yet passed to writeSave
        // are replaced.
        loadSave();
        // Runs after loadSave so the theme follows the stored sound setting.
        resumeTheme();
    }

    /**
     * Splits a text in lines that fit the given width, honouring line breaks.
     */
    public static final void wrapText(String text, int maxWidth, Font font) {
        int length = text.length();
        textLines = new Vector();
        int lineStart = 0;
        int breakPos = 0;
        // newLine is the next line break; lineStart is where the current output line begins, and
        // breakPos is just past the last space that still fits.
        int newLine = text.indexOf("\n", 0);
        while (lineStart < length) {
            // Past the end, the remaining text becomes the last line.
            if (breakPos >= length) {
                textLines.addElement(text.substring(lineStart, breakPos));
                lineStart = length;
                continue;
            }
            // Find the next space in the text
            int space;
            // When no space is left, the last word is taken to end at length - 1, so its width
            // check leaves out the final character.
            if ((space = text.indexOf(" ", breakPos)) == -1) {
                space = length - 1;
            }
            // A line break comes before the next space. If the text up to the break is too wide,
            // the part up to the last fitting space is emitted first; the rest up to the break
            // follows, and scanning resumes after it.
            if (newLine != -1 && space > newLine) {
                if (font.stringWidth(text.substring(lineStart, newLine)) > maxWidth) {
                    textLines.addElement(text.substring(lineStart, breakPos - 1));
                    lineStart = breakPos;
                }
                textLines.addElement(text.substring(lineStart, newLine));
                breakPos = lineStart = newLine + 1;
                newLine = text.indexOf("\n", lineStart);
                continue;
            }
            // Too wide: the line ends at the last space that fit, that space is left out, and the
            // next line starts after it.
            if (font.stringWidth(text.substring(lineStart, space)) > maxWidth) {
                // A single word wider than the line
                if (breakPos == lineStart) {
                    breakPos = space;
                }
                textLines.addElement(text.substring(lineStart, breakPos - 1));
                lineStart = breakPos;
                continue;
            }
            // The text fits, so breakPos moves past this space and the next word is tried.
            breakPos = space + 1;
        }
    }

    private static void showStoryIntro() {
        // Erase the progress but keep the high scores
        resetSave(false);
        switchScreen(17, 22, 19);
        wrapText(getLocalizedString(58), 238, fntTextSize);
        textShift = 30;
        // Lets the text scroll until its last line ends at y 23, under the 26 pixel header bar.
        textMin = -(textLines.size() * intLineHeight) + 23;
    }

    private static void updateStoryIntro() {
        // Back returns to the game mode menu, and select starts the level; both free the text
        // first.
        if (GameCanvas.consumeKey(256)) {
            textLines = null;
            System.gc();
            showGameModeMenu();
            return;
        }
        if (GameCanvas.consumeKey(512)) {
            textLines = null;
            System.gc();
            startLevel();
            return;
        }
        drawScrollingText(7, true);
    } // End of updateStoryIntro()

    private static void showAbout() {
        switchScreen(7, -1, 19);
        // Strings 32 and 188 keep their case in getLocalizedString; the other parts are
        // upper-cased, and the version sits beside string 35.
        wrapText(getLocalizedString(34) + "\n" + getLocalizedString(35) + " " + Hulk.version + "\n\n"
                + getLocalizedString(188) + "\n\n" + getLocalizedString(32), 238, fntTextSize);
        textShift = 34;
        textMin = -(textLines.size() * intLineHeight) + 277;
    }

    /**
     * Self scrolling text: starts after a delay and returns to the menu at the end.
     */
    private static void updateScrolling() {
        if (GameCanvas.consumeKey(256)) {
            textLines = null;
            System.gc();
            showMainMenu(4);
            return;
        }
        // While text remains, scrolling starts after 3 seconds and moves 1 pixel per frame, or 4
        // while down is held.
        if (textShift > textMin) {
            if (GameCanvas.frameStartTime - egStartTime > 3000L) {
                if (GameCanvas.isHeld(128)) {
                    textShift -= 4;
                } else {
                    textShift--;
                }
                // Restart the timer once the end is reached
                if (textShift <= textMin) {
                    egStartTime = GameCanvas.frameStartTime;
                }
            } else if (GameCanvas.isHeld(128)) {
                // Skip the initial delay
                egStartTime = GameCanvas.frameStartTime - 3000L;
            }
            drawScrollingText(15, false);
            drawScrollDownArrow();
            return;
        }
        // At the end it waits another 3 seconds, then returns to the main menu on its about entry,
        // index 4.
        if (GameCanvas.frameStartTime - egStartTime > 3000L) {
            textLines = null;
            System.gc();
            showMainMenu(4);
            return;
        }
        drawScrollingText(15, false);
    } // End of updateScrolling()

/*============================= INTRO ====================== */

    private static void startIntro(boolean initSplash) {
        // true runs the startup sequence that leads to the title; false runs the exit screen,
        // which stops the theme first.
        startupIntro = initSplash;
        currentScreen = 51;
        egIntroCounter = 0;
        // Images 1 and 2 are the background and the banner that updateSplash draws.
        loadImage(1);
        loadImage(2);
        if (!initSplash) {
            stopTheme();
        }
        egStartTime = System.currentTimeMillis();
    } // end of startIntro()

    private static void updateSplash() {
        // egIntroCounter grows by 8 per frame. The startup banner slides in from x 240 and the
        // title starts after 50 frames, at 400; the exit screen quits after 30 frames, at 240.
        egIntroCounter += 8;
        int bannerX;
        if (!startupIntro) {
            bannerX = -120;
            // Leave the application at the end of the exit screen
            if (egIntroCounter > 240) {
                Hulk.running = false;
            }
        } else {
            if (egIntroCounter > 400) {
                startTitle();
                return;
            }
            // The banner head is at x 232 after the first frame and moves 8 pixels left per frame.
            bannerX = 240 - egIntroCounter;
        }
        int height;
        // The banner image has a 35 pixel top strip and a lower part height - 35 pixels tall.
        int lowerHeight = (height = images[2].getHeight()) - 35;
        int bannerY = 300 - height >> 1;
        int left;
        // left centers the image horizontally; right stops 9 pixels short of its right edge.
        int right = (left = 240 - images[2].getWidth() >> 1) + images[2].getWidth() - 9;

        grpScreen.setColor(0);
        grpScreen.fillRect(0, 0, 240, 300);
        grpScreen.drawImage(images[1], 120, 150, Graphics.HCENTER | Graphics.VCENTER);
        if (!startupIntro) {
            grpScreen.setColor(0xFFFFFF);
            grpScreen.setFont(fntTextSize);
            grpScreen.drawString("games.example", 120, 263, Graphics.BOTTOM | Graphics.HCENTER);
            grpScreen.drawString("\u00a92005 Example Studios", 120, 37, Graphics.TOP | Graphics.HCENTER);
        }

        // Once the head reaches left, halfWidth = left - bannerX grows 8 per frame, and the lower
        // part opens outward from x 120 with white edge lines. Past 130 the whole image is drawn,
        // and sounds 0 to 2 load once, on the first such frame.
        if (bannerX <= left && startupIntro) {
            // Banner in place: open its lower part from the center
            grpScreen.setClip(0, bannerY, 240, 35);
            grpScreen.drawImage(images[2], left, bannerY, Graphics.TOP | Graphics.LEFT);
            int halfWidth;
            if ((halfWidth = left - bannerX) > 130) {
                grpScreen.setClip(0, bannerY + 35, 240, lowerHeight);
                grpScreen.drawImage(images[2], left, bannerY, Graphics.TOP | Graphics.LEFT);
                if (soundPlayers[0] == null) {
                    loadSounds(SOUND_FILES, 0, 3);
                    return;
                }
            } else {
                int clipX = 120 - halfWidth;
                grpScreen.setClip(clipX, bannerY + 35, halfWidth << 1, lowerHeight);
                grpScreen.drawImage(images[2], left, bannerY, Graphics.TOP | Graphics.LEFT);
                grpScreen.setColor(0xFFFFFF);
                grpScreen.fillRect(clipX + (halfWidth << 1) - 1, bannerY + 35, 1, lowerHeight);
                grpScreen.fillRect(clipX, bannerY + 35, 1, lowerHeight);
            }
            return;
        }

        // Banner sliding: its head moves and uncovers the rest
        int tailX = bannerX + 37;
        // The strip right of the head shows the image fixed at left, while the first 37 pixels are
        // drawn at bannerX, so the head appears to slide over it.
        grpScreen.setClip(tailX, bannerY, right - tailX, 35);
        grpScreen.drawImage(images[2], left, bannerY, Graphics.TOP | Graphics.LEFT);
        grpScreen.setClip(bannerX, bannerY, 37, 35);
        grpScreen.drawImage(images[2], bannerX, bannerY, Graphics.TOP | Graphics.LEFT);
    } // End of updateSplash()

    private static void startTitle() {
        currentScreen = 52;
        egStartTime = GameCanvas.frameStartTime;
        // Frees the splash images before loading the logo. egStep 1 starts the logo sequence of
        // screen 52.
        images[1] = null;
        images[2] = null;
        System.gc();
        loadImage(3);
        egStep = 1;
    }

/*============================= IMAGES ====================== */

    public static final boolean loadImage(int index) {
        // An image already loaded counts as success without reloading. A failed load leaves the
        // slot null and returns false, and loading screen 50 then retries it on the next tick.
        if (images[index] == null) {
            try {
                images[index] = Image.createImage("/" + IMAGES[index] + ".png");
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    public static final void unloadImages() {
        // Clear all the elements of the images array
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        System.gc();

        // Release the current sound
        if (soundActive != null) {
            // Also stops and frees the active sample player, ignoring any failure.
            try {
                soundActive.stop();
                soundActive.deallocate();
                soundActive = null;
            } catch (Exception e) {
            }
        }
        System.gc();
    }

/*===================================== Utility graphics methods ===================== */

    private static void drawHeader(int titleID) {
        // Clears the screen, draws the header and footer bars and the soft keys, then runs the
        // menu so its items are drawn over the background.
        GameCanvas.clipToScreen();
        grpScreen.setColor(0);
        grpScreen.fillRect(0, 0, 240, 300);
        grpScreen.setColor(0x705090);
        grpScreen.fillRect(0, 0, 240, 26);
        grpScreen.fillRect(0, 275, 240, 25);
        // -1 draws no title and sets 0xA091C0; drawSoftKeys takes its base color from the current
        // color, so the soft keys share the title color.
        if (titleID != -1) {
            drawTitleText(titleID);
        } else {
            grpScreen.setColor(0xA091C0);
        }
        drawSoftKeys();

        // If the options menu is being drawn, update it
        if (menuItems != null) {
            updateMenu();
        }
    } // End of drawHeader()

    /**
     * Draws the left and right soft key texts, highlighting the chosen one
     * while the menu slides out.
     */
    private static void drawSoftKeys() {
        int leftFontColor;
        // The base color is whatever the last draw left. While the menu slides out, the key
        // matching the choice turns white: the right key for back, the left key for select.
        int rightFontColor = leftFontColor = grpScreen.getColor();
        if (egMenuState == 2) {
            if (egBackChosen) {
                rightFontColor = 0xFFFFFF;
            } else {
                leftFontColor = 0xFFFFFF;
            }
        }
        grpScreen.setFont(fntNormalSize);
        if (leftKeyText != null) {
            grpScreen.setColor(leftFontColor);
            grpScreen.drawString(leftKeyText, 1, 303, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (rightKeyText != null) {
            grpScreen.setColor(rightFontColor);
            grpScreen.drawString(rightKeyText, 239, 303, Graphics.BOTTOM | Graphics.RIGHT);
        }
    } // End of drawSoftKeys()

    /**
     * Computes a set of colors between two given ones by repeated averaging.
     */
    private static int[] buildGradient(int color0, int color1, int numColors) {
        int[] colorsTable;
        (colorsTable = new int[numColors + 1])[numColors] = color1;
        colorsTable[0] = color0;
        int halfDistance = numColors;
        do {
            // Fills by halving: with 8 colors, step 4 fills entry 4 from entries 0 and 8, step 2
            // fills 2 and 6, and step 1 fills the odd entries; the modulo test skips entries that
            // are already set.
            for (int actualPos = halfDistance >>= 1; actualPos < numColors; actualPos += halfDistance) {
                if (actualPos % (halfDistance << 1) != 0) {
                    int before = colorsTable[actualPos - halfDistance];
                    int after = colorsTable[actualPos + halfDistance];
                    // Averages all three channels at once. Adding (a ^ b) & 0x10101 makes each
                    // channel sum even before the shift, so no low bit spills into the channel
                    // below, and each result rounds up. For red 0xA0 and 0x69: 160 + 105 = 265,
                    // plus 1 is 266, and half of that is 133, or 0x85.
                    colorsTable[actualPos] = before + after + ((before ^ after) & 0x10101) >>> 1;
                }
            }
        } while (halfDistance > 1);
        return colorsTable;
    } // End of buildGradient()

    /**
     * Draws the screen title, spacing its characters and fading it while the
     * menu slides out.
     */
    private static void drawTitleText(int txtID) {
        // Called for its effect on strBuffer, which the rest of the method reads.
        getLocalizedString(txtID);
        int titleLength = strBuffer.length();
        grpScreen.setFont(fntNormalSize);
        // Centers the title including a 5 pixel gap between characters: the total width is the
        // string width plus 5 times (length - 1).
        int x = 240 - (fntNormalSize.stringWidth(strBuffer) + (titleLength - 1) * 5) >> 1;
        GameCanvas.clipToScreen();
        int colorIndex = 0;
        if (egMenuState == 2) {
            // egSlideX >> 19 is the pixel x divided by 8: at x 120 it gives 15 - 14 = 1, and from
            // about x 184 it clamps at 8, so the title fades during the first part of the
            // slide-out.
            if ((colorIndex = (egSlideX - 120 >> 19) - 14) < 0) {
                colorIndex = 0;
            } else if (colorIndex > 8) {
                colorIndex = 8;
            }
        }
        grpScreen.setColor(egPalette[colorIndex]);
        for (int charPos = 0; charPos < titleLength; charPos++) {
            // Drawn one character at a time to add the spacing.
            grpScreen.drawString(strBuffer.substring(charPos, charPos + 1), x, 3, Graphics.TOP | Graphics.LEFT);
            x += 5;
            x += fntNormalSize.stringWidth(strBuffer.substring(charPos, charPos + 1));
        }
    } // End of drawTitleText()

    /**
     * Draws the HUD: points and elapsed time.
     */
    static final void drawHud(int points) {
        grpScreen.setFont(fntNormalSize);
        drawOutlinedText(Integer.toString(points), 238, 2, Graphics.TOP | Graphics.RIGHT, 0xFFE41B, 0xC02D2D);

        // Elapsed time in seconds
        int elapsed;
        // A non-zero frozenSeconds replaces the running clock; 0 means the clock counts from
        // startTime.
        if (frozenSeconds != 0L) {
            elapsed = (int) frozenSeconds;
        } else {
            elapsed = (int) ((GameCanvas.frameStartTime - startTime) / 1000L);
        }
        // For 65 seconds, 65 / 60 gives "1:" and 65 % 60 gives 5, which is padded to 1:05.
        String timeStr = Integer.toString(elapsed / 60) + ":";
        String timeSecsStr;
        // Show 0:01 instead of 0:1
        if ((timeSecsStr = Integer.toString(elapsed % 60)).length() == 1) {
            timeStr = timeStr + "0";
        }
        drawOutlinedText(timeStr + timeSecsStr, 238, 8 + intNormalHeight, Graphics.TOP | Graphics.RIGHT,
                0xFFE41B, 0xC02D2D);
        // The sprite sits just left of the time text, placed by the text's measured width from the
        // right edge.
        GameCanvas.drawSprite(468, 234 - fntNormalSize.stringWidth(timeStr + timeSecsStr), 10 + (intNormalHeight << 1),
                15, 9, false, -1);
    } // End of drawHud()

    private static void showLevelSelect() {
        switchScreen(14, 0, 19);
        selectedIndex = 0;
        GameCanvas.checkpoint = 0;
        // Each entry's index is the level number passed to selectLevel and the offset used to read
        // the checkpoint maximum on screen 14.
        menuItems = new String[] { "L1", "L2-1", "L2-2", "L2-3", "L2-4", "L3", "L4" };
    }

    private static void showStoryMenu() {
        switchScreen(15, 0, 19);
        // Make the second option the current one
        selectedIndex = 1;
        menuItems = new String[] { getLocalizedString(5), getLocalizedString(6) };
    }

    private static void showChallengeMenu() {
        switchScreen(16, 0, 19);
        selectedIndex = 0;
        GameCanvas.checkpoint = 0;
        // One item per unlocked level
        menuItems = new String[unlockedLevels];
        for (int ww = 0; ww < unlockedLevels; ww++) {
            // Names come from strings 176 onward, the same ids used as high score table titles, so
            // entry ww is both challenge ww and table ww.
            menuItems[ww] = getLocalizedString(176 + ww);
        }
    }

/*========================================= LOAD/SAVE METHODS ===============================*/

    /**
     * Loads the settings from the record store.
     */
    private static void loadSave() {
        byte[] data = null;
        try {
            RecordStore rs;
            // The store is opened without creating it; a missing store throws
            // RecordStoreNotFoundException and leads to a full reset, which writes a new record.
            if ((rs = RecordStore.openRecordStore("hulksave", false)) != null) {
                if (rs.getNumRecords() > 0) {
                    data = rs.getRecord(1);
                }
                rs.closeRecordStore();

                // Reset the data if the file identifier doesn't match
                if (data[0] != 11) {
                    // A record without the identifier 11, or any failure while reading, resets
                    // progress and tables and writes fresh data.
                    resetSave(true);
                } else {
                    soundOn = data[1] == 1;
                    GameCanvas.savedStrongForm = data[4] == 1;
                    unlockProgress = data[2];
                    savedHealth = data[5];
                    savedCheckpoint = data[3];
                    unlockedLevels = data[6];

                    // High score tables: 3 name characters and a 3 byte score
                    int dataIdx = 7;
                    // Six bytes per entry: three name bytes, then the score in little-endian
                    // order, so 3000 is read from 0xB8, 0x0B, 0x00.
                    for (int world = 0; world < 5; world++) {
                        for (int slot = 0; slot < 5; slot++) {
                            egMaxScoreName[world][slot][0] = (char) data[dataIdx];
                            egMaxScoreName[world][slot][1] = (char) data[dataIdx + 1];
                            egMaxScoreName[world][slot][2] = (char) data[dataIdx + 2];
                            int score = (data[dataIdx + 3] & 0xff) | (data[dataIdx + 4] & 0xff) << 8
                                    | (data[dataIdx + 5] & 0xff) << 16;
                            egMaxScoreValue[world][slot] = score;
                            dataIdx += 6;
                        }
                    }
                }
            } else {
                resetSave(true);
            }
        } catch (RecordStoreNotFoundException e) {
            // First execution of the game, no saved data
            resetSave(true);
        } catch (Exception e) {
            resetSave(true);
        }
    }

    /**
     * Erases the player's progress and, on a full reset, the high scores.
     */
    private static void resetSave(boolean fullReset) {
        savedCheckpoint = 0;
        unlockProgress = 0;
        savedHealth = 86;
        // Points the story back at world 0, stage 0.
        selectLevel(0);
        GameCanvas.savedStrongForm = false;

        // The default tables hold AAA 3000, BBB 2500, CCC 2000, DDD 1500 and EEE 1000.
        if (fullReset) {
            // Default names and scores for the high score tables
            for (int world = 0; world < egMaxScoreName.length; world++) {
                for (int slot = 0; slot < 5; slot++) {
                    egMaxScoreName[world][slot][0] = (char) (65 + slot);
                    egMaxScoreName[world][slot][1] = (char) (65 + slot);
                    egMaxScoreName[world][slot][2] = (char) (65 + slot);
                    egMaxScoreValue[world][slot] = 3000 - slot * 500;
                }
            }
        }
        // Written at once, so the partial reset from showStoryIntro also reaches storage;
        // unlockedLevels is not reset here.
        writeSave();
    }

    /**
     * Saves the settings to the record store.
     */
    public static final void writeSave() {
        // 7 bytes of settings, then 5 tables of 5 entries of 6 bytes
        byte[] data;
        (data = new byte[157])[0] = 11;
        // Record layout: byte 0 is the identifier 11 that loadSave checks, then 1 sound, 2
        // unlockProgress, 3 savedCheckpoint, 4 savedStrongForm, 5 savedHealth, 6 unlockedLevels.
        // Five tables of five 6-byte entries follow, giving 7 + 150 = 157 bytes.
        data[1] = (byte) (soundOn ? 1 : 0);
        data[3] = savedCheckpoint;
        data[4] = (byte) (GameCanvas.savedStrongForm ? 1 : 0);
        data[5] = savedHealth;
        data[2] = unlockProgress;

        // Update the number of unlocked levels from the progress
        byte unlocked;
        // For example, progress 3 unlocks 2 levels; the count is only raised, so erasing progress
        // keeps the challenges already unlocked.
        if ((unlocked = UNLOCKED_LEVELS[data[2]]) > unlockedLevels) {
            unlockedLevels = unlocked;
        }
        data[6] = unlockedLevels;

        int dataIdx = 7;
        for (int w = 0; w < 5; w++) {
            for (int m = 0; m < 5; m++) {
                data[dataIdx] = (byte) egMaxScoreName[w][m][0];
                data[dataIdx + 1] = (byte) egMaxScoreName[w][m][1];
                data[dataIdx + 2] = (byte) egMaxScoreName[w][m][2];
                // Only the low 24 bits of a score are stored, so values up to 16777215 survive a
                // save and reload.
                data[dataIdx + 3] = (byte) (egMaxScoreValue[w][m] & 0xff);
                data[dataIdx + 4] = (byte) (egMaxScoreValue[w][m] >> 8 & 0xff);
                data[dataIdx + 5] = (byte) (egMaxScoreValue[w][m] >> 16 & 0xff);
                dataIdx += 6;
            }
        }

        try {
            RecordStore rs;
            // With no record, the data is added as record 1; otherwise the store is deleted and
            // created again, so the data lands in record 1, the id loadSave reads.
            if ((rs = RecordStore.openRecordStore("hulksave", true)).getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                // Replace the old record store
                rs.closeRecordStore();
                RecordStore.deleteRecordStore("hulksave");
                (rs = RecordStore.openRecordStore("hulksave", true)).addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

/*============================= LEVEL MAP ================================*/

    private static void loadLevelMap() {
        // If this is the first time the method is called, create the map arrays
        if (GameCanvas.tileMap == null) {
            // Fixed-size arrays allocated on the first load and reused by every later level.
            GameCanvas.tileMap = new byte[13760];
            GameCanvas.tileBits = new byte[1720];
        }
        InputStream is;
        // Challenge maps come from sm_<challengeIndex + 1>.map and story maps from
        // level_<worldIndex + 1>.map.
        if (GameCanvas.challengeMode) {
            is = Hulk.canvas.getClass().getResourceAsStream("/sm_" + (GameCanvas.challengeIndex + 1) + ".map");
        } else {
            is = Hulk.canvas.getClass().getResourceAsStream("/level_" + (GameCanvas.worldIndex + 1) + ".map");
        }
        DataInputStream mapStream = new DataInputStream(is);
        // A read error ends this block silently, leaving any entries not yet read holding the
        // previous level's values.
        try {
            // Map size
            GameCanvas.mapWidth = mapStream.readByte();
            GameCanvas.mapHeight = mapStream.readByte();
            // layerOffset is the size of one layer, and the second layer follows it in tileMap.
            GameCanvas.layerOffset = GameCanvas.mapHeight * GameCanvas.mapWidth;

            // Two map layers
            for (int pos = 0; pos < GameCanvas.layerOffset << 1; pos++) {
                GameCanvas.tileMap[pos] = mapStream.readByte();
            }

            // Tile flags; the upper half repeats them with bit 0 set
            if (GameCanvas.tileFlags == null) {
                GameCanvas.tileFlags = new byte[256];
            }
            for (int m = 0; m < 128; m++) {
                GameCanvas.tileFlags[m] = mapStream.readByte();
                // Entries 128 to 255 copy flags 0 to 127 with bit 0 set, so tile t + 128 has the
                // flags of tile t plus bit 0.
                GameCanvas.tileFlags[m + 128] = (byte) (GameCanvas.tileFlags[m] | 1);
            }

            // Bit per tile data for both layers
            GameCanvas.bitmapStride = (GameCanvas.mapWidth - 1 >> 3) + 1;
            // Uses one bit per tile, rounded up to whole bytes: a width of 20 gives (19 >> 3) + 1
            // = 3 bytes per row, for both layers.
            for (int pos = 0; pos < GameCanvas.bitmapStride * GameCanvas.mapHeight * 2; pos++) {
                GameCanvas.tileBits[pos] = mapStream.readByte();
            }
        } catch (Exception e) {
        }
        try {
            mapStream.close();
        } catch (Exception e) {
        }
    }

/*================================= LANGUAGES =======================================*/

    /**
     * Reads a language string; all but a few long texts are upper-cased.
     */
    static final String getLocalizedString(int id) {
        // offDataLangOffset holds a start and a length for each string, so id * 2 indexes its
        // pair.
        int pos = id << 1;
        ByteArrayInputStream bais = new ByteArrayInputStream(dataLangBuffer, offDataLangOffset[pos],
                offDataLangOffset[pos + 1]);
        DataInputStream dis = new DataInputStream(bais);
        try {
            // readUTF consumes the 2-byte length that loadLanguage wrote before each string.
            strBuffer = dis.readUTF();
            // Strings 58, 59, 32 and 188 are the ones passed to wrapText for text pages, and they
            // keep their case.
            if (id != 59 && id != 58 && id != 32 && id != 188) {
                strBuffer = strBuffer.toUpperCase();
            }
        } catch (Exception e) {
        }
        return strBuffer;
    }

    /**
     * Loads named samples from the application's JAR file.
     */
    private static void loadSounds(String[] files, int beginIdx, int endIdx) {
        for (int m = beginIdx; m < endIdx; m++) {
            try {
                // A file that fails to load leaves its slot null and is skipped.
                InputStream is = Hulk.midlet.getClass().getResourceAsStream("/" + files[m] + ".wav");
                soundPlayers[m] = Manager.createPlayer(is, "audio/x-wav");
                System.gc();
            } catch (Exception e) {
            }
        }
        lastSampleID = -1;
    } // End of loadSounds()

/* ========================= SOUND MANAGEMENT METHODS =================================== */

    /**
     * Plays the chosen sound sample.
     */
    public static final void playSound(int sampleID) {
        try {
            if (soundOn && soundPlayers[sampleID] != null) {
                // Switching to another sample stops and deallocates the previous player; playing
                // the same sample again calls start on the player already held.
                if (lastSampleID != sampleID) {
                    lastSampleID = sampleID;
                    if (soundActive != null) {
                        try {
                            // Stop and release the previous sample player
                            soundActive.stop();
                            soundActive.deallocate();
                        } catch (Exception e) {
                        }
                    }
                    soundActive = soundPlayers[sampleID];
                }
                // Any exception is swallowed, so a failed play is silent.
                soundActive.start();
            }
        } catch (Exception e) {
        }
    } // End of playSound()

    /**
     * Stops the active sample.
     */
    private static void stopSound(int sampleID) {
        // Stops and deallocates the active sample player, ignoring any failure.
        if (soundActive != null) {
            try {
                soundActive.stop();
                soundActive.deallocate();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops all sounds currently playing.
     */
    private static void stopAllSounds() {
        // Calls stopSound once per sample slot, then stops and releases the theme.
        for (int m = 0; m < soundPlayers.length; m++) {
            stopSound(m);
        }
        // Afterwards soundTheme is null, so resumeTheme creates a new player when sound is turned
        // back on.
        stopTheme();
    }

    /**
     * Creates and prepares the theme player.
     */
    private static void startTheme() {
        try {
            // The player is realized and prefetched immediately; a failure leaves soundTheme null
            // or only partly prepared, and later calls on it then fail inside their own try
            // blocks.
            soundTheme = Manager.createPlayer(Hulk.midlet.getClass().getResourceAsStream("/theme.mid"), "audio/midi");
            soundTheme.realize();
            soundTheme.prefetch();
            try {
                Thread.sleep(250L);
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
    } // End of startTheme()

    /**
     * Stops and releases the theme player.
     */
    public static final void stopTheme() {
        if (soundTheme != null) {
            try {
                // Waits 500 ms between stop and deallocate, blocking the caller, for example
                // startLevel, for that time.
                soundTheme.stop();
                try {
                    Thread.sleep(500L);
                } catch (Exception e) {
                }
                soundTheme.deallocate();
                soundTheme.close();
                soundTheme = null;
                System.gc();
            } catch (Exception e) {
            }
        }
    } // End of stopTheme()

    /**
     * Plays the theme in a loop while in the menus.
     */
    public static final void resumeTheme() {
        // Acts only on menu screens below 50 with sound on; a loop count of -1 repeats the theme
        // until it is stopped.
        if (currentScreen < 50 && soundOn) {
            if (soundTheme == null) {
                startTheme();
            }
            try {
                soundTheme.setLoopCount(-1);
                soundTheme.start();
            } catch (Exception e) {
            }
        }
    }

    public static final void showResumePrompt() {
        // Kind 6: selecting the single option resumes the theme and returns to state 1.
        beginMessageBox((byte) 6);
        addLocalizedMessage(24, false);
        addLocalizedMessage(25, true);
    }

    /**
     * Loads all the language strings into memory.
     */
    private static void loadLanguage(int languageID) {
        // 382 shorts: a start and a length for each of the 191 strings.
        offDataLangOffset = new short[382];
        InputStream is = Hulk.canvas.getClass().getResourceAsStream("/lang.txt");
        DataInputStream dis = new DataInputStream(is);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            short offset = 0;
            for (int i = 0; i < 191; i++) {
                // Each file entry is a 2-byte length followed by that many bytes. It is copied
                // together with its length so readUTF can read it from its offset, and the stored
                // length includes those 2 bytes.
                short len = dis.readShort();
                offDataLangOffset[i << 1] = offset;
                offDataLangOffset[(i << 1) + 1] = (short) (len + 2);
                // Offsets are shorts, so the whole buffer must stay below 32768 bytes.
                offset += len + 2;
                dos.writeShort(len);
                for (; len > 0; len--) {
                    dos.write(dis.readByte());
                }
            }
            // If reading fails before this line, the buffer is not assigned, and strings that were
            // not reached keep offset and length 0.
            dataLangBuffer = baos.toByteArray();
            dis.close();
            is.close();
            dos.close();
            baos.close();
        } catch (Exception e) {
        }
        System.gc();
    }
}
