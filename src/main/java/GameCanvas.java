/*
 * Runs a full-screen canvas that drives either a menu screen or a game screen from a worker
 * thread. run() paces frames at frameMillis and forces a repaint each frame, and paint() does a
 * one-time layout, asks the active screen which screen comes next, redraws the border tiles while
 * redrawsPending is positive, and then lets the screen draw. Touches become half-scale view
 * coordinates that are tested against two soft-key rectangles, and key events go with their game
 * action to whichever screen exists. Static helpers read settings from a byte table that
 * GameMidlet loads lazily, and the key-code constants already need it during class initialization.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
  /**
   * Each readByte call here loads the constant table on first use; values are signed bytes, or 0
   * past the table's end.
   */
  public static final int softKeyLeft = readByte(20);
  public static final int softKeyRight = readByte(21);
  public static final int extraKey = readByte(30);
  public static final int menuKey = readByte(29);
  // the number of level art sheets, /k01.hex up
  public static final int levelCount = readByte(28);
  private volatile Thread worker = null;
  /**
   * Counts upcoming paints that also redraw the border tiles; setScreen adds two and sizeChanged
   * adds three.
   */
  public int redrawsPending;
  private long frameStart;
  private long lastFrameTime;
  private MenuScreen menuScreen;
  private GameScreen gameScreen;
  private boolean needsLayout;
  private int viewWidth;
  private int viewHeight;
  private boolean needsClear;
  public int offsetX;
  public int offsetY;
  public int pointerX;
  public int pointerY;
  public boolean tapped;
  public boolean inLeftKeyRegion;
  public int leftKeyX;
  public int leftKeyY;
  public int leftKeyW;
  public int leftKeyH;
  public boolean inRightKeyRegion;
  public int rightKeyX;
  public int rightKeyY;
  public int rightKeyW;
  public int rightKeyH;
  public boolean pointerDown;
  /**
   * Target frame period in milliseconds; setScreen resets it to 25.
   */
  private static int frameMillis = 25;
  public static byte[] constantData;
  public SpriteSheet sprites;
  private int screenId;

  public GameCanvas(int screenId)
  {
    this.gameScreen = null;
    this.menuScreen = null;
    this.frameStart = 0L;
    this.lastFrameTime = 0L;
    this.needsLayout = true;
    this.viewWidth = 0;
    this.viewHeight = 0;
    this.redrawsPending = 1;
    this.needsClear = true;
    this.offsetX = 0;
    this.offsetY = 0;
    this.pointerX = 0;
    this.pointerY = 0;
    this.inLeftKeyRegion = false;
    this.leftKeyX = 0;
    this.leftKeyY = 0;
    this.leftKeyW = 0;
    this.leftKeyH = 0;
    this.inRightKeyRegion = false;
    this.rightKeyX = 0;
    this.rightKeyY = 0;
    this.rightKeyW = 0;
    this.rightKeyH = 0;
    this.pointerDown = false;
    this.tapped = false;

    this.screenId = screenId;
    setFullScreenMode(true);
  }

  protected final void updatePointer(int x, int y)
  {
    // screen coordinates are translated by the view offset and halved
    this.pointerX = x - this.offsetX;
    this.pointerY = y - this.offsetY;
    // For example, a touch at (200, 312) with offset (0, 112) gives pointer (100, 100).
    this.pointerX >>= 1;
    this.pointerY >>= 1;

    // Dragging refreshes the soft-key flags, so a later release acts on where the pointer last
    // was.
    updateHitFlags();
  }

  protected final void pointerPressed(int x, int y)
  {
    this.pointerX = x - this.offsetX;
    this.pointerY = y - this.offsetY;
    this.pointerX >>= 1;
    this.pointerY >>= 1;

    updateHitFlags();

    if (this.menuScreen != null) {
      // The last argument tells the menu whether the press landed on a soft key.
      this.menuScreen.onPointerPressed(this.pointerX, this.pointerY, this.inLeftKeyRegion || this.inRightKeyRegion);
    }

    this.pointerDown = true;
  }

  protected final void pointerDragged(int x, int y)
  {
    updatePointer(x, y);
  }

  protected final void pointerReleased(int x, int y)
  {
    // Release does not call updateHitFlags, so the soft-key flags come from the last press or
    // drag.
    this.pointerX = x - this.offsetX;
    this.pointerY = y - this.offsetY;
    this.pointerX >>= 1;
    this.pointerY >>= 1;

    if (this.menuScreen != null) {
      boolean consumed = this.menuScreen.onPointerReleased(this.pointerX, this.pointerY, this.inLeftKeyRegion || this.inRightKeyRegion);
      // taps the menu did not consume act as soft key presses
      if (!consumed) {
        if (this.inLeftKeyRegion) {
          keyPressed(softKeyLeft);
          keyReleased(softKeyLeft);
        } else if (this.inRightKeyRegion) {
          keyPressed(softKeyRight);
          keyReleased(softKeyRight);
        }
      }
    }
    // The game screen gets a soft-key press and release for any tap inside a region, without being
    // asked first.
    if (this.gameScreen != null) {
      if (this.inLeftKeyRegion) {
        keyPressed(softKeyLeft);
        keyReleased(softKeyLeft);
      } else if (this.inRightKeyRegion) {
        keyPressed(softKeyRight);
        keyReleased(softKeyRight);
      }
    }

    this.pointerDown = false;
    this.tapped = true;
  }

  protected final void updateHitFlags()
  {
    // Strict comparisons leave a point on a rectangle's edge outside it; regions use the same
    // halved coordinates as pointerX.
    this.inLeftKeyRegion = ((this.pointerX > this.leftKeyX) && (this.pointerY > this.leftKeyY) && (this.pointerX < this.leftKeyX + this.leftKeyW) && (this.pointerY < this.leftKeyY + this.leftKeyH));

    this.inRightKeyRegion = ((this.pointerX > this.rightKeyX) && (this.pointerY > this.rightKeyY) && (this.pointerX < this.rightKeyX + this.rightKeyW) && (this.pointerY < this.rightKeyY + this.rightKeyH));
  }

  protected final void setLeftKeyRegion(int x, int y, int w, int h)
  {
    this.leftKeyX = x;
    this.leftKeyY = y;
    this.leftKeyW = w;
    this.leftKeyH = h;
  }

  protected final void setRightKeyRegion(int x, int y, int w, int h)
  {
    this.rightKeyX = x;
    this.rightKeyY = y;
    this.rightKeyW = w;
    this.rightKeyH = h;
  }

  protected final void setScreen(int screenId)
  {
    // Id 0 means stay on the current screen, which is what paint passes when no change is asked
    // for.
    if (screenId != 0) {
      // Old screens and resources are dropped and collection requested before the new screen is
      // built, so both are not held at once.
      GameMidlet.clearResources();

      this.menuScreen = null;
      this.gameScreen = null;
      System.gc();

      setFrameMillis(25);
      this.screenId = screenId;
      // Id 5 builds the menu; any other nonzero id builds a game screen with that id.
      if (this.screenId == 5)
        this.menuScreen = new MenuScreen();
      else {
        this.gameScreen = new GameScreen(this.screenId);
      }
      this.frameStart = System.currentTimeMillis();
      // Two extra paints redraw the border tiles behind the new screen.
      this.redrawsPending += 2;
    }
  }

  protected final void hideNotify() {
    GameMidlet.pause();
  }

  private void handleKey(boolean push, int keyCode) {
    // getGameAction throws for a key code with no mapping, such as some soft keys, and the action
    // then stays 0.
    int gameAction = 0;
    try {
      gameAction = getGameAction(keyCode);
    }
    catch (Exception e)
    {
    }
    dispatchKey(push, keyCode, gameAction);
  }

  private void dispatchKey(boolean push, int keyCode, int gameAction)
  {
    if (this.menuScreen != null) {
      if (push)
        this.menuScreen.onKeyPressed(keyCode, gameAction);
      else {
        this.menuScreen.onKeyReleased(keyCode, gameAction);
      }
    }
    if (this.gameScreen != null)
      if (push)
        this.gameScreen.onKeyPressed(keyCode, gameAction);
      else
        this.gameScreen.onKeyReleased(keyCode, gameAction);
  }

  protected final void keyPressed(int keyCode)
  {
    handleKey(true, keyCode);
  }

  protected final void keyReleased(int keyCode) {
    handleKey(false, keyCode);
  }

  public final void drawTiles(Graphics g) {
    if (this.sprites.frames != null) {
      for (int i = 0; i < 8; i += 2) {
        // Since i is even this is (i/2) times the sheet height; with height 160 rows fall at 0,
        // 160, 320, 480, and subtracting 112 cancels offsetY so the first row starts at the screen
        // top.
        int y = i * this.sprites.getSheetHeight() >> 1;
        this.sprites.drawFrame(g, i, 0, y - 112);
        // Even frames go on the left edge, odd frames flush with the right edge.
        this.sprites.drawFrame(g, 1 + i, this.viewWidth - this.sprites.getSheetWidth(), y - 112);
      }
    }
  }

  protected final void paint(Graphics g)
  {
    if (this.needsClear) {
      this.needsClear = false;
      g.setColor(0);
      // A 1024-square fill blanks the whole display once; later paints cover only what they draw.
      g.fillRect(0, 0, 1024, 1024);
    }

    if (this.needsLayout) {
      this.needsLayout = false;
      // View size is read big-endian from table offsets 36 and 38.
      this.viewWidth = readU16(36);
      this.viewHeight = readU16(38);
      if (this.viewWidth == 0) {
        this.viewWidth = getWidth();
        this.viewHeight = getHeight();
      }

    this.viewWidth = 360;
    this.viewHeight = 640;


      // The sprite sheet and first screen are built on the first paint rather than in the
      // constructor.
      this.sprites = new SpriteSheet(1, "/k81.hex");
      setScreen(this.screenId);
      this.offsetX = 0;
      // Every later drawing call is shifted 112 pixels down by this offset.
      this.offsetY = 112;
    }

    g.translate(this.offsetX, this.offsetY);
    try
    {
      int nextId = 0;
      if (this.gameScreen != null) {
        this.gameScreen.frameCount += 1;
      }
      if (this.gameScreen != null) nextId = this.gameScreen.nextScreen();
      // Only one of the two screens is ever set, so at most one answer is used.
      if (this.menuScreen != null) nextId = this.menuScreen.nextScreen();

      setScreen(nextId);

      if (this.redrawsPending > 0) {
        this.redrawsPending -= 1;
        // In translated coordinates this clip spans the whole view from the screen's top-left
        // corner.
        g.setClip(-this.offsetX, -this.offsetY, this.viewWidth, this.viewHeight);
        drawTiles(g);
      }

      // Screen drawing is clipped to 360 by 480 below the offset, so screen rows 112 to 591.
      g.setClip(0, 0, 360, 480);
      if (this.gameScreen != null) this.gameScreen.draw(g);
      if (this.menuScreen != null) this.menuScreen.draw(g);
    }
    catch (Exception e)
    {
    }

    // The translation is undone even after a swallowed exception, so each paint starts from the
    // origin.
    g.translate(-this.offsetX, -this.offsetY);
  }
  public final void run() {
    boolean started = false;
    try
    {
      // The loop ends once stopThread clears worker or startThread replaces it with a new thread.
      while (Thread.currentThread() == this.worker) {
        started = true;
        this.frameStart = System.currentTimeMillis();

        // a long gap between frames means the app was suspended
        if ((this.lastFrameTime != 0L) && (this.frameStart - this.lastFrameTime > 2500L)) {
          GameMidlet.pause();
        }
        this.lastFrameTime = this.frameStart;
        if (this.worker != null) {
          repaint();
          serviceRepaints();
        }

        // For example, frameStart 1000, frameMillis 25 and now 1010 give a 15 ms wait; an overrun
        // still waits 2 ms.
        long delay = this.frameStart + frameMillis - System.currentTimeMillis();
        if (delay <= 0L) delay = 2L;
        synchronized (this)
        {
          // wait needs this object's monitor; it serves as a timed sleep between frames.
          wait(delay);
        }
      }
    }
    catch (Exception e)
    {
    }
    // started is set on entering the loop, so exit runs only when at least one frame has been run.
    if (started) {
      GameMidlet.exit();
    }
  }

  protected final void sizeChanged(int w, int h)
  {
    this.redrawsPending += 3;
    GameMidlet.pause();
  }

  public final synchronized void startThread()
  {
    this.worker = new Thread(this);
    this.worker.start();
  }

  public final synchronized void stopThread()
  {
    try
    {
      if (this.menuScreen != null) {
        this.menuScreen.stop();
      }
    }
    catch (Exception e)
    {
    }
    // Clearing worker fails the run loop's check on its next pass, and run then exits the midlet.
    this.worker = null;
  }

  public static final boolean testFlag(int index, int mask)
  {
    if (constantData == null) {
      constantData = GameMidlet.loadConstants();
    }
    // Bytes are sign-extended before masking; an index past the table reads as false.
    if (index < constantData.length) {
      return (constantData[index] & mask) > 0;
    }

    return false;
  }

  public static final int getFrameMillis()
  {
    return frameMillis;
  }

  public static final void setFrameMillis(int n) {
    frameMillis = n;
  }

  // big-endian 16-bit value from two consecutive bytes
  public static final int readU16(int index)
  {
    // For example, bytes 0x01 and 0x68 give 256 + 104 = 360.
    return ((readByte(index) & 0xFF) << 8) + ((readByte(index + 1) & 0xFF));
  }

  public static final int readByte(int index)
  {
    if (constantData == null) {
      constantData = GameMidlet.loadConstants();
    }
    if (index < constantData.length) {
      return constantData[index];
    }

    return 0;
  }
}
