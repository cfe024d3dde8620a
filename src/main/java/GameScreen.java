/*
 * Runs the game client as one frame-driven state machine. init reads configuration, texts, sprite
 * sheets and sounds from resources, and render is then called once per frame. Each frame it
 * advances stateTimer and dispatches on state to draw the splash, menus, level loading, the
 * scrolling map with its entities, dialogues, turn-based battles and confirmation panels. setState
 * enters most states, resetting per-state counters, touch layouts and menu flags, while the splash
 * steps write state directly. Every field is static and shared: rectBuffer and clipRect are
 * scratch rectangles, battle code reuses subMenu, selectIndex and pickIndex for its own counters,
 * and dialogs, message boxes and the wipe clear Camera.worldRunning to freeze entity logic.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * init, render and the resource loaders are instance methods so they can resolve resources through
 * getClass(). They read and write only static fields, so every instance shares one game state.
 */
public final class GameScreen {
  // 各状态下的软键布局
  private static short[][] touchLayouts =
  {
    { 514, 0, -30, 30, 0, 16389, 4626, -30, -30, 0, 0, 16390 },
    { 12850, -80, -50, -35, 0, 16386, 12850, 35, -50, 80, 0, 16387, 12850, -35, -50, 35, 0, 16388 },
    { 0, 0, 0, 50, 30, 16386, 4112, -50, 0, 0, 30, 16387, 514, 0, -30, 50, 0, 16389, 4626, -50, -30, 0, 0, 16390 },
    { 514, 0, -30, 30, 0, 16389 },
    { 4626, -50, -30, 0, 0, 16390, 530, 0, -60, 0, 0, 16388 }, };
  static int imageCount; // 图像数量
  static Image[] images; // 图像数组
  static int[] levelImageBits; // 图片块标记
  private static int dataCount; // 动画表数据数量
  static SpriteSheet[] dataItems; // 动画表数据
  static String[] texts; // 文本数据
  /**
   * loadTexts decodes each string into this array before copying it, so no single text entry may
   * be longer than 512 characters.
   */
  private static char[] charBuffer = new char[512]; // 字符缓冲区（加载文本）
  /**
   * Read from cfg. Level ids run from 0 to levelCount-1, and render uses that range to tell a real
   * level request apart from the special values -2 and "next stage".
   */
  static int levelCount;
  /**
   * Stays -1 until loadLevelStep reaches its final step; enterGame and the menus set it before
   * loading starts.
   */
  static int currentLevel = -1; // 当前关卡
  /**
   * Only ever raised: setState(11) copies currentLevel here and writes it to the record store when
   * it is higher.
   */
  private static int savedLevel; // 当前存档所到关卡进度
  // 菜单
  private static Entity menuPanel;
  private static SpriteSheet uiSprite; // 通用窗口
  private static SpriteSheet faceSprite;
  private static SpriteSheet altFaceSprite;
  static SpriteSheet iconSprite;
  private static SpriteSheet arrowSprite;
  private static Image splashImage; // 启动画面背景
  private static Image titleImage;
  /**
   * Only byte 0 is written, holding savedLevel for the progress record.
   */
  private static byte[] saveBuffer = new byte[4]; // 保存缓冲区
  /**
   * Scratch rectangle shared by most drawing code. Indexes 0 to 3 are x, y, width and height.
   * Indexes 4 and 5 are extra slots that sprite calls read or update, for example the status
   * window advances x by [4] after drawIcon. Callers reset all six before each use.
   */
  private static int[] rectBuffer = new int[6]; // 矩形缓冲区
  /**
   * Receives the inner area from drawBox and drawIcon, which callers then use to place text, bars
   * and portraits.
   */
  private static int[] clipRect = new int[6]; // 剪裁区域缓冲区
  /**
   * render and the menus use indexes 0 to 3. drawMainMenu draws the current tab label with widget
   * 3 and the other tabs with widget 2.
   */
  private static BitmapFont[] widgets; // 控件样式列表
  // 对话框
  private static TextBox textBox; // 文本框
  /**
   * Created in setState(4). fillMenu refills it whenever refreshPending is set, and its lineHeight
   * also sizes message boxes and the dialogue band.
   */
  private static OptionMenu optionMenu; // 条目文本框
  /**
   * Set by setState for the panel states, so drawPanel lays out its text once on the first frame
   * of the panel rather than on every frame.
   */
  private static boolean needsTextBox; // 需要重建文本框
  // 播报
  private static int[] infoRect = new int[4]; // 滚动播报窗口
  private static String infoText; // 播报文本
  /**
   * Pixel width summed per character by updateInfoText. When it exceeds the strip, drawMainMenu
   * scrolls the text instead of drawing it still.
   */
  private static int infoTextWidth; // 播报文本宽度
  // 提示框
  static boolean messageVisible; // 是否显示提示框
  private static String messageTitle; // 提示栏标题
  private static String[] messageLines = new String[8]; // 提示栏文本表
  /**
   * True only for showMessage menus 1 and 2. These draw a character picker next to lines whose
   * action is 1 or 3.
   */
  private static boolean messageSelectable;
  private static byte[] messageTypes = new byte[8]; // 提示条目动作表
  /**
   * Holds a statTable row (item id times 9) for item boxes, or the acting ally's slot for the
   * battle command ring (kind 5).
   */
  private static int messageSubject; // 当前物品数据槽位
  /**
   * The showMessage menu number. Kind 5 draws the battle command ring, -1 is a plain notice, and
   * -2 is a reward box, which is drawn higher on screen.
   */
  private static int messageKind;
  private static int messageLineCount; // 当前条目总数
  private static int[] messageRect = new int[6]; // 提示框矩形
  /**
   * A negative value marks a box with no cursor. In that case drawMessage turns any tap on the box
   * into key event 16388.
   */
  private static int selectedOption;
  /**
   * Ally slot that an equip or use action applies to. It is changed with 32771 and 32770 while a
   * picker line is selected.
   */
  private static int selectedCharIndex;
  // 游戏动作
  private static int lastAction; // 玩家动作
  private static boolean dialogOpen; // 是否正在播放对话
  /**
   * Row of Unit.dialogScript being played. dialogPos is the offset of the current triple inside
   * that row and always moves in steps of 3.
   */
  private static int dialogIndex;
  private static int dialogPos;
  private static boolean faceOnLeft;
  static boolean battleActive; // 是否正在打斗状态
  /**
   * Ally slot during the experience stage of the reward phase, then an offset into Unit.rewards
   * (2, 4, ...) during the item stage.
   */
  private static int rewardIndex;
  private static int battlePhase; // 战斗阶段
  /**
   * Holds the statTable row of the chosen skill or item, with 0 for a plain attack. The reward and
   * flee phases also use it as a frame counter, resetting it as they go.
   */
  static int selectIndex;
  static boolean targetEnemySide; // 目标是否为敌方队伍
  /**
   * Slot of the highlighted target while choosing one. In the reward phase it is the stage
   * instead: 0 experience, 1 gold, 2 items, 3 close.
   */
  private static int pickIndex;
  private static Unit pickedUnit;
  /**
   * Index into stageRoutes. It also selects the stage intro texts at stageIndex + 52 and + 53.
   */
  static int stageIndex;
  /**
   * -3 new game, -2 load save, -1 next stage, as interpreted by enterGame.
   */
  static int loadMode;
  // 关卡起始信息
  static final short[][] stageRoutes = { { 0, 0, 3, 175, 430 }, };
  /* 音频部分 */
  private static boolean soundOn; // 音频开关
  /**
   * One player slot per clip. Only the slot for currentSound is open at any time, because
   * playSound closes the previous player before creating a new one.
   */
  private static Player[] players; // 音频槽数组
  private static byte[][] soundData; // 音频数据缓冲区
  private static int currentSound; // 当前播放音频索引

  // 客户端逻辑
  static int state; // 客户端全局状态
  /**
   * Incremented at the start of every render and reset by setState. It drives the marquee in
   * drawMainMenu and the auto-scroll of panels.
   */
  private static int stateTimer; // 状态时钟
  /**
   * State that was active when help or about opened, so state 9 or 10 can return to it.
   */
  private static int pendingState; // 返回状态
  /**
   * Current tab: 0 to 3 in the main menu, 4 and 5 in the shop, 6 and 7 for the battle skill and
   * item lists. During enemy turns it holds the slot of the acting enemy.
   */
  private static int subMenu; // 子菜单索引
  /**
   * Tells the next drawMainMenu call to rebuild optionMenu through fillMenu. resetCursor decides
   * whether the rebuilt list starts at entry 0 or keeps its cursor.
   */
  private static boolean refreshPending; // 菜单刷新标志
  private static boolean resetCursor; // 光标复位标志
  private static int currentUnitSlot; // 当前选择单位索引
  private static int subIndex; // 子菜单焦点索引
  /**
   * Upper clamp used by navigateSub, set per state by setState.
   */
  private static int maxSub;

  /* 常量 */
  private static int[][] keyTable =
  {
    { '2', 16384 }, { '8', 16385 }, { '4', 16386 },
    { '6', 16387 }, { '5', 16388 }, };
  /**
   * Byte length of each clip stored in /res/snd, in file order. loadSounds reads exactly this many
   * bytes per clip, so the table must match the file.
   */
  private static int[] soundSizes = // 音频数据大小
  {
    14205,
    6254,
    2698,
    4518,
  };
  /**
   * Indexed by level id, giving an index into soundData. playMusic plays nothing for levels past
   * the table or for negative entries.
   */
  private static byte[] musicIds = // 关卡音乐表
  {
    2,
    3,
    2, };
  /**
   * Frame lists handed to the uiSprite box, window and bar calls. Row 0 is used for menu boxes and
   * buttons, 1 for the loading window and its bar, 2 for dialogue, message and battle status
   * boxes, and 5 holds the HP and MP bar frames.
   */
  static final int[][] boxFrames =
  {
    { 7, 8, 9, 11, 13, 12, 10, 14, -1, },
    { 41, 42, 43, 44, },
    { 23, 25, 24, 29, 26, 30, 27, 28, 34, },
    { 15, 17, 16, 19, 18, 20, 21, 22, 34, },
    { 50, 49, 51, 6, },
    { 31, 32, },
    {},
    {},
    {},
    {},
    {},
    {},
    {},
    {},
  };
  /**
   * Indexed by the drawMainMenu menuType, which picks both the tab labels and the single title
   * shown for types 6 and 7.
   */
  private static String[] menuLabels = // 菜单名称表
  {
    "状态","物品","任务","系统","买入","卖出","技能","使用","帮助","关于",
  };
  /**
   * Rows are indexed by the showMessage menu number: 0 equipped item (action 2), 1 equippable item
   * (1), 2 usable item (3), 3 buy (4), 4 sell (5), and 5 the battle commands 6 to 10. Each row
   * ends with text 21 paired with action 0, which closes the box because performAction does
   * nothing for 0.
   */
  private static short[][] messageOptions = // 提示框选项（文本编号，动作）
  {
    { 35, 2, 21, 0, },
    { 36, 1, 21, 0, },
    { 37, 3, 21, 0, },
    { 38, 4, 21, 0, },
    { 39, 5, 21, 0, },
    { 40, 6, 41, 7, 42, 8, 43, 9, 44, 10, 21, 0, },
  };
  /**
   * Five records in the order of messageOptions[5], so option 0 (action 6) sits at the centre, 1
   * and 2 are 25 px to either side horizontally, and 3 and 4 are 25 px above and below.
   */
  private static int[] commandIcons = // 战斗指令图标（帧，选中帧，x偏移，y偏移）
  {
    5, 11, 0, 0, 2, 8, -25, 0, 4, 10, 25, 0, 1, 7, 0, -25, 3, 9, 0,
      25, };
  private static String statPrefixes[][] =
  {
    {"[ ", "] ", "{ ", "} "},
    { "武器", "盔甲", "坐骑" }, };


