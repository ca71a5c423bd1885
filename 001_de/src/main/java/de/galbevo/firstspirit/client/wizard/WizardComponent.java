package de.galbevo.firstspirit.client.wizard;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * One screen of a {@link Wizard}; it reads and writes its values through the wizard's data holder.
 */
public class WizardComponent extends JPanel {
	
	private WizardDataHolder dataHolder;
	
	private final List<NextListener> nextListeners = new ArrayList<NextListener>();
	
	/**
	 * Double buffered by default.
	 */
	public WizardComponent(final WizardDataHolder dataHolder) {
		this(dataHolder, true);
	}
	
	public WizardComponent(final WizardDataHolder dataHolder, final boolean isDoubleBuffered) {
		super(isDoubleBuffered);
		this.dataHolder = dataHolder;
	}
	
	public WizardDataHolder getDataHolder() {
		return dataHolder;
	}
	
	public void setDataHolder(final WizardDataHolder dataHolder) {
		this.dataHolder = dataHolder;
	}
	
	public void addNextListener(final NextListener listener) {
		// Null and duplicate listeners are ignored, so each listener is told once per fire.
		if (listener != null && !nextListeners.contains(listener)) {
			nextListeners.add(listener);
		}
	}
	
	/**
	 * Tells the registered listeners whether the next step may be entered.
	 */
	protected void fireNextEnabled(final boolean enabled) {
		// A copy is iterated, so a listener may register further listeners while being notified.
		for (final NextListener listener : new ArrayList<NextListener>(nextListeners)) {
			listener.nextEnabled(enabled);
		}
	}
	
	/**
	 * Called each time before this component is shown.
	 */
	public void updateBeforeInsert() {
	}
	
	/**
	 * Called each time after this component was left.
	 */
	public void updateAfterRemove() {
	}
}
