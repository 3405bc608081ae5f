/*
 * MIDlet entry point: the constructor creates the shared Timer, keeps the instance statically, and
 * builds and initialises a 208 x 208 Display2, which startApp shows. Static fields, including the
 * shared Random, give other classes access.
 */
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SWS extends MIDlet {

    public static Timer timer;
    public static Random random = new Random();
    public static MIDlet midlet;
    public static Display2 gameScreen;

    public static GameScreen2 menu;

    public SWS() {
        timer = new Timer();
        midlet = this;
        gameScreen = new Display2(208, 208);
        gameScreen.init();

    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(gameScreen);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    private static long remainder, root;

    /* Integer square root, computed two bits of the input at a time. */
    public static long isqrt(long x) {
        remainder = 0;
        root = 0;
        // Non-restoring method: subtract 4·root+1 or add 4·root+3 by sign, then append a root bit.
        // Input 10 returns 3.
        for (int i = 31; i >= 0; --i) {
            if (remainder >= 0) {
                remainder = (remainder << 2) | ((x >> (i + i)) & 3);
                remainder -= (root << 2) | 1;
            } else {
                remainder = (remainder << 2) | ((x >> (i + i)) & 3);
                remainder += (root << 2) | 3;
            }
            if (remainder >= 0) {
                root = (root << 1) | 1;
            } else {
                root = (root << 1) | 0;
            }
        }
        return (root);
    }
}
