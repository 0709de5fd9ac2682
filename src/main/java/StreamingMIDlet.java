/*
 * Runs the application's main menu and its activation gate. startApp asks AdRecordManager for the
 * trial status, then shows either the options list or an activation form that may carry an ad
 * image. Both paths feed the two commandAction methods, which launch the audio, video and settings
 * forms, build the About screen, check activation codes, or follow the ad link and exit. The
 * static display, midlet and singlePlayer fields are shared with the player forms, and startApp
 * must set display before any screen is shown. Two static helpers map a file extension to a MIME
 * type and confirm that the device lists that type.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public class StreamingMIDlet extends MIDlet implements CommandListener, ItemCommandListener {
    private Command selectCommand;
    private List optionsList;
    private AudioPlayerForm audioPlayer;
    private VideoPlayForm videoPlayer;
    /**
     * Shared playback-mode flag. VideoPlayForm copies it when it is constructed, so a change only
     * affects forms created afterwards.
     */
    public static boolean singlePlayer = true;
    /**
     * Set in startApp and cleared in destroyApp; the player forms use it to switch screens.
     */
    public static Display display;
	/**
	 * Set by the constructor; the item commandAction calls platformRequest through it.
	 */
	public static MIDlet midlet;
    private Form activationForm;
    private TextField activationCode;
    /**
     * Holds whatever the trial check returned; on the activation path, that value is shown as the
     * product id and passed to digitsOf.
     */
    private static String pid; // product id
    /**
     * The ad chosen for the activation screen, or null when there is none; its adLink is opened by
     * the item command.
     */
    public static AdInfo adInfo = null;
    private Command activateCommand = new Command("Activate", Command.ITEM, 2);
    private Command exitCommand = new Command("Exit", Command.EXIT, 1);
    private Command backCommand = new Command("Back", Command.BACK, 2);
    private Command adLinkCommand = new Command("AdLink", Command.ITEM, 2);

    public StreamingMIDlet() {
		StreamingMIDlet.midlet = this;
        // Any exception in this block, such as a missing icon resource, ends the setup silently
        // and skips the remaining steps.
        try {
            Image commandIcon = Image.createImage("/icons/command.png");
            Image settingIcon = Image.createImage("/icons/setting.png");
            Image demoIcon = Image.createImage("/icons/demo.png");
            Image aboutIcon = Image.createImage("/icons/about.png");
            selectCommand = new Command("Select", Command.ITEM, 1);
            optionsList = new List("OPTIONS", Choice.IMPLICIT);
            optionsList.append("Play Audio", commandIcon);
            optionsList.append("Play Video", commandIcon);
            optionsList.append("Setting", settingIcon);
            optionsList.append("Demo Audio", demoIcon);
            optionsList.append("Demo Video", demoIcon);
            optionsList.append("About", aboutIcon);
            // Makes item selection fire selectCommand instead of List.SELECT_COMMAND, which is why
            // commandAction tests for selectCommand.
            optionsList.setSelectCommand(selectCommand);
            optionsList.setCommandListener(this);
            optionsList.addCommand(selectCommand);
            optionsList.addCommand(exitCommand);
        } catch (Exception e) {
        }
    }

    public void startApp() {
        // startApp can run again after a pause, so the Display is fetched once and then reused.
        if (display == null) {
            display = Display.getDisplay(this);
        }

        // When the returned status is OK or TRIAL, the menu opens directly; any other value stays
        // in pid and drives the activation form.
        if ((pid = AdRecordManager.checkTrialStatus(true)) == "OK" ||
			pid == "TRIAL") {
			display.setCurrent(optionsList);
		} else {
            StreamingMIDlet.adInfo = AdRecordManager.selectAd(pid, 2);
            activationForm = new Form("Activation");
			// show ads
			if (StreamingMIDlet.adInfo != null) {
				// A hyperlink image whose default command is adLinkCommand, so activating it
				// reaches the item commandAction and opens the ad link.
				ImageItem ii = new ImageItem(null,
					StreamingMIDlet.adInfo.image, Item.LAYOUT_CENTER, null, Item.HYPERLINK);
				ii.setItemCommandListener(this);
				ii.setDefaultCommand(adLinkCommand);
				activationForm.append(ii);
			}
            // A numeric field capped at 8 characters, matching the exact-length check in
            // commandAction.
            activationCode = new TextField("Activation Code: ", "", 8,
                TextField.NUMERIC);
            activationForm.append(activationCode);
			activationForm.append(new StringItem(null, "PID: " + pid + "\n"));
			activationForm.append("Like this product? Buy the activation code $1.99 from http://www.streaming.example");
            activationForm.addCommand(activateCommand);
            activationForm.addCommand(exitCommand);
            activationForm.setCommandListener(this);
            display.setCurrent(activationForm);
		}
    }

    public void pauseApp() {
    }

    /**
     * Drops the shared Display reference; startApp fetches it again if the MIDlet is restarted.
     */
    public void destroyApp(boolean unconditional) {
        display = null;
        System.gc();
    }

    /**
     * Handles hyperlink items. The ad image and the About screen's site link both use
     * adLinkCommand, so both open adInfo.adLink.
     */
    public void commandAction(Command c, Item i) {
		if (c == adLinkCommand) {
			// Any exception from resetting the trial or from the platform request is ignored, and
			// the MIDlet exits either way.
			try {
				AdRecordManager.resetTrial();
				midlet.platformRequest(adInfo.adLink);
			} catch (Exception ex) {
				
			}
			this.destroyApp(true);
			this.notifyDestroyed();
		}
	}

    /**
     * Dispatches screen commands: menu choices (matched by the text of the selected entry), Back,
     * Exit and Activate.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == selectCommand) {
            String option = optionsList.getString(optionsList.getSelectedIndex());
            // The player forms get optionsList as their return screen. The boolean selects network
            // input (true) or the bundled demo list (false), as VideoPlayForm's constructor shows.
            if (option == "Play Audio") {
                audioPlayer = new AudioPlayerForm(optionsList, true);
            } else if (option == "Play Video") {
                videoPlayer = new VideoPlayForm(optionsList, true);
            } else if (option == "Setting") {
                PlayerSettingsForm settings = new PlayerSettingsForm(optionsList, singlePlayer);
            } else if (option == "Demo Audio") {
                audioPlayer = new AudioPlayerForm(optionsList, false);
            } else if (option == "Demo Video") {
                videoPlayer = new VideoPlayForm(optionsList, false);
            } else if (option == "About") {
                // Builds the About screen, including the content types and protocols the device's
                // media API reports.
                Form f = new Form("About");
                StringItem si;
                si = new StringItem(" J2MEStreaming v1.1 ", null);
                si.setLayout(Item.LAYOUT_CENTER);
                f.append(si);
                f.append(new StringItem("Author: ", "Alex Sample"));
                f.append(new StringItem("Date: ", "June 30, 2007\n"));
                StringItem site = new StringItem(null,
                    "http://www.streaming.example\n", Item.HYPERLINK);
                site.setItemCommandListener(this);
                site.setDefaultCommand(adLinkCommand);
                f.append(site);
                f.append(new StringItem(null,"=================\n"));
                // Passing null asks Manager for every content type and every protocol the device
                // supports.
                String cstr[] = Manager.getSupportedContentTypes(null);
                String pstr[] = Manager.getSupportedProtocols(null);
                f.append(new StringItem(null,"SupportedContentTypes\n"));
                for (int j = 0; j < cstr.length; j++) {
                    f.append(new StringItem(null,cstr[j]+", "));
                }
                f.append(new StringItem(null,"\nSupportedProtocols\n"));
                for (int j = 0; j < pstr.length; j++) {
                    f.append(new StringItem(null,pstr[j]+", "));
                }
                f.append(new StringItem(null,"\nStreamableContent\n"));
                // If the streamable.contents property is not defined, getProperty returns null and
                // the item has no text.
                f.append(new StringItem(null,System.
                    getProperty("streamable.contents")));
                f.addCommand(backCommand);
                f.setCommandListener(this);
                display.setCurrent(f);
            }
        } else if (c == backCommand) {
            // Back from the About screen returns to the menu.
            display.setCurrent(optionsList);
        } else if (c == exitCommand) {
            destroyApp(false);
            notifyDestroyed();
        } else if (c == activateCommand) {
            boolean vsucc = false;
            // size counts the characters entered, so anything other than exactly 8 digits is
            // rejected before the code is compared.
            if (activationCode.size() != 8) {
                Alert alert = new Alert("Activation Code",
                    "Activation Code should be 8 digits",
                        null, AlertType.ERROR);
                alert.setTimeout(3000);
                // An Alert passed to setCurrent shows for its timeout (3000 ms here) and then
                // returns to the activation form.
                display.setCurrent(alert);
            } else {
                String icode = activationCode.getString();
                // The expected code is derived from pid by AdRecordManager.digitsOf, and the entry
                // must equal it exactly; a match stores the record and opens the menu.
                String vcode = AdRecordManager.digitsOf(pid);
                if (icode.equals(vcode)) {
                    AdRecordManager.saveTrialRecord(pid, vcode, 50);
					vsucc = true;
                } else {
					vsucc = false;
				}
                
				if (vsucc) {
                    display.setCurrent(optionsList);
                } else {
                    Alert alert = new Alert("Activation Code",
                        "Invalid activation code", null, AlertType.ERROR);
                    alert.setTimeout(2000);
                    display.setCurrent(alert);
                }
            }
        }
    }

    /**
     * Passes when any supported type contains the given string, because indexOf is a substring
     * test. For example, video/mpeg passes if the device lists video/mpeg or a longer entry
     * containing it. Throws when nothing matches, including when the device reports no types.
     */
    public static void checkContentType(String type) throws Exception {
        String[] contentTypes = Manager.getSupportedContentTypes(null);
        boolean support = false;
        int i = 0;
        for (i = 0; i < contentTypes.length; i++) {
            if (contentTypes[i].indexOf(type) != -1) {
                support = true;
                break;
            }
        }
        if (!support) {
            throw new Exception("Can't support type " + type);
        }
    }

    /**
     * Chooses the type from the last four characters only, lowercased, so the URL must end with a
     * dot and a three-letter extension. For example, /video/test.3gp gives .3gp and video/3gpp,
     * while clip.mpg?x=1 gives ?x=1 and throws.
     */
    public static String getMimeType(String url) throws Exception {
        // For a URL shorter than four characters, substring throws
        // StringIndexOutOfBoundsException.
        String ext = url.substring(url.length() - 4).toLowerCase();
        String type = null;
        // Both .mpg and .avi map to video/mpeg.
        if (ext.equals(".mpg") || ext.equals(".avi")) {
            type = "video/mpeg";
        } else if (ext.equals(".mid") || ext.equals(".kar")) {
            type = "audio/midi";
        } else if (ext.equals(".jts")) {
            type = "audio/x-tone-seq";
        } else if (ext.equals(".amr")) {
            type = "audio/amr";
        } else if (ext.equals(".awb")) {
            type = "audio/amr-wb";
        } else if (ext.equals(".gif")) {
            type = "image/gif";
        } else if (ext.equals(".mp3")) {
            type = "audio/mp3";
        } else if (ext.equals(".3gp")) {
            type = "video/3gpp";
        } else if (ext.equals(".mp4")) {
            type = "video/mp4";
        } else {
            throw new Exception("Can't support extention " + ext);
        }
        return type;
    }
}
