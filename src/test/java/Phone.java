import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.TreeSet;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.CommandUI;

/**
 * SniperPoint in MicroEmulator's Headless inside the test JVM, driven as a user drives the phone:
 * its keys, its commands and what it draws; and the search server's stand-in from stubs/ on a free
 * loopback port, reached through the proxy setting.
 */
final class Phone {
	/** What the phone was asked to open by platformRequest */
	static final Vector requestedUrls = new Vector();
	/** The requests the stand-in received, one a line */
	static final Vector serverLog = new Vector();
	static int serverPort;

	interface Condition {
		boolean met() throws Exception;
	}

	/** Starts the phone with the MIDlet; its display keeps what each of the phone's paints draws */
	static void start() throws Exception
	{
		Message.addListener((level, title, text, t) -> requestedUrls.addElement(text));
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "SniperPoint" });
		final EmulatorContext context = DeviceImpl.getEmulatorContext();
		final Field display = context.getClass().getDeclaredField("displayComponent");
		display.setAccessible(true);
		display.set(context, new RecordingDisplay());
	}

	/** Starts the MIDlet again as after the phone was switched off: only the record store stays */
	static void restart()
	{
		SniperPoint.mainScreen = null;
		SniperPoint.resultsScreen = null;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
	}

	static void forgetSettings() throws Exception
	{
		MIDletBridge.getRecordStoreManager().deleteRecordStore("settings");
	}

	/** The first start: the chooser's line, the soft keys taught, then a command on the update screen */
	static void firstStart(final int languageLine, final String updateCommand) throws Exception
	{
		waitFor(() -> current() instanceof List);
		for (int i = 0; i < languageLine; i++)
			press("DOWN");
		press("SELECT");
		if (SniperPoint.fullScreenSupported) {
			waitFor(() -> current() instanceof LeftRightPromptScreen);
			press("SOFT1", "SOFT2");
		}
		waitFor(() -> current() instanceof UpdateScreen);
		command(updateCommand);
	}

	static void startServer() throws Exception
	{
		final Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/SearchServer.java", "0").redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		final String first = out.readLine();
		serverPort = Integer.parseInt(first.substring(first.lastIndexOf(':') + 1));
		proxy(serverPort);
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		final Thread reader = new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null;)
					serverLog.addElement(line);
			} catch (Exception e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/** Points the phone's HTTP at a loopback port */
	static void proxy(final int port)
	{
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** A loopback port that nothing listens on, as when the stand-in is stopped */
	static int closedPort() throws Exception
	{
		final ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	/** Moves the focus to a row of the main screen: 0 type bar, 1 query, 2 category, 3 region, 4 box */
	static void focus(final int row) throws Exception
	{
		press("UP", "UP", "UP", "UP");
		for (int i = 0; i < row; i++)
			press("DOWN");
	}

	/** Types the query in the text editor, then presses the right key */
	static void search(final String query) throws Exception
	{
		focus(1);
		press("SELECT");
		waitFor(() -> current() instanceof SettingsTextBox);
		((SettingsTextBox) current()).setString(query);
		command("OK");
		waitFor(Phone::onMainScreen);
		press("SOFT2");
	}

	static boolean onMainScreen()
	{
		return SniperPoint.mainScreen != null && current() == SniperPoint.mainScreen;
	}

	/** Whether the MIDlet has ended */
	static boolean exited()
	{
		return MIDletBridge.getMIDletContext(SniperPoint.instance) == null;
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current()
	{
		return display().getCurrent();
	}

	/** Presses and releases each key, named as MicroEmulator names its buttons: SOFT1, LEFT, 2, ... */
	static void press(final String... keys) throws Exception
	{
		final J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		for (int i = 0; i < keys.length; i++) {
			final J2SEButton button = J2SEDeviceButtonsHelper.getButton(ButtonName.getButtonName(keys[i]));
			input.buttonPressed(button, '\0');
			input.buttonReleased(button, '\0');
			settle();
		}
	}

	/** Gives the current screen's command with this label, as its soft key or menu does */
	static void command(final String label) throws Exception
	{
		final Displayable d = current();
		final Vector ui = commandList();
		for (int i = 0; i < ui.size(); i++) {
			final Command c = ((CommandUI) ui.elementAt(i)).getCommand();
			if (c.getLabel().equals(label)) {
				display().commandAction(c, d);
				settle();
				return;
			}
		}
		throw new AssertionError("no command " + label + " among " + commands());
	}

	/** The labels of the current screen's commands, sorted */
	static String commands() throws Exception
	{
		final Vector ui = commandList();
		final TreeSet labels = new TreeSet();
		for (int i = 0; i < ui.size(); i++)
			labels.add(((CommandUI) ui.elementAt(i)).getCommand().getLabel());
		return labels.toString();
	}

	/**
	 * The current screen's commands, read on the phone's event thread: a paint of the main screen
	 * on a MIDP 1.0 phone removes and adds its commands, and asks for the next paint by that.
	 */
	private static Vector commandList() throws Exception
	{
		final Vector ui = new Vector();
		serially(() -> ui.addAll(display().getCurrentUI().getCommandsUI()));
		return ui;
	}

	/** Waits until the events sent so far, and the repaints they asked for, have been handled */
	static void settle() throws Exception
	{
		for (int i = 0; i < 2 && !exited(); i++)
			serially(() -> {
			});
	}

	/** Runs the task on the phone's event thread, after the events sent so far, and waits for it */
	private static void serially(final Runnable task) throws Exception
	{
		final boolean[] done = { false };
		synchronized (done) {
			Display.getDisplay(SniperPoint.instance).callSerially(() -> {
				task.run();
				synchronized (done) {
					done[0] = true;
					done.notify();
				}
			});
			final long end = System.currentTimeMillis() + 5000;
			while (!done[0] && System.currentTimeMillis() < end)
				done.wait(Math.max(1, end - System.currentTimeMillis()));
		}
	}

	static void waitFor(final Condition condition) throws Exception
	{
		final long end = System.currentTimeMillis() + 15000;
		while (!condition.met()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out; screen: " + current() + "\n" + lastPaint[1]);
			Thread.sleep(50);
		}
		settle();
	}

	static void waitForScreen(final String text) throws Exception
	{
		waitFor(() -> screen().indexOf(text) >= 0);
	}

	/** The rows that the current picker draws below its title, without the soft-key labels */
	static String rows() throws Exception
	{
		final Vector rows = new Vector();
		final String[] lines = screen().split("\n");
		for (int i = 1; i < lines.length; i++)
			if (lines[i].length() > 0 && !lines[i].equals(Localization.getString("CmdSelect"))
					&& !lines[i].equals(Localization.getString("CmdExpand"))
					&& !lines[i].equals(Localization.getString("CmdCollapse")))
				rows.addElement(lines[i]);
		return rows.toString();
	}

	/**
	 * The text of the phone's last paint of the current screen, once the phone has painted it:
	 * each string on a line of its own, in [] when drawn white on a highlight; runs of single
	 * characters joined into words, bold ones between * marks.
	 */
	static String screen() throws Exception
	{
		final long end = System.currentTimeMillis() + 15000;
		Object[] paint;
		while ((paint = lastPaint)[0] != current() && System.currentTimeMillis() < end)
			Thread.sleep(50);
		return (String) paint[1];
	}

	/** The screen that the phone painted last, and the text that it drew */
	private static volatile Object[] lastPaint = { null, "" };

	/**
	 * Headless's display, which paints the current screen when the phone asks for a repaint, and
	 * keeps what that paint drew; the test itself paints nothing.
	 */
	private static final class RecordingDisplay extends NoUiDisplayComponent {
		public void repaintRequest(int x, int y, int width, int height) {
			final MIDletAccess access = MIDletBridge.getMIDletAccess();
			final DisplayAccess display = access == null ? null : access.getDisplayAccess();
			final Displayable current = display == null ? null : display.getCurrent();
			if (current == null)
				return;
			final StringBuffer text = new StringBuffer();
			final BufferedImage image = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
			final Graphics2D awt = image.createGraphics();
			awt.setClip(0, 0, 240, 320);
			final J2SEDisplayGraphics g = new J2SEDisplayGraphics(awt, null) {
				private int nextX = -1;
				private boolean bold;

				public void drawString(String s, int x, int y, int anchor) {
					mark(false);
					if (text.length() > 0 && text.charAt(text.length() - 1) != '\n')
						text.append('\n');
					text.append(getColor() == 0xFFFFFF ? "[" + s + "]" : s).append('\n');
					nextX = -1;
				}

				public void drawChar(char c, int x, int y, int anchor) {
					final boolean b = getFont().isBold();
					if (!b)
						mark(false);
					if (x != nextX && nextX >= 0)
						text.append(x < nextX ? '\n' : ' ');
					mark(b);
					text.append(c);
					nextX = x + getFont().charWidth(c);
				}

				private void mark(boolean b) {
					if (b != bold)
						text.append('*');
					bold = b;
				}
			};
			display.paint(g);
			// closes a bold run that ends the screen
			g.drawString("", 0, 0, 0);
			lastPaint = new Object[] { current, text.toString() };
		}
	}
}
