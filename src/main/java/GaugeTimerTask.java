/*
 * Each firing adds one to the play gauge and, unless playback has ended, schedules a fresh task
 * after the segment period.
 */
import java.util.TimerTask;

final class GaugeTimerTask extends TimerTask {
	// Provides implementation of the Runnable interface.

	private final AudioPlayerForm myAudioPlayer;
	
	GaugeTimerTask(AudioPlayerForm p) {
		myAudioPlayer = p;
	}
	
	public final void run() {
		myAudioPlayer.getPlayGauge().setValue(myAudioPlayer.getPlayGauge().getValue() + 1);
		if (!myAudioPlayer.isPlaybackEnded()) 
			myAudioPlayer.restartGaugeTimer(myAudioPlayer.getSegmentMillis());
	}
}
