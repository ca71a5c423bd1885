package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.parser.InstanceHandler;
import de.galbevo.firstspirit.parser.eval.Enhancer;
import de.galbevo.firstspirit.parser.eval.Invoker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Instance handler that consults registered enhancers before falling back to the {@link Invoker}.
 */
class EnhancableInvokerWrapper implements InstanceHandler
{
    /**
     * Keyed by exact class; not synchronized, so registration should finish before concurrent
     * lookups.
     */
    private HashMap<Class<?>, Enhancer> _enhancers = new HashMap<Class<?>, Enhancer>();

    /**
     * Register this.
     *
     * @param clazz    The class.
     * @param enhancer The enhancer instance.
     */
    public void register(final Class<?> clazz, final Enhancer enhancer)
    {
	_enhancers.put(clazz, enhancer);
    }

    /**
     * A Java property or a map entry of an object.
     *
     * @param instance  The object.
     * @param name      The name of the property or the key of the map.
     * @param evaluator a reference to the Evaluator
     * @return The object.
     * @throws Exception
     */
    @Override
    public Object getProperty(final Object instance, final String name, final Evaluator evaluator) throws Exception
    {
	if (instance != null) {
	    final Class<?> clazz = instance.getClass();
	    // Property lookup matches the exact runtime class only, unlike invokeMethod, which also
	    // accepts enhancers registered for supertypes.
	    final Enhancer enhancer = _enhancers.get(clazz);
	    if (enhancer != null) {
		final Object result = enhancer.resolveAttribute(name, clazz, instance, evaluator);
		// Any result other than NO_SUCH_METHOD, null included, is returned without consulting the
		// Invoker.
		if (result != Enhancer.NO_SUCH_METHOD) {
		    return result;
		}
	    }
	}
	return Invoker.getAttribute(name, instance, evaluator);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Object invokeMethod(final Object instance, final String name, final List<Object> arguments,
			       final Evaluator evaluator) throws Exception
    {
	final Enhancer enhancer = getEnhancer(instance);
	if (enhancer != null) {
	    final Object result = enhancer.invokeMethod(name, instance.getClass(), instance,
							arguments, evaluator);
	    if (result != Enhancer.NO_SUCH_METHOD) {
		return result;
	    }
	}
	return Invoker.evalMethod(name, instance, arguments, evaluator);
    }
    
    /**
     * Get the matching <code>Enhancer</code> for the given object. First this method looks for a matching
     * <code>Enhancer</code> for he classname of the passed object. If no one found, then this method looks for a matching
     * <code>Enhancer</code> for any class, from which the object is derived. If no <code>Enhancer</code> was found, then
     * <code>null</code> is returned.
     *
     * @param instance
     * @return the <code>Enhancer</code> for the given object.
     */
    private Enhancer getEnhancer(final Object instance)
    {
	if (instance != null) {
	    final Enhancer enhancer = _enhancers.get(instance.getClass());
	    if (enhancer != null) {
		return enhancer;
	    }
	    // Supertype fallback walks a HashMap, so if several registered types match, which enhancer
	    // wins is not defined.
	    for (Map.Entry<Class<?>, Enhancer> entry : _enhancers.entrySet()) {
		if (entry.getKey().isInstance(instance)) {
		    return entry.getValue();
		}
	    }
	}
	return null;
    }
    
}
