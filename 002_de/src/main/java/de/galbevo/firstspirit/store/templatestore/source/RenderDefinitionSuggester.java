/*
 * Offers completion suggestions for render-definition source at a caret offset, and resolves
 * references there. suggest first calls isExpression to check whether the caret follows an opening
 * CMS token that has not been closed. If so, readExpression splits the text before the caret into
 * dotted segments, a GenerationContext is filled with the template's form default values, and the
 * code proposes either variable names or, by walking method return types, methods. Outside an
 * expression, readCmsToken takes the word before the caret, and matching snippet fragments from
 * RenderDefinitionUtil are offered. The strict flag, set only by suggestExpressions, turns prefix
 * matching into exact matching.
 */
package de.galbevo.firstspirit.store.templatestore.source;

import de.galbevo.common.GomDoc;
import de.galbevo.common.StringUtil;
import de.galbevo.common.util.NullSafe;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.GomSourceProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.generate.AbstractGenerationContext;
import de.galbevo.firstspirit.generate.UrlCreator;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.parser.eval.Invoker;
import de.galbevo.firstspirit.parser.eval.Invoker.MethodWrapper;
import de.galbevo.firstspirit.parser.eval.Undefined;
import de.galbevo.firstspirit.parser.impl.Token;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Suggester of render definitions. Part of the template store source.
 */
public class RenderDefinitionSuggester implements Suggester {
	/**
	 * Supplies the language and store agents, and is handed to the reference resolver.
	 */
	private final SpecialistsBroker _broker;
	/**
	 * May be null; every dereference in this class is guarded, and without it no form variables
	 * are defined.
	 */
	private final GomSourceProvider _template;
	/**
	 * Only passed on to RenderDefinitionReferences.
	 */
	private final TemplateSet _templateSet;

