/*
 * Represents a PARAM element that keeps its inner text through GomInnerText and adds a name marked
 * mandatory. The name is stored as given, with no checks in either accessor.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.common.Mandatory;

/**
 * A named parameter element.
 */
public class GomParamImpl extends GomInnerText {
	private static final long serialVersionUID = 0;

	public static final String TAG = "PARAM";


	private String _name;

    /**
     * {@inheritDoc}
     */
	@Override
    protected String getDefaultTag() {
		return TAG;
	}

	/**
	 * The name of the parameter.
	 */
    @GomDoc(since = "4.2.404", description = "name of parameter")
	@Mandatory
	public String getName() {
		return _name;
	}

    @GomDoc(since = "4.2.404", description = "name of parameter")
	@Mandatory
    public void setName(final String name) {
		this._name = name;
	}
}
