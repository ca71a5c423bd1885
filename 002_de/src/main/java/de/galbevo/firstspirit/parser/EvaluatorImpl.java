/*
 * Renders parsed templates into a Writer, keeping a chain of nested variable contexts and a stack
 * of the Printables currently being printed. print(Printable) pushes the element, lets it write
 * itself through this evaluator and pops it in a finally block, so the stack mirrors the nesting
 * of output and supplies locations for log messages. pushContext makes the current context the
 * parent of the new one and popContext restores that parent, refusing to pop a context that has
 * none. Property reads and method calls on arbitrary values go through a replaceable
 * InstanceHandler, which by default delegates to Invoker. Log calls write to an error writer that
 * falls back to System.err and record the most severe level seen.
 */
package de.galbevo.firstspirit.parser;

import de.galbevo.common.LogLevel;
import de.galbevo.common.StringUtil;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.template.Context;
import de.galbevo.firstspirit.access.template.EmptyTemplateDocument;
import de.galbevo.firstspirit.access.template.EvaluationException;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.MathematicalContext;
import de.galbevo.firstspirit.access.template.TemplateDocument;
import de.galbevo.firstspirit.access.template.TemplateElement;
import de.galbevo.firstspirit.access.template.Text;
import de.galbevo.firstspirit.parser.eval.Invoker;
import de.galbevo.firstspirit.parser.eval.Nothing;
import de.galbevo.firstspirit.parser.eval.Undefined;
import de.galbevo.firstspirit.parser.impl.Parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.security.AccessControlContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The default implementation of {@link Evaluator}.
 */
public class EvaluatorImpl implements Evaluator, LanguageProvider
{
	/**
	 * Default depth limit for the printable stack; pushPrintable throws EndlessLoopException once
	 * this many entries are present.
	 */
	private static final int MAX_STACK_SIZE = 50;
	/**
	 * No-op transformer returned by getTemplateDocumentTransformer when none was set, so callers
	 * never receive null from it.
	 */
	private static final UnaryProcedure<TemplateDocument> EMPTY_TRANSFORMER = t -> {};

	/**
	 * Variable under which pushContext(String, Object) stores the object in the new context.
	 */
	public static final String VARNAME_THIS = "#this";
	public static final String VARNAME_PARAMS = "#params";

	/**
	 * When false, _log prints only an exception's toString instead of its full stack trace.
	 */
	private boolean _printStackTraces = true;

	/**
	 * Proxy to get properties and invoke methods of instances.
	 */
	private InstanceHandler _instanceHandler;

	/**
	 * The current evaluation context.
	 */
	private Context _actualContext;

	/**
	 * The stack of Printables currently being printed.
	 */
	private List<Printable> _printableStack;

	/**
	 * The generated result.
	 */
	private Writer _out;

	/**
	 * The error output stream (defaults to System.err).
	 */
	private PrintWriter _err;

	/**
	 * Printed after a null or Undefined value in print(Object); when null, nothing extra is
	 * printed.
	 */
	private Object _defaultExpression;

	/**
	 * Starts at MAX_STACK_SIZE; setMaxStackSize changes it for later pushes.
	 */
	private int _maxStackSize;

	private Locale _locale;

	/**
	 * Explicit locale key; while null, getLocaleKey derives it from the locale's language.
	 */
	private String _localeKey;

	/**
	 * the max. error log level occurred
	 */
	private LogLevel _maxLogLevelOccurred;

	/**
	 * schnittstelle für den zugriff auf transformierte template dokumente
	 */
	private UnaryProcedure<TemplateDocument> _templateTransformer;

	/**
	 * the access control context for security
	 */
	private AccessControlContext _accessControlContext;

  /**
   * Create an Evaluator with an empty context.
   */
  public EvaluatorImpl() {
    this(new ContextImpl("root"));
  }

	/**
	 * Create an Evaluator with the given context values.
	 *
	 * @param context map of context values
	 */
	public EvaluatorImpl(Map<String, Object> context) {
		this(new ContextImpl(context, "root"));
	}

