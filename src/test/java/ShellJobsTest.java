/*
 * Acts as a player on the menus through the Emulator harness. Helpers move the selection with DOWN
 * taps, pick an item and wait out the 16-frame slide, go back with RIGHT_SOFT, and read private
 * MenuScreens statics through Emulator.get. Timed waits are skipped by moving egStartTime back
 * rather than sleeping, except where a test checks real elapsed time. Sound and save checks go
 * through the theme Player and the in-memory record store, which restart keeps. Each test starts
 * its own emulator, and the After method stops the latest one.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The menu and shell jobs as a player uses them: intro, main menu, options, help, about, exit, suspend, save, cheats. */
public class ShellJobsTest {

	private Emulator emu;

	@After
	public void stop() {
		emu.stop();
	}

	private static int sel() throws Exception {
		return (Integer) Emulator.get(MenuScreens.class, "selectedIndex");
	}

	private static int shift() throws Exception {
		return (Integer) Emulator.get(MenuScreens.class, "textShift");
	}

	/**
	 * null when no theme is held, as after sound is turned off or the menu is hidden.
	 */
	private static Player theme() throws Exception {
		return (Player) Emulator.get(MenuScreens.class, "soundTheme");
	}

	private static int rgb(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** Starts the MIDlet and runs the intro to the main menu, passing its waits as its clock would. */
	private void menu(String... jad) {
		emu = Emulator.start(jad);
		emu.toMenu();
	}

	/** Moves to menu item i, selects it with key, and runs the slide out and the next slide in. */
	private void choose(int i, int key) throws Exception {
		// i must be a row of the current list: DOWN wraps, so the loop stops only on an index the
		// list holds.
		while (sel() != i)
			emu.tap(Emulator.DOWN);
		emu.tap(key);
		emu.frames(16);
	}

	private void back() {
		emu.tap(Emulator.RIGHT_SOFT);
		emu.frames(16);
	}

	private void assertMenuOn(int item) throws Exception {
		assertEquals(2, MenuScreens.currentScreen);
		assertEquals(item, sel());
	}

	@Test
	public void launchPlaysTheIntroThenTheMenuWithTheTheme() throws Exception {
		emu = Emulator.start("sound", "on");
		emu.frames(11);
		// The canvas takes the device's full 300-pixel height.
		assertEquals(Emulator.HEIGHT, emu.canvas().getHeight());
		// After 10 frames the banner head (37 px) has slid to x 160; its lower part is still shut.
		Image banner = MenuScreens.images[2];
		// The banner is centred: top = (300 - height) >> 1, since the shift binds looser than the
		// minus.
		int top = 300 - banner.getHeight() >> 1, left = 240 - banner.getWidth() >> 1;
		assertEquals(51, MenuScreens.currentScreen);
		// Screen 51 is the intro. At x 165 the banner's column 5 has slid in, while x 155 and the
		// lower part at top + 40 still show image 1.
		assertEquals(rgb(banner, 5, 17), emu.pixel(165, top + 17));
		assertEquals(rgb(MenuScreens.images[1], 155, top + 17), emu.pixel(155, top + 17));
		assertEquals(rgb(MenuScreens.images[1], 120, top + 40), emu.pixel(120, top + 40));
		// After 39 more frames the banner's lower part is open at the centre column.
		emu.frames(39);
		assertEquals(rgb(banner, 120 - left, 40), emu.pixel(120, top + 40));

		// No audio device here: stand-in players record what the logo plays.
		final StringBuilder played = new StringBuilder();
		Player[] players = (Player[]) Emulator.get(MenuScreens.class, "soundPlayers");
		// Frames run until the logo screen 52 reaches egStep 2, before the proxies are swapped in.
		for (int i = 0; i < 20 && (MenuScreens.currentScreen != 52 || (Short) Emulator.get(MenuScreens.class, "egStep") < 2); i++)
			emu.frame();
		// Proxies for sound ids 1 and 3 append their id when started and return null for every
		// call.
		for (final int id : new int[] { 1, 3 })
			players[id] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(),
					new Class<?>[] { Player.class }, (p, m, a) -> {
						if (m.getName().equals("start"))
							played.append(id);
						return null;
					});
		try {
			// Each frame moves egStartTime back 1 s so the logo's timed steps advance; their
			// starts must read 3331.
			for (int i = 0; i < 20 && MenuScreens.currentScreen == 52; i++) {
				MenuScreens.egStartTime -= 1000;
				emu.frame();
			}
			assertEquals("3331", played.toString());
		} finally {
			// The slots are cleared because statics survive into other tests.
			players[1] = players[3] = null;
		}

		// The splash keeps its two seconds, then the menu plays the theme.
		assertEquals(53, MenuScreens.currentScreen);
		long start = MenuScreens.egStartTime, shown = start;
		// Real 20 ms sleeps here: shown keeps the last frame time seen on splash 53, which must be
		// within 2000 ms of the start, while the frame that left the splash came later.
		for (int i = 0; i < 200 && MenuScreens.currentScreen == 53; i++) {
			shown = GameCanvas.frameStartTime;
			Thread.sleep(20);
			emu.frame();
		}
		assertTrue(shown - start <= 2000 && GameCanvas.frameStartTime - start > 2000);
		assertEquals(2, MenuScreens.currentScreen);
		assertEquals(Player.STARTED, theme().getState());
	}

