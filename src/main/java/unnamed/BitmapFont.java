/*
 * Loads a bitmap font from a binary stream, then draws or measures strings with it. load fills the
 * character table and the per-character metrics. indexOfChar maps a character to its table slot by
 * binary search, and drawText, drawAligned and stringWidth all go through it. Only format 1
 * glyphs, stored as horizontal or vertical pixel runs, are painted with fillRect; format 0 data is
 * read and measured but not drawn. Every drawing call returns with no output until a load has
 * succeeded.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont
{
  public int          ascent;
  public int          lineHeight;
  public int          spaceWidth = 5;
  public int          charCount;
  /**
   * Must be sorted ascending, because indexOfChar searches it by halving.
   */
  public char[]       charCodes;                 
  public short[]      charWidths;
  public Image        fontImage;
  public char         newlineChar = '\n';
  public int          format;
  /**
   * Holds pairs of shorts for each character: a start cell inside the glyph box, then a length
   * byte whose bit 7 marks a vertical run.
   */
  public short[][]    glyphRuns;
  public int          color;
  public int          letterSpacing;
  public boolean      loaded;
   
  private int         shadowColor = -1;
   
  public void load(InputStream in)
  {
    try
    {

      DataInputStream dis = new DataInputStream(in);
      format = dis.readUnsignedByte();
      charCount = dis.readShort();
      charCodes = new char[charCount];
      for(int j = 0; j < charCount; j++)
        charCodes[j] = dis.readChar();
      ascent = dis.readShort();
      lineHeight = dis.readShort();
      if(format == 0)
      {
        byte flags = dis.readByte();
        // Format 0 keeps three shorts per character, and stringWidth uses the third as the advance
        // width. Each flag bit chooses whether its slot is read as a short or as a signed byte.
        charWidths = new short[charCount * 3];
        for(int j = 0; j < charWidths.length; j += 3)
        {
          charWidths[j] = dis.readShort();
          if((flags & 1) != 0)
            charWidths[j] = dis.readShort();
          else
            charWidths[j] = dis.readByte();
          if((flags & 2) != 0)
            charWidths[j + 1] = dis.readShort();
          else
            charWidths[j + 1] = dis.readByte();
          if((flags & 4) != 0)
            charWidths[j + 2] = dis.readShort();
          else
            charWidths[j + 2] = dis.readByte();
        }             

      } else if(format == 1)
      {
        color = dis.readInt();
        charWidths = new short[charCount];
        for(int i = 0; i < charCount; i++)
          charWidths[i] = (short)dis.readUnsignedByte(); 

        glyphRuns = new short[charCount][];
        // Chooses whether run counts and start cells take 16 bits or one unsigned byte; run
        // lengths always take one byte.
        boolean shortValues = dis.readBoolean();
        for(int j = 0; j < charCount; j++)
        {
          int glyphRunCount = shortValues ? dis.readShort() : dis.readUnsignedByte();
          glyphRuns[j] = new short[glyphRunCount * 2];

          for(int k = 0; k < glyphRunCount; k++)
          {
            if(shortValues) {
                glyphRuns[j][2 * k] = dis.readShort();
            } else {
                glyphRuns[j][2 * k] = (short)(dis.readUnsignedByte() & 255);
            }              
              glyphRuns[j][2 * k + 1] = (short)(dis.readUnsignedByte() & 255);
          } 

        }

      }
      // Reached only if every read succeeded, so a truncated stream leaves loaded false and the
      // draw methods do nothing.
      loaded = true;

    }catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public int indexOfChar(char c)
  {
    int idx = -1;
    if(c < charCodes[0] || c > charCodes[charCount - 1]) {
        return idx;
    } else {
      int min = 0;
      int max = charCount;
      do
      {
        int center = min + (max - min) / 2;
        if(charCodes[center] == c)
        {
          idx = center;
          break;
        }
        // The search stops when the window can no longer shrink. Example with codes A and C and c
        // = B: center 1 holds C, so max becomes 1; center 0 then equals min, and -1 is returned.
        if(min == max || center == min || center == max)
          break;
        if(c > charCodes[center])
          min = center;
        else
          max = center;
      }while(true);
      return idx;
    }
  }

  public void drawText(Graphics g,String text,int offx,int offy)
  {
    if(g==null||format==0&&fontImage==null||!loaded||text==null)
      return;
    int xpos = offx;
    int ypos = offy;
    for(int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if(c == ' ')
      {
        xpos += spaceWidth;
      } else
      {
        int charIndex = indexOfChar(c);
        if(charIndex == -1)
          continue;
        if(format == 0)
        {
          continue; // format 0 glyphs are not drawn
        }
        if(format == 1)
        {
          g.setColor(color);
          int offset = glyphRuns[charIndex].length;
          int glyphWidth = charWidths[charIndex];
          // With a shadow colour set, each run is first painted as a strip one pixel larger on
          // every side, so the glyph pass below lands on top of it.
          if(shadowColor != -1)
          {
            for(int j = 0; j < offset; j += 2)
            {
              // The start cell is a row-major index in a box glyphWidth wide. With width 6 and
              // start 14, x is 2 and y is 2; a length byte of 0x83 then means a vertical run 3
              // pixels tall.
              int x = glyphRuns[charIndex][j] % glyphWidth;
              int y = glyphRuns[charIndex][j] / glyphWidth;
              short len = glyphRuns[charIndex][j + 1];
              int vert = len >> 7 & 1;
              len &= 127;
              g.setColor(shadowColor);
              if(vert != 0)
                g.fillRect(xpos + x - 1, ypos + y - 1, 3, len + 2);
              else
                g.fillRect(xpos + x - 1, ypos + y - 1, len + 2, 3);
              g.setColor(color);
            }

          }
          for(int j = 0; j < offset; j += 2)
          {
            int x = glyphRuns[charIndex][j] % glyphWidth;
            int y = glyphRuns[charIndex][j] / glyphWidth;
            short len = glyphRuns[charIndex][j + 1];
            int vert = len >> 7 & 1;
            len &= 127;
            if(vert != 0)
              g.fillRect(xpos + x, ypos + y, 1, len);
            else
              g.fillRect(xpos + x, ypos + y, len, 1);
          }

          xpos += charWidths[charIndex] + letterSpacing;
        }
      }
    }

  }

  public void drawAligned(Graphics g,String text,int posx,int posy,int alignment)
  {
    if(format==0 && fontImage == null||!loaded||text==null)
      return;
    int width = stringWidth(text);
    // The alignment bits match the Graphics anchors HCENTER 1, RIGHT 8, VCENTER 2 and BOTTOM 32,
    // so a 40-pixel string centred at x 100 starts at 80. With none of these bits set, the point
    // stays the top-left corner.
    if((alignment & 1) != 0)
      posx -= width >> 1;
    else
    if((alignment & 8) != 0)
      posx -= width;
    if((alignment & 2) != 0)
      posy -= lineHeight >> 1;
    else
    if((alignment & 32) != 0)
      posy -= lineHeight;
    drawText(g,text,posx,posy);
  }

  public int stringWidth(String s)
  {
    int width = 0;
    for(int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if(c == ' ')
      {
        width += spaceWidth;
      } else
      {
        int charIndex = indexOfChar(c);
        if(charIndex == -1)
        {
          // Carriage return and line feed add no width, so a multi-line string measures as its
          // lines laid end to end.
          if(c != '\r' && c != '\n')
          {
            width += spaceWidth << 1; // unknown characters count as two spaces
            width += letterSpacing;
          }
        } else
        {
          // A shadowed glyph adds 2 pixels for the strip that overhangs it by one pixel on each
          // side.
          width += (format == 0 ? charWidths[charIndex * 3 + 2] : charWidths[charIndex]) + letterSpacing + (shadowColor == -1 ? 0 : 2);
        }
      }
    }

    return width;
  }

  public int getLineHeight()
  {
    return lineHeight;
  }

  public void setNewlineChar(char c)
  {
    newlineChar = c;
  }
  
  public void setColor(int c) {
      color=c;
  }

}