	/**
	 * Create an Evaluator with an existing context.
	 *
	 * @param context the context
	 */
	public EvaluatorImpl(Context context) {
	  // Registers this evaluator and a new MathematicalContext in the given context so templates
	  // can reach them by name; the passed context itself is modified.
	  context.setVariableValue("#global", this);
		context.setVariableValue("#mathContext", new MathematicalContext());
		// A class loader the caller already put in the context is kept; only an Undefined lookup
		// result gets the thread's context class loader.
		if (context.getVariableValue("#classloader") instanceof Undefined) {
			context.setVariableValue("#classloader", Thread.currentThread().getContextClassLoader());
		}

		_actualContext = context;

		_printableStack = new ArrayList<Printable>();

		_maxStackSize = MAX_STACK_SIZE;

		// The default handler forwards property reads and method calls to Invoker, passing this
		// evaluator along; setInstanceHandler can replace it.
		_instanceHandler = new InstanceHandler() {
			@Override
			public Object getProperty(Object instance, String attribute, Evaluator evaluator) throws Exception {
				return Invoker.getAttribute(attribute, instance, evaluator);
			}

			@Override
			public Object invokeMethod(Object instance, String methodName, List<Object> args, Evaluator evaluator) throws Exception {
				return Invoker.evalMethod(methodName, instance, args, evaluator);
			}
		};
	}

  public void setPrintStackTraces(boolean printStackTraces) {
    _printStackTraces = printStackTraces;
  }

  @Override
	public void setMaxStackSize(int value) {
		_maxStackSize = value;
	}

	/**
	 * Set the {@link InstanceHandler}, which controls how to get attributes and call functions of instances.
	 *
	 * @param instanceHandler the {@link InstanceHandler} to use
	 */
	public void setInstanceHandler(InstanceHandler instanceHandler) {
		_instanceHandler = instanceHandler;
	}

	@Override
	public TemplateDocument parse(String source) {
		return Parser.parseTemplate(source);
	}

	@Override
	public TemplateDocument parse(Reader source) throws IOException {
		return Parser.parseTemplate(source);
	}

	@Override
	public Object getVariableValue(String key) {
		return getContext().getVariableValue(key);
	}

	@Override
	public Object resolveReference(List<Object> path, Map<String, Object> queryParams) throws Exception {
		return "evalRef(..) not implemented";
	}

  @Override
  public void include(String type, Object toInclude, Map<String, Object> parameters) throws IOException
  {
    // Fails with an explicit message before any type check or cast is attempted.
    if (toInclude == null) {
      throw new NullPointerException("cannot include <null>");
    }

    final InputStream is;

    // File and URL objects are opened directly whatever the type; for String values the type
    // selects a class-path resource, a file path or a URL, and any other combination is rejected.
    if (toInclude instanceof File) {
      is = new FileInputStream((File) toInclude);
    } else
    if (toInclude instanceof URL) {
      is = ((URL) toInclude).openConnection().getInputStream();
    } else
    if ("jar".equals(type)) {
      is = getClass().getClassLoader().getResourceAsStream((String) toInclude);
    } else
    if ("file".equals(type)) {
      is = new FileInputStream((String) toInclude);
    } else
    if ("url".equals(type)) {
      is = new URL((String) toInclude).openConnection().getInputStream();
    } else {
      throw new IllegalArgumentException("invalid type '" + type + ':' + toInclude + "', " + toInclude.getClass());
    }

    // Of the branches above, only the class-path lookup yields null when nothing is found; the
    // others throw on their own.
    if (is == null) {
      throw new FileNotFoundException("not found: '" + type + ':' + toInclude + '\'');
    }

    // Text is decoded with the 'encoding' parameter when present, otherwise as UTF-8; parameters
    // must not be null because it is read here.
    final String enc = (parameters.containsKey("encoding") ? parameters.get("encoding").toString() : "UTF-8");
    final Reader in = new InputStreamReader(is, enc);
    // Closing the reader in finally also closes the underlying stream, whether or not the include
    // succeeds.
    try {
      include(in, parameters);
    } finally {
      in.close();
    }
  }

