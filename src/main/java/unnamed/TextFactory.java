package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Texts and fonts. The formats of the game's fonts and text packs are not known, so this version
 * draws with the device's system font and makes every text from its id: text 579 reads "579".
 * Text packs are only marked loaded or not. Values put into a text (formatInt, insertText,
 * formatText) follow it, each after a space, since an id text has no place marked for them.
 */
public final class TextFactory
{

  /**
   * number of languages to choose from: the five of the title's language menu; the id texts are
   * the same in every language
   */
  public static int header = 5;

  /** font of each font id (0 to 6); the same system font for all */
  public static Font[] fontData;

  /**
   * Line count that draws every line of a wrapped text, whatever its length: the callers pass it
   * as the count of drawWrappedText.
   */
  public static int wrappedLines = Integer.MAX_VALUE;

  /**
   * colour of each font id (the game's fonts carried their own colours): 1 and 2 stand on white,
   * light boxes and mauve, so black; 0 also on the wardrobe's dark ground and the shaded pause
   * menu, so a blue that reads on all of these; 3 and 4 (the main menu's title, on mauve) and the
   * unused 5 and 6 white
   */
  private static final int[] TEXT_COLORS = { 0x0050ff, 0x000000, 0x000000, 0xffffff, 0xffffff, 0xffffff, 0xffffff };

  /** loaded flag per text pack id; the game uses ids 3 to 12 */
  private static boolean[] s_Loaded = new boolean[13];

  /** font chosen by useFont */
  private static Font s_Font;

  /** language chosen by setLanguage */
  private static int s_Language;

  /** start and end of each line of the last wrap */
  private static int[] s_LineStart = new int[16];
  private static int[] s_LineEnd = new int[16];

  /** Makes the fonts; called once, at start-up. */
  public static void loadFonts()
  {
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    TextFactory.fontData = new Font[7];
    for (int i = 0; i < 7; ++i)
    {
      TextFactory.fontData[i] = font;
    }
    TextFactory.s_Font = font;
  }

  public static void loadPack(int id)
  {
    TextFactory.s_Loaded[id] = true;
  }

  public static boolean isLoaded(int id)
  {
    return TextFactory.s_Loaded[id];
  }

  public static void unloadPack(int id)
  {
    TextFactory.s_Loaded[id] = false;
  }

  /** Chooses the font that getFontHeight measures. */
  public static void useFont(int font)
  {
    TextFactory.s_Font = TextFactory.fontData[font];
  }

  /** line height of the font chosen by useFont */
  public static int getFontHeight()
  {
    return TextFactory.s_Font.getHeight();
  }

  public static int getLineHeight(int font)
  {
    return TextFactory.fontData[font].getHeight();
  }

  /**
   * Language to use, given the saved one: a saved language in range is used as it is. Otherwise
   * the first language is meant but not yet chosen by the player, which is returned as -1 - 0.
   */
  public static int getStyle(int saved)
  {
    if (saved >= 0 && saved < TextFactory.header)
    {
      return saved;
    }
    return -1;
  }

  public static void setLanguage(int language)
  {
    TextFactory.s_Language = language;
  }

  /** a new text object holding text id */
  public static TextLabel newText(int id)
  {
    TextLabel text = new TextLabel();
    TextFactory.setString(text, String.valueOf(id));
    return text;
  }

  /** Puts text id into label (a new label when label is null) and returns it. */
  public static TextLabel reuseText(int id, TextLabel label)
  {
    if (label == null)
    {
      label = new TextLabel();
    }
    TextFactory.setString(label, String.valueOf(id));
    return label;
  }

  /** a new text: text id with the number value put in */
  public static TextLabel formatInt(int id, int value)
  {
    TextLabel text = new TextLabel();
    TextFactory.setString(text, id + " " + value);
    return text;
  }

  /** a new text showing the number value */
  public static TextLabel numberText(int value)
  {
    TextLabel text = new TextLabel();
    TextFactory.setString(text, String.valueOf(value));
    return text;
  }

  /** a new text: template with s put in */
  public static TextLabel insertText(TextLabel template, String s)
  {
    TextLabel text = new TextLabel();
    TextFactory.setString(text, template.toString() + " " + s);
    return text;
  }

  /** a new text: template with each of parts put in, in order */
  public static TextLabel formatText(TextLabel template, TextLabel[] parts)
  {
    StringBuffer buf = new StringBuffer();
    buf.append(template.toString());
    for (int i = 0; i < parts.length; ++i)
    {
      buf.append(' ');
      buf.append(parts[i].toString());
    }
    TextLabel text = new TextLabel();
    TextFactory.setString(text, buf.toString());
    return text;
  }

  /** a new text: a followed by b */
  public static TextLabel concat(TextLabel a, TextLabel b)
  {
    TextLabel text = new TextLabel();
    TextFactory.setString(text, a.toString() + b.toString());
    return text;
  }

  /** a new text: label followed by s; label is left as it is */
  public static TextLabel appendString(TextLabel label, String s)
  {
    TextLabel text = new TextLabel();
    TextFactory.setString(text, label.toString() + s);
    return text;
  }

