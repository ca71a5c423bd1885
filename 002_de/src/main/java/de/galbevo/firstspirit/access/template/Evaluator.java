package de.galbevo.firstspirit.access.template;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.firstspirit.parser.Printable;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.security.AccessControlContext;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Used to evaluate expressions and print text in a model based environment.
 */
public interface Evaluator {
    /**
     * Identifier used for the MathContext object. The value is {@value}.
     * @see MathematicalContext
     * @see #getVariableValue(String)
     */
    String MATH_CONTEXT_VARIABLE = "#mathContext";

    /**
     * Identifier used for the global scope object. The value is {@value}.
     * @see #getVariableValue(String)
     */
    String GLOBAL_VARIABLE = "#global";

    /**
     * Identifier used to access classloader functions. The value is {@value}.
     * @see #getVariableValue(String)
     */
    String CLASSLOADER_VARIABLE = "#classloader";

    /**
     * Returns the value of the given variable.
     *
     * @param name the name of the variable
     * @return the value of the given variable or {@code null}
     */
    Object getVariableValue(String name);

    /**
     * Sets the value of a variable.
     *
     * @param name the name of the variable
     * @param value the new value of the variable
     */
    void setVariableValue(String name, Object value);

    /**
     * Resolves a reference by tracing the given path in the environment of this evaluator. The method
     * handles field- and method access on the elements of the path.
     *
     * @param path the path to the value
     * @param options the options for this reference resolving
     * @return the value that was retrieved at the end of the resolvement of the reference path.
     * @throws Exception if something went wrong when resolving or accessing the given reference path
     */
    Object resolveReference(List<Object> path, Map<String, Object> options) throws Exception;

    /**
     * Includes another template.
     * 
     * @param toInclude
     *            the name of the object to include
     * @param resourceKey
     *            the resource key from which to load the object
     * @param params
     *            the parameters for the included template
     */
    void include(String toInclude, Object resourceKey, Map<String, Object> params)
            throws IOException;

    /**
     * Returns the value of the given field.
     *
     * @param object the object from which to retrieve the field
     * @param name the name of the field
     * @return the value of the field or <tt>null</tt> if the field could not be found or accessed
     */
    Object getAttribute(Object object, String name) throws Exception;

    /**
     * Invokes a method or returns the element at the given index if the given object is treated as list.
     *
     * @param object the object
     * @param name name of the method
     * @param args the arguments
     * @return the value that should be returned or <tt>null</tt> if no method could be invoked or no element could be found
     */
    Object invokeMethod(Object object, String name, List<Object> args) throws Exception;

    /**
     * Prints the string representation of the given object.
     *
     * @param object the object to print or <tt>null</tt> if nothing should be printed
     */
    void print(Object object) throws IOException;

    /**
     * Returns the current context.
     *
     * @return the current context
     */
    Context getContext();

    /**
     * Sets the locale. This method can be used to dynamically change the locale.
     *
     * @param locale the locale to be used
     */
    void setLocale(Locale locale);

    /**
     * Returns the current locale
     * 
     * @return the current locale
     */
    Locale getLocale();

    /**
     * Returns the key of the current locale
     * 
     * @return the key of the current locale
     */
    String getLocaleKey();

    /**
     * Sets the key of the current locale.
     *
     * @param key the key of the locale to be used
     */
    void setLocaleKey(String key);

    /**
     * Logs a message. Logging is a no-op if the given message is <tt>null</tt> or an empty string.
     *
     * @param message the message to be logged or <tt>null</tt> for no logging
     */
    void logError(String message);

    /**
     * Logs a message. Logging is a no-op if both, the throwable and the message are <tt>null</tt> or
     * an empty string.
     *
     * @param message the message or <tt>null</tt> if only a throwable is logged
     * @param throwable the throwable or <tt>null</tt> if only a textual message is logged
     */
    void logError(String message, Throwable throwable);

    /**
     * Logs a message. Logging is a no-op if the given message is <tt>null</tt> or an empty string.
     *
     * @param line the current template line
     * @param column the current template column
     * @param message the message to be logged or <tt>null</tt> for no logging
     */
    void logError(int line, int column, String message);

    /**
     * Logs a message. Logging is a no-op if both, the throwable and the message are <tt>null</tt> or
     * an empty string.
     *
     * @param line the current template line
     * @param column the current template column
     * @param message the message or <tt>null</tt> if only a throwable is logged
     * @param throwable the throwable or <tt>null</tt> if only a textual message is logged
     */
    void logError(int line, int column, String message, Throwable throwable);

