package de.galbevo.firstspirit.module.descriptor;

/**
 * Descriptor for a component of a FirstSpirit module.
 */
public interface ComponentDescriptor extends Descriptor
{

	/**
	 * Returns <code>true</code> if this component is not resolved yet.
	 */
	boolean isUnknown();

	/**
	 * Returns <code>true</code> if this component should be hidden.
	 */
	boolean isHidden();

	/**
	 * These redeclarations keep the contracts of Descriptor unchanged.
	 */
	@Override
	String getConfiguration();

	@Override
	String getDescription();

	@Override
	String getName();

	@Override
	String getDisplayName();

	/*
	 * Returns the name of the module providing this component.
	 */
	String getModuleName();

	/*
	 * Returns the custom version of this component.
	 */
	@Override
	String getVersion();

	/**
	 * Returns the fully qualified name of the component class.
	 */
	String getComponentClass();

	/**
	 * Returns the fully qualified name of the configuration class.
	 */
	String getConfigurationClass();

	/**
	 * The scope of this component. The scope of an component indicates whether an component is available to all
	 * projects or only to the specific project, the component is assigned do.
	 *
	 * @see Scope#SERVER
	 * @see Scope#PROJECT
	 */
	Scope getScope();

	/**
	 * The type of this component.
	 *
	 * @see Type#PUBLIC
	 * @see Type#LIBRARY
	 * @see Type#SERVICE
	 * @see Type#WEBAPP
	 */
	Type getType();

	/**
	 * Returns a list of resources that are associated with this component.
	 */
	AbstractDescriptor.ResourceDescriptor[] getResources();

	/**
	 * The component scope indicates in which context the component is used.
	 *
	 * <ul>
	 * <li>{@link #SERVER} = All components where the scope element is not defined.</li>
	 * <li>{@link #PROJECT} = All components where the scope element is set to project. This component will be used only in their own project.</li>
	 * <li>{@link #WEB} = All components where the scope element is set to web.</li>
	 * </ul>
	 * This element does not need to be explicitly specified.
	 *
	 */
	public enum Scope
	{

		/**
		 * All components where the scope element is not defined.
		 */
		SERVER,

		/**
		 * The component is available only in its own project.
		 */
		PROJECT,

		/**
		 * All components where the scope element is set to web.
		 */
		WEB
	}

	/**
	 * The component type indicates what kind of pre-defined component templates are available.
	 *
	 * <ul>
	 * <li>{@link #PUBLIC} = All components where the type element is not defined or is set to public.</li>
	 * <li>{@link #LIBRARY} = All components where the type element is set to lib.</li>
	 * <li>{@link #SERVICE} = All components where the type element is set to local service.</li>
	 * <li>{@link #WEBAPP} = All components where the type element is set to global service.</li>
	 * <li>{@link #WEBSERVER} = All components where the type element is set to webserver.</li>
	 * <li>{@link #PROJECTAPP} = All components where the type element is set to project app.</li>
	 * </ul>
	 */
	public enum Type
	{

		/**
		 * Incorporating all components offering functionality that is useful across projects and is intended for
		 * extensibility by the user or for reuse by other components.
		 */
		PUBLIC,
		/**
		 * Incorporating all components offering functionality that is required for drawing in the Editor component mode.
		 *
		 * @deprecated
		 */
		@Deprecated
		EDITOR,
		/**
		 * Incorporating all components which function encapsulates some system resource. These components offer their
		 * function to other components or applications which are clients.
		 */
		LIBRARY,
		/**
		 * Described in the enum doc above as a local service component.
		 */
		SERVICE,

		/**
		 * Incorporating all components offering functionality that leads to html reproduction.
		 */
		WEBAPP,

		/**
		 * Incorporating all components offering functionality to provide information via web protocols.
		 */
		WEBSERVER,
		/**
		 * Described in the enum doc above as a project app component.
		 */
		PROJECTAPP,

		/**
		 * Incorporating all components offering functionality that is required for drawing in the Editor component mode
		 * for links.
		 *
		 * @deprecated
		 */
		@Deprecated
		LINKEDITOR,
		/**
		 * Default (standard) component type.
		 */
		COMPONENT
	}
}
