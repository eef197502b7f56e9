import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main screen, its pickers and its alerts, with the bundled English data */
public class MainScreenTest {
	@BeforeClass
	public static void startPhone() throws Exception
	{
		Phone.start();
		Phone.firstStart(0, "Cancel");
		Phone.waitFor(Phone::onMainScreen);
	}

	@Test
	public void typeSwitchFallsBackToTheRootsAndPickersShowWhatTheTypeCovers() throws Exception
	{
		// The left key expands, down moves, FIRE or the right key selects
		Phone.focus(2);
		Phone.press("SELECT");
		Phone.waitForScreen("Category");
		assertEquals("[All Categories, Computers, Science, Sports]", Phone.rows());
		Phone.press("DOWN", "SOFT1", "DOWN", "SELECT");
		Phone.waitFor(Phone::onMainScreen);
		assertTrue(Phone.screen().contains("Category:\nSoftware"));
		Phone.focus(3);
		Phone.press("SOFT1");
		Phone.waitForScreen("Region");
		Phone.press("DOWN", "SOFT1", "DOWN", "SOFT1", "DOWN");
		assertEquals("[World, Europe, Germany, Berlin, France, Asia, America]", Phone.rows());
		Phone.press("SOFT2");
		Phone.waitFor(Phone::onMainScreen);
		assertTrue(Phone.screen().contains("Region:\nBerlin"));

		// News does not cover Software, so the category falls back; Berlin stays
		Phone.focus(0);
		Phone.press("RIGHT");
		String s = Phone.screen();
		assertTrue(s, s.contains("Web\n[News]\nImages") && s.contains("All Categories") && s.contains("Berlin"));
		Phone.focus(2);
		Phone.press("SELECT");
		Phone.waitForScreen("Category");
		assertEquals("[All Categories, Science, Sports]", Phone.rows());
		Phone.press("SELECT");
		Phone.focus(0);
		Phone.press("RIGHT");
		s = Phone.screen();
		assertTrue(s, s.contains("[Images]") && s.contains("World"));
		Phone.press("RIGHT");
		assertTrue(Phone.screen().contains("[Web]"));
		Phone.press("LEFT");
		assertTrue(Phone.screen().contains("[Images]"));
		Phone.press("RIGHT");
	}

	@Test
	public void pickerCollapsesAndWraps() throws Exception
	{
		Phone.focus(2);
		Phone.press("SELECT");
		Phone.waitForScreen("Category");
		Phone.press("DOWN", "SOFT1");
		assertEquals("[All Categories, Computers, Software, Hardware, Science, Sports]", Phone.rows());
		assertTrue(Phone.screen().contains("Collapse"));
		Phone.press("SOFT1");
		assertEquals("[All Categories, Computers, Science, Sports]", Phone.rows());
		assertTrue(Phone.screen().contains("Expand"));
		Phone.press("UP", "UP");
		Phone.press("SELECT");
		Phone.waitFor(Phone::onMainScreen);
		assertTrue(Phone.screen().contains("Category:\nSports"));
		// collapsing Europe takes the rows of its expanded Germany too, so down goes on to Asia
		Phone.focus(3);
		Phone.press("SELECT");
		Phone.waitForScreen("Region");
		Phone.press("DOWN", "SOFT1", "DOWN", "SOFT1", "UP", "SOFT1", "DOWN", "SOFT2");
		Phone.waitFor(Phone::onMainScreen);
		assertTrue(Phone.screen().contains("Region:\nAsia"));
	}

	@Test
	public void multiTapEditsTheQueryAndTheEditorTakesOrKeepsIt() throws Exception
	{
		Phone.focus(1);
		Phone.press("2", "2");
		assertEquals("b", SearchCanvas2.getQuery(SniperPoint.mainScreen));
		// another key commits the pending character
		Phone.press("3");
		assertEquals("bd", SearchCanvas2.getQuery(SniperPoint.mainScreen));
		// after the pause, once the pending character shows committed, the same key starts a new one
		Phone.waitForScreen("bd\nCategory:");
		Phone.press("3");
		assertEquals("bdd", SearchCanvas2.getQuery(SniperPoint.mainScreen));
		Phone.press("9", "9", "9", "9", "9");
		assertEquals("bdd9", SearchCanvas2.getQuery(SniperPoint.mainScreen));
		// the clear key deletes left of the caret, the pending character first
		Phone.press("BACK_SPACE");
		assertEquals("bdd", SearchCanvas2.getQuery(SniperPoint.mainScreen));
		Phone.press("LEFT", "BACK_SPACE", "*", "#");
		assertEquals("b* d", SearchCanvas2.getQuery(SniperPoint.mainScreen));

		// FIRE opens the editor on the query; OK takes its text
		Phone.press("SELECT");
		Phone.waitFor(() -> Phone.current() instanceof SettingsTextBox);
		SettingsTextBox editor = (SettingsTextBox) Phone.current();
		assertEquals("b* d", editor.getString());
		editor.setString("hello world");
		Phone.command("OK");
		Phone.waitFor(Phone::onMainScreen);
		assertEquals("hello world", SearchCanvas2.getQuery(SniperPoint.mainScreen));
		assertTrue(Phone.screen().contains("hello world"));
		// the left key opens it too; Cancel keeps the old query
		Phone.press("SOFT1");
		Phone.waitFor(() -> Phone.current() instanceof SettingsTextBox);
		((SettingsTextBox) Phone.current()).setString("other");
		Phone.command("Cancel");
		Phone.waitFor(Phone::onMainScreen);
		assertEquals("hello world", SearchCanvas2.getQuery(SniperPoint.mainScreen));
	}

	@Test
	public void leftKeyOnTheTypeBarExitsAndAFatalErrorAlertExits() throws Exception
	{
		// The left key on the type bar exits
		Phone.focus(0);
		Phone.press("SOFT1");
		Phone.waitFor(Phone::exited);
		Phone.restart();
		Phone.waitFor(Phone::onMainScreen);

		// More info shows the exception; Exit after a fatal error closes the application
		SniperPoint.showFatalError("Broken", new IllegalStateException("no screen"));
		Phone.waitFor(() -> Phone.current() instanceof Alert);
		Alert alert = (Alert) Phone.current();
		assertEquals("Fatal error", alert.getTitle());
		Phone.command("More info");
		assertEquals("java.lang.IllegalStateException: no screen", alert.getString());
		Phone.command("Exit");
		Phone.waitFor(Phone::exited);
		Phone.restart();
		Phone.waitFor(Phone::onMainScreen);
	}
}
