import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Bit masks for one tileBits byte, most significant bit first; -128 is 0x80.
	 */
	private static final byte[] bitMask = { -128, 64, 32, 16, 8, 4, 2, 1 };

	private static int enemyCount;

	static boolean inMenu;

	static int frameCount;

	public static int level;

	public static boolean soundOn;

	private static final int[][] frameIds;

	private static boolean[] slotActive;

	private static int escapedCount;

	private static int animTimer;

	private static int hitTimeout;

	public static int[] levelData;

	private static int[] scriptData;

	private static int delayTicks;

	private static int ammo;

	public static int barMax;

	public static int scoreTotal;

	private static byte[] itemTypes;

	private static byte defaultState;

	private static byte coinCount;

	private static final byte[][][] hitboxes;

	private static int phase;

	private static int cameraY;

	private static int comboCount;

	private static int activeEnemies;

	private static int animTick;

	private static int animPhase;

	private static int dropTimer;

	private static int fallTimer;

	private static byte attackStep;

	private static int heroIndex;

	private static int spriteTimer;

	private static int[] spriteX;

	private static int[] spriteY;

	private static short[] animFrames;

	private static short[] animTimers;

	private static byte[] spriteKind;

	private static byte[] enemyState;

	private static short[] angle;

	private static byte[] state;

	private static byte[] spriteFlags;

	private static short[] bulletX;

	private static short[] bulletY;

	private static byte bulletType;

	private static final int[][] fxFrames;

	private static final int[][] fxOffsets;

	private static int entryBase;

	private static int[] entryPos;

	private static int deathTimer;

	private static final int[][] mapStart;

	private static final int[][] mapCount;

	private static final int[][] mapStride;

	private static final int[][] eventTable;

	private static final int[] paletteTab;

	private static final int[] sizeTab;

	private static int dataPos;

	private static int dataEnd;

	private static int blinkTime;

	private static boolean[] buttonDone;

	static byte[] tileFlags;

	static byte[] tileBits;

	static int bitmapStride;

	static Graphics backGraphics;

	static int worldIndex;

	static int stageIndex;

	static short[] blockTypes;

	static int hudValue;

	private static int camX;

	private static int camY;

	static int cameraTargetY;

	static int cameraX;

	private static int cameraDelay;

	private static int cameraPhase;

	static int mapWidth;

	static int mapHeight;

	static int layerOffset;

	private static int camMinX;

	private static int camMaxX;

	private static int camMinY;

	private static int camMaxY;

	public static byte[] tileMap;

	public static int cursorX;

	private static int actionFlags;

	public static int gameState;

	public static long elapsedTime;

	public static Graphics screenGraphics;

	private static boolean inSlide;

	private static boolean facingLeft;

	private static boolean armed;

	private static int comboX;

	private static int comboY;

	private static int fallSpeed;

	private static int playerX;

	private static int playerY;

	private static int frozen;

	private static int cannonPower;

	private static byte coins;

	private static short bonus;

	private static int lastTrigger;

	private static boolean levelDone;

	private static boolean clipActive;

	private static boolean[] triggered;

	private static boolean cameraFlag;

	private static int comboCount2;

	private static int lastSprite;

	private static boolean grounded;

	private static int lastEvent;

	private static int endTimer;

	private static boolean active;

	static final void drawSprite(int dataIndex, int x, int y, int frame, int imageIndex, boolean mirrored, int entity) {
		Image image = Resources.images[imageIndex];
		// Each frame record holds 6 ints: left, top, width, height, srcX, srcY. Frame 2 starts at
		// dataIndex + 12.
		int base = dataIndex + frame * 6;
		int left = scriptData[base];
		int top = scriptData[base + 1];
		int width = scriptData[base + 2];
		int height = scriptData[base + 3];
		int srcX = scriptData[base + 4];
		int srcY = scriptData[base + 5];
		if (mirrored) {

			int rightEdge;
			// When mirrored, the anchor is measured from the right edge of the source region, so
			// the sprite flips about x.
			int drawX = x - ((rightEdge = srcX + width - 1) - left);
			int drawY = y - (top - srcY);
			if (drawX + width < 0 || drawX >= 240 || drawY + height < 0 || drawY >= 300)
				return;
			setClipRect(screenGraphics, drawX, drawY, width, height);
			// Transform 2 mirrors the region. Anchor 20 is TOP | LEFT.
			screenGraphics.drawRegion(image, srcX, srcY, width, height, 2, drawX, drawY, 20);
			// Entity -1 draws no tile overlay. Otherwise, foreground tiles are redrawn over the
			// sprite.
			if (entity != -1) {
				if (state[entity] == 21) {
					drawTileRegion(drawX, drawY, width, height, entity, 0);
				}
				drawTileRegion(drawX, drawY, width, height, entity, mapHeight);
			}
		} else {
			int drawX = x - (left - srcX);
			int drawY = y - (top - srcY);
			if (drawX + width < 0 || drawX >= 240 || drawY + height < 0 || drawY >= 300)
				return;
			setClipRect(screenGraphics, drawX, drawY, width, height);
			// The whole image is drawn, offset so the source region lands at drawX/drawY. The clip
			// set above hides the rest.
			screenGraphics.drawImage(image, drawX - srcX, drawY - srcY, 20);
			if (entity != -1) {
				if (state[entity] == 21) {
					drawTileRegion(drawX, drawY, width, height, entity, 0);
				}
				drawTileRegion(drawX, drawY, width, height, entity, mapHeight);
			}
		}
	}

	// positions are in 1/4096 of a tile; >> 12 gives the tile coordinate
	private static boolean resolveTileMove(int posX, int posY) {
		int col;
		int column;
		int tileX;
		int tileY;
		int rowBase;
		boolean found = false;
		int special;
		int leftX;
		int rightX;
		if ((heroIndex != -1 && spriteKind[heroIndex] == 7) & true) {
			special = 1;
		} else {
			special = 0;
		}
		if (special != 0) {
			// 8192 is two tiles each side. Otherwise cannonPower is in pixels: << 8 turns 7 into
			// 1792 units, a bit under half a tile.
			leftX = posX - 8192;
			rightX = posX + 8192;
		} else {
			leftX = posX - (cannonPower << 8);
			rightX = posX + (cannonPower << 8);
		}
		col = leftX >> 12;
		column = rightX >> 12;
		tileX = posX >> 12;
		tileY = posY >> 12;
		if (col < 0 || column >= mapWidth || tileY < 0 || tileY >= mapHeight) {
			return true;
		}
		rowBase = tileY * mapWidth;
		byte rightFlags;
		byte leftFlags;
		// The sign of comboX picks the leading edge column. With no sideways motion, both edges
		// are tested.
		if (comboX < 0) {
			leftFlags = rightFlags = tileFlags[tileMap[rowBase + col] & 0xFF];
		} else if (comboX > 0) {
			leftFlags = rightFlags = tileFlags[tileMap[rowBase + column] & 0xFF];
		} else {
			leftFlags = tileFlags[tileMap[rowBase + col] & 0xFF];
			rightFlags = tileFlags[tileMap[rowBase + column] & 0xFF];
		}
		if (comboY != 0) {
			// Probes only the interior columns, from column - 1 down to col + 1. Narrow spans skip
			// the loop.
			for (int span = column - col; span > 1 && !found;) {
				--span;
				byte probe;
				if (((probe = tileFlags[tileMap[rowBase + col + span] & 0xFF]) & 1) != 0
						&& ((probe & 2) != 0) == facingLeft) {
					if (checkHazard(col, column, rowBase)) {
						return false;
					}
					found = true;
				}
			}
		}

		if (!found) {
			if (inSlide) {
				if (phase == 9) {
					if ((leftFlags & 16) == 0) {
						facingLeft = (leftFlags & 2) != 0;
						playerY += comboY;
						setState(6, cameraY);
						inSlide = false;
						return true;
					}
					if (comboY < 0 && (tileFlags[tileMap[rowBase - 2 * mapWidth + tileX] & 0xFF] & 16) == 0) {
						// The mask snaps to the tile top; 256 units is one pixel below it. The
						// mask also assumes positions stay under 4096 tiles.
						playerY = (playerY & 0xFFF000) + 256;
						setState(11, 0);
						Resources.playSound(2);
						grounded = false;
						comboY = 0;
					}
					return false;
				}
				return false;
			}
			if ((leftFlags & 16) == 0 && (rightFlags & 16) == 0) {
				if (facingLeft && (leftFlags & 2) == 0 && (rightFlags & 2) == 0) {
					if (!armed) {
						return true;
					}
					if (comboX != 0) {
						int probeX;
						if (comboX < 0) {
							probeX = col - 3;
						} else {
							probeX = column + 2;
						}
						if (probeX >= 0 && probeX < mapWidth - 1) {
							if ((tileFlags[tileMap[rowBase + probeX] & 0xFF] & 2) != 0) {
								if ((tileFlags[tileMap[rowBase + probeX + 1] & 0xFF] & 2) != 0) {
									if (clipActive) {
										runScriptAt(81);
										return true;
									}
									setState(8, cameraY);
									Resources.playSound(2);
									fallSpeed = -1408;
									return false;
								}
								return true;
							} else {
								return true;
							}
						} else {
							return true;
						}
					} else if (comboY > 0) {
						int belowRow;
						// Two rows down must stay inside the first layer, which fills the first
						// half of tileMap.
						if ((belowRow = rowBase + (mapWidth << 1)) < tileMap.length >> 1) {
							byte belowLeft = tileFlags[tileMap[belowRow + col] & 0xFF];
							byte belowRight = tileFlags[tileMap[belowRow + column] & 0xFF];
							if ((belowLeft & 1) == 0 && (belowRight & 1) == 0) {
								Resources.playSound(2);
								setState(8, 4);
								fallSpeed = -1024;
								facingLeft = ((belowLeft | belowRight) & 2) != 0;
								return false;
							}
							return true;
						} else {
							return true;
						}
					} else {
						return true;
					}
				}
			} else {
				if (clipActive && armed) {
					runScriptAt(81);
					return true;
				}
				if (clipActive || heroIndex != -1) {
					return true;
				} else {
					found = true;
					if ((leftFlags & 16) != 0 && (rightFlags & 16) != 0) {
						if (comboX == 0) {
							if (!armed) {
								runScriptAt(78);
								return true;
							} else {
								inSlide = true;
								if (comboY < 0) {
									grounded = false;
									if ((tileFlags[tileMap[rowBase - 2 * mapWidth + tileX] & 0xFF] & 16) == 0) {
										comboY = 0;
										playerY &= 0xFFF000;
										setState(11, 0);
										Resources.playSound(2);
									} else {
										setState(9, 0);
									}
								} else {
									comboY = 0;
									// 3839 is one unit short of 15 pixels into the tile, so the
									// player stays in this tile row.
									playerY = (playerY & 0xFFF000) + 3839;
									setState(18, 4);
									grounded = false;
									Resources.playSound(2);
								}
								return false;
							}
						} else {
							return true;
						}
					}
				}
			}
		}

		if (!armed) {
			if (phase == 7 && (tileFlags[tileMap[(playerY >> 12) * mapWidth + (playerX >> 12)] & 0xFF]
					& 32) != 0) {
				startSprint();
				comboX = 0;
				comboY = 0;
				return false;
			}
		}

		int sampleA;
		int sampleB;
		if (!found) {
			if ((leftFlags & 1) == 0 && (leftFlags & 2) == 0 != facingLeft) {
				found = (rightFlags & 1) != 0 || (rightFlags & 2) == 0 == facingLeft;
			} else {
				found = true;
			}
		}
		if (found) {
			sampleA = (playerY >> 12) * mapWidth;
			sampleB = playerX >> 12;
		} else {
			sampleB = tileX;
			sampleA = rowBase;
		}
		byte sampleFlags = tileFlags[tileMap[sampleA + sampleB] & 0xFF];
		if (phase != 12 && (sampleFlags & 64) != 0) {

			int cell;
			// -1 means unset. The first contact stores cameraY, reused until the player leaves
			// flag-64 tiles.
			if (hitTimeout == -1) {
				hitTimeout = cameraY;
			}

			if ((cell = tileMap[sampleA + sampleB] & 0xFF) >= 68 && cell < 70) {
				setState(19, hitTimeout);
				if (armed) {
					Resources.playSound(2);
				} else {
					Resources.playSound(7);
				}
				fallSpeed = -832;
				enemyState[0] = 16;
				drainFuel(1024);
				return true;
			}
		}
		if (found && special == 0) {

			if (checkHazard(col, column, rowBase)) {
				return false;
			}

			byte wallFlags = tileFlags[tileMap[rowBase + (playerX >> 12)] & 0xFF];
			if (comboY != 0) {
				// sideways nudge around a blocking edge
				int push = 0;
				if (armed && (wallFlags & 16) != 0) {
					if ((leftFlags & 16) != 0) {
						push = -512;
					} else {
						push = 512;
					}
				} else if ((leftFlags & 17) == 0 && (leftFlags & 2) != 0 == facingLeft) {
					if (armed) {
						if (column - col > 1) {
							if ((wallFlags & 1) == 0 && (wallFlags & 2) != 0 == facingLeft) {
								push = -512;
							}
						} else {
							push = -512;
						}
					} else {
						push = -512;
					}
				} else if ((rightFlags & 17) == 0 && (rightFlags & 2) != 0 == facingLeft) {
					if (armed) {
						if (column - col > 1) {
							if ((wallFlags & 1) == 0 && (wallFlags & 2) != 0 == facingLeft) {
								push = 512;
							}
						} else {
							push = 512;
						}
					} else {
						push = 512;
					}
				}
				if (push != 0) {
					// Snaps x to a multiple of 512 (two pixels), then nudges two pixels. The move
					// is kept only if the tile at the leading edge is open.
					int newX = (playerX & 0xFFFE00) + push;
					int probePos;
					if (push < 0) {
						probePos = newX - (cannonPower << 8);
					} else {
						probePos = newX + (cannonPower << 8);
					}
					byte probeFlags;
					if (((probeFlags = tileFlags[tileMap[(playerY >> 12) * mapWidth + (probePos >> 12)]
							& 0xFF]) & 1) == 0 && (probeFlags & 2) != 0 == facingLeft) {
						playerX = newX;
						if (isHeld(192)) {
							if (comboY > 0) {
								actionFlags |= 128;
							} else {
								actionFlags |= 64;
							}
							setState(13, cameraY);
						}
					} else {
						return true;
					}
				}
			}
		} else if ((sampleFlags & 64) == 0) {
			hitTimeout = -1;
		}
		return found;
	}

	private static boolean checkHazard(int left, int right, int rowBase) {
		if (worldIndex == 0 || inMenu && frameCount == 0) {

			// Moving sideways, only the leading column is checked, alongside the player's own
			// column.
			if (comboX > 0) {
				left = right;
			} else if (comboX < 0) {
				right = left;
			}

			byte firstFlags;
			int combined;
			int combinedHigh;
			// Only the last cell is masked with 0xFF, but sign extension of the first two bytes
			// keeps bit 7 set, so the & 128 test on the raw top-layer cells still works.
			if (((combinedHigh = (combined = (firstFlags = tileMap[rowBase + (playerX >> 12)])
					| tileMap[rowBase + left]) | tileMap[rowBase + right] & 0xFF) & 128) != 0) {

				// Bit 128 of a raw cell only qualifies the check. The hazard fires only if the
				// flags of the same cells, read at layerOffset, also have bit 128.
				int lowRow = rowBase + layerOffset;
				byte lowFirst;
				int lowCombined;
				int lowHigh;
				if (((lowHigh = (lowCombined = (lowFirst = tileFlags[tileMap[lowRow + (playerX >> 12)]
						& 0xFF]) | tileFlags[tileMap[lowRow + left] & 0xFF])
						| tileFlags[tileMap[lowRow + right] & 0xFF]) & 128) != 0) {
					comboX = 0;
					comboY = 0;
					drainFuel(256);
					setState(19, cameraY);
					fallSpeed = -832;
					enemyState[0] = 19;
					Resources.playSound(8);
					return true;
				}
			}
		}
		return false;
	}

	private static void setState(int newState, int newCameraY) {
		// Nothing changes during phase 2. With barMax at or below zero, only states 2 and 4 are
		// accepted.
		if (phase != 2 && (barMax > 0 || newState == 2 || newState == 4)) {
			cameraY = newCameraY;
			// States 7 and 13 change only phase, keeping comboCount and skipping updateState.
			if (newState != 7 && newState != 13) {
				// States 6 and 2 also stop all motion and mark the player grounded.
				if (newState == 6 || newState == 2) {
					comboX = 0;
					comboY = 0;
					frozen = 0;
					grounded = true;
				}
				comboCount = -1;
				phase = newState;
				updateState();
			} else {
				phase = newState;
			}
		}
	}

	private static void drawTileRegion(int x, int y, int width, int height, int entity, int row) {

		int widthStart;
		int rowRemain;
		Image image = Resources.images[5];
		// Culls against the 240 by 300 screen, then trims the rectangle to it.
		if (x + width <= 0 || x >= 240 || y + height <= 0 || y >= 300)
			return;
		if (x < 0) {
			width += x;
			x = 0;
		} else if (x + width > 240) {
			width = 240 - x;
		}
		if (y < 0) {
			height += y;
			y = 0;
		} else if (y + height > 300) {
			height = 300 - y;
		}

		int worldY;
		int tileRow = (worldY = camY + y) >> 4;
		int entityRow = spriteY[entity] >> 12;
		int fineY = worldY & 15;
		rowRemain = 16 - fineY;
		int worldX = camX + x;
		widthStart = width;
		while (true) {
			int tileCol = worldX >> 4;
			int fineX = worldX & 15;
			int colRemain = 16 - fineX;
			while (true) {
				byte cell;
				// The row argument offsets into a second layer stacked below the first: 0 reads
				// the first layer and mapHeight reads the one after it. Cell 0 is empty and never
				// drawn.
				if ((cell = tileMap[(tileRow + row) * mapWidth + tileCol]) != 0) {

					byte cellFlags = tileFlags[cell & 0xFF];

					if (state[entity] == 21) {
						if ((cellFlags & 128) == 0 && bulletX[entity] < tileRow) {
							cellFlags = 4;
						} else {
							cellFlags = 8;
						}
					}

					// A tile covers the sprite when flag 8 is clear and either flag 4 is set or
					// the tile row is at or below the entity's own tile row. For state 21, the
					// flags are forced to 4 or 8 above.
					if ((cellFlags & 8) == 0 && ((cellFlags & 4) != 0 || tileRow >= entityRow)) {

						// set bit: the tile is drawn mirrored
						if ((tileBits[(tileRow + row) * bitmapStride + (tileCol >> 3)] & bitMask[tileCol & 7]) != 0) {
							screenGraphics.setClip(x, y, colRemain, rowRemain);
							if (fineX != 0) {
								screenGraphics.drawRegion(image, ((cell & 15) << 4) + (16 - fineX) - colRemain,
										(cell & 112) + fineY, colRemain, rowRemain, 2, x, y, 0x14);
							} else {
								screenGraphics.drawRegion(image, fineX + ((cell & 15) << 4) + 16 - colRemain,
										(cell & 112) + fineY, colRemain, rowRemain, 2, x, y, 0x14);
							}
						} else {
							// Tileset image 5 uses the low 4 bits of the cell as the column and
							// bits 4 to 6 as row times 16. Cell 0x23 takes source x 48 and y 32.
							int pixelOffset = fineX + ((cell & 15) << 4);
							screenGraphics.setClip(x, y, colRemain, rowRemain);
							screenGraphics.drawImage(image, x - pixelOffset, y - fineY - (cell & 112), 0x14);
						}
					}
				}
				// Only the first column of a row starts part-way into a tile. Later columns start
				// at a tile edge and are at most 16 pixels wide.
				fineX = 0;
				if (++tileCol < mapWidth) {

					x += colRemain;
					if ((width -= colRemain) > 16) {
						colRemain = 16;
					} else {
						colRemain = width;
					}
					if (width > 0) {
						continue;
					}
				}
				// x and width are restored so the next tile row starts at the clipped left edge
				// again.
				x = worldX - camX;
				width = widthStart;
				break;
			}
			fineY = 0;
			if (++tileRow < mapHeight) {

				y += rowRemain;
				if ((height -= rowRemain) > 16) {
					rowRemain = 16;
				} else {
					rowRemain = height;
				}
				if (height > 0) {
					continue;
				}
			}
			return;
		}
	}

	public static final void loadLevel() {
		if (inMenu) {
			// Health is kept scaled by 512: 44032 is 86 << 9.
			barMax = 44032;
			level = 0;
			stageIndex = 0;
		} else {
			barMax = Resources.savedHealth << 9;
			level = Resources.savedLevel;
		}
		for (int idx = 0; idx < slotActive.length; idx++) {
			slotActive[idx] = false;
		}
		if (level == 0) {
			barMax = 44032;
		}
		ammo = barMax;
		scoreTotal = 0;
		if (inMenu) {
			escapedCount = 4409;
		} else {
			escapedCount = 4377;
		}
		for (int idx = 0; idx < 91; idx++) {
			triggered[idx] = false;
		}
		inSlide = false;
		initLevelState();
		entryBase = paletteTab[worldIndex];
		entryPos = new int[sizeTab[worldIndex]];
		gameState = 3;
		frozen = 0;
		fallSpeed = 0;
		// Runs before initTileCache, which allocates again.
		System.gc();
		initTileCache();
	}

	private static void initLevelState() {
		int startingCoins = 0;
		byte defaultCoin = 0;

		deathTimer = 0;
		active = !inMenu;
		endTimer = 0;
		animTimer = -1;
		lastEvent = -1;
		levelDone = false;
		cameraFlag = false;
		cameraDelay = 0;
		comboCount2 = 0;
		hitTimeout = -1;
		delayTicks = 0;
		dropTimer = 0;
		fallTimer = 0;
		cameraPhase = 0;
		clipActive = false;
		bonus = 0;
		lastTrigger = -1;
		armed = false;
		cannonPower = 7;
		coinCount = 0;
		bulletType = -1;
		defaultState = 1;

		updateViewBounds();
		findTiles();
		// Set first so setState below is not dropped by its phase-2 guard.
		phase = 6;
		setState(6, 4);
		clearInput();

		coins = 0;
		attackStep = 0;
		activeEnemies = 0;
		animTick = 0;
		animPhase = 0;
		spriteTimer = 0;
		heroIndex = -1;
		lastSprite = -1;
		resetSlots();

		int[] counts = new int[12];
		for (int idx = 0; idx < 12; idx++) {
			counts[idx] = 0;
		}

		dataPos = mapStart[worldIndex][stageIndex];
		dataEnd = dataPos + mapCount[worldIndex][stageIndex] * 12;
		blinkTime = mapStride[worldIndex][stageIndex];
		buttonDone = new boolean[eventTable[worldIndex][stageIndex]];
		for (int idx = 0; idx < buttonDone.length; idx++) {
			buttonDone[idx] = true;
		}

		if (level > 0) {
			if (worldIndex == 3 && level > 1) {
				escapedCount += 16;
				triggered[84] = true;
			}
			if (soundOn) {
				armed = true;
				cannonPower = 12;
			}

			// skip to the record for this level; records end with -1
			int idx = level - 1;
			// Each level record is: trigger skip count, start x, start y, camera value, key/value
			// pairs, then -1.
			int scan = frameIds[worldIndex][stageIndex];
			while (idx > 0) {
				while (levelData[scan] != -1) {
					scan++;
				}
				scan++;
				idx--;
			}

			dataPos += levelData[scan] * 12;
			playerX = levelData[scan + 1];
			playerY = levelData[scan + 2];
			setState(6, levelData[scan + 3]);
			scan += 4;

			while (levelData[scan] != -1) {
				int key = levelData[scan];
				int value = levelData[scan + 1];
				scan += 2;

				// Keys below 12 count spawn pairs of that kind already used up, skipped below. Key
				// 9 seeds the coin counter, and keys 10 and 11 set the first itemTypes index.
				if (key < 12) {
					counts[key] = value;
					if (key == 11 || key == 10) {
						startingCoins = value;
					} else if (key == 9) {
						defaultCoin = coinCount = (byte) value;
					}
				} else {
					drawPendingTiles(value);
				}
			}
		} else {
			playerX = hitboxes[worldIndex][stageIndex][0];
			playerY = hitboxes[worldIndex][stageIndex][1];
		}

		byte slot = allocSlot();
		spriteKind[slot] = 70;
		int spawn = fxFrames[worldIndex][stageIndex];
		int spawnEnd = fxOffsets[worldIndex][stageIndex] + spawn;
		enemyCount = 0;
		for (; spawn < spawnEnd; spawn++) {
			int kind = levelData[spawn];
			// Steps over the kind word and the pairs this level has already consumed. Each group
			// ends with -1, which the for-loop increment passes.
			spawn += counts[kind] * 2 + 1;
			while (levelData[spawn] != -1) {
				byte newSlot = allocSlot();
				int value = levelData[spawn];
				bulletX[newSlot] = (short) (byte) value;
				spawn++;
				if (value < 0) {
					// A negative x marks a spawn at the tile's left edge; otherwise the spawn is
					// half a tile (2048) in. 3840 puts it 15 pixels down the tile.
					spriteX[newSlot] = -value << 12;
				} else {
					spriteX[newSlot] = (value << 12) + 2048;
				}
				bulletY[newSlot] = (short) (byte) levelData[spawn];
				spriteY[newSlot] = (levelData[spawn] << 12) + 3840;
				spawn++;
				spriteKind[newSlot] = (byte) kind;
				switch (kind) {
					case 4:
						animFrames[newSlot] = (short) nextRandom();
						if (worldIndex == 0) {
							enemyState[newSlot] = 3;
							animTimers[newSlot] = 6;
						} else {
							animTimers[newSlot] = 10;
							if (worldIndex == 1) {
								enemyState[newSlot] = 9;
							} else {
								enemyState[newSlot] = 8;
							}
						}
						break;
					case 5:
						spriteY[newSlot] -= 1536;
						enemyState[newSlot] = 0;
						break;
					case 6:
						bulletX[newSlot] = 0;
						enemyState[newSlot] = 0;
						angle[newSlot] = 0;
						enemyCount++;
						break;
					case 7:
						// Alternates with the position of the entry in levelData.
						enemyState[newSlot] = (byte) ((spawn & 2) >> 1);
						spriteY[newSlot] -= 1536;
						bulletX[newSlot] = 4;
						break;
					case 8:
						enemyState[newSlot] = 0;
						break;
					case 9:
						spriteY[newSlot] += 2048;
						bulletX[newSlot] = 3;
						enemyState[newSlot] = coinCount;
						// Cycles through 0 to 4, then wraps back to the level's starting value.
						if (coinCount < 4) {
							coinCount++;
						} else {
							coinCount = defaultCoin;
						}
						break;
					case 10:
						itemTypes[startingCoins] = (byte) newSlot;
						startingCoins++;
						spriteY[newSlot] -= 2048;
						break;
					case 11:
						itemTypes[startingCoins] = (byte) newSlot;
						startingCoins++;
						if ((spawn & 1) == 0) {
							spriteFlags[newSlot] |= 1;
						}
						bulletX[newSlot] = 1;
						break;
					default:
						enemyState[newSlot] = (byte) (kind - 1);
						animFrames[newSlot] = (short) nextRandom();
						animTimers[newSlot] = 4;
						break;
				}
			}
		}

		// a negative start column means the player is not centred in the tile
		int facing;
		if ((facing = playerX >= 0 ? 1 : 0) == 0) {
			playerX = -playerX;
		}
		// Read while playerX and playerY are still tile coordinates, before the shift below.
		facingLeft = (tileFlags[tileMap[playerY * mapWidth + playerX] & 0xFF] & 2) != 0;
		playerX <<= 12;
		playerY <<= 12;
		if (facing != 0) {
			playerX += 2048;
		}
		playerY += 2048;
		centerCamera();
		sortByDepth(2000);
	}

	private static void centerCamera() {
		// 256 units make one pixel, so this centres the player on the 240 by 300 screen. For x =
		// 10.5 tiles (43008), >> 8 gives 168 and camX becomes 48.
		camX = (playerX >> 8) - 120;
		if (camX < camMinX) {
			camX = camMinX;
		} else if (camX > camMaxX - 240) {
			camX = camMaxX - 240;
		}
		camY = (playerY >> 8) - 150;
		if (camY < camMinY) {
			camY = camMinY;
			return;
		}
		if (camY > camMaxY - 300) {
			camY = camMaxY - 300;
		}
	}

	private static boolean setClipRect(Graphics graphics, int x, int y, int width, int height) {
		if (x >= 240) {
			return false;
		}
		if (y >= 300) {
			return false;
		}
		if (x < 0) {
			width += x;
			x = 0;
		}
		if (y < 0) {
			height += y;
			y = 0;
		}
		if (x + width > 240) {
			width = 240 - x;
		}
		if (y + height > 300) {
			height = 300 - y;
		}
		graphics.setClip(x, y, width, height);
		graphics.clipRect(x, y, width, height);
		return true;
	}

	public static final void refreshSpawnDelay() {
		gameState = Resources.gameStateSetting;
	}

	private static void checkTriggers() {
		if (inMenu && clipActive) {
			return;
		}
		if (dataPos < dataEnd) {
			int playerTileX = playerX >> 12;
			// Trigger records are 12 ints, with x, y, width and height first. They are consumed
			// strictly in order, so only the next one is tested.
			if (levelData[dataPos + 0] > playerTileX) {
				return;
			}
			int playerTileY = playerY >> 12;
			if (levelData[dataPos + 1] <= playerTileY) {
				int dx;
				if ((dx = playerTileX - levelData[dataPos + 0]) >= levelData[dataPos + 2]) {
					return;
				}
				int dy;
				if ((dy = playerTileY - levelData[dataPos + 1]) < levelData[dataPos + 3]) {
					enterClip(dataPos);
					// Advancing past the record makes each trigger fire at most once.
					dataPos += 12;
					return;
				}
			}
		}
	}

	private static void startSprint() {
		// Ignored while a hero sprite is present. The first call arms the player, and later calls
		// switch to state 4.
		if (heroIndex == -1) {
			if (barMax <= 0) {
				return;
			}
			if (armed) {
				setState(4, 4);
			} else {
				armed = true;
				if (clipActive) {
					setState(3, 4);
				} else {
					setState(16, 4);
				}
			}
			comboX = 0;
			comboY = 0;
		}
	}
}
