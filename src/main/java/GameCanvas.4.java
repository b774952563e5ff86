import javax.microedition.lcdui.Canvas;

/**
 * Sprite state lives in parallel arrays indexed by slot. Live slots form a list linked through
 * enemyDir from activeHead, ending at -1. Positions are 8-bit fixed point (>> 8 gives pixels), and
 * tiles are 16 pixels, so tile n sits at n << 12.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static boolean inMenu;
    static int frameCount;
    public static int level;
    public static boolean soundOn;
    private static boolean[] slotActive;
    private static int escapedCount;
    private static int spawnsLeft;
    public static int[] levelData;
    public static int barMax;
    public static int scoreTotal;
    private static byte coinCount;
    private static int phase;
    private static int cameraY;
    private static int activeEnemies;
    private static int heroIndex;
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
    private static byte activeHead;
    private static int distanceToTarget;
    private static int bottomLine;
    static byte[] tileFlags;
    static byte[] tileInfo;
    static int worldIndex;
    static int stageIndex;
    static int sectionIndex;
    private static int camX;
    private static int camY;
    static int cameraTargetX;
    static int cameraTargetY;
    static int scrollMode;
    private static int cameraPhase;
    static int mapWidth;
    static int layerOffset;
    private static int camMinX;
    private static int camMaxX;
    private static int camMinY;
    private static int camMaxY;
    public static byte[] tileMap;
    private static boolean frozen;
    private static boolean armed;
    private static int comboX;
    private static int comboY;
    private static int fallSpeed;
    private static int playerX;
    private static int playerY;
    private static int recoverTimer;
    private static int cannonPower;
    private static byte coins;
    private static boolean levelDone;
    private static boolean clipActive;
    private static boolean onLadder;
    static int globalTimer;
    private static int lastSprite;
    private static boolean active;

    private static void updateSprites2() {
        byte activeIndex = activeHead;
        activeCount = 0;
        int playerDx = (playerX >> 8) - camX;
        int playerDy = (playerY >> 8) - camY;
        byte next;
        // Walk the linked list of live sprites.
        while (activeIndex != -1) {
            // The next link is saved before the body runs, so the walk carries on from it even
            // when the body frees this slot.
            next = enemyDir[activeIndex];
            int dx = (spriteX[activeIndex] >> 8) - camX;
            int dy = (spriteY[activeIndex] >> 8) - camY;
            // Bit 2 is set on every visited sprite each pass; branches below clear it for this
            // pass only.
            spriteFlags[activeIndex] |= 2;
            byte kind;
            switch (kind = spriteKind[activeIndex]) {
                case -11:
                    if (enemyState[activeIndex] < 8) {
                        enemyState[activeIndex]++;
                        if (enemyState[activeIndex] < 0) {
                            spriteFlags[activeIndex] &= ~2;
                        }
                    } else if (bulletX[activeIndex] > 0) {
                        bulletX[activeIndex]--;
                        // bulletY and bulletZ must be nonzero, or the modulo throws.
                        animFrames[activeIndex] = (short) ((nextRandom() & 127) % bulletY[activeIndex]);
                        animTimers[activeIndex] = (short) ((nextRandom() & 127) % bulletZ[activeIndex]);
                        enemyState[activeIndex] = 0;
                    } else {
                        freeSlot(activeIndex);
                    }
                    break;

                case -10:
                    // The sprite jitters each pass by -3..4 horizontally and -2..1 vertically. It
                    // is freed on the pass that takes enemyScore past 15.
                    animFrames[activeIndex] = (short) ((nextRandom() & 7) - 3);
                    animTimers[activeIndex] = (short) ((nextRandom() & 3) - 2);
                    enemyScore[activeIndex]++;
                    if (enemyScore[activeIndex] > 15) {
                        freeSlot(activeIndex);
                    }
                    break;

                case 1:
                case 2:
                case 3:
                case 4:
                    // enemyScore is a pickup cooldown; while it is nonzero the pickup cannot be
                    // taken. The pickup box is ±cannonPower pixels wide and -8..12 tall, with
                    // exclusive bounds.
                    if (enemyScore[activeIndex] == 0) {
                        int ddx;
                        if ((ddx = playerDx - dx) > -cannonPower && ddx < cannonPower) {
                            int ddy;
                            if ((ddy = playerDy - dy) > -8 && ddy < 12) {
                                // Kind 2 is taken only when not armed. Kind 1 is taken only when
                                // armed, with no hero and clipActive false. Both start a 75-pass
                                // cooldown instead of being freed. Kind 3 is taken even while
                                // frozen; other kinds are not.
                                if (spriteKind[activeIndex] == 2) {
                                    if (!armed) {
                                        enemyScore[activeIndex] = 75;
                                        startSprint();
                                        break;
                                    }
                                } else if (spriteKind[activeIndex] == 1) {
                                    if (armed && heroIndex == -1 && !clipActive) {
                                        MenuScreens.playSound(5);
                                        enemyScore[activeIndex] = 75;
                                        startSprint();
                                        break;
                                    }
                                } else if (spriteKind[activeIndex] == 3) {
                                    MenuScreens.playSound(5);
                                    // 11008 is a quarter of the 44032 cap, so four of these fill
                                    // an empty bar.
                                    barMax += 11008;
                                    if (barMax > 44032) {
                                        barMax = 44032;
                                    }
                                    freeSlot(activeIndex);
                                } else if (!frozen) {
                                    MenuScreens.playSound(5);
                                    if (spriteKind[activeIndex] == 4) {
                                        coins++;
                                        // In world 1 the first coin runs script 27 or 28 depending
                                        // on armed. The sixth coin moves the camera and sets
                                        // lastSprite.
                                        if (worldIndex == 1) {
                                            if (coins == 1) {
                                                if (armed) {
                                                    runScriptAt(28);
                                                } else {
                                                    runScriptAt(27);
                                                }
                                            } else if (coins == 6) {
                                                bottomLine = 4186;
                                                setCamera(0, 0, bottomLine);
                                                setState(6, cameraY);
                                                if (armed) {
                                                    lastSprite = 30;
                                                } else {
                                                    lastSprite = 29;
                                                }
                                            }
                                        }
                                    }
                                    freeSlot(activeIndex);
                                    break;
                                }
                            }
                        }
                        animFrames[activeIndex]++;
                    } else {
                        enemyScore[activeIndex]--;
                        if (enemyScore[activeIndex] > 0) {
                            spriteFlags[activeIndex] &= ~2;
                        }
                    }
                    break;

                case 11:
                    int ddx;
                    int ddy;
                    // The horizontal window is shifted 4 pixels toward positive ddx. The player
                    // must be 1..47 pixels below the sprite.
                    if ((ddx = playerDx - dx) < cannonPower + 4 && ddx > -cannonPower + 4 && (ddy = playerDy - dy) > 0 && ddy < 48) {
                        setState(19, 6);
                        if (armed) {
                            MenuScreens.playSound(2);
                        } else {
                            MenuScreens.playSound(7);
                        }
                        fallSpeed = -832;
                        drainFuel(2048);
                        enemyState[0] = 16;
                    }
                    animTimers[activeIndex] += 3;
                    // animTimers cycles through 0..45 in steps of 3, so one cycle lasts 16 passes.
                    // With bulletX at 0 the sprite is freed at the end of a cycle instead of
                    // wrapping.
                    if (animTimers[activeIndex] >= 48 && bulletX[activeIndex] == 0) {
                        freeSlot(activeIndex);
                    } else {
                        animTimers[activeIndex] %= 48;
                    }
                    break;

                case 67:
                    updateParticles(activeIndex);
                    break;

                case 10:
                    age[activeIndex]++;
                    animFrames[activeIndex]++;
                    if ((ddx = playerDx - dx) > -cannonPower && ddx <= 44 + cannonPower && (ddy = playerDy - dy) >= 0 && ddy < 22) {
                        setState(19, cameraY);
                        fallSpeed = -832;
                        drainFuel(512);
                        enemyState[0] = 19;
                        MenuScreens.playSound(8);
                    }
                    break;

                case 9:
                    age[activeIndex]++;
                    if (!checkPlayerHit(activeIndex, 16, 16)) {
                        // The short cast keeps (cannonPower + 32) << 8 intact only while
                        // cannonPower is at most 95.
                        logEvent(activeIndex, (short) ((cannonPower + 32) << 8));
                    }
                    break;
            }
            if (cameraPhase == 0) {
                // This switch uses the kind read before the first switch. The two switches cover
                // different kinds, so each sprite is handled by at most one of them, and the kinds
                // here update only while cameraPhase is 0.
                switch (kind) {
                    case 5:
                        int limit = (cannonPower + 7 + 5) << 8;
                        if (activeIndex == heroIndex) {
                            if (phase != 12) {
                                if ((cameraY & 2) != 0) {
                                    enemyState[activeIndex] = 1;
                                } else {
                                    enemyState[activeIndex] = 2;
                                }
                                spriteX[activeIndex] = playerX;
                                spriteY[activeIndex] = playerY + 1;
                            }
                        } else if (enemyScore[activeIndex] == 0) {
                            if (state[activeIndex] == 15) {
                                // Height advances with the current speed before gravity (+384 per
                                // pass) is added. Negative enemyZ means airborne; reaching 0 or
                                // touching terrain crashes the sprite.
                                enemyZ[activeIndex] += accel[activeIndex];
                                if (enemyZ[activeIndex] < 0 && !collidesWithTerrain(activeIndex)) {
                                    spriteX[activeIndex] += animFrames[activeIndex];
                                    spriteY[activeIndex] += animTimers[activeIndex];
                                    accel[activeIndex] += 384;
                                } else {
                                    crashSprite(activeIndex);
                                }
                            } else if (recoverTimer == 0) {
                                checkPlayerHit(activeIndex, 7, 7);
                                int dist;
                                if ((dist = checkHazardDistance(spriteX[activeIndex], spriteY[activeIndex], playerX, playerY)) < limit) {
                                    logEvent(activeIndex, (short) limit);
                                }
                            }
                        } else {
                            enemyScore[activeIndex]--;
                            if (enemyScore[activeIndex] == 0) {
                                animFrames[activeIndex] = 0;
                                animTimers[activeIndex] = 0;
                                short startX;
                                // A negative home column puts the respawn on the tile edge;
                                // otherwise it is offset by 2048 (8 pixels, half a tile). Y is
                                // always offset by 2304 (9 pixels). Tile 3 becomes 12288.
                                if ((startX = bulletX[activeIndex]) < 0) {
                                    spriteX[activeIndex] = -startX << 12;
                                } else {
                                    spriteX[activeIndex] = (startX << 12) + 2048;
                                }
                                spriteY[activeIndex] = (bulletY[activeIndex] << 12) + 2304;
                                int dist;
                                // A respawn next to the player is deferred: the cooldown goes back
                                // to 1 and the sprite stays hidden, so the check repeats next
                                // pass.
                                if ((dist = checkHazardDistance(spriteX[activeIndex], spriteY[activeIndex], playerX, playerY)) < limit) {
                                    enemyScore[activeIndex] = 1;
                                    spriteFlags[activeIndex] &= ~2;
                                }
                            } else {
                                spriteFlags[activeIndex] &= ~2;
                                enemyState[activeIndex] = 0;
                                state[activeIndex] = 6;
                            }
                        }
                        break;

                    case 6:
                        checkPlayerHit(activeIndex, 14, 14);
                        short aim;
                        int diff;
                        switch (bulletX[activeIndex]) {
                            case 0:
                                if (active) {
                                    // 17920 is 70 pixels. In the menu the turret wakes regardless
                                    // of distance. Waking takes three qualifying passes, and each
                                    // pass out of range takes one back.
                                    if (inMenu || approxDistance(spriteX[activeIndex], spriteY[activeIndex]) < 17920) {
                                        enemyState[activeIndex]++;
                                        if (enemyState[activeIndex] == 3) {
                                            bulletX[activeIndex] = 1;
                                            // Mode 1 starts at 34, so the first shot can come one
                                            // pass after waking.
                                            enemyScore[activeIndex] = 34;
                                        }
                                    } else if (enemyState[activeIndex] > 0) {
                                        enemyState[activeIndex]--;
                                    }
                                }
                                break;

                            case 1:
                                aim = directionBetween(spriteX[activeIndex], spriteY[activeIndex], playerX, playerY);
                                int delta;
                                // Angles run 0..511 for a full turn. The masked difference is
                                // mapped into -256..255 so the turret turns the short way. "-"
                                // binds tighter than "&", so the mask applies to the whole
                                // difference.
                                if ((diff = (delta = 511 - ((aim - 16) & 511)) - angle[activeIndex] & 511) > 255) {
                                    diff -= 512;
                                }
                                if (diff > 64) {
                                    diff = 64;
                                } else if (diff < -64) {
                                    diff = -64;
                                }
                                // The turn is clamped to ±64 and then halved, so it is at most 32
                                // units (a sixteenth of a turn) per pass.
                                int step = diff >> 1;
                                angle[activeIndex] += step;
                                angle[activeIndex] &= 511;
                                if (!inMenu && approxDistance(spriteX[activeIndex], spriteY[activeIndex]) >= 17920) {
                                    bulletX[activeIndex] = 0;
                                } else if (enemyScore[activeIndex] == 35) {
                                    // It fires only when nearly on target. Otherwise enemyScore
                                    // stays at 35 and the check repeats next pass. After a shot
                                    // the count restarts from 0, giving at least 35 passes between
                                    // shots.
                                    if (step < 16 && step > -16) {
                                        enemyScore[activeIndex] = 0;
                                        byte slot = allocSlot();
                                        spriteKind[slot] = 71;
                                        // The shot's velocity uses the direction to the player,
                                        // not the turret's current angle. It starts three velocity
                                        // steps ahead of the turret.
                                        animFrames[slot] = (short) cosineOf(aim);
                                        animTimers[slot] = (short) sineOf(aim);
                                        spriteX[slot] = spriteX[activeIndex] + animFrames[slot] * 3;
                                        spriteY[slot] = spriteY[activeIndex] + animTimers[slot] * 3;
                                        enemyZ[slot] = -1024;
                                    }
                                } else {
                                    enemyScore[activeIndex]++;
                                }
                                break;
                        }
                        break;

                    case 7:
                        limit = (cannonPower + 30 + 5) << 8;
                        if (activeIndex == heroIndex) {
                            if (phase != 12) {
                                spriteX[activeIndex] = playerX;
                                spriteY[activeIndex] = playerY + 1;
                            }
                        } else if (state[activeIndex] == 15) {
                            spriteX[activeIndex] += animFrames[activeIndex];
                            spriteY[activeIndex] += animTimers[activeIndex];
                            accel[activeIndex] += 384;
                            enemyZ[activeIndex] += accel[activeIndex];
                            // On a terrain hit the move is undone and horizontal motion stopped. A
                            // rising sprite loses its upward speed, but falling continues.
                            if (collidesWithTerrain(activeIndex)) {
                                spriteX[activeIndex] -= animFrames[activeIndex];
                                spriteY[activeIndex] -= animTimers[activeIndex];
                                animFrames[activeIndex] = 0;
                                animTimers[activeIndex] = 0;
                                if (accel[activeIndex] < 0) {
                                    accel[activeIndex] = 0;
                                }
                                if (enemyState[activeIndex] != 2) {
                                    spawnSprites(spriteX[activeIndex], spriteY[activeIndex], 64, 20, 4, true, true);
                                    enemyState[activeIndex] = 2;
                                    if (bulletX[activeIndex] > 2) {
                                        bulletX[activeIndex] = 2;
                                    }
                                }
                            }
                            setCameraAnim(activeIndex, 8192);
                            if (enemyZ[activeIndex] >= 0) {
                                if (enemyState[activeIndex] != 2) {
                                    spawnSprites(spriteX[activeIndex], spriteY[activeIndex], 64, 20, 4, true, true);
                                    enemyState[activeIndex] = 2;
                                }
                                // This sets a 90-pass fuse. The resting branch below counts it
                                // down and explodes at zero.
                                enemyScore[activeIndex] = 90;
                                enemyZ[activeIndex] = 0;
                                animFrames[activeIndex] >>= 1;
                                animTimers[activeIndex] >>= 1;
                                // A landing bounces: horizontal speed is halved and vertical speed
                                // is reflected and halved. Once the rebound is weaker than -128
                                // the sprite settles. For example, accel 600 rebounds at -300 and
                                // bounces again, while 200 rebounds at -100 and settles.
                                accel[activeIndex] = (short) -(accel[activeIndex] >> 1);
                                if (accel[activeIndex] > -128) {
                                    if (checkPlayerHit(activeIndex, 22, 10)) {
                                        // This subtracts straight from barMax rather than going
                                        // through drainFuel.
                                        barMax -= 12288;
                                        explodeEntity(activeIndex);
                                    } else {
                                        state[activeIndex] = 6;
                                    }
                                }
                            }
                        } else {
                            if (enemyState[activeIndex] == 2) {
                                enemyScore[activeIndex]--;
                                if (enemyScore[activeIndex] <= 0) {
                                    explodeEntity(activeIndex);
                                }
                            }
                            if (recoverTimer == 0) {
                                checkPlayerHit(activeIndex, 30, 10);
                                int dist;
                                if ((dist = checkHazardDistance(spriteX[activeIndex], spriteY[activeIndex], playerX, playerY)) < limit) {
                                    logEvent(activeIndex, (short) limit);
                                }
                            }
                        }
                        break;

                    case 77:
                        enemyZ[activeIndex] += 3584;
                        if (enemyZ[activeIndex] >= 0) {
                            spawnSprites(spriteX[activeIndex], spriteY[activeIndex], 20, 20, 6, true, true);
                            handleTriggers(activeIndex);
                            if (bulletX[activeIndex] > 0) {
                                spriteX[activeIndex] = playerX;
                                spriteY[activeIndex] = playerY;
                                // The sprite re-arms at the player's current spot, 61440 up. At
                                // 3584 per pass it lands on the 18th pass.
                                enemyZ[activeIndex] = -61440;
                                bulletX[activeIndex]--;
                            } else {
                                freeSlot(activeIndex);
                            }
                        } else {
                            age[activeIndex]++;
                        }
                        break;

                    case 74:
                        updateSpriteState(activeIndex);
                        break;

                    case 78:
                        updateLauncher(activeIndex);
                        break;

                    case 72:
                        updateEnemyAi(activeIndex);
                        break;

                    case 76:
                        updateShooter(activeIndex);
                        break;

                    case 71:
                    case 75:
                        spriteX[activeIndex] += animFrames[activeIndex];
                        spriteY[activeIndex] += animTimers[activeIndex];
                        int px = spriteX[activeIndex];
                        int py = spriteY[activeIndex];
                        age[activeIndex]++;
                        // The hit radius is cannonPower pixels. A hit costs 5120 through
                        // drainFuel, which quadruples it when not armed.
                        if (approxDistance(px, py) < cannonPower << 8) {
                            drainFuel(5120);
                            spawnSprites(spriteX[activeIndex], spriteY[activeIndex] + enemyZ[activeIndex], 8, 8, 2, false, true);
                            freeSlot(activeIndex);
                        } else {
                            int tx = px >> 8;
                            int ty = py >> 8;
                            // Bounds are checked first, so the tileMap lookup below runs only for
                            // points inside the camera range.
                            if (tx < camMinX || tx >= camMaxX || ty < camMinY || ty >= camMaxY) {
                                freeSlot(activeIndex);
                            } else {
                                int mask = 1;
                                if ((spriteFlags[activeIndex] & 4) == 0) {
                                    mask = 3;
                                }
                                // Tiles are 16 pixels square and stored row by row. "& 255" reads
                                // the tile byte as unsigned. Sprites with flag bit 4 stop only on
                                // tile flag 1; the rest stop on flag 1 or 2.
                                if ((tileFlags[tileMap[(ty >> 4) * mapWidth + (tx >> 4)] & 255] & mask) != 0) {
                                    spawnSprites(spriteX[activeIndex], spriteY[activeIndex] + enemyZ[activeIndex], 8, 8, 2, false, true);
                                    freeSlot(activeIndex);
                                }
                            }
                        }
                        break;

                    case 8:
                        updateBehavior(activeIndex);
                        break;
                }
            }
            activeIndex = next;
        }
    }

    /**
     * Launcher states: 22 rises and picks a new point, 7 travels to it, 10 descends and fires, and
     * 19 is knocked back.
     */
    private static void updateLauncher(byte index) {
        enemyState[index] = (byte) pickFrame(index);
        if (state[index] == 19) {
            spriteX[index] += animFrames[index];
            spriteY[index] += animTimers[index];
            // During knockback, speed loses a quarter each pass and height eases an eighth of the
            // way toward -9216. From 0 the first step is -1152.
            animFrames[index] -= animFrames[index] >> 2;
            animTimers[index] -= animTimers[index] >> 2;
            enemyZ[index] += (-9216 - enemyZ[index]) >> 3;
            enemyState[index] += 5;
            enemyScore[index]--;
            if (enemyScore[index] <= 0) {
                // A positive bulletX sends the launcher back up to pick a new point. Otherwise it
                // is destroyed for 500 points, and outside the menu the third destruction ends the
                // level if barMax is still above zero.
                if (bulletX[index] > 0) {
                    state[index] = 22;
                } else {
                    scoreTotal += 500;
                    spawnSprites(spriteX[index], spriteY[index] + enemyZ[index] - 4096, 32, 40, 8, false, true);
                    spawnParticles(spriteX[index], spriteY[index] + enemyZ[index] - 4096, 12, 0, 512, 0);
                    freeSlot(index);
                    if (inMenu) {
                        decrementSpawnCount();
                    } else {
                        coinCount++;
                        if (coinCount >= 3 && barMax > 0) {
                            runScriptAt(90);
                            levelDone = true;
                        }
                    }
                }
            } else if ((enemyScore[index] & 1) != 0) {
                spriteFlags[index] &= ~2;
                return;
            }
            return;
        } else {
            switch (state[index]) {
                case 22:
                    enemyZ[index] += (-9216 - enemyZ[index]) >> 3;
                    if (enemyZ[index] < -9088) {
                        short old = bulletY[index];
                        int pick;
                        do {
                            pick = nextRandom() & 7;
                        } while (slotActive[pick]);
                        slotActive[pick] = true;
                        bulletY[index] = (short) pick;
                        state[index] = 7;
                        if (old != -1) {
                            slotActive[old] = false;
                        }
                    }
                    break;

                case 10:
                    angle[index] = directionBetween(spriteX[index], spriteY[index], playerX, playerY);
                    enemyZ[index] += (-512 - enemyZ[index]) >> 3;
                    // The launcher descends toward -512 and fires once above -768. The shot has
                    // doubled speed and bit 4 set, which limits which tiles stop it. The launcher
                    // then rises again.
                    if (enemyZ[index] > -768) {
                        byte slot = allocSlot();
                        spriteKind[slot] = 71;
                        animFrames[slot] = (short) (cosineOf(angle[index]) << 1);
                        animTimers[slot] = (short) (sineOf(angle[index]) << 1);
                        spriteX[slot] = spriteX[index] + animFrames[slot];
                        spriteY[slot] = spriteY[index] + (animTimers[slot] >> 2);
                        enemyZ[slot] = enemyZ[index] - 4608;
                        state[index] = 22;
                        spriteFlags[slot] |= 4;
                    }
                    break;

                case 7: {
                    age[index]++;
                    // The point table holds x,y tile pairs from levelData[4345]. The menu uses the
                    // second set of eight pairs.
                    int sheet = bulletY[index] << 1;
                    if (inMenu) {
                        sheet += 16;
                    }
                    angle[index] = directionBetween(spriteX[index], spriteY[index], levelData[4345 + sheet] << 12, levelData[4345 + sheet + 1] << 12);
                    // 512 is two pixels.
                    if (distanceToTarget < 512) {
                        state[index] = 10;
                    }
                    break;
                }
            }
            int sheet = bulletY[index] << 1;
            if (inMenu) {
                sheet += 16;
            }
            int dxs;
            int mx;
            // The launcher moves a quarter of the remaining distance, at most 1536 (6 pixels) per
            // pass. From 4000 away it moves 1000; from 8000 away it moves 1536.
            if ((mx = (dxs = (levelData[4345 + sheet] << 12) - spriteX[index]) >> 2) < -1536) {
                spriteX[index] -= 1536;
            } else if (mx > 1536) {
                spriteX[index] += 1536;
            } else {
                spriteX[index] += mx;
            }
            int dys;
            int my;
            if ((my = (dys = (levelData[4345 + sheet + 1] << 12) - spriteY[index]) >> 2) < -1536) {
                spriteY[index] -= 1536;
            } else if (my > 1536) {
                spriteY[index] += 1536;
            } else {
                spriteY[index] += my;
            }
            // The launcher can hit the player only while lower than -5120 (20 pixels up).
            if (enemyZ[index] > -5120) {
                int limit = (cannonPower + 20) << 8;
                int dist;
                if ((dist = checkHazardDistance(spriteX[index], spriteY[index], playerX, playerY)) < limit) {
                    logEvent(index, (short) limit);
                    if (checkPlayerHit(index, 12, 12) && phase != 19) {
                        int side;
                        // playerX >> 11 is the player's column in half-tiles, so this is true
                        // right of the map's middle.
                        if (playerX >> 11 > mapWidth) {
                            side = 2;
                        } else {
                            side = 6;
                        }
                        setState(19, side);
                        fallSpeed = -832;
                        enemyState[0] = 16;
                        drainFuel(256);
                        state[index] = 22;
                        MenuScreens.playSound(8);
                    }
                }
            }
        }
    }

    /**
     * The shooter steers toward tile (bulletX, bulletY). In state 10 it drops kind 72 enemies
     * until spawnsLeft runs out or the cap of 4 is reached, then leaves the map.
     */
    private static void updateShooter(byte index) {
        age[index]++;
        int tx = bulletX[index] << 12;
        int ty = bulletY[index] << 12;
        int dx;
        // Target speed is the offset to the target, clamped to ±1280 (5 pixels). Velocity eases a
        // quarter of the way there each pass.
        if ((dx = tx - spriteX[index]) > 1280) {
            dx = 1280;
        } else if (dx < -1280) {
            dx = -1280;
        }
        int dy;
        if ((dy = ty - spriteY[index]) > 1280) {
            dy = 1280;
        } else if (dy < -1280) {
            dy = -1280;
        }
        animFrames[index] += (dx - animFrames[index]) >> 2;
        animTimers[index] += (dy - animTimers[index]) >> 2;
        spriteX[index] += animFrames[index];
        spriteY[index] += animTimers[index];
        if (state[index] == 10) {
            // A spawn needs the shooter within 64 of the target on both axes and fewer than 4
            // active enemies. The new enemy appears 12288 (three tiles) to the side the shooter
            // faces.
            if (dx < 64 && dx > -64 && dy < 64 && dy > -64 && activeEnemies < 4) {
                byte slot = allocSlot();
                bulletX[slot] = -1;
                spriteKind[slot] = 72;
                if ((spriteFlags[index] & 1) != 0) {
                    spriteFlags[slot] |= 1;
                    spriteX[slot] = spriteX[index] + 12288;
                    angle[slot] = 2;
                    animFrames[slot] = 256;
                } else {
                    spriteX[slot] = spriteX[index] - 12288;
                    angle[slot] = 6;
                    animFrames[slot] = -256;
                }
                spriteY[slot] = spriteY[index];
                enemyZ[slot] = -6144;
                state[slot] = 8;
                spawnsLeft--;
                activeEnemies++;
                if (activeEnemies < 4 && spawnsLeft > 0) {
                    pickPathFrame(index);
                } else {
                    state[index] = 6;
                }
            }
        } else if (spawnsLeft < 0) {
            // spawnsLeft below zero means leaving. The shooter is freed once more than 4 tiles
            // past either edge, adding 8 to escapedCount. "mapWidth + 4 << 12" shifts the sum.
            if (spriteX[index] > mapWidth + 4 << 12 || spriteX[index] < -16384) {
                freeSlot(index);
                escapedCount += 8;
            }
        } else if (activeEnemies < 4 && spawnsLeft > 0) {
            pickPathFrame(index);
            state[index] = 10;
        } else {
            if ((spriteFlags[index] & 1) != 0) {
                // The exit target is 5 tiles beyond the edge the shooter faces. Dropping
                // spawnsLeft from 0 to -1 switches it to leaving.
                bulletX[index] = (short) (mapWidth + 5);
            } else {
                bulletX[index] = -5;
            }
            if (spawnsLeft == 0) {
                spawnsLeft--;
            }
        }
    }

    private static void drainFuel(int amount) {
        // Damage is quadrupled when not armed, so 2048 becomes 8192.
        if (!armed) {
            amount <<= 2;
        }
        barMax -= amount;
        if (barMax < 0) {
            barMax = 0;
            // When armed, emptying the bar destroys the hero sprite if there is one and enters
            // phase 4 once. When not armed it enters phase 2 and resets recoverTimer.
            if (armed) {
                if (heroIndex != -1) {
                    spawnSprites(spriteX[heroIndex], spriteY[heroIndex], 20, 20, 4, false, true);
                    freeSlot((byte) heroIndex);
                    heroIndex = -1;
                }
                if (phase != 4) {
                    setState(4, 4);
                    comboX = 0;
                    comboY = 0;
                }
            } else {
                setState(2, 4);
                comboX = 0;
                comboY = 0;
                recoverTimer = 0;
            }
        }
    }

    private static boolean checkPlayerHit(byte index, int width, int height) {
        int dx = playerX - spriteX[index];
        // Half-extents are in pixels with exclusive bounds, and width is widened by cannonPower. A
        // hit calls advanceAnchor, so calls that ignore the result still have that effect.
        int reachX = width + cannonPower;
        int sx;
        int dy;
        int sy;
        if ((sx = dx >> 8) < reachX && sx > -reachX && (sy = (dy = playerY - spriteY[index]) >> 8) < height && sy > -height) {
            advanceAnchor();
            return true;
        }
        return false;
    }

    private static void crashSprite(byte index) {
        // This sets a 45-pass cooldown. For kind 5 the countdown branch then respawns the sprite
        // at its home tile.
        enemyScore[index] = 45;
        spriteFlags[index] &= ~2;
        handleTriggers(index);
        // Height is folded into Y first, so the effects appear at the airborne position. enemyZ is
        // cleared afterwards.
        spriteY[index] += enemyZ[index];
        spawnParticles(spriteX[index], spriteY[index], 4, 0, 512, 12);
        spawnSprites(spriteX[index], spriteY[index], 20, 20, 4, true, true);
        enemyZ[index] = 0;
    }

    /**
     * Returns true when the probed columns touch a solid tile. Every call inside the camera range
     * also updates onLadder.
     */
    private static boolean collidesWithTerrain(byte index) {
        int tx = spriteX[index] >> 8;
        int ty = spriteY[index] >> 8;
        int pad;
        // Kind 7 probes 32 pixels either side of its centre; other kinds probe one column.
        if (spriteKind[index] == 7) {
            pad = 32;
        } else {
            pad = 0;
        }
        int left = tx - pad;
        int right = tx + pad;
        // Being outside the camera range counts as no collision, and onLadder is left unchanged.
        if (left < camMinX || right >= camMaxX || ty < camMinY || ty >= camMaxY) {
            return false;
        } else {
            // Only the leading edge counts while moving sideways.
            if (animFrames[index] > 0) {
                left = right;
            } else if (animFrames[index] < 0) {
                right = left;
            }
            byte flagsL;
            byte flags = (byte) ((flagsL = tileFlags[tileMap[(ty >> 4) * mapWidth + (left >> 4)] & 255]) | tileFlags[tileMap[(ty >> 4) * mapWidth + (right >> 4)] & 255]);
            byte flagsL2;
            // This reads the same two columns in the layer stored layerOffset entries further on.
            // Outside worlds 0 and 4 the base flags are merged in before the ladder bit (128) is
            // taken.
            byte upper = (byte) ((flagsL2 = tileFlags[tileMap[(ty >> 4) * mapWidth + layerOffset + (left >> 4)] & 255]) | tileFlags[tileMap[(ty >> 4) * mapWidth + layerOffset + (right >> 4)] & 255]);
            if (worldIndex != 0 && worldIndex != 4) {
                upper |= flags;
            }
            onLadder = (upper & 128) != 0;
            if (worldIndex != 3 && worldIndex != 8) {
                // The solid mask is 1|2|16. Worlds 3 and 8 use 1|16, so tile flag 2 does not block
                // there.
                if ((flags & 19) != 0) {
                    return true;
                }
            } else if ((flags & 17) != 0) {
                return true;
            }
            return false;
        }
    }

}
