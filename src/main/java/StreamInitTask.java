/**
 * Runs the video form's static download on a separate thread and passes any exception to its
 * static error reporter.
 */
final class StreamInitTask implements Runnable {
	// Provides implementation of the Runnable interface.

	private final VideoPlayForm myStreamer;
	
	StreamInitTask(VideoPlayForm p) {
		myStreamer = p;
	}

	public final void run() {
		try {
			VideoPlayForm.downloadData(myStreamer);
		} catch (Exception e) {
			VideoPlayForm.reportError(myStreamer, e);
		}
	}
}
