/*
 * Reads levels straight from the source tree with no emulator and drives each room frame by frame.
 * It checks walker turns and pauses; chaser moves, falls, sinking and sliding; switch presses;
 * platform tiles; and the height and type queries.
 */
package dranolio;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

// The rooms of niveles.bin, loaded by GameCanvas.loadLevel and run by the first commit's classes.
public class RoomTest
{
    static void load(int level) throws Exception
    {
        // The relative path needs the project root as working directory; loadLevel then rebuilds
        // every room static.
        GameCanvas.levelData = Files.readAllBytes(Paths.get("src/main/resources/dranolio/r/niveles.bin"));
        GameCanvas.loadLevel(level);
    }

    static void frames(int n)
    {
        // One frame here updates chasers only; walkers and frameCounter are left alone.
        for(int f = 0; f < n; f++)
            for(int i = 0; i < GameCanvas.chaserCount; i++)
                GameCanvas.chasers[i].update();
    }

    static void push(Chaser chaser, int dir)
    {
        // Fails the test if the step is refused, instead of pushing anyway.
        assertTrue(chaser.canStep((byte)dir));
        chaser.push((byte)dir);
    }

    // Walkers

    @Test
    public void walkersTurnAtAWallTheWayTheirModeSays() throws Exception
    {
        load(1);
        Walker leftFirst = GameCanvas.walkers[2];
        Walker rightFirst = GameCanvas.walkers[3];
        // Capped at 100 updates, so a walker that never turns ends the loop and fails the asserts.
        for(int i = 0; (leftFirst.dir == 2) && (i < 100); i++)
            leftFirst.update();
        for(int i = 0; (rightFirst.dir == 1) && (i < 100); i++)
            rightFirst.update();
        // Both ways are open at (6,5) and at (1,5).
        assertEquals(46, leftFirst.cell);
        assertEquals(4, leftFirst.dir);
        assertEquals(41, rightFirst.cell);
        assertEquals(4, rightFirst.dir);
    }

    @Test
    public void kindOneWalkerPressesASwitch() throws Exception
    {
        load(1);
        // Top-left tile of cell 43 (row 5, column 3), made a switch by hand.
        int tile = 5 * 32 + 3 * 2;
        GameCanvas.tileMap[tile * 5 + 2] = 10;
        for(int i = 0; i < 30; i++)
            GameCanvas.walkers[2].update();
        assertEquals(1, GameCanvas.tileFlags[tile]);
    }

    @Test
    public void kindZeroWalkerWaitsBetweenCycles() throws Exception
    {
        load(2);
        Walker walker = GameCanvas.walkers[1];
        // frameCounter advances with each of the twelve updates.
        for(GameCanvas.frameCounter = 1; GameCanvas.frameCounter <= 12; GameCanvas.frameCounter++)
            walker.update();
        assertEquals(0, walker.tick);
        assertEquals(5, walker.pauseTicks);
        // With frameCounter held, six more updates leave tick at 0; it moves only once the counter
        // advances.
        for(int i = 0; i < 6; i++)
            walker.update();
        assertEquals(0, walker.tick);
        GameCanvas.frameCounter++;
        walker.update();
        assertEquals(1, walker.tick);
        assertEquals(41, walker.cell);
    }

    // Chasers

    @Test
    public void chaserPushedOneCellInEightFramesCarriesTheOneOnIt() throws Exception
    {
        load(2);
        Chaser lower = GameCanvas.chasers[0];
        Chaser upper = GameCanvas.chasers[1];
        // Direction 4 is the +8 step; the chaser is still moving (state 1) after seven frames and
        // done after eight.
        push(lower, 4);
        frames(7);
        assertEquals(1, lower.state);
        frames(1);
        assertEquals(0, lower.state);
        // The chaser on top is carried from 35 to 43, and both tops in tileMap follow: 43 becomes
        // 4 levels and 35 drops to 2.
        assertEquals(43, upper.cell);
        assertEquals(0, upper.blocked);
        assertEquals(4 * 1408, GameCanvas.cellHeight(43, (byte)0));
        assertEquals(2 * 1408, GameCanvas.cellHeight(35, (byte)0));
    }

