/*
 * Wraps the Canvas for the game. The key and pointer callbacks set bits in down and hit, and poll,
 * once a frame, latches them into pressed and held for isPressed and isHeld; all of these
 * synchronize on the class. A pointer press inside a touch region presses that region's code
 * instead of POINTER. The game draws into buffer through graphics, and paint only copies it out.
 * saveRecord opens and closes the record store on every call.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// The phone's screen: the frame buffer, the keys and the touch regions, images and the record
// store. A code is 0x4000 | k for key k (0 up, 1 down, 2 left, 3 right, 4 fire, 5 and 6 the soft
// keys), 0x8000 | k for the action k (pressed by the arrow keys and by key k), and 63 for the
// pointer; all of them share one bit per k. Fire and the soft keys count once: the first
// isPressed that sees one takes it, so a press that closes a box does not act again behind it.
public final class Screen extends Canvas
{
  static final int POINTER = 63;
  // A direction or the pointer held this many frames is pressed again every frame.
  private static final int REPEAT_DELAY = 4;
  /**
   * Bits 0 to 3 (the arrows, as keys and as actions, since only the low five bits count) and the
   * pointer's bit 31 repeat when held.
   */
  private static final int REPEATING = 0xf | 1 << (POINTER & 31);
  /**
   * Bits 4, 5 and 6: fire and the two soft keys.
   */
  private static final int TAKEN_ON_READ = 0x70;
  static int width;
  static int height;
  static int centerX;
  static int centerY;
  static Font font;
  static boolean running = true;
  static short[] touchRegions;
  static short[] savedTouchRegions;
  static int pointerX;
  static int pointerY;
  static Image buffer;
  static Graphics graphics;
  private static int[] keyChars = new int[8];
  private static int[] keyCodes = new int[8];
  private static int down; // bits held now
  private static int hit; // bits that went down since the last frame
  private static int pressed; // this frame's presses
  private static int held; // this frame's held bits
  private static int[] heldFrames = new int[32];
  /**
   * Codes posted for this frame only; poll and refresh clear them.
   */
  private static int[] posted = new int[8];
  private static int regionCode = -1; // the touch region the pointer went down in

  Screen()
  {
    setFullScreenMode(true);
    width = getWidth();
    height = getHeight();
    centerX = width >> 1;
    centerY = height >> 1;
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    buffer = Image.createImage(width, height);
    graphics = buffer.getGraphics();
  }

  protected void paint(Graphics g)
  {
    g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
  }

  static void setTouchLayouts(short[][] layouts)
  {
    touchRegions = layouts[0];
  }

  static void setKey(int index, int[] key)
  {
    keyChars[index] = key[0];
    keyCodes[index] = key[1];
  }

  private static int bit(int code)
  {
    return 1 << (code & 31);
  }

  // Latches the input for the coming frame.
  static synchronized void poll()
  {
    // held includes hit, so a key pressed and released between two polls still reads as held for
    // one frame.
    held = down | hit;
    pressed = hit;
    for (int b = 0; b < 32; b++)
    {
      // For example, an arrow held for 6 polls is pressed on the first (through hit), and again on
      // the fifth and sixth.
      if ((down & 1 << b) == 0)
        heldFrames[b] = 0;
      else if (++heldFrames[b] > REPEAT_DELAY && (REPEATING & 1 << b) != 0)
        pressed |= 1 << b;
    }
    hit = 0;
    for (int i = 0; i < posted.length; i++)
      posted[i] = 0;
  }

  // Drops what is left of this frame's presses, so one press is not read twice.
  static synchronized void refresh()
  {
    pressed = 0;
    for (int i = 0; i < posted.length; i++)
      posted[i] = 0;
  }

  static synchronized void postEvent(int slot, int code)
  {
    posted[slot] = code;
  }

  static synchronized boolean isPressed(int code)
  {
    int b = bit(code);
    boolean on = (pressed & b) != 0;
    // A posted code counts as pressed even with no key down.
    for (int i = 0; i < posted.length; i++)
      if (posted[i] != 0 && bit(posted[i]) == b)
      {
        on = true;
        if ((b & TAKEN_ON_READ) != 0)
          posted[i] = 0;
      }
    if ((b & TAKEN_ON_READ) != 0)
      pressed &= ~b;
    return on;
  }

  static synchronized boolean isHeld(int code)
  {
    return (held & bit(code)) != 0;
  }

  static boolean hitRect(int x1, int y1, int x2, int y2)
  {
    return isPressed(POINTER) && pointerX >= x1 && pointerX < x2 && pointerY >= y1 && pointerY < y2;
  }

  static boolean hitArea(int[] rect)
  {
    // rect is x, y, width, height, unlike the corner form that hitRect takes.
    return hitRect(rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3]);
  }

  private static synchronized void press(int code)
  {
    down |= bit(code);
    hit |= bit(code);
  }

  private static synchronized void release(int code)
  {
    down &= ~bit(code);
  }

  private int keyCode(int keyCode)
  {
    // Keys set with setKey are matched first; a slot whose code is 0 is unused.
    for (int i = 0; i < keyChars.length; i++)
      if (keyCodes[i] != 0 && keyChars[i] == keyCode)
        return keyCodes[i];
    // These two codes map straight to the soft keys, before any game action is looked up.
    if (keyCode == -6)
      return 0x4005;
    if (keyCode == -7)
      return 0x4006;
    int action;
    try
    {
      action = getGameAction(keyCode);
    }
    catch (IllegalArgumentException e)
    {
      // A key code the platform rejects gives -1, which press and release never see.
      return -1;
    }
    switch (action)
    {
    case UP:
      return 0x8000;
    case DOWN:
      return 0x8001;
    case LEFT:
      return 0x8002;
    case RIGHT:
      return 0x8003;
    case FIRE:
      return 0x8004;
    }
    return -1;
  }

  protected void keyPressed(int keyCode)
  {
    int code = keyCode(keyCode);
    if (code >= 0)
      press(code);
  }

  protected void keyReleased(int keyCode)
  {
    int code = keyCode(keyCode);
    if (code >= 0)
      release(code);
  }

  // The touch regions of the current layout: rows of six shorts, (refs, x1, y1, x2, y2, code).
  // Each nibble of refs, from the high one, is the base of x1, y1, x2, y2: 0 none, 1 width,
  // 2 height, 3 centerX.
  private static int regionAt(int x, int y)
  {
    short[] rows = touchRegions;
    // i + 5 < rows.length skips a trailing partial row, and the first matching row wins.
    for (int i = 0; rows != null && i + 5 < rows.length; i += 6)
    {
      int refs = rows[i];
      // For example, refs 0x3000 with x1 -20 puts the left edge 20 pixels left of the centre,
      // while y1, x2 and y2 stay absolute; the right and bottom edges are exclusive.
      if (x >= base(refs >> 12) + rows[i + 1] && y >= base(refs >> 8) + rows[i + 2]
          && x < base(refs >> 4) + rows[i + 3] && y < base(refs) + rows[i + 4])
        return rows[i + 5];
    }
    return -1;
  }

  private static int base(int ref)
  {
    switch (ref & 0xf)
    {
    case 1:
      return width;
    case 2:
      return height;
    case 3:
      return centerX;
    }
    return 0;
  }

  protected void pointerPressed(int x, int y)
  {
    // A press inside a region acts as that region's key and leaves pointerX and pointerY
    // unchanged, so dragging from it does not move the pointer.
    regionCode = regionAt(x, y);
    if (regionCode >= 0)
    {
      press(regionCode);
      return;
    }
    pointerX = x;
    pointerY = y;
    press(POINTER);
  }

  protected void pointerDragged(int x, int y)
  {
    if (regionCode < 0)
    {
      pointerX = x;
      pointerY = y;
    }
  }

  protected void pointerReleased(int x, int y)
  {
    // This releases whatever the press began, even after the pointer has left the region.
    release(regionCode >= 0 ? regionCode : POINTER);
    regionCode = -1;
  }

  static void clearColor(int rgb)
  {
    resetClip(graphics);
    graphics.setColor(rgb);
    graphics.fillRect(0, 0, width, height);
  }

  static void resetClip(Graphics g)
  {
    g.setClip(0, 0, width, height);
  }

  static Image loadImage(String path)
  {
    try
    {
      // Any failure, a missing resource included, gives null.
      return Image.createImage(path);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  // Writes buf into record recordId of the store, or reads the record into buf; returns the bytes
  // moved, 0 where the store or the record is missing.
  static int saveRecord(String store, boolean write, int recordId, byte[] buf, int off, int len)
  {
    RecordStore rs = null;
    try
    {
      // Opening with write false creates nothing, so reading an absent store throws and returns 0.
      rs = RecordStore.openRecordStore(store, write);
      if (!write)
        return rs.getRecord(recordId, buf, off);
      // Empty records are added until the store holds recordId of them, so setRecord finds the id.
      while (rs.getNumRecords() < recordId)
        rs.addRecord(null, 0, 0);
      rs.setRecord(recordId, buf, off, len);
      return len;
    }
    catch (Exception e)
    {
      return 0;
    }
    finally
    {
      try
      {
        if (rs != null)
          rs.closeRecordStore();
      }
      catch (Exception e)
      {
      }
    }
  }
}
