import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    private static int frameTick = 0;
    private static boolean paused = false;
    private static final byte[] bitMask = { -128, 64, 32, 16, 8, 4, 2, 1 };
    private static long[] timers = new long[2];
    private static int[] intFlags = new int[2];
    private static int bonusMultiplier;
    static boolean inMenu;
    static int frameCount;
    public static int level;
    public static boolean soundOn;
    private static int animTimer;
    private static int animFrame;
    public static int[] levelData;
    private static int[] scriptData;
    public static int barMax;
    public static int scoreTotal;
    private static int[][] angleTable;
    private static int entityCount;
    private static byte[][] entities;
    private static byte[] itemTypes;
    private static byte coinCount;
    private static int cameraY;
    private static int menuScroll;
    private static final int[] animFrames2;
    private static byte attackStep;
    private static byte[] activeIds;
    private static short[] activeTimes;
    private static int activeCount;
    private static int[] spriteX;
    private static int[] spriteY;
    private static int[] enemyZ;
    private static short[] animFrames;
    private static short[] animTimers;
    private static short[] accel;
    private static byte[] spriteKind;
    private static byte[] enemyState;
    private static byte[] enemyDir;
    private static short[] angle;
    private static byte[] state;
    private static byte[] age;
    private static short[] enemyScore;
    private static byte[] spriteFlags;
    private static short[] bulletX;
    private static short[] bulletY;
    private static short[] bulletZ;
    private static byte bulletType;
    private static int[] particleX;
    private static int[] particleY;
    private static short[] particleVelX;
    private static short[] particleVelY;
    private static byte[] particleFrame;
    private static byte[] particleKind;
    private static byte activeHead;
    private static int distanceToTarget;
    private static int bottomLine;
    private static int entryBase;
    private static int[] entryPos;
    private static int blinkTime;
    private static boolean[] buttonDone;
    static byte[] tileFlags;
    static byte[] tileBits;
    static int bitmapStride;
    static int worldIndex;
    static int stageIndex;
    static short[] blockTypes;
    static int hudValue;
    private static int camX;
    private static int camY;
    static int cameraTargetX;
    static int cameraTargetY;
    private static int cameraDelay;
    private static int cameraPhase;
    static int mapWidth;
    static int mapHeight;
    static int layerOffset;
    public static long timeStamp;
    public static byte[] tileMap;
    private static boolean armed;
    private static int playerX;
    private static int playerY;
    private static int bonusTimer;
    private static int bonusCount;
    private static int clipCols;
    private static int clipRows;
    private static byte[][] blockGrid;
    private static int currentObjIdx;
    private static short bonus;
    private static int lastTrigger;
    private static boolean clipActive;
    private static boolean[] triggered;
    private static boolean cameraFlag;
    private static int lastSprite;
    private static int lastEvent;
    private static int endTimer;

    // Returns a 9-bit direction from the first point to the second and stores an approximate distance.
    public static final short directionBetween(final int fromX, final int fromY, final int toX, final int toY) {
        int dx = toX - fromX;
        int dy = toY - fromY;
        int octant;
        int fraction;
        try {
            if (dx == 0 && dy == 0) {
                fraction = (octant = 0);
            }
            else if (dx > 0) {
                if (dy > 0) {
                    if (dx < dy) {
                        // Within an octant the fraction runs 0..256 as the smaller offset over the
                        // larger. Octants where the angle grows as that ratio shrinks use 256
                        // minus it.
                        fraction = 256 - dx / (dy >> 8);
                        octant = 1;
                    }
                    else {
                        fraction = dy / (dx >> 8);
                        octant = 0;
                    }
                }
                else {
                    dy = -dy;
                    if (dx < dy) {
                        fraction = dx / (dy >> 8);
                        octant = 6;
                    }
                    else {
                        fraction = 256 - dy / (dx >> 8);
                        octant = 7;
                    }
                }
            }
            else {
                dx = -dx;
                if (dy > 0) {
                    if (dx < dy) {
                        fraction = dx / (dy >> 8);
                        octant = 2;
                    }
                    else {
                        fraction = 256 - dy / (dx >> 8);
                        octant = 3;
                    }
                }
                else {
                    dy = -dy;
                    if (dx < dy) {
                        fraction = 256 - dx / (dy >> 8);
                        octant = 5;
                    }
                    else {
                        fraction = dy / (dx >> 8);
                        octant = 4;
                    }
                }
            }
        }
        catch (ArithmeticException ex) {
            // This is reached when the larger offset is under 256, so its shift by 8 is zero. The
            // direction then snaps to a whole octant with no fraction.
            fraction = 0;
            if (dx < 256) {
                if (toY > fromY) {
                    octant = 0;
                }
                else {
                    octant = 4;
                }
            }
            else if (toX > toY) {
                octant = 2;
            }
            else {
                octant = 6;
            }
        }
        // All negations happen before any division, so both offsets are absolute here. The
        // distance is max plus a quarter of min, which reads low on the diagonal: 4096 and 4096
        // give 5120 against about 5793.
        if (dx > dy) {
            GameCanvas.distanceToTarget = dx + (dy >> 2);
        }
        else {
            GameCanvas.distanceToTarget = dy + (dx >> 2);
        }
        // The circle is 512 units. Eight octants of 256 are shifted down by 2, then a quarter turn
        // of 128 is added and the result is masked to 9 bits. For dx = dy = 4096 the fraction is
        // 4096 / 16 = 256 in octant 0, which gives (256 >> 2) + 128 = 192.
        return (short)(((octant << 8) + fraction >> 2) + 128 & 0x1FF);
    }

    private static void spawnParticles(final int x, final int y, final int count, final int direction, final int spread, final int frameBase) {
        // Only one burst exists at a time. bulletType holds its slot and -1 means none. Every
        // burst fills the shared particle arrays from index 0, so a new burst overwrites the old
        // one. count must fit those arrays and is kept in bulletX of the slot.
        if (GameCanvas.bulletType == -1) {
            GameCanvas.bulletType = allocSlot();
        }
        GameCanvas.spriteKind[GameCanvas.bulletType] = 67;
        GameCanvas.enemyState[GameCanvas.bulletType] = (byte)frameBase;
        GameCanvas.bulletX[GameCanvas.bulletType] = (byte)count;
        final int halfSpread = spread >> 1;
        for (int i = 0; i < count; ++i) {
            // spread must be at least 2, or the remainder divides by zero. The remainder keeps the
            // sign of the random value, so the offset is smaller than halfSpread in size.
            final int offset = nextRandom() % halfSpread;
            final int heading = offset + direction & 0x1FF;
            GameCanvas.particleFrame[i] = (byte)((nextRandom() & 0xFF) % 12);
            // Speed is the sine scaled by 100..355 over 128, about 0.8 to 2.8 times it. The first
            // step is applied at once.
            final int velX = sineOf(heading) * ((nextRandom() & 0xFF) + 100) >> 7;
            GameCanvas.particleX[i] = x + velX;
            GameCanvas.particleVelX[i] = (short)velX;
            final int velY = cosineOf(heading) * ((nextRandom() & 0xFF) + 100) >> 7;
            GameCanvas.particleY[i] = y + velY;
            GameCanvas.particleVelY[i] = (short)velY;
            // This sets a lifetime of 8 to 15 updates, counted down in updateParticles.
            GameCanvas.particleKind[i] = (byte)((nextRandom() & 0x7) + 8);
        }
    }

    private static void updateParticles(final byte slot) {
        int anyAlive = 0;
        for (int i = 0; i < GameCanvas.bulletX[slot]; ++i) {
            if (GameCanvas.particleKind[i] > 0) {
                anyAlive = 1;
                --GameCanvas.particleKind[i];
                GameCanvas.particleX[i] = GameCanvas.particleX[i] + GameCanvas.particleVelX[i];
                GameCanvas.particleY[i] = GameCanvas.particleY[i] + GameCanvas.particleVelY[i];
                // The low two bits count 0..3 and wrap, so each particle loops four frames within
                // its group of four.
                if ((GameCanvas.particleFrame[i] & 0x3) == 0x3) {
                    GameCanvas.particleFrame[i] &= 0xFC;
                }
                else {
                    ++GameCanvas.particleFrame[i];
                }
            }
        }
        if (anyAlive == 0) {
            // The slot is cleared before release, so the next spawnParticles allocates a fresh
            // one.
            GameCanvas.bulletType = -1;
            spawnLevelEntity(slot);
        }
    }

    private static void drawParticles(final byte slot) {
        final byte frameBase = GameCanvas.enemyState[slot];
        for (int i = 0; i < GameCanvas.bulletX[slot]; ++i) {
            if (GameCanvas.particleKind[i] > 0) {
                // Positions carry 8 fractional bits. Drawing drops them and subtracts the camera.
                drawSprite(564, (GameCanvas.particleX[i] >> 8) - GameCanvas.camX, (GameCanvas.particleY[i] >> 8) - GameCanvas.camY, frameBase + GameCanvas.particleFrame[i], 11, false, -1);
            }
        }
    }

    private static void initAngleTable() {
        GameCanvas.angleTable = new int[8][2];
        for (int i = 0; i < 8; ++i) {
            // i << 6 gives eight headings 64 units apart. Because 15360 is 15 × 1024, the result
            // is exactly 15 times the sine or cosine.
            GameCanvas.angleTable[i][0] = sineOf(i << 6) * 15360;
            GameCanvas.angleTable[i][0] >>= 10;
            GameCanvas.angleTable[i][1] = cosineOf(i << 6) * 15360;
            GameCanvas.angleTable[i][1] >>= 10;
        }
    }

    // Bubble-sorts the active list by vertical position, at most maxPasses passes.
    private static void sortByDepth(final int maxPasses) {
        // The list is singly linked through enemyDir from activeHead. activeHead must not be -1,
        // because the first read indexes with it. Non-negative kinds end in ascending spriteY, and
        // negative kinds move behind them in their own order. Capping the passes lets the order
        // settle over several frames.
        int passes = 0;
        int swapped;
        do {
            swapped = 0;
            byte current = GameCanvas.activeHead;
            byte previous = -1;
            byte next;
            do {
                if ((next = GameCanvas.enemyDir[current]) != -1) {
                    if ((GameCanvas.spriteKind[current] >= 0 && GameCanvas.spriteY[current] <= GameCanvas.spriteY[next]) || GameCanvas.spriteKind[next] < 0) {
                        previous = current;
                        current = next;
                    }
                    else {
                        swapped = 1;
                        final byte afterNext = GameCanvas.enemyDir[next];
                        GameCanvas.enemyDir[next] = current;
                        GameCanvas.enemyDir[current] = afterNext;
                        if (previous == -1) {
                            GameCanvas.activeHead = next;
                        }
                        else {
                            GameCanvas.enemyDir[previous] = next;
                        }
                        // After a swap, current is the same node, now one place further on, so it
                        // is compared again with its new successor.
                        previous = next;
                    }
                }
            } while (next != -1);
            ++passes;
        } while (swapped != 0 && passes < maxPasses);
    }

    private static void updateEntity(final byte entity) {
        final int halfX = GameCanvas.spriteX[entity] - GameCanvas.playerX >> 1;
        final int halfY = GameCanvas.spriteY[entity] - GameCanvas.playerY >> 1;
        // The effect appears halfway between entity and player, shifted 4096 toward smaller y.
        // That is one tile in the << 12 units used for map positions.
        createEntity(halfX + GameCanvas.playerX, halfY + GameCanvas.playerY - 4096, 0);
        switch (GameCanvas.spriteKind[entity]) {
            case 5:
                crashSprite(entity);
                return;
            case 7:
                MenuScreens.playSound(0);
                --GameCanvas.bulletX[entity];
                // bulletX counts remaining hits. At 2 the damaged state is set once, and at 0 the
                // entity explodes.
                if (GameCanvas.bulletX[entity] == 2 && GameCanvas.enemyState[entity] != 2) {
                    spawnExplosion(GameCanvas.spriteX[entity], GameCanvas.spriteY[entity], 64, 20, 4, true, true);
                    GameCanvas.enemyState[entity] = 2;
                    GameCanvas.enemyScore[entity] = 90;
                    return;
                }
                if (GameCanvas.bulletX[entity] <= 0) {
                    explodeEntity(entity);
                }
                break;
            case 9:
                --GameCanvas.bulletX[entity];
                if (GameCanvas.bulletX[entity] <= 0) {
                    // The cases chain. Count 0 also sets triggered[84]. Counts 0 and 1 also set
                    // lastSprite. Counts 0, 1 and 3 move the camera to an item, and count 3 uses
                    // itemTypes[2]. Count 2 does none of these.
                    switch (GameCanvas.coinCount) {
                        case 0:
                            GameCanvas.triggered[84] = true;
                            // fall through
                        case 1:
                            GameCanvas.lastSprite = 86 + GameCanvas.coinCount;
                            // fall through
                        case 3: {
                            final byte target = GameCanvas.coinCount == 3 ? GameCanvas.itemTypes[2] : GameCanvas.itemTypes[GameCanvas.coinCount];
                            // bottomLine holds the item index negated.
                            GameCanvas.bottomLine = -target;
                            setCamera((GameCanvas.spriteX[target] >> 8) + 32, GameCanvas.spriteY[target] >> 8, -1);
                            GameCanvas.cameraPhase = 3;
                            GameCanvas.cameraDelay = 20;
                            break;
                        }
                        case 4:
                            GameCanvas.endTimer = 40;
                            GameCanvas.clipActive = true;
                            break;
                        default:
                            break;
                    }
                    spawnExplosion(GameCanvas.spriteX[entity], GameCanvas.spriteY[entity], 32, 40, 6, false, true);
                    // For counts 2 and 3 the entity stays in play as kind 1 instead of being
                    // released.
                    if (GameCanvas.coinCount != 2 && GameCanvas.coinCount != 3) {
                        spawnLevelEntity(entity);
                    }
                    else {
                        GameCanvas.spriteKind[entity] = 1;
                        GameCanvas.enemyState[entity] = 0;
                        GameCanvas.animFrames[entity] = (short)nextRandom();
                        GameCanvas.animTimers[entity] = 4;
                    }
                    // coinCount advances after the switch, so each case sees the count from before
                    // this hit.
                    ++GameCanvas.coinCount;
                    return;
                }
                MenuScreens.playSound(0);
                return;
            case 72:
                // Here cameraY is a direction index. setEntityMotion turns 0, 2 and 4 into smaller
                // y, larger x and larger y, and any other value into smaller x.
                setEntityMotion(entity, (short)1280, (short)-768, GameCanvas.cameraY);
                GameCanvas.bulletY[entity] = 0;
                MenuScreens.playSound(7);
                return;
            case 74:
                if (GameCanvas.bulletX[entity] > 0) {
                    --GameCanvas.bulletX[entity];
                }
                MenuScreens.playSound(0);
                return;
            case 78:
                --GameCanvas.bulletX[entity];
                setEntityMotion(entity, (short)1280, (short)-768, GameCanvas.cameraY);
                spawnExplosion(GameCanvas.spriteX[entity], GameCanvas.spriteY[entity] + GameCanvas.enemyZ[entity] - 4096, 8, 8, 1, false, true);
                GameCanvas.state[entity] = 19;
                GameCanvas.enemyScore[entity] = 20;
                MenuScreens.playSound(7);
                return;
            default:
                break;
        }
    }

    private static void explodeEntity(final byte entity) {
        spawnExplosion(GameCanvas.spriteX[entity], GameCanvas.spriteY[entity], 64, 20, 4, true, true);
        spawnLevelEntity(entity);
        spawnParticles(GameCanvas.spriteX[entity], GameCanvas.spriteY[entity], 4, 0, 512, 12);
    }

    // A direction of -1 means the heading is taken from the speed as an angle.
    private static void setEntityMotion(final int entity, final short speed, final short lift, final int direction) {
        // With -1, the speed argument doubles as an angle and is turned half a circle (256 of 512)
        // before sine and cosine are taken. The step length is then that of sineOf, not the speed.
        if (direction == -1) {
            final short heading = (short)(speed + 256 & 0x1FF);
            GameCanvas.animFrames[entity] = (short)sineOf(heading);
            GameCanvas.animTimers[entity] = (short)cosineOf(heading);
        }
        else {
            GameCanvas.animFrames[entity] = 0;
            GameCanvas.animTimers[entity] = 0;
            if (direction == 0) {
                // animFrames takes the sine part and animTimers the cosine part. These are the
                // pair that collideEntities reverses and halves.
                GameCanvas.animTimers[entity] = (short)(-speed);
            }
            else if (direction == 2) {
                GameCanvas.animFrames[entity] = speed;
            }
            else if (direction == 4) {
                GameCanvas.animTimers[entity] = speed;
            }
            else {
                GameCanvas.animFrames[entity] = (short)(-speed);
            }
        }
        GameCanvas.accel[entity] = lift;
        if (GameCanvas.spriteKind[entity] == 72) {
            if (GameCanvas.state[entity] == 14) {
                // In state 14, the entity held in bulletY is released before this one is thrown.
                spawnLevelEntity(GameCanvas.bulletY[entity]);
            }
            GameCanvas.age[entity] = 0;
            GameCanvas.enemyState[entity] = 26;
            GameCanvas.bulletX[entity] = 3;
            GameCanvas.bulletZ[entity] = 0;
            if (direction != -1) {
                GameCanvas.angle[entity] = (short)direction;
            }
            // Bit 0 of spriteFlags is set for directions above 2 and cleared otherwise.
            if (GameCanvas.cameraY > 2) {
                GameCanvas.spriteFlags[entity] |= 0x1;
            }
            else {
                GameCanvas.spriteFlags[entity] &= ~1;
            }
        }
        // Every path leaves the entity in state 15.
        GameCanvas.state[entity] = 15;
    }

    private static void logEvent(final byte id, final short time) {
        // Events are kept only while armed. Once the arrays are full, further events are dropped.
        if (GameCanvas.armed && GameCanvas.activeCount < GameCanvas.activeIds.length) {
            GameCanvas.activeIds[GameCanvas.activeCount] = id;
            GameCanvas.activeTimes[GameCanvas.activeCount] = time;
            ++GameCanvas.activeCount;
        }
    }

    private static boolean collideEntities(final byte entity, final int radius) {
        // This walks the whole active list with an estimated distance, so the radius test is
        // approximate. The method returns false on every path.
        for (byte other = GameCanvas.activeHead; other != -1; other = GameCanvas.enemyDir[other]) {
            if (other != entity && approxDistanceFrom(GameCanvas.spriteX[other], GameCanvas.spriteY[other], GameCanvas.spriteX[entity], GameCanvas.spriteY[entity]) < radius) {
                switch (GameCanvas.spriteKind[other]) {
                    case 5:
                        if (GameCanvas.enemyScore[other] == 0) {
                            crashSprite(other);
                            if (GameCanvas.spriteKind[entity] == 74 && GameCanvas.bulletX[entity] > 0) {
                                GameCanvas.bulletX[entity] -= 2;
                            }
                        }
                        break;
                    case 7:
                        explodeEntity(other);
                        break;
                    case 72:
                        if (GameCanvas.state[other] != 7 && GameCanvas.state[other] != 10) {
                            break;
                        }
                        setEntityMotion(other, (short)256, (short)-112, GameCanvas.angle[entity]);
                        GameCanvas.bulletY[other] = 0;
                        MenuScreens.playSound(0);
                        if (GameCanvas.spriteKind[entity] == 72) {
                            // Each chained hit adds the multiplier and then triples it. A
                            // multiplier of 10 adds 10, then 30, then 90.
                            GameCanvas.scoreTotal += GameCanvas.bonusMultiplier;
                            GameCanvas.bonusMultiplier *= 3;
                        }
                        break;
                    case 74:
                        if (GameCanvas.spriteKind[entity] == 7) {
                            if (GameCanvas.bulletX[other] > 0) {
                                GameCanvas.bulletX[other] -= 2;
                            }
                            explodeEntity(entity);
                            break;
                        }
                        if (GameCanvas.spriteKind[entity] != 74) {
                            --GameCanvas.bulletX[other];
                            if (GameCanvas.spriteKind[entity] == 72) {
                                GameCanvas.bulletY[entity] = 0;
                                break;
                            }
                            // Unary minus binds before the shift, so this is (-v) >> 1, which
                            // rounds down: 3 becomes -2.
                            GameCanvas.animFrames[entity] = (short)(-GameCanvas.animFrames[entity] >> 1);
                            GameCanvas.animTimers[entity] = (short)(-GameCanvas.animTimers[entity] >> 1);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return false;
    }

    private static void updatePlayerAction(final int objIndex, final int button, final boolean force, final short direction) {
        // Fields +0 and +1 count in whole tiles, and +2 and +3 add half a tile each. Values 5 and
        // 2 give 20480 + 4096 = 24576, which is tile 6.
        final int centerX = (GameCanvas.levelData[objIndex + 0] << 12) + (GameCanvas.levelData[objIndex + 2] << 11);
        final int centerY = (GameCanvas.levelData[objIndex + 1] << 12) + (GameCanvas.levelData[objIndex + 3] << 11);
        // direction is a 0..7 index. Shifting it by 6 makes a heading on the 512-unit circle.
        final int heading = direction << 6;
        ++GameCanvas.attackStep;
        // The first two presses only puff particles. The third press, a force, or type 24 at +11
        // completes the action and resets attackStep.
        if (GameCanvas.attackStep < 3 && GameCanvas.levelData[objIndex + 11] != 24 && !force) {
            MenuScreens.playSound(3);
            spawnParticles(centerX, centerY, 6, heading, 200, GameCanvas.levelData[objIndex + 11]);
            return;
        }
        GameCanvas.attackStep = 0;
        drawObjectAt(objIndex, true);
        GameCanvas.buttonDone[button] = false;
        spawnParticles(centerX, centerY, 12, heading, 240, GameCanvas.levelData[objIndex + 11]);
        MenuScreens.playSound(1);
    }

    private static void startPlayerAction(final int objIndex, final int button, final boolean force) {
        final int centerX = (GameCanvas.levelData[objIndex + 0] << 12) + (GameCanvas.levelData[objIndex + 2] << 11);
        final int centerY = (GameCanvas.levelData[objIndex + 1] << 12) + (GameCanvas.levelData[objIndex + 3] << 11);
        ++GameCanvas.attackStep;
        if (GameCanvas.attackStep < 3 && !force) {
            // cameraY serves as the facing index for the puff.
            spawnParticles(centerX, centerY, 6, GameCanvas.cameraY << 6, 200, GameCanvas.levelData[objIndex + 11]);
            MenuScreens.playSound(3);
            return;
        }
        GameCanvas.attackStep = 0;
        spawnExplosion(GameCanvas.levelData[objIndex + 0] << 12, GameCanvas.levelData[objIndex + 1] << 12, 32, 32, 10, true, false);
        GameCanvas.bonus = 10;
        GameCanvas.currentObjIdx = objIndex;
        GameCanvas.buttonDone[button] = false;
        GameCanvas.lastTrigger = GameCanvas.levelData[objIndex + 11];
    }

    private static void spawnLevelEntity(final short entry) {
        // Entries are five ints from entryBase. The value at +4 picks the tile pattern, which is
        // drawn one column left of the stored x.
        final int offset = entry * 5;
        final int base = offset + GameCanvas.entryBase;
        switch (GameCanvas.levelData[base + 4]) {
            case 0:
                drawTiles(20, 30, GameCanvas.levelData[base] - 1, GameCanvas.levelData[base + 1], 2, 2);
                break;
            case 1:
                drawTiles(21, 78, GameCanvas.levelData[base] - 1, GameCanvas.levelData[base + 1], 2, 2);
                break;
            case 2:
                drawTiles(45, 80, GameCanvas.levelData[base] - 1, GameCanvas.levelData[base + 1], 3, 3);
                break;
            case 3:
                drawTiles(43, 78, GameCanvas.levelData[base] - 1, GameCanvas.levelData[base + 1], 2, 2);
                break;
            case 4:
                drawTiles(23, 105, GameCanvas.levelData[base] - 1, GameCanvas.levelData[base + 1], 2, 2);
                break;
            case 20:
                drawTiles(20, 10, GameCanvas.levelData[base] - 1, GameCanvas.levelData[base + 1], 2, 2);
                break;
            case 21:
                drawTiles(20, 0, GameCanvas.levelData[base] - 1, GameCanvas.levelData[base + 1], 3, 3);
                break;
            case 22:
                drawTiles(2, 20, GameCanvas.levelData[base] - 1, GameCanvas.levelData[base + 1], 2, 2);
                break;
            default:
                break;
        }
        // The stored position is negated and moved on by one, e.g. -40 becomes 41. A -1 in
        // levelData at that index ends the sequence and stores -1. A stored value above 1 would
        // give a negative index.
        GameCanvas.entryPos[entry] = -GameCanvas.entryPos[entry] + 1;
        if (GameCanvas.levelData[GameCanvas.entryPos[entry]] == -1) {
            GameCanvas.entryPos[entry] = -1;
        }
    }

    private static void advanceTimer() {
        if (consumeKey(512)) {
            // Key 512 pages three lines at a time. On the last page it runs the next script op,
            // unless cameraFlag is set.
            if (GameCanvas.menuScroll + 3 >= MenuScreens.textLines.size()) {
                if (!GameCanvas.cameraFlag) {
                    executeScriptOp();
                    return;
                }
            }
            else {
                GameCanvas.menuScroll += 3;
            }
        }
    }

    private static boolean loadResources() {
        final InputStream charStream = Hulk.canvas.getClass().getResourceAsStream("/char.bin");
        try {
            // char.bin is read as signed bytes. A read past the end returns -1, which is stored as
            // -1. Any exception, including one from a missing resource, leaves the rest of the
            // array zero, and the method still returns true.
            GameCanvas.levelData = new int[5475];
            for (int i = 0; i < 5475; ++i) {
                int read;
                if ((read = charStream.read()) > 127) {
                    read -= 256;
                }
                GameCanvas.levelData[i] = read;
            }
        }
        catch (Exception ex) {}
        final InputStream shortStream = Hulk.canvas.getClass().getResourceAsStream("/short.bin");
        try {
            GameCanvas.scriptData = new int[2607];
            for (int i = 0; i < 2607; ++i) {
                final int high = shortStream.read();
                // Values are big-endian 16-bit and sign-extended by hand: high 0xFF and low 0xFE
                // give 0xFFFFFFFE, which is -2.
                final int low = shortStream.read() & 0xFF;
                if ((high & 0x80) != 0x0) {
                    GameCanvas.scriptData[i] = (low | (0xFFFF0000 | high << 8));
                }
                else {
                    GameCanvas.scriptData[i] = (low | high << 8);
                }
            }
        }
        catch (Exception ex) {}
        return true;
    }

    private static final void createEntity(final int x, final int y, final int frame) {
        final byte slot = allocSlot();
        // Kind -10 marks an effect, and sortByDepth keeps such entries behind other sprites.
        GameCanvas.spriteKind[slot] = -10;
        if (frame == 0) {
            // Frame 0 picks a random start frame from 0 to 5.
            GameCanvas.enemyState[slot] = (byte)((nextRandom() & 0x7F) % 6);
        }
        else {
            GameCanvas.enemyState[slot] = (byte)frame;
        }
        GameCanvas.spriteX[slot] = x;
        GameCanvas.spriteY[slot] = y;
    }

    private static final void moveFlyingEntities() {
        byte next;
        for (byte current = GameCanvas.activeHead; current != -1; current = next) {
            next = GameCanvas.enemyDir[current];
            if (GameCanvas.spriteKind[current] == 7) {
                // This pushes the entity one tile toward larger y for as long as checkHazard stays
                // true.
                while (checkHazard(current, 32, 12)) {
                    GameCanvas.spriteY[current] += 4096;
                }
            }
        }
    }

    private static void updateBehavior(final byte entity) {
        if (GameCanvas.state[entity] == 6) {
            // State 6 waits until the distance estimate falls under 8192, which is two tiles.
            if (approxDistance(GameCanvas.spriteX[entity], GameCanvas.spriteY[entity]) < 8192) {
                GameCanvas.state[entity] = 10;
                GameCanvas.enemyScore[entity] = 0;
                return;
            }
        }
        else {
            // enemyScore counts frames. Values 0..9 cycle the seven frames at levelData
            // 4302..4308, and at 10 the entity explodes and is released.
            if (GameCanvas.enemyScore[entity] >= 10) {
                spawnParticles(GameCanvas.spriteX[entity], GameCanvas.spriteY[entity], 6, 0, 512, 12);
                spawnExplosion(GameCanvas.spriteX[entity], GameCanvas.spriteY[entity], 32, 32, 4, true, true);
                spawnLevelEntity(entity);
                return;
            }
            GameCanvas.enemyState[entity] = (byte)GameCanvas.levelData[4302 + GameCanvas.enemyScore[entity] % 7];
            ++GameCanvas.enemyScore[entity];
        }
    }

    // Reads (col, row) pairs up to a -1 terminator.
    private static void markCellsFromList(int listIndex) {
        // lastEvent guards the list, so it is marked only once until clearCellsFromList resets it
        // to -1. Each pair is appended to entities with no bound check, and col and row are stored
        // as bytes.
        if (GameCanvas.lastEvent == -1) {
            GameCanvas.lastEvent = listIndex;
            while (GameCanvas.levelData[listIndex] != -1) {
                final int col = GameCanvas.levelData[listIndex];
                ++listIndex;
                final int row = GameCanvas.levelData[listIndex];
                ++listIndex;
                GameCanvas.tileMap[row * GameCanvas.mapWidth + col] = 68;
                GameCanvas.entities[GameCanvas.entityCount][0] = (byte)col;
                GameCanvas.entities[GameCanvas.entityCount][1] = (byte)row;
                GameCanvas.entities[GameCanvas.entityCount][2] = 0;
                GameCanvas.entities[GameCanvas.entityCount][3] = 68;
                ++GameCanvas.entityCount;
            }
        }
    }

    private static void clearCellsFromList(int listIndex) {
        while (GameCanvas.levelData[listIndex] != -1) {
            final int col = GameCanvas.levelData[listIndex];
            ++listIndex;
            final int row = GameCanvas.levelData[listIndex];
            ++listIndex;
            // Tile 70 replaces the 68 written by markCellsFromList.
            GameCanvas.tileMap[row * GameCanvas.mapWidth + col] = 70;
            drawTiles(-1, -1, col, row, 1, 1);
            removeSpritesIn(col, row, 1, 1);
        }
        GameCanvas.lastEvent = -1;
    }

    private static void createPickup(final int col, final int row) {
        final byte slot = allocSlot();
        GameCanvas.spriteKind[slot] = 78;
        GameCanvas.spriteX[slot] = col << 12;
        GameCanvas.spriteY[slot] = row << 12;
        GameCanvas.enemyZ[slot] = -9216;
        GameCanvas.enemyState[slot] = 0;
        GameCanvas.bulletY[slot] = -1;
        GameCanvas.age[slot] = (byte)nextRandom();
        GameCanvas.state[slot] = 22;
        GameCanvas.angle[slot] = 0;
        GameCanvas.bulletX[slot] = 3;
    }

    static final void syncDisplayState() {
        MenuScreens.unlockFlags = (byte)GameCanvas.level;
        GameCanvas.soundOn = GameCanvas.armed;
        GameCanvas.animTimer = 37;
        GameCanvas.animFrame = 0;
        // barMax is raised to at least 22016, so volumeLevel (barMax >> 9) is at least 43.
        if (GameCanvas.barMax < 22016) {
            GameCanvas.barMax = 22016;
        }
        MenuScreens.volumeLevel = (byte)(GameCanvas.barMax >> 9);
        // World 0 saves 0, world 1 saves 1 plus the stage, and later worlds save the world plus 3,
        // so world 2 saves 5.
        if (GameCanvas.worldIndex == 0) {
            MenuScreens.unlockProgress = 0;
        }
        else if (GameCanvas.worldIndex == 1) {
            MenuScreens.unlockProgress = (byte)(1 + GameCanvas.stageIndex);
        }
        else {
            MenuScreens.unlockProgress = (byte)(GameCanvas.worldIndex + 3);
        }
        MenuScreens.writeSave();
    }

    private static void drawPendingTiles(final int count) {
        for (int i = 0; i < count; ++i) {
            if (GameCanvas.buttonDone[i]) {
                // Each record is 12 ints from blinkTime. The flag is cleared first, so a record is
                // handled once per setting.
                GameCanvas.buttonDone[i] = false;
                final int base = GameCanvas.blinkTime + i * 12;
                // Type 0 marks the tile two rows above. Types 6 and 10 mark the tile to the right,
                // then fall into 7 and 11 for the tile itself. Types 1, 5 and 14 only redraw, and
                // other types are skipped without a redraw.
                switch (GameCanvas.levelData[base + 10]) {
                    case 0: {
                        final int col = GameCanvas.levelData[base + 0];
                        final int row = GameCanvas.levelData[base + 1] - 2;
                        GameCanvas.tileMap[row * GameCanvas.mapWidth + col] = 117;
                        removeSpritesIn(col, row, 1, 1);
                        drawObjectAt(base, false);
                        continue;
                    }
                    case 1:
                    case 5:
                    case 14:
                        break;
                    case 6:
                    case 10: {
                        final int col = GameCanvas.levelData[base + 0];
                        final int row = GameCanvas.levelData[base + 1];
                        GameCanvas.tileMap[row * GameCanvas.mapWidth + col + 1] = 105;
                    }
                    // fall through
                    case 7:
                    case 11: {
                        final int col = GameCanvas.levelData[base + 0];
                        final int row = GameCanvas.levelData[base + 1];
                        GameCanvas.tileMap[row * GameCanvas.mapWidth + col] = 105;
                        break;
                    }
                    default:
                        continue;
                }
                drawObjectAt(base, false);
            }
        }
    }

    private static void showResults(final int messageId) {
        MenuScreens.beginMessageBox((byte)4);
        MenuScreens.addLocalizedMessage(messageId, false);
        MenuScreens.addRawMessage(MenuScreens.getLocalizedString(17) + " " + GameCanvas.scoreTotal);
        if (MenuScreens.fixedTime != 0L) {
            int secondsLeft;
            // The bonus is 250 points per second under 120. Past 120, or with barMax at 0, there
            // is no time bonus. fixedTime 100 gives 20 × 250 = 5000.
            if ((secondsLeft = (int)(120L - MenuScreens.fixedTime)) < 0 || GameCanvas.barMax == 0) {
                secondsLeft = 0;
            }
            final int timeBonus = secondsLeft * 250;
            MenuScreens.addRawMessage(MenuScreens.getLocalizedString(186) + " " + timeBonus);
            GameCanvas.scoreTotal += timeBonus;
            MenuScreens.addRawMessage(MenuScreens.getLocalizedString(187) + " " + GameCanvas.scoreTotal);
        }
        MenuScreens.addLocalizedMessage(22, true);
    }

    private static void updateCollisionMask() {
        if (GameCanvas.blockGrid != null) {
            int mask = 17;
            // Worlds 3 and 8 test flag bits 0 and 4 (17). Other worlds also test bit 1 (19).
            if (GameCanvas.worldIndex != 3 && GameCanvas.worldIndex != 8) {
                mask = 19;
            }
            for (int row = 0; row < GameCanvas.clipRows; ++row) {
                for (int col = 0; col < GameCanvas.clipCols; ++col) {
                    // The window starts bonusTimer columns and bonusCount rows into the map. Only
                    // bit 0 of each cell changes.
                    if ((GameCanvas.tileFlags[GameCanvas.tileMap[(row + GameCanvas.bonusCount) * GameCanvas.mapWidth + col + GameCanvas.bonusTimer] & 0xFF] & mask) != 0x0) {
                        GameCanvas.blockGrid[row][col] |= 1;
                    }
                    else {
                        GameCanvas.blockGrid[row][col] &= 0xFE;
                    }
                }
            }
        }
    }

    // Copies a block of tiles, both the bit layers and the two tile map layers.
    private static void copyRegion(final int srcCol, final int srcRow, final int dstCol, final int dstRow, final int width, final int height) {
        // tileBits holds two bit planes of layerSize bytes each, one bit per tile, most
        // significant bit first. Both planes are copied with the same masks.
        final int layerSize = GameCanvas.bitmapStride * GameCanvas.mapHeight;
        int srcLine = srcRow * GameCanvas.bitmapStride;
        int dstLine = dstRow * GameCanvas.bitmapStride;
        for (int i = 0; i < height; ++i) {
            int srcX = srcCol;
            int dstX = dstCol;
            for (int remaining = width; remaining > 0; --remaining) {
                final int srcByte = (srcX >> 3) + srcLine;
                final int dstByte = (dstX >> 3) + dstLine;
                final byte dstMask = GameCanvas.bitMask[dstX & 0x7];
                final byte srcMask = GameCanvas.bitMask[srcX & 0x7];
                // Clearing and then setting copies the source bit whether it is 0 or 1. The byte
                // mask is sign-extended, yet 255 ^ mask still narrows to one cleared bit, e.g.
                // 0x7F for -128.
                GameCanvas.tileBits[dstByte] &= (byte)(255 ^ dstMask);
                if ((GameCanvas.tileBits[srcByte] & srcMask) != 0x0) {
                    GameCanvas.tileBits[dstByte] |= dstMask;
                }
                final int dstByte2 = dstByte + layerSize;
                GameCanvas.tileBits[dstByte2] &= (byte)(255 ^ dstMask);
                if ((GameCanvas.tileBits[srcByte + layerSize] & srcMask) != 0x0) {
                    GameCanvas.tileBits[dstByte2] |= dstMask;
                }
                ++srcX;
                ++dstX;
            }
            srcLine += GameCanvas.bitmapStride;
            dstLine += GameCanvas.bitmapStride;
        }
        // Rows go top to bottom and columns left to right. Overlapping areas therefore copy intact
        // only when the destination does not lie after the source.
        int dstRowStart = dstRow * GameCanvas.mapWidth;
        int srcRowStart = srcRow * GameCanvas.mapWidth;
        for (int j = 0; j < height; ++j) {
            for (int k = 0; k < width; ++k) {
                GameCanvas.tileMap[dstRowStart + dstCol + k] = GameCanvas.tileMap[srcRowStart + srcCol + k];
                GameCanvas.tileMap[GameCanvas.layerOffset + dstRowStart + dstCol + k] = GameCanvas.tileMap[GameCanvas.layerOffset + srcRowStart + srcCol + k];
            }
            srcRowStart += GameCanvas.mapWidth;
            dstRowStart += GameCanvas.mapWidth;
        }
    }

    private static void updateAnimFrame(final byte entity, final int animIndex) {
        // age cycles 0..3. Frame bases 0 and 14 alternate two frames and set bit 0 of spriteFlags
        // from age 2 on, never clearing it here. Other bases step through four frames.
        GameCanvas.age[entity] = (byte)(GameCanvas.age[entity] + 1 & 0x3);
        final int frameBase;
        if ((frameBase = GameCanvas.animFrames2[animIndex]) != 0 && frameBase != 14) {
            GameCanvas.enemyState[entity] = (byte)(frameBase + GameCanvas.age[entity]);
            return;
        }
        if (GameCanvas.age[entity] > 1) {
            GameCanvas.spriteFlags[entity] |= 0x1;
        }
        GameCanvas.enemyState[entity] = (byte)(frameBase + (GameCanvas.age[entity] & 0x1));
    }
}
