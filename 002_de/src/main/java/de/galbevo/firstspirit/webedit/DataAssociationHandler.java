package de.galbevo.firstspirit.webedit;

import de.galbevo.common.lang.TypeToken;
import de.galbevo.firstspirit.client.plugin.Plugin;

import java.util.Objects;
import java.util.Set;

/**
 * A {@link DataAssociationHandler} associates Objects of some type to another type. For example it can associate {@link Dataset dataset's} to {@link Page pages} using references from
 * {@link PageRef page references} or using linking tags. The {@link DataAssociationAgent} provides an interface to associate objects by their ID. The ID is typically serializable object string
 * that allows to restore the (meaning its association) object.
 */
public interface DataAssociationHandler<T, A> extends Plugin {

	/**
	 * Returns the type of this association.
	 * 
	 * @return the type of this association
	 */
	Type<? extends DataAssociationHandler<T, A>> getType();

	/**
	 * Associates a given object to some other object.
	 * <p>
	 * For example, if the given object is a {@link Dataset dataset} the result of this method might be the associated {@link PageRef page references} or {@link Page pages}.
	 */
	Set<A> associate(T t);

	/**
	 * Returns an ID for the given association object. The ID is used to restore the association object or to compare two object and check if they represent the same association object.
	 * <p>
	 * Typically the ID is built from the ID of the project and the ID of the object itself to allow simple loading of the association object using {@link #getAssociation(String)}.
	 * For example:
	 * 
	 * <pre>
	 * public String getId(SiteStoreFolder folder)
	 * {
	 *   return folder.getProject().getId() + "_" + folder.getId();
	 * }
	 * </pre>
	 */
	String getId(A association);

	/**
	 * Returns the restored association object for a id created using {@link #getId(Object)}.
	 */
	A getAssociation(String id);

	/**
	 * Helper class for type of the {@link DataAssociationHandler} to simplify type checking. The class is a generic to be able to use {@link TypeToken} with generic types.
	 * <p>
	 * The returned type instance should identify the class <b>AND</b> the generic type of the agent.
	 */
	abstract class Type<H extends DataAssociationHandler<?, ?>> extends TypeToken<H> {
		/**
		 * Type tokens are matched as map keys, but the namespace must also be unique across all
		 * registered handlers.
		 */
		private final String _namespace;

		/**
		 * Creates a new type instance for the given namespace. For example:
		 * 
		 * <pre>
		 * public static final Type&lt;DataAssociationHandlerImpl&gt; TYPE = new Type&lt;DataAssociationHandlerImpl&gt;(&quot;namespace&quot;)
		 * {
		 * };
		 * </pre>
		 */
		public Type(final String namespace) {
			// A namespace is mandatory because string-based lookups compare it with equals().
			_namespace = Objects.requireNonNull(namespace, "Namespace must not be null");
		}

		public String getNamespace() {
			return _namespace;
		}
	}
}
