/*
 * Exercises the OPTIONS list on one shared MIDlet: its entries and commands, the Setting choice
 * kept across visits, the About list of types and protocols, and Exit.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Name order runs whenDoneExitEndsTheMIDlet last, and after it no MIDlet is left for the other
 * tests.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
	private static MIDlet midlet;

	@BeforeClass
	public static void startPhone() throws Exception {
		midlet = start();
	}

	@Test
	public void firstStartShowsTheSixOptions() throws Exception {
		assertEquals("Play Audio\nPlay Video\nSetting\nDemo Audio\nDemo Video\nAbout\n", text(await("OPTIONS")));
		assertEquals("Select Exit ", commands());
	}

	@Test
	public void settingKeepsTheChoice() throws Exception {
		await("OPTIONS");
		choose("Setting");
		await("Setting", "One Player", 5000);
		// DOWN moves to the second choice and FIRE selects it, through the phone's key events.
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		await("Setting", "Two Players", 2000);
		press("Set");
		await("OPTIONS");
		choose("Setting");
		await("Setting", "Two Players", 5000);
		press("Set");
		await("OPTIONS");
		// Restores One Player, the choice the form first showed.
		setting("One Player");
	}

	@Test
	public void aboutListsTheDevicesTypesAndProtocols() throws Exception {
		await("OPTIONS");
		choose("About");
		String about = text(await("About", "SupportedProtocols", 5000));
		assertTrue(about, about.contains("audio/amr, \naudio/midi, \naudio/mp3, \nvideo/mpeg, \nvideo/3gpp, \n"));
		assertTrue(about, about.contains("SupportedProtocols\n\nhttp, \n"));
		press("Back");
		await("OPTIONS");
	}

	@Test
	public void whenDoneExitEndsTheMIDlet() throws Exception {
		await("OPTIONS");
		press("Exit");
		Thread.sleep(1000);
		// Once the MIDlet has ended, the emulator's current MIDlet is another object.
		assertNotEquals(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