	/**
	 * Creates a {@link Suggester}.
	 * 
	 * @param broker the broker
	 * @param template the source provider of controlled template
	 * @param templateSet the template set
	 */
	public RenderDefinitionSuggester(SpecialistsBroker broker, GomSourceProvider template, TemplateSet templateSet) {
		_broker = broker;
		_template = template;
		_templateSet = templateSet;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<Suggestion> suggest(String value, int offset) {
		// Inside an open CMS token prefix matching is used; outside one, the letters before the
		// caret select snippet fragments.
		if (isExpression(value, offset)) {
			return suggestFromExpression(value, offset, false);
		}

		String input = readCmsToken(value, offset);
		return suggestFragments(input);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ReferenceString findReference(String value, int offset) {
		// A new resolver is built on each call, so no resolver state carries over between calls.
		RenderDefinitionReferences resolver = new RenderDefinitionReferences(_broker, _template, _templateSet);
		return resolver.resolve(value, offset);
	}

	/**
	 * Proposes GOM element names and meta methods at the offset.
	 * 
	 * @param value the value
	 * @param offset position of the caret
	 * @return collection of suggestions
	 */
	public List<Suggestion> suggestExpressions(String value, int offset) {
		// Strict mode extends the word under the caret to its end and matches names exactly, so
		// this yields entries for the complete identifier, or nothing when the caret is outside an
		// expression.
		if (isExpression(value, offset)) {
			return suggestFromExpression(value, offset, true);
		}
		return Collections.emptyList();
	}

	private List<Suggestion> suggestFromExpression(String value, int offset, boolean strict) {
		List<String> expression;

		expression = readExpression(value, offset, strict);

		// Form defaults are read in the project's master language, and the template store's user
		// service backs the evaluation context.
		Language language = _broker.requireSpecialist(LanguageAgent.TYPE).getMasterLanguage();
		UserService userService = _broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE).getUserService();
		GenerationContext evaluator = new GenerationContext(userService, false);

		// Each GOM form element becomes a context variable of the same name, so a single-segment
		// expression can list it and a dotted one can resolve its runtime class.
		if (_template != null) {
			FormData formDefaults = _template.getFormDefaults();

			for (GomFormElement gom : _template.getGomProvider().forms()) {
				FormField<?> field = formDefaults.get(language, gom.name());
				Object value2 = field.get();

				// A field with no default gets a new instance of its declared type through the
				// no-argument constructor; any failure there is ignored and the value stays null.
				if (value2 == null) {
					Class<?> type = field.getType();
					try {
						value2 = type.newInstance();
					} catch (Throwable e) {
						// swallow
					}
				}

				// new Object() replaces a null value so the name is still registered; method
				// lookup on it then finds only Object's methods.
				evaluator.setVariableValue(gom.name(), NullSafe.nvl(value2, new Object()));
			}
		}

		return suggestFromContext(evaluator, expression, strict);
	}

	private List<Suggestion> suggestFromContext(GenerationContext evaluator, List<String> expression, boolean strict) {
		// One segment means the caret is on the first name, so variables and built-in names are
		// offered; more segments mean a dot chain whose methods must be resolved.
		if (expression.size() == 1) {
			String input = expression.get(0);
			return suggestVariables(evaluator, input, strict);
		} else {
			return suggestMethods(evaluator, expression, strict);
		}
	}

	private List<Suggestion> suggestVariables(GenerationContext evaluator, String name, boolean strict) {
		List<Suggestion> variables = new ArrayList<Suggestion>();
		for (String varName : evaluator.getContext().getVariableNames()) {
			// Non-strict keeps every name starting with the input; strict keeps only an exact
			// match.
			if ((!strict && varName.startsWith(name)) || varName.equals(name)) {
				variables.add(toVariableSuggestion(varName, name));
			}
		}
		// Variables are sorted on their own and placed before the built-in names, which are sorted
		// separately.
		Collections.sort(variables, new Suggestion.SortByName());

		List<Suggestion> methods = new ArrayList<Suggestion>();
		for (String method : RenderDefinitionUtil.TOKEN_METHODS) {
			if ((!strict && method.startsWith(name)) || method.equals(name)) {
				methods.add(toMethodSuggestion(method, name));
			}
		}
		Collections.sort(methods, new Suggestion.SortByName());

		List<Suggestion> suggestions = new ArrayList<Suggestion>();
		suggestions.addAll(variables);
		suggestions.addAll(methods);
		return suggestions;
	}

	/**
	 * Returns true when some opening token ends at or before the offset and no close token starts
	 * between that token's end and the offset.
	 */
	private static boolean isExpression(String source, int offset) {
		int lastOpen = -1;
		for (Token token : RenderDefinitionUtil.TOKEN_CMS_OPEN) {
			// Searching from offset minus the token length finds only occurrences that end at or
			// before the caret; adding the length gives the position right after the token.
			int index = source.lastIndexOf(token.getText(), offset - token.getText().length());
			if (index > -1) {
				index += token.getText().length();
				lastOpen = Math.max(lastOpen, index);
			}
		}

		int lastClose = source.lastIndexOf(RenderDefinitionUtil.TOKEN_CMS_CLOSE.getText(), offset - 1);

		// Example: an opening token of length 5 at index 10 gives lastOpen 15; with the caret at
		// 20 and no close, lastClose is -1 and the result is true, while a close at 17 would make
		// it false.
		return (lastOpen != -1 && lastClose <= lastOpen) ? true : false;
	}

	private static List<Suggestion> suggestFragments(String input) {
		List<Suggestion> suggestions = new ArrayList<Suggestion>();

		for (SuggestionContent entry : RenderDefinitionUtil.TOKEN_FRAGMENTS) {
			// Case is ignored, and the typed word is compared against the fragment's full text.
			if (!StringUtil.startsWithIgnoreCase(entry.toString(), input)) {
				continue;
			}

			Suggestion suggestion = toFragmentSuggestion(entry, input);
			suggestions.add(suggestion);
		}

		Collections.sort(suggestions, new Suggestion.SortByName());

		return suggestions;
	}

	private static Suggestion toFragmentSuggestion(SuggestionContent entry, String input) {
		// Newlines are removed only from the label; the content is made relative to minus the
		// typed length, the characters already present before the caret.
		return Suggestion.builder().label(entry.toString().replace("\n", "")).content(entry.asRelative(-input.length())).create();
	}

	private static Suggestion toMethodSuggestion(String methodName, String input) {
		// The filter guarantees input is a prefix of methodName, so substring leaves only the
		// untyped rest, followed by parentheses with the cursor between them.
		SuggestionContent content = new SuggestionContent().append(methodName.substring(input.length())).append("(").addCursor().append(")");

		return Suggestion.builder().label("<b>" + methodName + "</b>()").search(methodName).content(content).create();
	}

	private Suggestion toVariableSuggestion(String variable, String input) {
		SuggestionContent builder = new SuggestionContent();
		builder.append(variable.substring(input.length()));

		String value = null;
		String tooltip = null;

		if (_template != null) {
			// Type and tooltip are added only for names backed by a form editor; other variables
			// get neither.
			GomFormElement editor = _template.getGomProvider().findEditor(variable);
			if (editor != null) {
				tooltip = getEditorDescription(editor);
				// Shows the simple class name of the form field's declared type, read in the
				// project's master language.
				value = _template.getFormDefaults().get(_template.getProject().getMasterLanguage(), variable).getType().getSimpleName();
			}
		}

		return Suggestion.builder().label("<b>" + variable + "</b>").search(variable).value(value).description(tooltip).content(builder).create();
	}

	private static String getEditorDescription(GomFormElement editor) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("<b>");
		buffer.append(editor.getGomElementTag());
		buffer.append("</b><br/>");

		GomDoc annotation = editor.getClass().getAnnotation(GomDoc.class);
		if (annotation != null && !de.galbevo.firstspirit.common.StringUtil.isEmpty(annotation.description())) {
			buffer.append("<br/>");
			buffer.append(XmlUtilities.normalizeText(annotation.description()));
			buffer.append("<br/>");
		}

		EditorValue<?> defaultValue = editor.getDefaultValue();
		if (defaultValue != null) {
			buffer.append("<br/>@return ");
			buffer.append(defaultValue.getValueType().getSimpleName());
		}

		if (annotation != null && !de.galbevo.firstspirit.common.StringUtil.isEmpty(annotation.since())) {
			buffer.append("<br/>@since ");
			buffer.append(annotation.since());
		}

		return buffer.toString();
	}

