/*
 * A full-frame overlay that, once installed as a frame's glass pane, absorbs mouse and key input
 * and turns Escape and Enter into calls to the overridable onCancel and onApply hooks. open
 * installs, shows and focuses it, while close hides it and puts a fresh JLabel in its place.
 */
package com.ixvitec.bookdesigner.gui;

import com.ixvitec.bookdesigner.util.ModifierKeysWatcher;

import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionAdapter;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.KeyStroke;

public class GlassPane extends JComponent
{
  protected final JFrame parentFrame;

  public GlassPane(JFrame parentFrame)
  {
    this.parentFrame = parentFrame;
    init();
  }

  public void open()
  {
    parentFrame.setGlassPane(this);
    setVisible(true);
    requestFocusInWindow();
  }

  public void close()
  {
    setVisible(false);
    // Swapping in a plain label stops this instance from intercepting events on the frame.
    parentFrame.setGlassPane(new JLabel());
  }

  private void init()
  {
    trapEventsGlassPane();

    // Keyboard focus
    requestFocusInWindow();
    // Tab and other traversal keys reach this component as key events instead of moving focus out
    // of the overlay.
    this.setFocusTraversalKeysEnabled(false);

    // Setup modifier keys watcher
    ModifierKeysWatcher.setup(this);
  }

  private void trapEventsGlassPane()
  {
    // The empty listeners still register the component for these events, so clicks and moves stop
    // here rather than reaching the components beneath.
    addMouseListener(new MouseAdapter()
    {
    });
    addMouseMotionListener(new MouseMotionAdapter()
    {
    });
    addKeyListener(new KeyAdapter()
    {
    });

    // Trap escape
    getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke
            .getKeyStroke("pressed ESCAPE"), "cancel");
    // Bound in all three input maps so Escape acts whether the pane, a descendant or any other
    // component in the window has focus.
    getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke
            .getKeyStroke("pressed ESCAPE"), "cancel");
    getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke
            .getKeyStroke("pressed ESCAPE"), "cancel");
    getActionMap().put("cancel", new AbstractAction()
    {
      public void actionPerformed(ActionEvent ae)
      {
        onCancel();
      }
    });

    // Trap enter
    getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke
            .getKeyStroke("pressed ENTER"), "apply");
    getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke
            .getKeyStroke("pressed ENTER"), "apply");
    getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke
            .getKeyStroke("pressed ENTER"), "apply");
    getActionMap().put("apply", new AbstractAction()
    {
      public void actionPerformed(ActionEvent ae)
      {
        onApply();
      }
    });
  }

  /**
   * Does nothing by default; subclasses override it.
   */
  protected void onCancel()
  {
  }

  protected void onApply()
  {
  }
}
