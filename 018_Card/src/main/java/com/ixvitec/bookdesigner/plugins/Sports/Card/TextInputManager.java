/*
 * Binds one Swing text field, or the editor of an editable combo box, to a named String property
 * on a TextLineProvider. The constructor looks up the getter and setter by reflection and shows
 * the current value. It then installs a document listener that pushes every edit to the setter,
 * and a document filter that refuses text the provider's TextLine cannot draw. Enter and Escape in
 * the field call the host's apply and cancel. The property name must match a public
 * getX/setX(String) pair on the provider's class.
 */
package com.ixvitec.bookdesigner.plugins.Sports.Card;

import com.ixvitec.bookdesigner.plugins.DecoratorUIPanel;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.util.Log;

import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.lang.reflect.Method;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

public class TextInputManager
{
	public static final Logger logger = Log.getLogger();
	
	private JTextComponent textField;
	
	private String propertyName;
	private DecoratorUIPanel decoratorUIPanel;
	private TextLineProvider textLineProvider;
	private JComboBox comboBox;
	
	/**
	 * Exactly one of textField or comboBox is set, depending on which constructor is used;
	 * setCurrentValue and registerDocumentListeners branch on that.
	 */
	public TextInputManager(DecoratorUIPanel decoratorUIPanel,
						    TextLineProvider textLineProvider,
							JTextComponent textField,
							String propertyName)
	{
		this.decoratorUIPanel = decoratorUIPanel;
		this.textLineProvider = textLineProvider;
		this.textField = textField;
		this.propertyName = propertyName;
		
		registerDocumentListeners();
	}
	
	public TextInputManager(DecoratorUIPanel decoratorUIPanel,
			TextLineProvider textLineProvider,
			JComboBox comboBox,
			String propertyName)
	{
		this.decoratorUIPanel = decoratorUIPanel;
		this.textLineProvider = textLineProvider;
		this.comboBox = comboBox;
		this.propertyName = propertyName;
		
		registerDocumentListeners();
	}
	
	private void setCurrentValue(String value)
	{
		if( textField != null )
		{
			textField.setText(value);
		}
		else if( comboBox != null )
		{
			comboBox.setSelectedItem(value);
		}
	}
	private void registerDocumentListeners()
	{
		try
		{
			// For example "team" becomes "Team", giving getTeam and setTeam; an empty name or a
			// missing method throws, is caught below, and leaves the field unbound.
			final String capitalizedPropertyName = propertyName.substring(0, 1).toUpperCase() + propertyName.substring(1, propertyName.length());
			final Method propertyGet = textLineProvider.getClass().getMethod("get" + capitalizedPropertyName);
			final Method propertySet = textLineProvider.getClass().getMethod("set" + capitalizedPropertyName, String.class);

			// The initial value is set before the filter and listener are installed, so it
			// bypasses the fit check and does not call back into the setter.
			final String currentValue = (String)propertyGet.invoke(textLineProvider);
			setCurrentValue(currentValue);

			//Add a document listener to the documents so we can track edits
			//and filter based on active text line
			if( textField != null )
			{
				final AbstractDocument document = (AbstractDocument)textField.getDocument(); 
				addDocumentListeners(propertySet, textField, document);
			}
			else if( comboBox != null )
			{
				// Assumes the combo box's editor component is a JTextField; any other editor fails
				// the cast and is logged by the catch below.
				final JTextComponent comp = (JTextComponent)comboBox.getEditor().getEditorComponent();
				final AbstractDocument document = (AbstractDocument)((JTextField)comp).getDocument(); 
				addDocumentListeners(propertySet, comp, document);
			}
		}
		catch (Exception e)
		{
			Utilities.printStack(e, "Exception while registering document listener for property: " + propertyName);
		}
		
	}
	
