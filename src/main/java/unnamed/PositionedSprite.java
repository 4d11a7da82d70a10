/*
 * Keeps an x/y position for an ActionPlayer and draws its current action and sequence frame
 * through the inherited drawPosed, mirrored whenever facing is -1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PositionedSprite extends ActionPlayer {
    private int posX;
    private int posY;

    public PositionedSprite(Level level, int x, int y) {
        super(level);
        this.posX = x;
        this.posY = y;
    }

    public PositionedSprite(Level level, int x, int y, int initAction) {
        super(level);
        this.posX = x;
        this.posY = y;
        this.selectAction(initAction);
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public final void drawRelative(Graphics g, short[] ademPerPic) {
        boolean mirror = super.facing == -1;
        // Subtracts the Viewport offsets, so the stored position is in world coordinates; render
        // below draws at the unshifted position and passes no per-picture array.
        this.drawPosed(g, super.actionId, super.sequenceIndex, this.posX - Viewport.offsetX, this.posY - Viewport.offsetY, mirror, ademPerPic);
    }

    public final void render(Graphics g) {
        boolean mirror = super.facing == -1;
        this.drawPosed(g, super.actionId, super.sequenceIndex, this.posX, this.posY, mirror, (short[]) null);
    }
}
