/*
 * Drives the game through the Emulator harness the way a player would. Each test writes a save
 * with a chosen story progress and restarts so the game reads that save. It then runs the intro to
 * the menu and taps its way into a challenge. State is read, and forced where needed, through
 * GameCanvas and MenuScreens statics, private ones by Emulator.get and set. Those statics outlive
 * restarts, so each test builds its own start through unlocked or Emulator.start, and stop ends it
 * afterwards. Moving startTime back stands for game time passing without waiting.
 */
import static org.junit.Assert.*;

import java.awt.Graphics2D;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;


import org.junit.After;
import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** Challenges as a player meets them: the list, the clock, clearing, failing, high scores and their table screen. */
public class ChallengeTest {

	/**
	 * Set by unlocked or by the test itself; the After method calls stop on it, so every test must
	 * start one.
	 */
	private Emulator emu;

	@After
	public void stop() {
		emu.stop();
	}

	/**
	 * Expected texts are built from the game's own localized strings rather than literals.
	 */
	private static String s(int id) {
		return MenuScreens.getLocalizedString(id);
	}

	/** Starts from a record written by writeSave with the given story progress, then runs the intro to the menu. */
	private void unlocked(int progress) {
		// A first start and one frame let the game fill its save statics before they are
		// overwritten and written out.
		emu = Emulator.start();
		emu.frame();
		MenuScreens.unlockProgress = (byte) progress;
		// Zeroed before writing so that any unlocked count seen after the restart (3 for progress
		// 4) comes from the record and progress, not from this static.
		MenuScreens.unlockedLevels = 0;
		MenuScreens.writeSave();
		// restart keeps the in-memory record store, so the new game loads the record just written.
		emu = emu.restart();
		emu.toMenu();
	}

	/** A menu key, then the slide out and in. */
	private void key(int keyCode) {
		emu.tap(keyCode);
		// Sixteen frames is the time the tests allow for the menu to slide out and in before the
		// next key.
		emu.frames(16);
	}

	/** PLAY, CHALLENGES, the challenge's row, SELECT; true when it came through the loading screen. */
	private boolean play(int challenge) {
		// From the main menu: SELECT on PLAY, one DOWN to CHALLENGES and SELECT, then challenge
		// DOWNs from the first row.
		key(Emulator.SELECT);
		emu.tap(Emulator.DOWN);
		key(Emulator.SELECT);
		for (int i = 0; i < challenge; i++)
			emu.tap(Emulator.DOWN);
		key(Emulator.SELECT);
		// Read right after the selecting key's slide, before the frames below can move on from
		// loading screen 50.
		boolean loading = MenuScreens.currentScreen == 50;
		// At most 100 frames for loading to reach gameState 3; the assert fails the test if it
		// does not.
		for (int i = 0; i < 100 && GameCanvas.gameState != 3; i++)
			emu.frame();
		assertEquals(3, GameCanvas.gameState);
		return loading;
	}

	/** The score before the last gameplay frame. */
	private int before;

	/** One gameplay frame, none once the challenge has ended. */
	private void step() {
		// Frames run only while gameState is 3 and frozenSeconds is 0, so once a clear freezes the
		// clock, later calls leave the end state and before untouched; the clearing test compares
		// before against the score minus 1000.
		if (GameCanvas.gameState == 3 && MenuScreens.frozenSeconds == 0) {
			before = GameCanvas.scoreTotal;
			emu.frame();
		}
	}

