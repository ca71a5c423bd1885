package de.galbevo.firstspirit.client.ui.register;

import de.galbevo.common.gui.EventDispatchThreadHelper;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * Ein Register besteht aus mehreren Karteikarten. Die (bis auf die erste im Register) beliebig auf- und zugeklappt
 * werden können. Die Größe der Karteikarten passt sich automatisch an das aktuelle Register und deren Änderung an.
 */
public class JRegister extends JComponent implements DropTargetListener {

	/**
	 * Whether the first card gets a title bar; without one it can never be closed or dragged.
	 */
	private final boolean _addTitleForFirstCard;
	private final List<RegisterCardContextImpl> _contexts;
	/**
	 * Share of the register height per card component, read by the layout through getWeight.
	 * Closed cards hold 0.
	 */
	private final Map<RegisterCardComponent, Float> _weight;

	public JRegister() {
		this(true);
	}

	public JRegister(boolean addTitleForFirstCard) {
		_addTitleForFirstCard = addTitleForFirstCard;
		_contexts = new ArrayList<RegisterCardContextImpl>();
		_weight = new HashMap<RegisterCardComponent, Float>();

		setLayout(null);

		updateUI();

		new DropTarget(this, this);
	}

	@Override
	public void updateUI() {
		setUI(new RegisterUI());
		revalidate();
		repaint();
	}

	/**
	 * Throws NullPointerException for a component that was never given a weight.
	 */
	float getWeight(RegisterCardComponent cardComponent) {
		return _weight.get(cardComponent).floatValue();
	}

	/**
	 * Fügt eine Karteikarte hinzu, die für das erste Anlegen immer geöffnet ist. Weitere Karteikarten, die bereits offen
	 * standen, bleiben offen. Die Proportionen der Elemente passen sich entsprechend an.
	 *
	 * @param configuration Konfiguration der Karteikarte
	 */
	public RegisterCardContext add(RegisterCardConfiguration configuration) {
		return insert(configuration, -1);
	}

	/**
	 * Appends with a caller-chosen weight, leaving the other cards' weights unchanged.
	 */
	public RegisterCardContext add(RegisterCardConfiguration configuration, float weight) {
		RegisterCardContextImpl context = createContext(configuration, -1);

		_weight.put(context.getComponent(), weight);
		add(context.getComponent());
		context.getComponent().open();

		return context;
	}

	/**
	 * Fügt eine Karteikarte zum Register hinzu, die für das erste Anlegen immer geöffnet ist. Weitere Karteikarten, die
	 * bereits offen standen, bleiben offen. Die Proportionen der Elemente passen sich entsprechend an.
	 *
	 * @param configuration Konfiguration der Karteikarte
	 * @param index         Position an dem die Karteikarte eingefügt werden soll
	 */
	public RegisterCardContext insert(RegisterCardConfiguration configuration, int index) {
		// The new card is already in _contexts here, so size() is at least 1 and the division
		// below is safe.
		RegisterCardContextImpl context = createContext(configuration, index);

		// Alle offenen und die neue verändern sich gleichermaßen, geschlossene behalten 0
		float weight = 1f / _contexts.size();
		for (RegisterCardContextImpl aContext : _contexts) {
			_weight.put(aContext.getComponent(), aContext == context || aContext.isOpen() ? weight : 0f);
		}

		// Index -1 appends the component, matching the append in createContext.
		add(context.getComponent(), index);
		// open() halves the weight of the nearest open card before this one and gives this card
		// the same share.
		context.getComponent().open();

		return context;
	}

