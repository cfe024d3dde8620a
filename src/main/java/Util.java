/*
 * Static helpers used across the game: bit sets read from a stream, big-endian ints in byte
 * arrays, wrapping and clamping, rectangle tests, and integer trigonometry in whole degrees.
 * scaleSin folds any angle into a 0..90 table of sines scaled by 1024, scaleCos reuses it shifted
 * by 90 degrees, and angle searches all 360 degrees with both.
 */
import java.io.DataInputStream;
import java.io.IOException;

// Helpers shared by the game classes. Rectangles are {x1, y1, x2, y2}, x2 and y2 exclusive.
final class Util
{
  // sin of 0..90 degrees, times 1024
  private static final int[] SINES = new int[91];

  static
  {
    for (int i = 0; i <= 90; i++)
      SINES[i] = (int) (Math.sin(Math.toRadians(i)) * 1024 + 0.5);
  }

  // Reads count bits, packed low bit first into bytes; bit i lands in word i >> 5.
  static int[] readBits(DataInputStream in, int count) throws IOException
  {
    // For example, 40 bits take 2 words, filled from 5 bytes.
    int[] bits = new int[(count + 31) >> 5];
    for (int i = 0; i < (count + 7) >> 3; i++)
      bits[i >> 2] |= (in.readByte() & 0xff) << ((i & 3) << 3);
    return bits;
  }

  static boolean testBit(int[] bits, int i)
  {
    return (bits[i >> 5] & 1 << (i & 31)) != 0;
  }

  // The level table: the tile image of each level.
  static void readLevels(DataInputStream in) throws IOException
  {
    Camera.tileImages = new byte[GameScreen.levelCount];
    // GameScreen.levelCount must be set before this call; readFully reads exactly that many bytes
    // or throws.
    in.readFully(Camera.tileImages);
  }

  static int readInt(byte[] b, int pos)
  {
    return (b[pos] & 0xff) << 24 | (b[pos + 1] & 0xff) << 16 | (b[pos + 2] & 0xff) << 8 | b[pos + 3] & 0xff;
  }

  static void writeInt(byte[] b, int pos, int v)
  {
    b[pos] = (byte) (v >> 24);
    b[pos + 1] = (byte) (v >> 16);
    b[pos + 2] = (byte) (v >> 8);
    b[pos + 3] = (byte) v;
  }

  static int wrap(int v, int n)
  {
    // The result is always in 0..n-1, even for negative v: wrap(-1, 360) is 359. n of 0 or less
    // gives 0.
    return n <= 0 ? 0 : (v % n + n) % n;
  }

  // hi is exclusive.
  static int clamp(int v, int lo, int hi)
  {
    // clamp(5, 0, 5) gives 4.
    return v < lo ? lo : v >= hi ? hi - 1 : v;
  }

  static boolean contains(int[] r, int x, int y)
  {
    return x >= r[0] && x < r[2] && y >= r[1] && y < r[3];
  }

  static boolean intersects(int[] a, int[] b)
  {
    return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
  }

  static int distance(int dx, int dy)
  {
    // The square root is truncated: (3, 4) gives 5, (1, 1) gives 1.
    return (int) Math.sqrt(dx * dx + dy * dy);
  }

  // The direction of (dx, dy) in whole degrees, 0 along +x; with screen set, y grows downwards,
  // so 90 points down.
  static int angle(int dx, int dy, boolean screen)
  {
    if (!screen)
      dy = -dy;
    int best = 0;
    long bestScore = Long.MIN_VALUE;
    // Picks the whole degree whose unit vector has the largest dot product with (dx, dy); on ties
    // the lowest degree wins, so (0, 0) gives 0. With screen set, (0, 1) gives 90.
    for (int a = 0; a < 360; a++)
    {
      long score = (long) dx * scaleCos(1024, a) + (long) dy * scaleSin(1024, a);
      if (score > bestScore)
      {
        bestScore = score;
        best = a;
      }
    }
    return best;
  }

  static int scaleSin(int v, int a)
  {
    a = wrap(a, 360);
    // Each quadrant folds onto the table: 120 reads SINES[60], and 200 reads -SINES[20].
    int s = a <= 90 ? SINES[a] : a <= 180 ? SINES[180 - a] : a <= 270 ? -SINES[a - 180] : -SINES[360 - a];
    // The product is divided by 1024 with a shift, which rounds negative results down rather than
    // toward zero.
    return v * s >> 10;
  }

  static int scaleCos(int v, int a)
  {
    return scaleSin(v, a + 90);
  }

  // Grows the rectangle by d on every side, or shrinks it when grow is false.
  static void adjustRect(int[] r, int d, boolean grow)
  {
    if (!grow)
      d = -d;
    r[0] -= d;
    r[1] -= d;
    r[2] += d;
    r[3] += d;
  }
}
