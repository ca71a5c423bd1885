package de.galbevo.firstspirit.client.recorder;

import de.galbevo.common.LocalizableError;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.Principal;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowLockException;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.TemplateDocument;
import de.galbevo.firstspirit.client.common.locale.Localizable;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.generate.NullWriter;
import de.galbevo.firstspirit.parser.ContextImpl;
import de.galbevo.firstspirit.parser.EvaluatorImpl;
import de.galbevo.firstspirit.parser.impl.Parser;
import de.galbevo.firstspirit.parser.impl.functions.ReflectionFunctionFactory;
import de.galbevo.firstspirit.report.XmlErrorHandler;
import org.apache.commons.lang.time.FastDateFormat;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helper methods to convert back traces into xml documents and strings.
 */
public final class BackTraceUtil {

	private static final Class<?> LOGGER = BackTraceUtil.class;
  private static final FastDateFormat DATE_TIME_INSTANCE = FastDateFormat.getDateTimeInstance(FastDateFormat.MEDIUM, FastDateFormat.MEDIUM);

    /**
     * Instantiates a new back trace util.
     */
    private BackTraceUtil() {
    }


    /**
     * Keys are field names with their first underscore removed and become XML element names, so
     * each name must be a valid XML name; HashMap order means child order in the document is not
     * fixed.
     */
    public static Map<String, String> nameValueMapping(final BackTrace backTrace) {
		Map<String, String> result = new HashMap<String, String>();
		// reflect and find all fields
		for (final Field field : backTrace.getClass().getDeclaredFields()) {
			if (Modifier.isProtected(field.getModifiers())) {
				try {
					final String value = String.valueOf(field.get(backTrace));
					// The null check never matches because String.valueOf never returns null; null
					// field values are dropped through the "null" text test.
					if (value != null && !"".equals(value) && !"null".equals(value)) {
						result.put(cleanFieldName(field), value);
					}
				} catch (final IllegalArgumentException e) {
					Logging.logDebug("Object is not an instance of the class or interface - ", e, EventBackTrace.class);
				} catch (final IllegalAccessException e) {
					Logging.logDebug("Unaccessible instance field or null field - ", e, EventBackTrace.class);
				}
			}
		}
		return result;
	}

	public static Map<String, String> nameValueMapping(final BackTraceElement backTraceElement) {
		Map<String, String> result = new HashMap<String, String>();
		for (final Field field : backTraceElement.getClass().getDeclaredFields()) {
			if (Modifier.isProtected(field.getModifiers())) {
				try {
					final String value = String.valueOf(field.get(backTraceElement));
					if (value != null && !"".equals(value) && !"null".equals(value)) {
						result.put(cleanFieldName(field), value);
					}
				} catch (final IllegalArgumentException e) {
					Logging.logDebug("Object is not an instance of the class or interface - ", e, EventBackTrace.class);
				} catch (final IllegalAccessException e) {
					Logging.logDebug("Unaccessible instance field or null field - ", e, EventBackTrace.class);
				}
			}
		}
		return result;
	}
	
    /**
     * Creates the document.
     *
     * @param backTrace the back trace to convert to a document
     * 
     * @return the document or null if something goes wrong
     * 
     */
	public static Document createDocument(final BackTrace backTrace) {

		// This document is null if the builder cannot be configured, and the first createElement
		// would then throw a NullPointerException that is not caught below.
		Document document = createDocument();

		try {
			// backTrace
			final Element rootElement = document.createElement(backTrace.getTag());
			document.appendChild(rootElement);

			// backTrace fields
			final Map<String, String> map = nameValueMapping(backTrace);

			Element child;
			for (Map.Entry<String, String> entry : map.entrySet()) {
				child = document.createElement(entry.getKey());
				child.setTextContent(entry.getValue());
				rootElement.appendChild(child);
			}

			// backTraceElements (if have any)
			for (final BackTraceElement backTraceElement : backTrace.getTrace()) {
				// Empty elements are left out of the document entirely, together with any
				// additional traces they hold.
				if (!backTraceElement.isEmpty()) {
					importElement(document, rootElement, backTraceElement);
				}
			}

		} catch (final DOMException e) {
			Logging.logError("Backtrace document creation failed.", e, LOGGER);
		} catch (final SecurityException e) {
			Logging.logError("Inaccessible instance field.", e, LOGGER);
		}

		return document;
	}

