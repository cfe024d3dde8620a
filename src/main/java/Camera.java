/*
 * Holds the map layers and the view as static state. load reads a level's layers and zones, then
 * hands the rest of the stream to Entity.loadPlacements. centerOn places camX and camY each frame,
 * applying the pan offset and the bounds. invalidate redraws one tile into the off-screen buffer,
 * at a cell that wraps modulo bufW and bufH. Other code reads camX, camY and the request flags
 * directly. bufferGraphics, bufW, bufH and tileImages must be set before invalidate runs.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The level map and the view onto it: the 16 x 16 tile ring buffer, following, timed scrolls,
// bounds, the shake and the flash, and the level change that GameScreen acts on.
final class Camera
{
  static int bufW;
  static int bufH;
  static int tilesW;
  static int tilesH;
  static Image buffer;
  static Graphics bufferGraphics;
  static int viewW;
  static int viewH;
  static int camX;
  static int camY;
  static int mapW; // tiles
  static int mapH;
  static int lastTileX;
  static int lastTileY;
  static int lastTileX1;
  static int lastTileY1;
  static Entity follow;
  static boolean worldRunning = true;
  static boolean shaking;
  static int shakeStep;
  static int shakeDir;
  static boolean flashing;
  static int flashTimer;
  static int flashState;
  static boolean locked;
  static int requestedLevel;
  static boolean levelRequested;
  static int mode;
  static int scrollTotal;
  static int scrollRemaining;
  static byte[] tileImages; // the tile image of each level
  private static byte[][] layers; // 0: tile attributes, 1: tile pictures
  private static int[][] zones;
  private static int[] bounds;
  private static int panX; // the shake's offset
  private static int panY;

  // A level file: width and height in tiles, the attribute layer and the picture layer (a byte a
  // tile, row by row), the zones ({x1, y1, x2, y2} in pixels), then the placed entities.
  static void load(DataInputStream in) throws IOException
  {
    mapW = in.readUnsignedByte();
    mapH = in.readUnsignedByte();
    // Each layer is mapW * mapH bytes, row by row, so tileAt finds tile (tx, ty) at index ty *
    // mapW + tx.
    layers = new byte[2][mapW * mapH];
    in.readFully(layers[0]);
    in.readFully(layers[1]);
    zones = new int[in.readUnsignedByte()][4];
    for (int i = 0; i < zones.length; i++)
      for (int k = 0; k < 4; k++)
        zones[i][k] = in.readShort();
    // This must come last, because the placements follow the zones in the same stream.
    Entity.loadPlacements(in);
  }

  static int tileAt(int layer, int tx, int ty)
  {
    // Outside the map every layer reads 0. The & 0xff turns the stored signed byte into 0..255.
    if (tx < 0 || ty < 0 || tx >= mapW || ty >= mapH)
      return 0;
    return layers[layer][ty * mapW + tx] & 0xff;
  }

  // Draws tile (tx, ty) into its cell of the ring buffer.
  static void invalidate(int tx, int ty)
  {
    // tx << 4 is the tile's pixel x, and the modulo wraps it into the buffer. For example, tile 21
    // with bufW 192 lands at 336 % 192 = 144.
    int x = (tx << 4) % bufW;
    int y = (ty << 4) % bufH;
    Image tiles = GameScreen.images[tileImages[GameScreen.currentLevel]];
    if (tiles == null || tx < 0 || ty < 0 || tx >= mapW || ty >= mapH)
    {
      bufferGraphics.setColor(0);
      bufferGraphics.fillRect(x, y, 16, 16);
      return;
    }
    int t = tileAt(1, tx, ty);
    // Pictures are 16-pixel squares laid out left to right. With a 128-wide image there are 8
    // columns, so picture 19 is taken from (48, 32).
    int columns = tiles.getWidth() >> 4;
    bufferGraphics.drawRegion(tiles, (t % columns) << 4, (t / columns) << 4, 16, 16, 0, x, y, Graphics.LEFT | Graphics.TOP);
  }

  // Puts (x, y) at the centre of the view, within the bounds and the map; while scrollRemaining
  // counts down, each call goes one step of the way.
  static void centerOn(int x, int y)
  {
    if (locked)
      return;
    // Without a shake the pan offset is zeroed on every call, so pan has an effect only while
    // shaking.
    if (!shaking)
    {
      panX = 0;
      panY = 0;
    }
    int tx = x - (viewW >> 1) + panX;
    int ty = y - (viewH >> 1) + panY;
    if (bounds != null)
    {
      // The bounds clamp first and the map second, so the map edge wins wherever the bounds reach
      // past it.
      tx = fit(tx, bounds[0], bounds[2], viewW);
      ty = fit(ty, bounds[1], bounds[3], viewH);
    }
    tx = fit(tx, 0, mapW << 4, viewW);
    ty = fit(ty, 0, mapH << 4, viewH);
    // Each step covers 1/scrollRemaining of the distance left. For 90 pixels with 3 steps left,
    // the view moves 30, then 30 of the remaining 60, then the last 30, landing exactly as the
    // count reaches zero.
    if (scrollRemaining > 0)
    {
      tx = camX + (tx - camX) / scrollRemaining;
      ty = camY + (ty - camY) / scrollRemaining;
      scrollRemaining--;
    }
    camX = tx;
    camY = ty;
  }

  private static int fit(int v, int lo, int hi, int size)
  {
    // When the range is no wider than the view, the view sticks to lo. Otherwise v is clamped into
    // [lo, hi - size]: with lo 0, hi 320 and size 240, 100 becomes 80.
    if (hi - lo <= size)
      return lo;
    return v < lo ? lo : v > hi - size ? hi - size : v;
  }

  // Shifts the view; the shake's steps add up here until it stops.
  static void pan(int dx, int dy)
  {
    panX += dx;
    panY += dy;
  }

  // Whether zone overlaps the view widened by margin; zone -1 is everywhere.
  static boolean inView(int zone, int margin)
  {
    if (zone < 0)
      return true;
    int[] r = zones[zone];
    // The comparisons are strict, so a zone that only touches the widened view's edge is not in
    // view.
    return r[0] < camX + viewW + margin && camX - margin < r[2] && r[1] < camY + viewH + margin && camY - margin < r[3];
  }

  static void setBounds(int x1, int y1, int x2, int y2, int boundsMode)
  {
    bounds = new int[] { x1, y1, x2, y2 };
    mode = boundsMode;
  }

  static void clearBounds()
  {
    bounds = null;
  }

  static void startFlash()
  {
    flashing = true;
    flashTimer = 2;
    flashState = 0;
  }

  // Asks GameScreen for a level change: a level number, -2 for the game-over panel, anything
  // else for the next stage.
  static void requestLevel(int n)
  {
    requestedLevel = n;
    levelRequested = true;
  }

  static void clearLevelRequest()
  {
    levelRequested = false;
  }

  // A change between portals keeps the party, so the view goes on following its hero; a new game
  // or a load clears the hero first, and the leader's enlist sets follow again.
  static void reset()
  {
    camX = 0;
    camY = 0;
    panX = 0;
    panY = 0;
    follow = Unit.hero;
    bounds = null;
    scrollTotal = 0;
    scrollRemaining = 0;
    shakeStep = 0;
    shakeDir = 0;
    flashState = 0;
  }
}
