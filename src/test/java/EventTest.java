/*
 * Plays the level's scripted events from a new game through GameDriver. Each test puts the hero on
 * an event's spot and keeps confirming dialogue until a story flag in Unit.flagBits turns on. It
 * then checks what the event changed, such as party size, quest, items or the view. flag reads bit
 * n as bit n & 7 of byte n >> 3.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// The events of the level, run by Unit's script interpreter.
public class EventTest extends GameCase
{
  private boolean flag(int bit) throws Exception
  {
    // Flag 19, for example, is bit 3 of byte 2.
    return (((byte[]) g.get("Unit", "flagBits"))[bit >> 3] & 1 << (bit & 7)) != 0;
  }

  @Test
  public void walkingIntoTheJoinEventAddsTwoMembersAndTheNextQuest() throws Exception
  {
    g.newGame();
    g.placeHero(110, 700);
    assertTrue(g.await(() -> (Boolean) g.get("Unit", "eventRunning"), 2000));
    assertTrue("actors spawned by the script", g.await(() -> g.call("Entity", "findById", -2) != null, 3000));
    // closeEvent runs inside the wait because the script can open new dialogue after each
    // confirmation; the loop ends only when flag 3 is set.
    assertTrue(g.await(() -> {
      g.closeEvent();
      return flag(3);
    }, 30000));
    // Side 0 counts the party, so 3 means two members joined the hero.
    assertEquals(3, ((int[]) g.get("Unit", "unitCounts"))[0]);
    assertEquals("quest 2", 2, (int) (Integer) g.call("Unit", "getQuest"));
    assertFalse("the next event is open", flag(4));
    assertNull("the actors are gone", g.call("Entity", "findById", -2));
  }

  @Test
  public void scriptedFightWaitsForItsEndThenTheEventGoesOn() throws Exception
  {
    g.newGame();
    g.placeHero(105, 560);
    assertTrue(g.await(() -> {
      if ((Boolean) g.get("GameScreen", "dialogOpen"))
        g.press(GameDriver.FIRE);
      return (Boolean) g.get("GameScreen", "battleActive");
    }, 20000));
    assertTrue("opcode 8 holds the event", (Boolean) g.get("Unit", "eventRunning"));
    assertFalse(flag(19));
    short[] hero = g.stats(g.hero());
    // The hero gets 5000 in slots 8 and 9 and each enemy 1 in slot 8, so the scripted fight ends
    // quickly in a win.
    hero[9] = hero[8] = 5000;
    int[] counts = (int[]) g.get("Unit", "unitCounts");
    for (int i = 0; i < counts[1]; i++)
      g.stats(g.unit(1, i))[8] = 1;
    assertTrue(g.await(() -> {
      // FIRE is pressed while the fight runs; once it is over, the remaining dialogue is closed
      // until the flag turns on.
      if ((Boolean) g.get("GameScreen", "battleActive") && g.num("GameScreen", "battlePhase") < 2)
        g.press(GameDriver.FIRE);
      else if ((Boolean) g.get("GameScreen", "battleActive") && g.num("GameScreen", "battlePhase") == 2)
        g.press(GameDriver.FIRE);
      else
        g.closeEvent();
      return flag(19);
    }, 40000));
  }

  @Test
  public void giftAndViewTravelEventsGiveItemsAndMoveTheView() throws Exception
  {
    g.newGame();
    byte[] itemCounts = (byte[]) g.get("Unit", "itemCounts");
    // itemCounts is the game's live array, so the later read sees the gift without fetching it
    // again.
    int gifts = itemCounts[78];
    g.placeHero(400, 700);
    assertTrue(g.await(() -> {
      g.closeEvent();
      return flag(9);
    }, 20000));
    assertEquals(gifts + 2, itemCounts[78]);
    g.placeHero(310, 810);
    // The camera's starting y is the reference for the view moving more than 100 px up.
    int heroCamY = g.num("Camera", "camY");
    assertTrue("the view travels up to (300, 500)", g.await(() -> {
      if ((Boolean) g.get("GameScreen", "dialogOpen"))
        g.press(GameDriver.FIRE);
      return g.num("Camera", "camY") < heroCamY - 100;
    }, 10000));
    assertTrue(g.await(() -> {
      g.closeEvent();
      return flag(4);
    }, 30000));
  }

  @Test
  public void lastStageEventEndsInTheEndingNarration() throws Exception
  {
    g.newGame();
    g.placeHero(160, 185);
    assertTrue(g.await(() -> {
      // State 7 is left through closeEvent until the game reaches state 21; FIRE there returns to
      // state 4.
      if (g.state() == 7)
        g.closeEvent();
      return g.state() == 21;
    }, 30000));
    g.press(GameDriver.FIRE);
    assertTrue(g.awaitState(4));
  }
}
