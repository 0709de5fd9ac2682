final class StreamInitTask implements Runnable {
	// Provides implementation of the Runnable interface.

	private final VideoPlayForm myStreamer;
	
	StreamInitTask(VideoPlayForm p) {
		myStreamer = p;
	}

	public final void run() {
		try {
			myStreamer.downloadData();
		} catch (Exception e) {
			myStreamer.reportError(e);
		}
	}
}
