/*
 * Renders a string in one of three bitmap fonts by cutting glyphs out of shared strip images.
 * setText lowercases the text, loads the six strips once, maps each character to a letter or
 * symbol index and sums the text width. draw then uses those indices and the matching offset table
 * to clip each glyph cell and blit its strip shifted into place. Each offset table gives every
 * glyph's left edge in its strip, so a glyph's width is the difference between neighbouring
 * entries. The static charWidth repeats the same lookup for a single character without building a
 * renderer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {
  public static final int STYLE_BIG = 0;
  public static final int STYLE_BLACK = 1;
  public static final int STYLE_SMALL = 2;
  /**
   * Public and read by draw and getLineHeight; changing it after setText leaves glyphs and width
   * computed for the old style.
   */
  public int style;
  
  private String text;
  private int width;
  /**
   * One entry per character: either a letter index from 0 to 25, or a symbol index with the sign
   * bit set.
   */
  private int [] glyphs;

  private static Image glyphsMode2;
  private static Image glyphsMode0;
  private static Image glyphsMode1;

  private static Image symbolsMode2;
  private static Image symbolsMode0;
  private static Image symbolsMode1;

  /**
   * Entry k is the left edge of letter k in its strip and entry k+1 is its right edge, so 'a' in
   * this table is 9 - (-1) = 10 pixels wide.
   */
  private static final int[] letterOffsets1 =
     {-1,9,17,26,34,41,48,57,65,69,76,84,91,100,108,117,
      125,134,142,151,159,167,176,186,195,203,211
     };

  private static final int[] letterOffsets0 =
     {-1,9,17,26,34,41,48,57,65,69,76,84,91,100,108,117,
      125,134,142,151,159,167,176,186,195,203,211
     };

  private static final int[] letterOffsets2 =
     {-1,6,12,17,23,29,35,41,47,50,55,61,66,73,79,85,91,97,
      103,108,113,119,125,132,137,142,148
     };

  /**
   * Indexed by position in the symbol string: 22 symbols plus a closing edge. The last symbol is
   * the space, and any unknown character is drawn as it.
   */
  private static final int[] symbolOffsets1 =
     {-1,3,7,11,18,22,26,32,40,46,54,62,70,78,86,94,102,111,
      122,141,145,152,157
     };

  private static final int[] symbolOffsets0 =
     {-1,3,7,11,18,22,26,32,40,46,54,62,70,78,86,94,102,111,
      122,141,145,152,157
     };

  private static final int[] symbolOffsets2 =
     {-1,3,6,9,14,17,20,25,31,35,41,47,53,59,65,71,77,83,
      91,105,108,113,118
     };

  public TextRenderer()
  {
  }

  public TextRenderer(String s, int textStyle)
  {
    setText(s, textStyle);
  }
  
  public static final int lineHeight(int textStyle)
  {
    switch (textStyle)
    {
      case STYLE_BIG:
        return 12;
      case STYLE_BLACK:
        return 12;
      default:
        // Any style other than STYLE_BIG or STYLE_BLACK gets the small-font height.
        return 9;
    }
  }

  public final int getLineHeight()
  {
    return lineHeight(style);
  }

  public final int getWidth()
  {
    return width;
  }

  public final String toString()
  {
    return text;
  }

  public final void setText(String s, int textStyle)
  {
    clear();

    if (s == null)
      return;

    style = textStyle;
    text = s.toLowerCase();
    
    // The six strips are static and loaded together on the first setText, so checking one of them
    // for null covers all six.
    if (glyphsMode1 == null)
    {
      glyphsMode1 = ImageLoader.loadImage(5653, 474, 0);
      glyphsMode0 = ImageLoader.loadImage(6127, 474, 0);
      glyphsMode2 = ImageLoader.loadImage(6601, 292, 0);

      symbolsMode1 = ImageLoader.loadImage(6893, 413, 0);
      symbolsMode0 = ImageLoader.loadImage(7580, 413, 0);
      symbolsMode2 = ImageLoader.loadImage(7306, 274, 0);
    }

    glyphs = new int[text.length()];
    
    // Starts at 1 and loses 1 per character because neighbouring glyphs share one pixel column;
    // "ab" in STYLE_BIG gives 1 + (10-1) + (8-1) = 17.
    width = 1;

    int[] symbolOffsets = null;
    int[] letterOffsets = null;

    switch (textStyle)
    {
      case STYLE_BIG:
        symbolOffsets = symbolOffsets0;
        letterOffsets = letterOffsets0;
        break;

      case STYLE_BLACK:
        symbolOffsets = symbolOffsets1;
        letterOffsets = letterOffsets1;
        break;

      case STYLE_SMALL:
        symbolOffsets = symbolOffsets2;
        letterOffsets = letterOffsets2;
        break;

      default:
    }

    for (int i = 0; i < glyphs.length; i++)
    {
      width--;
      char ch = text.charAt(i);

      glyphs[i] = "abcdefghijklmnopqrstuvwxyz".indexOf(ch);

      if (glyphs[i] < 0)
      {
        glyphs[i] = ".,!?:;-0123456789@\u00A9'+ ".indexOf(ch);

        // Characters found in neither string take the last symbol index, the space.
        if (glyphs[i] < 0)
          glyphs[i] = ".,!?:;-0123456789@\u00A9'+ ".length() - 1;

        width += symbolOffsets[glyphs[i] + 1] - symbolOffsets[glyphs[i]];

        // high bit marks an index into the symbol table
        glyphs[i] |= 0x80000000;

        continue;
      }

      width += letterOffsets[glyphs[i] + 1] - letterOffsets[glyphs[i]];
    }
  }

  public final void clear()
  {
    text = null;
    glyphs = null;
  }

  public final void draw(Graphics g, int x, int y, int anchor)
  {
    if (text == null)
      return;

    // The board clip is applied before the clip is saved, so every glyph clip and the final
    // restore stay inside the board.
    g.clipRect(0, 0, GameBoard.BOARD_WIDTH, GameBoard.BOARD_HEIGHT);

    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();

    int x_ = x;
    int y_ = y;

    int height = 0;

    switch (style)
    {
      case STYLE_BIG:
        height = 12;
        break;

      case STYLE_BLACK:
        height = 12;
        break;

      case STYLE_SMALL:
        height = 9;
        break;
    }

    // Only BOTTOM moves the text vertically; every other anchor treats y as the top.
    if ((anchor & Graphics.BOTTOM) != 0)
      y_ -= height;

    // Centering uses the width from setText, halved by a shift, so a 17-pixel text starts 8 pixels
    // left of x.
    if ((anchor & Graphics.HCENTER) != 0)
      x_ -= (width >> 1);
    else
      if ((anchor & Graphics.RIGHT) != 0)
        x_ -= width;

    int[] symbolOffsets = null;
    int[] letterOffsets = null;

    switch (style)
    {
      case STYLE_BIG:
        symbolOffsets = symbolOffsets0;
        letterOffsets = letterOffsets0;
        break;

      case STYLE_BLACK:
        symbolOffsets = symbolOffsets1;
        letterOffsets = letterOffsets1;
        break;

      case STYLE_SMALL:
        symbolOffsets = symbolOffsets2;
        letterOffsets = letterOffsets2;
        break;

      default:
    }

    Image img = null;
    int xOffset = 0;
    int charWidth = 0;

    for (int i = 0; i < glyphs.length; i++)
    {
      if ((glyphs[i] & 0x80000000) != 0)
      {
        switch (style)
        {
          case STYLE_BIG:
            img = symbolsMode0;
            break;

          case STYLE_BLACK:
            img = symbolsMode1;
            break;

          case STYLE_SMALL:
            img = symbolsMode2;
            break;

          default:
            break;
        }

        xOffset = symbolOffsets[glyphs[i] & 0x7FFFFFFF];
        charWidth = symbolOffsets[(glyphs[i] & 0x7FFFFFFF) + 1] - xOffset;
      }
      else
      {
        switch (style)
        {
          case STYLE_BIG:
            img = glyphsMode0;
            break;

          case STYLE_BLACK:
            img = glyphsMode1;
            break;

          case STYLE_SMALL:
            img = glyphsMode2;
            break;

          default:
            break;
        }
        
        xOffset = letterOffsets[glyphs[i]];
        charWidth = letterOffsets[glyphs[i] + 1] - xOffset;
      }
      
      // Each glyph starts again from the saved clip, because clipRect only narrows the clip and
      // the previous glyph's cell would otherwise hide this one.
      g.setClip(clipX, clipY, clipW, clipH);

      g.clipRect(x_, y_, charWidth, height);
      g.clipRect(0, 0, GameBoard.BOARD_WIDTH, GameBoard.BOARD_HEIGHT);

      // Shifting the strip left by the glyph's offset puts that glyph's left edge at x_, and the
      // cell clip hides its neighbours.
      g.drawImage(img, x_ - xOffset, y_, Graphics.TOP | Graphics.LEFT);

      // Advancing by one less than the glyph width overlaps adjacent glyphs by one column,
      // matching the width sum in setText.
      x_ += charWidth - 1;
    }
      
    g.setClip(clipX, clipY, clipW, clipH);
  }
            
  /**
   * Looks ch up as setText does but without lowercasing, so an uppercase letter matches neither
   * string and is measured as the space.
   */
  public static final int charWidth(char ch, int textStyle)
  {
    int[] symbolOffsets = null;
    int[] letterOffsets = null;

    switch (textStyle)
    {
      case STYLE_BIG:
        symbolOffsets = symbolOffsets0;
        letterOffsets = letterOffsets0;
        break;

      case STYLE_BLACK:
        symbolOffsets = symbolOffsets1;
        letterOffsets = letterOffsets1;
        break;

      case STYLE_SMALL:
        symbolOffsets = symbolOffsets2;
        letterOffsets = letterOffsets2;
        break;

      default:
    }
    
    int ch_index = -1;

    if ((ch_index = "abcdefghijklmnopqrstuvwxyz".indexOf(ch)) >= 0)
      return letterOffsets[ch_index + 1] - letterOffsets[ch_index];

    if ((ch_index = ".,!?:;-0123456789@\u00A9'+ ".indexOf(ch)) < 0)
      ch_index = ".,!?:;-0123456789@\u00A9'+ ".length() - 1;
    
    return symbolOffsets[ch_index + 1] - symbolOffsets[ch_index];
  }
}
