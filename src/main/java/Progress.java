import java.util.Random;

/**
 * The deal and the game counters. A card code holds the rank 1 to 13 in bits 0-3 and the suit 0 to
 * 3 in bits 4-5; 64 marks a face-down card and 0 is no card.
 */
public final class Progress
{
  // cards left in the deck, deck[0] to deck[count - 1]
  public static int count = 0;
  // index of the turned card, -1 for none
  public static int selected = -1;
  // games won
  public static int done = 0;
  // games dealt
  public static int total = 0;
  public static final byte[] tileTypes = new byte[52];
  private static Progress progress = null;
  private static final Random random = new Random();
  public byte[] deck = new byte[24];
  // the four suit piles, each the code of its top card, 0 when empty
  public byte[] suitPiles = new byte[4];
  // seven stacks, each ending at its first 0
  public byte[][] stacks = new byte[7][20];

  static
  {
    for (int i = 0; i < 52; i++) {
      // The shift binds after the division: i = 14 gives suit 1, rank 2, code 0x12.
      tileTypes[i] = (byte) ((i / 13 << 4) + i % 13 + 1);
    }
  }

  // the one Progress, dealt on first use
  public static final Progress data()
  {
    if (progress == null) {
      progress = new Progress();
      // This first deal counts in total like any other.
      progress.load();
    }
    return progress;
  }

  /**
   * Deals a new game into the same arrays: stack i gets i face-down cards under one face-up card,
   * and the other 24 cards go to the deck.
   */
  public final void load()
  {
    byte[] cards = new byte[52];
    System.arraycopy(tileTypes, 0, cards, 0, 52);
    // j runs from 0 to i inclusive (the Fisher-Yates shuffle), so every order is equally likely
    // from the generator.
    for (int i = 51; i > 0; i--) {
      int j = random.nextInt(i + 1);
      byte card = cards[i];
      cards[i] = cards[j];
      cards[j] = card;
    }

    int next = 0;
    for (int stack = 0; stack < 7; stack++) {
      // The arrays are reused between deals, so the tail left by the last game is cleared.
      for (int i = 0; i < this.stacks[stack].length; i++) {
        this.stacks[stack][i] = 0;
      }
      for (int i = 0; i < stack; i++) {
        // The stacks take 21 face-down and 7 face-up cards, 28 in all. next therefore ends at 28,
        // and 24 cards remain.
        this.stacks[stack][i] = (byte) (cards[next++] | 64);
      }
      this.stacks[stack][stack] = cards[next++];
    }
    System.arraycopy(cards, next, this.deck, 0, 24);
    for (int i = 0; i < 4; i++) {
      this.suitPiles[i] = 0;
    }
    count = 24;
    selected = -1;
    total++;
  }
}
