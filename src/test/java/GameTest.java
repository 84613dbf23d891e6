/*
 * Boots the game once in a headless emulator and keeps that one MIDlet, so every test shares its
 * canvas, its clip array and its loop thread. A test first reaches its starting state through the
 * player's own commands. Before editing fields by hand it holds the loop with halt(), and it
 * restarts the loop with resume() afterwards, so a tick never lands in the middle of those edits.
 * Waits poll against a deadline and fail with the name of whatever never arrived. After every test
 * the replay command is sent to the current screen.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Drives the MIDlet as MicroEmulator starts it with no window: one test a job of JOBS.md, then rules.
public class GameTest {
    /**
     * Static because JUnit makes a new instance for each test, so the emulator starts only when
     * this is null.
     */
    static gamename g;
    gamename.GameBody b;
    MovieClip[] mc;
    int W,H;

    @Before
    public void host() {
	if(g == null) {
	    org.microemu.app.Headless.main(new String[]{"--rms","memory","--appclassloader","system","gamename"});
	    g = (gamename) org.microemu.MIDletBridge.getCurrentMIDlet();
	}
	// Refreshed before each test, since job10 starts a fresh MIDlet whose body and clips differ.
	b = g.gamebody;
	mc = b.mymc;
	W = b._WIDTH;
	H = b._HEIGHT;
    }

    @After
    public void replay() {
	if(g != null) g.mycmdlsn.commandAction(g.rpcmd, g.display.getCurrent());
    }

    static void waitFor(String what, BooleanSupplier c) throws InterruptedException {
	// A 15 second deadline; the assertion fails the test as soon as the deadline passes with the
	// condition still false.
	long end = System.currentTimeMillis() + 15000;
	while(!c.getAsBoolean()) {
	    assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
	    Thread.sleep(1);
	}
    }

    // enter, and the round's first tick.
    void enter() throws InterruptedException {
	g.mycmdlsn.commandAction(g.entercmd, g.gamehead);
	// mc[9] starts a round at W/2 and moves 3 left a tick, so any change proves the first tick has
	// run.
	waitFor("a tick", () -> mc[9]._x != W/2);
    }

    /**
     * The pause command toggles the loop, so this same call also holds a running loop, as job08
     * uses.
     */
    void resume() { g.mycmdlsn.commandAction(g.pausecmd, b); }

    // The host's pause, on a ticking loop; returns once it has slept off its last tick and holds.
    void halt() throws InterruptedException {
	g.pauseApp();
	// Seeing the sleep first proves that the tick under way at the pause has finished, and
	// RUNNABLE after it is the thread out of that sleep, so no move lands once this returns.
	waitFor("the tick's sleep", () -> b.t.getState() == Thread.State.TIMED_WAITING);
	waitFor("the loop to hold", () -> b.t.getState() == Thread.State.RUNNABLE);
    }

    /**
     * Hides clips from index from up to 4; hideJellyfish(2) hides 2, 3 and 4.
     */
    void hideJellyfish(int from) { for(int k = from; k < 5; k++) mc[k]._visible = false; }

    void press(int action, boolean down) {
	// getKeyCode turns the game action into a key code, so the canvas handlers see a real key.
	if(down) b.keyPressed(b.getKeyCode(action));
	else b.keyReleased(b.getKeyCode(action));
    }

    Image painted(Consumer<Graphics> screen) {
	Image im = Image.createImage(W, H);
	screen.accept(im.getGraphics());
	return im;
    }

    static int pixel(Image im, int x, int y) {
	int[] p = new int[1];
	im.getRGB(p, 0, 1, x, y, 1, 1);
	// The mask drops alpha, so only RGB is compared.
	return p[0] & 0xffffff;
    }

    @Test
    public void job01_startShowsThePosterOnBlackWithTheLoopHeld() throws Exception {
	waitFor("the title screen", () -> g.display.getCurrent() == g.gamehead);
	assertTrue(b.pause);
	Image im = painted(g.gamehead::paint);
	assertEquals(0, pixel(im, 0, 0));
	// The screen centre holding the poster's corner pixel shows the poster is drawn centred.
	assertEquals(pixel(g.gamehead.poster_img, 0, 0), pixel(im, W/2, H/2));
    }

    @Test
    public void job02_newGameResetsAndTheSeaMoves() throws Exception {
	enter();
	halt();
	// Dirty the score and the sub's position so the second enter has something to reset.
	g.score = 9;
	mc[6]._x = 100;
	enter();
	waitFor("the game canvas", () -> g.display.getCurrent() == b);
	assertEquals(0, g.score);
	assertEquals(50, mc[6]._x);
	assertEquals(40, mc[6]._y);
	waitFor("five ticks", () -> mc[9]._x <= W/2 - 15);
	halt();
	// Ticks elapsed, from mc[9]'s 3 px a tick: x = W/2 - 15 gives k = 5.
	int k = (W/2 - mc[9]._x) / 3;
	assertEquals(mc[9]._x + W, mc[10]._x);
	for(int i = 2; i < 5; i++) {
	    // Jellyfish i leaves x = W at ehs[i-2]+3 px a tick and rises 1 px a tick from i*30+30; for
	    // i=2 after 5 ticks, y = 85.
	    assertEquals(W - k * (b.ehs[i-2] + 3), mc[i]._x);
	    assertEquals(i * 30 + 30 - k, mc[i]._y);
	}
	// One past the tile's left limit, to force the wrap on the next tick.
	mc[10]._x = -W/2 - 1;
	resume();
	waitFor("the tile to wrap", () -> mc[10]._x > W);
    }

    @Test
    public void job03_arrowsSpeedUpToSixStopAtTheBoundsAndEaseOff() throws Exception {
	enter();
	// Hide jellyfish 2 to 4 so that nothing can crash into the sub.
	hideJellyfish(2);
	press(Canvas.RIGHT, true);
	press(Canvas.DOWN, true);
	waitFor("top speed", () -> b.hs == 6 && b.vs == 6);
	waitFor("the bounds", () -> b.hs == 0 && b.vs == 0);
	// The last top-speed step may overshoot, so the sub ends at the bound or less than one step
	// past it.
	assertTrue(mc[6]._x >= b.RR && mc[6]._x < b.RR + 6 && mc[6]._y >= b.DR && mc[6]._y < b.DR + 6);
	press(Canvas.RIGHT, false);
	press(Canvas.DOWN, false);
	press(Canvas.LEFT, true);
	press(Canvas.UP, true);
	waitFor("top speed back", () -> b.hs == -6 && b.vs == -6);
	press(Canvas.LEFT, false);
	press(Canvas.UP, false);
	boolean[] easing = {false};
	// The latch records a speed strictly between -6 and 0, proving the stop eased down rather than
	// dropping straight to 0.
	waitFor("a stop", () -> (easing[0] |= b.hs > -6 && b.hs < 0 && b.vs > -6 && b.vs < 0) && b.hs == 0 && b.vs == 0);
    }

    @Test
    public void job04_oneTorpedoFliesToTheEdgeAndAHitScoresThree() throws Exception {
	enter();
	hideJellyfish(2);
	int torpedo = mc[5]._level, sub = mc[6]._level;
	press(Canvas.FIRE, true);
	waitFor("a launch", () -> mc[5]._visible);
	halt();
	// The launch swaps the torpedo's and the sub's levels.
	assertEquals(sub, mc[5]._level);
	assertEquals(torpedo, mc[6]._level);
	int x0 = mc[5]._x;
	assertEquals(mc[6]._x + 20, x0);
	assertEquals(mc[6]._y + 6, mc[5]._y);
	resume();
	waitFor("the right edge", () -> mc[5]._x >= W);
	// The torpedo moves 13 px a tick from its launch point.
	assertEquals(0, (mc[5]._x - x0) % 13);
	// Fire stays held until here, yet only one torpedo was launched.
	press(Canvas.FIRE, false);
	waitFor("the torpedo to go", () -> !mc[5]._visible);
	halt();
	mc[2]._visible = true;
	// Jellyfish 2 is placed ahead of the sub, on its row.
	mc[2]._x = 150;
	mc[2]._y = mc[6]._y;
	press(Canvas.FIRE, true);
	resume();
	// x > 140 after starting at 150 means the hit sent it back to the right.
	waitFor("a hit sending the jellyfish back", () -> g.score == 3 && mc[2]._x > 140);
	// One of the burst clips, 0 or 1, shows the hit.
	assertTrue(mc[0]._visible || mc[1]._visible);
    }

    @Test
    public void job05_aDodgedJellyfishScoresOnlyWhileTheSubLives() throws Exception {
	// Run once with the sub alive and once sunk; each enter resets the score.
	for(boolean alive : new boolean[]{true, false}) {
	    enter();
	    halt();
	    hideJellyfish(3);
	    mc[6]._visible = alive;
	    // At x = 1 the jellyfish soon leaves the left edge and comes back at the right.
	    mc[2]._x = 1;
	    mc[2]._y = 150;
	    resume();
	    waitFor("the jellyfish back at the right", () -> mc[2]._x > W - 8);
	    halt();
	    assertEquals(alive ? 1 : 0, g.score);
	}
    }

    @Test
    public void job06_aCrashSinksTheWreckToGameOver() throws Exception {
	enter();
	halt();
	hideJellyfish(3);
	// Ten px ahead on the sub's row, so the next ticks crash them.
	mc[2]._x = mc[6]._x + 10;
	mc[2]._y = mc[6]._y;
	int y0 = mc[6]._y;
	resume();
	waitFor("game over", () -> g.display.getCurrent() == g.gametail);
	assertFalse(mc[6]._visible);
	assertTrue(b.pause);
	assertTrue(mc[8]._y >= H);
	// The wreck mc[8] sinks 4 px a tick from the sub's y until it passes the bottom.
	assertEquals(0, (mc[8]._y - y0) % 4);
    }

    @Test
    public void job07_gameOverTakesOverOnlyABeatenHighScore() {
	g.highscore = 5;
	g.score = 8;
	// Painting the end screen is what compares the score with the high score and stores the new
	// one, so 3 then loses against 8.
	painted(g.gametail::paint);
	assertTrue(g.gametail.win);
	g.score = 3;
	painted(g.gametail::paint);
	assertFalse(g.gametail.win);
	assertEquals(8, g.highscore);
    }

    @Test
    public void job08_pauseStopsAndResumesTheLoop() throws Exception {
	enter();
	// Here the toggle holds the loop; the sleep lets any tick in progress finish before x is read.
	resume();
	Thread.sleep(300);
	int x = mc[9]._x;
	Thread.sleep(300);
	assertEquals(x, mc[9]._x);
	resume();
	waitFor("the loop again", () -> mc[9]._x != x);
    }

    @Test
    public void job09_replayGoesToTheTitleAndEnterStartsAfresh() throws Exception {
	enter();
	halt();
	hideJellyfish(2);
	// The sub is already sunk and the wreck one px above the bottom, so game over comes on the
	// next ticks.
	mc[6]._visible = false;
	mc[8]._visible = true;
	mc[8]._y = H - 1;
	resume();
	waitFor("game over", () -> g.display.getCurrent() == g.gametail);
	g.mycmdlsn.commandAction(g.rpcmd, g.gametail);
	waitFor("the title screen", () -> g.display.getCurrent() == g.gamehead);
	assertTrue(b.pause);
	enter();
	assertFalse(b.pause);
	assertTrue(mc[6]._visible);
	assertFalse(mc[8]._visible);
    }

    @Test
    public void job10_exitSavesTheHighScoreAndTheNextStartReadsIt() throws Exception {
	enter();
	halt();
	g.highscore = 300;
	g.mycmdlsn.commandAction(g.exitcmd, b);
	// Cleared so @After skips and the next @Before boots a new emulator.
	g = null;
	waitFor("the held loop to end", () -> !b.t.isAlive());
	assertRecord(300);
	gamename next = new gamename();
	next.gamebody.play = false;
	assertEquals(300, next.highscore);
	next.highscore = 9;
	next.destroyApp(true);
	assertRecord(9);
	// With the store gone, a new start must read a high score of 0.
	RecordStore.deleteRecordStore("最高得分");
	next = new gamename();
	next.gamebody.play = false;
	assertEquals("an empty store reads 0", 0, next.highscore);
    }

    static void assertRecord(int highscore) throws Exception {
	RecordStore db = RecordStore.openRecordStore("最高得分", false);
	assertEquals(1, db.getNumRecords());
	// Record 1 holds the score as big-endian two's-complement bytes.
	assertEquals(highscore, new java.math.BigInteger(db.getRecord(1)).intValue());
	db.closeRecordStore();
    }

    @Test
    public void job11_levelsBurstsWakeAndOffscreenDrawing() throws Exception {
	enter();
	halt();
	g.mycmdlsn.commandAction(g.rpcmd, b);
	for(int i = 0; i < 11; i++)
	    mc[i]._visible = i == 5 || i == 6 || i == 10;
	mc[5]._x = mc[6]._x = mc[10]._x = 100;
	mc[5]._y = mc[6]._y = 100;
	// The clip with the lower level is the one seen on top at the shared point.
	int top = mc[5]._level < mc[6]._level ? 5 : 6;
	assertEquals(pixel(mc[top]._frames[0], 0, 0), pixel(painted(b::paint), 100, 100));
	mc[5].swapDepths(mc[6]);
	// Paint through the canvas's own off-screen buffer for the NDB path.
	b.NDB = true;
	b.offScreen = Image.createImage(W, H);
	b.g_os = b.offScreen.getGraphics();
	Image im = painted(b::paint);
	b.NDB = false;
	// After the swap, the other of 5 and 6 is on top.
	assertEquals(pixel(mc[11 - top]._frames[0], 0, 0), pixel(im, 100, 100));
	assertEquals(pixel(mc[10]._frames[0], 0, 0), pixel(im, 100, mc[10]._y));
	assertEquals(0x0066FF, pixel(im, 2, 2));
	b.i = 2;
	painted(b::paint);
	assertEquals("a paint between the loop's steps leaves its index alone", 2, b.i);

	enter();
	halt();
	hideJellyfish(2);
	mc[0]._visible = true;
	// A burst on frame 4 plays out, then hides and resets to frame 0.
	mc[0]._curfrm = 4;
	mc[7]._x = mc[7]._y = 0;
	mc[7]._curfrm = 4;
	resume();
	waitFor("the burst to hide", () -> !mc[0]._visible && mc[0]._curfrm == 0);
	waitFor("the wake behind the sub", () -> mc[7]._y > 0);
	halt();
	// Each px the wake sits above the sub's y+7 puts it 3 px further left of x-25.
	int k = mc[6]._y + 7 - mc[7]._y;
	assertEquals(mc[6]._x - 25 - 3 * k, mc[7]._x);
    }

    @Test
    public void updateCountsFramesThenWrapsInsideItsImages() {
	MovieClip burst = mc[1];
	Image im = Image.createImage(W, H);
	burst._x = burst._y = 50;
	burst._curfrm = 2;
	burst.update(im.getGraphics());
	assertEquals(pixel(burst._frames[2], 0, 0), pixel(im, 50, 50));
	// 5 draws and becomes 6; the next update resets 6 to 0, draws, and leaves 1, so this clip's
	// total is 6.
	burst._curfrm = 5;
	burst.update(im.getGraphics());
	assertEquals(6, burst._curfrm);
	burst.update(im.getGraphics());
	assertEquals(1, burst._curfrm);
    }

    @Test
    public void hitTestNeedsOverlappingBoxes() {
	MovieClip a = new MovieClip(null, 1, true, 100, 100, 0, 0, 20, 10, 0);
	// Centres 15 and 5 apart: 30 < 40 and 10 < 20, so they hit.
	MovieClip c = new MovieClip(null, 1, true, 115, 105, 0, 0, 20, 10, 1);
	assertTrue(a.hitTest(c) && c.hitTest(a));
	c._x = 120;
	// 2*20 = 40 is not below 40.
	assertFalse("touching edges", a.hitTest(c));
	// 12 px apart vertically: 24 is not below 20.
	assertFalse(a.hitTest(new MovieClip(null, 1, true, 100, 88, 0, 0, 20, 10, 0)));
	// yoff 12 moves the box back to y = 100.
	assertTrue("offset box", a.hitTest(new MovieClip(null, 1, true, 100, 88, 0, 12, 20, 10, 0)));
    }

    @Test
    public void accelStepsTowardTheCapInBothDirections() {
	// Below the cap the step is added even past it (5+2 gives 7); at or over the cap the result is
	// the cap (7 gives 6); a zero step leaves the value alone.
	assertEquals(3, g.accel(3, 0, 6));
	assertEquals(6, g.accel(6, 2, 6));
	assertEquals(7, g.accel(5, 2, 6));
	assertEquals(6, g.accel(7, 2, 6));
	assertEquals(-2, g.accel(0, -2, 6));
	assertEquals(-6, g.accel(-7, -2, 6));
    }
}
