package dranolio;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

// Starts the MIDlet in MicroEmulator inside the test's JVM and presses its keys.
class Phone
{
    static GameCanvas canvas;

    static void start() throws Exception
    {
        // With RMS in memory, every JVM starts without the score store.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "dranolio.MainClass"});
        // This tries up to 100 times, 100 ms apart, to find the canvas.
        for(int i = 0; (canvas == null) && (i < 100); i++)
        {
            Thread.sleep(100);
            if(MainClass.instance != null)
                canvas = (GameCanvas)Display.getDisplay(MainClass.instance).getCurrent();
        }
    }

    // Waits until n frames are over: the frame after them has begun.
    static void frames(int n) throws Exception
    {
        int end = GameCanvas.frameCounter + n + 1;
        // It gives up after 500 waits of 10 ms.
        for(int i = 0; (GameCanvas.frameCounter < end) && (i < 500); i++)
            Thread.sleep(10);
    }

    // The key reaches the canvas on the event thread, as the phone's keys do.
    static void press(char key) throws Exception
    {
        Display.getDisplay(MainClass.instance).callSerially(() -> canvas.keyPressed(key));
        // Two frames pass: the one that reads the key and one after it.
        frames(2);
    }
}
