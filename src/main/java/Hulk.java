/*
 * Shows a full-screen GameCanvas and drives it from a background thread that calls canvas.run()
 * repeatedly until destroyApp clears the shared static running flag, then reports destruction to
 * the platform.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Hulk extends MIDlet
    implements Runnable {

	public static boolean running;

	public static GameCanvas canvas;

	public static String version;

	private Thread thread;
	
	static MIDlet midlet;
	
	protected final void startApp() {
		// startApp can be called again after a pause; this check stops a second canvas and thread
		// from being created.
		if(!running) {
			MenuScreens.soundOn = getAppProperty("sound") != null;
			canvas = new GameCanvas();
			canvas.setFullScreenMode(true);
			midlet = this;
			Display.getDisplay(this).setCurrent(canvas);
			thread = new Thread(this);
			// Set before start so the loop in run does not exit at once.
			running = true;
			thread.start();
			cheatsEnabled = getAppProperty("turnonthecheats") != null;
			version = getAppProperty("MIDlet-Version");
			System.getProperty("microedition.platform");
			
		}
	}

	public final void pauseApp() {
	}

	public final void run() {
		while(running) {
			canvas.run();
		}
		notifyDestroyed();
	}

	public final void destroyApp(boolean unconditional) {
		running = false;
	}
	static boolean cheatsEnabled;

}
