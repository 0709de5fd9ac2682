/**
 * Restarts video playback on a separate thread, away from the command handler.
 */
final class StreamStartTask implements Runnable {
	// Provides implementation of the Runnable interface.

	private final VideoPlayForm myStreamer;
	
	StreamStartTask(VideoPlayForm p) {
		myStreamer = p;
	}

	public final void run() {
		VideoPlayForm.restartPlayback(myStreamer);
	}
}