	private RegisterCardContextImpl createContext(RegisterCardConfiguration configuration, int index) {
		// Only a card created while the register is empty can lack a title, and only if
		// _addTitleForFirstCard is false.
		final RegisterCardContextImpl context = new RegisterCardContextImpl(configuration, _addTitleForFirstCard || !_contexts.isEmpty());
		boolean resizable = true;

		/*
		 * Die erste Karteikarte ist nicht vergrößerbar; die bisher erste wird es, falls vor ihr eingefügt wird.
		 */
		if (index == 0 || _contexts.isEmpty()) {
			resizable = false;
			if (!_contexts.isEmpty()) {
				_contexts.get(0).getComponent().beResizable(true);
			}
		}

		context.getComponent().beResizable(resizable);
		// Index -1 means append. Any other index must be within 0..size(), or ArrayList throws.
		if (index > -1) {
			_contexts.add(index, context);
		} else {
			_contexts.add(context);
		}
		return context;
	}

	public void remove(RegisterCardContext context) {
		RegisterCardContextImpl contextImpl = (RegisterCardContextImpl) context;
		_contexts.remove(contextImpl);

		// After removal the new first card loses its grabber. Its weight stays in the map and is
		// not given to the other cards.
		if (!_contexts.isEmpty()) {
			_contexts.get(0).getComponent().beResizable(false);
		}

		remove(contextImpl.getComponent());
	}

	public List<RegisterCardContext> getContexts() {
		// This is a read-only view of the live list, not a snapshot.
		return Collections.unmodifiableList(_contexts);
	}

	/**
	 * The dragged card trades height with the nearest open card above it. If no card above is
	 * open, nothing happens.
	 */
	public void move(RegisterCardTitle cardTitle, RegisterCardContext registerContext, int y) {
		RegisterCardContextImpl context = (RegisterCardContextImpl) registerContext;

		int i;
		for (i = _contexts.indexOf(context) - 1; i >= 0; i--) {
			RegisterCardContextImpl cardContext = _contexts.get(i);
			if (cardContext.isOpen()) {
				// Pointer screen y, minus the card's top, minus half a title height. Example:
				// pointer 311, card top 300, title 22 gives 311-300-11 = 0, so the title is
				// centred on the pointer and nothing moves.
				final int offset = y - context.getComponent().getLocationOnScreen().y - cardTitle.getHeight() / 2;
				resize(context.getComponent(), cardContext.getComponent(), offset);
				break;
			}
		}
	}

	/**
	 * Einen offenen Panel auf einen anderen verschieben.
	 *
	 * @param component     Zu verschiebender Panel
	 * @param nextComponent Benachbarter Panel
	 * @param offset        Korrektur-Versatz ab dem resized wird.
	 */
	private void resize(RegisterCardComponent component, RegisterCardComponent nextComponent, int offset) {
		// A negative offset swaps the roles, so the card above shrinks and the dragged card grows.
		if (offset < 0) {
			resize(nextComponent, component, Math.abs(offset));
		} else {
			int minHeight = component.getMinimumSize().height;
			int curHeight = component.getHeight();
			if (minHeight < curHeight) {
				/*
				 * Höchstens so weit verkleinern, dass dem aktuellen Panel seine Mindesthöhe bleibt.
				 */
				int resize = Math.min(offset, curHeight - minHeight);

				// The pixel amount becomes a fraction of the register height. Example: 40 px in a
				// 400 px register moves 0.1 of weight.
				float relWeight = (1f / getHeight()) * resize;
				_weight.put(component, _weight.get(component).floatValue() - relWeight);
				_weight.put(nextComponent, _weight.get(nextComponent).floatValue() + relWeight);
			}

			// A relayout is queued even if no weight changed.
			EventDispatchThreadHelper.invokeLater(new Runnable() {
				public void run() {
					revalidate();
					repaint();
				}
			});
		}
	}

	/*
		DropTarget
	 */

	public void dragEnter(DropTargetDragEvent dtde) {
		// Only card-title drags are accepted, so the register reacts only to its own title drags.
		if (dtde.isDataFlavorSupported(RegisterCardTitleTransferable.FLAVOR)) {
			dtde.acceptDrag(DnDConstants.ACTION_MOVE);
		} else {
			dtde.rejectDrag();
		}
	}

	public void dragOver(DropTargetDragEvent dtde) {
	}

	public void dropActionChanged(DropTargetDragEvent dtde) {
	}

