/*
 * Sets the stored start count to 50 and restarts the MIDlet, which then shows the Activation form
 * with the PID and the ad image. An empty code and a wrong code are each refused by an Alert
 * without changing the count. Following the ad link then resets the count to 0 and ends the
 * MIDlet.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ActivationTest {
	@Test
	public void afterFiftyStartsActivationShowsThePidRefusesBadCodesAndLinksTheAd() throws Exception {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(AdServer.start(0).getAddress().getPort()));
		MIDlet midlet = start();
		await("OPTIONS");
		// The PID is the text before the colon of the record.
		String pid = trialRecord().substring(0, trialRecord().indexOf(':'));
		// Called through the MIDlet's class loader, so the record the running MIDlet reads is the
		// one changed.
		midlet.getClass().getClassLoader().loadClass("AdRecordManager")
			.getMethod("saveTrialRecord", String.class, String.class, int.class).invoke(null, pid, "########", 50);
		MIDletBridge.getMIDletAccess(midlet).startApp();
		await("Activation", "PID: " + pid, 5000);
		assertTrue(text(screen()), text(screen()).startsWith("[image]\n"));
		press("Activate");
		await("Activation Code", "Activation Code should be 8 digits", 1000);
		await("Activation", "", 5000);
		type("12345678");
		press("Activate");
		await("Activation Code", "Invalid activation code", 1000);
		await("Activation", "", 5000);
		assertTrue(trialRecord(), trialRecord().endsWith("-50"));
		follow();
		assertTrue(trialRecord(), trialRecord().endsWith(":########-0"));
		Thread.sleep(1000);
		assertNotEquals(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
