import java.util.TimerTask;

final class ProgressTask extends TimerTask {
    private final AudioPlayerForm owner;

    ProgressTask(AudioPlayerForm form) {
        this.owner = form;
    }

    public final void run() {
        AudioPlayerForm.getPlayGauge(owner).setValue(AudioPlayerForm.getPlayGauge(owner).getValue() + 1);
        if (!AudioPlayerForm.isReady(owner)) {
			AudioPlayerForm.restartTimer(owner, AudioPlayerForm.getSegmentSeconds(owner));
		}
    }
}
