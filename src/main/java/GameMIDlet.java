/*
 * Builds the Screen and the GameScreen once, then a separate thread runs frames. Each frame
 * latches input, renders the game into the off-screen buffer, copies it to the display, and sleeps
 * out the rest of the 50 ms. Clearing Screen.running ends the loop and the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The start: shows the screen, loads the game and runs its frames until the player exits.
public final class GameMIDlet extends MIDlet implements Runnable
{
  private static final int FRAME_MILLIS = 50;
  private Screen screen;
  private GameScreen game;

  protected void startApp()
  {
    // startApp runs again after a pause, and this check stops a second screen and thread from
    // being made.
    if (screen != null)
      return;
    screen = new Screen();
    Display.getDisplay(this).setCurrent(screen);
    game = new GameScreen();
    game.init();
    new Thread(this).start();
  }

  public void run()
  {
    while (Screen.running)
    {
      long start = System.currentTimeMillis();
      Screen.poll();
      Screen.resetClip(Screen.graphics);
      game.render(Screen.graphics);
      screen.repaint();
      screen.serviceRepaints();
      long rest = FRAME_MILLIS - (System.currentTimeMillis() - start);
      try
      {
        // The sleep is at least 1 ms, even when a frame runs late.
        Thread.sleep(rest > 1 ? rest : 1);
      }
      catch (InterruptedException e)
      {
        break;
      }
    }
    notifyDestroyed();
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
    Screen.running = false;
  }
}
