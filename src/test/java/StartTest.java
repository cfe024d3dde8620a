/*
 * Follows the game from the splash through the sound question and the narration to the main menu.
 * It then checks cursor moves, the music toggle, the help and about pages and the exit
 * confirmation. Each step presses a key and waits for the next state number, because states change
 * on the game's own thread.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

// The start, the main menu with its music, help and about, exit.
public class StartTest extends GameCase
{
  @Test
  public void startsThroughSplashSoundQuestionAndNarrationToTheMenu() throws Exception
  {
    // Either of the first two states is accepted, since the wait may begin after the first has
    // already passed.
    assertTrue(g.await(() -> g.state() == 1 || g.state() == 2, 3000));
    assertEquals(28, g.numOf(g.get("GameScreen", "menuPanel"), "type"));
    assertTrue(g.awaitState(15));
    // FIRE answers the sound question in state 15, and the narration follows in state 20.
    g.press(GameDriver.FIRE);
    assertTrue(g.awaitState(20));
    Object text = g.get("GameScreen", "textBox");
    assertTrue("the narration scrolls", g.await(() -> g.numOf(text, "scrollPos") > 0, 5000));
    g.press(GameDriver.SOFT_LEFT);
    assertTrue(g.awaitState(4));
  }

  @Test
  public void menuMovesOverSixEntriesAndMusicTogglesTrackZero() throws Exception
  {
    g.toMenu();
    g.press(GameDriver.UP);
    assertEquals("the first entry is the top", 0, g.num("GameScreen", "subIndex"));
    // Seven presses over six entries check that the cursor stops at the last one, index 5.
    for (int i = 0; i < 7; i++)
      g.press(GameDriver.DOWN);
    assertEquals("six entries", 5, g.num("GameScreen", "subIndex"));
    // From 5, each of the three phone-key presses moves up one entry, ending at 2, the music
    // entry.
    g.press('2');
    g.press('2');
    g.press('4');
    assertEquals("the phone keys 2 and 4 move too", 2, g.num("GameScreen", "subIndex"));
    g.press(GameDriver.FIRE);
    assertTrue((Boolean) g.get("GameScreen", "soundOn"));
    assertTrue("track zero plays", g.await(() -> g.num("GameScreen", "currentSound") == 0, 5000));
    Player track = ((Player[]) g.get("GameScreen", "players"))[0];
    assertEquals(Player.STARTED, track.getState());
    g.press(GameDriver.FIRE);
    assertFalse((Boolean) g.get("GameScreen", "soundOn"));
    // Turning music off leaves the player in a state other than STARTED.
    assertTrue(track.getState() != Player.STARTED);
  }

  @Test
  public void helpAndAboutScrollAndGoBackToTheirEntries() throws Exception
  {
    g.toMenu();
    for (int i = 0; i < 3; i++)
      g.press(GameDriver.DOWN);
    g.press(GameDriver.FIRE);
    assertTrue(g.awaitState(9));
    Object page = g.get("GameScreen", "optionMenu");
    assertTrue((Boolean) g.of(page, "textMode"));
    g.hold(GameDriver.DOWN, 10);
    assertTrue("help scrolls", g.numOf(page, "scrollPos") > 0);
    g.press(GameDriver.SOFT_LEFT);
    assertTrue(g.awaitState(4));
    // Going back keeps the cursor on the entry that opened the page.
    assertEquals(3, g.num("GameScreen", "subIndex"));
    g.press(GameDriver.DOWN);
    g.press(GameDriver.FIRE);
    assertTrue(g.awaitState(10));
    g.press(GameDriver.FIRE);
    assertTrue(g.awaitState(4));
    assertEquals(4, g.num("GameScreen", "subIndex"));
  }

  @Test
  public void exitAsksAndEndsOnlyOnConfirm() throws Exception
  {
    g.toMenu();
    for (int i = 0; i < 5; i++)
      g.press(GameDriver.DOWN);
    g.press(GameDriver.FIRE);
    assertTrue(g.awaitState(13));
    // SOFT_RIGHT declines, so running stays true; SOFT_LEFT confirms and ends it.
    g.press(GameDriver.SOFT_RIGHT);
    assertTrue(g.awaitState(4));
    assertTrue((Boolean) g.get("Screen", "running"));
    for (int i = 0; i < 5; i++)
      g.press(GameDriver.DOWN);
    g.press(GameDriver.FIRE);
    assertTrue(g.awaitState(13));
    g.press(GameDriver.SOFT_LEFT);
    assertTrue(g.await(() -> !(Boolean) g.get("Screen", "running"), 2000));
  }
}
