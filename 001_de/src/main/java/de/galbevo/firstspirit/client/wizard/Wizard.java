package de.galbevo.firstspirit.client.wizard;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A wizard going through its {@link WizardModel}s in the order they were added; a model that is not enabled
 * for the current data is skipped. Subclasses create the buttons and put them where they like.
 */
public class Wizard extends JPanel implements ActionListener, NextListener {
	
	protected JButton btnPrev;
	
	protected JButton btnNext;
	
	protected JButton btnFinish;
	
	protected JButton btnCancel;
	
	private final List<WizardModel> models = new ArrayList<WizardModel>();
	
	private WizardModel activeModel;
	
	/**
	 * The component currently placed into the content pane, or null.
	 */
	private WizardComponent insertedComponent;
	
	public Wizard() {
		super(true);
	}
	
	/**
	 * A model is added at most once. The order of addition is the order in which findModel walks
	 * the models.
	 */
	public void addModel(final WizardModel model) {
		if (!models.contains(model)) {
			models.add(model);
		}
	}
	
	/**
	 * @return the model with the given name, or null.
	 */
	public WizardModel getModel(final String name) {
		for (final WizardModel model : models) {
			if (model.getName() != null && model.getName().equals(name)) {
				return model;
			}
		}
		return null;
	}
	
	public WizardModel getActiveModel() {
		return activeModel;
	}
	
	/**
	 * Makes the given model the active one.
	 * 
	 * @param model the model.
	 * @param updateButtons whether the button states are updated at once.
	 */
	public void setActiveModel(final WizardModel model, final boolean updateButtons) {
		// A model that was not yet added is appended, so findModel can find its position.
		addModel(model);
		activeModel = model;
		if (updateButtons) {
			updateButtons();
		}
	}
	
	/**
	 * @return the active component of the active model.
	 */
	public WizardComponent getVisibleComponent() {
		return activeModel != null ? activeModel.getActiveComponent() : null;
	}
	
	/**
	 * The panel the components are placed into.
	 */
	protected JPanel getContentPane() {
		return this;
	}
	
	/**
	 * Replaces the shown component by the given one inside the given container.
	 */
	public void insertActiveComponent(final WizardComponent component, final JPanel container) {
		// The old component is only removed when a different one replaces it. Inserting the same
		// component again still calls updateBeforeInsert.
		if (insertedComponent != null && insertedComponent != component) {
			container.remove(insertedComponent);
			componentRemoved(insertedComponent);
		}
		insertedComponent = component;
		if (component != null) {
			// The component refreshes before it is added and laid out.
			component.updateBeforeInsert();
			container.add(component, BorderLayout.CENTER);
			componentInserted(component);
		}
		updateButtons();
		// The container's children changed after it may already have been shown, so it must be
		// laid out and painted again.
		container.revalidate();
		container.repaint();
	}
	
	/**
	 * Called after a component was placed into the content pane.
	 */
	public void componentInserted(final WizardComponent component) {
	}
	
	/**
	 * Called after a component was taken out of the content pane.
	 */
	public void componentRemoved(final WizardComponent component) {
	}
	
	protected void nextPerformed() {
		final WizardComponent current = getVisibleComponent();
		WizardComponent next = null;
		// An active model is required here.
		if (activeModel.hasNextComponent()) {
			next = activeModel.getNextComponent();
		} else {
			final WizardModel model = findModel(WizardModel.NEXT);
			if (model != null) {
				// The entered model remembers where it was entered from, so Back returns there
				// even if enabled models lie in between.
				model.setPreviousModelName(activeModel.getName());
				model.setActiveComponent(model.getComponent(0));
				// No button update here, because insertActiveComponent updates the buttons after
				// the change.
				setActiveModel(model, false);
				next = model.getActiveComponent();
			}
		}
		if (next != null) {
			if (current != null) {
				// The old component is only told it was left when there is actually a step to move
				// to.
				current.updateAfterRemove();
			}
			insertActiveComponent(next, getContentPane());
		}
	}
	
