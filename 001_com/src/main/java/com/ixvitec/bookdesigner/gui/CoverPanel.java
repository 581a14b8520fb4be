package com.ixvitec.bookdesigner.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.CoverInfo;
import com.ixvitec.bookdesigner.book.CustomCover;
import com.ixvitec.bookdesigner.book.Jacket;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.covers.ChooseCoverDialog;
import com.ixvitec.bookdesigner.covers.RemoteCoversList;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.swing.UI;
import com.ixvitec.util.Log;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

import org.apache.log4j.Logger;

public class CoverPanel implements CoverToolbarHorizontalListener
{

    private static Logger logger = Log.getLogger();

    public static final int PANEL_WIDTH = 370;
    public static final int PANEL_HEIGHT = 335;

    static final Color SELECTED_BACKGROUND_COLOR = new Color( 0xebe8e5 );
    private static final Color DIECUT_COLOR = new Color(0x8ab0da);

    private CoverInfo[] coverList;

    public JPanel mainPanel;

    private JPanel selectCoverPanel;

    private JPanel suedeWindowColorPanel;
    private JPanel suedePlainColorPanel;
    private JPanel leatherColorPanel;

    private JPanel customCoverPanel;

    private JPanel leatherPanel;
    private JPanel customCoverIcons;
    private JButton chooseCoverButton;

    private JTabbedPane tabbedPane1;
    private JPanel tab1Pane;
    private JPanel tab3Pane;
    private JPanel tab2Pane;

    private CoverToolbarHorizontal suedeWindowToolbar;
    private CoverToolbarHorizontal suedePlainToolbar;
    private CoverToolbarHorizontal leatherToolbar;

    private CoverInfo currentCover;

    private JLabel frontJacketButton;
    private JLabel backJacketButton;
    private JLabel frontFlapJacketButton;
    private JLabel backFlapJacketButton;
    private JLabel spineJacketButton;

    private JLabel customCoverFrontButton;
    private JLabel customCoverBackButton;
    private JLabel customCoverSpineButton;

    private int currentTabIndex;



    public boolean didShowChooseCoverDialog() {
        return didShowChooseCoverDialog;
    }

    public void setDidShowChooseCoverDialog(boolean didShowChooseCoverDialog) {
        this.didShowChooseCoverDialog = didShowChooseCoverDialog;
    }

    private boolean didShowChooseCoverDialog=false;

    /**
     * Last selected values, restored when switching tabs.
     */
    private CoverInfo lastSuedeColor;
    private Jacket.Part lastJacketPart;
    private CustomCover.Part lastCoverPart;
    private boolean lastIncludeAJacketCheckBox;
    private CoverInfo lastLeatherColor;
    private final Dimension originalTabsDim;

    private CoverInfo[] getLeatherCoverList( CoverInfo[] coverList)
    {
        final ArrayList<CoverInfo> list = new ArrayList<CoverInfo>( coverList.length );
        for(final CoverInfo cover : coverList)
        {
            if( cover.isLeather() )
            {
                list.add( cover );
            }
        }
        return list.toArray(new CoverInfo[list.size()]);
    }

    private CoverInfo[] getSuedeWindowCoverList( CoverInfo[] coverList)
    {
        final ArrayList<CoverInfo> list = new ArrayList<CoverInfo>( coverList.length );
        for(final CoverInfo cover : coverList)
        {
            if( cover.material.equals("suede" ) )
            {
                list.add( cover );
            }
        }
        return list.toArray(new CoverInfo[list.size()]);
    }

    private CoverInfo[] getSuedePlainCoverList( CoverInfo[] coverList)
    {
        final ArrayList<CoverInfo> list = new ArrayList<CoverInfo>( coverList.length );
        for(final CoverInfo cover : coverList)
        {
            if( cover.material.equals("suede-plain" ) )
            {
                list.add( cover );
            }
        }
        return list.toArray(new CoverInfo[list.size()]);
    }

