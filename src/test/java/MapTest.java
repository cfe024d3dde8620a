/*
 * Drives a running game from the test side to check the map: starting a game from the main menu,
 * walking by keys and taps against walls, talking to a villager, opening a chest and crossing
 * portals. Each test starts the game and places the hero at fixed world coordinates. It then reads
 * the game's fields back to check positions, flags, gold and dialogue indices. Waits are polled
 * with timeouts because the game keeps running while the test presses keys.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// A new game, walking, talking, chests and portals.
public class MapTest extends GameCase
{
  @Test
  public void newGameClearsFlagsAndStartsTheOpeningEventAtTheStart() throws Exception
  {
    g.toMenu();
    g.press(GameDriver.FIRE);
    // State 7 is the one every map test waits for before it reads the hero, and the level index
    // starts at 0.
    assertTrue(g.awaitState(7));
    assertEquals(0, g.num("GameScreen", "currentLevel"));
    assertTrue(g.await(() -> (Boolean) g.get("GameScreen", "messageVisible"), 2000));
    Object hero = g.hero();
    assertEquals(175, g.numOf(hero, "posX"));
    assertEquals(430, g.numOf(hero, "posY"));
    // Only the low two bits of anim hold the facing, so the mask drops the rest.
    assertEquals("facing up", 3, g.numOf(hero, "anim") & 3);
    assertTrue((Boolean) g.get("Unit", "eventRunning"));
    // The array is read only once, and the loop below checks this same array, so the test relies
    // on the game setting bit 0 in place.
    byte[] flags = (byte[]) g.get("Unit", "flagBits");
    assertEquals(0, flags[0]);
    // Each poll closes whatever event step is showing, so the opening event can run to its end
    // within the 20 seconds.
    assertTrue("the opening event marks itself done", g.await(() -> {
      g.closeEvent();
      return (flags[0] & 1) == 1;
    }, 20000));
  }

  @Test
  public void heroWalksWithTheKeysAndTapsAndWallsStopHim() throws Exception
  {
    g.newGame();
    Object hero = g.hero();
    int x = g.numOf(hero, "posX");
    int camX = g.num("Camera", "camX");
    g.hold(GameDriver.RIGHT, 12);
    assertTrue(g.numOf(hero, "posX") > x + 15);
    assertEquals("stands facing right", 1, g.numOf(hero, "anim"));
    assertTrue("the view follows", g.num("Camera", "camX") > camX);
    g.placeHero(230, 390);
    g.hold(GameDriver.UP, 15);
    int stop = g.numOf(hero, "posY");
    // Pushing up from y 390, the hero must halt at 376, 377 or 378, which is less than one step
    // short of the edge.
    assertTrue("stopped within a step below the wall's edge at 376", stop >= 376 && stop < 379);
    assertTrue(g.numOf(hero, "collision") != 0);
    int y = g.numOf(hero, "posY");
    x = g.numOf(hero, "posX");
    // Tap coordinates are screen coordinates, so the camera offset is taken off the hero's world
    // position, and 80 pixels lower is a point below him.
    g.tap(x - g.num("Camera", "camX"), y - g.num("Camera", "camY") + 80);
    assertTrue("a tap below walks down", g.numOf(hero, "posY") > y);
  }

  @Test
  public void fireNextToAVillagerPlaysItsDialogueRow() throws Exception
  {
    g.newGame();
    g.placeHero(464, 470);
    // An event started by the placement is closed first, so the target and its dialogue row are
    // read after it ends.
    g.closeEvent();
    Object villager = g.get("Unit", "target");
    assertEquals(8, g.numOf(villager, "type"));
    int dialog = (Integer) g.call(villager, "getDialog");
    assertEquals("set by the dialogue event", 16, dialog);
    g.press(GameDriver.FIRE);
    assertTrue((Boolean) g.get("GameScreen", "dialogOpen"));
    assertEquals(dialog, g.num("GameScreen", "dialogIndex"));
    assertTrue("face 0 shows on the left", (Boolean) g.get("GameScreen", "faceOnLeft"));
    g.press(GameDriver.FIRE);
    assertEquals("the next line", 3, g.num("GameScreen", "dialogPos"));
    g.press(GameDriver.SOFT_RIGHT);
    assertFalse("skipped", (Boolean) g.get("GameScreen", "dialogOpen"));
  }

  @Test
  public void chestGivesItsGoldOnceAndStaysOpened() throws Exception
  {
    g.newGame();
    g.placeHero(84, 512);
    Object chest = g.get("Unit", "target");
    assertEquals(14, g.numOf(chest, "type"));
    int gold = g.num("Unit", "gold");
    g.press(GameDriver.FIRE);
    assertTrue((Boolean) g.get("GameScreen", "messageVisible"));
    assertEquals(gold + 300, g.num("Unit", "gold"));
    g.press(GameDriver.FIRE);
    // After the chest is opened it either leaves the unit lookup or moves off x 60, and either
    // case counts.
    assertTrue(g.await(() -> g.find(14) == null || g.numOf(g.find(14), "posX") != 60, 1000));
    assertEquals(gold + 300, g.num("Unit", "gold"));
    // Byte 16 + 42 is the flag this chest sets; the save test expects it to read 0 again after
    // loading a save made before the chest was opened.
    assertEquals(1, ((byte[]) g.get("Unit", "flagBits"))[16 + 42]);
    // Moving far away and back makes the chest's zone leave view and come back, so the reload must
    // respect the flag.
    g.placeHero(600, 200);
    g.placeHero(84, 450);
    Object again = g.find(14);
    assertTrue("still gone once its zone is back in view", again == null || g.numOf(again, "posX") != 60);
  }

  @Test
  public void portalsMoveTheHeroOnTheMapAndBetweenLevels() throws Exception
  {
    g.newGame();
    g.placeHero(240, 890);
    g.hold(GameDriver.DOWN, 12);
    assertEquals("moved to its pair at (600, 880)", 600, g.numOf(g.hero(), "posX"));
    assertTrue(g.numOf(g.hero(), "posY") >= 880 && g.numOf(g.hero(), "posY") < 900);
    g.placeHero(505, 150);
    g.hold(GameDriver.UP, 8);
    // Crossing levels passes through other states, so the wait needs both state 7 and level 1.
    assertTrue(g.await(() -> g.state() == 7 && g.num("GameScreen", "currentLevel") == 1, 5000));
    assertEquals("at the arrival portal (240, 400)", 240, g.numOf(g.hero(), "posX"));
    assertTrue(g.numOf(g.hero(), "posY") > 380 && g.numOf(g.hero(), "posY") <= 400);
    assertViewHoldsHero();
    g.hold(GameDriver.DOWN, 25);
    assertTrue(g.await(() -> g.state() == 7 && g.num("GameScreen", "currentLevel") == 0, 5000));
    assertEquals("at the arrival portal (420, 250)", 420, g.numOf(g.hero(), "posX"));
    assertTrue(g.numOf(g.hero(), "posY") >= 250 && g.numOf(g.hero(), "posY") < 280);
    assertViewHoldsHero();
  }

  private void assertViewHoldsHero() throws Exception
  {
    assertTrue("the view holds the hero", g.await(() -> {
      // The hero's screen position, world position minus camera, must fall inside the 240 by 320
      // view.
      int x = g.numOf(g.hero(), "posX") - g.num("Camera", "camX");
      int y = g.numOf(g.hero(), "posY") - g.num("Camera", "camY");
      return x >= 0 && x < 240 && y >= 0 && y < 320;
    }, 1000));
  }
}
