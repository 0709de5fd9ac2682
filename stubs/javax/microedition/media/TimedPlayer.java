// Stand-in for a player of the phone's MMAPI media engine: it renders nothing, but keeps the
// player's states and media time in real time and sends END_OF_MEDIA when the duration is reached.
package javax.microedition.media;

import java.util.Vector;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.control.VideoControl;

/**
 * Plays nothing. Each start runs a thread that waits until the media time reaches the duration,
 * then moves to PREFETCHED and sends END_OF_MEDIA; the run counter stops older threads after a
 * restart. It sends no STARTED, STOPPED or CLOSED events, which a JSR-135 player does send.
 */
final class TimedPlayer implements Player, Runnable {
    private final String contentType;
    private final long duration;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    private long mediaTime;
    private long startedAt;
    private int run;

    TimedPlayer(String contentType, long duration) {
        this.contentType = contentType;
        this.duration = duration;
    }

    public synchronized void realize() {
        checkOpen();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() {
        prefetch();
        if (state != STARTED) {
            state = STARTED;
            startedAt = System.currentTimeMillis();
            run++;
            new Thread(this).start();
        }
    }

    public synchronized void stop() {
        checkOpen();
        if (state == STARTED) {
            mediaTime = getMediaTime();
            state = PREFETCHED;
            notifyAll();
        }
    }

    public synchronized void deallocate() {
        stop();
    }

    public synchronized void close() {
        state = CLOSED;
        notifyAll();
    }

    public synchronized long setMediaTime(long now) {
        checkOpen();
        if (state == UNREALIZED) {
            throw new IllegalStateException("Player is unrealized");
        }
        mediaTime = Math.max(0, Math.min(now, duration));
        startedAt = System.currentTimeMillis();
        notifyAll();
        return mediaTime;
    }

    public synchronized long getMediaTime() {
        if (state != STARTED) {
            return mediaTime;
        }
        return Math.min(duration, mediaTime + (System.currentTimeMillis() - startedAt) * 1000);
    }

    public synchronized int getState() {
        return state;
    }

    public long getDuration() {
        return duration;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * The count is ignored, so a clip plays once, whereas a JSR-135 player repeats it the given
     * number of times.
     */
    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        Control control = getControl("VideoControl");
        return control == null ? new Control[0] : new Control[] {control};
    }

    public Control getControl(String type) {
        if (!contentType.startsWith("video/") || !(type.equals("VideoControl") || type.endsWith(".VideoControl"))) {
            return null;
        }
        return new VideoControl() {
            public Object initDisplayMode(int mode, Object arg) {
                return new StringItem(null, "[" + contentType + " video]");
            }
        };
    }

    public void run() {
        synchronized (this) {
            int thisRun = run;
            try {
                for (long now; thisRun == run && state == STARTED && (now = getMediaTime()) < duration; ) {
                    wait((duration - now) / 1000 + 1);
                }
            } catch (InterruptedException e) {
                return;
            }
            if (thisRun != run || state != STARTED) {
                return;
            }
            mediaTime = duration;
            state = PREFETCHED;
        }
        Object[] targets;
        synchronized (listeners) {
            targets = new Object[listeners.size()];
            listeners.copyInto(targets);
        }
        for (int i = 0; i < targets.length && getState() != CLOSED; i++) {
            ((PlayerListener) targets[i]).playerUpdate(this, PlayerListener.END_OF_MEDIA, new Long(duration));
        }
    }

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("Player is closed");
        }
    }
}
