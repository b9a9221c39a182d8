/*
 * Draws the running frame count in white on a black 50×50 square; run repaints, counts a frame and
 * queues itself again with callSerially, so the count keeps advancing.
 */
package dranolio;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

class FrameCounterCanvas extends Canvas implements Runnable
{
    static int frameCount = 0;

    protected void paint(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 50, 50);
        graphics.setColor(16777215);
        graphics.drawString("" + frameCount, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public void run()
    {
        repaint();
        frameCount += 1;
        Display.getDisplay(MainClass.instance).callSerially(this);
    }
}
