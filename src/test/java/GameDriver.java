/*
 * Boots the game without a display in MicroEmulator, waits for its MIDlet and the screen it shows,
 * then gives reflection access to fields and methods by class and member name. Input calls the
 * screen's own key and pointer handlers. Timing rests on FRAME, 50 ms: each input sleeps whole
 * frames so the game sees both press and release, and await polls a Check once a frame until it
 * holds or the time runs out. toMenu, newGame, closeEvent and encounter chain these, waiting on
 * GameScreen.state or flags before each next press, so each assumes the step before it has been
 * reached.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game in MicroEmulator without a display, the way the player starts it, and works it
// as a player does: keys and taps go to the screen, the game's state is read back. The game's
// classes live in MicroEmulator's MIDlet class loader, so they are reached by name.
final class GameDriver
{
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;
  static final int FIRE = -5;
  static final int SOFT_LEFT = -6;
  static final int SOFT_RIGHT = -7;
  private static final int FRAME = 50;
  /**
   * Loader of the previous session; a MIDlet is taken only once its class loader differs, so a
   * test never gets the MIDlet left from the test before.
   */
  private static ClassLoader lastLoader;
  private final ClassLoader loader;
  private final Object screen;

  GameDriver() throws Exception
  {
    // A 240 by 320 device with record stores kept in memory, loading the game from target/classes.
    Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "240", "320", "--appclasspath", "target/classes", "GameMIDlet" });
    Object midlet = null;
    // Polls for at most 200 frames, 10 seconds; if no new MIDlet appears, midlet stays null and
    // the next line throws.
    for (int i = 0; i < 200 && (midlet == null || midlet.getClass().getClassLoader() == lastLoader); i++)
    {
      Thread.sleep(FRAME);
      midlet = MIDletBridge.getCurrentMIDlet();
    }
    loader = lastLoader = midlet.getClass().getClassLoader();
    Object current = null;
    for (int i = 0; i < 200 && current == null; i++)
    {
      Thread.sleep(FRAME);
      // The screen is whatever the MIDlet has made current first, and every key and tap is later
      // sent to that object.
      current = Display.getDisplay((MIDlet) midlet).getCurrent();
    }
    screen = current;
  }

  void close() throws Exception
  {
    set("Screen", "running", false);
    Thread.sleep(4 * FRAME);
  }

  private Field field(String cls, String name) throws Exception
  {
    // Looks up the class in the game's loader and walks up its superclasses, so inherited fields
    // are found; when no class has the field, the last NoSuchFieldException is thrown.
    Class<?> c = loader.loadClass(cls);
    while (true)
    {
      try
      {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      }
      catch (NoSuchFieldException e)
      {
        if ((c = c.getSuperclass()) == null)
          throw e;
      }
    }
  }

  Object get(String cls, String name) throws Exception
  {
    // The null receiver means only static fields can be read; of reads fields of objects.
    return field(cls, name).get(null);
  }

  int num(String cls, String name) throws Exception
  {
    return ((Number) get(cls, name)).intValue();
  }

  void set(String cls, String name, Object value) throws Exception
  {
    field(cls, name).set(null, value);
  }

  // A field of one of the game's objects.
  Object of(Object o, String name) throws Exception
  {
    Class<?> c = o.getClass();
    while (true)
    {
      try
      {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
      }
      catch (NoSuchFieldException e)
      {
        if ((c = c.getSuperclass()) == null)
          throw e;
      }
    }
  }

  int numOf(Object o, String name) throws Exception
  {
    return ((Number) of(o, name)).intValue();
  }

  // Calls a method, static where o is a class name; arguments are matched by count.
  Object call(Object o, String name, Object... args) throws Exception
  {
    // A String stands for a static call on that class, anything else for a call on the object. The
    // first declared method with the right name and number of arguments wins, so overloads of
    // equal arity cannot be told apart.
    Class<?> c = o instanceof String ? loader.loadClass((String) o) : o.getClass();
    for (; c != null; c = c.getSuperclass())
      for (Method m : c.getDeclaredMethods())
        if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
        {
          m.setAccessible(true);
          return m.invoke(o instanceof String ? null : o, args);
        }
    throw new NoSuchMethodException(name);
  }

  int state() throws Exception
  {
    return num("GameScreen", "state");
  }

  Object hero() throws Exception
  {
    return get("Unit", "hero");
  }

  private void canvas(String method, int... args) throws Exception
  {
    // Every handler argument is an int, so the method is looked up with int parameters only.
    Class<?>[] types = new Class<?>[args.length];
    Object[] values = new Object[args.length];
    for (int i = 0; i < args.length; i++)
    {
      types[i] = int.class;
      values[i] = args[i];
    }
    // getDeclaredMethod searches Screen alone, so the handlers must be declared in Screen itself.
    Method m = loader.loadClass("Screen").getDeclaredMethod(method, types);
    m.setAccessible(true);
    m.invoke(screen, values);
  }

  void hold(int key, int frames) throws Exception
  {
    canvas("keyPressed", key);
    // The key stays down for the given frames, then three more frames pass after release for the
    // game to react.
    Thread.sleep(frames * FRAME);
    canvas("keyReleased", key);
    Thread.sleep(3 * FRAME);
  }

  void press(int key) throws Exception
  {
    hold(key, 2);
  }

  void tap(int x, int y) throws Exception
  {
    canvas("pointerPressed", x, y);
    Thread.sleep(2 * FRAME);
    canvas("pointerReleased", x, y);
    Thread.sleep(3 * FRAME);
  }

  interface Check
  {
    boolean ok() throws Exception;
  }

  boolean await(Check check, int millis) throws Exception
  {
    // Checks once per frame until the deadline, then once more, so a condition that turns true at
    // the very end still passes.
    for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(FRAME))
      if (check.ok())
        return true;
    return check.ok();
  }

  boolean awaitState(int s) throws Exception
  {
    return await(() -> state() == s, 8000);
  }

  // From the start to the main menu, the opening narration closed.
  void toMenu() throws Exception
  {
    toMenu(false);
  }

  void toMenu(boolean sound) throws Exception
  {
    // The state waits' results are ignored here; a session that stalls shows up in the caller's
    // own checks.
    awaitState(15);
    // With sound, SOFT_LEFT answers the first prompt instead of FIRE.
    press(sound ? SOFT_LEFT : FIRE);
    awaitState(20);
    press(SOFT_LEFT);
    awaitState(4);
  }

  // A new game from the main menu, through the opening event, back to walking.
  void newGame() throws Exception
  {
    newGame(false);
  }

  void newGame(boolean sound) throws Exception
  {
    toMenu(sound);
    press(FIRE);
    awaitState(7);
    closeEvent();
    // The opening event sets bit 0 of flagBits; closeEvent runs again for what follows it.
    await(() -> (((byte[]) get("Unit", "flagBits"))[0] & 1) != 0, 5000);
    closeEvent();
  }

  // Confirms dialogues and messages until no event runs.
  void closeEvent() throws Exception
  {
    // The first ten frames give an event just triggered time to set eventRunning before the first
    // check.
    Thread.sleep(10 * FRAME);
    await(() -> {
      // Finished only when no event runs and no message is visible; otherwise FIRE is pressed
      // whenever a message or dialogue is up.
      if (!(Boolean) get("Unit", "eventRunning") && !(Boolean) get("GameScreen", "messageVisible"))
        return true;
      if ((Boolean) get("GameScreen", "messageVisible") || (Boolean) get("GameScreen", "dialogOpen"))
        press(FIRE);
      return false;
    }, 30000);
  }

  void placeHero(int x, int y) throws Exception
  {
    call(hero(), "setPosition", x, y, true);
    Thread.sleep(3 * FRAME);
  }

  // Walks up to the patrolling enemy and waits for the fight it starts.
  void encounter() throws Exception
  {
    placeHero(290, 358);
    await(() -> (Boolean) get("GameScreen", "battleActive"), 15000);
    // wipeX falling below 0 again marks the end of the transition into the fight.
    await(() -> num("GameScreen", "wipeX") < 0, 3000);
  }

  Object unit(int side, int i) throws Exception
  {
    return ((Object[][]) get("Unit", "units"))[side][i];
  }

  short[] stats(Object unit) throws Exception
  {
    return (short[]) of(unit, "stats");
  }

  Object find(int type) throws Exception
  {
    // Walks the entity list from Entity.head by next and gives null when no entity has the type.
    for (Object e = get("Entity", "head"); e != null; e = of(e, "next"))
      if (numOf(e, "type") == type)
        return e;
    return null;
  }
}
