/*
 * Moves a block one grid cell at a time over the shared GameCanvas height map, carrying up to two
 * other chasers that stand higher in the same cell. Position is kept two ways: as a cell in an
 * 8-wide grid, and as pixelIndex, the top-left tile of that cell's 2×2 block in a 16-wide tile
 * grid whose floor height is at tileMap[tile*5]. canStep picks targetCell, and push then starts
 * the move. After that, update slides the offset to zero, drops the block while the floor is
 * lower, and on landing calls checkFloor, then updateLimits, then for kind 7 another push in the
 * same direction. savedTile0–3 keep the four floor heights so push can undo what updateLimits
 * raised.
 */
package dranolio;

public class Chaser implements Config
{
    /**
     * Capacity of the guards array.
     */
    private static byte maxGuards = 2;
    public byte active;
    public short cell;
    public short offsetX;
    public short offsetY;
    public short speed;
    public short levels;
    public short savedTile0;
    public short savedTile1;
    public short savedTile2;
    public short savedTile3;
    /**
     * Indices into GameCanvas.chasers of the chasers riding on this one, filled by push; 127 marks
     * an empty slot.
     */
    public byte[] guards;
    public byte dir;
    public byte stepsLeft;
    public short targetCell;
    public byte blocked;
    public short height;
    public short pixelIndex;
    /**
     * update treats 0 as resting, 1 as sliding, 2 as falling and 3 as counting stepsLeft down
     * before deactivating.
     */
    public byte state;
    public byte kind;

    public Chaser()
    {
        guards = new byte[maxGuards];
    }

    public void computeOffset()
    {
        // The offset points from the new cell back toward the old one and shrinks with stepsLeft:
        // with stepsLeft 8 and dir 2 (target cell+1), offsetX is -2816, the per-cell span Walker
        // uses, and it reaches 0 on arrival.
        int i = stepsLeft * 352;
        offsetX = offsetY = 0;
        if(dir == 2)
            offsetX = (short)(offsetX - i);
        else if(dir == 1)
            offsetX = (short)(offsetX + i);
        else if(dir == 3)
            offsetY = (short)(offsetY + i);
        else if(dir == 4)
            offsetY = (short)(offsetY - i);
    }

    public boolean canStep(byte direction)
    {
        boolean bool = false;
        if(state == 0)
        {
            // Direction 2 and any unmatched value take the default cell+1; 1 gives -1, 3 gives -8
            // (one row up) and 4 gives +8.
            int i = cell + 1;
            if(direction == 1)
                i = cell - 1;
            else if(direction == 3)
                i = cell - 8;
            else if(direction == 4)
                i = cell + 8;
            // Converts the cell to the top-left tile of its 2×2 block, e.g. cell 9 (row 1, column
            // 1) gives 1*32 + 2 = 34.
            int j = i % 8 * 2;
            short s = (short)(i / 8 * 2 * 16 + j);
            // A cell whose level is not above this chaser's height is enterable unless its tile is
            // type 1; the chosen cell goes into targetCell, which push reads, so canStep must run
            // first.
            if(height >= GameCanvas.cellHeight(i, (byte)0))
                if(GameCanvas.tileTypeAt(height, s, 0) != 1)
                {
                    targetCell = (short)i;
                    bool = true;
                }
        }
        return bool;
    }

    public void checkFloor()
    {
        // Type 10 sets that tile's flag and sets GameCanvas.actionState to -1; type 4 starts state
        // 3's four-frame countdown and deactivates every carried chaser at once.
        short s = GameCanvas.tileTypeAt(height, pixelIndex, 0);
        if(s == 10)
        {
            GameCanvas.tileFlags[GameCanvas.tileIndexAt(height, pixelIndex, 0)] = 1;
            GameCanvas.actionState = -1;
        }
        else if(s == 4)
        {
            state = 3;
            stepsLeft = 4;
            for(int i = 0; i < maxGuards; i++)
                if(guards[i] != 127)
                    GameCanvas.chasers[guards[i]].active = 0;
        }
    }

