/*
 * Checks that the Play Audio form shows the ad image above the loading text, and that pressing
 * AdLink sets the trial count to 0 and ends the MIDlet.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class AdsTest {
	@Test
	public void audioFormShowsTheAdAndAdLinkResetsTheTrial() throws Exception {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(AdServer.start(0).getAddress().getPort()));
		String clips = serveClips();
		MIDlet midlet = start();
		await("OPTIONS");
		// After the first start the record's count is 1.
		assertTrue(trialRecord(), trialRecord().endsWith(":########-1"));
		play("Play Audio", clips + "audio/test.mp3");
		await("Play Audio", "[image]\nLoad Data", 5000);
		awaitCommand("Stop", 1000);
		awaitCommand("AdLink", 1000);
		press("AdLink");
		assertTrue(trialRecord(), trialRecord().endsWith(":########-0"));
		Thread.sleep(1000);
		assertNotEquals(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
