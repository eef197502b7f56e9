import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The first start in Russian with the bundled data, then the second start */
public class StartTest {
	@BeforeClass
	public static void startPhone() throws Exception
	{
		Phone.start();
	}

	@Test
	public void firstStartThenSecondStart() throws Exception
	{
		// With no settings saved the chooser follows the splash; it lists languages.txt
		Phone.waitFor(() -> Phone.current() instanceof List);
		final List chooser = (List) Phone.current();
		assertEquals("ru Русский", chooser.getString(1));
		// Русский; the right key taught first, so every later key follows what was taught
		Phone.press("DOWN", "SELECT");
		Phone.waitForScreen("левую софт-клавишу");
		Phone.press("SOFT2", "SOFT1");
		assertEquals(-7, SniperPoint.leftSoftKey);
		assertEquals(-6, SniperPoint.rightSoftKey);
		Phone.waitForScreen("Обновить данные?");
		// Cancel keeps the bundled English data
		Phone.command("Отмена");
		Phone.waitFor(Phone::onMainScreen);
		String screen = Phone.screen();
		assertTrue(screen, screen.contains("[Web]\nNews\nImages") && screen.contains("All Categories")
				&& screen.contains("World") && screen.contains("Категория:"));

		// The next start goes straight to the main screen with the same choices
		SniperPoint.leftSoftKey = -6;
		SniperPoint.rightSoftKey = -7;
		Phone.restart();
		final long start = System.currentTimeMillis();
		Phone.waitForScreen("Загрузка...");
		Phone.waitFor(Phone::onMainScreen);
		assertTrue(System.currentTimeMillis() - start > 1500);
		screen = Phone.screen();
		assertTrue(screen, screen.contains("[Web]\nNews\nImages") && screen.contains("Регион:"));
		assertEquals(-7, SniperPoint.leftSoftKey);
		// the taught left key, here the right soft key, opens the category picker
		Phone.press("DOWN", "DOWN", "SOFT2");
		Phone.waitForScreen("Computers");

		// Any key on the splash opens the chooser at once
		Phone.restart();
		final long again = System.currentTimeMillis();
		Phone.press("1");
		Phone.waitFor(() -> Phone.current() instanceof List);
		assertTrue(System.currentTimeMillis() - again < 1000);
	}

	@Test
	public void settingsOfAnotherVersionAreRefusedAndTheChooserOpens() throws Exception
	{
		SniperPoint.languageCode = "en".toCharArray();
		SniperPoint.saveSettings();
		final RecordStore store = RecordStore.openRecordStore("settings", false);
		final byte[] data = store.getRecord(1);
		data[3] = 4;
		store.setRecord(1, data, 0, data.length);
		store.closeRecordStore();
		Phone.restart();
		Phone.waitFor(() -> Phone.current() instanceof List);
	}

	@Test
	public void aBundleKeepsItsLastLineWithoutALineBreak() throws Exception
	{
		Localization.loadBundle("/bundle-without-newline.txt");
		assertEquals("one", Localization.getString("First"));
		assertEquals("a=b", Localization.getString("Second"));
		assertEquals("entry", Localization.getString("Last"));
		Localization.loadBundle("/messages-en.txt");
	}
}
