// Stands in for BeanShell's PreparsedScript (the served bsh 2.0b6 lacks it): parses a script once,
// as the body of a method, and runs it for each call in a fresh namespace holding the given
// variables, with classes from the given class loader. setShutdownOnExit sets whether the script
// command exit() ends the JVM (BeanShell's shared flag bsh.system.shutdownOnExit).
package bsh;

import java.util.Map;

public class PreparsedScript {

    private static final String METHOD = "__preparsedScript";

    private final Interpreter _interpreter;
    private final BshMethod _method;

    public PreparsedScript(String source, ClassLoader classLoader) throws EvalError {
        _interpreter = new Interpreter();
        if (classLoader != null) {
            _interpreter.setClassLoader(classLoader);
        }
        final This declared = (This) _interpreter.eval(METHOD + "() {" + source + "\n}\nreturn this;");
        try {
            _method = declared.getNameSpace().getMethod(METHOD, new Class[0], true);
        } catch (UtilEvalError e) {
            throw e.toEvalError(null, null);
        }
    }

    public static void setShutdownOnExit(boolean shutdownOnExit) {
        try {
            new Interpreter().eval("bsh.system.shutdownOnExit = " + shutdownOnExit + ";");
        } catch (EvalError e) {
            throw new IllegalStateException(e);
        }
    }

    public Object invoke(Map<String, ?> variables) throws EvalError {
        final NameSpace nameSpace = new NameSpace(_interpreter.getNameSpace(), "preparsedScript");
        try {
            for (Map.Entry<String, ?> entry : variables.entrySet()) {
                nameSpace.setVariable(entry.getKey(), entry.getValue(), false);
            }
        } catch (UtilEvalError e) {
            throw e.toEvalError(null, null);
        }
        final BshMethod method = new BshMethod(METHOD, _method.getReturnType(), _method.getParameterNames(),
                _method.getParameterTypes(), _method.methodBody, nameSpace, _method.getModifiers());
        return method.invoke(new Object[0], _interpreter);
    }
}
