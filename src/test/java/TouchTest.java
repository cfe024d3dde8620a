/*
 * Plays the same flows as the key tests using taps alone on a 240 by 320 screen. The bottom
 * corners act as the soft keys. The bottom middle splits into left, confirm and right regions.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Taps work the soft-key regions, tabs, list rows and message rows.
public class TouchTest extends GameCase
{
  @Test
  public void tapsDriveThePanelsTheMenuTheListAndTheMessageBox() throws Exception
  {
    assertTrue(g.awaitState(15));
    g.tap(230, 310);
    assertTrue("the bottom-right corner answers no", g.awaitState(20));
    assertFalse((Boolean) g.get("GameScreen", "soundOn"));
    g.tap(10, 310);
    assertTrue(g.awaitState(4));
    g.tap(120 + 50, 300);
    assertEquals("the right arrow region", 1, g.num("GameScreen", "subIndex"));
    g.tap(120 - 50, 300);
    assertEquals(0, g.num("GameScreen", "subIndex"));
    g.tap(120, 300);
    assertTrue("the middle region confirms", g.awaitState(7));
    // Each poll taps through whatever dialogue or message is open, until the opening event sets
    // bit 0 of the first flag byte.
    assertTrue(g.await(() -> {
      if ((Boolean) g.get("GameScreen", "dialogOpen"))
        g.tap(120, 300);
      else if ((Boolean) g.get("GameScreen", "messageVisible"))
        g.tap(120, 160);
      return (((byte[]) g.get("Unit", "flagBits"))[0] & 1) != 0;
    }, 30000));
    g.closeEvent();

    g.tap(10, 310);
    assertTrue("the menu corner", g.awaitState(8));
    g.tap(96, 20);
    assertEquals("the items tab", 1, g.num("GameScreen", "subMenu"));
    Object list = g.get("GameScreen", "optionMenu");
    g.tap(120, g.numOf(list, "y") + 4);
    assertTrue("a tap on the row under the cursor confirms it", (Boolean) g.get("GameScreen", "messageVisible"));
    byte[] itemCounts = (byte[]) g.get("Unit", "itemCounts");
    int potions = itemCounts[71];
    int[] box = (int[]) g.get("GameScreen", "messageRect");
    // From the box's top, margins of 4 and 2 pixels plus one line height reach the second row, and
    // 4 more pixels land inside it.
    int row = box[1] + 4 + 2 + g.numOf(list, "lineHeight");
    g.tap(box[0] + 40, row + 4);
    assertEquals("the use row under the marker is taken", potions - 1, itemCounts[71]);
  }
}