	private void addDocumentListeners(final Method propertySet,
									  final JTextComponent textField,
									  final AbstractDocument document)
	{
		// setDocumentFilter replaces any filter the document already had.
		document.setDocumentFilter(new LineDocumentFilter(textField));
		
		document.addDocumentListener(new DocumentListener()
		{
			// Each callback sends the whole field text, not the change, so the setter always holds
			// the full current value.
			public void insertUpdate(DocumentEvent documentEvent)
			{
				try
				{
					propertySet.invoke(textLineProvider, textField.getText());
				}
				catch (Exception e)
				{
					Utilities.printStack(e, "Exception while setting property " + propertyName);
				}
			}

			public void removeUpdate(DocumentEvent documentEvent)
			{
				try
				{
					propertySet.invoke(textLineProvider, textField.getText());
				}
				catch (Exception e)
				{
					Utilities.printStack(e, "Exception while setting property " + propertyName);
				}
			}

			public void changedUpdate(DocumentEvent documentEvent)
			{
				try
				{
					propertySet.invoke(textLineProvider, textField.getText());
				}
				catch (Exception e)
				{
					Utilities.printStack(e, "Exception while setting property " + propertyName);
				}
			}
		});

		
		/*
		 * Capture enter and escape keys that are used to accept/cancel the 
		 * operation so that they work from the text fields.
		 */
		textField.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				int key = e.getKeyCode();
				if( key == KeyEvent.VK_ENTER )
				{
					// With no host attached, Enter and Escape do nothing.
					if( decoratorUIPanel.getHost() != null )
						decoratorUIPanel.getHost().apply();
				}
				else if( key == KeyEvent.VK_ESCAPE )
				{
					if( decoratorUIPanel.getHost() != null )
						decoratorUIPanel.getHost().cancel();
				}
			}
		});
	}
	
    public interface TextLineProvider
    {
    	/**
    	 * May return null, and a null line means input for that property is not limited.
    	 */
    	public TextLine getTextLine(String propertyName);
    }
	
	private class LineDocumentFilter extends DocumentFilter
	{
		private final JTextComponent textComponent;

		private LineDocumentFilter(JTextComponent textComponent)
		{
			this.textComponent = textComponent;
		}

		@Override
		public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException
		{
			// Looked up on each edit, so switching the active card changes the limit straight
			// away.
			TextLine textLine = textLineProvider.getTextLine(propertyName);
			// A Graphics is needed to measure text; with no line or no graphics the edit passes
			// through unchecked.
			final Graphics graphics = textLine != null ? decoratorUIPanel.getGraphics() : null;
			if( graphics != null )
			{
				try
				{
					final String currentText = textComponent.getText();
					if( text.length() > 0 )
					{
						// Insert the longest leading part of the text that still fits the line
						for(int len = text.length(); len > 0; len--)
						{
							final String shorterText = text.substring(0, len); 
							String newShorterText = currentText.substring(0, offset) +
									shorterText +
									currentText.substring(offset + length, currentText.length());   
							if( textLine.canDrawString(graphics,newShorterText))
							{
								super.replace(fb, offset, length, shorterText, attrs);
								return;
							}
						}
					}
					else
					{
						// An empty replacement only removes text, so it is always allowed.
						super.replace(fb, offset, length, text, attrs);
						return;
					}
					
					Toolkit.getDefaultToolkit().beep();
				}
				finally
				{
					graphics.dispose();
				}
			}
			else
			{
				super.replace(fb, offset, length, text, attrs);
			}
		}

		@Override
		public void insertString(DocumentFilter.FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException
		{
			TextLine textLine = textLineProvider.getTextLine(propertyName);
			final Graphics graphics = textLine != null ? decoratorUIPanel.getGraphics() : null;
			if( graphics != null )
			{
				try
				{
					// Measures the current text with the new string appended, then inserts it at
					// offset either whole or not at all, with a beep when it does not fit.
					if( textLine.canDrawString(graphics,textComponent.getText() + string))
					{
						super.insertString(fb, offset, string, attr);
					}
					else
					{
						Toolkit.getDefaultToolkit().beep();
					}
				}
				finally
				{
					graphics.dispose();
				}
			}
			else
			{
				super.insertString(fb, offset, string, attr);
			}
		}
	}
	
}
