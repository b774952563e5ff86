import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int resumeScript = 0;
    private static boolean paused = false;
    private static long[] timers = new long[2];
    private static int[] intFlags = new int[2];
    private static int enemyCount;
    static boolean inMenu;
    static int frameCount;
    public static int level;
    public static boolean soundOn;
    private static int escapedCount;
    private static int repeatCount;
    private static boolean dirty;
    private static int animTimer;
    private static int animFrame;
    public static int[] levelData;
    private static int[] scriptData;
    private static int scriptPos;
    private static int delayTicks;
    private static int fuel;
    private static int ammo;
    public static int barMax;
    public static int scoreTotal;
    private static final byte[][][] spawnTable;
    private static int entityCount;
    private static byte[][] entities;
    private static byte defaultState;
    private static byte coinCount;
    private static int cameraY;
    private static int activeEnemies;
    private static int animTick;
    private static int animPhase;
    private static final short[][][] mapBounds;
    private static int dropTimer;
    private static int fallTimer;
    private static int menuScroll;
    private static int heroIndex;
    private static int[] spriteX;
    private static int[] spriteY;
    private static int[] enemyZ;
    private static short[] animFrames;
    private static short[] animTimers;
    private static byte[] spriteKind;
    private static byte[] enemyState;
    private static byte[] enemyDir;
    private static short[] angle;
    private static byte[] state;
    private static short[] enemyScore;
    private static byte[] spriteFlags;
    private static short[] bulletX;
    private static short[] bulletY;
    private static short[] bulletZ;
    private static byte activeHead;
    private static int bottomLine;
    private static int entryBase;
    private static int[] entryPos;
    private static int hudX;
    private static int hudY;
    private static int lastInput;
    private static int deathTimer;
    private static int blinkTime;
    private static boolean[] buttonDone;
    static byte[] tileFlags;
    static byte[] tileBits;
    static int bitmapStride;
    static Image backImage;
    static Graphics backGraphics;
    static int worldIndex;
    static int stageIndex;
    static short[] blockTypes;
    static int hudValue;
    static int cameraTargetY;
    private static int cameraPhase;
    static int mapWidth;
    static int mapHeight;
    static int layerOffset;
    private static int camMinX;
    private static int camMaxX;
    private static int camMinY;
    private static int camMaxY;
    public static long lastTime;
    public static byte[] tileMap;
    public static int cursorX;
    public static int gameState;
    public static long frameStartTime;
    public static long elapsedTime;
    public static Graphics screenGraphics;
    private static int comboX;
    private static int comboY;
    private static int playerX;
    private static int playerY;
    private static int cannonPower;
    private static byte coins;
    private static int boundLeft;
    private static int boundRight;
    private static int boundTop;
    private static int boundBottom;
    private static int bonusTimer;
    private static int bonusCount;
    private static int clipCols;
    private static int clipRows;
    private static byte[][] blockGrid;
    private static int clipSubCount;
    private static int clipSubStart;
    private static boolean clipActive;
    private static boolean[] triggered;
    private static boolean cameraFlag;
    static int finalRank;
    private static int lastEvent;
    private static int lastScript;
    private static boolean active;

    // Steps through the precomputed random table.
    public static final int nextRandom() {
        // (hudValue + 1) & 0xff wraps after 255 to 0, so blockTypes needs at least 256 entries.
        hudValue = hudValue + 1 & 0xff;
        return blockTypes[hudValue];
    }

    private static void restorePlayerOffset() {
        playerX -= comboX;
        playerY -= comboY;
        setState(6, cameraY);
    }

    /**
     * Coordinates use 256 units per column or row, so centered shifts back by half the area. At
     * most eight sprites are made whatever count is. cols and rows must be nonzero for the modulo.
     */
    private static void spawnSprites(int x, int y, int cols, int rows, int count, boolean hitNearby, boolean centered) {
        MenuScreens.playEffect(1);
        if (centered) {
            x -= cols << 7;
            y -= rows << 7;
        }
        for (int i = 0; i < 8 && i < count; i++) {
            byte slot = allocSlot();
            spriteKind[slot] = -11;
            spriteX[slot] = x;
            spriteY[slot] = y;
            // & 0x7fff keeps the value non-negative before the modulo.
            animFrames[slot] = (short) ((nextRandom() & 0x7fff) % cols);
            animTimers[slot] = (short) ((nextRandom() & 0x7fff) % rows);
            // Staggers start times by two ticks per sprite.
            enemyState[slot] = (byte) -(i << 1);
            bulletX[slot] = (short) (byte) ((count - i) / 8);
            bulletY[slot] = (short) (byte) cols;
            bulletZ[slot] = (short) (byte) rows;
            if (i == 0) {
                spriteFlags[slot] |= 2;
            }
        }
        // One call in four also creates an entity at the area center.
        if ((nextRandom() & 3) == 0) {
            createEntity(x + (cols << 7), y + (rows << 7), 7);
        }
        if (hitNearby) {
            int left = x - 3072;
            int top = y - 3072;
            // Adds 24*256 = 6144 to the width, twice the 3072 shifted left, so the horizontal zone
            // grows equally on both sides.
            cols += 24;
            top += 24;
            int width = cols << 8;
            int height = rows << 8;
            byte next;
            // next is read before the body so the walk can go on after id is freed.
            for (byte id = activeHead; id != -1; id = next) {
                next = enemyDir[id];
                if (id != heroIndex) {
                    switch (spriteKind[id]) {
                        case 6:
                            if (enemyState[id] == 3 && overlapsArea(left, top, width, height, 4096, id)) {
                                spawnParticles(spriteX[id], spriteY[id], 8, 0, 512, 36);
                                freeSlot(id);
                                scoreTotal += 200;
                                enemyCount--;
                            }
                            break;
                        case 70:
                            if (overlapsArea(left, top, width, height, cannonPower << 8, id)) {
                                drainFuel(2560);
                            }
                            break;
                        case 72:
                            if (state[id] != 2 && overlapsArea(left, top, width, height, 2048, id)) {
                                launchEntity(id, directionBetween(spriteX[id], spriteY[id], left + (width >> 1), top + (width >> 1)), (short) -448, -1);
                                bulletY[id] = 0;
                                // Flag 8 is set for entries with code 1 in updateSprites; those
                                // are worth 200 instead of 100.
                                if ((spriteFlags[id] & 8) != 0) {
                                    scoreTotal += 200;
                                    break;
                                }
                                scoreTotal += 100;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The margin widens both X sides and doubles below, but the top allowance is a fixed 512.
     * Example: margin 4096 accepts dy from -512 up to height + 8192.
     */
    private static boolean overlapsArea(int left, int top, int width, int height, int margin, byte id) {
        int dx;
        int dy;
        if ((dx = spriteX[id] - left) > -margin && dx < width + margin && (dy = spriteY[id] - top) >= -512 && dy < height + (margin << 1)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when nothing runs: the script already fired, or no sector exists from here
     * through 90. Script 80 is never marked, so it can fire again. While paused, resumeScript is
     * set one past the script that was found. Example: asking for 85 and finding 86 stores 87.
     */
    private static boolean runScriptAt(int script) {
        if (triggered[script])
            return true;
        lastScript = script;
        if (script != 80)
            triggered[script] = true;
        do {
            scriptPos = findSectorIndex(script);
            script++;
        } while (scriptPos == -1 && script < 91);
        if (paused)
            resumeScript = script;
        if (scriptPos != -1)
            executeScriptOp();
        else
            return true;
        return false;
    }

    /**
     * Record layout at scriptData[2168 + scriptPos]: op word, string id, then two tile coordinates
     * only when bit 0x20 is set. The low four bits pick the box style, and 0 ends the script. If
     * another box is still open, it is only flagged to close (0x80). drawHud calls this method
     * again once the close finishes, so the op is retried then.
     */
    private static void executeScriptOp() {
        int op = scriptData[2168 + scriptPos];
        setState(6, cameraY);
        if (op == -1)
            op = 0;
        int withCamera = 0;
        if ((op & 0x20) != 0)
            withCamera = 1;
        int mode = op & 0xf;
        if (dropTimer != 0 && dropTimer != mode) {
            dropTimer = 0x80 | dropTimer & 0xf;
            return;
        }
        if (mode != 0) {
            if (dropTimer != mode)
                dropTimer = 0x40 | mode;
            MenuScreens.drawText(MenuScreens.getLocalizedString(scriptData[2168 + scriptPos + 1]), 132, MenuScreens.fontSmall);
            menuScroll = 0;
            if (withCamera != 0) {
                if (!paused) {
                    bottomLine = -1;
                    cameraPhase = 3;
                    cameraFlag = true;
                    setCamera(scriptData[2168 + scriptPos + 2] * 16, scriptData[2168 + scriptPos + 3] * 16, -1);
                }
                scriptPos += 4;
                return;
            }
            scriptPos += 2;
            return;
        }
        if (paused)
            runScriptAt(resumeScript);
        else
        if (lastScript == 90)
            MenuScreens.setScreen(0);
    }

    private static void drawHud() {
        // dropTimer bits: low two bits choose the sprite frame, bit 3 the centered style, 0x40
        // opening and 0x80 closing. fallTimer runs 0..128 in steps of 16.
        if ((dropTimer & 7) != 0) {
            int frame = dropTimer & 3;
            int offsetX = scriptData[1326 + frame * 6 + 2];
            if ((dropTimer & 0xc0) != 0)
                offsetX = offsetX * sineOf(fallTimer) >> 10;
            drawSprite(1326, offsetX, 260, frame, 8, false, -1);
        }
        clipToScreen();
        screenGraphics.setColor(0);
        screenGraphics.drawRect(4, 17, 5, 173);
        screenGraphics.setColor(0xffffff);
        screenGraphics.drawRect(3, 16, 5, 173);
        if (ammo > 0) {
            // Eases a quarter of the gap toward barMax each frame. Example: 40960 toward 20480
            // gives 35840.
            ammo -= ammo - barMax >> 2;
            int barHeight = ammo >> 8;
            // Red is 172 - height and green is height, so the bar reddens as it drains.
            screenGraphics.setColor((172 - barHeight << 16) + (barHeight << 8));
            screenGraphics.fillRect(4, 17 + (172 - barHeight), 4, barHeight);
        }
        if (dropTimer != 0) {
            // At most three lines show, starting at menuScroll.
            int lines = MenuScreens.textLines.size() - menuScroll;
            if (lines > 3)
                lines = 3;
            int boxWidth = 0;
            for (int i = 0; i < lines; i++) {
                int textWidth;
                if ((textWidth = MenuScreens.fontSmall.stringWidth((String)MenuScreens.textLines.elementAt(i + menuScroll))) > boxWidth)
                    boxWidth = textWidth;
            }

            boxWidth += 12;
            int boxX = 48;
            if ((dropTimer & 0xc0) != 0)
                boxX += 240 - (sineOf(fallTimer) * 240 >> 10);
            int boxHeight;
            if ((boxHeight = lines * MenuScreens.lineHeightSmall + 8) < 21)
                boxHeight = 21;
            int boxY = 280 - boxHeight;
            int textX;
            if ((dropTimer & 8) == 8) {
                boxWidth += 14;
                boxX = 240 - boxWidth >> 1;
                if ((dropTimer & 0xc0) != 0)
                    boxY = 300 - (sineOf(fallTimer) * (20 + boxHeight) >> 10);
                clipToScreen();
                screenGraphics.setColor(15790224);
                screenGraphics.fillRect(boxX + 1, boxY + 1, boxWidth - 1, boxHeight - 1);
                screenGraphics.setColor(0);
                screenGraphics.drawRect(boxX, boxY, boxWidth, boxHeight);
                textX = 120;
                boxWidth -= 14;
            } else {
                clipToScreen();
                screenGraphics.setColor(0);
                screenGraphics.fillRect(boxX + 5, boxY, boxWidth + 8, boxHeight);
                screenGraphics.setColor(15790320);
                screenGraphics.fillRect(boxX + 6, boxY + 1, boxWidth + 6, boxHeight - 2);
                drawSprite(1326, boxX, boxY + boxHeight - 7, 6, 8, false, -1);
                textX = boxX + (14 + boxWidth >> 1);
            }
            clipToScreen();
            int textY = boxY + (boxHeight - lines * MenuScreens.lineHeightSmall >> 1);
            screenGraphics.setFont(MenuScreens.fontSmall);
            screenGraphics.setColor(0);
            for (int i = 0; i < lines; i++) {
                screenGraphics.drawString((String)MenuScreens.textLines.elementAt(i + menuScroll), textX, textY, 1 | 16);
                textY += MenuScreens.lineHeightSmall;
            }

            int arrowX = boxX + (boxWidth + 3);
            int arrowY = boxY + (boxHeight - 5);
            // Extra arrow when lines remain below the visible three.
            if (menuScroll + 3 < MenuScreens.textLines.size()) {
                drawSprite(1326, arrowX + 2, arrowY - 2, 9, 8, false, -1);
                arrowY -= 8;
            }
            drawSprite(1326, arrowX + 2, arrowY - 2, (finalRank & 4) != 0 ? 8 : 7, 8, false, -1);
            if ((dropTimer & 0x80) != 0) {
                fallTimer -= 16;
                // Finished closing: the pending op runs now.
                if (fallTimer < 0) {
                    fallTimer = dropTimer = 0;
                    executeScriptOp();
                }
            } else
            if ((dropTimer & 0x40) != 0) {
                fallTimer += 16;
                if (fallTimer > 128) {
                    dropTimer &= 0xf;
                    fallTimer = 128;
                }
            }
        }
        if (inMenu) {
            clipToScreen();
            MenuScreens.drawHud(scoreTotal);
        }
        switch (worldIndex) {
        case 0:
            if (coins > 0)
                drawSprite(468, 216, 4, 7, 9, false, -1);
            break;

        case 1:
            if (stageIndex == 1) {
                int i = 0;
                int iconY = 15;
                while (i < coins) {
                    // Icons alternate x 226 and 228 by parity. Filled icons for coins come first,
                    // then empty ones up to six.
                    drawSprite(468, 228 - (2 - (i & 1) * 2), iconY, 11, 9, false, -1);
                    i++;
                    iconY += 16;
                }
                while (i < 6) {
                    drawSprite(468, 229 - (2 - (i & 1) * 2), iconY + 1, 12, 9, false, -1);
                    i++;
                    iconY += 16;
                }
            }
            break;

        case 2:
            if (coins > 0)
                drawSprite(468, 216, 18, 8, 9, false, -1);
            break;

        case 3:
            if (!triggered[89]) {
                int i = 0;
                int iconY = 15;
                // Shown until script 89 has fired; five slots.
                while (i < coinCount) {
                    drawSprite(468, 228 - (2 - (i & 1) * 2), iconY, 13, 9, false, -1);
                    i++;
                    iconY += 16;
                }
                while (i < 5) {
                    drawSprite(468, 229 - (2 - (i & 1) * 2), iconY + 1, 14, 9, false, -1);
                    i++;
                    iconY += 16;
                }
            }
            break;

        default:
            break;
        }
        if (delayTicks > 0) {
            screenGraphics.setFont(MenuScreens.fontSmall);
            int barHeight;
            // The label grows over the first lineHeightSmall ticks and shrinks over the last ones
            // before 100. Example: with height 12, tick 5 and tick 95 both give 5.
            if (delayTicks < MenuScreens.lineHeightSmall)
                barHeight = delayTicks;
            else
            if (delayTicks > 100 - MenuScreens.lineHeightSmall)
                barHeight = 100 - delayTicks;
            else
                barHeight = MenuScreens.lineHeightSmall;
            int barY = 300 - barHeight;
            barHeight++;
            clipToScreen();
            int labelWidth = MenuScreens.fontSmall.stringWidth(MenuScreens.getLocalizedString(fuel)) + 4;
            screenGraphics.setColor(15790224);
            screenGraphics.fillRect(0, barY - 1, labelWidth, barHeight);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, barY - 2, labelWidth + 1, 1);
            screenGraphics.fillRect(labelWidth, barY - 1, 1, barHeight);
            labelWidth = MenuScreens.fontSmall.stringWidth(MenuScreens.getLocalizedString(56)) + 4;
            screenGraphics.setColor(15790224);
            screenGraphics.fillRect(240 - labelWidth, barY - 1, labelWidth, barHeight);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(240 - labelWidth - 1, barY - 2, labelWidth + 1, 1);
            screenGraphics.fillRect(240 - labelWidth - 1, barY - 1, 1, barHeight);
            screenGraphics.setColor(0);
            screenGraphics.drawString(MenuScreens.getLocalizedString(fuel), 2, barY, 0x14);
            screenGraphics.drawString(MenuScreens.getLocalizedString(56), 239, barY, 0x18);
            delayTicks--;
        }
        if (animTimer != -1 && gameState == 3) {
            animFrame++;
            // Banner lasts 30 frames. Text blinks every two frames.
            if (animFrame > 30) {
                animTimer = -1;
                return;
            }
            clipToScreen();
            screenGraphics.setFont(MenuScreens.fontSmall);
            int bannerWidth = MenuScreens.fontSmall.stringWidth(MenuScreens.getLocalizedString(animTimer)) + 6 + 10;
            screenGraphics.setColor(15790224);
            screenGraphics.fillRect(240 - bannerWidth >> 1, 4, bannerWidth, MenuScreens.lineHeightMedium + 2);
            screenGraphics.setColor(0);
            screenGraphics.drawRect((240 - bannerWidth >> 1) - 1, 3, bannerWidth + 1, MenuScreens.lineHeightMedium + 3);
            if ((animFrame & 2) == 0)
                screenGraphics.drawString(MenuScreens.currentText, 120, 5, 17);
        }
    }

    private static void updateViewBounds() {
        if (inMenu) {
            camMinX = 0;
            camMinY = 0;
            camMaxX = 320;
            camMaxY = 320;
            return;
        }
        // mapBounds is in 16-pixel tiles. findTiles shifts back by 4.
        camMinX = mapBounds[worldIndex][stageIndex][0] << 4;
        camMinY = mapBounds[worldIndex][stageIndex][1] << 4;
        camMaxX = mapBounds[worldIndex][stageIndex][2] << 4;
        camMaxY = mapBounds[worldIndex][stageIndex][3] << 4;
    }

    private static void spawnButtons() {
        for (int j = 0; j < 4; j++) {
            // Button records are 12 ints apart. Row is stored three higher than the tile written.
            int col = levelData[blinkTime + j * 12 + 0];
            int row = levelData[blinkTime + j * 12 + 1] - 3;
            tileMap[row * mapWidth + layerOffset + col] = 17;
            drawTiles(-1, -1, col, row, 1, 1);
            buttonDone[j] = true;
        }

        defaultState = 1;
    }

    private static void enterClip(int clip) {
        if (clip == 730)
            lastEvent = 4417;
        else
        if (clip == 742)
            lastEvent = 4436;
        else
        if (clip == 766)
            lastEvent = 4464;
        // With no sub-clip (-1) and a clip already active, only the entry lists are reloaded. The
        // bounds, grid and cursor stay as they are.
        if (levelData[clip + 10 + 1] == -1 && clipActive) {
            if (levelData[clip + 10 + 1] == -1) {
                int entry = levelData[clip + 4];
                hudY = levelData[clip + 5];
                for (; entry <= hudY; entry++)
                    loadRange(entry);
            }
        } else {
            // Clears kinds 76 and every kind 72 except the hero before leaving the old clip. A
            // kind-72 hero keeps counting as one active enemy.
            if (clipActive && !inMenu) {
                if (heroIndex != -1 && spriteKind[heroIndex] == 72)
                    activeEnemies = 1;
                else
                    activeEnemies = 0;
                byte next;
                for (byte id = activeHead; id != -1; id = next) {
                    next = enemyDir[id];
                    if (spriteKind[id] == 76 || spriteKind[id] == 72 && heroIndex != id)
                        freeSlot(id);
                }

                animPhase = activeEnemies + animTick;
            }
            clipActive = true;
            bonusTimer = levelData[clip + 6];
            bonusCount = levelData[clip + 7];
            clipCols = levelData[clip + 8];
            clipRows = levelData[clip + 9];
            // Tiles are 4096 units. Example: left tile 2 and 10 columns give 8192..48896, with 256
            // trimmed from the far edge.
            boundLeft = bonusTimer << 12;
            boundRight = boundLeft + (clipCols << 12);
            boundRight -= 256;
            boundTop = bonusCount << 12;
            boundBottom = boundTop + (clipRows << 12);
            boundBottom -= 256;
            blockGrid = new byte[clipRows][clipCols];
            updateCollisionMask();
            dirty = false;
            hudX = levelData[clip + 4];
            lastInput = hudX;
            hudY = levelData[clip + 5];
            for (int entry = hudX; entry <= hudY; entry++)
                loadRange(entry);

            clipSubCount = levelData[clip + 10];
            if (clipSubCount != 0)
                clipSubStart = levelData[clip + 10 + 1];
        }
        // Number of entries in the clip. The byte cast wraps above 127.
        deathTimer = (byte)(hudY - hudX + 1);
    }

    /**
     * Each entry uses five ints at entryBase + entry*5; field 3 tells how many -1-terminated lists
     * to skip, counting from index 4475. Every code except 3 adds one to animPhase. Code 3 adds
     * its 2 when it runs in updateSprites.
     */
    private static void loadRange(int entry) {
        int skip = levelData[entryBase + entry * 5 + 3];
        int k = 4475;
        for (; skip > 0; skip--) {
            do
                k++;
            while (levelData[k] != -1);
            k++;
        }

        entryPos[entry] = k;
        for (; levelData[k] != -1; k++)
            if (levelData[k] != 3)
                animPhase++;

    }

    /**
     * Round-robin over entries hudX..hudY, deathTimer steps from lastInput. A negative entryPos is
     * skipped: it is either finished (-1) or negated while its spawn is out. Only four enemies may
     * be active, except that code 2 always spawns.
     */
    private static void updateSprites() {
        if (deathTimer <= 0)
            return;
        int lastSpawned = -1;
        for (int i = 0; i < deathTimer; i++) {
            if (entryPos[lastInput] >= 0) {
                int j = entryBase + lastInput * 5;
                int k;
                if ((k = levelData[entryPos[lastInput]]) == 4) {
                    active = true;
                    decrementSpawnCount();
                    advanceEntry(lastInput);
                    lastSpawned = lastInput;
                } else
                if (k == 3) {
                    createPickup(0, 8);
                    createPickup(20, 8);
                    animPhase += 2;
                    advanceEntry(lastInput);
                } else
                if (activeEnemies < 4 || k == 2) {
                    lastSpawned = lastInput;
                    byte slot = allocSlot();
                    spriteX[slot] = levelData[j];
                    // A negative X means the same tile measured from the right, shifted half a
                    // tile left. Example: -3 becomes 3*4096 - 2048 = 10240.
                    if (spriteX[slot] < 0) {
                        spriteX[slot] <<= 12;
                        spriteX[slot] = -spriteX[slot];
                        spriteX[slot] -= 2048;
                    } else {
                        spriteX[slot] <<= 12;
                    }
                    spriteY[slot] = levelData[j + 1];
                    spriteY[slot] <<= 12;
                    angle[slot] = (short)levelData[j + 2];
                    bulletY[slot] = (short)lastInput;
                    if (k == 2) {
                        enemyScore[slot] = 10;
                        enemyState[slot] = 0;
                        spriteKind[slot] = 74;
                        state[slot] = 10;
                        angle[slot] &= 2;
                        bulletX[slot] = 4;
                        animTick++;
                        entryPos[lastInput] = -entryPos[lastInput];
                    } else
                    if (k == 5) {
                        spriteKind[slot] = 77;
                        bulletX[slot] = 5;
                        spriteX[slot] = playerX;
                        spriteY[slot] = playerY;
                        enemyZ[slot] = -61440;
                        decrementSpawnCount();
                        advanceEntry(lastInput);
                    } else
                    if (k == 6) {
                        repeatCount = levelData[j + 4];
                        animPhase += repeatCount - 1;
                        advanceEntry(lastInput);
                        spriteKind[slot] = 76;
                        state[slot] = 10;
                        // mapWidth << 11 is half the map width in 4096-per-tile units. Spawns in
                        // the right half start five tiles past the right edge with flag 1; the
                        // rest start at -20480, five tiles left of zero.
                        if (spriteX[slot] > mapWidth << 11) {
                            spriteX[slot] = mapWidth + 5 << 12;
                            spriteFlags[slot] |= 1;
                        } else {
                            spriteX[slot] = -20480;
                        }
                        // -1 matches no frame, so pickPathFrame accepts any pick the first time.
                        bulletZ[slot] = -1;
                        pickPathFrame(slot);
                    } else {
                        activeEnemies++;
                        bulletX[slot] = -1;
                        spriteKind[slot] = 72;
                        state[slot] = 14;
                        enemyScore[slot] = 16;
                        entryPos[lastInput] = -entryPos[lastInput];
                        if (k == 1)
                            spriteFlags[slot] |= 8;
                    }
                    // For code 6 the field at j + 4 holds the repeat count, not a stamp variant.
                    if (k != 6)
                        switch (levelData[j + 4]) {
                        case 0:
                            drawTiles(40, 68, levelData[j] - 1, levelData[j + 1], 2, 2);
                            break;

                        case 1:
                            drawTiles(15, 84, levelData[j] - 1, levelData[j + 1], 2, 2);
                            break;

                        case 2:
                            spriteX[slot] += 2048;
                            drawTiles(34, 83, levelData[j] - 1, levelData[j + 1], 3, 3);
                            break;

                        case 3:
                            drawTiles(41, 78, levelData[j] - 1, levelData[j + 1], 2, 2);
                            break;

                        case 4:
                            drawTiles(25, 105, levelData[j] - 1, levelData[j + 1], 2, 2);
                            break;

                        case 5:
                            {
                                int l;
                                if (levelData[j + 2] == 2)
                                    l = spriteX[slot] + 8192;
                                else
                                    l = spriteX[slot] - 8192;
                                spawnSprites(l, spriteY[slot] - 3072, 16, 24, 4, false, false);
                                spawnParticles(l, spriteY[slot], 10, (levelData[j + 2] & 7) << 6, 256, 12);
                            }
                            break;

                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                            {
                                spriteX[slot] += 1024;
                                // Net shift is -2048. l keeps the shifted X.
                                int l = spriteX[slot] -= 3072;
                                spawnSprites(l, spriteY[slot] + 4096, 24, 16, 4, false, false);
                                spawnParticles(l, spriteY[slot], 10, (levelData[j + 2] & 7) << 6, 256, 12);
                                // Variants 6..11 pick records six apart, starting at 4305.
                                drawObjectAt(4309 + (levelData[j + 4] - 6) * 6 - 4, true);
                            }
                            break;

                        case 20:
                            drawTiles(20, 8, levelData[j] - 1, levelData[j + 1], 2, 2);
                            break;

                        case 21:
                            spriteX[slot] += 2048;
                            drawTiles(20, 3, levelData[j] - 1, levelData[j + 1], 3, 3);
                            break;

                        case 22:
                            drawTiles(0, 20, levelData[j] - 1, levelData[j + 1], 2, 2);
                            break;

                        default:
                            break;
                        }
                }
            }
            if (lastInput == hudY)
                lastInput = hudX;
            else
                lastInput++;
        }

        if (lastSpawned == hudY) {
            lastInput = hudX;
            return;
        }
        if (lastSpawned != -1)
            lastInput = lastSpawned + 1;
    }

    /**
     * Reaching the -1 terminator marks the entry finished.
     */
    private static void advanceEntry(int entry) {
        entryPos[entry]++;
        if (levelData[entryPos[entry]] == -1)
            entryPos[entry] = -1;
    }

    private static void pickPathFrame(byte slot) {
        // The & 6 gives an even offset 0..6 into coordinate pairs at escapedCount. The loop
        // rejects the frame used last time.
        short frame;
        while ((frame = (short)(nextRandom() & 6)) == bulletZ[slot]) ;
        bulletZ[slot] = frame;
        bulletY[slot] = (short)levelData[escapedCount + frame + 1];
        if ((spriteFlags[slot] & 1) != 0)
            bulletX[slot] = (short)(levelData[escapedCount + frame] - 3);
        else
            bulletX[slot] = (short)(levelData[escapedCount + frame] + 3);
    }

    private static void findTiles() {
        timers[0] = timers[1] = 0L;
        intFlags[0] = intFlags[1] = 0;
        entityCount = 0;
        int minCol = camMinX >> 4;
        int maxCol = camMaxX >> 4;
        int minRow = camMinY >> 4;
        int maxRow = camMaxY >> 4;
        byte[] wanted = spawnTable[worldIndex][stageIndex];
        for (int i1 = 0; i1 < wanted.length; i1++) {
            for (int row = minRow; row < maxRow; row++) {
                for (int col = minCol; col < maxCol; col++) {
                    // checks both map layers, mapHeight rows apart
                    for (int layer = 0; layer <= mapHeight; layer += mapHeight)
                        if (tileMap[(row + layer) * mapWidth + col] == wanted[i1] && entityCount < 50) {
                            // Byte fields: columns or rows above 127 wrap.
                            entities[entityCount][0] = (byte)col;
                            entities[entityCount][1] = (byte)row;
                            entities[entityCount][2] = (byte)layer;
                            entities[entityCount][3] = wanted[i1];
                            entityCount++;
                        }

                }

            }

        }

    }

}
