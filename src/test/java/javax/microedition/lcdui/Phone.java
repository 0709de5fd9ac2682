package javax.microedition.lcdui;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Vector;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test harness: StreamingMIDlet in MicroEmulator headless, used through its screens as a user does. */
public final class Phone {
	private static final ByteArrayOutputStream output = new ByteArrayOutputStream();

	private Phone() {
	}

	public static MIDlet start() throws Exception {
		PrintStream console = System.out;
		// Every byte goes both to the real console and to output. The lock is shared with
		// output(), since the MIDlet prints from other threads.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				console.write(b);
				synchronized (output) {
					output.write(b);
				}
			}
		}, true));
		// The emulator runs on its own thread so start() can poll for the first screen. Its record
		// store lives in memory, which trialRecord() reads.
		new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclasspath", "target/classes", "StreamingMIDlet"})).start();
		// Gives up if no screen appears within 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (screen() == null) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("StreamingMIDlet did not show a screen");
			}
			Thread.sleep(100);
		}
		return MIDletBridge.getCurrentMIDlet();
	}

	/** What the phone and the MIDlet have printed since the start. */
	public static String output() {
		synchronized (output) {
			return output.toString();
		}
	}

	/** Serves the bundled clips and the test clips over HTTP on 127.0.0.1; returns the base URL. Files it lacks get 404; under /chunked/ a clip comes without a Content-Length. */
	public static String serveClips() throws Exception {
		// Port 0 picks a free port, and the returned base URL carries it.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean chunked = path.startsWith("/chunked/");
			// substring(8) strips "/chunked" and keeps the slash, so /chunked/audio/test.mp3
			// becomes /audio/test.mp3.
			File file = new File("src/main/resources" + (chunked ? path.substring(8) : path));
			if (!file.isFile()) {
				// Falls back to the test resources when the main resources lack the file.
				file = new File("src/test/resources" + path);
			}
			if (!file.isFile()) {
				// A length of -1 sends the status with no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				// A length of 0 makes HttpServer use chunked encoding, so no Content-Length is
				// sent.
				exchange.sendResponseHeaders(200, chunked ? 0 : file.length());
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file.toPath(), out);
				}
			}
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** The trial record the MIDlet keeps in the phone's record store: "PID:serial-starts". */
	public static String trialRecord() throws Exception {
		// Passing false throws rather than creating the store when the MIDlet has not made it yet.
		RecordStore store = RecordStore.openRecordStore("J2MEStreaming", false);
		try {
			// Record 1 holds the trial record.
			return new String(store.getRecord(1));
		} finally {
			store.closeRecordStore();
		}
	}

	/** The MIDlet's current screen; null until the MIDlet has made its Display (made here, it would race the MIDlet's own). */
	public static Displayable screen() {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		MIDletAccess access = midlet == null ? null : MIDletBridge.getMIDletAccess(midlet);
		return access == null || access.getDisplayAccess() == null ? null : access.getDisplayAccess().getDisplay().getCurrent();
	}

	/** Waits until the current screen has this title and shows this text (for an Alert: its text). */
	public static Displayable await(String title, String text, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		Displayable d;
		// An empty text matches any screen with the title. A null screen throws
		// NullPointerException here.
		while (!(title.equals((d = screen()).getTitle()) && text(d).indexOf(text) != -1)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("waited for \"" + title + "\" showing \"" + text + "\", shows \"" + d.getTitle() + "\": " + text(d));
			}
			Thread.sleep(50);
		}
		return d;
	}

	public static Displayable await(String title) throws Exception {
		// Waits up to 5 seconds, for the title alone.
		return await(title, "", 5000);
	}

	/** The soft-key commands on the current screen, by label. */
	public static String commands() {
		// Each label is followed by a space, e.g. "Select Exit ".
		StringBuffer labels = new StringBuffer();
		Vector commands = screen().getCommands();
		for (int i = 0; i < commands.size(); i++) {
			labels.append(((Command) commands.elementAt(i)).getLabel()).append(' ');
		}
		return labels.toString();
	}

	public static void awaitCommand(String label, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Padding with spaces matches whole labels only, so "Play" does not match "Replay".
		while ((" " + commands()).indexOf(" " + label + " ") == -1) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("waited for " + label + " on \"" + screen().getTitle() + "\": " + commands() + "\n" + text(screen()));
			}
			Thread.sleep(50);
		}
	}

	public static void press(String label) {
		Displayable d = screen();
		Vector commands = d.getCommands();
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (c.getLabel().equals(label)) {
				// Calls the listener directly on the test thread, not through the phone's event
				// queue.
				d.getCommandListener().commandAction(c, d);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d.getTitle() + ": " + commands());
	}

	/** Presses and releases the phone key of a game action (Canvas.DOWN, Canvas.FIRE...), through the phone's event queue. */
	public static void key(int gameAction) {
		MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
		access.getDisplayAccess().keyPressed(Display.getKeyCode(gameAction));
		access.getDisplayAccess().keyReleased(Display.getKeyCode(gameAction));
	}

	/** Highlights an entry of the current List and presses the select key. */
	public static void choose(String entry) throws Exception {
		List list = (List) screen();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(entry)) {
				// Selects first, so the listener reads the chosen index.
				list.setSelectedIndex(i, true);
				// The select command sits in a private field of List. Passing it makes the
				// listener see the select key rather than a screen command.
				Field select = List.class.getDeclaredField("selCommand");
				select.setAccessible(true);
				list.getCommandListener().commandAction((Command) select.get(list), list);
				return;
			}
		}
		throw new AssertionError("no entry " + entry + " in " + list.getTitle());
	}

	/** Activates the first item on the current form that has a default command (a link). */
	public static void follow() {
		Form form = (Form) screen();
		for (int i = 0; i < form.size(); i++) {
			Item item = form.get(i);
			// defaultCommand is readable here only because Phone is in the
			// javax.microedition.lcdui package.
			if (item.defaultCommand != null) {
				item.getItemCommandListener().commandAction(item.defaultCommand, item);
				return;
			}
		}
		throw new AssertionError("no link on " + form.getTitle());
	}

	public static String text(Displayable d) {
		StringBuffer text = new StringBuffer();
		if (d instanceof Alert) {
			text.append(((Alert) d).getString());
		} else if (d instanceof List) {
			for (int i = 0; i < ((List) d).size(); i++) {
				text.append(((List) d).getString(i)).append('\n');
			}
		} else if (d instanceof Form) {
			for (int i = 0; i < ((Form) d).size(); i++) {
				Item item = ((Form) d).get(i);
				// Gives the label then the content, one line per item. A gauge shows as value/max,
				// e.g. "Play Audio0/2".
				text.append(item.getLabel() == null ? "" : item.getLabel());
				if (item instanceof StringItem) {
					text.append(((StringItem) item).getText());
				} else if (item instanceof TextField) {
					text.append(((TextField) item).getString());
				} else if (item instanceof Gauge) {
					text.append(((Gauge) item).getValue()).append('/').append(((Gauge) item).getMaxValue());
				} else if (item instanceof ImageItem) {
					text.append("[image]");
				} else if (item instanceof ChoiceGroup) {
					// Shows only the selected choice.
					text.append(((ChoiceGroup) item).getString(((ChoiceGroup) item).getSelectedIndex()));
				}
				text.append('\n');
			}
		}
		return text.toString();
	}

	public static void type(String text) {
		Form form = (Form) screen();
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i) instanceof TextField) {
				((TextField) form.get(i)).setString(text);
				return;
			}
		}
		throw new AssertionError("no text field on " + form.getTitle());
	}

	/** From OPTIONS: opens Play Audio or Play Video, types the URL and presses Play. */
	public static void play(String option, String url) throws Exception {
		choose(option);
		await(option);
		type(url);
		press("Play");
	}

	/** From OPTIONS: Setting, chooses "One Player" or "Two Players", Set, back on OPTIONS. */
	public static void setting(String players) throws Exception {
		choose("Setting");
		Form form = (Form) await("Setting");
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i) instanceof ChoiceGroup) {
				ChoiceGroup group = (ChoiceGroup) form.get(i);
				for (int j = 0; j < group.size(); j++) {
					// Selects the matching entry and clears the others. A label that matches none
					// leaves nothing selected.
					group.setSelectedIndex(j, group.getString(j).equals(players));
				}
			}
		}
		press("Set");
		await("OPTIONS");
	}
}