	@Test
	public void mainMenuWrapsAndOpensEachOfItsSixItems() throws Exception {
		menu();
		// The main menu lists strings 11 to 16.
		assertEquals(Arrays.asList(MenuScreens.getLocalizedString(11), MenuScreens.getLocalizedString(12),
				MenuScreens.getLocalizedString(13), MenuScreens.getLocalizedString(14),
				MenuScreens.getLocalizedString(15), MenuScreens.getLocalizedString(16)),
				Arrays.asList((String[]) Emulator.get(MenuScreens.class, "menuItems")));
		// UP from row 0 wraps to 5, and DOWN from 5 wraps back to 0.
		emu.tap(Emulator.UP);
		assertEquals(5, sel());
		emu.tap(Emulator.DOWN);
		assertEquals(0, sel());
		back();
		assertMenuOn(0);
		assertEquals(0, (short) (Short) Emulator.get(MenuScreens.class, "egMenuState"));

		// Items 0 to 5 open screens 1, 3, 4, 6, 7 and 8, and LEFT_SOFT, SELECT and '5' each
		// select; back returns with the same row selected.
		int[] screens = { 1, 3, 4, 6, 7, 8 };
		int[] keys = { Emulator.LEFT_SOFT, Emulator.SELECT, '5', Emulator.LEFT_SOFT, Emulator.SELECT, '5' };
		for (int i = 0; i < 6; i++) {
			choose(i, keys[i]);
			assertEquals(screens[i], MenuScreens.currentScreen);
			back();
			assertMenuOn(i);
		}
	}

	@Test
	public void soundOptionTogglesTheThemeAndIsKeptAfterARestart() throws Exception {
		menu("sound", "on");
		// Item 1 opens options, screen 3. SELECT on its first row turns sound off: the row
		// relabels to string 31, the theme is dropped, and record byte 1 becomes 0.
		choose(1, Emulator.SELECT);
		emu.tap(Emulator.SELECT);
		emu.frames(16);
		assertEquals(3, MenuScreens.currentScreen);
		assertEquals(MenuScreens.getLocalizedString(31), ((String[]) Emulator.get(MenuScreens.class, "menuItems"))[0]);
		assertNull(theme());
		assertEquals(0, Emulator.record()[1]);

		// The JAD still says sound; the save wins.
		emu = emu.restart();
		emu.toMenu();
		assertFalse(MenuScreens.soundOn);
		choose(1, Emulator.SELECT);
		assertEquals(MenuScreens.getLocalizedString(31), ((String[]) Emulator.get(MenuScreens.class, "menuItems"))[0]);
		// Turning sound on relabels the row to string 30, starts the theme and writes 1 to record
		// byte 1.
		emu.tap(Emulator.SELECT);
		emu.frames(16);
		assertEquals(MenuScreens.getLocalizedString(30), ((String[]) Emulator.get(MenuScreens.class, "menuItems"))[0]);
		assertEquals(Player.STARTED, theme().getState());
		assertEquals(1, Emulator.record()[1]);
		back();
		assertMenuOn(1);
	}

	@Test
	public void helpScrollsWhileUpOrDownIsHeldWithArrowsWhileThereIsMore() throws Exception {
		menu();
		choose(3, Emulator.SELECT);
		assertEquals(6, MenuScreens.currentScreen);
		// Down arrow at 291-296, up arrow at 282-287, on the 0x705090 footer.
		assertEquals(0xFFE41B, emu.pixel(120, 294));
		assertEquals(0x705090, emu.pixel(120, 285));
		// 150 held frames scroll to the bottom: the down arrow gives way to the footer colour and
		// the up arrow appears.
		emu.press(Emulator.DOWN);
		emu.frames(150);
		emu.release(Emulator.DOWN);
		emu.frame();
		assertEquals(0x705090, emu.pixel(120, 294));
		assertEquals(0xFFE41B, emu.pixel(120, 285));
		// Holding UP as long returns to the top, textShift 28, with the down arrow back.
		emu.press(Emulator.UP);
		emu.frames(150);
		emu.release(Emulator.UP);
		emu.frame();
		assertEquals(28, shift());
		assertEquals(0xFFE41B, emu.pixel(120, 294));
		back();
		assertMenuOn(3);
	}

