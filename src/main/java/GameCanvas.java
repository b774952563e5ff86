import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
		    // blockTypes gets 16-bit random values once. The Random is then dropped, so the game's
		    // later randomness comes from nextRandom.
		    for(int i=0; i < blockTypes.length; i++)
		    	blockTypes[i] =(short) (random.nextInt() & 0xFFFF);
		    hudValue = 0;	
			random = null;			
			loadResources(); 
			initAngleTable();
			// backImage is a wrapping tile cache of 16x20 tiles of 16 px, a little larger than the
			// 240x300 view, so scrolling only redraws the newly exposed strip.
			backImage = Image.createImage(256,320);
			backGraphics = backImage.getGraphics();
			triggered = new boolean[0x5b];
		} else {
		    // Restart the menu state timer so the hidden time is not counted.
		    if(gameState == 1)
			    MenuScreens.stateTimestamp =lastTime;
		}
		// Releases may be missed while hidden, so held and pending keys are dropped.
		clearInput();
		Hulk.running = true;	
    	}

	protected final void hideNotify() {
		// Gameplay opens the same message box as key 256.
		if(gameState  == 3) {
			startLevel(true);
		} else {
			if(gameState == 1) {
			    MenuScreens.stopTheme();
			    MenuScreens.showIntroItems();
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
		MenuScreens.graphics = screenGraphics;		
		screenGraphics.setFont(MenuScreens.fontPlain);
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
		       if(inMenu)
		    	 if(clipActive || MenuScreens.fixedTime != 0L || bottomLine < bonusTimer || enemyCount != 0) {
                     if(MenuScreens.fixedTime != 0L)
                    	 showResults(36);
		    	 } else {
		             // fixedTime, in seconds, doubles as a done flag: once it is nonzero later
		             // frames show results instead.
		             MenuScreens.fixedTime = (frameStartTime - MenuScreens.startTime) / 1000L;
		             scoreTotal += 1000;
		    	 } 
		    // While the camera pans or dropTimer runs, the player, triggers and objects are not
		    // updated.
		    if(cameraDelay != 0) {
		    	updateCamera();
		    	if(dropTimer != 0) 
		    		advanceTimer();
		    	else
		    		updateSprites2();
		    } else
		    	if(dropTimer != 0) {
		    		advanceTimer();
		    	} else {				
				    updatePlayer();
					updateSprites2();
					checkTriggers();					
					if(clipActive) {						
				  	  // The bounds are inclusive on the left and top and exclusive on the right
				  	  // and bottom. dirty makes the animation start only once.
				  	  if(phase != 3 && playerX >= boundLeft && playerX < boundRight && playerY >= boundTop && playerY < boundBottom) {
			                 if(!armed) 
			            	     startSprint();
	                         if(!dirty && !inMenu) {	                       	
    		                	animTimer = 38;
		                	    animFrame = 0;
	                         	dirty = true; 
	                         }
		    			}
						updateSprites();
		    		}		    	
				    updateObjects();				
					if(armed && consumeKey(2048) && heroIndex == -1 && (phase == 7 || phase == 6 || phase == 13)) {
				        setState(20, cameraY);
				    	comboX = comboY = 0;
			        }
					centerCamera();
				}
				// Fires once, on the frame bonus reaches 0.
				if(bonus > 0 && --bonus == 0) {

		    		drawObjectAt(currentObjIdx, true);
			    	if(lastTrigger != -1) { 
			    		// Positions are 4096 units per 16 px tile, so x<<12 plus w<<11 is the
			    		// object centre; e.g. x=3, w=2 gives 16384, tile 4.
			    		spawnParticles((levelData[currentObjIdx + 0] << 12) + (levelData[currentObjIdx + 2] << 11),	
			    			 (levelData[currentObjIdx + 1] << 12) + (levelData[currentObjIdx + 3] << 11),
			    			12, cameraY << 6, 0x200, lastTrigger);
					    lastTrigger = -1;						
					} 
				}	
				updateTiles();			
				updateCamera2();					
				if(dropTimer == 0)	
				    updateState();
				drawObjects();
				drawHud();				
				// Like bonus, this fires once, when endTimer reaches 0.
				if(endTimer > 0 && --endTimer == 0) {
			    	runScriptAt(89);
			    	createPickup(36, 5);
				    createPickup(12, 5);
				    createPickup(24, 0);
				    coinCount = 0;
				    animTimer = 38;
				    animFrame = 0;
				} 
				if(levelDone && dropTimer == 0)
					if(worldIndex == 3) {
				    	MenuScreens.unlockedLevels = 5;
				    	MenuScreens.writeSave();
				    	MenuScreens.clearLevelMap(0);
				    } else {
						worldIndex++;
				    	level = 0;
				    	MenuScreens.unlockFlags = 0;
				    	stageIndex = 0;
				    	barMax = 0xac00;
				    	syncDisplayState();
				    	MenuScreens.startLevel();
    				}
			break;

		case 2: 
			if(MenuScreens.menuKind < 5) {
				updateCamera2();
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
			startLevel(true);        
	}
		
	private void updatePlayer() {		
		if(shooting) {			
			if(consumeKey(0x1000)) {
				shooting = false;			   
				// >>12 turns a position into a tile index; bit 2 of the tile's flags marks a
				// ladder.
				int x = playerX >> 12;
				int y = playerY >> 12;
				int v = tileFlags[tileMap[y*mapWidth+x]&0xff]&2;
				onLadder = v != 0;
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
							startSprint();
			    centerCamera();
			}
			return;
		}
		if(Hulk.cheatsEnabled && consumeKey(0x1000)) {
			paused = true;
			runScriptAt(frameTick);
		}		
		if(inSlide) {
		    comboY = 0;			
			if(phase == 9) {
			        if(isHeld(0x40))
			            comboY = -512;
			        else 
			          if(isHeld(128))
			        	  comboY = 512;
			}
		} else {
			// Pushes the player 597 units per frame opposite to the direction in cameraY (0 up, 2
			// right, 4 down, 6 left).
			if(phase == 19) {
				switch(cameraY) {
				case 0:
					playerY += 597;
					facing = 0;
					break;
				case 2:
				    playerX -= 597;
				    facing = 1;
				    break;
				case 4:
					playerY -= 597;
					facing = 2;
					break;					
				default:
					playerX += 597;
				    facing = 1;
				}
				if(armed) 
					if(heroIndex != -1) 
						facing = 26 + (facing << 3) + 7;
					else						
						facing += 76;					
				else 
					if(enemyState[0] != 19 || (frameCount & 1) != 0)
						facing += 16;
					else										
					    facing += 19;
				// fallSpeed starts negative and rises by a growing fallStep; the phase ends when
				// it reaches 0.
				fallSpeed += fallStep;
				if(fallSpeed >= 0) {
					fallSpeed = 0;
			    	setState(6, cameraY);
			    	if(worldIndex == 3) {
					    runScriptAt(0x54);
					    return;
					}
				} else
					fallStep += 384;
				return;
			} 			
			if(phase == 8) {
				fallSpeed += fallStep;				
				fallStep += 208;
				if(fallSpeed > 0) {
				    setState(6, cameraY);
				    MenuScreens.playSound(0);
				    fallSpeed = 0;
				    comboX = comboY = 0; 
				}
			} else 
				if(phase == 7 || phase == 6 || phase == 13) {
					// 1024 units is 4 px per frame; with no direction held, state 6 keeps the
					// current direction.
					comboX = comboY = 0;
				    if(isHeld(0x40)) {
				        setState(7, 0);
				    	comboY = -1024;
				    } else {
				    	if(isHeld(0x80)) {
				    		setState(7, 4);
				    		comboY = 1024;
				    	} else {
				    		if(isHeld(0x10)) {
				    			setState(7, 6);
				    			comboX = -1024;
				    		} else {
				    			if(isHeld(0x20)) {
				    				setState(7, 2);
				    				comboX = 1024;
				    			}else {
				    				setState(6, cameraY);
				    				if(armed) {
										// Only the 2048 and 512 bits, if held.
										int dirMask = cursorX & 0xa00;
					    				if(consumeKey(0x800) || (heroIndex != -1 && consumeKey(0x200))) {
						    				if(heroIndex != -1)
		  		   	 			  		    	setState(15, cameraY);
			    		   	 	  		    else if(activeCount > 0)
   			    		   	 	 				lockOnTarget();
				   		    			    // With no target found, the held bits are set pending
				   		    			    // again so the lock is retried next frame.
				   		    			    if(heroIndex == -1) {
			   				    				actionFlags |= dirMask;
			   				    				cursorX |= dirMask;
				   		    			    }
					    				} else {
					    		 		    if(consumeKey(0x200)) {
					    		 		    	if(heroIndex == -1) {
								    				 setState(10, cameraY);
										    		 if(activeCount > 0)
									    				comboCount++;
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
		if(phase != 8 && phase != 12 && phase != 15 && phase != 11 && resolveTileMove(playerX + comboX, playerY + comboY)) {
			if(comboY > 0)
				playerY = (playerY & 0xffff000) + 0xc00;
			if(phase != 13 && phase != 19) 
				setState(6, cameraY);
			else
				return;			
		} else {
			playerX += comboX;
			playerY += comboY;
		}
	}
	
	/**
	 * Stops at the first match; kinds 74, 78 and 9 are never locked. distanceToTarget is read
	 * right after directionBetween.
	 */
	private static void lockOnTarget() {
		for(int i = 0; i < activeCount && heroIndex == -1; i++) {
		  byte id = activeIds[i];
		  if(spriteKind[id] != 74 && spriteKind[id] != 78 && spriteKind[id] != 9) {
			short dir = directionBetween(spriteX[id], spriteY[id], playerX, playerY); 
		 	if(distanceToTarget < activeTimes[i]) {
		    	// Octant 0..7 of the angle, shifted by 320, then paired into a dirOrder index;
		    	// e.g. dir=0 gives octant 5, index 2, direction 0.
		    	int v = (dir + 320 & 0x1ff) >> 6;
		    	int w;
		    	int u = dirOrder[(w = v & 6) >> 1];
			    // A target in the player's own direction is locked only when nearer than 3072
			    // units.
			    if(u != cameraY || distanceToTarget < 3072) {
				   heroIndex = id;
				   setState(12, cameraY);
			    }
			}	 
		  }
	    }
	}

	private static void updateCamera2() {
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
				drawTileRow(camX);
			}
		} else if(lastCamX < camX) {
			lastCamX = camX;
			int v = (camX >> 4) + 15;
			if(tileColEnd != v) {
				tileColEnd = v;
				tileColStart = -1;
				drawTileRow(camX + 240);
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
				drawTileColumn(camY + 320 - 16);
			}
		} else {
			if(camY < lastCamY) {
				lastCamY = camY;
				int v = camY >> 4;
				if(tileRowStart != v) {
				    tileRowStart = v;
				    tileRowEnd = -1;
				    drawTileColumn(camY);
				}
			} 
		} 

		// The view may straddle the wrap seam of backImage, so it is drawn in up to four clipped
		// pieces; e.g. camX=300 gives camX%256=44, spanX=212, and the last 28 px come from buffer
		// x 0 at screen x 212.
		int spanX =256 -  (camX % 256);  
		int spanY = 320 - (camY % 320);
		setClipRect(screenGraphics, 0, 0, spanX, spanY);
		// Anchor 20 is Graphics.TOP|LEFT.
		screenGraphics.drawImage(backImage, -(camX % 256), -(camY % 320), 20);
		if(spanX < 240) {
	       setClipRect(screenGraphics, spanX, 0, 240 - spanX, spanY);
	       screenGraphics.drawImage(backImage, spanX, -(camY % 320), 20);
		}
		if(spanY < 300) {
		    setClipRect(screenGraphics, 0, spanY, spanX, 300-spanY);
		    screenGraphics.drawImage(backImage, -(camX % 256), spanY, 20);
		    if(spanX < 240) {
	                setClipRect(screenGraphics, spanX, spanY, 240-spanX, 300 - spanY);
	                screenGraphics.drawImage(backImage, spanX, spanY, 20);
		    }
		}
	}

	/**
	 * Fills all 16 buffer columns and sets the edge markers and last camera position, so
	 * updateCamera2 does not redraw right after.
	 */
	private static void initTileCache() {
		tileColStart = camX >> 4;
		tileColEnd = tileColStart + 15;
		tileRowStart = camY >> 4;
		tileRowEnd = tileRowStart + 19;
	    lastCamX = camX;
	    lastCamY = camY;
	    for(int i = 0; i < 16; i++) 
			drawTileRow(camX + (i << 4));
	}

	private static void drawTileRow(int x) {
	    Image img = MenuScreens.images[5];
	    // Align to the tile grid, then wrap into the 256 px buffer; e.g. x=300 gives 288%256=32.
	    int dstX = (x & 0xfff0) % 256;
	    int u;
		// Columns past the right edge of the map are not drawn.
		if((u = x >> 4) < mapWidth) {
			// tileMap holds two layers of mapHeight rows each; the first pass draws rows from 0,
			// the second the rows stored mapHeight further on, over it. With mapHeight 0 the step
			// is 0 and this loop never ends.
			for(int i = 0; i <= mapHeight; i += mapHeight) {
			    int y = (camY & 0xfff0) % 320;
				int w = camY >> 4;
				for(int j = 0; j < 20; j++) {				   
  					byte k;				    

					// Tile 0 is empty and left undrawn. Low 4 bits pick the sheet column and bits
					// 4-6 the sheet row, both times 16 px; e.g. 0x23 reads the sheet at x 48, y
					// 32.
					if((k  = tileMap[(w + i) * mapWidth + u]) != 0) {
 						int l = (k & 0xf) << 4;
						int s = k & 0x70;
						// Clip to the one 16x16 cell so drawing the whole sheet at an offset
						// paints only the chosen tile.
						backGraphics.setClip(dstX, y, 16, 16);
					    backGraphics.clipRect(dstX, y, 16, 16);
						// tileBits packs one bit per tile, eight per byte, first column in the
						// high bit (see bitMask); a set bit draws the tile with
						// Sprite.TRANS_MIRROR.
						if((tileBits[(w + i) * bitmapStride + (u >> 3)] & bitMask[u & 7]) != 0) 
							backGraphics.drawRegion(img, l, s, 16, 16, 2, dstX, y, 20);
 						else  
							backGraphics.drawImage(img, dstX - l, y - s, 20);
					} 
        			w++;
					y = (y + 16) % 320;
  				}
			}
		}
	}

	private static void drawTileColumn(int y) {
	    Image img = MenuScreens.images[5];
	    int dstY = (y & 0xfff0) % 320;
	    int v,u;
		if((v = y >> 4) < mapHeight) {
	   		for(int j = 0; j <= mapHeight; j += mapHeight) {
				int x = (camX & 0xfff0) % 256;
				u = camX >> 4;
				for(int i = 0; i < 16; i++) {
				    byte t;
					if((t = tileMap[(v + j) * mapWidth + u]) != 0) {
						int w = (t & 0xf) << 4;
						int s = t & 0x70;
						backGraphics.setClip(x, dstY, 16, 16);
					    backGraphics.clipRect(x, dstY, 16, 16);
						if((tileBits[(v + j) * bitmapStride + (u >> 3)] & bitMask[u & 7]) != 0) 
							backGraphics.drawRegion(img, w, s, 16, 16, 2, x, dstY, 20);						
						else 
							backGraphics.drawImage(img, x - w, dstY - s, 20);
					}  
					u++;
					x = (x + 16) % 256;
			    }
			}
		}
	}
	
	public static final void startLevel(boolean showPrompt) {
		if(dropTimer == 0) {		
			MenuScreens.beginMessageBox((byte) 0);
			MenuScreens.addLocalizedMessage(24, false);
			MenuScreens.addLocalizedMessage(25, true);
			if(MenuScreens.soundOn)
				MenuScreens.addLocalizedMessage(30, true);
			else
			    MenuScreens.addLocalizedMessage(31, true);
			MenuScreens.addLocalizedMessage(14, true);
			MenuScreens.addLocalizedMessage(26, true);
	    	lastFrameTime = frameStartTime;
		}
	}

	public static int cursorX;
	private static int actionFlags;
	public static int gameState;
	public static long frameStartTime;
	public static long elapsedTime;
	public static Graphics screenGraphics;

 	private static Random random;
	private static int comboY;
	private static int comboX;
	private static int playerX;
	private static int playerY;
	private static short bonus;
	private static int comboCount;
	private static byte attackStep;
    public static int barMax;
    private static int comboCount2;
    private static int lastTileX;
    private static int lastTileY;

	public static final void resetInput()
	{
		clearInput();
	}

	public static final void clearInput()
	{
		cursorX = actionFlags = 0;
	}

	/**
	 * Reports a pending press once and clears only the matched bits, while isHeld reads cursorX,
	 * which stays set until release.
	 */
	public static final boolean consumeKey(int flags)
	{
		if((actionFlags & flags) != 0) {
			if(flags == 15) 
				actionFlags &= 0xFFF0;
			else
				actionFlags ^= (actionFlags & flags);
			return true;
		}
		return false;
	}

	public static final boolean isHeld(int flags)
	{
		if((cursorX & flags) != 0)
			return true;
		return false;
	}

	public final void keyPressed(int keyCode)
	{
		int flags = keyToMask(keyCode);
		cursorX |= flags;
		actionFlags |= flags;
	}

	public final void keyReleased(int keyCode)
	{
		// Clears the released key's bit from both the held and the pending masks.
		int flags = 0xFFFF ^ keyToMask(keyCode);
		cursorX &= flags;
		actionFlags &= flags;
	}

	/**
	 * Returns 0 for unmapped keys, so their press and release change nothing. Key 53 is
	 * Canvas.KEY_NUM5 and 35 is Canvas.KEY_POUND.
	 */
	private int keyToMask(int keyCode)
	{
		int i = 0;
		if(keyCode != -22 && keyCode != 22) {
			if(keyCode == -21 || keyCode == 21) {
				if(gameState == 3) 
					i = 2048;				
				else						
					i = 512;				
			} else if(keyCode == 35)
				i = 4096;			   
		} else						
			i = 256;	
		if(i != 0)
			return i;
		int a;			
		if(keyCode == 53)	    
			a = 8;			
		else
			a = this.getGameAction(keyCode);
		// Game actions FIRE, UP, DOWN, LEFT, RIGHT map to 512, 64, 128, 16, 32.
		if(a != 0)
			if(a == 8) 
				i = 512;			
			else if(a == 1) 
				i = 64;		
			else if(a == 6) 
				i = 128;			
			else if(a == 2) 
				i = 16;			
			else if(a == 5) 
				i = 32;			
		return i;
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

	private static int frameTick = 0;
	private static boolean paused = false;
	/**
	 * One bit per column, high bit first, matching tileBits.
	 */
	private static final byte bitMask[] = {
	    -128, 64, 32, 16, 8, 4, 2, 1
	};
	private static long[] timers = new long[2];
	private static int[] intFlags = new int[2];
	public static int level;
	public static boolean soundOn;
	public static byte[] tileMap;
	static int hudValue;

	private static int pauseCounter;
	private static int enemyCount;
	static int finalRank;
	public static int[] levelData;
	public static int scoreTotal;
	private static final int[][] animOffsets;
	private static boolean[] directionFlags;
	private static int hitCount;
	private static int hitTimer;
	private static boolean dirty;
	private static int animTimer;
	private static int animFrame;
	private static int health;
	private static int[] spriteTable;
	private static int energy;
	private static int energyMax;
	private static int rage;
	private static int rageMax;
	private static final byte[] bounceTable;
	private static int[][] collisionBoxes;
	private static final byte[][][] characterScripts;
	private static int effectCount;
	private static byte[][] effectSlots;
	private static byte[] inventory;
	private static byte coinCount;
	private static final byte[][][] spriteOrigins;
	private static final short[] depthOffsets;
	private static int phase;
	private static int cameraY;
	private static final short[][][] imageRegions;
	private static int dropTimer;
	private static int scriptPos;
	private static int scriptDelay;
	private static final int[] stageStarts;
	private static byte targetSlot;
	private static byte[] activeIds;
	private static short[] activeTimes;
	private static int heroIndex;
	private static int activeCount;
	private static int[] spriteX;
	private static int[] spriteY;
	private static int[] spriteZ;
	private static short[] spriteDx;
	private static short[] spriteDy;
	private static short[] spriteDz;
	private static byte[] spriteKind;
	private static byte[] enemyState;
	private static byte[] spriteDir;
	private static short[] spriteTimer;
	private static byte[] spriteFrame;
	private static byte[] spriteAnim;
	private static short[] spriteHealth;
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
	private static final int[][] frameDataOffsets;
	private static final int[][] frameDataCounts;
	private static int scriptIndex;
	private static int[] scriptStack;
	private static int waveIndex;
	private static int waveTimer;
	private static int spawnCount;
	private static int spawnLimit;
	private static final int[][] animDataOffsets;
	private static final int[][] animDataCounts;
	private static final int[][] hitDataOffsets;
	private static final int[][] hitDataCounts;
	private static final int[] spriteDataOffsets;
	private static final int[] spriteDataSizes;
	private static int bottomLine;
	private static int bonusTimer;
	private static int scrollSpeed;
	private static boolean[] spawnedFlags;
	static byte[] tileFlags;
	static byte[] tileBits;
	static int bitmapStride;
	static Image backImage;
	static Graphics backGraphics;
	static int worldIndex;
	static int stageIndex;
	static short[] blockTypes;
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
	private static final short[] idleFrames;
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
	private static boolean onLadder;
	private static int fallStep;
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
		animOffsets = new int[][]{{3562}, {3623, 3641, 3641, 3659}, {3668}, {3690}};
		directionFlags = new boolean[8];
		bounceTable = new byte[]{0, 1, 2, 3, 4, 3, 2, 1};
		characterScripts = new byte[][][]{{{117}}, {new byte[0], {69}, {69, 68}, {69, 68}}, {new byte[0]}, {new byte[0]},
				{new byte[0]}, {new byte[0]}, {new byte[0]}, {new byte[0]}, {new byte[0]}};
		effectSlots = new byte[50][4];
		inventory = new byte[5];
		spriteOrigins = new byte[][][]{{{2, 8}}, {{22, 76}, {50, 3}, {53, 47}, {58, 3}}, {{5, 22}}, {{24, 101}}, {{-10, 11}},
				{{-10, 14}}, {{-10, 11}}, {{-10, 11}}, {{-10, 11}}};
		depthOffsets = new short[]{0, -2560, -4864, -7168};
		byte[][] walkOffsets = {{0, 27, 1, 29, 0, 25, 0, 24, 0, 28, 0, 28, 0, 26, 0, 24},
				{-2, 30, -3, 28, -4, 25, -4, 28, -3, 31, -4, 28, -5, 25, -5, 27},
				{-1, 28, 0, 29, 0, 25, 0, 22, 0, 27, 0, 28, 0, 28, 0, 24}};
		imageRegions = new short[][][]{{{0, 0, 80, 68}}, {{0, 0, 29, 80}, {29, 0, 57, 44}, {29, 44, 80, 80}, {56, 0, 80, 44}},
				{{0, 0, 80, 61}}, {{0, 0, 50, 105}}};
		dropTimer = 0;
		stageStarts = new int[]{0, 2, 6, 10, 14};
		targetSlot = 0;
		activeIds = new byte[8];
		activeTimes = new short[8];
		// 100 sprite slots, 16 particles and 8 active entries; loops over these arrays rely on
		// these sizes.
		spriteX = new int[100];
		spriteY = new int[100];
		spriteZ = new int[100];
		spriteDx = new short[100];
		spriteDy = new short[100];
		spriteDz = new short[100];
		spriteKind = new byte[100];
		enemyState = new byte[100];
		spriteDir = new byte[100];
		spriteTimer = new short[100];
		spriteFrame = new byte[100];
		spriteAnim = new byte[100];
		spriteHealth = new short[100];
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
		frameDataOffsets = new int[][]{{3726}, {3820, 3854, 3920, 3968}, {3996}, {4108}, {4731}, {4973}, {5183}, {5307}, {5441}};
		frameDataCounts = new int[][]{{94}, {34, 66, 48, 28}, {112}, {78}, {14}, {16}, {16}, {24}, {18}};
		animDataOffsets = new int[][]{{430}, {550, 670, 670, 778}, {838}, {910}, {4599}, {4805}, {5039}, {5259}, {5381}};
		animDataCounts = new int[][]{{10}, {10, 0, 9, 5}, {6}, {13}, {7}, {5}, {4}, {4}, {5}};
		hitDataOffsets = new int[][]{{1066}, {1822, 2134, 2314, 2506}, {2710}, {3250}, {4683}, {4865}, {5087}, {5307}, {5441}};
		hitDataCounts = new int[][]{{63}, {26, 15, 16, 17}, {45}, {26}, {4}, {9}, {8}, {0}, {0}};
		spriteDataOffsets = new int[]{0, 85, 275, 325, 4539, 4745, 4989, 5199, 5331};
		spriteDataSizes = new int[]{17, 38, 10, 21, 12, 12, 10, 12, 10};
		blockTypes = new short[256];
		idleFrames = new short[]{40, 40, 41, 42, 42, 42, 43, 42};
		walkFrames = new short[][]{{0, 2, 6, 2}, {3, 5, 9, 5}, {44, 46, 50, 46}};
	}
	/**
	 * Direction codes indexed by lockOnTarget's paired octant.
	 */
	private static final int dirOrder[] = {
        4, 6, 0, 2
	};
	private static boolean inSlide;
	static long lastFrameTime;
	private static boolean armed;
	private static boolean flipFlag;
	private static int fallSpeed;
 	private static boolean frozen;
	private static int cannonPower;
	private static int facing;
	private static byte coins;
	
	private static int boundLeft;
	private static int boundRight;
    	private static int boundTop;
	private static int boundBottom;
	private static int bonusCount;
 	private static int clipCols;
	private static int clipRows;
	private static byte[][] blockGrid;
	private static int clipSubCount;
	private static int clipSubStart;
 	private static int currentObjIdx;
	private static int lastTrigger;
	private static boolean levelDone;
    	static boolean inMenu;
    	private static boolean clipActive;
    	private boolean shooting = false;
    	
    static int frameCount;
}