	/**
	 * The first segment is looked up as a context variable, and its runtime class starts the type
	 * set. Each middle segment is matched exactly against the methods of all current types, and
	 * their return types form the next set. Example: for [a, b, c], the methods named exactly b on
	 * a's class supply the types searched for names matching c.
	 */
	private static List<Suggestion> suggestMethods(GenerationContext evaluator, List<String> expression, boolean strict) {
		Object value = evaluator.getVariableValue(expression.get(0));
		// An unknown name yields null or Undefined, and then nothing is proposed.
		if (value == null || value instanceof Undefined) {
			return Collections.emptyList();
		}

		Set<Class<?>> types = new HashSet<Class<?>>();
		types.add(value.getClass());

		for (int e = 1; e < expression.size(); e++) {
			String input = expression.get(e);
			boolean lastExpression = e + 1 == expression.size();
			// Only the last segment, the one being typed, uses the caller's strictness; earlier
			// ones must match whole method names.
			List<MethodWrapper> matching = getMethods(types, input, lastExpression ? strict : true);

			if (lastExpression) {
				return suggestMethods(matching, input);
			}

			// When a segment matches nothing the type set stays empty, so every later segment
			// finds nothing.
			types.clear();
			for (MethodWrapper method : matching) {
				types.add(method.getReturnType());
			}
		}

		return Collections.emptyList();
	}

	/**
	 * Collects matches from every type, including duplicates across types; suggestMethods removes
	 * duplicate labels later.
	 */
	private static List<MethodWrapper> getMethods(Set<Class<?>> types, String input, boolean strict) {
		List<MethodWrapper> matching = new ArrayList<MethodWrapper>();
		for (Class<?> type : types) {
			Set<MethodWrapper> methods = Invoker.getAllMethods(type);

			for (MethodWrapper method : methods) {
				String methodName = method.getMethodName();
				if ((!strict && methodName.startsWith(input)) || methodName.equals(input)) {
					matching.add(method);
				}
			}
		}
		return matching;
	}

