/*
 * Checks MainClass in a MicroEmulator run with an in-memory record store. It covers the score
 * record from the first launch, the loaded texts and sprites, the frame loop, a save-and-reload
 * round trip, and how computeFrames and AnimatedSprite cut images.
 */
package dranolio;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class MainClassTest
{
    /**
     * Read in start before any test saves, so it holds the record written on the first launch.
     */
    static DataInputStream firstRecord;

    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
        firstRecord = record();
    }

    static DataInputStream record() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("HiScore", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    @Test
    public void firstStartShowsTheGame() throws Exception
    {
        // The first two ints of record 1 are both 1 on a fresh store.
        assertEquals(1, firstRecord.readInt());
        assertEquals(1, firstRecord.readInt());
        assertEquals("Dranolio", GameCanvas.textLines[0]);
        assertEquals(176, GameCanvas.topSprite.frames[0].getWidth());
        assertEquals(2, GameCanvas.font.frames.length);
        assertEquals(91 * 4, GameCanvas.font.offsets.length);
        assertNotNull(Phone.canvas);
        int frame = GameCanvas.frameCounter;
        // Waits past three frames, so the counter has grown only if run keeps rescheduling itself.
        Phone.frames(3);
        assertTrue(GameCanvas.frameCounter > frame);
    }

    @Test
    public void savedScoreIsReadBack() throws Exception
    {
        MainClass m = MainClass.instance;
        m.bestLevel = 2;
        m.bestCoins = 7;
        m.levelGrid[239] = 300;
        m.highScores[1] = 9;
        m.saveScore((byte)0);
        // Fields are zeroed after saving, so the asserts can pass only through loadRecords.
        m.bestLevel = 0;
        m.bestCoins = 0;
        m.levelGrid[239] = 0;
        m.highScores[1] = 0;
        // Fetched with getDeclaredMethod and setAccessible, so the call works whatever the
        // method's access.
        java.lang.reflect.Method load = MainClass.class.getDeclaredMethod("loadRecords");
        load.setAccessible(true);
        load.invoke(m);
        assertEquals(2, m.bestLevel);
        assertEquals(7, m.bestCoins);
        assertEquals(300, m.levelGrid[239]);
        assertEquals(9, m.highScores[1]);
    }

    @Test
    public void computeFramesCutsStripsColumnsAndWholeImages()
    {
        Image image = Image.createImage(10, 30);
        short[] strip = MainClass.computeFrames(null, 3, image);
        // With null rectangles, three frames cut the 10×30 image into 10×10 strips at y 0, 10 and
        // 20.
        assertArrayEquals(new short[] {10, 10, 0, 0, 10, 10, 0, 10, 10, 10, 0, 20}, strip);
        // A first width of -1 yields one rectangle the size of the whole image.
        assertArrayEquals(new short[] {10, 30}, MainClass.computeFrames(new short[] {-1, 0}, 4, image));
        // With one frame, the first rectangle is taken as given.
        assertArrayEquals(new short[] {4, 5}, MainClass.computeFrames(new short[] {4, 5, 6, 7}, 1, image));
        // 12 + 12 > 30: the third frame starts a column as wide as the widest before it.
        short[] columns = MainClass.computeFrames(new short[] {8, 12, 6, 12}, 4, image);
        assertArrayEquals(new short[] {8, 12, 0, 0, 6, 12, 0, 12, 8, 12, 8, 0, 6, 12, 8, 12}, columns);
    }

    @Test
    public void spriteNamesAndModes()
    {
        AnimatedSprite single = new AnimatedSprite(null, "/dranolio/r/topgam*", 5, 0, null, null, (byte)0, null);
        assertTrue(single.isSingleFrame);
        assertEquals("/dranolio/r/topgam", single.baseName);
        assertEquals(5, single.frameCount);
        assertNull(single.frames);
        AnimatedSprite looping = new AnimatedSprite(null, "/dranolio/r/topgam?", 3, 0, null, null, (byte)0, null);
        assertTrue(looping.isLooping);
        assertEquals(3, looping.frameCount);
        // '+' numbers the images: typo0.png, typo1.png.
        AnimatedSprite font = GameCanvas.font;
        assertEquals("/dranolio/r/typo", font.baseName);
        assertNotNull(font.frames[1]);
        // Glyphs 3 and 4 start 8 pixels apart vertically.
        assertEquals(8, font.offsets[4 * 4 + 3] - font.offsets[3 * 4 + 3]);
        // bit 7 takes the rectangles as they are.
        assertSame(Config.PANEL_MODE, GameCanvas.topSprite.offsets);
    }
}
