/*
 * Tests share one MIDlet started in startPhone, each going from OPTIONS and back. They cover a
 * bundled clip played to its end with Replay, an HTTP clip on two players, Stop during loading,
 * and a 404 Alert.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class VideoTest {
	private static String clips;

	@BeforeClass
	public static void startPhone() throws Exception {
		clips = serveClips();
		start();
	}

	@Test
	public void demoVideoPlaysABundledClipToItsEndAndReplays() throws Exception {
		await("OPTIONS");
		choose("Demo Video");
		await("Video Demo List");
		choose("==============");
		assertEquals("Video Demo List", screen().getTitle());
		choose("/video/test.mpg");
		await("Play Video", "Data 0%", 5000);
		// The video item is the text that the VideoControl's display mode returns for the content
		// type.
		await("Play Video", "[video/mpeg video]", 2000);
		awaitCommand("Replay", 20000);
		await("Play Video", "Data 100%", 1000);
		press("Replay");
		// After Replay, the elapsed time must appear within 3 seconds.
		await("Play Video", "Time 1 sec", 3000);
		press("Back");
		await("OPTIONS");
	}

	@Test
	public void playVideoStreamsOverHttpWithTwoPlayers() throws Exception {
		await("OPTIONS");
		setting("Two Players");
		play("Play Video", clips + "video/test.3gp");
		await("Play Video", "[video/3gpp video]", 5000);
		awaitCommand("Replay", 15000);
		await("Play Video", "Data 100%", 1000);
		assertTrue(output().contains("player: 1 is playing"));
		press("Back");
		await("OPTIONS");
		// Back to One Player, so later tests start with one player.
		setting("One Player");
	}

	@Test
	public void stopEndsLoadingAndPlayback() throws Exception {
		await("OPTIONS");
		choose("Demo Video");
		await("Video Demo List");
		choose("/video/test.3gp");
		await("Play Video", "Data 0%", 5000);
		press("Stop");
		awaitCommand("Replay", 1000);
		// Waiting 2.5 seconds shows that loading stopped too: the data must not reach 100%.
		Thread.sleep(2500);
		assertFalse(text(screen()).contains("Data 100%"));
		press("Back");
		await("OPTIONS");
	}

	@Test
	public void httpErrorShowsInfoAndOkReturns() throws Exception {
		await("OPTIONS");
		play("Play Video", clips + "video/none.mpg");
		await("INFO", "HTTP Response Code = 404", 5000);
		press("Ok");
		await("Play Video");
		press("Back");
		await("OPTIONS");
	}
}
