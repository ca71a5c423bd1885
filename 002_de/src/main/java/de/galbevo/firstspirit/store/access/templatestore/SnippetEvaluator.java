/*
 * Evaluates a snippet's three expressions (thumbnail, header and extract) against form data,
 * producing a preview image and two text lines. Each expression string is parsed on first use with
 * its own function set, has HTML removed from its string constants, and is cached on the instance.
 * A blank or unparsable string is cached as EMPTY_EXPRESSION. Every evaluation builds a fresh
 * PreprocessingEvaluatorImpl, sets locale, language, store type, optional metadata and a lazily
 * filled #form context on it, and shares one instance handler. Thumbnail results are then mapped
 * from several value kinds to a picture-type medium.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.CallerStack;
import de.galbevo.common.util.Dict;
import de.galbevo.common.util.Util;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.value.BinaryMedium;
import de.galbevo.firstspirit.access.editor.value.DomElement;
import de.galbevo.firstspirit.access.editor.value.TargetReference;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.ReferenceType;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.templatestore.Snippet;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.template.Constant;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.HeaderFunction;
import de.galbevo.firstspirit.access.template.Method;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateElement;
import de.galbevo.firstspirit.agency.BrokerAgent;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.MediaBasedImage;
import de.galbevo.firstspirit.agency.ScriptPermissionsAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreElementAgent;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.NoSuchFormFieldException;
import de.galbevo.firstspirit.generate.FormValuePreprocessor;
import de.galbevo.firstspirit.generate.functions.MarkupFunction;
import de.galbevo.firstspirit.generate.values.ValueConverter;
import de.galbevo.firstspirit.generate.values.ValueConverters;
import de.galbevo.firstspirit.parser.ContextImpl;
import de.galbevo.firstspirit.parser.EvaluatorImpl;
import de.galbevo.firstspirit.parser.InstanceHandler;
import de.galbevo.firstspirit.parser.Printable;
import de.galbevo.firstspirit.parser.eval.EntityEnhancer;
import de.galbevo.firstspirit.parser.eval.FormDataEnhancer;
import de.galbevo.firstspirit.parser.eval.Undefined;
import de.galbevo.firstspirit.parser.impl.Identifier;
import de.galbevo.firstspirit.parser.impl.Parser;
import de.galbevo.firstspirit.parser.impl.TruncateFunction;
import de.galbevo.firstspirit.parser.impl.functions.FunctionFactory;
import de.galbevo.firstspirit.server.script.ScriptPermissions;
import de.galbevo.or.schema.Entity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Class for evaluating snippet expressions.
 */
public class SnippetEvaluator {

	/**
	 * Thumbnail expressions can call only medium(); header and extract expressions get bold,
	 * italic and truncate instead.
	 */
	private static final FunctionFactory THUMB_FUNCTIONS = new ThumbFunctionFactory();
	private static final FunctionFactory MARKUP_FUNCTIONS = new MarkupFunctionFactory();

	private final Snippet _snippet;
	private final BaseContext _context;
	/**
	 * Optional; when non-null it is exposed to expressions as #meta on every evaluation.
	 */
	private final FormData _meta;

	/**
	 * Filled lazily by the getters below and never reset; a failed parse leaves EMPTY_EXPRESSION
	 * here, so the same string is not parsed again.
	 */
	private Expression _thumbExpression;
	private Expression _headerExpression;
	private Expression _extractExpression;
	/**
	 * Built once in getInstanceHandler and reused by every evaluator this instance creates.
	 */
	private InstanceHandler _instanceHandler;


	/**
	 * Creates a new snippet evaluator for the given snippet.
	 *
	 * @param snippet the snippet
	 * @param context the context
	 * @param meta    the snippet meta data
	 */
	public SnippetEvaluator(final Snippet snippet, final BaseContext context, final FormData meta) {
		_snippet = snippet;
		_context = context;
		_meta = meta;
	}