    private void jacketViewSelected( Jacket.Part part)
    {
        CommandFactory.execute( EnumCommand.SET_JACKET_STATUS, new Object[] { part, null } );

        if( currentCover != null && currentCover.diecut)
        {
            currentCover = CoverInfo.getPlainCoverSameColor( currentCover );
            selectCoverIcon( currentCover );
            change( currentCover, part, null );
        }

        selectFakeButtons( part, null);
    }

    private void customCoverViewSelected( CustomCover.Part part)
    {
        CommandFactory.execute( EnumCommand.SET_JACKET_STATUS, new Object[] { null, part } );

        selectCoverIcon( CoverInfo.getCoverForMaterial("custom" ) );
        selectFakeButtons( null, part );

        if( !Application.DESIGN_MODE )
            CommandFactory.execute( EnumCommand.CHANGE_BOOK_COLOR,  new Object[] { currentCover  } );
        else
        {
            logger.debug( "In DESIGN MODE, to change the CoverID, use the DESIGN_MODE menu." );
        }
    }


    public void setFakeLabelButtonSelected( JLabel label, boolean arg)
    {
        if( arg )
        {
            label.setBorder( new CompoundBorder(new LineBorder( Application.COLOR_SELECTION_HIGHLIGHTS, 1),
                    new EmptyBorder(1, 1, 1, 1 )) );
        }
        else
        {
            label.setBorder( new EmptyBorder(2, 2, 2, 2 ) );
        }
    }

    private void selectCoverIcon( CoverInfo cover)
    {
        //deselect pressed buttons
        //set newly and pressed button
        suedeWindowToolbar.setSelected( cover );
        suedePlainToolbar.setSelected( cover );
        leatherToolbar.setSelected( cover );

        selectFakeButtons( null, null);

        currentCover = cover;
    }

    /* -----------------------------------------------------------------
    *
    *     - CoverToolbarHorizontalListener -
    *
    */
    public void colorIconSelected( CoverInfo cover)
    {
        /* execute command on cover change */
        CommandFactory.execute( EnumCommand.CHANGE_BOOK_COLOR, new Object[] { cover } );

        selectCoverIcon( cover );

        if( cover.material.equals("leather") )
            lastLeatherColor = cover;
        else
        {
            lastSuedeColor = cover;
            if( cover.material.equals("suede") )
            {
            }
        }

        mainPanel.repaint();
    }

    public void change(CoverInfo cover, Jacket.Part part, CustomCover.Part customCoverPart)
    {
        suedeWindowToolbar.change(cover);
        suedePlainToolbar.change(cover);
        leatherToolbar.change(cover);

        if( customCoverPart != null )
        {
            customCoverViewSelected(customCoverPart);
        }
        else if( part != null )
            jacketViewSelected(part);
        else
        {
            if( cover.material.equals("leather") )
            {
                tabbedPane1.setSelectedIndex(2);
            }
            else
            {
                tabbedPane1.setSelectedIndex(1);
            }
        }
    }


