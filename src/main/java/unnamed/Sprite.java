/*
 * Draws animated sprites built from two layer images, with per-frame bounds, a playback sequence
 * and optional child sprites drawn at offsets. setData supplies the sequence, bounds and child
 * tables. step, advance and setSequencePos move through the sequence, and draw, drawFrame and
 * drawFrameAt each render one entry. A frame is drawn either as the Image under a clip, or, when
 * mirrored is set, from ARGB buffers that cacheImages fills and applyAlpha tints; the clip areas
 * live in a static table that initClipRects and setClipRect fill.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{

  /**
   * Indexed by layer; cacheImages reads slots 0 and 1, so the array needs at least two entries.
   */
  public Image[] frames;
  public boolean initialized = false;
  public int alpha = 255;
  public boolean mirrored = false;
  public int frameWidth;
  public int width;
  public int height;
  private int frameIndex;
  /**
   * Maps each sequence position to a frame index into frameBounds.
   */
  private byte[] frameSequence;
  private int direction;
  private int sequencePos;
  private int sequenceLength;
  private int layer;
  
  /**
   * One row per frame index. [0] and [1] shift the layer 0 or layer 1 image left and [2] shifts it
   * up; [3] and [4] give the x and [5] the y of the visible box relative to the draw point, for
   * each layer; [6] and [7] give the box's width and height.
   */
  public int [][]frameBounds;
  /**
   * One row per sequence position: [0],[1] offset the sprite's own frame, and [3],[4] offset the
   * child. [5] is the child's frame number, or -1 to reuse this position, and a nonzero [2] draws
   * the child alone.
   */
  private  int [][] sequenceOffsets;  
  /**
   * One ARGB copy per layer image, each one scan line taller than frames[0].
   */
  public int [][] argbBuffers;
  /**
   * Six ints per slot: left, top, width, height, right, bottom.
   */
  public static int[][] clipRects;
  
  private Sprite[] children;
  
  public static int FORWARD = 1;
  public static int BACKWARD = -1;
  public static int NONE = 0;
  public static int FLIPPED = 1;
  
  public Sprite(Image[] images, int width, int height)
  {
    direction = 1;
    sequencePos = 0;
    layer = 0;   
    this.width = width;
    this.height = height;
    frames = images;
  }

  public void setData(byte[] frameSeq, int seqLength, int[][] frmBounds, Sprite[] kids, int[][] offsets)
  {
    this.frameSequence = frameSeq;
    this.sequenceOffsets = offsets;
    // frameSeq must hold at least one entry, and the sprite starts on that first frame.
    this.frameIndex = frameSequence[0];
    this.sequenceLength = seqLength;
    this.frameBounds = frmBounds; 
    this.children = kids;
  }

  public void cacheImages(int depth)
  {
    if(frames[0] != null)
    {
      initialized = true;
      this.frameWidth = frames[0].getWidth();
      // frames[1] is read into a buffer sized from frames[0], so it must not be larger.
      int length = frames[0].getWidth() * (frames[0].getHeight() + 1);
      argbBuffers = new int [2][];
      argbBuffers[0] = new int[length];
      frames[0].getRGB(argbBuffers[0], 0, frames[0].getWidth(), 0, 0, frames[0].getWidth(), frames[0].getHeight());
      if(frames[1] != null)
      {
        argbBuffers[1] = new int[length];
        frames[1].getRGB(argbBuffers[1], 0, frames[1].getWidth(), 0, 0, frames[1].getWidth(), frames[1].getHeight());
      }
      // alpha still holds the old value here, so applyAlpha skips the work when depth equals it,
      // for example 255 on a fresh sprite.
      applyAlpha(depth);
      this.alpha = depth;
    }
  }

  public void applyAlpha(int depth)
  {
    if(!initialized||depth==alpha)
      return;
    // Every pixel that is not fully transparent gets alpha depth. For depth 128 the mask is
    // 0x80FFFFFF, and 0x40123456 becomes 0xFF123456, then 0x80123456. Fully transparent pixels
    // stay clear, and depth 0 leaves every pixel transparent, so later calls skip them all.
    int mask = depth << 24 & 0xff000000 | 0xffffff;
    if(argbBuffers[0] != null)
      for(int j = 0; j < argbBuffers[0].length; j++)
      {
        if((argbBuffers[0][j] & 0xff000000) != 0)
        {
          argbBuffers[0][j] |= 0xff000000;
          argbBuffers[0][j] &= mask;
        }
      }

    if(argbBuffers[1] != null)
      for(int k = 0; k < argbBuffers[1].length; k++)
      {
        if((argbBuffers[1][k] & 0xff000000) != 0)
        {
          argbBuffers[1][k] |= 0xff000000;
          argbBuffers[1][k] &= mask;
        }
      }

    alpha = depth;
  }

  public void setMirrored(boolean mirror)
  {
    // Has an effect only after cacheImages, because the mirrored path draws from the ARGB buffers.
    if(initialized)
    {
      mirrored = mirror;
    }
  }

  public void draw(Graphics g, int posX, int posY, int clip) 
  {
    if(children[sequencePos] != null)
    {
      int offset = sequenceOffsets[sequencePos][3];
      if(layer == FLIPPED)
        offset *= -1;
      children[sequencePos].drawFrameAt(g,
                                        posX + offset, 
                                        posY + sequenceOffsets[sequencePos][4], 
                                        sequenceOffsets[sequencePos][5] == -1 ? sequencePos : sequenceOffsets[sequencePos][5], 
                                        layer, clip);
      if(sequenceOffsets[sequencePos][2] != 0)
        return;
    }
    
    int posx = posX + sequenceOffsets[sequencePos][0];
    int posy = posY + sequenceOffsets[sequencePos][1];
    if(mirrored)
    {
      // Gives the start index of the visible box in the ARGB buffer. This is the same pixel that
      // drawImage below places at the box's corner, so both paths show the same region.
      int offset = (frameBounds[frameIndex][2] + frameBounds[frameIndex][5]) * frameWidth + (frameBounds[frameIndex][layer] + frameBounds[frameIndex][3 + layer]);
      drawRGBClipped(g, argbBuffers[layer], offset, frameWidth, 
                     posx + frameBounds[frameIndex][3 + layer], 
                     posy + frameBounds[frameIndex][5], 
                     frameBounds[frameIndex][6], 
                     frameBounds[frameIndex][7], clip);
    } else
    {
      // A negative clip index clips to the frame box alone. Otherwise the box is intersected with
      // that clip slot, and drawing is skipped if the two do not meet.
      if(clip<0) {
        g.setClip(posx + frameBounds[frameIndex][3 + layer], 
                  posy + frameBounds[frameIndex][5], 
                  frameBounds[frameIndex][6], 
                  frameBounds[frameIndex][7]);
      } else if(!clipTo(g,clip,
                  posx + frameBounds[frameIndex][3 + layer], 
                  posy + frameBounds[frameIndex][5], 
                  frameBounds[frameIndex][6], 
                  frameBounds[frameIndex][7])) {
                return;
        }
      // Anchor 20 is TOP | LEFT; the image is shifted so that only the box region falls inside the
      // clip.
      g.drawImage(frames[layer], posx - frameBounds[frameIndex][layer], posy - frameBounds[frameIndex][2], 20);
    }
  }

 public void drawFrame(Graphics g, int posX, int posY, int frameNo, int clip) {
    // frameNo is a sequence position and is turned into a frame index through frameSequence.
    int fIndex = frameSequence[frameNo];
    if(children[frameNo] != null)
    {
      int offset = sequenceOffsets[frameNo][3];
      if(layer == FLIPPED)
        offset *= -1;
      children[frameNo].drawFrameAt(g,
                                    posX + offset,
                                    posY + sequenceOffsets[frameNo][4],
                                    sequenceOffsets[frameNo][5] == -1 ? frameNo : sequenceOffsets[frameNo][5],
                                    layer, clip);
      if(sequenceOffsets[frameNo][2] != 0)
        return;
    }
    
    int posx = posX + sequenceOffsets[frameNo][0];
    int posy = posY + sequenceOffsets[frameNo][1];
    if(mirrored)
    {
      int offset = (frameBounds[fIndex][2] +
                    frameBounds[fIndex][5]) *
                    frameWidth +
                    (frameBounds[fIndex][layer] +
                    frameBounds[fIndex][3 + layer]);
      drawRGBClipped(g, argbBuffers[layer], offset, frameWidth,
                     posx + frameBounds[fIndex][3 + layer],
                     posy + frameBounds[fIndex][5],
                     frameBounds[fIndex][6],
                     frameBounds[fIndex][7], clip);
    } else
    {
      if(clip<0) {
        g.setClip(posx + frameBounds[fIndex][3 + layer],
                  posy + frameBounds[fIndex][5],
                  frameBounds[fIndex][6],
                  frameBounds[fIndex][7]);
      } else if(!clipTo(g,clip,
                  posx + frameBounds[fIndex][3 + layer],
                  posy + frameBounds[fIndex][5],
                  frameBounds[fIndex][6],
                  frameBounds[fIndex][7])) {
                return;
        }
      g.drawImage(frames[layer], posx - frameBounds[fIndex][layer], posy - frameBounds[fIndex][2], 20);
    }
 }
 
 // Draws a frame on an explicit layer; frames past the sequence end fall back to frame 0
 public void drawFrameAt(Graphics g, int posX, int posY, int frameNo,
                         int layerNum, int clip) {
  byte fInd=0;
  if(frameNo < frameSequence.length) {
    fInd= frameSequence[frameNo];
  }   
  else {
    fInd = 0;
    frameNo = 0;
  }
  if(children[frameNo] != null)
  {
    int offset = sequenceOffsets[frameNo][3];
    if(layerNum == 1)
      offset *= -1;
    children[frameNo].drawFrameAt(g,
                          posX + offset,
                          posY + sequenceOffsets[frameNo][4],
                          sequenceOffsets[frameNo][5] == -1 ? frameNo : sequenceOffsets[frameNo][5],
                          layerNum, clip);
    if(sequenceOffsets[frameNo][2] != 0)
      return;
  }
  int posx;
  if(layerNum==1){
    // On layer 1 the own-frame x offset is negated as well, unlike in draw and drawFrame.
    posx =  posX + sequenceOffsets[frameNo][0]*-1;
  } else {
    posx = posX + sequenceOffsets[frameNo][0];
  }
  int posy = posY + sequenceOffsets[frameNo][1];
  if(mirrored)
  {
    int offset = (frameBounds[fInd][2] + frameBounds[fInd][5]) * frameWidth + (frameBounds[fInd][layerNum] + frameBounds[fInd][3 + layerNum]);
    drawRGBClipped(g, argbBuffers[layerNum], offset, frameWidth, 
                   posx + frameBounds[fInd][3 + layerNum], 
                   posy + frameBounds[fInd][5],                   
                   frameBounds[fInd][6], 
                   frameBounds[fInd][7], clip);
  } else
  {
    if(clip<0) {
    g.setClip(posx + frameBounds[fInd][3 + layerNum],
              posy + frameBounds[fInd][5],
              frameBounds[fInd][6],
              frameBounds[fInd][7]);
    } else if(!clipTo(g,clip,
                   posx + frameBounds[fInd][3 + layerNum],
                   posy + frameBounds[fInd][5],                   
                   frameBounds[fInd][6], 
                   frameBounds[fInd][7])) {
            return;
    }
    g.drawImage(frames[layerNum], posx - frameBounds[fInd][layerNum], posy - frameBounds[fInd][2], 20);
  }

  }

  public static void drawRGBClipped(Graphics g, int[] argb_data, int offset, int scan_length, int x, int y, int width, int height, int clip)
  {    
    // The right and bottom edges are taken before any crop. The test below rejects only boxes that
    // lie wholly outside, so a box that just touches an edge still counts as inside.
    int bottomx = x + width;
    int bottomy = y + height;        
    
    if( bottomx < clipRects[clip][0] || x > clipRects[clip][4] || 
        bottomy < clipRects[clip][1] || y > clipRects[clip][5] )
    // means totally outside the clip area
    return; 
    
    g.setClip(clipRects[clip][0], clipRects[clip][1], clipRects[clip][2], clipRects[clip][3]);
    
    // Cropping the left edge moves offset by the cut columns and cropping the top edge by whole
    // scan lines; the drawing then starts at the clip's edge.
    if( x < clipRects[clip][0] )
    {
     offset += clipRects[clip][0] - x;
     width  -= clipRects[clip][0] - x;
     x = clipRects[clip][0];
    }
    
    // Trace with left 10, right 22 and a box at x 5, width 20: the left crop moves offset by 5 and
    // leaves x 10, width 15. The right crop then removes 25 - 22 = 3, so the box ends at 22.
    if( bottomx >= clipRects[clip][4] )
     width  -= bottomx - clipRects[clip][4];
    
    if( y < clipRects[clip][1] )
    {
     offset += scan_length * (clipRects[clip][1] - y);
     height -= clipRects[clip][1] - y;
     y = clipRects[clip][1];
    }
    
    if( bottomy > clipRects[clip][5] )
     height -= bottomy - clipRects[clip][5]; 
    
    // The final true makes drawRGB blend by each pixel's alpha, the value applyAlpha sets.
    g.drawRGB(argb_data, offset, scan_length, x, y, width, height, true);    
  }
  /**
   * Returns false and leaves the clip unchanged when the box misses the slot; otherwise it leaves
   * the clip set to their intersection.
   */
  public static boolean clipTo(Graphics g,int clip,int l,int t,int w,int h) {
    if( l+w< clipRects[clip][0] || l > clipRects[clip][4] ||
        t+h < clipRects[clip][1] || t > clipRects[clip][5] )
    return false;
    g.setClip(clipRects[clip][0], clipRects[clip][1], clipRects[clip][2], clipRects[clip][3]);    
    g.clipRect(l,t,w,h);
    return true;
  }
  public int getMaxIndex()
  {
    return frameSequence.length - 1;
  }

  public int getFrameBound(int pos, int sequence)
  {
    return frameBounds[frameSequence[sequence]][pos];
  }
  
  
  public void setFrameBound(int boundId,int frmIdx,int boundVal) {
    // Writes the shared frameBounds row, so every sequence position mapped to the same frame index
    // sees the change.
    frameBounds[frameSequence[frmIdx]][boundId] = boundVal;
  }

  public int advance(int index, int direction)
  {
    // direction is set to dir first, so step always takes the plain move: advance(4, FORWARD) with
    // length 5 returns 0.
    sequencePos = index;
    this.direction = direction;
    step(direction);
    return sequencePos;
  }

  public void step(int dir)
  {
    if(direction!=dir)
    {
      direction = dir;
      // A change of direction restarts rather than moves: a switch to FORWARD jumps to the last
      // position, and any other direction to position 0.
      sequencePos = direction != FORWARD ? 0 : sequenceLength - 1;
    } else
    {
      // Wrapping happens at whichever end comes first, sequenceLength or the array length; with
      // direction NONE the position stays where it is.
      sequencePos += direction;
      if(sequencePos < 0)
        sequencePos = sequenceLength - 1;
      else
      if(sequencePos == sequenceLength || sequencePos == frameSequence.length)
      {
        sequencePos = 0;
      }
    }
    frameIndex = frameSequence[sequencePos];
  }

  public void setSequencePos(int seqPos)
  {
    // No range check here; a position outside frameSequence throws ArrayIndexOutOfBoundsException.
    sequencePos = seqPos;
    frameIndex = frameSequence[sequencePos];
  }

  public static void initClipRects(int count) {
      clipRects = new int[count][6];
  }
  
  public static void setClipRect(int clipNo,int clx,int cly,int clw,int clh) {
      clipRects[clipNo][0]=clx;
      clipRects[clipNo][1]=cly;
      clipRects[clipNo][2]=clw;
      clipRects[clipNo][3]=clh;
      // Right and bottom are computed once here for the hit tests in drawRGBClipped and clipTo.
      clipRects[clipNo][4]=clx+clw;
      clipRects[clipNo][5]=cly+clh;
  }
  public static void applyClip(Graphics g,int clipNo) {
      // A negative index, which the draw methods treat as no clip, falls back to slot 0 here.
      if(clipNo<0) {
          clipNo=0;
      }
      g.setClip(clipRects[clipNo][0],clipRects[clipNo][1],clipRects[clipNo][2],clipRects[clipNo][3]);
  }
  public static int[] getClipRect(int clipNo){
      if(clipNo<0) {
          clipNo=0;
      }
      // Returns the live row, so writing into it changes the slot without updating its right and
      // bottom.
      return clipRects[clipNo];
  }
  


}
