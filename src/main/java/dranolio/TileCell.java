/*
 * Holds one placed map object on the 2×2 tile block of a cell. For tileKind 17, while its stage is
 * the current room, it lifts that block's four tileMap heights to baseY plus levels. place reads
 * tileKind and extra values from the type's four-byte objectParams entry. update saves the four
 * heights before raising them and appends drawId to GameCanvas.drawList. restoreTiles writes the
 * saved heights back and deactivates the object.
 */
package dranolio;

public class TileCell implements Config
{
    public byte active;
    public short cellIndex;
    public short stage;
    public byte frameTile;
    public byte frameRow;
    public byte row;
    public short levels;
    public short savedTile2;
    public short savedTile0;
    public byte tileKind;
    public short baseY;
    public short tileOffset;
    public short tileType;
    public short savedTile1;
    public short savedTile3;

    public void restoreTiles()
    {
        if(tileKind == 17)
        {
            GameCanvas.tileMap[(tileOffset * 5)] = savedTile0;
            GameCanvas.tileMap[((1 + tileOffset) * 5)] = savedTile1;
            GameCanvas.tileMap[((tileOffset + 16) * 5)] = savedTile2;
            GameCanvas.tileMap[((tileOffset + 16 + 1) * 5)] = savedTile3;
        }
        active = 0;
    }

    public void update(int drawId)
    {
        if(active == 0)
            return;
        // Objects in other rooms neither touch the tile map nor get drawn.
        if(stage != GameCanvas.currentRoom)
            return;
        if(tileKind == 17)
        {
            savedTile0 = GameCanvas.tileMap[(tileOffset * 5)];
            savedTile1 = GameCanvas.tileMap[((1 + tileOffset) * 5)];
            savedTile2 = GameCanvas.tileMap[((tileOffset + 16) * 5)];
            savedTile3 = GameCanvas.tileMap[((tileOffset + 16 + 1) * 5)];
            // Each of the four tiles is set outright rather than only raised: with height 2 and
            // levels 3 (baseY 2816), all four become 2816 + 4224 = 7040.
            GameCanvas.tileMap[(tileOffset * 5)] = (short)(baseY + levels * 1408);
            GameCanvas.tileMap[((1 + tileOffset) * 5)] = (short)(baseY + levels * 1408);
            GameCanvas.tileMap[((tileOffset + 16) * 5)] = (short)(baseY + levels * 1408);
            GameCanvas.tileMap[((tileOffset + 16 + 1) * 5)] = (short)(baseY + levels * 1408);
        }
        GameCanvas.drawList[GameCanvas.drawCount] = (short)drawId;
        GameCanvas.drawCount += 1;
    }

    public void place(short position, short rowValue, short type, short height, short stageValue)
    {
        tileType = type;
        int i = position % 16 / 2;
        cellIndex = (short)(position / 16 / 2 * 8 + i);
        int j = cellIndex % 8 * 2;
        tileOffset = (short)(cellIndex / 8 * 2 * 16 + j);
        // objectParams holds four bytes per type: the kind first, then kind-specific values at +2
        // and +3.
        tileKind = GameCanvas.objectParams[(tileType * 4)];
        baseY = (short)(height * 1408);
        stage = stageValue;
        row = (byte)rowValue;
        levels = 0;
        if(tileKind == 8)
        {
            frameTile = GameCanvas.objectParams[(tileType * 4 + 2)];
            frameRow = GameCanvas.objectParams[(tileType * 4 + 3)];
        }
        else if(tileKind == 17)
        {
            // levels is the high nibble of the +2 byte, masked to 0–15, e.g. 0x35 gives 3.
            levels = (short)(GameCanvas.objectParams[(tileType * 4 + 2)] >> 4 & 0xF);
        }
        else if(tileKind == 14)
        {
            frameTile = GameCanvas.objectParams[(tileType * 4 + 2)];
        }
        active = 1;
    }

    /**
     * Sets only position, baseY and stage; tileKind, levels and the other fields keep what they
     * held before.
     */
    public void placeSimple(short position, short baseYValue, short stageValue)
    {
        int i = position % 16 / 2;
        cellIndex = (short)(position / 16 / 2 * 8 + i);
        int j = cellIndex % 8 * 2;
        tileOffset = (short)(cellIndex / 8 * 2 * 16 + j);
        baseY = baseYValue;
        stage = stageValue;
        active = 1;
    }
}