	protected void previousPerformed() {
		final WizardComponent current = getVisibleComponent();
		WizardComponent previous = null;
		if (activeModel.hasPreviousComponent()) {
			previous = activeModel.getPreviousComponent();
		} else {
			final WizardModel model = findModel(WizardModel.BACK);
			if (model != null) {
				// Going back into a model starts at its last component, while going forward starts
				// at its first.
				model.setActiveComponent(model.getComponent(model.getCount() - 1));
				setActiveModel(model, false);
				previous = model.getActiveComponent();
			}
		}
		if (previous != null) {
			if (current != null) {
				current.updateAfterRemove();
			}
			insertActiveComponent(previous, getContentPane());
		}
	}
	
	/**
	 * Called when the finish button is pressed.
	 */
	protected void finishPerformed() {
	}
	
	/**
	 * Called when the cancel button is pressed.
	 */
	protected void cancelPerformed() {
	}
	
	public void actionPerformed(final ActionEvent e) {
		final Object source = e.getSource();
		if (source == btnNext) {
			nextPerformed();
		} else if (source == btnPrev) {
			previousPerformed();
		} else if (source == btnFinish) {
			finishPerformed();
		} else if (source == btnCancel) {
			cancelPerformed();
		}
	}
	
	public void nextEnabled(final boolean enabled) {
		if (btnNext != null) {
			// Next stays disabled at the last step, whatever the component reports.
			btnNext.setEnabled(enabled && hasNext());
		}
	}
	
	private boolean hasNext() {
		return activeModel != null && (activeModel.hasNextComponent() || findModel(WizardModel.NEXT) != null);
	}
	
	private boolean hasPrevious() {
		return activeModel != null && (activeModel.hasPreviousComponent() || findModel(WizardModel.BACK) != null);
	}
	
	protected void updateButtons() {
		final boolean hasNext = hasNext();
		if (btnPrev != null) {
			btnPrev.setEnabled(hasPrevious());
		}
		if (btnNext != null) {
			btnNext.setEnabled(hasNext);
		}
		if (btnFinish != null) {
			// Finish is enabled exactly when there is no next step.
			btnFinish.setEnabled(!hasNext);
		}
	}
	
	/**
	 * Finds the model to change to: the next enabled one after the active model, or going back the
	 * model the active one was entered from (else the enabled one before it).
	 */
	private WizardModel findModel(final int direction) {
		// If the active model is not in the list, the wizard never changes model.
		final int idx = models.indexOf(activeModel);
		if (idx < 0) {
			return null;
		}
		final WizardDataHolder holder = getWizardDataHolder();
		if (direction == WizardModel.BACK) {
			// previousModelName is set by nextPerformed. A name pointing to the active model
			// itself is ignored.
			final WizardModel previous = getModel(activeModel.getPreviousModelName());
			if (previous != null && previous != activeModel) {
				return previous;
			}
			for (int i = idx - 1; i >= 0; i--) {
				// Models without components are skipped, since entering them would leave no
				// component to show.
				if (models.get(i).getCount() > 0 && models.get(i).isEnabled(holder, direction)) {
					return models.get(i);
				}
			}
		} else {
			for (int i = idx + 1; i < models.size(); i++) {
				if (models.get(i).getCount() > 0 && models.get(i).isEnabled(holder, direction)) {
					return models.get(i);
				}
			}
		}
		return null;
	}
	
	private WizardDataHolder getWizardDataHolder() {
		// A subclass that is itself a data holder is used directly. Otherwise the holder of the
		// visible component is used, or null if no component is visible.
		if (this instanceof WizardDataHolder) {
			return (WizardDataHolder) this;
		}
		final WizardComponent component = getVisibleComponent();
		return component != null ? component.getDataHolder() : null;
	}
}