	/**
	 * Evaluates the snippet's thumbnail image expression using the given form data provider,
	 * language and store type.
	 *
	 * @param formData     the form data holder providing variable values for the expression
	 * @param language     the language to be used for thumbnail retrieval
	 * @param storeType    the type of the store
	 * @param releaseStore <code>true</code> for using the RELEASE store, <code>false</code> for the PREVIEW store
	 * @return the thumbnail image or <code>null</code> if no thumbnail could be extracted
	 */
	public Image<?> getThumbnail(final FormData formData, final Language language, final Store.Type storeType,
								 final boolean releaseStore) {
		final Expression thumbExpression = getThumbExpression();
		// Identity check against the sentinel skips evaluation when the snippet has no usable
		// thumbnail expression.
		if (EMPTY_EXPRESSION == thumbExpression) {
			return null;
		}

		// Evaluated in value mode so the raw object comes back rather than its printed text; this
		// is the only path that passes releaseStore through.
		final Object image = evaluate(formData, language, thumbExpression, storeType, releaseStore, false);
		if (image == null || image instanceof Undefined) {
			return null;
		}
		// The result is matched in this order; a plain String further down is treated as a media
		// UID resolved through this context's broker.
		if (image instanceof Image) {
			return (Image<?>) image;
		}
		if (image instanceof MediumFunction.MediumDescriptor) {
			final MediumFunction.MediumDescriptor descriptor = (MediumFunction.MediumDescriptor) image;
			final String uid = descriptor.getUid();
			final String remote = descriptor.getRemote();

			final Media medium = loadMedium(uid, remote, releaseStore);
			return checkForPicture(uid, remote, medium);
		}
		if (image instanceof BinaryMedium) {
			final BinaryMedium binaryMedium = (BinaryMedium) image;
			// The UID from ReferenceType.MEDIA.strip is used only for reloading the medium and for
			// the warning text.
			final String uid = ReferenceType.MEDIA.strip(binaryMedium.getElementName());
			final String remote = binaryMedium.getRemoteName();

			Media medium = binaryMedium.getMedium();
			if (medium == null) {
				// If the medium could not be loaded during form data initialization, try again!
				medium = loadMedium(uid, remote, releaseStore);
			}
			return checkForPicture(uid, remote, medium);
		}
		if (image instanceof TargetReference) {
			final TargetReference targetReference = (TargetReference) image;
			return checkForPicture(targetReference.getUid(), targetReference.getRemoteSymName(),
					targetReference.getMedia());
		}
		if (image instanceof String) {
			final Media medium = loadMedium((String) image, null, releaseStore);
			return checkForPicture((String) image, null, medium);
		}
		// Any other value type is not thrown, only logged with a caller stack attached to the
		// exception, and the method returns null.
		final String message = "Expected an image, but got '" + image + "'!";
		final IllegalArgumentException e = new IllegalArgumentException(message);
		final CallerStack caller = new CallerStack();
		Util.initCallerStack(e, caller);
		Logging.logWarning(message, e, SnippetEvaluator.class);
		return null;
	}

	/**
	 * Yields an image only for a picture medium; a missing medium is warned about only when a UID
	 * was known, so empty references stay silent.
	 */
	private static Image<?> checkForPicture(final String uid, final String remote, final Media medium) {
		if (medium == null) {
			if (uid != null) {
				Logging.logWarning("No medium was found for the given UID '" + uid + "'" +
						(remote != null ? " (remote: " + remote + ")" : "") + "!", SnippetEvaluator.class);
			}
			return null;
		}
		// type 1 denotes a picture
		if (medium.getType() != Media.PICTURE) {
			Logging.logWarning("The medium '" + medium + "' is no picture!", SnippetEvaluator.class);
			return null;
		}
		return new MediaBasedImage(medium);
	}

