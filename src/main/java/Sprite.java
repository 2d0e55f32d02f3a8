/*
 * Holds one animated, movable sprite whose frames are laid side by side in a strip of 4444 ARGB
 * pixels. setFrame or setFrameFromBank must run first: they read size, clip box and strip width
 * from GameCanvas tables, and paint, collision and center math depend on those values. Motion is
 * either straight, with setDirection or aimAt filling dx and dy for move to add each call, or
 * along an angle, with applyRotation reading a register array shared with the caller. paint draws
 * the entry of frameSequence at sequenceIndex, and nextFrame steps through those entries and
 * wraps.
 */
import com.nokia.mid.ui.DirectGraphics;

public final class Sprite {

  public int width;

  public int height;

  public int posX;

  public int posY;

  /**
   * Offsets into the strip in frame widths; paint skips drawing when the current entry is
   * negative.
   */
  public byte[] frameSequence;

  public int sequenceIndex;

  public int frameIndex;

  public int frameCount;

  public int direction;

  public int dx;

  public int dy;

  /**
   * The constructor keeps the caller's array itself, so register writes here and elsewhere are
   * seen by both sides.
   */
  private int[] registers;

  // Unit vectors scaled by 256 for the 16 directions, stored as x,y pairs.
  private static final short[] directionVelocityTable = {
      0, -256, 98, -237, 181, -181, 237, -98,
      256, 0, 237, 98, 181, 181, 98, 237,
      0, 256, -98, 237, -181, 181, -237, 98,
      -256, 0, -237, -98, -181, -181, -98, -237,
  };

  // Cosine/sine pairs scaled by 256 for 32 angles.
  public final short[] rotationTable = new short[] {
      256, 0, 251, 50,
      237, 98, 213, 142,
      181, 181, 142, 213,
      98, 237, 50, 251,
      0, 256, -50, 251,
      -98, 237, -142, 213,
      -181, 181, -213, 142,
      -237, 98, -251, 50,
      -256, 0, -251, -50,
      -237, -98, -213, -142,
      -181, -181, -142, -213,
      -98, -237, -50, -251,
      0, -256, 50, -251,
      98, -237, 142, -213,
      181, -181, 213, -142,
      237, -98, 251, -50,
  };

  /**
   * Integer halves, so an odd width of 15 gives 7 and the center rounds toward the top-left.
   */
  private int halfWidth;

  private int halfHeight;

  /**
   * The hit box, relative to posX and posY, used by collidesWith and intersectsRect.
   */
  private int clipX;

  private int clipY;

  private int clipW;

  private int clipH;

  /**
   * Selects the drawing transform from GameCanvas.manipulations, and values 1 to 3 also mirror
   * this sprite's hit box when another sprite tests against it.
   */
  public int manipulationIndex;

  public Sprite(int[] registers) {
    this.registers = registers;
  }

  public final void setFrame(
      int frameIndex, int left, int top, int dx, int dy, int frameCount) {
    // dx and dy are set before computeDirection runs below, because that method reads them.
    this.dx = dx;
    this.dy = dy;
    this.frameCount = frameCount;

    this.width = GameCanvas.frameWidths[frameIndex];
    this.height = GameCanvas.frameHeights[frameIndex];

    this.frameIndex = frameIndex;

    // Frames at or past clippedFrameCount have no clip entry, so their hit box is the whole frame.
    if (this.frameIndex < GameCanvas.clippedFrameCount) {
      this.clipX = GameCanvas.frameClips[frameIndex*4+0];
      this.clipY = GameCanvas.frameClips[frameIndex*4+1];
      this.clipW = GameCanvas.frameClips[frameIndex*4+2];
      this.clipH = GameCanvas.frameClips[frameIndex*4+3];
    } else {
      this.clipX = 0;
      this.clipY = 0;
      this.clipW = this.width;
      this.clipH = this.height;
    }

    // Halves must exist before setCenter, which subtracts them, so left and top here name the
    // center point.
    this.halfWidth = this.width/2;
    this.halfHeight = this.height/2;

    direction = computeDirection();

    setCenter(left, top);
    initFrameSequence();
    sequenceIndex = 0;
  }

