/*
 * Lets Swing edits into a text component only while the resulting text can still be drawn by an
 * ICanDrawString target, checked with the random seed stored in the user data under the given
 * value name. replace commits the longest prefix of the typed or pasted text that still fits,
 * while insertString accepts or rejects the whole string. Rejected edits beep. When there is no
 * target or the component has no graphics yet, edits pass through unchecked.
 */
package com.ixvitec.bookdesigner.plugins.datadriven;

import java.awt.Graphics;
import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;

/**
 * This filter decides wether or not the Typed text fits into the underlying scalableTextline or whether or not we need to filter out entries
 */

class TextFieldDocumentFilter extends DocumentFilter {
	private final JTextComponent textComponent;
	private ICanDrawString target;
	private final Data data;
	private final String userDataValueName;
	
	TextFieldDocumentFilter(JTextComponent textComponent, ICanDrawString target, Data data, String userDataValueName) {
		this.textComponent =textComponent;
		this.target=target;
		this.data=data;
		this.userDataValueName=userDataValueName;
	}
	
	@Override
	public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
		if (target==null || textComponent.getGraphics()==null) { 
			super.replace(fb, offset, length, text, attrs);
		} else {
			String currentText = textComponent.getText();
			if (text.length() > 0) {
				//Text added: insert the longest prefix of it that still fits
				Graphics g = textComponent.getGraphics();
				try {
					// Shortens the candidate by one character per pass: typing "abc" where only
					// "ab" fits tries "abc", then commits "ab".
					for(int len=text.length(); len>0; len--) {
						String shorterText = text.substring(0, len);
						// Builds the full text as it would read after replacing length characters
						// at offset with the candidate.
						String newShorterText = currentText.substring(0, offset) + shorterText + currentText.substring(offset + length, currentText.length());
						if (target.canDrawString(g, newShorterText, data.getUserData().getTextsRandomSeed(userDataValueName))) {
							super.replace(fb, offset, length, shorterText, attrs);
							return;
						}					
					}
				} finally {
					g.dispose();
				}
			} else {
				// Empty replacement text is a pure deletion and is passed through without a fit
				// check.
				super.replace(fb, offset, length, text, attrs);
				return;
			}
			// Reached only when not even a single character of the new text fits.
			Toolkit.getDefaultToolkit().beep();			
		}
	}
	
	@Override
	public void insertString(DocumentFilter.FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
		if (target==null || textComponent.getGraphics()==null) {
			super.insertString(fb, offset, string, attr);
		} else {
			if (target.canDrawString(textComponent.getGraphics(), textComponent.getText() + string, data.getUserData().getTextsRandomSeed(userDataValueName)))
				super.insertString(fb, offset, string, attr);
			else
				Toolkit.getDefaultToolkit().beep();
		}
	}
}
