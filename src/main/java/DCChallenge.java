/*
 * Drives start-up loading and then hands each frame and each input event to the active menu
 * screen. During loading, update runs six stages in turn: colour palettes, label fonts, the left
 * and right animation players, the menu screen, the level layout, and the pictures queued in
 * ResourceText. While this runs, paint shows a progress bar. The stages pass results through
 * fields and PageView's static fields, so their order matters. The menu is built from the labels
 * made in stage 1, and the palettes come first because ResourceText's indexed picture decoding
 * reads them.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCChallenge extends BaseScreen {
  /**
   * Resource ids for Display.getImage and Display.getString. Each font image id is paired with a
   * character string id one above it, as the highlight pair shows.
   */
  private static final int HIGHLIGHT_FONT_IMAGE = 65536;
  private static final int HIGHLIGHT_FONT_CHARS = 65537;
  private static final int OPTION_FONT_IMAGE = 65538;
  private static final int HINT_FONT_IMAGE = 65540;
  private static final int TITLE_FONT_IMAGE = 65542;

  /**
   * menuScreen is built in stage 3. pendingScreen is the screen to switch to; it is copied into
   * currentScreen at the start of the next started update, so a switch takes effect one frame
   * later.
   */
  private Menu menuScreen;
  private Menu currentScreen;
  private Menu pendingScreen;
  /**
   * started becomes true once every stage has run. loading is true only from the first update call
   * until then, and it gates input and the loading bar.
   */
  private boolean started;
  private boolean loading;
  /**
   * stage counts completed stages out of stageCount and also drives the first half of the progress
   * bar.
   */
  private int stageCount;
  private int stage;
  /**
   * Holds the current screen's getProgress value. Once it becomes -1 it is no longer polled, and
   * paint draws the screen itself instead of the bar.
   */
  private int progress;
  /**
   * Stops loadLevels from reading the layout twice; showScreen clears it to force a reload.
   */
  private boolean levelsLoaded;

  private Font2 hintLabel;
  private Font2 titleLabel;
  private Font2 optionLabel;
  private Font2 highlightLabel;

  /**
   * Bar geometry shared by all calls and computed lazily; a barHeight of zero means not yet
   * computed.
   */
  private static int barY;
  private static int barHeight;

  /**
   * The first call only arms loading and returns, so the first painted frame shows an empty bar.
   * The call after the last stage ends loading and enters the menu.
   */
  public final void update(int deltaTime) {
    if (!this.started) {
      if (!this.loading) {
        this.stageCount = 6;
        this.stage = 0;
        this.loading = true;
        return;
      }

      // Loading runs one stage per update call
      if (this.stage < this.stageCount) {
        switch (this.stage) {
          case 0:
            ResourceText.loadPalettes();
            break;

          case 1:
            // An IOException from any image or string load ends this stage early. Any labels not
            // yet assigned stay null, and later stages still run.
            try {
              Image highlightImage = null;
              Image hintImage = null;
              Image optionImage = null;
              Image titleImage = null;
              Font highlightFont = null;
              Font hintFont = null;
              Font optionFont = null;
              Font titleFont = null;
              
              titleImage = Display.getImage(TITLE_FONT_IMAGE);
              hintImage = Display.getImage(HINT_FONT_IMAGE);
              optionImage = Display.getImage(OPTION_FONT_IMAGE);
              highlightImage = Display.getImage(HIGHLIGHT_FONT_IMAGE);
              
              // Fall back to system fonts when the bitmap font image is missing
              if (titleImage == null) titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
              if (hintImage == null) hintFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
              if (optionImage == null) optionFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
              if (highlightImage == null) highlightFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

              // When the title font image is missing, the title reuses the highlight font's image
              // and characters with the highlight label's colours.
              if (titleImage == null) this.titleLabel = new Font2(highlightImage, Display.getString(HIGHLIGHT_FONT_CHARS), highlightFont, 16776960, 0); else this.titleLabel = new Font2(titleImage, Display.getString(65543), titleFont, 0, -1);
              // The hint and option labels always use their own image and character ids. Their
              // system font stays null unless the image was missing.
              this.hintLabel = new Font2(hintImage, Display.getString(65541), hintFont, 0, -1);
              this.optionLabel = new Font2(optionImage, Display.getString(65539), optionFont, 16777215, 0);
              this.highlightLabel = new Font2(highlightImage, Display.getString(HIGHLIGHT_FONT_CHARS), highlightFont, 16776960, 0);
              
              // Shared with PageView through static fields, and replaced each time this stage
              // runs.
              PageView.highlightLabel = this.highlightLabel;
              PageView.hintLabel = this.hintLabel;
              PageView.optionLabel = this.optionLabel;
              Display.setHeaderLabel(this.optionLabel);
            } catch (IOException ioEx) {}
            break;

          case 2:
            AnimationPlayer leftPlayer = new AnimationPlayer(new int[] { 196689, 196691, 196690 });
            AnimationPlayer rightPlayer = new AnimationPlayer(new int[] { 196692, 196694, 196693 });

            PageView.leftPlayer = leftPlayer;
            PageView.rightPlayer = rightPlayer;
            // Reset to 0 before taking the maximum, so the result reflects only this player. After
            // the loop each player is left on its last set.
            PageView.leftHeight = 0;

            // Every set is applied in turn, so the stored height is the largest box height plus 2
            // over all sets.
            for (int i = 0; i < leftPlayer.getSetCount(); i++) {
              leftPlayer.setSet(i, -1, true);
              PageView.leftHeight = Math.max(PageView.leftHeight, leftPlayer.getHeight() + 2);
            }

            PageView.rightHeight = 0;
            for (int i = 0; i < rightPlayer.getSetCount(); i++) {
              rightPlayer.setSet(i, -1, true);
              PageView.rightHeight = Math.max(PageView.rightHeight, rightPlayer.getHeight() + 2);
            }
            break;

          case 3:
            // Built from the stage 1 labels, so it must run after that stage; if stage 1 failed,
            // some labels may be null here.
            this.menuScreen = new Menu(131076, new DcChallengeScreen(this, this.highlightLabel, this.hintLabel, this.titleLabel, this.optionLabel));
            break;
			
		  case 4:
            loadLevels();
            break;

          case 5:
            // getPendingCount is read again on each pass. loadNextPending resets it to 0 after the
            // last entry, so the loop runs once per queued picture and then stops.
            for (int i = 0; i < ResourceText.getPendingCount(); i++) {
              ResourceText.loadNextPending();
            }
            break;
        }

        this.stage++;
        return;
      }

      // Reached on the call after the last stage. The menu becomes the pending screen and is
      // adopted as currentScreen on the next update.
      this.started = true;
      this.loading = false;
      this.pendingScreen = this.menuScreen;
      enterScreen();
    } else {
      if (this.currentScreen != this.pendingScreen) this.currentScreen = this.pendingScreen;

      if (this.currentScreen != null) {
        this.currentScreen.update(deltaTime);
        if (this.progress != -1) {
          this.progress = this.currentScreen.getProgress();
        }
      }
    }
  }

  /**
   * Reads fixed-size layout records until the stream's size is used up, and hands each record to
   * Display.placeImage.
   */
  private void loadLevels() {
    if (this.levelsLoaded) return;
    
    StateStream stream = Display.openStream(1114156);
    int total = 0;
    int size = stream.size();

    try {
      // Each record is 11 bytes long
      while (total < size) {
        int layer = stream.readUnsignedByte();
        int x = stream.readInt();
        int tileLocal = stream.readUnsignedByte();
        int tileId = stream.readInt();
        int mode = stream.readUnsignedByte();
        // Adds the 1 + 4 + 1 + 4 + 1 bytes read above; total ends the loop at the stream size.
        total += 11;

        Picture pic = null;
        // A tile id of -1 places a null image. A tileLocal of 1 goes through ResourceText's
        // picture cache; any other value creates an uncached Picture.
        if (tileId != -1) {
          if (tileLocal == 1) {
            pic = ResourceText.getPicture(tileId);
          } else {
            pic = new Picture(tileId);
          }
        }

        Image img = null;
        if (pic != null) img = pic.image;

        Display.placeImage(layer, x, img, mode);
      }
    } catch (Exception eofEx) {}

    // Set even after a read failure ends the loop early, so a truncated stream is not read again
    // until showScreen clears the flag.
    this.levelsLoaded = true;
  }

  public final void paint(Graphics g) {
    Display.getRenderer().paint(g);

    if (this.loading) {
      // Loading fills the first half of the bar: stage 3 of 6 gives 3 × 50 / 6 = 25%.
      int percent = (this.stage * 50) / this.stageCount;
      drawProgressBar(percent);
    } else if (this.currentScreen != null) {
      if (this.progress != -1) {
        // After loading, the screen's own progress fills the second half: a progress of 40 shows
        // 50 + 20 = 70%.
        drawProgressBar(50 + (this.progress >> 1));
        return;
      }
      this.currentScreen.paint(g);
    }
  }

  /**
   * Input is dropped while loading and while no screen is active.
   */
  public final void pointerPressed(int x, int y) {
    if (this.loading) return;
    if (this.currentScreen != null) this.currentScreen.pointerPressed(x, y);
  }

  public final void keyPressed(int key) {
    if (this.loading) return;

    if (this.currentScreen != null)
      if (key == 1) {
        this.currentScreen.previous();
      } else if (key == 5) {
        this.currentScreen.next();
      }
  }

  public final void showScreen(int screenId) {
    // The menu is released only once started, since menuScreen is null before stage 3. Clearing
    // levelsLoaded then makes loadLevels read the new screen's layout.
    if (this.started) this.menuScreen.release();
    Display.setScreen(screenId);
    this.levelsLoaded = false;
    loadLevels();
  }

  private static void drawProgressBar(int percent) {
    // The bar is drawn over a display filled with white, so whatever the renderer painted
    // beforehand is covered.
    Renderer painter = Display.getRenderer();
    painter.setColor(16777215);
    painter.fillRect(0, 0, Display.getWidth(), Display.getHeight());

    // Computed on the first call and kept. Height is display height × 8 / 208, at least 5: 208 px
    // gives 8 and 320 px gives 12. barY is the vertical offset that centres the bar.
    if (barHeight == 0) {
      barHeight = Display.getHeight() << 3;
      barHeight /= 208;
      if (barHeight < 5) barHeight = 5;
      // Subtraction binds before the shift, so this is (height − barHeight) / 2; 208 px gives (208
      // − 8) / 2 = 100.
      barY = Display.getHeight() - barHeight >> 1;
    }

    // The bar is half the display width and centred: 176 px gives an 88 px bar at x 44. The fill
    // is inset 2 px on each side, so at 50% it is (88 − 4) × 50 / 100 = 42 px wide.
    int barWidth = Display.getWidth() * 88 / 176;
    int barLeft = Display.getWidth() - barWidth >> 1;
    int fillWidth = (barWidth - 4) * percent / 100;

    painter.setColor(0);
    painter.drawRect(barLeft, barY, barWidth - 1, barHeight - 1);
    painter.fillRect(barLeft + 2, barY + 2, fillWidth, barHeight - 4);
  }
}