	/**
	 * Returns null for an empty UID or when no broker exists for the remote name. With a remote
	 * name the lookup switches to the broker that BrokerAgent returns for it. The medium is then
	 * loaded as a media-store leaf from the release or preview state.
	 */
	private Media loadMedium(String uid, String remote, boolean releaseStore) {
		if (StringUtil.isEmpty(uid)) {
			return null;
		}
		SpecialistsBroker broker = _context;
		if (!StringUtil.isEmpty(remote)) {
			broker = broker.requireSpecialist(BrokerAgent.TYPE).getBroker(Objects.requireNonNull(remote));
		}
		if (broker == null) {
			return null;
		}
		return (Media) broker.requireSpecialist(StoreElementAgent.TYPE).loadStoreElement(uid,
				IDProvider.UidType.MEDIASTORE_LEAF, releaseStore);
	}

	private Expression getThumbExpression() {
		if (_thumbExpression == null) {
			_thumbExpression = parse(_snippet.getThumbnail(), THUMB_FUNCTIONS);
		}
		return _thumbExpression;
	}

	/**
	 * Determines the names of all FS_Variables that are used inside the header expression and returns the variable names.
	 *
	 * @return Set for variables
	 */
	Set<String> getHeaderVars() {
		final HashSet<String> variables = new HashSet<>();
		final Expression expression = getHeaderExpression();
		return collectVars(variables, expression);
	}

	/**
	 * Depth-first walk that records each Identifier name and does not descend below identifiers;
	 * EMPTY_EXPRESSION has no children, so a missing header yields an empty set.
	 */
	private static Set<String> collectVars(final HashSet<String> vars, final TemplateElement element) {
		if (element instanceof Identifier) {
			vars.add(((Identifier) element).getIdentifierName());
		} else {
			final int childCount = element.getChildCount();
			for (int i = 0; i < childCount; i++) {
				collectVars(vars, element.getChildAt(i));
			}
		}
		return vars;
	}

	/**
	 * Evaluates the snippet's header expression using the given form data provider, language and store type.
	 *
	 * @param formData  the form data holder providing the variable values for the expression
	 * @param language  the language to be used for variable referencing
	 * @param storeType the type of the store
	 * @return the header
	 */
	public String getHeader(final FormData formData, final Language language, final Store.Type storeType) {
		// Goes through evaluateString, so the header is always read from the preview state and
		// comes back trimmed.
		return evaluateString(formData, language, getHeaderExpression(), storeType);
	}

	private Expression getHeaderExpression() {
		if (_headerExpression == null) {
			_headerExpression = parse(_snippet.getHeader(), MARKUP_FUNCTIONS);
		}
		return _headerExpression;
	}

	/**
	 * Evaluates the snippet's extract expression using the given form data provider, language and store type.
	 *
	 * @param formData  the form data holder providing the variable values for the expression
	 * @param language  the language to be used for variable referencing
	 * @param storeType the type of the store
	 * @return the extract
	 */
	public String getExtract(final FormData formData, final Language language, final Store.Type storeType) {
		return evaluateString(formData, language, getExtractExpression(), storeType);
	}

	private Expression getExtractExpression() {
		if (_extractExpression == null) {
			_extractExpression = parse(_snippet.getExtract(), MARKUP_FUNCTIONS);
		}
		return _extractExpression;
	}

	/**
	 * Single quotes are swapped for double quotes before parsing, so 'Title' and "Title" parse
	 * alike; this also changes any apostrophe inside literal text. Parse errors are only logged,
	 * and both blank input and errors return EMPTY_EXPRESSION.
	 */
	private static Expression parse(final String expressionString, final FunctionFactory factory) {
		if (!StringUtil.isEmpty(expressionString)) {
			try {
				final Expression expression = Parser.parseExpression(expressionString.replace('\'', '"'), factory);
				stripHtmlFromConstants(expression);
				return expression;
			}
			catch (final ParsingError error) {
				Logging.logWarning("Failed to parse the snippet expression: " + error.getMessage(), SnippetEvaluator.class);
			}
		}
		return EMPTY_EXPRESSION;
	}

