/*
 * Lets a header function subclass declare its parameters as public get/set methods, and routes the
 * generic parameter calls made while parsing to those methods by reflection. One Invoker per
 * concrete subclass scans its public methods once and sorts them by name prefix and type into
 * element, list and string parameter tables. That Invoker is shared through a static cache.
 * Setters look up the method by parameter name and turn failures into ParsingErrors that carry the
 * source position, while getters return null for unknown names. The element and list parameters
 * also form the node's children, which are rebuilt lazily after a setter changes them, ordered by
 * source position, and printed back as CMS parameter tags.
 */
package de.galbevo.firstspirit.parser.impl.functions;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.template.Constant;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateDocument;
import de.galbevo.firstspirit.access.template.TemplateElement;
import de.galbevo.firstspirit.parser.Printable;
import de.galbevo.firstspirit.parser.impl.TemplateDocumentImpl;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public abstract class GenericHeaderFunction extends AbstractHeaderFunction {

    /**
     * Keyed by concrete subclass, so the reflective scan runs once per class rather than once per
     * instance; WeakHashMap is not thread-safe, so every access below holds the map's lock.
     */
    private static final Map<Class, Invoker> _cache = new WeakHashMap<Class, Invoker>();
    /**
     * Per-instance reference to the shared invoker; it stays null until getInvoker runs, which
     * only the setters and child access trigger.
     */
    private Invoker _invoker;

    protected GenericHeaderFunction() {
    }

    private Invoker getInvoker() {
        // Threads racing here all get the same cached Invoker from the locked lookup, so writing
        // the field without a lock only ever stores that one object.
        if (_invoker == null) {
            final Class clazz = getClass();
            final Invoker invoker;
            synchronized(_cache) {
                Invoker ci = _cache.get(clazz);
                if (ci == null) {
                    // Built inside the lock so that two instances of the same new class cannot
                    // each scan and store their own invoker.
                    ci = new Invoker(clazz);
                    _cache.put(clazz, ci);
                }
                invoker = ci;
            }

            _invoker = invoker;
        }

        return _invoker;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void printParams(PrintWriter out) {
        // Reads the field rather than calling getInvoker, so nothing is printed until a setter or
        // child access has created the invoker.
        if (_invoker != null) {
            _invoker.printParams(this, out);
        }
    }

    @Override
    public int getChildCount() {
        return getChildren().size();
    }

    @Override
    public TemplateElement getChildAt(int index) {
        return getChildren().get(index);
    }

    /**
     * Cached child list; null means it must be rebuilt from the current getter values on next
     * access.
     */
    private List<TemplateElement> _children;

    /**
     * Synchronized together with the two setters below, so a rebuild cannot interleave with the
     * invalidation they perform.
     */
    private synchronized List<TemplateElement> getChildren() {
        if (_children == null) {
            _children = getInvoker().getChildren(this);
        }
        return _children;
    }

    @Override
    public synchronized void setParameter(final String parameterName, final TemplateElement value, final int line, final int col) throws ParsingError {
        getInvoker().setParameter(this, parameterName, value, line, col);
        // Element parameters feed the child list, so the cached list is dropped here and rebuilt
        // lazily.
        _children = null;
    }

    @Override
    public TemplateElement getParameter(final String parameterName) {
        // Both an unknown name and a not-yet-created invoker yield null rather than an error.
        return _invoker != null ? _invoker.getParameter(this, parameterName) : null;
    }

    @Override
    public synchronized void setArrayParameter(final String parameterName, final List<Printable> value, final int line, final int col) throws ParsingError {
        getInvoker().setArrayParameter(this, parameterName, value, line, col);
        _children = null;
    }

    @Override
    public List<Printable> getArrayParameter(final String parameterName) {
        return _invoker != null ? _invoker.getArrayParameter(this, parameterName) : null;
    }

    @Override
    public void setNodeParameter(final String parameterName, final String value, final int line, final int col) throws ParsingError {
        // Nothing is invalidated here because string parameters never become children.
        getInvoker().setNodeParameter(this, parameterName, value, line, col);
    }

    @Override
    public String getNodeParameter(final String parameterName) {
        return _invoker != null ? _invoker.getNodeParameter(this, parameterName) : null;
    }

    /**
     * Per-class accessor tables keyed by bean name; the maps are filled only in the constructor
     * and only read afterwards.
     */
    private static class Invoker {
        private Map<String, Method> _setters;
        private Map<String, Method> _getters;

        private Map<String, Method> _settersArray;
        private Map<String, Method> _gettersArray;

        private Map<String, Method> _settersNode;
        private Map<String, Method> _gettersNode;

        public Invoker(final Class clazz) {
            for (Method method : clazz.getMethods()) {
                // Any method not starting with "get", plus getFunctionName itself, is a setter
                // candidate. As a result getFunctionName never becomes a parameter, and getters
                // such as getChildAt or getParameter drop out because they take arguments.
                if (!method.getName().startsWith("get") || "getFunctionName".equals(method.getName())) {
                    if (method.getName().startsWith("set")) {
                        final Class<?>[] params = method.getParameterTypes();
                        if (params.length == 1) {
                            // The parameter type must be TemplateElement or a subtype; a setter
                            // declared for a subtype makes invoke reject other element kinds,
                            // which set turns into a ParsingError.
                            if (TemplateElement.class.isAssignableFrom(params[0])) {
                                _setters = add(_setters, method);
                            } else if (List.class.isAssignableFrom(params[0])) {
                                _settersArray = add(_settersArray, method);
                            } else if (String.class.isAssignableFrom(params[0])) {
                                _settersNode = add(_settersNode, method);
                            }
                        }
                    }
                } else {
                    final Class<?>[] params = method.getParameterTypes();
                    if (params.length == 0) {
                        if (TemplateElement.class.isAssignableFrom(method.getReturnType())) {
                            _getters = add(_getters, method);
                        } else if (List.class.isAssignableFrom(method.getReturnType())) {
                            _gettersArray = add(_gettersArray, method);
                        } else if (String.class.isAssignableFrom(method.getReturnType())) {
                            _gettersNode = add(_gettersNode, method);
                        }
                    }
                }
            }

            // Replacing null with the immutable empty map lets a class without such accessors
            // answer lookups with null instead of failing with NullPointerException.
            _setters = emptyIfNull(_setters);
            _getters = emptyIfNull(_getters);

            _settersArray = emptyIfNull(_settersArray);
            _gettersArray = emptyIfNull(_gettersArray);

            _settersNode = emptyIfNull(_settersNode);
            _gettersNode = emptyIfNull(_gettersNode);
        }

        private void printParams(GenericHeaderFunction instance, PrintWriter out) {
            // Names are sorted because HashMap order is arbitrary, which keeps the printed output
            // stable. A Constant parameter "title" prints as two tabs, then <CMS_PARAM
            // name='title' value='...'/>.
            for (String name : sorted(_getters.keySet())) {
                TemplateElement value = getParameter(instance, name);
                if (value != null) {
                    out.print("\t\t<CMS_");
                    // A document value is emitted as CMS_CDATA_PARAM with its source inside CDATA;
                    // a Constant gives CMS_PARAM with its raw value; any other element gives
                    // CMS_VALUE_PARAM with its printed source.
                    if (value instanceof TemplateDocument) {
                        out.print("CDATA_PARAM name='");
                        out.print(name);
                        out.print("'><![CDATA[");
                        value.printSource(out);
                        out.print("]]></CMS_CDATA_PARAM>");
                    } else {
                        if (!(value instanceof Constant)) {
                            out.print("VALUE_");
                        }
                        out.print("PARAM name='");
                        out.print(name);
                        out.print("' value='");
                        if (value instanceof Constant) {
                            out.print(((Constant) value).getValue());
                        } else {
                            value.printSource(out);
                        }
                        out.print("'/>");
                    }
                    out.print('\n');
                }
            }

            for (String name : sorted(_gettersArray.keySet())) {
                final List<Printable> list = getArrayParameter(instance, name);
                // Null or empty lists produce no tag. A null entry inside a non-empty list still
                // produces an empty CMS_ARRAY_ELEMENT, so the element count is kept.
                if (list != null && list.size() != 0) {
                    out.print("\t\t<CMS_ARRAY_PARAM name='");
                    out.print(name);
                    out.print("'>\n");
                    for (Printable element : list) {
                        out.print("\t\t\t<CMS_ARRAY_ELEMENT><![CDATA[");
                        if (element != null) {
                            element.printSource(out);
                        }
                        out.print("]]></CMS_ARRAY_ELEMENT>\n");
                    }
                    out.print("\t\t</CMS_ARRAY_PARAM>\n");
                }
            }

            for (String name : sorted(_gettersNode.keySet())) {
                String xml = getNodeParameter(instance, name);
                // Null and empty strings are treated alike: no tag is written.
                if (xml == null || xml.length() == 0) {
                    continue;
                }
                out.print("\t\t<CMS_NODE_PARAM name='");
                out.print(name);
                out.print("'>\n");
                // The string is written verbatim as XML content between the opening and closing
                // tags.
                out.print(xml);
                out.print("\n\t\t</CMS_NODE_PARAM>\n");
            }
        }

        private String[] sorted(final Set<String> strings) {
            final String[] array = strings.toArray(new String[strings.size()]);
            Arrays.sort(array);
            return array;
        }

        /**
         * Locks the shared invoker, so child builds for all instances of one subclass run one at a
         * time.
         */
        private synchronized List<TemplateElement> getChildren(final GenericHeaderFunction instance) {
            // Sized for one child per getter, which is the most this method can add.
            final ArrayList<TemplateElement> children = new ArrayList<TemplateElement>(_getters.size() + _gettersArray.size());

            try {
                for (Method m : _getters.values()) {
                    final TemplateElement templateElement = (TemplateElement) m.invoke(instance);
                    if (templateElement != null) {
                        children.add(templateElement);
                    }
                }

                for (Method m : _gettersArray.values()) {
                    final List<TemplateElement> list = (List<TemplateElement>) m.invoke(instance);
                    if (list != null && !list.isEmpty()) {
                        // A one-element list contributes that element directly, without a wrapper
                        // document.
                        if (list.size() == 1) {
                            final TemplateElement first = list.get(0);
                            if (first != null) {
                                children.add(first);
                            }
                        } else {
                            // several elements are combined into one document child
                            TemplateDocumentImpl doc = null;
                            for (TemplateElement element : list) {
                                if (element != null) {
                                    if (doc == null) {
                                        // The wrapper takes its position from the first non-null
                                        // element, so it sorts where that element appears in the
                                        // source; elements at (4,1) and (6,3) become one document
                                        // at (4,1).
                                        doc = new TemplateDocumentImpl(element.getSourceLine(), element.getSourceColumn(), true);
                                    }
                                    doc.addPrintable(element);
                                }
                            }
                            if (doc != null) {
                                children.add(doc);
                            }
                        }
                    }
                }
            } catch (IllegalAccessException e) {
                // An access failure means a public getter could not be called and is reported as
                // an illegal state; exceptions thrown by a getter are passed to
                // Objects.rethrowTargetException.
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                Objects.rethrowTargetException(e);
            }

            // Sorting by line, then column, restores the source order that HashMap iteration
            // loses; children at (3,10), (2,5) and (3,2) end up as (2,5), (3,2), (3,10).
            Collections.sort(children, new Comparator<TemplateElement>() {
                public int compare(final TemplateElement a, final TemplateElement b) {
                    int compare = compareInts(a.getSourceLine(), b.getSourceLine());
                    if (compare == 0) {
                        compare = compareInts(a.getSourceColumn(), b.getSourceColumn());
                    }
                    return compare;
                }
            });

            return children;
        }

        /**
         * Uses explicit comparison instead of x - y, which can overflow when the two values lie
         * far apart with opposite signs.
         */
        public static int compareInts(int x, int y) {
            return (x < y) ? -1 : ((x == y) ? 0 : 1);
        }

        private Map<String, Method> emptyIfNull(final Map<String, Method> map) {
            if (map != null) {
                return map;
            }
            return Collections.emptyMap();
        }

        private String getBeanName(final String name) {
            // Drops the three-letter prefix and lowercases the next character, so "setLinkText"
            // and "getLinkText" both map to "linkText"; this assumes names of at least four
            // characters.
            return Character.toLowerCase(name.charAt(3)) + name.substring(4);
        }

        private Map<String, Method> add(Map<String, Method> map, final Method method) {
            if (map == null) {
                map = new HashMap<String, Method>();
            }
            // If two accessors map to the same name, the later put wins, and getMethods returns
            // methods in no specified order.
            map.put(getBeanName(method.getName()), method);
            return map;
        }

        /**
         * Names are matched exactly against bean names, so "LinkText" does not find setLinkText.
         */
        public void setParameter(final GenericHeaderFunction instance, final String parameterName, final TemplateElement value, final int line, final int col) throws ParsingError {
            set(instance, parameterName, _setters.get(parameterName), value, line, col);
        }

        public TemplateElement getParameter(final GenericHeaderFunction instance, final String parameterName) {
            // The cast always succeeds because the table only holds getters whose return type is
            // TemplateElement or a subtype.
            return (TemplateElement) get(instance, _getters.get(parameterName));
        }

        public void setArrayParameter(final GenericHeaderFunction instance, final String parameterName, final List<Printable> value, final int line, final int col) throws ParsingError {
            set(instance, parameterName, _settersArray.get(parameterName), value, line, col);
        }

        public List<Printable> getArrayParameter(final GenericHeaderFunction instance, final String parameterName) {
            return (List<Printable>) get(instance, _gettersArray.get(parameterName));
        }

        public void setNodeParameter(final GenericHeaderFunction instance, final String parameterName, final String value, final int line, final int col) throws ParsingError {
            set(instance, parameterName, _settersNode.get(parameterName), value, line, col);
        }

        public String getNodeParameter(final GenericHeaderFunction instance, final String parameterName) {
            return (String) get(instance, _gettersNode.get(parameterName));
        }

        private void set(final GenericHeaderFunction instance, final String name, final Method method, final Object value, final int line, final int col) {
            // An unknown name on the write side is a parse error at the given position, unlike
            // get, which returns null.
            if (method == null) {
                throw new ParsingError("unsupported parameter '" + name + "'", line, col);
            }
            try {
                method.invoke(instance, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("parameter '" + name + "' of " + instance.getFunctionName() + " at " + line + ", " + col, e);
            } catch (InvocationTargetException e) {
                final Throwable targetException = e.getTargetException();
                // A ParsingError thrown by the setter passes through with its own message and
                // position; any other exception is wrapped with the caller's line and column.
                if (targetException instanceof ParsingError) {
                    throw (ParsingError) targetException;
                }
                throw new ParsingError(targetException.getMessage(), line, col, targetException);
            } catch (RuntimeException e) {
                Logging.logError(e + " - parameter '" + name + "' at " + line + "," + col + " / method: " + method + " / value: " + value + " / " + value.getClass(), GenericHeaderFunction.class);
                throw new ParsingError("parameter '" + name + "' of " + instance.getFunctionName() + " at " + line + ", " + col, line, col, e);
            }
        }

        private Object get(final GenericHeaderFunction instance, final Method method) {
            // A missing getter reads as null, so unknown parameter names are not errors on the
            // read side.
            if (method == null) {
                return null;
            }
            try {
                return method.invoke(instance);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                return Objects.rethrowTargetException(e);
            }
        }
    }
}
