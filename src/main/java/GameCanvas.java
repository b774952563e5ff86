import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas extends Canvas implements Runnable
{

	public static long lastTime = 0;		

	private boolean initialized = false;

	public final void run() {		
		// repaint only queues a paint.
		repaint(0,0,Hulk.canvas.getWidth(),Hulk.canvas.getHeight());	
		sleepFrame(0x43);  	
	}

    	protected final void showNotify() {    	
        // Reset so the time spent hidden is not treated as an overrun frame.
        lastTime = System.currentTimeMillis(); 
		if(!initialized) {			
	    	initialized = true;
		    gameState = 0;
		    random = new Random(System.currentTimeMillis());
		    // randomTable gets 16-bit random values once. The Random is then dropped, so the game's
		    // later randomness comes from nextRandom.
		    for(int i=0; i < randomTable.length; i++)
		    	randomTable[i] =(short) (random.nextInt() & 0xFFFF);
		    randomIndex = 0;	
			random = null;			
			loadResources(); 
			initWaypointOffsets();
			// backImage is a wrapping tile cache of 16x20 tiles of 16 px, a little larger than the
			// 240x300 view, so scrolling only redraws the newly exposed strip.
			backImage = Image.createImage(256,320);
			backGraphics = backImage.getGraphics();
			triggered = new boolean[0x5b];
		} else {
		    // Restart the menu state timer so the hidden time is not counted.
		    if(gameState == 1)
			    MenuScreens.egStartTime =lastTime;
		}
		// Releases may be missed while hidden, so held and pending keys are dropped.
		clearInput();
		Hulk.running = true;	
    	}

	protected final void hideNotify() {
		// Gameplay opens the same message box as key 256.
		if(gameState  == 3) {
			openPauseBox(true);
		} else {
			if(gameState == 1) {
			    MenuScreens.stopTheme();
			    MenuScreens.showResumePrompt();
			}
		}
	}	
	public final void paint(Graphics graphics) {
		if(initialized) 
		    try {
		    	render(graphics);
		    } catch(Exception e) { }
	}
	
	private void render(Graphics g) {
		screenGraphics = g;
		MenuScreens.grpScreen = screenGraphics;		
		// The fonts exist once MenuScreens.init has run; MicroEmulator takes no null font.
		if(MenuScreens.fntNormalSize != null)
			screenGraphics.setFont(MenuScreens.fntNormalSize);
		frameStartTime = System.currentTimeMillis();
		// States: 0 set up the menu and go to 1, 1 menu, 3 gameplay, 2 menu drawn over the game
		// frame when menuKind < 5.
		switch(gameState) {
		case 0: 
			MenuScreens.init();
			gameState = 1;			
			break;

		case 1: 
			MenuScreens.tick();
			break;

		case 3:	
		       if(challengeMode)
		    	 if(clipActive || MenuScreens.frozenSeconds != 0L || triggerPos < triggerEnd || enemyCount != 0) {
                     if(MenuScreens.frozenSeconds != 0L)
                    	 showResults(36);
		    	 } else {
		             // frozenSeconds, in seconds, doubles as a done flag: once it is nonzero later
		             // frames show results instead.
		             MenuScreens.frozenSeconds = (frameStartTime - MenuScreens.startTime) / 1000L;
		             scoreTotal += 1000;
		    	 } 
		    // While the camera pans or a text box is open, the player, triggers and objects are not
		    // updated.
		    if(cameraPhase != 0) {
		    	updateCamera();
		    	if(textBoxState != 0) 
		    		advanceText();
		    	else
		    		updateSprites();
		    } else
		    	if(textBoxState != 0) {
		    		advanceText();
		    	} else {				
				    updatePlayer();
					updateSprites();
					checkTriggers();					
					if(clipActive) {						
				  	  // The bounds are inclusive on the left and top and exclusive on the right
				  	  // and bottom. fightBannerShown makes the banner show only once.
				  	  if(phase != 3 && playerX >= boundLeft && playerX < boundRight && playerY >= boundTop && playerY < boundBottom) {
			                 if(!strongForm) 
			            	     toggleForm();
	                         if(!fightBannerShown && !challengeMode) {	                       	
    		                	bannerText = 38;
		                	    bannerTicks = 0;
	                         	fightBannerShown = true; 
	                         }
		    			}
						stepClipEntries();
		    		}		    	
				    updateObjects();				
					if(strongForm && consumeKey(2048) && carriedSlot == -1 && (phase == 7 || phase == 6 || phase == 13)) {
				        setState(20, facingDir);
				    	moveX = moveY = 0;
			        }
					centerCamera();
				}
				// Fires once, on the frame redrawDelay reaches 0.
				if(redrawDelay > 0 && --redrawDelay == 0) {

		    		drawObjectAt(redrawRecord, true);
			    	if(redrawParticleFrame != -1) { 
			    		// Positions are 4096 units per 16 px tile, so x<<12 plus w<<11 is the
			    		// object centre; e.g. x=3, w=2 gives 16384, tile 4.
			    		spawnParticles((levelData[redrawRecord + 0] << 12) + (levelData[redrawRecord + 2] << 11),	
			    			 (levelData[redrawRecord + 1] << 12) + (levelData[redrawRecord + 3] << 11),
			    			12, facingDir << 6, 0x200, redrawParticleFrame);
					    redrawParticleFrame = -1;						
					} 
				}	
				updateAnimatedCells();			
				drawBackground();					
				if(textBoxState == 0)	
				    updateState();
				drawObjects();
				drawHud();				
				// Like redrawDelay, this fires once, when endTimer reaches 0.
				if(endTimer > 0 && --endTimer == 0) {
			    	runScriptAt(89);
			    	spawnBusterBot(36, 5);
				    spawnBusterBot(12, 5);
				    spawnBusterBot(24, 0);
				    goalCount = 0;
				    bannerText = 38;
				    bannerTicks = 0;
				} 
				if(levelDone && textBoxState == 0)
					if(worldIndex == 3) {
				    	MenuScreens.unlockedLevels = 5;
				    	MenuScreens.writeSave();
				    	MenuScreens.showMainMenu(0);
				    } else {
						worldIndex++;
				    	checkpoint = 0;
				    	MenuScreens.savedCheckpoint = 0;
				    	stageIndex = 0;
				    	playerHealth = 0xac00;
				    	saveProgress();
				    	MenuScreens.startLevel();
    				}
			break;

		case 2: 
			if(MenuScreens.menuKind < 5) {
				drawBackground();
				drawObjects();
				drawHud();
			} 
			MenuScreens.paint(g);
			break;

		default: 
			break;
		}
		frameCount++;
		if(gameState  == 3 && consumeKey(0x100)) 
			openPauseBox(true);        
	}
		
	private void updatePlayer() {		
		if(freeMove) {			
			if(consumeKey(0x1000)) {
				freeMove = false;			   
				// >>12 turns a position into a tile index; bit 2 of the tile's flags is the
				// layer that onHighGround tracks.
				int x = playerX >> 12;
				int y = playerY >> 12;
				int v = tileFlags[tileMap[y*mapWidth+x]&0xff]&2;
				onHighGround = v != 0;
			} else {
				// Moves one whole tile per frame, in only one direction at a time.
				if(isHeld(0x10)) 
					 playerX -= 4096;
				else 
				  if(isHeld(0x20))
					 playerX += 4096;
				   else
				 	 if(isHeld(0x40))
					 	 playerY -= 4096;						   
					 else 
					    if(isHeld(0x80))
					        playerY += 4096;			    
					    else 
					      if(consumeKey(0x200))
							toggleForm();
			    centerCamera();
			}
			return;
		}
		if(Hulk.cheatsEnabled && consumeKey(0x1000)) {
			cheatWalk = true;
			// The walk goes on from cheatWalkScript even where that script already fired in play.
			triggered[cheatWalkScript] = false;
			runScriptAt(cheatWalkScript);
		}		
		if(inSlide) {
		    moveY = 0;			
			if(phase == 9) {
			        if(isHeld(0x40))
			            moveY = -512;
			        else 
			          if(isHeld(128))
			        	  moveY = 512;
			}
		} else {
			// Pushes the player 597 units per frame opposite to the direction in facingDir (0 up, 2
			// right, 4 down, 6 left).
			if(phase == 19) {
				switch(facingDir) {
				case 0:
					playerY += 597;
					playerFrame = 0;
					break;
				case 2:
				    playerX -= 597;
				    playerFrame = 1;
				    break;
				case 4:
					playerY -= 597;
					playerFrame = 2;
					break;					
				default:
					playerX += 597;
				    playerFrame = 1;
				}
				if(strongForm) 
					if(carriedSlot != -1) 
						playerFrame = 26 + (playerFrame << 3) + 7;
					else						
						playerFrame += 76;					
				else 
					if(spriteFrame[0] != 19 || (frameCount & 1) != 0)
						playerFrame += 16;
					else										
					    playerFrame += 19;
				// playerZ starts negative and rises by a growing playerDz; the phase ends when
				// it reaches 0.
				playerZ += playerDz;
				if(playerZ >= 0) {
					playerZ = 0;
			    	setState(6, facingDir);
			    	if(worldIndex == 3) {
					    runScriptAt(0x54);
					    return;
					}
				} else
					playerDz += 384;
				return;
			} 			
			if(phase == 8) {
				playerZ += playerDz;				
				playerDz += 208;
				if(playerZ > 0) {
				    setState(6, facingDir);
				    MenuScreens.playSound(0);
				    playerZ = 0;
				    moveX = moveY = 0; 
				}
			} else 
				if(phase == 7 || phase == 6 || phase == 13) {
					// 1024 units is 4 px per frame; with no direction held, state 6 keeps the
					// current direction.
					moveX = moveY = 0;
				    if(isHeld(0x40)) {
				        setState(7, 0);
				    	moveY = -1024;
				    } else {
				    	if(isHeld(0x80)) {
				    		setState(7, 4);
				    		moveY = 1024;
				    	} else {
				    		if(isHeld(0x10)) {
				    			setState(7, 6);
				    			moveX = -1024;
				    		} else {
				    			if(isHeld(0x20)) {
				    				setState(7, 2);
				    				moveX = 1024;
				    			}else {
				    				setState(6, facingDir);
				    				if(strongForm) {
										// Only the 2048 and 512 bits, if held.
										int dirMask = heldKeys & 0xa00;
					    				if(consumeKey(0x800) || (carriedSlot != -1 && consumeKey(0x200))) {
						    				if(carriedSlot != -1)
		  		   	 			  		    	setState(15, facingDir);
			    		   	 	  		    else if(targetCount > 0)
   			    		   	 	 				grabTarget();
				   		    			    // With no target found, the held bits are set pending
				   		    			    // again so the lock is retried next frame.
				   		    			    if(carriedSlot == -1) {
			   				    				pendingKeys |= dirMask;
			   				    				heldKeys |= dirMask;
				   		    			    }
					    				} else {
					    		 		    if(consumeKey(0x200)) {
					    		 		    	if(carriedSlot == -1) {
								    				 setState(10, facingDir);
										    		 if(targetCount > 0)
									    				phaseTime++;
						    		 		    }		
		   				    				}
				    				}
				    			}
				    		}
				    	}
				    }
				}
			}
		}
		// Phases 8, 11, 12 and 15 move without tile collision. A blocked move does not apply the
		// step.
		if(phase != 8 && phase != 12 && phase != 15 && phase != 11 && resolveTileMove(playerX + moveX, playerY + moveY)) {
			if(moveY > 0)
				playerY = (playerY & 0xffff000) + 0xc00;
			if(phase != 13 && phase != 19) 
				setState(6, facingDir);
			else
				return;			
		} else {
			playerX += moveX;
			playerY += moveY;
		}
	}
	
	/**
	 * Stops at the first match; kinds 74, 78 and 9 are never locked. distanceToTarget is read
	 * right after directionBetween.
	 */
	private static void grabTarget() {
		for(int i = 0; i < targetCount && carriedSlot == -1; i++) {
		  byte id = targetIds[i];
		  if(spriteKind[id] != 74 && spriteKind[id] != 78 && spriteKind[id] != 9) {
			short dir = directionBetween(spriteX[id], spriteY[id], playerX, playerY); 
		 	if(distanceToTarget < targetReach[i]) {
		    	// Octant 0..7 of the angle, shifted by 320, then paired into a dirOrder index;
		    	// e.g. dir=0 gives octant 5, index 2, direction 0.
		    	int octant = (dir + 320 & 0x1ff) >> 6;
		    	int targetDir = dirOrder[(octant & 6) >> 1];
			    // A target in the player's own direction is locked only when nearer than 3072
			    // units.
			    if(targetDir != facingDir || distanceToTarget < 3072) {
				   carriedSlot = id;
				   setState(12, facingDir);
			    }
			}	 
		  }
	    }
	}

	private static void drawBackground() {
		// screen shake: jitter the camera, then keep it inside the map bounds
		if(shakeAmount > 1) {
			// shakeAmount must be over 1 here, or shakeAmount>>1 is 0 and the modulo throws; e.g.
			// 8 gives a jitter of -2..1 px per axis.
			camX += (nextRandom() & 0xff) % (shakeAmount >> 1) - (shakeAmount  >> 2);
			camY += (nextRandom() & 0xff) % (shakeAmount >> 1) - (shakeAmount  >> 2);
			// Clamp so the 240x300 view stays inside the camera bounds after jitter.
			if(camX < camMinX)
				camX = camMinX;
			else
				if(camX > camMaxX - 240)
					camX = camMaxX - 240;
			if(camY < camMinY)
				camY = camMinY;
			else
				if(camY > camMaxY - 300)
					camY = camMaxY - 300;
			shakeAmount--;
		} else {
			shakeAmount = 0;
		}
		// Only the one newly exposed tile column is drawn per call: the left edge (camX>>4) when
		// moving left, the right edge ((camX>>4)+15, at camX+240) when moving right; e.g. camX=33
		// gives columns 2 and 17.
		if(lastCamX > camX) {
			lastCamX = camX;
			int v = camX >> 4;
			if(tileColStart != v) {
				tileColStart = v;
				// Resetting the opposite edge marker makes a later move back redraw that edge,
				// since its buffer slot may have just been overwritten.
				tileColEnd = -1;
				drawTileColumn(camX);
			}
		} else if(lastCamX < camX) {
			lastCamX = camX;
			int v = (camX >> 4) + 15;
			if(tileColEnd != v) {
				tileColEnd = v;
				tileColStart = -1;
				drawTileColumn(camX + 240);
			}
		}
	    // Same scheme vertically: the top row is camY>>4 and the bottom row is 19 rows further,
	    // drawn at camY+320-16.
	    if(camY > lastCamY) {
			lastCamY = camY;
			int v = (camY >> 4) + 19;
			if(tileRowEnd != v) {
				tileRowEnd = v;
				tileRowStart = -1;
				drawTileRow(camY + 320 - 16);
			}
		} else {
			if(camY < lastCamY) {
				lastCamY = camY;
				int v = camY >> 4;
				if(tileRowStart != v) {
				    tileRowStart = v;
				    tileRowEnd = -1;
				    drawTileRow(camY);
				}
			} 
		} 

		// The view may straddle the wrap seam of backImage, so it is drawn in up to four clipped
		// pieces; e.g. camX=300 gives camX%256=44, spanX=212, and the last 28 px come from buffer
		// x 0 at screen x 212.
		int spanX =256 -  (camX % 256);  
		int spanY = 320 - (camY % 320);
		setClipRect(screenGraphics, 0, 0, spanX, spanY);
		screenGraphics.drawImage(backImage, -(camX % 256), -(camY % 320), Graphics.TOP | Graphics.LEFT);
		if(spanX < 240) {
	       setClipRect(screenGraphics, spanX, 0, 240 - spanX, spanY);
	       screenGraphics.drawImage(backImage, spanX, -(camY % 320), Graphics.TOP | Graphics.LEFT);
		}
		if(spanY < 300) {
		    setClipRect(screenGraphics, 0, spanY, spanX, 300-spanY);
		    screenGraphics.drawImage(backImage, -(camX % 256), spanY, Graphics.TOP | Graphics.LEFT);
		    if(spanX < 240) {
	                setClipRect(screenGraphics, spanX, spanY, 240-spanX, 300 - spanY);
	                screenGraphics.drawImage(backImage, spanX, spanY, Graphics.TOP | Graphics.LEFT);
		    }
		}
	}

	/**
	 * Fills all 16 buffer columns and sets the edge markers and last camera position, so
	 * drawBackground does not redraw right after.
	 */
	private static void initTileCache() {
		tileColStart = camX >> 4;
		tileColEnd = tileColStart + 15;
		tileRowStart = camY >> 4;
		tileRowEnd = tileRowStart + 19;
	    lastCamX = camX;
	    lastCamY = camY;
	    for(int i = 0; i < 16; i++) 
			drawTileColumn(camX + (i << 4));
	}

	private static void drawTileColumn(int x) {
	    Image img = MenuScreens.images[5];
	    // Align to the tile grid, then wrap into the 256 px buffer; e.g. x=300 gives 288%256=32.
	    int dstX = (x & 0xfff0) % 256;
	    int col;
		// Columns past the right edge of the map are not drawn.
		if((col = x >> 4) < mapWidth) {
			// tileMap holds two layers of mapHeight rows each; the first pass draws rows from 0,
			// the second the rows stored mapHeight further on, over it. With mapHeight 0 the step
			// is 0 and this loop never ends.
			for(int i = 0; i <= mapHeight; i += mapHeight) {
			    int y = (camY & 0xfff0) % 320;
				int row = camY >> 4;
				for(int j = 0; j < 20; j++) {				   
  					byte tile;				    

					// Tile 0 is empty and left undrawn. Low 4 bits pick the sheet column and bits
					// 4-6 the sheet row, both times 16 px; e.g. 0x23 reads the sheet at x 48, y
					// 32.
					if((tile  = tileMap[(row + i) * mapWidth + col]) != 0) {
 						int srcX = (tile & 0xf) << 4;
						int srcY = tile & 0x70;
						// Clip to the one 16x16 cell so drawing the whole sheet at an offset
						// paints only the chosen tile.
						backGraphics.setClip(dstX, y, 16, 16);
					    backGraphics.clipRect(dstX, y, 16, 16);
						// tileBits packs one bit per tile, eight per byte, first column in the
						// high bit (see bitMask); a set bit draws the tile with
						// Sprite.TRANS_MIRROR.
						if((tileBits[(row + i) * bitmapStride + (col >> 3)] & bitMask[col & 7]) != 0) 
							backGraphics.drawRegion(img, srcX, srcY, 16, 16, Sprite.TRANS_MIRROR, dstX, y, Graphics.TOP | Graphics.LEFT);
 						else  
							backGraphics.drawImage(img, dstX - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
					} 
        			row++;
					y = (y + 16) % 320;
  				}
			}
		}
	}

	private static void drawTileRow(int y) {
	    Image img = MenuScreens.images[5];
	    int dstY = (y & 0xfff0) % 320;
	    int row,col;
		if((row = y >> 4) < mapHeight) {
	   		for(int j = 0; j <= mapHeight; j += mapHeight) {
				int x = (camX & 0xfff0) % 256;
				col = camX >> 4;
				for(int i = 0; i < 16; i++) {
				    byte tile;
					if((tile = tileMap[(row + j) * mapWidth + col]) != 0) {
						int srcX = (tile & 0xf) << 4;
						int srcY = tile & 0x70;
						backGraphics.setClip(x, dstY, 16, 16);
					    backGraphics.clipRect(x, dstY, 16, 16);
						if((tileBits[(row + j) * bitmapStride + (col >> 3)] & bitMask[col & 7]) != 0) 
							backGraphics.drawRegion(img, srcX, srcY, 16, 16, Sprite.TRANS_MIRROR, x, dstY, Graphics.TOP | Graphics.LEFT);						
						else 
							backGraphics.drawImage(img, x - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
					}  
					col++;
					x = (x + 16) % 256;
			    }
			}
		}
	}
	
	public static final void openPauseBox(boolean newPause) {
		if(textBoxState == 0) {		
			MenuScreens.beginMessageBox((byte) 0);
			MenuScreens.addLocalizedMessage(24, false);
			MenuScreens.addLocalizedMessage(25, true);
			if(MenuScreens.soundOn)
				MenuScreens.addLocalizedMessage(30, true);
			else
			    MenuScreens.addLocalizedMessage(31, true);
			MenuScreens.addLocalizedMessage(14, true);
			MenuScreens.addLocalizedMessage(26, true);
	    	// Back from help or the quit box (false), the next box frame adds the time spent there.
	    	if(newPause)
	    		lastFrameTime = frameStartTime;
		}
	}

	public static int heldKeys;
	private static int pendingKeys;
	public static int gameState;
	public static long frameStartTime;
	public static long panHoldStart;
	public static Graphics screenGraphics;

 	private static Random random;
	private static int moveY;
	private static int moveX;
	private static int playerX;
	private static int playerY;
	private static short redrawDelay;
	private static int phaseTime;
	private static byte objectHits;
    public static int playerHealth;
    private static int comboCount2;
    private static int lastTileX;
    private static int lastTileY;

	public static final void resetInput()
	{
		clearInput();
	}

	public static final void clearInput()
	{
		heldKeys = pendingKeys = 0;
	}

	/**
	 * Reports a pending press once and clears only the matched bits, while isHeld reads heldKeys,
	 * which stays set until release.
	 */
	public static final boolean consumeKey(int flags)
	{
		if((pendingKeys & flags) != 0) {
			if(flags == 15) 
				pendingKeys &= 0xFFF0;
			else
				pendingKeys ^= (pendingKeys & flags);
			return true;
		}
		return false;
	}

	public static final boolean isHeld(int flags)
	{
		if((heldKeys & flags) != 0)
			return true;
		return false;
	}

	public final void keyPressed(int keyCode)
	{
		int flags = keyToMask(keyCode);
		heldKeys |= flags;
		pendingKeys |= flags;
	}

	public final void keyReleased(int keyCode)
	{
		// Clears the released key's bit from both the held and the pending masks.
		int flags = 0xFFFF ^ keyToMask(keyCode);
		heldKeys &= flags;
		pendingKeys &= flags;
	}

	/**
	 * Returns 0 for unmapped keys, so their press and release change nothing.
	 */
	private int keyToMask(int keyCode)
	{
		int mask = 0;
		if(keyCode != -22 && keyCode != 22) {
			if(keyCode == -21 || keyCode == 21) {
				if(gameState == 3) 
					mask = 2048;				
				else						
					mask = 512;				
			} else if(keyCode == KEY_POUND)
				mask = 4096;			   
		} else						
			mask = 256;	
		if(mask != 0)
			return mask;
		int action;			
		if(keyCode == KEY_NUM5)	    
			action = FIRE;			
		else
			action = this.getGameAction(keyCode);
		// Game actions FIRE, UP, DOWN, LEFT, RIGHT map to 512, 64, 128, 16, 32.
		if(action != 0)
			if(action == FIRE) 
				mask = 512;			
			else if(action == UP) 
				mask = 64;		
			else if(action == DOWN) 
				mask = 128;			
			else if(action == LEFT) 
				mask = 16;			
			else if(action == RIGHT) 
				mask = 32;			
		return mask;
	}

	/**
	 * Angle is in 512ths of a turn and must be 0..511. One quarter-turn table of 128 entries at
	 * spriteTable[1860] is mirrored for the other quarters, and the sign flips from 256 on.
	 */
	public static final int sineOf(int angle) {
		if(angle < 128)
			return 1023 - spriteTable[1860 + (127 - angle)];
		if(angle < 256)
			return 1023 - spriteTable[1860 + (angle - 128)];
		if(angle < 384)
			return -1023 + spriteTable[1860 + (383 - angle)];
		return -1023 + spriteTable[1860 + (angle - 384)];
	}

	private static int cosineOf(int angle)
	{
		// A quarter turn back is 128 steps; the mask keeps any int in 0..511.
		return sineOf(angle - 128 & 0x1ff);
	}

	public static final void clipToScreen()
	{
		screenGraphics.setClip(0, 0, 240, 300);
		screenGraphics.clipRect(0, 0, 240, 300);
	}

	// sleeps for what is left of the frame period, at most one full period
	private static void sleepFrame(long minFrameTime) {
		long actualFrameTime = System.currentTimeMillis();
		long sleepTime = minFrameTime - (actualFrameTime - lastTime);
 		// Even an overrun frame sleeps 10 ms; the cap covers a clock that moved backwards.
 		if(sleepTime < 0L) 
			sleepTime = 10L;
		if(sleepTime > minFrameTime)
			sleepTime = minFrameTime;
		try {
 			Thread.sleep(sleepTime);
		} catch(Exception e) { }
        // The period is measured from one wake-up to the next, e.g. with 67 ms and 40 ms spent, it
        // sleeps 27 ms.
        lastTime = System.currentTimeMillis();
	}

	private static int cheatWalkScript = 0;
	private static boolean cheatWalk = false;
	/**
	 * One bit per column, high bit first, matching tileBits.
	 */
	private static final byte bitMask[] = {
	    -128, 64, 32, 16, 8, 4, 2, 1
	};
	private static long[] timers = new long[2];
	private static int[] timerCounts = new int[2];
	public static int checkpoint;
	public static boolean savedStrongForm;
	public static byte[] tileMap;
	static int randomIndex;

	private static int pauseCounter;
	private static int enemyCount;
	static int finalRank;
	public static int[] levelData;
	public static int scoreTotal;
	private static final int[][] checkpointOffsets;
	private static boolean[] botPointTaken;
	private static int hitCount;
	private static int hitTimer;
	private static boolean fightBannerShown;
	private static int bannerText;
	private static int bannerTicks;
	private static int health;
	private static int[] spriteTable;
	private static int energy;
	private static int energyMax;
	private static int rage;
	private static int rageMax;
	private static final byte[] octantViews;
	private static int[][] waypointOffsets;
	private static final byte[][][] animatedTileIds;
	private static int effectCount;
	private static byte[][] animatedCells;
	private static byte[] hazardSlots;
	private static byte goalCount;
	private static final byte[][][] spriteOrigins;
	private static final short[] liftHeights;
	private static int phase;
	/**
	 * Facing direction as 0 (up), 2 (right), 4 (down) or 6 (left). "facingDir >> 1" turns it into
	 * a 0..3 row index.
	 */
	private static int facingDir;
	private static final short[][][] cameraBounds;
	private static int textBoxState;
	private static int scriptPos;
	private static int scriptDelay;
	private static final int[] frameBases;
	private static byte targetSlot;
	private static byte[] targetIds;
	private static short[] targetReach;
	/**
	 * Slot of the carried sprite, or -1 when nothing is carried.
	 */
	private static int carriedSlot;
	private static int targetCount;
	private static int[] spriteX;
	private static int[] spriteY;
	private static int[] spriteZ;
	private static short[] spriteDx;
	private static short[] spriteDy;
	private static short[] spriteDz;
	private static byte[] spriteKind;
	private static byte[] spriteFrame;
	private static byte[] spriteNext;
	private static short[] spriteHeading;
	private static byte[] spriteState;
	private static byte[] spriteAnim;
	private static short[] spriteTicks;
	private static byte[] spriteFlags;
	private static short[] spriteParamX;
	private static short[] spriteParamY;
	private static short[] spriteParamZ;
	private static byte particleCount;
	private static int[] particleX;
	private static int[] particleY;
	private static short[] particleDx;
	private static short[] particleDy;
	private static byte[] particleType;
	private static byte[] particleLife;
	private static byte particleIndex;
	private static byte particleColor;
	private static byte particleFrame;
	private static int distanceToTarget;
	private static int targetAngle;
	private static final int[][] spawnOffsets;
	private static final int[][] spawnCounts;
	private static int scriptIndex;
	private static int[] entryCursor;
	private static int waveIndex;
	private static int waveTimer;
	private static int spawnCount;
	private static int spawnLimit;
	private static final int[][] triggerOffsets;
	private static final int[][] triggerCounts;
	private static final int[][] eventOffsets;
	/**
	 * Number of event records for each world and stage. This bounds the loop over eventPending.
	 */
	private static final int[][] eventCounts;
	private static final int[] entryOffsets;
	private static final int[] entryCounts;
	private static int panEvent;
	private static int clipLeft;
	private static int scrollSpeed;
	/**
	 * Event records start at eventBase in levelData and take 12 ints each. Only events whose flag
	 * is true are checked.
	 */
	private static boolean[] eventPending;
	static byte[] tileFlags;
	static byte[] tileBits;
	static int bitmapStride;
	static Image backImage;
	static Graphics backGraphics;
	static int worldIndex;
	static int stageIndex;
	static short[] randomTable;
	private static int camX;
	private static int camY;
	static int screenOffsetX;
	static int screenOffsetY;
	static int spriteCount;
	static int objectCount;
	private static int scrollTarget;
	private static int cameraDelay;
	private static int tileRowEnd;
	private static int tileRowStart;
	private static int tileColStart;
	private static int tileColEnd;
	private static final short[] climbOutFrames;
	private static final short[][] walkFrames;
	static int mapWidth;
	static int mapHeight;
	static int mapDepth;
	private static int camMinX;
	private static int camMaxX;
	private static int camMinY;
	private static int camMaxY;
	private static int lastCamX;
	private static int lastCamY;
	private static boolean onHazardTile;
	private static int playerDz;
	private static int bonusValue;
	private static boolean[] triggered;
	private static boolean cutsceneActive;
	private static int shakeAmount;
	private static int flashTimer;
	private static boolean flashOn;
	private static int scriptCursor;
	private static int endTimer;
	private static int scriptTarget;
	private static boolean scriptRunning;

	static {
		int[] dirs = {
			0, -1, 1, 0, 0, 1, -1, 0
		};
		checkpointOffsets = new int[][]{{3562}, {3623, 3641, 3641, 3659}, {3668}, {3690}};
		botPointTaken = new boolean[8];
		octantViews = new byte[]{0, 1, 2, 3, 4, 3, 2, 1};
		animatedTileIds = new byte[][][]{{{117}}, {new byte[0], {69}, {69, 68}, {69, 68}}, {new byte[0]}, {new byte[0]},
				{new byte[0]}, {new byte[0]}, {new byte[0]}, {new byte[0]}, {new byte[0]}};
		animatedCells = new byte[50][4];
		hazardSlots = new byte[5];
		spriteOrigins = new byte[][][]{{{2, 8}}, {{22, 76}, {50, 3}, {53, 47}, {58, 3}}, {{5, 22}}, {{24, 101}}, {{-10, 11}},
				{{-10, 14}}, {{-10, 11}}, {{-10, 11}}, {{-10, 11}}};
		liftHeights = new short[]{0, -2560, -4864, -7168};
		byte[][] walkOffsets = {{0, 27, 1, 29, 0, 25, 0, 24, 0, 28, 0, 28, 0, 26, 0, 24},
				{-2, 30, -3, 28, -4, 25, -4, 28, -3, 31, -4, 28, -5, 25, -5, 27},
				{-1, 28, 0, 29, 0, 25, 0, 22, 0, 27, 0, 28, 0, 28, 0, 24}};
		cameraBounds = new short[][][]{{{0, 0, 80, 68}}, {{0, 0, 29, 80}, {29, 0, 57, 44}, {29, 44, 80, 80}, {56, 0, 80, 44}},
				{{0, 0, 80, 61}}, {{0, 0, 50, 105}}};
		textBoxState = 0;
		frameBases = new int[]{0, 2, 6, 10, 14};
		targetSlot = 0;
		targetIds = new byte[8];
		targetReach = new short[8];
		// 100 sprite slots, 16 particles and 8 active entries; loops over these arrays rely on
		// these sizes.
		spriteX = new int[100];
		spriteY = new int[100];
		spriteZ = new int[100];
		spriteDx = new short[100];
		spriteDy = new short[100];
		spriteDz = new short[100];
		spriteKind = new byte[100];
		spriteFrame = new byte[100];
		spriteNext = new byte[100];
		spriteHeading = new short[100];
		spriteState = new byte[100];
		spriteAnim = new byte[100];
		spriteTicks = new short[100];
		spriteFlags = new byte[100];
		spriteParamX = new short[100];
		spriteParamY = new short[100];
		spriteParamZ = new short[100];
		particleX = new int[16];
		particleY = new int[16];
		particleDx = new short[16];
		particleDy = new short[16];
		particleType = new byte[16];
		particleLife = new byte[16];
		// These tables are parallel, one row per entry with 9 rows and entry 1 split in four;
		// change them together.
		spawnOffsets = new int[][]{{3726}, {3820, 3854, 3920, 3968}, {3996}, {4108}, {4731}, {4973}, {5183}, {5307}, {5441}};
		spawnCounts = new int[][]{{94}, {34, 66, 48, 28}, {112}, {78}, {14}, {16}, {16}, {24}, {18}};
		triggerOffsets = new int[][]{{430}, {550, 670, 670, 778}, {838}, {910}, {4599}, {4805}, {5039}, {5259}, {5381}};
		triggerCounts = new int[][]{{10}, {10, 0, 9, 5}, {6}, {13}, {7}, {5}, {4}, {4}, {5}};
		eventOffsets = new int[][]{{1066}, {1822, 2134, 2314, 2506}, {2710}, {3250}, {4683}, {4865}, {5087}, {5307}, {5441}};
		eventCounts = new int[][]{{63}, {26, 15, 16, 17}, {45}, {26}, {4}, {9}, {8}, {0}, {0}};
		entryOffsets = new int[]{0, 85, 275, 325, 4539, 4745, 4989, 5199, 5331};
		entryCounts = new int[]{17, 38, 10, 21, 12, 12, 10, 12, 10};
		randomTable = new short[256];
		climbOutFrames = new short[]{40, 40, 41, 42, 42, 42, 43, 42};
		walkFrames = new short[][]{{0, 2, 6, 2}, {3, 5, 9, 5}, {44, 46, 50, 46}};
	}
	/**
	 * Direction codes indexed by grabTarget's paired octant.
	 */
	private static final int dirOrder[] = {
        4, 6, 0, 2
	};
	private static boolean inSlide;
	static long lastFrameTime;
	private static boolean strongForm;
	private static boolean playerMirrored;
	private static int playerZ;
 	private static boolean frozen;
	private static int playerReach;
	private static int playerFrame;
	private static byte coins;
	
	private static int boundLeft;
	private static int boundRight;
    	private static int boundTop;
	private static int boundBottom;
	private static int clipTop;
 	private static int clipCols;
	private static int clipRows;
	private static byte[][] blockGrid;
	private static int clipDropCol;
	private static int clipDropRow;
 	private static int redrawRecord;
	private static int redrawParticleFrame;
	private static boolean levelDone;
    	static boolean challengeMode;
    	private static boolean clipActive;
    	private boolean freeMove = false;
    	
    static int frameCount;
    static int challengeIndex;

	private static int helicopterTargets;
	private static int knockbackDir;
	private static int modeBannerTicks;
	private static int shownHealth;
	private static byte nextButton;
	private static int activeEnemies;
	private static int tanksAlive;
	private static int clipSpawnsLeft;
	private static int textBoxSlide;
	private static byte burstSlot;
	private static int entryBase;
	private static int clipEntryCount;
	private static int triggerPos;
	private static int triggerEnd;
	private static int eventBase;
	static int cameraTargetY;
	static int panX;
	private static int cameraPhase;
	static int layerOffset;
	private static boolean onHighGround;
	private static boolean scriptPanning;
	private static int pendingScript;
	private static boolean shadowVisible;
	private static int clipCellList;
	private static boolean turretsAwake;
	/**
	 * Head of the draw list. spriteNext[slot] holds the next slot, and -1 ends the list.
	 */
	private static byte activeHead;
	private static byte freeHead;
	private static byte nextUnused;
	static int cameraTargetX;
	private static int spawnsLeft;
	static int sectionIndex;
	static int scrollMode;
	static int globalTimer;
	private static int bonusMultiplier;
	private static int modeBannerText;
	static int panY;
	private static int animatedCellCount;
	private static int textBoxScroll;
	private static int clipFirstEntry;
	private static int clipLastEntry;
	private static int nextEntry;
	private static int lastScript;
	public static long timeStamp;

	static final void drawSprite(int dataIndex, int x, int y, int frame, int imageIndex, boolean mirrored, int entity) {
		Image image = MenuScreens.images[imageIndex];
		// Each frame record holds 6 ints: left, top, width, height, srcX, srcY. Frame 2 starts at
		// dataIndex + 12.
		int base = dataIndex + frame * 6;
		int left = spriteTable[base];
		int top = spriteTable[base + 1];
		int width = spriteTable[base + 2];
		int height = spriteTable[base + 3];
		int srcX = spriteTable[base + 4];
		int srcY = spriteTable[base + 5];
		if (mirrored) {

			// When mirrored, the anchor is measured from the right edge of the source region, so
			// the sprite flips about x.
			int drawX = x - (srcX + width - 1 - left);
			int drawY = y - (top - srcY);
			if (drawX + width < 0 || drawX >= 240 || drawY + height < 0 || drawY >= 300)
				return;
			setClipRect(screenGraphics, drawX, drawY, width, height);
			screenGraphics.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_MIRROR, drawX, drawY, Graphics.TOP | Graphics.LEFT);
			// Entity -1 draws no tile overlay. Otherwise, foreground tiles are redrawn over the
			// sprite.
			if (entity != -1) {
				if (spriteState[entity] == 21) {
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
			screenGraphics.drawImage(image, drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
			if (entity != -1) {
				if (spriteState[entity] == 21) {
					drawTileRegion(drawX, drawY, width, height, entity, 0);
				}
				drawTileRegion(drawX, drawY, width, height, entity, mapHeight);
			}
		}
	}

	// positions are in 1/4096 of a tile; >> 12 gives the tile coordinate
	private static boolean resolveTileMove(int posX, int posY) {
		int leftCol;
		int rightCol;
		int tileX;
		int tileY;
		int rowBase;
		boolean blocked = false;
		int carryingCar;
		int leftX;
		int rightX;
		if ((carriedSlot != -1 && spriteKind[carriedSlot] == 7) & true) {
			carryingCar = 1;
		} else {
			carryingCar = 0;
		}
		if (carryingCar != 0) {
			// 8192 is two tiles each side. Otherwise playerReach is in pixels: << 8 turns 7 into
			// 1792 units, a bit under half a tile.
			leftX = posX - 8192;
			rightX = posX + 8192;
		} else {
			leftX = posX - (playerReach << 8);
			rightX = posX + (playerReach << 8);
		}
		leftCol = leftX >> 12;
		rightCol = rightX >> 12;
		tileX = posX >> 12;
		tileY = posY >> 12;
		if (leftCol < 0 || rightCol >= mapWidth || tileY < 0 || tileY >= mapHeight) {
			return true;
		}
		rowBase = tileY * mapWidth;
		byte rightFlags;
		byte leftFlags;
		// The sign of moveX picks the leading edge column. With no sideways motion, both edges
		// are tested.
		if (moveX < 0) {
			leftFlags = rightFlags = tileFlags[tileMap[rowBase + leftCol] & 0xFF];
		} else if (moveX > 0) {
			leftFlags = rightFlags = tileFlags[tileMap[rowBase + rightCol] & 0xFF];
		} else {
			leftFlags = tileFlags[tileMap[rowBase + leftCol] & 0xFF];
			rightFlags = tileFlags[tileMap[rowBase + rightCol] & 0xFF];
		}
		if (moveY != 0) {
			// Probes only the interior columns, from rightCol - 1 down to leftCol + 1. Narrow spans
			// skip the loop.
			for (int span = rightCol - leftCol; span > 1 && !blocked;) {
				--span;
				byte probe;
				if (((probe = tileFlags[tileMap[rowBase + leftCol + span] & 0xFF]) & 1) != 0
						&& ((probe & 2) != 0) == onHighGround) {
					if (checkHazard(leftCol, rightCol, rowBase)) {
						return false;
					}
					blocked = true;
				}
			}
		}

		if (!blocked) {
			if (inSlide) {
				if (phase == 9) {
					if ((leftFlags & 16) == 0) {
						onHighGround = (leftFlags & 2) != 0;
						playerY += moveY;
						setState(6, facingDir);
						inSlide = false;
						return true;
					}
					if (moveY < 0 && (tileFlags[tileMap[rowBase - 2 * mapWidth + tileX] & 0xFF] & 16) == 0) {
						// The mask snaps to the tile top; 256 units is one pixel below it. The
						// mask also assumes positions stay under 4096 tiles.
						playerY = (playerY & 0xFFF000) + 256;
						setState(11, 0);
						MenuScreens.playSound(2);
						shadowVisible = false;
						moveY = 0;
					}
					return false;
				}
				return false;
			}
			if ((leftFlags & 16) == 0 && (rightFlags & 16) == 0) {
				if (onHighGround && (leftFlags & 2) == 0 && (rightFlags & 2) == 0) {
					if (!strongForm) {
						return true;
					}
					if (moveX != 0) {
						int probeX;
						if (moveX < 0) {
							probeX = leftCol - 3;
						} else {
							probeX = rightCol + 2;
						}
						if (probeX >= 0 && probeX < mapWidth - 1) {
							if ((tileFlags[tileMap[rowBase + probeX] & 0xFF] & 2) != 0) {
								if ((tileFlags[tileMap[rowBase + probeX + 1] & 0xFF] & 2) != 0) {
									if (clipActive) {
										runScriptAt(81);
										return true;
									}
									setState(8, facingDir);
									MenuScreens.playSound(2);
									playerDz = -1408;
									return false;
								}
								return true;
							} else {
								return true;
							}
						} else {
							return true;
						}
					} else if (moveY > 0) {
						int belowRow;
						// Two rows down must stay inside the first layer, which fills the first
						// half of tileMap.
						if ((belowRow = rowBase + (mapWidth << 1)) < tileMap.length >> 1) {
							byte belowLeft = tileFlags[tileMap[belowRow + leftCol] & 0xFF];
							byte belowRight = tileFlags[tileMap[belowRow + rightCol] & 0xFF];
							if ((belowLeft & 1) == 0 && (belowRight & 1) == 0) {
								MenuScreens.playSound(2);
								setState(8, 4);
								playerDz = -1024;
								onHighGround = ((belowLeft | belowRight) & 2) != 0;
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
				if (clipActive && strongForm) {
					runScriptAt(81);
					return true;
				}
				if (clipActive || carriedSlot != -1) {
					return true;
				} else {
					blocked = true;
					if ((leftFlags & 16) != 0 && (rightFlags & 16) != 0) {
						if (moveX == 0) {
							if (!strongForm) {
								runScriptAt(78);
								return true;
							} else {
								inSlide = true;
								if (moveY < 0) {
									shadowVisible = false;
									if ((tileFlags[tileMap[rowBase - 2 * mapWidth + tileX] & 0xFF] & 16) == 0) {
										moveY = 0;
										playerY &= 0xFFF000;
										setState(11, 0);
										MenuScreens.playSound(2);
									} else {
										setState(9, 0);
									}
								} else {
									moveY = 0;
									// 3839 is one unit short of 15 pixels into the tile, so the
									// player stays in this tile row.
									playerY = (playerY & 0xFFF000) + 3839;
									setState(18, 4);
									shadowVisible = false;
									MenuScreens.playSound(2);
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

		if (!strongForm) {
			if (phase == 7 && (tileFlags[tileMap[(playerY >> 12) * mapWidth + (playerX >> 12)] & 0xFF]
					& 32) != 0) {
				toggleForm();
				moveX = 0;
				moveY = 0;
				return false;
			}
		}

		int sampleRow;
		int sampleCol;
		if (!blocked) {
			if ((leftFlags & 1) == 0 && (leftFlags & 2) == 0 != onHighGround) {
				blocked = (rightFlags & 1) != 0 || (rightFlags & 2) == 0 == onHighGround;
			} else {
				blocked = true;
			}
		}
		if (blocked) {
			sampleRow = (playerY >> 12) * mapWidth;
			sampleCol = playerX >> 12;
		} else {
			sampleCol = tileX;
			sampleRow = rowBase;
		}
		byte sampleFlags = tileFlags[tileMap[sampleRow + sampleCol] & 0xFF];
		if (phase != 12 && (sampleFlags & 64) != 0) {

			int cell;
			// -1 means unset. The first contact stores facingDir, reused until the player leaves
			// flag-64 tiles.
			if (knockbackDir == -1) {
				knockbackDir = facingDir;
			}

			if ((cell = tileMap[sampleRow + sampleCol] & 0xFF) >= 68 && cell < 70) {
				setState(19, knockbackDir);
				if (strongForm) {
					MenuScreens.playSound(2);
				} else {
					MenuScreens.playSound(7);
				}
				playerDz = -832;
				spriteFrame[0] = 16;
				takeDamage(1024);
				return true;
			}
		}
		if (blocked && carryingCar == 0) {

			if (checkHazard(leftCol, rightCol, rowBase)) {
				return false;
			}

			byte wallFlags = tileFlags[tileMap[rowBase + (playerX >> 12)] & 0xFF];
			if (moveY != 0) {
				// sideways nudge around a blocking edge
				int push = 0;
				if (strongForm && (wallFlags & 16) != 0) {
					if ((leftFlags & 16) != 0) {
						push = -512;
					} else {
						push = 512;
					}
				} else if ((leftFlags & 17) == 0 && (leftFlags & 2) != 0 == onHighGround) {
					if (strongForm) {
						if (rightCol - leftCol > 1) {
							if ((wallFlags & 1) == 0 && (wallFlags & 2) != 0 == onHighGround) {
								push = -512;
							}
						} else {
							push = -512;
						}
					} else {
						push = -512;
					}
				} else if ((rightFlags & 17) == 0 && (rightFlags & 2) != 0 == onHighGround) {
					if (strongForm) {
						if (rightCol - leftCol > 1) {
							if ((wallFlags & 1) == 0 && (wallFlags & 2) != 0 == onHighGround) {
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
						probePos = newX - (playerReach << 8);
					} else {
						probePos = newX + (playerReach << 8);
					}
					byte probeFlags;
					if (((probeFlags = tileFlags[tileMap[(playerY >> 12) * mapWidth + (probePos >> 12)]
							& 0xFF]) & 1) == 0 && (probeFlags & 2) != 0 == onHighGround) {
						playerX = newX;
						if (isHeld(192)) {
							if (moveY > 0) {
								pendingKeys |= 128;
							} else {
								pendingKeys |= 64;
							}
							setState(13, facingDir);
						}
					} else {
						return true;
					}
				}
			}
		} else if ((sampleFlags & 64) == 0) {
			knockbackDir = -1;
		}
		return blocked;
	}

	private static boolean checkHazard(int left, int right, int rowBase) {
		if (worldIndex == 0 || challengeMode && challengeIndex == 0) {

			// Moving sideways, only the leading column is checked, alongside the player's own
			// column.
			if (moveX > 0) {
				left = right;
			} else if (moveX < 0) {
				right = left;
			}

			// Only the last cell is masked with 0xFF, but sign extension of the first two bytes
			// keeps bit 7 set, so the & 128 test on the raw top-layer cells still works.
			if (((tileMap[rowBase + (playerX >> 12)] | tileMap[rowBase + left]
					| tileMap[rowBase + right] & 0xFF) & 128) != 0) {

				// Bit 128 of a raw cell only qualifies the check. The hazard fires only if the
				// flags of the same cells, read at layerOffset, also have bit 128.
				int lowRow = rowBase + layerOffset;
				if (((tileFlags[tileMap[lowRow + (playerX >> 12)] & 0xFF] | tileFlags[tileMap[lowRow + left] & 0xFF]
						| tileFlags[tileMap[lowRow + right] & 0xFF]) & 128) != 0) {
					moveX = 0;
					moveY = 0;
					takeDamage(256);
					setState(19, facingDir);
					playerDz = -832;
					spriteFrame[0] = 19;
					MenuScreens.playSound(8);
					return true;
				}
			}
		}
		return false;
	}

	private static void setState(int newState, int newDir) {
		// Nothing changes during phase 2. With playerHealth at or below zero, only states 2 and 4
		// are accepted.
		if (phase != 2 && (playerHealth > 0 || newState == 2 || newState == 4)) {
			facingDir = newDir;
			// States 7 and 13 change only phase, keeping phaseTime and skipping updateState.
			if (newState != 7 && newState != 13) {
				// States 6 and 2 also stop all motion and set shadowVisible.
				if (newState == 6 || newState == 2) {
					moveX = 0;
					moveY = 0;
					playerZ = 0;
					shadowVisible = true;
				}
				phaseTime = -1;
				phase = newState;
				updateState();
			} else {
				phase = newState;
			}
		}
	}

	private static void drawTileRegion(int x, int y, int width, int height, int entity, int layerRow) {

		int widthStart;
		int rowRemain;
		Image image = MenuScreens.images[5];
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
				// The layerRow argument offsets into a second layer stacked below the first: 0
				// reads the first layer and mapHeight reads the one after it. Cell 0 is empty and
				// never drawn.
				if ((cell = tileMap[(tileRow + layerRow) * mapWidth + tileCol]) != 0) {

					byte cellFlags = tileFlags[cell & 0xFF];

					if (spriteState[entity] == 21) {
						if ((cellFlags & 128) == 0 && spriteParamX[entity] < tileRow) {
							cellFlags = 4;
						} else {
							cellFlags = 8;
						}
					}

					// A tile covers the sprite when flag 8 is clear and either flag 4 is set or
					// the tile row is at or below the entity's own tile row. For spriteState 21,
					// the flags are forced to 4 or 8 above.
					if ((cellFlags & 8) == 0 && ((cellFlags & 4) != 0 || tileRow >= entityRow)) {

						// set bit: the tile is drawn mirrored
						if ((tileBits[(tileRow + layerRow) * bitmapStride + (tileCol >> 3)] & bitMask[tileCol & 7]) != 0) {
							screenGraphics.setClip(x, y, colRemain, rowRemain);
							if (fineX != 0) {
								screenGraphics.drawRegion(image, ((cell & 15) << 4) + (16 - fineX) - colRemain,
										(cell & 112) + fineY, colRemain, rowRemain, Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
							} else {
								screenGraphics.drawRegion(image, fineX + ((cell & 15) << 4) + 16 - colRemain,
										(cell & 112) + fineY, colRemain, rowRemain, Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
							}
						} else {
							// Tileset image 5 uses the low 4 bits of the cell as the column and
							// bits 4 to 6 as row times 16. Cell 0x23 takes source x 48 and y 32.
							int pixelOffset = fineX + ((cell & 15) << 4);
							screenGraphics.setClip(x, y, colRemain, rowRemain);
							screenGraphics.drawImage(image, x - pixelOffset, y - fineY - (cell & 112), Graphics.TOP | Graphics.LEFT);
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
		if (challengeMode) {
			// Health is kept scaled by 512: 44032 is 86 << 9.
			playerHealth = 44032;
			checkpoint = 0;
			stageIndex = 0;
		} else {
			playerHealth = MenuScreens.savedHealth << 9;
			checkpoint = MenuScreens.savedCheckpoint;
		}
		for (int idx = 0; idx < botPointTaken.length; idx++) {
			botPointTaken[idx] = false;
		}
		if (checkpoint == 0) {
			playerHealth = 44032;
		}
		shownHealth = playerHealth;
		scoreTotal = 0;
		if (challengeMode) {
			helicopterTargets = 4409;
		} else {
			helicopterTargets = 4377;
		}
		for (int idx = 0; idx < triggered.length; idx++) {
			triggered[idx] = false;
		}
		inSlide = false;
		initLevelState();
		entryBase = entryOffsets[worldIndex];
		entryCursor = new int[entryCounts[worldIndex]];
		gameState = 3;
		playerZ = 0;
		playerDz = 0;
		// Runs before initTileCache, which allocates again.
		System.gc();
		initTileCache();
	}

	private static void initLevelState() {
		int hazardIndex = 0;
		byte firstGoalCount = 0;

		clipEntryCount = 0;
		turretsAwake = !challengeMode;
		endTimer = 0;
		bannerText = -1;
		clipCellList = -1;
		levelDone = false;
		scriptPanning = false;
		cameraDelay = 0;
		shakeAmount = 0;
		knockbackDir = -1;
		modeBannerTicks = 0;
		textBoxState = 0;
		textBoxSlide = 0;
		cameraPhase = 0;
		clipActive = false;
		redrawDelay = 0;
		redrawParticleFrame = -1;
		strongForm = false;
		playerReach = 7;
		goalCount = 0;
		burstSlot = -1;
		nextButton = 1;

		updateViewBounds();
		findAnimatedCells();
		// Set first so setState below is not dropped by its phase-2 guard.
		phase = 6;
		setState(6, 4);
		clearInput();

		coins = 0;
		objectHits = 0;
		activeEnemies = 0;
		tanksAlive = 0;
		clipSpawnsLeft = 0;
		targetCount = 0;
		carriedSlot = -1;
		pendingScript = -1;
		resetSlots();

		int[] counts = new int[12];
		for (int idx = 0; idx < 12; idx++) {
			counts[idx] = 0;
		}

		triggerPos = triggerOffsets[worldIndex][stageIndex];
		triggerEnd = triggerPos + triggerCounts[worldIndex][stageIndex] * 12;
		eventBase = eventOffsets[worldIndex][stageIndex];
		eventPending = new boolean[eventCounts[worldIndex][stageIndex]];
		for (int idx = 0; idx < eventPending.length; idx++) {
			eventPending[idx] = true;
		}

		if (checkpoint > 0) {
			if (worldIndex == 3 && checkpoint > 1) {
				helicopterTargets += 16;
				triggered[84] = true;
			}
			if (savedStrongForm) {
				strongForm = true;
				playerReach = 12;
			}

			// skip to the record for this checkpoint; records end with -1
			int idx = checkpoint - 1;
			// Each checkpoint record is: trigger skip count, start x, start y, direction, key/value
			// pairs, then -1.
			int scan = checkpointOffsets[worldIndex][stageIndex];
			while (idx > 0) {
				while (levelData[scan] != -1) {
					scan++;
				}
				scan++;
				idx--;
			}

			triggerPos += levelData[scan] * 12;
			playerX = levelData[scan + 1];
			playerY = levelData[scan + 2];
			setState(6, levelData[scan + 3]);
			scan += 4;

			while (levelData[scan] != -1) {
				int key = levelData[scan];
				int value = levelData[scan + 1];
				scan += 2;

				// Keys below 12 count spawn pairs of that kind already used up, skipped below. Key
				// 9 seeds goalCount, and keys 10 and 11 set the first hazardSlots index.
				if (key < 12) {
					counts[key] = value;
					if (key == 11 || key == 10) {
						hazardIndex = value;
					} else if (key == 9) {
						firstGoalCount = goalCount = (byte) value;
					}
				} else {
					applyCompletedEvents(value);
				}
			}
		} else {
			playerX = spriteOrigins[worldIndex][stageIndex][0];
			playerY = spriteOrigins[worldIndex][stageIndex][1];
		}

		byte slot = allocSlot();
		spriteKind[slot] = 70;
		int spawn = spawnOffsets[worldIndex][stageIndex];
		int spawnEnd = spawnCounts[worldIndex][stageIndex] + spawn;
		enemyCount = 0;
		for (; spawn < spawnEnd; spawn++) {
			int kind = levelData[spawn];
			// Steps over the kind word and the pairs this checkpoint has already consumed. Each
			// group ends with -1, which the for-loop increment passes.
			spawn += counts[kind] * 2 + 1;
			while (levelData[spawn] != -1) {
				byte newSlot = allocSlot();
				int value = levelData[spawn];
				spriteParamX[newSlot] = (byte) value;
				spawn++;
				if (value < 0) {
					// A negative x marks a spawn at the tile's left edge; otherwise the spawn is
					// half a tile (2048) in. 3840 puts it 15 pixels down the tile.
					spriteX[newSlot] = -value << 12;
				} else {
					spriteX[newSlot] = (value << 12) + 2048;
				}
				spriteParamY[newSlot] = (byte) levelData[spawn];
				spriteY[newSlot] = (levelData[spawn] << 12) + 3840;
				spawn++;
				spriteKind[newSlot] = (byte) kind;
				switch (kind) {
					case 4:
						spriteDx[newSlot] = (short) nextRandom();
						if (worldIndex == 0) {
							spriteFrame[newSlot] = 3;
							spriteDy[newSlot] = 6;
						} else {
							spriteDy[newSlot] = 10;
							if (worldIndex == 1) {
								spriteFrame[newSlot] = 9;
							} else {
								spriteFrame[newSlot] = 8;
							}
						}
						break;
					case 5:
						spriteY[newSlot] -= 1536;
						spriteFrame[newSlot] = 0;
						break;
					case 6:
						spriteParamX[newSlot] = 0;
						spriteFrame[newSlot] = 0;
						spriteHeading[newSlot] = 0;
						enemyCount++;
						break;
					case 7:
						// Alternates with the position of the entry in levelData.
						spriteFrame[newSlot] = (byte) ((spawn & 2) >> 1);
						spriteY[newSlot] -= 1536;
						spriteParamX[newSlot] = 4;
						break;
					case 8:
						spriteFrame[newSlot] = 0;
						break;
					case 9:
						spriteY[newSlot] += 2048;
						spriteParamX[newSlot] = 3;
						spriteFrame[newSlot] = goalCount;
						// Cycles through 0 to 4, then wraps back to the level's starting value.
						if (goalCount < 4) {
							goalCount++;
						} else {
							goalCount = firstGoalCount;
						}
						break;
					case 10:
						hazardSlots[hazardIndex] = newSlot;
						hazardIndex++;
						spriteY[newSlot] -= 2048;
						break;
					case 11:
						hazardSlots[hazardIndex] = newSlot;
						hazardIndex++;
						if ((spawn & 1) == 0) {
							spriteFlags[newSlot] |= 1;
						}
						spriteParamX[newSlot] = 1;
						break;
					default:
						spriteFrame[newSlot] = (byte) (kind - 1);
						spriteDx[newSlot] = (short) nextRandom();
						spriteDy[newSlot] = 4;
						break;
				}
			}
		}

		// a negative start column means the player is not centred in the tile
		int centred;
		if ((centred = playerX >= 0 ? 1 : 0) == 0) {
			playerX = -playerX;
		}
		// Read while playerX and playerY are still tile coordinates, before the shift below.
		onHighGround = (tileFlags[tileMap[playerY * mapWidth + playerX] & 0xFF] & 2) != 0;
		playerX <<= 12;
		playerY <<= 12;
		if (centred != 0) {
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

	public static final void restorePreviousMode() {
		gameState = MenuScreens.previousMode;
	}

	private static void checkTriggers() {
		if (challengeMode && clipActive) {
			return;
		}
		if (triggerPos < triggerEnd) {
			int playerTileX = playerX >> 12;
			// Trigger records are 12 ints, with x, y, width and height first. They are consumed
			// strictly in order, so only the next one is tested.
			if (levelData[triggerPos + 0] > playerTileX) {
				return;
			}
			int playerTileY = playerY >> 12;
			if (levelData[triggerPos + 1] <= playerTileY) {
				if (playerTileX - levelData[triggerPos + 0] >= levelData[triggerPos + 2]) {
					return;
				}
				if (playerTileY - levelData[triggerPos + 1] < levelData[triggerPos + 3]) {
					enterClip(triggerPos);
					// Advancing past the record makes each trigger fire at most once.
					triggerPos += 12;
					return;
				}
			}
		}
	}

	private static void toggleForm() {
		// Ignored while a sprite is carried. The first call turns the player to strong form, and
		// later calls switch to state 4.
		if (carriedSlot == -1) {
			if (playerHealth <= 0) {
				return;
			}
			if (strongForm) {
				setState(4, 4);
			} else {
				strongForm = true;
				if (clipActive) {
					setState(3, 4);
				} else {
					setState(16, 4);
				}
			}
			moveX = 0;
			moveY = 0;
		}
	}

    // Each object record in levelData is 12 ints: x, y, width, height, ..., kind at +10, parameter at +11.
    private static void updateObjects() {
        if (playerZ != 0) {
            return;
        }
        for (int index = 0; index < eventCounts[worldIndex][stageIndex]; index++) {
            if (eventPending[index]) {
                int base = eventBase + index * 12;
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
                                    if (strongForm) {
                                        runScriptAt(77);
                                        continue;
                                    }
                                    // A nonzero parameter lets the object be used without a coin,
                                    // and then no coin is spent.
                                    if (coins <= 0 && levelData[base + 11] == 0) {
                                        runScriptAt(80);
                                        continue;
                                    }
                                    eventPending[index] = false;
                                    moveX = 0;
                                    moveY = 0;
                                    panEvent = base;
                                    setState(1, 0);
                                    if (levelData[base + 11] == 0) {
                                        coins--;
                                    }
                                }
                                continue;
                            case 1:
                                if (phase == 10 && phaseTime == 2) {
                                    // 5120 is 1.25 tiles above the player in 12-bit fixed point.
                                    spawnEffect(playerX, playerY - 5120, 0);
                                    hitExplodingObject(base, index, false);
                                }
                                continue;
                            case 2:
                                if (facingDir == levelData[base + 11]) {
                                    eventPending[index] = false;
                                    byte by = allocSlot();
                                    spriteKind[by] = 77;
                                    spriteParamX[by] = 0;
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
                                    spriteZ[by] = -61440;
                                }
                                continue;
                            case 5:
                                if (phase == 10 && phaseTime == 2) {
                                    spawnEffect(playerX, playerY - 5120, 0);
                                    hitBreakableObject(base, index, false, (short) facingDir);
                                }
                                continue;
                            case 10:
                                pendingScript = 19;
                            // Kind 10 falls into kind 6, and kind 6 falls into kinds 7 and 11.
                            // Kinds 6 and 10 therefore set both tiles, objX and objX + 1, which is
                            // why the repaint below is two tiles wide.
                            case 6:
                                {
                                    // Leaving through continue skips the shared tail at the end of
                                    // the switch, so the object stays pending and retries on a
                                    // later frame.
                                    if (!strongForm) {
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
                                        if (strongForm) {
                                            done = runScriptAt(23);
                                        } else {
                                            done = runScriptAt(22);
                                        }
                                    } else if (stageIndex == 1) {
                                        if (strongForm) {
                                            done = runScriptAt(32);
                                        } else {
                                            done = runScriptAt(31);
                                        }
                                    } else if (stageIndex == 2) {
                                        done = runScriptAt(44);
                                    }
                                    if (done && textBoxState == 0) {
                                        // Returns instead of continuing, because stageIndex has
                                        // changed and the loop bound and records now belong to a
                                        // different stage.
                                        stageIndex++;
                                        checkpoint = 0;
                                        initLevelState();
                                        saveProgress();
                                        initTileCache();
                                        return;
                                    }
                                    continue;
                                }
                            case 9:
                                if (consumeKey(2560)) {
                                    triggered[34] = true;
                                    triggered[35] = true;
                                    panEvent = base;
                                    setCamera(0, 0, panEvent);
                                    eventPending[index] = false;
                                    setState(6, facingDir);
                                }
                                continue;
                            case 12:
                            case 13:
                            case 20:
                                if (strongForm) {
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
                                    // use up every coin. In normal form, kind 12 moves the player
                                    // with no key.
                                    if (!consumeKey(2560) || coins < 1) {
                                        continue;
                                    }
                                    coins = 0;
                                }
                                setState(6, facingDir);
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
                                // Bit 2 of the destination tile's flags sets onHighGround. The &
                                // 0xff keeps the byte index non-negative.
                                onHighGround = (tileFlags[tileMap[levelData[base + 9] * mapWidth + levelData[base + 8]] & 0xff] & 2) != 0;
                                pushCarsOffPlayer();
                                continue;
                            case 14:
                            case 18:
                                break;
                            case 15:
                            case 16:
                            case 17:
                            case 19:
                                if (textBoxState == 0) {
                                    // Kind 15 runs only in normal form and kind 16 only in strong
                                    // form. Kinds 17 and 19 always run, and kind 19 in strong form
                                    // uses the next script id.
                                    if ((!strongForm || kind != 15) && (strongForm || kind != 16)) {
                                        setState(6, facingDir);
                                        eventPending[index] = false;
                                        if (kind == 19 && strongForm) {
                                            runScriptAt(levelData[base + 11] + 1);
                                        } else {
                                            runScriptAt(levelData[base + 11]);
                                        }
                                    }
                                    // Parameters 76 and 15 set levelDone even when the form/kind
                                    // test above kept the script from running.
                                    if (levelData[base + 11] != 76 && levelData[base + 11] != 15) {
                                        continue;
                                    }
                                    levelDone = true;
                                }
                                continue;
                            case 21:
                                eventPending[index] = false;
                                drawObjectAt(base, true);
                                continue;
                            case 22:
                                // The checkpoint only ever rises here; lower values are ignored and
                                // the record stays pending.
                                if (checkpoint < levelData[base + 11]) {
                                    checkpoint = levelData[base + 11];
                                    eventPending[index] = false;
                                    saveProgress();
                                }
                                continue;
                            default:
                                continue;
                        }
                        // Shared tail for kinds 6, 7, 10, 11, 14 and 18: record, activate and
                        // disable the object once.
                        panEvent = base;
                        setCamera(0, 0, panEvent);
                        eventPending[index] = false;
                        setState(6, facingDir);
                    }
                }
            }
        }
    }

    // Scripts in spriteTable are separated by -1; returns the index just after the matching script
    // id.
    private static int findScript(int scriptId) {
        int pos;
        // Each script starts with its id and ends with -1; a -1 where an id is expected ends the
        // table. The result is relative to 2168. For example, with [3, a, -1, 7, b, -1, -1], id 7
        // gives 4 and id 9 gives -1.
        for (pos = 0; spriteTable[2168 + pos] != scriptId; pos++) {
            if (spriteTable[2168 + pos] == -1) {
                return -1;
            }
            do {
                pos++;
            } while (spriteTable[2168 + pos] != -1);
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
            // Animated cells in the target area are dropped before the tiles change, and the
            // collision mask is rebuilt afterwards.
            removeAnimatedCellsIn(destX, destY, width, height);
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
                            // tile mirrored.
                            if ((tileBits[(tileY + row + rowOffset) * bitmapStride + (tileX + col >> 3)] & bitMask[tileX + col & 7]) != 0) {
                                backGraphics.drawRegion(image, imageX, imageY, 16, 16, Sprite.TRANS_MIRROR, bufferX, bufferY, Graphics.TOP | Graphics.LEFT);
                            } else {
                                // The clip set above limits this whole-image draw to the single
                                // 16x16 cell.
                                backGraphics.drawImage(image, bufferX - imageX, bufferY - imageY, Graphics.TOP | Graphics.LEFT);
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
        byte slot;
        if (freeHead == -1) {
            slot = nextUnused;
            nextUnused++;
        } else {
            slot = freeHead;
            // spriteNext is the next-link for both the free list and the active list, so a slot is
            // in only one list at a time.
            freeHead = spriteNext[slot];
        }
        spriteNext[slot] = activeHead;
        activeHead = slot;
        spriteDx[slot] = 0;
        spriteDy[slot] = 0;
        spriteDy[slot] = 0;
        spriteZ[slot] = 0;
        spriteFlags[slot] = 0;
        spriteTicks[slot] = 0;
        spriteAnim[slot] = 0;
        // Every field is reset here, because resetSlots leaves old values in the arrays.
        spriteState[slot] = 6;
        return slot;
    }

    private static void freeSlot(byte slot) {
        // Removes the first matching entry and shifts the rest down, keeping their order. After
        // the shift, i equals targetCount, so the outer loop stops.
        for (int i = 0; i < targetCount; ++i) {
            if (targetIds[i] == slot) {
                targetCount--;
                for (; i < targetCount; ++i) {
                    targetIds[i] = targetIds[i + 1];
                }
            }
        }
        if (slot == activeHead) {
            activeHead = spriteNext[slot];
        } else {
            byte prev;
            // The slot must be in the active list; otherwise this walk follows the -1 link out of
            // the array.
            for (prev = activeHead; spriteNext[prev] != slot; prev = spriteNext[prev]) {}
            spriteNext[prev] = spriteNext[slot];
        }
        spriteNext[slot] = freeHead;
        freeHead = slot;
    }

    private static void resetSlots() {
        // -1 marks an empty list. The next allocations start again from slot 0.
        activeHead = -1;
        freeHead = -1;
        nextUnused = 0;
    }

    private static void updateSprites() {
        byte activeIndex = activeHead;
        targetCount = 0;
        int playerScreenX = (playerX >> 8) - camX;
        int playerScreenY = (playerY >> 8) - camY;
        byte next;
        // Walk the linked list of live sprites.
        while (activeIndex != -1) {
            // The next link is saved before the body runs, so the walk carries on from it even
            // when the body frees this slot.
            next = spriteNext[activeIndex];
            int spriteScreenX = (spriteX[activeIndex] >> 8) - camX;
            int spriteScreenY = (spriteY[activeIndex] >> 8) - camY;
            // Bit 2 is set on every visited sprite each pass; branches below clear it for this
            // pass only.
            spriteFlags[activeIndex] |= 2;
            byte kind;
            switch (kind = spriteKind[activeIndex]) {
                case -11:
                    if (spriteFrame[activeIndex] < 8) {
                        spriteFrame[activeIndex]++;
                        if (spriteFrame[activeIndex] < 0) {
                            spriteFlags[activeIndex] &= ~2;
                        }
                    } else if (spriteParamX[activeIndex] > 0) {
                        spriteParamX[activeIndex]--;
                        // spriteParamY and spriteParamZ must be nonzero, or the modulo throws.
                        spriteDx[activeIndex] = (short) ((nextRandom() & 127) % spriteParamY[activeIndex]);
                        spriteDy[activeIndex] = (short) ((nextRandom() & 127) % spriteParamZ[activeIndex]);
                        spriteFrame[activeIndex] = 0;
                    } else {
                        freeSlot(activeIndex);
                    }
                    break;

                case -10:
                    // The sprite jitters each pass by -3..4 horizontally and -2..1 vertically. It
                    // is freed on the pass that takes spriteTicks past 15.
                    spriteDx[activeIndex] = (short) ((nextRandom() & 7) - 3);
                    spriteDy[activeIndex] = (short) ((nextRandom() & 3) - 2);
                    spriteTicks[activeIndex]++;
                    if (spriteTicks[activeIndex] > 15) {
                        freeSlot(activeIndex);
                    }
                    break;

                case 1:
                case 2:
                case 3:
                case 4:
                    // spriteTicks is a pickup cooldown; while it is nonzero the pickup cannot be
                    // taken. The pickup box is ±playerReach pixels wide and -8..12 tall, with
                    // exclusive bounds.
                    if (spriteTicks[activeIndex] == 0) {
                        int ddx;
                        if ((ddx = playerScreenX - spriteScreenX) > -playerReach && ddx < playerReach) {
                            int ddy;
                            if ((ddy = playerScreenY - spriteScreenY) > -8 && ddy < 12) {
                                // Kind 2 is taken only in normal form. Kind 1 is taken only in
                                // strong form, with nothing carried and clipActive false. Both
                                // start a 75-pass cooldown instead of being freed. Kind 3 is taken
                                // even while frozen; other kinds are not.
                                if (spriteKind[activeIndex] == 2) {
                                    if (!strongForm) {
                                        spriteTicks[activeIndex] = 75;
                                        toggleForm();
                                        break;
                                    }
                                } else if (spriteKind[activeIndex] == 1) {
                                    if (strongForm && carriedSlot == -1 && !clipActive) {
                                        MenuScreens.playSound(5);
                                        spriteTicks[activeIndex] = 75;
                                        toggleForm();
                                        break;
                                    }
                                } else if (spriteKind[activeIndex] == 3) {
                                    MenuScreens.playSound(5);
                                    // 11008 is a quarter of the 44032 cap, so four of these fill
                                    // an empty bar.
                                    playerHealth += 11008;
                                    if (playerHealth > 44032) {
                                        playerHealth = 44032;
                                    }
                                    freeSlot(activeIndex);
                                } else if (!frozen) {
                                    MenuScreens.playSound(5);
                                    if (spriteKind[activeIndex] == 4) {
                                        coins++;
                                        // In world 1 the first coin runs script 27 or 28 depending
                                        // on strong form. The sixth coin moves the camera and sets
                                        // pendingScript.
                                        if (worldIndex == 1) {
                                            if (coins == 1) {
                                                if (strongForm) {
                                                    runScriptAt(28);
                                                } else {
                                                    runScriptAt(27);
                                                }
                                            } else if (coins == 6) {
                                                panEvent = 4186;
                                                setCamera(0, 0, panEvent);
                                                setState(6, facingDir);
                                                if (strongForm) {
                                                    pendingScript = 30;
                                                } else {
                                                    pendingScript = 29;
                                                }
                                            }
                                        }
                                    }
                                    freeSlot(activeIndex);
                                    break;
                                }
                            }
                        }
                        spriteDx[activeIndex]++;
                    } else {
                        spriteTicks[activeIndex]--;
                        if (spriteTicks[activeIndex] > 0) {
                            spriteFlags[activeIndex] &= ~2;
                        }
                    }
                    break;

                case 11:
                    int ddx;
                    int ddy;
                    // The horizontal window is shifted 4 pixels toward positive ddx. The player
                    // must be 1..47 pixels below the sprite.
                    if ((ddx = playerScreenX - spriteScreenX) < playerReach + 4 && ddx > -playerReach + 4 && (ddy = playerScreenY - spriteScreenY) > 0 && ddy < 48) {
                        setState(19, 6);
                        if (strongForm) {
                            MenuScreens.playSound(2);
                        } else {
                            MenuScreens.playSound(7);
                        }
                        playerDz = -832;
                        takeDamage(2048);
                        spriteFrame[0] = 16;
                    }
                    spriteDy[activeIndex] += 3;
                    // spriteDy cycles through 0..45 in steps of 3, so one cycle lasts 16 passes.
                    // With spriteParamX at 0 the sprite is freed at the end of a cycle instead of
                    // wrapping.
                    if (spriteDy[activeIndex] >= 48 && spriteParamX[activeIndex] == 0) {
                        freeSlot(activeIndex);
                    } else {
                        spriteDy[activeIndex] %= 48;
                    }
                    break;

                case 67:
                    updateParticles(activeIndex);
                    break;

                case 10:
                    spriteAnim[activeIndex]++;
                    spriteDx[activeIndex]++;
                    if ((ddx = playerScreenX - spriteScreenX) > -playerReach && ddx <= 44 + playerReach && (ddy = playerScreenY - spriteScreenY) >= 0 && ddy < 22) {
                        setState(19, facingDir);
                        playerDz = -832;
                        takeDamage(512);
                        spriteFrame[0] = 19;
                        MenuScreens.playSound(8);
                    }
                    break;

                case 9:
                    spriteAnim[activeIndex]++;
                    if (!checkPlayerHit(activeIndex, 16, 16)) {
                        // The short cast keeps (playerReach + 32) << 8 intact only while
                        // playerReach is at most 95.
                        addTarget(activeIndex, (short) ((playerReach + 32) << 8));
                    }
                    break;
            }
            if (cameraPhase == 0) {
                // This switch uses the kind read before the first switch. The two switches cover
                // different kinds, so each sprite is handled by at most one of them, and the kinds
                // here update only while cameraPhase is 0.
                switch (kind) {
                    case 5:
                        int limit = (playerReach + 7 + 5) << 8;
                        if (activeIndex == carriedSlot) {
                            if (phase != 12) {
                                if ((facingDir & 2) != 0) {
                                    spriteFrame[activeIndex] = 1;
                                } else {
                                    spriteFrame[activeIndex] = 2;
                                }
                                spriteX[activeIndex] = playerX;
                                spriteY[activeIndex] = playerY + 1;
                            }
                        } else if (spriteTicks[activeIndex] == 0) {
                            if (spriteState[activeIndex] == 15) {
                                // Height advances with the current speed before gravity (+384 per
                                // pass) is added. Negative spriteZ means airborne; reaching 0 or
                                // touching terrain crashes the sprite.
                                spriteZ[activeIndex] += spriteDz[activeIndex];
                                if (spriteZ[activeIndex] < 0 && !collidesWithTerrain(activeIndex)) {
                                    spriteX[activeIndex] += spriteDx[activeIndex];
                                    spriteY[activeIndex] += spriteDy[activeIndex];
                                    spriteDz[activeIndex] += 384;
                                } else {
                                    crashSprite(activeIndex);
                                }
                            } else if (playerZ == 0) {
                                checkPlayerHit(activeIndex, 7, 7);
                                if (approxDistanceFrom(spriteX[activeIndex], spriteY[activeIndex], playerX, playerY) < limit) {
                                    addTarget(activeIndex, (short) limit);
                                }
                            }
                        } else {
                            spriteTicks[activeIndex]--;
                            if (spriteTicks[activeIndex] == 0) {
                                spriteDx[activeIndex] = 0;
                                spriteDy[activeIndex] = 0;
                                short startX;
                                // A negative home column puts the respawn on the tile edge;
                                // otherwise it is offset by 2048 (8 pixels, half a tile). Y is
                                // always offset by 2304 (9 pixels). Tile 3 becomes 12288.
                                if ((startX = spriteParamX[activeIndex]) < 0) {
                                    spriteX[activeIndex] = -startX << 12;
                                } else {
                                    spriteX[activeIndex] = (startX << 12) + 2048;
                                }
                                spriteY[activeIndex] = (spriteParamY[activeIndex] << 12) + 2304;
                                // A respawn next to the player is deferred: the cooldown goes back
                                // to 1 and the sprite stays hidden, so the check repeats next
                                // pass.
                                if (approxDistanceFrom(spriteX[activeIndex], spriteY[activeIndex], playerX, playerY) < limit) {
                                    spriteTicks[activeIndex] = 1;
                                    spriteFlags[activeIndex] &= ~2;
                                }
                            } else {
                                spriteFlags[activeIndex] &= ~2;
                                spriteFrame[activeIndex] = 0;
                                spriteState[activeIndex] = 6;
                            }
                        }
                        break;

                    case 6:
                        checkPlayerHit(activeIndex, 14, 14);
                        short aim;
                        int diff;
                        switch (spriteParamX[activeIndex]) {
                            case 0:
                                if (turretsAwake) {
                                    // 17920 is 70 pixels. In a challenge the turret wakes
                                    // regardless of distance. Waking takes three qualifying passes,
                                    // and each pass out of range takes one back.
                                    if (challengeMode || approxDistance(spriteX[activeIndex], spriteY[activeIndex]) < 17920) {
                                        spriteFrame[activeIndex]++;
                                        if (spriteFrame[activeIndex] == 3) {
                                            spriteParamX[activeIndex] = 1;
                                            // Mode 1 starts at 34, so the first shot can come one
                                            // pass after waking.
                                            spriteTicks[activeIndex] = 34;
                                        }
                                    } else if (spriteFrame[activeIndex] > 0) {
                                        spriteFrame[activeIndex]--;
                                    }
                                }
                                break;

                            case 1:
                                aim = directionBetween(spriteX[activeIndex], spriteY[activeIndex], playerX, playerY);
                                // Angles run 0..511 for a full turn. The masked difference is
                                // mapped into -256..255 so the turret turns the short way. "-"
                                // binds tighter than "&", so the mask applies to the whole
                                // difference.
                                if ((diff = 511 - ((aim - 16) & 511) - spriteHeading[activeIndex] & 511) > 255) {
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
                                spriteHeading[activeIndex] += step;
                                spriteHeading[activeIndex] &= 511;
                                if (!challengeMode && approxDistance(spriteX[activeIndex], spriteY[activeIndex]) >= 17920) {
                                    spriteParamX[activeIndex] = 0;
                                } else if (spriteTicks[activeIndex] == 35) {
                                    // It fires only when nearly on target. Otherwise spriteTicks
                                    // stays at 35 and the check repeats next pass. After a shot
                                    // the count restarts from 0, giving at least 35 passes between
                                    // shots.
                                    if (step < 16 && step > -16) {
                                        spriteTicks[activeIndex] = 0;
                                        byte slot = allocSlot();
                                        spriteKind[slot] = 71;
                                        // The shot's velocity uses the direction to the player,
                                        // not the turret's current spriteHeading. It starts three
                                        // velocity steps ahead of the turret.
                                        spriteDx[slot] = (short) sineOf(aim);
                                        spriteDy[slot] = (short) cosineOf(aim);
                                        spriteX[slot] = spriteX[activeIndex] + spriteDx[slot] * 3;
                                        spriteY[slot] = spriteY[activeIndex] + spriteDy[slot] * 3;
                                        spriteZ[slot] = -1024;
                                    }
                                } else {
                                    spriteTicks[activeIndex]++;
                                }
                                break;
                        }
                        break;

                    case 7:
                        limit = (playerReach + 30 + 5) << 8;
                        if (activeIndex == carriedSlot) {
                            if (phase != 12) {
                                spriteX[activeIndex] = playerX;
                                spriteY[activeIndex] = playerY + 1;
                            }
                        } else if (spriteState[activeIndex] == 15) {
                            spriteX[activeIndex] += spriteDx[activeIndex];
                            spriteY[activeIndex] += spriteDy[activeIndex];
                            spriteDz[activeIndex] += 384;
                            spriteZ[activeIndex] += spriteDz[activeIndex];
                            // On a terrain hit the move is undone and horizontal motion stopped. A
                            // rising sprite loses its upward speed, but falling continues.
                            if (collidesWithTerrain(activeIndex)) {
                                spriteX[activeIndex] -= spriteDx[activeIndex];
                                spriteY[activeIndex] -= spriteDy[activeIndex];
                                spriteDx[activeIndex] = 0;
                                spriteDy[activeIndex] = 0;
                                if (spriteDz[activeIndex] < 0) {
                                    spriteDz[activeIndex] = 0;
                                }
                                if (spriteFrame[activeIndex] != 2) {
                                    spawnExplosion(spriteX[activeIndex], spriteY[activeIndex], 64, 20, 4, true, true);
                                    spriteFrame[activeIndex] = 2;
                                    if (spriteParamX[activeIndex] > 2) {
                                        spriteParamX[activeIndex] = 2;
                                    }
                                }
                            }
                            collideEntities(activeIndex, 8192);
                            if (spriteZ[activeIndex] >= 0) {
                                if (spriteFrame[activeIndex] != 2) {
                                    spawnExplosion(spriteX[activeIndex], spriteY[activeIndex], 64, 20, 4, true, true);
                                    spriteFrame[activeIndex] = 2;
                                }
                                // This sets a 90-pass fuse. The resting branch below counts it
                                // down and explodes at zero.
                                spriteTicks[activeIndex] = 90;
                                spriteZ[activeIndex] = 0;
                                spriteDx[activeIndex] >>= 1;
                                spriteDy[activeIndex] >>= 1;
                                // A landing bounces: horizontal speed is halved and vertical speed
                                // is reflected and halved. Once the rebound is weaker than -128
                                // the sprite settles. For example, spriteDz 600 rebounds at -300 and
                                // bounces again, while 200 rebounds at -100 and settles.
                                spriteDz[activeIndex] = (short) -(spriteDz[activeIndex] >> 1);
                                if (spriteDz[activeIndex] > -128) {
                                    if (checkPlayerHit(activeIndex, 22, 10)) {
                                        // This subtracts straight from playerHealth rather than
                                        // going through takeDamage.
                                        playerHealth -= 12288;
                                        explodeEntity(activeIndex);
                                    } else {
                                        spriteState[activeIndex] = 6;
                                    }
                                }
                            }
                        } else {
                            if (spriteFrame[activeIndex] == 2) {
                                spriteTicks[activeIndex]--;
                                if (spriteTicks[activeIndex] <= 0) {
                                    explodeEntity(activeIndex);
                                }
                            }
                            if (playerZ == 0) {
                                checkPlayerHit(activeIndex, 30, 10);
                                if (approxDistanceFrom(spriteX[activeIndex], spriteY[activeIndex], playerX, playerY) < limit) {
                                    addTarget(activeIndex, (short) limit);
                                }
                            }
                        }
                        break;

                    case 77:
                        spriteZ[activeIndex] += 3584;
                        if (spriteZ[activeIndex] >= 0) {
                            spawnExplosion(spriteX[activeIndex], spriteY[activeIndex], 20, 20, 6, true, true);
                            handleEvents(activeIndex);
                            if (spriteParamX[activeIndex] > 0) {
                                spriteX[activeIndex] = playerX;
                                spriteY[activeIndex] = playerY;
                                // The sprite re-arms at the player's current spot, 61440 up. At
                                // 3584 per pass it lands on the 18th pass.
                                spriteZ[activeIndex] = -61440;
                                spriteParamX[activeIndex]--;
                            } else {
                                freeSlot(activeIndex);
                            }
                        } else {
                            spriteAnim[activeIndex]++;
                        }
                        break;

                    case 74:
                        updateTank(activeIndex);
                        break;

                    case 78:
                        updateBusterBot(activeIndex);
                        break;

                    case 72:
                        updateEnemyAi(activeIndex);
                        break;

                    case 76:
                        updateHelicopter(activeIndex);
                        break;

                    case 71:
                    case 75:
                        spriteX[activeIndex] += spriteDx[activeIndex];
                        spriteY[activeIndex] += spriteDy[activeIndex];
                        int px = spriteX[activeIndex];
                        int py = spriteY[activeIndex];
                        spriteAnim[activeIndex]++;
                        // The hit radius is playerReach pixels. A hit costs 5120 through
                        // takeDamage, which quadruples it in normal form.
                        if (approxDistance(px, py) < playerReach << 8) {
                            takeDamage(5120);
                            spawnExplosion(spriteX[activeIndex], spriteY[activeIndex] + spriteZ[activeIndex], 8, 8, 2, false, true);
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
                                    spawnExplosion(spriteX[activeIndex], spriteY[activeIndex] + spriteZ[activeIndex], 8, 8, 2, false, true);
                                    freeSlot(activeIndex);
                                }
                            }
                        }
                        break;

                    case 8:
                        updateOilDrum(activeIndex);
                        break;
                }
            }
            activeIndex = next;
        }
    }

    /**
     * Buster bot states: 22 rises and picks a new point, 7 travels to it, 10 descends and fires,
     * and 19 is knocked back.
     */
    private static void updateBusterBot(byte index) {
        spriteFrame[index] = (byte) pickFrame(index);
        if (spriteState[index] == 19) {
            spriteX[index] += spriteDx[index];
            spriteY[index] += spriteDy[index];
            // During knockback, speed loses a quarter each pass and height eases an eighth of the
            // way toward -9216. From 0 the first step is -1152.
            spriteDx[index] -= spriteDx[index] >> 2;
            spriteDy[index] -= spriteDy[index] >> 2;
            spriteZ[index] += (-9216 - spriteZ[index]) >> 3;
            spriteFrame[index] += 5;
            spriteTicks[index]--;
            if (spriteTicks[index] <= 0) {
                // A positive spriteParamX sends the buster bot back up to pick a new point.
                // Otherwise it is destroyed for 500 points, and outside a challenge the third
                // destruction ends the level if playerHealth is still above zero.
                if (spriteParamX[index] > 0) {
                    spriteState[index] = 22;
                } else {
                    scoreTotal += 500;
                    spawnExplosion(spriteX[index], spriteY[index] + spriteZ[index] - 4096, 32, 40, 8, false, true);
                    spawnParticles(spriteX[index], spriteY[index] + spriteZ[index] - 4096, 12, 0, 512, 0);
                    freeSlot(index);
                    if (challengeMode) {
                        decrementSpawnCount();
                    } else {
                        goalCount++;
                        if (goalCount >= 3 && playerHealth > 0) {
                            runScriptAt(90);
                            levelDone = true;
                        }
                    }
                }
            } else if ((spriteTicks[index] & 1) != 0) {
                spriteFlags[index] &= ~2;
                return;
            }
            return;
        } else {
            switch (spriteState[index]) {
                case 22:
                    spriteZ[index] += (-9216 - spriteZ[index]) >> 3;
                    if (spriteZ[index] < -9088) {
                        short old = spriteParamY[index];
                        int pick;
                        do {
                            pick = nextRandom() & 7;
                        } while (botPointTaken[pick]);
                        botPointTaken[pick] = true;
                        spriteParamY[index] = (short) pick;
                        spriteState[index] = 7;
                        if (old != -1) {
                            botPointTaken[old] = false;
                        }
                    }
                    break;

                case 10:
                    spriteHeading[index] = directionBetween(spriteX[index], spriteY[index], playerX, playerY);
                    spriteZ[index] += (-512 - spriteZ[index]) >> 3;
                    // The buster bot descends toward -512 and fires once above -768. The shot has
                    // doubled speed and bit 4 set, which limits which tiles stop it. The buster bot
                    // then rises again.
                    if (spriteZ[index] > -768) {
                        byte slot = allocSlot();
                        spriteKind[slot] = 71;
                        spriteDx[slot] = (short) (sineOf(spriteHeading[index]) << 1);
                        spriteDy[slot] = (short) (cosineOf(spriteHeading[index]) << 1);
                        spriteX[slot] = spriteX[index] + spriteDx[slot];
                        spriteY[slot] = spriteY[index] + (spriteDy[slot] >> 2);
                        spriteZ[slot] = spriteZ[index] - 4608;
                        spriteState[index] = 22;
                        spriteFlags[slot] |= 4;
                    }
                    break;

                case 7: {
                    spriteAnim[index]++;
                    // The point table holds x,y tile pairs from levelData[4345]. A challenge uses
                    // the second set of eight pairs.
                    int point = spriteParamY[index] << 1;
                    if (challengeMode) {
                        point += 16;
                    }
                    spriteHeading[index] = directionBetween(spriteX[index], spriteY[index], levelData[4345 + point] << 12, levelData[4345 + point + 1] << 12);
                    // 512 is two pixels.
                    if (distanceToTarget < 512) {
                        spriteState[index] = 10;
                    }
                    break;
                }
            }
            int point = spriteParamY[index] << 1;
            if (challengeMode) {
                point += 16;
            }
            int mx;
            // The buster bot moves a quarter of the remaining distance, at most 1536 (6 pixels) per
            // pass. From 4000 away it moves 1000; from 8000 away it moves 1536.
            if ((mx = (levelData[4345 + point] << 12) - spriteX[index] >> 2) < -1536) {
                spriteX[index] -= 1536;
            } else if (mx > 1536) {
                spriteX[index] += 1536;
            } else {
                spriteX[index] += mx;
            }
            int my;
            if ((my = (levelData[4345 + point + 1] << 12) - spriteY[index] >> 2) < -1536) {
                spriteY[index] -= 1536;
            } else if (my > 1536) {
                spriteY[index] += 1536;
            } else {
                spriteY[index] += my;
            }
            // The buster bot can hit the player only while lower than -5120 (20 pixels up).
            if (spriteZ[index] > -5120) {
                int limit = (playerReach + 20) << 8;
                if (approxDistanceFrom(spriteX[index], spriteY[index], playerX, playerY) < limit) {
                    addTarget(index, (short) limit);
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
                        playerDz = -832;
                        spriteFrame[0] = 16;
                        takeDamage(256);
                        spriteState[index] = 22;
                        MenuScreens.playSound(8);
                    }
                }
            }
        }
    }

    /**
     * The helicopter steers toward tile (spriteParamX, spriteParamY). In spriteState 10 it drops
     * kind 72 enemies until spawnsLeft runs out or the cap of 4 is reached, then leaves the map.
     */
    private static void updateHelicopter(byte index) {
        spriteAnim[index]++;
        int tx = spriteParamX[index] << 12;
        int ty = spriteParamY[index] << 12;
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
        spriteDx[index] += (dx - spriteDx[index]) >> 2;
        spriteDy[index] += (dy - spriteDy[index]) >> 2;
        spriteX[index] += spriteDx[index];
        spriteY[index] += spriteDy[index];
        if (spriteState[index] == 10) {
            // A spawn needs the helicopter within 64 of the target on both axes and fewer than 4
            // active enemies. The new enemy appears 12288 (three tiles) to the side the helicopter
            // faces.
            if (dx < 64 && dx > -64 && dy < 64 && dy > -64 && activeEnemies < 4) {
                byte slot = allocSlot();
                spriteParamX[slot] = -1;
                spriteKind[slot] = 72;
                if ((spriteFlags[index] & 1) != 0) {
                    spriteFlags[slot] |= 1;
                    spriteX[slot] = spriteX[index] + 12288;
                    spriteHeading[slot] = 2;
                    spriteDx[slot] = 256;
                } else {
                    spriteX[slot] = spriteX[index] - 12288;
                    spriteHeading[slot] = 6;
                    spriteDx[slot] = -256;
                }
                spriteY[slot] = spriteY[index];
                spriteZ[slot] = -6144;
                spriteState[slot] = 8;
                spawnsLeft--;
                activeEnemies++;
                if (activeEnemies < 4 && spawnsLeft > 0) {
                    pickHelicopterTarget(index);
                } else {
                    spriteState[index] = 6;
                }
            }
        } else if (spawnsLeft < 0) {
            // spawnsLeft below zero means leaving. The helicopter is freed once more than 4 tiles
            // past either edge, adding 8 to helicopterTargets. "mapWidth + 4 << 12" shifts the sum.
            if (spriteX[index] > mapWidth + 4 << 12 || spriteX[index] < -16384) {
                freeSlot(index);
                helicopterTargets += 8;
            }
        } else if (activeEnemies < 4 && spawnsLeft > 0) {
            pickHelicopterTarget(index);
            spriteState[index] = 10;
        } else {
            if ((spriteFlags[index] & 1) != 0) {
                // The exit target is 5 tiles beyond the edge the helicopter faces. Dropping
                // spawnsLeft from 0 to -1 switches it to leaving.
                spriteParamX[index] = (short) (mapWidth + 5);
            } else {
                spriteParamX[index] = -5;
            }
            if (spawnsLeft == 0) {
                spawnsLeft--;
            }
        }
    }

    private static void takeDamage(int amount) {
        // Damage is quadrupled in normal form, so 2048 becomes 8192.
        if (!strongForm) {
            amount <<= 2;
        }
        playerHealth -= amount;
        if (playerHealth < 0) {
            playerHealth = 0;
            // In strong form, emptying the bar destroys the carried sprite if there is one and
            // enters phase 4 once. In normal form it enters phase 2 and resets playerZ.
            if (strongForm) {
                if (carriedSlot != -1) {
                    spawnExplosion(spriteX[carriedSlot], spriteY[carriedSlot], 20, 20, 4, false, true);
                    freeSlot((byte) carriedSlot);
                    carriedSlot = -1;
                }
                if (phase != 4) {
                    setState(4, 4);
                    moveX = 0;
                    moveY = 0;
                }
            } else {
                setState(2, 4);
                moveX = 0;
                moveY = 0;
                playerZ = 0;
            }
        }
    }

    private static boolean checkPlayerHit(byte index, int width, int height) {
        int dx = playerX - spriteX[index];
        // Half-extents are in pixels with exclusive bounds, and width is widened by playerReach. A
        // hit calls undoPlayerMove, so calls that ignore the result still have that effect.
        int reachX = width + playerReach;
        int sx;
        int sy;
        if ((sx = dx >> 8) < reachX && sx > -reachX && (sy = playerY - spriteY[index] >> 8) < height && sy > -height) {
            undoPlayerMove();
            return true;
        }
        return false;
    }

    private static void crashSprite(byte index) {
        // This sets a 45-pass cooldown. For kind 5 the countdown branch then respawns the sprite
        // at its home tile.
        spriteTicks[index] = 45;
        spriteFlags[index] &= ~2;
        handleEvents(index);
        // Height is folded into Y first, so the effects appear at the airborne position. spriteZ is
        // cleared afterwards.
        spriteY[index] += spriteZ[index];
        spawnParticles(spriteX[index], spriteY[index], 4, 0, 512, 12);
        spawnExplosion(spriteX[index], spriteY[index], 20, 20, 4, true, true);
        spriteZ[index] = 0;
    }

    /**
     * Returns true when the probed columns touch a solid tile. Every call inside the camera range
     * also updates onHazardTile.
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
        // Being outside the camera range counts as no collision, and onHazardTile is left
        // unchanged.
        if (left < camMinX || right >= camMaxX || ty < camMinY || ty >= camMaxY) {
            return false;
        } else {
            // Only the leading edge counts while moving sideways.
            if (spriteDx[index] > 0) {
                left = right;
            } else if (spriteDx[index] < 0) {
                right = left;
            }
            byte flags = (byte) (tileFlags[tileMap[(ty >> 4) * mapWidth + (left >> 4)] & 255] | tileFlags[tileMap[(ty >> 4) * mapWidth + (right >> 4)] & 255]);
            // This reads the same two columns in the layer stored layerOffset entries further on.
            // Outside worlds 0 and 4 the base flags are merged in before the ladder bit (128) is
            // taken.
            byte upper = (byte) (tileFlags[tileMap[(ty >> 4) * mapWidth + layerOffset + (left >> 4)] & 255] | tileFlags[tileMap[(ty >> 4) * mapWidth + layerOffset + (right >> 4)] & 255]);
            if (worldIndex != 0 && worldIndex != 4) {
                upper |= flags;
            }
            onHazardTile = (upper & 128) != 0;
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

    /**
     * Fires every active event whose cell area contains the sprite's cell. Fields 0..3 are x, y,
     * width and height in cells, field 10 is the type and field 11 a parameter.
     */
    private static void handleEvents(byte index)
        {
            // Example: spriteX 0x5300 is cell 5, pixel 83.
            int cellX = spriteX[index] >> 12;
            int cellY = spriteY[index] >> 12;

            for (int i = 0; i < eventCounts[worldIndex][stageIndex]; i++)
            {
                if (!eventPending[i]) continue;
                int base = eventBase + i * 12;
                int dx, dy;

                // skip events whose area does not contain the cell
                if ((dx = cellX - levelData[base + 0]) < 0 || dx >= levelData[base + 2]) continue;
                if ((dy = cellY - levelData[base + 1]) < 0 || dy >= levelData[base + 3]) continue;

                switch (levelData[base + 10])
                {
                case 1:
                    hitExplodingObject(base, i,
                        spriteKind[index] == 5 || spriteKind[index] == 0x4d || spriteKind[index] == 0x48);
                    break;

                case 4:
                    if (spriteKind[index] == 5)
                    {
                        // Clearing the flag makes this event fire only once.
                        eventPending[i] = false;
                        // Stage 2 ends on the first such event: the camera pans to the record at
                        // 0x1066 and script 43 runs once the pan returns.
                        if (stageIndex == 2)
                        {
                            panEvent = 0x1066;
                            setCamera(0, 0, panEvent);
                            setState(6, facingDir);
                            spawnExplosion(levelData[base + 0] << 12, levelData[base + 1] << 12, 16, 32, 16, false, false);
                            redrawDelay = 10;
                            redrawRecord = base;
                            pendingScript = 43;
                            break;
                        }
                        spawnExplosion(levelData[base + 0] << 12, levelData[base + 1] << 12, 16, 32, 16, false, false);
                        redrawDelay = 2;
                        redrawRecord = base;
                        goalCount++;
                        // The sixth collected item triggers the pan to record 0x1072 in place of
                        // the usual clip.
                        if (goalCount == 6)
                        {
                            panEvent = 0x1072;
                            setCamera(0, 0, panEvent);
                            setState(6, facingDir);
                            break;
                        }
                        enterClip(0x30a + 12 * (3 + levelData[base + 11]));
                        markCellsFromList(0x1167);
                        drawObjectAt(0x107e, true);
                    }
                    break;

                case 5:
                    hitBreakableObject(base, i,
                                       spriteKind[index] == 5, spriteHeading[index]);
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
            for (byte slot = activeHead; slot != -1; slot = spriteNext[slot])
            {
                // Slots without flag bit 2 stay in the list but are not drawn.
                if ((spriteFlags[slot] & 2) == 0) continue;

                int screenX = (spriteX[slot] >> 8) - camX;
                int screenY = (spriteY[slot] >> 8) - camY;

                // The carried sprite moves up 1 pixel on odd frames, except in phase 6.
                if (slot == carriedSlot && phase != 6)
                    screenY -= phaseTime & 1;

                int frameIndex;

                switch (spriteKind[slot])
                {
                case -11:
                    drawSprite(1536, screenX + spriteDx[slot], screenY + spriteDy[slot],
                               spriteFrame[slot], 15, false, -1);
                    break;

                case -10:
                    drawSprite(1812, screenX + spriteDx[slot], screenY + spriteDy[slot],
                               spriteFrame[slot], 17, false, -1);
                    break;

                case 1: case 2: case 3: case 4:
                {
                    drawSprite(468, screenX, screenY, spriteDy[slot], 9, false, -1);

                    // bobbing top part
                    frameIndex = spriteDx[slot];
                    int knobPose = spriteFrame[slot];
                    // The index steps by 32 over 0..480 as spriteDx cycles 0..15.
                    int bobAngle = (frameIndex & 0xf) << 5;
                    int sine = sineOf(bobAngle);
                    drawSprite(468, screenX, screenY - 5 - (sine >> 8),
                               knobPose, 9, false, -1);
                    break;
                }

                case 5:
                {
                    if (spriteZ[slot] != 0)
                    {
                        if (slot != carriedSlot)
                            drawSprite(0, screenX, screenY, 30, 6, false, slot);
                        drawSprite(414, screenX, screenY + (spriteZ[slot] >> 8),
                                    spriteFrame[slot], 16, false, slot);
                    }
                    else
                    {
                        frameIndex = 3;
                        if (worldIndex != 0)
                            frameIndex++;
                        drawSprite(414, screenX, screenY, frameIndex, 16, false, -1);
                        drawSprite(414, screenX, screenY,
                                    spriteFrame[slot], 16, false, -1);
                    }
                    break;
                }

                case 6:
                {
                    byte pose = spriteFrame[slot];

                    frameIndex = worldIndex == 0 ? 14 : 15;
                    drawSprite(1386, screenX, screenY, frameIndex, 13, false, -1);

                    if (pose == 0)
                    {
                        drawSprite(1386, screenX, screenY, 0, 13, false, -1);
                    }
                    else
                    {
                        frameIndex = 3;
                        drawSprite(1386, screenX, screenY, frameIndex, 13, false, -1);

                        if (pose < 3)
                        {
                            frameIndex = 0 + pose;
                            drawSprite(1386, screenX, screenY, frameIndex, 13, false, -1);
                            // mirrored
                            drawSprite(1386, screenX, screenY, frameIndex, 13, true, -1);
                        }
                    }

                    // optional overlay based on flags
                    if (spriteParamX[slot] == 1 && (spriteTicks[slot] & 2) != 0)
                        drawSprite(1386, screenX, screenY,  13, 13, false, -1);

                    // pose-3 animation
                    if (pose == 3)
                    {
                        frameIndex = spriteHeading[slot];
                        // Example: spriteHeading 320 gives 10, which is 9 or more, so frame 20 - 10 = 10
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
                    if (slot == carriedSlot)
                        drawSprite(1512, screenX, screenY, 3, 14, false, slot);
                    else
                        drawSprite(1512, screenX, screenY + 12, 3, 14, false, slot);

                    drawSprite(1512, screenX, screenY + (spriteZ[slot] >> 8),
                                spriteFrame[slot], 14, false,
                                slot == carriedSlot ? -1 : slot);
                    break;
                }

                case 8:
                    frameIndex = spriteFrame[slot];
                    drawSprite(444, screenX, screenY, frameIndex, 16, false, slot);
                    break;

                case 9:
                    drawSprite(1988, screenX, screenY, 0, 21, false, -1);

                    if ((spriteAnim[slot] & 8) != 0)
                    {
                        drawSprite(1988, screenX, screenY,
                                   1, 21, false, -1);
                    }
                    break;

                case 0x0a:
                {
                    drawSprite(1512, screenX + 22, screenY + 16, 3, 14, false, -1);

                    // vertical offset from the sine table
                    int sineIndex = (spriteDx[slot] & 0x1f) << 4;
                    int sineVal   = sineOf(sineIndex);

                    int drawY = screenY + (sineVal >> 8);
                    drawSprite(2000, screenX, drawY, 8, 22, false, -1);

                    // Four body segments 8 pixels apart. Each one takes the previous frame number,
                    // wrapping 0 to 7 through the "& 7" mask.
                    int shift = spriteAnim[slot];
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
                    int dy = spriteDy[slot];
                    for (int i = 0; i < 4; i++)
                    {
                        // dy stays in 0..47, so frame runs 0..6.
                        int frame = dy / 7;
                        boolean flip = (spriteFlags[slot] & 1) != 0;
                        drawSprite(372, screenX, screenY + dy, frame, 7, flip, -1);
                        dy += 10;
                        // With spriteParamX 0 the column stops after its first wrap. Otherwise all four
                        // pieces are drawn, wrapping back to the top.
                        if (dy >= 48)
                        {
                            dy -= 48;
                            if (spriteParamX[slot] == 0) break;
                        }
                    }
                    break;

                case 0x43: drawParticles(slot); break;
                case 0x46: // the player, drawn with playerFrame
                {
                    screenY -= 1;
                    if (shadowVisible)
                        drawSprite(0, screenX, screenY, 30, 6, false, slot);
                    // playerZ is negative while sinking (phase 18). This lifts the body by the
                    // distance playerY has moved, so it appears to stay in place.
                    int bodyY = screenY + (playerZ >> 8);
                    if (strongForm)
                        drawSprite(852, screenX, bodyY - 2,
                                    playerFrame, 10, playerMirrored, slot);
                    else
                        drawSprite(1590, screenX, bodyY,
                                    playerFrame, 4, playerMirrored, slot);
                    break;
                }
                case 0x47:
                    drawSprite(1482, screenX, screenY, 4, 26, false, slot);

                    frameIndex = spriteAnim[slot] & 3;
                    int ySpr = screenY + (spriteZ[slot] >> 8);
                    drawSprite(1482, screenX, ySpr, frameIndex, 26, false, slot);
                    break;

                case 0x48:
                {
                    if (slot != carriedSlot && spriteState[slot] != 21)
                        drawSprite(0, screenX, screenY, 30, 6, false, slot);

                    int drawY = screenY + (spriteZ[slot] >> 8);
                    boolean flip = (spriteFlags[slot] & 1) != 0;
                    drawSprite(0, screenX, drawY, spriteFrame[slot], 6, flip, slot);

                    if (spriteFrame[slot] >= 16 && spriteFrame[slot] <= 24)
                    {
                        if ((spriteAnim[slot] & 1) != 0)
                            drawSprite(0, screenX, drawY,
                                        spriteFrame[slot] + 1, 6, flip, slot);
                    }

                    if ((spriteFlags[slot] & 8) != 0)
                    {
                        if (spriteFrame[slot] < 16)
                        {
                            drawSprite(192, screenX, drawY,
                                        spriteFrame[slot], 12, flip, slot);
                        }
                        else if (spriteFrame[slot] < 26)
                        {
                            // Swing frames advance every second frame. Example: spriteFrame 21
                            // gives 16 + (5 >> 1) = 18.
                            int delta = spriteFrame[slot] - 16;
                            int swingI = delta >> 1;
                            swingI += 16;
                            drawSprite(192, screenX, drawY,
                                        swingI, 12, flip, slot);
                        }
                    }
                    break;
                }

                case 0x4a:
                    int baseI = (spriteHeading[slot] & 2) != 0 ? 0 : 3;
                    if (spriteState[slot] == 10)
                    {
                        drawSprite(1722, screenX, screenY, baseI, 19, false, slot);
                        drawSprite(1722, screenX, screenY, baseI + spriteAnim[slot] + 1, 19, false, slot);
                    }
                    byte overlaySlot = slot;
                    if (spriteZ[slot] < 0)
                    {
                        drawSprite(0, screenX, screenY, 30, 6, false, slot);
                        screenY += spriteZ[slot] >> 8;
                        overlaySlot = -1;
                    }
                    // Frames above 8 reuse images mirrored. Example: spriteFrame 12 draws frame 4
                    // flipped.
                    if (spriteFrame[slot] > 8)
                        drawSprite(1758, screenX, screenY, (16 - spriteFrame[slot]), 20, true, overlaySlot);
                    else
                        drawSprite(1758, screenX, screenY, spriteFrame[slot], 20, false, overlaySlot);
                    break;
                case 0x4b:
                    drawSprite(1482, screenX, screenY, 4, 26, false, slot);

                    frameIndex = spriteFrame[slot];
                    int yMove  = screenY + (spriteZ[slot] >> 8);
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
                    int half = (spriteAnim[slot] >> 1) & 1;
                    drawSprite(2054, screenX, screenY, 1 + half, 24, false, -1);

                    drawSprite(2054, screenX, screenY + (spriteZ[slot] >> 8), 0, 24, false, -1);
                    break;

                case 0x4e:
                    int tileX = spriteX[slot] >> 12;
                    int tileY = spriteY[slot] >> 12;
                    // The position can lie outside the map, so the cell is checked before tileMap
                    // is indexed. The shadow is drawn only on tiles without flag 0x80.
                    if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight)
                        if ((tileFlags[tileMap[tileY * mapWidth + tileX] & 0xff] & 0x80) == 0)
                            drawSprite(0, screenX, screenY, 30, 6, false, slot);

                    screenY += spriteZ[slot] >> 8;
                    // Bob offset: the index steps by 32 per spriteAnim value, and the sine is scaled down
                    // by 512.
                    int sinIndex  = (spriteAnim[slot] & 0xf) << 5;
                    int sinOffset = sineOf(sinIndex) >> 9;
                    screenY += sinOffset;
                    drawSprite(2102, screenX, screenY, spriteFrame[slot], 25, (spriteFlags[slot] & 1) != 0, -1);
                    break;

                }
            }
        }

    /**
     * Per-frame player animation and timed actions, chosen by phase. phaseTime counts frames and
     * step advances every second frame.
     */
    private static void updateState()
    {
        // Reset each frame. Direction 2 reuses the side frames mirrored, and some cases set it
        // again below.
        playerMirrored = (facingDir == 2);
        phaseTime++;
        int step = phaseTime >> 1;

        switch (phase)
        {
            case 6:
                if (strongForm)
                {
                    if (carriedSlot != -1)
                    {
                        if      (facingDir == 0) playerFrame = 29;
                        else if (facingDir == 4) playerFrame = 37;
                        else                   playerFrame = 33;
                    }
                    else if (facingDir == 4) playerFrame = 2;
                    else if (facingDir == 0) playerFrame = 0;
                    else                   playerFrame = 1;
                }
                else
                {
                    if (facingDir == 4)      playerFrame = 13;
                    else if (facingDir == 0) playerFrame = 11;
                    else                   playerFrame = 12;
                }
                break;

            case 13:
                // Still holding the 192 input keeps the action looping through case 7's walk
                // cycle.
                if (!isHeld(192))
                {
                    setState(6, facingDir);
                    return;
                }
                // fall through
            case 7:
                // The cycle is 8 frames. Directions 0 and 4 use two frames with the second half
                // mirrored; 2 and 6 use four frames.
                phaseTime &= 7;
                playerFrame = phaseTime;
                if ((facingDir & 2) == 0)
                {
                    playerFrame >>= 1;
                    if (playerFrame > 1)
                    {
                        playerMirrored = true;
                        playerFrame &= 1;
                    }
                }
                else
                {
                    playerFrame &= 3;
                }
                if (strongForm)
                {
                    // Each walkFrames row holds the first frame for each of the four directions,
                    // split into carrying, strong form and plain sets.
                    if (carriedSlot != -1) playerFrame += walkFrames[2][facingDir >> 1];
                    else                 playerFrame += walkFrames[1][facingDir >> 1];
                }
                else
                {
                    playerFrame += walkFrames[0][facingDir >> 1];
                }
                break;

            case 8:
                int half = step >> 1;
                if (facingDir == 4)
                {
                    if (half > 3) half = 3;
                    playerFrame = half + 16;
                }
                else
                {
                    if (half > 4) half = 4;
                    playerFrame = half + 11;
                    // Reads the tile under the player without a range check, so the player cell
                    // must lie inside the map.
                    shadowVisible = (tileFlags[tileMap[(playerY >> 12) * mapWidth + (playerX >> 12)] & 0xff] & 2) != 0;
                }
                break;

            case 9:
                playerFrame = (playerY >> 10) & 3;
                playerMirrored = playerFrame > 1;
                playerFrame &= 1;
                playerFrame += 38;
                break;

            case 10:
                if (step == 2)
                {
                    setState(6, facingDir);
                    break;
                }
                // The hit test runs only on frame 2 of this phase.
                if (phaseTime == 2 && targetCount > 0)
                {
                    for (int idx = 0; idx < targetCount; idx++)
                    {
                        byte id = targetIds[idx];
                        int dir = directionBetween(spriteX[id], spriteY[id], playerX, playerY);
                        // Turns a direction in 0..511 into 0, 2, 4 or 6 to compare with facingDir.
                        // Example: dir 0 gives 320 >> 6 = 5, then "& 6" gives 4. dir 200 gives 520
                        // & 511 = 8, then 8 >> 6 = 0.
                        int quadrant = ((dir + 320) & 0x1ff) >> 6;
                        quadrant &= 6;
                        // 3072 is three quarters of a cell, added to that entity's targetReach
                        // entry.
                        if (distanceToTarget < targetReach[idx] + 3072 && quadrant == facingDir)
                        {
                            hitEntity(id);
                        }
                    }
                }
                if (facingDir == 0) playerFrame = step + 20;
                else if (facingDir == 4) playerFrame = step + 24;
                else playerFrame = step + 22;
                break;

            case 11:
                // climbOutFrames is the frame script for this phase. Running past its end returns
                // to phase 6 facing direction 0.
                if (phaseTime >= climbOutFrames.length)
                {
                    setState(6, 0);
                    playerFrame = 0;
                    inSlide = false;
                    onHighGround = true;
                    break;
                }
                playerFrame = climbOutFrames[phaseTime];
                // Frames above 40 lift the player 1536 (6 pixels) per frame.
                if (playerFrame > 40) playerY -= 1536;
                break;

            case 12:
                if (step > 3)
                {
                    setState(6, facingDir);
                    spriteX[carriedSlot] = playerX;
                    spriteY[carriedSlot] = playerY + 1;
                    spriteZ[carriedSlot] = liftHeights[3];
                }
                else
                {
                    if (facingDir == 0) playerFrame = step + 26;
                    else if (facingDir == 4) playerFrame = step + 34;
                    else playerFrame = step + 30;

                    // spriteZ follows the liftHeights arc for steps 0..3. Step 4 leaves it at entry
                    // 3 and puts the sprite 1 unit below the player.
                    spriteZ[carriedSlot] = liftHeights[step];
                    if (step > 1)
                    {
                        spriteX[carriedSlot] = playerX;
                        spriteY[carriedSlot] = playerY;
                        // At step 2 the sprite sits half a cell (8 pixels) toward the facing
                        // direction; at step 3 it sits on the player.
                        step -= 2;
                        if (step == 0)
                        {
                            switch (facingDir)
                            {
                                case 0: spriteY[carriedSlot] -= 2048; break;
                                case 2: spriteX[carriedSlot] += 2048; break;
                                case 4: spriteY[carriedSlot] += 2048; break;
                                case 6: spriteX[carriedSlot] -= 2048; break;
                            }
                        }
                    }
                }
                // phaseTime is 1 on only one frame, so the sound plays once.
                if (phaseTime == 1) MenuScreens.playSound(2);
                break;

            case 15:
                if (step == 1)
                {
                    if (carriedSlot != -1)
                    {
                        setEntityMotion(carriedSlot, (short)2048, (short)-448, facingDir);
                        if (spriteKind[carriedSlot] == 0x48)
                        {
                            spriteParamY[carriedSlot] = 1;
                            bonusMultiplier = 50;
                        }
                        // Clearing carriedSlot makes the throw happen once, although step is 1 on
                        // two frames.
                        carriedSlot = -1;
                    }
                }
                else if (step >= 3)
                {
                    setState(6, facingDir);
                    break;
                }
                if (facingDir == 0) playerFrame = step + 52;
                else if (facingDir == 4) playerFrame = step + 58;
                else playerFrame = step + 55;
                break;

            case 1:
                int col = levelData[panEvent + 0];
                // Runs 20 frames, then acts on field 11 of the event record at panEvent.
                if (step < 10)
                {
                    playerFrame = 14 + (step & 1);
                    // setCamera sets cameraPhase to 3, so this tile change cannot repeat until the
                    // pan has finished.
                    if (levelData[panEvent + 11] == 0 && step >= 5 && cameraPhase == 0)
                    {
                        int row = levelData[panEvent + 1] - 2;
                        tileMap[row * mapWidth + col] = 0x75;
                        removeAnimatedCellsIn(col, row, 1, 1);
                        drawTiles(-1, -1, col, row, 1, 1);
                        setCamera(0, 0, panEvent);
                    }
                }
                else
                {
                    setState(6, 0);
                    if (levelData[panEvent + 11] > 0)
                    {
                        // Parameter 5 ends the level. Otherwise parameters must arrive in order 1,
                        // 2, ... matching nextButton, and the fifth match pans to record 0x108a.
                        if (levelData[panEvent + 11] == 5)
                        {
                            runScriptAt(51);
                            levelDone = true;
                        }
                        else if (nextButton == levelData[panEvent + 11])
                        {
                            // This write adds layerOffset, unlike the one above.
                            int row = levelData[panEvent + 1] - 3;
                            tileMap[row * mapWidth + layerOffset + col] = 55;
                            drawTiles(-1, -1, col, row, 1, 1);
                            nextButton++;
                            if (nextButton == 5)
                            {
                                panEvent = 0x108a;
                                setCamera(0, 0, panEvent);
                                setState(6, facingDir);
                            }
                        }
                        else
                        {
                            // A parameter out of order resets the sequence through resetButtons
                            // and script 48.
                            resetButtons();
                            runScriptAt(48);
                            enterClip(0x322);
                        }
                    }
                }
                break;

            case 0x10:
                if (phaseTime < 16)
                {
                    // Frames come from a table in levelData at 0x1096, offset by 61.
                    playerFrame = levelData[0x1096 + phaseTime] + 61;
                    if (phaseTime == 8)
                    {
                        spawnEffect(playerX, playerY - 0x2a00, 6);
                        MenuScreens.playSound(6);
                    }
                }
                else
                {
                    playerReach = 12;
                    setState(6, 4);
                    modeBannerTicks = 100;
                    modeBannerText = 3;
                }
                break;

            case 3:
                if (phaseTime < 24)
                {
                    playerFrame = levelData[0x1096 + phaseTime] + 61;
                    // shakeAmount acts as a cooldown; set to 20, it blocks a repeat spawn until it
                    // returns to 0.
                    if (shakeAmount == 0 && playerFrame == 0x48)
                    {
                        spawnEffect(playerX, playerY, 0);
                        shakeAmount = 20;
                        MenuScreens.playSound(0);
                    }
                    else if (phaseTime == 8)
                    {
                        spawnEffect(playerX, playerY - 0x2a00, 6);
                        MenuScreens.playSound(6);
                    }
                }
                else
                {
                    playerReach = 12;
                    setState(6, 4);
                    modeBannerTicks = 100;
                    modeBannerText = 3;
                }
                break;

            case 4:
                if (phaseTime < 10) playerFrame = levelData[phaseTime + 0x10c4] + 61;
                else
                {
                    strongForm = false;
                    playerReach = 7;
                    // With playerHealth at 0 or less the player goes to phase 2; otherwise back to
                    // phase 6 with a 100-tick delay.
                    if (playerHealth <= 0)
                    {
                        setState(2, 4);
                    }
                    else
                    {
                        setState(6, 4);
                        modeBannerTicks = 100;
                        modeBannerText = 2;
                    }
                }
                break;

            case 2:
                // step is capped at 2, so frame 10 holds. From phaseTime 32 on, one of the two
                // screens is opened.
                if (step > 2)
                {
                    if (step > 15)
                    {
                        if (challengeMode) showResults(0xb8);
                        else showDeathBox();
                    }
                    step = 2;
                }
                playerFrame = step + 8;
                break;

            case 18:
                playerZ = 0;
                if (phaseTime > 5)
                {
                    col = playerX >> 12;
                    int row = playerY >> 12;
                    if ((tileFlags[tileMap[row * mapWidth + col] & 0xff] & 0x10) == 0)
                    {
                        setState(6, 0);
                        inSlide = false;
                        onHighGround = (tileFlags[tileMap[row * mapWidth + col] & 0xff] & 2) != 0;
                    }
                    else
                    {
                        setState(9, 0);
                        shadowVisible = false;
                    }
                }
                else
                {
                    // Sinks 1536 per frame. Example: after 3 frames playerY has grown 4608 and
                    // playerZ is -4608.
                    playerY += 1536;
                    playerZ = phaseTime * -1536;
                    playerFrame = 0x49 + (phaseTime >> 1);
                }
                break;

            case 20:
                grabTarget();
                if (carriedSlot != -1)
                {
                    // phase is set directly here, without setState.
                    phase = 12;
                }
                else if (step < 2)
                {
                    if (facingDir == 0) playerFrame = step + 26;
                    else if (facingDir == 4) playerFrame = step + 34;
                    else playerFrame = step + 30;
                }
                else
                {
                    setState(6, facingDir);
                }
                break;
        }
    }

    /**
     * Three-line message box built from localized strings 184, 185 and 27.
     */
    public static final void showDeathBox()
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
        panX  = camX  << 8;
        panY = camY << 8;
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
        if ((dx = cameraTargetX - panX >> 2) > 4095) panX += 4095;
        else if (dx < -4095) panX -= 4095;
        else panX += dx;
        camX = panX >> 8;

        int dy;
        if ((dy = cameraTargetY - panY >> 2) > 4095) panY += 4095;
        else if (dy < -4095) panY -= 4095;
        else panY += dy;
        camY = panY >> 8;

        // The sequence waits until both steps are under 256, that is under 4 pixels from the
        // target.
        if (dx >= 256 || dx <= -256 || dy >= 256 || dy <= -256) return;

        // Phase 3 acts once on the target, 2 waits more than 1500 after that, and 1 returns to the
        // player and then runs any pending script.
        if (cameraPhase == 3)
        {
            // panEvent -1 means no event: the view goes straight back to the player at phase 1
            // once textBoxState is 0.
            if (panEvent == -1)
            {
                scriptPanning = false;
                if (textBoxState == 0)
                {
                    setCamera(playerX >> 8, playerY >> 8, -1);
                    cameraPhase = 1;
                }
                return;
            }

            // Values below -1 carry a sprite slot as -slot. Slot 1 cannot be passed this way
            // because -1 has the meaning above.
            if (panEvent < -1)
            {
                byte id = (byte)(-panEvent);
                spawnExplosion(spriteX[id], spriteY[id], 56, 16, 4, false, false);
                freeSlot(id);
                cameraPhase--;
                panHoldStart = frameStartTime;
                return;
            }

            drawObjectAt(panEvent, true);
            if (levelData[panEvent + 10] == 9)
            {
                // Field 11 selects an entry of hazardSlots, which holds the slot to change.
                byte id = hazardSlots[levelData[panEvent + 11]];
                spriteParamX[id] = 0;
                spriteDy[id] %= 10;
            }
            else if (levelData[panEvent + 10] == 11 || levelData[panEvent + 10] == 10 || levelData[panEvent + 10] == 14)
            {
                int count, speed;
                if (levelData[panEvent + 10] == 14)
                {
                    count = 20;
                    speed = 36;
                    shakeAmount = 30;
                }
                else
                {
                    count = 8;
                    speed = 12;
                    shakeAmount = 12;
                }
                // The area centre in 12-bit units is cell << 12 plus size << 11, half a cell per
                // cell of size.
                spawnParticles((levelData[panEvent + 8] << 12) + (levelData[panEvent + 6] << 11),
                                            (levelData[panEvent + 9] << 12) + (levelData[panEvent + 7] << 11),
                                            16, 0, 512, speed);
                spawnExplosion(levelData[panEvent + 8] << 12, levelData[panEvent + 9] << 12,
                             levelData[panEvent + 6] << 4, levelData[panEvent + 7] << 4, count,
                             levelData[panEvent + 10] != 14, false);
            }
            else if (levelData[panEvent + 10] == 18)
            {
                int scriptId;
                // Script 0x40 or 0x47 depending on coins, one higher in strong form.
                if (coins > 0) scriptId = 0x47; else scriptId = 0x40;
                if (strongForm) scriptId++;
                runScriptAt(scriptId);
            }
            // Recording the time here starts the wait in phase 2.
            cameraPhase--;
            panHoldStart = frameStartTime;
        }
        else if (cameraPhase == 2)
        {
            if (frameStartTime - panHoldStart > 1500)
            {
                setCamera(playerX >> 8, playerY >> 8, -1);
                cameraPhase--;
            }
        }
        else
        {
            // Reaching the player clears the sequence. pendingScript is then reset, so the script
            // runs once.
            cameraPhase = 0;
            if (pendingScript != -1)
            {
                runScriptAt(pendingScript);
                pendingScript = -1;
            }
        }
    }

    // Steps through the precomputed random table.
    public static final int nextRandom() {
        // (randomIndex + 1) & 0xff wraps after 255 to 0, so randomTable needs at least 256 entries.
        randomIndex = randomIndex + 1 & 0xff;
        return randomTable[randomIndex];
    }

    private static void undoPlayerMove() {
        playerX -= moveX;
        playerY -= moveY;
        setState(6, facingDir);
    }

    /**
     * Coordinates use 256 units per column or row, so centered shifts back by half the area. At
     * most eight sprites are made whatever count is. cols and rows must be nonzero for the modulo.
     */
    private static void spawnExplosion(int x, int y, int cols, int rows, int count, boolean hitNearby, boolean centered) {
        MenuScreens.playSound(1);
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
            spriteDx[slot] = (short) ((nextRandom() & 0x7fff) % cols);
            spriteDy[slot] = (short) ((nextRandom() & 0x7fff) % rows);
            // Staggers start times by two ticks per sprite.
            spriteFrame[slot] = (byte) -(i << 1);
            spriteParamX[slot] = (byte) ((count - i) / 8);
            spriteParamY[slot] = (byte) cols;
            spriteParamZ[slot] = (byte) rows;
            if (i == 0) {
                spriteFlags[slot] |= 2;
            }
        }
        // One call in four also creates an entity at the area center.
        if ((nextRandom() & 3) == 0) {
            spawnEffect(x + (cols << 7), y + (rows << 7), 7);
        }
        if (hitNearby) {
            int left = x - 3072;
            int top = y - 3072;
            // Adds 24*256 = 6144 to the width and the height, twice the 3072 shifted left and up, so
            // the zone grows equally on all sides.
            cols += 24;
            rows += 24;
            int width = cols << 8;
            int height = rows << 8;
            byte next;
            // next is read before the body so the walk can go on after id is freed.
            for (byte id = activeHead; id != -1; id = next) {
                next = spriteNext[id];
                if (id != carriedSlot) {
                    switch (spriteKind[id]) {
                        case 6:
                            if (spriteFrame[id] == 3 && overlapsArea(left, top, width, height, 4096, id)) {
                                spawnParticles(spriteX[id], spriteY[id], 8, 0, 512, 36);
                                freeSlot(id);
                                scoreTotal += 200;
                                enemyCount--;
                            }
                            break;
                        case 70:
                            if (overlapsArea(left, top, width, height, playerReach << 8, id)) {
                                takeDamage(2560);
                            }
                            break;
                        case 72:
                            if (spriteState[id] != 2 && overlapsArea(left, top, width, height, 2048, id)) {
                                setEntityMotion(id, directionBetween(spriteX[id], spriteY[id], left + (width >> 1), top + (height >> 1)), (short) -448, -1);
                                spriteParamY[id] = 0;
                                // Flag 8 is set for entries with code 1 in stepClipEntries; those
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
     * Returns true when nothing runs: the script already fired, or no script exists from here
     * through 90. Script 80 is never marked, so it can fire again. During the cheat walk,
     * cheatWalkScript is set one past the script that was found. Example: asking for 85 and finding
     * 86 stores 87.
     */
    private static boolean runScriptAt(int script) {
        if (triggered[script])
            return true;
        lastScript = script;
        if (script != 80)
            triggered[script] = true;
        do {
            scriptPos = findScript(script);
            script++;
        } while (scriptPos == -1 && script < 91);
        if (cheatWalk)
            cheatWalkScript = script;
        if (scriptPos != -1)
            executeScriptOp();
        else
            return true;
        return false;
    }

    /**
     * Record layout at spriteTable[2168 + scriptPos]: op word, string id, then two tile coordinates
     * only when bit 0x20 is set. The low four bits pick the box style, and 0 ends the script. If
     * another box is still open, it is only flagged to close (0x80). drawHud calls this method
     * again once the close finishes, so the op is retried then.
     */
    private static void executeScriptOp() {
        int op = spriteTable[2168 + scriptPos];
        setState(6, facingDir);
        if (op == -1)
            op = 0;
        int withCamera = 0;
        if ((op & 0x20) != 0)
            withCamera = 1;
        int mode = op & 0xf;
        if (textBoxState != 0 && textBoxState != mode) {
            textBoxState = 0x80 | textBoxState & 0xf;
            return;
        }
        if (mode != 0) {
            if (textBoxState != mode)
                textBoxState = 0x40 | mode;
            MenuScreens.wrapText(MenuScreens.getLocalizedString(spriteTable[2168 + scriptPos + 1]), 132, MenuScreens.fntSmallSize);
            textBoxScroll = 0;
            if (withCamera != 0) {
                if (!cheatWalk) {
                    panEvent = -1;
                    cameraPhase = 3;
                    scriptPanning = true;
                    setCamera(spriteTable[2168 + scriptPos + 2] * 16, spriteTable[2168 + scriptPos + 3] * 16, -1);
                }
                scriptPos += 4;
                return;
            }
            scriptPos += 2;
            return;
        }
        if (cheatWalk)
            runScriptAt(cheatWalkScript);
        else
        if (lastScript == 90)
            MenuScreens.showMainMenu(0);
    }

    private static void drawHud() {
        // textBoxState bits: low two bits choose the sprite frame, bit 3 the centered style, 0x40
        // opening and 0x80 closing. textBoxSlide runs 0..128 in steps of 16.
        if ((textBoxState & 7) != 0) {
            int frame = textBoxState & 3;
            int offsetX = spriteTable[1326 + frame * 6 + 2];
            if ((textBoxState & 0xc0) != 0)
                offsetX = offsetX * sineOf(textBoxSlide) >> 10;
            drawSprite(1326, offsetX, 260, frame, 8, false, -1);
        }
        clipToScreen();
        screenGraphics.setColor(0);
        screenGraphics.drawRect(4, 17, 5, 173);
        screenGraphics.setColor(0xffffff);
        screenGraphics.drawRect(3, 16, 5, 173);
        if (shownHealth > 0) {
            // Eases a quarter of the gap toward playerHealth each frame. Example: 40960 toward
            // 20480 gives 35840.
            shownHealth -= shownHealth - playerHealth >> 2;
            int barHeight = shownHealth >> 8;
            // Red is 172 - height and green is height, so the bar reddens as it drains.
            screenGraphics.setColor((172 - barHeight << 16) + (barHeight << 8));
            screenGraphics.fillRect(4, 17 + (172 - barHeight), 4, barHeight);
        }
        if (textBoxState != 0) {
            // At most three lines show, starting at textBoxScroll.
            int lines = MenuScreens.textLines.size() - textBoxScroll;
            if (lines > 3)
                lines = 3;
            int boxWidth = 0;
            for (int i = 0; i < lines; i++) {
                int textWidth;
                if ((textWidth = MenuScreens.fntSmallSize.stringWidth((String)MenuScreens.textLines.elementAt(i + textBoxScroll))) > boxWidth)
                    boxWidth = textWidth;
            }

            boxWidth += 12;
            int boxX = 48;
            if ((textBoxState & 0xc0) != 0)
                boxX += 240 - (sineOf(textBoxSlide) * 240 >> 10);
            int boxHeight;
            if ((boxHeight = lines * MenuScreens.intSmallHeight + 8) < 21)
                boxHeight = 21;
            int boxY = 280 - boxHeight;
            int textX;
            if ((textBoxState & 8) == 8) {
                boxWidth += 14;
                boxX = 240 - boxWidth >> 1;
                if ((textBoxState & 0xc0) != 0)
                    boxY = 300 - (sineOf(textBoxSlide) * (20 + boxHeight) >> 10);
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
            int textY = boxY + (boxHeight - lines * MenuScreens.intSmallHeight >> 1);
            screenGraphics.setFont(MenuScreens.fntSmallSize);
            screenGraphics.setColor(0);
            for (int i = 0; i < lines; i++) {
                screenGraphics.drawString((String)MenuScreens.textLines.elementAt(i + textBoxScroll), textX, textY, Graphics.HCENTER | Graphics.TOP);
                textY += MenuScreens.intSmallHeight;
            }

            int arrowX = boxX + (boxWidth + 3);
            int arrowY = boxY + (boxHeight - 5);
            // Extra arrow when lines remain below the visible three.
            if (textBoxScroll + 3 < MenuScreens.textLines.size()) {
                drawSprite(1326, arrowX + 2, arrowY - 2, 9, 8, false, -1);
                arrowY -= 8;
            }
            drawSprite(1326, arrowX + 2, arrowY - 2, (frameCount & 4) != 0 ? 8 : 7, 8, false, -1);
            if ((textBoxState & 0x80) != 0) {
                textBoxSlide -= 16;
                // Finished closing: the pending op runs now.
                if (textBoxSlide < 0) {
                    textBoxSlide = textBoxState = 0;
                    executeScriptOp();
                }
            } else
            if ((textBoxState & 0x40) != 0) {
                textBoxSlide += 16;
                if (textBoxSlide > 128) {
                    textBoxState &= 0xf;
                    textBoxSlide = 128;
                }
            }
        }
        if (challengeMode) {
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
                while (i < goalCount) {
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
        if (modeBannerTicks > 0) {
            screenGraphics.setFont(MenuScreens.fntSmallSize);
            int barHeight;
            // The label grows over the first intSmallHeight ticks and shrinks over the last ones
            // before 100. Example: with height 12, tick 5 and tick 95 both give 5.
            if (modeBannerTicks < MenuScreens.intSmallHeight)
                barHeight = modeBannerTicks;
            else
            if (modeBannerTicks > 100 - MenuScreens.intSmallHeight)
                barHeight = 100 - modeBannerTicks;
            else
                barHeight = MenuScreens.intSmallHeight;
            int barY = 300 - barHeight;
            barHeight++;
            clipToScreen();
            int labelWidth = MenuScreens.fntSmallSize.stringWidth(MenuScreens.getLocalizedString(modeBannerText)) + 4;
            screenGraphics.setColor(15790224);
            screenGraphics.fillRect(0, barY - 1, labelWidth, barHeight);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, barY - 2, labelWidth + 1, 1);
            screenGraphics.fillRect(labelWidth, barY - 1, 1, barHeight);
            labelWidth = MenuScreens.fntSmallSize.stringWidth(MenuScreens.getLocalizedString(56)) + 4;
            screenGraphics.setColor(15790224);
            screenGraphics.fillRect(240 - labelWidth, barY - 1, labelWidth, barHeight);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(240 - labelWidth - 1, barY - 2, labelWidth + 1, 1);
            screenGraphics.fillRect(240 - labelWidth - 1, barY - 1, 1, barHeight);
            screenGraphics.setColor(0);
            screenGraphics.drawString(MenuScreens.getLocalizedString(modeBannerText), 2, barY, Graphics.TOP | Graphics.LEFT);
            screenGraphics.drawString(MenuScreens.getLocalizedString(56), 239, barY, Graphics.TOP | Graphics.RIGHT);
            modeBannerTicks--;
        }
        if (bannerText != -1 && gameState == 3) {
            bannerTicks++;
            // Banner lasts 30 frames. Text blinks every two frames.
            if (bannerTicks > 30) {
                bannerText = -1;
                return;
            }
            clipToScreen();
            screenGraphics.setFont(MenuScreens.fntSmallSize);
            int bannerWidth = MenuScreens.fntSmallSize.stringWidth(MenuScreens.getLocalizedString(bannerText)) + 6 + 10;
            screenGraphics.setColor(15790224);
            screenGraphics.fillRect(240 - bannerWidth >> 1, 4, bannerWidth, MenuScreens.intNormalHeight + 2);
            screenGraphics.setColor(0);
            screenGraphics.drawRect((240 - bannerWidth >> 1) - 1, 3, bannerWidth + 1, MenuScreens.intNormalHeight + 3);
            if ((bannerTicks & 2) == 0)
                screenGraphics.drawString(MenuScreens.strBuffer, 120, 5, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static void updateViewBounds() {
        if (challengeMode) {
            camMinX = 0;
            camMinY = 0;
            camMaxX = 320;
            camMaxY = 320;
            return;
        }
        // cameraBounds is in 16-pixel tiles. findAnimatedCells shifts back by 4.
        camMinX = cameraBounds[worldIndex][stageIndex][0] << 4;
        camMinY = cameraBounds[worldIndex][stageIndex][1] << 4;
        camMaxX = cameraBounds[worldIndex][stageIndex][2] << 4;
        camMaxY = cameraBounds[worldIndex][stageIndex][3] << 4;
    }

    private static void resetButtons() {
        for (int j = 0; j < 4; j++) {
            // Button records are 12 ints apart. Row is stored three higher than the tile written.
            int col = levelData[eventBase + j * 12 + 0];
            int row = levelData[eventBase + j * 12 + 1] - 3;
            tileMap[row * mapWidth + layerOffset + col] = 17;
            drawTiles(-1, -1, col, row, 1, 1);
            eventPending[j] = true;
        }

        nextButton = 1;
    }

    private static void enterClip(int clip) {
        if (clip == 730)
            clipCellList = 4417;
        else
        if (clip == 742)
            clipCellList = 4436;
        else
        if (clip == 766)
            clipCellList = 4464;
        // With -1 at field 11 and a clip already active, only the entry lists are reloaded. The
        // bounds, grid and cursor stay as they are.
        if (levelData[clip + 11] == -1 && clipActive) {
            int entry = levelData[clip + 4];
            clipLastEntry = levelData[clip + 5];
            for (; entry <= clipLastEntry; entry++)
                loadEntryCodes(entry);
        } else {
            // Clears kinds 76 and every kind 72 except a carried one before leaving the old clip.
            // A carried kind 72 keeps counting as one active enemy.
            if (clipActive && !challengeMode) {
                if (carriedSlot != -1 && spriteKind[carriedSlot] == 72)
                    activeEnemies = 1;
                else
                    activeEnemies = 0;
                byte next;
                for (byte id = activeHead; id != -1; id = next) {
                    next = spriteNext[id];
                    if (spriteKind[id] == 76 || spriteKind[id] == 72 && carriedSlot != id)
                        freeSlot(id);
                }

                clipSpawnsLeft = activeEnemies + tanksAlive;
            }
            clipActive = true;
            clipLeft = levelData[clip + 6];
            clipTop = levelData[clip + 7];
            clipCols = levelData[clip + 8];
            clipRows = levelData[clip + 9];
            // Tiles are 4096 units. Example: left tile 2 and 10 columns give 8192..48896, with 256
            // trimmed from the far edge.
            boundLeft = clipLeft << 12;
            boundRight = boundLeft + (clipCols << 12);
            boundRight -= 256;
            boundTop = clipTop << 12;
            boundBottom = boundTop + (clipRows << 12);
            boundBottom -= 256;
            blockGrid = new byte[clipRows][clipCols];
            updateCollisionMask();
            fightBannerShown = false;
            clipFirstEntry = levelData[clip + 4];
            nextEntry = clipFirstEntry;
            clipLastEntry = levelData[clip + 5];
            for (int entry = clipFirstEntry; entry <= clipLastEntry; entry++)
                loadEntryCodes(entry);

            clipDropCol = levelData[clip + 10];
            if (clipDropCol != 0)
                clipDropRow = levelData[clip + 11];
        }
        // Number of entries in the clip. The byte cast wraps above 127.
        clipEntryCount = (byte)(clipLastEntry - clipFirstEntry + 1);
    }

    /**
     * Each entry uses five ints at entryBase + entry*5; field 3 tells how many -1-terminated lists
     * to skip, counting from index 4475. Every code except 3 adds one to clipSpawnsLeft. Code 3
     * adds its 2 when it runs in stepClipEntries.
     */
    private static void loadEntryCodes(int entry) {
        int skip = levelData[entryBase + entry * 5 + 3];
        int k = 4475;
        for (; skip > 0; skip--) {
            do
                k++;
            while (levelData[k] != -1);
            k++;
        }

        entryCursor[entry] = k;
        for (; levelData[k] != -1; k++)
            if (levelData[k] != 3)
                clipSpawnsLeft++;

    }

    /**
     * Round-robin over entries clipFirstEntry..clipLastEntry, clipEntryCount steps from nextEntry.
     * A negative entryCursor is skipped: it is either finished (-1) or negated while its spawn is
     * out. Only four enemies may be active, except that code 2 always spawns.
     */
    private static void stepClipEntries() {
        if (clipEntryCount <= 0)
            return;
        int lastSpawned = -1;
        for (int i = 0; i < clipEntryCount; i++) {
            if (entryCursor[nextEntry] >= 0) {
                int record = entryBase + nextEntry * 5;
                int code;
                if ((code = levelData[entryCursor[nextEntry]]) == 4) {
                    turretsAwake = true;
                    decrementSpawnCount();
                    advanceEntry(nextEntry);
                    lastSpawned = nextEntry;
                } else
                if (code == 3) {
                    spawnBusterBot(0, 8);
                    spawnBusterBot(20, 8);
                    clipSpawnsLeft += 2;
                    advanceEntry(nextEntry);
                } else
                if (activeEnemies < 4 || code == 2) {
                    lastSpawned = nextEntry;
                    byte slot = allocSlot();
                    spriteX[slot] = levelData[record];
                    // A negative X means the same tile measured from the right, shifted half a
                    // tile left. Example: -3 becomes 3*4096 - 2048 = 10240.
                    if (spriteX[slot] < 0) {
                        spriteX[slot] <<= 12;
                        spriteX[slot] = -spriteX[slot];
                        spriteX[slot] -= 2048;
                    } else {
                        spriteX[slot] <<= 12;
                    }
                    spriteY[slot] = levelData[record + 1];
                    spriteY[slot] <<= 12;
                    spriteHeading[slot] = (short)levelData[record + 2];
                    spriteParamY[slot] = (short)nextEntry;
                    if (code == 2) {
                        spriteTicks[slot] = 10;
                        spriteFrame[slot] = 0;
                        spriteKind[slot] = 74;
                        spriteState[slot] = 10;
                        spriteHeading[slot] &= 2;
                        spriteParamX[slot] = 4;
                        tanksAlive++;
                        entryCursor[nextEntry] = -entryCursor[nextEntry];
                    } else
                    if (code == 5) {
                        spriteKind[slot] = 77;
                        spriteParamX[slot] = 5;
                        spriteX[slot] = playerX;
                        spriteY[slot] = playerY;
                        spriteZ[slot] = -61440;
                        decrementSpawnCount();
                        advanceEntry(nextEntry);
                    } else
                    if (code == 6) {
                        spawnsLeft = levelData[record + 4];
                        clipSpawnsLeft += spawnsLeft - 1;
                        advanceEntry(nextEntry);
                        spriteKind[slot] = 76;
                        spriteState[slot] = 10;
                        // mapWidth << 11 is half the map width in 4096-per-tile units. Spawns in
                        // the right half start five tiles past the right edge with flag 1; the
                        // rest start at -20480, five tiles left of zero.
                        if (spriteX[slot] > mapWidth << 11) {
                            spriteX[slot] = mapWidth + 5 << 12;
                            spriteFlags[slot] |= 1;
                        } else {
                            spriteX[slot] = -20480;
                        }
                        // -1 matches no pair, so pickHelicopterTarget accepts any pick the first
                        // time.
                        spriteParamZ[slot] = -1;
                        pickHelicopterTarget(slot);
                    } else {
                        activeEnemies++;
                        spriteParamX[slot] = -1;
                        spriteKind[slot] = 72;
                        spriteState[slot] = 14;
                        spriteTicks[slot] = 16;
                        entryCursor[nextEntry] = -entryCursor[nextEntry];
                        if (code == 1)
                            spriteFlags[slot] |= 8;
                    }
                    // For code 6 the field at record + 4 holds the repeat count, not a stamp
                    // variant.
                    if (code != 6)
                        switch (levelData[record + 4]) {
                        case 0:
                            drawTiles(40, 68, levelData[record] - 1, levelData[record + 1], 2, 2);
                            break;

                        case 1:
                            drawTiles(15, 84, levelData[record] - 1, levelData[record + 1], 2, 2);
                            break;

                        case 2:
                            spriteX[slot] += 2048;
                            drawTiles(34, 83, levelData[record] - 1, levelData[record + 1], 3, 3);
                            break;

                        case 3:
                            drawTiles(41, 78, levelData[record] - 1, levelData[record + 1], 2, 2);
                            break;

                        case 4:
                            drawTiles(25, 105, levelData[record] - 1, levelData[record + 1], 2, 2);
                            break;

                        case 5:
                            {
                                int blastX;
                                if (levelData[record + 2] == 2)
                                    blastX = spriteX[slot] + 8192;
                                else
                                    blastX = spriteX[slot] - 8192;
                                spawnExplosion(blastX, spriteY[slot] - 3072, 16, 24, 4, false, false);
                                spawnParticles(blastX, spriteY[slot], 10, (levelData[record + 2] & 7) << 6, 256, 12);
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
                                // Net shift is -2048. blastX keeps the shifted X.
                                int blastX = spriteX[slot] -= 3072;
                                spawnExplosion(blastX, spriteY[slot] + 4096, 24, 16, 4, false, false);
                                spawnParticles(blastX, spriteY[slot], 10, (levelData[record + 2] & 7) << 6, 256, 12);
                                // Variants 6..11 pick records six apart, starting at 4305.
                                drawObjectAt(4309 + (levelData[record + 4] - 6) * 6 - 4, true);
                            }
                            break;

                        case 20:
                            drawTiles(20, 8, levelData[record] - 1, levelData[record + 1], 2, 2);
                            break;

                        case 21:
                            spriteX[slot] += 2048;
                            drawTiles(20, 3, levelData[record] - 1, levelData[record + 1], 3, 3);
                            break;

                        case 22:
                            drawTiles(0, 20, levelData[record] - 1, levelData[record + 1], 2, 2);
                            break;

                        default:
                            break;
                        }
                }
            }
            if (nextEntry == clipLastEntry)
                nextEntry = clipFirstEntry;
            else
                nextEntry++;
        }

        if (lastSpawned == clipLastEntry) {
            nextEntry = clipFirstEntry;
            return;
        }
        if (lastSpawned != -1)
            nextEntry = lastSpawned + 1;
    }

    /**
     * Reaching the -1 terminator marks the entry finished.
     */
    private static void advanceEntry(int entry) {
        entryCursor[entry]++;
        if (levelData[entryCursor[entry]] == -1)
            entryCursor[entry] = -1;
    }

    private static void pickHelicopterTarget(byte slot) {
        // The & 6 gives an even offset 0..6 into coordinate pairs at helicopterTargets. The loop
        // rejects the pair used last time.
        short pair;
        while ((pair = (short)(nextRandom() & 6)) == spriteParamZ[slot]) ;
        spriteParamZ[slot] = pair;
        spriteParamY[slot] = (short)levelData[helicopterTargets + pair + 1];
        if ((spriteFlags[slot] & 1) != 0)
            spriteParamX[slot] = (short)(levelData[helicopterTargets + pair] - 3);
        else
            spriteParamX[slot] = (short)(levelData[helicopterTargets + pair] + 3);
    }

    private static void findAnimatedCells() {
        timers[0] = timers[1] = 0L;
        timerCounts[0] = timerCounts[1] = 0;
        animatedCellCount = 0;
        int minCol = camMinX >> 4;
        int maxCol = camMaxX >> 4;
        int minRow = camMinY >> 4;
        int maxRow = camMaxY >> 4;
        byte[] wanted = animatedTileIds[worldIndex][stageIndex];
        for (int idIndex = 0; idIndex < wanted.length; idIndex++) {
            for (int row = minRow; row < maxRow; row++) {
                for (int col = minCol; col < maxCol; col++) {
                    // checks both map layers, mapHeight rows apart
                    for (int layer = 0; layer <= mapHeight; layer += mapHeight)
                        if (tileMap[(row + layer) * mapWidth + col] == wanted[idIndex] && animatedCellCount < animatedCells.length) {
                            // Byte fields: columns or rows above 127 wrap.
                            animatedCells[animatedCellCount][0] = (byte)col;
                            animatedCells[animatedCellCount][1] = (byte)row;
                            animatedCells[animatedCellCount][2] = (byte)layer;
                            animatedCells[animatedCellCount][3] = wanted[idIndex];
                            animatedCellCount++;
                        }

                }

            }

        }

    }

	private static void updateAnimatedCells()
	{
		// World coordinates use 4096 units per 16-pixel tile, so >>4 turns pixels into tiles and
		// >>8 turns world units into pixels.
		int camTileX = camX >> 4;
		
		int camTileY = camY >> 4;
		
		// One tick is 128 ms of frame time.
		int tick = (int) (frameStartTime >> 7);
		
		for (int index = 0; index < animatedCellCount; index++)
		{
			byte tileX;
			
			int dx;
			
			byte tileY;
			
			int dy;

			// Only animatedCells within 16 tiles left and above and 15 right and 19 below the
			// camera tile are animated and redrawn.
			if ((dx = (tileX = animatedCells[index][0]) - camTileX) >= -16 && dx < 15 && (dy = (tileY = animatedCells[index][1]) - camTileY) >= -16 && dy < 19)
			{
				int offset = (tileY + animatedCells[index][2]) * mapWidth;

				switch (animatedCells[index][3])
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
					if (117 == animatedCells[index][3])
					{
						if ((frameCount & 0x10) != 0)
						{
							tileMap[offset + tileX] = 117;
						}
						else
						{
							tileMap[offset + tileX] = 55;
						}
						
						drawTiles(-1, -1, tileX, tileY, 1, 1);
					}
				}
			}
		}
		
		for (int timer = 0; timer < timers.length; timer++)
		{
			// When a counter is at zero it waits 2000 to 6095 ms and reloads to an even value from
			// 2 to 32. Each later expiry comes 50 to 113 ms apart and counts down until zero
			// again.
			if (frameStartTime > timers[timer])
			{
				if (timerCounts[timer] == 0)
				{
					timers[timer] = frameStartTime + 2000L + (nextRandom() & 0xfff);
					
					timerCounts[timer] = 2 + (nextRandom() & 30);
				}
				else
				{
					timers[timer] = frameStartTime + 50L + (nextRandom() & 63);
				}
				
				timerCounts[timer]--;
			}
		}
	}

	// Removes every animated cell inside the given tile rectangle, shifting the later ones down.
	private static void removeAnimatedCellsIn(int left, int top, int width, int height)
	{
		for (int index = 0; index < animatedCellCount; index++)
		{
			int dx;

			int dy;
			
			// After the shift the same index holds the next cell, so index is stepped back to
			// test it too.
			if ((dx = animatedCells[index][0] - left) >= 0 && dx < width && (dy = animatedCells[index][1] - top) >= 0 && dy < height)
			{
				int dst = index;

				for (int src = index + 1; src < animatedCellCount; src++)
				{
					for (int k = 0; k < animatedCells[dst].length; k++)
					{
						animatedCells[dst][k] = animatedCells[src][k];
					}
					
					dst++;
				}
				
				animatedCellCount--;
				
				index--;
			}
		}
	}

	private static int pickFrame(byte entity)
	{
		int octant;

		// The 512-unit turn is split into 8 sectors of 64, centred on multiples of 64 by the +32.
		// Sectors 1..3 set flag bit 1; all others clear it.
		if ((octant = (spriteHeading[entity] + 32 & 511) >> 6) > 0 && octant < 4)
		{
			spriteFlags[entity] |= 1;
		}
		else
		{
			spriteFlags[entity] &= -2;
		}
		
		return (octantViews[octant]);
	}

	private static void updateTank(byte entity)
	{
		switch (spriteState[entity])
		{
		case 10:
			if (spriteParamX[entity] <= 0)
			{
				spriteZ[entity] = -3584;
				
				scoreTotal += 350;
				
				setEntityMotion(entity, (short) (nextRandom() & 0x1ff), (short) -448, -1);
				
				spawnExplosion(spriteX[entity], spriteY[entity], 32, 32, 8, false, true);
				
				spawnParticles(spriteX[entity], spriteY[entity], 8, 0, 512, 12);
				
				break;
			}
			
			// Trigger radius in world units; a playerReach of 4 gives 32 pixels, which is 8192.
			int reach = playerReach + 28 << 8;

			if (approxDistanceFrom(spriteX[entity], spriteY[entity], playerX, playerY) < reach)
			{
				addTarget(entity, (short) reach);
			}
			
			if (!checkPlayerHit(entity, 16, 16))
			{
				int step;
				
				// Angle 0 patrols vertically and any other heading patrols horizontally, holding 3
				// tiles (12288) off the player on that axis.
				if (spriteHeading[entity] == 0)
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
				
				// Only fast moves of 256 or more toggle the low spriteAnim bit.
				if (step >= 256 || step <= -256)
				{
					spriteAnim[entity] = (byte) (spriteAnim[entity] + 1 & 1);
					
					collideEntities(entity, 8192);
				}
			}

			int desired;

			int diff;
			
			// Turns one step per frame the shorter way round the 16 facings: a difference of
			// -7..-1, or 8 and above, steps down; anything else steps up. The mask then wraps 16
			// to 0 and -1 to 15.
			if ((diff = (desired = 15 - ((directionBetween(spriteX[entity], spriteY[entity], playerX, playerY) - 16 & 511) >> 5)) - spriteFrame[entity]) >= -7 && (diff <= 0 || diff >= 8))
			{
				if (diff != 0)
				{
					spriteFrame[entity]--;
				}
			}
			else
			{
				spriteFrame[entity]++;
			}
			
			spriteFrame[entity] &= 15;
			
			// Fires every 60 frames. The facing turns back into a heading, so facing 4 gives
			// (16-4)*32 = 384.
			spriteTicks[entity]--;
			
			if (spriteTicks[entity] <= 0)
			{
				// Mask keeps facing 0 at spriteHeading 0 rather than 512.
				int newAngle = (16 - spriteFrame[entity] << 5) & 511;
				
				spriteTicks[entity] = 60;
				
				spawnBullet(entity, newAngle);
			}
			
			break;
		case 15:
			spriteX[entity] += spriteDx[entity];
			
			spriteY[entity] += spriteDy[entity];
			
			spriteZ[entity] += spriteDz[entity];
			
			spriteFrame[entity] = (byte) (spriteFrame[entity] + 1 & 15);
			
			// Gravity adds 208 per frame with a terminal value of 512. spriteZ is height, with
			// negative values above ground, so a value above zero means it has landed.
			spriteDz[entity] += 208;
			
			if (spriteDz[entity] > 512)
			{
				spriteDz[entity] = 512;
			}

			if (spriteZ[entity] <= 0)
			{
				break;
			}
			
			tanksAlive--;
			
			decrementSpawnCount();
			
			short entry = spriteParamY[entity];
			
			entryCursor[entry] = -entryCursor[entry] + 1;
			
			if (levelData[entryCursor[entry]] == -1)
			{
				entryCursor[entry] = -1;
			}
			
			spawnExplosion(spriteX[entity], spriteY[entity], 48, 48, 6, false, true);
			
			freeSlot(entity);
		}
	}

	private static void spawnBullet(byte entity, int heading)
	{
		byte slot = allocSlot();
		
		spriteDx[slot] = (short) sineOf(heading);
		
		spriteDy[slot] = (short) cosineOf(heading);
		
		if (spriteKind[entity] == 74)
		{
			// Kind 74 launches from twice the offset and higher up (-4096 against -3584).
			spriteX[slot] = spriteX[entity] + (spriteDx[slot] << 1);
			
			spriteY[slot] = spriteY[entity] + (spriteDy[slot] << 1);
			
			spriteZ[slot] = -4096;
		}
		else
		{
			spriteX[slot] = spriteX[entity] + spriteDx[slot];
			
			spriteY[slot] = spriteY[entity] + spriteDy[slot];
			
			spriteZ[slot] = -3584;
		}
		
		// Rounds the heading to one of 16 facings. Facings above 8 are mirrored to 16 minus the
		// facing and flagged with bit 1.
		spriteFrame[slot] = (byte) ((528 - heading & 511) >> 5);
		
		if (spriteFrame[slot] > 8)
		{
			spriteFrame[slot] = (byte) (16 - spriteFrame[slot]);
			
			spriteFlags[slot] |= 1;
		}
		
		spriteKind[slot] = 75;

		// A start tile with flag bit 2 marks the shot with sprite flag 4.
		if ((tileFlags[tileMap[(spriteY[slot] >> 12) * mapWidth + (spriteX[slot] >> 12)] & 255] & 2) != 0)
		{
			spriteFlags[slot] |= 4;
		}
	}

	private static void updateEnemyAi(byte entity)
	{
		if (entity == carriedSlot)
		{
			// The carried entity follows the player one unit lower so it sorts in front, except in
			// phase 12.
			spriteFrame[entity] = 29;
			
			if (phase != 12)
			{
				spriteX[entity] = playerX;
				
				spriteY[entity] = playerY + 1;
				
				return;
			}
		}
		else
		{
			switch (spriteState[entity])
			{
			case 2:
				byte ageFrame = spriteAnim[entity];
				
				spriteAnim[entity]++;
				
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
					
					spriteFrame[entity] = (byte) (ageFrame + 26);
					
					break;
				}
				
				activeEnemies--;
				
				decrementSpawnCount();
				
				// Only the last enemy of a wave, with a clip column set, respawns. It becomes kind
				// 4 at the centre column of that tile, 15/16 of a tile down.
				if (clipSpawnsLeft != 0 || clipDropCol == 0)
				{
					freeSlot(entity);
					
					break;
				}
				
				spriteX[entity] = (clipDropCol << 12) + 2048;
				
				spriteY[entity] = (clipDropRow << 12) + 3840;
				
				spriteKind[entity] = 4;
				
				spriteFrame[entity] = 3;
				
				spriteTicks[entity] = 0;
				
				spriteDx[entity] = 0;
				
				spriteDy[entity] = (short) (spriteFrame[entity] + 3);
				
				if (checkpoint != 0)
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
					addTarget(entity, (short) 5632);
				}

				int targetX = spriteParamY[entity] << 8;

				int targetY = spriteParamZ[entity] << 8;

				int targetDist;
				
				// The waypoint is re-picked when it has drifted outside 40..80 pixels of the
				// player.
				if ((targetDist = approxDistance(targetX, targetY)) > 20480 || targetDist < 10240)
				{
					pickWaypoint(entity);
					
					targetX = spriteParamY[entity] << 8;
					
					targetY = spriteParamZ[entity] << 8;
				}
				
				if (spriteParamX[entity] == -1)
				{
					chaseOrWander(entity);
					
					break;
				}
				
				spriteHeading[entity] = directionBetween(spriteX[entity], spriteY[entity], targetX, targetY);
				
				updateAnimFrame(entity, pickFrame(entity));
				
				// Within 5 pixels (1280) of the waypoint it switches to spriteState 10.
				if (distanceToTarget < 1280)
				{
					spriteAnim[entity] = 0;
					
					spriteState[entity] = 10;
					
					spriteTicks[entity] = 10;
					
					break;
				}

				int speed;
				
				if (spriteState[entity] == 23)
				{
					spriteTicks[entity]--;
					
					if (spriteTicks[entity] == 0 || playerDist > 12800)
					{
						spriteState[entity] = 7;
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

				if ((nx = spriteX[entity] + (sineOf(spriteHeading[entity]) * speed >> 10)) < boundLeft)
				{
					nx = boundLeft;
				}
				else if (nx > boundRight)
				{
					nx = boundRight;
				}
				
				int cellX = (nx >> 12) - clipLeft;
				
				int cellY = (spriteY[entity] >> 12) - clipTop;

				// X and Y are tested separately so a wall on one axis still lets the sprite slide
				// along the other. If X is blocked, cellX goes back to the column actually
				// occupied before the Y test.
				if ((blockGrid[cellY][cellX] & 1) == 0)
				{
					spriteX[entity] = nx;
				}
				else
				{
					cellX = (spriteX[entity] >> 12) - clipLeft;
				}

				int ny;

				if ((ny = spriteY[entity] + (cosineOf(spriteHeading[entity]) * speed >> 10)) < boundTop)
				{
					ny = boundTop;
				}
				else if (ny > boundBottom)
				{
					ny = boundBottom;
				}
				
				int newCellY = (ny >> 12) - clipTop;
				
				if ((blockGrid[newCellY][cellX] & 1) == 0)
				{
					spriteY[entity] = ny;
				}
				
				break;
			case 8:
				spriteDz[entity] += 384;
				
				spriteX[entity] += spriteDx[entity];
				
				spriteY[entity] += spriteDy[entity];
				
				spriteZ[entity] += spriteDz[entity];
				
				spriteFrame[entity] = 13;
				
				if (spriteZ[entity] <= 0)
				{
					break;
				}
				
				// Landing from the jump picks a waypoint and resumes spriteState 7.
				pickWaypoint(entity);
				
				spriteState[entity] = 7;
				
				break;
			case 10:
				chaseOrWander(entity);
				
				break;
			case 14:
				// Angle here is a sector index (0, 2, 4 or 6 for up, right, down and left), not a
				// 512-unit heading.
				switch (spriteHeading[entity])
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

				byte direction = octantViews[spriteHeading[entity]];
				
				if (spriteHeading[entity] == 2)
				{
					spriteFlags[entity] |= 1;
				}
				
				updateAnimFrame(entity, direction);
				
				// spriteTicks counts the walk frames. The key is only consumed once the sprite is
				// inside the bounds.
				if (spriteTicks[entity] == 0)
				{
					if (!isInBounds(entity))
					{
						break;
					}
					
					finishEntrySpawn(spriteParamY[entity]);
					
					pickWaypoint(entity);
					
					spriteState[entity] = 7;
					
					break;
				}
				
				spriteTicks[entity]--;
				
				break;
			case 15:
				int frameIndex;
				
				if ((frameIndex = spriteAnim[entity] >> 2) > 2)
				{
					frameIndex = 2;
				}
				
				spriteFrame[entity] = (byte) (26 + frameIndex);
				
				spriteX[entity] += spriteDx[entity];
				
				spriteY[entity] += spriteDy[entity];
				
				spriteZ[entity] += spriteDz[entity];
				
				spriteDz[entity] += 384;

				if (spriteParamY[entity] == 1)
				{
					handleEvents(entity);
				}
				
				if (collidesWithTerrain(entity))
				{
					switch (worldIndex)
					{
					case 2:
						if (!onHazardTile)
						{
							bounceSprite(entity);
						}
						
						break;
					case 0:
					case 4:
						if (onHazardTile)
						{
							scoreTotal += 100;
							
							spriteState[entity] = 17;
							
							spriteTicks[entity] = 6;
							
							spriteDz[entity] = 0;
							
							spriteFrame[entity] = 31;
							
							MenuScreens.playSound(8);
						}
						
						bounceSprite(entity);
						
						break;
					case 1:
					case 3:
					default:
						if (worldIndex == 3 && (onHazardTile || spriteDy[entity] > 0) && spriteZ[entity] <= -2048)
						{
							MenuScreens.playSound(4);
							
							spriteState[entity] = 21;
							
							spriteY[entity] -= 3584;
							
							spriteFrame[entity] = 29;
							
							if (spriteDy[entity] > 0)
							{
								spriteParamX[entity] = 500;
							}
							else
							{
								spriteParamX[entity] = (short) ((spriteY[entity] >> 12) - 1);
							}
							
							break;
						}
						
						bounceSprite(entity);
					}
				}
				
				if (spriteParamY[entity] == 1 && spriteZ[entity] < 2048)
				{
					collideEntities(entity, 4096);
				}

				if (spriteZ[entity] <= 0)
				{
					spriteAnim[entity]++;
					
					break;
				}
				
				spriteZ[entity] = 0;

				if (spriteState[entity] == 17)
				{
					spriteAnim[entity]++;
					
					break;
				}
				
				// On each landing, vertical speed reverses at a quarter and ground speed loses a
				// third, so 300 becomes 200. spriteParamX counts the remaining bounces.
				spriteDz[entity] = (short) (-spriteDz[entity] >> 2);
				
				spriteDx[entity] -= spriteDx[entity] / 3;
				
				spriteDy[entity] -= spriteDy[entity] / 3;
				
				spriteParamX[entity]--;

				if (spriteParamX[entity] == 0)
				{
					if ((spriteFlags[entity] & 8) != 0)
					{
						scoreTotal += 100;
					}
					else
					{
						scoreTotal += 50;
					}
					
					spriteState[entity] = 2;
					
					// Age 12 enters the blinking part of the spriteState 2 animation.
					spriteAnim[entity] = 12;
				}
				
				spriteAnim[entity]++;
				
				break;
			case 17:
				if ((spriteTicks[entity] & 1) == 0)
				{
					spriteFrame[entity] = 31;
				}
				else
				{
					spriteFrame[entity] = 28;
				}
				
				spriteZ[entity] += spriteDz[entity];
				
				if (spriteZ[entity] > 0)
				{
					spriteZ[entity] = 0;
				}
				else
				{
					spriteDz[entity] += 192;
				}
				
				if (spriteTicks[entity] > 0)
				{
					spriteTicks[entity]--;
					
					break;
				}
				
				spriteState[entity] = 2;
				
				// Age 21 makes spriteState 2 finish the removal on the next frame.
				spriteAnim[entity] = 21;
				
				break;
			case 21:
				spriteAnim[entity] = (byte) (spriteAnim[entity] + 1 & 3);
				
				spriteFrame[entity] = 29;
				
				spriteX[entity] += spriteDx[entity];
				
				spriteY[entity] += spriteDy[entity];

				// Ground speed moves 128 per frame toward zero.
				if (spriteDx[entity] < 0)
				{
					spriteDx[entity] += 128;
				}
				else if (spriteDx[entity] > 0)
				{
					spriteDx[entity] -= 128;
				}
				
				if (spriteDy[entity] < 0)
				{
					spriteDy[entity] += 128;
				}
				else if (spriteDy[entity] > 0)
				{
					spriteDy[entity] -= 128;
				}
				
				spriteZ[entity] += spriteDz[entity];
				
				spriteDz[entity] += 384;
				
				if (spriteDz[entity] > 2560)
				{
					spriteDz[entity] = 2560;
				}

				int screenY;

				// Removed once it falls more than 332 pixels below the camera.
				if ((screenY = spriteY[entity] + spriteZ[entity] >> 8) - camY > 332)
				{
					activeEnemies--;
					
					decrementSpawnCount();
					
					freeSlot(entity);
					
					break;
				}

				int row;
				
				if (spriteHeading[entity] == 0 && (row = screenY >> 4) < spriteParamX[entity])
				{
					spriteParamX[entity] = (short) row;
				}
			}
		}
	}

	private static void decrementSpawnCount()
	{
		clipSpawnsLeft--;

		if (clipSpawnsLeft == 0)
		{
			clipActive = false;
			
			// The grid is dropped when the count reaches zero, so code that indexes blockGrid must
			// only run while the count is positive.
			blockGrid = null;
			
			if (!challengeMode)
			{
				bannerText = 36;
				
				bannerTicks = 0;
			}

			if (clipCellList != -1)
			{
				clearCellsFromList(clipCellList);
			}
		}
	}

	// Pushes the sprite back out of the tile it ran into and reverses its velocity at half speed.
	private static void bounceSprite(byte entity)
	{
		if (spriteDx[entity] < 0)
		{
			// The mask snaps to a tile edge (4096 units per tile). Moving left places the sprite
			// at the start of the next tile; moving right places it one pixel (256) before the
			// current tile.
			spriteX[entity] = (spriteX[entity] & 0xfff000) + 4096;
		}
		else if (spriteDx[entity] > 0)
		{
			spriteX[entity] = (spriteX[entity] & 0xfff000) - 256;
		}
		
		if (spriteDy[entity] < 0)
		{
			spriteY[entity] = (spriteY[entity] & 0xfff000) + 4096;
		}
		else if (spriteDy[entity] > 0)
		{
			spriteY[entity] = (spriteY[entity] & 0xfff000) - 256;
		}
		
		// The shift rounds negative values down, so -3 becomes -2 before the sign flip; 300
		// becomes 150 and then -150.
		spriteDx[entity] >>= 1;
		
		spriteDy[entity] >>= 1;
		
		spriteDx[entity] = (short) (-spriteDx[entity]);
		
		spriteDy[entity] = (short) (-spriteDy[entity]);
	}

	private static void chaseOrWander(byte entity)
	{
		int heading;

		if ((heading = lineOfSightAngle(spriteX[entity], spriteY[entity])) != -1)
		{
			spriteHeading[entity] = (short) heading;
		}

		int view;

		spriteFrame[entity] = (byte) ((view = pickFrame(entity)) + view + 16);

		if (heading == -1)
		{
			pickWaypoint(entity);
			
			spriteAnim[entity] = 0;
			
			if (spriteParamX[entity] != -1)
			{
				spriteState[entity] = 7;
			}
		}
		else if (distanceToTarget < 22528 && distanceToTarget > 8192)
		{
			if ((spriteFlags[entity] & 8) == 0)
			{
				spriteAnim[entity]++;

				if ((spriteAnim[entity] & 1) == 0)
				{
					takeDamage(10);
				}
			}
			else
			{
				spriteTicks[entity]--;
				
				if (spriteTicks[entity] == 0)
				{
					spawnBullet(entity, spriteHeading[entity]);
					
					spriteTicks[entity] = 45;
				}
			}
		}
		else
		{
			if (spriteState[entity] == 10)
			{
				if (distanceToTarget <= 10240)
				{
					spriteState[entity] = 23;
					
					spriteTicks[entity] = 20;
				}
				else
				{
					spriteState[entity] = 7;
					
					spriteAnim[entity] = 0;
					
					pickWaypoint(entity);
				}
				
				return;
			}
			
			spriteAnim[entity] = 0;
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
	private static byte pickWaypoint(byte entity)
	{
		int bearingIndex;
		
		// Adding 288 (half a turn plus half a sector) gives the sector on the entity's side of the
		// player, rounded to one of 8.
		byte dir = (byte) (bearingIndex = (directionBetween(spriteX[entity], spriteY[entity], playerX, playerY) + 288 & 511) >> 6);
		
		if (spriteParamX[entity] != -1)
		{
			// Releases the reservation bit (2) on the 3x3 cells around the previous waypoint
			// before a new one is searched for.
			int cellX = (spriteParamY[entity] >> 4) - clipLeft;

			int cellY = (spriteParamZ[entity] >> 4) - clipTop;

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

			if ((candidateX = waypointOffsets[dir][0] + playerX) > boundLeft && candidateX < boundRight)
			{
				int tileX = candidateX >> 12;

				int candidateY;

				if ((candidateY = waypointOffsets[dir][1] + playerY) > boundTop && candidateY < boundBottom)
				{
					int tileY = candidateY >> 12;

					int gridCol = tileX - clipLeft;

					int gridRow = tileY - clipTop;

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
							spriteHeading[entity] = directionBetween(spriteX[entity], spriteY[entity], playerX, playerY);

							// The waypoint is stored as pixel coordinates of the tile centre.
							// Readers shift it left by 8 to get world units.
							spriteParamY[entity] = (short) centerX;

							spriteParamZ[entity] = (short) centerY;

							for (int dyCell = -1; dyCell < 2; dyCell++)
							{
								int row;

								if ((row = dyCell + gridRow) >= 0 && row < clipRows)
								{
									for (int dxCell = -1; dxCell < 2; dxCell++)
									{
										int col;

										if ((col = dxCell + gridCol) >= 0 && col < clipCols)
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
		
		// spriteParamX holds the chosen sector, or -1 when there is no waypoint. Other states test it
		// for -1.
		spriteParamX[entity] = (short) dir;
		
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
                        // larger. Octants where the heading grows as that ratio shrinks use 256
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
                    octant = 2;
                }
                else {
                    octant = 6;
                }
            }
            else if (toX > fromX) {
                octant = 0;
            }
            else {
                octant = 4;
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
        // Only one burst exists at a time. burstSlot holds its slot and -1 means none. Every
        // burst fills the shared particle arrays from index 0, so a new burst overwrites the old
        // one. count must fit those arrays and is kept in spriteParamX of the slot.
        if (GameCanvas.burstSlot == -1) {
            GameCanvas.burstSlot = allocSlot();
        }
        GameCanvas.spriteKind[GameCanvas.burstSlot] = 67;
        GameCanvas.spriteFrame[GameCanvas.burstSlot] = (byte)frameBase;
        GameCanvas.spriteParamX[GameCanvas.burstSlot] = (byte)count;
        final int halfSpread = spread >> 1;
        for (int i = 0; i < count; ++i) {
            // spread must be at least 2, or the remainder divides by zero. The remainder keeps the
            // sign of the random value, so the offset is smaller than halfSpread in size.
            final int offset = nextRandom() % halfSpread;
            final int heading = offset + direction & 0x1FF;
            GameCanvas.particleType[i] = (byte)((nextRandom() & 0xFF) % 12);
            // Speed is the sine scaled by 100..355 over 128, about 0.8 to 2.8 times it. The first
            // step is applied at once.
            final int velX = sineOf(heading) * ((nextRandom() & 0xFF) + 100) >> 7;
            GameCanvas.particleX[i] = x + velX;
            GameCanvas.particleDx[i] = (short)velX;
            final int velY = cosineOf(heading) * ((nextRandom() & 0xFF) + 100) >> 7;
            GameCanvas.particleY[i] = y + velY;
            GameCanvas.particleDy[i] = (short)velY;
            // This sets a lifetime of 8 to 15 updates, counted down in updateParticles.
            GameCanvas.particleLife[i] = (byte)((nextRandom() & 0x7) + 8);
        }
    }

    private static void updateParticles(final byte slot) {
        int anyAlive = 0;
        for (int i = 0; i < GameCanvas.spriteParamX[slot]; ++i) {
            if (GameCanvas.particleLife[i] > 0) {
                anyAlive = 1;
                --GameCanvas.particleLife[i];
                GameCanvas.particleX[i] = GameCanvas.particleX[i] + GameCanvas.particleDx[i];
                GameCanvas.particleY[i] = GameCanvas.particleY[i] + GameCanvas.particleDy[i];
                // The low two bits count 0..3 and wrap, so each particle loops four frames within
                // its group of four.
                if ((GameCanvas.particleType[i] & 0x3) == 0x3) {
                    GameCanvas.particleType[i] &= 0xFC;
                }
                else {
                    ++GameCanvas.particleType[i];
                }
            }
        }
        if (anyAlive == 0) {
            // The slot is cleared before release, so the next spawnParticles allocates a fresh
            // one.
            GameCanvas.burstSlot = -1;
            freeSlot(slot);
        }
    }

    private static void drawParticles(final byte slot) {
        final byte frameBase = GameCanvas.spriteFrame[slot];
        for (int i = 0; i < GameCanvas.spriteParamX[slot]; ++i) {
            if (GameCanvas.particleLife[i] > 0) {
                // Positions carry 8 fractional bits. Drawing drops them and subtracts the camera.
                drawSprite(564, (GameCanvas.particleX[i] >> 8) - GameCanvas.camX, (GameCanvas.particleY[i] >> 8) - GameCanvas.camY, frameBase + GameCanvas.particleType[i], 11, false, -1);
            }
        }
    }

    private static void initWaypointOffsets() {
        GameCanvas.waypointOffsets = new int[8][2];
        for (int i = 0; i < GameCanvas.waypointOffsets.length; ++i) {
            // i << 6 gives eight headings 64 units apart. Because 15360 is 15 × 1024, the result
            // is exactly 15 times the sine or cosine.
            GameCanvas.waypointOffsets[i][0] = sineOf(i << 6) * 15360;
            GameCanvas.waypointOffsets[i][0] >>= 10;
            GameCanvas.waypointOffsets[i][1] = cosineOf(i << 6) * 15360;
            GameCanvas.waypointOffsets[i][1] >>= 10;
        }
    }

    // Bubble-sorts the active list by vertical position, at most maxPasses passes.
    private static void sortByDepth(final int maxPasses) {
        // The list is singly linked through spriteNext from activeHead. activeHead must not be -1,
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
                if ((next = GameCanvas.spriteNext[current]) != -1) {
                    if ((GameCanvas.spriteKind[current] >= 0 && GameCanvas.spriteY[current] <= GameCanvas.spriteY[next]) || GameCanvas.spriteKind[next] < 0) {
                        previous = current;
                        current = next;
                    }
                    else {
                        swapped = 1;
                        final byte afterNext = GameCanvas.spriteNext[next];
                        GameCanvas.spriteNext[next] = current;
                        GameCanvas.spriteNext[current] = afterNext;
                        if (previous == -1) {
                            GameCanvas.activeHead = next;
                        }
                        else {
                            GameCanvas.spriteNext[previous] = next;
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

    private static void hitEntity(final byte entity) {
        final int halfX = GameCanvas.spriteX[entity] - GameCanvas.playerX >> 1;
        final int halfY = GameCanvas.spriteY[entity] - GameCanvas.playerY >> 1;
        // The effect appears halfway between entity and player, shifted 4096 toward smaller y.
        // That is one tile in the << 12 units used for map positions.
        spawnEffect(halfX + GameCanvas.playerX, halfY + GameCanvas.playerY - 4096, 0);
        switch (GameCanvas.spriteKind[entity]) {
            case 5:
                crashSprite(entity);
                return;
            case 7:
                MenuScreens.playSound(0);
                --GameCanvas.spriteParamX[entity];
                // spriteParamX counts remaining hits. At 2 the damaged frame is set once, and at 0
                // the entity explodes.
                if (GameCanvas.spriteParamX[entity] == 2 && GameCanvas.spriteFrame[entity] != 2) {
                    spawnExplosion(GameCanvas.spriteX[entity], GameCanvas.spriteY[entity], 64, 20, 4, true, true);
                    GameCanvas.spriteFrame[entity] = 2;
                    GameCanvas.spriteTicks[entity] = 90;
                    return;
                }
                if (GameCanvas.spriteParamX[entity] <= 0) {
                    explodeEntity(entity);
                }
                break;
            case 9:
                --GameCanvas.spriteParamX[entity];
                if (GameCanvas.spriteParamX[entity] <= 0) {
                    // The cases chain. Count 0 also sets triggered[84]. Counts 0 and 1 also set
                    // pendingScript. Counts 0, 1 and 3 move the camera to an item, and count 3 uses
                    // hazardSlots[2]. Count 2 does none of these.
                    switch (GameCanvas.goalCount) {
                        case 0:
                            GameCanvas.triggered[84] = true;
                            // fall through
                        case 1:
                            GameCanvas.pendingScript = 86 + GameCanvas.goalCount;
                            // fall through
                        case 3: {
                            final byte target = GameCanvas.goalCount == 3 ? GameCanvas.hazardSlots[2] : GameCanvas.hazardSlots[GameCanvas.goalCount];
                            // panEvent holds the item's sprite slot, negated.
                            GameCanvas.panEvent = -target;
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
                    if (GameCanvas.goalCount != 2 && GameCanvas.goalCount != 3) {
                        freeSlot(entity);
                    }
                    else {
                        GameCanvas.spriteKind[entity] = 1;
                        GameCanvas.spriteFrame[entity] = 0;
                        GameCanvas.spriteDx[entity] = (short)nextRandom();
                        GameCanvas.spriteDy[entity] = 4;
                    }
                    // goalCount advances after the switch, so each case sees the count from before
                    // this hit.
                    ++GameCanvas.goalCount;
                    return;
                }
                MenuScreens.playSound(0);
                return;
            case 72:
                // Here facingDir is a direction index. setEntityMotion turns 0, 2 and 4 into
                // smaller y, larger x and larger y, and any other value into smaller x.
                setEntityMotion(entity, (short)1280, (short)-768, GameCanvas.facingDir);
                GameCanvas.spriteParamY[entity] = 0;
                MenuScreens.playSound(7);
                return;
            case 74:
                if (GameCanvas.spriteParamX[entity] > 0) {
                    --GameCanvas.spriteParamX[entity];
                }
                MenuScreens.playSound(0);
                return;
            case 78:
                --GameCanvas.spriteParamX[entity];
                setEntityMotion(entity, (short)1280, (short)-768, GameCanvas.facingDir);
                spawnExplosion(GameCanvas.spriteX[entity], GameCanvas.spriteY[entity] + GameCanvas.spriteZ[entity] - 4096, 8, 8, 1, false, true);
                GameCanvas.spriteState[entity] = 19;
                GameCanvas.spriteTicks[entity] = 20;
                MenuScreens.playSound(7);
                return;
            default:
                break;
        }
    }

    private static void explodeEntity(final byte entity) {
        spawnExplosion(GameCanvas.spriteX[entity], GameCanvas.spriteY[entity], 64, 20, 4, true, true);
        freeSlot(entity);
        spawnParticles(GameCanvas.spriteX[entity], GameCanvas.spriteY[entity], 4, 0, 512, 12);
    }

    // A direction of -1 means the speed argument is used as the heading (0..511).
    private static void setEntityMotion(final int entity, final short speed, final short lift, final int direction) {
        // With -1, the speed argument doubles as a heading and is turned half a circle (256 of 512)
        // before sine and cosine are taken. The step length is then that of sineOf, not the speed.
        if (direction == -1) {
            final short heading = (short)(speed + 256 & 0x1FF);
            GameCanvas.spriteDx[entity] = (short)sineOf(heading);
            GameCanvas.spriteDy[entity] = (short)cosineOf(heading);
        }
        else {
            GameCanvas.spriteDx[entity] = 0;
            GameCanvas.spriteDy[entity] = 0;
            if (direction == 0) {
                // spriteDx takes the sine part and spriteDy the cosine part. These are the
                // pair that collideEntities reverses and halves.
                GameCanvas.spriteDy[entity] = (short)(-speed);
            }
            else if (direction == 2) {
                GameCanvas.spriteDx[entity] = speed;
            }
            else if (direction == 4) {
                GameCanvas.spriteDy[entity] = speed;
            }
            else {
                GameCanvas.spriteDx[entity] = (short)(-speed);
            }
        }
        GameCanvas.spriteDz[entity] = lift;
        if (GameCanvas.spriteKind[entity] == 72) {
            if (GameCanvas.spriteState[entity] == 14) {
                // In spriteState 14, the entity held in spriteParamY is released before this one is
                // thrown.
                finishEntrySpawn(GameCanvas.spriteParamY[entity]);
            }
            GameCanvas.spriteAnim[entity] = 0;
            GameCanvas.spriteFrame[entity] = 26;
            GameCanvas.spriteParamX[entity] = 3;
            GameCanvas.spriteParamZ[entity] = 0;
            if (direction != -1) {
                GameCanvas.spriteHeading[entity] = (short)direction;
            }
            // Bit 0 of spriteFlags is set for directions above 2 and cleared otherwise.
            if (direction > 2) {
                GameCanvas.spriteFlags[entity] |= 0x1;
            }
            else {
                GameCanvas.spriteFlags[entity] &= ~1;
            }
        }
        // Every path leaves the entity in spriteState 15.
        GameCanvas.spriteState[entity] = 15;
    }

    private static void addTarget(final byte id, final short reach) {
        // Targets are kept only in strong form. Once the arrays are full, further ones are dropped.
        if (GameCanvas.strongForm && GameCanvas.targetCount < GameCanvas.targetIds.length) {
            GameCanvas.targetIds[GameCanvas.targetCount] = id;
            GameCanvas.targetReach[GameCanvas.targetCount] = reach;
            ++GameCanvas.targetCount;
        }
    }

    private static boolean collideEntities(final byte entity, final int radius) {
        // This walks the whole active list with an estimated distance, so the radius test is
        // approximate. The method returns false on every path.
        for (byte other = GameCanvas.activeHead; other != -1; other = GameCanvas.spriteNext[other]) {
            if (other != entity && approxDistanceFrom(GameCanvas.spriteX[other], GameCanvas.spriteY[other], GameCanvas.spriteX[entity], GameCanvas.spriteY[entity]) < radius) {
                switch (GameCanvas.spriteKind[other]) {
                    case 5:
                        if (GameCanvas.spriteTicks[other] == 0) {
                            crashSprite(other);
                            if (GameCanvas.spriteKind[entity] == 74 && GameCanvas.spriteParamX[entity] > 0) {
                                GameCanvas.spriteParamX[entity] -= 2;
                            }
                        }
                        break;
                    case 7:
                        // A car the hero carries goes too, and leaves the hands empty.
                        if (other == GameCanvas.carriedSlot) {
                            GameCanvas.carriedSlot = -1;
                        }
                        explodeEntity(other);
                        break;
                    case 72:
                        if (GameCanvas.spriteState[other] != 7 && GameCanvas.spriteState[other] != 10) {
                            break;
                        }
                        setEntityMotion(other, (short)256, (short)-112, GameCanvas.spriteHeading[entity]);
                        GameCanvas.spriteParamY[other] = 0;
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
                            if (GameCanvas.spriteParamX[other] > 0) {
                                GameCanvas.spriteParamX[other] -= 2;
                            }
                            explodeEntity(entity);
                            break;
                        }
                        if (GameCanvas.spriteKind[entity] != 74) {
                            --GameCanvas.spriteParamX[other];
                            if (GameCanvas.spriteKind[entity] == 72) {
                                GameCanvas.spriteParamY[entity] = 0;
                                break;
                            }
                            // Unary minus binds before the shift, so this is (-v) >> 1, which
                            // rounds down: 3 becomes -2.
                            GameCanvas.spriteDx[entity] = (short)(-GameCanvas.spriteDx[entity] >> 1);
                            GameCanvas.spriteDy[entity] = (short)(-GameCanvas.spriteDy[entity] >> 1);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return false;
    }

    private static void hitBreakableObject(final int objIndex, final int eventIndex, final boolean force, final short direction) {
        // Fields +0 and +1 count in whole tiles, and +2 and +3 add half a tile each. Values 5 and
        // 2 give 20480 + 4096 = 24576, which is tile 6.
        final int centerX = (GameCanvas.levelData[objIndex + 0] << 12) + (GameCanvas.levelData[objIndex + 2] << 11);
        final int centerY = (GameCanvas.levelData[objIndex + 1] << 12) + (GameCanvas.levelData[objIndex + 3] << 11);
        // direction is a 0..7 index. Shifting it by 6 makes a heading on the 512-unit circle.
        final int heading = direction << 6;
        ++GameCanvas.objectHits;
        // The first two presses only puff particles. The third press, a force, or type 24 at +11
        // completes the action and resets objectHits.
        if (GameCanvas.objectHits < 3 && GameCanvas.levelData[objIndex + 11] != 24 && !force) {
            MenuScreens.playSound(3);
            spawnParticles(centerX, centerY, 6, heading, 200, GameCanvas.levelData[objIndex + 11]);
            return;
        }
        GameCanvas.objectHits = 0;
        drawObjectAt(objIndex, true);
        GameCanvas.eventPending[eventIndex] = false;
        spawnParticles(centerX, centerY, 12, heading, 240, GameCanvas.levelData[objIndex + 11]);
        MenuScreens.playSound(1);
    }

    private static void hitExplodingObject(final int objIndex, final int eventIndex, final boolean force) {
        final int centerX = (GameCanvas.levelData[objIndex + 0] << 12) + (GameCanvas.levelData[objIndex + 2] << 11);
        final int centerY = (GameCanvas.levelData[objIndex + 1] << 12) + (GameCanvas.levelData[objIndex + 3] << 11);
        ++GameCanvas.objectHits;
        if (GameCanvas.objectHits < 3 && !force) {
            // facingDir aims the puff.
            spawnParticles(centerX, centerY, 6, GameCanvas.facingDir << 6, 200, GameCanvas.levelData[objIndex + 11]);
            MenuScreens.playSound(3);
            return;
        }
        GameCanvas.objectHits = 0;
        spawnExplosion(GameCanvas.levelData[objIndex + 0] << 12, GameCanvas.levelData[objIndex + 1] << 12, 32, 32, 10, true, false);
        GameCanvas.redrawDelay = 10;
        GameCanvas.redrawRecord = objIndex;
        GameCanvas.eventPending[eventIndex] = false;
        GameCanvas.redrawParticleFrame = GameCanvas.levelData[objIndex + 11];
    }

    private static void finishEntrySpawn(final short entry) {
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
        GameCanvas.entryCursor[entry] = -GameCanvas.entryCursor[entry] + 1;
        if (GameCanvas.levelData[GameCanvas.entryCursor[entry]] == -1) {
            GameCanvas.entryCursor[entry] = -1;
        }
    }

    private static void advanceText() {
        if (consumeKey(512)) {
            // Key 512 pages three lines at a time. On the last page it runs the next script op,
            // unless scriptPanning is set.
            if (GameCanvas.textBoxScroll + 3 >= MenuScreens.textLines.size()) {
                if (!GameCanvas.scriptPanning) {
                    executeScriptOp();
                    return;
                }
            }
            else {
                GameCanvas.textBoxScroll += 3;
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
            for (int i = 0; i < GameCanvas.levelData.length; ++i) {
                int read;
                if ((read = charStream.read()) > 127) {
                    read -= 256;
                }
                GameCanvas.levelData[i] = read;
            }
            charStream.close();
        }
        catch (Exception ex) {}
        final InputStream shortStream = Hulk.canvas.getClass().getResourceAsStream("/short.bin");
        try {
            GameCanvas.spriteTable = new int[2607];
            for (int i = 0; i < GameCanvas.spriteTable.length; ++i) {
                final int high = shortStream.read();
                // Values are big-endian 16-bit and sign-extended by hand: high 0xFF and low 0xFE
                // give 0xFFFFFFFE, which is -2.
                final int low = shortStream.read() & 0xFF;
                if ((high & 0x80) != 0x0) {
                    GameCanvas.spriteTable[i] = (low | (0xFFFF0000 | high << 8));
                }
                else {
                    GameCanvas.spriteTable[i] = (low | high << 8);
                }
            }
            shortStream.close();
        }
        catch (Exception ex) {}
        return true;
    }

    private static final void spawnEffect(final int x, final int y, final int frame) {
        final byte slot = allocSlot();
        // Kind -10 marks an effect, and sortByDepth keeps such entries behind other sprites.
        GameCanvas.spriteKind[slot] = -10;
        if (frame == 0) {
            // Frame 0 picks a random start frame from 0 to 5.
            GameCanvas.spriteFrame[slot] = (byte)((nextRandom() & 0x7F) % 6);
        }
        else {
            GameCanvas.spriteFrame[slot] = (byte)frame;
        }
        GameCanvas.spriteX[slot] = x;
        GameCanvas.spriteY[slot] = y;
    }

    private static final void pushCarsOffPlayer() {
        byte next;
        for (byte current = GameCanvas.activeHead; current != -1; current = next) {
            next = GameCanvas.spriteNext[current];
            if (GameCanvas.spriteKind[current] == 7) {
                // This pushes the entity one tile toward larger y for as long as checkPlayerHit stays
                // true.
                while (checkPlayerHit(current, 32, 12)) {
                    GameCanvas.spriteY[current] += 4096;
                }
            }
        }
    }

    private static void updateOilDrum(final byte entity) {
        if (GameCanvas.spriteState[entity] == 6) {
            // State 6 waits until the distance estimate falls under 8192, which is two tiles.
            if (approxDistance(GameCanvas.spriteX[entity], GameCanvas.spriteY[entity]) < 8192) {
                GameCanvas.spriteState[entity] = 10;
                GameCanvas.spriteTicks[entity] = 0;
                return;
            }
        }
        else {
            // spriteTicks counts frames. Values 0..9 cycle the seven frames at levelData
            // 4302..4308, and at 10 the entity explodes and is released.
            if (GameCanvas.spriteTicks[entity] >= 10) {
                spawnParticles(GameCanvas.spriteX[entity], GameCanvas.spriteY[entity], 6, 0, 512, 12);
                spawnExplosion(GameCanvas.spriteX[entity], GameCanvas.spriteY[entity], 32, 32, 4, true, true);
                freeSlot(entity);
                return;
            }
            GameCanvas.spriteFrame[entity] = (byte)GameCanvas.levelData[4302 + GameCanvas.spriteTicks[entity] % 7];
            ++GameCanvas.spriteTicks[entity];
        }
    }

    // Reads (col, row) pairs up to a -1 terminator.
    private static void markCellsFromList(int listIndex) {
        // clipCellList guards the list, so it is marked only once until clearCellsFromList resets
        // it to -1. Each pair is appended to animatedCells with no bound check, and col and row are
        // stored as bytes.
        if (GameCanvas.clipCellList == -1) {
            GameCanvas.clipCellList = listIndex;
            while (GameCanvas.levelData[listIndex] != -1) {
                final int col = GameCanvas.levelData[listIndex];
                ++listIndex;
                final int row = GameCanvas.levelData[listIndex];
                ++listIndex;
                GameCanvas.tileMap[row * GameCanvas.mapWidth + col] = 68;
                GameCanvas.animatedCells[GameCanvas.animatedCellCount][0] = (byte)col;
                GameCanvas.animatedCells[GameCanvas.animatedCellCount][1] = (byte)row;
                GameCanvas.animatedCells[GameCanvas.animatedCellCount][2] = 0;
                GameCanvas.animatedCells[GameCanvas.animatedCellCount][3] = 68;
                ++GameCanvas.animatedCellCount;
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
            removeAnimatedCellsIn(col, row, 1, 1);
        }
        GameCanvas.clipCellList = -1;
    }

    private static void spawnBusterBot(final int col, final int row) {
        final byte slot = allocSlot();
        GameCanvas.spriteKind[slot] = 78;
        GameCanvas.spriteX[slot] = col << 12;
        GameCanvas.spriteY[slot] = row << 12;
        GameCanvas.spriteZ[slot] = -9216;
        GameCanvas.spriteFrame[slot] = 0;
        GameCanvas.spriteParamY[slot] = -1;
        GameCanvas.spriteAnim[slot] = (byte)nextRandom();
        GameCanvas.spriteState[slot] = 22;
        GameCanvas.spriteHeading[slot] = 0;
        GameCanvas.spriteParamX[slot] = 3;
    }

    static final void saveProgress() {
        MenuScreens.savedCheckpoint = (byte)GameCanvas.checkpoint;
        GameCanvas.savedStrongForm = GameCanvas.strongForm;
        GameCanvas.bannerText = 37;
        GameCanvas.bannerTicks = 0;
        // playerHealth is raised to at least 22016, so savedHealth (playerHealth >> 9) is at least
        // 43.
        if (GameCanvas.playerHealth < 22016) {
            GameCanvas.playerHealth = 22016;
        }
        MenuScreens.savedHealth = (byte)(GameCanvas.playerHealth >> 9);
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

    private static void applyCompletedEvents(final int count) {
        for (int i = 0; i < count; ++i) {
            if (GameCanvas.eventPending[i]) {
                // Each record is 12 ints from eventBase. The flag is cleared first, so a record is
                // handled once per setting.
                GameCanvas.eventPending[i] = false;
                final int base = GameCanvas.eventBase + i * 12;
                // Type 0 marks the tile two rows above. Types 6 and 10 mark the tile to the right,
                // then fall into 7 and 11 for the tile itself. Types 1, 5 and 14 only redraw, and
                // other types are skipped without a redraw.
                switch (GameCanvas.levelData[base + 10]) {
                    case 0: {
                        final int col = GameCanvas.levelData[base + 0];
                        final int row = GameCanvas.levelData[base + 1] - 2;
                        GameCanvas.tileMap[row * GameCanvas.mapWidth + col] = 117;
                        removeAnimatedCellsIn(col, row, 1, 1);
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
        if (MenuScreens.frozenSeconds != 0L) {
            int secondsLeft;
            // The bonus is 250 points per second under 120. Past 120, or with playerHealth at 0,
            // there is no time bonus. frozenSeconds 100 gives 20 × 250 = 5000.
            if ((secondsLeft = (int)(120L - MenuScreens.frozenSeconds)) < 0 || GameCanvas.playerHealth == 0) {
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
                    // The window starts clipLeft columns and clipTop rows into the map. Only
                    // bit 0 of each cell changes.
                    if ((GameCanvas.tileFlags[GameCanvas.tileMap[(row + GameCanvas.clipTop) * GameCanvas.mapWidth + col + GameCanvas.clipLeft] & 0xFF] & mask) != 0x0) {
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

    private static void updateAnimFrame(final byte entity, final int view) {
        // spriteAnim cycles 0..3. Frame bases 0 and 14 alternate two frames and set bit 0 of spriteFlags
        // from spriteAnim 2 on, never clearing it here. Other bases step through four frames.
        GameCanvas.spriteAnim[entity] = (byte)(GameCanvas.spriteAnim[entity] + 1 & 0x3);
        final int frameBase;
        if ((frameBase = GameCanvas.frameBases[view]) != 0 && frameBase != 14) {
            GameCanvas.spriteFrame[entity] = (byte)(frameBase + GameCanvas.spriteAnim[entity]);
            return;
        }
        if (GameCanvas.spriteAnim[entity] > 1) {
            GameCanvas.spriteFlags[entity] |= 0x1;
        }
        GameCanvas.spriteFrame[entity] = (byte)(frameBase + (GameCanvas.spriteAnim[entity] & 0x1));
    }
}
