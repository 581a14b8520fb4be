package com.ixvitec.gui.tabsdrawer;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.events.Event;
import com.ixvitec.bookdesigner.plugins.DrawerPanelContent;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.eventbus.EventBusService;
import com.ixvitec.eventbus.EventHandler;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;

/**
 * This panel implements the display of a tab instance and the associated drawer, i.e. the panel that
 * occurs upon clicking on a tab.
 */
public class TabDrawerPanel extends JPanel {

	/**
	 * Tabs add their drawer content to this CardLayout panel under the tab's name, the same name
	 * openDrawer passes to show().
	 */
	public JPanel getContentPane(){ return contentPane;}

	private TabStrip tabStrip;
	private JPanel contentPane;
	private Animator animator;
	private Tab openedTab;  // null = drawer closed
	private Map<String, JComponent> cards = new HashMap<String, JComponent>();
	private String currentCardName;

	private int ANIMATION_OPEN_DURATION = 100;
	private int ANIMATION_CLOSE_DURATION = 100;
	private float ANIMATION_ACCELERATION = .8f;
	private final float ANIMATION_DECELERATION = 0;

	private static final Insets INSETS = new Insets(2, 2, 2, 2);

	public TabDrawerPanel() {
		super(new BorderLayout());
		setOpaque(false);

		// The strip sits on the EAST edge; TabStrip asserts that this is the only supported
		// location.
		tabStrip = new TabStrip(this, BorderLayout.EAST);
		add(tabStrip, BorderLayout.EAST);

		contentPane = new JPanel(new CardLayout());

		contentPane.setOpaque(true);
		contentPane.setBackground(Application.COLOR_APPLICATION_TEXTURE_AVERAGE_COLOR);
		contentPane.setBorder(new TopBottomBorder());
		add(contentPane, BorderLayout.CENTER);

		// One animator serves both opening and closing, so a transition is refused while it runs.
		// Each run sets its own duration.
		animator = new Animator(250);

		// let's close the drawer panel if a mouse event occurs outside this panel
		long eventMask = AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK;
		final TabDrawerPanel panel = this; // need this inside the AWTEventListener
		// This listener is registered with the toolkit, so it sees mouse events from the whole
		// application, not only this panel. The mask holds only mouse and motion events, which
		// makes the MouseEvent cast hold.
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
			private boolean button1IsDown = false;
			private boolean button2IsDown = false;
			private boolean button3IsDown = false;

			@Override
			public void eventDispatched(AWTEvent e) {

				MouseEvent ev = (MouseEvent)e;
				int mod = ev.getModifiersEx();
				button1IsDown = ((mod & MouseEvent.BUTTON1_DOWN_MASK) != 0);
				button2IsDown = ((mod & MouseEvent.BUTTON2_DOWN_MASK) != 0);
				button3IsDown = ((mod & MouseEvent.BUTTON3_DOWN_MASK) != 0);

				// it's annoying to have the drawer close while we are in the middle of a
				// drag operation
				if (button1IsDown || button2IsDown || button3IsDown) {
					return;
				}

				// While animating, the bounds are moving (opening starts far off screen), so the
				// hit test is skipped.
				if (panel.isOpen() && !panel.animator.isRunning()) {
					Point mouseLocation = ev.getPoint();
					// Note: the click is not necessarily on the tab panel
					Object source = ev.getSource();
					if (source instanceof Component) {
						SwingUtilities.convertPointToScreen(mouseLocation, (Component) source);
						// getSize() here is the drawer panel's own size, combined with its
						// on-screen origin to test against screen coordinates.
						Rectangle screenBound = new Rectangle(panel.getLocationOnScreen(), getSize());

						if (!screenBound.contains(mouseLocation)) {
							closeDrawer(true);
						}
					}
				}
			}
		}, eventMask);

		// an escape keystroke pressed while the mainWindow app has focus will close the drawer panel
		registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				TabDrawerPanel.this.closeDrawer(true);
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), WHEN_IN_FOCUSED_WINDOW);

		// Subscribing is what routes bus events to the @EventHandler method below.
		EventBusService.instance().subscribe(this);
	}


	/** Tells all the contained drawer panels the main window dimension so that they
	 * will center in their parent.
	 */
	public void centerInParent(Dimension mainWindowDimension) {
		for (Tab tab : tabStrip.tabList) {
			DrawerPanelContent content = tab.getContentPanel();
			content.setMainWindowDimension(mainWindowDimension);
		}
	}


	private static class TopBottomBorder implements Border {

		public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
			g.setColor(new Color(210, 210, 210));
			g.drawLine(x, y, w, y);
			g.drawLine(x, y + h - 1, w, y + h - 1);
		}

		public Insets getBorderInsets(Component c) {
			// One extra pixel top and bottom leaves room for the drawn lines. With INSETS of 2
			// this gives 3, 2, 3, 2.
			return new Insets(INSETS.top + 1, INSETS.left, INSETS.bottom + 1, INSETS.right);
		}

		public boolean isBorderOpaque() {
			return true;
		}
	}


	/**
	 * Add a tab panel to this drawer panel.
	 */
	public JPanel addTab(final DrawerPanelContent contentPanel) {
		// This name keys the tab, the CardLayout card and the cards map alike. openedLocation
		// reads cards by tab.getName(), so they must agree. A repeated name replaces the map
		// entry.
		final String tabName = contentPanel.getBuiltBy().getSerializationName();
		tabStrip.addTab(tabName, contentPanel);

		JPanel card = new JPanel(new BorderLayout());
		contentPane.add(card,
				tabName);
		cards.put(tabName, card);
		return card;
	}


	@Override
	public Dimension getPreferredSize() {
		Dimension tabStripPreferredSize = tabStrip.getPreferredSize();
		Dimension contentPanePreferredSize = contentPane.getPreferredSize();
		// Strip and content sit side by side: widths add, the taller one sets the height.
		return new Dimension(tabStripPreferredSize.width + contentPanePreferredSize.width,
				Math.max(tabStripPreferredSize.height, contentPanePreferredSize.height));
	}


	@EventHandler
	public void eventHandler(Event event) {

		if (event.getEventType() == Event.EventTypes.openDecoratorDrawer) {
			if (isVisible()) {
				// The event data must be a plugin serialization name; if no tab matches, nothing
				// opens.
				String drawerPluginSerializationName = (String) event.getEventData();
				for (Tab tab : tabStrip.tabList) {
					if (tab.getContentPanel().getBuiltBy().getSerializationName().equals(drawerPluginSerializationName)) {
						Tab.TabEvent evt = new Tab.TabEvent(tab, Tab.TabEvent.TabEventKind.Click, null);
						openDrawer(evt, true);
						break;
					}
				}
			} else {
				JOptionPane.showMessageDialog(null, Resource.BUNDLE.getString("ASSET_IMAGE_COPIED"));
			}
		}
	}


	public void openDrawer(final Tab.TabEvent evt, boolean animate) {

		// openedTab is set only when opening finishes, so during the animation isOpen() is false
		// and isRunning() is what blocks a second open.
		if (isOpen() || animator.isRunning()) {
			return;
		}

		final Tab tab = evt.getTab();

		// Sent synchronously, so listeners have run before the card is switched.
		EventBusService.instance().publishSynchronously(new Event(Event.EventTypes.openingDecoratorDrawer, evt));

		currentCardName = tab.getName();
		contentPane.revalidate();
		((CardLayout) contentPane.getLayout()).show(getContentPane(), tab.getName());
		contentPane.repaint();

		// Sizing to the preferred size first gives the slide the full strip-plus-content width.
		setSize(getPreferredSize());

		if (animate) {
			final Point openedLocation = openedLocation(tab);
			final Point closedLocation = closedLocation(tab);
			animator.setDuration(ANIMATION_OPEN_DURATION);
			animator.setStartFraction(0);
			animator.setStartDirection(Animator.Direction.FORWARD);
			animator.setAcceleration(ANIMATION_ACCELERATION);
			animator.setDeceleration(ANIMATION_DECELERATION);
			// keep the drawer off screen until the animation starts moving it
			setLocation(-100000, -100000);
			animator.addTarget(new TimingTarget() {
				public void begin() {
					tabStrip.openingDrawer(tab);
				}

				public void end() {
					openedTab = tab;
					// Removing the target keeps targets from piling up on the shared animator
					// across runs.
					animator.removeTarget(this);
					EventBusService.instance().publishSynchronously(
							new Event(Event.EventTypes.openedDecoratorDrawer, evt));
				}

				public void timingEvent(float fraction) {
					moveDrawer(fraction, openedLocation, closedLocation);
				}

				public void repeat() {
					// do nothing
				}
			});
			animator.start();
		} else {
			tabStrip.openingDrawer(tab);
			moveDrawer(1, openedLocation(tab), closedLocation(tab));
			openedTab = tab;
			// Publish the fact that the drawer was opened
			EventBusService.instance().publishSynchronously(new Event(Event.EventTypes.openedDecoratorDrawer, evt));
		}
	}


	public void closeDrawer(boolean animate) {

		// && binds tighter than ||. This returns while animating, or when no tab is open and the
		// drawer is away from x = 0. A closed drawer sitting at x = 0 still goes on to be moved.
		if (!isOpen() && getX() != 0 || animator.isRunning()) {
			return;
		}

		final Point openedLocation = openedLocation(openedTab);
		final Point closedLocation = closedLocation(openedTab);
		if (animate) {
			animator.setDuration(ANIMATION_CLOSE_DURATION);
			// Starting at 1 and running BACKWARD drives the fraction from open down to closed.
			animator.setStartFraction(1);
			animator.setStartDirection(Animator.Direction.BACKWARD);
			animator.setAcceleration(ANIMATION_ACCELERATION);
			animator.setDeceleration(ANIMATION_DECELERATION);
			animator.addTarget(new TimingTarget() {
				public void begin() {

				}

				public void end() {
					// Published before openedTab is cleared because it reads the tab's name. Only
					// the animated path sends this event.
					if (openedTab != null) {
						EventBusService.instance().publishSynchronously(
								new Event(Event.EventTypes.closedDecoratorDrawer, openedTab.getName()));
					}
					openedTab = null;
					tabStrip.drawerClosed();
					animator.removeTarget(this);
				}

				public void timingEvent(float fraction) {
					moveDrawer(fraction, openedLocation, closedLocation);
				}

				public void repeat() {
					// do nothing
				}
			});
			animator.start();
		} else {
			moveDrawer(0, openedLocation, closedLocation);
			openedTab = null;
			tabStrip.drawerClosed();
		}
	}


	/**
	 * Move the drawer based on the given animaiton fraction and opened and closed locations.
	 *
	 * @param fraction		the amount of the drawer to show, 1 = all the way open, 0 = closed
	 * @param openedLocation	the location when the drawer has fraction = 1
	 * @param closedLocation	the location when the drawer has fraction = 0
	 */
	private void moveDrawer(float fraction, Point openedLocation, Point closedLocation) {
		int startX = closedLocation.x;
		int startY = closedLocation.y;
		int deltaX = openedLocation.x - closedLocation.x;
		int deltaY = openedLocation.y - closedLocation.y;
		// Linear blend. With closed x = -300, opened x = -50 and fraction 0.4, x = -300 + 250 *
		// 0.4 = -200.
		setLocation((int) (startX + deltaX * fraction), (int) (startY + deltaY * fraction));
		repaint();
	}


	public boolean isOpen() {
		return openedTab != null;
	}


	/**
	 * Get the location the drawer should be at when it is fully closed
	 *
	 * @param tab the tab on which the drawer is specified.
	 * @return the closed location
	 */
	private Point closedLocation(Tab tab) {
		// Shifts left by the content width so only the tab strip stays on screen. With strip 30
		// and content 300, x = -300.
		Point location = new Point(
						(int) -(getPreferredSize().getWidth() - tabStrip.getPreferredSize().getWidth()),
						getY());
		return location;
	}


	/**
	 * Get the location the drawer should be at when it is fully open
	 *
	 * @param tab the tab on which the drawer is specified.
	 * @return the open location
	 */
	private Point openedLocation(Tab tab) {
		// With no tab the open position is x = 0, the panel's own origin.
		if (tab == null) {
			return new Point(0, getY());
		}

		// Slides right by the selected card's width. With closed x = -300 and card 200, x = -100.
		// A card as wide as the content pane gives x = 0.
		Point openedLocation = new Point((int) (closedLocation(tab).x + cards.get(tab.getName()).getPreferredSize().getWidth()),
				getY());
		return openedLocation;
	}

}
