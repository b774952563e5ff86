/*
 * Checks GameCanvas input bits: key codes are pressed and released straight on the canvas, and the
 * bits are read back through isHeld and consumeKey. One emulator is shared by the whole class, so
 * each check calls clearInput first to drop bits left by an earlier one. The last test goes
 * through MicroEmulator's J2SE input method, the path a window's keyboard takes.
 */
import static org.junit.Assert.*;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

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
		// Bits 1 to 0x8000 are probed one at a time, so a key that sets several bits returns all
		// of them; after release, no bit in 0xFFFF may stay held.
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
		// Soft keys depend on gameState: in state 1, RIGHT_SOFT is 256 and LEFT_SOFT is 512, while
		// in state 3 LEFT_SOFT becomes 2048; finally restores the state for the checks after it.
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
		// '0' sets no bit.
		assertEquals(0, mask('0'));
	}

	@Test
	public void aPendingPressIsTakenOnceAndAReleaseClearsIt() {
		GameCanvas.clearInput();
		emu.press(Emulator.UP);
		// A pending press is taken by a consumeKey whose mask includes its bit; a second call
		// finds nothing, while isHeld still reports the key as down.
		assertTrue(GameCanvas.consumeKey(64 | 128));
		assertFalse(GameCanvas.consumeKey(64));
		assertTrue(GameCanvas.isHeld(64));

		emu.press(Emulator.DOWN);
		emu.release(Emulator.DOWN);
		// A press released before it is consumed leaves nothing pending.
		assertFalse(GameCanvas.consumeKey(128));
		assertFalse(GameCanvas.isHeld(128));
		assertTrue(GameCanvas.isHeld(64));
		emu.release(Emulator.UP);
		assertFalse(GameCanvas.isHeld(64));
	}

	/** # through the window's key path, Shift+3 with Shift up first, so the release comes as 3: every press counts. */
	@Test
	public void poundCountsEachTimeItIsPressedInTheWindow() {
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		JPanel window = new JPanel();
		GameCanvas.clearInput();
		for (int i = 0; i < 3; i++) {
			// Each # arrives as a Shift+3 press and a plain 3 release; sync waits for the event
			// thread, then each round's consumeKey must find bit 0x1000.
			J2SEButton pound = input.getButton(new KeyEvent(window, KeyEvent.KEY_PRESSED, 0, InputEvent.SHIFT_DOWN_MASK,
					KeyEvent.VK_3, '#'));
			input.buttonPressed(pound, '#');
			J2SEButton three = input.getButton(new KeyEvent(window, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_3, '3'));
			input.buttonReleased(three, '3');
			emu.sync();
			assertTrue("press " + (i + 1), GameCanvas.consumeKey(0x1000));
		}
		GameCanvas.clearInput();
	}
}
