/*
 * Plays audio while it is still downloading, either from a URL typed into the form or from a
 * bundled resource picked in a demo list. A command starts a DataLoaderTask, whose thread runs
 * downloadData to fill bin chunk by chunk and advance currentAvailableData; playback starts after
 * the first chunk. Each Player is built over the bytes buffered so far. When a player reaches end
 * of media, playerUpdate either rebuilds player 0 from the larger buffer or, in two-player mode,
 * switches to the other player, which PlayerToggleTask prepares on another thread. Timers advance
 * the play gauge, and flags such as stopped, ended and ready are shared by the UI, download, timer
 * and listener threads.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class AudioPlayerForm extends Form implements CommandListener, PlayerListener {
	/**
	 * The constructor copies the first and second halves of these bytes into firstHalf and
	 * secondHalf.
	 */
	private String seed = "qwerty123456";
	private byte[] seedBytes = seed.getBytes();
	private int halfLength = seedBytes.length /2 ;
	private byte[] firstHalf = new byte[halfLength];
	private byte[] secondHalf = new byte[halfLength];
		
	/**
	 * Bytes read per download step; the first step's bytes are the first data any player receives.
	 */
	private int DATACHUNK = 12000;
	/**
	 * Replaced in downloadData by totalLength / DATACHUNK.
	 */
	private int totalSteps = 10;
	private int interval = 3000;
		
	private Displayable backScreen;
	private Form mainForm;
	private Form infoForm;
		
	/**
	 * Whole media file, allocated at its full length; only bytes below currentAvailableData are
	 * filled.
	 */
	private byte[] bin;
		
	private Gauge trackingGauge;
	private Gauge loadingGauge;
	/**
	 * Written by the command handler and polled by the download thread before each chunk, hence
	 * volatile.
	 */
	private volatile boolean stopped = false;
	private int totalLength;
	private int currentAvailableData;
	private boolean singlePlayer = true;
	private int currentPlayer = 0;
	private Player[] player;
	/**
	 * Set once a started player covers all but at most the last byte, so the next end of media
	 * ends playback instead of continuing.
	 */
	private boolean playbackDone = false;
	private boolean ended = false;
	private boolean ready = true;
	private long milliseconds;
	/**
	 * Cleared from the second download step on; after that, preparePlayer no longer restarts the
	 * gauge timer.
	 */
	private boolean timerEnabled = true;
	private Timer timer;
	private TimerTask timerTask;
	private String contentType;
	private String mediaUri;
	private boolean fromNetwork = true;
	private TextField mediaUrl;
	/**
	 * Duration and position in microseconds, as the Player API reports them; they carry across
	 * player rebuilds so playback resumes rather than restarts.
	 */
	private long duration = 0;
	private long time = 0;
	/**
	 * Cleared permanently the first time setMediaTime fails, after which new players start from
	 * the beginning.
	 */
	private boolean seekable = true;
	private static List demoList;
		
	private StringBuffer log = new StringBuffer();

	private Command backCommand = new Command("Back", Command.BACK, 1);
	private Command playCommand = new Command("Play", Command.ITEM, 1);
	private Command replayCommand = new Command("Replay", Command.ITEM, 2);
	private Command stopCommand = new Command("Stop", Command.BACK, 1);
	private Command debugCommand = new Command("Debug", Command.BACK, 1);
	private Command adLinkCommand = new Command("AdLink", Command.BACK, 1);
	private Command okCommand = new Command("Ok", Command.OK, 3);
		
	public AudioPlayerForm(Displayable backScreen, boolean fromNetwork) {
		super("Play Audio");
		
		this.backScreen = backScreen;
		
		this.fromNetwork = fromNetwork;
			
		for (int i = 0; i < halfLength; i++) {
			firstHalf[i] = seedBytes[i];
			secondHalf[i] = seedBytes[halfLength+i];
		}

		player = new Player[2];
		// The mode is copied once here, so changes made in the settings form apply only to forms
		// created afterwards.
		singlePlayer = StreamingMIDlet.singlePlayer;
		this.appendLog("singlePlayer: " + singlePlayer);

		infoForm = new Form("INFO");
		infoForm.addCommand(okCommand);
		infoForm.setCommandListener(this);

		this.addCommand(playCommand);
		this.addCommand(backCommand);

		String adStatus;
		// When the trial check returns anything but "OK", an ad is fetched once into the shared
		// adInfo, and the AdLink command is offered only if that fetch produced one.
		if ( (adStatus = AdRecordManager.checkTrialStatus(false)) != "OK") {
			if (StreamingMIDlet.adInfo == null) {
				StreamingMIDlet.adInfo = AdRecordManager.selectAd(adStatus, 2);
			}
			if (StreamingMIDlet.adInfo != null) {
				this.addCommand(adLinkCommand);
			}
		}

		mainForm = this;
		mainForm.setCommandListener(this);

		if (fromNetwork) {
			mediaUrl = new TextField("Play audio from: ", "http://media.example/j2mes/demo1.mp3",100,TextField.URL);
			this.append(mediaUrl);
			StreamingMIDlet.display.setCurrent(mainForm);
		} else {	

			// Only the first three entries are playable; the separator and the note are rejected
			// by index in commandAction.
			demoList = new List("Audio Demo List", List.IMPLICIT);
			demoList.append("/audio/test.amr", null);
			demoList.append("/audio/test.mid", null);
			demoList.append("/audio/test.mp3", null);
			demoList.append("==============", null);
			demoList.append("Note: Read tenth data, sleep 3 sec and read tenth data again to demo using airtime via http protocol.", null);
			demoList.addCommand(backCommand);
			demoList.setCommandListener(this);

			StreamingMIDlet.display.setCurrent(demoList);
		}
	}
    
	/**
	 * Replacing both the timer and the task keeps at most one one-shot ProgressTask pending from
	 * this form.
	 */
	private void startTimer(long period) {
		if (timer != null) {
			timer.cancel();
		}
		if (timerTask != null) {
			timerTask.cancel();
		}
		timer = new Timer();
		timerTask = new ProgressTask(this);
		this.appendLog("Timer will expire after: " + period + " msec.");
		timer.schedule(timerTask, period);
	}

	/**
	 * Same replacement as startTimer, but it schedules a GaugeTimerTask, which bumps the play
	 * gauge and calls restartGaugeTimer until playback ends.
	 */
	private void startGaugeTimer(long period) {
		if (timer != null) {
			timer.cancel();
		}
		if (timerTask != null) {
			timerTask.cancel();
		}
		timer = new Timer();
		timerTask = new GaugeTimerTask(this);
		this.appendLog("Timer will expire after- " + period + " msec.");
		timer.schedule(timerTask, period);
	}

	public final void commandAction(Command c, Displayable s) {
		if (c == playCommand) {
			try {
				mediaUri = mediaUrl.getString();
				contentType = StreamingMIDlet.getMimeType(mediaUri);
				StreamingMIDlet.checkContentType(contentType);

				// The form is cleared and Back and Play are swapped for Stop before loading
				// starts; downloadData later appends its gauges to this same form.
				mainForm.deleteAll();
				if (StreamingMIDlet.adInfo != null) {
					mainForm.append(StreamingMIDlet.adInfo.image);
				}

				mainForm.removeCommand(backCommand);
				mainForm.removeCommand(playCommand);
				mainForm.addCommand(stopCommand);
				StreamingMIDlet.display.setCurrent(mainForm);
				
				startDataLoader();

			} catch (Exception e) {
				this.showError(e);
			}
		} else if (s == demoList && c == List.SELECT_COMMAND) {
			try {
				// Indices 3 and 4 are the separator and the note.
				if (demoList.getSelectedIndex() > 2) { 
					return;
				}
				mediaUri = demoList.getString(demoList.getSelectedIndex());
				contentType = StreamingMIDlet.getMimeType(mediaUri);
				StreamingMIDlet.checkContentType(contentType);

				mainForm.deleteAll();
				if (StreamingMIDlet.adInfo != null) {
					ImageItem adImageItem = new ImageItem(null, StreamingMIDlet.adInfo.image, ImageItem.LAYOUT_CENTER, null, Item.HYPERLINK);
					mainForm.append(adImageItem);
				}

				mainForm.removeCommand(backCommand);
				mainForm.removeCommand(playCommand);
				mainForm.addCommand(stopCommand);
				StreamingMIDlet.display.setCurrent(mainForm);
				
				startDataLoader();

			} catch (Exception e) {
				this.showError(e);
			}
		} else if (c == backCommand) {
			if (player[0] != null) player[0].close();
			if (player[1] != null) player[1].close();
			System.gc();
			ready = true;
			StreamingMIDlet.display.setCurrent(backScreen);
		} else if (c == replayCommand) {
			// Replay runs on its own thread so that building and prefetching the player does not
			// block the command handler.
			new Thread(new PlayerStartTask(this)).start();
		} else if (c == stopCommand || c == okCommand) {
			// Only Stop halts the download and the gauge timer; OK from the info form just closes
			// the players and offers Back and Replay.
			if (c == stopCommand) {
				stopped = true;
				ended = true;
				ready = true;
			}
			if (player[0] != null) player[0].close();
			if (player[1] != null) player[1].close();

			mainForm.removeCommand(stopCommand);

			mainForm.addCommand(backCommand);
			mainForm.addCommand(replayCommand);
			StreamingMIDlet.display.setCurrent(mainForm);
		} else if (c == debugCommand) {
			this.showMessage(log.toString());
		} else if (c == adLinkCommand) {
			// Resets the trial count and asks the platform to open the ad link; the app exits
			// whether or not those calls succeed.
			try{
				AdRecordManager.resetTrial();
				StreamingMIDlet.midlet.platformRequest(StreamingMIDlet.adInfo.adLink);
			}catch(Exception e){
			}
			StreamingMIDlet.midlet.notifyDestroyed();
		}
	}


	private void startDataLoader() {
		new Thread(new DataLoaderTask(this)).start();
	}

	/**
	 * Reacts only to END_OF_MEDIA. While data is still arriving, playback continues: in two-player
	 * mode the index flips (0 to 1, 1 to 0) to the player PlayerToggleTask prepared, and in
	 * single-player mode playCurrent rebuilds player 0. Once playbackDone is set, both players are
	 * closed and Back and Replay are offered.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		if (event == PlayerListener.END_OF_MEDIA) {
			ready = true;

			if (!playbackDone) {
				if (!singlePlayer) {
					currentPlayer = (++currentPlayer) % 2;
				}
				playCurrent();
			} else {
				ended = true;
				if (this.player[0] != null) this.player[0].close();
				if (this.player[1] != null) this.player[1].close();

				mainForm.removeCommand(stopCommand);
				mainForm.addCommand(backCommand);
				mainForm.addCommand(replayCommand);
				StreamingMIDlet.display.setCurrent(mainForm);
			}
		}
	}

	private void appendLog(String msg) {
		log.append(msg + "\n");
		System.out.println(msg);
	}

	/**
	 * In two-player mode the current player must already be prepared. Starting it spawns a
	 * PlayerToggleTask that readies the other player with the data buffered by then, unless the
	 * buffer is complete. In single-player mode, player 0 is rebuilt over the current buffer
	 * before each start. With totalLength 50000, currentAvailableData of 49999 or more counts as
	 * complete.
	 */
	private void playCurrent() {
		try {
			if (!singlePlayer) {
				player[currentPlayer].start();
				this.appendLog("player: " + currentPlayer + " is playing ...");

				if (currentAvailableData < totalLength -1) {
					new Thread(new PlayerToggleTask(this)).start();
				} else {
					playbackDone = true;
				}
			} else {
				preparePlayer(0);
				player[0].start();
				this.appendLog("player: " + currentPlayer + " is playing ...");
				if (currentAvailableData >= totalLength -1) {
					playbackDone = true;
				}
			}
		} catch (Exception e){
			showError(e);
		}
	}

	/**
	 * Messages from preparePlayer begin with "Can't". Cutting there drops the exception-class
	 * prefix that toString adds, so "java.lang.Exception: Can't realize..." becomes "Can't
	 * realize...".
	 */
	void showError(Exception e) {
		int failPoint;
		if ((failPoint = e.toString().indexOf("Can't")) != -1)
			showMessage(e.toString().substring(failPoint));
		else
			showMessage(e.toString());
	}

	private void showMessage(String msg) {
		infoForm.deleteAll();
		infoForm.append(msg);
		this.appendLog(msg);
		StreamingMIDlet.display.setCurrent(infoForm);
	}

	/**
	 * Builds a player over bin up to currentAvailableData and positions it to continue playback;
	 * each failing stage is rethrown as a "Can't ..." message. If the new player is longer than
	 * the last known duration, it seeks to that old duration, where the previous data ran out;
	 * otherwise it seeks back to the saved time. Example: old duration 20 s and new 35 s give a
	 * seek to 20 s, and duration becomes 35 s.
	 */
	void preparePlayer(int playerNumber) throws Exception {
		try {
			try {
				ByteArrayInputStream iStream = new ByteArrayInputStream(bin, 0, currentAvailableData);
				// A player already in this slot is closed before it is replaced.
				if (player[playerNumber] != null) {
					player[playerNumber].close();
				}
				player[playerNumber] = Manager.createPlayer(iStream, contentType);
			} catch (Exception e) {
				throw new Exception("Can't createPlayer. Wait for data 100% download and replay.");
			}
			try {
				player[playerNumber].realize();
			} catch (Exception e) {
				throw new Exception("Can't realize. Wait for data 100% download and replay.");
			}
			
			try{
				player[playerNumber].prefetch();
				player[playerNumber].addPlayerListener(this);
			} catch (Exception e) {
				throw new Exception("Can't prefetch. Wait for data 100% download and replay.");
			}

			long currentDuration;
			try{
				currentDuration = player[playerNumber].getDuration();
			} catch (Exception e) {
				throw new Exception("Can't getDuration. Wait for data 100% download and replay.");
			}

			try{
				// If time of new player is more, use the new time, otherwise use old one and prevent to time back
				if (currentDuration > duration) { 
					if (seekable) time = player[playerNumber].setMediaTime(duration);
					else time = 0;
					duration = currentDuration;
				} else {
					if (seekable) time = player[playerNumber].setMediaTime(time);
					else time = 0;
					duration = currentDuration;
				}
			} catch (Exception e) {
				seekable = false;
				appendLog("Can't setMediaTime, continue ...");
			}
			
			if (timerEnabled) {
				ended = false;
				// The gauge period is the whole current duration, not a fraction of it.
				milliseconds = duration / 1000; // convert to ms
				startGaugeTimer(milliseconds);
			}
			
			this.appendLog("preFetch - len: " + currentAvailableData + " player: " + playerNumber + " duration(msec): " + time/1000 + " - " + duration/1000);
		} catch (Exception e) {
			throw e;
		}
	}

	Gauge getPlayGauge() {
		return trackingGauge;
	}

	boolean isReady() {
		return ready;
	}

	long getSegmentMillis() {
		return milliseconds;
	}

	void restartTimer(long period) {
		startTimer(period);
	}

	boolean isPlaybackEnded() {
		return ended;
	}

	void restartGaugeTimer(long period) {
		startGaugeTimer(period);
	}

	int getCurrentPlayer() {
		return currentPlayer;
	}

	// Replays the whole buffered data with the first player
	void startFirstPlayer() {
		try {
			ready = false;
			trackingGauge.setValue(1);
			ByteArrayInputStream iStream = new ByteArrayInputStream(bin, 0, currentAvailableData);
			player[0] = Manager.createPlayer(iStream, contentType);
			player[0].realize();
			player[0].prefetch();
			duration = player[0].getDuration();
			if (duration <= 0) {
				ready = true;
			}
			player[0].addPlayerListener(this);
			// Splits the duration into totalSteps periods, e.g. 60,000,000 µs with 4 steps gives
			// 60,000 ms / 4 = 15,000 ms; Math.max guards a step count of zero.
			milliseconds = duration / 1000 / Math.max(1, totalSteps);
			startTimer(milliseconds);
			player[0].start();
		} catch (Exception e) {
			showError(e);
		}
	}

	// Reads the media in chunks of DATACHUNK bytes and starts playback after the first chunk
	void downloadData() {
		DataInputStream iStream = null;
		HttpConnection connection = null;
		try {
			// A network source must answer 200 with a known content length because the whole file
			// is buffered at once; a resource uses available() as its length.
			if (fromNetwork) {
				connection = (HttpConnection) Connector.open(mediaUri, Connector.READ);
				connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0   Configuration/CLDC-1.0");
				connection.setRequestMethod(HttpConnection.GET);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				int responseCode = connection.getResponseCode();
				if (responseCode != HttpConnection.HTTP_OK) {
					throw new Exception("HTTP Response Code = " + responseCode);
				}
				totalLength = (int) connection.getLength();
				if (totalLength < 0) {
					throw new Exception("Can't support content length " + totalLength);
				}
				iStream = connection.openDataInputStream();
			} else {
				iStream = new DataInputStream(getClass().getResourceAsStream(mediaUri));
				totalLength = iStream.available();
			}
			String memoryInfo = "FM: " + Runtime.getRuntime().freeMemory() + "\nMS: " + totalLength;
			this.appendLog(memoryInfo);
			// Memory is collected before allocating the full-length buffer; if the allocation
			// fails, the OutOfMemoryError handler reports free memory and the size.
			System.gc();
			Runtime.getRuntime().gc();
			bin = new byte[totalLength];
			// Example: 50,000 bytes gives 4 full steps (48,000 bytes) plus a 2,000-byte remainder
			// read after the loop; the gauges run up to totalSteps + 1 = 5.
			totalSteps = totalLength / DATACHUNK;
			this.appendLog("type: " + contentType + " total length: " + totalLength + " totalSteps: " + totalSteps + " stepLength: " + DATACHUNK);

			loadingGauge = new Gauge("Load Data", false, totalSteps + 1, 1);
			trackingGauge = new Gauge("Play Audio", false, totalSteps + 1, 0);
			mainForm.append(loadingGauge);
			mainForm.append(trackingGauge);
			mainForm.append(memoryInfo);

			for (int i = 0; i < totalSteps; i++) {
				// Stop is honoured only between chunks; returning still runs the finally block
				// that closes the stream.
				if (stopped) {
					return;
				}
				loadingGauge.setValue(i + 1);
				int offset = DATACHUNK * i;
				iStream.readFully(bin, offset, DATACHUNK);
				currentAvailableData = offset + DATACHUNK;
				this.appendLog("currentAvailableData: " + currentAvailableData);
				// Two-player mode must prepare player 0 here because playCurrent only starts an
				// already prepared player; single-player mode prepares inside playCurrent.
				if (i == 0) {
					if (singlePlayer) {
						playCurrent();
					} else {
						preparePlayer(0);
						playCurrent();
					}
				} else {
					timerEnabled = false;
				}
				if (!fromNetwork) {
					Thread.sleep(interval);
				}
			}

			loadingGauge.setValue(totalSteps + 1);
			int offset = totalSteps * DATACHUNK;
			int remaining = totalLength - offset;
			iStream.readFully(bin, offset, remaining);
			currentAvailableData = offset + remaining;
			this.appendLog("currentAvailableData: " + currentAvailableData);
			// A file shorter than one chunk has no loop steps, so playback starts only here, with
			// the whole file.
			if (totalSteps == 0) {
				if (!singlePlayer) preparePlayer(0);
				playCurrent();
			}
		} catch (Exception e) {
			showError(e);
		} catch (OutOfMemoryError e) {
			showMessage("OutOfMemoryError - FM: " + Runtime.getRuntime().freeMemory() + "\nMS: " + totalLength);
		} finally {
			try {
				if (iStream != null) iStream.close();
				if (connection != null) connection.close();
			} catch (Exception e) {
			}
		}
	}
		
}
