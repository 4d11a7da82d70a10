/*
 * Draws a tile map through a 256x352 off-screen buffer that wraps in both directions. scrollTo
 * finds the 16-pixel columns and rows that a view at (x, y) covers and draws only the strips that
 * entered since the last call. renderView copies the visible 240x320 part of the buffer to the
 * screen in up to four clipped pieces. When Resources reports 1 or 2 loaded, loadLevel turns on
 * scaled mode: coordinates are mapped onto the level's size, a horizontally repeated background is
 * drawn over the copy, and layer 1 is then drawn straight from the map. The static first/last tile
 * fields carry the drawn window between scrollTo calls.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer {

    public TileMap tileMap;

    public static Graphics bufferGraphics;
    public static Image bufferImage;
    /**
     * 256 is 16 columns of 16 pixels and 352 is 22 rows, which matches the window scrollTo keeps
     * (columns startX..startX+15, rows startY..startY+21).
     */
    public static int bufferWidth, bufferHeight; // 256x352

    public static int scrollOffset;

    /**
     * These indices are compared against the layer loop in drawTiles.
     */
    public static byte layerTiles = 0;
    public static byte layerDecor = 1;
    public static byte layerEvents = 2;

    public MapRenderer(TileMap tileMap) {
        this.tileMap = tileMap;
    }

    public static void createBuffer() {
        bufferWidth = 256;
        bufferHeight = 352;
        bufferImage = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = bufferImage.getGraphics();
    }

    public final void scrollTo(int x, int y, boolean forceRedraw) {
        // In debug output mode the buffer is not kept up to date; renderView draws cell markers
        // directly instead.
        if (Debug.debugOutput) {
            return;
        }
        if (scaled) {
            // The range is map pixel width minus the 240-pixel view, and it falls back to 240 when
            // the two are equal so the division below never divides by zero.
            int rangeX = this.tileMap.pixelWidth - 240 == 0 ? 240 : this.tileMap.pixelWidth - 240;
            int rangeY = this.tileMap.pixelHeight - 320 == 0 ? 320 : this.tileMap.pixelHeight - 320;
            // If pixelWidth is 480 (range 240) and levelWidth is 448 (range 208), x 120 maps to
            // 104.
            x = x * (levelWidth - 240) / rangeX;
            y = y * (levelHeight - 320) / rangeY;
        }

        int minVisibleX = 15;
        int startX;
        // With x 40 the window covers columns 2..17, and with y 0 it covers rows 0..21.
        int endX = (startX = x / 16) + minVisibleX;
        int startY;
        int endY = (startY = y / 16) + 20 + 1;
        // A forced call draws the whole window and records it. The strip checks below then find
        // nothing changed.
        if (forceRedraw) {
            drawTiles(startX, startY, endX, endY);
            MapRenderer.firstTileX = startX;
            MapRenderer.firstTileY = startY;
            MapRenderer.lastTileX = endX;
            MapRenderer.lastTileY = endY;
        }
        // Moving right draws from the old last column + 1 to the new end; moving left draws from
        // the new start to the old first - 1. Going from 2..17 to 3..18 draws column 18 only,
        // across the new rows.
        if ((MapRenderer.firstTileX != startX) || (MapRenderer.lastTileX != endX)) {
            int from;
            int to;
            if (MapRenderer.firstTileX < startX) {
                from = MapRenderer.lastTileX + 1;
                to = endX;
            } else {
                from = startX;
                to = MapRenderer.firstTileX - 1;
            }
            drawTiles(from, startY, to, endY);
            MapRenderer.firstTileX = startX;
            MapRenderer.lastTileX = endX;
        }
        if ((MapRenderer.firstTileY != startY) || (MapRenderer.lastTileY != endY)) {
            int from;
            int to;
            // Rows are handled the same way as columns, over the updated column range, so a
            // diagonal move fills both strips.
            if (MapRenderer.firstTileY < startY) {
                from = MapRenderer.lastTileY + 1;
                to = endY;
            } else {
                from = startY;
                to = MapRenderer.firstTileY - 1;
            }
            drawTiles(startX, from, endX, to);
            MapRenderer.firstTileY = startY;
            MapRenderer.lastTileY = endY;
        }
    }

    /**
     * The range is clamped to the map, so strips beyond an edge shrink or, when start ends up past
     * end, draw nothing.
     */
    private void drawTiles(int mapStartX, int mapStartY, int mapEndX, int mapEndY) {
        int tileWidth = 16;
        int tileHeight = 16;
        int tileIndex = 0;

        if (mapStartX < 0) {
            mapStartX = 0;
        }
        if (mapStartY < 0) {
            mapStartY = 0;
        }
        if (mapEndX >= this.tileMap.columns) {
            mapEndX = this.tileMap.columns - 1;
        }
        if (mapEndY >= this.tileMap.rows) {
            mapEndY = this.tileMap.rows - 1;
        }

        // the buffer wraps around in both directions
        int bufY = mapStartY * tileHeight % bufferHeight;
        for (int y = mapStartY; y <= mapEndY; y++) {

            int bufX = mapStartX * tileWidth % bufferWidth;
            for (int x = mapStartX; x <= mapEndX; x++) {

                // The tile map's defaultLayer limits how many of the three layers are drawn.
                for (int layer = 0; layer < this.tileMap.defaultLayer; layer++) {
                    int cellIndex = y * this.tileMap.columns + x;
                    if (layer == layerTiles) {
                        // Values below -1 are read as unsigned bytes, so -2 becomes 254. A value
                        // of -1 stays and is skipped as empty.
                        if ((tileIndex = this.tileMap.layer0[cellIndex]) < -1) {
                            tileIndex &= 0xFF;
                        }
                    } else if (layer == layerDecor) {
                        if ((tileIndex = this.tileMap.layer1[cellIndex]) < -1) {
                            tileIndex &= 0xFF;
                        }
                    } else if (layer == layerEvents) {
                        tileIndex = this.tileMap.getTileType(x, y);
                    }
                    if (tileIndex >= 0) {
                        if (layer == 0) {
                            try {
                                // spriteExtra holds two bytes per tile (sprite index, flip).
                                // spriteData holds two per sprite (sheet in TileMap.actors,
                                // frame).
                                int spriteIndex = this.tileMap.spriteExtra[tileIndex << 1] & 0xFF;
                                byte spriteFlip = this.tileMap.spriteExtra[(tileIndex << 1) + 1];
                                int frame = this.tileMap.spriteData[1 + (spriteIndex << 1)] & 0xFF;
                                TileMap.actors[this.tileMap.spriteData[(spriteIndex << 1)]].drawFrame(bufferGraphics, frame,
                                        bufX, bufY, Graphics.TOP | Graphics.LEFT, spriteFlip);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (layer == 1) {
                            // In scaled mode, decor is not drawn into the buffer; renderView draws
                            // that layer directly after the background.
                            if (!MapRenderer.scaled) {
                                int spriteIndex = this.tileMap.itemExtra[tileIndex << 1] & 0xFF;
                                byte spriteFlip = this.tileMap.itemExtra[(tileIndex << 1) + 1];
                                int frame = this.tileMap.itemData[1 + (spriteIndex << 1)] & 0xFF;
                                TileMap.actors[this.tileMap.itemData[(spriteIndex << 1)]].drawFrame(bufferGraphics, frame,
                                        bufX, bufY, Graphics.TOP | Graphics.LEFT, spriteFlip);
                            }
                        } else if (layer == 2 && Debug.showCellMarkers) {
                            drawCellMarker(tileIndex, bufX, bufY, y);
                        }
                    }
                }

                if ((bufX += 16) >= bufferWidth) {
                    bufX -= bufferWidth;
                }
            }

            if ((bufY += 16) >= bufferHeight) {
                bufY -= bufferHeight;
            }
        }
    }

    private static void drawCellMarker(int type, int x, int y, int tileY) {
        // Each listed type fills a 15x15 square, leaving a one-pixel gap inside the 16-pixel cell.
        // Types 3 and 10 also print the row number, and unlisted types draw nothing.
        bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);

        switch (type) {
            case 4:
            case 5:
            case 6:
                bufferGraphics.setColor(291);
                break;
            case 8:
            case 9:
                bufferGraphics.setColor(16715270);
                break;
            case 10:
                bufferGraphics.setColor(65280);
                bufferGraphics.fillRect(x, y, 15, 15);
                bufferGraphics.setColor(0);
                bufferGraphics.drawString(String.valueOf(tileY), x, y, Graphics.TOP | Graphics.LEFT);
                return;
            case 17:
                bufferGraphics.setColor(255);
                break;
            case 12:
                bufferGraphics.setColor(16776966);
                break;
            case 3:
                bufferGraphics.setColor(255);
                bufferGraphics.fillRect(x, y, 15, 15);
                bufferGraphics.setColor(0);
                bufferGraphics.drawString(String.valueOf(tileY), x, y, Graphics.TOP | Graphics.LEFT);
                return;
            case 1:
                bufferGraphics.setColor(1193046);
                break;
            default:
                return;
        }
        bufferGraphics.fillRect(x, y, 15, 15);
    }

    public final void renderView(Graphics graphics, int i, int j) {
        int yTmp = j;
        int xTmp = i;
        if (Debug.debugOutput) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(10461087);
            graphics.fillRect(0, 0, 240, 320);
            drawDebugCells(i, j, graphics);
            return;
        }

        int mixX;
        int jj;
        int yy = 0;
        int ix;
        // Coordinates are mapped the same way scrollTo maps them, so buffer positions match what
        // was drawn there.
        if (scaled) {
            int rangeX = this.tileMap.pixelWidth - 240 == 0 ? 240 : this.tileMap.pixelWidth - 240;
            int rangeY = this.tileMap.pixelHeight - 320 == 0 ? 320 : this.tileMap.pixelHeight - 320;
            ix = i * (levelWidth - 240) / rangeX;
            j = j * (levelHeight - 320) / rangeY;
            mixX = ix % bufferWidth;
        } else {
            mixX = i % bufferWidth;
            ix = i;
        }
        // Left and right edges of the view inside the buffer. With ix 100, mixX is 100 and tmp1 is
        // 340 % 256 = 84, so the view wraps: 156 columns come from x 100 and 84 from x 0.
        int tmp1 = (ix + 240) % bufferWidth;
        if (scaled) {
            // At the bottom the top row is pinned; yy wraps as below, so rows past the buffer's end
            // come from its top.
            if (j >= levelHeight - 320) {
                jj = (levelHeight - 320) % bufferHeight;
                yy = (jj + 320) % bufferHeight;
            } else {
                jj = j % bufferHeight;
                yy = (j + 320) % bufferHeight;
            }
        } else {
            jj = j % bufferHeight;
            yy = (j + 320) % bufferHeight;
        }
        // With buffered scrolling off, both layers are drawn straight from the map using the
        // unmapped coordinates.
        if (!tiledScroll) {
            int mapTileX = (short) (xTmp / 16);
            int mapTileY = (short) (yTmp / 16);
            // These are pixel offsets within the first tile, and drawTileLayers subtracts them.
            byte offsetX = (byte) (xTmp % 16);
            byte offsetY = (byte) (yTmp % 16);
            drawTileLayers(graphics, mapTileX, mapTileY, offsetX, offsetY);
        } else {
            // copy the wrapped buffer in up to four pieces
            if (tmp1 > mixX) {
                // yy > jj means the 320 rows do not wrap. With jj 100 and yy 68, 252 rows come
                // from y 100 and the last 68 come from y 0, placed at screen y 252.
                if (yy > jj) {
                    drawBufferRegion(graphics, mixX, jj, 240, 320, 0, 0);
                } else {
                    drawBufferRegion(graphics, mixX, jj, 240, 320 - yy, 0, 0);
                    drawBufferRegion(graphics, mixX, 0, 240, yy, 0, 320 - yy);
                }
            } else if (yy > jj) {
                drawBufferRegion(graphics, mixX, jj, 240 - tmp1, 320, 0, 0);
                drawBufferRegion(graphics, 0, jj, tmp1, 320, 240 - tmp1, 0);
            } else {
                drawBufferRegion(graphics, mixX, jj, 240 - tmp1, 320 - yy, 0, 0);
                drawBufferRegion(graphics, mixX, 0, 240 - tmp1, yy, 0, 320 - yy);
                drawBufferRegion(graphics, 0, jj, tmp1, 320 - yy, 240 - tmp1, 0);
                drawBufferRegion(graphics, 0, 0, tmp1, yy, 240 - tmp1, 320 - yy);
            }
        }
        // The background is drawn after the buffer copy, so it covers it; in scaled mode the layer
        // drawn next goes on top.
        drawBackground(graphics);
        if (scaled) {
            int mapTileX = (short) (xTmp / 16);
            int mapTileY = (short) (yTmp / 16);
            byte offsetX = (byte) (xTmp % 16);
            byte offsetY = (byte) (yTmp % 16);
            drawTileLayers(graphics, mapTileX, mapTileY, offsetX, offsetY);
        }
    }

    private void drawDebugCells(int i, int j, Graphics graphics) {
        // Cells are chosen from map pixels and drawn at their offset from (i, j). Most listed
        // types are labelled with their type number, and type 10 with its column.
        int tileColMin = i / 16;
        int tileColMax = (i + 240) / 16;
        int tileRowMin = j / 16;
        int tileRowMax = (j + 320) / 16;
        for (int tRow = tileRowMin; tRow <= tileRowMax; tRow++) {
            for (int tCol = tileColMin; tCol <= tileColMax; tCol++) {
                int xx = tCol * 16;
                int yy = tRow * 16;
                graphics.setClip(0, 0, bufferWidth, bufferHeight);
                int type = this.tileMap.getTileType(tCol, tRow);
                switch (type) {
                    case 17:
                        graphics.setColor(65262);
                        graphics.fillRect(xx - i, yy - j, 15, 15);
                        break;
                    case 5:
                        graphics.setColor(16773120);
                        graphics.fillRect(xx - i, yy - j, 15, 15);
                        graphics.setColor(0);
                        graphics.drawString(String.valueOf(5), xx - i, yy - j, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 6:
                        graphics.setColor(1044704);
                        graphics.fillRect(xx - i, yy - j, 15, 15);
                        graphics.setColor(0);
                        graphics.drawString(String.valueOf(6), xx - i, yy - j, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 4:
                        graphics.setColor(16777184);
                        graphics.fillRect(xx - i, yy - j, 15, 15);
                        graphics.setColor(0);
                        graphics.drawString(String.valueOf(4), xx - i, yy - j, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 7:
                        graphics.setColor(61632);
                        graphics.fillRect(xx - i, yy - j, 15, 15);
                        graphics.setColor(0);
                        graphics.drawString(String.valueOf(7), xx - i, yy - j, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 8:
                        graphics.setColor(65504);
                        graphics.fillRect(xx - i, yy - j, 15, 15);
                        graphics.setColor(0);
                        graphics.drawString(String.valueOf(8), xx - i, yy - j, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 9:
                        graphics.setColor(65472);
                        graphics.fillRect(xx - i, yy - j, 15, 15);
                        graphics.setColor(0);
                        graphics.drawString(String.valueOf(9), xx - i, yy - j, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 10:
                        if ((Resources.mapRenderer.tileMap.getTileType(tCol, tRow) & 0x40) == 64) {
                            graphics.setColor(11141290);
                        } else {
                            graphics.setColor(11141120);
                        }
                        graphics.fillRect(xx - i, yy - j, 15, 15);
                        graphics.setColor(0);
                        graphics.drawString(String.valueOf(tCol), xx - i, yy - j, Graphics.TOP | Graphics.LEFT);
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * 16 columns and 21 rows from the start tile are visited, inclusive. Cells outside the map are
     * skipped, and cells are placed with TileMap.tileScaleX and tileScaleY.
     */
    private void drawTileLayers(Graphics graphics, int startMapTileX, int startMapTileY, int offsetX, int offsetY) { // called two times
        int xDrawBegin = 0;
        int yDrawBegin = 0;
        int xTilesToDraw = 15;
        int yTilesToDraw = 20;

        int xx = startMapTileX + xDrawBegin;
        int yy = startMapTileY + yDrawBegin;
        int xxNum = startMapTileX + xDrawBegin + xTilesToDraw;
        int yyNum = startMapTileY + yDrawBegin + yTilesToDraw;
        for (int y = yy; y <= yyNum; y++) {
            if (y < 0) {
                continue;
            } else if (y >= this.tileMap.rows) {
                break;
            }
            for (int x = xx; x <= xxNum; x++) {
                if (x < 0) {
                    continue;
                } else if (x >= this.tileMap.columns) {
                    break;
                }
                int drawX = (x - startMapTileX) * TileMap.tileScaleX - offsetX;
                int drawY = (y - startMapTileY) * TileMap.tileScaleY - offsetY;
                int tileIndex;

                // Any value other than -1 is read as an unsigned byte, so -5 becomes 251.
                if ((tileIndex = this.tileMap.layer0[y * this.tileMap.columns + x]) != -1) {
                    tileIndex &= 0xFF;
                }
                // In scaled mode only layer 1 is drawn here.
                if (!MapRenderer.scaled && tileIndex > -1) {
                    int spriteIndex = this.tileMap.spriteExtra[tileIndex << 1] & 0xFF;
                    byte spriteFlip = this.tileMap.spriteExtra[(tileIndex << 1) + 1];
                    int frame = this.tileMap.spriteData[1 + (spriteIndex << 1)] & 0xFF;
                    byte sheet = this.tileMap.spriteData[spriteIndex << 1];
                    TileMap.actors[sheet].drawFrame(graphics, frame, drawX, drawY, Graphics.TOP | Graphics.LEFT, spriteFlip);
                }

                int itemIndex;

                if ((itemIndex = this.tileMap.layer1[y * this.tileMap.columns + x]) != -1) {
                    itemIndex &= 0xFF;
                }
                if (itemIndex > -1) {
                    int spriteIndex = this.tileMap.itemExtra[itemIndex << 1] & 0xFF;
                    byte spriteFlip = this.tileMap.itemExtra[(itemIndex << 1) + 1];
                    int frame = this.tileMap.itemData[1 + (spriteIndex << 1)] & 0xFF;
                    byte sheet = this.tileMap.itemData[spriteIndex << 1];
                    TileMap.actors[sheet].drawFrame(graphics, frame, drawX, drawY, Graphics.TOP | Graphics.LEFT, spriteFlip);
                }
            }
        }
    }

    /**
     * The whole buffer is drawn at an offset so that source (x, y) lands at (dx, dy), and the clip
     * keeps only the w by h piece. With x 100 and dx 0, the image is drawn at -100.
     */
    private static void drawBufferRegion(Graphics gfx, int x, int y, int w, int h, int dx, int dy) {
        gfx.setClip(dx, dy, w, h);
        gfx.drawImage(bufferImage, dx - x, dy - y, Graphics.TOP | Graphics.LEFT);
    }

    public static int levelWidth;
    public static int levelHeight;
    public static boolean scaled = false;
    /**
     * Width and height pairs per level id, read at iid*2 and iid*2+1.
     */
    public static short[] levelSizes = {
            448, 320, 448, 320, 384, 320, 384, 320, 256, 336,
            384, 384, 256, 336, 256, 336, 384, 3840, 384, 480,
            384, 384, 0, 0, 384, 480, 384, 480, 0, 0
    };
    /**
     * The bottom edge of the background for each level id, used as backgroundY.
     */
    public static short[] levelOffsets = {256, 224, 320, 320, 160, 128, 128, 160, 128, 0, 560, 304, 0, 560, 400, 0};
    public static String[] levelImageNames = {"level_2", "level_2", "level_3", "level_3", "level_4", "level_5",
            "level_5", "level_4", "level_5", "wall", "tree", "", "wall", "wall", ""};
    public static Image backgroundImage;
    public static short backgroundY;
    public static short backgroundX;
    public static int firstTileX;
    public static int firstTileY;
    public static int lastTileX;
    public static int lastTileY;
    public static boolean tiledScroll = true;

    public static void loadLevel(int iid) {
        // Scaled mode only applies when Resources reports 1 or 2 loaded. Otherwise the background
        // is dropped, and the level size and offsets keep their previous values.
        if (Resources.isLoaded((byte) 1) || Resources.isLoaded((byte) 2)) {
            MapRenderer.scaled = true;
        } else {
            MapRenderer.scaled = false;
            MapRenderer.backgroundImage = null;
            return;
        }

        MapRenderer.levelWidth = MapRenderer.levelSizes[iid * 2];
        MapRenderer.levelHeight = MapRenderer.levelSizes[iid * 2 + 1];
        loadBackground(iid);

        MapRenderer.backgroundY = MapRenderer.levelOffsets[iid];
    }

    private static void loadBackground(int iid) {
        MapRenderer.backgroundImage = Geometry.loadImage(MapRenderer.levelImageNames[iid]);
    }

    private static void drawBackground(Graphics graphics) {
        int tmp;
        if (!Resources.isLoaded((byte) 1) && !Resources.isLoaded((byte) 2)) {
            return;
        }
        // BOTTOM|LEFT anchoring makes backgroundY the image's bottom edge. With resource 2 the
        // background is fixed; otherwise it rises with Viewport.scrollY.
        graphics.setClip(0, 0, 240, 320);
        if (Resources.isLoaded((byte) 2)) {
            tmp = 0;
        } else {
            tmp = Viewport.scrollY;
        }
        graphics.drawImage(MapRenderer.backgroundImage, MapRenderer.backgroundX + MapRenderer.scrollOffset,
                MapRenderer.backgroundY - tmp, Graphics.BOTTOM | Graphics.LEFT);
        // second copy so the background tiles horizontally
        int extraOffsetX = MapRenderer.scrollOffset < 0 ? -1 : 1;
        graphics.drawImage(MapRenderer.backgroundImage, MapRenderer.backgroundX + MapRenderer.scrollOffset - extraOffsetX * backgroundImage.getWidth(),
                MapRenderer.backgroundY - tmp, Graphics.BOTTOM | Graphics.LEFT);
    }
}
