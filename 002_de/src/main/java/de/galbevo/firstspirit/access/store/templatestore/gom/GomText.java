/*
 * Models the single-line text input form field, written as CMS_INPUT_TEXT. It stores the raw
 * password display mode, editable and single-line settings, with null meaning "not given". The
 * displayMode, editable and singleLine helpers turn each null into the default named in the
 * matching @Default annotation. For drag-and-drop it offers exactly one transfer type, the "all
 * texts" type obtained from the TransferAgent specialist.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import java.util.Collections;
import java.util.List;

@GomDoc(description = "Text form field.", since = "2.0")
@SuppressWarnings("UnusedDeclaration")
public class GomText
    extends AbstractGomTextualFormElement
    implements TextGomFormElement, GomSingleLineable, GomTransferHandling {

    private static final long serialVersionUID = 1L;

    public static final String TAG = "CMS_INPUT_TEXT";

    /**
     * Null when the attribute is absent; displayMode() then yields PLAIN.
     */
    private TextDisplayMode _password;
    private YesNo _editable;
    private YesNo _singleLine;

  @Override
  protected String getDefaultTag()
    {
        return TAG;
    }

    @GomDoc(description = "Mode for displaying the form field content.", since = "4.0")
    @Default("PLAIN")
    public TextDisplayMode getPassword() {
        return _password;
    }

    public void setPassword(TextDisplayMode password) {
        _password = password;
    }

    @GomDoc(description = "Allow editing.", since = "3.1")
    @Default("YES")
    public YesNo getEditable() {
        return _editable;
    }

    public void setEditable(YesNo editable) {
        _editable = editable;
    }
    
    @GomDoc(description = "Make the component be single-line instead of being framed.", since = "4.0")
	@Default("YES")
	public YesNo getSingleLine() {
		return _singleLine;
	}

	@Override
	public void setSingleLine(YesNo pSingleLine) {
		_singleLine = pSingleLine;
	}

	/**
	 * requireSpecialist is asked for the TransferAgent on every call, and the single-element list
	 * it returns holds the "all texts" type.
	 */
	@Override
	public List<TransferType<?>> getTransferTypes(final SpecialistsBroker pBroker)
	{
		final TransferAgent transferAgent = pBroker.requireSpecialist( TransferAgent.TYPE );
		TransferType<String> allTextsType = transferAgent.getAllTextsType();
		return Collections.<TransferType<?>>singletonList( allTextsType );
	}

	public TextDisplayMode displayMode()
    {
        if ( getPassword() == null )
        {
            return TextDisplayMode.PLAIN;
        }
        return getPassword();
    }

    /**
     * Only an explicit NO disables editing; null or YES both give true, matching the YES default.
     */
    public boolean editable() {
        return getEditable() != YesNo.NO;
    }

    /**
     * As with editable(), a null setting counts as YES, so only an explicit NO turns single-line
     * mode off.
     */
    public boolean singleLine() {
		return getSingleLine() != YesNo.NO;
	}
}
