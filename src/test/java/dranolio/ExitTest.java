/*
 * Starts the MIDlet and presses '0' on the title. Checks that exiting clears the instance, the
 * canvas statics and the texts, and that the emulator's current MIDlet is no longer this one.
 */
package dranolio;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    @Test
    public void zeroOnTheTitleExits() throws Exception
    {
        Phone.start();
        MainClass midlet = MainClass.instance;
        Phone.press('0');
        assertNull(MainClass.instance);
        assertNull(GameCanvas.font);
        assertNull(GameCanvas.textLines);
        assertNull(midlet.texts);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
