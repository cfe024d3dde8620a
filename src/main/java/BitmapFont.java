/*
 * Draws menu text in the system font. load reads a style's ids and its two colours, and setSheet
 * binds the sheet afterwards. drawText draws the optional frame behind the text, then the string
 * in the shadow colour one pixel down and right, then in the main colour on top. setSheet must run
 * before drawText on a style with a frame, because drawText reads sheet.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// A text style of the menus: the system font in a colour over a shadow, and, where the style
// names one, a frame of its sheet behind the text.
final class BitmapFont
{
  int[] ids; // ids[0]: the sheet; ids[1], where present: the frame behind the text, -1 for none
  SpriteSheet sheet;
  private int color;
  private int shadow;

  // A widget style of /res/cfg: an id count (byte), the ids (bytes), the colour and the shadow
  // colour (ints). The sheet is bound later with setSheet, once sheets holds the loaded sheets.
  static BitmapFont load(DataInputStream in, SpriteSheet[] sheets) throws IOException
  {
    BitmapFont f = new BitmapFont();
    // The ids are read as signed bytes, so a stored 0xff becomes -1, the no-frame value that
    // drawText tests for.
    f.ids = new int[in.readUnsignedByte()];
    for (int i = 0; i < f.ids.length; i++)
      f.ids[i] = in.readByte();
    f.color = in.readInt();
    f.shadow = in.readInt();
    return f;
  }

  void setSheet(SpriteSheet s)
  {
    sheet = s;
  }

  int height()
  {
    // The extra pixel leaves room for the shadow, which is drawn one pixel lower.
    return Screen.font.getHeight() + 1;
  }

  void drawText(String s, Graphics g, int x, int y, int anchor)
  {
    // Text anchors allow no VCENTER: centre by hand from the top.
    if ((anchor & Graphics.VCENTER) != 0)
    {
      anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
      y -= height() >> 1;
    }
    if (ids.length > 1 && ids[1] >= 0)
    {
      int w = Screen.font.stringWidth(s);
      int left = (anchor & Graphics.HCENTER) != 0 ? x - (w >> 1) : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
      sheet.measure(SpriteSheet.frameBox, ids[1]);
      // Centres the frame on the text's middle. For example, with text 40 wide starting at x 10
      // and a frame measured 60 wide, x is 10 + 20 - 30, less the frame's own left offset.
      sheet.drawFrame(g, ids[1], left + (w >> 1) - (SpriteSheet.frameBox[2] >> 1) - SpriteSheet.frameBox[0],
          y + (height() >> 1) - (SpriteSheet.frameBox[3] >> 1) - SpriteSheet.frameBox[1], false);
    }
    g.setFont(Screen.font);
    g.setColor(shadow);
    g.drawString(s, x + 1, y + 1, anchor);
    g.setColor(color);
    g.drawString(s, x, y, anchor);
  }
}