  /** true when both are null, or both hold the same text */
  public static boolean same(TextLabel a, TextLabel b)
  {
    if (a == null || b == null)
    {
      return a == b;
    }
    return a.toString().equals(b.toString());
  }

  public static short getChar(TextLabel label, int index)
  {
    return (short) label.chars[index];
  }

  public static void setChar(TextLabel label, int index, short c)
  {
    label.chars[index] = (char) c;
  }

  public static int getTextWidth(TextLabel label, int font)
  {
    return TextFactory.fontData[font].charsWidth(label.chars, 0, label.length);
  }

  /**
   * Number of lines of label broken into lines at most width wide in font (a word wider than that
   * keeps a line of its own). id is the caller's key for the text; the lines are worked out anew on
   * each call, so it is not used.
   */
  public static int wrapText(TextLabel label, int id, int width, int font)
  {
    return TextFactory.wrap(label, width, TextFactory.fontData[font]);
  }

  /**
   * Draws label at x, y in font; anchor takes the Graphics anchor bits, and VCENTER (2) as well,
   * which centres the line on y.
   */
  public static void drawText(int x, int y, TextLabel label, int font, int anchor)
  {
    TextFactory.drawChars(label.chars, 0, label.length, x, y, font, anchor);
  }

  /**
   * Draws lineCount lines of label, from line firstLine on, as wrapText breaks it: each line at x
   * with anchor, the first at y and each next one a line height lower. A lineCount past the last
   * line (wrappedLines) draws all the rest. id as in wrapText.
   */
  public static void drawWrappedText(TextLabel label, int id, int width, int font, int firstLine, int lineCount, int x, int y, int anchor)
  {
    Font textFont = TextFactory.fontData[font];
    int lines = TextFactory.wrap(label, width, textFont);
    for (int i = 0; i < lineCount && firstLine + i < lines; ++i)
    {
      int line = firstLine + i;
      TextFactory.drawChars(label.chars, TextFactory.s_LineStart[line], TextFactory.s_LineEnd[line] - TextFactory.s_LineStart[line], x, y + i * textFont.getHeight(), font, anchor);
    }
  }

  private static void setString(TextLabel label, String s)
  {
    label.chars = s.toCharArray();
    label.length = label.chars.length;
  }

  private static void drawChars(char[] chars, int offset, int count, int x, int y, int font, int anchor)
  {
    Font textFont = TextFactory.fontData[font];
    int horizontalAnchor;
    if ((anchor & Graphics.HCENTER) != 0)
    {
      horizontalAnchor = Graphics.HCENTER;
    }
    else if ((anchor & Graphics.RIGHT) != 0)
    {
      horizontalAnchor = Graphics.RIGHT;
    }
    else
    {
      horizontalAnchor = Graphics.LEFT;
    }
    int verticalAnchor;
    if ((anchor & Graphics.VCENTER) != 0)
    {
      y -= textFont.getHeight() >> 1;
      verticalAnchor = Graphics.TOP;
    }
    else if ((anchor & Graphics.BASELINE) != 0)
    {
      verticalAnchor = Graphics.BASELINE;
    }
    else if ((anchor & Graphics.BOTTOM) != 0)
    {
      verticalAnchor = Graphics.BOTTOM;
    }
    else
    {
      verticalAnchor = Graphics.TOP;
    }
    Graphics g = Device.graphics;
    g.setFont(textFont);
    g.setColor(TextFactory.TEXT_COLORS[font]);
    g.drawChars(chars, offset, count, x, y, horizontalAnchor | verticalAnchor);
  }

  /** Breaks label into lines (s_LineStart, s_LineEnd) at spaces and '\n'; returns the count. */
  private static int wrap(TextLabel label, int width, Font textFont)
  {
    char[] chars = label.chars;
    int end = label.length;
    int lines = 0;
    int pos = 0;
    while (pos < end)
    {
      int lineEnd = pos;
      int next = pos;
      // take words while the line stays within width
      while (next < end && chars[next] != '\n')
      {
        int wordEnd = next;
        while (wordEnd < end && chars[wordEnd] != ' ' && chars[wordEnd] != '\n')
        {
          ++wordEnd;
        }
        if (lineEnd > pos && textFont.charsWidth(chars, pos, wordEnd - pos) > width)
        {
          break;
        }
        lineEnd = wordEnd;
        next = wordEnd;
        while (next < end && chars[next] == ' ')
        {
          ++next;
        }
      }
      if (lines == TextFactory.s_LineStart.length)
      {
        int[] grownStarts = new int[lines * 2];
        int[] grownEnds = new int[lines * 2];
        System.arraycopy(TextFactory.s_LineStart, 0, grownStarts, 0, lines);
        System.arraycopy(TextFactory.s_LineEnd, 0, grownEnds, 0, lines);
        TextFactory.s_LineStart = grownStarts;
        TextFactory.s_LineEnd = grownEnds;
      }
      TextFactory.s_LineStart[lines] = pos;
      TextFactory.s_LineEnd[lines] = lineEnd;
      ++lines;
      if (next < end && chars[next] == '\n')
      {
        ++next;
      }
      pos = next;
    }
    return lines;
  }

}