	/** Walks to the nearest guard or tank, around what blocks the way, and punches it, until the challenge ends. */
	private void fight() throws Exception {
		// Each pass finds the nearest active sprite of kind 72 or 74, releases all arrows, presses
		// one toward it or along a detour, and runs a frame; when the sprite is in reach it
		// punches with SELECT for one frame and then lets three more frames pass.
		int[] dirs = { Emulator.UP, Emulator.DOWN, Emulator.LEFT, Emulator.RIGHT };
		int detour = 0, side = 0;
		// Capped at 3000 passes; the loop stops as soon as gameplay ends or the clock freezes.
		for (int n = 0; n < 3000 && GameCanvas.gameState == 3 && MenuScreens.frozenSeconds == 0; n++) {
			byte[] kind = (byte[]) Emulator.get(GameCanvas.class, "spriteKind"), next = (byte[]) Emulator.get(GameCanvas.class, "spriteNext");
			int[] x = (int[]) Emulator.get(GameCanvas.class, "spriteX"), y = (int[]) Emulator.get(GameCanvas.class, "spriteY");
			int px = Emulator.game("playerX"), py = Emulator.game("playerY"), dx = 0, dy = 0, best = -1;
			// Walks the active list from activeHead through spriteNext to -1. The first match sets
			// best, and a later one replaces it only when strictly nearer by |dx| + |dy| to the
			// current best.
			for (int i = Emulator.game("activeHead"); i != -1; i = next[i])
				if ((kind[i] == 72 || kind[i] == 74)
						&& (best == -1 || Math.abs(x[i] - px) + Math.abs(y[i] - py) < Math.abs(dx) + Math.abs(dy))) {
					best = kind[i];
					dx = x[i] - px;
					dy = y[i] - py;
				}
			for (int d : dirs)
				emu.release(d);
			// The move is vertical when the vertical gap exceeds 3000 or is at least the
			// horizontal gap. For example dx 2000, dy 4000 goes DOWN, while dx 9000, dy 1000 goes
			// RIGHT.
			boolean vertical = Math.abs(dy) > 3000 || Math.abs(dx) <= Math.abs(dy);
			// detour is tested before it is decremented, so a detour of 10 gives ten sideways
			// passes; after that it keeps falling below zero, which the <= 0 check below allows.
			int toward = detour-- > 0 ? side : vertical ? (dy > 0 ? Emulator.DOWN : Emulator.UP) : (dx > 0 ? Emulator.RIGHT : Emulator.LEFT);
			// In reach means within 3000 vertically and, horizontally, within 8000 for kind 74 or
			// 5500 otherwise; with dy 2000 and dx 7000, only a kind 74 target is punched.
			boolean reach = Math.abs(dy) <= 3000 && Math.abs(dx) <= (best == 74 ? 8000 : 5500);
			// With no target left nothing is pressed and the frame runs idle.
			if (best != -1)
				emu.press(toward);
			step();
			// The arrow is released before SELECT so the punch frame carries no movement.
			if (best != -1 && reach) {
				emu.release(toward);
				emu.press(Emulator.SELECT);
				step();
				emu.release(Emulator.SELECT);
				for (int i = 0; i < 3; i++)
					step();
			} else if (best != -1 && detour <= 0 && px == Emulator.game("playerX") && py == Emulator.game("playerY")) {
				// Blocked: go round, sideways for a while.
				detour = 10;
				// The sideways turn points toward 40960: with px below it the hero turns RIGHT,
				// otherwise LEFT, and by py, DOWN or UP when the blocked move was horizontal.
				side = vertical ? (px < 40960 ? Emulator.RIGHT : Emulator.LEFT) : (py < 40960 ? Emulator.DOWN : Emulator.UP);
			}
		}
		// Arrows are released so no key stays held into the caller's assertions.
		for (int d : dirs)
			emu.release(d);
	}

	/** Paints one frame, as frame() does, and returns the texts it drew (a repeat in a row counted once). */
	private List<String> texts() {
		// The wrapped graphics draws on the same screen image frame() uses, so the capture is also
		// a real frame, and the strings are recorded in draw order.
		final List<String> drawn = new ArrayList<String>();
		J2SEMutableImage screen = (J2SEMutableImage) emu.screen;
		Graphics2D awt = (Graphics2D) screen.getImage().getGraphics();
		awt.setClip(0, 0, Emulator.WIDTH, Emulator.HEIGHT);
		emu.canvas().paint(new J2SEDisplayGraphics(awt, screen) {
			public void drawString(String text, int x, int y, int anchor) {
				// Only a run of equal strings in a row collapses to one; the same string drawn
				// again after a different one is kept.
				if (drawn.isEmpty() || !drawn.get(drawn.size() - 1).equals(text))
					drawn.add(text);
				super.drawString(text, x, y, anchor);
			}
		});
		return drawn;
	}