  public final void setFrameFromBank(
      int frameIndex, int left, int top, int dx, int dy,
      int frameCount, int bankIndex) {
    // Unlike setFrame, this path places left and top as the top-left corner through setPosition
    // and leaves direction as it was. The byte casts keep only the low 8 bits, so 200 becomes -56.
    this.dx = (byte) dx;
    this.dy = (byte) dy;
    this.frameCount = frameCount;
    this.width = GameCanvas.bankFrameWidths[bankIndex][frameIndex];
    this.height = GameCanvas.bankFrameHeights[bankIndex][frameIndex];

    this.frameIndex = (short) frameIndex;

    if (this.frameIndex < GameCanvas.clippedFrameCount) {
      this.clipX = GameCanvas.bankFrameClips[bankIndex][frameIndex*4+0];
      this.clipY = GameCanvas.bankFrameClips[bankIndex][frameIndex*4+1];
      this.clipW = GameCanvas.bankFrameClips[bankIndex][frameIndex*4+2];
      this.clipH = GameCanvas.bankFrameClips[bankIndex][frameIndex*4+3];
    } else {
      this.clipX = 0;
      this.clipY = 0;
      this.clipW = this.width;
      this.clipH = this.height;
    }

    this.halfWidth = (byte) (this.width/2);
    this.halfHeight = (byte) (this.height/2);

    setPosition(left, top);
    initSequenceFromBank(bankIndex);
    sequenceIndex = 0;
  }

  private final void initFrameSequence() {
    // One frame per full width in the strip, with at least one: a 96 pixel strip of 32 pixel
    // frames gives the sequence 0, 1, 2.
    int frameCount;
    if ((frameCount = GameCanvas.stripWidths[frameIndex]/width) <= 0)
      frameCount = 1;
    frameSequence = new byte[frameCount];
    for (byte i = 0; i < frameCount; i++)
      frameSequence[i] = i;
  }

  private final void initSequenceFromBank(int bankIndex) {
    int frameCount;
    if ((frameCount = GameCanvas.bankStripWidths[bankIndex][frameIndex]/width) <= 0)
      frameCount = 1;
    frameSequence = new byte[frameCount];
    for (byte i = 0; i < frameCount; i++)
      frameSequence[i] = i;
  }

  public final void setPosition(int x, int y) {
    posX = x;
    posY = y;
  }


  public final int getRegister(int index) {
    return registers[index];
  }

  /**
   * Like incrementRegister and decrementRegister, this returns the value held before the write.
   */
  public final int exchangeRegister(int index, int value) {
    int temp = registers[index];
    registers[index] = value;

    return temp;
  }

  public final int incrementRegister(int index) {
    int temp = registers[index];
    registers[index]++;
    return temp;
  }

  public final int decrementRegister(int index) {
    int temp = registers[index];
    registers[index]--;
    return temp;
  }

  public final void setClip(int x, int y, int w, int h) {
    this.clipX = x;
    this.clipY = y;
    this.clipW = w;
    this.clipH = h;
  }

  public final int getCenterX() {
    return posX + halfWidth;
  }

  public final int getCenterY() {
    return posY + halfHeight;
  }

  public final void setCenter(int x, int y) {
    posX = x - halfWidth;
    posY = y - halfHeight;
  }

