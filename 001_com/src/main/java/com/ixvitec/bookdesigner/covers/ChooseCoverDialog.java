/*
 * Modal dialog that shows a blank cover followed by any downloaded remote covers as thumbnails,
 * and closes as soon as the user picks one. The list model is filled during construction and
 * rebuilt whenever the event bus delivers a RemoteCoversList. Thumbnails whose images finish
 * downloading trigger a repaint through the shared listener. Every way of closing ends in dispose,
 * which also unsubscribes from the bus; the caller then reads isOK and getSelectedCoverInfo.
 */
package com.ixvitec.bookdesigner.covers;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.gui.thumbnails.CustomThumbnail;
import com.ixvitec.bookdesigner.gui.thumbnails.DownloadableThumbnail;
import com.ixvitec.bookdesigner.gui.thumbnails.DownloadableThumbnailListModel;
import com.ixvitec.bookdesigner.gui.thumbnails.DownloadableThumbnailsList;
import com.ixvitec.bookdesigner.gui.thumbnails.LocalThumbnail;
import com.ixvitec.eventbus.EventBusService;
import com.ixvitec.eventbus.EventHandler;
import com.ixvitec.util.Log;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

/**
 * 
 * Cover choosing modal dialog.
 */
public class ChooseCoverDialog extends JDialog
{

	private final static Logger logger = Log.getLogger();
	public final static int THUMBNAIL_WIDTH = 400;
	public final static int THUMBNAIL_HEIGHT = 317;
	JButton cancelButton;
    private DownloadableThumbnailListModel thumbnailListModel;
    private DownloadableThumbnailsList downloadableThumbnailsList;
    /**
     * Set only by onOK, and only when a remote cover is selected; it stays null for the blank
     * cover, for no selection and on cancel.
     */
    private RemoteCoversList.RemoteCoverInfo selectedCoverInfo;
	private final JScrollPane scrollPane;
	private boolean okClicked = false;

