/*
 * Unchecked exception that locates a validation problem inside a template's markup text.
 * findPosition first finds the element's opening tag with a case-insensitive regex built from its
 * tag and name, then searches the detail regex after that tag. The patterns and the context are
 * built lazily and kept transient, so they are rebuilt after deserialization.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.UncheckedException;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reports the location of an validation error based on regular expressions.
 */
public class GomValidationError extends UncheckedException {
	private static final long serialVersionUID = 2L;
	private final String _detail;
	private final GomElement _gom;
	private final GomValidationError _cause;

	private transient Pattern _tagPattern;
	private transient Pattern _detailPattern;
	private transient Map<String, Object> _context;

	private String _target;

	public GomValidationError(String i18nKey, GomElement gom, String format) {
		super(i18nKey, "fs-resource." + GomValidationError.class.getName());
		_gom = gom;
		_detail = format;
		_cause = null;
	}

	private String resolveName(GomElement gom) {
		// A GomNameable name takes precedence over a form element name. Other elements have no
		// name, so the tag pattern then matches on the tag alone.
		if (gom instanceof GomNameable) {
			return ((GomNameable) gom).name();
		} else if (gom instanceof GomFormElement) {
			return ((GomFormElement) gom).name();
		}
		return null;
	}

	@Override
	public Map<String, Object> getContext() {
		// The context is built on first access and cached, and putContext writes into this same
		// map.
		if (_context == null) {
			_context = constructContext(this);
		}

		return _context;
	}

	public void putContext(String key, Object value) {
		getContext().put(key, value);
	}

	private Pattern getTagPattern() {
		if (_tagPattern == null) {
			StringBuilder regExp = new StringBuilder();
			// For tag T and name n, the pattern is "< *T\b.*\bname=["']n["'].*>". Tag and name are
			// inserted without quoting, so regex metacharacters in them act as pattern syntax.
			regExp.append("< *").append(getTag()).append("\\b.*");
			String name = getName();
			if (name != null) {
				regExp.append("\\bname=[\"']").append(name).append("[\"'].*");
			}
			regExp.append('>');
			_tagPattern = Pattern.compile(regExp.toString(), Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
		}
		return _tagPattern;
	}

	private Pattern getDetailPattern() {
		if (_detailPattern == null) {
			if (_detail == null) {
				// A null detail compiles to the empty pattern. It matches at the search start, so
				// the reported position is the empty range just past the tag name.
				_detailPattern = Pattern.compile("");
			} else {
				_detailPattern = Pattern.compile(_detail, Pattern.CASE_INSENSITIVE);
			}
		}
		return _detailPattern;
	}

	/**
	 * @deprecated Use {@link #findPosition(String, int)}
	 */
	@Deprecated
	public int[] findPosition(String str) {
		// Converts the range into a two-element array, or returns null when nothing is found.
		Range range = findPosition(str, 0);
		if (range == null) {
			return null;
		}
		return new int[] { range.start, range.end };
	}

	public Range findPosition(String str, int offset) {
		Matcher matcher = getTagPattern().matcher(str);
		if (matcher.find(offset)) {
			int matchFrom = matcher.start();
			if (_cause != null) {
				return _cause.findPosition(str, matchFrom);
			}

			// The detail search begins one character after the tag name, which indexOf finds from
			// the start of the tag match. If the detail pattern has a capture group, group 1 gives
			// the range; otherwise the result is an empty range at the match end. If either search
			// fails, the method returns null.
			int tagOffset = str.indexOf(getTag(), matchFrom);
			matcher = getDetailPattern().matcher(str);
			if (matcher.find(tagOffset + getTag().length() + 1)) {
				if (matcher.groupCount() > 0) {
					return new Range(matcher.start(1), matcher.end(1));
				} else {
					return new Range(matcher.end(), matcher.end());
				}
			}
		}
		return null;
	}

	public String getName() {
		return resolveName(_gom);
	}

	public String getTag() {
		return _gom.getGomElementTag();
	}

	public GomElement getGom() {
		return _gom;
	}

	@HideJavaDoc
	public void setTarget(String target) {
		_target = target;
	}

	public String getTarget() {
		return _target;
	}
}
