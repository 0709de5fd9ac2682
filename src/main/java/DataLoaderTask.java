/**
 * Runs the form's download on its own thread and sends any escaping exception to the form's error
 * display.
 */
final class DataLoaderTask implements Runnable {
	// Provides implementation of the Runnable interface.

	private final AudioPlayerForm myAudioPlayer;
	
	DataLoaderTask(AudioPlayerForm p) {
		myAudioPlayer = p;
	}
	
	public final void run() {
		try {
			myAudioPlayer.downloadData();
		} catch (Exception e) {
			myAudioPlayer.showError(e);
		}
	}
}
