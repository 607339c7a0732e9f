import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: builds the canvas on the title screen and runs its frame loop.
 */
public final class GameMidlet extends MIDlet
{
  /**
   * Set by the constructor so the static exit can reach this MIDlet.
   */
  private static GameMidlet running;

  public GameMidlet()
  {
    running = this;
  }

  protected final void startApp()
  {
    // A later call is a resume, which only shows the canvas again.
    if (Platform.canvas == null) {
      Platform.canvas = new GameCanvas(3);
      Platform.font = new SpriteSheet(0, "/k80.hex");
      // Started only after the font is set: GameScreen's statics read Platform.font when the title
      // is first built.
      Platform.canvas.startThread();
    }
    Display.getDisplay(this).setCurrent(Platform.canvas);
  }

  protected final void pauseApp()
  {
    // A host pause also asks the table for its pause screen.
    pause();
  }

  protected final void destroyApp(boolean unconditional)
  {
    Platform.canvas.stopThread();
  }

  // The table opens its pause screen when it next sees actionPressed in play.
  public static final void pause()
  {
    Platform.actionPressed = true;
  }

  public static final void exit()
  {
    running.notifyDestroyed();
  }

  public static final void clearResources()
  {
    Platform.releaseResources();
  }

  /**
   * The constant table, raw bytes. GameCanvas and SpriteSheet statics read it while they are
   * initialised, so nothing here may need them.
   */
  public static final byte[] loadConstants()
  {
    return Platform.loadFile("/k00.hex");
  }
}
