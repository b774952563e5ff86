import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test harness: runs the MIDlet in MicroEmulator inside the test JVM, without a window
 * (java.awt.headless=true), on the project's device (src/main/device/hulk/device.xml).
 *
 * The MIDlet starts the way the emulator starts one: a MIDlet class name plus a JAD file of
 * the given properties (--propertiesjad), so getAppProperty answers from them. Classes come
 * from the test class path, so tests see the same Hulk, GameCanvas and MenuScreens.
 *
 * Frames are driven by the test: the emulator's own repaints are dropped, and frame() calls
 * canvas.paint on the caller's thread into one 240x300 image that keeps its content between
 * frames, as a screen does. Keys go straight to the canvas's keyPressed/keyReleased on the
 * caller's thread. The game thread (Hulk.run: repaint, sleep) still runs but paints nothing;
 * timers in the game still read the wall clock.
 *
 * restart() keeps the record store (in memory), like a phone keeps it between runs. Unlike
 * MicroEmulator's window, which loads the classes anew for each start, static fields keep
 * their values; the new GameCanvas starts over from gameState 0 and reads the save again.
 * Starting an Emulator stops the one before.
 *
 *   Emulator emu = Emulator.start("MIDlet-Version", "1.0.0", "sound", "on");
 *   emu.frames(10);
 *   emu.tap(Emulator.SELECT);
 *   assertEquals(0x000000, emu.pixel(120, 160));
 *   emu = emu.restart();
 *   emu.stop();
 */
public final class Emulator {

	public static final int WIDTH = 240, HEIGHT = 300;

	/** Key codes of the device: soft keys, arrows, SELECT (game action FIRE); '0'..'9', '*', '#' are the characters. */
	public static final int LEFT_SOFT = -21, RIGHT_SOFT = -22, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;

	/** The running MIDlet. */
	public Hulk midlet;

	/** The screen the last frame() painted. */
	public Image screen;

	private final String[] jad;
	private final RecordStoreManager store;
	private Thread gameThread;

	/** The last one started: starting another stops it, as the game keeps its state in statics. */
	private static Emulator last;

	private Emulator(String[] jad, RecordStoreManager store) {
		this.jad = jad;
		this.store = store;
	}

	/** Starts the MIDlet with an empty record store; jad holds property names and values in turn. */
	public static Emulator start(String... jad) {
		return new Emulator(jad, new MemoryRecordStoreManager()).launch();
	}

	/** Stops the MIDlet and starts a new one with the same JAD properties and record store. */
	public Emulator restart() {
		stop();
		return new Emulator(jad, store).launch();
	}

	private Emulator launch() {
		if (last != null)
			last.stop();
		try {
			File file = File.createTempFile("hulk", ".jad");
			file.deleteOnExit();
			Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			for (int i = 0; i < jad.length; i += 2)
				w.write(jad[i] + ": " + jad[i + 1] + "\n");
			w.close();
			Common common = new Common(new Context());
			common.setRecordStoreManager(store);
			common.initParams(new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--device",
					"hulk/device.xml", "--propertiesjad", file.getPath(), "Hulk")), null, J2SEDevice.class);
			common.initMIDlet(true);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		if (!(MIDletBridge.getCurrentMIDlet() instanceof Hulk))
			throw new IllegalStateException("the MIDlet did not start");
		midlet = (Hulk) MIDletBridge.getCurrentMIDlet();
		try {
			Field thread = Hulk.class.getDeclaredField("thread");
			thread.setAccessible(true);
			gameThread = (Thread) thread.get(midlet);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		last = this;
		screen = Image.createImage(WIDTH, HEIGHT);
		sync();
		return this;
	}

	/** Waits until the emulator's event thread has handled all events so far (showNotify etc.). */
	public void sync() {
		if (display() == null)
			return;
		final CountDownLatch done = new CountDownLatch(1);
		display().callSerially(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		try {
			if (!done.await(10, TimeUnit.SECONDS))
				throw new IllegalStateException("the event thread is stuck");
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** The MIDlet's Displayable on the screen (Hulk.canvas); null once the MIDlet has ended. */
	public Displayable current() {
		return display() == null ? null : display().getCurrent();
	}

	private Display display() {
		return MIDletBridge.getMIDletContext(midlet) == null ? null : Display.getDisplay(midlet);
	}

	public GameCanvas canvas() {
		return Hulk.canvas;
	}

	public void press(int keyCode) {
		canvas().keyPressed(keyCode);
	}

	public void release(int keyCode) {
		canvas().keyReleased(keyCode);
	}

	/** Press, one frame, release, one frame. */
	public void tap(int keyCode) {
		press(keyCode);
		frame();
		release(keyCode);
		frame();
	}

	/** Runs one frame: the game's paint into the screen image. */
	public Image frame() {
		canvas().paint(screen.getGraphics());
		return screen;
	}

	public void frames(int n) {
		for (int i = 0; i < n; i++)
			frame();
	}

	/** Runs the intro to the main menu, passing its waits as its clock would. */
	public void toMenu() {
		for (int i = 0; i < 300 && (i == 0 || MenuScreens.currentScreen != 2); i++) {
			frame();
			MenuScreens.egStartTime -= 2000;
		}
		frames(8);
		if (MenuScreens.currentScreen != 2)
			throw new IllegalStateException("the intro did not reach the main menu");
	}

	/** A static field of a game class, private ones too. */
	public static Object get(Class<?> c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void set(Class<?> c, String name, Object value) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A GameCanvas field as an int, a boolean as 0 or 1. */
	public static int game(String name) {
		Object v = get(GameCanvas.class, name);
		return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
	}

	/** The save record the game writes. */
	public static byte[] record() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("hulksave", false);
		try {
			return rs.getRecord(1);
		} finally {
			rs.closeRecordStore();
		}
	}

	/** 0xRRGGBB of a screen pixel. */
	public int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** Writes the screen to a PNG file, for looking at a failing test. */
	public void save(String png) throws IOException {
		ImageIO.write((BufferedImage) ((J2SEMutableImage) screen).getImage(), "png", new File(png));
	}

	/** True while the game thread runs (false once the game has exited). */
	public boolean running() {
		return gameThread.isAlive();
	}

	/**
	 * destroyApp, then waits for the game thread to end: it calls notifyDestroyed, and the emulator
	 * cleans up on that thread alone (its own destroy path races with that thread's clean-up).
	 */
	public void stop() {
		midlet.destroyApp(true);
		try {
			gameThread.join(10000);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		if (gameThread.isAlive())
			throw new IllegalStateException("the game thread did not end");
	}

	/** Like MicroEmulator's Headless context, but the emulator's repaints paint nothing. */
	private static final class Context implements EmulatorContext {
		private final DisplayComponent display = new NoUiDisplayComponent() {
			public void repaintRequest(int x, int y, int width, int height) {
			}
		};
		private final InputMethod input = new J2SEInputMethod();
		private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
		private final FontManager fonts = new J2SEFontManager();

		public DisplayComponent getDisplayComponent() {
			return display;
		}

		public InputMethod getDeviceInputMethod() {
			return input;
		}

		public DeviceDisplay getDeviceDisplay() {
			return deviceDisplay;
		}

		public FontManager getDeviceFontManager() {
			return fonts;
		}

		public InputStream getResourceAsStream(String name) {
			return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
		}

		public boolean platformRequest(String url) {
			return false;
		}
	}
}
