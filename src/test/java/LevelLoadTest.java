import static org.junit.Assert.*;

import org.junit.Test;

/** Every story world and stage and every challenge loads through the loading screen (50) to play. */
public class LevelLoadTest {

	@Test
	public void everyLevelLoadsToGameplayWithWholeFrames() throws Exception {
		Emulator emu = Emulator.start("MIDlet-Version", "1.0.0");
		emu.frame();
		try {
			for (int entry = 0; entry < 7; entry++) {
				GameCanvas.challengeMode = false;
				MenuScreens.selectLevel(entry);
				load(emu, "story entry " + entry);
			}
			for (int challenge = 0; challenge < 5; challenge++) {
				GameCanvas.challengeMode = true;
				GameCanvas.challengeIndex = challenge;
				GameCanvas.worldIndex = challenge + 4;
				MenuScreens.frozenSeconds = 0;
				load(emu, "challenge " + challenge);
			}
		} finally {
			emu.stop();
		}
	}

	private static void load(Emulator emu, String level) throws Exception {
		GameCanvas.checkpoint = 0;
		MenuScreens.startLevel();
		assertEquals(50, MenuScreens.currentScreen);
		for (int i = 0; i < 100 && GameCanvas.gameState != 3; i++)
			emu.frame();
		assertEquals(level + " reaches gameplay", 3, GameCanvas.gameState);
		// render ends with frameCount++, which an exception thrown in the frame skips.
		for (int i = 0; i < 30; i++) {
			int before = GameCanvas.frameCount;
			emu.frame();
			assertEquals(level + ", frame " + i + " is whole", before + 1, GameCanvas.frameCount);
		}
	}
}
