/**
 * On its own thread, prepares the player slot opposite the current one (0 becomes 1, 1 becomes 0),
 * reporting failures through the form.
 */
final class PlayerToggleTask implements Runnable {
	// Provides implementation of the Runnable interface.

	private final AudioPlayerForm myAudioPlayer;
	
	PlayerToggleTask(AudioPlayerForm p) {
		myAudioPlayer = p;
	}
	
	public final void run() {
		try {
			int newPlayer = (myAudioPlayer.getCurrentPlayer() + 1) % 2;
			myAudioPlayer.preparePlayer(newPlayer);
		} catch (Exception e) {
			myAudioPlayer.showError(e);
		}
	}
}
