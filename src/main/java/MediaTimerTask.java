/*
 * Reschedules the video form's timer each time it fires, until the form reports that its media has
 * ended.
 */
import java.util.TimerTask;

final class MediaTimerTask extends TimerTask {
    private final VideoPlayForm owner;


    MediaTimerTask(VideoPlayForm form) {
        this.owner = form;
    }

    public final void run() {
        if (!VideoPlayForm.isMediaEnded(owner)) {
            VideoPlayForm.restartTimer(owner);
        }
    }
}
