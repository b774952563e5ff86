import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** Story play by keys and frames in world 0 (and world 1 for its corridor and form pickup, world 2 for a car and the tank): new game, move, forms, arena, grab and throw, items, texts. Tiles from tools/make_resources.py. */
public class StoryPlayTest {

	private Emulator emu;

	/** Sample ids started, in order, by the stand-in players of story(). */
	private final StringBuilder played = new StringBuilder();
	private Player[] players;

	@After
	public void stop() {
		emu.stop();
		if (players != null)
			System.arraycopy(players, 0, Emulator.get(MenuScreens.class, "soundPlayers"), 0, players.length);
	}

	private static int tile(int x, int y) {
		return GameCanvas.tileMap[y * GameCanvas.mapWidth + x] & 0xFF;
	}

	/** One frame; render ends with frameCount++, which an exception swallowed by paint skips. */
	private void frame() {
		int count = GameCanvas.frameCount;
		emu.frame();
		assertEquals("a whole frame", count + 1, GameCanvas.frameCount);
	}

	private void frames(int n) {
		for (int i = 0; i < n; i++)
			frame();
	}

	private void tap(int key) {
		emu.press(key);
		frame();
		emu.release(key);
		frame();
	}

	/** One frame with the key held. */
	private void step(int key) {
		emu.press(key);
		frame();
		emu.release(key);
	}

	private void hold(int key, int n) {
		emu.press(key);
		frames(n);
		emu.release(key);
		frame();
	}

