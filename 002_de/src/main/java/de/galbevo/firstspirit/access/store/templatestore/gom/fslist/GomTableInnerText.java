/*
 * Inner text that holds a table template name and exposes it as a uid of the table template uid
 * type. with(text) builds one in a single call, and getUid returns the stored text unchanged.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom.fslist;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomInnerText;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomUidProviding;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomUidTypeProviding;

public class GomTableInnerText extends GomInnerText
		implements GomUidProviding, GomUidTypeProviding {

	private static final long serialVersionUID = 1L;

	public static GomTableInnerText with(final String text) {
		final GomTableInnerText gomTableInnerText = new GomTableInnerText();
		gomTableInnerText.setText(text);
		return gomTableInnerText;
	}

	@Override
	public String getUid() {
		return getText();
	}

	@Override
	public IDProvider.UidType getUidType() {
		return TableTemplate.UID_TYPE;
	}

}