	protected void include(Reader in, Map<String, Object> parameters) throws IOException {
		// Only a Boolean TRUE 'parse' value makes the content a template that is parsed and
		// printed through this evaluator; anything else, including the String "true", copies it
		// verbatim.
		if (Boolean.TRUE.equals(parameters.get("parse"))) {
			TemplateDocument td = parse(in);
			// The 'info' parameter becomes the document's info, which getInfoFor prefers over
			// toString when naming stack entries.
			if (parameters.containsKey("info")) {
				td.setInfo(parameters.get("info").toString());
			}
			td.print(this);
		} else {
			copyToOut(in);
		}
	}

	/**
	 * Copies in 4096-char chunks until read returns -1; the reader is not closed here, the caller
	 * owns it.
	 */
	protected final void copyToOut(Reader in) throws IOException {
    final Writer out = getOut();
		final char[] buf = new char[4096];
		int i;
    while ((i = in.read(buf)) > -1) {
      out.write(buf, 0, i);
    }
	}

	@Override
	public void setVariableValue(final String key, final Object value) {
		getContext().setVariableValue(key, value);
	}

	@Override
	public Object getAttribute(Object instance, String attribute) throws Exception {
		// Goes through the current InstanceHandler, so replacing the handler changes every
		// property access made via this evaluator.
		return _instanceHandler.getProperty(instance, attribute, this);
	}

	@Override
	public Object invokeMethod(Object instance, String methodName, List<Object> args) throws Exception {
		return _instanceHandler.invokeMethod(instance, methodName, args, this);
	}

	@Override
	public void print(Object value) throws IOException {
		// A null value is logged as an error, then replaced by the default expression if one is
		// set.
		if (value == null) {
			logError("Expression delivers 'null'", null);
			if (_defaultExpression != null) {
				print(_defaultExpression);
			}
		} else
		if (value instanceof Undefined) {
			((Undefined) value).print(this);
			// The Undefined has already printed itself; the default expression follows its output.
			if (_defaultExpression != null) {
				print(_defaultExpression);
			}
		} else
		if (value instanceof Nothing) {
			getOut().write("");
		} else
		if (value instanceof String) { // speedup
			// Strings are written directly, skipping the reflective print call below.
			getOut().write((String) value);
		} else {
			// Any other value is asked to run a no-argument 'print' method through the instance
			// handler; lookup and other failures are only logged, while IOException propagates to
			// the caller.
			try {
				invokeMethod(value, "print", Collections.emptyList());
			} catch (NoSuchMethodException ex) {
				logError(ex.getMessage());
			} catch (NoSuchFieldException ex) {
				logError(ex.getMessage());
			} catch (EndlessLoopException ex) {
				logError(ex.getMessage(), ex);
			} catch (IOException ex) {
				throw ex;
			} catch (Exception ex) {
				logError(ex.toString(), ex);
			}
		}
	}

	@Override
	public Writer getOut() {
		return _out;
	}

	@Override
	public void setOut(Writer out) {
		_out = out;
	}

	@Override
	public void setErrorOut(Writer errOut) {
    // A PrintWriter is used as is; any other Writer is wrapped so _log can use print methods.
    if (errOut instanceof PrintWriter) {
      setErrorOut((PrintWriter) errOut);
    } else {
      setErrorOut(new PrintWriter(errOut));
    }
	}

	@Override
	public void setErrorOut(PrintWriter err) {
		_err = err;
	}

	public PrintWriter getErrorOut() {
		// Falls back to System.err on first use, so logging works without setErrorOut.
		if (_err == null) {
			_err = new PrintWriter(System.err);
		}

		return _err;
	}

	protected void _log(LogLevel logType, String errMsg, Throwable e) {
    // Keeps the level with the highest ordinal logged so far, so a later, lower-ordinal message
    // never lowers it.
    if (_maxLogLevelOccurred == null || _maxLogLevelOccurred.ordinal() < logType.ordinal()) {
      _maxLogLevelOccurred = logType;
    }
		final PrintWriter err = getErrorOut();
		// Each entry is one line: timestamp, level name, the innermost printable's location in
		// parentheses, then the message.
		err.print(StringUtil.getDateString(System.currentTimeMillis()));
		err.print(' ');
		err.print(logType.getLogName());
		err.print(" ("); //$NON-NLS-1$
		err.print(getTopStackElement());
		err.print("): "); //$NON-NLS-1$
		if (errMsg != null) {
			err.print(errMsg);
		}
		err.print('\n');

		// A stack dump follows only for levels that WARN implies, as decided by LogLevel.implies.
		if (LogLevel.WARN.implies(logType)) {
			dumpStack(err);
		}

		// EvaluationException causes are not printed; others appear as a full trace, or with
		// _printStackTraces off as toString only.
		if (e != null && !(e instanceof EvaluationException)) {
			err.print("Caused by ");
			if (_printStackTraces) {
				e.printStackTrace(err);
			} else {
				err.print(e.toString());
			}
		}

    // Flushing per entry makes each message visible at once even if the writer buffers.
    err.flush();
	}

