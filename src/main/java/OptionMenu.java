/*
 * Extends TextBox with a list mode. addItem fills the values and counts arrays up to the given
 * capacity, select and moveCursor move the cursor and scroll it into view, and draw paints the
 * visible rows clipped to the box. Each value is a row offset into Unit.statTable, from which the
 * icon frame and the price or cost are read. In text mode, maxScroll and draw fall back to
 * TextBox.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The menus' lists of items, skills and wares: each entry a statTable row offset with a count
// (-1 shows the price, -2 the MP cost, 0 nothing), drawn with its icon, name and number; in text mode a
// scrolling page instead.
final class OptionMenu extends TextBox
{
  boolean textMode;
  int gap; // room for the icon before the name
  private BitmapFont style;
  private int rowHeight;

  OptionMenu(int capacity, SpriteSheet sheet, BitmapFont style, Font font)
  {
    super(0, 0, font);
    values = new int[capacity];
    counts = new int[capacity];
    this.style = style;
    // Until layout runs, each row is one text line high.
    rowHeight = lineHeight;
  }

  void addItem(int value, int count)
  {
    // Entries past the capacity are dropped.
    if (itemCount < values.length)
    {
      values[itemCount] = value;
      counts[itemCount++] = count;
    }
  }

  // The value in column col of the entry under the cursor, 0 with none.
  int pickItem(int col)
  {
    return cursor < 0 || cursor >= itemCount ? 0 : itemAt(cursor, col);
  }

  // Moves the cursor to entry i and scrolls it into view; with centre set, to the middle.
  void select(int i, boolean centre)
  {
    // With no entries the cursor becomes -1, which pickItem reads as nothing chosen.
    cursor = itemCount == 0 ? -1 : Util.clamp(i, 0, itemCount);
    if (cursor < 0)
      return;
    int top = cursor * rowHeight;
    if (centre)
      scrollTo(top - (height - rowHeight) / 2);
    else if (top < scrollPos)
      scrollTo(top);
    else if (top + rowHeight > scrollPos + height)
      scrollTo(top + rowHeight - height);
  }

  void moveCursor(int d)
  {
    if (itemCount > 0)
      select(cursor + d, false);
  }

  int maxScroll()
  {
    if (textMode)
      return super.maxScroll();
    // For example, 12 rows of 20 pixels in a 100-pixel box can scroll by 140.
    int over = itemCount * rowHeight - height;
    return over > 0 ? over : 0;
  }

  // The entry at screen point (px, py), or -1.
  int indexAt(int px, int py)
  {
    if (textMode || px < x || px >= x + width || py < y || py >= y + height)
      return -1;
    // For example, a point 30 pixels below the top, with scrollPos 45 and 20-pixel rows, falls on
    // entry (30 + 45) / 20 = 3.
    int i = (py - y + scrollPos) / rowHeight;
    return i < itemCount ? i : -1;
  }

  // Sets the row height for the entries now held.
  void layout()
  {
    rowHeight = Math.max(lineHeight, style.height()) + 2;
  }

  void draw(Graphics g)
  {
    if (textMode)
    {
      super.draw(g);
      return;
    }
    g.setClip(x, y, width, height);
    SpriteSheet icons = GameScreen.iconSprite;
    // Drawing starts at the first row scrolled into view and stops at the first row below the box.
    for (int i = scrollPos / rowHeight; i < itemCount; i++)
    {
      int ry = y + i * rowHeight - scrollPos;
      if (ry >= y + height)
        break;
      short[] t = Unit.statTable;
      int v = values[i];
      if (i == cursor)
      {
        g.setColor(0x3a5a8c);
        g.fillRect(x, ry, width, rowHeight);
      }
      if (icons != null)
      {
        // Column 8 of the row is the icon frame, centred within the gap; column 7 is the number
        // shown with G for a count of -1 and with MP for -2.
        icons.measure(SpriteSheet.frameBox, t[v + 8]);
        icons.drawFrame(g, t[v + 8], x + (gap - SpriteSheet.frameBox[2]) / 2 - SpriteSheet.frameBox[0],
            ry + (rowHeight - SpriteSheet.frameBox[3]) / 2 - SpriteSheet.frameBox[1], false);
      }
      style.drawText(GameScreen.getItemName(v), g, x + gap + 2, ry + 1, Graphics.LEFT | Graphics.TOP);
      int n = counts[i];
      if (n != 0)
        style.drawText(n == -1 ? t[v + 7] + "G" : n == -2 ? t[v + 7] + "MP" : "x" + n, g, x + width - 4, ry + 1,
            Graphics.RIGHT | Graphics.TOP);
      g.setClip(x, y, width, height);
    }
  }
}
