/*
 * Drives the Slots MIDlet end to end inside MicroEmulator's Headless host, one fresh start per
 * test. The start helper launches the host and picks up the new MIDlet and its canvas. Key helpers
 * call the canvas directly, and reflection helpers read and write its private fields. The luck
 * helper swaps in a Random whose first nextInt() results are fixed, so reel stops, the waitress
 * and the treasure-map cursor come out the way each test needs.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

// Plays the game in MicroEmulator's Headless host, pressing keys as a player would
public class SlotsTest
{
	/**
	 * Values the canvas's status field is expected to take, which waitFor polls for.
	 */
	private static final int DONE = 10, WON = 40, MINIGAME = 50, INTRO = 100, INTRO_2 = 110, WAITRESS = 130;

	/**
	 * Set by start and shared by every helper; canvas is taken from slots.sCanvas.
	 */
	private Slots slots;
	private SlotsCanvas canvas;

	// starts the MIDlet as the phone does, with no saved game unless one is kept
	private void start(boolean keepSavedGame) throws Exception
	{
		if (!keepSavedGame)
			Runtime.getRuntime().exec(new String[] { "rm", "-rf", System.getProperty("user.home") + "/.microemulator" }).waitFor();
		// Remembering the old MIDlet lets the loop below tell the new one apart from one left by
		// an earlier test; it gives up after 500 sleeps of 10 ms, about 5 s.
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--resizableDevice", "128", "128", "Slots" });
		for (int i = 0; i < 500 && MIDletBridge.getCurrentMIDlet() == before; i++)
			Thread.sleep(10);
		slots = (Slots) MIDletBridge.getCurrentMIDlet();
		canvas = slots.sCanvas;
		waitFor("status", INTRO);
	}

	// starts and skips the intro with a key, landing on the main menu
	private void startAtMenu() throws Exception
	{
		start(false);
		key('0');
		assertEquals(true, get("showOptions"));
	}

	/**
	 * Calls keyPressed on the test thread rather than through host events, so the assertions right
	 * after see the effect at once.
	 */
	private void key(int keyCode)
	{
		canvas.keyPressed(keyCode);
	}

	private void action(int gameAction)
	{
		// getKeyCode maps a game action such as FIRE to the device key that produces it.
		key(canvas.getKeyCode(gameAction));
	}

	private Object get(String name) throws Exception
	{
		Field f = SlotsCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		Object value = f.get(canvas);
		// Fields held as short come back as Integer, so assertEquals against int literals (boxed
		// as Integer) compares equal.
		return value instanceof Short ? Integer.valueOf((Short) value) : value;
	}

	private void set(String name, Object value) throws Exception
	{
		// Field.set unwraps and only widens, so a short field needs a Short value, which is why
		// status is set with a (short) cast.
		Field f = SlotsCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(canvas, value);
	}

	// waits until a field holds the value (bounded)
	private void waitFor(String name, Object value) throws Exception
	{
		// Values are compared as strings, so Short and Integer match, and null matches null; the
		// bound is 1500 sleeps of 10 ms, about 15 s, after which assertEquals fails naming the
		// field.
		for (int i = 0; i < 1500 && !String.valueOf(value).equals(String.valueOf(get(name))); i++)
			Thread.sleep(10);
		assertEquals(name, value, get(name));
	}

	// the next nextInt() calls return these values, then random ones
	private void luck(final int... values) throws Exception
	{
		set("random", new Random()
		{
			int next = 0;
			public int nextInt()
			{
				// Only the no-argument nextInt() is overridden; after the fixed values are used up
				// it falls back to ordinary random numbers.
				return next < values.length ? values[next++] : super.nextInt();
			}
		});
	}

	// from the menu to the machine, then FIRE on the arm; no reel half-way, reels stop at the positions
	private void spin(int... positions) throws Exception
	{
		key('1');
		action(Canvas.LEFT);
		luck(1, 1, 1, positions[0], positions[1], positions[2]);
		action(Canvas.FIRE);
	}

	// where on the mini-game's map lie sand [0], the gold [2] and a pirate [3]
	private int[] spots() throws Exception
	{
		// Indexed by the value each map cell holds; if a value appears in several cells, the last
		// index wins.
		int[] found = new int[4];
		short[] map = (short[]) get("mapSpots");
		for (int i = 0; i < 15; i++)
			found[map[i]] = i;
		return found;
	}

	@After
	public void stopTimer()
	{
		// Stops the canvas after each test so it does not keep running into the next one.
		canvas.stop();
	}

	@Test
	public void startShowsIntroThenMainMenu() throws Exception
	{
		long time = System.currentTimeMillis();
		start(false);
		waitFor("status", INTRO_2);
		// The intro must hold at least 2.5 s before INTRO_2, then more than 3 s before the menu
		// shows.
		assertTrue(System.currentTimeMillis() - time >= 2500);
		time = System.currentTimeMillis();
		waitFor("showOptions", true);
		assertTrue(System.currentTimeMillis() - time > 3000);
		assertEquals(DONE, get("status"));
		assertArrayEquals(new String[] { "1. Play", "2. Payouts", "3. Help", "4. Waitress: ON", "5. Exit game" },
			(String[]) get("menuStringArray"));
	}

	@Test
	public void mainMenuMovesAndPicks() throws Exception
	{
		startAtMenu();
		action(Canvas.DOWN);
		action(Canvas.DOWN);
		action(Canvas.UP);
		// DOWN, DOWN, UP ends on 2, and leaving Payouts and Help returns to 2 and 3, so selections
		// match the menu's numbers.
		assertEquals(2, get("menuSelection"));
		action(Canvas.FIRE);
		assertEquals(true, get("showPayouts"));
		key(SlotsCanvas.LEFT_SOFTKEY);
		key('3');
		assertEquals(true, get("showRules"));
	}

	@Test
	public void payoutsScrollAndGoBack() throws Exception
	{
		startAtMenu();
		key('2');
		// Payouts has 7 lines; DOWN moves menuStart from 1 to 2 and UP moves it back.
		assertEquals(7, get("menuLength"));
		action(Canvas.DOWN);
		assertEquals(2, get("menuStart"));
		action(Canvas.UP);
		assertEquals(1, get("menuStart"));
		action(Canvas.FIRE);
		assertEquals(false, get("showPayouts"));
		assertEquals(2, get("menuSelection"));
	}

	@Test
	public void helpScrollsAndGoesBack() throws Exception
	{
		startAtMenu();
		key('3');
		action(Canvas.DOWN);
		assertEquals(2, get("menuStart"));
		key(SlotsCanvas.LEFT_SOFTKEY);
		assertEquals(false, get("showRules"));
		assertEquals(3, get("menuSelection"));
	}

	@Test
	public void helpTextWrapsToTheBoxAndStartsEachParagraphOnANewLine() throws Exception
	{
		startAtMenu();
		key('3');
		Font font = (Font) get("font");
		StringBuffer text = new StringBuffer();
		for (String line : (String[]) get("menuStringArray"))
		{
			// Every wrapped line must be narrower than 110 pixels on the 128-pixel screen; the '|'
			// joins show where paragraphs break, as in "section.|The possible".
			assertTrue(line, font.stringWidth(line.trim()) < 110);
			text.append(line.trim()).append('|');
		}
		assertTrue(text.toString(), text.toString().startsWith("The machine"));
		assertTrue(text.toString(), text.toString().contains("section.|The possible"));
		assertTrue(text.toString(), text.toString().contains("jackpot!|For support,"));
	}

	@Test
	public void waitressTogglesAndComesAfterAWin() throws Exception
	{
		startAtMenu();
		key('4');
		assertEquals("4. Waitress: OFF", ((String[]) get("menuStringArray"))[3]);
		key('4');
		assertEquals("4. Waitress: ON", ((String[]) get("menuStringArray"))[3]);
		spin(0, 1, 0); // silver coins on the top line
		waitFor("status", WON);
		// The first nextInt() after the win returns 2, which the test relies on to bring the
		// waitress.
		luck(2);
		waitFor("status", WAITRESS);
		key('0');
		assertEquals(DONE, get("status"));
	}

	@Test
	public void machineMovesAndCyclesTheBet() throws Exception
	{
		startAtMenu();
		key('1');
		assertEquals(false, get("showOptions"));
		action(Canvas.RIGHT);
		assertEquals(1, get("menuSelection"));
		action(Canvas.LEFT);
		action(Canvas.LEFT);
		assertEquals(2, get("menuSelection"));
		action(Canvas.RIGHT);
		// FIRE on this item steps the bet 10 → 20 → 30 and then wraps back to 10.
		for (int bet : new int[] { 20, 30, 10 })
		{
			action(Canvas.FIRE);
			assertEquals(bet, get("mybet"));
		}
		key('*');
		assertEquals(true, get("showOptions"));
	}

	@Test
	public void threeChestsOnTheCentreLinePay() throws Exception
	{
		startAtMenu();
		spin(9, 8, 22);
		waitFor("status", WON);
		// 5000 start − 10 bet + 1000 for three chests on the centre line (winLine[0]).
		assertEquals(5000 - 10 + 1000, get("mycash"));
		assertArrayEquals(new boolean[] { true, false, false, false, false }, (boolean[]) get("winLine"));
	}

	@Test
	public void maxBetSpinsAtThirtyAndAHalfReelPaysNothing() throws Exception
	{
		startAtMenu();
		key('1');
		action(Canvas.RIGHT);
		luck(8, 1, 1, 9, 8, 22); // first reel half-way, three chests
		action(Canvas.FIRE);
		assertEquals(30, get("mybet"));
		waitFor("status", DONE);
		// With a reel stopped half-way, the bank only loses the 30 bet: 5000 − 30.
		assertEquals(5000 - 30, get("mycash"));
	}

	@Test
	public void fivePaylinesPayTheColumnOfTheBet() throws Exception
	{
		startAtMenu();
		Method hasWon = SlotsCanvas.class.getDeclaredMethod("HasWon");
		hasWon.setAccessible(true);
		// reel positions, bet, line, win
		int[][] cases = { { 9, 8, 22, 30, 0, 3250 }, { 0, 0, 1, 20, 1, 400 }, { 0, 1, 1, 30, 2, 150 },
			{ 0, 1, 0, 10, 3, 200 }, { 0, 0, 3, 20, 4, 100 } };
		for (int[] c : cases)
		{
			// Stops the canvas and sets status to DONE before calling HasWon directly, so no
			// running frame changes winLine or winAmount in the meantime; for example, 9, 8, 22
			// pays 3250 at bet 30 against 1000 at bet 10.
			canvas.stop();
			set("status", (short) DONE);
			set("centerReel", new int[] { c[0], c[1], c[2] });
			set("mybet", c[3]);
			assertEquals(true, hasWon.invoke(canvas));
			assertTrue(((boolean[]) get("winLine"))[c[4]]);
			assertEquals(c[5], get("winAmount"));
		}
		canvas.stop();
	}

	@Test
	public void miniGameDigsSandThenFindsTheGold() throws Exception
	{
		startAtMenu();
		spin(4, 3, 6); // three maps
		waitFor("status", MINIGAME);
		int[] spots = spots();
		// The next nextInt() becomes the sand cell's index, and the test waits until framecounter
		// holds it, so FIRE digs there.
		luck(spots[0]);
		waitFor("framecounter", spots[0]);
		action(Canvas.FIRE);
		assertEquals("Nothing", get("mapMessage"));
		luck(spots[2]);
		waitFor("framecounter", spots[2]);
		// Waits for the "Nothing" message to clear before digging again.
		waitFor("mapMessage", null);
		action(Canvas.FIRE);
		assertEquals("You've found", get("mapMessage"));
		// 5000 − 10 bet + 5000 for the gold.
		assertEquals(5000 - 10 + 5000, get("mycash"));
	}

	@Test
	public void pirateEndsTheMiniGameAndALowBankGetsTheLoan() throws Exception
	{
		startAtMenu();
		set("mycash", 19);
		spin(4, 3, 6);
		waitFor("status", MINIGAME);
		luck(spots()[3]);
		waitFor("framecounter", spots()[3]);
		action(Canvas.FIRE);
		assertEquals("Pirates", get("mapMessage"));
		waitFor("status", DONE);
		assertEquals(true, get("showLoan"));
		// 19 − 10 bet leaves 9, and the loan adds 5000.
		assertEquals(9 + 5000, get("mycash"));
	}

	@Test
	public void bankruptAfterASpinGetsTheLoan() throws Exception
	{
		startAtMenu();
		set("mycash", 15);
		spin(0, 0, 0);
		waitFor("showLoan", true);
		assertEquals(5 + 5000, get("mycash"));
		action(Canvas.FIRE);
		assertEquals(false, get("showLoan"));
	}

	@Test
	public void savedGameIsReadBackAtTheNextStart() throws Exception
	{
		start(false);
		assertEquals(5000, get("mycash"));
		key('0');
		key('4');
		// 2·128³ + 3·128² + 4·128 + 5 = 4243973, a value with a nonzero digit in four base-128
		// places.
		int bank = 2 * 2097152 + 3 * 16384 + 4 * 128 + 5;
		set("mycash", bank);
		// destroyApp saves the game, so the start that keeps the saved game reads it back, along
		// with the waitress toggled by key '4'.
		slots.destroyApp(true);
		start(true);
		assertEquals(bank, get("mycash"));
		assertEquals(false, get("showSlut"));
	}

	@Test
	public void exitSavesAndEndsTheMIDlet() throws Exception
	{
		startAtMenu();
		set("mycash", 1234);
		key('5');
		assertNotSame(slots, MIDletBridge.getCurrentMIDlet());
		// 1234 = 9·128 + 82, so record 1 of store "s" holds 9 and 82 at bytes 2 and 3.
		byte[] rec = RecordStore.openRecordStore("s", false).getRecord(1);
		assertEquals(1234, rec[2] * 128 + rec[3]);
	}

	@Test
	public void resumeRedrawsWithoutTheIntro() throws Exception
	{
		startAtMenu();
		action(Canvas.DOWN);
		// Pauses and restarts through MIDletAccess as the host would; startApp calls
		// startRegisteredApp again, and the test expects no intro and the menu selection kept.
		MIDletBridge.getMIDletAccess(slots).pauseApp();
		MIDletBridge.getMIDletAccess(slots).startApp();
		assertEquals(DONE, get("status"));
		assertEquals(2, get("menuSelection"));
	}
}