	/**
	 * Recurses through additional traces, so a trace that contains itself would recurse until the
	 * stack overflows.
	 */
	public static Document importElement(final Document document,final Node rootElement, final BackTraceElement backTraceElement) {
		try {
			Element traceElement = document.createElement(backTraceElement.getTag());
			rootElement.appendChild(traceElement);

			final Map<String, String> map = nameValueMapping(backTraceElement);

			Element child;
			for (Map.Entry<String, String> entry : map.entrySet()) {
				child = document.createElement(entry.getKey());
				child.setTextContent(entry.getValue());
				traceElement.appendChild(child);
			}

			if (backTraceElement.getAdditionalTraces() != null) {
				for (final BackTraceElement element : backTraceElement.getAdditionalTraces()) {
					if (!element.isEmpty()) {
						importElement(document, traceElement, element);
					}
				}
			}

		} catch (final DOMException e) {
			Logging.logError("Backtrace document creation failed.", e, LOGGER);
		} catch (final SecurityException e) {
			Logging.logError("Inaccessible instance field.", e, LOGGER);
		}

		return document;
	}

	/**
	 * Import a single backtrace entry to the specified document. (assuming a very 1st backtrace entry here, adding root token
	 * first
	 * 
	 * @param document
	 * @param backTraceElement
	 * 
	 * @return the document
	 */
	public static Document importElement(final Document document, final BackTraceElement backTraceElement) {
		// A DOM document takes only one root element, so calling this twice on the same document
		// fails at appendChild.
		final Element rootElement = document.createElement(backTraceElement.getTag());
		document.appendChild(rootElement);
		return importElement(document, rootElement, backTraceElement);
	}

	/**
	 * Create a document from the specified backtrace entry.
	 * 
	 * @param backTraceElement
	 * @return the document
	 */
	public static Document createDocument(final BackTraceElement backTraceElement) {
		Document document = createDocument();
		importElement(document, backTraceElement);
		return document;
	}

  /**
   * Create a new document where the backtrace information can be added.
   * <p>
   * The returned document has no root element yet.
   *
   * @return the new document, or <code>null</code> if creating the document fails
   */
  public static Document createDocument() {
    try {
      DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      builder.setErrorHandler(new XmlErrorHandler());
      return builder.newDocument();
    } catch (ParserConfigurationException e) {
      return null;
    }
  }

  /**
   * Returns a multi-line string containing and xml representation of the documents.
   *
   * @param backTraces the backtraces of the documents
   *
   * @return the string for all documents
   */
  public static String toString(List<BackTrace> backTraces) {
    StringBuilder buf = new StringBuilder();
    for (BackTrace backTrace : backTraces) {
      buf.append(toString(backTrace.toDocument()));
    }
    return buf.toString();
  }

	/**
	 * Returns a string containing and xml representation of the document.
	 * 
	 * @param doc the document
	 * 
	 * @return the string
	 */
	public static String toString(Document doc) {
  		// An empty string is returned when the transform fails, so callers cannot tell a failure
  		// from an empty result.
  		String xmlString = "";
  		try {
		    // create string from xml tree
  			Source source = new DOMSource(doc);
		    StringWriter out = new StringWriter();
		    Result result = new StreamResult(out);
		    final Transformer transformer = TransformerFactory.newInstance().newTransformer();
		
		    transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		    transformer.setOutputProperty(OutputKeys.VERSION, "1.0");
		    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		    // This key is specific to the Apache/Xalan transformer; the IllegalArgumentException
		    // catch below covers a transformer that rejects it.
		    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		    transformer.transform(source, result);
		    xmlString = out.toString();
  		} catch (final IllegalArgumentException ignore) {
  			Logging.logWarning("Setting output property to document failed. no problem. may be an empty document.",LOGGER );
		} catch (TransformerException e) {
			Logging.logError("Loading xml string from org.w3c.dom.Document failed.", e, LOGGER);
		}
		
		return xmlString;
	}


    /**
     * Clean field name.
     *
     * @param field the field to clean
     * 
     * @return the cleaned field name
     */
    public static String cleanFieldName(final Field field) {
        final String fieldName = field.getName();
        // Only the first underscore is removed, anywhere in the name: "_timeStamp" gives
        // "timeStamp" and "a_b_c" gives "ab_c".
        return fieldName.replaceFirst("_", "");
    }
    
