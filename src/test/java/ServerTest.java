import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

/** Download, search, results and errors against the search server's stand-in, in Russian */
public class ServerTest {
	@BeforeClass
	public static void startPhone() throws Exception
	{
		Phone.startServer();
		Phone.start();
		downloadRussian();
	}

	static void downloadRussian() throws Exception
	{
		Phone.firstStart(1, "OK");
		Phone.waitFor(Phone::onMainScreen);
	}

	static String lastRequest()
	{
		return (String) Phone.serverLog.lastElement();
	}

	static void waitForResults() throws Exception
	{
		Phone.waitFor(() -> Phone.current() == SniperPoint.resultsScreen && SniperPoint.resultsScreen != null);
	}

	/** The settings store's version, which each save raises */
	static int settingsVersion() throws Exception
	{
		final RecordStore store = RecordStore.openRecordStore("settings", false);
		final int version = store.getVersion();
		store.closeRecordStore();
		return version;
	}

	/** Waits for the threads running this method to end */
	static void joinThreads(final String method) throws Exception
	{
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (Arrays.toString(t.getStackTrace()).contains(method))
				t.join(15000);
		Phone.settle();
	}

	@Test
	public void downloadBringsTheLanguageDataInOrderAndSavesIt() throws Exception
	{
		final Vector data = new Vector();
		for (int i = 0; i < Phone.serverLog.size(); i++)
			if (((String) Phone.serverLog.elementAt(i)).startsWith("GET /_tojava/"))
				data.addElement(Phone.serverLog.elementAt(i));
		assertEquals("[GET /_tojava/loaddata.php?type=cats&lang=ru, GET /_tojava/loaddata.php?type=regs&lang=ru,"
				+ " GET /_tojava/main_file.php?lang=ru]", data.subList(data.size() - 3, data.size()).toString());
		String screen = Phone.screen();
		assertTrue(screen, screen.contains("[Веб]\nНовости\nКартинки") && screen.contains("Все категории"));
		Phone.focus(2);
		Phone.press("SELECT");
		Phone.waitForScreen("Категория");
		assertEquals("[Все категории, Компьютеры, Наука, Спорт, Путешествия]", Phone.rows());
		Phone.press("SELECT");
		SniperPoint.loadSettings();
		assertEquals("Картинки", SniperPoint.types[2].name);
		assertEquals("Весь мир", SniperPoint.worldRegion.name);
	}

	@Test
	public void searchShowsTheAnswerAndPagesOn() throws Exception
	{
		// Type, category, region, timeout, session, offset and the escaped query go out
		Phone.search("phone");
		waitForResults();
		assertEquals("GET /cgi-bin/search?it=1&c=1&r=1&t=2000&sid=" + SniperPoint.sessionId
				+ "&p=0&q=%70%68%6F%6E%65", lastRequest());
		int searches = 0;
		for (int i = 0; i < Phone.serverLog.size(); i++)
			if (((String) Phone.serverLog.elementAt(i)).startsWith("GET /cgi-bin/search")
					&& !((String) Phone.serverLog.elementAt(i)).contains("&qid="))
				searches++;
		String screen = Phone.screen();
		assertTrue(screen, screen.contains("Страница 1 (3 / 7) >\n")
				&& screen.contains("*Phone software guide*\nHow to install") && screen.contains("*phone,* with")
				&& screen.contains("http://phones.example.org\n"));

		// Right and left step through the loaded entries; past the last the next page comes
		Phone.press("RIGHT", "RIGHT");
		assertTrue(Phone.screen().contains("< Страница 3 (3 / 7)\n"));
		Phone.press("RIGHT");
		Phone.waitForScreen("< Страница 4 (6 / 7) >");
		assertTrue(lastRequest(), lastRequest().contains("&qid=q" + searches + "&sid=" + SniperPoint.sessionId
				+ "&p=3&"));
		Phone.press("LEFT");
		assertTrue(Phone.screen().contains("< Страница 3 (6 / 7) >"));

		// down and up scroll an entry taller than the screen, then step on
		Phone.press("RIGHT", "RIGHT");
		assertTrue(Phone.screen().contains("*Java programming*\nWrite Java"));
		Phone.press("DOWN", "DOWN");
		screen = Phone.screen();
		assertTrue(screen, screen.contains("< Страница 5 (6 / 7) >") && !screen.contains("Write Java")
				&& screen.contains("MIDlet"));
		Phone.press("UP", "UP");
		assertTrue(Phone.screen().contains("Write Java"));
		Phone.press("UP");
		assertTrue(Phone.screen().contains("Страница 4 (6 / 7)"));

		// The right key asks the phone to open the entry's link
		Phone.press("SOFT2");
		Phone.waitFor(() -> Phone.requestedUrls.toString().contains("http://sport.example.fr/results"));

		// the last page: no arrow and no further request
		Phone.press("RIGHT", "RIGHT", "RIGHT");
		Phone.waitForScreen("< Страница 7 (7 / 7)\n");
		final int requests = Phone.serverLog.size();
		Phone.press("RIGHT");
		assertTrue(Phone.screen().contains("Страница 7 (7 / 7)"));
		assertEquals(requests, Phone.serverLog.size());

		// The left key goes back to the main screen
		Phone.press("SOFT1");
		Phone.waitFor(Phone::onMainScreen);
	}

