import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The input rules every job rests on: keyToMask through keyPressed, consumeKey and isHeld. */
public class InputTest {

	private static Emulator emu;

	@BeforeClass
	public static void start() {
		emu = Emulator.start("MIDlet-Version", "1.0.0");
	}

	@AfterClass
	public static void stop() {
		emu.stop();
	}

	/** The mask a key press sets, read back through isHeld and released again. */
	private static int mask(int keyCode) {
		GameCanvas.clearInput();
		emu.press(keyCode);
		int mask = 0;
		for (int bit = 1; bit <= 0x8000; bit <<= 1)
			if (GameCanvas.isHeld(bit))
				mask |= bit;
		emu.release(keyCode);
		assertFalse(GameCanvas.isHeld(0xFFFF));
		return mask;
	}

	@Test
	public void keysMapToTheirMasks() {
		int state = GameCanvas.gameState;
		try {
			GameCanvas.gameState = 1;
			assertEquals(256, mask(Emulator.RIGHT_SOFT));
			assertEquals(512, mask(Emulator.LEFT_SOFT));
			GameCanvas.gameState = 3;
			assertEquals(2048, mask(Emulator.LEFT_SOFT));
			assertEquals(256, mask(Emulator.RIGHT_SOFT));
		} finally {
			GameCanvas.gameState = state;
		}
		assertEquals(512, mask(Emulator.SELECT));
		assertEquals(512, mask('5'));
		assertEquals(4096, mask('#'));
		assertEquals(64, mask(Emulator.UP));
		assertEquals(128, mask(Emulator.DOWN));
		assertEquals(16, mask(Emulator.LEFT));
		assertEquals(32, mask(Emulator.RIGHT));
		assertEquals(0, mask('0'));
	}

	@Test
	public void aPendingPressIsTakenOnceAndAReleaseClearsIt() {
		GameCanvas.clearInput();
		emu.press(Emulator.UP);
		assertTrue(GameCanvas.consumeKey(64 | 128));
		assertFalse(GameCanvas.consumeKey(64));
		assertTrue(GameCanvas.isHeld(64));

		emu.press(Emulator.DOWN);
		emu.release(Emulator.DOWN);
		assertFalse(GameCanvas.consumeKey(128));
		assertFalse(GameCanvas.isHeld(128));
		assertTrue(GameCanvas.isHeld(64));
		emu.release(Emulator.UP);
		assertFalse(GameCanvas.isHeld(64));
	}
}