	/**
	 * Replaces every String constant with its StringUtil.stripHtml result; non-constant nodes are
	 * only descended into, and a constant's children are never visited.
	 */
	private static void stripHtmlFromConstants(final TemplateElement expression) {
		if (expression instanceof Constant) {
			final Object value = ((Constant) expression).getValue();
			if (value instanceof String) {
				((Constant) expression).setValue(StringUtil.stripHtml((String) value));
			}
		} else {
			for (int i = 0; i < expression.getChildCount(); i++) {
				stripHtmlFromConstants(expression.getChildAt(i));
			}
		}
	}

	private String evaluateString(final FormData dataProvider, final Language language, final Expression expression,
								  final Store.Type storeType) {
		// releaseStore is fixed to false, so header and extract always use the preview state; null
		// from a failed evaluation becomes an empty string, and other values are trimmed.
		final Object value = evaluate(dataProvider, language, expression, storeType, false, true);
		return value == null ? "" :  value.toString().trim();
	}

	private Object evaluate(final FormData formData, final Language language, final Expression expression,
										  final Store.Type storeType, final boolean releaseStore, final boolean printExpression) {
		try {
			// A new evaluator per call keeps variables and the pushed #form context from carrying
			// over between evaluations.
			EvaluatorImpl evaluator = new PreprocessingEvaluatorImpl(releaseStore, storeType);
			// Print mode uses an empty default expression and value mode uses "null".
			if (printExpression) {
				evaluator.setDefaultExpression("");
			} else {
				evaluator.setDefaultExpression("null");
			}

			// Only when this feature flag is enabled does evaluation run under the access control
			// context of the ScriptPermissions obtained from the context.
			if (TsFeatures.TS_212160.isEnabled()) {
				// evaluate within the security context of the script permissions
				ScriptPermissionsAgent agent = _context.requireSpecialist(ScriptPermissionsAgent.TYPE);
				ScriptPermissions scriptPermissions = agent.getScriptPermissions();
				evaluator.setAccessControlContext(scriptPermissions.getContext());
			}
			// Collects everything the expression writes, plus the print below, for return in print
			// mode.
			final StringWriter output = new StringWriter();
			evaluator.setOut(output);
			evaluator.setInstanceHandler(getInstanceHandler());

			evaluator.setLocale(language.getLocale());
			evaluator.setLocaleKey(language.getAbbreviation());
			evaluator.setLanguage(language);
			// Exposes the store type name to expressions as #storetype.
			evaluator.setVariableValue("#storetype", storeType.getName());
			if (_meta != null) {
				evaluator.setVariableValue("#meta", _meta);
			}
			addData(evaluator, formData, language, releaseStore, storeType);

			final Object o = expression.eval(evaluator);
			// Value mode returns the evaluated object as is; print mode prints it through the
			// evaluator and returns the collected text.
			if (!printExpression) {
				return o;
			}
			evaluator.print(o);
			return output.toString();
		}
		catch (final Exception e) {
			// Any exception is logged together with the expression's printed source, and the
			// method falls through to return null.
			final StringWriter out = new StringWriter();
			expression.printSource(new PrintWriter(out));
			Logging.logWarning("Expression failed: '" + out.toString() + "'! - " + e, SnippetEvaluator.class);
		}
		return null;
	}

	private void addData(final Evaluator evaluator, final FormData formData, final Language language,
						 final boolean releaseStore, final Store.Type storeType) {
		// Resolves names lazily from the form. The first lookup of a key reads that field in the
		// given language, converts it through ValueConverters when the form has an editor of that
		// name, and stores the result so later lookups hit super._getValue. Unknown fields throw
		// NoSuchFormFieldException, which is swallowed and leaves null. A null field value is
		// stored as null and read again on the next lookup.
		final ContextImpl context = new ContextImpl("#form") {
			@Override
			public Object _getValue(final String key) {
				Object value = super._getValue(key);
				if (value == null) {
					try {
						final FormField<?> field = formData.get(language, key);
						value = field.get();
						if (value != null) {
							final GomFormElement formElement = formData.getForm().findEditor(key);
							if (formElement != null) {
								value = ValueConverters.convertIfApplicable(value, new ConversionContext(formElement,
										language, releaseStore, SnippetEvaluator.this._context, storeType));
							}
						}
						_setVariableValue(key, value);
					}
					catch (NoSuchFormFieldException e) {
						// Ignore this - it's probably just an item that does not exist
					}
				}
				return value;
			}
		};
		// Plain names resolve through the pushed context, while the #form variable gives
		// per-language access through FormWrapper.
		evaluator.pushContext(context);
		evaluator.setVariableValue("#form", new FormWrapper(_context, formData));
	}

