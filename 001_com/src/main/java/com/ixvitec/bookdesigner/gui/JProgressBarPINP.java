/*
 * A JProgressBar subtype that declares no members of its own.
 */
package com.ixvitec.bookdesigner.gui;

import javax.swing.JProgressBar;

public class JProgressBarPINP extends JProgressBar
{
}
