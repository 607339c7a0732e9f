/*
 * Checks the deal and the table's rules on a MenuScreen made fresh for each test, apart from the
 * one the running program shows. The counters in Progress are static and shared with that program,
 * so tests set them first or compare against values read before acting.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The deal and the table's rules, through a table of its own while the program shows its title.
 */
public class RulesTest
{
  private MenuScreen table;

  @BeforeClass
  public static void start()
  {
    Driver.start();
  }

  @Before
  public void newTable()
  {
    table = new MenuScreen();
    table.mode = 2;
    // no pause asked for by the host
    Platform.resetState();
  }

  @Test
  public void aDealHoldsEachCardOnceLaidOut()
  {
    Progress deal = Progress.data();
    deal.load();
    boolean[] seen = new boolean[64];
    for (int stack = 0; stack < 7; stack++) {
      for (int i = 0; i < stack; i++) {
        // A face-down code is a card code with 64 added, so it exceeds 64, and masking with 0x3f
        // gives the card back.
        assertTrue(deal.stacks[stack][i] > 64);
        seen[deal.stacks[stack][i] & 0x3f] = true;
      }
      assertTrue(deal.stacks[stack][stack] > 0 && deal.stacks[stack][stack] < 64);
      seen[deal.stacks[stack][stack]] = true;
      assertEquals(0, deal.stacks[stack][stack + 1]);
    }
    for (byte card : deal.deck) {
      seen[card] = true;
    }
    // 52 places hold all 52 codes, so each once
    for (byte card : Progress.tileTypes) {
      assertTrue(seen[card]);
    }
    assertArrayEquals(new byte[4], deal.suitPiles);
    assertEquals(24, Progress.count);
    assertEquals(-1, Progress.selected);
  }

  @Test
  public void stacksTakeAKingWhenEmptyAndOneRankLowerOfTheOtherColour()
  {
    Arrays.fill(table.stacks[0], (byte) 0);
    // Slot 9 is stack 0: while empty it refuses queen 0x0C and takes king 0x2D; then it refuses
    // queen 0x3C, counted as the king's colour, and jack 0x0B, the wrong rank.
    assertFalse(table.placeSlot(9, (byte) 0x0C));
    assertTrue(table.placeSlot(9, (byte) 0x2D));
    assertFalse(table.placeSlot(9, (byte) 0x3C));
    assertFalse(table.placeSlot(9, (byte) 0x0B));
    assertTrue(table.placeSlot(9, (byte) 0x0C));
    assertArrayEquals(new byte[] {0x2D, 0x0C, 0}, Arrays.copyOf(table.stacks[0], 3));
  }

  @Test
  public void anAceGoesHomeFromTheTurnedCard()
  {
    Progress.data().load();
    Arrays.fill(table.suitPiles, (byte) 0);
    // With the turned card at deck index 3, the ace goes to pile 2, the deck drops from 24 to 23
    // and the turned index steps back to 2.
    table.deck[3] = 0x21;
    Progress.selected = 3;
    table.focus = 2;
    table.selectOrMove();
    assertEquals(0x21, table.suitPiles[2]);
    assertEquals(23, Progress.count);
    assertEquals(2, Progress.selected);
  }

  @Test
  public void clearingEverythingCountsAsAWin()
  {
    for (byte[] stack : table.stacks) {
      Arrays.fill(stack, (byte) 0);
    }
    // The only card out is king 0x0D; pile 0 holds its queen and the other piles their kings, and
    // the deck is empty.
    table.stacks[0][0] = 0x0D;
    System.arraycopy(new byte[] {0x0C, 0x1D, 0x2D, 0x3D}, 0, table.suitPiles, 0, 4);
    Progress.count = 0;
    int done = Progress.done;
    int total = Progress.total;
    // a hold in progress moves the king home, and the next frame finds the table cleared
    table.state = 4;
    table.holdStart = 1;
    table.draw(MenuScreen.screenGraphics);
    table.draw(MenuScreen.screenGraphics);
    assertEquals(4, table.mode);
    assertEquals(done + 1, Progress.done);
    assertEquals(total + 1, Progress.total);
    // The count back at 24, with total up by one, shows that the win dealt a new game.
    assertEquals(24, Progress.count);
  }
}