	@Test
	public void checkedCompleteSearchSendsTheLongTimeout() throws Exception
	{
		Phone.focus(4);
		Phone.press("SELECT");
		Phone.search("radio");
		waitForResults();
		assertTrue(lastRequest().contains("&t=5000&"));
		Phone.press("SOFT1");
		Phone.focus(4);
		Phone.press("SOFT1");
		Phone.search("radio");
		waitForResults();
		assertTrue(lastRequest().contains("&t=2000&"));
		Phone.press("SOFT1");
	}

	@Test
	public void emptyNoMatchAndNonAsciiQueries() throws Exception
	{
		// an empty query does nothing
		final int requests = Phone.serverLog.size();
		Phone.search("");
		assertTrue(Phone.current() == SniperPoint.mainScreen);
		assertEquals(requests, Phone.serverLog.size());
		// a word that matches nothing shows an empty page
		Phone.search("nothing");
		waitForResults();
		assertTrue(Phone.screen().contains("Страница 1 (0 / 0)\n"));
		Phone.press("SOFT1");
		// UTF-8 bytes go out %HH-escaped
		Phone.search("телефон");
		waitForResults();
		assertTrue(lastRequest().endsWith("&q=%D1%82%D0%B5%D0%BB%D0%B5%D1%84%D0%BE%D0%BD"));
		assertTrue(Phone.screen().contains("*Мобильный телефон*"));
		Phone.press("SOFT1");
	}

