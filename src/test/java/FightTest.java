/*
 * Drives whole fights through GameDriver. encounter walks the hero into the patrolling enemy,
 * command opens the command ring in phase 0 and confirms one of its choices, and win sets every
 * enemy to 1 HP, then attacks until phase 7, where rewards begin. The tests read and write the
 * live arrays of Unit and of each unit's stats, so a change made mid-fight reaches the game
 * directly. Every check waits with await because the game moves on frame by frame while the test
 * sleeps.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// The encounter, the command ring, the fight's end.
public class FightTest extends GameCase
{
  private void phase(int n) throws Exception
  {
    // Fails the test when the fight does not reach phase n within 8 seconds.
    assertTrue("phase " + n, g.await(() -> g.num("GameScreen", "battlePhase") == n, 8000));
  }

  // Opens the ring, turns it by key and confirms.
  private void command(int key) throws Exception
  {
    phase(0);
    g.press(GameDriver.FIRE);
    // messageKind 5 is the ring; a different kind means FIRE did not open it.
    assertEquals("the command ring", 5, g.num("GameScreen", "messageKind"));
    // Key 0 confirms the choice the ring opens on, which the tests use to attack; UP, DOWN, LEFT
    // and RIGHT pick the other choices.
    if (key != 0)
      g.press(key);
    g.press(GameDriver.FIRE);
  }

  // Leaves every enemy 1 HP and attacks until the rewards begin.
  private void win() throws Exception
  {
    // The hero's HP is raised so that the enemies' answers cannot end the fight first.
    g.stats(g.hero())[8] = 5000;
    int[] counts = (int[]) g.get("Unit", "unitCounts");
    for (int i = 0; i < counts[1]; i++)
      g.stats(g.unit(1, i))[8] = 1;
    // One attack per enemy at most, stopping early once phase 7 is reached.
    for (int i = 0; i < counts[1] && g.num("GameScreen", "battlePhase") < 7; i++)
    {
      command(0);
      phase(2);
      g.press(GameDriver.FIRE);
      // The wait's result is ignored: the fight may already have passed phases 3 and 4 by the time
      // it starts.
      g.await(() -> g.num("GameScreen", "battlePhase") != 3 && g.num("GameScreen", "battlePhase") != 4, 5000);
    }
    phase(7);
  }

  // Wins a fight and sets its drops ({item, count} pairs) before the rewards reach them.
  private int[] winWithDrops(int... drops) throws Exception
  {
    g.newGame();
    g.encounter();
    win();
    // rewards[0] and rewards[1] hold exp and gold, and the drops follow from index 2 in pairs;
    // rewardCount is the number of pairs, so 72, 1, 73, 2 makes two.
    g.set("Unit", "rewardCount", drops.length / 2);
    int[] rewards = (int[]) g.get("Unit", "rewards");
    System.arraycopy(drops, 0, rewards, 2, drops.length);
    return rewards;
  }

  @Test
  public void enemySeesTheHeroChargesAndTheFightStartsInTheArena() throws Exception
  {
    g.newGame(true);
    // The same spot encounter uses, but here the test itself waits for each step of the start.
    g.placeHero(290, 358);
    // A wipeX of 0 or more marks the transition into the fight; encounter waits for it to drop
    // below 0 again.
    assertTrue(g.await(() -> g.num("GameScreen", "wipeX") >= 0, 15000));
    assertTrue("fight music", g.await(() -> g.num("GameScreen", "currentSound") == 1, 1000));
    assertTrue(g.await(() -> (Boolean) g.get("GameScreen", "battleActive"), 3000));
    int enemies = ((int[]) g.get("Unit", "unitCounts"))[1];
    assertTrue(enemies >= 1 && enemies <= 3);
    // The arena lies at posY 960 or more, and the map above that, which the flee and victory tests
    // check in turn.
    assertTrue("the party stands in the arena", g.numOf(g.hero(), "posY") >= 960);
    assertTrue(g.numOf(g.unit(1, 0), "posX") < g.numOf(g.hero(), "posX"));
  }

  @Test
  public void commandRingAttacksCastsUsesDefendsAndFlees() throws Exception
  {
    g.newGame();
    g.encounter();
    short[] hero = g.stats(g.hero());
    // Both sides get 5000 HP, so the fight survives every command until the hero flees.
    hero[9] = hero[8] = 5000;
    short[] enemy = g.stats(g.unit(1, 0));
    enemy[9] = enemy[8] = 5000;

    command(0);
    phase(2);
    g.press(GameDriver.FIRE);
    assertTrue("the hit flashes the screen", g.await(() -> (Boolean) g.get("Camera", "flashing"), 3000));
    assertTrue("the attack lands", g.await(() -> enemy[8] < 5000, 3000));
    assertTrue("its number shows", g.numOf(g.unit(1, 0), "damageRoll") < 0);
    int hp = hero[8];
    assertTrue("the enemies answer", g.await(() -> hero[8] < hp, 8000));

    int mp = hero[13];
    // LEFT opens the skill list (state 17), FIRE takes its first entry, and FIRE in phase 2
    // confirms the target; that skill costs 20 MP.
    command(GameDriver.LEFT);
    assertTrue(g.awaitState(17));
    g.press(GameDriver.FIRE);
    phase(2);
    g.press(GameDriver.FIRE);
    assertTrue("the skill costs its MP", g.await(() -> hero[13] == mp - 20, 3000));
    assertTrue("and shows its effect", g.await(() -> {
      // Walks the entity list from Entity.head by next, looking for a kind 1 entity as the skill's
      // effect.
      for (Object e = g.get("Entity", "head"); e != null; e = g.of(e, "next"))
        if (g.numOf(e, "entityKind") == 1)
          return true;
      return false;
    }, 3000));

    byte[] itemCounts = (byte[]) g.get("Unit", "itemCounts");
    int potions = itemCounts[71];
    command(GameDriver.RIGHT);
    assertTrue(g.awaitState(17));
    g.press(GameDriver.FIRE);
    phase(2);
    g.press(GameDriver.FIRE);
    assertTrue("the potion is used up", g.await(() -> itemCounts[71] == potions - 1, 3000));

    // UP defends, and the guard shows on the hero at once; DOWN flees.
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
    // With 156 exp and 157 needed for level 9 by the assertion below, any reward levels the hero
    // up and the rest carries over: a reward of 10 leaves 9.
    hero[1] = 156;
    int gold = g.num("Unit", "gold");
    win();
    int[] rewards = (int[]) g.get("Unit", "rewards");
    assertTrue(rewards[0] > 0);
    assertTrue(g.await(() -> !(Boolean) g.get("GameScreen", "battleActive"), 15000));
    assertEquals("157 exp leave level 8", 9, hero[0]);
    assertEquals(156 + rewards[0] - 157, hero[1]);
    // Slot 29 counts the learned skills and the list starts at slot 30, so the newest skill is at
    // 30 + count - 1.
    assertEquals("level 9 teaches skill 43", 43, hero[30 + hero[29] - 1]);
    assertEquals(gold + rewards[1], g.num("Unit", "gold"));
    assertTrue(g.numOf(g.hero(), "posY") < 960);
    assertTrue("the level's music again", g.await(() -> g.num("GameScreen", "currentSound") == 2, 1000));
  }

  @Test
  public void everyDropOfAVictoryIsGiven() throws Exception
  {
    winWithDrops(72, 1, 73, 2);
    byte[] itemCounts = (byte[]) g.get("Unit", "itemCounts");
    assertTrue(g.await(() -> !(Boolean) g.get("GameScreen", "battleActive"), 15000));
    assertEquals(1, itemCounts[72]);
    assertEquals("the second drop too", 2, itemCounts[73]);
  }

  @Test
  public void aDropOfAVictoryWithoutGoldIsGivenOnce() throws Exception
  {
    int[] rewards = winWithDrops(72, 1);
    // The gold is removed after win and before the rewards phase reaches it, leaving a reward of
    // drops only.
    rewards[1] = 0; // no gold
    byte[] itemCounts = (byte[]) g.get("Unit", "itemCounts");
    assertTrue(g.await(() -> !(Boolean) g.get("GameScreen", "battleActive"), 15000));
    assertEquals(1, itemCounts[72]);
  }

  @Test
  public void losingTheFightOpensTheGameOverPanel() throws Exception
  {
    g.newGame();
    g.encounter();
    short[] hero = g.stats(g.hero());
    hero[8] = 1;
    command(GameDriver.UP);
    // State 12 is the game over panel; SOFT_RIGHT leaves it for state 4.
    assertTrue(g.await(() -> g.state() == 12, 10000));
    g.press(GameDriver.SOFT_RIGHT);
    assertTrue(g.awaitState(4));
  }
}
