/**
 * Computes the player index opposite the form's current one (0 or 1) and prepares that slot on a
 * separate thread, reporting failures through the form.
 */
final class StreamToggleTask implements Runnable {
	// Provides implementation of the Runnable interface.

	private final VideoPlayForm myStreamer;
	
	StreamToggleTask(VideoPlayForm p) {
		myStreamer = p;
	}

	public final void run() {
		try {
			// toggle player 0 / 1
			int newPlayer = (VideoPlayForm.getPlayerIndex(myStreamer) + 1) % 2;
			VideoPlayForm.preparePlayer(myStreamer, newPlayer);
		} catch (Exception e) {
			VideoPlayForm.reportError(myStreamer, e);
		}
	}
}
