import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Story play end to end: checkpoints, stage and world ends, continue, game over and pause (tile positions from tools/make_resources.py). */
public class StoryProgressTest {

	private Emulator emu;

	@Before
	public void start() {
		// As on a new start of the window, which loads the classes anew.
		MenuScreens.unlockedLevels = 0;
		emu = Emulator.start("MIDlet-Version", "1.0.0");
		emu.frame();
	}

	@After
	public void stop() {
		emu.stop();
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** The open box's lines; the selected option is marked with '>'. */
	private static String box() throws Exception {
		assertEquals(2, GameCanvas.gameState);
		Vector<?> lines = (Vector<?>) field(MenuScreens.class, "messageLines").get(null);
		boolean[] options = (boolean[]) field(MenuScreens.class, "lineSelectable").get(null);
		int selected = (Integer) field(MenuScreens.class, "selectedIndex").get(null);
		StringBuilder s = new StringBuilder();
		for (int i = 0, option = 0; i < lines.size(); i++)
			s.append(i == 0 ? "" : ", ").append(options[i] && option++ == selected ? ">" : "").append(lines.get(i));
		return "[" + s + "]";
	}

	private static String menu() throws Exception {
		return Arrays.toString((String[]) field(MenuScreens.class, "menuItems").get(null));
	}

	/** Runs frames until a loading screen reaches gameplay. */
	private void play() {
		for (int i = 0; i < 200 && GameCanvas.gameState != 3; i++)
			emu.frame();
		assertEquals(3, GameCanvas.gameState);
	}

	/** Starts a level-select entry (0 world 0, 1-4 world 1 stages, 5, 6 worlds 2, 3) at its start, as the level select does. */
	private void story(int entry) throws Exception {
		GameCanvas.checkpoint = 0;
		GameCanvas.challengeMode = false;
		MenuScreens.selectLevel(entry);
		GameCanvas.saveProgress();
		MenuScreens.startLevel();
		play();
		settle();
	}

	/** Pages level texts with Fire and waits for camera pans, until the hero can move. */
	private void settle() throws Exception {
		emu.frames(2);
		for (int i = 0; i < 400 && GameCanvas.gameState == 3 && (Emulator.game("textBoxState") != 0 || Emulator.game("cameraPhase") != 0); i++)
			if (Emulator.game("textBoxState") != 0 && i % 4 == 0)
				emu.tap(Emulator.SELECT);
			else
				emu.frame();
	}

	/** Puts the hero on the centre of a tile, as the game's teleports do. */
	private static void place(int x, int y) throws Exception {
		field(GameCanvas.class, "playerX").set(null, (x << 12) + 2048);
		field(GameCanvas.class, "playerY").set(null, (y << 12) + 2048);
	}

	/** Holds a direction for up to n frames until a field changes, then lets go. */
	private void walk(int key, String name, int n) throws Exception {
		int before = Emulator.game(name);
		emu.press(key);
		for (int i = 0; i < n && Emulator.game(name) == before; i++)
			emu.frame();
		emu.release(key);
		emu.frame();
	}

	private void choose(int key) {
		emu.tap(key);
		emu.frames(16);
	}

	/** World 1 stage 0: takes the strong-form item at (19,74), then steps onto the checkpoint (21..23, 60..61) with health 30000. */
	private void strongAtCheckpoint() throws Exception {
		story(1);
		place(20, 74);
		walk(Emulator.LEFT, "strongForm", 20);
		emu.frames(40);
		assertEquals(1, Emulator.game("strongForm"));
		GameCanvas.playerHealth = 30000;
		place(22, 63);
		walk(Emulator.UP, "checkpoint", 20);
		assertEquals(1, GameCanvas.checkpoint);
	}

	@Test
	public void aCheckpointSavesWorldStageCheckpointHealthAndForm() throws Exception {
		strongAtCheckpoint();
		// id 11, sound off, world 1 stage 0, checkpoint 1, strong form, health 30000 / 512.
		assertEquals("[11, 0, 1, 1, 1, 58]", Arrays.toString(Arrays.copyOf(Emulator.record(), 6)));

		story(3);
		place(66, 70);
		GameCanvas.playerHealth = 40000;
		walk(Emulator.UP, "checkpoint", 20);
		assertEquals("[11, 0, 3, 1, 0, 78]", Arrays.toString(Arrays.copyOf(Emulator.record(), 6)));
	}

	@Test
	public void stageExitsStartTheNextStageWorldEndsTheNextWorldAndTheStoryEndUnlocksChallenges() throws Exception {
		story(1);
		int[][] exits = { { 9, 6, Emulator.LEFT }, { 43, 37, Emulator.DOWN }, { 69, 74, Emulator.RIGHT } };
		for (int stage = 0; stage < 3; stage++) {
			settle();
			place(exits[stage][0], exits[stage][1]);
			walk(exits[stage][2], "textBoxState", 20);
			settle();
			emu.frame();
			assertEquals(1, GameCanvas.worldIndex);
			assertEquals(stage + 1, GameCanvas.stageIndex);
			assertEquals(2 + stage, Emulator.record()[2]);
		}
		settle();
		place(71, 39);
		walk(Emulator.RIGHT, "textBoxState", 20);
		settle();
		emu.frame();
		assertEquals(50, MenuScreens.currentScreen);
		play();
		assertEquals(2, GameCanvas.worldIndex);
		assertEquals(5, Emulator.record()[2]);

		story(6);
		// Challenges open one by one as the story goes on; world 3 has four.
		assertEquals(4, Emulator.record()[6]);
		place(24, 12);
		walk(Emulator.UP, "textBoxState", 20);
		settle();
		emu.frames(10);
		assertEquals(2, MenuScreens.currentScreen);
		assertEquals(5, Emulator.record()[6]);
		choose(Emulator.SELECT);
		assertEquals("[STORY, CHALLENGES]", menu());
		emu.tap(Emulator.DOWN);
		choose(Emulator.SELECT);
		assertEquals("[CHALLENGE 1, CHALLENGE 2, CHALLENGE 3, CHALLENGE 4, CHALLENGE 5]", menu());
	}

	@Test
	public void continueLoadsTheSavedStageAtItsCheckpointWithItsHealthAndForm() throws Exception {
		strongAtCheckpoint();
		emu = emu.restart();
		emu.toMenu();
		choose(Emulator.SELECT);
		choose(Emulator.SELECT);
		assertEquals(15, MenuScreens.currentScreen);
		assertEquals("[NEW GAME, CONTINUE]", menu());
		assertEquals(1, field(MenuScreens.class, "selectedIndex").get(null));
		choose(Emulator.SELECT);
		play();
		emu.frames(2);
		assertEquals(1, GameCanvas.worldIndex);
		assertEquals(0, GameCanvas.stageIndex);
		assertEquals(1, GameCanvas.checkpoint);
		// The checkpoint record puts the hero at (22,60).
		assertEquals((22 << 12) + 2048, Emulator.game("playerX"));
		assertEquals((60 << 12) + 2048, Emulator.game("playerY"));
		assertEquals(58 << 9, GameCanvas.playerHealth);
		assertEquals(1, Emulator.game("strongForm"));
	}

	/** In the world 0 hall (31..44 x 3..13) with little health, the guards end the game. */
	private void die() throws Exception {
		place(32, 8);
		GameCanvas.playerHealth = 600;
		walk(Emulator.RIGHT, "clipActive", 20);
		for (int i = 0; i < 1000 && GameCanvas.gameState == 3; i++)
			emu.frame();
		emu.frame();
	}

	@Test
	public void gameOverTriesAgainFromTheLastCheckpointOrQuitsOnYes() throws Exception {
		story(0);
		place(23, 8);
		walk(Emulator.RIGHT, "checkpoint", 20);
		die();
		assertEquals("[GAME OVER, >TRY AGAIN, QUIT]", box());
		emu.tap(Emulator.DOWN);
		emu.tap(Emulator.SELECT);
		assertEquals("[QUIT, ARE YOU SURE?, YES, >NO]", box());
		emu.tap(Emulator.SELECT);
		assertEquals("[GAME OVER, >TRY AGAIN, QUIT]", box());
		emu.tap(Emulator.SELECT);
		play();
		// Checkpoint 1 of world 0 puts the hero at (26,8).
		assertEquals(1, GameCanvas.checkpoint);
		assertEquals((26 << 12) + 2048, Emulator.game("playerX"));
		assertEquals((8 << 12) + 2048, Emulator.game("playerY"));

		die();
		emu.tap(Emulator.DOWN);
		emu.tap(Emulator.SELECT);
		emu.tap(Emulator.UP);
		emu.tap(Emulator.SELECT);
		assertEquals(1, GameCanvas.gameState);
		assertEquals(2, MenuScreens.currentScreen);
	}

	@Test
	public void pauseResumesTogglesAndSavesSoundShowsHelpAndQuitsOnYes() throws Exception {
		story(0);
		emu.tap(Emulator.RIGHT_SOFT);
		assertEquals("[PAUSED, >RESUME, SOUND OFF, HELP, QUIT]", box());
		emu.tap(Emulator.SELECT);
		assertEquals(3, GameCanvas.gameState);
		int x = Emulator.game("playerX");
		walk(Emulator.RIGHT, "playerX", 5);
		assertTrue(Emulator.game("playerX") > x);

		emu.tap(Emulator.RIGHT_SOFT);
		emu.tap(Emulator.DOWN);
		emu.tap(Emulator.SELECT);
		assertEquals("[PAUSED, RESUME, >SOUND ON, HELP, QUIT]", box());
		assertEquals(1, Emulator.record()[1]);
		emu.tap(Emulator.DOWN);
		emu.tap(Emulator.SELECT);
		assertEquals(5, MenuScreens.menuKind);
		assertEquals(MenuScreens.getLocalizedString(59).split("\n")[0], MenuScreens.textLines.elementAt(0));
		emu.tap(Emulator.RIGHT_SOFT);
		assertEquals("[PAUSED, >RESUME, SOUND ON, HELP, QUIT]", box());
		emu.tap(Emulator.UP);
		emu.tap(Emulator.SELECT);
		assertEquals("[QUIT, ARE YOU SURE?, YES, >NO]", box());
		emu.tap(Emulator.SELECT);
		assertEquals("[PAUSED, >RESUME, SOUND ON, HELP, QUIT]", box());
		emu.tap(Emulator.SELECT);
		assertEquals(3, GameCanvas.gameState);

		// Another screen over the canvas (hideNotify) pauses the game too.
		Display display = Display.getDisplay(emu.midlet);
		display.setCurrent(new Form("call"));
		emu.sync();
		emu.sync();
		display.setCurrent(emu.canvas());
		emu.sync();
		emu.sync();
		emu.frame();
		assertEquals("[PAUSED, >RESUME, SOUND ON, HELP, QUIT]", box());
		emu.tap(Emulator.UP);
		emu.tap(Emulator.SELECT);
		emu.tap(Emulator.UP);
		emu.tap(Emulator.SELECT);
		assertEquals(1, GameCanvas.gameState);
		assertEquals(2, MenuScreens.currentScreen);
	}
}
