/*
 * Moves a map enemy in fixed-point coordinates on an 8-column grid, where each cell spans 2816
 * units and its centre is at +1408. Kind 0 stays put and only cycles tick with pauses. Other kinds
 * move by speed along dir; on settling into a new cell they check the next cell with isBlocked and
 * call chooseDirection, which reverses or turns according to mode. Directions are 1 for -x, 2 for
 * +x, 3 for -y (cell-8) and 4 for +y (cell+8). Kind 1 also sets the tileFlags entry of a type-10
 * tile it stands on.
 */
package dranolio;

public class Walker implements Config
{
    public byte active;
    public byte maxTicks;
    public short cell;
    public short lastCell;
    public short px;
    public short py;
    public byte dir;
    public byte mode;
    public short speed;
    public byte tick;
    private byte waitTicks;
    public short height;
    public byte kind;
    public byte pauseTicks;

    private void chooseDirection()
    {
        // Mode 0 reverses; mode 1 tries turnLeft, then turnRight, then reverses; mode 2 tries
        // turnRight first. Any other mode keeps dir.
        if(mode == 0)
        {
            dir = reverseDir();
        }
        else if(mode == 1)
        {
            byte b = turnLeft();
            if(b != 127)
                dir = b;
            else
            {
                b = turnRight();
                if(b != 127)
                    dir = b;
                else
                    dir = reverseDir();
            }
        }
        else if(mode == 2)
        {
            byte b = turnRight();
            if(b != 127)
            {
                dir = b;
            }
            else
            {
                b = turnLeft();
                if(b != 127)
                    dir = b;
                else
                    dir = reverseDir();
            }
        }
        // Snaps to the cell centre so the speed steps that overshot it do not build up across
        // turns.
        px = (short)(cell % 8 * 2816 + 1408);
        py = (short)(cell / 8 * 2816 + 1408);
    }

    // Returns the new direction, or 127 if that way is blocked.
    private byte turnRight()
    {
        // Maps 2 to 3 (checks cell-8), 4 to 2 (cell+1), 1 to 4 (cell+8), and 3 or any other value
        // to 1 (cell-1).
        int i = 127;
        int j = -1;
        int k = 1;
        if(dir == 2)
        {
            j = -8;
            k = 3;
        }
        else if(dir == 4)
        {
            j = 1;
            k = 2;
        }
        else if(dir == 1)
        {
            j = 8;
            k = 4;
        }
        if(!isBlocked(j))
            i = k;
        return (byte)i;
    }

    // Returns the new direction, or 127 if that way is blocked.
    private byte turnLeft()
    {
        // Maps 2 to 4 (checks cell+8), 4 to 1 (cell-1), 1 to 3 (cell-8), and 3 or any other value
        // to 2 (cell+1).
        int i = 127;
        int j = 1;
        int k = 2;
        if(dir == 2)
        {
            j = 8;
            k = 4;
        }
        else if(dir == 4)
        {
            j = -1;
            k = 1;
        }
        else if(dir == 1)
        {
            j = -8;
            k = 3;
        }
        if(!isBlocked(j))
            i = k;
        return (byte)i;
    }

    // Returns true when the neighbouring cell is blocked.
    private boolean isBlocked(int offset)
    {
        int j = cell + offset;
        // Converts the neighbouring cell to the top-left tile of its 2×2 block.
        short tile = (short)(j / 8 * 2 * 16 + j % 8 * 2);
        // Kind 1 needs the neighbour at exactly its own level and not on tile types 4, 5, 1 or 13.
        // Kind 2 can step down but not up onto a higher cell or stack. Kind 0 is never blocked.
        if(kind == 1)
        {
            if(height != GameCanvas.cellHeight(j, (byte)0))
                return true;
            short tileType = GameCanvas.tileTypeAt(height, tile, 0);
            if((tileType == 4) || (tileType == 5) || (tileType == 1) || (tileType == 13))
                return true;
        }
        else if(kind == 2)
        {
            if(height < GameCanvas.cellHeight(j, (byte)0))
                return true;
            if(height < GameCanvas.stackHeight(j))
                return true;
        }
        return false;
    }