  public final void init()
  {
    // The touch layout table must be registered before setState assigns its rows to
    // Screen.touchRegions.
    Screen.setTouchLayouts(touchLayouts);
    int sw = Screen.width;
    int sh = Screen.height;
    // 创建缓冲屏
    Camera.bufW = (sw & 0xf) == 0 ? sw + 16 : (sw >> 4) + 2 << 4;
    Camera.bufH = (sh & 0xf) == 0 ? sh + 16 : (sh >> 4) + 2 << 4;
    Camera.tilesW = Camera.bufW >> 4;
    Camera.tilesH = Camera.bufH >> 4;
    Camera.buffer = Image.createImage(Camera.bufW, Camera.bufH);
    Camera.bufferGraphics = Camera.buffer.getGraphics();
    Camera.viewW = sw;
    Camera.viewH = sh;
    // Every one of the 40 pool slots is filled with a Unit, so entities spawned from the pool are
    // Unit objects.
    Entity.allocate(40, 10); // 创建实体对象池
    for (int i = 0; i < 40; i++)
    {
      Entity.setSlot(i, new Unit());
    }
    for (int i = 0; i < keyTable.length; i++)
    {
      Screen.setKey(i, keyTable[i]);
    }
    try
    {
      // The cfg fields are read strictly in order: sheet count, image count, level count, the
      // image-per-level bit table, entity types, levels and widget styles. Reordering these reads
      // would misalign every later field.
      DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/res/cfg"));
      dataItems = new SpriteSheet[(dataCount = dis.readByte())];
      images = new Image[(imageCount = dis.readByte())];
      levelCount = dis.readByte();
      // One bit per image and level pair, imageCount * levelCount bits in all, tested by
      // loadLevelStep.
      levelImageBits = Util.readBits(dis, imageCount * levelCount);
      Entity.loadTypes(dis);
      Util.readLevels(dis); // 读取关卡数据
      // The widgets receive dataItems while its entries are still null, because loadSprites runs
      // later. The loop at the end of init binds each widget's first sheet once the sheets exist.
      loadWidgets(dis); // 读取控件样式
      dis.close();
      loadTexts(); /* 加载文本 */
      loadSprites(); /* 加载动画配置表 */
      loadSounds();
      // Attaches each widget to the sheet named by its first id and loads that sheet's image, so
      // text can be drawn before any level loads.
      for (int i = 0; i < widgets.length; i++) // 控件样式默认图像
      {
        widgets[i].setSheet(dataItems[widgets[i].ids[0]]);
        loadImage(widgets[i].sheet.imageId);
      }
    }
    catch (Exception e)
    {
      // Any failure while loading stops the rest of init and is only printed, which leaves later
      // arrays unset.
      e.printStackTrace();
    }
  }
  // 加载文本
  private void loadTexts() throws IOException
  {
    // Format: an unsigned 16-bit count, then for each string an unsigned 16-bit length followed by
    // that many UTF-16 chars read with readChar.
    DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/res/t"));
    int count = dis.readShort() & 0xffff;
    texts = new String[count];
    for (int i = 0; i < count; i++)
    {
      int len = dis.readShort() & 0xffff;
      for (int k = 0; k < len; k++)
        charBuffer[k] = dis.readChar();
      texts[i] = new String(charBuffer, 0, len);
    }
    dis.close();
  }
  // 加载动画组件
  private void loadSprites() throws IOException
  {
    // /res/a holds dataCount sprite sheets back to back. Each SpriteSheet.load consumes exactly
    // its own part of the stream, in index order.
    DataInputStream dis2 = new DataInputStream(getClass().getResourceAsStream("/res/a"));
    for (int i = 0; i < dataCount; i++)
    {
      dataItems[i] = new SpriteSheet();
      dataItems[i].load(dis2);
    }
    dis2.close();
  }
  // 读取控件样式
  private static void loadWidgets(DataInputStream dis)
      throws IOException
  {
    // Reads the count as an unsigned byte. A count of 0 leaves widgets null, and init then fails
    // on widgets.length.
    int wCount = dis.readByte() & 0xff;
    if (wCount > 0)
    {
      widgets = new BitmapFont[wCount];
      for (int i = 0; i < wCount; i++)
        widgets[i] = BitmapFont.load(dis, dataItems);
    }
  }
  // 加载图像
  public static void loadImage(int imageId)
  {
    // Image 0 is never loaded, and an image already in memory is kept, so repeated calls cost
    // nothing. Files are named /res/i<id>.png.
    if (images[imageId] == null && imageId != 0)
    {
      images[imageId] = Screen.loadImage("/res/i" + imageId + ".png");
    }
  }
  // 卸载图像
  public static void unloadImage(int imageId)
  {
    // Dropping the reference lets a later loadImage read the file again.
    images[imageId] = null;
  }
  // 关卡加载步骤，返回下一步（100为完成）
  private static int loadLevelStep(int id, int option)
  {
    try
    {
      // 一次执行全部步骤
      if (option == -1)
      {
        // Traces as 0 -> 9, then 10, 11 ... 10+imageCount-1, then the map step returns 100 and the
        // increment makes 101, which ends the loop. The method always returns 100 after this loop.
        for (int step = 0; step <= 100; step = loadLevelStep(id, step), step++) {}
        return 100;
      }
      if (option == 0)
      {
        Unit.resetAll();
        // Returning 9 makes the caller's increment jump to step 10, the first image step.
        return 9;
      }
      // 加载本关用到的图片
      if (option >= 10 && option < 10 + imageCount)
      {
        int imageId = option - 10;
        // levelImageBits holds one bit per (image, level) pair, at bit imageId * levelCount + level. Only
        // images flagged for this level are loaded.
        if (Util.testBit(levelImageBits, imageId * levelCount + id))
        {
          loadImage(imageId);
        }
        return option;
      }
      // Steps 1 to 9 do nothing. A failed step returns 0, so the loop resumes at step 1 and walks
      // through the image steps again.
      if (option < 10 + imageCount)
      {
        return option;
      }
      // 加载关卡图
      DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/res/l" + id));
      Camera.load(dis);
      dis.close();
      currentLevel = id;
      return 100;
    }
    catch (Exception e)
    {
      return 0;
    }
  }
  // 主循环绘制
  public final boolean render(Graphics g)
  {
    stateTimer++;
    switch (state)
    {
    case 0: // 启动动画
      (menuPanel = Entity.spawn(28, 0, 0, 0)).setPos(Screen.centerX, Screen.centerY);
      state = 1;
      break;
    case 1:
      Screen.clearColor(16777215);
      menuPanel.drawAt(g, 0, 0);
      if (menuPanel.animationDone)
      {
        menuPanel.setAnimation(1, 15);
        menuPanel.setPos(Screen.centerX, Screen.centerY);
        state = 2;
      }
      break;
    case 2:
      Screen.clearColor(16777215);
      menuPanel.drawAt(g, 0, 0);
      if (menuPanel.animationDone)
      {
        // Frees the splash image and entity before the sound question, since the splash is never
        // shown again.
        images[menuPanel.sprite.imageId] = null;
        menuPanel.unlink(true);
        menuPanel = null;
        System.gc();
        setState(15, 0);
      }
      break;
    case 4: // 主菜单
    {
      // Both axes move the cursor, clamped to 0..maxSub, with maxSub set to 6 by setState(4).
      navigateSub(3);
      Screen.clearColor(0);
      g.drawImage(splashImage, Screen.centerX, 0, Graphics.HCENTER | Graphics.TOP);
      String str = texts[0 + subIndex];
      if (subIndex == 2)
        str += soundOn ? texts[6] : texts[7]; // 音乐开/音乐关
      // The label sits 36 px above the bottom on screens taller than 220 px and 20 px above it
      // otherwise.
      widgets[0].drawText(str, g, Screen.centerX, Screen.height - (Screen.height > 220 ? 36 : 20), Graphics.HCENTER | Graphics.TOP);
      if (Screen.isPressed(32772))
      {
        // Entries: 0 new game, 1 load, 2 toggle sound, 3 help, 4 about, 5 exit confirmation.
        switch (subIndex)
        {
        case 0: // 新游戏
          enterGame(-3);
          break;
        case 1: // 读取存档
          enterGame(-2);
          break;
        case 2: // 音乐
          // Flips soundOn and tests the new value: on starts clip 0, off stops the current clip.
          if (soundOn = !soundOn)
          {
            playSound(0, -1);
            break;
          }
          stopSound();
          break;
        case 3:
          setState(9, 0);
          break;
        case 4:
          setState(10, 0);
          break;
        case 5:
          setState(13, 0);
          break;
        }
      }
      break;
    }
    case 5: // 加载关卡
      // The whole load runs inside this single frame, so stateTimer is already 100 when the bar is
      // drawn and the completion branch runs on the same frame.
      stateTimer = loadLevelStep(currentLevel, -1);
      Screen.clearColor(0);
      rectBuffer[0] = 0;
      rectBuffer[1] = Screen.centerY;
      rectBuffer[2] = Screen.width;
      rectBuffer[3] = 100;
      rectBuffer[4] = 120;
      rectBuffer[5] = 0;
      uiSprite.drawWindow(g, rectBuffer, boxFrames[1], 0,
          Graphics.HCENTER | Graphics.TOP, null,
          rectBuffer, false, true);
      // The bar is placed 9 px lower and 15 px wider on each side than the window, then cut to
      // stateTimer percent. Example: width 240 gives 270 * 100 / 100 = 270 px.
      rectBuffer[1] += 9;
      rectBuffer[0] -= 15;
      rectBuffer[2] += 30;
      rectBuffer[2] = rectBuffer[2] * stateTimer / 100; // 读取进度条
      uiSprite.drawBar(g, boxFrames[1][3], rectBuffer, true, false, true);
      if (stateTimer == 100) // 读取完毕
      {
        // Clears every camera effect, event and entity left from the previous level before the new
        // level's actors are placed.
        Unit.savedCheckpoint = -1;
        Camera.shaking = false;
        Camera.flashing = false;
        Camera.locked = false;
        Camera.reset();
        Unit.eventRunning = false;
        Entity.clearEntities();
        Entity.resetPlacements();
        Entity.placeInView();
        Camera.levelRequested = false;
        Camera.mode = 0;
        Camera.worldRunning = true;
        Unit.startLevel();
        // A last tile position far outside the map makes the first gameplay frame treat every
        // visible row as new, so the whole buffer is redrawn.
        Camera.lastTileX = -100;
        Camera.lastTileY = -100;
        Camera.lastTileX1 = -100;
        Camera.lastTileY1 = -100;
        setState(7, 0);
      }
      break;
    case 6: // 选关
      if (Screen.isPressed(32772) || Screen.isPressed(16390))
      {
        // Chooses the level by subIndex. setState turns the requested 14 into 5, so this goes
        // straight to loading.
        currentLevel = subIndex;
        setState(14, 0);
      }
      else if (Screen.isPressed(16389))
      {
        setState(4, 0);
      }
      break;
    case 7: // 游戏进行
    {
      // While the wipe runs, the screen is refreshed every frame.
      if (wipeX >= 0)
        Screen.refresh();
      // 实体更新
      Entity node = Entity.head;
      while (node != null)
      {
        // Entity logic runs only while Camera.worldRunning is true. Dialogues, message boxes and
        // the wipe clear it, which freezes the world while they are shown.
        if (Camera.worldRunning && node.updatable)
          node.update();
        if (node.animated)
          node.animate();
        // Kind 1 entities are released for good (unlink(true)) as soon as they are hidden or their
        // layer leaves the view.
        if (node.entityKind == 1)
        {
          if (node.visible && Camera.inView(node.layer, 0))
          {
            node = node.next;
            continue;
          }
          node = node.unlink(true);
          continue;
        }
        // Placed actors (placementIndex >= 0) are released without the true flag once Camera.inView
        // rejects their zone, so they come out again when it is back in view.
        if (node.entityKind == 0 && node.placementIndex >= 0 && !Camera.inView(node.zone, 0))
        {
          node = node.unlink(false);
          continue;
        }
        node = node.next;
      }
      // A pending level request skips scrolling and drawing for this frame; the request is handled
      // further down.
      if (!Camera.levelRequested)
      {
        // 镜头抖动
        if (Camera.shaking)
        {
          // Pans through four directions of ten steps each. Over a full 40-frame cycle the pans
          // add up to zero on both axes, so shaking leaves no drift. Example, direction 1: 5 + 4 +
          // ... - 4 = 5, and direction 3 adds the same, cancelled by -5 from each of directions 0
          // and 2.
          switch (Camera.shakeDir)
          {
          case 0:
            Camera.pan((-5 + Camera.shakeStep) / 2, -5 + Camera.shakeStep);
            break;
          case 1:
            Camera.pan(0, 5 - Camera.shakeStep);
            break;
          case 2:
            Camera.pan((5 - Camera.shakeStep) / 2, -5 + Camera.shakeStep);
            break;
          case 3:
            Camera.pan(0, 5 - Camera.shakeStep);
            break;
          }
          if (++Camera.shakeStep >= 10)
          {
            Camera.shakeStep = 0;
            if (++Camera.shakeDir > 3)
              Camera.shakeDir = 0;
          }
        }
        // 追随实体
        if (Camera.follow != null)
          Camera.centerOn(Camera.follow.posX, Camera.follow.posY);
        Entity.updateEntities();
        if (Camera.flashing) // 闪屏
        {
          // Toggles flashState each time the countdown reaches zero and then waits two more
          // frames, so the screen alternates between two fills every two frames.
          if (--Camera.flashTimer <= 0)
          {
            Camera.flashTimer = 2;
            Camera.flashState = 1 - Camera.flashState;
          }
          Screen.clearColor(Camera.flashState == 0 ? 16777215 : 0);
        }
        else
        {
          // 可见图块范围
          int startTX = Camera.camX >> 4;
          int endTX = startTX + (Camera.viewW + 16 - 1 >> 4);
          int startTY = Camera.camY >> 4;
          int endTY = startTY + (Camera.viewH + 16 - 1 >> 4);
          if (endTX >= Camera.mapW)
            endTX = Camera.mapW - 1;
          if (endTY >= Camera.mapH)
            endTY = Camera.mapH - 1;
          // 只重绘新进入视野的行和列
          if (startTX != Camera.lastTileX || startTY != Camera.lastTileY)
          {
            boolean fillRows = true;
            int from;
            int to;
            int restFrom;
            int restTo;
            // Camera moved up: rows from the new top down to the old top row are new, and the rows
            // below them are checked for new columns.
            if (startTY < Camera.lastTileY)
            {
              from = startTY;
              restFrom = (to = endTY < Camera.lastTileY ? endTY : Camera.lastTileY) + 1;
              restTo = endTY;
            }
            else if (endTY > Camera.lastTileY1)
            {
              to = endTY;
              from = startTY > Camera.lastTileY1 ? startTY : Camera.lastTileY1;
              restFrom = startTY;
              restTo = from - 1;
            }
            else
            {
              // No vertical change: no full rows, and every visible row is checked for new
              // columns.
              fillRows = false;
              from = 0;
              to = 0;
              restFrom = startTY;
              restTo = endTY;
            }
            if (fillRows)
            {
              for (int ty = from; ty <= to; ty++)
              {
                for (int tx = startTX; tx <= endTX; tx++)
                {
                  Camera.invalidate(tx, ty);
                }
              }
            }
            if (restTo >= restFrom)
            {
              boolean fillCols = true;
              if (startTX < Camera.lastTileX)
              {
                from = startTX;
                to = endTX < Camera.lastTileX ? endTX : Camera.lastTileX;
              }
              else if (endTX > Camera.lastTileX1)
              {
                to = endTX;
                from = startTX > Camera.lastTileX1 ? startTX : Camera.lastTileX1;
              }
              else
              {
                fillCols = false;
              }
              if (fillCols)
              {
                for (int tx = from; tx <= to; tx++)
                {
                  for (int ty = restFrom; ty <= restTo; ty++)
                  {
                    Camera.invalidate(tx, ty);
                  }
                }
              }
            }
            // Remembering the range here is what lets the next frame compute only the difference.
            Camera.lastTileX = startTX;
            Camera.lastTileY = startTY;
            Camera.lastTileX1 = endTX;
            Camera.lastTileY1 = endTY;
          }
          // 环形缓冲区分块绘制
          int srcX = Camera.camX % Camera.bufW;
          int srcY = Camera.camY % Camera.bufH;
          int wrapX = (Camera.camX + Camera.viewW) % Camera.bufW;
          int wrapY = (Camera.camY + Camera.viewH) % Camera.bufH;
          if (wrapX > srcX)
          {
            if (wrapY > srcY)
            {
              g.drawRegion(Camera.buffer, srcX, srcY, Camera.viewW, Camera.viewH, 0, 0, 0, Graphics.LEFT | Graphics.TOP);
            }
            else
            {
              g.drawRegion(Camera.buffer, srcX, srcY, Camera.viewW, Camera.viewH - wrapY, 0, 0, 0, Graphics.LEFT | Graphics.TOP);
              g.drawRegion(Camera.buffer, srcX, 0, Camera.viewW, wrapY, 0, 0, Camera.viewH - wrapY, Graphics.LEFT | Graphics.TOP);
            }
          }
          else if (wrapY > srcY)
          {
            g.drawRegion(Camera.buffer, srcX, srcY, Camera.viewW - wrapX, Camera.viewH, 0, 0, 0, Graphics.LEFT | Graphics.TOP);
            g.drawRegion(Camera.buffer, 0, srcY, wrapX, Camera.viewH, 0, Camera.viewW - wrapX, 0, Graphics.LEFT | Graphics.TOP);
          }
          else
          {
            g.drawRegion(Camera.buffer, srcX, srcY, Camera.viewW - wrapX, Camera.viewH - wrapY, 0, 0, 0, Graphics.LEFT | Graphics.TOP);
            g.drawRegion(Camera.buffer, srcX, 0, Camera.viewW - wrapX, wrapY, 0, 0, Camera.viewH - wrapY, Graphics.LEFT | Graphics.TOP);
            g.drawRegion(Camera.buffer, 0, srcY, wrapX, Camera.viewH - wrapY, 0, Camera.viewW - wrapX, 0, Graphics.LEFT | Graphics.TOP);
            g.drawRegion(Camera.buffer, 0, 0, wrapX, wrapY, 0, Camera.viewW - wrapX, Camera.viewH - wrapY, Graphics.LEFT | Graphics.TOP);
          }
        }
        // 绘制实体
        for (Entity drawn = Entity.head; drawn != null; drawn = drawn.next)
        {
          // Entities are drawn in list order, offset by the camera, so list order is the drawing
          // order.
          if (drawn.visible)
          {
            drawn.drawAt(g, -Camera.camX, -Camera.camY);
            if (drawn.hasOverlay)
              drawn.drawOverlay(g, -Camera.camX, -Camera.camY);
          }
        }
      }
      // 剧情对话
      if (dialogOpen)
      {
        // drawBox writes the inner area to clipRect. The button and face below are drawn after
        // resetClip so they are not cut by the box.
        uiSprite.drawBox(g, messageRect, boxFrames[2], Graphics.LEFT | Graphics.BOTTOM, null, clipRect, -1);
        g.setColor(16773570);
        textBox.draw(g);
        Screen.resetClip(g);
        drawButton("跳过", g, clipRect, Graphics.RIGHT | Graphics.BOTTOM);
        // dialogScript rows are triples: face, face frame, text id. A negative face value means no
        // portrait. Bit 0 of the face value picks faceSprite or altFaceSprite.
        if (Unit.dialogScript[dialogIndex][dialogPos] >= 0)
        {
          SpriteSheet face = (Unit.dialogScript[dialogIndex][dialogPos] & 1) == 0 ? faceSprite : altFaceSprite;
          if (faceOnLeft)
            face.drawFrame(g, Unit.dialogScript[dialogIndex][dialogPos + 1], 0, messageRect[3] - messageRect[5], false);
          else
            face.drawFrame(g, Unit.dialogScript[dialogIndex][dialogPos + 1], Screen.width, messageRect[3] - messageRect[5], true);
        }
        // The continue marker stays up while text remains or while more triples follow.
        if (!textBox.isFinished() || dialogPos < Unit.dialogScript[dialogIndex].length - 3)
          uiSprite.drawFrame(g, 45, Screen.centerX, Screen.height - 10, false);
        // When the page is fully shown, a press moves to the next triple or closes the dialogue
        // after the last one; otherwise it scrolls one page.
        if (Screen.isPressed(32769) || Screen.isPressed(32772))
        {
          if (textBox.isFinished())
          {
            if (dialogPos == Unit.dialogScript[dialogIndex].length - 3)
              closeDialog();
            else
            {
              // Preparing the next triple repeats the setup in openDialog: clear, page size of two
              // lines, unpause, new text and side.
              dialogPos += 3;
              textBox.clear();
              textBox.scrollOffset = textBox.lineHeight << 1;
              textBox.paused = false;
              textBox.setText(texts[Unit.dialogScript[dialogIndex][dialogPos + 2]]);
              faceOnLeft = (Unit.dialogScript[dialogIndex][dialogPos] & 0x400) == 0;
            }
          }
          else
            textBox.scrollTo(textBox.scrollPos + textBox.scrollOffset);
        }
        // 16390 closes the dialogue at once, whatever page is showing.
        if (Screen.isPressed(16390))
          closeDialog();
      }
      // 回合制对战
      if (battleActive)
      {
        // cur always re-reads the active ally from currentUnitSlot, and phases that change the
        // slot return the new unit through switchUnit.
        Unit cur = Unit.getUnit(0, currentUnitSlot);
        phase:
        switch (battlePhase)
        {
        case 0: // 等待玩家打开指令
          // Opens the command ring (message kind 5) titled with the ally's name text; phase 1 then
          // waits for the ring to close.
          if (Screen.isPressed(32772) || Screen.isPressed(Screen.POINTER))
          {
            showMessage(5, currentUnitSlot, cur.getStat(6));
            battlePhase = 1;
          }
          break;
        case 1: // 处理所选指令
          // Acts only after the ring closes. lastAction -1 reaches default and leaves the phase at
          // 1. Action 0 and the skill or item choices fall through to phase 0, which state 17
          // later replaces with phase 2.
          if (!messageVisible)
          {
            switch (lastAction)
            {
            case 0:
              break;
            case 6: // 攻击
              battlePhase = 2;
              targetEnemySide = true;
              // Attacks start on the first living enemy.
              pickIndex = Unit.findFirstAlive(1, false);
              pickedUnit = Unit.getUnit(1, pickIndex);
              break phase;
            case 7: // 技能
            case 8: // 物品
              setState(17, 0);
              // Set after setState because setState(17) resets subMenu to 4. Action 7 opens list 6
              // (skills) and 8 opens list 7 (battle items).
              subMenu = lastAction == 7 ? 6 : 7;
              break;
            case 9: // 防御
              // Guarding marks the ally and passes the turn to the next ally, or to the enemy side
              // if none is left.
              cur.guarded = true;
              cur = switchUnit(false);
              break phase;
            case 10: // 逃跑
              // Fleeing works only when enemy 0 is not a boss and no ally is down. Success starts
              // phase 8; failure shows a notice and ends the whole ally turn.
              if (!Unit.getUnit(1, 0).isBoss(0, 1) && !Unit.anyDown(0))
              {
                selectIndex = 0;
                battlePhase = 8;
                break phase;
              }
              showMessageText("逃跑失败");
              cur = switchUnit(true);
              break phase;
            default:
              break phase;
            }
            battlePhase = 0;
          }
          break;
        case 2: // 目标选择
        {
          // Calling navigate from 0 with the range -2..2 returns just the direction, -1, 0 or 1,
          // which findNext then uses to step between living units.
          int dir = navigate(0, -2, 2, 3);
          int team = targetEnemySide ? 1 : 0;
          if (dir != 0)
          {
            pickIndex = Unit.findNext(team, pickIndex, dir, false);
            pickedUnit = Unit.getUnit(team, pickIndex);
          }
          else
          {
            int mark;
            // Touching the highlighted unit confirms it; touching another living unit highlights
            // it instead.
            if (Screen.isHeld(Screen.POINTER) && (mark = Unit.findTapped(team, false)) >= 0)
            {
              if (pickIndex == mark)
                battlePhase = 3;
              else
              {
                pickIndex = mark;
                pickedUnit = Unit.getUnit(team, pickIndex);
              }
            }
          }
          if (Screen.isPressed(32772) || Screen.isPressed(16389))
            battlePhase = 3;
          else if (Screen.isPressed(16390))
            battlePhase = 0;
          break;
        }
        case 3: // 执行行动
          // The action runs once, then phase 4 shows the result. statTable rows hold 9 shorts: 0
          // HP change, 1 MP change, 4 name text, 5 description text, 6 target kind (-2 whole side)
          // and 7 cost or price.
          cur.activeUnit = pickedUnit;
          switch (lastAction)
          {
          case 6:
            selectIndex = 0;
            cur.damageRoll = 0;
            cur.applyAction(3);
            break;
          case 7:
            // A skill always costs its offset-7 value in MP (stat 13). A negative HP value makes
            // it an offensive skill that is resolved like an attack.
            cur.addStat(13, -Unit.statTable[selectIndex + 7]); // 魔力消耗
            if (Unit.statTable[selectIndex] < 0)
            {
              cur.damageRoll = Unit.statTable[selectIndex];
              cur.applyAction(2);
              break;
            }
            // 恢复类技能与物品相同处理
          case 8:
            // Healing skills fall through to the item code, which consumes one item only when the
            // action really is an item.
            if (lastAction == 8)
              Unit.addItem(selectIndex / 9, -1);
            cur.applyAction(1);
            cur.actionTimer = 25;
            // Offset 6 of -2 applies the effect to every living member of the chosen side;
            // otherwise it applies to pickedUnit alone. Each target stores its HP and MP change in
            // damageRoll and lastAction for drawDamage and starts a 25-frame display.
            if (Unit.statTable[selectIndex + 6] == -2) // 全体
            {
              int team = targetEnemySide ? 1 : 0;
              for (int k = 0; k < Unit.unitCounts[team]; k++)
              {
                Unit member;
                if ((member = Unit.units[team][k]).getStat(8) > 0)
                {
                  if (member != cur)
                    member.applyAction(8);
                  member.actionTimer = 25;
                  member.damageRoll = Unit.statTable[selectIndex];
                  member.lastAction = Unit.statTable[selectIndex + 1];
                  member.addStat(8, member.damageRoll);
                  member.addStat(13, member.lastAction);
                }
              }
            }
            else
            {
              if (pickedUnit != cur)
                pickedUnit.applyAction(8);
              pickedUnit.actionTimer = 25;
              pickedUnit.damageRoll = Unit.statTable[selectIndex];
              pickedUnit.lastAction = Unit.statTable[selectIndex + 1];
              pickedUnit.addStat(8, pickedUnit.damageRoll);
              pickedUnit.addStat(13, pickedUnit.lastAction);
            }
            break;
          }
          battlePhase = 4;
          break;
        case 4: // 显示结果
          // Offensive results follow the target's timer, and healing follows the caster's timer.
          if (Unit.statTable[selectIndex + 6] == -2)
          {
            int team = targetEnemySide ? 1 : 0;
            for (int k = 0; k < Unit.unitCounts[team]; k++)
            {
              Unit member;
              if ((member = Unit.units[team][k]).getStat(8) > 0)
                drawDamage(g, member, lastAction != 8 && Unit.statTable[selectIndex] < 0 ? cur.activeUnit.actionTimer : cur.actionTimer);
            }
          }
          else
          {
            drawDamage(g, cur.activeUnit, lastAction != 8 && (Unit.statTable[selectIndex] < 0 || selectIndex <= 0) ? cur.activeUnit.actionTimer : cur.actionTimer);
          }
          // Once the acting ally's turn finishes, a wiped enemy side starts the reward phase and
          // anything else passes the turn on.
          if (cur.isTurnOver())
          {
            if (Unit.allDead(1)) // 胜利
            {
              battlePhase = 7;
              pickIndex = 0;
              selectIndex = 0;
              rewardIndex = 0;
              Unit.animateLiving(0, 7);
              Unit.prepareRewards();
              showReward(rewardIndex, 0);
              break;
            }
            cur = switchUnit(false);
          }
          break;
        case 5: // 敌方回合
        {
          Unit enemy;
          (enemy = Unit.getUnit(1, subMenu)).chooseMove();
          enemy.applyAction(3);
          enemy.activeUnit = Unit.pickRandom(0, false);
          battlePhase = 6;
          break;
        }
        case 6: // 敌方结果
        {
          Unit enemy = Unit.getUnit(1, subMenu);
          if (Unit.statTable[selectIndex + 6] == -2)
          {
            for (int k = 0; k < Unit.unitCounts[0]; k++)
            {
              Unit member;
              if ((member = Unit.units[0][k]).getStat(8) > 0)
                drawDamage(g, member, enemy.activeUnit.actionTimer);
            }
          }
          else
          {
            drawDamage(g, enemy.activeUnit, enemy.activeUnit.actionTimer);
          }
          if (enemy.isTurnOver())
          {
            // Losing every ally ends the battle and requests level -2, which opens state 12.
            if (Unit.allDead(0)) // 失败
            {
              Unit.endBattle(true);
              Camera.requestLevel(-2);
              break;
            }
            // findNext wrapping back to a slot at or before the current one means every enemy has
            // acted. Control then returns to the first living ally and guards are cleared.
            int next = Unit.findNext(1, subMenu, 1, false);
            if (subMenu >= next)
            {
              battlePhase = 0;
              currentUnitSlot = Unit.findFirstAlive(0, false);
              cur = Unit.getUnit(0, currentUnitSlot);
              Unit.clearGuards(0);
            }
            else
            {
              subMenu = next;
              battlePhase = 5;
            }
            Unit.resetCounters(0);
            Unit.resetCounters(1);
          }
          break;
        }
        case 7: // 胜利奖励
        {
          boolean advance = false;
          // Each reward box advances after 31 frames or on 32772, and selectIndex is restarted for
          // the next box.
          if (++selectIndex > 30 || Screen.isPressed(32772))
          {
            advance = true;
            selectIndex = 0;
          }
          switch (pickIndex)
          {
          case 0: // 经验
            if (advance)
            {
              int next;
              // Experience is shown once per living ally. Then the stage moves to gold, to items,
              // or to closing. Without gold, the extra increments skip stage 1; with neither gold
              // nor items, they jump straight to 3.
              if ((next = Unit.findNext(0, rewardIndex, 1, true)) > rewardIndex)
              {
                rewardIndex = next;
                showReward(next, 0);
                advance = false;
                break;
              }
              if (Unit.rewards[1] > 0)
              {
                showReward(rewardIndex, 1);
                break;
              }
              if (Unit.rewardCount > 0)
              {
                rewardIndex = 2;
                showReward(2, 2);
                pickIndex++; // no gold: the step below lands on the item stage
                break;
              }
              pickIndex += 2;
            }
            break;
          case 1: // 金币
            if (advance)
            {
              if (Unit.rewardCount > 0)
              {
                rewardIndex = 2;
                showReward(2, 2);
                break;
              }
              pickIndex++;
            }
            break;
          case 2: // 物品
            // Item rewards are stored in pairs from offset 2. Example: rewardCount 2 shows the
            // pairs at 2 and 4, and the next advance gives 6, which is not below 6, so the stage
            // moves to 3.
            if (advance && (rewardIndex += 2) < (Unit.rewardCount << 1) + 2)
            {
              showReward(rewardIndex, 2);
              advance = false;
            }
            break;
          case 3:
            closeMessage();
            Unit.endBattle(true);
            break;
          }
          if (advance)
            pickIndex++;
          break;
        }
        case 8: // 逃跑成功
          // Runs the flee animation for 16 frames before the battle ends.
          Unit.fleeStep(0, 8, 0);
          if (++selectIndex > 15)
            Unit.endBattle(true);
          break;
        }
        // 目标标记
        if (battlePhase < 3)
        {
          if (battlePhase != 0 && battlePhase != 1)
          {
            if (lastAction != 6 && Unit.statTable[selectIndex + 6] == -2)
            {
              int team = targetEnemySide ? 1 : 0;
              for (int k = 0; k < Unit.unitCounts[team]; k++)
              {
                Unit member;
                if ((member = Unit.units[team][k]).getStat(8) > 0)
                  menuPanel.drawDirect(g, member.posX - Camera.camX, member.posY - Camera.camY - 60);
              }
              menuPanel.hide();
            }
            else
            {
              menuPanel.setPosition(pickedUnit.posX, pickedUnit.posY, false);
              menuPanel.drawAt(g, -Camera.camX, -Camera.camY - 60);
            }
          }
          else
          {
            menuPanel.setPosition(cur.posX, cur.posY, false);
            menuPanel.drawAt(g, -Camera.camX, -Camera.camY - 60);
          }
        }
        // 我方单位属性窗口
        rectBuffer[0] = 0;
        rectBuffer[2] = Screen.width;
        rectBuffer[3] = 64;
        rectBuffer[1] = Screen.height - rectBuffer[3];
        rectBuffer[4] = 0;
        rectBuffer[5] = 0;
        uiSprite.drawBox(g, rectBuffer, boxFrames[2], Graphics.LEFT | Graphics.TOP, null, rectBuffer, -1);
        int cellW = rectBuffer[2] / 3;
        int cellRight = rectBuffer[0] + cellW;
        rectBuffer[1] += 3;
        rectBuffer[3] -= 6;
        for (int k = 0; k < Unit.unitCounts[0]; k++)
        {
          Unit unit = Unit.units[0][k];
          rectBuffer[0] += 2;
          g.setColor(1416634);
          g.fillRect(rectBuffer[0], rectBuffer[1], cellW - 2, rectBuffer[3]);
          g.setColor(729952);
          g.fillRect(rectBuffer[0], rectBuffer[1] + 14, cellW - 2, rectBuffer[3] - 19);
          // Ally icons are drawn only on screens at least 208 px wide. The cell's x then advances
          // by the icon width that drawIcon left in rectBuffer[4].
          if (Screen.width >= 208)
          {
            uiSprite.drawIcon(g, unit.getStat(7), rectBuffer, Graphics.LEFT | Graphics.VCENTER, null);
            rectBuffer[0] += rectBuffer[4];
          }
          widgets[1].drawText(texts[unit.getStat(6)], g, cellRight - 2, rectBuffer[1], Graphics.RIGHT | Graphics.TOP);
          int top = rectBuffer[1];
          clipRect[1] = rectBuffer[1] + 28;
          clipRect[0] = rectBuffer[0] + 3;
          clipRect[3] = 3;
          int barW = cellRight - rectBuffer[0] - 8;
          // 体力条
          g.setColor(0);
          g.fillRect(clipRect[0], clipRect[1], barW, clipRect[3]);
          // Bars scale current over maximum. Example: barW 60 with 30 of 120 HP gives 15 px. The
          // MP bar 12 px below works the same way with stats 13 and 14.
          clipRect[2] = unit.getStat(8) * barW / unit.getStat(9);
          uiSprite.drawBar(g, boxFrames[5][0], clipRect, true, false, true);
          // 魔力条
          clipRect[1] += 12;
          g.setColor(0);
          g.fillRect(clipRect[0], clipRect[1], barW, clipRect[3]);
          clipRect[2] = unit.getStat(13) * barW / unit.getStat(14);
          uiSprite.drawBar(g, boxFrames[5][1], clipRect, true, false, true);
          // Resets x, y and the spare slot to the next cell's origin.
          rectBuffer[0] = cellRight;
          rectBuffer[4] = 0;
          rectBuffer[1] = top;
          cellRight += cellW;
        }
      }
      if (messageVisible)
        drawMessage(g);
      // 转场遮罩
      if (wipeX >= 0)
      {
        // Even 8-px rows cover the screen from the left and odd rows from the right until wipeX
        // reaches the width. They then slide on and uncover it. Example: width 240 gives a step of
        // 15, the battle starts at wipeX 240 and the wipe ends at 480, 32 frames after it began.
        wipeX += wipeStep;
        Screen.resetClip(g);
        g.setColor(0);
        // Adding 8 before dividing gives one extra row, so the bars reach past the bottom edge.
        int rows = (Screen.height + 8) / 8;
        for (int k = 0; k < rows; k++)
        {
          if ((k & 1) == 0)
            g.fillRect(wipeX - Screen.width, k << 3, Screen.width + wipeStep, 8);
          else
            g.fillRect(Screen.width - wipeX, k << 3, Screen.width + wipeStep, 8);
        }
        if (wipeX >= Screen.width)
        {
          // wipeX passes this narrow band on exactly one frame, so the battle starts once, when
          // the screen is fully covered.
          if (wipeX < Screen.width + wipeStep)
            Unit.lastActor.startBattle();
          else if (wipeX >= Screen.width << 1)
          {
            wipeX = -1;
            Camera.worldRunning = true;
          }
        }
      }
      if (Camera.levelRequested)
      {
        Camera.clearLevelRequest();
        // Choices in 0..levelCount-1 are level numbers. -2 opens state 12. Anything else advances
        // along stageRoutes, and the last route leads to the ending narration.
        if (Camera.requestedLevel >= 0 && Camera.requestedLevel < levelCount)
        {
          currentLevel = Camera.requestedLevel;
          setState(5, 0);
          break;
        }
        if (Camera.requestedLevel == -2)
        {
          setState(12, 0);
          break;
        }
        if (stageIndex == stageRoutes.length - 1)
        {
          setState(21, 0);
          break;
        }
        // 自动下一关
        stageIndex++;
        enterGame(-1);
        break;
      }
      // Menus and interaction are only available outside battles, message boxes and running
      // events.
      if (!battleActive && !messageVisible && !Unit.eventRunning)
      {
        if (Screen.isPressed(16389)) // 菜单
        {
          setState(8, 0);
          break;
        }
        // Interaction fires on confirm or on touching the target. type 13 opens the shop, 14
        // collects an item, and any other value plays the dialogue script given by getDialog().
        if (Unit.target != null && (Screen.isPressed(32772) || Unit.target.isTapped(Unit.tapBox)))
        {
          switch (Unit.target.type)
          {
          case 13: // 商店
            Unit.hero.faceEachOther(Unit.target);
            setState(16, 0);
            break;
          case 14: // 拾取
            Unit.collectItem(Unit.target);
            break;
          default:
            Unit.hero.faceEachOther(Unit.target);
            openDialog(Unit.target.getDialog());
            break;
          }
        }
      }
      break;
    }
    case 8: // 菜单
      drawMainMenu(g, subMenu, 0, 3, true);
      // Only the quest tab scrolls its text with held keys; list tabs move a cursor instead.
      if (subMenu == 2)
        scrollByKeys(optionMenu);
      // An open message box takes all input, so tab switching and list keys wait until it closes.
      if (messageVisible)
      {
        drawMessage(g);
        break;
      }
      switch (subMenu)
      {
      case 0:
      case 1:
        if (Screen.isPressed(32772))
        {
          int item;
          // pickItem returns the statTable row of the entry; only values above 0 open a box,
          // titled with the item's name.
          if ((item = optionMenu.pickItem(0)) > 0)
          {
            if (subMenu == 0)
            {
              showMessage(0, item, Unit.statTable[item + 4]);
              break;
            }
            // Items whose offset-6 value is at least 1 can be equipped (menu 1); the others can
            // only be used (menu 2).
            showMessage(Unit.statTable[item + 6] >= 1 ? 1 : 2, item, Unit.statTable[item + 4]);
            break;
          }
        }
        else if (Screen.isPressed(16390) && Unit.unitCounts[0] > 1) // 切换角色
        {
          refreshPending = true;
          resetCursor = false;
          // Switches the status or item view to the next ally, wrapping after the last, while
          // keeping the list cursor.
          currentUnitSlot = Util.wrap(++currentUnitSlot, Unit.unitCounts[0]);
        }
        moveListCursor(optionMenu);
        break;
      case 3: // 系统
        navigateSub(1);
        if (Screen.isPressed(32772))
        {
          switch (subIndex)
          {
          case 0: // 存档
            // Saves to record store sj2 and returns to play before the notice opens, so the notice
            // shows over the map.
            Unit.saveGame("sj2", 2);
            setState(7, 0);
            showMessageText("已保存当前游戏");
            break;
          case 1: // 读取
            setState(19, 0);
            break;
          case 2: // 音乐
            if (!(soundOn = !soundOn))
            {
              stopSound();
              break;
            }
            // Turning sound back on plays clip 1 in battle, or the level's track otherwise.
            if (battleActive)
            {
              playSound(1, -1);
              break;
            }
            playMusic();
            break;
          case 3:
            setState(9, 0);
            break;
          case 4:
            setState(18, 0);
            break;
          }
        }
        break;
      }
      // 32771 and 32770 cycle the four tabs, wrapping at each end, and rebuild the list from its
      // first entry.
      if (Screen.isPressed(32771))
      {
        subMenu = Util.wrap(++subMenu, 4);
        refreshPending = true;
        resetCursor = true;
        break;
      }
      if (Screen.isPressed(32770))
      {
        subMenu = Util.wrap(--subMenu, 4);
        refreshPending = true;
        resetCursor = true;
        break;
      }
      if (Screen.isPressed(16389))
      {
        setState(7, 0);
      }
      break;
    case 9: // 帮助
    case 10: // 关于
      scrollByKeys(optionMenu);
      drawMainMenu(g, state == 9 ? 8 : 9, 0, 0, false);
      if (Screen.isPressed(16389) || Screen.isPressed(32772))
      {
        // Returning to the menu reopens the system tab with entry 3 focused. From the main menu,
        // focus goes back to entry 3 or 4, whichever page was open.
        if (pendingState == 8)
        {
          setState(pendingState, 3);
          subMenu = 3;
          break;
        }
        setState(pendingState, state == 9 ? 3 : 4);
      }
      break;
    case 12:
      // Shown after a defeat: 16389 reloads the save and 16390 returns to the main menu.
      drawPanel(g, texts[18], texts[22], texts[23], false);
      if (Screen.isPressed(16390))
      {
        setState(4, 0);
        break;
      }
      if (Screen.isPressed(16389))
      {
        enterGame(-2);
      }
      break;
    case 13: // 退出确认
      drawPanel(g, texts[16], texts[22], texts[23], false);
      if (Screen.isPressed(16390))
      {
        setState(4, 0);
        break;
      }
      if (Screen.isPressed(16389))
      {
        Screen.running = false;
      }
      break;
    case 14: // 关卡简介
    {
      Screen.clearColor(0);
      widgets[1].drawText(texts[stageIndex + 52], g, Screen.centerX, 8, Graphics.HCENTER | Graphics.TOP);
      widgets[1].drawText(texts[stageIndex + 53], g, Screen.centerX, 24, Graphics.HCENTER | Graphics.TOP);
      int startY = 50;
      // The title image is loaded on first use, and if it exists the scrolling text starts below
      // it.
      if (titleImage == null)
      {
        titleImage = Screen.loadImage("/res/title.png");
      }
      if (titleImage != null)
      {
        int height = titleImage.getHeight();
        g.setColor(9138519);
        g.fillRect(0, 50, Screen.width, height + 8);
        g.drawImage(titleImage, Screen.centerX, height + 4, Graphics.HCENTER | Graphics.TOP);
        startY = 50 + (height + 10);
      }
      rectBuffer[0] = 0;
      rectBuffer[1] = startY;
      rectBuffer[2] = Screen.width;
      rectBuffer[3] = Screen.height - startY;
      rectBuffer[4] = 0;
      rectBuffer[5] = 0;
      Screen.resetClip(g);
      drawButton("返回", g, rectBuffer, Graphics.LEFT | Graphics.BOTTOM);
      drawButton("继续", g, rectBuffer, Graphics.RIGHT | Graphics.BOTTOM);
      rectBuffer[4] = 0;
      rectBuffer[5] = 0;
      rectBuffer[3] -= 20;
      rectBuffer[2] -= 8;
      if (refreshPending)
      {
        refreshPending = false;
        fillMenu(rectBuffer, 10);
      }
      // 自动滚动
      int scroll = stateTimer < 5 ? 0 : stateTimer - 5;
      if (optionMenu.canScrollTo(scroll))
        optionMenu.scrollTo(scroll);
      else if (Screen.isHeld(32768))
        optionMenu.scrollBy(-4);
      else if (Screen.isHeld(32769))
        optionMenu.scrollBy(4);
      g.setColor(13407540);
      optionMenu.draw(g);
      if (Screen.isPressed(16389))
      {
        setState(4, 0);
        break;
      }
      if (Screen.isPressed(16390) || Screen.isPressed(32772))
        setState(5, 0); // 进入游戏
      break;
    }
    case 15: // 是否开启声音
      drawPanel(g, texts[27], texts[22], texts[23], false);
      // 16390 or 32772 turns sound off and 16389 turns it on. Either way the opening narration
      // follows.
      if (Screen.isPressed(16390) || Screen.isPressed(32772))
      {
        soundOn = false;
        setState(20, 0);
      }
      else if (Screen.isPressed(16389))
      {
        soundOn = true;
        setState(20, 0);
      }
      break;
    case 16: // 商店
      drawMainMenu(g, subMenu, 4, 5, false);
      if (messageVisible)
      {
        drawMessage(g);
        break;
      }
      switch (subMenu)
      {
      case 4: // 买入
      case 5: // 卖出
      {
        int item;
        // Selling always opens the confirmation. Buying opens it only when the price at offset 7
        // is within Unit.gold; otherwise the press does nothing.
        if (Screen.isPressed(32772) && (item = optionMenu.pickItem(0)) > 0)
        {
          if (subMenu == 5)
          {
            showMessage(4, item, Unit.statTable[item + 4]);
            break;
          }
          if (Unit.statTable[item + 7] <= Unit.gold)
          {
            showMessage(3, item, Unit.statTable[item + 4]);
            break;
          }
        }
        moveListCursor(optionMenu);
        break;
      }
      }
      if (Screen.isPressed(32771) || Screen.isPressed(32770))
      {
        // Either key steps the tab, clamped to the range 4..6.
        subMenu = Util.clamp(Screen.isPressed(32771) ? ++subMenu : --subMenu, 4, 6);
        refreshPending = true;
        resetCursor = true;
      }
      else if (Screen.isPressed(16389))
      {
        setState(7, 0);
      }
      break;
    case 17: // 战斗中选择技能/物品
    {
      drawMainMenu(g, subMenu, subMenu, subMenu, false);
      moveListCursor(optionMenu);
      if (!Screen.isPressed(32772) && !Screen.isPressed(16390))
      {
        if (Screen.isPressed(16389))
          setState(7, 0);
        break;
      }
      // On confirm, the chosen row becomes selectIndex. A skill whose offset-7 cost exceeds
      // current MP leaves the list open.
      selectIndex = optionMenu.pickItem(0);
      Unit cur = Unit.getUnit(0, currentUnitSlot);
      if (subMenu == 6 && cur.getStat(13) < Unit.statTable[selectIndex + 7]) // 魔力不足
        break;
      battlePhase = 2;
      // Items always target allies. Skills target enemies when their HP value is negative or when
      // the row is 0, and start on the first living enemy; otherwise they start on the acting
      // ally.
      if (targetEnemySide = lastAction != 8 && (Unit.statTable[selectIndex] < 0 || selectIndex <= 0))
      {
        pickIndex = Unit.findFirstAlive(1, false);
        pickedUnit = Unit.getUnit(1, pickIndex);
      }
      else
      {
        pickIndex = currentUnitSlot;
        pickedUnit = Unit.getUnit(0, pickIndex);
      }
      setState(7, 0);
      break;
    }
    case 18: // 返回主菜单确认
      drawPanel(g, texts[19], texts[22], texts[23], false);
      if (Screen.isPressed(16389))
      {
        Camera.clearLevelRequest();
        setState(4, 0);
        break;
      }
      if (Screen.isPressed(16390))
      {
        setState(8, 0);
        subMenu = 3;
        subIndex = 4;
      }
      break;
    case 19: // 读取确认
      drawPanel(g, texts[20], texts[22], texts[23], false);
      if (Screen.isPressed(16389))
      {
        enterGame(-2);
        break;
      }
      if (Screen.isPressed(16390))
      {
        setState(8, 0);
        subMenu = 3;
        subIndex = 4;
      }
      break;
    case 20: // 开场叙述
    case 21: // 结束叙述
      // State 20 shows text 30 and state 21 text 31, with one soft-key label and auto-scrolling.
      drawPanel(g, texts[state == 20 ? 30 : 31], texts[15], null, true);
      if (Screen.isPressed(16389) || Screen.isPressed(32772))
      {
        setState(4, 0);
      }
      break;
    }
    return true;
  }
  // 开始新游戏(-3)、读档(-2)或进入下一关(-1)
  private static void enterGame(int mode)
  {
    // loadGame always runs first, and its result tells whether a save was chosen. A new game, or a
    // load with no save, resets quests and flags and then falls into the next-stage path at stage
    // 0.
    loadMode = mode;
    final boolean saveChosen = Unit.loadGame("sj2", 2, 1, null);
    if (loadMode == -3 || (loadMode == -2 && !saveChosen))
    {
      // 重置数据
      Unit.setQuest(-1, false);
      Unit.clearFlags();
      stageIndex = 0;
      loadMode = -1;
    }
    else if (loadMode == -2) // 加载存档记录
    {
      // Save bytes 1 and 2 restore the stage and the level.
      stageIndex = Unit.saveBuffer[1];
      currentLevel = Unit.saveBuffer[2];
      setState(5, 0);
    }
    if (loadMode == -1)
    {
      currentLevel = stageRoutes[stageIndex][0];
      setState(5, 0);
    }
  }
  // 状态设置方法
  private static void setState(int stateId, int sub)
  {
    // A request for state 14 is served as state 5, so callers asking for the stage intro go
    // straight to loading.
    if (stateId == 14)
      stateId = 5;
    // UI sheets, portraits, icons and the option list are created on the first entry to the main
    // menu and then kept. Their images are loaded up front so drawing never has to wait.
    if (stateId == 4 && menuPanel == null)
    {
      // 加载界面资源
      uiSprite = (menuPanel = Entity.spawn(29, -1, 0, 0)).sprite;
      loadImage((faceSprite = dataItems[Entity.spriteIndex(25)]).imageId);
      loadImage((altFaceSprite = dataItems[Entity.spriteIndex(26)]).imageId);
      loadImage((iconSprite = dataItems[Entity.spriteIndex(27)]).imageId);
      loadImage((arrowSprite = dataItems[Entity.spriteIndex(36)]).imageId);
      optionMenu = new OptionMenu(128, uiSprite, widgets[0], Screen.font);
      if (textBox == null)
      {
        textBox = new TextBox(20, 0, Screen.font);
      }
    }
    // Every state change also sets the menu focus to sub.
    subIndex = sub;
    switch (stateId)
    {
    case 4: // 主菜单
      stateTimer = 0;
      maxSub = 6;
      if (splashImage == null)
      {
        splashImage = Screen.loadImage("/res/splash.png");
      }
      playSound(0, -1);
      Screen.touchRegions = touchLayouts[1];
      break;
    case 5: // 开始加载
      // Loading stops the music and drops the menu images before the level data is read.
      stopSound();
      splashImage = null;
      titleImage = null;
      System.gc();
      stateTimer = -1;
      break;
    case 6:
      maxSub = levelCount;
      break;
    case 7: // 游戏进行
      Screen.touchRegions = touchLayouts[3];
      break;
    case 8: // 菜单
      subMenu = 0;
      refreshPending = true;
      resetCursor = true;
      currentUnitSlot = 0;
      maxSub = 5;
      Screen.touchRegions = touchLayouts[2];
      break;
    case 9:
    case 10:
    case 14:
      refreshPending = true;
      pendingState = state;
      stateTimer = 0;
      Screen.touchRegions = touchLayouts[2];
      break;
    case 11:
      // Progress is written only when currentLevel passes savedLevel, as a single byte in record
      // store sj2.
      if (savedLevel < currentLevel)
      {
        savedLevel = currentLevel;
        saveBuffer[0] = (byte) savedLevel;
        Screen.saveRecord("sj2", true, 1, saveBuffer, 0, 1);
      }
      break;
    case 12:
    case 13:
    case 15:
    case 18:
    case 19:
    case 20:
    case 21:
      needsTextBox = true;
      stateTimer = 0;
      Screen.touchRegions = touchLayouts[0];
      break;
    case 16:
    case 17:
      subMenu = 4;
      refreshPending = true;
      resetCursor = true;
      break;
    }
    // state changes after the per-state setup, so the next render already sees a ready screen.
    state = stateId;
    Screen.refresh();
  }
  // 切换子菜单焦点
  private static void navigateSub(int dir)
  {
    // Both key axes move the focus, clamped between 0 and maxSub.
    subIndex = navigate(subIndex, 0, maxSub, dir);
  }
  /* 加载音频 */
  private void loadSounds()
  {
    try
    {
      currentSound = -1;
      DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/res/snd"));
      int count = dis.readShort() & 0xffff;
      players = new Player[count];
      soundData = new byte[count][];
      // Skips a 4-byte header field. The clip bytes follow, sized by soundSizes.
      dis.readInt();
      for (int i = 0; i < count; i++)
      {
        soundData[i] = new byte[soundSizes[i]];
        dis.readFully(soundData[i]);
      }
      dis.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  // 循环播放音频（第二个参数不使用）
  public static void playSound(int soundIndex, int soundLoop)
  {
    // The second parameter is ignored, and every clip loops forever: a loop count of -1 in the
    // MMAPI means indefinite looping.
    int loopCount = -1;
    final int newSound = soundIndex;
    if (soundOn)
    {
      try
      {
        // Asking for the clip already selected only restarts it if it has stopped, so menus can
        // call this every time they open.
        if (newSound == currentSound && players[newSound] != null)
        {
          if (players[newSound].getState() != Player.STARTED)
          {
            players[newSound].setLoopCount(loopCount);
            players[newSound].start();
          }
          return;
        }
        // The old clip is stopped and its player closed before the new player is created from the
        // in-memory bytes.
        stopSound();
        if (currentSound >= 0 && players[currentSound] != null)
        {
          players[currentSound].close();
        }
        final ByteArrayInputStream in = new ByteArrayInputStream(soundData[newSound]);
        // Clips 0 to 3 are created as MIDI and higher indexes as WAV.
        players[newSound] = Manager.createPlayer(in, newSound <= 3 ? "audio/midi" : "audio/x-wav");
        players[newSound].realize();
        players[newSound].setLoopCount(loopCount);
        players[newSound].start();
        currentSound = newSound;
        in.close();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
  public static void playMusic()
  {
    if (currentLevel < musicIds.length && musicIds[currentLevel] >= 0)
    {
      playSound(musicIds[currentLevel], -1);
    }
  }
  public static void stopSound()
  {
    // With nothing played yet there is no player to stop. Errors while stopping are ignored.
    if (currentSound < 0)
      return;
    try
    {
      players[currentSound].stop();
    }
    catch (Exception e)
    {
    }
  }
  /**
   * Draws the full-screen menu frame, its tabs, buttons, the content box and the description
   * strip. On the first frame after refreshPending it also rebuilds optionMenu and handles taps on
   * tabs and entries. rectBuffer is narrowed step by step to the area left for the list.
   */
  private static void drawMainMenu(Graphics g, int menuType, int minSubIndex, int maxSubIndex, boolean hasList)
  {
    // 背景
    rectBuffer[0] = 0;
    rectBuffer[1] = 0;
    rectBuffer[2] = Screen.width;
    rectBuffer[3] = Screen.height;
    rectBuffer[4] = 0;
    rectBuffer[5] = 0;
    uiSprite.fillBox(g, 34, rectBuffer);
    rectBuffer[3] -= 2;
    rectBuffer[2] -= 2;
    rectBuffer[0]++;
    rectBuffer[1]++;
    // Types 8 and 9 (help, about) have no header; the others lose the header frame's height from
    // the top.
    if (menuType < 8)
    {
      final int offsetY = Screen.height > 220 ? 0 : -5;
      uiSprite.drawFrame(g, 0, Screen.centerX, 0, false);
      uiSprite.measure(SpriteSheet.frameBox, 0);
      rectBuffer[1] += SpriteSheet.frameBox[3] + offsetY;
      rectBuffer[3] -= SpriteSheet.frameBox[3] + offsetY;
      if (menuType < 4)
      {
        // 四个标签
        for (int i = 0; i < 4; i++)
        {
          final int px = Screen.width * (i + 1) / 5;
          widgets[i == menuType ? 3 : 2].drawText(menuLabels[i], g, px, 10, Graphics.HCENTER | Graphics.TOP);
          // A tap on another tab switches to it and redraws once with the new tab. The new call
          // does not recurse again because the tapped tab is now the current one.
          if (!messageVisible && Screen.hitRect(px - 13, 10, px + 13, 30) && i != menuType)
          {
            subMenu = i;
            refreshPending = true;
            resetCursor = true;
            drawMainMenu(g, subMenu, minSubIndex, maxSubIndex, hasList);
            return;
          }
        }
      }
      else if (menuType < 6)
      {
        // 商店两个标签
        for (int i = 4; i < 6; i++)
        {
          // Shop tabs sit at one third and two thirds of the width.
          final int px = Screen.width * (i - 3) / 3;
          widgets[i == menuType ? 3 : 2].drawText(menuLabels[i], g, px, 10, Graphics.HCENTER | Graphics.TOP);
          if (!messageVisible && Screen.hitRect(px - 13, 10, px + 13, 30) && i != menuType)
          {
            subMenu = i;
            refreshPending = true;
            resetCursor = true;
            drawMainMenu(g, subMenu, minSubIndex, maxSubIndex, hasList);
            return;
          }
        }
      }
      else
      {
        widgets[3].drawText(menuLabels[menuType], g, Screen.centerX, 10, Graphics.HCENTER | Graphics.TOP);
      }
    }
    drawButton("返回", g, rectBuffer, Graphics.LEFT | Graphics.BOTTOM);
    if (menuType == 0 && Unit.unitCounts[0] > 1)
      drawButton("角色", g, rectBuffer, Graphics.RIGHT | Graphics.BOTTOM);
    // Removes the button strip that drawButton reported in rectBuffer[5], leaving the box above
    // it.
    rectBuffer[3] -= rectBuffer[5] + 2;
    rectBuffer[4] = 0;
    rectBuffer[5] = 0;
    final int[] cr = clipRect;
    uiSprite.drawBox(g, rectBuffer, boxFrames[0], Graphics.LEFT | Graphics.TOP, null, cr, -1);
    // 顶部装饰
    uiSprite.drawFrame(g, 3, cr[0], cr[1], false);
    uiSprite.drawFrame(g, 3, cr[0] + cr[2], cr[1], true);
    clipRect[0] += 2;
    clipRect[2] -= 4;
    clipRect[1] += 1;
    clipRect[3] -= 2;
    // 底部播报栏
    infoRect[0] = clipRect[0];
    infoRect[2] = clipRect[2];
    infoRect[3] = 26;
    infoRect[1] = clipRect[1] + clipRect[3] - infoRect[3] - 1;
    clipRect[3] -= infoRect[3] + 2;
    rectBuffer[3] -= infoRect[3] + 2;
    Unit lj = Unit.getUnit(0, currentUnitSlot); // 当前选择单位
    switch (menuType)
    {
    case 0: // 状态
    {
      final int off;
      // Screens at least 320 px tall show the portrait in a 117-px block; smaller screens show the
      // icon in 97 px. The list below starts after that block.
      if (Screen.height >= 320)
      {
        clipRect[3] = 117;
        faceSprite.drawFrame(g, lj.getStat(5), clipRect[0] + 15, clipRect[1] + 102, false);
        off = clipRect[0] + (clipRect[2] >> 1) - 10;
      }
      else
      {
        clipRect[3] = 97;
        uiSprite.drawFrame(g, lj.getStat(7), clipRect[0] + 8, clipRect[1] + 30, false);
        off = clipRect[0] + (clipRect[2] >> 1) - 30;
      }
      rectBuffer[3] -= clipRect[3];
      rectBuffer[1] += clipRect[3];
      widgets[1].drawText(texts[lj.getStat(6)], g, clipRect[0] + (off - clipRect[0]) / 2, clipRect[1] + 2, Graphics.HCENTER | Graphics.TOP);
      final int levelValue = lj.getStat(0);
      widgets[0].drawText("等级 : " + levelValue, g, off, clipRect[1] + 2, Graphics.LEFT | Graphics.TOP);
      // Levels past the end of Unit.expTable show 0 as the next threshold.
      widgets[0].drawText("经验 : " + lj.getStat(1) + "|" + (levelValue >= Unit.expTable.length ? 0 : (int) Unit.expTable[levelValue]),
          g, off, clipRect[1] + 17, Graphics.LEFT | Graphics.TOP);
      widgets[0].drawText("体力 : " + lj.getStat(8) + "|" + lj.getStat(9), g, off, clipRect[1] + 32, Graphics.LEFT | Graphics.TOP);
      widgets[0].drawText("魔力 : " + lj.getStat(13) + "|" + lj.getStat(14), g, off, clipRect[1] + 47, Graphics.LEFT | Graphics.TOP);
      widgets[0].drawText("武 : " + lj.getStat(18), g, off, clipRect[1] + 62, Graphics.LEFT | Graphics.TOP);
      widgets[0].drawText("防 : " + lj.getStat(23), g, off, clipRect[1] + 77, Graphics.LEFT | Graphics.TOP);
      if (Screen.height >= 320)
      {
        uiSprite.drawFrame(g, 1, Screen.centerX, clipRect[1] + 105, false);
      }
      break;
    }
    case 1: // 物品
    case 4: // 买入
    case 5: // 卖出
    case 6: // 技能
      // Skills show the ally's MP here, and item and shop lists show gold. Either way the list
      // starts 25 px lower.
      if (menuType == 6)
      {
        widgets[0].drawText("魔力:", g, clipRect[0] + 15, clipRect[1] + 6, Graphics.LEFT | Graphics.TOP);
        widgets[0].drawText(lj.getStat(13) + "|" + lj.getStat(14), g, clipRect[0] + 55, clipRect[1] + 6, Graphics.LEFT | Graphics.TOP);
      }
      else
      {
        widgets[0].drawText("金钱:", g, clipRect[0] + 15, clipRect[1] + 6, Graphics.LEFT | Graphics.TOP);
        widgets[0].drawText(String.valueOf(Unit.gold), g, clipRect[0] + 55, clipRect[1] + 6, Graphics.LEFT | Graphics.TOP);
      }
      clipRect[3] = 25;
      rectBuffer[3] -= clipRect[3];
      rectBuffer[1] += clipRect[3];
      break;
    case 2: // 任务
    case 8: // 帮助
    case 9: // 关于
      g.setColor(16708723);
      break;
    case 3: // 系统
    {
      final int oc = widgets[0].height();
      // The five entries are centred vertically. Example: a box 150 px high and a 12-px font leave
      // 150 - 18 * 5 = 60 spare, so the first entry starts 30 px down.
      final int spare = rectBuffer[3] - (oc + 6) * 5;
      int ty = rectBuffer[1] + (spare >> 1);
      for (int i = 0; i < 5; i++)
      {
        String s = texts[i + 9];
        if (i == 2)
          s += texts[soundOn ? 6 : 7];
        widgets[0].drawText(s, g, Screen.centerX, ty, Graphics.HCENTER | Graphics.TOP);
        if (subIndex == i) // 指针
          uiSprite.drawFrame(g, 47, Screen.centerX - 50, ty + (oc >> 1), false);
        // A touch focuses an entry, and touching the focused entry again posts 16388.
        if (!messageVisible && Screen.hitRect(Screen.centerX - 60, ty, Screen.centerX + 60, ty + 20))
        {
          if (subIndex == i)
            Screen.postEvent(2, 16388);
          subIndex = i;
        }
        ty += widgets[1].height() + 6;
      }
      break;
    }
    }
    // 加载条目
    if (refreshPending)
    {
      refreshPending = false;
      fillMenu(rectBuffer, menuType);
    }
    optionMenu.draw(g);
    // 触摸选择条目
    if (!messageVisible && Screen.isPressed(Screen.POINTER))
    {
      // Touch on lists selects the entry under the pointer, and a second touch on it posts 16388.
      // On help and about, any touch posts 16388.
      if (menuType != 8 && menuType != 9)
      {
        int target;
        if (menuType != 2 && menuType != 3 && (target = optionMenu.indexAt(Screen.pointerX, Screen.pointerY)) >= 0)
        {
          if (target == optionMenu.cursor)
          {
            Screen.postEvent(2, 16388);
          }
          else
          {
            optionMenu.select(target, false);
            updateInfoText(optionMenu);
          }
        }
      }
      else
        Screen.postEvent(2, 16388);
    }
    // 滚动播报条目描述
    if (menuType < 8 && menuType != 2 && menuType != 3)
    {
      g.setClip(infoRect[0], infoRect[1], infoRect[2], infoRect[3]);
      g.setColor(7049643);
      g.fillRect(infoRect[0], infoRect[1], infoRect[2], infoRect[3]);
      g.setColor(16772727);
      final int w = infoRect[2] - 4;
      final int offX;
      // Text wider than the strip enters from the right and moves left one pixel per frame,
      // restarting after width plus strip frames. Example: w 200 and text width 300 give a period
      // of 500, with offsets 200 at frame 0, 0 at frame 200 and -299 at frame 499.
      if (infoTextWidth > w)
        offX = w - stateTimer % (infoTextWidth + w);
      else
        offX = 0;
      g.drawString(infoText, infoRect[0] + offX + 2, infoRect[1] + 1, Graphics.LEFT | Graphics.TOP);
    }
  }
  // 按菜单类型填充条目
  private static void fillMenu(int[] r, int menuType)
  {
    // Insets the area by 2 px on each side. The same array is reused by the caller afterwards.
    r[0] += 2;
    r[2] -= 4;
    r[1] += 2;
    r[3] -= 4;
    optionMenu.gap = 16;
    optionMenu.x = r[0];
    optionMenu.y = r[1];
    optionMenu.width = r[2];
    optionMenu.height = r[3];
    optionMenu.clear();
    optionMenu.textMode = false;
    Unit lj = Unit.getUnit(0, currentUnitSlot); // 当前选择单位
    switch (menuType)
    {
    case 0: // 状态：装备
      optionMenu.addItem(lj.getEquip(2), 0);
      optionMenu.addItem(lj.getEquip(3), 0);
      break;
    case 1: // 物品
    case 5: // 卖出
      optionMenu.paused = false;
      // Entries carry the statTable row (item id times 9) and the stack count. Items with count 0
      // are left out.
      for (int i = 0; i < Unit.itemCounts.length; i++)
        if (Unit.itemCounts[i] > 0)
          optionMenu.addItem(i * 9, Unit.itemCounts[i]);
      break;
    case 2: // 任务
    {
      optionMenu.textMode = true;
      optionMenu.anchor = Graphics.HCENTER | Graphics.TOP;
      final int mode;
      if ((mode = Unit.getQuest()) == -1)
      {
        optionMenu.setText(texts[51]);
        break;
      }
      // Quest texts come in pairs: title at 151 + 2 * quest and body at the next id.
      optionMenu.setText(
          new StringBuffer()
              .append(texts[151 + (mode << 1)])
              .append("\n \n")
              .append(texts[152 + (mode << 1)])
              .toString());
      break;
    }
    case 4: // 买入
      optionMenu.paused = false;
      for (int i = 0; i < Unit.shopStock.length; i++)
        optionMenu.addItem(Unit.shopStock[i] * 9, -1);
      break;
    case 6: // 技能
      optionMenu.paused = false;
      // stats[29] is the number of known skills, whose numbers follow from stats[30].
      for (int i = 0; i < lj.stats[29]; i++)
        optionMenu.addItem(lj.stats[i + 30] * 9, -2);
      break;
    case 7: // 战斗中可用物品
      optionMenu.paused = false;
      for (int i = 0; i < Unit.itemCounts.length; i++)
        if (Unit.itemCounts[i] > 0 && Unit.statTable[i * 9 + 6] == 0)
          optionMenu.addItem(i * 9, Unit.itemCounts[i]);
      break;
    case 8: // 帮助
    case 9: // 关于
      optionMenu.textMode = true;
      optionMenu.anchor = Graphics.HCENTER | Graphics.TOP;
      optionMenu.bulletChar = '+';
      optionMenu.setText(texts[menuType == 8 ? 28 : 29]);
      break;
    case 10: // 关卡简介
      optionMenu.textMode = true;
      optionMenu.anchor = Graphics.HCENTER | Graphics.TOP;
      break;
    }
    optionMenu.layout();
    // Text pages have no cursor and start scrolled to the top. Lists keep their cursor after an
    // action (resetCursor false) and otherwise go back to the first entry.
    if (menuType >= 8 && menuType <= 10 || menuType == 2)
    {
      optionMenu.cursor = -1;
      optionMenu.scrollTo(0);
      return;
    }
    optionMenu.select(resetCursor ? 0 : optionMenu.cursor, false);
    updateInfoText(optionMenu);
  }
  // 绘制软键按钮
  private static void drawButton(String label, Graphics g, int[] area, int anchor)
  {
    // drawIcon places the button at the given corner of area and returns its rectangle in
    // clipRect, which the box and label then reuse.
    uiSprite.drawIcon(g, 4, area, anchor, clipRect);
    uiSprite.drawBox(g, clipRect, boxFrames[0], Graphics.LEFT | Graphics.TOP, null, null, -1);
    widgets[1].drawText(label, g, clipRect[0] + (clipRect[2] >> 1), clipRect[1] + (clipRect[3] >> 1), Graphics.HCENTER | Graphics.VCENTER);
  }
  // 上下键移动条目光标
  private static void moveListCursor(TextBox list)
  {
    // Each press moves the cursor one entry and refreshes the description strip.
    if (Screen.isPressed(32768))
    {
      list.moveCursor(-1);
      updateInfoText(list);
      return;
    }
    if (Screen.isPressed(32769))
    {
      list.moveCursor(1);
      updateInfoText(list);
    }
  }
  // 按住上下键滚动文本
  private static void scrollByKeys(TextBox list)
  {
    if (Screen.isHeld(32768))
    {
      list.scrollBy(-4);
      return;
    }
    if (Screen.isHeld(32769))
    {
      list.scrollBy(4);
    }
  }
  // 更新播报文本为当前条目的描述
  private static void updateInfoText(TextBox list)
  {
    int cursor;
    short descId;
    // No cursor, or a description id of -1, gives an empty strip; otherwise the text at offset 5
    // of the entry's row is shown.
    infoText = (cursor = list.cursor) == -1 ? "" : (descId = Unit.statTable[list.itemAt(cursor, 0) + 5]) == -1 ? "" : texts[descId];
    int length = infoText.length();
    infoTextWidth = 0;
    for (int i = 0; i < length; i++)
    {
      infoTextWidth += Screen.font.charWidth(infoText.charAt(i));
    }
  }
  // 显示选项提示框
  private static void showMessage(int menu, int slot, int textId)
  {
    messageSubject = slot;
    int i;
    // messageOptions rows are (text id, action) pairs, so a row may hold at most 16 shorts to fit the
    // eight message lines.
    for (i = 0; i < messageOptions[menu].length; i += 2)
    {
      messageLines[i >> 1] = texts[messageOptions[menu][i]];
      messageTypes[i >> 1] = (byte) messageOptions[menu][i + 1];
    }
    // Menus 1 and 2 are selectable and get the character picker. A negative textId leaves the box
    // without a title.
    openMessageBox(i >> 1, textId >= 0 ? texts[textId] : null, 0, menu == 1 || menu == 2, menu);
  }
  private static void openMessageBox(int count, String title, int selected, boolean selectable, int kind)
  {
    // Sizes and centres the box from its line count. Example: two lines and a title with
    // lineHeight 16 give (2 + 1) * 16 + 15 = 63 px. Boxes without a cursor take the full width,
    // and kind -2 is moved up by halving its top.
    Screen.refresh();
    messageKind = kind;
    messageTitle = title;
    messageLineCount = count;
    messageSelectable = selectable;
    messageRect[3] = (messageLineCount + (title != null ? 1 : 0)) * optionMenu.lineHeight + 15;
    messageRect[2] = selected < 0 ? Screen.width : 160;
    messageRect[0] = Screen.centerX - (messageRect[2] >> 1);
    messageRect[1] = Screen.centerY - (messageRect[3] >> 1);
    if (kind == -2)
    {
      messageRect[1] >>= 1;
    }
    messageRect[4] = 0;
    messageRect[5] = 0;
    messageVisible = true;
    selectedOption = selected;
    lastAction = -1;
    selectedCharIndex = 0;
    // Outside battle the world freezes until closeMessage.
    if (!battleActive)
    {
      Camera.worldRunning = false;
    }
  }
  // 显示战斗奖励（0经验，1金币，2物品）
  private static void showReward(int index, int kind)
  {
    int count;
    switch (kind)
    {
    case 0:
    {
      Unit unit = Unit.units[0][index];
      messageTitle = texts[unit.getStat(6)];
      // Total experience is split evenly between allies with integer division. Example: 90 over 3
      // allies gives 30 each. A level-up adds a line, and a new skill for that level adds a third.
      int exp = Unit.rewards[0] / Unit.unitCounts[0];
      count = 1;
      messageLines[0] = "获得经验" + exp + "点";
      int level;
      if ((level = unit.advanceExp(exp)) > 0)
      {
        count++;
        messageLines[1] = "升级到" + level + "级";
        int skill;
        if ((skill = unit.skillForLevel(level)) >= 0)
        {
          unit.addSkill(skill);
          count++;
          messageLines[2] = "学会技能:" + getItemName(skill * 9);
        }
      }
      break;
    }
    case 1:
      messageTitle = null;
      count = 1;
      messageLines[0] = "获得金币" + Unit.rewards[1] + "枚";
      // Gold and items are granted when their box is shown, not when it closes.
      Unit.gold += Unit.rewards[1];
      break;
    case 2:
      messageTitle = null;
      count = 1;
      messageLines[0] = "获得:" + getItemName(Unit.rewards[index] * 9) + "x" + Unit.rewards[index + 1];
      Unit.addItem(Unit.rewards[index], Unit.rewards[index + 1]);
      break;
    default:
      count = 0;
      break;
    }
    openMessageBox(count, messageTitle, -1, false, -2);
  }
  public static void notifyQuest(int quest)
  {
    messageTitle = "任务更新";
    messageLines[0] = texts[151 + (quest << 1)];
    openMessageBox(1, messageTitle, -1, false, -1);
  }
  public static void showMessageText(String text)
  {
    messageLines[0] = text;
    openMessageBox(1, null, -1, false, -1);
  }
  // 绘制提示框并处理输入
  private static void drawMessage(Graphics g)
  {
    Screen.resetClip(g);
    // The command ring ignores the box layout and draws five icons around the ally, 20 px left and
    // 40 px above its position. Each key selects the icon on one side, and pressing the opposite
    // key from a side icon returns to the centre option 0.
    if (messageKind == 5)
    {
      // 战斗指令环形图标
      Unit unit = Unit.getUnit(0, messageSubject);
      int k = 0;
      int baseX = unit.posX - Camera.camX - 20;
      int baseY = unit.posY - Camera.camY - 40;
      for (int i = 0; i < 5; i++)
      {
        arrowSprite.drawFrame(g, commandIcons[selectedOption == i ? k + 1 : k], baseX + commandIcons[k + 2], baseY + commandIcons[k + 3], false);
        k += 4;
      }
      if (Screen.isPressed(32771))
      {
        selectedOption = selectedOption == 1 ? 0 : 2;
        return;
      }
      if (Screen.isPressed(32770))
      {
        selectedOption = selectedOption == 2 ? 0 : 1;
        return;
      }
      if (Screen.isPressed(32768))
      {
        selectedOption = selectedOption == 4 ? 0 : 3;
        return;
      }
      if (Screen.isPressed(32769))
      {
        selectedOption = selectedOption == 3 ? 0 : 4;
        return;
      }
      // Confirming runs the selected command, which records it in lastAction, and closes the ring
      // so battle phase 1 can act.
      if (Screen.isPressed(32772))
      {
        if (selectedOption >= 0)
          performAction(messageTypes[selectedOption]);
        closeMessage();
      }
      return;
    }
    uiSprite.drawBox(g, messageRect, boxFrames[2], Graphics.LEFT | Graphics.TOP, null, clipRect, -1);
    int cx = clipRect[0] + (clipRect[2] >> 1);
    int y = clipRect[1] + 2;
    if (messageTitle != null)
    {
      g.setColor(45567);
      g.drawString(messageTitle, cx, y, Graphics.HCENTER | Graphics.TOP);
      y += optionMenu.lineHeight;
    }
    boolean picking = false;
    g.setColor(16772727);
    // Lines are drawn with the widget font when the box has a cursor and with the plain font
    // otherwise. Picker lines also show the target ally between two arrows, and touching an arrow
    // posts 16386 or 16387.
    for (int i = 0; i < messageLineCount; i++)
    {
      if (messageSelectable)
      {
        if (selectedOption >= 0)
          widgets[1].drawText(messageLines[i], g, clipRect[0] + 15, y, Graphics.LEFT | Graphics.TOP);
        else
          g.drawString(messageLines[i], clipRect[0] + 15, y, Graphics.LEFT | Graphics.TOP);
        byte type;
        if ((type = messageTypes[i]) == 1 || type == 3)
        {
          // 选择作用角色
          g.drawString("<", clipRect[0] + 56, y, Graphics.RIGHT | Graphics.TOP);
          g.drawString(">", clipRect[0] + 144, y, Graphics.LEFT | Graphics.TOP);
          g.drawString(texts[Unit.getUnit(0, selectedCharIndex).getStat(6)], clipRect[0] + 100, y, Graphics.HCENTER | Graphics.TOP);
          if (selectedOption == i)
          {
            picking = true;
            if (Screen.hitRect(clipRect[0] + 70, y, clipRect[0] + 90, y + 20))
              Screen.postEvent(2, 16386);
            else if (Screen.hitRect(clipRect[0] + 130, y, clipRect[0] + 150, y + 20))
              Screen.postEvent(2, 16387);
          }
        }
      }
      else if (selectedOption >= 0)
        widgets[1].drawText(messageLines[i], g, cx, y, Graphics.HCENTER | Graphics.TOP);
      else
        g.drawString(messageLines[i], cx, y, Graphics.HCENTER | Graphics.TOP);
      if (selectedOption == i)
        uiSprite.drawFrame(g, 47, clipRect[0], y, false);
      // Without a cursor, a tap on the box posts 16388. With one, a tap selects the line under it
      // and a second tap posts 16388.
      if (selectedOption < 0)
      {
        if (Screen.hitArea(messageRect))
          Screen.postEvent(2, 16388);
      }
      else if (Screen.hitRect(clipRect[0], y, clipRect[0] + clipRect[2], y + 20))
      {
        if (selectedOption == i)
          Screen.postEvent(2, 16388);
        selectedOption = i;
      }
      y += optionMenu.lineHeight;
    }
    // Vertical keys move the cursor, clamped between 0 and messageLineCount.
    if (selectedOption >= 0)
      selectedOption = navigate(selectedOption, 0, messageLineCount, 1);
    // Horizontal keys cycle the picked ally only while a picker line is selected, stepping through
    // allies with findNext's last argument set to true.
    if (picking)
    {
      if (Screen.isPressed(32771))
        selectedCharIndex = Unit.findNext(0, selectedCharIndex, 1, true);
      else if (Screen.isPressed(32770))
        selectedCharIndex = Unit.findNext(0, selectedCharIndex, -1, true);
    }
    if (Screen.isPressed(32772))
    {
      if (selectedOption >= 0)
        performAction(messageTypes[selectedOption]);
      closeMessage();
    }
  }
  // 方向键调整数值（axes: 1上下，2左右）
  private static int navigate(int value, int min, int max, int axes)
  {
    // Axis bit 1 reads 32768 and 32769, and bit 2 reads 32770 and 32771. When both are enabled,
    // the horizontal reading replaces the vertical one. The result is clamped between min and max.
    int dir = 0;
    if ((axes & 1) != 0)
    {
      if (Screen.isPressed(32768))
        dir = -1;
      else if (Screen.isPressed(32769))
        dir = 1;
    }
    if ((axes & 2) != 0)
    {
      if (Screen.isPressed(32770))
        dir = -1;
      else if (Screen.isPressed(32771))
        dir = 1;
    }
    if (dir != 0)
      return Util.clamp(value + dir, min, max);
    return value;
  }
  // 执行提示框动作（1装备，2卸下，3使用，4买入，5卖出）
  private static void performAction(int action)
  {
    Unit cur = Unit.getUnit(0, currentUnitSlot);
    lastAction = action;
    switch (action)
    {
    case 1:
    {
      // The equip slot comes from offset 6 and is stored in stat slot + 1. A previously equipped
      // item goes back to the inventory first. Example: slot 2 uses stat 3.
      Unit target = Unit.getUnit(0, selectedCharIndex);
      short slot = Unit.statTable[messageSubject + 6];
      int old;
      if ((old = target.getStat(slot + 2 - 1)) != 0)
        Unit.addItem(old, 1);
      target.setStat(slot + 2 - 1, messageSubject / 9);
      Unit.addItem(messageSubject / 9, -1);
      target.recalcStats(true, true);
      break;
    }
    case 2:
      cur.setStat(Unit.statTable[messageSubject + 6] + 2 - 1, 0);
      Unit.addItem(messageSubject / 9, 1);
      cur.recalcStats(true, true);
      break;
    case 3:
    {
      Unit target = Unit.getUnit(0, selectedCharIndex);
      short hp;
      // Only positive HP and MP values are added, then one item is consumed.
      if ((hp = Unit.statTable[messageSubject]) > 0)
        target.addStat(8, hp);
      short mp;
      if ((mp = Unit.statTable[messageSubject + 1]) > 0)
        target.addStat(13, mp);
      Unit.addItem(messageSubject / 9, -1);
      break;
    }
    case 4:
    {
      short price;
      // Buying is checked again here, and nothing happens when the price exceeds Unit.gold.
      if ((price = Unit.statTable[messageSubject + 7]) <= Unit.gold)
      {
        Unit.gold -= price;
        Unit.addItem(messageSubject / 9, 1);
      }
      break;
    }
    case 5:
    {
      short price = Unit.statTable[messageSubject + 7];
      // Selling returns half the price, rounded down. Example: 25 gives 12.
      Unit.gold += price / 2;
      Unit.addItem(messageSubject / 9, -1);
      break;
    }
    }
    // Any real action rebuilds the list while keeping the cursor where it was.
    if (action != 0)
    {
      refreshPending = true;
      resetCursor = false;
    }
  }
  // 开始播放对话脚本
  public static void openDialog(int script)
  {
    dialogOpen = true;
    Camera.worldRunning = false;
    dialogIndex = script;
    dialogPos = 0;
    messageRect[0] = 0;
    messageRect[1] = 0;
    messageRect[2] = Screen.width;
    messageRect[3] = Screen.height;
    messageRect[4] = 0;
    // The text band is two lines plus 30 px at the bottom of the screen. Example: lineHeight 16
    // gives a 62-px band, with the two-line text box 6 px below its top.
    messageRect[5] = (optionMenu.lineHeight << 1) + 30;
    textBox.setBounds(messageRect[0] + 8, messageRect[3] - messageRect[5] + 6, messageRect[2] - 16, optionMenu.lineHeight << 1, 0);
    textBox.clear();
    textBox.scrollOffset = textBox.lineHeight << 1;
    textBox.paused = false;
    textBox.setText(texts[Unit.dialogScript[dialogIndex][2]]);
    faceOnLeft = (Unit.dialogScript[dialogIndex][0] & 0x400) == 0;
    // The gameplay touch layout is saved here and restored by closeDialog.
    Screen.savedTouchRegions = Screen.touchRegions;
    Screen.touchRegions = touchLayouts[4];
  }
  private static void closeDialog()
  {
    dialogOpen = false;
    Camera.worldRunning = true;
    Screen.touchRegions = Screen.savedTouchRegions;
  }
  public static void startBattle(boolean active, int mode)
  {
    battleActive = active;
    rewardIndex = 0;
    battlePhase = 0;
    currentUnitSlot = 0;
    // Turns menuPanel into the battle target marker drawn by render.
    menuPanel.setAnimation(46, 0);
  }
  private static void closeMessage()
  {
    messageVisible = false;
    // Also restarts the world, even during a battle.
    Camera.worldRunning = true;
  }
  // 绘制伤害/恢复数值
  private static void drawDamage(Graphics g, Unit unit, int timer)
  {
    if (unit != null && timer > 0)
    {
      // The value rises as the timer falls. A timer of 25 draws 30 px above the unit's y, and the
      // MP line goes 30 px below the HP line. Each string is drawn twice, one pixel apart, which
      // thickens the glyphs.
      int x = unit.posX - Camera.camX + (unit.flipped ? -25 : -10);
      int y = unit.posY - Camera.camY - 25 - 30 + timer;
      if (unit.damageRoll != 0)
      {
        g.setColor(unit.damageRoll < 0 ? 16711680 : 65280);
        String s = new StringBuffer().append(unit.damageRoll < 0 ? "" : "+").append(unit.damageRoll).toString();
        g.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
        g.drawString(s, x + 1, y, Graphics.LEFT | Graphics.TOP);
      }
      if (unit.lastAction != 0)
      {
        g.setColor(255);
        String s = new StringBuffer().append(unit.lastAction < 0 ? "" : "+").append(unit.lastAction).toString();
        g.drawString(s, x, y + 30, Graphics.LEFT | Graphics.TOP);
        g.drawString(s, x + 1, y + 30, Graphics.LEFT | Graphics.TOP);
      }
    }
  }
  // 切换到下一个我方单位，没有则转入敌方回合
  private static Unit switchUnit(boolean endTurn)
  {
    // Moves to the next living ally. endTurn, or no ally after the current one, hands the turn to
    // the first living enemy, stored in subMenu. Action counters of both sides are reset either
    // way.
    int next = Unit.findNext(0, currentUnitSlot, 1, false);
    if (!endTurn && next > currentUnitSlot)
    {
      battlePhase = 0;
      currentUnitSlot = next;
    }
    else
    {
      currentUnitSlot = 0;
      subMenu = Unit.findFirstAlive(1, false);
      battlePhase = 5;
    }
    Unit.resetCounters(1);
    Unit.resetCounters(0);
    return Unit.getUnit(0, currentUnitSlot);
  }
  private static void drawPanel(Graphics g,
      String text, String left, String right,
      boolean hasList)
  {
    if (needsTextBox)
    {
      needsTextBox = false;
      if (textBox == null)
        textBox = new TextBox(20, 0, Screen.font);
      // Lays the text out once per panel, filling the screen except one line at the bottom for the
      // soft-key labels.
      textBox.setBounds(10, 10, Screen.width - 20, Screen.height - textBox.lineHeight - 20, 10);
      textBox.clear();
      textBox.bulletChar = '+';
      textBox.anchor = Graphics.HCENTER | Graphics.TOP;
      textBox.setText(text);
    }
    Screen.clearColor(0);
    g.setColor(16777215);
    textBox.draw(g);
    Screen.resetClip(g);
    // 底部软键文字
    if (left != null)
      g.drawString(left, 2, Screen.height - textBox.lineHeight, Graphics.LEFT | Graphics.TOP);
    if (right != null)
      g.drawString(right, Screen.width - 2, Screen.height - textBox.lineHeight, Graphics.RIGHT | Graphics.TOP);
    // Scrolling panels hold still for five frames, then scroll one pixel per frame while possible;
    // after that, held keys scroll four pixels at a time.
    if (hasList)
    {
      int sc = stateTimer < 5 ? 0 : (stateTimer - 5);
      if (textBox.canScrollTo(sc))
      {
        textBox.scrollTo(sc);
        return;
      }
      if (Screen.isHeld(32768))
      {
        textBox.scrollBy(-4);
        return;
      }
      if (Screen.isHeld(32769))
        textBox.scrollBy(4);
    }
  }
  public static String getItemName(final int itemIndex)
  {
    final short nameId = Unit.statTable[itemIndex + 4];
    if (nameId == -1)
      return "";
    return texts[nameId];
  }
  /**
   * Builds a line from the first four values of a statTable row, skipping zeros and prefixing each
   * with its marker. Example: values 5, 0, -3, 0 give "[ +5  { -3  ".
   */
  public static String getStatText(final int offset)
  {
    final StringBuffer sb = new StringBuffer(30);
    for (int i = 0; i < 4; i++)
    {
      final short v = Unit.statTable[offset + i];
      if (v != 0)
      {
        sb.append(statPrefixes[0][i]);
        if (v > 0)
        {
          sb.append('+');
        }
        sb.append(v);
        sb.append("  ");
      }
    }
    return sb.toString();
  }
  /**
   * -1 means no wipe. Otherwise it is the pixel progress, running from 0 to twice the screen
   * width.
   */
  static int wipeX = -1;
  private static int wipeStep; // 过渡
  public static void startWipe()
  {
    wipeX = 0;
    // Steps one sixteenth of the width per frame. Example: width 240 advances 15 px per frame,
    // covering the screen in 16 frames.
    wipeStep = Screen.width >> 4;
    Camera.worldRunning = false;
  }
}
