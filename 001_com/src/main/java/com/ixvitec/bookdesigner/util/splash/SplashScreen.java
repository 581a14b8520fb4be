/*
 * Shows a borderless start-up window and lets start-up code update its status line from any
 * thread. splash() loads the image on the calling thread, then builds the window on the Swing
 * thread. showStatus and setStatusBar also run on the Swing thread and store their values in
 * fields, so calls made before the window exists still apply when createWindow builds the label.
 * waitForSplash blocks the caller on this object's monitor until the painted flag is set, either
 * by the first paint or by close, or until the timeout ends. A global window listener closes the
 * splash when any other window opens.
 */
package com.ixvitec.bookdesigner.util.splash;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * Start-up window: the splash image (resource splash.png beside this class) above a status bar.
 * It closes itself as soon as another window of the program opens. It must not use Application
 * or Config, which are not ready when it shows.
 */
public class SplashScreen {

    /**
     * Size of the blank panel used when splash.png is missing or unreadable.
     */
    private static final int DEFAULT_WIDTH = 480;
    private static final int DEFAULT_HEIGHT = 300;
    /**
     * Upper bound for waitForSplash, so start-up never hangs on a window that does not paint.
     */
    private static final long WAIT_TIMEOUT_MS = 5000;

    /**
     * Created lazily under the class lock, so every caller shares one window and one painted flag.
     */
    private static SplashScreen instance;

    private JWindow window;
    private JLabel statusLabel;
    /**
     * A single space rather than an empty string, so the label keeps the height of one text line.
     */
    private String status = " ";
    private Color statusForeground = Color.WHITE;
    private Color statusBackground = Color.DARK_GRAY;
    /**
     * Read and written only while holding this object's monitor, the same one waitForSplash waits
     * on.
     */
    private boolean painted = false;

    public static synchronized SplashScreen instance() {
        if (instance == null)
            instance = new SplashScreen();
        return instance;
    }

    /**
     * Shows the window (built on the Swing thread). Throws HeadlessException without a display.
     */
    public void splash() {
        // Checked before any Swing work; without it the window creation would fail later on the
        // Swing thread.
        if (GraphicsEnvironment.isHeadless())
            throw new HeadlessException("No display for the splash screen");
        // The image is read here, off the Swing thread; a null result gives a plain white panel.
        final BufferedImage image = loadImage();
        SwingUtilities.invokeLater(() -> createWindow(image));
    }

    public void showStatus(final String text) {
        SwingUtilities.invokeLater(() -> {
            // Null and empty text map to the space placeholder, so the bar does not collapse.
            status = text == null || text.isEmpty() ? " " : text;
            // The label is null before createWindow runs and after close; the field alone then
            // carries the text.
            if (statusLabel != null)
                statusLabel.setText(status);
        });
    }

    /**
     * Colors of the status bar: text and bar background.
     */
    public void setStatusBar(final Color foreground, final Color background) {
        SwingUtilities.invokeLater(() -> {
            statusForeground = foreground;
            statusBackground = background;
            if (statusLabel != null) {
                statusLabel.setForeground(foreground);
                statusLabel.setBackground(background);
            }
        });
    }

    /**
     * Blocks until the splash has been painted once (at most a few seconds), so it is on screen
     * before the slow start-up work begins.
     */
    public void waitForSplash() {
        // The deadline is fixed once, so repeated waits do not extend the total time past the
        // timeout.
        long end = System.currentTimeMillis() + WAIT_TIMEOUT_MS;
        synchronized (this) {
            // The loop re-checks the flag, so a spurious wake-up or an early notify waits again
            // for the remaining time.
            while (!painted) {
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    break;
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so the caller still sees the interruption
                    // after this returns.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    private BufferedImage loadImage() {
        // The resource is looked up relative to this class's package.
        URL url = SplashScreen.class.getResource("splash.png");
        if (url == null)
            return null;
        try {
            return ImageIO.read(url);
        } catch (IOException e) {
            System.err.println("Cannot read splash image: " + e);
            return null;
        }
    }

    private void createWindow(final BufferedImage image) {
        // After close the window is disposed but not cleared, so a later splash() does nothing.
        if (window != null)
            return;
        window = new JWindow();
        JPanel imagePanel = new JPanel() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                if (image != null)
                    g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
                // Every paint sets the flag again, and the repeated notifyAll is harmless. Locking
                // the outer instance pairs this with the wait in waitForSplash.
                synchronized (SplashScreen.this) {
                    painted = true;
                    SplashScreen.this.notifyAll();
                }
            }
        };
        imagePanel.setBackground(Color.WHITE);
        imagePanel.setPreferredSize(image != null ? new Dimension(image.getWidth(), image.getHeight())
                : new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));

        statusLabel = new JLabel(status);
        statusLabel.setOpaque(true);
        statusLabel.setForeground(statusForeground);
        statusLabel.setBackground(statusBackground);
        statusLabel.setBorder(BorderFactory.createEmptyBorder(3, 8, 3, 8));

        window.getContentPane().setLayout(new BorderLayout());
        window.getContentPane().add(imagePanel, BorderLayout.CENTER);
        window.getContentPane().add(statusLabel, BorderLayout.SOUTH);
        // pack must come before setLocationRelativeTo(null), because centring uses the packed
        // size.
        window.pack();
        window.setLocationRelativeTo(null);

        // The first other window of the program (main window, start dialog or error box) ends
        // the splash.
        final AWTEventListener closer = new AWTEventListener() {
            public void eventDispatched(AWTEvent event) {
                // The splash's own WINDOW_OPENED is skipped. Passing this lets close unregister
                // the exact listener.
                if (event.getID() == WindowEvent.WINDOW_OPENED && event.getSource() != window)
                    close(this);
            }
        };
        // Registered on the Toolkit, so it sees windows opened by any code, not only windows this
        // class knows.
        Toolkit.getDefaultToolkit().addAWTEventListener(closer, AWTEvent.WINDOW_EVENT_MASK);
        window.setVisible(true);
    }

    private void close(AWTEventListener closer) {
        // Removed first, so later window openings cannot call close a second time.
        Toolkit.getDefaultToolkit().removeAWTEventListener(closer);
        window.dispose();
        // Cleared so later showStatus and setStatusBar calls only update the fields.
        statusLabel = null;
        synchronized (this) {
            // Releases a waiting caller even if the splash was closed before it ever painted.
            painted = true;
            notifyAll();
        }
    }
}