    // Starts moving one cell in the given direction, carrying up to maxGuards chasers stacked on top.
    public void push(byte direction)
    {
        if(state == 0)
        {
            // Riders are collected again on each push: active, resting chasers in the same cell
            // that stand higher. Setting blocked stops their own update from handling floors and
            // falls while they are carried.
            for(int i = 0; i < maxGuards; i++)
                guards[i] = 127;
            int j = 0;
            for(int i = 0; i < GameCanvas.chaserCount; i++)
                if((GameCanvas.chasers[i].active != 0) && (GameCanvas.chasers[i].state == 0))
                    if((height < GameCanvas.chasers[i].height) && (cell == GameCanvas.chasers[i].cell))
                    {
                        GameCanvas.chasers[i].blocked = 1;
                        guards[(j++)] = (byte)i;
                        if(j >= maxGuards)
                            break;
                    }
            // Puts back the heights saved on arrival, undoing what updateLimits raised at the cell
            // being left.
            GameCanvas.tileMap[(pixelIndex * 5)] = savedTile0;
            GameCanvas.tileMap[((1 + pixelIndex) * 5)] = savedTile1;
            GameCanvas.tileMap[((pixelIndex + 16) * 5)] = savedTile2;
            GameCanvas.tileMap[((pixelIndex + 16 + 1) * 5)] = savedTile3;
            // cell jumps to the target now; computeOffset with stepsLeft 8 draws the block back at
            // the old cell, and the riders copy cell, tile and offset so they move with it.
            stepsLeft = 8;
            cell = targetCell;
            int k = cell % 8 * 2;
            pixelIndex = (short)(cell / 8 * 2 * 16 + k);
            computeOffset();
            for(int i = 0; i < maxGuards; i++)
                if(guards[i] != 127)
                {
                    GameCanvas.chasers[guards[i]].cell = cell;
                    GameCanvas.chasers[guards[i]].pixelIndex = pixelIndex;
                    GameCanvas.chasers[guards[i]].offsetX = offsetX;
                    GameCanvas.chasers[guards[i]].offsetY = offsetY;
                }
            state = 1;
            dir = direction;
        }
    }
    public void update()
    {
        if(active == 0)
            return;
        // A blocked chaser is a rider, so its carrier moves it instead.
        if((state == 0) && (blocked == 0))
        {
            // The floor under a resting chaser can drop, for example when a carrier that raised it
            // moves away, so it starts falling.
            if(GameCanvas.tileMap[(pixelIndex * 5)] < height)
                state = 2;
            else
                checkFloor();
        }
        else if(state == 1)
        {
            stepsLeft = (byte)(stepsLeft - 1);
            computeOffset();
            for(int i = 0; i < maxGuards; i++)
                if(guards[i] != 127)
                {
                    GameCanvas.chasers[guards[i]].cell = cell;
                    GameCanvas.chasers[guards[i]].pixelIndex = pixelIndex;
                    GameCanvas.chasers[guards[i]].offsetX = offsetX;
                    GameCanvas.chasers[guards[i]].offsetY = offsetY;
                }
            if(stepsLeft == 0)
            {
                state = 0;
                // Saves the floor heights before updateLimits raises them, so the next push can
                // restore them.
                savedTile0 = GameCanvas.tileMap[(pixelIndex * 5)];
                savedTile1 = GameCanvas.tileMap[((1 + pixelIndex) * 5)];
                savedTile2 = GameCanvas.tileMap[((pixelIndex + 16) * 5)];
                savedTile3 = GameCanvas.tileMap[((pixelIndex + 16 + 1) * 5)];
                if(GameCanvas.tileMap[(pixelIndex * 5)] < height)
                    state = 2;
                else
                {
                    // checkFloor runs before updateLimits and canStep: if it switches to state 3,
                    // both see state != 0 and do nothing, so the block neither raises the floor
                    // nor slides on.
                    checkFloor();
                    updateLimits(pixelIndex);
                    // Only kind 7 keeps sliding in the same direction; otherwise the ride ends and
                    // the riders are released.
                    if((canStep(dir)) && (kind == 7))
                    {
                        push(dir);
                        computeOffset();
                    }
                    else
                        for(int i = 0; i < maxGuards; i++)
                            if(guards[i] != 127)
                                GameCanvas.chasers[guards[i]].blocked = 0;
                }
            }
        }
        else if(state == 2)
        {
            // Falling one height unit per frame.
            height = (short)(height - 1408);
            // Riders drop by the same amount so the stack keeps its spacing.
            for(int i = 0; i < maxGuards; i++)
                if(guards[i] != 127)
                    GameCanvas.chasers[guards[i]].height = (short)(GameCanvas.chasers[guards[i]].height - 1408);
            // Landing runs the same arrival steps as the end of a slide.
            if(height <= GameCanvas.tileMap[(pixelIndex * 5)])
            {
                state = 0;
                checkFloor();
                updateLimits(pixelIndex);
                if((canStep(dir)) && (kind == 7))
                {
                    push(dir);
                    computeOffset();
                }
                else
                    for(int i = 0; i < maxGuards; i++)
                        if(guards[i] != 127)
                            GameCanvas.chasers[guards[i]].blocked = 0;
            }
        }
        else if(state == 3)
        {
            // State 3 lasts stepsLeft frames (4 when set by checkFloor), then removes the chaser.
            stepsLeft = (byte)(stepsLeft - 1);
            if(stepsLeft == 0)
                active = 0;
        }
    }

