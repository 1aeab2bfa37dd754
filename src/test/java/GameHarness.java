import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Runs GameMidlet in-process in MicroEmulator without a window, and reaches into it.
 *
 * The game's classes are loaded by MicroEmulator's MIDletClassLoader, so they are other classes than
 * any a test could name: reach them only through this class (reflection). Only one game runs per
 * JVM; Surefire forks a new JVM per test class, so start it once per class (@BeforeClass).
 */
public final class GameHarness {

	/** Raw MIDP key codes of MicroEmulator's default device. Digits are '0'..'9'. */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
			SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = '*', POUND = '#';

	/** Static int field of GameScreen the game loop advances once per frame. */
	public static final String FRAME_FIELD = "frameCounter";

	public static final long TIMEOUT_MS = 20000;

	private static GameHarness running;

	public final MIDlet midlet;

	/** GameMidlet.instance.gameScreen (a javax.microedition.lcdui.Canvas). */
	public final Canvas screen;

	private GameHarness(MIDlet midlet, Canvas screen) {
		this.midlet = midlet;
		this.screen = screen;
	}

	/** Starts GameMidlet (fresh statics, empty in-memory RMS) and waits until its screen exists. */
	public static synchronized GameHarness start() {
		if (running != null) {
			throw new IllegalStateException("one game per JVM: Surefire forks a JVM per test class");
		}
		System.setProperty("java.awt.headless", "true");
		Thread t = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "GameMidlet"}),
				"headless-start");
		t.setDaemon(true);
		t.start();
		try {
			t.join(TIMEOUT_MS); // Headless.main returns once startApp has returned
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		if (t.isAlive() || m == null || !m.getClass().getName().equals("GameMidlet")
				|| get(m, "gameScreen") == null) {
			throw new AssertionError("GameMidlet did not start: see target/surefire-reports/*-output.txt");
		}
		// The game's layout follows the font: 9 is the width with Debian's fonts-droid-fallback
		// (5, a missing glyph, without any CJK font).
		int w = Font.getFont(0, 0, 8).stringWidth("\u5bbd");
		if (w != 9) {
			throw new AssertionError("stringWidth of a Chinese glyph is " + w + ", not 9: "
					+ "apt-get install fonts-droid-fallback");
		}
		running = new GameHarness(m, (Canvas) get(m, "gameScreen"));
		return running;
	}

	/** A game class by name, as the game's class loader sees it. */
	public Class<?> gameClass(String name) {
		try {
			return Class.forName(name, true, midlet.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The queue of message boxes (MessageBox.queue); the head is the one shown. */
	public java.util.Vector<?> messages() {
		return (java.util.Vector<?>) get(gameClass("MessageBox"), "queue");
	}

	/** The text of the message box shown now, or null. */
	public String message() {
		java.util.Vector<?> q = messages();
		return q.isEmpty() ? null : (String) get(q.elementAt(0), "text");
	}

	/** The character on the field drawn from /image.png, or null. */
	public Object npc(String image) {
		for (Object o : (java.util.Vector<?>) get("sprites")) {
			if (o.getClass().getName().equals("Monster") && ("/" + image + ".png").equals(get(o, "imagePath"))) {
				return o;
			}
		}
		return null;
	}

	// ---- fields -------------------------------------------------------------------------------

	/** A field of the game screen, static or not, declared in GameScreen or a superclass. */
	public Object get(String field) {
		return get(screen, field);
	}

	public void set(String field, Object value) {
		set(screen, field, value);
	}

	/** A field of target; target may be a Class (for a static field) or any game object. */
	public static Object get(Object target, String field) {
		try {
			return field(target, field).get(target instanceof Class ? null : target);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	public static void set(Object target, String field, Object value) {
		try {
			field(target, field).set(target instanceof Class ? null : target, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	public int getInt(String field) {
		return ((Number) get(field)).intValue();
	}

	private static Field field(Object target, String name) {
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null;
				c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
			}
		}
		throw new AssertionError("no field " + name + " in " + target);
	}

	// ---- methods ------------------------------------------------------------------------------

	/** Calls a method of the game screen by name (first one with that many parameters). */
	public Object call(String method, Object... args) {
		return call(screen, method, args);
	}

	/**
	 * Calls a method by name on target (a Class for a static method). Exceptions the method throws
	 * come out unwrapped (wrapped in a RuntimeException if checked).
	 */
	public static Object call(Object target, String method, Object... args) {
		boolean isStatic = target instanceof Class;
		for (Class<?> c = isStatic ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(method) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					try {
						return m.invoke(isStatic ? null : target, args);
					} catch (IllegalAccessException e) {
						throw new AssertionError(e);
					} catch (InvocationTargetException e) {
						Throwable cause = e.getCause();
						if (cause instanceof RuntimeException) {
							throw (RuntimeException) cause;
						}
						if (cause instanceof Error) {
							throw (Error) cause;
						}
						throw new RuntimeException(cause);
					}
				}
			}
		}
		throw new AssertionError("no method " + method + "/" + args.length + " in " + target);
	}

	// ---- keys ---------------------------------------------------------------------------------

	/** keyPressed(keyCode) on the game screen, on the display's event thread, as the phone sends it. */
	public void press(int keyCode) {
		onEventThread(() -> call(screen, "keyPressed", keyCode));
	}

	public void release(int keyCode) {
		onEventThread(() -> call(screen, "keyReleased", keyCode));
	}

	/** Press, let one frame run, release, let one frame run. */
	public void tap(int keyCode) {
		press(keyCode);
		waitFrames(1);
		release(keyCode);
		waitFrames(1);
	}

	// ---- time ---------------------------------------------------------------------------------

	/** Waits until the game loop has counted n more frames (changes of GameScreen.frameCounter). */
	public void waitFrames(int n) {
		Class<?> owner = screen.getClass();
		Object last = get(owner, FRAME_FIELD);
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (n > 0) {
			Object now = get(owner, FRAME_FIELD);
			if (!now.equals(last)) {
				last = now;
				n--;
				continue;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("game loop stopped: " + FRAME_FIELD + " stays " + now);
			}
			sleep(1);
		}
	}

	/** Waits until condition holds, checking every millisecond; fails after TIMEOUT_MS. */
	public void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(1);
		}
	}

	// ---- drawing ------------------------------------------------------------------------------

	/**
	 * Paints one frame of the game screen into a new screen-sized image, on the event thread (so
	 * never at the same time as the emulator's own paint of the screen). The game's paint also
	 * advances its animations and timers, so this is one paint more than the game would have had.
	 */
	public Image paintFrame() {
		Image image = Image.createImage(screen.getWidth(), screen.getHeight());
		Graphics g = image.getGraphics();
		onEventThread(() -> call(screen, "paint", g));
		return image;
	}

	/**
	 * A copy of what the phone's screen shows now (MicroEmulator's last paint of it), taken without
	 * painting again; null before the first paint.
	 */
	public Image shownFrame() {
		Image[] copy = new Image[1];
		onEventThread(() -> {
			Image shown = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
			if (shown != null) {
				int w = shown.getWidth(), h = shown.getHeight();
				int[] rgb = new int[w * h];
				shown.getRGB(rgb, 0, w, 0, 0, w, h);
				copy[0] = Image.createRGBImage(rgb, w, h, false);
			}
		});
		return copy[0];
	}

	/**
	 * Runs r on the display's event thread (where MicroEmulator calls keyPressed and paint) and
	 * waits for it; what r throws is thrown here.
	 */
	public void onEventThread(Runnable r) {
		Throwable[] thrown = new Throwable[1];
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(() -> {
			try {
				r.run();
			} catch (Throwable e) {
				thrown[0] = e;
			} finally {
				done.countDown();
			}
		});
		try {
			if (!done.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
				throw new AssertionError("event thread busy for " + TIMEOUT_MS + " ms");
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		if (thrown[0] instanceof RuntimeException) {
			throw (RuntimeException) thrown[0];
		}
		if (thrown[0] instanceof Error) {
			throw (Error) thrown[0];
		}
	}

	/** Pixel at (x, y) as 0xRRGGBB. */
	public static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** Pixels of the colour (0xRRGGBB) inside the rectangle. */
	public static int count(Image im, int colour, int x, int y, int w, int h) {
		int[] rgb = new int[w * h];
		im.getRGB(rgb, 0, w, x, y, w, h);
		int n = 0;
		for (int p : rgb) {
			if ((p & 0xFFFFFF) == colour) {
				n++;
			}
		}
		return n;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new AssertionError(e);
		}
	}
}