  /**
   * Only the other sprite's manipulationIndex is read, and this sprite's box is never mirrored.
   * The left and right tests differ, strict on one side and inclusive on the other, so boxes that
   * only touch can count as a hit in one order and not the other.
   */
  public final boolean collidesWith(Sprite otherSprite) {
    // The manipulation index decides which axes the other sprite's clip box is mirrored on: 1 mirrors
    // it horizontally, 2 vertically and 3 both, measured from the far edge of its frame.
    switch (otherSprite.manipulationIndex) {
      // Covers index 0 and every value other than 1 to 3.
      default:
        if (this.posX + this.clipX + this.clipW > otherSprite.posX + otherSprite.clipX
            && this.posX + this.clipX <= otherSprite.posX + otherSprite.clipX
              + otherSprite.clipW
            && this.posY + this.clipY + this.clipH > otherSprite.posY + otherSprite.clipY
            && this.posY + this.clipY <= otherSprite.posY + otherSprite.clipY
              + otherSprite.clipH) {
          return true;
        }
        break;

      case 1:

        // Mirrored box example: width 32, clipX 4, clipW 8 gives a box from 20 to 28 past posX
        // instead of 4 to 12.
        if (this.posX + this.clipX + this.clipW > otherSprite.posX + otherSprite.width - otherSprite.clipX - otherSprite.clipW
            && this.posX + this.clipX <= otherSprite.posX + otherSprite.width - otherSprite.clipX
            && this.posY + this.clipY + this.clipH > otherSprite.posY + otherSprite.clipY
            && this.posY + this.clipY <= otherSprite.posY + otherSprite.clipY
            + otherSprite.clipH) {
          return true;
        }
        break;

      case 2:

        if (this.posX + this.clipX + this.clipW > otherSprite.posX + otherSprite.clipX
            && this.posX + this.clipX <= otherSprite.posX + otherSprite.clipX + otherSprite.clipW
            && this.posY + this.clipY + this.clipH > otherSprite.posY + otherSprite.height - otherSprite.clipY - otherSprite.clipH
            && this.posY + this.clipY <= otherSprite.posY + otherSprite.height - otherSprite.clipY) {
          return true;
        }
        break;

      case 3:

        if (this.posX + this.clipX + this.clipW > otherSprite.posX + otherSprite.width - otherSprite.clipX - otherSprite.clipW
            && this.posX + this.clipX <= otherSprite.posX + otherSprite.width - otherSprite.clipX
            && this.posY + this.clipY + this.clipH > otherSprite.posY + otherSprite.height - otherSprite.clipY - otherSprite.clipH
            && this.posY + this.clipY <= otherSprite.posY + otherSprite.height - otherSprite.clipY) {
          return true;
        }
        break;
    }

    return false;
  }

  /**
   * Applies the same edge rules as the unmirrored collidesWith case, with the given rectangle in
   * place of another sprite's box.
   */
  public final boolean intersectsRect(int x, int y, int w, int h) {
    if (this.posX + this.clipX + this.clipW > x
        && this.posX + this.clipX <= x + w
        && this.posY + this.clipY + this.clipH > y
        && this.posY + this.clipY <= y + h) {
      return true;
    }
    return false;
  }

  public final int getCurrentFrame() {
    return frameSequence[sequenceIndex];
  }

  /**
   * Wraps to the first entry, so the sequence loops forever.
   */
  public final void nextFrame() {
    sequenceIndex++;
    if (sequenceIndex >= frameSequence.length) {
      sequenceIndex = 0;
    }
  }

  public final void aimAt(Sprite otherSprite, int speed) {
    setDirection(directionTo(otherSprite), speed);
  }

  public final void setDirection(int direction, int speed) {
    this.direction = direction&15;

    // The table holds x,y pairs, so the direction index is doubled; the result is speed times the
    // unit vector, divided by 256 and rounded down, e.g. speed 4 at direction 2 gives dx 2, dy -3.
    this.dx = speed*directionVelocityTable[this.direction<<1] >> 8;
    this.dy = speed*directionVelocityTable[(this.direction<<1)+1] >> 8;
  }

  /**
   * Measured between the two centers, not the corners.
   */
  public final int directionTo(Sprite otherSprite) {
    return directionOf(this.posX + halfWidth, this.posY + halfHeight,
        otherSprite.posX + otherSprite.halfWidth,
        otherSprite.posY + otherSprite.halfHeight);
  }

  /**
   * Only the ratio of dx to dy matters, so the shift by 2 keeps the angle. When both are zero, the
   * stored direction stays as it was.
   */
  public final int computeDirection() {
    if (dx != 0 || dy != 0)
      direction = directionOf(0, 0, dx << 2, dy << 2);
    return direction;
  }

