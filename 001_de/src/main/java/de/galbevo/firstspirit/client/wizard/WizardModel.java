package de.galbevo.firstspirit.client.wizard;

import de.galbevo.firstspirit.access.GuiHost;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * This wizard model interface allows the designer for the easy creation of sub classes which can be used to implement a certain wizard view model;
 * more precise with very few changes the sub class allows to hard-code the different wizard screens, their sequence and their dependencies.
 * It also implements different methods to customize the appearance and handling of navigation through the wizard mask(s).
 *
 */
public class WizardModel {
	/**
	 * The Constant NEXT.
	 */
	public final static int NEXT = 0;
	
	/**
	 * The Constant BACK.
	 */
	public final static int BACK = 1;
	
	/**
	 * The Constant IGNORE_DIRECTION.
	 */
	public final static int IGNORE_DIRECTION = 2;
	
	/**
	 * Holds WizardComponent instances and WizComponentDummy placeholders side by side; the
	 * position in this list is the navigation order.
	 */
	private final List<WizardComponent> components = new ArrayList<WizardComponent>();
	
	private final GuiHost _host;
	
	private String name;
	
	private String previousModel;
	
	/**
	 * Null until first read or set; getActiveComponent then falls back to the component at index
	 * 0.
	 */
	private WizardComponent activeComponent;
	
	/**
	 * Creates a new WizardModel object.
	 * 
	 * @param modelName the model name.
	 * @param host the {@link GuiHost} this wizard was created in. Used for creating instances of GUI components.
	 */
	public WizardModel(final String modelName, final GuiHost host) {
		setName(modelName);
		_host = host;
	}
	
	/**
	 * Defines whether the model is enabled or not.
	 * 
	 * @return true or false, depending on whether the model should be enabled.
	 * @param dataHolder the wizard dataholder object.
	 * @param direction the navigation direction ({@link #NEXT}, {@link #BACK} or {@link #IGNORE_DIRECTION}).
	 */
	public boolean isEnabled(final WizardDataHolder dataHolder, final int direction) {
		return true;
	}
	
	/**
	 * Gets the current name of this wizard model.
	 * 
	 * @return the model's name.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Sets the current name of this wizard model.
	 * 
	 * @param name the model's name.
	 */
	public void setName(final String name) {
		this.name = name;
	}
	
	/**
	 * Sets the previous model's name.
	 * 
	 * @param modelName the model's name.
	 */
	public void setPreviousModelName(final String modelName) {
		this.previousModel = modelName;
	}
	
	/**
	 * Gets the previous model's name.
	 * 
	 * @return the model's name.
	 */
	public String getPreviousModelName() {
		return previousModel;
	}
	
	/**
	 * Gets the current number of components in this model.
	 * 
	 * @return the component count.
	 */
	public int getCount() {
		return components.size();
	}
	
	/**
	 * Gets the active component.
	 * 
	 * @return the active component.
	 */
	public WizardComponent getActiveComponent() {
		if (activeComponent == null) {
			// Throws IndexOutOfBoundsException when the model has no components, and can yield
			// null if the placeholder at index 0 fails to instantiate.
			activeComponent = this.getComponent(0);
		}
		return activeComponent;
	}
	
	/**
	 * Sets the active component.
	 * 
	 * @param aComponent the WizardComponent object.
	 */
	public void setActiveComponent(final WizardComponent aComponent) {
		activeComponent = aComponent;
	}
	
	/**
	 * Determines whether this model has a preceding component or not.
	 * 
	 * @return true or false depending on whether a predecessor exists.
	 */
	public boolean hasPreviousComponent() {
		// indexOf uses equals, so if the active component was never set or has been removed, idx
		// is -1 and no predecessor is reported.
		final int idx = components.indexOf(activeComponent);
		if (idx <= 0) {
			return false;
		} 
		return true;
		
		
	}
	
	/**
	 * Determines whether this model has a subsequent component or not.
	 * 
	 * @return true or false depending on whether a successor exists.
	 */
	public boolean hasNextComponent() {
		final int idx = components.indexOf(activeComponent);
		// With an active component not in the list, idx is -1, so with two or more components this
		// reports a successor and navigation restarts at index 0.
		if (idx >= this.getCount() - 1) {
			return false;
		}
		
		return true;
		
	}
	
	/**
	 * Gets the previous component.
	 * 
	 * @return the component.
	 */
	public WizardComponent getPreviousComponent() {
		// Moving back also changes the active component, so this is not a plain getter.
		if (!hasPreviousComponent()) {
			return null;
		}
		final int idx = components.indexOf(activeComponent);
		
		final WizardComponent aComponent = this.getComponent(idx - 1);
		this.setActiveComponent(aComponent);
		return aComponent;
	}
	
	/**
	 * Gets the next component.
	 * 
	 * @return the component.
	 */
	public WizardComponent getNextComponent() {
		// Moving forward also changes the active component; calling it twice skips a page.
		if (!hasNextComponent()) {
			return null;
		}
		final int idx = components.indexOf(activeComponent);
		
		final WizardComponent aComponent = this.getComponent(idx + 1);
		this.setActiveComponent(aComponent);
		return aComponent;
	}
	
