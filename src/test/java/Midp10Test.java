import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A MIDP 1.0 phone (microedition.profiles unset), in a JVM of its own */
public class Midp10Test {
	@Test
	public void commandsTakeThePlaceOfDrawnLabels() throws Exception
	{
		Phone.startServer();
		Phone.start();
		Phone.waitFor(() -> Phone.current() instanceof javax.microedition.lcdui.List);
		// Without full-screen support, firstStart would skip the soft-key teaching screen; this
		// test presses SELECT on the language list itself.
		assertFalse(SniperPoint.fullScreenSupported);
		// the language choice goes straight to the update screen
		Phone.press("SELECT");
		Phone.waitFor(() -> Phone.current() instanceof UpdateScreen);
		assertEquals("[Cancel, OK]", Phone.commands());
		Phone.command("OK");
		Phone.waitFor(Phone::onMainScreen);

		// On the type bar the only command is Exit, and the painted screen no longer shows it as a
		// label.
		assertEquals("[Exit]", Phone.commands());
		assertFalse(Phone.screen().contains("Exit"));
		Phone.focus(1);
		assertEquals("[Edit]", Phone.commands());
		Phone.command("Edit");
		Phone.waitFor(() -> Phone.current() instanceof SettingsTextBox);
		((SettingsTextBox) Phone.current()).setString("phone");
		Phone.command("OK");
		Phone.waitFor(Phone::onMainScreen);
		// With a query set, Search joins the row's own command; on the category row Select
		// replaces Edit.
		assertEquals("[Edit, Search]", Phone.commands());
		Phone.press("DOWN");
		assertEquals("[Search, Select]", Phone.commands());

		// the picker: Collapse on the expanded root, Expand on a closed item, Select
		Phone.command("Select");
		Phone.waitFor(() -> Phone.current() instanceof TreeMenuCanvas);
		assertEquals("[Collapse, Select]", Phone.commands());
		Phone.press("DOWN");
		assertEquals("[Expand, Select]", Phone.commands());
		Phone.command("Expand");
		assertEquals("[Collapse, Select]", Phone.commands());
		assertTrue(Phone.rows().contains("Software"));
		Phone.command("Select");
		Phone.waitFor(Phone::onMainScreen);
		assertTrue(Phone.screen().contains("Category:\nComputers"));

		// Row 4 is the box; Toggle checks it, so the search below sends t=5000, the long timeout.
		Phone.focus(4);
		assertEquals("[Search, Toggle]", Phone.commands());
		Phone.command("Toggle");
		Phone.command("Search");
		Phone.waitFor(() -> Phone.current() == SniperPoint.resultsScreen && SniperPoint.resultsScreen != null);
		// Category 2 is Computers, picked in the tree above; region 1 is the default.
		assertTrue(Phone.serverLog.lastElement().toString().contains("it=1&c=2&r=1&t=5000"));
		assertTrue(Phone.commands().contains("Exit"));
		// Exit on the results screen only returns to the main screen; only the type bar's Exit
		// ends the MIDlet.
		Phone.command("Exit");
		Phone.waitFor(Phone::onMainScreen);
		Phone.focus(0);
		assertEquals("[Exit, Search]", Phone.commands());
		Phone.command("Exit");
		Phone.waitFor(Phone::exited);
	}
}