	@Test
	public void challengesListsTheUnlockedOnesAndLoadsTheChosenMap() throws Exception {
		// Progress 4 gives three unlocked challenges, so the list shows strings 176 to 178.
		unlocked(4);
		assertEquals(3, MenuScreens.unlockedLevels);
		key(Emulator.SELECT);
		emu.tap(Emulator.DOWN);
		key(Emulator.SELECT);
		// Screen 16 is the challenge list reached through PLAY and CHALLENGES.
		assertEquals(16, MenuScreens.currentScreen);
		assertEquals(Arrays.asList(s(176), s(177), s(178)), Arrays.asList((String[]) Emulator.get(MenuScreens.class, "menuItems")));
		// Two backs return to the main menu so that play can walk the path again from PLAY.
		key(Emulator.RIGHT_SOFT);
		key(Emulator.RIGHT_SOFT);

		// The third challenge (index 2) must load world 6 and the map in /sm_3.map.
		assertTrue(play(2));
		assertEquals(6, GameCanvas.worldIndex);
		DataInputStream map = new DataInputStream(getClass().getResourceAsStream("/sm_3.map"));
		// The map file has 2 leading bytes, then 2 * 20 * 20 = 800 bytes that must match the first
		// 800 of tileMap.
		byte[] expected = new byte[2 + 2 * 20 * 20];
		map.readFully(expected);
		assertEquals(20, GameCanvas.mapWidth);
		assertArrayEquals(Arrays.copyOfRange(expected, 2, expected.length), Arrays.copyOf(GameCanvas.tileMap, 800));
	}

	/** The clock as the HUD of the last frame draws it from the given start: minutes, then two-digit seconds. */
	private static String clock(long start) {
		// Whole seconds since start at frameStartTime; 65300 ms gives 65 s, shown as 1:05 because
		// seconds below 10 get a leading zero.
		long seconds = (GameCanvas.frameStartTime - start) / 1000;
		return seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60;
	}

	@Test
	public void theHudShowsScoreAndClockAndPausingStopsTheClock() throws Exception {
		// Progress 7 unlocks enough challenges for play(1) here and play(3) in later tests.
		unlocked(7);
		play(1);
		// The start is moved 65.3 s into the past, so the next paint should show score 0 and clock
		// 1:05.
		MenuScreens.startTime = System.currentTimeMillis() - 65300;
		List<String> hud = texts();
		// This checks that frameStartTime was taken after startTime changed, so clock() reproduces
		// what the frame drew.
		assertTrue(GameCanvas.frameStartTime - MenuScreens.startTime >= 65300);
		assertTrue(hud.toString(), hud.containsAll(Arrays.asList("0", clock(MenuScreens.startTime))));

		// RIGHT_SOFT during play opens the pause box, gameState 2.
		emu.tap(Emulator.RIGHT_SOFT);
		assertEquals(2, GameCanvas.gameState);
		// Each frame with the box shown moves the start on by the time since the frame before,
		// however long that was.
		long stopped = GameCanvas.frameStartTime - MenuScreens.startTime;
		// start keeps startTime from before the last paint; the clock in the box is expected to
		// match that value against the new frame's time.
		long start = 0;
		for (int i = 0; i < 15; i++) {
			Thread.sleep(100);
			start = MenuScreens.startTime;
			hud = texts();
		}
		// After about 1.5 s of sleeps, the elapsed game time is still stopped.
		assertEquals(stopped, GameCanvas.frameStartTime - MenuScreens.startTime);
		assertTrue(hud.toString(), hud.containsAll(Arrays.asList(s(24), s(25), clock(start))));
		// HELP from the box and BACK to it: the time spent there doesn't count either.
		emu.tap(Emulator.DOWN);
		emu.tap(Emulator.DOWN);
		emu.tap(Emulator.SELECT);
		assertEquals(5, MenuScreens.menuKind);
		Thread.sleep(100);
		emu.tap(Emulator.RIGHT_SOFT);
		assertEquals(0, MenuScreens.menuKind);
		// One frame after returning, the elapsed time still equals stopped, despite the 100 ms
		// spent in HELP.
		emu.frame();
		assertEquals(stopped, GameCanvas.frameStartTime - MenuScreens.startTime);
		// SELECT on the box's first row resumes play, gameState 3.
		emu.tap(Emulator.SELECT);
		assertEquals(3, GameCanvas.gameState);
		assertTrue(texts().contains(clock(MenuScreens.startTime)));
		// Moving the start back 1 s changes the next HUD clock, so the clock runs again after
		// resuming.
		MenuScreens.startTime -= 1000;
		assertTrue(texts().contains(clock(MenuScreens.startTime)));
	}