	private static List<Suggestion> suggestMethods(List<MethodWrapper> matching, String input) {
		// Sorting before deduplication decides which of two methods with equal labels is kept: the
		// one MethodSorter orders first.
		Collections.sort(matching, new MethodSorter());

		List<Suggestion> suggestions = new ArrayList<Suggestion>();
		Set<String> done = new HashSet<String>();

		for (MethodWrapper method : matching) {
			Suggestion suggestion = toMethodSuggestion(method, input);
			// Labels are HTML signatures, so overloads with different parameters stay separate,
			// while the same signature found on several types appears once.
			if (!done.add(suggestion.label)) {
				continue;
			}

			suggestions.add(suggestion);
		}

		return suggestions;
	}

	/**
	 * Walks left from the caret, collecting ASCII letters, '_', '-' and '$'. It stops at any other
	 * character, or right after adding a '$'. Example: "x $AB_c" with the caret at the end returns
	 * "$AB_c"; digits end the scan, so "a1b" yields "b".
	 */
	static String readCmsToken(String source, int offset) {
		StringBuilder buffer = new StringBuilder();

		for (int i = offset - 1; i >= 0; i--) {
			char c = source.charAt(i);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '_' || c == '-' || c == '$') {
				buffer.insert(0, c);
				if (c == '$') {
					break;
				}
			} else {
				break;
			}
		}