	@Override
	public final String getStack() {
		return getStack(false);
	}

  /**
   * Collects dumpStack output in memory; fullDump also lists anonymous printables by class name.
   */
  protected final String getStack(boolean fullDump) {
    final StringWriter out = new StringWriter();
    dumpStack(new PrintWriter(out), fullDump);
    return out.toString();
  }

	protected Printable getCurrentPrintable() {
		if (_printableStack.size() == 0) {
			return null;
    }

		return _printableStack.get(_printableStack.size() - 1);
	}

  @Override
  public final String getTopStackElement() {
		Printable p = getCurrentPrintable();
		if (p == null) {
			return "";
    }
		String info;
		if (p.getInfo() != null) {
			info = p.getInfo();
		} else {
			info = p.toString();
		}
		return info + " at " + p.getSourceLine() + ", " + p.getSourceColumn();
	}

	/**
	 * Reports 0 while nothing is being printed; the column and current-position getters below
	 * follow the same rule.
	 */
	public int getSourceLine() {
		if (_printableStack.size() == 0) {
			return 0;
    }
		Printable p = _printableStack.get(_printableStack.size() - 1);
		return p.getSourceLine();
	}

	public int getSourceColumn() {
		if (_printableStack.size() == 0) {
			return 0;
    }
		Printable p = _printableStack.get(_printableStack.size() - 1);
		return p.getSourceColumn();
	}

	/**
	 * Unlike getSourceLine, asks the innermost printable for getCurrentSourceLine instead of
	 * getSourceLine.
	 */
	public int getCurrentSourceLine() {
		if (_printableStack.size() == 0) {
			return 0;
    }
		Printable p = _printableStack.get(_printableStack.size() - 1);
		return p.getCurrentSourceLine();
	}

  public int getCurrentSourceColumn() {
    if (_printableStack.size() == 0) {
      return 0;
    }
    Printable p = _printableStack.get(_printableStack.size() - 1);
    return p.getCurrentSourceColumn();
  }

	public Object getSourceObject() {
		// search from the innermost printable outwards for a named template document with a source
		if (!_printableStack.isEmpty()) {
			for (int i = _printableStack.size() - 1; i >= 0; i--) {
			  Printable p = _printableStack.get(i);
        if (p instanceof TemplateDocument) {
          Object target = ((TemplateDocument) p).getSourceObject();
          // Anonymous documents are skipped even when they carry a source, so the result is the
          // nearest named one, or null if none qualifies.
          if (target != null && !p.isAnonymous()) {
            return target;
          }
        }
      }
		}

		return null;
	}

	public final void dumpStack(PrintWriter out) {
		dumpStack(out, false);
	}

	/**
	 * Walks from outermost to innermost, one line per entry; anonymous entries appear only in a
	 * full dump, and line and column are added for non-document entries whose line is not -1.
	 */
	private void dumpStack(PrintWriter out, boolean fullDump) {
		for (Printable printable : _printableStack) {
			if (printable.isAnonymous()) {
			  if (fullDump) {
          out.print("\tinside of: "); //$NON-NLS-1$
          out.print(printable.getClass().getName());
          out.print('\n');
        }
      } else {
        out.print("\tinside of: "); //$NON-NLS-1$
        out.print(getInfoFor(printable));
        if (printable.getSourceLine() != -1) {
          if (!(printable instanceof TemplateDocument)) {
            out.print(" - at ");
            out.print(printable.getSourceLine());
            out.print(", ");
            out.print(printable.getSourceColumn());
          }
        }
        out.print('\n');
      }
		}

    out.flush();
	}