    public void place(short position, short speedValue, short kindValue, short height, short heightStep)
    {
        // position is on the 16-wide tile grid, and halving its row and column gives the cell:
        // position 35 (row 2, column 3) gives cell 1*8 + 1 = 9.
        int i = position % 16 / 2;
        cell = (short)(position / 16 / 2 * 8 + i);
        int j = cell % 8 * 2;
        pixelIndex = (short)(cell / 8 * 2 * 16 + j);
        speed = speedValue;
        kind = (byte)kindValue;
        // Levels are scaled by 1408 so height compares directly with tileMap heights.
        this.height = (short)(height * 1408);
        levels = heightStep;
        state = 0;
        active = 1;
        offsetX = 0;
        offsetY = 0;
        blocked = 0;
        for(int k = 0; k < maxGuards; k++)
            guards[k] = 127;
        // Floor heights under the block at placement; the first push restores these.
        savedTile0 = GameCanvas.tileMap[(pixelIndex * 5)];
        savedTile1 = GameCanvas.tileMap[((1 + pixelIndex) * 5)];
        savedTile2 = GameCanvas.tileMap[((pixelIndex + 16) * 5)];
        savedTile3 = GameCanvas.tileMap[((pixelIndex + 16 + 1) * 5)];
    }

    // Raises the four tiles under this chaser to the top of its stack.
    public void updateLimits(int tile)
    {
        if(state != 0)
            return;
        // Top of the stack in tileMap units: own height plus own levels plus each rider's levels,
        // e.g. height 1408, levels 1 and one rider with levels 1 give 4224. Tiles already higher
        // are left as they are.
        int i = height + levels * 1408;
        int j = height + levels * 1408;
        int k = height + levels * 1408;
        int m = height + levels * 1408;
        for(int n = 0; n < maxGuards; n++)
            if(guards[n] != 127)
            {
                i += GameCanvas.chasers[guards[n]].levels * 1408;
                j += GameCanvas.chasers[guards[n]].levels * 1408;
                k += GameCanvas.chasers[guards[n]].levels * 1408;
                m += GameCanvas.chasers[guards[n]].levels * 1408;
            }
        if(GameCanvas.tileMap[(tile * 5)] < i)
            GameCanvas.tileMap[(tile * 5)] = (short)i;
        if(GameCanvas.tileMap[((1 + tile) * 5)] < j)
            GameCanvas.tileMap[((1 + tile) * 5)] = (short)j;
        if(GameCanvas.tileMap[((tile + 16) * 5)] < k)
            GameCanvas.tileMap[((tile + 16) * 5)] = (short)k;
        if(GameCanvas.tileMap[((tile + 16 + 1) * 5)] < m)
            GameCanvas.tileMap[((tile + 16 + 1) * 5)] = (short)m;
    }
}
