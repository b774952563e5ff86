import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	private static long[] timers = new long[2];

	private static int[] intFlags = new int[2];
	
	static boolean inMenu;
	
	static int frameCount;
	
	public static int level;
	
	public static boolean soundOn;
	
	private static int animTimer;
	
	private static int animFrame;
	
	public static int[] levelData;
	
	public static int barMax;
	
	public static int scoreTotal;

	private static final byte[] animCycle;
	
	private static int[][] angleTable;

	private static int entityCount;
	
	private static byte[][] entities;
	
	private static int phase;
	
	private static int activeEnemies;
	
	private static int animTick;
	
	private static int animPhase;

	private static int heroIndex;
	
	private static int[] spriteX;
	
	private static int[] spriteY;
	
	private static int[] enemyZ;
	
	private static short[] animFrames;
	
	private static short[] animTimers;
	
	private static short[] accel;
	
	private static byte[] spriteKind;

	private static byte[] enemyState;
	
	private static short[] angle;
	
	private static byte[] state;
	
	private static byte[] age;
	
	private static short[] enemyScore;
	
	private static byte[] spriteFlags;
	
	private static short[] bulletX;
	
	private static short[] bulletY;
	
	private static short[] bulletZ;
	
	private static int distanceToTarget;
	
	private static int[] entryPos;
	
	static byte[] tileFlags;
	
	static byte[] tileBits;
	
	static int bitmapStride;
	
	static Image backImage;
	
	static Graphics backGraphics;

	static int worldIndex;

	static short[] blockTypes;

	private static int camX;

	private static int camY;

	static int cameraTargetY;

	static int mapWidth;

	public static byte[] tileMap;
	
	public static long frameStartTime;
	
	public static Graphics screenGraphics;
	
	private static int playerX;
	
	private static int playerY;

	private static int cannonPower;
	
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
	
	private static boolean onLadder;
	
	static int finalRank;
	
	private static int lastEvent;

	private static void updateTiles()
	{
		// World coordinates use 4096 units per 16-pixel tile, so >>4 turns pixels into tiles and
		// >>8 turns world units into pixels.
		int camTileX = camX >> 4;
		
		int camTileY = camY >> 4;
		
		// One tick is 128 ms of frame time.
		int tick = (int) (frameStartTime >> 7);
		
		for (int index = 0; index < entityCount; index++)
		{
			byte tileX;
			
			int dx;
			
			byte tileY;
			
			int dy;

			// Only entities within 16 tiles left and above and 15 right and 19 below the camera
			// tile are animated and redrawn.
			if ((dx = (tileX = entities[index][0]) - camTileX) >= -16 && dx < 15 && (dy = (tileY = entities[index][1]) - camTileY) >= -16 && dy < 19)
			{
				int offset = (tileY + entities[index][2]) * mapWidth;

				switch (entities[index][3])
				{
				case 68:
					// Alternates between tile 68 and tile 69 on every tick.
					tileMap[offset + tileX] = (byte) (68 + (tick & 1));
					
					drawTiles(-1, -1, tileX, tileY, 1, 1);
					
					break;
				case 69:
					// Steps through a 16-entry run of levelData, moving one entry every two ticks.
					tileMap[offset + tileX] = (byte) (68 + levelData[5459 + ((tick & 31) >> 1)]);
					
					drawTiles(-1, -1, tileX, tileY, 1, 1);
					
					break;
				default:
					if (117 == entities[index][3])
					{
						if ((finalRank & 0x10) != 0)
						{
							tileMap[offset + tileX] = (byte) 117;
						}
						else
						{
							tileMap[offset + tileX] = (byte) 55;
						}
						
						drawTiles(-1, -1, tileX, tileY, 1, 1);
					}
				}
			}
		}
		
		for (int timer = 0; timer < 2; timer++)
		{
			// When a counter is at zero it waits 2000 to 6095 ms and reloads to an even value from
			// 2 to 32. Each later expiry comes 50 to 113 ms apart and counts down until zero
			// again.
			if (frameStartTime > timers[timer])
			{
				if (intFlags[timer] == 0)
				{
					timers[timer] = frameStartTime + 2000L + (nextRandom() & 0xfff);
					
					intFlags[timer] = 2 + (nextRandom() & 30);
				}
				else
				{
					timers[timer] = frameStartTime + 50L + (nextRandom() & 63);
				}
				
				intFlags[timer]--;
			}
		}
	}

	// Removes every entity inside the given tile rectangle, shifting the later ones down.
	private static void removeSpritesIn(int left, int top, int width, int height)
	{
		for (int index = 0; index < entityCount; index++)
		{
			byte entityX;

			int dx;

			byte entityY;

			int dy;
			
			// After the shift the same index holds the next entity, so index is stepped back to
			// test it too.
			if ((dx = (entityX = entities[index][0]) - left) >= 0 && dx < width && (dy = (entityY = entities[index][1]) - top) >= 0 && dy < height)
			{
				int dst = index;

				for (int src = index + 1; src < entityCount; src++)
				{
					for (int k = 0; k < entities[dst].length; k++)
					{
						entities[dst][k] = entities[src][k];
					}
					
					dst++;
				}
				
				entityCount--;
				
				index--;
			}
		}
	}

	private static int pickFrame(byte entity)
	{
		int frame;

		// The 512-unit turn is split into 8 sectors of 64, centred on multiples of 64 by the +32.
		// Sectors 1..3 set flag bit 1; all others clear it.
		if ((frame = (angle[entity] + 32 & 511) >> 6) > 0 && frame < 4)
		{
			spriteFlags[entity] |= 1;
		}
		else
		{
			spriteFlags[entity] &= -2;
		}
		
		return (animCycle[frame]);
	}

	private static void updateSpriteState(byte entity)
	{
		switch (state[entity])
		{
		case 10:
			if (bulletX[entity] <= 0)
			{
				enemyZ[entity] = -3584;
				
				scoreTotal += 350;
				
				setEntityMotion(entity, (short) (nextRandom() & 0x1ff), (short) -448, -1);
				
				spawnSprites(spriteX[entity], spriteY[entity], 32, 32, 8, false, true);
				
				spawnParticles(spriteX[entity], spriteY[entity], 8, 0, 512, 12);
				
				break;
			}
			
			// Trigger radius in world units; a cannonPower of 4 gives 32 pixels, which is 8192.
			int targetHeight = cannonPower + 28 << 8;

			int dist;
			
			if ((dist = approxDistanceFrom(spriteX[entity], spriteY[entity], playerX, playerY)) < targetHeight)
			{
				logEvent(entity, (short) targetHeight);
			}
			
			if (!checkHazard(entity, 16, 16))
			{
				int step;
				
				// Angle 0 patrols vertically and any other angle patrols horizontally, holding 3
				// tiles (12288) off the player on that axis.
				if (angle[entity] == 0)
				{
					int goal;
					
					if (playerY > spriteY[entity])
					{
						goal = playerY - 12288;
					}
					else
					{
						goal = playerY + 12288;
					}

					// The goal is kept one tile (4096) inside the bounds.
					if (goal > boundBottom - 4096)
					{
						goal = boundBottom - 4096;
					}
					else if (goal < boundTop + 4096)
					{
						goal = boundTop + 4096;
					}
					
					// Closes a quarter of the gap each frame, at most 384. A gap of 4096 gives
					// 1024, which is capped to 384.
					if ((step = goal - spriteY[entity] >> 2) > 384)
					{
						step = 384;
					}
					else if (step < -384)
					{
						step = -384;
					}
					
					spriteY[entity] += step;
				}
				else
				{
					int goal;
					
					if (playerX > spriteX[entity])
					{
						goal = playerX - 12288;
					}
					else
					{
						goal = playerX + 12288;
					}

					if (goal > boundRight - 4096)
					{
						goal = boundRight - 4096;
					}
					else if (goal < boundLeft + 4096)
					{
						goal = boundLeft + 4096;
					}
					
					if ((step = goal - spriteX[entity] >> 2) > 384)
					{
						step = 384;
					}
					else if (step < -384)
					{
						step = -384;
					}
					
					spriteX[entity] += step;
				}
				
				// Only fast moves of 256 or more toggle the low age bit.
				if (step >= 256 || step <= -256)
				{
					age[entity] = (byte) (age[entity] + 1 & 1);
					
					setState(entity, 8192);
				}
			}

			int desired;

			int diff;
			
			// Turns one step per frame the shorter way round the 16 facings: a difference of
			// -7..-1, or 8 and above, steps down; anything else steps up. The mask then wraps 16
			// to 0 and -1 to 15.
			if ((diff = (desired = 15 - ((directionBetween(spriteX[entity], spriteY[entity], playerX, playerY) - 16 & 511) >> 5)) - enemyState[entity]) >= -7 && (diff <= 0 || diff >= 8))
			{
				if (diff != 0)
				{
					enemyState[entity]--;
				}
			}
			else
			{
				enemyState[entity]++;
			}
			
			enemyState[entity] &= 15;
			
			// Fires every 60 frames. The facing turns back into an angle, so facing 4 gives
			// (16-4)*32 = 384.
			enemyScore[entity]--;
			
			if (enemyScore[entity] <= 0)
			{
				// Mask keeps facing 0 at angle 0 rather than 512.
				int newAngle = (16 - enemyState[entity] << 5) & 511;
				
				enemyScore[entity] = 60;
				
				spawnBullet(entity, newAngle);
			}
			
			break;
		case 15:
			spriteX[entity] += animFrames[entity];
			
			spriteY[entity] += animTimers[entity];
			
			enemyZ[entity] += accel[entity];
			
			enemyState[entity] = (byte) (enemyState[entity] + 1 & 15);
			
			// Gravity adds 208 per frame with a terminal value of 512. enemyZ is height, with
			// negative values above ground, so a value above zero means it has landed.
			accel[entity] += 208;
			
			if (accel[entity] > 512)
			{
				accel[entity] = 512;
			}

			if (enemyZ[entity] <= 0)
			{
				break;
			}
			
			animTick--;
			
			decrementSpawnCount();
			
			short slot = bulletY[entity];
			
			entryPos[slot] = -entryPos[slot] + 1;
			
			if (levelData[entryPos[slot]] == -1)
			{
				entryPos[slot] = -1;
			}
			
			spawnSprites(spriteX[entity], spriteY[entity], 48, 48, 6, false, true);
			
			freeSlot(entity);
		}
	}

	private static void spawnBullet(byte entity, int heading)
	{
		byte slot = allocSlot();
		
		animFrames[slot] = (short) sineOf(heading);
		
		animTimers[slot] = (short) cosineOf(heading);
		
		if (spriteKind[entity] == 74)
		{
			// Kind 74 launches from twice the offset and higher up (-4096 against -3584).
			spriteX[slot] = spriteX[entity] + (animFrames[slot] << 1);
			
			spriteY[slot] = spriteY[entity] + (animTimers[slot] << 1);
			
			enemyZ[slot] = -4096;
		}
		else
		{
			spriteX[slot] = spriteX[entity] + animFrames[slot];
			
			spriteY[slot] = spriteY[entity] + animTimers[slot];
			
			enemyZ[slot] = -3584;
		}
		
		// Rounds the heading to one of 16 facings. Facings above 8 are mirrored to 16 minus the
		// facing and flagged with bit 1.
		enemyState[slot] = (byte) ((528 - heading & 511) >> 5);
		
		if (enemyState[slot] > 8)
		{
			enemyState[slot] = (byte) (16 - enemyState[slot]);
			
			spriteFlags[slot] |= 1;
		}
		
		spriteKind[slot] = 75;

		byte tileFlag;

		// A start tile with flag bit 2 marks the shot with sprite flag 4.
		if (((tileFlag = tileFlags[tileMap[(spriteY[slot] >> 12) * mapWidth + (spriteX[slot] >> 12)] & 255]) & 2) != 0)
		{
			spriteFlags[slot] |= 4;
		}
	}

	private static void updateEnemyAi(byte entity)
	{
		if (entity == heroIndex)
		{
			// The hero entity follows the player one unit lower so it sorts in front, except in
			// phase 12.
			enemyState[entity] = 29;
			
			if (phase != 12)
			{
				spriteX[entity] = playerX;
				
				spriteY[entity] = playerY + 1;
				
				return;
			}
		}
		else
		{
			switch (state[entity])
			{
			case 2:
				byte ageFrame = age[entity];
				
				age[entity]++;
				
				// Death animation: frames 0..2 show their own image, frames 3..12 hold image 28,
				// and frames 13..20 blink by clearing flag bit 2 on odd frames.
				if (ageFrame < 21)
				{
					if (ageFrame > 2)
					{
						if (ageFrame > 12 && (ageFrame & 1) != 0)
						{
							spriteFlags[entity] &= -3;
							
							break;
						}
						
						ageFrame = 2;
					}
					
					enemyState[entity] = (byte) (ageFrame + 26);
					
					break;
				}
				
				activeEnemies--;
				
				decrementSpawnCount();
				
				// Only the last enemy of a wave, with a clip column set, respawns. It becomes kind
				// 4 at the centre column of that tile, 15/16 of a tile down.
				if (animPhase != 0 || clipSubCount == 0)
				{
					freeSlot(entity);
					
					break;
				}
				
				spriteX[entity] = (clipSubCount << 12) + 2048;
				
				spriteY[entity] = (clipSubStart << 12) + 3840;
				
				spriteKind[entity] = 4;
				
				enemyState[entity] = 3;
				
				enemyScore[entity] = 0;
				
				animFrames[entity] = 0;
				
				animTimers[entity] = (short) (enemyState[entity] + 3);
				
				if (level != 0)
				{
					break;
				}
				
				runScriptAt(11);
				
				break;
			case 7:
			case 23:
				int playerDist;
				
				if ((playerDist = approxDistance(spriteX[entity], spriteY[entity])) < 8192)
				{
					logEvent(entity, (short) 5632);
				}

				int targetX = bulletY[entity] << 8;

				int targetY = bulletZ[entity] << 8;

				int targetDist;
				
				// The waypoint is re-picked when it has drifted outside 40..80 pixels of the
				// player.
				if ((targetDist = approxDistance(targetX, targetY)) > 20480 || targetDist < 10240)
				{
					pickDirection(entity);
					
					targetX = bulletY[entity] << 8;
					
					targetY = bulletZ[entity] << 8;
				}
				
				if (bulletX[entity] == -1)
				{
					chaseOrWander(entity);
					
					break;
				}
				
				angle[entity] = directionBetween(spriteX[entity], spriteY[entity], targetX, targetY);
				
				updateAnimFrame(entity, pickFrame(entity));
				
				// Within 5 pixels (1280) of the waypoint it switches to state 10.
				if (distanceToTarget < 1280)
				{
					age[entity] = 0;
					
					state[entity] = 10;
					
					enemyScore[entity] = 10;
					
					break;
				}

				int speed;
				
				if (state[entity] == 23)
				{
					enemyScore[entity]--;
					
					if (enemyScore[entity] == 0 || playerDist > 12800)
					{
						state[entity] = 7;
					}

					if ((spriteFlags[entity] & 8) == 0)
					{
						speed = 384;
					}
					else
					{
						speed = 512;
					}
				}
				else
				{
					// State 23 moves at 384, or 512 with flag 8. State 7 charges at 640.
					speed = 640;
				}

				int nx;

				if ((nx = spriteX[entity] + (sineOf(angle[entity]) * speed >> 10)) < boundLeft)
				{
					nx = boundLeft;
				}
				else if (nx > boundRight)
				{
					nx = boundRight;
				}
				
				int cellX = (nx >> 12) - bonusTimer;
				
				int cellY = (spriteY[entity] >> 12) - bonusCount;

				// X and Y are tested separately so a wall on one axis still lets the sprite slide
				// along the other. If X is blocked, cellX goes back to the column actually
				// occupied before the Y test.
				if ((blockGrid[cellY][cellX] & 1) == 0)
				{
					spriteX[entity] = nx;
				}
				else
				{
					cellX = (spriteX[entity] >> 12) - bonusTimer;
				}

				int ny;

				if ((ny = spriteY[entity] + (cosineOf(angle[entity]) * speed >> 10)) < boundTop)
				{
					ny = boundTop;
				}
				else if (ny > boundBottom)
				{
					ny = boundBottom;
				}
				
				int cellY2 = (ny >> 12) - bonusCount;
				
				if ((blockGrid[cellY2][cellX] & 1) == 0)
				{
					spriteY[entity] = ny;
				}
				
				break;
			case 8:
				accel[entity] += 384;
				
				spriteX[entity] += animFrames[entity];
				
				spriteY[entity] += animTimers[entity];
				
				enemyZ[entity] += accel[entity];
				
				enemyState[entity] = 13;
				
				if (enemyZ[entity] <= 0)
				{
					break;
				}
				
				// Landing from the jump picks a waypoint and resumes state 7.
				pickDirection(entity);
				
				state[entity] = 7;
				
				break;
			case 10:
				chaseOrWander(entity);
				
				break;
			case 14:
				// Angle here is a sector index (0, 2, 4 or 6 for up, right, down and left), not a
				// 512-unit angle.
				switch (angle[entity])
				{
				case 0:
					spriteY[entity] -= 640;
					
					break;
				case 2:
					spriteX[entity] += 640;
					
					break;
				case 4:
					spriteY[entity] += 640;
					
					break;
				case 6:
					spriteX[entity] -= 640;
					
					break;
				default:
					break;
				}

				byte direction = animCycle[angle[entity]];
				
				if (angle[entity] == 2)
				{
					spriteFlags[entity] |= 1;
				}
				
				updateAnimFrame(entity, direction);
				
				// enemyScore counts the walk frames. The key is only consumed once the sprite is
				// inside the bounds.
				if (enemyScore[entity] == 0)
				{
					if (!isInBounds(entity))
					{
						break;
					}
					
					consumeKey(bulletY[entity]);
					
					pickDirection(entity);
					
					state[entity] = 7;
					
					break;
				}
				
				enemyScore[entity]--;
				
				break;
			case 15:
				int frameIndex;
				
				if ((frameIndex = age[entity] >> 2) > 2)
				{
					frameIndex = 2;
				}
				
				enemyState[entity] = (byte) (26 + frameIndex);
				
				spriteX[entity] += animFrames[entity];
				
				spriteY[entity] += animTimers[entity];
				
				enemyZ[entity] += accel[entity];
				
				accel[entity] += 384;

				if (bulletY[entity] == 1)
				{
					handleTriggers(entity);
				}
				
				if (collidesWithTerrain(entity))
				{
					switch (worldIndex)
					{
					case 2:
						if (!onLadder)
						{
							bounceSprite(entity);
						}
						
						break;
					case 0:
					case 4:
						if (onLadder)
						{
							scoreTotal += 100;
							
							state[entity] = 17;
							
							enemyScore[entity] = 6;
							
							accel[entity] = 0;
							
							enemyState[entity] = 31;
							
							MenuScreens.playSound(8);
						}
						
						bounceSprite(entity);
						
						break;
					case 1:
					case 3:
					default:
						if (worldIndex == 3 && (onLadder || animTimers[entity] > 0) && enemyZ[entity] <= -2048)
						{
							MenuScreens.playSound(4);
							
							state[entity] = 21;
							
							spriteY[entity] -= 3584;
							
							enemyState[entity] = 29;
							
							if (animTimers[entity] > 0)
							{
								bulletX[entity] = 500;
							}
							else
							{
								bulletX[entity] = (short) ((spriteY[entity] >> 12) - 1);
							}
							
							break;
						}
						
						bounceSprite(entity);
					}
				}
				
				if (bulletY[entity] == 1 && enemyZ[entity] < 2048)
				{
					setState(entity, 4096);
				}

				if (enemyZ[entity] <= 0)
				{
					age[entity]++;
					
					break;
				}
				
				enemyZ[entity] = 0;

				if (state[entity] == 17)
				{
					age[entity]++;
					
					break;
				}
				
				// On each landing, vertical speed reverses at a quarter and ground speed loses a
				// third, so 300 becomes 200. bulletX counts the remaining bounces.
				accel[entity] = (short) (-accel[entity] >> 2);
				
				animFrames[entity] -= animFrames[entity] / 3;
				
				animTimers[entity] -= animTimers[entity] / 3;
				
				bulletX[entity]--;

				if (bulletX[entity] == 0)
				{
					if ((spriteFlags[entity] & 8) != 0)
					{
						scoreTotal += 100;
					}
					else
					{
						scoreTotal += 50;
					}
					
					state[entity] = 2;
					
					// Age 12 enters the blinking part of the state 2 animation.
					age[entity] = 12;
				}
				
				age[entity]++;
				
				break;
			case 17:
				if ((enemyScore[entity] & 1) == 0)
				{
					enemyState[entity] = 31;
				}
				else
				{
					enemyState[entity] = 28;
				}
				
				enemyZ[entity] += accel[entity];
				
				if (enemyZ[entity] > 0)
				{
					enemyZ[entity] = 0;
				}
				else
				{
					accel[entity] += 192;
				}
				
				if (enemyScore[entity] > 0)
				{
					enemyScore[entity]--;
					
					break;
				}
				
				state[entity] = 2;
				
				// Age 21 makes state 2 finish the removal on the next frame.
				age[entity] = 21;
				
				break;
			case 21:
				age[entity] = (byte) (age[entity] + 1 & 3);
				
				enemyState[entity] = 29;
				
				spriteX[entity] += animFrames[entity];
				
				spriteY[entity] += animTimers[entity];

				// Ground speed moves 128 per frame toward zero.
				if (animFrames[entity] < 0)
				{
					animFrames[entity] += 128;
				}
				else if (animFrames[entity] > 0)
				{
					animFrames[entity] -= 128;
				}
				
				if (animTimers[entity] < 0)
				{
					animTimers[entity] += 128;
				}
				else if (animTimers[entity] > 0)
				{
					animTimers[entity] -= 128;
				}
				
				enemyZ[entity] += accel[entity];
				
				accel[entity] += 384;
				
				if (accel[entity] > 2560)
				{
					accel[entity] = 2560;
				}

				int screenY;

				// Removed once it falls more than 332 pixels below the camera.
				if ((screenY = spriteY[entity] + enemyZ[entity] >> 8) - camY > 332)
				{
					activeEnemies--;
					
					decrementSpawnCount();
					
					freeSlot(entity);
					
					break;
				}

				int row;
				
				if (angle[entity] == 0 && (row = screenY >> 4) < bulletX[entity])
				{
					bulletX[entity] = (short) row;
				}
			}
		}
	}

	private static void decrementSpawnCount()
	{
		animPhase--;

		if (animPhase == 0)
		{
			clipActive = false;
			
			// The grid is dropped when the count reaches zero, so code that indexes blockGrid must
			// only run while the count is positive.
			blockGrid = (byte[][]) null;
			
			if (!inMenu)
			{
				animTimer = 36;
				
				animFrame = 0;
			}

			if (lastEvent != -1)
			{
				clearCellsFromList(lastEvent);
			}
		}
	}

	// Pushes the sprite back out of the tile it ran into and reverses its velocity at half speed.
	private static void bounceSprite(byte entity)
	{
		if (animFrames[entity] < 0)
		{
			// The mask snaps to a tile edge (4096 units per tile). Moving left places the sprite
			// at the start of the next tile; moving right places it one pixel (256) before the
			// current tile.
			spriteX[entity] = (spriteX[entity] & 0xfff000) + 4096;
		}
		else if (animFrames[entity] > 0)
		{
			spriteX[entity] = (spriteX[entity] & 0xfff000) - 256;
		}
		
		if (animTimers[entity] < 0)
		{
			spriteY[entity] = (spriteY[entity] & 0xfff000) + 4096;
		}
		else if (animTimers[entity] > 0)
		{
			spriteY[entity] = (spriteY[entity] & 0xfff000) - 256;
		}
		
		// The shift rounds negative values down, so -3 becomes -2 before the sign flip; 300
		// becomes 150 and then -150.
		animFrames[entity] >>= 1;
		
		animTimers[entity] >>= 1;
		
		animFrames[entity] = (short) (-animFrames[entity]);
		
		animTimers[entity] = (short) (-animTimers[entity]);
	}

	private static void chaseOrWander(byte entity)
	{
		int targetAngle;

		if ((targetAngle = lineOfSightAngle(spriteX[entity], spriteY[entity])) != -1)
		{
			angle[entity] = (short) targetAngle;
		}

		int frame;

		enemyState[entity] = (byte) ((frame = pickFrame(entity)) + frame + 16);

		if (targetAngle == -1)
		{
			pickDirection(entity);
			
			age[entity] = 0;
			
			if (bulletX[entity] != -1)
			{
				state[entity] = 7;
			}
		}
		else if (distanceToTarget < 22528 && distanceToTarget > 8192)
		{
			if ((spriteFlags[entity] & 8) == 0)
			{
				age[entity]++;

				if ((age[entity] & 1) == 0)
				{
					drainFuel(10);
				}
			}
			else
			{
				enemyScore[entity]--;
				
				if (enemyScore[entity] == 0)
				{
					spawnBullet(entity, angle[entity]);
					
					enemyScore[entity] = 45;
				}
			}
		}
		else
		{
			if (state[entity] == 10)
			{
				if (distanceToTarget <= 10240)
				{
					state[entity] = 23;
					
					enemyScore[entity] = 20;
				}
				else
				{
					state[entity] = 7;
					
					age[entity] = 0;
					
					pickDirection(entity);
				}
				
				return;
			}
			
			age[entity] = 0;
		}
	}

	// Returns the heading from the point to the player, or -1 if a blocking tile lies between them.
	private static int lineOfSightAngle(int x, int y)
	{
		int hit = 0;
		
		short heading = directionBetween(x, y, playerX, playerY);

		// The step count is the longer axis in tiles. The loop still takes one step when both
		// points share a tile.
		int dxTiles = Math.abs(x - playerX) >> 12;

		int dyTiles = Math.abs(y - playerY) >> 12;

		int steps;
		if (dxTiles > dyTiles)
		{
			steps = dxTiles;
		}
		else
		{
			steps = dyTiles;
		}

		int stepX = sineOf(heading) << 2;

		int stepY = cosineOf(heading) << 2;

		do
		{
			x += stepX;
			
			y += stepY;

			byte flags;
			
			// Tiles with flag bit 128 are skipped; otherwise flag bits 1 or 16 block the line.
			if (((flags = tileFlags[tileMap[(y >> 12) * mapWidth + (x >> 12)] & 255]) & 128) == 0)
			{
				hit = ((flags & 17) != 0 ? 1 : 0);
			}

			steps--;
		}
		while (hit == 0 && steps > 0);

		if (hit != 0)
		{
			return -1;
		}
		
		return heading;
	}

	// Cheap distance estimate to the player: the longer axis plus a quarter of the shorter one.
	private static int approxDistance(int x, int y)
	{
		int dx;

		if ((dx = playerX - x) < 0)
		{
			dx = -dx;
		}
		
		int dy;

		if ((dy = playerY - y) < 0)
		{
			dy = -dy;
		}

		// At dx = dy = 4096 this gives 5120, against a true 5793, so diagonals read about 12%
		// short.
		if (dy > dx)
		{
			return (dy + (dx >> 2));
		}
		
		return (dx + (dy >> 2));
	}

	private static int approxDistanceFrom(int x1, int y1, int x2, int y2)
	{
		int dx;
		
		if ((dx = x1 - x2) < 0)
		{
			dx = -dx;
		}

		int dy;
		
		if ((dy = y1 - y2) < 0)
		{
			dy = -dy;
		}

		if (dy > dx)
		{
			return (dy + (dx >> 2));
		}
		
		return (dx + (dy >> 2));
	}

	// Picks a free grid cell around the player as the entity's next waypoint and reserves it; -1 if none fits.
	private static byte pickDirection(byte entity)
	{
		short bearing;

		int bearingIndex;
		
		// Adding 288 (half a turn plus half a sector) gives the sector on the entity's side of the
		// player, rounded to one of 8.
		byte dir = (byte) (bearingIndex = ((bearing = directionBetween(spriteX[entity], spriteY[entity], playerX, playerY)) + 288 & 511) >> 6);
		
		if (bulletX[entity] != -1)
		{
			// Releases the reservation bit (2) on the 3x3 cells around the previous waypoint
			// before a new one is searched for.
			int cellX = (bulletY[entity] >> 4) - bonusTimer;

			int cellY = (bulletZ[entity] >> 4) - bonusCount;

			for (int dyCell = -1; dyCell < 2; dyCell++)
			{
				int row;

				if ((row = dyCell + cellY) >= 0 && row < clipRows)
				{
					for (int dxCell = -1; dxCell < 2; dxCell++)
					{
						int col;

						if ((col = dxCell + cellX) >= 0 && col < clipCols)
						{
							blockGrid[row][col] = (byte) (blockGrid[row][col] & 253);
						}
					}
				}
			}
		}
		
		int step;

		// Searches the 8 sectors in a random direction, plus or minus one. Reaching the start
		// sector again ends the search with -1.
		if ((step = nextRandom() & 1) == 0)
		{
			step--;
		}

		do
		{
			int candidateX;

			if ((candidateX = angleTable[dir][0] + playerX) > boundLeft && candidateX < boundRight)
			{
				int tileX = candidateX >> 12;

				int candidateY;

				if ((candidateY = angleTable[dir][1] + playerY) > boundTop && candidateY < boundBottom)
				{
					int tileY = candidateY >> 12;

					int gridCol = tileX - bonusTimer;

					int gridRow = tileY - bonusCount;

					// Only a cell with neither the blocked bit nor the reserved bit is taken. The
					// bounds box must lie inside blockGrid, because the row and column are not
					// range checked here.
					if (blockGrid[gridRow][gridCol] == 0)
					{
						int centerX = (tileX << 4) + 8;

						int centerY = (tileY << 4) + 8;

						int dist;

						// A waypoint must be 40 to 80 pixels (10240 to 20480) from the player and
						// in the player's line of sight.
						if ((dist = approxDistanceFrom(centerX << 8, centerY << 8, playerX, playerY)) < 20480 && dist > 10240 && lineOfSightAngle(centerX << 8, centerY << 8) != -1)
						{
							angle[entity] = directionBetween(spriteX[entity], spriteY[entity], playerX, playerY);

							// The waypoint is stored as pixel coordinates of the tile centre.
							// Readers shift it left by 8 to get world units.
							bulletY[entity] = (short) centerX;

							bulletZ[entity] = (short) centerY;

							for (int dyCell = -1; dyCell < 2; dyCell++)
							{
								int row;

								if ((row = dyCell + gridRow) >= 0 && row < clipRows)
								{
									for (int dxCell = -1; dxCell < 2; dxCell++)
									{
										int col;

										if ((col = dxCell + gridCol) > 0 && col < clipCols)
										{
											blockGrid[row][col] = (byte) (blockGrid[row][col] | 2);
										}
									}
								}
							}

							break;
						}
					}
				}
			}

			if ((dir = (byte) (dir + step & 7)) == bearingIndex)
			{
				dir = -1;
			}
		}
		while (dir != -1);
		
		// bulletX holds the chosen sector, or -1 when there is no waypoint. Other states test it
		// for -1.
		bulletX[entity] = (short) dir;
		
		return dir;
	}

	private static boolean isInBounds(byte entity)
	{
		if (spriteX[entity] < boundLeft)
		{
			return false;
		}
		
		if (spriteX[entity] > boundRight)
		{
			return false;
		}
		
		if (spriteY[entity] < boundTop)
		{
			return false;
		}

		// The bottom edge is exclusive, while the other three edges count as inside.
		if (spriteY[entity] < boundBottom)
		{
			return true;
		}
		
		return false;
	}
}
