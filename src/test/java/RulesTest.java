/*
 * Checks the rules the game rests on by calling its methods directly and writing into the stat
 * arrays: damage, experience and levels, dialogue paging, the wrapping tile buffer, collision with
 * units, and loading without a save. The stat arrays are the game's own, so values written before
 * a call are the ones that call reads.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// The rules the game rests on: damage, experience, paging, the tile buffer, collision, loading.
public class RulesTest extends GameCase
{
  private int damage(Object attacker, Object defender) throws Exception
  {
    return (Integer) g.call("Unit", "computeDamage", attacker, defender);
  }

  @Test
  public void damageIsHalvedForEnemiesAndGuardsHasItsBonusAndIsNeverBelowOne() throws Exception
  {
    g.newGame();
    Object hero = g.hero();
    Object enemy = g.call("Entity", "spawn", 4, 0, 50, 50);
    short[] a = g.stats(hero);
    short[] d = g.stats(enemy);
    a[0] = 5;
    a[18] = 10;
    d[0] = 5;
    d[23] = 20;
    int hit = -damage(hero, enemy);
    assertTrue("50 / 5 + 100 / 20 = 15, give or take an eighth", hit >= 14 && hit <= 16);
    d[18] = 10;
    // Both sides now use the enemy's stats, the same numbers as in the hero's hit, so 15 halved
    // and truncated gives exactly 7, with no spread.
    assertEquals("an enemy hits half as hard", -7, damage(enemy, enemy));
    java.lang.reflect.Field guard = enemy.getClass().getDeclaredField("guarded");
    guard.setAccessible(true);
    guard.set(enemy, true);
    hit = -damage(hero, enemy);
    // With the guard on, the first hit's range of 14 to 16 halves to 7 or 8.
    assertTrue("a guard halves it", hit >= 7 && hit <= 8);
    a[18] = 0;
    // With attack at 0, the result is floored at one point of damage.
    assertEquals(-1, damage(hero, enemy));
    java.lang.reflect.Field roll = hero.getClass().getDeclaredField("damageRoll");
    roll.setAccessible(true);
    roll.set(hero, -45);
    // The roll of -45 is added after the floor, so -1 becomes -46.
    assertEquals("a skill's damage adds to it", -46, damage(hero, enemy));
  }

  @Test
  public void expGivesOneLevelACallCarriesTheRestAndStopsAtTheCap() throws Exception
  {
    g.newGame();
    Object hero = g.hero();
    short[] s = g.stats(hero);
    s[0] = 2;
    s[1] = 20;
    // At level 2, 20 + 10 = 30 exp gives level 3 and leaves 2, so 28 went into that level.
    assertEquals(3, (int) (Integer) g.call(hero, "advanceExp", 10));
    assertEquals(2, s[1]);
    assertEquals(0, (int) (Integer) g.call(hero, "advanceExp", 5));
    assertEquals(7, s[1]);
    // Even 1000 exp raises only one level per call.
    assertEquals("one level a call", 4, (int) (Integer) g.call(hero, "advanceExp", 1000));
    s[0] = 14;
    s[1] = 0;
    // From 0 exp at level 14, 833 exp reaches level 15, the cap, and nothing carries over.
    assertEquals(15, (int) (Integer) g.call(hero, "advanceExp", 833));
    assertEquals("no exp at the cap", 0, s[1]);
    assertEquals(-1, (int) (Integer) g.call(hero, "advanceExp", 50));
    Object member = g.call("Entity", "spawn", 3, 0, 50, 50);
    assertEquals("it joins at 16, past the cap", -1, (int) (Integer) g.call(member, "advanceExp", 50));
  }

  @Test
  public void aDialogueLineLongerThanTheBoxPagesBeforeTheNextLine() throws Exception
  {
    g.newGame();
    g.placeHero(464, 470);
    g.closeEvent();
    String[] texts = (String[]) g.get("GameScreen", "texts");
    short[][] rows = (short[][]) g.get("Unit", "dialogScript");
    // Sixty characters are more than one page of the box, so this line has to page.
    texts[rows[16][2]] = "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十";
    g.press(GameDriver.FIRE);
    Object box = g.get("GameScreen", "textBox");
    assertFalse((Boolean) g.call(box, "isFinished"));
    g.press(GameDriver.FIRE);
    assertEquals("still the first line, scrolled a page", 0, g.num("GameScreen", "dialogPos"));
    assertTrue(g.numOf(box, "scrollPos") > 0);
    // Each FIRE turns one page until the box reports it is finished, and only the FIRE after that
    // moves the dialogue position to 3.
    while (!(Boolean) g.call(box, "isFinished"))
      g.press(GameDriver.FIRE);
    g.press(GameDriver.FIRE);
    assertEquals(3, g.num("GameScreen", "dialogPos"));
  }

  @Test
  public void tileBufferRedrawsTheRowsThatComeIntoView() throws Exception
  {
    g.newGame();
    g.placeHero(600, 300);
    g.hold(GameDriver.DOWN, 40);
    // Row 32 spans y 512 to 528, so the bottom of the view must be past 528.
    assertTrue("the road row is in view", g.num("Camera", "camY") + 320 > 32 * 16 + 16);
    javax.microedition.lcdui.Image buffer = (javax.microedition.lcdui.Image) g.get("Camera", "buffer");
    int[] pixel = new int[1];
    // The buffer wraps, so tile (37, 32) is found at its pixel position modulo the buffer size,
    // plus 8 to reach the tile's centre.
    buffer.getRGB(pixel, 0, 1, (37 * 16) % g.num("Camera", "bufW") + 8, (32 * 16) % g.num("Camera", "bufH") + 8, 1, 1);
    assertEquals("the road's colour", 0xbea064, pixel[0] & 0xffffff);
  }

  @Test
  public void aVillagerStopsTheHeroLikeAWall() throws Exception
  {
    g.newGame();
    g.placeHero(320, 490);
    g.hold(GameDriver.UP, 10);
    Object hero = g.hero();
    assertTrue("stopped below the shopkeeper at 470", g.numOf(hero, "posY") > 470);
    assertTrue(g.numOf(hero, "collision") != 0);
  }

  @Test
  public void loadingWithNoSaveStartsANewGame() throws Exception
  {
    g.toMenu();
    // Load is the second main-menu entry, and with no save it runs the same start as a new game.
    g.press(GameDriver.DOWN);
    g.press(GameDriver.FIRE);
    assertTrue(g.awaitState(7));
    assertEquals(175, g.numOf(g.hero(), "posX"));
    assertEquals(430, g.numOf(g.hero(), "posY"));
    assertEquals(0, ((byte[]) g.get("Unit", "flagBits"))[0]);
  }
}