	private String getInfoFor(Printable printable) {
		String result = printable.getInfo();
		if (result != null) {
			return result;
    }
		return printable.toString();
	}

	@Override
	public void logError(String errMsg) {
		_log(LogLevel.ERROR, errMsg, null);
	}

	@Override
	public void logError(String errMsg, Throwable e) {
		_log(LogLevel.ERROR, errMsg, e);
	}

  @Override
  public void logError(int line, int col, String errMsg) {
    // Line and column are folded into the message text because _log itself only shows the top
    // stack element as location.
    _log(LogLevel.ERROR, "ERROR at " + line + ", " + col + ": " + errMsg, null);
  }

  @Override
  public void logError(int line, int col, String errMsg, Throwable e) {
    _log(LogLevel.ERROR, " at " + line + ", " + col + ": " + errMsg, e);
  }

  @Override
	public void logWarning(String errMsg) {
		_log(LogLevel.WARN, errMsg, null);
	}

	@Override
	public void logInfo(String errMsg) {
		_log(LogLevel.INFO, errMsg, null);
	}

	@Override
	public void logDebug(String errMsg) {
		_log(LogLevel.DEBUG, errMsg, null);
	}

	@Override
	public Context pushContext(String name, String info) {
		// Info contexts carry a description and also serve as Printables with no output.
		Info context = new Info(name, info);
		pushContext(context);
		return context;
	}

	@Override
	public Context pushContext(String name, Object obj) {
		Context context = pushContext(name);
		// The object is stored only in the new context, so it is gone again after popContext.
		context.setVariableValue(VARNAME_THIS, obj);
		return context;
	}

	@Override
	public Context pushContext(String name) {
		Context context = new ContextImpl(name);
		pushContext(context);
		return context;
	}

  @Override
	public void pushContext(Context context) {
		if (context == null) {
			throw new IllegalStateException();
		}
		// The previous context becomes the parent, forming the chain that popContext and
		// getContext(String) walk back along.
		context.setParentContext(_actualContext);
		_actualContext = context;
	}

	@Override
	public Context popContext() {
		final Context result = _actualContext;
		_actualContext = result.getParentContext();
		// A context without a parent cannot be popped, so this throws IllegalStateException.
		if (_actualContext == null) {
			throw new IllegalStateException("popContext() -> no context on stack!"); //$NON-NLS-1$
    }

		// The popped context is detached so it no longer references the chain.
		result.setParentContext(null);
		return result;
	}

	@Override
	public Context getContext() {
		return _actualContext;
	}

	/**
	 * Searches from the current context outward through parents and returns the first with an
	 * equal name, or null; contextName must not be null.
	 */
	public Context getContext(String contextName) {
		Context c = _actualContext;
		do {
			if (contextName.equals(c.getName())) {
				return c;
			}
			c = c.getParentContext();
		} while (c != null);

		return null;
	}

	@Override
	public void print(Printable printable) throws IOException
	{
		// The finally block pops even when printing throws, keeping the stack in step with the
		// nesting of print calls.
		pushPrintable(printable);
		try {
			printable.print(this);
		} finally {
			popPrintable();
		}
	}

	private void pushPrintable(Printable p) {
		// With the default limit of 50, pushing a non-Text element onto a stack of 50 entries
		// throws EndlessLoopException; Text elements are pushed regardless of size.
		if (_printableStack.size() == _maxStackSize && !(p instanceof Text)) {
			// this can happen if we are stuck in an endless recursion or loop.
			throw new EndlessLoopException("Endless loop in template?"); //$NON-NLS-1$
		}

		_printableStack.add(p);
	}

	private void popPrintable() {
		_printableStack.remove(_printableStack.size() - 1);
	}

	/**
	 * Returns the live list, so changes by the caller affect this evaluator's stack.
	 */
	public List<Printable> getPrintableStack() {
		return _printableStack;
	}

	@Override
	public void setLocale(Locale locale) {
		_locale = locale;
	}

	@Override
	public Locale getLocale() {
		// With no locale set, the JVM default is read at each call rather than fixed at
		// construction.
		if (_locale == null) {
			return Locale.getDefault();
    }
		return _locale;
	}