  // One of 16 directions from the first point to the second: 0 up, 4 right, 8 down, 12 left.
  private static int directionOf(int x1, int y1, int x2, int y2) {
    int dx = x2 - x1;
    int dy = y2 - y1;

    if (dx == 0) {
      if (dy > 0)
        return 8;
      else if (dy < 0)
        return 0;
      else
        return 12;
    }

    // Slope of the vector scaled by 256 and truncated toward zero; y grows downward, so dy above
    // zero points down. Example: dx 10, dy 5 gives 128, which lands in the 171 band and returns 5.
    int vert = (dy<<8)/dx;

    if (dx > 0) {

      if (vert <= 51 && vert >= -51)
        return 4;
      else if (vert <= 171 && vert > 0)
        return 5;
      else if (vert >= -171 && vert < 0)
        return 3;
      else if (vert <= 383 && vert > 0)
        return 6;
      else if (vert >= -383 && vert < 0)
        return 2;
      else if (vert <= 1287 && vert > 0)
        return 7;
      else if (vert >= -1287 && vert < 0)
        return 1;
      else if (vert > 0)
        return 8;

      return 0;
    }

    // Here dx is negative, so the bands point to the left half. Example: dx -10, dy 5 gives -128
    // and returns 11, between left and down.
    if (vert <= 51 && vert >= -51)
      return 12;
    else if (vert <= 171 && vert > 0)
      return 13;
    else if (vert >= -171 && vert < 0)
      return 11;
    else if (vert <= 383 && vert > 0)
      return 14;
    else if (vert >= -383 && vert < 0)
      return 10;
    else if (vert <= 1287 && vert > 0)
      return 15;
    else if (vert >= -1287 && vert < 0)
      return 9;
    else if (vert > 0)
      return 0;
    return 8;
  }

  public final void move() {
    posX += dx;
    posY += dy;
  }

  // Registers: 0 angle, 1 speed, 2 and 3 start point, 5 ticks since the start.
  public final void applyRotation() {
    // The sprite lies speed times ticks pixels from the start: only the table is scaled by 256,
    // and the shift by 8 takes that back. Register 0 must lie in 0..31.
    posX = getRegister(2) + (((getRegister(1)*
        rotationTable[getRegister(0)<<1])*
        getRegister(5))>>8);

    // Example: angle 8 reads 0 and 256, so with speed 2 and tick 3 x stays at the start and y
    // grows by 6.
    posY = getRegister(3) + (((getRegister(1)*
        rotationTable[(getRegister(0)<<1)+1])*
        getRegister(5))>>8);
  }

  /**
   * Squared distance between the two centers, without a square root, so it suits only comparisons
   * against squared limits.
   */
  public final int distanceSquaredTo(Sprite sprite) {
    return (sprite.getCenterX() - posX - this.halfWidth)*(sprite.getCenterX() -
        posX - this.halfWidth) +
        (sprite.getCenterY() - posY - this.halfHeight)*(sprite.getCenterY() -
        posY - this.halfHeight);
  }

  public final void paint(DirectGraphics directGraphics) {
    byte frame = frameSequence[sequenceIndex];
    // Source offset frame*width picks the frame out of the strip, whose full width serves as the
    // row stride.
    if (!this.isOffScreen() && frame >= 0)
      directGraphics.drawPixels(GameCanvas.framePixels[frameIndex],
          true, frame*width, GameCanvas.stripWidths[frameIndex], posX, posY, width, height,
          GameCanvas.manipulations[manipulationIndex], DirectGraphics.TYPE_USHORT_4444_ARGB);
  }

  public final void paintFromBank(
      DirectGraphics directGraphics, int bankIndex) {
    byte frame = frameSequence[sequenceIndex];
    if (!this.isOffScreen() && frame >= 0) {
      // Frames past 14 come from the shared image set.
      if (this.frameIndex > 14)
        directGraphics.drawPixels(GameCanvas.framePixels[frameIndex],
            true, frame*width, GameCanvas.stripWidths[frameIndex], posX, posY, width,
            height, GameCanvas.manipulations[manipulationIndex],
            DirectGraphics.TYPE_USHORT_4444_ARGB);
      else
        directGraphics.drawPixels(GameCanvas.bankPixels[bankIndex][frameIndex],
            true, frame*width, GameCanvas.bankStripWidths[bankIndex][frameIndex], posX, posY, width,
            height, GameCanvas.manipulations[manipulationIndex],
            DirectGraphics.TYPE_USHORT_4444_ARGB);
    }
  }

  /**
   * Off when the sprite lies wholly left of or above 0, or its top-left corner is at or past 176
   * in x or 208 in y.
   */
  public final boolean isOffScreen() {
    return (posX + width < 0) || (posY + height < 0) || (posX >= 176) ||
        (posY >= 208);
  }

  /**
   * Replaces the frameCount passed to setFrame with the real length of the sequence.
   */
  public final void updateFrameCount() {
    this.frameCount = frameSequence.length;
  }
}
