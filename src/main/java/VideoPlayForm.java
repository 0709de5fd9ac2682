/*
 * Downloads a video into one byte array in stepCount (10) equal chunks plus a remainder, and
 * starts playing after the first chunk while the rest is still arriving. startDownload hands the
 * form to a StreamInitTask on a new thread; downloadData reads the data and starts playback, and
 * at each end of media playerUpdate starts the next round until playbackDone. In single mode each
 * round recreates players[0] over the whole buffer; in two-player mode rounds alternate slots and
 * a StreamToggleTask thread is started. A separate chain of one-shot timers drives the time label:
 * restartPlayback begins it, and MediaTimerTask renews it while mediaEnded is false.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public final class VideoPlayForm extends Form implements CommandListener, PlayerListener {
    /**
     * Bytes per chunk; downloadData replaces it with totalLength/stepCount before any read.
     */
    private int stepLength = 10000;
    /**
     * Number of equal chunks read; the percentage label's step*10 assumes this is 10.
     */
    private int stepCount = 10;
    /**
     * Pause after each chunk when reading a bundled resource, which paces local data the way a
     * download would arrive.
     */
    private int sleepMillis = 1000;
	private String  mimeType;
    /**
     * The whole media buffer, sized to totalLength in downloadData and shared by the reading
     * thread and every player built from it.
     */
    private byte[] data;
    private int totalLength;
    /**
     * Bytes actually read so far. createPlayer uses totalLength instead, while restartPlayback
     * builds its player over only this many bytes.
     */
    private int availableLength;
    private boolean singlePlayer = true;
    /**
     * The slot playing in two-player mode; it toggles between 0 and 1 at each end of media.
     */
    private int playerIndex = 0;
    private Player[] players;
	private String url;
	private TextField urlField;
    /**
     * Set when playback starts after all data has arrived; after that, end of media switches to
     * the Replay state instead of playing again.
     */
    private boolean playbackDone = false;
    /**
     * While false, each MediaTimerTask run schedules the next one; setting it to true ends the
     * chain at the next firing.
     */
    private boolean mediaEnded = true;
    private Timer timer;
    private TimerTask timerTask;
	private boolean fromNetwork = true;
	private Displayable returnScreen;
	/**
	 * Written by the Stop command and read by the download loop on another thread, so it is
	 * volatile.
	 */
	private volatile boolean stopped = false;
	private Form videoForm;
	private Form infoForm;
	private static List demoList;
    private StringItem dataStatus;
    private StringItem timeStatus;
    /**
     * Timer firings since restartPlayback; multiplied by the step interval to give the elapsed
     * time shown.
     */
    private int timerCount = 0;
    /**
     * Holds Player.getDuration, which MMAPI reports in microseconds (negative when unknown); the
     * divisions by 1000 and 1000000 below convert it.
     */
    private long durationMs = 0;
    private long positionMs = 0;
    /**
     * Form index of the current video item, or -1 before the first one, so the old item can be
     * deleted when a new player is shown.
     */
    private int videoItemIndex = -1;
    private VideoControl videoControl;
    private Command backCommand = new Command("Back", Command.BACK, 1);
    private Command playCommand = new Command("Play", Command.BACK, 2);
    private Command replayCommand = new Command("Replay", Command.BACK, 2);
    private Command stopCommand = new Command("Stop", Command.BACK, 1);
    private Command okCommand = new Command("Ok", Command.OK, 3);

    public VideoPlayForm(Displayable returnScreen, boolean fromNetwork) {
        super("Play Video");        
        this.returnScreen = returnScreen;
		this.fromNetwork = fromNetwork;
        
        // Runs a collection before reading the memory figures, so the printed free memory includes
        // space that can be reclaimed.
        Runtime.getRuntime().gc();
        long total = Runtime.getRuntime().totalMemory();
        long free = Runtime.getRuntime().freeMemory();
        System.out.println("TotalMemory: " + total + " bytes");
        System.out.println("FreeMemory: " + free + " bytes");
        // Two slots for alternating players; single mode only uses slot 0.
        players = new Player[2];   
        singlePlayer = StreamingMIDlet.singlePlayer;
		System.out.println("singlePlayer: " + singlePlayer);
        infoForm = new Form("INFO");
		infoForm.addCommand(okCommand);
		infoForm.setCommandListener(this);
        videoForm = this;
		videoForm.addCommand(backCommand);
		videoForm.addCommand(playCommand);
		videoForm.setCommandListener(this);
		// Network mode asks for a URL and waits for Play; demo mode lists the bundled files and
		// waits for a selection.
		if (fromNetwork) {
			urlField = new TextField("Play vedio from: ",
				"http://www.streaming.example/j2mes/demo1.mpg",
				50, TextField.URL);
			append(urlField);
			StreamingMIDlet.display.setCurrent(videoForm);
		} else {
			demoList = new List("Video Demo List", Choice.IMPLICIT);
			demoList.append("/video/test.mpg", null);
			demoList.append("/video/test.3gp", null);
			demoList.append("==============", null);
            demoList.append("Note: Read tenth data, sleep 1 sec and read tenth data again to demo using airtime via http protocol.", null);
			demoList.addCommand(backCommand);
			demoList.setCommandListener(this);
			StreamingMIDlet.display.setCurrent(demoList);
		}
    }

    /**
     * Replaces any pending timer with a new one-shot schedule lasting one step of the clip. For a
     * duration of 20000000 µs, t is 20000000/1000/10 = 2000 ms; after the third firing timerCount
     * is 3 and the label shows 6000/1000 = 6 sec. For an unknown duration of -1, integer division
     * makes t 0, so the task runs at once. Needs timeStatus, which downloadData creates.
     */
    private void startTimer() {
        if (timer != null) {
            timer.cancel();
        }
        if (timerTask != null) {
            timerTask.cancel();
        }
        timer = new Timer();
        timerTask = new MediaTimerTask(this);
        long t = (durationMs/1000)/stepCount;
        timerCount++;
        timeStatus.setText("Time " + ((t*timerCount)/1000) + " sec");
		timer.schedule(timerTask, t);
		System.out.println("startTimerCount: " + timerCount + 
            " timer will expire after: " + t + " msec.");
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == playCommand) {
            try {
                // Both play paths take the MIME type from the file extension and reject types the
                // device does not list before any download starts.
                url = urlField.getString();
				mimeType = StreamingMIDlet.getMimeType(url);
				StreamingMIDlet.checkContentType(mimeType);
                // Clears the URL field; downloadData then appends the status labels, and
                // showVideoControl adds the video item to this same form.
                videoForm.deleteAll();
				this.removeCommand(backCommand);
				this.removeCommand(playCommand);
				this.addCommand(stopCommand);
				StreamingMIDlet.display.setCurrent(videoForm);
				startDownload();
            } catch (Exception e) {
                showError(e);
            }
		} else if ((d == demoList) && (c == List.SELECT_COMMAND)) {
            try {
				// Entries after index 1 are the separator and the note, which cannot be played.
				if (demoList.getSelectedIndex() > 1) {
					return;
				}
				url = demoList.getString(demoList.getSelectedIndex());
				mimeType = StreamingMIDlet.getMimeType(url);
				StreamingMIDlet.checkContentType(mimeType);
                videoForm.deleteAll();
				this.removeCommand(backCommand);
				this.removeCommand(playCommand);
				this.addCommand(stopCommand);
				StreamingMIDlet.display.setCurrent(videoForm);
				startDownload();
            } catch (Exception e) {
                showError(e);                
            }
        } else if (c == backCommand) {
            // Back closes both players, and setting mediaEnded stops the time label's timer chain
            // at its next firing.
            if (players[0] != null) {
				players[0].close();
			}
            if (players[1] != null) {
				players[1].close();
			}
            System.gc();
            mediaEnded = true;
			StreamingMIDlet.display.setCurrent(returnScreen);
        } else if (c == replayCommand) {
            // play again
			new Thread(new StreamStartTask(this)).start();
        } else if ((c == stopCommand) || (c == okCommand)) {
			// Stop also tells the download loop to quit. Ok from the info screen only closes the
			// players and returns to this form with Back and Replay.
			if (c == stopCommand) {
				stopped = true;
			}
            if (players[0] != null) {
				players[0].close();
			}
            if (players[1] != null) {
				players[1].close();
			}
			this.removeCommand(stopCommand);
			this.addCommand(backCommand);
			this.addCommand(replayCommand);
			StreamingMIDlet.display.setCurrent(videoForm);
        }
    }

    /**
     * Swaps in the display item of the given player's VideoControl, deleting the previous item by
     * its saved index so the form holds only one video item.
     */
    private void showVideoControl(int playerIndex) {
        try {
            videoControl = (VideoControl) players[playerIndex].getControl("VideoControl");
            // replace the previously shown video item
            if (videoItemIndex != -1) {
                videoForm.delete(videoItemIndex);
            }
			// In MIDP, USE_GUI_PRIMITIVE with a null argument returns an lcdui Item, which is why
			// the cast is needed.
			videoItemIndex = videoForm.append((Item)videoControl.initDisplayMode(
				VideoControl.USE_GUI_PRIMITIVE, null));
			StreamingMIDlet.display.setCurrent(videoForm);
        } catch (Exception e) {
            showError(e);
        }
    }

    private void startDownload() {
		new Thread(new StreamInitTask(this)).start();
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event == PlayerListener.END_OF_MEDIA) {
            // play next player file when end of current player file
            mediaEnded = true;
            // The downloaded share in tenths: for example, 300 of 1000 bytes with stepCount 10
            // gives 3.
            int value = availableLength*stepCount/totalLength;
			System.out.println("value: " + value);
            // If another round is pending, play again: two-player mode moves to the other slot,
            // and single mode recreates slot 0 over the buffer as it now stands.
            if (playbackDone == false) {
                if (!singlePlayer) {
                    playerIndex = (playerIndex + 1) % 2;
                }
                startPlayback();
            } else {
				// Otherwise the clip is complete, so Stop is swapped for Back and Replay.
				videoForm.removeCommand(stopCommand);
				videoForm.addCommand(backCommand);
				videoForm.addCommand(replayCommand);
				StreamingMIDlet.display.setCurrent(videoForm);
            }
        }
    }

    private void startPlayback() {
        if (singlePlayer) {
            try {
                // Every round rebuilds player 0 over the whole buffer, so bytes read since the
                // previous round are included. If building fails, the error is shown, but the
                // start below is still attempted.
                createPlayer(0);
            } catch (Exception e) {
                showError(e);
            }
            try {
                showVideoControl(0);
                timeStatus.setText("Time " + durationMs/1000000 + " sec");
				players[0].start();
				System.out.println("player: " + playerIndex + " is playing ...");
                // Marks the final round. With totalLength 1005, a round started at 1000 bytes
                // plays again later; one started after the last 5 bytes are read does not.
                if (availableLength >= totalLength-1) {
                    playbackDone = true;
                }
            } catch (Exception e) {
                showError(new Exception("Can't start. Wait for data 100% download and replay."));
			}
        } else {
            // multiple source
            try {
                // Two-player mode only starts a slot that was prepared earlier; downloadData
                // prepares slot 0 before the first call.
                showVideoControl(playerIndex);
                timeStatus.setText("Time " + durationMs/1000000 + " sec");
				players[playerIndex].start();
				System.out.println("player: " + playerIndex + " is playing ...");
            } catch (Exception e) {
                showError(new Exception("Can't start. Wait for data 100% download and replay."));
			}
            // While data is still arriving, StreamToggleTask is started on its own thread with
            // this form.
            if (availableLength < totalLength-1) {
				new Thread(new StreamToggleTask(this)).start();
            } else {
                playbackDone = true;
            }
        }
    }

    /**
     * Replaces the info screen's text and shows it; its Ok command closes the players through
     * commandAction.
     */
    private void showInfo(String info) {
		infoForm.deleteAll();
		infoForm.append(info);
        System.out.println(info);
        StreamingMIDlet.display.setCurrent(infoForm);
    }
	
	/**
	 * Builds a player over all totalLength bytes of the buffer, including parts not yet
	 * downloaded, and takes it through realize and prefetch before reading its duration. Any older
	 * player in the slot is closed first. Each stage throws its own message starting with Can't,
	 * which showError keeps. On success, durationMs is updated and positionMs is reset.
	 */
	private void createPlayer(int index) throws Exception {
        try {
            long d = 0;
            ByteArrayInputStream input = new ByteArrayInputStream(data, 0,
                totalLength);
            try {
               if (players[index] != null) players[index].close();
               players[index] = Manager.createPlayer(input, mimeType);
            } catch (Exception e) {
                throw new Exception("Can't createPlayer. Wait for data 100% download and replay.");
            }

            try {
                players[index].realize();
            } catch (Exception e) {
                throw new Exception("Can't realize. Wait for data 100% download and replay.");
            }

            try {
                players[index].prefetch();
                // Registering here sends this player's END_OF_MEDIA to playerUpdate.
                players[index].addPlayerListener(this);
            } catch (Exception e) {
                throw new Exception("Can't prefetch. Wait for data 100% download and replay.");
            }

            try {
                d = players[index].getDuration();
            } catch (Exception e) {
                throw new Exception("Can't getDuration. Wait for data 100% download and replay.");
            }
            positionMs = 0;
            durationMs = d;
			System.out.println("preFetch - len: " + availableLength + " player: " + index + " duration(msec): " + positionMs + " - " + durationMs/1000);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Keeps the text from the first Can't onward, dropping the exception class prefix:
     * java.lang.Exception: Can't realize. ... becomes Can't realize. ...; other messages are shown
     * whole.
     */
    private void showError(Exception e) {
        int idx = e.toString().indexOf("Can't");
        if (idx != -1) {
            showInfo(e.toString().substring(idx));
        } else {
            showInfo(e.toString());
        }
    }

    /**
     * Static accessors let the timer and stream task classes reach this form's private state.
     */
    static boolean isMediaEnded(VideoPlayForm form) {
        return form.mediaEnded;
    }

    static void restartTimer(VideoPlayForm form) {
        form.startTimer();
    }

    /**
     * Rebuilds player 0 over only the bytes read so far, starts it, and restarts the time label's
     * timer chain from zero. Errors from these calls carry no Can't prefix, so they are shown
     * whole. Relies on downloadData having created timeStatus.
     */
    static void restartPlayback(VideoPlayForm form) {
        try {
            form.timerCount = 0;
			form.mediaEnded = false;
			form.timeStatus.setText("Time 0 sec");
			ByteArrayInputStream input = new ByteArrayInputStream(form.data,
				0, form.availableLength);
			if (form.players[0] != null) form.players[0].close();
			form.players[0] = Manager.createPlayer(input, form.mimeType);
			form.players[0].realize();
			form.players[0].prefetch();
			form.durationMs = form.players[0].getDuration();
			System.out.println("newMediaTime: " + form.durationMs);
			// With a zero or unknown duration, mediaEnded stays true, so the first MediaTimerTask
			// run does not reschedule.
			if (form.durationMs <= 0) {
				form.mediaEnded = true;
			}
			form.players[0].addPlayerListener(form);
			form.showVideoControl(0);
			form.players[0].start();
            // timerCount goes from 0 to 1 here, so the label immediately shows the time at the end
            // of the first interval.
            form.startTimer();
        } catch (Exception e) {
            form.showError(e);
        }
    }

    /**
     * Reads the media into data in stepCount equal chunks and then the remainder, updating the
     * percentage label, and starts playback after the first chunk. Any exception is shown through
     * showError, and the stream and connection are closed in every case.
     */
    static void downloadData(VideoPlayForm form) {
        DataInputStream input = null;
        HttpConnection hc = null;
        try {
            if (form.fromNetwork) {
                hc = (HttpConnection) Connector.open(form.url);
                int rc = hc.getResponseCode();
                // Only a 200 response is accepted.
                if (rc != HttpConnection.HTTP_OK) {
                    throw new Exception("HTTP Response Code = " + rc);
                }
                long contentLength = hc.getLength();
                // An unknown length (-1), or one larger than free memory, is refused, because the
                // whole clip is held in one array.
                if (contentLength < 0 ||
                    contentLength > Runtime.getRuntime().freeMemory()) {
                    throw new Exception("Can't support content length " + contentLength);
                }
                form.totalLength = (int) contentLength;
                input = hc.openDataInputStream();
            } else {
                input = new DataInputStream(
					form.getClass().getResourceAsStream(form.url));
                // available() is taken as the resource's full size.
                form.totalLength = input.available();
            }
            form.data = new byte[form.totalLength];
            // Integer division leaves a remainder that is read after the loop: 1005 bytes give
            // stepLength 100, ten reads of 100, and a final read of 5.
            form.stepLength = form.totalLength/form.stepCount;

			System.out.println("type: " + form.mimeType +
                " total length: " + form.totalLength +
                " totalSteps: " + form.stepCount +
                " stepLength: " + form.stepLength);
            // The status labels are created here, so startTimer and startPlayback depend on this
            // method having reached this point.
            form.dataStatus = new StringItem(null, "Data   0%");
            form.dataStatus.setLayout(Item.LAYOUT_LEFT);
            form.append(form.dataStatus);
            form.timeStatus = new StringItem(null, "Time 0 sec");
            form.timeStatus.setLayout(Item.LAYOUT_LEFT);
            form.append(form.timeStatus);
            StreamingMIDlet.display.setCurrent(form.videoForm);
            int step = 0;
            for (step = 0; step < form.stepCount; step++) {
                // Checked before each chunk, so Stop ends the download between reads.
                if (form.stopped) {
                    return;
                }
				// Shows the share completed before this chunk, from 0% to 90%; 100% is set after
				// the loop.
				form.dataStatus.setText("Data " +
						step*10 + "%");
                int offset = form.stepLength*step;
                // readFully blocks until the whole chunk arrives, and throws EOFException if the
                // stream ends early.
                input.readFully(form.data, offset, form.stepLength);
                form.availableLength = offset+form.stepLength;
                
				System.out.println("currentAvailableData: "
                        + form.availableLength);
                // After the first chunk, copies of it are written over every later chunk, so the
                // buffer handed to the player has data throughout. With 100-byte chunks, bytes
                // 100-999 repeat bytes 0-99, and the remainder bytes stay zero until they are
                // read. Later reads overwrite the copies.
                if (step == 0) {
                    // fill the rest of the buffer with data copied from the first step
                    for (int i = 1; i < form.stepCount; i++) {
                        for (int j = 0; j < form.availableLength; j++) {
                           form.data[i*form.availableLength+j] =
                               form.data[j];
                        }
                    }
                    
                    // Single mode builds its player inside startPlayback; two-player mode must
                    // prepare slot 0 first, because startPlayback only starts the player already
                    // in that slot.
                    if (form.singlePlayer) {
                        form.startPlayback();
                    } else {
                        form.createPlayer(0);
                        form.startPlayback();
                    }
                }
                // Only bundled resources are paced; network reads run as fast as data arrives.
                if (!form.fromNetwork) {
                    Thread.sleep(form.sleepMillis);
                }
            }

            form.dataStatus.setText("Data 100%");
            // Reads the bytes left over by the integer division into the tail of the buffer.
            int offset = form.stepCount*form.stepLength;
            int restBytes = form.totalLength - offset;
            input.readFully(form.data, offset, restBytes);
            
            form.availableLength = offset + restBytes;
            
			System.out.println("currentAvailableData: "
                    + form.availableLength);
        } catch (Exception e) {
            form.showError(e);
        } finally {
            try {
                if (input != null) input.close();
                if (hc != null) hc.close();
            } catch (Exception e) {
            }
        }
    }
	
	static void reportError(VideoPlayForm form, Exception ex) {
		form.showError(ex);
	}
	
	static int getPlayerIndex(VideoPlayForm form) {
		return form.playerIndex;
	}

    static void preparePlayer(VideoPlayForm form, int playerIndex) throws Exception {
        form.createPlayer(playerIndex);
    }
}