  /**
   * Get the message of a throwable using a host connection to extract more information such as WorkflowLockExceptions.
   * 
   * @param host the host connection
   * @param throwable the throwable to process
   * @param prefix string prefix appended to message
   * 
   * @return the evaluated message
   */
  public static String getMessage(Host host, Throwable throwable, String prefix) {
    // The connection is looked up even when throwable is null, so host must not be null.
    Connection con = host.getConnection();
    String message = prefix;
    if (throwable != null) {
      String throwableMsg;
      // This test comes before LocalizableError, so a WorkflowLockException is formatted with the
      // connection whichever branch would also match.
      if (throwable instanceof WorkflowLockException) {
        WorkflowLockException workflowLockException = (WorkflowLockException) throwable;
        throwableMsg = getLocalizedMessage(host, workflowLockException, con);
      } else if (throwable instanceof LocalizableError) {
        final LocalizableError localizableError = (LocalizableError) throwable;
        throwableMsg = getLocalizedMessage(host, localizableError, con);
      } else if (throwable instanceof Localizable) {
        final Localizable localizable = (Localizable) throwable;
        final String format = host.getResourceBundle().getString(localizable.getDescriptor());
        throwableMsg = localizable.toFormattedString(format);
      } else if (throwable.getMessage() != null && throwable.getMessage().trim().indexOf(' ') != -1) {
        throwableMsg = throwable.getMessage();
      } else {
        throwableMsg = throwable.toString();
      }

      // prevent already contained messages
      if (message != null && message.contains(throwableMsg)) {
        return message;
      }

      message += " - " + throwableMsg;
    }
    return message;
  }
  
  private static String getLocalizedMessage(Host host, LocalizableError localizableError, Connection connection) {
    try {
      final Map<String, Object> context = localizableError.getContext();

      final TemplateDocument doc = Parser.parseSimpleTemplate(localizableError.getLocalizedMessage(host.getResourceBundle()),
        new LocalizableErrorFunctionFactory(connection));

      final Writer stringWriter = new StringWriter();
      final Evaluator evaluator = new EvaluatorImpl();
      // Template errors are discarded, and unresolved expressions print as "<NULL>" instead of
      // failing.
      evaluator.setErrorOut(NullWriter.INSTANCE);
      evaluator.setDefaultExpression("<NULL>");
      evaluator.setOut(stringWriter);
      evaluator.pushContext(new ContextImpl(context, "root"));
      try {
        evaluator.print(doc);
      } finally {
        // The context is popped and output detached even when printing throws, so the evaluator is
        // left as it was found.
        evaluator.popContext();
        evaluator.setOut(null);
      }
      return stringWriter.toString();
    } catch (final IOException e) {
      throw new IOError(e);
    }
  }

  /**
   * Function Factory for resolving localizable error messages
   * made accessible via custom subclass of {@link de.galbevo.firstspirit.parser.impl.functions.ReflectionFunctionFactory}.
   * 
   *
   */
  private static class LocalizableErrorFunctionFactory extends ReflectionFunctionFactory {
    private final Connection _connection;

    private LocalizableErrorFunctionFactory(final Connection connection) {
      _connection = connection;
    }

    /**
     * Returning this makes public methods such as getUser and printUser callable from the error
     * message templates.
     */
    protected Object getMethodProvider() {
      return this;
    }

    /**
     * Gets the user for the given id.
     *
     * @param id the id of the user in question
     * 
     * @return the user.
     * 
     */
    public User getUser(final Long id) {
      return _connection.getService(AdminService.class).getUserStorage().getUserByID(id);
    }

    /**
     * Returns a string representation of the given user id.
     *
     * @param id the user id
     * 
     * @return its string representation.
     * 
     */
    public String printUser(final Long id) {
      return print(getUser(id));
    }

    /**
     * Returns a string representation of the given user.
     *
     * @param user  the user to print out
     * 
     * @return its string representation
     * 
     */
    public static String print(final Principal user) {
      // For a user named "Alice" with id 7 this gives "Alice (id=7)"; a null user from the lookup
      // throws a NullPointerException here.
      return user.getName() + " (id=" + user.getId() + ')';
    }
  }

    /**
     * Returns the {@link FastDateFormat} instance used for all elements.
     *
     * @return the date format instance 
     */
		public static synchronized FastDateFormat getDateTimeInstance() {
			return DATE_TIME_INSTANCE;
		}

}