	public void dragExit(DropTargetEvent dte) {
	}

	public void drop(DropTargetDropEvent dtde) {
		// Moving has already happened during dragMouseMoved. The drop only reports success.
		dtde.dropComplete(dtde.isDataFlavorSupported(RegisterCardTitleTransferable.FLAVOR));
	}

	private static class RegisterUI extends ComponentUI {
		private JRegister _register;

		@Override
		public void installUI(JComponent c) {
			// Installing the UI also installs the layout manager; the constructor's
			// setLayout(null) is replaced here.
			_register = (JRegister) c;
			_register.setLayout(new RegisterLayoutManager());
		}

		@Override
		public void uninstallUI(JComponent c) {
			_register.setLayout(null);
			_register = null;
		}

		@Override
		public void paint(Graphics g, JComponent c) {
			g.setColor(Color.white);
			g.fillRect(0, 0, c.getWidth(), c.getHeight());
		}
	}

	private class RegisterCardContextImpl implements RegisterCardContext {

		private final RegisterCardConfiguration _configuration;
		private final boolean _addTitle;
		/**
		 * Created lazily by getComponent(). isOpen() and open() read the field directly, so
		 * getComponent() must have been called first.
		 */
		private RegisterCardComponent _registerView;

		private RegisterCardContextImpl(RegisterCardConfiguration configuration, boolean addTitle) {
			_configuration = configuration;
			_addTitle = addTitle;
		}

		public RegisterCardComponent getComponent() {
			if (_registerView == null) {
				_registerView = new RegisterCardComponent(JRegister.this, this, _addTitle);
			}
			return _registerView;
		}

		@Override
		public RegisterCardConfiguration getConfiguration() {
			return _configuration;
		}

		@Override
		public boolean isOpen() {
			return _registerView.isOpen();
		}

		@Override
		public void open() {
			/*
			 * Die nächste offene Karteikarte davor teilt ihr Gewicht zu gleichen Teilen mit dieser.
			 */
			int cardIndex = _contexts.indexOf(this);
			// If no earlier card is open, a card without weight shares with the nearest open card after it.
			boolean shared = false;
			for (int i = cardIndex - 1; !shared && i >= 0; i--) {
				shared = shareWeightWith(_contexts.get(i));
			}
			for (int i = cardIndex + 1; !shared && _weight.get(getComponent()) == 0f && i < _contexts.size(); i++) {
				shared = shareWeightWith(_contexts.get(i));
			}
			_registerView.open();
		}

		/**
		 * If the given card is open, it shares its weight in equal parts with this card.
		 *
		 * @return whether the card was open
		 */
		private boolean shareWeightWith(final RegisterCardContextImpl cardContext) {
			if (!cardContext.isOpen()) {
				return false;
			}
			Float weight = _weight.get(cardContext.getComponent()) / 2f;
			_weight.put(cardContext.getComponent(), weight);
			_weight.put(getComponent(), weight);
			return true;
		}

		@Override
		public void close() {
			/*
			 * Gewicht der eigenen Komponente merken.
			 */
			Float weight = _weight.get(getComponent());

			/*
			 * Kandidaten, die noch offen sind und damit ihre Weight aus offenem Zustand behalten.
			 */
			List<RegisterCardContextImpl> open = new ArrayList<RegisterCardContextImpl>();
			for (RegisterCardContextImpl context : _contexts) {
				// Open cards other than this one share this card's freed weight.
				if(context.isOpen() && !equals(context)) {
					open.add(context);
				}
			}

			/*
			 * Jeder offene Kandidat bekommt denselben Anteil des frei werdenden Gewichts.
			 */
			float offset = weight / open.size();
			for (RegisterCardContextImpl context : open) {
				_weight.put(context.getComponent(), _weight.get(context.getComponent()) + offset);
			}

			// The weight is zeroed even for a first card without a title, whose component ignores
			// close() and stays open.
			_weight.put(getComponent(), 0f);
			_registerView.close();
		}
	}
}
