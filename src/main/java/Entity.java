/*
 * Manages actors in a fixed pool. Slots below actorSlots are handed out by create for actors, the
 * rest by playEffect for effects, and a taken slot stays active until unlink. loadTypes must run
 * before any spawn, and loadPlacements with each level. placeInView then creates placed actors as
 * their zones come into view, tracking each placement as FREE, LIVE or USED. Listed actors form a
 * singly linked list from head, which updateEntities walks to apply their 8.8 speeds through
 * moveFixed, and moveFixed asks the subclass hooks tileCollision, blockFlags and mergeFlags what
 * blocks a step.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// An actor: the pool it is taken from, the live list GameScreen walks, the level's placed
// actors that come and go with their zones, animation, movement in 8.8 fixed point, collision
// through Unit's hooks, and drawing. Rectangles are {x1, y1, x2, y2} in map pixels.
public abstract class Entity
{
  private static final int LISTED = 1; // type flag: joins the live list when spawned
  private static final int UPDATED = 2; // type flag: updated from the start, not once activated
  private static final byte FREE = 0; // placement states
  private static final byte LIVE = 1;
  private static final byte USED = 2;
  static Entity head;
  private static Entity[] pool;
  private static int actorSlots; // the slots after these hold effects
  private static byte[] typeSheets;
  private static byte[] typeFlags;
  private static short[] typeSpeeds;
  private static short[][] typeBoxes; // hit box around the position, then the overlay frame
  // the level's placed actors: type, anim, x, y, id, zone, area x1, y1, x2, y2
  private static short[][] placements = new short[0][];
  private static byte[] placed = new byte[0];

  Entity next;
  int type;
  int id;
  int anim = -1;
  int[] params = new int[4]; // the current frame's parameter box, in map pixels
  int posX;
  int posY;
  /**
   * The position in 8.8 fixed point; after every move, posX and posY are its whole-pixel part.
   */
  int fixedX;
  int fixedY;
  int velX; // whole pixels a frame
  int velY;
  int speedX; // 8.8
  int speedY;
  int[] hitBox = new int[4];
  int[] triggerArea = new int[4];
  boolean flipped;
  boolean visible;
  boolean active; // the slot is taken
  boolean canAct; // moves
  int collision;
  int animParam;
  int actionDelay;
  boolean animationDone;
  boolean playerControlled;
  boolean triggersScripts;
  boolean pushable;
  boolean entityCollision;
  boolean mapCollision;
  boolean updatable;
  boolean animated;
  int entityKind; // 0 actor, 1 effect
  int layer; // an effect's zone
  int zone;
  int placementIndex; // the placement it came from, -1 for none
  boolean hasOverlay;
  SpriteSheet sprite;
  private int step;
  private int ticks;
  /**
   * Whether the actor is on the list from head; detach and register keep this in step with the
   * list.
   */
  private boolean linked;
  /**
   * A kept actor is only detached by clearEntities, so its slot stays taken.
   */
  private boolean kept;
  /**
   * Set by startPath; moveFixed snaps to (pathX, pathY) and clears it once the target is within
   * one step.
   */
  private boolean onPath;
  private int pathX;
  private int pathY;

  public abstract void reset();

  public abstract void update();

  // The collision flags of map tile (tx, ty).
  public abstract int tileCollision(int tx, int ty);

  // Non-zero where this actor may not walk into other.
  public abstract int blockFlags(Entity other);

  public abstract int mergeFlags(int base, int order, int oldFlags, int bits, int newFlags);

  static void allocate(int size, int effects)
  {
    // setSlot fills the slots afterwards. take reads pool[i] with no null check, so every slot
    // must be set before the first spawn.
    pool = new Entity[size];
    actorSlots = size - effects;
  }

  static void setSlot(int i, Entity e)
  {
    pool[i] = e;
  }

  // The type table of /res/cfg: a count byte, then per type the sheet and flags bytes, the walk
  // speed, the hit box and the overlay frame (shorts).
  static void loadTypes(DataInputStream in) throws IOException
  {
    int n = in.readUnsignedByte();
    typeSheets = new byte[n];
    typeFlags = new byte[n];
    typeSpeeds = new short[n];
    // Each box holds x1, y1, x2, y2 offsets from the position, then the overlay frame; a negative
    // frame means no overlay, as hasOverlay reads it.
    typeBoxes = new short[n][5];
    for (int i = 0; i < n; i++)
    {
      typeSheets[i] = in.readByte();
      typeFlags[i] = in.readByte();
      typeSpeeds[i] = in.readShort();
      for (int k = 0; k < 5; k++)
        typeBoxes[i][k] = in.readShort();
    }
  }

  // The placed actors of a level file: a short count, then per actor the type, anim, x, y, id,
  // zone and area, as bytes (type, anim, id, zone) and shorts.
  static void loadPlacements(DataInputStream in) throws IOException
  {
    placements = new short[in.readUnsignedShort()][10];
    for (int i = 0; i < placements.length; i++)
    {
      short[] p = placements[i];
      // The type is unsigned, while anim, id and zone are signed, so a stored zone of -1 is the
      // everywhere zone for inView.
      p[0] = (short) in.readUnsignedByte();
      p[1] = in.readByte();
      p[2] = in.readShort();
      p[3] = in.readShort();
      p[4] = in.readByte();
      p[5] = in.readByte();
      for (int k = 6; k < 10; k++)
        p[k] = in.readShort();
    }
    // A fresh placed array starts every placement as FREE.
    placed = new byte[placements.length];
  }

  static int spriteIndex(int type)
  {
    return typeSheets[type];
  }

  static Entity spawn(int type, int anim, int x, int y)
  {
    return create(type, anim, x, y, -1);
  }

  private static Entity take(int from, int to)
  {
    // Returns the first free slot in [from, to), or null when all are taken.
    for (int i = from; i < to; i++)
      if (!pool[i].active)
        return pool[i];
    return null;
  }

  private static Entity create(int type, int anim, int x, int y, int placement)
  {
    // Actors come only from the lower slots. When those are full, the result is null and
    // placeInView tries the placement again on a later frame.
    Entity e = take(0, actorSlots);
    if (e == null)
      return null;
    e.init(type, anim, x, y);
    e.placementIndex = placement;
    // A placed actor takes its id, zone and trigger area from its placement, replacing the
    // defaults that init set.
    if (placement >= 0)
    {
      short[] p = placements[placement];
      e.id = p[4];
      e.zone = p[5];
      for (int k = 0; k < 4; k++)
        e.triggerArea[k] = p[6 + k];
    }
    // Only listed types join the list. The others are animated only when drawn, through drawAt.
    if ((typeFlags[type] & LISTED) != 0)
      e.register();
    // reset runs last, with id, zone and list membership already in place, so it may unlink the
    // actor again.
    e.reset();
    return e;
  }

  private void init(int type, int anim, int x, int y)
  {
    this.type = type;
    // The id defaults to the type until a placement supplies one.
    id = type;
    sprite = GameScreen.dataItems[typeSheets[type]];
    // The sheet's image is loaded here, before the first draw.
    GameScreen.loadImage(sprite.imageId);
    active = true;
    visible = true;
    canAct = true;
    updatable = (typeFlags[type] & UPDATED) != 0;
    animated = true;
    hasOverlay = typeBoxes[type][4] >= 0;
    entityKind = 0;
    layer = -1;
    zone = -1;
    placementIndex = -1;
    collision = 0;
    flipped = false;
    kept = false;
    onPath = false;
    speedX = speedY = velX = velY = 0;
    this.anim = -1;
    setPosition(x, y, true);
    // The collapsed area has zero width and height, so isMobile is true until a placement sets a
    // real area.
    triggerArea[0] = triggerArea[2] = x;
    triggerArea[1] = triggerArea[3] = y;
    // Mode 15 includes bit 1, so the walk speed comes from the starting animation. It lacks 0x400,
    // so the animation always restarts.
    setAnimation(anim < 0 ? 0 : anim, 15);
  }

  static Entity findById(int id)
  {
    for (Entity e = head; e != null; e = e.next)
      if (e.id == id)
        return e;
    return null;
  }

  // Type 34 portals, and the like, are told apart by their anim.
  static Entity findByType(int type, int anim)
  {
    for (Entity e = head; e != null; e = e.next)
      if (e.type == type && e.anim == anim)
        return e;
    return null;
  }

  // Empties the list for a new level; party members keep their slots for Unit to register again.
  static void clearEntities()
  {
    while (head != null)
    {
      // Each pass removes the head, so the loop ends once the list is empty. A kept actor is only
      // detached; the others are freed and their placements marked used.
      if (head.kept)
        head.detach();
      else
        head.unlink(true);
    }
  }

  // Every placement of the new level may come out again.
  static void resetPlacements()
  {
    for (int i = 0; i < placed.length; i++)
      placed[i] = FREE;
  }

  // Brings out the placed actors whose zone is in view; a used-up one may come back once its
  // zone has left the view.
  static void placeInView()
  {
    for (int i = 0; i < placements.length; i++)
    {
      short[] p = placements[i];
      // Out of view, a USED placement returns to FREE, while a LIVE one stays LIVE, so an actor
      // still out there is not made twice.
      if (!Camera.inView(p[5], 0))
      {
        if (placed[i] == USED)
          placed[i] = FREE;
      }
      else if (placed[i] == FREE)
      {
        // LIVE first: an actor that takes itself off in reset leaves its placement used up.
        placed[i] = LIVE;
        // With the pool full, the placement goes back to FREE so that the next frame tries again.
        if (create(p[0], p[1], p[2], p[3], i) == null)
          placed[i] = FREE;
      }
    }
  }

  // Brings out placed actors, then moves every actor that can act, unless the world is frozen.
  static void updateEntities()
  {
    placeInView();
    // placeInView runs before this test, so placed actors still appear while the world is frozen.
    if (!Camera.worldRunning)
      return;
    for (Entity e = head; e != null; e = e.next)
      if (e.canAct && (e.speedX != 0 || e.speedY != 0))
        e.moveFixed(e.fixedX + e.speedX, e.fixedY + e.speedY, true);
  }

  // Takes the actor off the list and frees its slot; its placement counts as used up, or, with
  // usedUp false, may come out again once its zone is back in view. Returns the next actor, as
  // it was before the call.
  Entity unlink(boolean usedUp)
  {
    // next is saved first, so a caller walking the list can go on from the return value after this
    // actor is freed.
    Entity after = next;
    detach();
    active = false;
    kept = false;
    // An actor with no placement (-1) leaves placed untouched.
    if (placementIndex >= 0 && placementIndex < placed.length)
      placed[placementIndex] = usedUp ? USED : FREE;
    return after;
  }

  // Leaves the list; next stays, so a walk over the list can go on from here.
  private void detach()
  {
    if (!linked)
      return;
    linked = false;
    if (head == this)
    {
      head = next;
      return;
    }
    // A singly linked list needs the predecessor, so removal walks from head and takes time in
    // proportion to the list length.
    for (Entity e = head; e != null; e = e.next)
      if (e.next == this)
      {
        e.next = next;
        return;
      }
  }

  // Puts the actor at the head of the list.
  void register()
  {
    // Detaching first means registering an actor already on the list moves it to the head instead
    // of linking it twice.
    detach();
    next = head;
    head = this;
    linked = true;
    active = true;
  }

  // From now on the actor is updated and stays, wherever the view goes.
  void activate()
  {
    zone = -1;
    updatable = true;
  }

  // A party member: kept over level changes, no longer one of the level's placed actors, and put
  // ahead of the list, so the hero, enlisted first, updates after the others.
  void makePartyMember()
  {
    register();
    kept = true;
    // With placementIndex at -1, unlink no longer changes the level's placement states for this
    // actor.
    placementIndex = -1;
  }

  void setEnabled(boolean on)
  {
    if (on)
      register();
    else if (active)
      unlink(true);
  }

  void setPaused(boolean paused)
  {
    updatable = !paused;
    animated = !paused;
  }

  // Mode bits: 1 sets the speed for the animation (walks 4-7 go the type's speed towards their
  // facing, others stand), 0x400 leaves the same animation running.
  void setAnimation(int a, int mode)
  {
    // With 0x400 set, asking for the animation already running keeps its current step and tick
    // count.
    if ((mode & 0x400) != 0 && a == anim)
      return;
    anim = a;
    step = 0;
    ticks = 0;
    // An animation with no steps counts as done at once.
    animationDone = sprite == null || sprite.steps(a) == 0;
    if ((mode & 1) != 0)
    {
      // Only animations 4 to 7 walk; the low two bits give the facing (0 left, 1 right, 2 down, 3
      // up). For example, anim 5 with speed 0x180 sets speedX to 0x180 and velX to 1.
      int s = a >= 4 && a <= 7 ? typeSpeeds[type] : 0;
      int face = a & 3;
      setVelX(face == 0 ? -s : face == 1 ? s : 0);
      setVelY(face == 2 ? s : face == 3 ? -s : 0);
    }
    updateBoxes();
  }

  void setFlipped(boolean f, int mode)
  {
    flipped = f;
  }

  // With snap the fixed-point position drops its fraction; without, it keeps it.
  void setPosition(int x, int y, boolean snap)
  {
    // For x 10, snapping gives 0x0A00; without snapping, an old fixedX of 0x0380 gives 0x0A80.
    fixedX = x << 8 | (snap ? 0 : fixedX & 0xff);
    fixedY = y << 8 | (snap ? 0 : fixedY & 0xff);
    posX = x;
    posY = y;
    updateBoxes();
  }

  void setPos(int x, int y)
  {
    setPosition(x, y, true);
  }

  void setVelX(int v)
  {
    speedX = v;
    // The shift is arithmetic, so a speed of -0x80 gives a velX of -1, not 0.
    velX = v >> 8;
  }

  void setVelY(int v)
  {
    speedY = v;
    velY = v >> 8;
  }

  // Moves to the fixed-point position; with collide, an axis whose step meets a wall or an actor
  // it may not pass stays, and collision holds what was met (0 for nothing).
  void moveFixed(int fx, int fy, boolean collide)
  {
    // Arrival test: once the actor is within one whole-pixel step of the target on both axes, it
    // snaps there and stops. With a speed under one pixel (velX 0), this needs an exact match on
    // that axis.
    if (onPath && Math.abs(pathX - posX) <= Math.abs(velX) && Math.abs(pathY - posY) <= Math.abs(velY))
    {
      onPath = false;
      setVelX(0);
      setVelY(0);
      setPosition(pathX, pathY, true);
      return;
    }
    collision = 0;
    // An actor with both the map and the actor checks off is never tested.
    collide &= mapCollision || entityCollision;
    int flags;
    // The axes are tried separately: x first at the old y, then y at the resulting x, so a
    // diagonal step into a wall slides along it. A step that stays within the same whole pixel is
    // not tested.
    if (collide && (fx >> 8) != posX && (flags = blocked(fx >> 8, posY)) != 0)
      collision = flags;
    else
      fixedX = fx;
    // When both axes are blocked, collision ends up holding the y flags.
    if (collide && (fy >> 8) != posY && (flags = blocked(fixedX >> 8, fy >> 8)) != 0)
      collision = flags;
    else
      fixedY = fy;
    posX = fixedX >> 8;
    posY = fixedY >> 8;
    updateBoxes();
  }

  // The collision flags of standing at (x, y): the walls under the hit box, and the actors newly
  // touched that this one may not pass.
  private int blocked(int x, int y)
  {
    short[] b = typeBoxes[type];
    int x1 = x + b[0];
    int y1 = y + b[1];
    int x2 = x + b[2];
    int y2 = y + b[3];
    int flags = 0;
    // order numbers each blocking source in the order found, and is passed to mergeFlags with it.
    int order = 0;
    if (mapCollision)
      for (int ty = y1 >> 4; ty <= (y2 - 1) >> 4; ty++)
        for (int tx = x1 >> 4; tx <= (x2 - 1) >> 4; tx++)
        {
          int t = tileCollision(tx, ty);
          // Only tiles with bit 0x8 set take part; all others are passed over.
          if ((t & 0x8) != 0)
            flags = mergeFlags(0, order++, flags, 0x8, t);
        }
    if (entityCollision)
      for (Entity e = head; e != null; e = e.next)
      {
        int[] o = e.hitBox;
        int cap;
        // Actors that already overlap the current hit box are skipped, so only newly touched ones
        // can block; two actors already overlapping do not hold each other.
        if (e != this && e.visible && o[0] < x2 && x1 < o[2] && o[1] < y2 && y1 < o[3]
            && !Util.intersects(hitBox, o) && (cap = blockFlags(e)) != 0)
          flags = mergeFlags(0, order++, flags, 0x10, cap);
      }
    return flags;
  }

  private void updateBoxes()
  {
    short[] b = typeBoxes[type];
    hitBox[0] = posX + b[0];
    hitBox[1] = posY + b[1];
    hitBox[2] = posX + b[2];
    hitBox[3] = posY + b[3];
    // The frame's parameter box is an offset from the position. With no frame, all four params
    // collapse to the position itself.
    int f = sprite == null || sprite.steps(anim) == 0 ? -1 : sprite.frameAt(anim, step);
    for (int k = 0; k < 4; k++)
      params[k] = ((k & 1) == 0 ? posX : posY) + (f < 0 ? 0 : sprite.param(f, k));
  }

  // One tick of the animation. A looping one counts as done once it has gone round; an effect
  // hides when its animation is done.
  void animate()
  {
    int n = sprite == null ? 0 : sprite.steps(anim);
    if (n == 0)
      return;
    // Each step lasts ticksAt ticks. On the last step, animationDone is set; a looping animation
    // wraps to step 0, while a non-looping one holds its last frame.
    if (++ticks >= sprite.ticksAt(anim, step))
    {
      ticks = 0;
      if (step + 1 < n)
        step++;
      else
      {
        animationDone = true;
        if (sprite.loops(anim))
          step = 0;
      }
      updateBoxes();
    }
    if (entityKind == 1 && animationDone)
      visible = false;
  }

  // The current frame at the position shifted by (dx, dy). An actor off the list, which nothing
  // else animates, goes on a tick as it is drawn.
  void drawAt(Graphics g, int dx, int dy)
  {
    if (!linked && animated)
      animate();
    drawDirect(g, posX + dx, posY + dy);
  }

  void drawOverlay(Graphics g, int dx, int dy)
  {
    sprite.drawFrame(g, typeBoxes[type][4], posX + dx, posY + dy, flipped);
  }

  // The current frame at screen point (x, y).
  void drawDirect(Graphics g, int x, int y)
  {
    if (sprite != null && sprite.steps(anim) > 0)
      sprite.drawFrame(g, sprite.frameAt(anim, step), x, y, flipped);
  }

  void hide()
  {
    visible = false;
  }

  // Plays animation anim of the type's sheet once over this actor, in the effect slots.
  void playEffect(int effectType, int effectAnim, boolean flip)
  {
    // Effects take only the upper slots, so they never use up actor slots; with none free, nothing
    // plays.
    Entity e = take(actorSlots, pool.length);
    if (e == null)
      return;
    e.init(effectType, effectAnim, posX, posY);
    e.entityKind = 1;
    // The effect records, in layer, the zone of the actor that played it.
    e.layer = zone;
    e.canAct = false;
    // The effect neither moves nor updates, but it is registered onto the list; animate hides it
    // once its animation is done.
    e.updatable = false;
    e.flipped = flip;
    e.register();
  }

  // An actor with no area of its own is bound to no place; an event of that kind starts at once.
  boolean isMobile()
  {
    // A width or height of zero or less counts as no area, as init leaves it.
    return triggerArea[2] <= triggerArea[0] || triggerArea[3] <= triggerArea[1];
  }

  // Whether the pointer went down this frame on the rectangle that offsets {x1, y1, x2, y2}
  // span around the actor.
  boolean isTapped(short[] offsets)
  {
    // Adding the camera position turns the pointer into map pixels. POINTER is not taken on read,
    // so several actors can test the same tap in one frame.
    int px = Screen.pointerX + Camera.camX;
    int py = Screen.pointerY + Camera.camY;
    return Screen.isPressed(Screen.POINTER) && px >= posX + offsets[0] && px < posX + offsets[2] && py >= posY + offsets[1]
        && py < posY + offsets[3];
  }

  // Walks with animation a at speed (8.8) in a straight line to (x, y), and stops there.
  void startPath(int a, int speed, int x, int y)
  {
    // Mode 0 sets no speed, so the speed is set here instead, pointed at the target.
    setAnimation(a, 0);
    // The speed is split along the angle to the target into its x and y parts.
    int ang = Util.angle(x - posX, y - posY, true);
    setVelX(Util.scaleCos(speed, ang));
    setVelY(Util.scaleSin(speed, ang));
    pathX = x;
    pathY = y;
    onPath = true;
  }
}