	/**
	 * Gets the component with the specified index. A placeholder component is instantiated
	 * by its class name and replaced in this model on first access.
	 * 
	 * @param idx the index.
	 * @return the component.
	 */
	public WizardComponent getComponent(final int idx) {
		// Throws IndexOutOfBoundsException for idx outside 0 to getCount() - 1.
		final WizardComponent wizardComponent = components.get(idx);
		if (wizardComponent instanceof WizComponentDummy) {
			// here comes the reflection !!!
			Class componentClass;
			try {
				final WizComponentDummy dummy = (WizComponentDummy) wizardComponent;
				final String className = dummy.className;
				// The class must be a public WizardComponent subclass reachable from this class
				// loader, otherwise the catch below returns null.
				componentClass = Class.forName(className);
				
				final Constructor[] constructors = componentClass.getConstructors();
				WizardComponent component = null;
				for (final Constructor cons : constructors) {
					final Class[] typeClasses = cons.getParameterTypes();
					// A public constructor taking only a GuiHost is preferred so the component can
					// build GUI parts; the no-argument constructor is used only when none exists.
					if (typeClasses.length == 1 && typeClasses[0] == GuiHost.class) {
						component = (WizardComponent) cons.newInstance(new Object[] { _host });
						break;
					}
				}
				if (component == null) {
					// The class is loaded again here, and a missing public no-argument constructor
					// ends in the catch.
					component = (WizardComponent) Class.forName(className).newInstance();
				}
				// The data holder and next listener kept by the placeholder are moved to the real
				// component before it replaces the placeholder.
				component.setDataHolder(dummy.dataHolder);
				if (dummy.nextListener != null) {
					component.addNextListener(dummy.nextListener);
				}
				// Removing and re-adding at the same index keeps the order, so later calls return
				// the real instance without reflection.
				components.remove(idx);
				components.add(idx, component);
				return component;
				
			} catch (final Exception e) {
				// Any failure only prints a trace and returns null, and the placeholder stays in
				// the list, so the next call tries again.
				e.printStackTrace();
				return null;
			}
		}
		return wizardComponent;
	}
	
	/**
	 * Adds a component to this model.
	 * 
	 * @param className the classname of the component to be added.
	 * @param nextListener the next listener.
	 * @param dataHolder the dataholder.
	 */
	public void addComponent(final String className, final NextListener nextListener, final WizardDataHolder dataHolder) {
		// The list holds components, not strings, so this check never matches and duplicate class
		// names are always added.
		if (!components.contains(className)) {
			final WizComponentDummy dummy = new WizComponentDummy(className, nextListener, dataHolder);
			components.add(dummy);
		}
	}
	
	/**
	 * Adds a component to this model.
	 * 
	 * @param comp the component to be added.
	 */
	public void addComponent(final WizardComponent comp) {
		// Duplicates are checked with equals on the component instances.
		if (!components.contains(comp)) {
			components.add(comp);
		}
	}
	
	/**
	 * Adds a component at the specified position to this model.
	 * 
	 * @param className the classname of the component to be added.
	 * @param nextListener the next listener.
	 * @param dataHolder the data holder.
	 * @param index the index where the component is inserted.
	 */
	public void addComponent(final String className, final NextListener nextListener, final WizardDataHolder dataHolder, final int index) {
		if (!components.contains(className)) {
			final WizComponentDummy dummy = new WizComponentDummy(className, nextListener, dataHolder);
			// index must lie between 0 and getCount(), otherwise add throws
			// IndexOutOfBoundsException.
			components.add(index, dummy);
		}
	}
	
	/**
	 * Adds a component at the specified position to this model.
	 * 
	 * @param comp the component to be added.
	 * @param idx the index where the component is inserted.
	 */
	public void addComponent(final WizardComponent comp, final int idx) {
		if (!components.contains(comp)) {
			components.add(idx, comp);
		}
	}
	
	/**
	 * Removes a component from this model.
	 * 
	 * @param comp the component that should be removed.
	 */
	public void removeComponent(final WizardComponent comp) {
		components.remove(comp);
	}
	
	/**
	 * Removes a component from this model at the specified index.
	 * 
	 * @param idx the index denoting the component that should be removed.
	 */
	public void removeComponent(final int idx) {
		// Removing by index shifts the later components one place towards the front.
		components.remove(idx);
	}
	
	/**
	 * Placeholder for a component that is instantiated by its class name on first access.
	 */
	static class WizComponentDummy extends WizardComponent {
		String className;
		
		NextListener nextListener;
		
		WizardDataHolder dataHolder;
		
		WizComponentDummy(final String classname, final NextListener nextlistener, final WizardDataHolder dataholder) {
			// Passes the data holder to the WizardComponent constructor and also keeps it here so
			// getComponent can move it to the real instance.
			super(dataholder, true);
			className = classname;
			nextListener = nextlistener;
			dataHolder = dataholder;
		}
	}
	
}