	@Test
	public void aboutShowsTheVersionAndScrollsByItselfToTheEnd() throws Exception {
		menu("MIDlet-Version", "1.2.3");
		choose(4, Emulator.SELECT);
		assertEquals(7, MenuScreens.currentScreen);
		assertEquals(MenuScreens.getLocalizedString(35) + " 1.2.3", MenuScreens.textLines.elementAt(1));
		emu.frames(3);
		// The scroll sits at 34 until 3001 ms after egStartTime, then moves to 33; one frame with
		// DOWN held takes it from 33 to 29.
		assertEquals(34, shift());
		MenuScreens.egStartTime -= 3001;
		emu.frame();
		assertEquals(33, shift());
		emu.press(Emulator.DOWN);
		emu.frame();
		assertEquals(29, shift());
		// DOWN stays held until textShift reaches textMin, the end of the text.
		for (int i = 0; i < 200 && shift() > (Integer) Emulator.get(MenuScreens.class, "textMin"); i++)
			emu.frame();
		emu.release(Emulator.DOWN);
		emu.frames(3);
		assertEquals(7, MenuScreens.currentScreen);
		// Another 3 s skip at the end closes About by itself, back to the main menu on row 4.
		MenuScreens.egStartTime -= 3001;
		emu.frames(16);
		assertMenuOn(4);

		choose(4, Emulator.SELECT);
		back();
		assertMenuOn(4);
	}

	@Test
	public void exitOpensOnNoAndYesEndsTheMidlet() throws Exception {
		menu();
		choose(5, Emulator.SELECT);
		assertEquals(8, MenuScreens.currentScreen);
		// The exit box opens on row 1, and SELECT there returns to the menu.
		assertEquals(1, sel());
		emu.tap(Emulator.SELECT);
		emu.frames(16);
		assertMenuOn(5);
		choose(5, Emulator.SELECT);
		back();
		assertMenuOn(5);

		choose(5, Emulator.SELECT);
		// UP then SELECT leads to screen 51 and then to the end of the game thread; current() is
		// null once the MIDlet context is gone.
		emu.tap(Emulator.UP);
		emu.tap(Emulator.SELECT);
		emu.frames(8);
		assertEquals(51, MenuScreens.currentScreen);
		for (int i = 0; i < 100 && emu.running(); i++) {
			emu.frame();
			Thread.sleep(20);
		}
		assertFalse(emu.running());
		assertNull(emu.current());
	}

	@Test
	public void hidingTheMenuStopsTheThemeAndShowsTheResumeBox() throws Exception {
		menu("sound", "on");
		assertEquals(Player.STARTED, theme().getState());
		Display display = Display.getDisplay(emu.midlet);
		// setCurrent queues the hide (and show) behind a first sync, so each waits for two.
		display.setCurrent(new Form("call"));
		emu.sync();
		emu.sync();
		// Hiding the canvas stops the theme.
		assertNull(theme());
		display.setCurrent(emu.canvas());
		emu.sync();
		emu.sync();
		// Showing the canvas again opens the pause box, gameState 2; its header colour sits one
		// pixel below a top edge centred from intLargeHeight.
		emu.frame();
		// The box's header band (PAUSED) starts at its top edge.
		assertEquals(2, GameCanvas.gameState);
		assertEquals(0x695397, emu.pixel(120, (300 - (2 * MenuScreens.intLargeHeight + 8) >> 1) + 1));
		// SELECT resumes the menu, gameState 1, and restarts the theme; DOWN then moves to row 1.
		emu.tap(Emulator.SELECT);
		assertEquals(1, GameCanvas.gameState);
		assertEquals(Player.STARTED, theme().getState());
		emu.tap(Emulator.DOWN);
		assertMenuOn(1);
	}

