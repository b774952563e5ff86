import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/** The sprite slot lists: allocSlot, freeSlot and resetSlots keep the live and free lists linked. */
public class SpriteSlotsTest {

	private static Object call(String name, Object... args) throws Exception {
		for (Method m : GameCanvas.class.getDeclaredMethods())
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		throw new NoSuchMethodException(name);
	}

	/** The slots of a list, from its head along the spriteNext links. */
	private static String list(String head) throws Exception {
		byte[] next = (byte[]) Emulator.get(GameCanvas.class, "spriteNext");
		StringBuilder s = new StringBuilder();
		for (byte b = (Byte) Emulator.get(GameCanvas.class, head); b != -1; b = next[b])
			s.append(b).append(' ');
		return s.toString().trim();
	}

	@Test
	public void slotsMoveBetweenTheLiveAndFreeLists() throws Exception {
		call("resetSlots");
		assertEquals("", list("activeHead"));
		assertEquals(0, (byte) (Byte) call("allocSlot"));
		assertEquals(1, (byte) (Byte) call("allocSlot"));
		assertEquals(2, (byte) (Byte) call("allocSlot"));
		assertEquals(3, (byte) (Byte) call("allocSlot"));
		assertEquals("3 2 1 0", list("activeHead"));

		call("freeSlot", (byte) 1);
		call("freeSlot", (byte) 3);
		assertEquals("2 0", list("activeHead"));
		assertEquals("3 1", list("freeHead"));

		// Freed slots come back first, then the unused ones.
		assertEquals(3, (byte) (Byte) call("allocSlot"));
		assertEquals(1, (byte) (Byte) call("allocSlot"));
		assertEquals(4, (byte) (Byte) call("allocSlot"));
		assertEquals("4 1 3 2 0", list("activeHead"));
		assertEquals("", list("freeHead"));

		call("resetSlots");
		assertEquals("", list("activeHead"));
		assertEquals(0, (byte) (Byte) call("allocSlot"));
	}
}
