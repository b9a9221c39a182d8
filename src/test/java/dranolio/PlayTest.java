/*
 * Plays both levels through key presses on the emulated phone. After each step it checks cell,
 * height, lives, text line and current music, covering coins, pushed chasers on switches, walls,
 * walkers, water, game over and a carried platform.
 */
package dranolio;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

// The running game, played with its keys.
public class PlayTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
    }

    // From the title, '5' starts a game at the best level.
    static void play(int level) throws Exception
    {
        // The title's fire key starts at bestLevel, so setting it picks the level.
        MainClass.instance.bestLevel = level;
        // Runs on the event thread through callSerially, as the frame loop does, and returns to
        // the title from any screen.
        Display.getDisplay(MainClass.instance).callSerially(() -> GameCanvas.showText(0, GameCanvas.musicIntro));
        Phone.press('5');
        assertEquals(level, GameCanvas.currentRoom);
        assertEquals(GameCanvas.musicGame, MainClass.currentMidi);
    }

    @Test
    public void levelOneIsSolvedByTakingTheCoinAndPushingTheChaserOntoTheSwitch() throws Exception
    {
        play(1);
        Phone.press('1');
        assertEquals(1, GameCanvas.coins);
        assertEquals(0, GameCanvas.tileCells[0].active);
        assertEquals(GameCanvas.musicPickUp, MainClass.currentMidi);
        Phone.press('3');
        // Gives the pushed chaser frames to reach the switch before success is checked.
        Phone.frames(10);
        assertEquals(2, GameCanvas.textLine);
        assertEquals(GameCanvas.musicSuccess, MainClass.currentMidi);
        assertEquals(2, MainClass.instance.bestLevel);
        assertEquals(1, MainClass.instance.bestCoins);
        // Zeroing the field shows that the 2 read next comes from the saved record.
        MainClass.instance.bestLevel = 0;
        java.io.DataInputStream record = MainClassTest.record();
        record.readInt();
        assertEquals(2, record.readInt());
        Phone.press('5');
        assertEquals(2, GameCanvas.currentRoom);
        assertEquals(1, GameCanvas.screen);
    }

    @Test
    public void movesAreRefusedByAWallAndByAClosedFloor() throws Exception
    {
        play(1);
        // '7' leaves the player on start cell 9. The second '1' is refused, so the first alone
        // moved the player from 9 to 17.
        Phone.press('7');
        assertEquals(9, GameCanvas.playerCell);
        Phone.press('1');
        Phone.press('1');
        assertEquals(17, GameCanvas.playerCell);
    }

    @Test
    public void caughtDrownedAndGameOver() throws Exception
    {
        play(2);
        for(int i = 0; i < 4; i++)
            Phone.press('1');
        assertEquals(3, GameCanvas.textLine);
        assertEquals(GameCanvas.musicMonster, MainClass.currentMidi);
        // Caught by a walker: one of the three lives is lost.
        assertEquals(2, GameCanvas.lives);
        Phone.press('5');
        assertEquals(1, GameCanvas.screen);
        // The retry reloads level 2, putting the player back on start cell 9.
        assertEquals(9, GameCanvas.playerCell);
        // Going through the title again resets lives to three.
        play(1);
        for(int i = 0; i < 3; i++)
        {
            Phone.press('3');
            assertEquals(4, GameCanvas.textLine);
            assertEquals(GameCanvas.musicFailure, MainClass.currentMidi);
            Phone.press('5');
        }
        // Three drownings in a row; the last one leads to game over.
        assertEquals(0, GameCanvas.lives);
        assertEquals(5, GameCanvas.textLine);
        assertEquals(GameCanvas.musicGameOver, MainClass.currentMidi);
        Phone.press('5');
        assertEquals(0, GameCanvas.screen);
        assertEquals(GameCanvas.musicIntro, MainClass.currentMidi);
    }

    @Test
    public void aPlatformIsCarriedSetDownAndClimbed() throws Exception
    {
        play(2);
        Phone.press('1');
        // Stepping onto the platform in cell 17 lifts the player one level.
        assertEquals(1408, GameCanvas.playerHeight);
        Phone.press('0');
        assertNotNull(GameCanvas.inventory);
        assertEquals(0, GameCanvas.playerHeight);
        // Here each '3' adds one to the cell. The platform set down on 18 lifts the player again,
        // and the next '3' climbs to 19, two levels up.
        Phone.press('3');
        Phone.press('0');
        assertNull(GameCanvas.inventory);
        assertEquals(1408, GameCanvas.playerHeight);
        Phone.press('3');
        assertEquals(19, GameCanvas.playerCell);
        assertEquals(2 * 1408, GameCanvas.playerHeight);
        // Over the ridge, the sliding chaser onto the switch: the last level is solved.
        Phone.press('3');
        Phone.press('3');
        Phone.press('1');
        Phone.frames(30);
        assertEquals(2, GameCanvas.textLine);
        Phone.press('5');
        assertEquals(0, GameCanvas.screen);
    }
}
