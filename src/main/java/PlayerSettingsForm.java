/*
 * Lets the user choose one or two players, stores the choice in StreamingMIDlet.singlePlayer when
 * Set is pressed, and then returns to the previous screen. The form makes itself the current
 * screen as soon as it is constructed.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class PlayerSettingsForm extends Form implements CommandListener {
	private Command setCommand = new Command("Set", Command.BACK, 1);
	private ChoiceGroup player;
	private static final String[] playerOptions = {"One Player", "Two Players"};
	private Displayable backScreen;
	private Display display;
	
	public PlayerSettingsForm(Displayable backScreen, boolean singlePlayer) {
		super("Setting");
		this.backScreen = backScreen;
		this.player = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE, playerOptions, null);
		
		append(new StringItem("Note: ", "Your phone may not support two players simultaneously."));
		append(player);
		
		addCommand(setCommand);
		setCommandListener(this);
		
		// Preselects the current mode: index 0 for one player, index 1 for two.
		if (singlePlayer) {
			player.setSelectedIndex(0,true);
		} else {
			player.setSelectedIndex(1,true);
		}
		
		display = StreamingMIDlet.display;
		display.setCurrent(this);
	}
	
	public final void commandAction(Command c, Displayable s) {
		if (c == setCommand) {
			// Any selection other than index 0 means two players; the change reaches only audio
			// forms created afterwards, since each copies the flag.
			if (player.getSelectedIndex() == 0) {
				StreamingMIDlet.singlePlayer = true;
			} else {
				StreamingMIDlet.singlePlayer = false;
			}
			display.setCurrent(backScreen);
		}      
	}

	
}
