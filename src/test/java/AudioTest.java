/*
 * All tests share one MIDlet started in startPhone, so each begins and ends on OPTIONS, and a test
 * that switches to Two Players switches back. Together they cover bundled and HTTP clips, replay,
 * stop, and the Alerts for an unsupported extension, a 404 and a missing content length.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class AudioTest {
	private static String clips;

	@BeforeClass
	public static void startPhone() throws Exception {
		clips = serveClips();
		start();
	}

	@Test
	public void demoAudioPlaysABundledClipToItsEndAndReplays() throws Exception {
		await("OPTIONS");
		choose("Demo Audio");
		await("Audio Demo List");
		// Choosing the separator entry leaves the list on screen.
		choose("==============");
		assertEquals("Audio Demo List", screen().getTitle());
		choose("/audio/test.mp3");
		// The form shows the gauge's label, then its value over its maximum, here 0 of 2.
		await("Play Audio", "Play Audio0/2", 5000);
		awaitCommand("Replay", 15000);
		Thread.sleep(5000); // the gauge's timers of the first run are due
		assertFalse(text(screen()), text(screen()).contains("Play Audio0/2"));
		press("Replay");
		await("Play Audio", "Play Audio1/2", 1000);
		await("Play Audio", "Play Audio2/2", 8000);
		press("Back");
		await("OPTIONS");
	}

	@Test
	public void playAudioStreamsOverHttpWithTwoPlayers() throws Exception {
		await("OPTIONS");
		setting("Two Players");
		play("Play Audio", clips + "audio/test.mp3");
		await("Play Audio", "Load Data2/2", 5000);
		awaitCommand("Replay", 15000);
		assertTrue(output().contains("player: 1 is playing"));
		press("Back");
		await("OPTIONS");
		setting("One Player");
	}

	@Test
	public void playAudioPlaysAClipShorterThanOneChunkAndReplays() throws Exception {
		await("OPTIONS");
		// A clip shorter than one chunk must still reach Replay, and replaying it must not leave
		// the form.
		play("Play Audio", clips + "audio/short.mid");
		awaitCommand("Replay", 5000);
		press("Replay");
		Thread.sleep(1000);
		assertEquals(text(screen()), "Play Audio", screen().getTitle());
		press("Back");
		await("OPTIONS");
	}

	@Test
	public void stopEndsPlaybackEarly() throws Exception {
		await("OPTIONS");
		choose("Demo Audio");
		await("Audio Demo List");
		choose("/audio/test.amr");
		await("Play Audio", "Load Data", 5000);
		awaitCommand("Stop", 1000);
		press("Stop");
		awaitCommand("Replay", 1000);
		press("Back");
		await("OPTIONS");
	}

	@Test
	public void errorsShowInfoAndOkReturns() throws Exception {
		await("OPTIONS");
		play("Play Audio", clips + "audio/test.wav");
		await("INFO", "Can't support extention .wav", 5000);
		press("Ok");
		await("Play Audio");
		press("Back");
		await("OPTIONS");
		play("Play Audio", clips + "audio/none.mp3");
		// none.mp3 does not exist, so serveClips answers 404.
		await("INFO", "HTTP Response Code = 404", 5000);
		press("Ok");
		await("Play Audio");
		press("Back");
		await("OPTIONS");
		// Under /chunked/ serveClips sends no Content-Length, so the length read is -1.
		play("Play Audio", clips + "chunked/audio/test.mp3");
		await("INFO", "Can't support content length -1", 5000);
		press("Ok");
		await("Play Audio");
		press("Back");
		await("OPTIONS");
	}
}
