/*
 * Shows an icon that acts as a drop zone for dragged photos: it switches to iconon while a drag is
 * over it and back to iconoff on exit or drop. When the photo flavor is dropped, it hands the
 * DTPhoto to a DropListener together with the action object from the constructor. The inner
 * TransferHandler does both jobs: its canImport(TransferSupport), called during the drag, attaches
 * a DropTargetAdapter that swaps the icons, and importData does the hand-off.
 */
package com.ixvitec.bookdesigner.gui;

import com.ixvitec.bookdesigner.util.Utilities;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.util.TooManyListenersException;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.TransferHandler;

public class PhotoDropTargetButton extends JLabel
{
	private DropListener listener;
	/**
	 * Never inspected here; it is passed back unchanged to onPhotoDropped so that one listener can
	 * tell several buttons apart.
	 */
	private Object action;
	private ImageIcon iconoff;
	private ImageIcon iconon;
	/**
	 * Remembers the component whose DropTarget already received the icon-swapping adapter, so the
	 * adapter is added only once per component.
	 */
	private PhotoDropTargetButton currentDragOverComponent;
	
	
	public PhotoDropTargetButton(Object action, ImageIcon iconoff, ImageIcon iconon, DropListener listener)
	{
		super(iconoff);
		setTransferHandler(new DropTargetButtonTransferHandler());
		
		this.listener = listener;
		this.action = action;
		
		this.iconoff = iconoff;
		this.iconon = iconon;
	}
	


	class DropTargetButtonTransferHandler extends TransferHandler
	{
	    //The method that must be implemented to support data transfer (Import).
	    public boolean importData(JComponent comp, Transferable t)
	    {
	        try
	        {
				// Any failure to extract the photo falls to the catch blocks below, which log it
				// and return false.
				DTPhoto dtimage = (DTPhoto)t.getTransferData(DTPhotoTransferable.pinpImageFlavor);
				if(dtimage != null && listener != null)
					listener.onPhotoDropped(action, dtimage);
	            
	            // Reports success even when the photo is null or no listener is set.
	            return true;
	        }
	        catch(UnsupportedFlavorException ufe)
	        {
	            Utilities.print("importData: unsupported data flavor - " + ufe.toString());
	        }
	        catch(Exception e)
	        {
	            Utilities.printStack(e, "importData: exception");
	        }
	        
	        return false;
	    }

	    //Only the photo flavor can be imported.
	    public boolean canImport(JComponent comp, DataFlavor[] flavors)
	    {
			for(int i=0; i<flavors.length; i++)
				if( DTPhotoTransferable.pinpImageFlavor.equals(flavors[i]))				
					return true;
	        
	        return false;
	    }

	    public boolean canImport(TransferHandler.TransferSupport support) 
	    {
	        // If we dragging over a new component
	        if (currentDragOverComponent != support.getComponent() 
	            && currentDragOverComponent != support.getComponent() &&
	            (support.getComponent() instanceof PhotoDropTargetButton)) 
	        {
	            // Recorded before the adapter is added, so later canImport calls for the same
	            // component skip this block.
	            currentDragOverComponent = (PhotoDropTargetButton) support.getComponent();

	            DropTarget droptarget = currentDragOverComponent.getDropTarget();
	            if (droptarget != null) 
	            {
	                try 
	                {
	                	// The adapter's setIcon calls act on the enclosing label, not on
	                	// currentDragOverComponent.
	                	droptarget.addDropTargetListener(new DropTargetAdapter() 
	                	{
	                        @Override
	                        public void drop(DropTargetDropEvent dtde) 
	                        {
	                    		setIcon(iconoff);
	                        }

	                        
	                        @Override
	                        public void dragEnter(DropTargetDragEvent dtde)
	                        {
	                    		setIcon(iconon);
	                    		
	                            super.dragEnter(dtde);
	                        }

	                        
	                        @Override
	                        public void dragExit(DropTargetEvent dte) 
	                        {
	                    		setIcon(iconoff);
	                            super.dragExit(dte);
	                        }
	                        
	                    });
	                    
	                } 
	                catch (TooManyListenersException e) 
	                {
	                    // DropTarget rejects extra listeners with TooManyListenersException; it is
	                    // only logged, and the icon swap is then not attached.
	                    Utilities.print(e.toString());	                    
	                }
	            }
	        }
	        // The default TransferHandler implementation delegates to canImport(JComponent,
	        // DataFlavor[]) above, so acceptance depends only on the photo flavor.
	        return super.canImport(support);
	    }
	}


	
	interface DropListener
	{
		/**
		 * Receives the action given to the constructor and the dropped photo, which importData
		 * never passes as null.
		 */
		public void onPhotoDropped(Object action, DTPhoto photo);
	}
	

}
