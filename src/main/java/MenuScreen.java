/*
 * Runs the playing screen of a patience card game: it keeps the focus and selection, applies moves
 * to the deck, waste, suit piles and stacks arrays that Progress.data() holds, and paints the
 * table into a double-size off-screen image. Key and pointer handlers only set fields such as
 * mode, state, focus and holdStart, and draw(), called once per frame, acts on them: it runs the
 * pending tap through selectOrMove, starts auto-moving after a long hold, and detects a cleared
 * table. A card is a byte with its rank in the low four bits, its suit in bits 4 and 5, and 64
 * added while it lies face down. Slot ids are 1 for the deck, 2 for the waste card, 4 to 7 for the
 * suit piles and 9 upward for the stacks. The mode field steps through loading, play, pause, win
 * message and win picture, and loadScreen() brings it back to the start.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {

		  /**
		   * Set while the pointer is down inside the 20 by 20 top-left corner; draw() calls
		   * winGame() once the pointer is later seen down outside the corner.
		   */
		  public boolean cornerHeld = false;
		  public static final int screenWidth = Platform.getScreenWidth();
		  public static final int screenHeight = Platform.getScreenHeight();
		  /**
		   * Same array as Progress.data().deck; Progress.selected indexes the waste card and
		   * Progress.count the number of cards still in it.
		   */
		  public byte[] deck;
		  /**
		   * Screen phase read by draw(): 0 loading text, 1 start play, 2 play, 3 pause, 4 win
		   * message, 5 and 7 win picture, 6 and 9 reload.
		   */
		  public int mode = 0;
		  /**
		   * Play sub-state: 0 idle, 1 a tap or fire press waits for draw() to apply it, 4
		   * auto-moving to the suit piles while fire stays held.
		   */
		  public int state = 0;
		  /**
		   * One byte per suit, holding that suit's top card, or 0 while the pile is empty.
		   */
		  public byte[] suitPiles;
		  /**
		   * Each column lists its cards from the bottom up and ends at the first 0 entry, so
		   * topIndex() needs at least one zero after the top card.
		   */
		  public byte[][] stacks;
		  /**
		   * Flipped on every frame of the blinking screens; drawCentered() draws the footer and
		   * pause mode draws the soft-key labels only while it is true.
		   */
		  public boolean blinkOn;
		  public static final int levelCount = GameCanvas.levelCount;
		  /**
		   * Picks the level art as 1 + (sessionLevel - 1) % levelCount, and winGame() raises it.
		   */
		  public int sessionLevel = Platform.sessionCount;
		  public SpriteSheet background;
		  public SpriteSheet panel;
		  public SpriteSheet buttons;
		  public SpriteSheet slotHighlight = null;
		  public SpriteSheet[] iconSheets = new SpriteSheet[2];
		  public SpriteSheet[] labelSheets = new SpriteSheet[2];
		  public int nextScreenId = 0;
		  /**
		   * Shared by every instance and created once; drawAll() paints into it with coordinates
		   * twice the screen size.
		   */
		  public static Image screenImage;
		  public static Graphics screenGraphics;
		  public boolean needsRedraw;
		  public boolean blink = false;
		  /**
		   * Time after which draw() flips blink, pushed 300 ms ahead on each flip and by
		   * setBlink().
		   */
		  public long blinkTime;
		  /**
		   * Slot id of the card picked up for a move, or -1 when none is picked.
		   */
		  public int selected = -1;
		  public boolean repaint = false;
		  public String title;
		  public String leftLabel;
		  public String rightLabel;
		  public String footer;
		  public String levelLabel;
		  public String messageText;
		  public String quitLabel;
		  public String progressLabel;
		  public String loadedTag;
		  /**
		   * Mode and frame period from before the pause, kept by showPause() and put back by
		   * restoreMode().
		   */
		  public int savedMode;
		  public int savedFrameMillis;
		  /**
		   * Time of the last release during play, so that a second release within 400 ms opens the
		   * pause menu.
		   */
		  public long lastTapTime;
		  // Five ints per region: left, top, right, bottom, focus id.
		  public int[] hitRegions;
		  public boolean keyPressed;
		  /**
		   * Slot id under the keyboard cursor: 1 to 7 on the top row and 9 upward on the stacks,
		   * with 8 added when moving down a row.
		   */
		  public int focus;
		  /**
		   * Time at which fire or a pointer press began, and 0 when nothing is held; a hold longer
		   * than a second starts auto-moves.
		   */
		  public long holdStart;
		  public int faceUpCount;
		  public int faceDownCount;

		  /**
		   * Indexed as [face-down cards in the column][face-up cards][card], giving each face-up
		   * card's y; loadScreen() fills it once.
		   */
		  public static final int[][][] layouts;


		  /**
		   * Starts with the focus on the first stack (slot 9) and room for 13 hit regions of five
		   * ints each.
		   */
		  public MenuScreen() {
		    keyPressed = false;
		    faceUpCount = 1;
		    focus = 9;
		    holdStart = 0L;
		    faceDownCount = 0;
		    this.needsRedraw = true;
		    hitRegions = new int[65];
		    loadScreen(true);
		    setupRegions();
		  }

		  /**
		   * Splits the suits by colour: suits 0 and 1 give true and suits 2 and 3 false, and a
		   * face-down card (64 or more) always gives false.
		   */
		  public final boolean colorBit(int card) {
		    return card < 32;
		  }

		  /**
		   * The game counts as won once no deck cards remain and every stack is empty; the suit
		   * piles are not checked.
		   */
		  public final boolean allCleared() {
		    if (Progress.count > 0) {
		      return false;
		    } else {
		      for (int stack = 0; stack < this.stacks.length; stack++) {
		        if (this.stacks[stack][0] != 0) {
		          return false;
		        }
		      }

		      return true;
		    }
		  }

		  /**
		   * Face-down cards are refused; slot 4 only picks the suit-pile branch of placeSlot(),
		   * which then uses the card's own suit.
		   */
		  public final boolean placeHome(byte card) {
		    if (card < 64) {
		      return this.placeSlot(4, card);
		    } else {
		      return false;
		    }
		  }

		  /**
		   * Moves one card per call, trying the waste card first and then each stack's top card
		   * from left to right; draw() calls it every frame in state 4 until it returns false.
		   */
		  public final boolean autoMove() {
		    if (Progress.selected >= 0
		        && this.placeHome((byte)(this.deck[Progress.selected] & 0x3f))) {
		      this.takeSlot(2);
		      return true;
		    } else {
		      for (int stack = 0; stack < this.stacks.length; stack++) {
		        if (this.placeHome(this.stacks[stack][this.topIndex(stack)])) {
		          this.takeSlot(9 + stack);
		          return true;
		        }
		      }

		      return false;
		    }
		  }

		  /**
		   * On a hit while idle, it moves the focus to that region's slot and sets state 1 so the
		   * next draw() treats the press as a tap.
		   */
		  public final boolean pointerOnRegion() {
		    // Regions are stored in the coordinates of the double-size screen image, so pointer
		    // coordinates are doubled to match.
		    int x = Platform.canvas.pointerX << 1;
		    int y = Platform.canvas.pointerY << 1;
		    this.keyPressed = false;

		    for (int region = 0; region < this.hitRegions.length; region += 5) {
		      if (x >= this.hitRegions[region] && y >= this.hitRegions[region + 1]
		          && x <= this.hitRegions[region + 2] && y <= this.hitRegions[region + 3]) {
		        // Outside state 0 a hit is still reported, but the pending action is not replaced.
		        if (this.state == 0) {
		          if (this.focus != this.hitRegions[region + 4]) {
		            this.focus = this.hitRegions[region + 4];
		            this.setBlink(false);
		          }

		          this.state = 1;
		          this.holdStart = System.currentTimeMillis();
		        }

		        return true;
		      }
		    }

		    return false;
		  }

		  /**
		   * The image is twice the screen size in each direction; all drawing coordinates in this
		   * class use that space.
		   */
		  public static final Image createScreenImage(int width, int height) {
		    return Image.createImage(width << 1, height << 1);
		  }

		  /**
		   * Restarts the 300 ms blink period, so the new focus is shown, or hidden, for a full
		   * period before draw() flips it.
		   */
		  public final void setBlink(boolean on) {
		    this.blink = on;
		    this.blinkTime = System.currentTimeMillis() + 300L;
		    this.repaint = true;
		  }

		  // Precomputes card y offsets for every stack size, squeezing the lower cards when a column overflows.
		  public final void buildLayout(int height, int[][] rows) {
		    // For example, height 400 gives min(1 + 342 / 32, 18) = 11, so columns of up to 11
		    // cards are laid out at 62, 94, 126 and so on, 32 apart.
		    int fitCount = Math.min(1 + (height - 58) / 32, rows.length - 1);

		    for (int count = 0; count <= fitCount; count++) {
		      rows[count] = new int[count];
		      int y = 62;

		      for (int index = 0; index < count; index++) {
		        rows[count][index] = y;
		        y += 32;
		      }
		    }

		    // Longer columns keep their top five cards spaced by wideGap and pack the cards below
		    // them at narrowGap.
		    for (int count = fitCount + 1; count < rows.length; count++) {
		      rows[count] = new int[count];
		      int wideCount = 5;
		      int narrowCount = count - 5;
		      int wideGap = 33;
		      int narrowGap = 32;
		      // Shrinks both gaps together until the column fits or wideGap reaches 24; with
		      // height 400 and 12 cards it stops at wideGap 29 and narrowGap 28.
		      do {
		        --wideGap;
		        --narrowGap;
		      } while (height - 58 - wideCount * wideGap - narrowCount * narrowGap < 0 && wideGap > 24);

		      // Widens wideGap while the column would still fit, then spreads what is left over
		      // the lower cards; in the 12-card example this gives wideGap 30 and narrowGap (342 -
		      // 4 * 30) / 7 = 31, and the loop ends once the two gaps differ.
		      do {
		        boolean widen = !(wideGap * (count - 1) + 58 >= height && narrowGap != wideGap);
		        if (widen) {
		          ++wideGap;
		        }

		        if (widen || wideGap == 24) {
		          narrowGap = (height - 58 - (wideCount - 1) * wideGap) / narrowCount;
		        }
		      } while (narrowGap == wideGap);

		      // Positions are filled from the top card down, so the top card ends at 62 + height -
		      // 58.
		      int y = height - 58 + wideGap;

		      for (int index = count - 1; index >= count - wideCount; --index) {
		        y -= wideGap;
		        rows[count][index] = 62 + y;
		      }

		      for (int index = count - wideCount - 1; index >= 0; --index) {
		        // The step is at least narrowGap and at most wideGap, and it falls back to
		        // narrowGap when fewer than wideGap pixels per card remain for the cards below.
		        y -= Math.max(narrowGap, Math.min(wideGap, y - index * narrowGap));
		        rows[count][index] = 62 + y;
		      }
		    }
		  }

		  /**
		   * Counts the movable run from the top card down, going on while each lower card is one
		   * rank higher and of the other colour; the result is at least 1.
		   */
		  public final int stackLength(int stack) {
		    int length = 1;
		    int index = topIndex(stack);
		    byte card = stacks[stack][index];
		    byte rank = (byte)(card & 0xf);

		    while (index > 0) {
		      --index;
		      byte below = this.stacks[stack][index];
		      byte belowRank = (byte)(below & 0xf);
		      if (belowRank != rank + 1) {
		        break;
		      }

		      if (this.colorBit(card) == this.colorBit(below)) {
		        break;
		      }

		      card = below;
		      rank = belowRank;
		      ++length;
		    }

		    return length;
		  }

		  /**
		   * Accepts either a stack slot id (9 upward) or a plain stack index.
		   */
		  public final byte popSlot(int slot) {
		    if (slot > 7) {
		      slot -= 9;
		    }

		    int index = this.topIndex(slot);
		    byte card = this.stacks[slot][index];
		    this.stacks[slot][index] = 0;
		    return card;
		  }

		  /**
		   * For an empty column it returns 0, the same as for a single card, so callers check
		   * entry 0 to tell the two apart.
		   */
		  public final int topIndex(int slot) {
		    int index = 0;
		    if (slot > 7) {
		      slot -= 9;
		    }

		    while (this.stacks[slot][index + 1] > 0) {
		      ++index;
		    }

		    return index;
		  }

		  /**
		   * The waste card is returned with its face-down bit intact, and 0 when no waste card is
		   * showing.
		   */
		  public final byte peekSlot(int slot) {
		    if (slot == 2) {
		      return Progress.selected >= 0 ? this.deck[Progress.selected] : 0;
		    } else if (slot > 3 && slot < 8) {
		      return this.suitPiles[slot - 4];
		    } else {
		      if (slot > 7) {
		        slot -= 9;
		      }

		      return this.stacks[slot][this.topIndex(slot)];
		    }
		  }

		  /**
		   * Leaves the pause menu and returns to the mode and frame period saved by showPause().
		   */
		  public final void restoreMode() {
		    GameCanvas.setFrameMillis(this.savedFrameMillis);
		    this.mode = this.savedMode;
		    this.setupRegions();
		    this.requestRedraw();
		  }

		  /**
		   * Only runs while GameScreen.active. It refills stack 0 with faceDownCount face-down
		   * cards and then faceUpCount face-up cards, and steps to the next size on each call.
		   */
		  public final void advanceLayout() {
		    int pos = 0;

		    int i;
		    for (i = 0; i < this.stacks[0].length; ++i) {
		      this.stacks[0][i] = 0;
		    }

		    for (i = 0; i < this.faceDownCount; ++i) {
		      this.stacks[0][pos] = 64;
		      ++pos;
		    }

		    for (i = 0; i < this.faceUpCount; ++i) {
		      // Ranks go down from the king while bit 5 flips the colour each card: i = 0 gives
		      // 13, i = 1 gives 12 + 32 = 44 and i = 2 gives (11 + 64) & 0x3f = 11.
		      this.stacks[0][pos] = (byte)((14 - (i + 1) + (i << 5)) & 0x3f);
		      ++pos;
		    }

		    ++this.faceUpCount;
		    // faceUpCount cycles through 1 to 12, and each wrap adds one face-down card, up to 6
		    // before faceDownCount returns to 0.
		    if (this.faceUpCount == 13) {
		      this.faceUpCount = 1;
		      ++this.faceDownCount;
		      if (this.faceDownCount == 7) {
		        this.faceDownCount = 0;
		      }
		    }
		  }

		  /**
		   * Sets the id that nextScreen() hands back, so the caller can leave this screen.
		   */
		  public final void closeGame() {
		    GameCanvas.setFrameMillis(this.savedFrameMillis);
		    this.restartGame();
		    this.nextScreenId = 3;
		  }

		  /**
		   * Each sheet is loaded only while its field is null, so after winGame() clears the
		   * background and highlight they are reloaded for the new level while the button sheets
		   * stay.
		   */
		  public final void loadScreen(boolean full) {
		    this.mode = 0;
		    this.state = 0;

		    this.blinkOn = true;
		    this.needsRedraw = true;
		    this.panel = null;
		    this.holdStart = 0L;
		    System.gc();
		    // The screen image is static and survives reloads, so it is only created the first
		    // time.
		    if (screenImage == null) {
		      screenImage = createScreenImage(screenWidth, screenHeight);
		      screenGraphics = screenImage.getGraphics();
		    }

		    if (this.background == null) {
		      // For example, with levelCount 4 and sessionLevel 6 this loads art 1 + 5 % 4 = 2.
		      this.background = new SpriteSheet(2112, 1 + (sessionLevel - 1) % levelCount);
		    }

		    if (this.slotHighlight == null) {
		      this.slotHighlight = new SpriteSheet(320, 1 + (this.sessionLevel - 1) % levelCount);
		    }

		    if (this.buttons == null) {
		      this.iconSheets[0] = SpriteSheet.loadCached("/k21.hex", 1);
		      this.iconSheets[1] = SpriteSheet.loadCached("/k21.hex", 4097);
		      this.labelSheets[0] = SpriteSheet.loadCached("/k20.hex", 1);
		      this.labelSheets[1] = SpriteSheet.loadCached("/k20.hex", 4097);
		      this.buttons = SpriteSheet.loadCached("/k22.hex", 1);
		    }

		    // Refreshed on every load because winGame() reloads the progress data and these arrays
		    // are taken from it.
		    this.deck = Progress.data().deck;
		    this.suitPiles = Progress.data().suitPiles;
		    this.stacks = Progress.data().stacks;
		    // An empty entry for one-card columns means the layouts have not been built yet;
		    // layout n leaves 12 pixels less height for each of its n face-down cards, matching
		    // the 12-pixel step drawAll() gives them.
		    if (layouts[0][1].length == 0) {
		      for (int layout = 0; layout < layouts.length; ++layout) {
		        this.buildLayout(screenHeight * 2 - 62 - 1 - layout * 12, layouts[layout]);
		      }
		    }

		    this.drawAll();
		    if (this.footer == null) {
		      this.title = Platform.getText(9);
		      this.leftLabel = Platform.getText(0);
		      this.rightLabel = Platform.getText(14);
		      this.footer = Platform.getText(6);
		    }

		    if (this.loadedTag == null) {
		      this.levelLabel = Platform.getText(5);
		      this.messageText = Platform.getText(7);
		      this.quitLabel = Platform.getText(8);
		      this.progressLabel = Platform.getText(11);
		      this.loadedTag = Platform.getText(10);
		    }

		    // Mode 0 then switches the frame period to 200 ms on its first draw.
		    GameCanvas.setFrameMillis(5);
		  }

		  /**
		   * Only sets fields; draw() carries out the moves on the next frame.
		   */
		  public final void onKeyPressed(int keyCode, int action) {
		    if (this.isLeftKey(keyCode)) {
		      if (this.mode != 4 && this.mode != 5) {
		        if (this.mode == 3) {
		          this.restoreMode();
		        } else {
		          this.showPause(true);
		        }
		      }
		    } else if (this.isRightKey(keyCode)) {
		      if (this.mode != 4 && this.mode != 5) {
		        if (this.mode == 3) {
		          this.closeGame();
		        } else {
		          this.showPause(false);
		        }
		      }
		    } else {
		      switch(keyCode) {
		      // While GameScreen.active, the star key wins the game at once.
		      case Canvas.KEY_STAR:
		        if (GameScreen.active) {
		          this.winGame();
		        }
		        break;
		      default:
		        switch(action) {
		        // From stacks 9 to 11 the focus goes to slots 1 to 3, and from 12 upward to the
		        // suit pile above, stepping left past empty piles; landing on 3 goes to the waste
		        // slot 2.
		        case Canvas.UP:
		          if (this.state == 0) {
		            this.keyPressed = true;
		            if (this.focus > 7 && this.focus < 12) {
		              this.focus -= 8;
		              this.setBlink(true);
		            } else if (this.focus > 11) {
		              this.focus -= 8;

		              while (this.focus > 3 && this.suitPiles[this.focus - 4] == 0) {
		                --this.focus;
		              }

		              this.setBlink(true);
		            }

		            if (this.focus == 3) {
		              this.focus = 2;
		            }
		          }
		          break;
		        // On the suit piles it skips empty piles and falls back to the waste slot;
		        // elsewhere (focus & 7) > 1 keeps it from passing slot 1 or the first stack (9).
		        case Canvas.LEFT:
		          if (this.state == 0) {
		            this.keyPressed = true;
		            if (this.focus > 3 && this.focus < 8) {
		              --this.focus;

		              while (this.focus > 3 && this.suitPiles[this.focus - 4] == 0) {
		                --this.focus;
		              }

		              if (this.focus == 3) {
		                this.focus = 2;
		              }

		              this.setBlink(true);
		            } else if ((this.focus & 7) > 1) {
		              --this.focus;
		              this.setBlink(true);
		            }
		          }
		          break;
		        default:
		          break;
		        case Canvas.RIGHT:
		          if (this.state == 0) {
		            this.keyPressed = true;
		            // The top row from slot 2 moves to the next non-empty suit pile, skipping slot
		            // 3, and focus 15 and above stays put; the rest step right by one.
		            if (this.focus >= 2 && (this.focus <= 7 || this.focus >= 15)) {
		              if (this.focus < 8) {
		                int previous = this.focus;
		                if (this.focus == 2) {
		                  ++this.focus;
		                }

		                for (++this.focus; this.focus < 8 && this.suitPiles[this.focus - 4] == 0; ++this.focus) {
		                }

		                // No non-empty pile lies to the right, so the focus stays where it was.
		                if (this.focus == 8) {
		                  this.focus = previous;
		                } else {
		                  this.setBlink(true);
		                }
		              }
		            } else {
		              ++this.focus;
		              this.setBlink(true);
		            }
		          }
		          break;
		        // Slot 3 maps to stack 11 and each suit pile to the stack below it.
		        case Canvas.DOWN:
		          if (this.state == 0) {
		            this.keyPressed = true;
		            if (this.focus < 8) {
		              this.focus += 8;
		              this.setBlink(true);
		            }
		          }
		          break;
		        // The panel is released and the heap collected before loading in case 4, because
		        // resources are also freed there first.
		        case Canvas.FIRE:
		          switch(this.mode) {
		          case 0:
		            this.mode = 1;
		            break;
		          case 1:
		          case 3:
		          case 6:
		          case 7:
		          default:
		            break;
		          case 2:
		            if (this.state == 0) {
		              this.state = 1;
		              this.holdStart = System.currentTimeMillis();
		            }
		            break;
		          case 4:
		            this.panel = null;
		            System.gc();
		            Platform.releaseResources();
		            // sessionLevel was already raised by winGame, so subtracting 2 picks the art
		            // of the level just finished. Resources are released first so both images are
		            // never in memory together.
		            this.panel = SpriteSheet.loadForLevel(1 + (this.sessionLevel - 2) % levelCount, 64);
		            this.mode = 5;
		            break;
		          case 5:
		            this.mode = 7;
		            break;
		          case 8:
		            this.mode = 9;
		          }
		        }
		      }

		    }
		  }

		  public final boolean isLeftKey(int keyCode) {
		    return keyCode == GameCanvas.softKeyLeft;
		  }

		  public final boolean isRightKey(int keyCode) {
		    return keyCode == GameCanvas.softKeyRight;
		  }

		  /**
		   * Ending the hold makes state 4 stop auto-moving on the next frame.
		   */
		  public final void onKeyReleased(int keyCode, int action) {
		    if (!this.isLeftKey(keyCode) && !this.isRightKey(keyCode)
		        && action == Canvas.FIRE) {
		      this.holdStart = 0L;
		    }
		  }

		  // The program is stopping: a hold in progress ends as releasing the fire key ends it.
		  public final void stop() {
		    this.holdStart = 0L;
		  }

		  /**
		   * With a non-empty target it walks down the selected column until it reaches a card one
		   * rank below the target's top, checking the run along the way; for example, a target top
		   * of rank 9 and a selected top of rank 6 moves four cards, ranks 6 to 9.
		   */
		  public final boolean moveStack() {
		    int count = 1;
		    int fromStack = (this.selected & 7) - 1;
		    int fromIndex = this.topIndex(this.selected);
		    byte fromCard = this.peekSlot(this.selected);
		    byte fromRank = (byte)(fromCard & 0xf);
		    int toIndex = this.topIndex(this.focus);
		    byte toCard = this.peekSlot(this.focus);
		    byte toRank = (byte)(toCard & 0xf);
		    int toStack = (this.focus & 7) - 1;
		    // A face-down target has rank 0, so the rank check refuses it.
		    if (toCard != 0) {
		      if (fromRank >= toRank) {
		        return false;
		      }

		      while (fromRank < toRank - 1) {
		        if (fromIndex == 0) {
		          return false;
		        }

		        --fromIndex;
		        byte card = this.stacks[fromStack][fromIndex];
		        byte rank = (byte)(card & 0xf);
		        if (rank != fromRank + 1) {
		          return false;
		        }

		        if (this.colorBit(fromCard) == this.colorBit(card)) {
		          return false;
		        }

		        fromCard = card;
		        fromRank = rank;
		        ++count;
		      }

		      if (this.colorBit(fromCard) == this.colorBit(toCard)) {
		        return false;
		      }

		      ++toIndex;
		    } else {
		      count = this.stackLength(fromStack);
		      fromIndex = fromIndex + 1 - count;
		      if ((this.stacks[fromStack][fromIndex] & 0xf) < 13) {
		        return false;
		      }
		    }

		    // Copies cards upward from the run's lowest card, so the order is kept and the vacated
		    // entries become the source column's new end marker.
		    for (int i = 0; i < count; ++i) {
		      this.stacks[toStack][toIndex + i] = this.stacks[fromStack][fromIndex + i];
		      this.stacks[fromStack][fromIndex + i] = 0;
		    }

		    return true;
		  }

		  /**
		   * Called once per frame: it paints the table or a panel, then advances the current mode.
		   */
		  public final void draw(Graphics g) {
		    // A press in the top-left corner, followed by a press elsewhere, wins the game while
		    // GameScreen.active.
		    if (GameScreen.active && Platform.canvas.pointerDown) {
		      if (Platform.canvas.pointerX < 20 && Platform.canvas.pointerY < 20) {
		        this.cornerHeld = true;
		      } else if (this.cornerHeld) {
		        this.cornerHeld = false;
		        this.winGame();
		      }
		    }

		    if (this.mode == 7) {
		      this.panel.drawFrame(g, 0, 0, 0);
		      Platform.drawText(g, this.title, 10000, (screenHeight - Platform.font.getSheetHeight() >> 1) - (GameScreen.lineHeight >> 1));
		      this.mode = 6;
		    } else {
		      if (this.mode != 6) {
		        if (this.mode == 5) {
		          this.panel.drawFrame(g, 0, 0, 0);
		        } else {
		          // The blink flips every 300 ms, but it is forced off until a key has moved the
		          // focus, so the focus frame shows only during keyboard play.
		          long now = System.currentTimeMillis();
		          if (this.blinkTime < now) {
		            this.blink = !this.blink;
		            this.repaint = true;
		            if (!this.keyPressed) {
		              this.blink = false;
		            }

		            this.blinkTime = now + 300L;
		          }

		          // Repainting the table waits for the repaint flag and is skipped on the win
		          // message, which draws over the last table image.
		          if (this.repaint && this.mode != 4) {
		            this.repaint = false;
		            this.needsRedraw = true;
		            this.drawAll();
		          }

		          if (this.needsRedraw) {
		            this.needsRedraw = false;
		            g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		          }
		        }
		      }

		      int percent;
		      switch(this.mode) {
		      case 0:
		        GameCanvas.setFrameMillis(200);
		        percent = 0;
		        // For example, done 3 and total 5 gives 3 * 100 / 4 = 75%.
		        if (Progress.total > 1) {
		          percent = Progress.done * 100 / (Progress.total - 1);
		        }

		        this.drawCentered(g, this.levelLabel + " " + Progress.total, this.progressLabel + " " + percent + "%", false);
		        this.blinkOn = !this.blinkOn;
		        this.requestRedraw();
		        break;
		      case 1:
		        GameCanvas.setFrameMillis(5);
		        Platform.actionPressed = false;
		        this.mode = 2;
		        this.requestRedraw();
		        break;
		      case 2:
		        if (Platform.actionPressed) {
		          Platform.actionPressed = false;
		          // Same save as showPause(); the return skips the rest of the play step for this
		          // frame.
		          if (this.mode != 3) {
		            this.savedMode = this.mode;
		            this.savedFrameMillis = GameCanvas.getFrameMillis();
		          }

		          this.mode = 3;
		          this.holdStart = 0L;
		          return;
		        }

		        switch(this.state) {
		        case 0:
		          // Fire or the pointer still held for more than a second after the tap was
		          // applied starts auto-moving.
		          if (this.holdStart > 0L && System.currentTimeMillis() - this.holdStart > 1000L) {
		            this.state = 4;
		          }
		          break;
		        case 1:
		          if (GameScreen.active) {
		            this.advanceLayout();
		            this.state = 0;
		          } else {
		            this.selectOrMove();
		            this.repaint = true;
		          }

		          if (this.allCleared()) {
		            this.selected = -1;
		            this.blink = false;
		            this.drawAll();
		            this.winGame();
		          }
		          break;
		        case 2:
		        case 3:
		        default:
		          break;
		        // The frame period drops to 40 ms so auto-moves are seen one by one, and it
		        // returns to 5 ms with state 0 once the hold ends.
		        case 4:
		          GameCanvas.setFrameMillis(40);
		          if (this.autoMove()) {
		            this.repaint = true;
		          } else if (this.allCleared()) {
		            this.selected = -1;
		            this.blink = false;
		            this.drawAll();
		            this.winGame();
		          }

		          if (this.holdStart == 0L) {
		            GameCanvas.setFrameMillis(5);
		            this.state = 0;
		            this.selected = -1;
		          }
		        }
		        break;
		      case 3:
		        // The soft-key labels blink by being drawn on every other frame.
		        GameCanvas.setFrameMillis(200);
		        if (Platform.actionPressed) {
		          Platform.actionPressed = false;
		        }

		        if (this.blinkOn) {
		          Platform.drawLeftLabel(g, this.leftLabel, 1, screenHeight - GameScreen.lineHeight - 1);
		          Platform.drawRightLabel(g, this.rightLabel, screenWidth - Platform.textWidth(null, this.rightLabel, 0, 0) - 1, screenHeight - GameScreen.lineHeight - 1);
		        }

		        this.blinkOn = !this.blinkOn;
		        this.requestRedraw();
		        break;
		      case 4:
		        GameCanvas.setFrameMillis(200);
		        this.drawCentered(g, this.messageText, null, false);
		        this.blinkOn = !this.blinkOn;
		        this.requestRedraw();
		        break;
		      case 5:
		        // Only the footer is drawn, at the bottom, over the win picture.
		        this.drawCentered(g, "", null, true);
		        this.blinkOn = !this.blinkOn;
		        break;
		      case 6:
		        // Goes back to the loading text of mode 0 while keeping the already loaded labels.
		        this.loadScreen(false);
		        break;
		      case 7:
		      default:
		        break;
		      case 8:
		        GameCanvas.setFrameMillis(200);
		        this.blinkOn = !this.blinkOn;
		        this.requestRedraw();
		        break;
		      case 9:
		        this.loadScreen(true);
		      }

		    }
		  }

		  /**
		   * The second icon and label sheet is used for highlighted cards; a face-down card shows
		   * only icon frame 4.
		   */
		  public final void drawTile(byte card, int x, int y, boolean highlighted) {
		    int suit = card >> 4;
		    if (card >= 64) {
		      this.iconSheets[highlighted ? 1 : 0].drawFrame(screenGraphics, 4, x, y);
		    } else {
		      this.iconSheets[highlighted ? 1 : 0].drawFrame(screenGraphics, suit, x, y);
		      // Label frames are grouped by suit, each group a quarter of Progress.tileTypes long,
		      // and then ordered by rank.
		      this.labelSheets[highlighted ? 1 : 0].drawFrame(screenGraphics, (card & 0xf) - 1 + suit * (Progress.tileTypes.length >> 2), x, y);
		    }

		  }

		  /**
		   * Paints the whole table into the screen image and records a hit region for each slot as
		   * it goes; pointerOnRegion() reads those regions.
		   */
		  public final void drawAll() {
		    boolean showFocus = this.blink && this.state == 0 && this.mode == 2;
		    int cardY = 0;
		    int focusIndex = this.focus - 1;
		    int selectedIndex = this.selected - 1;
		    this.background.drawFrame(screenGraphics, 0, 0, 0);
		    int x = 10;
		    int deckCard = 0;
		    // The deck shows a card back while cards remain past the waste card, and an empty slot
		    // once the last one is showing.
		    if (Progress.count > 0 && Progress.selected < Progress.count - 1) {
		      deckCard = 64;
		    }

		    this.drawSlot((byte)deckCard, x, 2, 0, showFocus && 0 == focusIndex);
		    this.setRegion(0, x, 2, this.iconSheets[0].getSheetHeight(), 1);
		    x += 50;
		    byte heldCard = 0;
		    if (Progress.selected >= 0) {
		      heldCard = (byte)(this.deck[Progress.selected] & 0x3f);
		    }

		    this.drawSlot(heldCard, x, 2, 0, 1 == selectedIndex || showFocus && 1 == focusIndex);
		    this.setRegion(1, x, 2, this.iconSheets[0].getSheetHeight(), 2);
		    x += 50;
		    // A second step leaves an empty column between the waste and the suit piles, where
		    // slot 3 would be.
		    x += 50;

		    int slot;
		    for (slot = 0; slot < this.suitPiles.length; ++slot) {
		      this.drawSlot(this.suitPiles[slot], x, 2, 1, slot + 4 == this.selected || showFocus && slot + 4 == this.focus);
		      this.setRegion(2 + slot, x, 2, this.iconSheets[0].getSheetHeight(), 4 + slot);
		      x += 50;
		    }

		    x = 10;

		    for (slot = 0; slot < this.stacks.length; ++slot) {
		      int offset = 0;
		      int hidden = 0;
		      // The loading and pause modes draw every card highlighted.
		      boolean highlighted = slot + 8 == selectedIndex || showFocus && slot + 8 == focusIndex || this.mode == 0 || this.mode == 3;
		      int count = 0;
		      byte[] column = this.stacks[slot];

		      int i;
		      // Counts every card in the column, face-down cards too; the loop below takes the
		      // face-down ones off again.
		      for (i = 0; column[i] > 0; ++i) {
		        ++count;
		      }

		      if (count == 0) {
		        cardY = 62;
		        this.drawSlot((byte)0, x, 62, 0, highlighted);
		      } else {
		        if (this.state == 4) {
		          highlighted = true;
		        }

		        for (i = 0; column[i] > 0; ++i) {
		          byte card = column[i];
		          if (card < 64) {
		            // Face-down cards lie below face-up ones, so by the time a face-up card is
		            // drawn, count and hidden already exclude the face-down cards and i - hidden
		            // is its place among the face-up cards.
		            cardY = offset + layouts[hidden][count][i - hidden];
		            this.drawTile(card, x, cardY, highlighted);
		          } else {
		            // Face-down cards are drawn close together and shrink the visible layout.
		            cardY = offset + 62;
		            this.drawTile(card, x, cardY, highlighted);
		            offset += 12;
		            --count;
		            ++hidden;
		          }
		        }
		      }

		      // The region runs from the column top to the bottom of its last card, so tapping
		      // anywhere on the column hits it.
		      this.setRegion(6 + slot, x, 62, cardY + this.iconSheets[0].getSheetHeight() - 62 + 4, 9 + slot);
		      x += 50;
		    }

		  }

		  /**
		   * An empty slot draws button frame frame over the level highlight picture when it is
		   * focused in play, and a card draws as a tile, highlighted in the loading and pause
		   * modes or while auto-moving.
		   */
		  public final void drawSlot(byte card, int x, int y, int frame, boolean highlighted) {
		    if (card == 0) {
		      if (highlighted && this.mode == 2) {
		        setRawClip(screenGraphics, x + 1, y + 1, 39, 56);
		        this.slotHighlight.drawFrame(screenGraphics, 0, 0, 0);
		        setScaledClip(screenGraphics, 0, 0, screenWidth, screenHeight);
		      }

		      this.buttons.drawFrame(screenGraphics, frame, x, y);
		    } else {
		      if (this.mode == 0 || this.mode == 3) {
		        highlighted = true;
		      }

		      if (this.state == 4) {
		        highlighted = true;
		      }

		      this.drawTile(card, x, y, highlighted);
		    }

		  }

		  /**
		   * Text lines are placed around the screen's vertical centre: with lineHeight 10 and
		   * padding 4, one line sits 7 above the centre, while two lines sit 14 above and at the
		   * centre.
		   */
		  public final void drawCentered(Graphics g, String first, String second, boolean footerAtBottom) {
		    int offset = (GameScreen.lineHeight + GameScreen.padding) / (second == null ? 2 : 1);
		    int centerY = screenHeight - GameScreen.lineHeight >> 1;
		    Platform.drawText(g, first, 10000, centerY - offset);
		    if (second != null) {
		      Platform.drawText(g, second, 10000, centerY);
		    }

		    if (this.blinkOn) {
		      int footerY = centerY + offset;
		      if (footerAtBottom) {
		        footerY = screenHeight - GameScreen.lineHeight - 1;
		      }

		      Platform.drawText(g, this.footer, 10000, footerY);
		    }

		  }

		  /**
		   * Removes the top card of a stack, suit pile or the waste, and returns it; other slots
		   * return 0.
		   */
		  public final byte takeSlot(int slot) {
		    if (slot > 7) {
		      return this.popSlot(slot);
		    } else if (slot > 3) {
		      slot -= 4;
		      byte card = this.suitPiles[slot];
		      // A suit pile keeps only its top card, so taking lowers the rank by one, and an ace
		      // is never taken back off.
		      if ((card & 0xf) < 2) {
		        return 0;
		      } else {
		        --this.suitPiles[slot];
		        return card;
		      }
		    } else if (slot == 2) {
		      if (Progress.selected >= 0) {
		        byte card = this.deck[Progress.selected];

		        int i;
		        // Shifting the deck left removes the waste card, and lowering Progress.selected
		        // shows the card before it as the new waste card.
		        for (i = Progress.selected; i < this.deck.length - 1; ++i) {
		          this.deck[i] = this.deck[i + 1];
		        }

		        this.deck[i] = 0;
		        Progress.selected--;
		        Progress.count--;
		        return card;
		      } else {
		        System.out.println("ERROR: THIS SHOULD NOT BE POSSIBLE 1");
		        return 0;
		      }
		    } else {
		      System.out.println("ERROR: THIS SHOULD NOT BE POSSIBLE 2");
		      return 0;
		    }
		  }

		  /**
		   * Called once per tap: with nothing selected the tap acts on the focused slot or picks
		   * it up, tapping the selected slot again drops the selection, and any other tap tries
		   * the move.
		   */
		  public final void selectOrMove() {
		    this.state = 0;
		    if (this.selected == this.focus) {
		      this.selected = -1;
		      this.setBlink(false);
		    } else if (this.selected == -1) {
		      switch(this.focus) {
		      // Each tap on the deck shows the next card, and after the last one the waste becomes
		      // empty again (-1).
		      case 1:
		        if (Progress.count > 0) {
		          if (Progress.selected == Progress.count - 1) {
		            Progress.selected = -1;
		          } else {
		            Progress.selected++;
		          }
		        }
		        break;
		      case 2:
		        if (Progress.selected >= 0) {
		          byte card = this.peekSlot(this.focus);
		          // An ace goes straight to its suit pile instead of being selected.
		          if ((card & 0xf) == 1) {
		            this.takeSlot(this.focus);
		            this.placeSlot(4, (byte)(card & 0x3f));
		          } else {
		            this.selected = this.focus;
		          }

		          this.setBlink(false);
		        }
		        break;
		      case 3:
		      default:
		        byte card = this.peekSlot(this.focus);
		        if (card > 0) {
		          // A face-down top card is turned face up in place instead of being selected.
		          if (card >= 64) {
		            this.takeSlot(this.focus);
		            this.putSlot(this.focus, (byte)(card & 0x3f));
		          } else if ((card & 0xf) == 1) {
		            this.takeSlot(this.focus);
		            this.placeSlot(4, card);
		          } else {
		            this.selected = this.focus;
		          }

		          this.setBlink(false);
		        }
		        break;
		      case 4:
		      case 5:
		      case 6:
		      case 7:
		        // A suit pile can be picked up only when it holds more than an ace.
		        if ((this.suitPiles[this.focus - 4] & 15) > 1) {
		          this.selected = this.focus;
		          this.setBlink(false);
		        }
		      }
		    } else {
		      // Stack to stack may move a run through moveStack(); other moves carry a single
		      // card.
		      if (this.focus > 7 && this.selected > 7) {
		        this.moveStack();
		      } else {
		        byte card = this.peekSlot(this.selected);
		        // The card is taken from its source only after the target accepts it, so a refused
		        // move changes nothing.
		        if (card > 0 && this.placeSlot(this.focus, (byte)(card & 0x3f))) {
		          this.takeSlot(this.selected);
		        }
		      }

		      this.selected = -1;
		    }

		  }

		  /**
		   * Stacks accept a card one rank lower and of the other colour than the face-up top card;
		   * a suit pile accepts the next rank of the card's own suit, whatever slot id 4 to 7 is
		   * passed.
		   */
		  public final boolean placeSlot(int slot, byte card) {
		    if (slot > 7) {
		      int top = this.topIndex(slot);
		      int stack = slot - 9;
		      if (this.stacks[stack][0] > 0) {
		        byte topCard = this.stacks[stack][top];
		        if (topCard >= 64) {
		          return false;
		        }

		        if ((topCard & 0xf) != (card & 0xf) + 1) {
		          return false;
		        }

		        if (this.colorBit(topCard) == this.colorBit(card)) {
		          return false;
		        }

		        ++top;
		      } else if ((card & 0xf) < 13) {
		        return false;
		      }

		      this.stacks[stack][top] = card;
		      return true;
		    } else if (slot > 3) {
		      int suit = card >> 4;
		      // For example, 0x15 (suit 1, rank 5) needs the pile at rank 4, and an ace needs the
		      // empty pile, whose rank is 0.
		      if ((this.suitPiles[suit] & 0xf) == ((card - 1) & 0xf)) {
		        this.suitPiles[suit] = card;
		        return true;
		      } else {
		        return false;
		      }
		    } else {
		      return false;
		    }
		  }

		  /**
		   * On a stack it adds the card above the top without checking any rule.
		   */
		  public final void putSlot(int slot, byte card) {
		    if (slot > 7) {
		      int top = this.topIndex(slot);
		      int stack = slot - 9;
		      if (this.stacks[stack][0] > 0) {
		        ++top;
		      }

		      this.stacks[stack][top] = card;
		    } else if (slot > 3) {
		      this.deck[slot] = card;
		    } else {
		      System.out.println("ERROR: THIS SHOULD NOT BE POSSIBLE 3");
		    }

		  }

		  public final void requestRedraw() {
		    this.needsRedraw = true;
		  }

		  public final void restartGame() {
		    Platform.resetState();
		  }

		  /**
		   * Coordinates given in screen units are doubled to match the screen image.
		   */
		  public static final void setScaledClip(Graphics g, int x, int y, int width, int height) {
		    g.setClip(x << 1, y << 1, width << 1, height << 1);
		  }

		  public static final void setRawClip(Graphics g, int x, int y, int width, int height) {
		    g.setClip(x, y, width, height);
		  }

		  /**
		   * The mode saved is kept if the menu is already open, so restoreMode() returns to the
		   * mode from before the first pause; the win picture (mode 5) cannot be paused.
		   */
		  public final void showPause(boolean fromKey) {
		    if (this.mode == 5) {
		      return;
		    }
		    if (mode != 3) {
			    this.savedMode = this.mode;
			    this.savedFrameMillis = GameCanvas.getFrameMillis();
		    }
		    this.mode = 3;
		  }

		  public final void setupRegions() {
		    Platform.canvas.setLeftKeyRegion(0, 0, 0, 0);
		    Platform.canvas.setRightKeyRegion(0, 0, 0, 0);
		  }

		  /**
		   * The region is padded by 2 on the left and right and by 1 above, and its width is taken
		   * from the icon sheet; the focus id is the slot id that pointerOnRegion() moves the
		   * focus to.
		   */
		  public final void setRegion(int index, int x, int y, int height, int focusId) {
		    index *= 5;
		    this.hitRegions[index + 0] = x - 2;
		    this.hitRegions[index + 1] = y - 1;
		    this.hitRegions[index + 2] = this.hitRegions[index + 0] + this.iconSheets[0].getSheetWidth() + 4;
		    this.hitRegions[index + 3] = this.hitRegions[index + 1] + height + 2;
		    this.hitRegions[index + 4] = focusId;
		  }

		  public final int nextScreen() {
		    return this.nextScreenId;
		  }

		  /**
		   * A press that hits a region clears lastTapTime, so taps on slots never count toward the
		   * double tap that pauses.
		   */
		  public final boolean onPointerPressed(int x, int y, boolean inKeyRegion) {
		    if (this.mode == 2 && this.pointerOnRegion()) {
		      this.lastTapTime = 0L;
		    }
		    return false;
		  }

		  /**
		   * In play the release only ends the hold and checks for a double tap; outside play, a
		   * release outside the key regions, or any release on the win screens, acts as the fire
		   * key.
		   */
		  public final boolean onPointerReleased(int x, int y, boolean inKeyRegion) {
		    if (this.mode != 4 && this.mode != 5) {
		      if (this.mode == 2 || inKeyRegion) {
		        if (this.mode == 2) {
		          long now = System.currentTimeMillis();
		          // A double tap opens the pause menu.
		          if (now - this.lastTapTime < 400L) {
		            this.showPause(true);
		          }

		          this.lastTapTime = now;
		          this.holdStart = 0L;
		        }

		        return false;
		      } else {
		        this.onKeyPressed(0, Canvas.FIRE);
		        return true;
		      }
		    } else {
		      this.onKeyPressed(0, Canvas.FIRE);
		      return true;
		    }
		  }

		  /**
		   * Raises the level counters and reloads the progress data before switching to the win
		   * message; clearing the background and highlight makes the next loadScreen() load the
		   * new level's art.
		   */
		  public final void winGame() {
		    Platform.sessionCount++;
		    ++this.sessionLevel;
		    Progress.done++;
		    Progress.data().load();

		    Platform.resetState();
		    this.mode = 4;
		    this.background = null;
		    this.slotHighlight = null;
		  }

		  static {
		    // Seven layouts, one for each number of face-down cards from 0 to 6, with rows for
		    // columns of 0 to 18 face-up cards; they stay empty until loadScreen() builds them.
		    layouts = new int[7][19][0];
		  }
		}
