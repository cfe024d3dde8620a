/*
 * Holds one sheet's frames and animations, read from a stream by load, and draws them. drawFrame
 * copies one frame's region of GameScreen.images[imageId] placed around its anchor. tile, fillBox,
 * drawBox, drawWindow, drawBar and drawIcon build menu boxes, windows, bars and icons out of tiled
 * copies of frames. measure writes a frame's anchor-relative box into the static frameBox, and the
 * caller reads it straight after, so no other measure may come in between. load must run before
 * any other method, because frames and anims stay null until it does.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Frames cut from one image and the animations that play them, with the boxes, bars and
// windows the menus are drawn from. UI rectangles are {x, y, w, h, out4, out5}.
final class SpriteSheet
{
  /**
   * Scratch box that measure fills and its caller reads at once. Being static, it is shared by
   * every sheet, so callers copy what they need into locals before the next measure, as drawBox
   * and drawWindow do.
   */
  static int[] frameBox = new int[4];
  int imageId;
  // per frame: x, y, w, h in the image, the anchor ox, oy, and the parameter box p0..p3
  private short[][] frames;
  // per animation: loop flag, then (frame, ticks) pairs
  private short[][] anims;

  // One sheet of /res/a: the image id (byte), the frames (a short count, then ten shorts each),
  // the animations (a byte count; each a loop byte, a step count byte, and per step the frame
  // as a short and its ticks as a byte).
  void load(DataInputStream in) throws IOException
  {
    imageId = in.readUnsignedByte();
    // Each frame row holds exactly ten shorts: four for the source region, two for the anchor,
    // then the four values param reads.
    frames = new short[in.readUnsignedShort()][10];
    for (int i = 0; i < frames.length; i++)
      for (int k = 0; k < 10; k++)
        frames[i][k] = in.readShort();
    anims = new short[in.readUnsignedByte()][];
    for (int i = 0; i < anims.length; i++)
    {
      boolean loop = in.readByte() != 0;
      // The array is sized from the step count: one loop slot plus two entries a step, so 3 steps
      // give 7 entries; a and anims[i] are the same array.
      short[] a = anims[i] = new short[1 + (in.readUnsignedByte() << 1)];
      a[0] = (short) (loop ? 1 : 0);
      for (int k = 1; k < a.length; k += 2)
      {
        a[k] = in.readShort();
        // Ticks are read unsigned, so a step lasts 0 to 255.
        a[k + 1] = (short) in.readUnsignedByte();
      }
    }
  }

  // The number of steps of an animation, 0 for one the sheet lacks.
  int steps(int anim)
  {
    // The length is 1 + 2 * steps, so shifting right by one drops the loop slot: 7 >> 1 gives 3.
    return anim < 0 || anim >= anims.length ? 0 : anims[anim].length >> 1;
  }

  /**
   * Unlike steps, loops, frameAt and ticksAt check no bounds: anim must be below the animation
   * count and step below steps(anim).
   */
  boolean loops(int anim)
  {
    return anims[anim][0] != 0;
  }

  int frameAt(int anim, int step)
  {
    // Step s's frame sits at 1 + 2s, for example index 5 for step 2, and its ticks sit at the next
    // index.
    return anims[anim][1 + (step << 1)];
  }

  int ticksAt(int anim, int step)
  {
    return anims[anim][2 + (step << 1)];
  }

  int param(int frame, int k)
  {
    // k picks p0..p3 at indices 6 to 9 and is not checked; a frame out of range gives 0.
    return frame < 0 || frame >= frames.length ? 0 : frames[frame][6 + k];
  }

  // The frame's box around its anchor: left, top, width, height.
  void measure(int[] box, int frame)
  {
    if (frame < 0 || frame >= frames.length)
    {
      box[0] = box[1] = box[2] = box[3] = 0;
      return;
    }
    short[] f = frames[frame];
    // Left and top are the anchor negated, so a frame with anchor (8, 16) spans from (-8, -16)
    // around the point it is drawn at.
    box[0] = -f[4];
    box[1] = -f[5];
    box[2] = f[2];
    box[3] = f[3];
  }

  void drawFrame(Graphics g, int frame, int x, int y, boolean flip)
  {
    Image img = GameScreen.images[imageId];
    // Nothing is drawn while the sheet's image is not loaded or the frame is out of range.
    if (img == null || frame < 0 || frame >= frames.length)
      return;
    short[] f = frames[frame];
    // Frames with no width or height are skipped, since drawRegion is given the size directly.
    if (f[2] <= 0 || f[3] <= 0)
      return;
    // Mirrored, the anchor's distance from the right edge becomes its distance from the left, so x
    // - (w - ox) keeps the anchor at x: with w 20 and ox 5 the region starts at x - 15.
    g.drawRegion(img, f[0], f[1], f[2], f[3], flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
        flip ? x - (f[2] - f[4]) : x - f[4], y - f[5], Graphics.LEFT | Graphics.TOP);
  }

  // Covers the rectangle with copies of the frame.
  private void tile(Graphics g, int frame, int x, int y, int w, int h)
  {
    measure(frameBox, frame);
    int fw = frameBox[2];
    int fh = frameBox[3];
    if (fw <= 0 || fh <= 0 || w <= 0 || h <= 0)
      return;
    // The last row and column of copies may overrun the rectangle, so the clip cuts them at its
    // edge.
    g.setClip(x, y, w, h);
    for (int ty = y; ty < y + h; ty += fh)
      for (int tx = x; tx < x + w; tx += fw)
        drawFrame(g, frame, tx - frameBox[0], ty - frameBox[1], false);
    Screen.resetClip(g);
  }

  void fillBox(Graphics g, int frame, int[] rect)
  {
    tile(g, frame, rect[0], rect[1], rect[2], rect[3]);
  }

  // A box from nine frames: top-left, top, top-right, left, right, bottom-left, bottom,
  // bottom-right and the middle (-1 for none). With BOTTOM in the anchor the box is rect[5] high
  // and stands on the bottom of rect. inner, where given, receives the area inside the border.
  void drawBox(Graphics g, int[] rect, int[] nine, int anchor, Image background, int[] inner, int color)
  {
    int x = rect[0];
    int y = rect[1];
    int w = rect[2];
    int h = rect[3];
    if ((anchor & Graphics.BOTTOM) != 0)
    {
      // For example, with rect y 100, height 80 and rect[5] 30, the box is 30 high and starts at y
      // 150.
      h = rect[5];
      y = rect[1] + rect[3] - h;
    }
    // The top-left frame sets the border thickness for every edge and corner, so all of them are
    // laid out bw wide and bh high.
    measure(frameBox, nine[0]);
    int bw = frameBox[2];
    int bh = frameBox[3];
    // A negative color skips the fill.
    if (color >= 0)
    {
      g.setColor(color);
      g.fillRect(x, y, w, h);
    }
    if (background != null)
    {
      g.setClip(x, y, w, h);
      g.drawImage(background, x, y, Graphics.LEFT | Graphics.TOP);
      Screen.resetClip(g);
    }
    // The middle goes first so the edges drawn after it cover its border strip; the corners go
    // last, over the ends of the edges.
    if (nine[8] >= 0)
      tile(g, nine[8], x + bw, y + bh, w - 2 * bw, h - 2 * bh);
    tile(g, nine[1], x + bw, y, w - 2 * bw, bh);
    tile(g, nine[6], x + bw, y + h - bh, w - 2 * bw, bh);
    tile(g, nine[3], x, y + bh, bw, h - 2 * bh);
    tile(g, nine[4], x + w - bw, y + bh, bw, h - 2 * bh);
    tile(g, nine[0], x, y, bw, bh);
    tile(g, nine[2], x + w - bw, y, bw, bh);
    tile(g, nine[5], x, y + h - bh, bw, bh);
    tile(g, nine[7], x + w - bw, y + h - bh, bw, bh);
    if (inner != null)
    {
      // The inner area uses the same border thickness, so a 100-wide box with 8-wide corners has
      // an inner area 84 wide.
      inner[0] = x + bw;
      inner[1] = y + bh;
      inner[2] = w - 2 * bw;
      inner[3] = h - 2 * bh;
    }
  }

  // A one-row window rect[4] wide: frames[first] and frames[first + 2] are its ends and
  // frames[first + 1] its middle, placed in rect by anchor. out[5] receives its height.
  void drawWindow(Graphics g, int[] rect, int[] frames, int first, int anchor, Image background, int[] out, boolean flip, boolean ends)
  {
    measure(frameBox, frames[first]);
    // Without ends ew is 0, so the middle frame covers the whole width.
    int ew = ends ? frameBox[2] : 0;
    int h = frameBox[3];
    int w = rect[4];
    // HCENTER wins over RIGHT: with rect x 10, rect width 200 and a window 100 wide, the window
    // starts at x 60.
    int x = (anchor & Graphics.HCENTER) != 0 ? rect[0] + (rect[2] - w) / 2 : (anchor & Graphics.RIGHT) != 0 ? rect[0] + rect[2] - w : rect[0];
    int y = (anchor & Graphics.BOTTOM) != 0 ? rect[1] + rect[3] - h : rect[1];
    if (background != null)
      g.drawImage(background, x, y, Graphics.LEFT | Graphics.TOP);
    tile(g, frames[first + 1], x + ew, y, w - 2 * ew, h);
    if (ends)
    {
      tile(g, frames[first], x, y, ew, h);
      // tile overwrote frameBox, so the right end is measured again before it is placed.
      measure(frameBox, frames[first + 2]);
      drawFrame(g, frames[first + 2], flip ? x + w : x + w - frameBox[2] - frameBox[0], y - frameBox[1], flip);
    }
    // Only out[5] is written; the window's height comes from the first end frame.
    out[5] = h;
  }

  // A bar rect[2] long and rect[3] high from copies of the frame, or from one copy when tiled
  // is false; clip keeps it inside rect.
  void drawBar(Graphics g, int frame, int[] rect, boolean tiled, boolean flip, boolean clip)
  {
    // A width of 0 or less draws nothing, tiled or not.
    if (rect[2] <= 0)
      return;
    if (tiled)
    {
      tile(g, frame, rect[0], rect[1], rect[2], rect[3]);
      return;
    }
    if (clip)
      g.setClip(rect[0], rect[1], rect[2], rect[3]);
    // Untiled, one copy is drawn with its top-left corner on rect's corner, and the clip, when
    // set, cuts off whatever passes rect's size.
    measure(frameBox, frame);
    drawFrame(g, frame, rect[0] - frameBox[0], rect[1] - frameBox[1], flip);
    Screen.resetClip(g);
  }

  // Draws the frame at the anchor's corner or edge of area; area[4] and area[5] receive its size
  // and out, where given, the rectangle it took.
  void drawIcon(Graphics g, int frame, int[] area, int anchor, int[] out)
  {
    measure(frameBox, frame);
    int w = frameBox[2];
    int h = frameBox[3];
    // RIGHT is tested before HCENTER and BOTTOM before VCENTER, so the edge wins when both bits
    // are set.
    int x = (anchor & Graphics.RIGHT) != 0 ? area[0] + area[2] - w : (anchor & Graphics.HCENTER) != 0 ? area[0] + (area[2] - w) / 2 : area[0];
    int y = (anchor & Graphics.BOTTOM) != 0 ? area[1] + area[3] - h : (anchor & Graphics.VCENTER) != 0 ? area[1] + (area[3] - h) / 2 : area[1];
    // Subtracting frameBox[0] and frameBox[1] adds the anchor back, so the frame's top-left corner
    // lands on (x, y).
    drawFrame(g, frame, x - frameBox[0], y - frameBox[1], false);
    area[4] = w;
    area[5] = h;
    if (out != null)
    {
      out[0] = x;
      out[1] = y;
      out[2] = w;
      out[3] = h;
    }
  }
}
