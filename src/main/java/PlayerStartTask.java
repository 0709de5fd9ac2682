/**
 * Runs replay on its own thread because creating and prefetching the player blocks.
 */
final class PlayerStartTask implements Runnable {
	// Provides implementation of the Runnable interface.

	private final AudioPlayerForm myAudioPlayer;
	
	PlayerStartTask(AudioPlayerForm p) {
		myAudioPlayer = p;
	}

	public final void run() {
		myAudioPlayer.startFirstPlayer();
	}
}
