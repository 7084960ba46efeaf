/*
 * Starts a headless MicroEmulator once per JVM, then before each test resets the random source and
 * the story step and builds a fresh MainCanvas with a 240x320 off-screen image. Tests drive that
 * canvas by passing key codes straight to keyPressed. They advance time with frames, which ticks
 * and then paints into the image so that pixel can read colours back. startEmulator has to run
 * before the canvas is built, and newGame makes sure it does.
 */
import java.util.ArrayList;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: MicroEmulator without a window, a new game's canvas, its keys and its frames.
 */
public abstract class Phone {
    /**
     * Soft keys use negative codes, unlike the digit keys, and press passes them to keyPressed
     * unchanged.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    /**
     * Static, so the emulator set-up runs once for all test classes in the JVM; later calls return
     * at once.
     */
    private static boolean started;
    protected MainCanvas canvas;
    protected Image screen;

    /**
     * Synchronized so that two first calls cannot both pass the started check and initialise
     * twice.
     */
    static synchronized void startEmulator() {
        if (started) {
            return;
        }
        started = true;
        // Set before any of the J2SE device objects below are created.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public java.io.InputStream getResourceAsStream(String name) {
                return Phone.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        // Empty parameter list, the default device descriptor from the classpath, and J2SEDevice
        // as the device class.
        new Common(context).initParams(new ArrayList(), new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // the MIDlet, not started: the emulator loads images through the current MIDlet's class
        new Game();
    }

    @Before
    public void newGame() {
        startEmulator();
        // A fixed seed makes every Util.random draw repeat from one run to the next.
        Util.randomSource = new Random(7);
        // storyStep is static and would otherwise carry over from the previous test.
        Game.storyStep = 0;
        canvas = new MainCanvas();
        // Same 240x320 size as the map viewport the tests build.
        screen = Image.createImage(240, 320);
    }

    // every number Util.random draws is its max (true) or its min (false)
    static void rollAlways(final boolean max) {
        // Only nextInt is replaced: nextInt(10) gives 9 when max is true and 0 otherwise.
        Util.randomSource = new Random() {
            public int nextInt(int n) {
                return max ? n - 1 : 0;
            }
        };
    }

    /**
     * Keys are delivered back to back with no tick between them, so anything that needs a frame
     * waits for frames.
     */
    void press(int... keyCodes) {
        for (int i = 0; i < keyCodes.length; i++) {
            canvas.keyPressed(keyCodes[i]);
        }
    }

    // '0'..'9' as the phone sends them
    static int digit(int n) {
        // digit(5) is '0' + 5, which is 53.
        return '0' + n;
    }

    /**
     * tick runs before paint on each pass, so the image shows the state after the last tick.
     */
    void frames(int n) {
        Graphics g = screen.getGraphics();
        for (int i = 0; i < n; i++) {
            canvas.tick();
            canvas.paint(g);
        }
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte so results compare with plain 0xRRGGBB values; opaque
        // black reads as 0.
        return rgb[0] & 0xffffff;
    }

    // world map: moves to city, enters it
    void enterCity(int city) {
        // Each 4 moves the world-map selection one city on; in MapsTest, 4, 4, 6 leaves city 1.
        for (int i = 0; i < city; i++) {
            press(digit(4));
        }
        press(digit(5));
    }
}