    @Test
    public void chaserFallsOffALedge() throws Exception
    {
        load(2);
        // Pushed the −1 way off a ledge: falling (state 2) after nine frames, then landed at
        // height 0 with the upper chaser at 1408.
        push(GameCanvas.chasers[0], 1);
        frames(9);
        assertEquals(2, GameCanvas.chasers[0].state);
        frames(1);
        assertEquals(0, GameCanvas.chasers[0].state);
        assertEquals(0, GameCanvas.chasers[0].height);
        assertEquals(1408, GameCanvas.chasers[1].height);
        assertEquals(2 * 1408, GameCanvas.cellHeight(34, (byte)0));
    }

    @Test
    public void chaserSinksInWater() throws Exception
    {
        load(1);
        // Pushed into water: sinking after eight frames and inactive after twelve, leaving no
        // height in cell 10.
        push(GameCanvas.chasers[0], 3);
        frames(8);
        assertEquals(3, GameCanvas.chasers[0].state);
        frames(4);
        assertEquals(0, GameCanvas.chasers[0].active);
        assertEquals(0, GameCanvas.stackHeight(10));
    }

    @Test
    public void chaserPressesASwitchAndStopsWhereItIsKept() throws Exception
    {
        load(1);
        Chaser chaser = GameCanvas.chasers[0];
        // Into a closed floor one level up: refused.
        assertFalse(chaser.canStep((byte)4));
        push(chaser, 2);
        // After sixteen frames it stands on 19, has pressed the switch on tile 70 and set
        // actionState to -1.
        frames(16);
        assertEquals(19, chaser.cell);
        assertEquals(1, GameCanvas.tileFlags[2 * 32 + 3 * 2]);
        assertEquals(-1, GameCanvas.actionState);
    }

    @Test
    public void slidingChaserSlidesOnUntilItIsStopped() throws Exception
    {
        load(2);
        push(GameCanvas.chasers[2], 4);
        frames(30);
        // One push keeps a sliding chaser going until it ends on cell 53, pressing the switch on
        // tile 202 (row 6, column 5).
        assertEquals(53, GameCanvas.chasers[2].cell);
        assertEquals(0, GameCanvas.chasers[2].state);
        assertEquals(1, GameCanvas.tileFlags[6 * 32 + 5 * 2]);
    }

    // Tile cells and the room's queries

    @Test
    public void platformRaisesItsCellAndRestoreTilesPutsItBack() throws Exception
    {
        load(2);
        // Level 2 starts with two drawList entries, and the platform keeps cell 17 one level up
        // until restoreTiles.
        assertEquals(2, GameCanvas.drawCount);
        assertEquals(1408, GameCanvas.cellHeight(17, (byte)0));
        GameCanvas.tileCells[0].restoreTiles();
        assertEquals(0, GameCanvas.cellHeight(17, (byte)0));
        assertEquals(0, GameCanvas.tileCells[0].active);
    }

    @Test
    public void queriesOnALoadedLevel() throws Exception
    {
        load(1);
        // Cell 0 is four levels high, and cell 10 (tile 36) is water only at floor height 0.
        // tileIndexAt returns the tile it is given.
        assertEquals(4 * 1408, GameCanvas.cellHeight(0, (byte)0));
        assertEquals(1408, GameCanvas.cellHeight(27, (byte)0));
        assertEquals(4, GameCanvas.tileTypeAt(0, 36, 0));
        assertEquals(0, GameCanvas.tileTypeAt(1408, 36, 0));
        assertEquals(70, GameCanvas.tileIndexAt(0, 70, 0));
        // A one-level chaser stands in cell 18 and none in 17; entity 1 uses parameter record 3.
        assertEquals(1408, GameCanvas.stackHeight(18));
        assertEquals(0, GameCanvas.stackHeight(17));
        assertEquals(3, GameCanvas.paramIndexOf(1));
        load(2);
        // On level 2, the stacked chasers in cell 35 reach four levels.
        assertEquals(4 * 1408, GameCanvas.stackHeight(35));
    }
}