    public void place(short walkerKind, short entity)
    {
        kind = (byte)walkerKind;
        // entityData uses three shorts per entity: the cell at +1, and at +2 a level in the high
        // nibble, scaled by 1408.
        cell = GameCanvas.entityData[entity * 3 + 1];
        lastCell = cell;
        height = (short)((GameCanvas.entityData[entity * 3 + 2] >> 4 & 0xF) * 1408);
        px = (short)(cell % 8 * 2816 + 1408);
        py = (short)(cell / 8 * 2816 + 1408);
        active = 1;
        dir = 0;
        maxTicks = 2;
        tick = 0;
        // Kind 0 takes its pause lengths from the params and cycles 6 ticks. Movers take their
        // start dir from the params, mode from the low nibble and speed from the high nibble: 0x12
        // gives mode 2 at speed 157, and any high nibble but 1 gives 314.
        if(kind == 0)
        {
            short s = GameCanvas.paramIndexOf(entity);
            pauseTicks = GameCanvas.objectParams[(s * 4 + 2)];
            waitTicks = GameCanvas.objectParams[(s * 4 + 3)];
            maxTicks = 6;
            mode = 0;
        }
        else
        {
            if(kind == 2)
                maxTicks = 3;
            short s = GameCanvas.paramIndexOf(entity);
            dir = GameCanvas.objectParams[(s * 4 + 2)];
            mode = (byte)(GameCanvas.objectParams[(s * 4 + 3)] & 0xF);
            speed = 314;
            if(GameCanvas.objectParams[(s * 4 + 3)] >> 4 == 1)
                speed = 157;
        }
    }

    public void update()
    {
        if(active == 0)
            return;
        if(kind == 0)
        {
            // tick advances on even frames only, so 6 ticks take 12 frames, then pauseTicks frames
            // pass before the next cycle; the param value of pauseTicks gives an initial wait.
            if(pauseTicks == 0)
            {
                if(GameCanvas.frameCounter % 2 == 0)
                {
                    tick = (byte)(tick + 1);
                    if(tick == maxTicks)
                    {
                        tick = 0;
                        pauseTicks = waitTicks;
                    }
                }
            }
            else
            {
                pauseTicks = (byte)(pauseTicks - 1);
            }
        }
        else
        {
            // tick cycles 0 to maxTicks-1 each frame: 0–1 for kind 1, 0–2 for kind 2.
            tick = (byte)(tick + 1);
            if(tick == maxTicks)
                tick = 0;
            if(dir == 2)
                px = (short)(px + speed);
            else if(dir == 1)
                px = (short)(px - speed);
            else if(dir == 3)
                py = (short)(py - speed);
            else if(dir == 4)
                py = (short)(py + speed);
            // cell follows the position, so it changes as soon as an edge is crossed; isAtNewCell
            // then waits until the walker nears the centre.
            cell = (short)(py / 2816 * 8 + px / 2816);
            // Example: at speed 314 in dir 2 from px 1408, cell becomes 1 at px 2978. At px 3920
            // the gap to centre 4224 is 304 ≤ 314, so the check ahead happens there, once, since
            // lastCell then equals cell.
            if(isAtNewCell())
            {
                lastCell = cell;
                int i = 1;
                if(dir == 1)
                    i = -1;
                else if(dir == 3)
                    i = -8;
                else if(dir == 4)
                    i = 8;
                if(isBlocked(i))
                    chooseDirection();
            }
            if(kind == 1)
            {
                short s = (short)(cell / 8 * 2 * 16 + cell % 8 * 2);
                if(GameCanvas.tileTypeAt(height, s, 0) == 10)
                    GameCanvas.tileFlags[GameCanvas.tileIndexAt(height, s, 0)] = 1;
            }
        }
    }

    // Reverses the current direction.
    private byte reverseDir()
    {
        // The default result 2 covers dir 1 and also 0 or any other value.
        int i = 2;
        if(dir == 2)
            i = 1;
        else if(dir == 3)
            i = 4;
        else if(dir == 4)
            i = 3;
        return (byte)i;
    }

    private boolean isAtNewCell()
    {
        boolean bool = false;
        // Only movers count, and only while cell differs from lastCell; closeness is measured
        // along the axis of motion, within one speed step.
        if((kind != 0) && (lastCell != cell))
        {
            short centerX = (short)(cell % 8 * 2816 + 1408);
            short centerY = (short)(cell / 8 * 2816 + 1408);
            if((dir == 2) || (dir == 1))
            {
                if(Math.abs(centerX - px) <= speed)
                    bool = true;
            }
            else if(Math.abs(centerY - py) <= speed)
                bool = true;
        }
        return bool;
    }
}
