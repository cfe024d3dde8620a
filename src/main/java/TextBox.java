/*
 * Holds text wrapped into lines and draws it a few characters a frame inside a clipped box
 * scrolled by pixels. setText splits a string into lines that addLine appends, draw adds speed to
 * the revealed count on each call and paints the lines, and the scrolling methods are bounded by
 * maxScroll, which follows from lineCount, lineHeight and height. setText only appends, so clear
 * must come first to replace a text; clear also resets the entries, the cursor and the reveal.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Text wrapped into a box that shows itself a few characters a frame and scrolls by pixels; as
// a list it keeps entries (a value and a count each) and a cursor over them.
class TextBox
{
  int x;
  int y;
  int width;
  int height;
  int lineHeight;
  int scrollOffset; // how far one page turn scrolls
  int scrollPos;
  boolean paused; // stops the reveal
  int anchor = Graphics.LEFT | Graphics.TOP;
  char bulletChar; // where set, each one starts a new line drawn as a bullet
  int cursor = -1;
  protected Font font;
  protected String[] lines;
  protected int lineCount;
  protected int[] values;
  protected int[] counts;
  protected int itemCount;
  private int speed; // characters revealed a frame, 0 for all at once
  /**
   * shown counts characters revealed so far and total the characters of all stored lines, both
   * counted over the lines in order.
   */
  private int shown;
  private int total;

  TextBox(int speed, int lineGap, Font font)
  {
    // Room for 64 lines; addLine drops any beyond that without counting them in total.
    lines = new String[64];
    this.speed = speed;
    this.font = font;
    lineHeight = font.getHeight() + lineGap;
  }

  void setBounds(int x, int y, int w, int h, int lineGap)
  {
    this.x = x;
    this.y = y;
    width = w;
    height = h;
    lineHeight = font.getHeight() + lineGap;
  }

  void clear()
  {
    lineCount = 0;
    itemCount = 0;
    scrollPos = 0;
    cursor = -1;
    shown = 0;
    total = 0;
  }

  // Wraps s to the width: at '\n', at bullets and where the next character would not fit.
  void setText(String s)
  {
    StringBuffer line = new StringBuffer();
    // Running to s.length() inclusive treats the end as a '\n', so the last line is flushed; an
    // empty string still adds one empty line.
    for (int i = 0; i <= s.length(); i++)
    {
      char c = i < s.length() ? s.charAt(i) : '\n';
      boolean bullet = bulletChar != 0 && c == bulletChar;
      // The candidate character is measured with the line, so a line breaks before the first
      // character that would overflow the width.
      if (c == '\n' || bullet || font.stringWidth(line.toString() + c) > width)
      {
        // Only '\n' flushes an empty line, so blank lines of the text stay, while a wrap or bullet
        // on an empty line adds none.
        if (line.length() > 0 || c == '\n')
          addLine(line.toString());
        line.setLength(0);
        if (bullet)
        {
          // The bullet character itself is not kept; a middle dot and a space open the new line
          // instead.
          line.append("\u00b7 ");
          continue;
        }
        if (c == '\n')
          continue;
      }
      line.append(c);
    }
    // With speed 0 everything shows at once.
    shown = speed > 0 ? 0 : total;
  }

  private void addLine(String s)
  {
    if (lineCount < lines.length)
    {
      lines[lineCount++] = s;
      total += s.length();
    }
  }

  int maxScroll()
  {
    // For example, 10 lines of 20 px in a box 150 high leave 50 px to scroll.
    int over = lineCount * lineHeight - height;
    return over > 0 ? over : 0;
  }

  // Whether pos still lies within the text, so scrolling there brings more of it in.
  boolean canScrollTo(int pos)
  {
    return pos <= maxScroll();
  }

  void scrollTo(int pos)
  {
    scrollPos = pos < 0 ? 0 : pos > maxScroll() ? maxScroll() : pos;
  }

  void scrollBy(int d)
  {
    scrollTo(scrollPos + d);
  }

  // The whole text is out and its last line in view.
  boolean isFinished()
  {
    return shown >= total && scrollPos >= maxScroll();
  }

  void moveCursor(int d)
  {
    if (itemCount > 0)
      cursor = Util.clamp(cursor + d, 0, itemCount);
  }

  // Column 0 is the entry's value, 1 its count.
  int itemAt(int i, int col)
  {
    return col == 0 ? values[i] : counts[i];
  }

  // Draws in the current colour, clipped to the box; the clip is left for the caller to reset.
  void draw(Graphics g)
  {
    // The reveal advances once per draw call, so speed is characters per frame drawn.
    if (!paused && shown < total)
      shown += speed;
    g.setClip(x, y, width, height);
    g.setFont(font);
    int left = (anchor & Graphics.HCENTER) != 0 ? x + (width >> 1) : x;
    int rest = shown;
    // Lines above the first visible one still use up rest, so the reveal always counts from the
    // start of the text.
    int first = scrollPos / lineHeight;
    for (int i = 0; i < lineCount && rest > 0; i++)
    {
      String s = lines[i];
      // A partly revealed line is cut to the characters it has been given.
      if (s.length() > rest)
        s = s.substring(0, rest);
      rest -= lines[i].length();
      if (i >= first)
        g.drawString(s, left, y + i * lineHeight - scrollPos, anchor & ~(Graphics.VCENTER | Graphics.BOTTOM) | Graphics.TOP);
    }
  }
}
