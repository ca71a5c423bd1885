/*
 * Modal dialog asking for one line of text, with OK enabled only while the input is acceptable.
 * Every constructor ends in init, which builds the field, buttons and key bindings; a document
 * listener calls updateOkButtonEnabled on each edit to test the text for blankness, equality with
 * the default value, an optional regular expression and a set of forbidden words. getResult sizes
 * and centres the dialog, shows it and, once OK or Cancel has hidden it, returns the text or null.
 * Defaults and options must be set before getResult.
 */
package de.galbevo.firstspirit.client.dialog;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class RestrictedTextInputDialog
extends SelfDisposingDialog
implements ActionListener, DocumentListener
{
private JButton ok;
private JButton  cancel;
private RestrictedTextField    jtf;
/**
 * Forbidden inputs; never null after init.
 */
private Set<String>                   notAllowed;
/**
 * Initial text; whether OK is allowed for it depends on m_mustChange.
 */
private String defaultValue;
/**
 * True only when the dialog was closed with OK; read by getResult.
 */
private boolean                 ok_flag;
/**
 * Makes the forbidden-word check case-insensitive; set by getResult(boolean).
 */
private boolean m_ignoreCase;
/**
 * While true, OK stays disabled as long as the text equals the default value.
 */
private boolean m_mustChange = true;
/**
 * Optional pattern the whole text must match; null accepts any text.
 */
private Pattern _pattern;

/**
 * Create a restricted input dialog for a specific length
 */
public RestrictedTextInputDialog( Frame ce, int length,
                                  String label, String title, Set<String> notAllowed )
{
	// No maximum length (-1), no charset and no pattern.
	this(
		ce,
		length,
        -1,
		label,
		title,
		notAllowed,
        null, null
	);
}

/**
 * Create a restricted input dialog in a charset context for a specific length
 * @param charset
 *          might be null
 */
public RestrictedTextInputDialog( Frame ce, int length,
                                  String label, String title, Set<String> notAllowed, String charset)
{
	this(
		ce,
		length,
        -1,
		label,
		title,
		notAllowed,
        charset,
		null
	);
}

/**
 * Create a restricted input dialog for a specific length
 */
public RestrictedTextInputDialog( Dialog ce, int length,
                                  String label, String title, Set<String> notAllowed )
{
	this(
		ce,
		length,
        -1,
		label,
		title,
		notAllowed,
        null,
		null
	);
}

/**
 * Create a restricted input dialog in a charset context for a specific length
 * @param maxLength
 *          maximum input length
 * @param charset
 *          might be null
 */
public RestrictedTextInputDialog(final Dialog    ce,
                                 final int       length,
                                 final int       maxLength,
                                 final String    label,
                                 final String    title,
                                 final Set<String>      notAllowed,
                                 final String    charset,
                                 final String    pattern)
{
  super(ce);
  init(length, maxLength, label, title, notAllowed, charset, pattern);
}

/**
 * Create a restricted input dialog in a charset context for a specific length
 * @param maxLength
 *          maximum input length
 * @param charset
 *          might be null
 */
public RestrictedTextInputDialog (
    final Frame ce,
    final int length,
    final int maxLength,
    final String label,
    final String title,
    final Set<String> notAllowed,
    final String charset,
    final String pattern)
{
	super(ce);
	init(length, maxLength, label, title, notAllowed, charset, pattern);
}

private final void init(final int       length,
                        final int       maxLength,
                        final String    label,
                        final String    title,
                        final Set<String>      notAllowed,
                        final String    charset,
                        final String		pattern)
{
  // The window close button does nothing, so the dialog ends only through OK or Cancel or their
  // keys, which set ok_flag.
  setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
  defaultValue = "";
  // A null set becomes an empty one, so the checks need no null test.
  this.notAllowed = notAllowed != null ? notAllowed : Collections.<String>emptySet();
	// An invalid pattern throws PatternSyntaxException here, before the length check.
	_pattern = pattern == null? null : Pattern.compile(pattern);
  // A field length below 1 is rejected with IllegalArgumentException.
  if (length < 1) throw new IllegalArgumentException();
  setTitle(title);
  // Modal, so setVisible(true) in getResult blocks until a button hides the dialog.
  setModal(true);

  BgrdPanel        imgPanel = new BgrdPanel(new BorderLayout());
  JPanel           jp    = new JPanel();
  jp.setOpaque(false);
  jp.add(ok=new FsButton(CMSResourceBundle.getString("global_OK")));
  ok.setOpaque(false);
  jp.add(cancel=new FsButton(CMSResourceBundle.getString("global_Cancel")));
  cancel.setOpaque(false);
  JPanel           jp2     = new JPanel();
  jp2.setOpaque(false);
  jp2.add(new JLabel(label));
  jp2.add(jtf=new RestrictedTextField(length, maxLength));
  if(charset!=null)
    jtf.setAllowedCharset(charset);
  // Registered before any default is set, so setDefault's setText also runs the check.
  jtf.getDocument().addDocumentListener(this);
  imgPanel.add(BorderLayout.CENTER, jp2);
  imgPanel.add(BorderLayout.SOUTH,  jp);
  getContentPane().add(BorderLayout.CENTER, imgPanel);
  ok.addActionListener(this);
  cancel.addActionListener(this);
  final ActionListener okA = new ActionListener()
  {
    public void actionPerformed(final ActionEvent e)
    {
      // Enter presses OK unless Cancel has focus.
      if ( !cancel.hasFocus() )
        ok.doClick();
      else
        cancel.doClick();
    }
  };

  final ActionListener cancelA = new ActionListener()
  {
    public void actionPerformed(final ActionEvent e)
    {
      cancel.doClick();
    }
  };

  ok.registerKeyboardAction(okA,
                            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                            JComponent.WHEN_IN_FOCUSED_WINDOW);
  cancel.registerKeyboardAction(cancelA,
                                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                                JComponent.WHEN_IN_FOCUSED_WINDOW);
  ok_flag=false;
  // With an empty field this disables OK at start.
  updateOkButtonEnabled();
}

/**
 * Direct override; the next edit recomputes the state through updateOkButtonEnabled.
 */
public void setOkButtonEnabled( boolean e )
{
	if ( ok != null ) ok.setEnabled(e);
}

public void setDefault( final String s )
{
  defaultValue=s;
  // setText fires document events, so the OK state is recomputed. Example: default "abc" with
  // m_mustChange true leaves OK disabled until the text differs.
  jtf.setText(s);
}

/**
 * Does the user have to modify the input string? Default: true.
 */
public void setMustChange( boolean b )
{
  m_mustChange=b;
  updateOkButtonEnabled();
}

public void setOKOnly( boolean ok_only )
{
  // Disabling Cancel leaves OK as the only button to press.
  cancel.setEnabled(!ok_only);
}

public String getResult()
{
  return getResult(false);
}

/**
 * Returns the input string
 * @param ignoreCase
 *        If true the current string must not match a string from the notAllowed
 *        list irrespective of its case.
 * @return
 *        The input string or null if the user cancelled
 */
public String getResult(boolean ignoreCase)
{
  m_ignoreCase=ignoreCase;
  // Example: pack gives 300x120 on a 1280x800 screen, so bounds become (490, 340, 300, 120); a
  // dialog larger than the screen is cut to screen size and placed at (0, 0).
  pack();
  Dimension d=Toolkit.getDefaultToolkit().getScreenSize();
  int width=(int)getSize().getWidth();
  int height=(int)getSize().getHeight();
  if(width>d.width) width=d.width;
  if(height>d.height) height=d.height;
  int xpos=(d.width-width)/2;
  int ypos=(d.height-height)/2;
  if(xpos<0) xpos=0;
  if(ypos<0) ypos=0;
  this.setBounds(xpos, ypos, width, height);
  setVisible(true);
  // Null tells the caller the dialog was cancelled.
  if (!ok_flag) return null;
  return jtf.getText();
}

/**
 * Checks run in order and the first hit decides: blank text after trimming disables OK; text equal
 * to the default enables OK only if m_mustChange is off, skipping the pattern and word checks; the
 * pattern must match the whole text; finally the text must equal no forbidden word.
 */
public void updateOkButtonEnabled()
{
  String now = jtf.getText();
  if("".equals(now.trim()))
  {
    ok.setEnabled(false);
    return;
  }
  if(now.equals(defaultValue))
  {
    ok.setEnabled(!m_mustChange);
    return;
  }
	if (_pattern != null && !_pattern.matcher(now).matches())
	{
		ok.setEnabled(false);
		return;
	}

  boolean inList = false;
  Iterator<String> words=notAllowed.iterator();
  // Example: with notAllowed {"Index"} and ignoreCase, "index" disables OK; without ignoreCase it
  // is accepted.
  if(m_ignoreCase)
  {
    while(words.hasNext())
    {
      String word=words.next();
      if(word.equalsIgnoreCase(now))
      {
        inList = true;
        break;
      }
    }
  }
  else
  {
    while(words.hasNext())
    {
      String word=words.next();
      if(word.equals(now))
      {
        inList = true;
        break;
      }
    }
  }
  ok.setEnabled(!inList);
}

/* DocumentListener */
public void insertUpdate(final DocumentEvent de1)
{
  updateOkButtonEnabled();
}

public void removeUpdate(final DocumentEvent de1)
{
  updateOkButtonEnabled();
}

public void changedUpdate(final DocumentEvent de1)
{
  updateOkButtonEnabled();
}

/* ActionListener */
public void actionPerformed( final ActionEvent ae )
{
  // Any source other than ok counts as cancel; hiding ends the modal wait in getResult.
  if (ae.getSource()==ok)
  {
    ok_flag=true;
    setVisible(false);
  }
  else
  {
    ok_flag=false;
    setVisible(false);
  }
}

}
