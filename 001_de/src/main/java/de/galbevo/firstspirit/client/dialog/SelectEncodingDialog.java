/*
 * List dialog for choosing a character encoding, optionally offering a localized "no encoding"
 * entry. The constructors fill the list and preselect an entry, and getEncoding turns the chosen
 * entry back into an encoding name, with the "no encoding" entry mapped to an empty string.
 */
package de.galbevo.firstspirit.client.dialog;

import de.galbevo.common.util.EncodingUtil;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.common.gui.ListInputDialog;

import java.awt.Frame;
import java.util.Vector;

public class SelectEncodingDialog extends ListInputDialog {

  /**
   * The localized "no encoding" label, when included, comes first, followed by every supported
   * encoding.
   */
  private static Vector<String> getEncodings(boolean includeBinary) {
    Vector<String> result = new Vector<String>();

    if (includeBinary) {
      String additionalEncoding = CMSResourceBundle.getResourceBundle()
        .getString("de.galbevo.firstspirit.client_UseNoEncoding");
      result.add(additionalEncoding);
    }

    String[] encodings = EncodingUtil.getSupportedEncodings();
    for (String encoding : encodings) {
      result.add(encoding);
    }

    return result;
  }

  public SelectEncodingDialog(Frame parent, String selectedEncoding, boolean includeBinary) {
    super(parent,
      getEncodings(includeBinary),
      CMSResourceBundle.getResourceBundle().getString("fs.client.dialog_Encoding"),
      CMSResourceBundle.getResourceBundle().getString("de.galbevo.firstspirit.client_ChooseEncoding"));

    // A null or empty preselection becomes the "no encoding" entry when it is offered, otherwise
    // the system encoding.
    if (selectedEncoding == null || selectedEncoding.length()==0) {
      if (includeBinary) {
        selectedEncoding = CMSResourceBundle.getResourceBundle().getString("de.galbevo.firstspirit.client_UseNoEncoding");
      } else {
        selectedEncoding = EncodingUtil.getSystemEncoding();
      }
    }

    setSelectedItem(selectedEncoding);
  }

  public SelectEncodingDialog(Frame parent, String selectedEncoding) {
    // The shorter constructors always include the "no encoding" entry.
    this(parent, selectedEncoding, true);
  }

  public SelectEncodingDialog(Frame parent) {
    this(parent, null);
  }

  public String getEncoding() {
    String result = (String)getResultValue();

    // Null when the list dialog yields no result value.
    if (result == null) {
      return null;
    }

    // The entry is recognized by its localized label text, and is returned as an empty string.
    if (result.equals(CMSResourceBundle.getResourceBundle().getString("de.galbevo.firstspirit.client_UseNoEncoding"))){
      return "";
    }

    return result;
  }

}
