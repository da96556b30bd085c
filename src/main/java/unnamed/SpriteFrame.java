/*
 * Draws one frame cut from its owner's image. It clips a box of width by the owner's height at (x,
 * y), draws the whole image shifted by the frame's offsets so only this frame shows, restores the
 * owner's clip, and returns the x where the next frame starts.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteFrame {
  public int width;
  
  public int offsetX, offsetY;
  
  public BitmapFont owner;
  
  public SpriteFrame(BitmapFont owner, int offsetX, int offsetY, int width) {
    this.owner = owner;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.width = width;
  }
  
  public final int drawFrame(Graphics g, int x, int y, boolean visible) {
    if (!visible)
      return x + this.width; 
    if (this.owner.useClipRect) {
      g.clipRect(x, y, this.width, this.owner.height);
    } else {
      g.setClip(x, y, this.width, this.owner.height);
    } 
    g.drawImage(this.owner.sprite.image, x - this.offsetX, y - this.offsetY, 20);
    g.setClip(this.owner.clipX, this.owner.clipY, this.owner.clipWidth, this.owner.clipHeight);
    return x + this.width;
  }
}