	@Override
	public void setLocaleKey(String localeKey) {
		_localeKey = localeKey;
	}

	@Override
	public String getLocaleKey() {
		if (_localeKey == null) {
			// E.g. with locale de_DE and no key set, the key is "DE".
			return getLocale().getLanguage().toUpperCase(Locale.ENGLISH);
    }
		return _localeKey;
	}

	public void setLanguage(Language language) {
		// Stored in whichever context is current; getLanguage returns null for any value that is
		// not a Language.
		setVariableValue("#language", language);
	}

	@Override
	public Language getLanguage() {
		Object value = getVariableValue("#language");
		if (value instanceof Language) {
			return (Language)value;
		}
		return null;
	}

	@Override
	public void setDefaultExpression(Object defaultExpression) {
		_defaultExpression = defaultExpression;
	}

	@Override
	public Object getDefaultExpression() {
		return _defaultExpression;
	}

	@Override
	public Printable getTemplate(String resourceType, String templateName, Map<String, Object> parameters) throws IOException
	{
		// Only a null resource type is handled: the name is looked up as a variable, a null or
		// Printable value is returned as is, any other value is logged and replaced by the empty
		// document; every non-null type yields null.
		if (resourceType == null) {
			Object res = getContext().getVariableValue(templateName);
			if (res == null || res instanceof Printable) {
				return (Printable) res;
			} else {
				logError("'" + templateName + "' is no valid template name");
				return EmptyTemplateDocument.INSTANCE;
			}
		}
		return null;
	}

	@Override
	public boolean isDebugging() {
		return false;
	}

	@Override
	public boolean isTemplateInspection() {
		return false;
	}

  public LogLevel getMaxLogLevelOccurred() {
    return _maxLogLevelOccurred;
  }

  @Override
  public UnaryProcedure<TemplateDocument> getTemplateDocumentTransformer() {
    if (_templateTransformer == null) {
      return EMPTY_TRANSFORMER;
    }
    return _templateTransformer;
  }

  public void setTemplateDocumentTransfomer(UnaryProcedure<TemplateDocument> transformer) {
    this._templateTransformer = transformer;
  }

	@Override
	public AccessControlContext getAccessControlContext() {
		return _accessControlContext;
	}

  public void setAccessControlContext(AccessControlContext accessControlContext) {
    // May be set once: a second call throws SecurityException before the argument is checked, and
    // null is rejected with IllegalArgumentException.
    if(this._accessControlContext != null) {
      throw new SecurityException("AccessControlContext already set!");
    }
    if(accessControlContext == null) {
      throw new IllegalArgumentException("AccessControlContext null!");
    }
    this._accessControlContext = accessControlContext;
  }

	/* private helper classes */

	private static class Info extends ContextImpl implements Printable
	{
		/**
		 * Info is a context that is also a non-anonymous Printable with a fixed description: it
		 * prints nothing, has no children and reports -1 for source line and column.
		 */
		private final String _info;

		Info(String contextName, String info) {
			super(contextName);
			_info = info;
		}

		@Override
		public void print(Evaluator evaluator)
		{
		}

		@Override
		public String getInfo() {
			return _info;
		}

		@Override
		public int getSourceLine() {
			// -1 makes dumpStack leave out the position for this entry.
			return -1;
		}

		@Override
		public int getSourceColumn() {
			return -1;
		}

    @Override
    public int getCurrentSourceLine() {
      return getSourceLine();
    }

    @Override
    public int getCurrentSourceColumn() {
      return getSourceColumn();
    }

    @Override
		public void printSource(PrintWriter out)
		{
		}

		@Override
		public int getChildCount()
		{
			return 0;
		}

		@Override
		public TemplateElement getChildAt(int index)
		{
			// Every index is out of range because there are no children.
			throw new IndexOutOfBoundsException(Integer.toString(index));
		}

		@Override
		public void insertChild(int i, Printable newChild)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void removeChild(int index)
		{
			throw new IndexOutOfBoundsException();
		}

		@Override
		public boolean isEmpty()
		{
			return false;
		}

		@Override
		public boolean isAnonymous() {
			return false;
		}
	}
}
