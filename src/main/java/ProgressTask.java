/*
 * Adds one to the audio form's play gauge on each run, and asks the form to restart its timer
 * until the form reports ready.
 */
import java.util.TimerTask;

final class ProgressTask extends TimerTask {
    private final AudioPlayerForm owner;

    ProgressTask(AudioPlayerForm form) {
        this.owner = form;
    }

    public final void run() {
        owner.getPlayGauge().setValue(owner.getPlayGauge().getValue() + 1);
        if (!owner.isReady()) {
			owner.restartTimer(owner.getSegmentMillis());
		}
    }
}
