package de.galbevo.firstspirit.store.snippets;

import de.galbevo.common.tools.Strings;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.store.access.templatestore.ScriptImpl;

/**
 * A {@code SnippetProvider} implementation for {@link ScriptImpl}s.<br>
 * As scripts may contain developer comments in the code, this implementation overrides the {@link #getExtract(Language)} method to provide this comment.
 *
 */
public class ScriptSnippetProvider extends BasicIDProviderSnippetProvider<ScriptImpl> {

	public ScriptSnippetProvider(final ScriptImpl script, final BaseContext context) {
		super(script, context);
	}

	@Override
	public String getExtract(final Language language) {
		// required for reading the comment
		_element.requestPrivilegedAccess(Permission.CAN_READ);
		try {
			final String comment = _element.getComment();
			if (!Strings.isEmpty(comment)) {
				return comment;
			}
		} finally {
			_element.returnPrivilegedAccess(Permission.CAN_READ);
		}
		// An empty or null comment gives the empty base extract.
		return super.getExtract(language);
	}

}
