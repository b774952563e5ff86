import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Bit masks for tileBits, most significant bit first, indexed by column & 7.
     */
    private static final byte[] bitMask = new byte[]{Byte.MIN_VALUE, 64, 32, 16, 8, 4, 2, 1};

    private static long[] timers = new long[2];
    private static int[] intFlags = new int[2];
    static boolean inMenu;
    static int frameCount;
    public static int level;
    public static int[] levelData;
    private static int[] scriptData;
    public static int scoreTotal;
    private static int phase;
    private static int cameraY;
    private static int comboCount;
    private static int dropTimer;
    private static byte[] activeIds;
    private static int activeCount;
    private static int[] spriteX;
    private static int[] spriteY;
    private static int[] enemyZ;
    private static short[] animFrames;
    private static short[] animTimers;
    private static byte[] spriteKind;
    private static byte[] enemyDir;
    private static byte[] state;
    private static byte[] age;
    private static short[] enemyScore;
    private static byte[] spriteFlags;
    private static short[] bulletX;
    private static byte activeHead;
    private static byte freeHead;
    private static byte nextUnused;
    private static int bottomLine;
    private static final int[][] eventTable;
    private static int blinkTime;
    private static boolean[] buttonDone;
    static byte[] tileFlags;
    static byte[] tileBits;
    static int bitmapStride;
    static Graphics backGraphics;
    static int worldIndex;
    static int stageIndex;
    private static int camX;
    private static int camY;
    static int cameraTargetX;
    static int cameraTargetY;
    static int cameraX;
    static int mapWidth;
    static int mapHeight;
    private static int camMinX;
    private static int camMaxX;
    private static int camMinY;
    private static int camMaxY;
    public static byte[] tileMap;
    private static boolean facingLeft;
    private static boolean armed;
    private static int comboX;
    private static int comboY;
    private static int playerX;
    private static int playerY;
    private static int frozen;
    private static byte coins;
    private static boolean levelDone;
    private static boolean[] triggered;
    private static int lastSprite;

    // Each object record in levelData is 12 ints: x, y, width, height, ..., kind at +10, parameter at +11.
    private static void updateObjects() {
        if (frozen != 0) {
            return;
        }
        for (int index = 0; index < eventTable[worldIndex][stageIndex]; index++) {
            if (buttonDone[index]) {
                int base = blinkTime + index * 12;
                // Positions are 12-bit fixed point, so >> 12 gives a tile coordinate. For example,
                // 20480 >> 12 = 5.
                int tileX = playerX >> 12;
                if (levelData[base + 0] <= tileX) {
                    int tileY = playerY >> 12;
                    // The player's tile must lie in [x, x + width) by [y, y + height).
                    if (levelData[base + 1] <= tileY && tileX - levelData[base + 0] < levelData[base + 2] && tileY - levelData[base + 1] < levelData[base + 3]) {
                        int kind = levelData[base + 10];
                        switch (kind) {
                            case 0:
                                if (consumeKey(2560)) {
                                    if (armed) {
                                        runScriptAt(77);
                                        continue;
                                    }
                                    // A nonzero parameter lets the object be used without a coin,
                                    // and then no coin is spent.
                                    if (coins <= 0 && levelData[base + 11] == 0) {
                                        runScriptAt(80);
                                        continue;
                                    }
                                    buttonDone[index] = false;
                                    comboX = 0;
                                    comboY = 0;
                                    bottomLine = base;
                                    setState(1, 0);
                                    if (levelData[base + 11] == 0) {
                                        coins--;
                                    }
                                }
                                continue;
                            case 1:
                                if (phase == 10 && comboCount == 2) {
                                    // 5120 is 1.25 tiles above the player in 12-bit fixed point.
                                    createEntity(playerX, playerY - 5120, 0);
                                    startPlayerAction(base, index, false);
                                }
                                continue;
                            case 2:
                                if (cameraY == levelData[base + 11]) {
                                    buttonDone[index] = false;
                                    byte by = allocSlot();
                                    spriteKind[by] = 77;
                                    bulletX[by] = 0;
                                    // A coordinate of -1 means the player's own position; any
                                    // other value is a tile number turned into fixed point.
                                    if (levelData[base + 8] == -1) {
                                        spriteX[by] = playerX;
                                    } else {
                                        spriteX[by] = levelData[base + 8] << 12;
                                    }
                                    if (levelData[base + 9] == -1) {
                                        spriteY[by] = playerY;
                                    } else {
                                        spriteY[by] = levelData[base + 9] << 12;
                                    }
                                    // -61440 is -15 << 12.
                                    enemyZ[by] = -61440;
                                }
                                continue;
                            case 5:
                                if (phase == 10 && comboCount == 2) {
                                    createEntity(playerX, playerY - 5120, 0);
                                    updatePlayerAction(base, index, false, (short) cameraY);
                                }
                                continue;
                            case 10:
                                lastSprite = 19;
                            // Kind 10 falls into kind 6, and kind 6 falls into kinds 7 and 11.
                            // Kinds 6 and 10 therefore set both tiles, objX and objX + 1, which is
                            // why the repaint below is two tiles wide.
                            case 6:
                                {
                                    // Leaving through continue skips the shared tail at the end of
                                    // the switch, so the object stays pending and retries on a
                                    // later frame.
                                    if (!armed) {
                                        runScriptAt(20);
                                        continue;
                                    }
                                    int objX = levelData[base + 0];
                                    int objY = levelData[base + 1];
                                    tileMap[objY * mapWidth + objX + 1] = 105;
                                }
                            case 7:
                            case 11:
                                {
                                    int objX = levelData[base + 0];
                                    int objY = levelData[base + 1];
                                    tileMap[objY * mapWidth + objX] = 105;
                                    drawTiles(-1, -1, objX, objY, 2, 1);
                                    break;
                                }
                            case 8:
                                {
                                    boolean done = false;
                                    if (stageIndex == 0) {
                                        if (armed) {
                                            done = runScriptAt(23);
                                        } else {
                                            done = runScriptAt(22);
                                        }
                                    } else if (stageIndex == 1) {
                                        if (armed) {
                                            done = runScriptAt(32);
                                        } else {
                                            done = runScriptAt(31);
                                        }
                                    } else if (stageIndex == 2) {
                                        done = runScriptAt(44);
                                    }
                                    if (done && dropTimer == 0) {
                                        // Returns instead of continuing, because stageIndex has
                                        // changed and the loop bound and records now belong to a
                                        // different stage.
                                        stageIndex++;
                                        level = 0;
                                        loadStage();
                                        syncDisplayState();
                                        initTileCache();
                                        return;
                                    }
                                    continue;
                                }
                            case 9:
                                if (consumeKey(2560)) {
                                    triggered[34] = true;
                                    triggered[35] = true;
                                    bottomLine = base;
                                    activateObject(0, 0, bottomLine);
                                    buttonDone[index] = false;
                                    setState(6, cameraY);
                                }
                                continue;
                            case 12:
                            case 13:
                            case 20:
                                if (armed) {
                                    if (kind == 12) {
                                        runScriptAt(58);
                                        continue;
                                    }
                                    if (coins > 0) {
                                        runScriptAt(59);
                                        continue;
                                    }
                                    if (kind == 13) {
                                        runScriptAt(55);
                                    }
                                    continue;
                                }
                                if (kind == 13 && coins == 0) {
                                    runScriptAt(54);
                                    continue;
                                }
                                if (kind == 13 || kind == 20) {
                                    // Kinds 13 and 20 need the key and at least one coin, and then
                                    // use up every coin. An unarmed kind 12 moves the player with
                                    // no key.
                                    if (!consumeKey(2560) || coins < 1) {
                                        continue;
                                    }
                                    coins = 0;
                                }
                                setState(6, cameraY);
                                // The + 2048 is half a tile in 12-bit fixed point, so the player
                                // lands at the tile centre. Tile 3 gives 3 * 4096 + 2048 = 14336.
                                playerX = (levelData[base + 8] << 12) + 2048;
                                playerY = (levelData[base + 9] << 12) + 2048;
                                // Camera bounds are in pixels: tile units << 4, with 16-pixel
                                // tiles.
                                camMinX = levelData[base + 4] << 4;
                                camMinY = levelData[base + 5] << 4;
                                camMaxX = camMinX + (levelData[base + 6] << 4);
                                camMaxY = camMinY + (levelData[base + 7] << 4);
                                centerCamera();
                                initTileCache();
                                // Bit 2 of the destination tile's flags sets the facing. The &
                                // 0xff keeps the byte index non-negative.
                                facingLeft = (tileFlags[tileMap[levelData[base + 9] * mapWidth + levelData[base + 8]] & 0xff] & 2) != 0;
                                moveFlyingEntities();
                                continue;
                            case 14:
                            case 18:
                                break;
                            case 15:
                            case 16:
                            case 17:
                            case 19:
                                if (dropTimer == 0) {
                                    // Kind 15 runs only when unarmed and kind 16 only when armed.
                                    // Kinds 17 and 19 always run, and an armed kind 19 uses the
                                    // next script id.
                                    if ((!armed || kind != 15) && (armed || kind != 16)) {
                                        setState(6, cameraY);
                                        buttonDone[index] = false;
                                        if (kind == 19 && armed) {
                                            runScriptAt(levelData[base + 11] + 1);
                                        } else {
                                            runScriptAt(levelData[base + 11]);
                                        }
                                    }
                                    // Parameters 76 and 15 set levelDone even when the armed/kind
                                    // test above kept the script from running.
                                    if (levelData[base + 11] != 76 && levelData[base + 11] != 15) {
                                        continue;
                                    }
                                    levelDone = true;
                                }
                                continue;
                            case 21:
                                buttonDone[index] = false;
                                drawObjectAt(base, true);
                                continue;
                            case 22:
                                // The level only ever rises here; lower values are ignored and the
                                // record stays pending.
                                if (level < levelData[base + 11]) {
                                    level = levelData[base + 11];
                                    buttonDone[index] = false;
                                    syncDisplayState();
                                }
                                continue;
                            default:
                                continue;
                        }
                        // Shared tail for kinds 6, 7, 10, 11, 14 and 18: record, activate and
                        // disable the object once.
                        bottomLine = base;
                        activateObject(0, 0, bottomLine);
                        buttonDone[index] = false;
                        setState(6, cameraY);
                    }
                }
            }
        }
    }

    // Sections in scriptData are separated by -1; returns the index just after the matching section id.
    private static int findSectorIndex(int sectorId) {
        int pos;
        // Each section starts with its id and ends with -1; a -1 where an id is expected ends the
        // table. The result is relative to 2168. For example, with [3, a, -1, 7, b, -1, -1], id 7
        // gives 4 and id 9 gives -1.
        for (pos = 0; scriptData[2168 + pos] != sectorId; pos++) {
            if (scriptData[2168 + pos] == -1) {
                return -1;
            }
            do {
                pos++;
            } while (scriptData[2168 + pos] != -1);
        }
        return pos + 1;
    }

    private static void drawObjectAt(int base, boolean redraw) {
        int srcX;
        // A negative source column means the record has no region to copy, and nothing is changed.
        if ((srcX = levelData[base + 4]) >= 0) {
            int srcY = levelData[base + 5];
            int width = levelData[base + 6];
            int height = levelData[base + 7];
            int destX = levelData[base + 8];
            int destY = levelData[base + 9];
            // Sprites in the target area are removed before the tiles change, and the collision
            // mask is rebuilt afterwards.
            removeSpritesIn(destX, destY, width, height);
            if (redraw) {
                drawTiles(srcX, srcY, destX, destY, width, height);
            } else {
                copyRegion(srcX, srcY, destX, destY, width, height);
            }
            updateCollisionMask();
        }
    }

    private static void drawTiles(int srcX, int srcY, int tileX, int tileY, int width, int height) {
        if (srcX != -1) {
            copyRegion(srcX, srcY, tileX, tileY, width, height);
        }
        Image image = MenuScreens.images[5];
        // The tile map holds two layers of mapHeight rows each, so this loop runs twice: at offset
        // 0, then at offset mapHeight, drawing the second layer over the first. mapHeight must be
        // positive, or the offset never grows and the loop never ends.
        for (int rowOffset = 0; rowOffset <= mapHeight; rowOffset += mapHeight) {
            int screenY = (tileY << 4) - camY;
            // The back buffer wraps at 256 by 320 pixels, so buffer positions are taken modulo
            // those sizes while screen positions are not.
            int bufferY = (tileY << 4) % 320;
            int row = 0;
            while (row < height && screenY < 316) {
                if (screenY > -16) {
                    int screenX = (tileX << 4) - camX;
                    int bufferX = (tileX << 4) % 256;
                    int col = 0;
                    while (col < width && screenX < 256) {
                        byte tile;
                        if (screenX > -16 && (tile = tileMap[(tileY + row + rowOffset) * mapWidth + tileX + col]) != 0) {
                            // The low 4 bits pick the column and bits 4 to 6 already give the
                            // pixel row. Tile 0x23 gives imageX 48 and imageY 32.
                            int imageX = (tile & 0xf) << 4;
                            int imageY = tile & 0x70;
                            backGraphics.setClip(bufferX, bufferY, 16, 16);
                            // One bit per tile, most significant bit first. A set bit draws the
                            // tile mirrored (transform 2), anchored top-left (20).
                            if ((tileBits[(tileY + row + rowOffset) * bitmapStride + (tileX + col >> 3)] & bitMask[tileX + col & 7]) != 0) {
                                backGraphics.drawRegion(image, imageX, imageY, 16, 16, 2, bufferX, bufferY, 20);
                            } else {
                                // The clip set above limits this whole-image draw to the single
                                // 16x16 cell.
                                backGraphics.drawImage(image, bufferX - imageX, bufferY - imageY, 20);
                            }
                        }
                        col++;
                        screenX += 16;
                        bufferX = (bufferX + 16) % 256;
                    }
                }
                row++;
                screenY += 16;
                bufferY = (bufferY + 16) % 320;
            }
        }
    }

    // Takes a slot from the free list (or the next unused one) and links it into the active list.
    private static byte allocSlot() {
        byte by;
        if (freeHead == -1) {
            by = nextUnused;
            nextUnused++;
        } else {
            by = freeHead;
            // enemyDir is the next-link for both the free list and the active list, so a slot is
            // in only one list at a time.
            freeHead = enemyDir[by];
        }
        enemyDir[by] = activeHead;
        activeHead = by;
        animFrames[by] = 0;
        animTimers[by] = 0;
        animTimers[by] = 0;
        enemyZ[by] = 0;
        spriteFlags[by] = 0;
        enemyScore[by] = 0;
        age[by] = 0;
        // Every field is reset here, because resetSlots leaves old values in the arrays.
        state[by] = 6;
        return by;
    }

    private static void freeSlot(byte by) {
        // Removes the first matching entry and shifts the rest down, keeping their order. After
        // the shift, i equals activeCount, so the outer loop stops.
        for (int i = 0; i < activeCount; ++i) {
            if (activeIds[i] == by) {
                activeCount--;
                for (; i < activeCount; ++i) {
                    activeIds[i] = activeIds[i + 1];
                }
            }
        }
        if (by == activeHead) {
            activeHead = enemyDir[by];
        } else {
            byte by2;
            // The slot must be in the active list; otherwise this walk follows the -1 link out of
            // the array.
            for (by2 = activeHead; enemyDir[by2] != by; by2 = enemyDir[by2]) {}
            enemyDir[by2] = enemyDir[by];
        }
        enemyDir[by] = freeHead;
        freeHead = by;
    }

    private static void resetSlots() {
        // -1 marks an empty list. The next allocations start again from slot 0.
        activeHead = -1;
        freeHead = -1;
        nextUnused = 0;
    }
}
