/*
 * Maps template function names to implementation classes and creates a new instance for each
 * lookup. Two static registries, one for header functions and one for inline functions, are filled
 * by static blocks and can be extended through the register methods. Each factory instance copies
 * both registries when it is constructed. The create methods return null for unknown names and
 * otherwise instantiate the class by reflection.
 */
package de.galbevo.firstspirit.generate.functions;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.template.HeaderFunction;
import de.galbevo.firstspirit.access.template.Method;
import de.galbevo.firstspirit.parser.impl.functions.FunctionFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Function factory creating header and inline template functions by name.
 */
public class FunctionFactoryImpl implements FunctionFactory {
    private static final Map<String, Class<? extends HeaderFunction>> HEADER_CLASSES = new HashMap<String, Class<? extends HeaderFunction>>();

    public static void registerHeaderFunction(final String functionName, final Class<? extends HeaderFunction> clazz) {
        // The generic type already demands a HeaderFunction class, but raw or unchecked calls can
        // bypass that, and this check rejects them at run time.
        if (!(HeaderFunction.class.isAssignableFrom(clazz))) {
            throw new IllegalArgumentException();
        }

        // Registration and the constructor's copy lock the same map, so a copy never sees a
        // half-made change. Registering an existing name replaces its class.
        synchronized (HEADER_CLASSES) {
            HEADER_CLASSES.put(functionName, clazz);
        }
    }

    /**
     * Assigned in the second static block rather than here. Static initializers run in textual
     * order, so the assignment must come before that block's register calls.
     */
    private static final Map<String, Class<? extends Method>> INLINE_CLASSES;

    public static void registerInlineFunction(final String functionName, final Class<? extends Method> clazz) {
        if (!(Method.class.isAssignableFrom(clazz))) {
            throw new IllegalArgumentException();
        }

        synchronized (INLINE_CLASSES) {
            INLINE_CLASSES.put(functionName, clazz);
        }
    }

    public static FunctionFactory createFunctionFactory() {
        return new FunctionFactoryImpl();
    }

    static {
        registerHeaderFunction("contentSelect", ContentSelectImpl.class);
        registerHeaderFunction("Navigation", NavigationFunctionImpl.class);
        registerHeaderFunction("Font", FontFunction.class);
        registerHeaderFunction("PageGroup", PageGroupFunctionImpl.class);
        registerHeaderFunction("MenuGroup", MenuGroupFunctionImpl.class);
        registerHeaderFunction("Table", TableFunctionImpl.class);
        registerHeaderFunction("define", DefineFunctionImpl.class);
    }

    static {
        INLINE_CLASSES = new HashMap<String, Class<? extends Method>>();
        registerInlineFunction("font", FontMethod.class);
        registerInlineFunction("ref", RefFunction.class);
        registerInlineFunction("eval", MethodEval.class);
        registerInlineFunction("fsbutton", FsButtonFunction.class);
        registerInlineFunction("json", JsonFunction.class);
    }

    private final Map<String, Class<? extends HeaderFunction>> _name2headerClass;
    private final Map<String, Class<? extends Method>> _name2inlineClass;

    /**
     * Copies both registries, so functions registered after this point are not visible to an
     * existing factory.
     */
    public FunctionFactoryImpl() {
        synchronized (HEADER_CLASSES) {
            _name2headerClass = new HashMap<String, Class<? extends HeaderFunction>>(HEADER_CLASSES);
        }

        synchronized (INLINE_CLASSES) {
            _name2inlineClass = new HashMap<String, Class<? extends Method>>(INLINE_CLASSES);
        }
    }

    /**
     * Unknown names give null. Otherwise each call creates a new instance, which needs an
     * accessible no-argument constructor. Any reflection failure is logged and rethrown as an
     * IllegalStateException.
     */
    public final HeaderFunction createHeaderFunction(final String functionName) {
        final Class<? extends HeaderFunction> clazz = _name2headerClass.get(functionName);

        if (clazz == null) {
            return null;
        }
        else {
            try {
                return clazz.newInstance();
            }
            catch (Exception e) {
                Logging.logError("createHeaderFunction(" + functionName + ") - " + e, e, FunctionFactoryImpl.class);
                throw new IllegalStateException("createHeaderFunction(" + functionName + ") - " + e, e);
            }
        }
    }

    /**
     * Same lookup for inline functions: null for an unknown name, a new instance per call, and a
     * logged IllegalStateException if instantiation fails.
     */
    public final Method createFunction(final String functionName) {
        final Class<? extends Method> clazz = _name2inlineClass.get(functionName);

        if (clazz == null) {
            return null;
        }
        else {
            try {
                return clazz.newInstance();
            }
            catch (Exception e) {
                Logging.logError("createFunction(" + functionName + ") - " + e, e, FunctionFactoryImpl.class);
                throw new IllegalStateException("createFunction(" + functionName + ") - " + e, e);
            }
        }
    }

}
