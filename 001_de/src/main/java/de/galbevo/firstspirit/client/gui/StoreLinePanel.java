package de.galbevo.firstspirit.client.gui;

import de.galbevo.firstspirit.access.store.Store;

import java.awt.FlowLayout;
import java.util.Locale;

import javax.swing.JPanel;

/**
 * Panel, dessen Name sich aus dem gesetzten Store-Typ ergibt.
 * <p>Ohne Store-Typ ist der Name "{@code storeLinePanel}", sonst
 * "{@code storeLinePanel-}" gefolgt vom kleingeschriebenen Namen des Typs.</p>
 */
@SuppressWarnings("serial")
public class StoreLinePanel extends JPanel {

	public StoreLinePanel(Store.Type type) {
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));
		setType(type);
	}

	public void setType(Store.Type type) {
		// An English locale keeps the lowercase name independent of the default locale, which
		// could change letters such as "I"; a null type gives just "storeLinePanel".
		setName("storeLinePanel" + (type != null ? "-" + type.getName().toLowerCase(Locale.ENGLISH) : ""));
	}
}
