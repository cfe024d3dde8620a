/*
 * Checks the shop, the in-game menu tabs, and saving and loading. Each test presses keys on a
 * running game and reads the inventory and hero stats back. Item counts are a byte array indexed
 * by item id, and index 71 is the item these tests buy, sell and use. The save test saves through
 * the system tab, then changes gold, items and a chest flag. It then loads and checks that each
 * value is back to what it was at the save.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// The shop, the in-game menu, saving and loading.
public class MenuTest extends GameCase
{
  /**
   * The array is fetched again on each call, so every check sees it as the game holds it at that
   * moment.
   */
  private byte[] itemCounts() throws Exception
  {
    return (byte[]) g.get("Unit", "itemCounts");
  }

  @Test
  public void shopSellsForThePriceRefusesWhatIsTooDearAndBuysBackAtHalf() throws Exception
  {
    g.newGame();
    g.placeHero(300, 470);
    assertEquals(13, g.numOf(g.get("Unit", "target"), "type"));
    g.press(GameDriver.FIRE);
    // State 16 is the shop list, and its row count must match the length of the stock array.
    assertTrue(g.awaitState(16));
    Object list = g.get("GameScreen", "optionMenu");
    byte[] wares = (byte[]) g.get("Unit", "shopStock");
    assertEquals(wares.length, g.numOf(list, "itemCount"));
    assertEquals(wares[0] * 9, (int) (Integer) g.call(list, "itemAt", 0, 0));
    assertEquals("shown with its price", -1, (int) (Integer) g.call(list, "itemAt", 0, 1));
    int gold = g.num("Unit", "gold");
    int potions = itemCounts()[71];
    // The first FIRE picks the row and the second confirms the purchase at 80 gold.
    g.press(GameDriver.FIRE);
    g.press(GameDriver.FIRE);
    assertEquals(gold - 80, g.num("Unit", "gold"));
    assertEquals(potions + 1, itemCounts()[71]);
    // Two rows down is a ware priced at 500, more than the gold left, so the purchase is refused
    // without a message.
    g.press(GameDriver.DOWN);
    g.press(GameDriver.DOWN);
    g.press(GameDriver.FIRE);
    assertFalse("500 is more than is left", (Boolean) g.get("GameScreen", "messageVisible"));
    // RIGHT switches the shop to its sell page, which is subMenu 5.
    g.press(GameDriver.RIGHT);
    assertEquals(5, g.num("GameScreen", "subMenu"));
    g.press(GameDriver.FIRE);
    g.press(GameDriver.FIRE);
    // Selling the potion back returns 40 of the 80 paid, so gold ends 40 below where it started.
    assertEquals("half of 80 back", gold - 40, g.num("Unit", "gold"));
    assertEquals(potions, itemCounts()[71]);
    g.press(GameDriver.SOFT_LEFT);
    assertTrue(g.awaitState(7));
  }

  @Test
  public void menuTabsUseAPotionEquipASwordShowTheQuestAndRunTheSystemEntries() throws Exception
  {
    g.newGame();
    Object hero = g.hero();
    // Lowering stat 8 by 150 leaves room for the potion's full 110 to show in the check below.
    g.call(hero, "addStat", 8, -150);
    short[] stats = (short[]) g.of(hero, "stats");
    int hp = stats[8];
    g.press(GameDriver.SOFT_LEFT);
    assertTrue(g.awaitState(8));
    assertEquals(0, g.num("GameScreen", "subMenu"));
    g.press(GameDriver.RIGHT);
    assertEquals(1, g.num("GameScreen", "subMenu"));
    int potions = itemCounts()[71];
    g.press(GameDriver.FIRE);
    g.press(GameDriver.FIRE);
    assertEquals(hp + 110, stats[8]);
    assertEquals(potions - 1, itemCounts()[71]);

    g.call("Unit", "addItem", 2, 1);
    // The tab is left and re-entered after the sword is added, so the items list the FIRE presses
    // act on is opened after the sword is in it.
    g.press(GameDriver.LEFT);
    g.press(GameDriver.RIGHT);
    int attack = stats[18];
    g.press(GameDriver.FIRE);
    g.press(GameDriver.FIRE);
    assertEquals("the sword is worn", 2, stats[2]);
    assertEquals("the old one is back", 1, itemCounts()[1]);
    assertEquals(0, itemCounts()[2]);
    // Attack rises by only 2 because the old item's bonus is removed as the new one's is added.
    assertEquals("+4 instead of +2", attack + 2, stats[18]);

    g.press(GameDriver.RIGHT);
    Object page = g.get("GameScreen", "optionMenu");
    String[] texts = (String[]) g.get("GameScreen", "texts");
    assertEquals(texts[151], ((String[]) g.of(page, "lines"))[0]);

    g.press(GameDriver.RIGHT);
    assertEquals(3, g.num("GameScreen", "subMenu"));
    // On the system tab, the third entry toggles music, the fourth opens help in state 9, and the
    // fifth asks for confirmation in state 18.
    g.press(GameDriver.DOWN);
    g.press(GameDriver.DOWN);
    g.press(GameDriver.FIRE);
    assertTrue("music on plays the level's track", (Boolean) g.get("GameScreen", "soundOn"));
    assertEquals(2, g.num("GameScreen", "currentSound"));
    g.press(GameDriver.DOWN);
    g.press(GameDriver.FIRE);
    assertTrue(g.awaitState(9));
    g.press(GameDriver.SOFT_LEFT);
    assertTrue(g.awaitState(8));
    // Returning from help lands back on the same system tab.
    assertEquals(3, g.num("GameScreen", "subMenu"));
    g.press(GameDriver.DOWN);
    g.press(GameDriver.DOWN);
    g.press(GameDriver.DOWN);
    g.press(GameDriver.FIRE);
    assertTrue(g.awaitState(18));
    // SOFT_RIGHT declines and keeps the game. Asking again and confirming with SOFT_LEFT goes to
    // the main menu, state 4.
    g.press(GameDriver.SOFT_RIGHT);
    assertTrue(g.awaitState(8));
    g.press(GameDriver.FIRE);
    assertTrue(g.awaitState(18));
    g.press(GameDriver.SOFT_LEFT);
    assertTrue(g.awaitState(4));
  }

  @Test
  public void loadRestoresWhatTheSystemSaveWrote() throws Exception
  {
    g.newGame();
    g.placeHero(300, 400);
    g.call("Unit", "addItem", 77, 3);
    g.press(GameDriver.SOFT_LEFT);
    // LEFT from the first tab reaches the system tab, and its first entry saves.
    g.press(GameDriver.LEFT);
    g.press(GameDriver.FIRE);
    assertTrue(g.awaitState(7));
    assertTrue("saved, it says", (Boolean) g.get("GameScreen", "messageVisible"));
    g.press(GameDriver.FIRE);
    int gold = g.num("Unit", "gold");
    assertTrue("the party record is written", (Integer) g.call("Screen", "saveRecord", "sj2", false, 2, new byte[109], 0, 109) > 0);

    // After the save, the test opens the chest and removes the three items, changing gold, items
    // and the chest flag, so the load has something to undo.
    g.placeHero(84, 512);
    g.press(GameDriver.FIRE);
    g.press(GameDriver.FIRE);
    g.call("Unit", "addItem", 77, -3);
    assertEquals(gold + 300, g.num("Unit", "gold"));

    g.press(GameDriver.SOFT_LEFT);
    g.press(GameDriver.LEFT);
    g.press(GameDriver.DOWN);
    g.press(GameDriver.FIRE);
    // State 19 asks to confirm the load, and SOFT_LEFT accepts it.
    assertTrue(g.awaitState(19));
    g.press(GameDriver.SOFT_LEFT);
    assertTrue(g.await(() -> g.state() == 7, 5000));
    Object hero = g.hero();
    assertEquals(300, g.numOf(hero, "posX"));
    assertEquals(400, g.numOf(hero, "posY"));
    assertEquals(gold, g.num("Unit", "gold"));
    assertEquals(3, itemCounts()[77]);
    byte[] flags = (byte[]) g.get("Unit", "flagBits");
    // The chest flag comes back as it was at the save, and the opening's bit, set before saving,
    // stays set.
    assertEquals("the chest was still closed", 0, flags[16 + 42]);
    assertEquals("the opening is still done", 1, flags[0] & 1);
  }
}