	@Test
	public void theTurretShootsAtTheHero() throws Exception {
		unlocked(7);
		// The first challenge must hold a kind 6 sprite in its active list for the search below to
		// stop.
		play(0);
		byte[] kind = (byte[]) Emulator.get(GameCanvas.class, "spriteKind"), next = (byte[]) Emulator.get(GameCanvas.class, "spriteNext");
		int[] x = (int[]) Emulator.get(GameCanvas.class, "spriteX"), y = (int[]) Emulator.get(GameCanvas.class, "spriteY");
		short[] dx = (short[]) Emulator.get(GameCanvas.class, "spriteDx"), dy = (short[]) Emulator.get(GameCanvas.class, "spriteDy");
		int turret = Emulator.game("activeHead");
		while (kind[turret] != 6)
			turret = next[turret];
		// Each frame re-pins the hero five tiles of 4096 straight below the turret. A kind 71
		// sprite that appears must move straight down: dx 0 and dy above 1000.
		for (int n = 0; n < 100; n++) {
			// The hero stands five tiles straight below the turret.
			Emulator.set(GameCanvas.class, "playerX", x[turret]);
			Emulator.set(GameCanvas.class, "playerY", y[turret] + 5 * 4096);
			emu.frame();
			for (int i = Emulator.game("activeHead"); i != -1; i = next[i])
				if (kind[i] == 71) {
					assertEquals(0, dx[i]);
					assertTrue(dy[i] > 1000);
					return;
				}
		}
		fail("the turret did not shoot");
	}

	@Test
	public void clearingStopsTheClockAddsAThousandAndShowsTheResults() throws Exception {
		unlocked(7);
		// The fourth challenge, index 3, writes to high-score table 3.
		play(3);
		// The frames below take well under a second; at the game's pace they take over 15 s.
		MenuScreens.startTime -= 20000;
		// fight returns once the clear freezes the clock, gameplay ends, or 3000 passes have run.
		fight();
		assertEquals(3, GameCanvas.gameState);
		// A clear means no clips or enemies are left and the trigger position has reached its end.
		assertEquals(0, Emulator.game("clipActive") + Emulator.game("enemyCount"));
		assertEquals(Emulator.game("triggerEnd"), Emulator.game("triggerPos"));
		long time = MenuScreens.frozenSeconds;
		// The shifted start alone accounts for 20 s, so the frozen time is at least 20 and must
		// stay below 120.
		assertTrue(time >= 20 && time < 120);
		int score = GameCanvas.scoreTotal;
		// The clearing frame itself added exactly 1000 over the score of the frame before.
		assertEquals(before + 1000, score);

		// Another 5 s taken off the start after the freeze must not change frozenSeconds.
		MenuScreens.startTime -= 5000;
		emu.frame();
		assertEquals(time, MenuScreens.frozenSeconds);
		// The bonus is 250 per second under 120: 30 s gives 90 * 250 = 22500, and the total line
		// shows the score plus the bonus.
		int bonus = (int) (120 - time) * 250;
		List<String> box = texts();
		// menuKind 4 is the results box; its texts come in order: header 36, score, bonus, total,
		// string 22.
		assertEquals(4, MenuScreens.menuKind);
		assertTrue(box.toString(), Collections.indexOfSubList(box, Arrays.asList(s(36), s(17) + " " + score,
				s(186) + " " + bonus, s(187) + " " + (score + bonus), s(22))) >= 0);
		// The frozen time is drawn as m:ss, so 75 s shows as 1:15.
		assertTrue(box.contains(String.format("%d:%02d", time / 60, time % 60)));
	}

	@Test
	public void aScoreThatBeatsARowTakesItAndTheNameIsEnteredAndSaved() throws Exception {
		unlocked(7);
		play(3);
		MenuScreens.startTime -= 20000;
		fight();
		// Two more frames let the results box come up before SELECT takes it to the table.
		emu.frames(2);
		int score = GameCanvas.scoreTotal;
		emu.tap(Emulator.SELECT);
		// Screen 5 with editRow 0: the score beat 3000 in table 3 and took its first row, pushing
		// the others down and EEE off the table.
		assertEquals(5, MenuScreens.currentScreen);
		assertEquals(0, MenuScreens.editRow);
		List<String> table = texts();
		assertTrue(table.toString(), Collections.indexOfSubList(table, Arrays.asList("AAA", "" + score, "AAA", "3000",
				"BBB", "2500", "CCC", "2000", "DDD", "1500")) >= 0);
		assertFalse(table.contains("EEE"));

		// After these taps the edited name reads DA~, as the record check below confirms; the
		// SELECT afterwards saves it and leaves for the main menu.
		int[] keys = { Emulator.DOWN, Emulator.DOWN, Emulator.RIGHT, Emulator.UP, Emulator.LEFT, Emulator.DOWN,
				Emulator.SELECT, Emulator.DOWN, Emulator.RIGHT_SOFT, Emulator.RIGHT, Emulator.SELECT, Emulator.UP };
		for (int k : keys)
			emu.tap(k);
		assertEquals(5, MenuScreens.currentScreen);
		emu.tap(Emulator.SELECT);
		emu.frames(16);
		assertEquals(2, MenuScreens.currentScreen);
		// Table 3, row 0 of the record sits at 7 header bytes plus 30 per table. Each 6-byte row
		// holds three name bytes, then the score's low three bytes, low first; the old AAA 3000
		// row follows.
		byte[] row = Arrays.copyOfRange(Emulator.record(), 7 + 3 * 30, 7 + 3 * 30 + 12);
		assertArrayEquals(new byte[] { 'D', 'A', '~', (byte) score, (byte) (score >> 8), (byte) (score >> 16),
				'A', 'A', 'A', (byte) 3000, (byte) (3000 >> 8), 0 }, row);
	}

