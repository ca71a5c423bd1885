/*
 * Groups several navigation cards into one card. The member list drives the combined icon, the
 * joined text and a lazily built register, in which each member is wrapped in a
 * DelegatingRegisterCardConfiguration. Once the register exists, add, insert and remove apply the
 * same change to it, so list positions and register cards stay aligned. Transfer events go to the
 * member under the event location in a 2x2 grid. With exactly one member, text and unresolved
 * aspects fall through to that member.
 */
package de.galbevo.firstspirit.client.gui.navigation;

import de.galbevo.firstspirit.aspects.AspectMap;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.client.datatransfer.TransferEvent;
import de.galbevo.firstspirit.client.gui.navigation.aspects.SubItemProviding;
import de.galbevo.firstspirit.client.gui.navigation.aspects.TransferDispatching;
import de.galbevo.firstspirit.client.ui.register.JRegister;
import de.galbevo.firstspirit.client.ui.register.RegisterCardContext;
import de.galbevo.firstspirit.common.gui.FsColors;

import java.awt.Color;
import java.awt.Point;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Konfiguration von mehreren zusammengefassten Navigationskarten.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class CombinedNavigationCardConfiguration implements NavigationCardConfiguration, SubItemProviding,
                                                            TransferDispatching {
	private final List<NavigationCardConfiguration> _configurations;
	private final AspectMap _aspects;
	private JRegister _register;

	/**
	 * Erzeugt eine leere Kombination von Navigationskarten.
	 */
	CombinedNavigationCardConfiguration() {
		// The copy-on-write list lets getText, getComponent and icon painting iterate over the
		// members while cards are added or removed, without a ConcurrentModificationException.
		_configurations = new CopyOnWriteArrayList<>();
		_aspects = new AspectMap();

		// The combination registers itself for both aspects, so getAspect answers these types with
		// this object before it ever asks a member.
		_aspects.put(SubItemProviding.TYPE, this);
		_aspects.put(TransferDispatching.TYPE, this);
	}

	/**
	 * Liefert die eingebundenen Konfigurationen.
	 * @return Liste der enthaltenen Konfigurationen
	 */
	public List<NavigationCardConfiguration> getConfigurations() {
		return Collections.unmodifiableList(_configurations);
	}

	/**
	 * Fügt der Liste der enthaltenen Navigationskarten eine an letzter Stelle hinzu.
	 * @param configuration Navigationskartenkonfiguration
	 */
	public void add(final NavigationCardConfiguration configuration) {
		_configurations.add(configuration);
		if (_register != null) {
			final DelegatingRegisterCardConfiguration delegatingRegisterCardConfiguration = new DelegatingRegisterCardConfiguration(configuration);
			_register.add(delegatingRegisterCardConfiguration);
		}
	}

	/**
	 * Fügt der Liste der enthaltenen Navigationskarten eine vor der angegebenen Karte hinzu.
	 * @param configuration Navigationskartenkonfiguration
	 * @param before        Navigationskartenkonfiguration
	 */
	public void insertBefore(final NavigationCardConfiguration configuration, final NavigationCardConfiguration before) {
		// If before is not contained, indexOf gives -1, and inserting at that index throws
		// IndexOutOfBoundsException.
		insert(configuration, _configurations.indexOf(before));
	}

	/**
	 * Fügt der Liste der enthaltenen Navigationskarten eine nach der angegebenen Karte hinzu.
	 * @param configuration Navigationskartenkonfiguration
	 * @param after         Navigationskartenkonfiguration
	 */
	public void insertAfter(final NavigationCardConfiguration configuration, final NavigationCardConfiguration after) {
		// If after is not contained, indexOf gives -1, so the card is inserted at position 0.
		insert(configuration, _configurations.indexOf(after) + 1);
	}

	// The same index is used for the list and the register, which keeps them aligned only while
	// the register holds one wrapper per member in list order.
	private void insert(final NavigationCardConfiguration configuration, final int index) {
		_configurations.add(index, configuration);
		if (_register != null) {
			final DelegatingRegisterCardConfiguration delegatingRegisterCardConfiguration = new DelegatingRegisterCardConfiguration(configuration);
			_register.insert(delegatingRegisterCardConfiguration, index);
		}
	}

	/**
	 * Liefert den Index der enthaltenen Navigationskartenkonfiguration.
	 * @param configuration Navigationskartenkonfiguration
	 * @return Index
	 */
	public int indexOf(final NavigationCardConfiguration configuration) {
		return _configurations.indexOf(configuration);
	}

	/**
	 * Entfernt eine enthaltene Navigationskartenkonfiguration.
	 * @param configuration Navigationskartenkonfiguration
	 */
	public void remove(final NavigationCardConfiguration configuration) {
		_configurations.remove(configuration);
		if (_register != null) {
			RegisterCardContext registerContext = null;
			// The register holds wrappers, so the matching card is found by comparing each wrapped
			// delegate with equals; the cast expects every register card to be a
			// DelegatingRegisterCardConfiguration, and only the first match is removed.
			for (RegisterCardContext context : _register.getContexts()) {
				DelegatingRegisterCardConfiguration registerCardConfiguration
						= (DelegatingRegisterCardConfiguration) context.getConfiguration();
				NavigationCardConfiguration delegate = registerCardConfiguration.getDelegate();
				if (delegate.equals(configuration)) {
					registerContext = context;
					break;
				}
			}
			if (registerContext != null) {
				_register.remove(registerContext);
			}
		}
	}

	@Override
	public CombinedIcon getIcon(final boolean selected) {
		// The icon gets the live member list, not a copy, so it paints whatever members exist when
		// it is painted.
		return new CombinedIcon(_configurations, selected);
	}

	@Override
	public Color getBorderColor() {
		if (_configurations.size() == 1) {
			return FsColors.NavigationBorder.DEFAULT_COLOR;
		}
		// With zero or several members no border color is supplied.
		return null;
	}

	@Override
	public String getText() {
		if (_configurations.size() == 1) {
			return _configurations.get(0).getText();
		} else {
			// Members are paired per line, separated by a bar. For four members A, B, C and D the
			// span holds "A | B<br/>C | D"; for three it holds "A | B<br/>C". With no members the
			// span stays empty.
			StringBuilder text = new StringBuilder(
					"<html><span style=\"font-size: 8px; color: #6D6D6F; white-space: nowrap;\">"
			);
			int i = 0;
			for (NavigationCardConfiguration configuration : _configurations) {
				if (i != 0 && i % 2 == 0) {
					text.append("<br/>");
				}
				if (i % 2 == 1) {
					text.append(" | ");
				}
				text.append(configuration.getText());
				i += 1;
			}
			text.append("</span></html>");
			return text.toString();
		}
	}

	@Override
	public JRegister getComponent() {
		// The register is created on first request. Before that, add, insert and remove only
		// change the list, and this loop then wraps all current members at once.
		if (_register == null) {
			_register = new JRegister();
			for (NavigationCardConfiguration cardConfiguration : _configurations) {
				final DelegatingRegisterCardConfiguration registerCardConfiguration
						= new DelegatingRegisterCardConfiguration(cardConfiguration);
				_register.add(registerCardConfiguration);
			}
		}
		return _register;
	}

	@Override
	public void setContext(final NavigationCardContext navigationCardContext) {
		// Kontext wird ignoriert.
	}

	@Override
	public <T> T getAspect(AspectType<T> aspect) {
		// The combination's own aspects win. Other types are looked up in the member only when
		// there is exactly one; otherwise the result is null.
		final T result = _aspects.get(aspect);
		if (result != null) {
			return result;
		} else if (_configurations.size() == 1) {
			return _configurations.get(0).getAspect(aspect);
		} else {
			return null;
		}
	}

	@Override
	public List<RegisterCardContext> getSubItems() {
		// Calling getComponent makes sure the register, and with it the contexts, exists before
		// they are listed.
		return Collections.unmodifiableList(getComponent().getContexts());
	}

	@Override
	public boolean dispatchAccept(final TransferEvent transferEvent) {
		final NavigationCardConfiguration cardConfiguration = configurationForLocation(transferEvent.getLocation());
		if (cardConfiguration != null) {
			TransferDispatching transferDispatching = cardConfiguration.getAspect(TransferDispatching.TYPE);
			if (transferDispatching != null) {
				return transferDispatching.dispatchAccept(transferEvent);
			}
		}
		return false;
	}

	@Override
	public boolean dispatchConsume(final TransferEvent transferEvent) {
		final NavigationCardConfiguration cardConfiguration = configurationForLocation(transferEvent.getLocation());
		if (cardConfiguration != null) {
			TransferDispatching transferDispatching = cardConfiguration.getAspect(TransferDispatching.TYPE);
			if (transferDispatching != null) {
				return transferDispatching.dispatchConsume(transferEvent);
			}
		}
		return false;
	}

	@Override
	public boolean dispatchHasLock() {
		// Meldet immer eine gesetzte Sperre.
		return true;
	}

	@Override
	public void dispatchSetLock(final boolean lock) {
		// Sperre wird nicht weitergereicht.
	}

	// A single member receives every location. Otherwise the point selects a 14-pixel cell in the
	// 2x2 grid, with x or y of 14 still counted as the first column or row. For example, (20, 5)
	// gives column 1, row 0 and index 1. With three members, (20, 20) gives index 3 and the result
	// is null.
	NavigationCardConfiguration configurationForLocation(final Point point) {
		if (getConfigurations().size() == 1) {
			return getConfigurations().get(0);
		} else {
			int colCount = 2;
			int rowCount = 2;
			final int col = point.x > 14 ? 1 : 0;
			final int row = point.y > 14 ? 1 : 0;
			final int index = row * 2 + col;
			if (getConfigurations().size() > index) {
				return getConfigurations().get(index);
			} else {
				return null;
			}
		}
	}
}
