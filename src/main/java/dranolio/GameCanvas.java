/*
 * Runs the game on an MIDP Canvas. The constructor loads the packed level file and seven text
 * lines. After that, run() is a self-rescheduling frame loop: it takes the last key, steps walkers
 * and chasers, applies the player's move through play() and repaints. All level state lives in
 * static fields that loadLevel fills from levelData: tileMap and tileFlags cover a 16×16 tile grid
 * under the 8×8 room cells, and the entity arrays hold the walkers, chasers and tile cells. screen
 * selects the title, play or a message line, and paint draws either the text screen or the room as
 * isometric blocks with the panel and a font-drawn status line.
 */
package dranolio;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class GameCanvas extends Canvas implements Runnable, Config
{
    // Released by MainClass.destroyApp; nothing else uses them.
    static Object math;
    static Object images;
    static Object tileImages;
    static Object roomImage;
    static Object bufferImage;
    static Object roomData;
    static Object objectData;
    static Object roomLinks;
    static Object itemData;
    static Object doorData;
    static Object frameData;
    static Object spriteFrames;
    static Object sortKeys;
    static Object menuImage;
    static Object playerSprite;
    static Object shadowSprite;
    static Object effectSprite;
    static Object iconSprite;
    static Object roomTiles;
    static Object roomOffsets;
    static Object textData;
    static Object panelSprite;
    static Object cursorSprite;
    static Object titleSprite;
    static Object logoSprite;
    static Object digitSprite;

    static byte[] levelData;
    static byte[] objectParams;
    static byte[] entityData;
    // Five values a tile: top, floor height, floor type, unused, unused.
    static short[] tileMap;
    /**
     * One byte a tile, indexed like tileMap. A switch tile (floor type 10) counts as pressed once
     * its byte is non-zero, and play waits until no unpressed switch is left.
     */
    static byte[] tileFlags;
    static Walker[] walkers;
    static Chaser[] chasers;
    /**
     * Chasers are packed at the front of chasers, so only the first chaserCount slots are placed;
     * walkers and tileCells have one slot per entity.
     */
    static int chaserCount;
    static TileCell[] tileCells;
    /**
     * Indices into tileCells. Only the first drawCount entries are live, and play removes one by
     * moving the last live entry into its place.
     */
    static short[] drawList;
    static int drawCount;
    /**
     * The tile cell being carried, or null. While it is set, the action key puts it down instead
     * of picking one up.
     */
    static TileCell inventory;
    static String[] textLines;
    static AnimatedSprite topSprite;
    static AnimatedSprite font;
    static String musicIntro;
    static String musicGame;
    static String musicPickUp;
    static String musicSuccess;
    static String musicFailure;
    static String musicGameOver;
    static String musicMonster;
    static int frameCounter;
    /**
     * play finishes the level only while this is -1; loadLevel and the success branch set it back
     * to 0.
     */
    static int actionState;
    static short currentRoom;
    /**
     * Room cell 0..63 on the 8×8 grid, with row cell / 8 and column cell % 8. The cell's top-left
     * tile is row*32 + column*2, so cell 19 maps to tile 70.
     */
    static short playerCell;
    /**
     * Height in tileMap units, where one level is 1408; standing on a two-level top gives 2816.
     */
    static int playerHeight;
    static byte lives;
    static int coins;
    // 0 title, 1 playing, 2 the text line textLine
    static byte screen;
    static byte textLine;
    /**
     * Written by keyPressed and cleared by run once per frame, so only the last key pressed within
     * a frame counts.
     */
    static int key;

    public GameCanvas()
    {
        try
        {
            // Reads the whole resource one byte at a time; any exception is swallowed and leaves
            // levelData unset.
            InputStream in = getClass().getResourceAsStream("/dranolio/r/niveles.bin");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for(int b = in.read(); b != -1; b = in.read())
                out.write(b);
            levelData = out.toByteArray();
        }
        catch(Exception e)
        {
        }
        String s = new String(MainClass.instance.texts);
        textLines = new String[7];
        for(int i = 0; i < 7; i++)
        {
            textLines[i] = s.substring(0, s.indexOf('\n'));
            s = s.substring(s.indexOf('\n') + 1);
        }
        showText(0, musicIntro);
    }

    static void showText(int line, String music)
    {
        screen = (byte)(line == 0 ? 0 : 2);
        textLine = (byte)line;
        MainClass.playMusic(music);
    }

    static void loadLevel(int level)
    {
        currentRoom = (short)level;
        // levelData[0] is the level count and levelData[1] the number of 4-byte parameter records
        // that follow, so p starts at the first level record.
        int p = 2 + levelData[1] * 4;
        objectParams = new byte[p - 2];
        System.arraycopy(levelData, 2, objectParams, 0, p - 2);
        // A level record is 64 cell bytes, the start cell, the entity count n and n 3-byte
        // entities, which is 66 + 3n bytes. Skipping level−1 records reaches this level; level 1
        // skips none.
        for(int i = 1; i < level; i++)
            p += 66 + levelData[p + 65] * 3;
        tileMap = new short[256 * 5];
        for(int c = 0; c < 64; c++)
            for(int k = 0; k < 4; k++)
            {
                // Cell c covers four tiles of the 16-wide grid: k % 2 picks left or right and k /
                // 2 * 16 picks the lower row. For c = 9 and k = 3 this gives (32 + 2 + 1 + 16) * 5
                // = 255.
                int i = (c / 8 * 32 + c % 8 * 2 + k % 2 + k / 2 * 16) * 5;
                // The high nibble is the cell's height in levels and the low nibble its floor
                // type. Top and floor height start equal, so a nibble of 2 puts 2816 in both.
                tileMap[i] = tileMap[i + 1] = (short)((levelData[p + c] >> 4 & 0xF) * 1408);
                tileMap[i + 2] = (short)(levelData[p + c] & 0xF);
            }
        playerCell = levelData[p + 64];
        int n = levelData[p + 65];
        entityData = new byte[n * 3];
        System.arraycopy(levelData, p + 66, entityData, 0, n * 3);
        walkers = new Walker[n];
        chasers = new Chaser[n];
        tileCells = new TileCell[n];
        drawList = new short[n];
        chaserCount = 0;
        for(short i = 0; i < n; i++)
        {
            walkers[i] = new Walker();
            chasers[i] = new Chaser();
            tileCells[i] = new TileCell();
            // Entity bytes are [0] the parameter record index, [1] the room cell and [2] the
            // height in its high nibble. The record's first byte is the kind.
            short type = paramIndexOf(i);
            short kind = objectParams[type * 4];
            short tile = (short)(entityData[i * 3 + 1] / 8 * 32 + entityData[i * 3 + 1] % 8 * 2);
            short height = (short)(entityData[i * 3 + 2] >> 4 & 0xF);
            // Kinds up to 2 become walkers, 6 and 7 chasers, and any other kind a tile cell. Every
            // entity still gets a new Walker, Chaser and TileCell, but only the chosen one is
            // placed.
            if(kind <= 2)
                walkers[i].place(kind, i);
            else if(kind == 6 || kind == 7)
            {
                chasers[chaserCount].place(tile, objectParams[type * 4 + 1], kind, height, objectParams[type * 4 + 2]);
                chasers[chaserCount].updateLimits(tile);
                chaserCount++;
            }
            else
                tileCells[i].place(tile, (short)0, type, height, currentRoom);
        }
        // Reset before the tile cells' update calls; after them, level 2 has two drawList entries.
        tileFlags = new byte[256];
        inventory = null;
        actionState = 0;
        drawCount = 0;
        for(int i = 0; i < n; i++)
            tileCells[i].update(i);
        // Read after the updates, so a platform under the start cell already counts.
        playerHeight = cellHeight(playerCell, (byte)0);
    }

    static short cellHeight(int cell, byte layer)
    {
        // Reads only the top of the cell's top-left tile; for cell 27 that is tile 3*32 + 3*2 =
        // 102.
        return tileMap[(cell / 8 * 32 + cell % 8 * 2) * 5];
    }

    static short tileTypeAt(int height, int tile, int layer)
    {
        // A floor type counts only at exactly its floor height: tile 36 of cell 10 gives 4 at
        // height 0 and 0 at 1408.
        if(tileMap[tile * 5 + 1] == height)
            return tileMap[tile * 5 + 2];
        return 0;
    }

    static int tileIndexAt(int height, int tile, int layer)
    {
        return tile;
    }

    // The highest top of an active chaser in the cell.
    static int stackHeight(int cell)
    {
        // A chaser's top is its base height plus 1408 per level it is tall.
        int top = 0;
        for(int i = 0; i < chaserCount; i++)
            if((chasers[i].active != 0) && (chasers[i].cell == cell) && (top < chasers[i].height + chasers[i].levels * 1408))
                top = chasers[i].height + chasers[i].levels * 1408;
        return top;
    }

    static short paramIndexOf(int entity)
    {
        return entityData[entity * 3];
    }

    protected void keyPressed(int keyCode)
    {
        key = keyCode;
    }

    public void run()
    {
        // Frame start, used below to pad the frame to about 66 ms.
        long start = System.currentTimeMillis();
        frameCounter++;
        int k = key;
        key = 0;
        // While playing, walkers and chasers step once per frame before the key is applied.
        if(screen == 1)
        {
            for(int i = 0; i < walkers.length; i++)
                walkers[i].update();
            for(int i = 0; i < chaserCount; i++)
                chasers[i].update();
            play(k);
        }
        else if((k == MainClass.keyFire) || (k == MainClass.keyFireAlt))
        {
            // A new game from the title starts at the saved best level with three lives and no
            // coins.
            if(screen == 0)
            {
                lives = 3;
                coins = 0;
                currentRoom = (short)MainClass.instance.bestLevel;
            }
            else if(textLine == 2)
                currentRoom++;
            // After the success line currentRoom advances; after a death line it is kept, so the
            // same level is retried. Going past the last level, or leaving game over, returns to
            // the title, and with no lives left a retry becomes game over.
            if((currentRoom > levelData[0]) || (textLine == 5))
                showText(0, musicIntro);
            else if(lives == 0)
                showText(5, musicGameOver);
            else
            {
                loadLevel(currentRoom);
                screen = 1;
                MainClass.playMusic(musicGame);
            }
        }
        else if((screen == 0) && ((k == MainClass.keyAction) || (k == MainClass.keyActionAlt)))
        {
            // Returns without rescheduling, which ends the frame loop.
            MainClass.exit();
            return;
        }
        repaint();
        try
        {
            // Sleeps whatever is left of 66 ms, at least 1 ms.
            Thread.sleep(Math.max(1, 66 - (System.currentTimeMillis() - start)));
        }
        catch(Exception e)
        {
        }
        // Queues the next frame on the display's event thread; the loop continues only through
        // this call.
        Display.getDisplay(MainClass.instance).callSerially(this);
    }

    // The drawList position of an active tile cell of this kind in the player's cell, or -1.
    static int drawIndexAt(int kind)
    {
        // Only live drawList entries are searched, so a cell removed from drawList is not found.
        for(int i = 0; i < drawCount; i++)
            if((tileCells[drawList[i]].active != 0) && (tileCells[drawList[i]].tileKind == kind) && (tileCells[drawList[i]].cellIndex == playerCell))
                return i;
        return -1;
    }

    static void play(int k)
    {
        int dir = 0;
        // Four keys map to direction codes 1..4; any other key leaves dir at 0 and the player does
        // not move.
        if(k == MainClass.keyUpLeft)
            dir = 4;
        else if(k == MainClass.keyUpRight)
            dir = 2;
        else if(k == MainClass.keyDownLeft)
            dir = 1;
        else if(k == MainClass.keyDownRight)
            dir = 3;
        if(dir != 0)
        {
            // Code 4 goes +8, 2 goes +1, 1 goes −1 and 3 goes −8; from cell 9, code 4 leads to 17.
            int next = playerCell + (dir == 4 ? 8 : dir == 2 ? 1 : dir == 1 ? -1 : -8);
            Chaser pushed = null;
            for(int i = 0; i < chaserCount; i++)
                if((chasers[i].active != 0) && (chasers[i].state == 0) && (chasers[i].cell == next) && (chasers[i].height == playerHeight))
                    pushed = chasers[i];
            // An idle chaser at the player's height in the target cell is pushed, and the player
            // stays put. Otherwise the move needs a target top at most one level higher and a
            // floor type other than 1, while drops of any height pass. From height 1408, a top of
            // 2816 can be climbed but 4224 cannot.
            if(pushed != null)
            {
                if(pushed.canStep((byte)dir))
                    pushed.push((byte)dir);
            }
            else if((cellHeight(next, (byte)0) <= playerHeight + 1408) && (tileMap[(next / 8 * 32 + next % 8 * 2) * 5 + 2] != 1))
                playerCell = (short)next;
        }
        // Top-left tile of the player's cell, used for setting down and for the water check.
        int tile = playerCell / 8 * 32 + playerCell % 8 * 2;
        if((k == MainClass.keyAction) || (k == MainClass.keyActionAlt))
        {
            // drawList position of a carryable (kind 17) tile cell in this cell.
            int i = drawIndexAt(17);
            if(inventory != null)
            {
                // Setting down comes first: the carried cell goes to this cell's current top, and
                // update gets the cell's own index, found by searching tileCells.
                inventory.placeSimple((short)tile, cellHeight(playerCell, (byte)0), currentRoom);
                for(i = 0; i < tileCells.length; i++)
                    if(tileCells[i] == inventory)
                        inventory.update(i);
                inventory = null;
                MainClass.playMusic(musicPickUp);
            }
            else if(i >= 0)
            {
                inventory = tileCells[drawList[i]];
                // Picking up undoes the cell's effect on tileMap and removes it from drawList by
                // swapping in the last entry.
                inventory.restoreTiles();
                drawList[i] = drawList[--drawCount];
                MainClass.playMusic(musicPickUp);
            }
        }
        // Recomputed after a pick-up or set-down, so the player moves with the platform, for
        // example from 1408 to 0 when lifting it.
        playerHeight = cellHeight(playerCell, (byte)0);
        // A kind 14 cell is collected on entry. restoreTiles makes it inactive, so drawIndexAt
        // skips it afterwards although it stays in drawList.
        int i = drawIndexAt(14);
        if(i >= 0)
        {
            tileCells[drawList[i]].restoreTiles();
            coins++;
            MainClass.playMusic(musicPickUp);
        }
        // Caught when a walker shares the cell and height; the life is lost and the frame ends
        // here.
        for(i = 0; i < walkers.length; i++)
            if((walkers[i].active != 0) && (walkers[i].cell == playerCell) && (walkers[i].height == playerHeight))
            {
                lives--;
                showText(3, musicMonster);
                return;
            }
        // Water (type 4) kills only at its floor height, so a cell whose top was raised above that
        // floor is safe.
        if(tileTypeAt(playerHeight, tile, 0) == 4)
        {
            lives--;
            showText(4, musicFailure);
            return;
        }
        if(actionState == -1)
        {
            // Any switch tile whose flag is still 0 keeps the level running.
            for(i = 0; i < 64; i++)
                if((tileMap[(i / 8 * 32 + i % 8 * 2) * 5 + 2] == 10) && (tileFlags[i / 8 * 32 + i % 8 * 2] == 0))
                    return;
            MainClass m = MainClass.instance;
            // Best level becomes the next level, capped at the level count, and is saved together
            // with the best coins.
            if(m.bestLevel < Math.min(currentRoom + 1, levelData[0]))
                m.bestLevel = Math.min(currentRoom + 1, levelData[0]);
            if(m.bestCoins < coins)
                m.bestCoins = coins;
            m.saveScore((byte)0);
            actionState = 0;
            showText(2, musicSuccess);
        }
    }

    // A small box standing at world position x, y (units) and height.
    void box(Graphics g, int x, int y, int height, int width, int tall, int colour)
    {
        g.setColor(colour);
        // World x and y use 2816 units per cell. Screen x is centre + (x − y)·10/2816, and screen
        // y is 135 − (x + y)·5/2816 − height·6/1408 − tall. Cell 9's centre (4224, 4224) at height
        // 0 lands on the centre column at y 120 − tall.
        g.fillRect(getWidth() / 2 + (x - y) * 10 / 2816 - width / 2, 135 - (x + y) * 5 / 2816 - height * 6 / 1408 - tall, width, tall);
    }

    protected void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        if(screen != 1)
        {
            String s = textLines[1] + " " + MainClass.instance.bestLevel;
            if(screen == 2)
                s = textLines[textLine];
            g.drawString(textLines[0], getWidth() / 2, 50, Graphics.TOP | Graphics.HCENTER);
            g.drawString(s, getWidth() / 2, 80, Graphics.TOP | Graphics.HCENTER);
            g.drawString(textLines[6], getWidth() / 2, 110, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        // The room as iso blocks raised by their top, back to front: '1' moves up-left.
        // The walls nearest the eye are left out, so that they hide no floor.
        for(int c = 63; c > 8; c--)
        {
            // Together with the c > 8 bound this skips row 0 and column 0.
            if(c % 8 == 0)
                continue;
            int t = c / 8 * 32 + c % 8 * 2;
            // Each column step moves a cell 10 px right and 5 px up, and each row step 10 px left
            // and 5 px up; cell 9 sits at the centre, y 120.
            int x = getWidth() / 2 + (c % 8 - c / 8) * 10;
            int y = 130 - (c % 8 + c / 8) * 5;
            // 6 px per 1408 height units.
            int h = tileMap[t * 5] * 6 / 1408;
            int colour = 0x70A050;
            // The floor type picks the colour: 1 is grey, 4 blue, 10 red until pressed and then
            // yellow, and any other type green.
            if(tileMap[t * 5 + 2] == 1)
                colour = 0x505050;
            else if(tileMap[t * 5 + 2] == 4)
                colour = 0x3060E0;
            else if(tileMap[t * 5 + 2] == 10)
                colour = tileFlags[t] == 0 ? 0xC03030 : 0xE0E040;
            // Sides at half brightness: the shift halves each channel, and the mask drops the bit
            // pushed down from the channel above.
            g.setColor(colour >> 1 & 0x7F7F7F);
            g.fillRect(x - 10, y - h, 20, h);
            g.fillTriangle(x - 10, y, x + 10, y, x, y + 5);
            g.setColor(colour);
            g.fillTriangle(x - 10, y - h, x + 10, y - h, x, y - h - 5);
            g.fillTriangle(x - 10, y - h, x + 10, y - h, x, y - h + 5);
            // What stands in the cell: the active tile cells of drawList, chasers, walkers, the player.
            for(int i = 0; i < drawCount; i++)
            {
                TileCell cell = tileCells[drawList[i]];
                // Coins (kind 14) are small and yellow, carryable cells (17) are 6 px tall per
                // level, and others are flat cyan blocks.
                if((cell.active != 0) && (cell.cellIndex == c))
                    box(g, c % 8 * 2816 + 1408, c / 8 * 2816 + 1408, cell.baseY, cell.tileKind == 14 ? 4 : 12, cell.tileKind == 17 ? cell.levels * 6 : 4, cell.tileKind == 14 ? 0xFFD000 : 0x00C0C0);
            }
            for(int i = 0; i < chaserCount; i++)
                if((chasers[i].active != 0) && (chasers[i].cell == c))
                    box(g, c % 8 * 2816 + 1408 + chasers[i].offsetX, c / 8 * 2816 + 1408 + chasers[i].offsetY, chasers[i].height, 14, chasers[i].levels * 6, chasers[i].kind == 7 ? 0xA06020 : 0x806040);
            for(int i = 0; i < walkers.length; i++)
                if((walkers[i].active != 0) && (walkers[i].cell == c))
                    box(g, walkers[i].px, walkers[i].py, walkers[i].height, 8, 8, 0xFF4040);
            if(playerCell == c)
                box(g, c % 8 * 2816 + 1408, c / 8 * 2816 + 1408, playerHeight, 8, 12, 0xFFFFFF);
        }
        // The panel, and level, lives and coins written with the font.
        short[] r = topSprite.offsets;
        // The first panel rectangle: width r[0] and height r[1], taken from x r[2], y r[3] of the
        // panel image.
        g.drawRegion(topSprite.frames[0], r[2], r[3], r[0], r[1], Sprite.TRANS_NONE, 0, 0, Graphics.TOP | Graphics.LEFT);
        String s = currentRoom + " " + lives + " " + coins;
        int x = 4;
        for(int i = 0; i < s.length(); i++)
        {
            // Each glyph has four offsets (width, height, x, y) counted from ' ', so '0' is glyph
            // 16 with offsets 64..67.
            int o = (s.charAt(i) - 32) * 4;
            g.drawRegion(font.frames[0], font.offsets[o + 2], font.offsets[o + 3], font.offsets[o], font.offsets[o + 1], Sprite.TRANS_NONE, x, 4, Graphics.TOP | Graphics.LEFT);
            // Advances by the glyph's own width.
            x += font.offsets[o];
        }
    }
}
