/*
 * Runs the game as a MIDlet. startApp runs once: it allocates the saved-progress arrays, loads
 * them and the shared resources, then shows a GameCanvas and queues it with callSerially. Saved
 * progress lives in record 1 of the "HiScore" record store; saveScore writes it and loadRecords
 * reads it back in the same field order. Static helpers keep a single MIDI Player: loadMusic
 * releases the old one before creating the next, and playMusic starts it. computeFrames turns a
 * sprite sheet's size into frame rectangles, and destroyApp and exit drop the game data before the
 * MIDlet ends.
 */
package dranolio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MainClass extends MIDlet implements Config
{
    /**
     * The one player held at a time; releasePlayer stops and frees it before loadMusic replaces
     * it.
     */
    static Player player;
    private GameCanvas gameScreen;
    public byte[] bestTimes;
    public byte[] stats;
    public short[] levelGrid;
    public static MainClass instance;
    static String currentMidi;
    public short[] highScores;
    public int bestCoins;
    public int bestLives;
    public int bestTime;
    public static RecordStore recordStore;
    public int bestScore;
    private boolean started;
    public byte[] texts;
    static long midiStartTime;
    public int bestLevel;
    public static int keyAction;
    public static int keyActionAlt;
    public static int keyUpLeft;
    public static int keyUpRight;
    public static int keyFire;
    public static int keyFireAlt;
    public static int keyDownLeft;
    public static int keyDownRight;

    static
    {
        System.gc();
        currentMidi = null;
        player = null;
        midiStartTime = 0L;
    }

    public MainClass()
    {
        started = false;
        // Static handle used by exit and FrameCounterCanvas to reach this MIDlet.
        instance = this;
        FrameCounterCanvas.frameCount = 1;
        // Diagonals use the corner keys 1, 3, 7 and 9; both action codes are 0 and both fire codes
        // are 5, so either check matches the same key.
        keyUpLeft = Canvas.KEY_NUM1;
        keyUpRight = Canvas.KEY_NUM3;
        keyDownLeft = Canvas.KEY_NUM7;
        keyDownRight = Canvas.KEY_NUM9;
        keyAction = Canvas.KEY_NUM0;
        keyActionAlt = Canvas.KEY_NUM0;
        keyFire = Canvas.KEY_NUM5;
        keyFireAlt = Canvas.KEY_NUM5;
    }

    public void destroyApp(boolean unconditional)
    {
        // Drops the static references to game data and images, plus this object's arrays, so the
        // memory can be reclaimed.
        GameCanvas.math = null;
        GameCanvas.images = null;
        GameCanvas.tileImages = null;
        GameCanvas.roomImage = null;
        GameCanvas.bufferImage = null;
        GameCanvas.roomData = null;
        GameCanvas.levelData = null;
        GameCanvas.objectData = null;
        GameCanvas.entityData = null;
        GameCanvas.tileMap = null;
        GameCanvas.roomLinks = null;
        GameCanvas.itemData = null;
        GameCanvas.doorData = null;
        GameCanvas.walkers = null;
        GameCanvas.chasers = null;
        GameCanvas.tileFlags = null;
        GameCanvas.frameData = null;
        GameCanvas.spriteFrames = null;
        GameCanvas.drawList = null;
        GameCanvas.sortKeys = null;
        GameCanvas.inventory = null;
        GameCanvas.roomImage = null;
        GameCanvas.bufferImage = null;
        GameCanvas.menuImage = null;
        GameCanvas.playerSprite = null;
        GameCanvas.shadowSprite = null;
        GameCanvas.effectSprite = null;
        GameCanvas.iconSprite = null;
        GameCanvas.roomTiles = null;
        GameCanvas.roomOffsets = null;
        GameCanvas.objectParams = null;
        GameCanvas.tileCells = null;
        GameCanvas.textData = null;
        GameCanvas.textLines = null;
        GameCanvas.panelSprite = null;
        GameCanvas.cursorSprite = null;
        GameCanvas.titleSprite = null;
        GameCanvas.logoSprite = null;
        GameCanvas.digitSprite = null;
        GameCanvas.font = null;
        texts = null;
        levelGrid = null;
        stats = null;
        bestTimes = null;
        highScores = null;
    }

    // Builds frame rectangles (width, height, x, y per frame) for a sprite sheet.
    static short[] computeFrames(short[] sizes, int frameCount, Image image)
    {
        // The default of 1 keeps the arithmetic below defined if the image is null or its size
        // cannot be read.
        int height = 1;
        int width = 1;
        try
        {
            height = image.getHeight();
            width = image.getWidth();
        }
        catch(Exception e)
        {
        }

        int k;
        // With null sizes the image is cut into frameCount full-width bands stacked from y 0, and
        // frameCount 0 counts as 1. A 64×96 image with 3 frames gives 64×32 rectangles at y 0, 32
        // and 64, each stored as width, height, x, y.
        if(sizes == null)
        {
            if(frameCount == 0)
                frameCount = 1;
            short frameWidth = (short)width;
            short frameHeight = (short)(height / frameCount);
            short[] frames = new short[frameCount * 4];
            int x = 0;
            short y = 0;
            for(k = 0; k < frameCount; k++)
            {
                frames[k * 4 + 2] = (short)x;
                frames[k * 4 + 3] = y;
                frames[k * 4 + 0] = frameWidth;
                frames[k * 4 + 1] = frameHeight;
                y += frameHeight;
            }
            return frames;
        }
        else
            if(sizes[0] == -1)
            {
                short[] wholeImage = new short[2];
                wholeImage[0] = (short)width;
                wholeImage[1] = (short)height;
                return wholeImage;
            }
        else
        {
            // A single frame also returns only {width, height}, taken from sizes, with no
            // position.
            if(frameCount == 1)
            {
                short[] singleFrame = new short[2];
                singleFrame[0] = sizes[0];
                singleFrame[1] = sizes[1];
                return singleFrame;
            }
            // Frames are stacked in columns; a new column starts when the image height is exceeded.
            short columnWidth = 0;
            short[] frames = new short[frameCount * 4];
            short x = 0;
            short y = 0;
            // sizes holds width,height pairs used in turn and restarted when they run out.
            // columnWidth tracks the widest frame in the current column so the next column starts
            // past it. With image height 40, sizes {10,20} and 3 frames, frames land at (0,0) and
            // (0,20), and the third, since 40+20 > 40, starts a new column at (10,0).
            int n = 0;
            for(int i1 = 0; i1 < frameCount; i1++)
            {
                if(y + sizes[n * 2 + 1] > image.getHeight())
                {
                    y = 0;
                    x += columnWidth;
                    columnWidth = 0;
                }
                frames[i1 * 4 + 2] = x;
                frames[i1 * 4 + 3] = y;
                frames[i1 * 4 + 0] = sizes[n * 2];
                frames[i1 * 4 + 1] = sizes[n * 2 + 1];
                y += sizes[n * 2 + 1];
                if(columnWidth < frames[i1 * 4 + 0])
                    columnWidth = frames[i1 * 4 + 0];
                n++;
                if(n * 2 >= sizes.length)
                    n = 0;
            }

            return frames;
        }
    }

    public void loadFont()
    {
        // Loaded once into GameCanvas.font; later calls reuse it.
        if(GameCanvas.font == null)
            GameCanvas.font = new AnimatedSprite(null, "/dranolio/r/typo+", 603, 0, Config.FONT_WIDTH, Config.FONT_HEIGHT, (byte)0, Config.FONT_MODE, true);
    }

    public void pauseApp()
    {
    }

    public static void exit()
    {
        // instance is cleared only after both calls have used it.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    // mode 1 adds the first record, any other value overwrites record 1.
    public void saveScore(byte mode)
    {
        // Record layout, read back in the same order by loadRecords: 5 ints, 240 shorts of
        // levelGrid, 6 stat bytes, 60 bytes of bestTimes and 2 shorts of highScores, 570 bytes in
        // all.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            out.writeInt(bestScore);
            out.writeInt(bestLevel);
            out.writeInt(bestLives);
            out.writeInt(bestTime);
            out.writeInt(bestCoins);
            for(int i = 0; i < 240; i++)
                out.writeShort(levelGrid[i]);

            for(int j = 0; j < 6; j++)
                out.writeByte(stats[j]);

            for(int k = 0; k < 60; k++)
                out.writeByte(bestTimes[k]);

            for(int m = 0; m < 2; m++)
                out.writeShort(highScores[m]);

            out.close();
            byte[] data = bytes.toByteArray();
            // In an empty store the added record gets ID 1, the ID that setRecord and loadRecords
            // use; any exception is caught and ignored.
            recordStore = RecordStore.openRecordStore("HiScore", true);
            if(mode == 1)
                recordStore.addRecord(data, 0, data.length);
            else
                recordStore.setRecord(1, data, 0, data.length);
            recordStore.closeRecordStore();
        }
        catch(Exception e)
        {
        }
    }

    static String resourcePath(String path)
    {
        return path;
    }

    static void playMusic(String path)
    {
        try
        {
            // Any failure to load or start is caught and ignored, leaving midiStartTime unchanged.
            loadMusic(path);
            player.start();
            midiStartTime = System.currentTimeMillis();
        }
        catch(Exception e)
        {
        }
    }

    static void loadMusic(String path)
    {
        // Releasing first keeps only one player allocated.
        releasePlayer(path);
        try
        {
            currentMidi = path;
            player = Manager.createPlayer(new Object().getClass().getResourceAsStream(path), "audio/midi");
            // realize and prefetch acquire the player's resources up front, so start in playMusic
            // does not have to.
            player.realize();
            player.prefetch();
        }
        catch(Exception e)
        {
        }
    }

    static void stopMusic()
    {
        try
        {
            // Only clears the reference; releasePlayer is where the player is stopped and freed.
            player = null;
        }
        catch(Exception e)
        {
            System.out.println(e);
        }
    }

    static void releasePlayer(String path)
    {
        if(player != null)
            try
            {
                // Steps the player down its lifecycle one state at a time. Each test reads the
                // state left by the previous call, so a started player is stopped, then
                // deallocated, then closed.
                if(player.getState() == Player.STARTED)
                    player.stop();
                if(player.getState() == Player.PREFETCHED)
                    player.deallocate();
                if(player.getState() == Player.REALIZED)
                    player.close();
                currentMidi = null;
            }
            catch(Exception e)
            {
                currentMidi = null;
            }
    }

    public void startApp()
    {
        // startApp is also called when the MIDlet resumes after a pause, so this guard keeps setup
        // to one run.
        if(started)
            return;
        started = true;
        System.gc();
        // These arrays must exist before loadRecords fills them; their sizes match the record
        // layout in saveScore.
        levelGrid = new short[240];
        stats = new byte[6];
        bestTimes = new byte[60];
        highScores = new short[2];
        loadRecords();
        gameScreen = new GameCanvas();
        Display.getDisplay(this).setCurrent(gameScreen);
        gameScreen.repaint();
        // callSerially has the display run the canvas as a Runnable after pending repaints are
        // serviced.
        Display.getDisplay(this).callSerially(gameScreen);
    }

    private void loadRecords()
    {
        try
        {
            recordStore = RecordStore.openRecordStore("HiScore", true);
            // An existing record is read field by field in saveScore's order. If it is shorter
            // than 570 bytes a read throws, the catch ends loading, and fields not yet read keep
            // their values.
            if(recordStore.getNumRecords() != 0)
            {
                byte[] data = recordStore.getRecord(1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                bestScore = in.readInt();
                bestLevel = in.readInt();
                bestLives = in.readInt();
                bestTime = in.readInt();
                bestCoins = in.readInt();
                int i = 0;
                for(i = 0; i < 240; i++)
                {
                    levelGrid[i] = in.readShort();
                }

                for(i = 0; i < 6; i++)
                    stats[i] = in.readByte();

                for(i = 0; i < 60; i++)
                    bestTimes[i] = in.readByte();

                for(i = 0; i < 2; i++)
                    highScores[i] = in.readShort();

                in.close();
                recordStore.closeRecordStore();
            }
            else
            {
                // First run: sets starting values, closes the store and lets saveScore(1) add the
                // record that later saves overwrite.
                bestScore = 1;
                bestLevel = 1;
                bestLives = 0;
                recordStore.closeRecordStore();
                saveScore((byte)1);
            }
        }
        catch(Exception e)
        {
        }
        // Music paths, texts, panel sprite and font are set up even if the record store failed.
        stopMusic();
        GameCanvas.musicIntro = resourcePath("/dranolio/r/inicio.mid");
        GameCanvas.musicGame = resourcePath("/dranolio/r/topgam.mid");
        GameCanvas.musicPickUp = resourcePath("/dranolio/r/cogerDejar.mid");
        GameCanvas.musicSuccess = resourcePath("/dranolio/r/exito.mid");
        GameCanvas.musicFailure = resourcePath("/dranolio/r/fracaso.mid");
        GameCanvas.musicGameOver = resourcePath("/dranolio/r/gameOver.mid");
        GameCanvas.musicMonster = resourcePath("/dranolio/r/mostro.mid");
        try
        {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/dranolio/r/Textos.txt"));
            // texts takes up to 1017 bytes from a single read call; a missing resource or read
            // error is ignored.
            texts = new byte[1017];
            in.read(texts);
        }
        catch(Exception e)
        {
        }
        GameCanvas.topSprite = new AnimatedSprite(null, "/dranolio/r/topgam_total.png", 134, 0, Config.PANEL_WIDTH, Config.PANEL_HEIGHT, (byte)0, Config.PANEL_MODE);
        loadFont();
    }
}
