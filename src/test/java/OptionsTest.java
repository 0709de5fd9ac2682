import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class OptionsTest {
	@BeforeClass
	public static void startPhone() throws Exception {
		start();
	}

	@Test
	public void firstStartShowsTheSixOptions() throws Exception {
		assertEquals("Play Audio\nPlay Video\nSetting\nDemo Audio\nDemo Video\nAbout\n", text(await("OPTIONS")));
		assertEquals("Select Exit ", commands());
	}

	@Test
	public void settingKeepsTheChoiceForTheNextForm() throws Exception {
		await("OPTIONS");
		choose("Setting");
		await("Setting", "One Player", 5000);
		choices().setSelectedIndex(1, true);
		press("Set");
		await("OPTIONS");
		choose("Setting");
		await("Setting", "Two Players", 5000);
		choices().setSelectedIndex(0, true);
		press("Set");
		await("OPTIONS");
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
}
