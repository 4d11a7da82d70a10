package unnamed;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Image;

/**
 * Screen-wide art and the Nokia graphics of the frame being drawn.
 */
public final class GameScreen {
    public static DirectGraphics directGraphics;
    public static Image bgImage = Geometry.loadImage("bg");
    // window frame art
    public static Image[] cornerImages = {Geometry.loadImage("corner")};
    public static Image[] verticalEdgeImages = {Geometry.loadImage("edge_v")};
    public static Image[] horizontalEdgeImages = {Geometry.loadImage("edge_h")};
}