    /**
     * Logs a warning message.
     *
     * @param message the message to be logged
     */
    void logWarning(String message);

    /**
     * Logs a message of informative nature.
     *
     * @param message the message to be logged
     */
    void logInfo(String message);

    /**
     * Logs a debug output message.
     *
     * @param message the message to be logged
     */
    void logDebug(String message);

    /**
     * Pushes a new context to the stack.
     *
     * @param name the name of the new context
     * @param path the path to the scope to set
     * @return the new context
     */
    Context pushContext(String name, String path);

    /**
     * Pushes a new context to the stack.
     *
     * @param name the name of the new context
     * @return the new context
     */
    Context pushContext(String name);

    /**
     * Pushes a new context to the stack. The given value is set to the new context, if it is a map.
     *
     * @param name the name of the new context
     * @param value the value for the new new context
     * @return the new context
     */
    Context pushContext(String name, Object value);

    /**
     * Pushes the given context to the stack.
     * 
     * @param context
     *            the context to be pushed
     */
    void pushContext(Context context);

    /**
     * Pops the context from the stack.
     *
     * @return the context at the top of the stack or <tt>null</tt> if the stack is empty.
     */
    Context popContext();

    /**
     * Returns the current stream or writer to print to.
     *
     * @return the current stream or writer.
     */
    Writer getOut();

    /**
     * Sets the current stream or writer to print to.
     * 
     * @param out
     *            the stream or writer to print to.
     */
    void setOut(Writer out);

    /**
     * Sets the current stream or writer to write error messages to.
     * 
     * @param errorOut
     *            stream or writer to write error messages to.
     */
    void setErrorOut(Writer errorOut);

    /**
     * Sets the current stream or writer to write error messages to.
     *
     * @param errorOut
     *            stream or writer to write error messages to.
     */
    void setErrorOut(PrintWriter errorOut);

    /**
     * Prints the given printable object to the current output writer.
     * 
     * @param printable
     *            the object to be printed
     */
    void print(Printable printable) throws IOException;

    /**
     * Returns the template specified by the given resource key and path name.
     *
     * @param resourceKey the resource key of the template
     * @param pathName the path name
     * @param params the parameters that can be received inside the template
     * @return the template which is ready to print the content 
     * @throws IOException if the template could not be read
     */
    Printable getTemplate(String resourceKey, String pathName, Map<String, Object> params)
            throws IOException;

    /**
     * Returns the current stack from root to the currently executed element
     * @return the current stack from root to the currently executed element
     */
    String getStack();

    /**
     * Returns the current element
     * @return the current element
     */
    String getTopStackElement();

    /**
     * Sets the default expression that is to be used when an expression could not be evaluated.
     * (e.g. in an <code>${ref}</code> expression, if the object could not be resolved).
     *
     * @param defaultExpression the default expression
     */
    void setDefaultExpression(Object defaultExpression);

    /**
     * Returns the default expression, or <code>null</code> if no default expression is set.
     *
     * @return the default expression or <code>null</code>
     */
    Object getDefaultExpression();

    /**
     * Sets the maximum stack size.
     * @param maxStackSize the maximum stack size
     */
    void setMaxStackSize(int maxStackSize);

    /**
     * Parses the given template string and returns a {@code TemplateDocument}.
     *
     * @param templateString the template to parse
     * @return a {@code TemplateDocument} object for the specified template
     * @throws ParsingError if any errors occured during the parsing of the template
     */
    TemplateDocument parse(String templateString);

    /**
     * Parses the template with the given standard input reader and returns a {@code TemplateDocument}.
     *
     * @param templateReader the standard input reader providing the template data
     * @return a {@code TemplateDocument} object for the specified template
     * @throws IOException if any IO errors occur during reading the template
     * @throws ParsingError if any errors occured during the parsing of the template
     */
    TemplateDocument parse(Reader templateReader) throws IOException;

    /**
     * Returns true if the evaluator runs in debugging mode.
     *
     * @return {@code true} if the evaluator runs in debugging mode, {@code false} otherwise
     */
    boolean isDebugging();

    /**
     * Hidden from the public docs; only reports whether the evaluator is in template-inspection
     * mode.
     */
    @HideJavaDoc
    boolean isTemplateInspection();

    /**
     * Hidden from the public docs; returns a procedure that takes a TemplateDocument.
     */
    @HideJavaDoc
    UnaryProcedure<TemplateDocument> getTemplateDocumentTransformer();

    /**
     * Hidden from the public docs; returns a java.security AccessControlContext tied to this
     * evaluator.
     */
    @HideJavaDoc
    AccessControlContext getAccessControlContext();
}