		return buffer.toString();
	}

	/**
	 * Splits the text left of the caret into name segments, leftmost first. Example: "x + foo.ba"
	 * with the caret at the end gives [foo, ba]; the '+' ends the scan because a segment was
	 * already taken.
	 */
	static List<String> readExpression(String source, int offset, boolean strict) {
		List<String> dotted = new ArrayList<String>();
		StringBuilder expression = new StringBuilder();
		Character quotation = null;

		// Strict mode first moves the offset past the rest of the identifier under the caret so
		// the whole word is read, and it remembers a quote found right after that word.
		for (int i = offset; strict && i < source.length(); i++) {
			char c = source.charAt(i);
			if (RenderDefinitionUtil.isIdentifierCharacter(c)) {
				offset++;
			} else {
				if (RenderDefinitionUtil.isQuotationCharacter(c)) {
					quotation = c;
				}
				break;
			}
		}

		int brackets = 0;
		for (int i = offset - 1; i >= 0; i--) {
			char c = source.charAt(i);
			// Scanning backwards, a ')' begins an argument list that is skipped up to its matching
			// '('.
			if (c == ')') {
				if (dotted.isEmpty()) {
					/*
					 * A closing bracket directly before the caret yields an
					 * empty expression.
					 */
					return Collections.singletonList("");
				}
				brackets++;
			} else if (brackets > 0) {
				if (c == '(') {
					brackets--;
				} else {
					/* ignore all content between brackets */
					continue;
				}
			} else {
				boolean identifier = RenderDefinitionUtil.isIdentifierCharacter(c);
				boolean whitespace = RenderDefinitionUtil.isWhitespaceCharacter(c);

				if (!identifier) {
					/*
					 * a quotation like Title +'Test'. the beginning is a
					 * string and its value must not be resolved.
					 */
					if (quotation != null && quotation.equals(c)) {
						return Collections.singletonList(quotation + expression.toString() + quotation);
					}

					// A non-identifier character ends the current segment; an empty segment is
					// kept only in first position, so "foo." gives [foo, ""].
					if (expression.length() > 0 || dotted.isEmpty()) {
						dotted.add(0, expression.toString());
						expression.delete(0, expression.length());
					}
				}

				if (identifier) {
					expression.insert(0, c);
				} else if (whitespace || (c == '.')) {
					continue;
				} else {
					break;
				}
			}
		}

		// Adds the leftmost name, or an empty segment when nothing was read, so the returned list
		// is never empty.
		if (expression.length() > 0 || dotted.isEmpty()) {
			dotted.add(0, expression.toString());
			expression.delete(0, expression.length());
		}

		return dotted;
	}

	/**
	 * The label is the bold name with the simple names of its parameters, the search text is the
	 * same without markup, the value is the return type's simple name, and the deprecated flag is
	 * passed through.
	 */
	private static Suggestion toMethodSuggestion(MethodWrapper method, String input) {
		String methodName = method.getMethodName();

		StringBuilder signature = new StringBuilder();
		signature.append("<b>");
		signature.append(methodName);
		signature.append("</b>(");

		Class<?>[] parameters = method.getSignature();
		for (int i = 0; i < parameters.length; i++) {
			Class<?> parameter = parameters[i];

			if (i > 0) {
				signature.append(", ");
			}

			signature.append(parameter.getSimpleName());
		}

		signature.append(")");

		StringBuilder search = new StringBuilder();
		search.append(methodName);
		search.append("(");
		for (int i = 0; i < parameters.length; i++) {
			Class<?> parameter = parameters[i];

			if (i > 0) {
				search.append(", ");
			}

			search.append(parameter.getSimpleName());
		}
		search.append(")");

		SuggestionContent content = new SuggestionContent();
		content.append(methodName.substring(input.length()));
		content.append('(');
		content.addCursor();
		content.append(')');

		return Suggestion.builder().label(signature.toString()).search(search.toString()).value(method.getReturnType().getSimpleName()).description(getDescription(method)).deprecated(method.isDeprecated()).content(content).create();
	}

	private static String getDescription(MethodWrapper method) {
		StringBuilder tooltip = new StringBuilder();

		tooltip.append(method.getReturnType().getSimpleName());
		tooltip.append(" <b>");
		tooltip.append(method.getMethodName());
		tooltip.append("</b>(");

		Class<?>[] parameters = method.getSignature();
		for (int i = 0; i < parameters.length; i++) {
			Class<?> parameter = parameters[i];

			if (i > 0) {
				tooltip.append(", ");
			}

			tooltip.append(parameter.getSimpleName());
		}

		tooltip.append(")<br/>");

		String comment = method.getComment();
		if (comment != null && !comment.isEmpty()) {
			tooltip.append("<br/>");
			tooltip.append(XmlUtilities.normalizeText(comment));
			tooltip.append("<br/>");
		}

		for (Class<?> parameter : parameters) {
			tooltip.append("<br/>@param ");
			tooltip.append(parameter.getSimpleName());
		}

		if (!void.class.equals(method.getReturnType())) {
			tooltip.append("<br/>@return ");
			tooltip.append(method.getReturnType().getSimpleName());
		}

		String since = method.getSince();
		if (since != null) {
			tooltip.append("<br/>@since ");
			tooltip.append(since);
		}

		return tooltip.toString();
	}

	/**
	 * Used here only to hold and look up variables: it creates no URL creator, is never a preview,
	 * and has no base path or file handles.
	 */
	private static class GenerationContext extends AbstractGenerationContext {

		GenerationContext(UserService userService, boolean release) {
			super(userService, release);
		}

		@Override
		protected UrlCreator createUrlCreator(UserService remoteUserService, RemoteProjectConfiguration remoteProjectConfiguration) {
			return null;
		}

		@Override
		public boolean isPreview() {
			return false;
		}

		@Override
		public String getBasePath() {
			return null;
		}

		@Override
		public FileHandle getFileHandle(String relativePath) throws IOException {
			return null;
		}
	}

	/**
	 * Orders methods declared on Object after all others, then by name ignoring case, then by
	 * case-sensitive name, then by the wrappers' own ordering. Example: getA sorts before geta,
	 * because the case-insensitive comparison ties and 'A' precedes 'a'.
	 */
	private static class MethodSorter implements Comparator<MethodWrapper>, Serializable {
		private static final long serialVersionUID = 1L;

		@Override
		public int compare(MethodWrapper o1, MethodWrapper o2) {
			Class<?> c1 = o1.getDeclaringClass();
			Class<?> c2 = o2.getDeclaringClass();

			if (Object.class.equals(c1) != Object.class.equals(c2)) {
				if (Object.class.equals(c1)) {
					return 1;
				}
				return -1;
			}

			int nameIgnoringCase = o1.getMethodName().compareToIgnoreCase(o2.getMethodName());
			if (nameIgnoringCase != 0) {
				return nameIgnoringCase;
			}

			int nameWithCase = o1.getMethodName().compareTo(o2.getMethodName());
			if (nameWithCase == 0) {
				return o1.compareTo(o2);
			} else {
				return nameWithCase;
			}
		}
	}
}