    public CoverPanel( CoverInfo[] coverList )
	{
        $$$setupUI$$$();

        this.coverList = coverList;

        suedeWindowToolbar = new CoverToolbarHorizontal( this, getSuedeWindowCoverList( coverList ), DIECUT_COLOR );
        suedeWindowColorPanel.add( suedeWindowToolbar.toolbar, BorderLayout.WEST );

        suedePlainToolbar = new CoverToolbarHorizontal( this, getSuedePlainCoverList( coverList ), null );
        suedePlainColorPanel.add( suedePlainToolbar.toolbar, BorderLayout.WEST );

        leatherToolbar = new CoverToolbarHorizontal( this, getLeatherCoverList( coverList ), DIECUT_COLOR );
        leatherColorPanel.add( leatherToolbar.toolbar, BorderLayout.WEST );

        tabbedPane1.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        tabbedPane1.setBorder( new EmptyBorder(0,0,0,0));

        tabbedPane1.setIconAt(0, new ImageIcon( Application.getImageResource("cover_icon_photo","png",true)));
        tabbedPane1.setIconAt(1, new ImageIcon( Application.getImageResource("cover_icon_suede","png",true)));
        tabbedPane1.setIconAt(2, new ImageIcon( Application.getImageResource("cover_icon_leather","png",true)));

        originalTabsDim = tabbedPane1.getPreferredSize();

        tabbedPane1.setUI( new BasicTabbedPaneUI(){
            protected void installDefaults() {
                super.installDefaults();
                highlight = new Color(0,0,0,0);
                lightHighlight = new Color(0,0,0,0);
                shadow = new Color(0,0,0,0);
                darkShadow = new Color(0,0,0,0);
                focus = new Color(0,0,0,0);
            }
        } );

        frontJacketButton = new JLabel(new ImageIcon( Application.getImageResource("jqfront","png",true)));
        frontJacketButton.addMouseListener(new MouseAdapter(){
            @Override
            public void mousePressed(MouseEvent e) {
                jacketViewSelected( Jacket.Part.front );
            }
        });

        backJacketButton = new JLabel(new ImageIcon( Application.getImageResource("jqback","png",true)));
        backJacketButton.addMouseListener(new MouseAdapter(){
            @Override
            public void mousePressed(MouseEvent e) {
                jacketViewSelected( Jacket.Part.back );
            }
        });

        frontFlapJacketButton = new JLabel(new ImageIcon( Application.getImageResource("jqflapfront","png",true)));
        frontFlapJacketButton.addMouseListener(new MouseAdapter(){
            @Override
            public void mousePressed(MouseEvent e) {
                jacketViewSelected( Jacket.Part.front_flap );
            }
        });

        backFlapJacketButton = new JLabel(new ImageIcon( Application.getImageResource("jqflapback","png",true)));
        backFlapJacketButton.addMouseListener(new MouseAdapter(){
            @Override
            public void mousePressed(MouseEvent e) {
                jacketViewSelected( Jacket.Part.back_flap );
            }
        });

        spineJacketButton = new JLabel(new ImageIcon( Application.getImageResource("jqspine","png",true)));
        spineJacketButton.addMouseListener(new MouseAdapter(){
            @Override
            public void mousePressed(MouseEvent e) {
                jacketViewSelected( Jacket.Part.spine );
            }
        });


        frontJacketButton.setToolTipText( Resource.BUNDLE.getString("JACKET_TOOLTIPS_FRONT") );
        backJacketButton.setToolTipText( Resource.BUNDLE.getString("JACKET_TOOLTIPS_BACK") );
        frontFlapJacketButton.setToolTipText( Resource.BUNDLE.getString("JACKET_TOOLTIPS_FRONTFLAP") );
        backFlapJacketButton.setToolTipText( Resource.BUNDLE.getString("JACKET_TOOLTIPS_BACKFLAP") );
        spineJacketButton.setToolTipText( Resource.BUNDLE.getString("JACKET_TOOLTIPS_SPINE") );

        setFakeLabelButtonSelected( frontJacketButton, false );
        setFakeLabelButtonSelected( backJacketButton, false );
        setFakeLabelButtonSelected( spineJacketButton, false );
        setFakeLabelButtonSelected( frontFlapJacketButton, false );
        setFakeLabelButtonSelected( backFlapJacketButton, false );



        customCoverFrontButton = new JLabel(new ImageIcon( Application.getImageResource("ccfront","png",true)));
        customCoverFrontButton.addMouseListener(new MouseAdapter(){
            @Override
            public void mousePressed(MouseEvent e) {
                customCoverViewSelected( CustomCover.Part.front );
            }
        });
        customCoverFrontButton.setToolTipText( Resource.BUNDLE.getString("CUSTOM_COVER_TOOLTIPS_FRONT") );

        customCoverBackButton = new JLabel(new ImageIcon( Application.getImageResource("ccback","png",true)));
        customCoverBackButton.addMouseListener(new MouseAdapter(){
            @Override
            public void mousePressed(MouseEvent e) {
                customCoverViewSelected( CustomCover.Part.back );
            }
        });
        customCoverBackButton.setToolTipText( Resource.BUNDLE.getString("CUSTOM_COVER_TOOLTIPS_BACK") );

        customCoverSpineButton = new JLabel(new ImageIcon( Application.getImageResource("ccspine","png",true)));
        customCoverSpineButton.addMouseListener(new MouseAdapter(){
            @Override
            public void mousePressed(MouseEvent e) {
                customCoverViewSelected( CustomCover.Part.spine );
            }
        });
        customCoverSpineButton.setToolTipText( Resource.BUNDLE.getString("CUSTOM_COVER_TOOLTIPS_SPINE") );



        selectFakeButtons( null, null);

        JPanel row = new JPanel(new FlowLayout());
        row.setBorder( new EmptyBorder(0,0,0,0));
        row.add(frontJacketButton);
        row.add(backJacketButton);
        row.add(spineJacketButton);

        row = new JPanel(new FlowLayout());
        row.setBorder( new EmptyBorder(0,0,0,0));
        row.add(frontFlapJacketButton);
        row.add(backFlapJacketButton);

        row = new JPanel(new FlowLayout());
        row.add(customCoverFrontButton);
        row.add(customCoverBackButton);
        row.add(customCoverSpineButton);
        customCoverIcons.add(row, BorderLayout.CENTER);

        UI.setBackgroundOnAllChildComponents( tabbedPane1, SELECTED_BACKGROUND_COLOR );
        tabbedPane1.setBackgroundAt( 0, SELECTED_BACKGROUND_COLOR );
        tabbedPane1.setBackgroundAt( 1, new Color(0,0,0,0) );
        tabbedPane1.setBackgroundAt( 2, new Color(0,0,0,0) );

        //set initial window size - photo cover tab
        Dimension newDimension = new Dimension( PANEL_WIDTH, 300);
        tabbedPane1.setPreferredSize(newDimension);
        tabbedPane1.setMaximumSize(newDimension);

        tabbedPane1.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event)
            {
                if(  Application.DESIGN_MODE)
                {
                    JOptionPane.showMessageDialog( null, "In DESIGN MODE, to change the CoverID, use the DESIGN_MODE menu." );
                }
            }
        });

        tabbedPane1.addChangeListener(new ChangeListener() {
                    public void stateChanged(ChangeEvent e)
                    {
                        int newTabIndex = tabbedPane1.getSelectedIndex();

                        tabbedPane1.setBackgroundAt( 0, new Color(0,0,0,0) );
                        tabbedPane1.setBackgroundAt( 1, new Color(0,0,0,0) );
                        tabbedPane1.setBackgroundAt( 2, new Color(0,0,0,0) );
                        ((JTabbedPane) e.getSource()).getSelectedComponent();

                        Dimension newDimension = new Dimension( PANEL_WIDTH, PANEL_HEIGHT);

                        if( currentTabIndex != newTabIndex) //tab changed
                        {
                            currentTabIndex = newTabIndex;
                            switch( currentTabIndex )
                            {
                                case 0:
                                    newDimension = new Dimension( PANEL_WIDTH, 300);

                                    tabbedPane1.setBackgroundAt( 0, SELECTED_BACKGROUND_COLOR );

                                    if( lastCoverPart != null)
                                        selectFakeButtons( null, lastCoverPart );
                                    customCoverViewSelected(lastCoverPart != null ? lastCoverPart : CustomCover.Part.front );
                                    break;

                                case 1:
                                    newDimension = new Dimension( PANEL_WIDTH, PANEL_HEIGHT+105);
                                    final CoverInfo[] covers = getSuedePlainCoverList(coverList);

                                    tabbedPane1.setBackgroundAt( 1, SELECTED_BACKGROUND_COLOR );

                                    colorIconSelected(lastSuedeColor != null ? lastSuedeColor : covers[0] );
                                    if( lastIncludeAJacketCheckBox )
                                        jacketViewSelected(lastJacketPart != null ? lastJacketPart : Jacket.Part.front );
                                    break;
                                case 2:
                                    newDimension = new Dimension( PANEL_WIDTH, PANEL_HEIGHT-160);
                                    final CoverInfo[] covers1 = getLeatherCoverList(coverList);
                                    tabbedPane1.setBackgroundAt( 2, SELECTED_BACKGROUND_COLOR );
                                    colorIconSelected(lastLeatherColor != null ? lastLeatherColor : covers1[0] );
                                    break;
                            }

                            tabbedPane1.setPreferredSize(newDimension);
                            tabbedPane1.setMaximumSize(newDimension);

                            tabbedPane1.validate();

                            mainPanel.setSize( newDimension );
                        }
                    }
                });

        tabbedPane1.setFocusable(false);
        mainPanel.setSize(mainPanel.getPreferredSize());

        chooseCoverButton.addActionListener(new ActionListener()
        {
            public void actionPerformed( ActionEvent actionEvent )
            {
                chooseCoverDesign( true );
            }
        } );
	}

    void chooseCoverDesign( boolean askConfirmation )
    {
        didShowChooseCoverDialog = true;
        final ChooseCoverDialog dlg = new ChooseCoverDialog(null);
        UI.centerComponent( dlg, mainPanel.getParent() );
        dlg.setVisible(true);
        if( dlg.isOK() )
        {
            if( askConfirmation )
            {
                int selectedOption = JOptionPane.showConfirmDialog(
                        mainPanel.getParent(),
                        ResourceBundle.getBundle( "com/ixvitec/bookdesigner/resources/guiform" ).getString("choose_cover_dialog_confirm_dialog_msg"),
                        ResourceBundle.getBundle( "com/ixvitec/bookdesigner/resources/guiform" ).getString("choose_cover_dialog_confirm_dialog_title"),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE);

                if( selectedOption == JOptionPane.YES_OPTION )
                {
                    changeCustomCover( dlg.getSelectedCoverInfo() );
                }
            }
            else
            {
                changeCustomCover( dlg.getSelectedCoverInfo() );
            }
        }
    }

    private static void changeCustomCover( RemoteCoversList.RemoteCoverInfo selectedCoverInfo )
    {
        if( selectedCoverInfo != null  )
            CommandFactory.execute( EnumCommand.APPLY_REMOTE_COVER, new Object[] { selectedCoverInfo } );
        else
            CommandFactory.execute( EnumCommand.APPLY_STOCK_BLANK_COVER, null);
    }

    /** ui **/
    private void selectFakeButtons( Jacket.Part jacketPart, CustomCover.Part coverPart )
    {
        if( jacketPart != null )
        {
            tabbedPane1.setSelectedIndex(1);
            lastJacketPart = jacketPart;
        }

        setFakeLabelButtonSelected(frontJacketButton, jacketPart == Jacket.Part.front);
        setFakeLabelButtonSelected(backJacketButton, jacketPart == Jacket.Part.back);
        setFakeLabelButtonSelected(frontFlapJacketButton, jacketPart == Jacket.Part.front_flap);
        setFakeLabelButtonSelected(backFlapJacketButton, jacketPart == Jacket.Part.back_flap);
        setFakeLabelButtonSelected(spineJacketButton, jacketPart == Jacket.Part.spine);

        if( coverPart != null )
        {
            tabbedPane1.setSelectedIndex(0);
            lastCoverPart = coverPart;
        }

        setFakeLabelButtonSelected(customCoverFrontButton, coverPart == CustomCover.Part.front);
        setFakeLabelButtonSelected(customCoverBackButton, coverPart == CustomCover.Part.back);
        setFakeLabelButtonSelected(customCoverSpineButton, coverPart == CustomCover.Part.spine);
    }



    public void showToolbar( final int x, final int y, boolean isJacketIncludedInBook, boolean isCoverIncludedInBook, Jacket.Part currentJacketPartView, CustomCover.Part currentCoverPartView)
	{
        //config for view state on show
        if( isJacketIncludedInBook && !isCoverIncludedInBook)  //jacket
        {
            if(  currentJacketPartView != null )
            {
                selectFakeButtons( currentJacketPartView, null);
            }
            else
            {
                selectFakeButtons( Jacket.Part.front, null );
            }
        }

        if( !isJacketIncludedInBook && isCoverIncludedInBook )  //hardback
        {
            if( currentCoverPartView != null)
            {
                selectFakeButtons(null, currentCoverPartView );
            }
            else
            {
                selectFakeButtons(null, CustomCover.Part.front );
            }
        }

		mainPanel.setLocation(x,y);

		mainPanel.setVisible(true);
	}
	
	public void hideToolbar()
	{
		mainPanel.setVisible(false);
	}

    public int getWidth()
	{
		return PANEL_WIDTH;
	}
	
	public int getHeight()
	{
		return PANEL_HEIGHT;
	}

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        mainPanel.setBackground(new Color(-8249362));
        mainPanel.setMinimumSize(new Dimension(-1, -1));
        mainPanel.setOpaque(false);
        tabbedPane1 = new JTabbedPane();
        tabbedPane1.setBackground(new Color(-1));
        tabbedPane1.setOpaque(false);
        mainPanel.add(tabbedPane1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        tab1Pane = new JPanel();
        tab1Pane.setLayout(new BorderLayout(0, 0));
        tab1Pane.setBackground(new Color(-1));
        tab1Pane.setFocusable(false);
        tab1Pane.setOpaque(false);
        tabbedPane1.addTab("", null, tab1Pane, null);
        customCoverPanel = new JPanel();
        customCoverPanel.setLayout(new GridLayoutManager(5, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        customCoverPanel.setBackground(new Color(-1));
        customCoverPanel.setOpaque(true);
        tab1Pane.add(customCoverPanel, BorderLayout.CENTER);
        customCoverIcons = new JPanel();
        customCoverIcons.setLayout(new BorderLayout(0, 0));
        customCoverIcons.setBackground(new Color(-1));
        customCoverPanel.add(customCoverIcons, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel1.setBackground(new Color(-1));
        customCoverPanel.add(panel1, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, new Dimension(-1, 20), null, new Dimension(-1, 20)));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(3, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        customCoverPanel.add(panel2, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_GROW, new Dimension(200, 50), null, null));
        chooseCoverButton = new JButton();
        chooseCoverButton.setAutoscrolls(true);
        chooseCoverButton.setBackground(new Color(-1));
        chooseCoverButton.setOpaque(false);
        this.$$$loadButtonText$$$(chooseCoverButton, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("choose_cover_dialog_open_button"));
        panel2.add(chooseCoverButton, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, new Dimension(-1, 30), new Dimension(-1, 30), null));
        final Spacer spacer1 = new Spacer();
        panel2.add(spacer1, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
        final Spacer spacer2 = new Spacer();
        panel2.add(spacer2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
        final Spacer spacer3 = new Spacer();
        panel2.add(spacer3, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final Spacer spacer4 = new Spacer();
        panel2.add(spacer4, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final Spacer spacer5 = new Spacer();
        customCoverPanel.add(spacer5, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 20), null));
        final Spacer spacer6 = new Spacer();
        customCoverPanel.add(spacer6, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        tab2Pane = new JPanel();
        tab2Pane.setLayout(new BorderLayout(0, 0));
        tab2Pane.setBackground(new Color(-1));
        tab2Pane.setMaximumSize(new Dimension(238, 75));
        tab2Pane.setMinimumSize(new Dimension(238, 75));
        tab2Pane.setOpaque(false);
        tab2Pane.setPreferredSize(new Dimension(238, 75));
        tab2Pane.setVerifyInputWhenFocusTarget(true);
        tab2Pane.setVisible(true);
        tabbedPane1.addTab("", null, tab2Pane, null);
        selectCoverPanel = new JPanel();
        selectCoverPanel.setLayout(new GridLayoutManager(3, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        selectCoverPanel.setBackground(new Color(-1));
        selectCoverPanel.setMaximumSize(new Dimension(238, 75));
        selectCoverPanel.setMinimumSize(new Dimension(238, 75));
        selectCoverPanel.setOpaque(false);
        selectCoverPanel.setPreferredSize(new Dimension(238, 75));
        tab2Pane.add(selectCoverPanel, BorderLayout.CENTER);
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel3.setBackground(new Color(-1));
        selectCoverPanel.add(panel3, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JLabel label1 = new JLabel();
        this.$$$loadLabelText$$$(label1, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("cover_suede_diecut"));
        panel3.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label2 = new JLabel();
        this.$$$loadLabelText$$$(label2, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("cover_suede_plain"));
        panel3.add(label2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        suedeWindowColorPanel = new JPanel();
        suedeWindowColorPanel.setLayout(new BorderLayout(0, 0));
        suedeWindowColorPanel.setBackground(new Color(-1));
        panel3.add(suedeWindowColorPanel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        suedePlainColorPanel = new JPanel();
        suedePlainColorPanel.setLayout(new BorderLayout(0, 0));
        suedePlainColorPanel.setBackground(new Color(-1));
        panel3.add(suedePlainColorPanel, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final Spacer spacer7 = new Spacer();
        selectCoverPanel.add(spacer7, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
        final Spacer spacer8 = new Spacer();
        selectCoverPanel.add(spacer8, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        selectCoverPanel.add(panel4, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, new Dimension(-1, 10), new Dimension(-1, 10), new Dimension(-1, 10)));
        final Spacer spacer9 = new Spacer();
        selectCoverPanel.add(spacer9, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        tab3Pane = new JPanel();
        tab3Pane.setLayout(new BorderLayout(0, 0));
        tab3Pane.setBackground(new Color(-1));
        tab3Pane.setOpaque(false);
        tabbedPane1.addTab("", null, tab3Pane, null);
        leatherPanel = new JPanel();
        leatherPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        leatherPanel.setBackground(new Color(-1));
        leatherPanel.setEnabled(true);
        leatherPanel.setOpaque(false);
        tab3Pane.add(leatherPanel, BorderLayout.CENTER);
        final JPanel panel5 = new JPanel();
        panel5.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel5.setBackground(new Color(-1));
        panel5.setOpaque(true);
        leatherPanel.add(panel5, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JLabel label3 = new JLabel();
        this.$$$loadLabelText$$$(label3, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("cover_leather_choices"));
        panel5.add(label3, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        leatherColorPanel = new JPanel();
        leatherColorPanel.setLayout(new BorderLayout(0, 0));
        leatherColorPanel.setBackground(new Color(-1));
        panel5.add(leatherColorPanel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final Spacer spacer10 = new Spacer();
        panel5.add(spacer10, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
        final Spacer spacer11 = new Spacer();
        panel5.add(spacer11, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
        final Spacer spacer12 = new Spacer();
        leatherPanel.add(spacer12, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final JPanel panel6 = new JPanel();
        panel6.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        leatherPanel.add(panel6, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, new Dimension(-1, 10), new Dimension(-1, 10), new Dimension(-1, 10)));
        final ButtonGroup buttonGroup1;
        buttonGroup1 = new ButtonGroup();
        final ButtonGroup buttonGroup2;
        buttonGroup2 = new ButtonGroup();
    }

    /** @noinspection ALL */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

    /** @noinspection ALL */
    private void $$$loadLabelText$$$(JLabel component, String text) {
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                i++;
                if (i == text.length()) break;
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    mnemonicIndex = result.length();
                }
            }
            result.append(text.charAt(i));
        }
        component.setText(result.toString());
        if (haveMnemonic) {
            component.setDisplayedMnemonic(mnemonic);
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }

    /** @noinspection ALL */
    private void $$$loadButtonText$$$(AbstractButton component, String text) {
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                i++;
                if (i == text.length()) break;
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    mnemonicIndex = result.length();
                }
            }
            result.append(text.charAt(i));
        }
        component.setText(result.toString());
        if (haveMnemonic) {
            component.setMnemonic(mnemonic);
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }
}
