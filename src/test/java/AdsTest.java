import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class AdsTest {
	@Test
	public void audioFormShowsTheAdAndAdLinkResetsTheTrial() throws Exception {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(AdServer.start(0).getAddress().getPort()));
		String clips = serveClips();
		start();
		await("OPTIONS");
		assertTrue(trialRecord(), trialRecord().endsWith(":########-1"));
		choose("Play Audio");
		await("Play Audio");
		awaitCommand("AdLink", 1000);
		type(clips + "audio/test.mp3");
		press("Play");
		await("Play Audio", "[image]\nLoad Data", 5000);
		awaitCommand("Stop", 1000);
		press("AdLink");
		assertTrue(trialRecord(), trialRecord().endsWith(":########-0"));
		Thread.sleep(1000);
		assertNotEquals("StreamingMIDlet", org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName());
	}
}
