package de.galbevo.firstspirit.server.script;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.PreparsedScript;
import bsh.Primitive;
import bsh.TargetError;

import de.galbevo.common.util.Cache;
import de.galbevo.common.util.WeakKeyCache;
import de.galbevo.firstspirit.access.script.Executable;
import de.galbevo.firstspirit.access.script.ExecutionException;
import de.galbevo.firstspirit.access.script.ScriptEngine;
import de.galbevo.firstspirit.access.script.SyntaxError;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.Writer;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;

/**
 * Script engine for BeanShell; scripts are preparsed once and then run against a fresh variable
 * map per call.
 */
public class BeanshellScriptEngine implements ScriptEngine {
    static {
        // do not shutdown
        PreparsedScript.setShutdownOnExit(false);
    }

    private ClassLoader _classLoader;

    public String getScriptEngineName() {
        return "beanshell";
    }

    @findbugs.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
    public void setClassLoader(final ClassLoader classLoader) {
        // Creating a class loader may require permission, so it is done in a privileged block.
        _classLoader = AccessController.doPrivileged(new PrivilegedAction<ClassLoader>() {
            @Override
            public ClassLoader run() {
                return new DelegatingClassLoader(classLoader);
            }
        });
    }

    public Executable getExecutable(final String source) throws SyntaxError {
        return new BeanshellExecutable(source, _classLoader);
    }

    public void checkSyntax(final String scriptSource) throws SyntaxError {
        getExecutable(scriptSource);
    }

    private static class BeanshellExecutable implements Executable {
        private PreparsedScript _preparsedScript;

        BeanshellExecutable(final String source, final ClassLoader classLoader) throws SyntaxError {
            try {
                _preparsedScript = new PreparsedScript(source, classLoader);
            } catch (final EvalError e) {
                try {
                    // Tries to report the line number; if reading it throws, falls back to a
                    // SyntaxError without a position.
                    throw new SyntaxError(e, e.getErrorLineNumber(), -1);
                } catch (final RuntimeException re) {
                    throw new SyntaxError(e);
                }
            }
        }

        @Override
        public Object execute(final Map<String, Object> context) throws ExecutionException {
            return execute(context, new PrintWriter(System.out, true), new PrintWriter(System.err, true));
        }

        public Object execute(final Map<String, Object> context, final Writer out, final Writer err) throws ExecutionException {
            // pass context to beanshell
            final Map<String, Object> localContext = new HashMap<String, Object>(context.size());
            for (final Map.Entry<String, Object> entry : context.entrySet()) {
                // map null values to Primitive.NULL
                final Object value = entry.getValue() != null ? entry.getValue() : Primitive.NULL;

                localContext.put(entry.getKey(), value);
            }

            // set the result wrapper as the default result
            final ResultWrapper resultWrapper = new ResultWrapper();
            // These puts come after the caller's entries, so "result", "out" and "err" always
            // replace caller values of the same name.
            localContext.put("result", resultWrapper);

            localContext.put("out", out);
            localContext.put("err", err);

            // execute the actual beanshell script
            try {
                final Object result = _preparsedScript.invoke(localContext);

                // transform bsh results: null, Primitive.VOID and Primitive.NULL all result in the
                // return value of 'resultWrapper', other Primitives are unwrapped
                if (result == null || result == Primitive.VOID || result == Primitive.NULL) {
                    return resultWrapper.getValue();
                } else if (!(result instanceof Primitive)) {
                    return result;
                } else {
                    return ((Primitive) result).getValue();
                }
            } catch (final TargetError e) {
                // For errors thrown by called code, the underlying cause is passed on rather than
                // the BeanShell wrapper.
                throw new ExecutionException(e.getMessage(), e.getTarget(), e.getErrorLineNumber(), -1);
            } catch (final EvalError e) {
                throw new ExecutionException(e.getMessage(), e, e.getErrorLineNumber(), -1);
            }
        }
    }


    /**
     * Used to wrap a custom return value, exposed to scripts as the 'result' variable.
     */
    public static final class ResultWrapper implements Serializable {
        private static final long serialVersionUID = 1937449577125245523L;

        private Object _value;

        ResultWrapper() {
            super();
        }

        public Object getValue() {
            return _value;
        }

        public void setValue(final Object value) {
            _value = value;
        }
    }

    private static final class DelegatingClassLoader extends ClassLoader {
        private final Cache<String, Object> _classesRequested = new WeakKeyCache<String, Object>();

        DelegatingClassLoader(final ClassLoader parent) {
            super(parent);
        }

        @Override
        public synchronized Class loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
            // Names ending in ".de" and java or javax classes bypass the negative cache and always
            // use Class.forName.
            if (isLocal(name)) {
                // locally defined class, load it directly
                return Class.forName(name);
            }
            if (name.indexOf('.') == -1) {
                // no dot -> could obviously not be loaded from user script
                return Class.forName(name);
            }
            // A dotted name requested before is refused at once, so BeanShell's repeated lookups
            // for names such as packages do not hit the parent each time. A later class that
            // becomes available under that name is also refused while the entry stays cached.
            if (_classesRequested.get(name) != null) {
                throw new ClassNotFoundException(name);
            }

            // class not found in previous cache
            // -> remember this new name and try to load the class
            _classesRequested.set(name, Boolean.TRUE);
            return super.loadClass(name, resolve);
        }

        @Override
        public URL getResource(final String name) {
            // if this is a request for a resource in the form of a java source file which would normally be covered by
            // our loadClass logic, then return 'null' for this -> beanshell will stop looking
            if (name.endsWith(".java") && _classesRequested.get(name.substring(0, name.length() - 5).replace('/', '.')) != null) {
                return null;
            }
            return super.getResource(name);
        }

        private boolean isLocal(final String name) {
            return name.endsWith(".de") || name.startsWith("java.") || name.startsWith("javax.");
        }
    }
}