	@Test
	public void losingAllHealthShowsGameOverAndAScoreBeatingNoRowReturnsToTheMenu() throws Exception {
		unlocked(7);
		// The record is copied before play, so the end can check that nothing was written.
		byte[] saved = Emulator.record();
		play(3);
		// No keys are pressed; frames run until gameplay ends, at most 3000.
		for (int i = 0; i < 3000 && GameCanvas.gameState == 3; i++)
			emu.frame();
		assertEquals(0, GameCanvas.playerHealth);
		List<String> box = texts();
		assertEquals(4, MenuScreens.menuKind);
		// The game-over box shows header 184, the score line and string 22, and must not show the
		// clear header 36.
		assertTrue(box.toString(), Collections.indexOfSubList(box, Arrays.asList(s(184), s(17) + " " + GameCanvas.scoreTotal, s(22))) >= 0);
		assertFalse(box.contains(s(36)));
		emu.tap(Emulator.SELECT);
		emu.frames(16);
		// A score that beats no row goes straight to the main menu and leaves the record byte for
		// byte the same.
		assertEquals(2, MenuScreens.currentScreen);
		assertArrayEquals(saved, Emulator.record());
	}

	@Test
	public void highScoresShowsTheSavedTablesByNameAndBackReturnsToTheMenu() throws Exception {
		emu = Emulator.start();
		emu.frame();
		// Table 3, row 0 is set directly to DA~ and 26600, and writeSave puts it into the record.
		char[][][] names = (char[][][]) Emulator.get(MenuScreens.class, "egMaxScoreName");
		names[3][0] = "DA~".toCharArray();
		((int[][]) Emulator.get(MenuScreens.class, "egMaxScoreValue"))[3][0] = 26600;
		MenuScreens.writeSave();
		// The statics outlive the restart here (not in the emulator's window): only the record may bring the name back.
		names[3][0] = "ZZZ".toCharArray();
		emu = emu.restart();
		emu.toMenu();
		// The third main-menu item opens screen 4, the high-score tables, on the first table.
		emu.tap(Emulator.DOWN);
		emu.tap(Emulator.DOWN);
		key(Emulator.SELECT);
		assertEquals(4, MenuScreens.currentScreen);
		int arrows = 0, plain = 0;
		// Over 16 frames the title 176 is drawn with arrows in 8 frames and plain in 8, so the
		// arrows blink.
		for (int i = 0; i < 16; i++) {
			List<String> t = texts();
			arrows += t.contains("< " + s(176) + " >") ? 1 : 0;
			plain += t.contains(s(176)) ? 1 : 0;
		}
		assertEquals(8, arrows);
		assertEquals(8, plain);
		// Three RIGHTs step to table 3, which must show the saved DA~ 26600 just above BBB 2500.
		for (int i = 0; i < 3; i++)
			emu.tap(Emulator.RIGHT);
		List<String> table = texts();
		assertTrue(table.toString(), Collections.indexOfSubList(table, Arrays.asList("DA~", "26600", "BBB", "2500")) >= 0);
		// Four LEFTs from table 3 wrap past the first table to title 180; either blink phase is
		// accepted.
		for (int i = 0; i < 4; i++)
			emu.tap(Emulator.LEFT);
		table = texts();
		assertTrue(table.contains(s(180)) || table.contains("< " + s(180) + " >"));
		key(Emulator.RIGHT_SOFT);
		assertEquals(2, MenuScreens.currentScreen);
		// Back returns to the main menu with row 2, the item that opened the tables, selected.
		assertEquals(2, Emulator.get(MenuScreens.class, "selectedIndex"));
	}
}