	@Test
	public void failedSearchesShowTheHttpErrorAlert() throws Exception
	{
		// The stand-in stopped; More info shows the exception, Exit goes back to the main screen
		Phone.proxy(Phone.closedPort());
		Phone.search("phone");
		Phone.waitFor(() -> Phone.current() instanceof Alert && ((Alert) Phone.current()).getString()
				.equals("Ошибка соединения"));
		Phone.command("Подробнее");
		final String info = ((Alert) Phone.current()).getString();
		assertTrue(info, info.startsWith("java.net.ConnectException"));
		Phone.command("Выход");
		Phone.waitFor(Phone::onMainScreen);
		Phone.press("DOWN");
		assertTrue(Phone.screen().contains("Выбрать"));

		// an answer other than 200 is an HTTP error too
		final HttpServer failing = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		failing.createContext("/", exchange -> {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		failing.start();
		Phone.proxy(failing.getAddress().getPort());
		Phone.search("phone");
		// its alert stays, as the answer is not read
		Phone.waitFor(() -> Phone.current() instanceof Alert);
		joinThreads("SearchCanvas.run");
		assertEquals("Ошибка соединения", ((Alert) Phone.current()).getString());
		assertEquals("[Выход]", Phone.commands());
		Phone.command("Выход");
		failing.stop(0);
		Phone.proxy(Phone.serverPort);
		Phone.waitFor(Phone::onMainScreen);
	}

	@Test
	public void cancelDropsTheAnswerAndPauseResumesTheScreen() throws Exception
	{
		final MIDletAccess midlet = MIDletBridge.getMIDletAccess(SniperPoint.instance);
		// A pause and a start come back on the main screen, on it from the picker, and on the results
		midlet.pauseApp();
		midlet.startApp();
		Phone.waitFor(Phone::onMainScreen);
		Phone.focus(3);
		Phone.press("SELECT");
		Phone.waitFor(() -> Phone.current() instanceof TreeMenuCanvas);
		midlet.pauseApp();
		midlet.startApp();
		Phone.waitFor(Phone::onMainScreen);
		Phone.search("radio");
		waitForResults();
		midlet.pauseApp();
		midlet.startApp();
		Phone.waitFor(() -> Phone.current() == SniperPoint.resultsScreen && SniperPoint.resultsScreen != null);
		assertTrue(Phone.screen().contains("Radio waves"));
		Phone.press("SOFT1");

		// Cancel (the left key) goes back to the main screen, and the late answer is dropped;
		// a server that never answers keeps the searching screen up till then
		ServerSocket silent = new ServerSocket(0);
		Phone.proxy(silent.getLocalPort());
		Phone.search("phone");
		Phone.waitFor(() -> Phone.current() instanceof SearchCanvas);
		Phone.waitForScreen("Идёт поиск...");
		Phone.press("SOFT1");
		Phone.waitFor(Phone::onMainScreen);
		silent.close();
		// the request's thread ends on the closed connection and shows nothing
		joinThreads("SearchCanvas.run");
		assertTrue(Phone.current() == SniperPoint.mainScreen);

		// After a pause on the searching screen the phone comes back on the results screen
		silent = new ServerSocket(0);
		Phone.proxy(silent.getLocalPort());
		Phone.search("phone");
		Phone.waitFor(() -> Phone.current() instanceof SearchCanvas);
		midlet.pauseApp();
		midlet.startApp();
		Phone.waitFor(() -> Phone.current() == SniperPoint.resultsScreen && SniperPoint.resultsScreen != null);
		// the search went on, and its failure shows
		silent.close();
		Phone.proxy(Phone.serverPort);
		Phone.waitFor(() -> Phone.current() instanceof Alert);
		Phone.command("Выход");
		Phone.waitFor(Phone::onMainScreen);
	}

	@Test
	public void failedDownloadFallsBackToTheBundledData() throws Exception
	{
		Phone.proxy(Phone.closedPort());
		Phone.forgetSettings();
		Phone.restart();
		Phone.firstStart(0, "OK");
		Phone.waitFor(() -> Phone.current() instanceof Alert);
		assertEquals("Connection error", ((Alert) Phone.current()).getString());
		Phone.command("Exit");
		Phone.waitFor(Phone::onMainScreen);
		assertTrue(Phone.screen().contains("[Web]\nNews\nImages"));
		Phone.focus(2);
		Phone.press("SELECT");
		Phone.waitForScreen("Category");
		assertEquals("[All Categories, Computers, Science, Sports]", Phone.rows());
		Phone.press("SELECT");

		// Cancel while a step loads saves the bundled data once: the step's late answer changes nothing
		final CountDownLatch asked = new CountDownLatch(1), cancelled = new CountDownLatch(1);
		final HttpServer slow = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", exchange -> {
			asked.countDown();
			try {
				cancelled.await();
			} catch (InterruptedException e) {
			}
			final byte[] body = Files.readAllBytes(Paths.get("stubs/cats-ru.xml"));
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		slow.start();
		Phone.proxy(slow.getAddress().getPort());
		Phone.forgetSettings();
		Phone.restart();
		Phone.firstStart(1, "OK");
		asked.await(15, TimeUnit.SECONDS);
		Phone.command("Отмена");
		Phone.waitFor(Phone::onMainScreen);
		final int saves = settingsVersion();
		cancelled.countDown();
		joinThreads("UpdateScreen.run");
		slow.stop(0);
		assertEquals(saves, settingsVersion());

		Phone.proxy(Phone.serverPort);
		Phone.forgetSettings();
		Phone.restart();
		downloadRussian();
	}
}