	@Test
	public void firstStartWritesTheDefaultsAndABadRecordIsReplaced() throws Exception {
		emu = Emulator.start("sound", "on");
		emu.frame();
		byte[] saved = Emulator.record();
		// The default record is 157 bytes: 7 header bytes, then 5 tables of 5 rows of 6 bytes each
		// (3 name letters and a 3-byte score, low byte first), so 7 + 150.
		assertEquals(157, saved.length);
		assertEquals(Arrays.toString(new byte[] { 11, 1, 0, 0, 0, 86 }), Arrays.toString(Arrays.copyOf(saved, 6)));
		for (int table = 0; table < 5; table++)
			for (int row = 0; row < 5; row++) {
				// Row r has the letter 'A' + r three times and the score 3000 - 500r; row 4 is EEE
				// 1000.
				int at = 7 + table * 30 + row * 6, score = 3000 - row * 500;
				assertEquals(Arrays.toString(new byte[] { (byte) ('A' + row), (byte) ('A' + row), (byte) ('A' + row),
						(byte) score, (byte) (score >> 8), 0 }), Arrays.toString(Arrays.copyOfRange(saved, at, at + 6)));
			}

		// Bytes 0, 2 and 10 are altered; after the restart the game has rewritten the defaults and
		// unlockProgress is 0.
		byte[] bad = saved.clone();
		bad[0] = 10;
		bad[2] = 3;
		bad[10] = 99;
		RecordStore rs = RecordStore.openRecordStore("hulksave", false);
		rs.setRecord(1, bad, 0, bad.length);
		rs.closeRecordStore();
		emu = emu.restart();
		emu.frame();
		assertArrayEquals(saved, Emulator.record());
		assertEquals(0, MenuScreens.unlockProgress);
	}

	@Test
	public void poundOpensTheLevelSelectOnlyWithTheCheatProperty() throws Exception {
		menu();
		// Without turnonthecheats, # leaves the main menu as it is.
		emu.tap('#');
		emu.frames(16);
		assertEquals(2, MenuScreens.currentScreen);

		menu("turnonthecheats", "on");
		emu.tap('#');
		emu.frames(16);
		// With turnonthecheats, # opens screen 14 listing seven levels.
		assertEquals(14, MenuScreens.currentScreen);
		assertEquals(Arrays.asList("L1", "L2-1", "L2-2", "L2-3", "L2-4", "L3", "L4"),
				Arrays.asList((String[]) Emulator.get(MenuScreens.class, "menuItems")));
		// Nine RIGHT taps on row 0 leave checkpoint at levelData[3719], and a LEFT takes one off
		// it.
		for (int i = 0; i < 9; i++)
			emu.tap(Emulator.RIGHT);
		assertEquals(GameCanvas.levelData[3719], GameCanvas.checkpoint);
		emu.tap(Emulator.LEFT);
		assertEquals(GameCanvas.levelData[3719] - 1, GameCanvas.checkpoint);
		// Back from the level select goes to screen 1, not to the main menu.
		back();
		assertEquals(1, MenuScreens.currentScreen);
		back();

		emu.tap('#');
		emu.frames(16);
		// Row 1 (L2-1) with nine RIGHTs, then SELECT, must start world 1, stage 0 at checkpoint
		// levelData[3720].
		emu.tap(Emulator.DOWN);
		for (int i = 0; i < 9; i++)
			emu.tap(Emulator.RIGHT);
		emu.tap(Emulator.SELECT);
		for (int i = 0; i < 100 && GameCanvas.gameState != 3; i++)
			emu.frame();
		assertEquals(3, GameCanvas.gameState);
		assertEquals(1, GameCanvas.worldIndex);
		assertEquals(0, GameCanvas.stageIndex);
		assertEquals(GameCanvas.levelData[3720], GameCanvas.checkpoint);
	}

	@Test
	public void poundInPlayWalksTheLevelTextsToTheEnd() throws Exception {
		// L2-1 from its start: its own text (script 2) has fired before the walk reaches it.
		menu("turnonthecheats", "on");
		emu.tap('#');
		emu.frames(16);
		emu.tap(Emulator.DOWN);
		emu.tap(Emulator.SELECT);
		// Waits up to 200 frames for L2-1's first text box.
		for (int i = 0; i < 200 && (Integer) Emulator.get(GameCanvas.class, "textBoxState") == 0; i++)
			emu.frame();
		Set<Object> texts = new HashSet<Object>();
		try {
			// Each pass either notes the first line of an open box and closes it with SELECT, or
			// taps # to walk on, until cheatWalkScript reaches 91 within 1000 passes; more than 8
			// distinct texts must appear.
			for (int i = 0; i < 1000 && (Integer) Emulator.get(GameCanvas.class, "cheatWalkScript") < 91; i++) {
				boolean open = (Integer) Emulator.get(GameCanvas.class, "textBoxState") != 0;
				if (open)
					texts.add(MenuScreens.textLines.elementAt(0));
				emu.tap(open ? Emulator.SELECT : '#');
			}
			assertEquals(91, Emulator.get(GameCanvas.class, "cheatWalkScript"));
			assertTrue(texts.size() > 8);
		} finally {
			// cheatWalk and its script are reset so the walk does not carry into later tests
			// through the statics.
			Emulator.set(GameCanvas.class, "cheatWalk", false);
			Emulator.set(GameCanvas.class, "cheatWalkScript", 0);
		}
	}
}