	private InstanceHandler getInstanceHandler() {
		if (_instanceHandler == null) {
			// Registers one enhancer each for DomElement, Entity and FormData values on the
			// handler shared by all evaluators of this instance.
			final EnhancableInvokerWrapper handler = new EnhancableInvokerWrapper();
			handler.register(DomElement.class, new DomElementEnhancer());
			handler.register(Entity.class, new EntityEnhancer());
			handler.register(FormData.class, new FormDataEnhancer());
			_instanceHandler = handler;
		}
		return _instanceHandler;
	}


	/**
	 * Backs #form: a key counts as set only when the form has an editor of that name, and get
	 * returns a FieldWrapper for it or null.
	 */
	private static class FormWrapper implements Dict<String, Object> {
		private final LanguageAgent _languageAgent;
		private final FormData _formData;

		FormWrapper(final SpecialistsBroker context, final FormData formData) {
			_languageAgent = context.requireSpecialist(LanguageAgent.TYPE);
			_formData = formData;
		}

		@Override
		public boolean isSet(final String key) {
			return _formData.getForm().findEditor(key) != null;
		}

		@Override
		public FieldWrapper get(final String key) {
			return isSet(key) ? new FieldWrapper(_languageAgent, _formData, key) : null;
		}

	}


	/**
	 * Backs #form.<editor>, where keys are languages: #form.title.EN returns the title field's
	 * value in the language abbreviated EN, and #master selects the master language.
	 */
	private static class FieldWrapper implements Dict<String, Object> {
		private static final String MASTER_LANG_KEY = "#master";

		private final LanguageAgent _languageAgent;
		private final FormData _formData;
		private final String _editorName;

		FieldWrapper(final LanguageAgent languageAgent, final FormData formData, final String editorName) {
			_languageAgent = languageAgent;
			_formData = formData;
			_editorName = editorName;
		}

		@Override
		public boolean isSet(final String key) {
			return getLanguage(key) != null;
		}

		@Override
		public Object get(final String key) {
			final Language language = getLanguage(key);
			if (language != null) {
				final FormField<?> field = getField(language);
				if (field != null) {
					return field.get();
				}
			}
			return null;
		}

		public FormField<?> getField(final Language language) {
			return _formData.get(language, _editorName);
		}

		/**
		 * Tries to resolve the given key to a language. Returns the language
		 * or <code>null</code>, if the language could not be resolved.
		 */
		private Language getLanguage(final String key) {
			if (MASTER_LANG_KEY.equals(key)) {
				return _languageAgent.getMasterLanguage();
			}

			// Other keys are upper-cased with Locale.US and compared exactly to each language
			// abbreviation; for example "de" becomes "DE". No match returns null, which makes
			// isSet false and get return null.
			final String lang = key.toUpperCase(Locale.US);
			for (Language language : _languageAgent.getLanguages()) {
				if (language.getAbbreviation().equals(lang)) {
					return language;
				}
			}

			return null;
		}
	}


	/**
	 * Knows only medium(); every other function name and every header function resolves to null.
	 */
	private static class ThumbFunctionFactory implements FunctionFactory {

		@Override
		public HeaderFunction createHeaderFunction(final String typeName) {
			return null;
		}

		@Override
		public Method createFunction(final String name) {
			if ("medium".equals(name)) {
				return new MediumFunction();
			}
			return null;
		}

	}


	/**
	 * bold and italic are created with their name and opening and closing tags; truncate is the
	 * only other function, and header functions resolve to null.
	 */
	private static class MarkupFunctionFactory implements FunctionFactory {