	/**
	 * Starts a story level (selectLevel entry) at checkpoint cp with the saved health, the way
	 * Continue does, and closes its text. Stand-in players record the samples the game starts.
	 */
	private void story(int entry, int cp, int health) {
		emu = Emulator.start("MIDlet-Version", "1.0.0", "sound", "on");
		frame();
		Player[] stand = (Player[]) Emulator.get(MenuScreens.class, "soundPlayers");
		players = stand.clone();
		for (int i = 0; i < stand.length; i++) {
			final int id = i;
			stand[i] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] { Player.class },
					(p, m, a) -> m.getName().equals("start") ? played.append(id) : null);
		}
		GameCanvas.challengeMode = false;
		MenuScreens.selectLevel(entry);
		MenuScreens.savedCheckpoint = (byte) cp;
		MenuScreens.savedHealth = (byte) health;
		MenuScreens.startLevel();
		for (int i = 0; i < 100 && GameCanvas.gameState != 3; i++)
			frame();
		frames(3);
		texts();
	}

	/** Pages through open text boxes with Fire until they and camera pans are done; pans wait 1.5 s, passed here. */
	private void texts() {
		for (int i = 0; i < 400 && (Emulator.game("textBoxState") != 0 || Emulator.game("cameraPhase") != 0); i++) {
			GameCanvas.panHoldStart -= 100;
			if (Emulator.game("textBoxState") != 0 && i % 4 == 0)
				tap(Emulator.SELECT);
			else
				frame();
		}
		assertEquals("texts and pans done", 0, Emulator.game("textBoxState") + Emulator.game("cameraPhase"));
	}

	/** Walks toward the centre of tile (tx, ty) with the arrows, x first, then y, until there or stopped. */
	private void walkTo(int tx, int ty) {
		for (int i = 0, still = 0, lastX = -1, lastY = -1; i < 400 && still < 8; i++) {
			int dx = (tx << 12) + 2048 - Emulator.game("playerX"), dy = (ty << 12) + 2048 - Emulator.game("playerY");
			int key = Math.abs(dx) >= 1024 ? (dx > 0 ? Emulator.RIGHT : Emulator.LEFT)
					: Math.abs(dy) >= 1024 ? (dy > 0 ? Emulator.DOWN : Emulator.UP) : 0;
			if (key == 0)
				break;
			step(key);
			still = Emulator.game("playerX") == lastX && Emulator.game("playerY") == lastY ? still + 1 : 0;
			lastX = Emulator.game("playerX");
			lastY = Emulator.game("playerY");
		}
		frame();
		assertEquals("at column", tx, Emulator.game("playerX") >> 12);
		assertEquals("at row", ty, Emulator.game("playerY") >> 12);
	}

	/** Walks from checkpoint 1 into the arena hall until it starts. */
	private void enterArena() {
		emu.press(Emulator.RIGHT);
		for (int i = 0; i < 80 && Emulator.game("clipActive") == 0; i++)
			frame();
		emu.release(Emulator.RIGHT);
		assertEquals("the arena starts", 1, Emulator.game("clipActive"));
	}

	/** Slots of live sprites of a kind. */
	private static int[] sprites(int kind) {
		byte[] kinds = (byte[]) Emulator.get(GameCanvas.class, "spriteKind"), next = (byte[]) Emulator.get(GameCanvas.class, "spriteNext");
		int[] slots = new int[100];
		int n = 0;
		for (int i = Emulator.game("activeHead"); i != -1; i = next[i])
			if (kinds[i] == kind)
				slots[n++] = i;
		return Arrays.copyOf(slots, n);
	}

	/** Screen pixels in the rectangle that differ from the tiles under the camera. */
	private int tilesOff(int x0, int y0, int w, int h) {
		Image sheet = MenuScreens.images[5];
		int camX = Emulator.game("camX"), camY = Emulator.game("camY"), off = 0;
		int[] rgb = new int[1];
		for (int x = x0; x < x0 + w; x++)
			for (int y = y0; y < y0 + h; y++) {
				int wx = camX + x, wy = camY + y, t = tile(wx >> 4, wy >> 4);
				sheet.getRGB(rgb, 0, 1, ((t & 15) << 4) + (wx & 15), (t & 0x70) + (wy & 15), 1, 1);
				if ((rgb[0] & 0xFFFFFF) != emu.pixel(x, y))
					off++;
			}
		return off;
	}

	/** The same along the screen edges, past the health bar and the coin icon. */
	private int edgesOff() {
		return tilesOff(1, 0, 1, 300) + tilesOff(238, 0, 1, 300) + tilesOff(12, 1, 190, 1) + tilesOff(12, 297, 228, 1);
	}

	/** Waits for the menu on screen, then taps the keys; the last one selects. */
	private void choose(int screen, int... keys) {
		for (int i = 0; i < 40 && !(MenuScreens.currentScreen == screen && (Short) Emulator.get(MenuScreens.class, "egMenuState") == 0); i++)
			frame();
		for (int key : keys)
			tap(key);
		for (int i = 0; i < 40 && MenuScreens.currentScreen == screen; i++)
			frame();
	}

	/** Punches the guards with Fire until the arena ends; true if a punch knocked one back. */
	private boolean fight() {
		byte[] state = (byte[]) Emulator.get(GameCanvas.class, "spriteState");
		boolean knocked = false;
		for (int i = 0; i < 600 && Emulator.game("clipActive") == 1; i++) {
			int[] g = sprites(72);
			if (g.length == 0) {
				frame();
				continue;
			}
			int dx = ((int[]) Emulator.get(GameCanvas.class, "spriteX"))[g[0]] - Emulator.game("playerX");
			int dy = ((int[]) Emulator.get(GameCanvas.class, "spriteY"))[g[0]] - Emulator.game("playerY");
			if (Math.abs(dy) > 3000)
				step(dy > 0 ? Emulator.DOWN : Emulator.UP);
			else if (Math.abs(dx) > 5500)
				step(dx > 0 ? Emulator.RIGHT : Emulator.LEFT);
			else {
				tap(dx > 0 ? Emulator.RIGHT : Emulator.LEFT);
				tap(Emulator.SELECT);
				knocked |= state[g[0]] == 15;
				frames(3);
			}
		}
		assertEquals("the arena opens", 0, Emulator.game("clipActive"));
		return knocked;
	}

	/** Frames while the hero is in the phase; returns its first and last drawn frames there. */
	private int[] phase(int phase) {
		int first = Emulator.game("playerFrame"), last = first;
		for (int i = 0; i < 40 && Emulator.game("phase") == phase; i++) {
			last = Emulator.game("playerFrame");
			frame();
		}
		return new int[] { first, last };
	}

	@Test
	public void newGameErasesProgressKeepsScoresAndLoadsWorld0() throws Exception {
		emu = Emulator.start("MIDlet-Version", "1.0.0");
		// The intro waits on the wall clock; each frame passes its waits.
		for (int i = 0; i < 300 && (i == 0 || MenuScreens.currentScreen != 2); i++) {
			frame();
			MenuScreens.egStartTime -= 2000;
		}
		// A saved story at world 1 and a high score.
		MenuScreens.unlockProgress = 1;
		MenuScreens.savedCheckpoint = 1;
		((int[][]) Emulator.get(MenuScreens.class, "egMaxScoreValue"))[0][0] = 9999;
		MenuScreens.writeSave();

		choose(2, Emulator.SELECT); // PLAY
		choose(1, Emulator.SELECT); // STORY: progress, so NEW GAME / CONTINUE
		choose(15, Emulator.UP, Emulator.SELECT); // NEW GAME
		choose(18, Emulator.UP, Emulator.SELECT); // YES
		assertEquals("story intro", 17, MenuScreens.currentScreen);
		byte[] save = Emulator.record();
		assertEquals("progress erased", 0, save[2]);
		assertEquals("checkpoint erased", 0, save[3]);
		assertEquals("high score kept", 9999, (save[10] & 0xFF) | (save[11] & 0xFF) << 8 | (save[12] & 0xFF) << 16);

		int shift = (Integer) Emulator.get(MenuScreens.class, "textShift");
		hold(Emulator.DOWN, 3);
		assertEquals("the intro scrolls", shift - 18, Emulator.get(MenuScreens.class, "textShift"));

		tap(Emulator.LEFT_SOFT);
		assertEquals("loading", 50, MenuScreens.currentScreen);
		boolean part = false, full = false;
		for (int i = 0; i < 100 && GameCanvas.gameState != 3; i++) {
			frame();
			part |= emu.pixel(8, 150) == 0xFFE41B && emu.pixel(230, 150) != 0xFFE41B;
			full |= emu.pixel(230, 150) == 0xFFE41B;
		}
		assertTrue("the progress bar grows", part && full);
		assertEquals(3, GameCanvas.gameState);
		assertEquals(0, GameCanvas.worldIndex);
		assertEquals("start column", 2, Emulator.game("playerX") >> 12);
		assertEquals("start row", 8, Emulator.game("playerY") >> 12);
	}

	@Test
	public void arrowsMoveOneAxisWallsBlockAndTheTileCacheFollows() {
		story(0, 0, 86);
		hold(Emulator.UP, 20);
		assertEquals("the wall row 4 blocks", 5, Emulator.game("playerY") >> 12);
		assertEquals(1, GameCanvas.tileFlags[tile(2, 4)] & 1);

		int x = Emulator.game("playerX"), y = Emulator.game("playerY");
		emu.press(Emulator.DOWN);
		emu.press(Emulator.RIGHT);
		frames(4);
		emu.release(Emulator.DOWN);
		emu.release(Emulator.RIGHT);
		assertEquals("one axis at a time", x, Emulator.game("playerX"));
		assertEquals(y + 4 * 1024, Emulator.game("playerY"));

		walkTo(2, 11);
		assertEquals("the camera follows down", (Emulator.game("playerY") >> 8) - 150, Emulator.game("camY"));
		walkTo(2, 9);
		walkTo(20, 9);
		hold(Emulator.RIGHT, 8);
		assertEquals("the closed gate blocks", 20, Emulator.game("playerX") >> 12);
		assertEquals("the camera follows right", (Emulator.game("playerX") >> 8) - 120, Emulator.game("camX"));
		assertEquals("exposed columns and rows drawn", 0, edgesOff());
		walkTo(8, 5);
		assertEquals("the camera follows back", 0, Emulator.game("camY"));
		assertEquals("exposed columns and rows drawn", 0, edgesOff());

		// World 1 scrolls far up and down its corridor.
		emu.stop();
		story(1, 0, 86);
		walkTo(22, 50);
		assertEquals((Emulator.game("playerY") >> 8) - 150, Emulator.game("camY"));
		assertEquals("exposed rows drawn", 0, edgesOff());
		walkTo(22, 70);
		assertEquals("exposed rows drawn", 0, edgesOff());
	}

	@Test
	public void arenaPickupAndHealthChangeTheForm() {
		// World 1: the form pickup; frames levelData[4246..4261] + 61, then the transform sound.
		story(1, 0, 86);
		walkTo(19, 75); // the item at (19,74) stands on its tile's bottom edge
		int[] drawn = phase(16);
		assertEquals(GameCanvas.levelData[4246 + 15] + 61, drawn[1]);
		assertEquals(1, Emulator.game("strongForm"));
		assertEquals("strong reach", 12, Emulator.game("playerReach"));
		assertTrue("transform sound", played.toString().contains("6"));
		emu.stop();

		// The arena: frames up to levelData[4269] + 61. With little health the guards wear it down:
		// the change back (levelData[4292..4301] + 61), then the hero falls.
		story(0, 1, 2);
		played.setLength(0);
		enterArena();
		assertEquals(3, Emulator.game("phase"));
		drawn = phase(3);
		assertEquals(GameCanvas.levelData[4247] + 61, drawn[0]);
		assertEquals(GameCanvas.levelData[4269] + 61, drawn[1]);
		assertEquals(1, Emulator.game("strongForm"));
		assertTrue("transform sound", played.toString().contains("6"));
		for (int i = 0; i < 600 && Emulator.game("phase") != 4; i++)
			frame();
		drawn = phase(4);
		assertEquals(GameCanvas.levelData[4292 + 1] + 61, drawn[0]);
		assertEquals(GameCanvas.levelData[4292 + 9] + 61, drawn[1]);
		assertEquals(0, Emulator.game("strongForm"));
		assertEquals(7, Emulator.game("playerReach"));
		assertEquals("down", 2, Emulator.game("phase"));
		emu.stop();

		// The change-back item past the wall (three punches) once the arena is won.
		story(0, 1, 86);
		enterArena();
		fight();
		texts();
		walkTo(40, 7); // row 7 passes above the barrel
		walkTo(52, 7);
		for (int i = 0; i < 3; i++) {
			tap(Emulator.RIGHT);
			tap(Emulator.SELECT);
			frames(6);
		}
		frames(12);
		walkTo(58, 8);
		drawn = phase(4);
		assertEquals(GameCanvas.levelData[4292 + 9] + 61, drawn[1]);
		assertEquals("weak again", 0, Emulator.game("strongForm"));
		assertEquals(6, Emulator.game("phase"));
	}

	@Test
	public void fightClearsTheArenaAndTheLastGuardDropsACoin() {
		story(0, 1, 86);
		enterArena();
		frames(2);
		assertEquals("FIGHT!", 38, Emulator.game("bannerText"));
		frames(30);
		int[] guards = sprites(72);
		assertEquals("the guards come in", 2, guards.length);
		assertTrue("a punch knocks a guard back", fight());
		assertEquals("the arena opens", 0, Emulator.game("clipActive"));
		assertEquals("WELL DONE!", 36, Emulator.game("bannerText"));
		int[] coin = sprites(4);
		assertEquals("the last guard drops a coin", 1, coin.length);
		assertEquals(37, ((int[]) Emulator.get(GameCanvas.class, "spriteX"))[coin[0]] >> 12);
		texts();
		walkTo(37, 8);
		assertEquals(1, ((Byte) Emulator.get(GameCanvas.class, "coins")).intValue());
	}

	@Test
	public void grabAndThrowTheBarrelKnocksAGuardBackAndBreaksTheWall() {
		story(0, 1, 86);
		enterArena();
		while (Emulator.game("phase") != 6)
			frame();
		walkTo(47, 8); // the guards keep to the hall
		int barrel = sprites(5)[0];
		tap(Emulator.RIGHT);
		tap(Emulator.LEFT_SOFT);
		frames(8);
		assertEquals("grabbed", barrel, Emulator.game("carriedSlot"));
		assertTrue("lifted", ((int[]) Emulator.get(GameCanvas.class, "spriteZ"))[barrel] < 0);

		// Three tiles from a guard, facing it, the left soft key throws: the blast knocks it back.
		int[] sx = (int[]) Emulator.get(GameCanvas.class, "spriteX"), sy = (int[]) Emulator.get(GameCanvas.class, "spriteY");
		for (int i = 0, g = sprites(72)[0]; i < 300; i++) {
			int dx = sx[g] - Emulator.game("playerX"), dy = sy[g] - Emulator.game("playerY");
			if (Math.abs(dy) > 2048)
				step(dy > 0 ? Emulator.DOWN : Emulator.UP);
			else if (Math.abs(dx) < 10000 || Math.abs(dx) > 15000)
				step(dx > 0 == Math.abs(dx) > 15000 ? Emulator.RIGHT : Emulator.LEFT);
			else {
				tap(dx > 0 ? Emulator.RIGHT : Emulator.LEFT);
				break;
			}
		}
		tap(Emulator.LEFT_SOFT);
		assertEquals("thrown", -1, Emulator.game("carriedSlot"));
		byte[] state = (byte[]) Emulator.get(GameCanvas.class, "spriteState");
		boolean knocked = false;
		for (int i = 0; i < 14; i++) {
			frame();
			for (int g : sprites(72))
				knocked |= state[g] == 15;
		}
		assertTrue("a guard is knocked back", knocked);

		// The barrel comes back home; Fire throws it at the cracked wall, which breaks.
		frames(45);
		walkTo(47, 8);
		tap(Emulator.RIGHT);
		tap(Emulator.LEFT_SOFT);
		frames(8);
		assertEquals(barrel, Emulator.game("carriedSlot"));
		int from = sx[barrel];
		assertEquals("cracked wall", 4, tile(53, 7));
		tap(Emulator.SELECT);
		frames(4);
		assertEquals("thrown", -1, Emulator.game("carriedSlot"));
		assertTrue("flies ahead", sx[barrel] > from + 2048);
		frames(20);
		assertEquals("the wall breaks", 1, tile(53, 7));
		assertEquals(0, GameCanvas.tileFlags[tile(54, 9)] & 1);
		walkTo(55, 8);
	}

	@Test
	public void healthCoinAndThePlateOpenTheGate() {
		story(0, 0, 86);
		GameCanvas.playerHealth = 20000; // after a fight
		walkTo(6, 6);
		assertEquals("health refills a quarter", 20000 + 11008, GameCanvas.playerHealth);
		walkTo(8, 10);
		assertEquals("a coin counts", 1, ((Byte) Emulator.get(GameCanvas.class, "coins")).intValue());
		walkTo(8, 8);
		walkTo(19, 8);
		assertEquals("gate closed", 1, GameCanvas.tileFlags[tile(21, 8)] & 1);
		tap(Emulator.SELECT);
		frames(10);
		assertEquals("the lamp lights", 117, tile(18, 6));
		texts();
		assertEquals("the coin is spent", 0, ((Byte) Emulator.get(GameCanvas.class, "coins")).intValue());
		assertEquals("the gate is a copy of the floor", tile(11, 7), tile(21, 7));
		assertEquals(0, GameCanvas.tileFlags[tile(22, 9)] & 1);
		walkTo(23, 8);
		assertEquals("lamp and gate redrawn", 0, tilesOff(32, 96, 16, 16) + tilesOff(80, 112, 28, 48));
	}

	@Test
	public void theLevelTextPagesThreeLinesAndFreezesPlay() {
		emu = Emulator.start("MIDlet-Version", "1.0.0");
		frame();
		GameCanvas.challengeMode = false;
		MenuScreens.selectLevel(0);
		MenuScreens.startLevel();
		for (int i = 0; i < 100 && Emulator.game("textBoxState") == 0; i++)
			frame();
		frames(12);
		int lines = MenuScreens.textLines.size();
		assertTrue("more than one page", lines > 3);
		assertEquals(0, Emulator.get(GameCanvas.class, "textBoxScroll"));
		int x = Emulator.game("playerX"), bob = ((short[]) Emulator.get(GameCanvas.class, "spriteDx"))[sprites(3)[0]];
		hold(Emulator.RIGHT, 10);
		assertEquals("the hero waits", x, Emulator.game("playerX"));
		assertEquals("the items wait", bob, ((short[]) Emulator.get(GameCanvas.class, "spriteDx"))[sprites(3)[0]]);
		// The box over the game is three lines high, black edge then its fill.
		int top = 280 - (3 * MenuScreens.intSmallHeight + 8);
		assertEquals(0, emu.pixel(60, top));
		assertEquals(0xF0F0F0, emu.pixel(60, top + 1));
		assertNotEquals(0, emu.pixel(60, top - 1));

		tap(Emulator.SELECT);
		assertEquals("Fire pages", 3, Emulator.get(GameCanvas.class, "textBoxScroll"));
		for (int i = 0; i < 20 && (Integer) Emulator.get(GameCanvas.class, "textBoxScroll") + 3 < lines; i++)
			tap(Emulator.SELECT);
		tap(Emulator.SELECT); // on the last page: the next text or the close
		texts();
		assertEquals("closed", 0, Emulator.game("textBoxState"));
		hold(Emulator.RIGHT, 4);
		assertEquals("play goes on", x + 4 * 1024, Emulator.game("playerX"));
	}

	@Test
	public void aCarTheTankBlowsUpInTheHandsLeavesThemEmpty() {
		story(5, 0, 86);
		walkTo(12, 22);
		enterArena();
		while (Emulator.game("phase") != 6)
			frame();
		int car = sprites(7)[0], tank = sprites(74)[0];
		int[] sx = (int[]) Emulator.get(GameCanvas.class, "spriteX"), sy = (int[]) Emulator.get(GameCanvas.class, "spriteY");
		Emulator.set(GameCanvas.class, "playerX", sx[car] - 4096);
		Emulator.set(GameCanvas.class, "playerY", sy[car]);
		tap(Emulator.RIGHT);
		tap(Emulator.LEFT_SOFT);
		frames(8);
		assertEquals("grabbed", car, Emulator.game("carriedSlot"));
		// The tank, under two tiles away, moves off and its bump blows the car up.
		sx[tank] = Emulator.game("playerX") + 7168;
		sy[tank] = Emulator.game("playerY");
		frame();
		assertEquals("one of the two cars is left", 1, sprites(7).length);
		assertEquals("the hands are empty", -1, Emulator.game("carriedSlot"));
	}
}
