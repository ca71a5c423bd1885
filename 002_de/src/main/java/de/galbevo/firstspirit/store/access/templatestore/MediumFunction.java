/*
 * Implements the template-language function "medium", which takes a medium reference and an
 * optional remote project name. addParameter caps the count at two and checkSyntax demands at
 * least one. eval turns both parameters into strings, strips a media reference prefix from the
 * first, and wraps them in a MediumDescriptor.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.store.ReferenceType;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.parser.impl.EvalException;
import de.galbevo.firstspirit.parser.impl.MethodImpl;

/**
 * The medium function evaluates to a descriptor of a medium and an optional remote project.
 *
 */
public class MediumFunction extends MethodImpl {

	/** Method name. */
	public static final String NAME = "medium";

	public MediumFunction() {
		super(NAME, -1, -1);
	}

	@Override
	public void addParameter(final Expression param) throws ParsingError {
        // A third parameter is rejected while parsing, so at most two ever reach eval.
        if (getParameters().size() == 2) {
            throw new ParsingError("'" + getName() + "' only takes two parameters, a mandatory one for the medium's name and an optional one for the symbolic remote project name!",
                    param.getSourceLine(), param.getSourceColumn());
        } else {
            super.addParameter(param);
        }
    }

	@Override
    public void checkSyntax() throws ParsingError {
		if (getParameters().size() < 1) {
			throw new ParsingError("Must provide a medium name as parameters!", this.getSourceLine(), this.getSourceColumn());
		}
	}

	@Override
	public Object eval(final Evaluator evaluator) throws Exception {
		final Expression mediumExpression = getParameters().get(0);
		// The first parameter is evaluated on every call, and any non-null result is turned into a
		// string through toString.
		Object result = mediumExpression.eval(evaluator);

		// null check
		if (result == null) {
			throw new EvalException("'" + mediumExpression + "' evaluates to 'null'!",
			  mediumExpression, null);
		}

		// check if it starts with reference starter sequence
		String uid = result.toString();

		// A value marked as a media reference is reduced to its bare uid; any other string is used
		// as it is.
		if (ReferenceType.MEDIA.isTypeOf(uid)) {
			// strip the reference stuff apart
			uid = ReferenceType.MEDIA.strip(uid);
		}

		// signal error if effective result is empty
		if (StringUtil.isEmpty(uid)) {
			// Emptiness is checked after stripping, so a reference with nothing after its prefix
			// also fails here.
			throw new EvalException("'" + mediumExpression + "' evaluate to empty!",
			  mediumExpression, null);
		}

		final String remote;

		// With one parameter the descriptor has no remote project. A second parameter that
		// evaluates to null is an error rather than being treated as absent.
		if (getParameters().size() == 1) {
			remote = null;
		} else {
			final Expression remoteExpression = getParameters().get(1);
			final Object remoteEx = remoteExpression.eval(evaluator);
			if (remoteEx == null) {
				throw new EvalException("'" + remoteExpression + "' evaluates to 'null'!",
						remoteExpression, null);
			} else {
				remote = remoteEx.toString();
			}
		}

		return new MediumDescriptor(uid, remote);
	}

	/**
	 * Immutable pair returned by eval; toString gives "medium(uid)", or "medium(uid, remote)" when
	 * a remote is set.
	 */
	public static class MediumDescriptor {
		private final String _uid;
		private final String _remote;

		MediumDescriptor(final String uid, final String remote) {
			_uid = uid;
			_remote = remote;
		}

		public String getUid() {
			return _uid;
		}

		public String getRemote() {
			return _remote;
		}

		@Override
		public String toString() {
			return "medium(" + _uid + (_remote != null ? ", " + _remote : "") + ")";
		}
	}
}
