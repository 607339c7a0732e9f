import javax.microedition.lcdui.Graphics;

/**
 * The title screen, shown at the start and after a game is quit. The left soft key plays, the
 * right one ends the program.
 */
public final class GameScreen
{
  // text line height and the gap between lines, in logical units
  public static final int lineHeight = Platform.font.getSheetHeight();
  public static final int padding = lineHeight >> 1;
  // development mode: constant 31, bit 1
  public static final boolean active = GameCanvas.testFlag(31, 2);
  public int frameCount = 0;
  private int next = 0;
  private final String title = Platform.getText(9);
  private final String left = Platform.getText(0);
  private final String right = Platform.getText(14);

  // Every id but 5 (the table) is the title screen.
  public GameScreen(int id)
  {
  }

  public final int nextScreen()
  {
    return this.next;
  }

  public final void draw(Graphics g)
  {
    int width = Platform.getScreenWidth();
    // The labels take the bottom line and end one unit above the screen's edge.
    int labelY = Platform.getScreenHeight() - lineHeight - 1;
    // The font is monospaced, so the Graphics and position arguments play no part.
    int leftWidth = Platform.textWidth(null, this.left, 0, 0);
    int rightWidth = Platform.textWidth(null, this.right, 0, 0);

    g.setColor(0);
    // 360 by 480 is twice the logical 180 by 240 screen.
    g.fillRect(0, 0, 360, 480);
    // The shift binds after the minus, so y is (240 - lineHeight) / 2, which centres the line.
    Platform.drawText(g, this.title, 10000, Platform.getScreenHeight() - lineHeight >> 1);
    Platform.drawLeftLabel(g, this.left, 1, labelY);
    Platform.drawRightLabel(g, this.right, width - rightWidth - 1, labelY);
    // Taps on the labels arrive as soft keys; the region bounds are strict, so they reach one unit
    // past each label.
    Platform.canvas.setLeftKeyRegion(0, labelY - 1, leftWidth + 2, lineHeight + 2);
    Platform.canvas.setRightKeyRegion(width - rightWidth - 2, labelY - 1, rightWidth + 2, lineHeight + 2);
  }

  public final void onKeyPressed(int keyCode, int action)
  {
    if (keyCode == GameCanvas.softKeyLeft) {
      // Id 5 is the table, and nextScreen reports it.
      this.next = 5;
    } else if (keyCode == GameCanvas.softKeyRight) {
      // GameCanvas.run ends the program once its thread has stopped.
      Platform.canvas.stopThread();
    }
  }

  public final void onKeyReleased(int keyCode, int action)
  {
  }
}
