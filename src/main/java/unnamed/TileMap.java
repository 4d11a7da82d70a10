package unnamed;

import java.io.DataInputStream;

public final class TileMap {
	public int pixelWidth, pixelHeight;	// map size (px)
	public int columns, rows;	// size (tiles)

	public int defaultLayer = 3;	// not loaded from level resource
	public byte[] layer0, layer1, layer2;	// tile layers
	
	private static TileMap instance;
	public static Sprite[] actors;
	public static long[] activeBits;
	
	// sprite data
	public byte spriteCount;
	public short[] spriteIds;
	public short[][] spriteLists;
	public byte[] spriteData;
	public byte[] spriteExtra;
	// item data
	public byte itemCount;
	public short[] itemIds;
	public short[][] itemLists;
	public byte[] itemData;
	public byte[] itemExtra;

	public static byte tileScaleX = 0;	
	public static byte tileScaleY = 0;	
	public static int lastFlags;
	
	public static int[] undoLog = new int[1000];
	public static int undoCount;

	private TileMap() {
	}
	
	public static TileMap getInstance() {
		if (instance == null) {
			instance = new TileMap();
		}
		return instance;
	}

	// ======================================================
	// Public methods
	// ======================================================

	public final void loadLevel(int levelIndex, String path) {
		// Reads binary level data from resource
		DataInputStream levelReader = null;
		int i=0;
		try {
			if (activeBits == null) {
				// Sized once, with one bit per actor id, rounding up: 130 actors give 3 longs. It
				// keeps its marks across loads so that the next load can diff against them.
				activeBits = new long[(ActorRegistry.actorCount / 64) + 1];
			}
			long[] newActorBits = new long[activeBits.length];
			long[] toDie = new long[activeBits.length];
			long[] toCreate = new long[activeBits.length];
			levelReader = new DataInputStream(Resources.openResource("".getClass(), path));
			
			// Read area offsets
			int[] offsetTable1 = new int[levelReader.readByte() + 1];
			i=0;
			while (i<offsetTable1.length) {
				offsetTable1[i] = levelReader.readInt();
				i++;
			}
			
			// Read layers offsets
			int[] offsetTable2 = new int[levelReader.readByte() + 1];
			i=0;
			while (i < offsetTable2.length) {
				offsetTable2[i] = levelReader.readInt();
				i++;
			}
			
			// Skip to current level area data
			levelReader.skip(offsetTable2[levelIndex]);
			
			// Read layers dimensions
			columns = (short) (levelReader.readByte() & 0xFF);	// no unsigned byte, short will do 
			rows = (short) (levelReader.readByte() & 0xFF);
			
			// Read unit sizes (px)
			tileScaleX = levelReader.readByte();
			tileScaleY = levelReader.readByte();
			
			// Calculate map size from tile count and unit size
			pixelWidth = (short) (columns * tileScaleX);
			pixelHeight = (short) (rows * tileScaleY);
			
			byte spriteLayerIndex = levelReader.readByte();
			byte itemLayerIndex = levelReader.readByte();
			
			// Create tile map data arrays
			layer0 = new byte[columns * rows];
			levelReader.readFully(layer0);
			layer1 = new byte[columns * rows];
			levelReader.readFully(layer1);
			layer2 = new byte[columns * rows];
			levelReader.readFully(layer2);
			// Must run exactly once per freshly read layer2. A second pass would remap again, for
			// example swapping 10 and 12 back.
			remapTileCodes();

			// Skip to area actors data
			levelReader.skip(offsetTable2[offsetTable2.length - 1] - offsetTable2[levelIndex + 1]);
			
			// Read sprite layers offsets
			int[] offsetTable3 = new int[(levelReader.readByte() & 0xFF) + 1];
			i = 0;
			while (i < offsetTable3.length) {
				offsetTable3[i] = levelReader.readInt();
				i++;
			}
			
			// Skip to sprite data
			levelReader.skip(offsetTable3[spriteLayerIndex]);
			
			// Get sprite ids and their offsets 
			spriteCount = levelReader.readByte();
			spriteIds = new short[spriteCount];
			spriteLists = new short[spriteCount][];
			i = 0;
			while (i < spriteCount) {
				spriteIds[i] = levelReader.readShort();
				// set sprite id bit (set actor)
				newActorBits[spriteIds[i] / 64] |= 1L << (spriteIds[i] % 64);
				i++;
			}
			i = 0;
			while (i < spriteCount) {
				short[] unnamed = spriteLists[i] = new short[levelReader.readShort()];
				int i2 = 0;
				while(i2 < unnamed.length) {
					unnamed[i2] = levelReader.readShort();
					i2++;
				}
				i++;
			}
			
			// Get sprite data and their offsets
			spriteData = new byte[(levelReader.readByte() & 0xFF)<<1];
			levelReader.readFully(spriteData);
			spriteExtra = new byte[(levelReader.readByte() & 0xFF)<<1];
			levelReader.readFully(spriteExtra);

			// Skip remaining sprite layers
			levelReader.skip(offsetTable3[offsetTable3.length - 1] - offsetTable3[spriteLayerIndex + 1]);
			
			// Read item layers offsets
			int[] itemOffsetTable = new int[(levelReader.readByte() & 0xFF) + 1];
			i = 0;
			while (i < itemOffsetTable.length) {
				itemOffsetTable[i] = levelReader.readInt();
				i++;
			}
			
			// Skip to item data
			levelReader.skip(itemOffsetTable[itemLayerIndex]);
			
			// Get item ids and their offsets 
			itemCount = levelReader.readByte();
			itemIds = new short[itemCount];
			itemLists = new short[itemCount][];
			i = 0;
			while (i < itemCount) {
				itemIds[i] = levelReader.readShort();
				// mark item id bit
				newActorBits[itemIds[i] / 64] |= 1L << (itemIds[i] % 64);
				i++;
			}
			
			i = 0;
			while (i < itemCount) {
				short[] item = itemLists[i] = new short[levelReader.readShort()];
				int i2 = 0;
				while(i2 < item.length) {
					item[i2] = levelReader.readShort();
					i2++;
				}
				i++;
			}
			
			// Get item data and their offsets
			itemData = new byte[(levelReader.readByte() & 0xFF)<<1];
			levelReader.readFully(itemData);
			itemExtra = new byte[(levelReader.readByte() & 0xFF)<<1];
			levelReader.readFully(itemExtra);

			// Skip remaining item layers
			levelReader.skip(itemOffsetTable[itemOffsetTable.length - 1] - itemOffsetTable[itemLayerIndex + 1]);
			
			// Read classes data offsets
			int[] offsetTable4 = new int[ActorRegistry.actorCount + 1];
			i = 0;
			while(i < offsetTable4.length) {
				offsetTable4[i] = levelReader.readInt();
				i++;
			}
	
			// Mark actors to manage
			i = 0;
			// Actors present before and after keep their instance and state. Only the differences
			// are released or created.
			while (i < activeBits.length) {
				toDie[i] = ~newActorBits[i] & activeBits[i];	// actors that become inactive
				toCreate[i] = ~activeBits[i] & newActorBits[i];	// actors that become active
				activeBits[i] &= ~toDie[i];	// unmark existing actors to release
				activeBits[i] |= toCreate[i];	// mark new actors to create  
				i++;
			}	
		
			// Release unused actors
			i = 0;
			// Releases happen before any new actor is loaded into a slot.
			while (i < ActorRegistry.actorCount) {
				if ((toDie[i / 64] & 1L << (i % 64)) != 0) {		
					actors[i].release();
				}
				i++;
			}
			
			// Read new instances to spawn
			i = 0;
			// Actor blocks are stored in id order. Ids not being created are skipped by their
			// block size, so the reader stays at the next block's start.
			while (i < ActorRegistry.actorCount) {
				if ((toCreate[i / 64]  & 1L << (i % 64)) != 0) {
					actors[i] = Sprite.load(levelReader);
					if (Resources.activateOnLoad){
						actors[i].setActive(true);
					}
				} else {
					levelReader.skip(offsetTable4[i+1] - offsetTable4[i]);
				}
				i++;
			}

			levelReader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void remapTileCodes() {
		// Model to game tile codes remap
		int i=0;
		// Each chain remaps a code at most once. The first chain's outputs (4..6 or negative
		// bytes) match nothing in the second. For example, 20 becomes 134, stored as -122, which
		// getTileType reads as flags 128 and index 6.
		while (i<layer2.length) {
			if (layer2[i] == 6) {
				layer2[i] = 6;
			} else if (layer2[i] == 5) {
				layer2[i] = 5;
			} else if (layer2[i] == 4) {
				layer2[i] = 4;
			} else if (layer2[i] == 20) {
				layer2[i] = (byte) 134;
			} else if (layer2[i] == 21) {
				layer2[i] = (byte) 133;
			} else if (layer2[i] == 22) {
				layer2[i] = (byte) 132;
			}
			if (layer2[i] == 9) {
				layer2[i] = 9;
			} else if (layer2[i] == 8) {
				layer2[i] = 8;
			} else if (layer2[i] == 17) {
				layer2[i] = (byte) 137;
			} else if (layer2[i] == 18) {
				layer2[i] = (byte) 136;
			} else if (layer2[i] == 10) {
				layer2[i] = 12;
			} else if (layer2[i] == 19) {
				layer2[i] = (byte) 140;
			} else if (layer2[i] == 0) {
				layer2[i] = 0;
			} else if (layer2[i] == 12) {
				layer2[i] = 10;
			} else if (layer2[i] == 15) {
				layer2[i] = 1;
			} else if (layer2[i] == 7) {
				layer2[i] = 7;
			} else if (layer2[i] == 14) {
				layer2[i] = 17;
			} else if (layer2[i] == 1) {
				layer2[i] = 11;
			}
			i++;
		}
	}
	
	
	public final void reset(boolean b) {
		columns = 0;
		rows = 0;
		layer0 = null;
		layer1 = null;
		layer2 = null;
		spriteIds = null;
		spriteData = null;
		spriteExtra = null;
		spriteCount = 0;
		itemIds = null;
		itemData = null;
		itemExtra = null;
		itemCount = 0;
		
		// Actor slots are emptied here, and their activeBits marks with them, so the next load
		// creates them again.
		if (b) {
			// remove level actors and clear actors buffer
			int i=0;
			while (i<actors.length) {
				if (actors[i] != null) {
					actors[i].release();
					actors[i] = null;
					activeBits[i / 64] &= ~(1L << (i % 64));
				}
				i++;
			}
		}
	}
	
	/**
	 * Out-of-bounds lookups return 15, or 0 after reset, because columns is then 0. They leave
	 * lastFlags unchanged.
	 */
	public final int getTileType(int x, int y) {	
		int tileIndex = -1;
		if (x >= 0 && x < columns && y >= 0 && y < rows) {
			byte tileCode = layer2[(y * columns) + x];
			// Flags are bits 4..7 and the index is bits 0..6, so bit 7 lands in both.
			lastFlags = tileCode & 240;
			tileIndex = tileCode & 127;
		} else if (layer2 == null) {
			tileIndex = 0;
		} else {
			tileIndex = 15;
		}
		return tileIndex;
	}
	
	public final void fillRegion(short[] region, int layerValue, boolean fill) {
		// Region is given in pixels; if fill is false the region is cleared to 0
		if (MainCanvas.isLocked()) {
			return;
		}
		
		// Divides the caller's array in place, always by 16. For example, {32,48,80,64} covers
		// columns 2..4 and rows 3..4: the end column is exclusive and the end row inclusive.
		region[0] /= 16;
		region[2] /= 16;
		region[1] /= 16;
		region[3] /= 16;
		
		// Writes bypass the undo log.
		int i, i2 = 0;
		i2 = columns * region[1] + region[0];
		i=region[1];
		while (i <= region[3]) {
			int i3 = i2;
			int col = region[0];
			while (col < region[2]) {
				if (fill) {					
					layer2[i3] = (byte) layerValue;
				} else {
					layer2[i3] = 0;
				}
				i3 += 1;
				col++;
			}
			i2 += this.columns;
			i++;
		}
	}

	public final boolean setLayerValue(int layer, int x, int y, int value) {
		// Stores the previous value in the undo log before changing it
		byte old = 0;
		// Row-major index, the same as getTileType.
		int pointer = x + (columns * y);
		if (layer == 2) {
			old = layer2[pointer];
		} else if (layer == 0) {
			old = layer0[pointer];
		} else if (layer == 1) {
			old = layer1[pointer];
		}
		// An unchanged cell returns false and logs nothing.
		if (old == (byte) value) return false;
			
		// Each entry takes 4 ints (layer, x, y, old value), so the log holds 250 entries.
		undoLog[undoCount + 0] = layer;
		undoLog[undoCount + 1] = x;
		undoLog[undoCount + 2] = y;
		undoLog[undoCount + 3] = old;
		undoCount += 4;
		if (layer == 2) {
			layer2[pointer] = (byte) value;
		} else if (layer == 0) {
			layer0[pointer] = (byte) value;
		} else if (layer == 1) {
			layer1[pointer] = (byte) value;
		}	
		if (!Debug.showCellMarkers) {
			return true;
		}
		return true;
	}
	
}
