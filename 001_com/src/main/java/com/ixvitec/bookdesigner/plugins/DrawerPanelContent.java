/*
 * Abstract base for the content shown in a tab drawer panel, built through Buildable. init runs
 * the subclass setup with the drawer panel first and only then passes the main window size, so
 * subclasses can size themselves after their setup has run. The nested builder interface supplies
 * the tab text and the tab index. Shared 400 by 300 size and colors taken from the application's
 * tab palette are provided to subclasses.
 */
package com.ixvitec.bookdesigner.plugins;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.gui.tabsdrawer.TabDrawerPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Represents the content of a drawer panel.
 */
public abstract class DrawerPanelContent extends Buildable
{
  protected static final int PANEL_WIDTH = 400;
  protected static final int PANEL_HEIGHT = 300;

  protected static final Color BACKGROUND_COLOR = Application.COLOR_APPLICATION_TEXTURE_AVERAGE_COLOR;
  protected static final Color TITLE_BACKGROUND_COLOR = Application.COLOR_TAB_BACKGROUND_NORMAL_1;
  protected static final Color TITLE_FOREGROUND_COLOR = Application.COLOR_TAB_TEXT_ROLLOVER;

  
  public abstract JPanel getContentPanel();
  
  /**
   * Order matters: initInternal must finish before setMainWindowDimension is called.
   */
  public void init( TabDrawerPanel tabDrawerPanel, Dimension mainWindowDimension )
  {
    initInternal( tabDrawerPanel );
    setMainWindowDimension(mainWindowDimension);
  }
  
  protected abstract void initInternal( TabDrawerPanel tabDrawerPanel );
  
  public abstract void setMainWindowDimension(Dimension mainWindowDimension);
  
  /**
   * Returns the image shown in the tab of this panel.
   */
  public abstract BufferedImage getTabImage(final boolean focus);
  
  public static interface DrawerPanelContentBuilder extends BuilderPlugin
  {
    public String getTabText();
    
    public int getDrawerPanelTabIndex();
  }
}