		@Override
		public HeaderFunction createHeaderFunction(final String typeName) {
			return null;
		}

		@Override
		public Method createFunction(final String name) {
			if ("bold".equals(name)) {
				return new MarkupFunction("bold", "<b>", "</b>");
			}
			if ("italic".equals(name)) {
				return new MarkupFunction("italic", "<i>", "</i>");
			}
			if ("truncate".equals(name)) {
				return new TruncateFunction();
			}
			return null;
		}

	}


	/**
	 * Sentinel for a missing or unparsable expression. It evaluates to an empty string, prints
	 * nothing, has no children and rejects child access or changes, and getThumbnail recognizes it
	 * by identity.
	 */
	private static final Expression EMPTY_EXPRESSION = new Expression() {
		@Override
		public Object eval(final Evaluator evaluator) {
			return "";
		}

		@Override
		public int getSourceLine() {
			return 0;
		}

		@Override
		public int getSourceColumn() {
			return 0;
		}

		@Override
		public int getCurrentSourceLine() {
			return 0;
		}

		@Override
		public int getCurrentSourceColumn() {
			return 0;
		}

		@Override
		public void printSource(final PrintWriter out) {
			// Nothing to do here
		}

		@Override
		public int getChildCount() {
			return 0;
		}

		@Override
		public TemplateElement getChildAt(final int i) {
			throw new IllegalArgumentException(Integer.toString(i));
		}

		@Override
		public void insertChild(final int i, final Printable statement) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void removeChild(final int i) {
			throw new IndexOutOfBoundsException(Integer.toString(i));
		}

		@Override
		public boolean isEmpty() {
			return true;
		}
	};

	/**
	 * Inner class so conversions can reach the outer _context. As a FormValuePreprocessor it
	 * applies the same ValueConverters step as the #form context, using the store state and type
	 * of the current call.
	 */
	private class PreprocessingEvaluatorImpl extends EvaluatorImpl implements FormValuePreprocessor {

		private final boolean _releaseStore;
		private final Store.Type _storeType;

		PreprocessingEvaluatorImpl(boolean releaseStore, Store.Type storeType) {
			_releaseStore = releaseStore;
			_storeType = storeType;
		}

		@Override
		public Object preprocessFormValue(Object fieldValue, GomFormElement formElement, Language lang) {
			// A null language falls back to the evaluator's language, which evaluate sets from its
			// language argument; without a form element the value is returned unconverted.
			if (null == lang) {
				lang = getLanguage();
			}

			if (null != formElement) {
				fieldValue = ValueConverters.convertIfApplicable(fieldValue, new ConversionContext(formElement, lang,
						_releaseStore, SnippetEvaluator.this._context, _storeType));
			}
			return fieldValue;
		}

	}

	/**
	 * Immutable bundle given to ValueConverters that describes one conversion's editor, language,
	 * release flag, store type and base context; is() delegates to the base context.
	 */
	private static class ConversionContext implements ValueConverter.Context {

		private final GomFormElement _formElement;
		private final boolean _releaseStore;
		private final Language _language;
		private final BaseContext _baseContext;
		private final Store.Type _storeType;

		ConversionContext(GomFormElement formElement, Language language, boolean releaseStore, BaseContext baseContext, Store.Type storeType) {
			_formElement = formElement;
			_releaseStore = releaseStore;
			_language = language;
			_baseContext = baseContext;
			_storeType = storeType;
		}

		@Override
		public GomFormElement getForm() {
			return _formElement;
		}

		@Override
		public boolean isRelease() {
			return _releaseStore;
		}

		@Override
		public Language getLanguage() {
			return _language;
		}

		@Override
		public Store.Type getStoreType() {
			return _storeType;
		}

		@Override
		public BaseContext getBaseContext() {
			return _baseContext;
		}

		@Override
		public boolean is(BaseContext.Env env) {
			return _baseContext.is(env);
		}
	}
}
