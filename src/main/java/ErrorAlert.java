/*
 * Displays an error alert with an Exit command, plus a More Info command when a Throwable is
 * given. More Info replaces the alert text with the throwable's toString(). Any other command
 * either ends the MIDlet, when SniperPoint.fatalError is set, or returns to SniperPoint.mainScreen
 * if one exists.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class ErrorAlert extends Alert implements CommandListener {
	private Command moreInfoCommand;
	private Command exitCommand;
	private Throwable error;
	private final SniperPoint midlet;

	public ErrorAlert(final SniperPoint midlet, final String title,
			final String message, final AlertType type, final Throwable error)
	{
		super(title, message, null, type);
		this.midlet = midlet;
		this.error = error;
		moreInfoCommand = new Command(Localization.getString("CmdMoreInfo"), Command.HELP, 1);
		exitCommand = new Command(Localization.getString("CmdExit"), Command.EXIT, 1);
		if (error != null)
			addCommand(moreInfoCommand);
		addCommand(exitCommand);
		setCommandListener(this);
	}

	public final void commandAction(final Command command, final Displayable displayable)
	{
		if (command == moreInfoCommand && error != null) {
			// A timed alert gets five seconds so the detail text can be read before it closes; an
			// alert set to FOREVER keeps waiting for a command.
			if (this.getTimeout() != Alert.FOREVER)
				this.setTimeout(5000);
			this.setString(error.toString());
		} else {
			if (SniperPoint.fatalError) {
				midlet.exitApp();
			} else {
				if (SniperPoint.mainScreen != null)
					SniperPoint.display.setCurrent(SniperPoint.mainScreen);
			}
		}
	}
}
