import javax.microedition.lcdui.Canvas;

/**
 * Game screen with all world state held in static fields. Positions are fixed-point: ">> 8" gives
 * pixels and ">> 12" gives 16-pixel map cells.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    private static int bonusMultiplier;
    static boolean inMenu;
    static int frameCount;

    public static int[] levelData;
    private static int delayTicks;
    private static int fuel;
    public static int barMax;

    private static byte[] itemTypes;
    private static byte defaultState;
    private static byte coinCount;

    private static final short[] angleTable2;
    private static int phase;
    /**
     * Facing direction as 0, 2, 4 or 6. In the hero's hand-off below, 0 moves y down, 2 moves x
     * up, 4 moves y up and 6 moves x down. "cameraY >> 1" turns it into a 0..3 row index.
     */
    private static int cameraY;
    private static int comboCount;

    private static int dropTimer;
    
    private static byte[] activeIds;
    private static short[] activeTimes;

    /**
     * Slot of the carried sprite, or -1 when nothing is carried.
     */
    private static int heroIndex;
    private static int activeCount;

    // Sprite fields (parallel arrays)
    private static int[]   spriteX, spriteY, enemyZ;
    private static short[] animFrames, animTimers;
    private static byte[]  spriteKind, enemyState, enemyDir;
    private static short[] angle;
    private static byte[]  state, age;
    private static short[] enemyScore;
    private static byte[]  spriteFlags;
    private static short[] bulletX, bulletY;
    /**
     * Head of the draw list. enemyDir[slot] holds the next slot, and -1 ends the list.
     */
    private static byte    activeHead;
    private static int     distanceToTarget;

    // Events
    private static int     bottomLine;
    /**
     * Number of event records for each world and stage. This bounds the loop over buttonDone.
     */
    private static final int[][] eventTable;

    // Event records base offset + per-event active flags
    private static int     blinkTime;
    /**
     * Event records start at blinkTime in levelData and take 12 ints each. Only events whose flag
     * is true are checked.
     */
    private static boolean[] buttonDone;

    // Tile flags
    static byte[] tileFlags;
    static byte[] tileBits;
    static int    bitmapStride;

    static int worldIndex;
    static int stageIndex;
    static short[] blockTypes;
    static int hudValue;

    private static int camX;
    private static int camY;
    static int cameraTargetX;
    static int cameraTargetY;
    static int cameraX;
    static int cameraY2;
    private static int cameraDelay;
    private static int cameraPhase;

    private static final short[] spriteTable;
    private static final short[][] spriteRects;

    // Camera bounds
    static int mapWidth;
    static int mapHeight;
    static int  layerOffset;
    private static int camMinX, camMaxX;
    private static int camMinY, camMaxY;

    public static byte[] tileMap;

    public static int gameState;
    public static long frameStartTime;
    public static long elapsedTime;

    private static boolean inSlide;
    private static boolean facingLeft;
    private static boolean armed;
    private static boolean flipFlag;
    private static int playerX;
    private static int playerY;
    private static int frozen;
    private static int cannonPower;
    private static int facing;
    private static byte coins;
    private static int currentObjIdx;
    private static short bonus;
    private static boolean levelDone;
    private static boolean cameraFlag;
    private static int comboCount2;
    private static int lastSprite;
    private static boolean grounded;

    /**
     * Fires every active event whose cell area contains the sprite's cell. Fields 0..3 are x, y,
     * width and height in cells, field 10 is the type and field 11 a parameter.
     */
    private static void handleTriggers(byte index)
        {
            // Example: spriteX 0x5300 is cell 5, pixel 83.
            int cellX = spriteX[index] >> 12;
            int cellY = spriteY[index] >> 12;

            for (int i = 0; i < eventTable[worldIndex][stageIndex]; i++)
            {
                if (!buttonDone[i]) continue;
                int base = blinkTime + i * 12;
                int dx, dy;

                // skip events whose area does not contain the cell
                if ((dx = cellX - levelData[base + 0]) < 0 || dx >= levelData[base + 2]) continue;
                if ((dy = cellY - levelData[base + 1]) < 0 || dy >= levelData[base + 3]) continue;

                switch (levelData[base + 10])
                {
                case 1:
                    startPlayerAction(base, i,
                        spriteKind[index] == 5 || spriteKind[index] == 0x4d || spriteKind[index] == 0x48);
                    break;

                case 4:
                    if (spriteKind[index] == 5)
                    {
                        // Clearing the flag makes this event fire only once.
                        buttonDone[i] = false;
                        // Stage 2 ends on the first such event: the camera pans to the record at
                        // 0x1066 and script 43 runs once the pan returns.
                        if (stageIndex == 2)
                        {
                            bottomLine = 0x1066;
                            setCamera(0, 0, bottomLine);
                            setState(6, cameraY);
                            spawnSprites(levelData[base + 0] << 12, levelData[base + 1] << 12, 16, 32, 16, false, false);
                            bonus = 10;
                            currentObjIdx = base;
                            lastSprite = 43;
                            break;
                        }
                        spawnSprites(levelData[base + 0] << 12, levelData[base + 1] << 12, 16, 32, 16, false, false);
                        bonus = 2;
                        currentObjIdx = base;
                        coinCount++;
                        // The sixth collected item triggers the pan to record 0x1072 in place of
                        // the usual clip.
                        if (coinCount == 6)
                        {
                            bottomLine = 0x1072;
                            setCamera(0, 0, bottomLine);
                            setState(6, cameraY);
                            break;
                        }
                        enterClip(0x30a + 12 * (3 + levelData[base + 11]));
                        markCellsFromList(0x1167);
                        drawObjectAt(0x107e, true);
                    }
                    break;

                case 5:
                    updatePlayerAction(base, i,
                                       spriteKind[index] == 5, angle[index]);
                    break;
                }
            }
        }

    /**
     * Draws every flagged slot in list order, after a depth sort. Slot 0 is refreshed from the
     * player position first, so the player sorts with the others.
     */
    private static void drawObjects()
        {
            // copy player position into sprite[0]
            spriteX[0] = playerX;
            spriteY[0] = playerY;

            sortByDepth(3);

            // walk the linked list of slots
            for (byte slot = activeHead; slot != -1; slot = enemyDir[slot])
            {
                // Slots without flag bit 2 stay in the list but are not drawn.
                if ((spriteFlags[slot] & 2) == 0) continue;

                int screenX = (spriteX[slot] >> 8) - camX;
                int screenY = (spriteY[slot] >> 8) - camY;

                // The carried sprite moves up 1 pixel on odd frames, except in phase 6.
                if (slot == heroIndex && phase != 6)
                    screenY -= comboCount & 1;

                int frameIndex;

                switch (spriteKind[slot])
                {
                case -11:
                    drawSprite(1536, screenX + animFrames[slot], screenY + animTimers[slot],
                               enemyState[slot], 15, false, -1);
                    break;

                case -10:
                    drawSprite(1812, screenX + animFrames[slot], screenY + animFrames[slot],
                               enemyState[slot], 17, false, -1);
                    break;

                case 1: case 2: case 3: case 4:
                {
                    drawSprite(468, screenX, screenY, animTimers[slot], 9, false, -1);

                    // bobbing top part
                    frameIndex = animFrames[slot];
                    int knobPose = enemyState[slot];
                    // This local phase hides the static field inside this case. The index steps by
                    // 32 over 0..480 as animFrames cycles 0..15.
                    int phase = (frameIndex & 0xf) << 5;
                    int sine = sineOf(phase);
                    drawSprite(468, screenX, screenY - 5 - (sine >> 8),
                               knobPose, 9, false, -1);
                    break;
                }

                case 5:
                {
                    if (enemyZ[slot] != 0)
                    {
                        if (slot != heroIndex)
                            drawSprite(0, screenX, screenY, 30, 6, false, slot);
                        drawSprite(414, screenX, screenY + (enemyZ[slot] >> 8),
                                    enemyState[slot], 16, false, slot);
                    }
                    else
                    {
                        frameIndex = 3;
                        if (worldIndex != 0)
                            frameIndex++;
                        drawSprite(414, screenX, screenY, frameIndex, 16, false, -1);
                        drawSprite(414, screenX, screenY,
                                    enemyState[slot], 16, false, -1);
                    }
                    break;
                }

                case 6:
                {
                    // This byte phase is local to the case and hides the static field.
                    byte phase = enemyState[slot];

                    frameIndex = worldIndex == 0 ? 14 : 15;
                    drawSprite(1386, screenX, screenY, frameIndex, 13, false, -1);

                    if (phase == 0)
                    {
                        drawSprite(1386, screenX, screenY, 0, 13, false, -1);
                    }
                    else
                    {
                        frameIndex = 3;
                        drawSprite(1386, screenX, screenY, frameIndex, 13, false, -1);

                        if (phase < 3)
                        {
                            frameIndex = 0 + phase;
                            drawSprite(1386, screenX, screenY, frameIndex, 13, false, -1);
                            // mirrored
                            drawSprite(1386, screenX, screenY, frameIndex, 13, true, -1);
                        }
                    }

                    // optional overlay based on flags
                    if (bulletX[slot] == 1 && (enemyScore[slot] & 2) != 0)
                        drawSprite(1386, screenX, screenY,  13, 13, false, -1);

                    // phase-3 animation
                    if (phase == 3)
                    {
                        frameIndex = angle[slot];
                        // Example: angle 320 gives 10, which is 9 or more, so frame 20 - 10 = 10
                        // is drawn mirrored. Values 0..8 use frames 4..12 unmirrored.
                        frameIndex = frameIndex >> 5;
                        if (frameIndex < 9)
                            drawSprite(1386, screenX, screenY,
                                       frameIndex + 4, 13, false, -1);
                        else
                            drawSprite(1386, screenX, screenY,
                                       20 - frameIndex, 13, true, -1);
                    }
                    break;
                }

                case 7:
                {
                    if (slot == heroIndex)
                        drawSprite(1512, screenX, screenY, 3, 14, false, slot);
                    else
                        drawSprite(1512, screenX, screenY + 12, 3, 14, false, slot);

                    drawSprite(1512, screenX, screenY + (enemyZ[slot] >> 8),
                                enemyState[slot], 14, false,
                                slot == heroIndex ? -1 : slot);
                    break;
                }

                case 8:
                    frameIndex = enemyState[slot];
                    drawSprite(444, screenX, screenY, frameIndex, 16, false, slot);
                    break;

                case 9:
                    drawSprite(1988, screenX, screenY, 0, 21, false, -1);

                    if ((age[slot] & 8) != 0)
                    {
                        drawSprite(1988, screenX, screenY,
                                   1, 21, false, -1);
                    }
                    break;

                case 0x0a:
                {
                    drawSprite(1512, screenX + 22, screenY + 16, 3, 14, false, -1);

                    // vertical offset from the sine table
                    int sineIndex = (animFrames[slot] & 0x1f) << 4;
                    int sineVal   = sineOf(sineIndex);

                    int drawY = screenY + (sineVal >> 8);
                    drawSprite(2000, screenX, drawY, 8, 22, false, -1);

                    // Four body segments 8 pixels apart. Each one takes the previous frame number,
                    // wrapping 0 to 7 through the "& 7" mask.
                    int shift = age[slot];
                    for (int i = 0; i < 4; i++)
                    {
                        shift = (shift - 1) & 7;
                        drawSprite(2000, screenX, drawY,
                                    shift, 22, false, -1);
                        screenX += 8;
                    }

                    // The tail sits 12 pixels past the last segment; screenX has already advanced
                    // 32.
                    int tailX = screenX + 12;
                    drawSprite(2000, tailX, drawY,
                                8, 22, false, -1);
                    break;
                }

                case 0x0b:
                    int dy = animTimers[slot];
                    for (int i = 0; i < 4; i++)
                    {
                        // dy stays in 0..47, so frame runs 0..6.
                        int frame = dy / 7;
                        boolean flip = (spriteFlags[slot] & 1) != 0;
                        drawSprite(372, screenX, screenY + dy, frame, 7, flip, -1);
                        dy += 10;
                        // With bulletX 0 the column stops after its first wrap. Otherwise all four
                        // pieces are drawn, wrapping back to the top.
                        if (dy >= 48)
                        {
                            dy -= 48;
                            if (bulletX[slot] == 0) break;
                        }
                    }
                    break;

                case 0x43: drawParticles(slot); break;
                case 0x46: // drawn from the player state
                {
                    screenY -= 1;
                    if (grounded)
                        drawSprite(0, screenX, screenY, 30, 6, false, slot);
                    // frozen is negative while sinking (phase 18). This lifts the body by the
                    // distance playerY has moved, so it appears to stay in place.
                    int bodyY = screenY + (frozen >> 8);
                    if (armed)
                        drawSprite(852, screenX, bodyY - 2,
                                    facing, 10, flipFlag, slot);
                    else
                        drawSprite(1590, screenX, bodyY,
                                    facing, 4, flipFlag, slot);
                    break;
                }
                case 0x47:
                    drawSprite(1482, screenX, screenY, 4, 26, false, slot);

                    frameIndex = age[slot] & 3;
                    int ySpr = screenY + (enemyZ[slot] >> 8);
                    drawSprite(1482, screenX, ySpr, frameIndex, 26, false, slot);
                    break;

                case 0x48:
                {
                    if (slot != heroIndex && state[slot] != 21)
                        drawSprite(0, screenX, screenY, 30, 6, false, slot);

                    int drawY = screenY + (enemyZ[slot] >> 8);
                    boolean flip = (spriteFlags[slot] & 1) != 0;
                    drawSprite(0, screenX, drawY, enemyState[slot], 6, flip, slot);

                    if (enemyState[slot] >= 16 && enemyState[slot] <= 24)
                    {
                        if ((age[slot] & 1) != 0)
                            drawSprite(0, screenX, drawY,
                                        enemyState[slot] + 1, 6, flip, slot);
                    }

                    if ((spriteFlags[slot] & 8) != 0)
                    {
                        if (enemyState[slot] < 16)
                        {
                            drawSprite(192, screenX, drawY,
                                        enemyState[slot], 12, flip, slot);
                        }
                        else if (enemyState[slot] < 26)
                        {
                            // Swing frames advance every second state. Example: state 21 gives 16
                            // + (5 >> 1) = 18.
                            int delta = enemyState[slot] - 16;
                            int swingI = delta >> 1;
                            swingI += 16;
                            drawSprite(192, screenX, drawY,
                                        swingI, 12, flip, slot);
                        }
                    }
                    break;
                }

                case 0x4a:
                    int baseI = (angle[slot] & 2) != 0 ? 0 : 3;
                    if (state[slot] == 10)
                    {
                        drawSprite(1722, screenX, screenY, baseI, 19, false, slot);
                        drawSprite(1722, screenX, screenY, baseI + age[slot] + 1, 19, false, slot);
                    }
                    byte z = slot;
                    if (enemyZ[slot] < 0)
                    {
                        drawSprite(0, screenX, screenY, 30, 6, false, slot);
                        screenY += enemyZ[slot] >> 8;
                        z = -1;
                    }
                    // States above 8 reuse frames mirrored. Example: state 12 draws frame 4
                    // flipped.
                    if (enemyState[slot] > 8)
                        drawSprite(1758, screenX, screenY, (16 - enemyState[slot]), 20, true, z);
                    else
                        drawSprite(1758, screenX, screenY, enemyState[slot], 20, false, z);
                    break;
                case 0x4b:
                    drawSprite(1482, screenX, screenY, 4, 26, false, slot);

                    frameIndex = enemyState[slot];
                    int yMove  = screenY + (enemyZ[slot] >> 8);
                    boolean   flip = (spriteFlags[slot] & 1) != 0;
                    drawSprite(318, screenX, yMove, frameIndex, 12, flip, slot);
                    break;
                case 0x4c:
                    drawSprite(1512, screenX - 18, screenY, 3, 14, true, slot);
                    drawSprite(1512, screenX + 18, screenY, 3, 14, true, slot);

                    screenY -= 32;
                    drawSprite(2162, screenX, screenY, 0, 23, (spriteFlags[slot] & 1) != 0, -1);
                    break;
                case 0x4d:
                    int half = (age[slot] >> 1) & 1;
                    drawSprite(2054, screenX, screenY, 1 + half, 24, false, -1);

                    drawSprite(2054, screenX, screenY + (enemyZ[slot] >> 8), 0, 24, false, -1);
                    break;

                case 0x4e:
                    int tileX = spriteX[slot] >> 12;
                    int tileY = spriteY[slot] >> 12;
                    // The position can lie outside the map, so the cell is checked before tileMap
                    // is indexed. The shadow is drawn only on tiles without flag 0x80.
                    if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight)
                        if ((tileFlags[tileMap[tileY * mapWidth + tileX] & 0xff] & 0x80) == 0)
                            drawSprite(0, screenX, screenY, 30, 6, false, slot);

                    screenY += enemyZ[slot] >> 8;
                    // Bob offset: the index steps by 32 per age value, and the sine is scaled down
                    // by 512.
                    int sinIndex  = (age[slot] & 0xf) << 5;
                    int sinOffset = sineOf(sinIndex) >> 9;
                    screenY += sinOffset;
                    drawSprite(2102, screenX, screenY, enemyState[slot], 25, (spriteFlags[slot] & 1) != 0, -1);
                    break;

                }
            }
        }

    /**
     * Per-frame player animation and timed actions, chosen by phase. comboCount counts frames and
     * step advances every second frame.
     */
    private static void updateState()
    {
        // Reset each frame. Direction 2 reuses the side frames mirrored, and some cases set it
        // again below.
        flipFlag = (cameraY == 2);
        comboCount++;
        int step = comboCount >> 1;

        switch (phase)
        {
            case 6:
                if (armed)
                {
                    if (heroIndex != -1)
                    {
                        if      (cameraY == 0) facing = 29;
                        else if (cameraY == 4) facing = 37;
                        else                   facing = 33;
                    }
                    else if (cameraY == 4) facing = 2;
                    else if (cameraY == 0) facing = 0;
                    else                   facing = 1;
                }
                else
                {
                    if (cameraY == 4)      facing = 13;
                    else if (cameraY == 0) facing = 11;
                    else                   facing = 12;
                }
                break;

            case 13:
                // Still holding the 192 input keeps the action looping through case 7's walk
                // cycle.
                if (!isHeld(192))
                {
                    setState(6, cameraY);
                    return;
                }
                // fall through
            case 7:
                // The cycle is 8 frames. Directions 0 and 4 use two frames with the second half
                // mirrored; 2 and 6 use four frames.
                comboCount &= 7;
                facing = comboCount;
                if ((cameraY & 2) == 0)
                {
                    facing >>= 1;
                    if (facing > 1)
                    {
                        flipFlag = true;
                        facing &= 1;
                    }
                }
                else
                {
                    facing &= 3;
                }
                if (armed)
                {
                    // Each spriteRects row holds the first frame for each of the four directions,
                    // split into carrying, armed and plain sets.
                    if (heroIndex != -1) facing += spriteRects[2][cameraY >> 1];
                    else                 facing += spriteRects[1][cameraY >> 1];
                }
                else
                {
                    facing += spriteRects[0][cameraY >> 1];
                }
                break;

            case 8:
                int half = step >> 1;
                if (cameraY == 4)
                {
                    if (half > 3) half = 3;
                    facing = half + 16;
                }
                else
                {
                    if (half > 4) half = 4;
                    facing = half + 11;
                    // Reads the tile under the player without a range check, so the player cell
                    // must lie inside the map.
                    grounded = (tileFlags[tileMap[(playerY >> 12) * mapWidth + (playerX >> 12)] & 0xff] & 2) != 0;
                }
                break;

            case 9:
                facing = (playerY >> 10) & 3;
                flipFlag = facing > 1;
                facing &= 1;
                facing += 38;
                break;

            case 10:
                if (step == 2)
                {
                    setState(6, cameraY);
                    break;
                }
                // The hit test runs only on frame 2 of this phase.
                if (comboCount == 2 && activeCount > 0)
                {
                    for (int idx = 0; idx < activeCount; idx++)
                    {
                        byte id = activeIds[idx];
                        int dir = directionBetween(spriteX[id], spriteY[id], playerX, playerY);
                        // Turns a direction in 0..511 into 0, 2, 4 or 6 to compare with cameraY.
                        // Example: dir 0 gives 320 >> 6 = 5, then "& 6" gives 4. dir 200 gives 520
                        // & 511 = 8, then 8 >> 6 = 0.
                        int quadrant = ((dir + 320) & 0x1ff) >> 6;
                        quadrant &= 6;
                        // 3072 is three quarters of a cell, added to that entity's activeTimes
                        // entry.
                        if (distanceToTarget < activeTimes[idx] + 3072 && quadrant == cameraY)
                        {
                            updateEntity(id);
                        }
                    }
                }
                if (cameraY == 0) facing = step + 20;
                else if (cameraY == 4) facing = step + 24;
                else facing = step + 22;
                break;

            case 11:
                // spriteTable is the frame script for this phase. Running past its end returns to
                // phase 6 facing direction 0.
                if (comboCount >= spriteTable.length)
                {
                    setState(6, 0);
                    facing = 0;
                    inSlide = false;
                    facingLeft = true;
                    break;
                }
                facing = spriteTable[comboCount];
                // Frames above 40 lift the player 1536 (6 pixels) per frame.
                if (facing > 40) playerY -= 1536;
                break;

            case 12:
                if (step > 3)
                {
                    setState(6, cameraY);
                    spriteX[heroIndex] = playerX;
                    spriteY[heroIndex] = playerY + 1;
                    enemyZ[heroIndex] = angleTable2[3];
                }
                else
                {
                    if (cameraY == 0) facing = step + 26;
                    else if (cameraY == 4) facing = step + 34;
                    else facing = step + 30;

                    // enemyZ follows the angleTable2 arc for steps 0..3. Step 4 leaves it at entry
                    // 3 and puts the sprite 1 unit below the player.
                    enemyZ[heroIndex] = angleTable2[step];
                    if (step > 1)
                    {
                        spriteX[heroIndex] = playerX;
                        spriteY[heroIndex] = playerY;
                        // At step 2 the sprite sits half a cell (8 pixels) toward the facing
                        // direction; at step 3 it sits on the player.
                        step -= 2;
                        if (step == 0)
                        {
                            switch (cameraY)
                            {
                                case 0: spriteY[heroIndex] -= 2048; break;
                                case 2: spriteX[heroIndex] += 2048; break;
                                case 4: spriteY[heroIndex] += 2048; break;
                                case 6: spriteX[heroIndex] -= 2048; break;
                            }
                        }
                    }
                }
                // comboCount is 1 on only one frame, so the sound plays once.
                if (comboCount == 1) MenuScreens.playSound(2);
                break;

            case 15:
                if (step == 1)
                {
                    if (heroIndex != -1)
                    {
                        setEntityMotion(heroIndex, (short)2048, (short)-448, cameraY);
                        if (spriteKind[heroIndex] == 0x48)
                        {
                            bulletY[heroIndex] = 1;
                            bonusMultiplier = 50;
                        }
                        // Clearing heroIndex makes the throw happen once, although step is 1 on
                        // two frames.
                        heroIndex = -1;
                    }
                }
                else if (step >= 3)
                {
                    setState(6, cameraY);
                    break;
                }
                if (cameraY == 0) facing = step + 52;
                else if (cameraY == 4) facing = step + 58;
                else facing = step + 55;
                break;

            case 1:
                int col = levelData[bottomLine + 0];
                // Runs 20 frames, then acts on field 11 of the event record at bottomLine.
                if (step < 10)
                {
                    facing = 14 + (step & 1);
                    // setCamera sets cameraPhase to 3, so this tile change cannot repeat until the
                    // pan has finished.
                    if (levelData[bottomLine + 11] == 0 && step >= 5 && cameraPhase == 0)
                    {
                        int row = levelData[bottomLine + 1] - 2;
                        tileMap[row * mapWidth + col] = 0x75;
                        removeSpritesIn(col, row, 1, 1);
                        drawTiles(-1, -1, col, row, 1, 1);
                        setCamera(0, 0, bottomLine);
                    }
                }
                else
                {
                    setState(6, 0);
                    if (levelData[bottomLine + 11] > 0)
                    {
                        // Parameter 5 ends the level. Otherwise parameters must arrive in order 1,
                        // 2, ... matching defaultState, and the fifth match pans to record 0x108a.
                        if (levelData[bottomLine + 11] == 5)
                        {
                            runScriptAt(51);
                            levelDone = true;
                        }
                        else if (defaultState == levelData[bottomLine + 11])
                        {
                            // This write adds layerOffset, unlike the one above.
                            int row = levelData[bottomLine + 1] - 3;
                            tileMap[row * mapWidth + layerOffset + col] = 55;
                            drawTiles(-1, -1, col, row, 1, 1);
                            defaultState++;
                            if (defaultState == 5)
                            {
                                bottomLine = 0x108a;
                                setCamera(0, 0, bottomLine);
                                setState(6, cameraY);
                            }
                        }
                        else
                        {
                            // A parameter out of order resets the sequence through spawnButtons
                            // and script 48.
                            spawnButtons();
                            runScriptAt(48);
                            enterClip(0x322);
                        }
                    }
                }
                break;

            case 0x10:
                if (comboCount < 16)
                {
                    // Frames come from a table in levelData at 0x1096, offset by 61.
                    facing = levelData[0x1096 + comboCount] + 61;
                    if (comboCount == 8)
                    {
                        createEntity(playerX, playerY - 0x2a00, 6);
                        MenuScreens.playSound(6);
                    }
                }
                else
                {
                    cannonPower = 12;
                    setState(6, 4);
                    delayTicks = 100;
                    fuel = 3;
                }
                break;

            case 3:
                if (comboCount < 24)
                {
                    facing = levelData[0x1096 + comboCount] + 61;
                    // comboCount2 acts as a cooldown; set to 20, it blocks a repeat spawn until it
                    // returns to 0.
                    if (comboCount2 == 0 && facing == 0x48)
                    {
                        createEntity(playerX, playerY, 0);
                        comboCount2 = 20;
                        MenuScreens.playSound(0);
                    }
                    else if (comboCount == 8)
                    {
                        createEntity(playerX, playerY - 0x2a00, 6);
                        MenuScreens.playSound(6);
                    }
                }
                else
                {
                    cannonPower = 12;
                    setState(6, 4);
                    delayTicks = 100;
                    fuel = 3;
                }
                break;

            case 4:
                if (comboCount < 10) facing = levelData[comboCount + 0x10c4] + 61;
                else
                {
                    armed = false;
                    cannonPower = 7;
                    // With barMax at 0 or less the player goes to phase 2; otherwise back to phase
                    // 6 with a 100-tick delay.
                    if (barMax <= 0)
                    {
                        setState(2, 4);
                    }
                    else
                    {
                        setState(6, 4);
                        delayTicks = 100;
                        fuel = 2;
                    }
                }
                break;

            case 2:
                // step is capped at 2, so frame 10 holds. From comboCount 32 on, one of the two
                // screens is opened.
                if (step > 2)
                {
                    if (step > 15)
                    {
                        if (inMenu) showResults(0xb8);
                        else showMenu();
                    }
                    step = 2;
                }
                facing = step + 8;
                break;

            case 18:
                frozen = 0;
                if (comboCount > 5)
                {
                    col = playerX >> 12;
                    int row = playerY >> 12;
                    if ((tileFlags[tileMap[row * mapWidth + col] & 0xff] & 0x10) == 0)
                    {
                        setState(6, 0);
                        inSlide = false;
                        facingLeft = (tileFlags[tileMap[row * mapWidth + col] & 0xff] & 2) != 0;
                    }
                    else
                    {
                        setState(9, 0);
                        grounded = false;
                    }
                }
                else
                {
                    // Sinks 1536 per frame. Example: after 3 frames playerY has grown 4608 and
                    // frozen is -4608.
                    playerY += 1536;
                    frozen = comboCount * -1536;
                    facing = 0x49 + (comboCount >> 1);
                }
                break;

            case 20:
                lockOnTarget();
                if (heroIndex != -1)
                {
                    // phase is set directly here, without setState.
                    phase = 12;
                }
                else if (step < 2)
                {
                    if (cameraY == 0) facing = step + 26;
                    else if (cameraY == 4) facing = step + 34;
                    else facing = step + 30;
                }
                else
                {
                    setState(6, cameraY);
                }
                break;
        }
    }

    /**
     * Three-line message box built from localized strings 184, 185 and 27.
     */
    public static final void showMenu()
    {
        MenuScreens.beginMessageBox((byte)3);
        MenuScreens.addLocalizedMessage(184, false);
        MenuScreens.addLocalizedMessage(185, true);
        MenuScreens.addLocalizedMessage(27, true);
    }

    /**
     * Sets the pan target so the point sits at pixel 120, 150 of the view, clamped to the camera
     * bounds. A record offset of 0 or more uses the centre of that event area and starts the
     * camera sequence.
     */
    private static void setCamera(int x, int y, int entry)
    {
        if (entry >= 0)
        {
            cameraPhase = 3;
            // Example: cell x 10 and width 4 give 160 + 32 = 192 pixels, so the target before
            // clamping is 72.
            x = (levelData[entry + 8] << 4) + (levelData[entry + 6] << 3);
            y = (levelData[entry + 9] << 4) + (levelData[entry + 7] << 3);
        }

        cameraTargetX = x - 120;
        if (cameraTargetX < camMinX) cameraTargetX = camMinX;
        else if (cameraTargetX > camMaxX - 240) cameraTargetX = camMaxX - 240;

        cameraTargetY = y - 150;
        if (cameraTargetY < camMinY) cameraTargetY = camMinY;
        else if (cameraTargetY > camMaxY - 300) cameraTargetY = camMaxY - 300;

        // Targets and positions move to 8-bit fixed point, while camX and camY stay in pixels.
        cameraTargetX <<= 8;
        cameraTargetY <<= 8;
        // The pan always starts from the view currently shown.
        cameraX  = camX  << 8;
        cameraY2 = camY << 8;
    }

    /**
     * Eases the view toward the target, then steps the camera sequence once the view has settled.
     */
    static final void updateCamera()
    {
        if (cameraDelay > 0)
        {
            cameraDelay--;
            return;
        }

        int dx;
        // The subtraction binds before ">> 2": each frame moves a quarter of the remaining
        // distance, at most 4095 (just under 16 pixels).
        if ((dx = cameraTargetX - cameraX >> 2) > 4095) cameraX += 4095;
        else if (dx < -4095) cameraX -= 4095;
        else cameraX += dx;
        camX = cameraX >> 8;

        int dy;
        if ((dy = cameraTargetY - cameraY2 >> 2) > 4095) cameraY2 += 4095;
        else if (dy < -4095) cameraY2 -= 4095;
        else cameraY2 += dy;
        camY = cameraY2 >> 8;

        // The sequence waits until both steps are under 256, that is under 4 pixels from the
        // target.
        if (dx >= 256 || dx <= -256 || dy >= 256 || dy <= -256) return;

        // Phase 3 acts once on the target, 2 waits more than 1500 after that, and 1 returns to the
        // player and then runs any pending script.
        if (cameraPhase == 3)
        {
            // bottomLine -1 means no event: the view goes straight back to the player at phase 1
            // once dropTimer is 0.
            if (bottomLine == -1)
            {
                cameraFlag = false;
                if (dropTimer == 0)
                {
                    setCamera(playerX >> 8, playerY >> 8, -1);
                    cameraPhase = 1;
                }
                return;
            }

            // Values below -1 carry a sprite slot as -slot. Slot 1 cannot be passed this way
            // because -1 has the meaning above.
            if (bottomLine < -1)
            {
                byte id = (byte)(-bottomLine);
                spawnSprites(spriteX[id], spriteY[id], 56, 16, 4, false, false);
                freeSlot(id);
                cameraPhase--;
                elapsedTime = frameStartTime;
                return;
            }

            drawObjectAt(bottomLine, true);
            if (levelData[bottomLine + 10] == 9)
            {
                // Field 11 selects an entry of itemTypes, which holds the slot to change.
                byte id = itemTypes[levelData[bottomLine + 11]];
                bulletX[id] = 0;
                animTimers[id] %= 10;
            }
            else if (levelData[bottomLine + 10] == 11 || levelData[bottomLine + 10] == 10 || levelData[bottomLine + 10] == 14)
            {
                int count, speed;
                if (levelData[bottomLine + 10] == 14)
                {
                    count = 20;
                    speed = 36;
                    comboCount2 = 30;
                }
                else
                {
                    count = 8;
                    speed = 12;
                    comboCount2 = 12;
                }
                // The area centre in 12-bit units is cell << 12 plus size << 11, half a cell per
                // cell of size.
                spawnParticles((levelData[bottomLine + 8] << 12) + (levelData[bottomLine + 6] << 11),
                                            (levelData[bottomLine + 9] << 12) + (levelData[bottomLine + 7] << 11),
                                            16, 0, 512, speed);
                spawnSprites(levelData[bottomLine + 8] << 12, levelData[bottomLine + 9] << 12,
                             levelData[bottomLine + 6] << 4, levelData[bottomLine + 7] << 4, count,
                             levelData[bottomLine + 10] != 14, false);
            }
            else if (levelData[bottomLine + 10] == 18)
            {
                int scriptId;
                // Script 0x40 or 0x47 depending on coins, one higher when armed.
                if (coins > 0) scriptId = 0x47; else scriptId = 0x40;
                if (armed) scriptId++;
                runScriptAt(scriptId);
            }
            // Recording the time here starts the wait in phase 2.
            cameraPhase--;
            elapsedTime = frameStartTime;
        }
        else if (cameraPhase == 2)
        {
            if (frameStartTime - elapsedTime > 1500)
            {
                setCamera(playerX >> 8, playerY >> 8, -1);
                cameraPhase--;
            }
        }
        else
        {
            // Reaching the player clears the sequence. lastSprite is then reset, so the script
            // runs once.
            cameraPhase = 0;
            if (lastSprite != -1)
            {
                runScriptAt(lastSprite);
                lastSprite = -1;
            }
        }
    }

}
