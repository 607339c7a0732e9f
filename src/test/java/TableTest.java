/*
 * Drives the running program's table with Driver's keys and taps, so input takes the host's path
 * through GameCanvas. The setup reaches play from wherever the last test left the program, then
 * clears the cards and both selections.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Keys and taps on the table in play, as GameCanvas hands them on.
 */
public class TableTest
{
  private MenuScreen table;

  @BeforeClass
  public static void start()
  {
    Driver.start();
  }

  // From the title, or a table already open, to play, on a table with no cards out.
  @Before
  public void play()
  {
    if (Driver.table() == null) {
      Driver.key(Driver.LEFT_SOFT);
      Driver.waitFor(() -> Driver.table() != null);
    }
    table = Driver.table();
    // A table in mode 0 goes on to play at fire.
    if (table.mode == 0) {
      Driver.key(Driver.FIRE);
    }
    Driver.waitFor(() -> table.mode == 2 && table.state == 0);
    for (int stack = 0; stack < 7; stack++) {
      Arrays.fill(table.stacks[stack], (byte) 0);
    }
    Arrays.fill(table.suitPiles, (byte) 0);
    Progress.selected = -1;
    table.selected = -1;
  }

  @Test
  public void arrowKeysMoveTheFocusAndFireMovesACard()
  {
    // Eight of suit 2 on stack 0 (focus 9), seven of suit 0 on stack 1 (focus 10); fire selects
    // the seven, then fire on stack 0 moves it onto the eight.
    table.stacks[0][0] = 0x28;
    table.stacks[1][0] = 0x07;
    table.focus = 9;
    Driver.key(Driver.RIGHT);
    assertEquals(10, table.focus);
    Driver.key(Driver.FIRE);
    Driver.waitFor(() -> table.selected == 10);
    Driver.key(Driver.LEFT);
    assertEquals(9, table.focus);
    Driver.key(Driver.FIRE);
    Driver.waitFor(() -> table.selected == -1);
    assertArrayEquals(new byte[] {0x28, 0x07, 0}, new byte[] {table.stacks[0][0], table.stacks[0][1], table.stacks[1][0]});
  }

  @Test
  public void aTapOnACardSelectsIt()
  {
    // A face-down five (64 + 5) under a face-up nine; the tap lands 20 and 18 doubled units into
    // stack 3, selection 12.
    table.stacks[3][0] = 0x45;
    table.stacks[3][1] = 0x09;
    // stack 3 starts at x 160 and y 62 of the doubled table
    Driver.tap(90, 40);
    Driver.waitFor(() -> table.selected == 12);
  }

  @Test
  public void holdingMovesEveryPlayableCardHome()
  {
    // The aces of suits 0 and 2 and the turned ace of suit 1 go home, then the two of suit 0
    // follows its ace; the five has no place.
    table.stacks[0][0] = 0x01;
    table.stacks[1][0] = 0x02;
    table.stacks[2][0] = 0x21;
    table.stacks[3][0] = 0x05;
    table.deck[0] = 0x11;
    Progress.selected = 0;
    // the focus on an empty suit pile, where fire itself does nothing
    table.focus = 4;
    Platform.canvas.keyPressed(Driver.FIRE);
    // Keeps fire down for over a second before waiting on the piles.
    Driver.sleep(1100);
    Driver.waitFor(() -> table.suitPiles[2] == 0x21);
    Platform.canvas.keyReleased(Driver.FIRE);
    Driver.waitFor(() -> table.state == 0);
    assertArrayEquals(new byte[] {0x02, 0x11, 0x21, 0}, table.suitPiles);
    assertArrayEquals(new byte[] {0, 0, 0, 0x05}, new byte[] {table.stacks[0][0], table.stacks[1][0], table.stacks[2][0], table.stacks[3][0]});
  }

  @Test
  public void aDoubleTapOpensPauseWhoseSoftKeysContinueAndQuit()
  {
    // Two quick taps on one point open pause, mode 3; the left soft key returns to play, the right
    // one quits to the title.
    Driver.tap(90, 220);
    Driver.tap(90, 220);
    assertEquals(3, table.mode);
    Driver.key(Driver.LEFT_SOFT);
    assertEquals(2, table.mode);

    Driver.tap(90, 220);
    Driver.tap(90, 220);
    Driver.key(Driver.RIGHT_SOFT);
    Driver.waitFor(() -> Driver.title() != null);
  }
}
