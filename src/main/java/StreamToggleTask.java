final class StreamToggleTask implements Runnable {
	// Provides implementation of the Runnable interface.

	private final VideoPlayForm myStreamer;
	
	StreamToggleTask(VideoPlayForm p) {
		myStreamer = p;
	}

	public final void run() {
		try {
			// toggle player 0 / 1
			int newPlayer; 
			newPlayer = (myStreamer.getPlayerIndex() + 1) % 2;
			myStreamer.preparePlayer(newPlayer);
		} catch (Exception e) {
			myStreamer.reportError(e);
		}
	}
}