	public ChooseCoverDialog(JFrame owner) {
		super(owner);
		
		JPanel contentPane = new JPanel(new BorderLayout());
		setContentPane(contentPane);
		// Application modality blocks input to the application's other windows, and
		// setVisible(true) does not return until the dialog is disposed, which is when the result
		// getters become meaningful.
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		
		// Content
		JPanel scrollPaneContent = new JPanel(new BorderLayout());

        JPanel coverListSection = new JPanel(new BorderLayout());
        coverListSection.setBackground(Color.WHITE);
        scrollPaneContent.add(coverListSection, BorderLayout.SOUTH);
        
        // label
        JLabel label = createLabel(ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").
                    getString("choose_cover_dialog_downloadable_cover_section_label"));
        label.setHorizontalAlignment(SwingConstants.CENTER);
        // Replaces the compound border set by createLabel, so this label keeps its padding but
        // shows no underline.
        label.setBorder(new EmptyBorder(20,0,20,0));
        coverListSection.add(label, BorderLayout.NORTH);

        // Cover list
        thumbnailListModel = new DownloadableThumbnailListModel();
        // The listener field passed to each thumbnail is already set here, because instance field
        // initializers run right after super(owner), before this constructor body.
        fillThumbnailListModel();
        downloadableThumbnailsList = new DownloadableThumbnailsList(
                thumbnailListModel, new Dimension(THUMBNAIL_WIDTH,THUMBNAIL_HEIGHT), null);
        downloadableThumbnailsList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A click that changes the selection reaches onOK through both this listener and the
        // selection listener; the second call recomputes the same result and disposes again.
        downloadableThumbnailsList.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseClicked(MouseEvent mouseEvent)
                {
                    super.mouseClicked(mouseEvent);
                    onOK();
                }
            });
        // Any selection change, including one made with the arrow keys, closes the dialog through
        // onOK.
        downloadableThumbnailsList.addListSelectionListener(new ListSelectionListener()
            {

                public void valueChanged(ListSelectionEvent e)
                {
                    onOK();
                }
            });
        downloadableThumbnailsList.addKeyListener(new KeyAdapter()
            {

                public void keyTyped(KeyEvent keyEvent)
                {
                    super.keyTyped(keyEvent);
                    if (keyEvent.getKeyChar() == KeyEvent.VK_ENTER)
                    {
                        onOK();
                    }
                }
            });

        SwingUtilities.invokeLater(new Runnable()
            {

                public void run()
                {
                    // Give focus to the cover list on initialization
                    downloadableThumbnailsList.requestFocus();
                }
            });

        coverListSection.add(downloadableThumbnailsList, BorderLayout.CENTER);

		scrollPane = new JScrollPane(scrollPaneContent);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.getVerticalScrollBar().setUnitIncrement(15);
		contentPane.add(scrollPane,BorderLayout.CENTER);
		
		// Buttons
		Box buttonsBox = Box.createVerticalBox();
		Box cancelButtonBox = Box.createHorizontalBox();
		buttonsBox.add(Box.createVerticalStrut(10));
		buttonsBox.add(cancelButtonBox);
		buttonsBox.add(Box.createVerticalStrut(10));
		contentPane.add(buttonsBox, BorderLayout.SOUTH);
		
		cancelButton = new JButton(ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("choose_cover_dialog_cancel_button"));
		cancelButton.setMaximumSize(new Dimension(100,50));
		cancelButtonBox.add(cancelButton);
		
		contentPane.add(buttonsBox, BorderLayout.SOUTH);
		
		setMinimumSize(new Dimension(850, 600));
		setPreferredSize(new Dimension(850, 600));
		pack();

		// Keep the width fixed when the dialog is resized
		addComponentListener(new ComponentAdapter()
			{
				@Override
				public void componentResized(ComponentEvent componentEvent)
				{
					// Restores the 850-pixel width after every resize, so the user can change only
					// the height.
					setSize(850, getHeight());
				}
			});		

		// Event handling
		cancelButton.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { onCancel(); } } );
		// call onCancel() when cross is clicked
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		// With DO_NOTHING_ON_CLOSE, the close box reaches dispose only through this onCancel call.
		// The Escape binding below uses WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so it also works while
		// the list inside the content pane has focus.
		addWindowListener(new WindowAdapter() { public void windowClosing(WindowEvent e) { onCancel(); } } );
		// call onCancel() on ESCAPE
		contentPane.registerKeyboardAction(new ActionListener() { public void actionPerformed(ActionEvent e) { onCancel(); } } ,
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),	JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		
		// register the class for events
		EventBusService.instance().subscribe(this);
	}

    /**
     * Builds a section title in the highlight color at 16 points, keeping the default font's
     * family and style, with padding above and below and a one-pixel highlight line under the
     * text.
     */
    private JLabel createLabel(String text)
    {
        JLabel label = new JLabel(text);
        label.setBorder(new CompoundBorder(
                new EmptyBorder(20, 0, 10, 0),
                new MatteBorder(0, 0, 1, 0, Application.COLOR_SELECTION_HIGHLIGHTS)));
        Font font = label.getFont();
        label.setFont(new Font(font.getName(), font.getStyle(), 16));
        label.setForeground(Application.COLOR_SELECTION_HIGHLIGHTS);
        return label;
    }
    
	/**
	 * Called through the event bus with the refreshed list. The model is rebuilt from scratch, and
	 * invalidate only marks the layout as needing validation.
	 */
	@EventHandler
	public void handleRemoteCoversListUpdated(RemoteCoversList remoteCoversList)
	{
		fillThumbnailListModel();
		invalidate();
	}

    //
    // Controls
    //
    /** Downloadable thumbnail notifications. */
    DownloadableThumbnail.Notifications listener = new DownloadableThumbnail.Notifications()
    {
        // May be called from any thread; invokeLater moves the repaint onto the event dispatch
        // thread. scrollPane is read only when this runs, after the constructor has assigned it.
        public void imageChanged()
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    scrollPane.repaint();
                    downloadableThumbnailsList.repaint();
                    downloadableThumbnailsList.invalidate();
                }
            });
        }
    };

    private void fillThumbnailListModel()
    {
    	// Does nothing until the model exists. After clearing it, the blank cover for the current
    	// language, with a French or English image, always comes first at index 0.
    	if (thumbnailListModel != null)
    	{
        	// Clear thumbnail list model
        	thumbnailListModel.removeAll();
        	
        	// Always add the "blank cover"
            thumbnailListModel.addThumbnail(new LocalThumbnail(
                    new ImageIcon(getClass().getResource(String.format("blank_cover_%s.png", Application.isLanguageFrench() ? "fr" : "en"))).getImage()));
            
            // Add downloadable covers if available
            if (RemoteCoversList.isInitialized())
            {
    	        // Remote covers follow in the list's order, and each thumbnail reports image
    	        // arrivals to the shared listener. While the list is uninitialized only the blank
    	        // cover is shown, until an update event refills the model.
    	        for (RemoteCoversList.RemoteCoverInfo coverInfo : RemoteCoversList.instance().getList())
    	        {
        	        RemoteCoverDownloadableThumbnail thumbnail = new RemoteCoverDownloadableThumbnail(coverInfo, listener);
        	        thumbnailListModel.addThumbnail(thumbnail);
    	        }
            }
    	}
    }

    /**
     * Every close path ends here, so unsubscribing in dispose stops the bus from calling a closed
     * dialog.
     */
    @Override
	public void dispose()
	{
		// unsubscribe from events
		EventBusService.instance().unsubscribe(this);
		
	    super.dispose();
	}
	
	/**
	 * With no selection, getSelectedValue returns null and the instanceof test fails. The result
	 * is isOK true with null cover info, the same as choosing the blank cover, which is a
	 * LocalThumbnail.
	 */
	private void onOK()
	{
		okClicked = true;
		selectedCoverInfo = null;
		
		// Get selected cover
		CustomThumbnail selectedItem = (CustomThumbnail)downloadableThumbnailsList.getSelectedValue();
		
		if (selectedItem instanceof RemoteCoverDownloadableThumbnail)
		{
			selectedCoverInfo = ((RemoteCoverDownloadableThumbnail)selectedItem).getInfo();
		}
		
		dispose();
	}

	private void onCancel()
	{
		dispose();
	}
	
	/**
	 * Read these after the modal dialog returns: false means cancelled, and true with null info
	 * means the blank cover or no selection.
	 */
	public boolean isOK() { return okClicked; }
	public RemoteCoversList.RemoteCoverInfo getSelectedCoverInfo() { return selectedCoverInfo;}

}
