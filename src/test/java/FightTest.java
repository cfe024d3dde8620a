import static org.junit.Assert.*;

import org.junit.Test;

// Jobs 12-14: the encounter, the command ring, the fight's end.
public class FightTest extends GameCase
{
  private void phase(int n) throws Exception
  {
    assertTrue("phase " + n, g.await(() -> g.num("GameScreen", "actionCounter") == n, 8000));
  }

  // Opens the ring, turns it by key and confirms.
  private void command(int key) throws Exception
  {
    phase(0);
    g.press(GameDriver.FIRE);
    assertEquals("the command ring", 5, g.num("GameScreen", "messageKind"));
    if (key != 0)
      g.press(key);
    g.press(GameDriver.FIRE);
  }

  @Test
  public void enemySeesTheHeroChargesAndTheFightStartsInTheArena() throws Exception
  {
    g.newGame(true);
    g.placeHero(290, 358);
    assertTrue(g.await(() -> g.num("GameScreen", "wipeX") >= 0, 15000));
    assertEquals("fight music", 1, g.num("GameScreen", "currentSound"));
    assertTrue(g.await(() -> (Boolean) g.get("GameScreen", "battleActive"), 3000));
    int enemies = ((int[]) g.get("Unit", "unitCounts"))[1];
    assertTrue(enemies >= 1 && enemies <= 3);
    assertTrue("the party stands in the arena", g.numOf(g.hero(), "posY") >= 960);
    assertTrue(g.numOf(g.unit(1, 0), "posX") < g.numOf(g.hero(), "posX"));
  }

  @Test
  public void commandRingAttacksCastsUsesDefendsAndFlees() throws Exception
  {
    g.newGame();
    g.encounter();
    short[] hero = g.stats(g.hero());
    hero[9] = hero[8] = 5000;
    short[] enemy = g.stats(g.unit(1, 0));
    enemy[9] = enemy[8] = 5000;

    command(0);
    phase(2);
    g.press(GameDriver.FIRE);
    assertTrue("the attack lands", g.await(() -> enemy[8] < 5000, 3000));
    assertTrue("its number shows", g.numOf(g.unit(1, 0), "damageRoll") < 0);
    int hp = hero[8];
    assertTrue("the enemies answer", g.await(() -> hero[8] < hp, 8000));

    int mp = hero[13];
    command(GameDriver.LEFT);
    assertTrue(g.awaitState(17));
    g.press(GameDriver.FIRE);
    phase(2);
    g.press(GameDriver.FIRE);
    assertTrue("the skill costs its MP", g.await(() -> hero[13] == mp - 20, 3000));

    byte[] coins = (byte[]) g.get("Unit", "coins");
    int potions = coins[71];
    command(GameDriver.RIGHT);
    assertTrue(g.awaitState(17));
    g.press(GameDriver.FIRE);
    phase(2);
    g.press(GameDriver.FIRE);
    assertTrue("the potion is used up", g.await(() -> coins[71] == potions - 1, 3000));

    command(GameDriver.UP);
    assertTrue("defending", (Boolean) g.of(g.hero(), "guarded"));

    command(GameDriver.DOWN);
    assertTrue("fled", g.await(() -> !(Boolean) g.get("GameScreen", "battleActive"), 8000));
    assertTrue("back on the map", g.numOf(g.hero(), "posY") < 960);
  }

  @Test
  public void victorySharesExpAndGoldAndGoesBackToTheMapWithItsMusic() throws Exception
  {
    g.newGame(true);
    g.encounter();
    short[] hero = g.stats(g.hero());
    hero[9] = hero[8] = 5000;
    int[] counts = (int[]) g.get("Unit", "unitCounts");
    for (int i = 0; i < counts[1]; i++)
      g.stats(g.unit(1, i))[8] = 1;
    int exp = hero[1];
    int level = hero[0];
    int gold = g.num("Unit", "gold");
    for (int i = 0; i < counts[1] && g.num("GameScreen", "actionCounter") < 7; i++)
    {
      command(0);
      phase(2);
      g.press(GameDriver.FIRE);
      g.await(() -> g.num("GameScreen", "actionCounter") != 3 && g.num("GameScreen", "actionCounter") != 4, 5000);
    }
    phase(7);
    int[] rewards = (int[]) g.get("Unit", "targetScores");
    assertTrue(rewards[0] > 0);
    assertTrue(g.await(() -> !(Boolean) g.get("GameScreen", "battleActive"), 15000));
    assertTrue("exp gained", hero[0] > level || hero[1] == exp + rewards[0]);
    assertEquals(gold + rewards[1], g.num("Unit", "gold"));
    assertTrue(g.numOf(g.hero(), "posY") < 960);
    assertEquals("the level's music again", 2, g.num("GameScreen", "currentSound"));
  }

  @Test
  public void losingTheFightOpensTheGameOverPanel() throws Exception
  {
    g.newGame();
    g.encounter();
    short[] hero = g.stats(g.hero());
    hero[8] = 1;
    command(GameDriver.UP);
    assertTrue(g.await(() -> g.state() == 12, 10000));
    g.press(GameDriver.SOFT_RIGHT);
    assertTrue(g.awaitState(4));
  }
}
