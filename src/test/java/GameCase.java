/*
 * Gives each test a fresh GameDriver, starting a new game before it and stopping it afterwards.
 */
import org.junit.After;
import org.junit.Before;

// A test that plays a game session of its own.
abstract class GameCase
{
  protected GameDriver g;

  @Before
  public void start() throws Exception
  {
    g = new GameDriver();
  }

  @After
  public void stop() throws Exception
  {
    g.close();
  }
}
