/*
 * Builds a panel, created on first request, for editing the Content2Params of a temporary filter
 * on the content settings' template. It reuses the params of an existing filter, or else creates
 * TemporaryContent2Params from the store of the settings' content, falling back to the template's
 * store. A Content2ParamsView is filled with those params and with one virtual query chosen by
 * release mode. Apply stores the view into the params, replaces the settings' filter with a
 * TemporaryFilter wrapping them and signals the close handler; Discard and Escape only signal the
 * close handler.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore;

import de.galbevo.common.function.Generator;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.sitestore.Content2Params;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.agency.ContentSettingsAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.swing.common.Content2ParamsView;
import de.galbevo.or.Session;
import de.galbevo.or.impl.SelectImpl;
import de.galbevo.or.query.LessThan;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.KeyValue;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class TemporaryFilterSelector {
	private final ViewContext _context;
	private final ContentSettingsAgent.ContentSettings _settings;

	private SignalListener _closeHandler;
	private JPanel _component;

	TemporaryFilterSelector(ViewContext context, ContentSettingsAgent.ContentSettings settings) {
		_context = context;
		_settings = settings;
	}

	public void setCloseHandler(SignalListener signalListener) {
		_closeHandler = signalListener;
	}

	public JComponent getComponent() {
		if (_component == null) {
			final LocalizationAgent localizationAgent = _context.requireSpecialist(LocalizationAgent.TYPE);

			// Holder the anonymous apply listener can capture as final; its value is settled
			// before the view is built.
			final AtomicReference<Content2Params> content2Params = new AtomicReference<Content2Params>();
			final ContentSettingsAgent.ContentSettings.Filter filter = _settings.getFilter();
			content2Params.set(filter != null ? filter.getParams() : null);

			final TableTemplate template = _settings.getTemplate();

			// No existing filter params: fresh params are made, using the content's store if there
			// is content, else the template's store.
			if (content2Params.get() == null) {
				IDProvider paramsOwner = _settings.getContent();
				if (paramsOwner == null) {
					paramsOwner = template;
				}
				content2Params.set(new TemporaryContent2Params(paramsOwner.getStore(), template));
			}

			_component = new JPanel(new BorderLayout(0, 0));

			final ActionListener cancelAction = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (_closeHandler != null) {
						_closeHandler.onEvent();
					}
				}
			};
			// Escape runs the same action as the Discard button while focus is inside the panel.
			_component.registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

			// The view receives these virtual queries next to the params.
			final VirtualQuery[] virtualQueries = createVirtualQueries();
			final Content2ParamsView content2ParamsView = new Content2ParamsView(
					content2Params.get(),
					_context,
					Store.Type.CONTENTSTORE,
					_settings.isRelease(),
					virtualQueries);
			_component.add(content2ParamsView.getComponent(), BorderLayout.CENTER);

			// The view is prepared and filled from the params before it is enabled for editing.
			content2ParamsView.onBeforeLoad();
			content2ParamsView.load();
			content2ParamsView.setEnabled(true);

			final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
			buttons.setBorder(BorderFactory.createEmptyBorder(0, 20, 20, 15));
			final JButton ok = new JButton(localizationAgent.getMessage("global_Apply"));
			ok.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Stored before setFilter so the new filter wraps params that already hold the
					// view's edits.
					content2ParamsView.store();
					_settings.setFilter(new TemporaryFilter(content2Params.get()));
					if (_closeHandler != null) {
						_closeHandler.onEvent();
					}
				}
			});
			buttons.add(ok);
			final JButton cancel = new JButton(localizationAgent.getMessage("fs-resource.global_Discard"));
			cancel.addActionListener(cancelAction);
			buttons.add(cancel);

			_component.add(buttons, BorderLayout.SOUTH);
		}
		return _component;
	}

	/**
	 * Returns one query over the template's entity type. In release mode it is titled
	 * released/deleted, constrained to FS_VALID_TO below Long.MAX_VALUE, and on a temporal schema
	 * gets a key value generator; otherwise it is titled not released, constrained to
	 * FS_RELEASE_TO below Long.MAX_VALUE, with no generator.
	 */
	private VirtualQuery[] createVirtualQueries() {
		final LocalizationAgent localizationAgent = _context.requireSpecialist(LocalizationAgent.TYPE);

		final TableTemplate template = _settings.getTemplate();
		final Select select = new SelectImpl(template.getEntityType().getName());

		final String displayName;
		// Stays null unless release mode finds a temporal schema.
		Generator<Set<KeyValue>> keyValuesGenerator = null;
		if (_settings.isRelease()) {
			displayName = localizationAgent.getMessage("fs-resource.fs.ui.views.swing.contentstore.TemporaryFilterSelector_VirtualQuery_ReleasedDeleted");
			select.setConstraint(new LessThan("FS_VALID_TO", Long.MAX_VALUE));

			final Schema schema = template.getSchema();
			if (schema.getSession().getSchema().isTemporal()) {
				// Deferred: the session from getSession(true) is obtained and queried for
				// released-deleted keys only when invoke is called.
				keyValuesGenerator = new Generator<Set<KeyValue>>() {
					@Override
					public Set<KeyValue> invoke() {
						final Session session = schema.getSession(true);
						return session.getReleasedDeleted(template.getEntityType().getName());
					}
				};
			}
		} else {
			displayName = localizationAgent.getMessage("fs-resource.fs.ui.views.swing.contentstore.TemporaryFilterSelector_VirtualQuery_NotReleased");
			select.setConstraint(new LessThan("FS_RELEASE_TO", Long.MAX_VALUE));
		}

		final VirtualQuery virtualQuery = new VirtualQuery(template, displayName, select, keyValuesGenerator);
		return new VirtualQuery[]{virtualQuery};
	}

	/**
	 * Wraps the chosen params; a key universe comes only from TemporaryContent2Params and is null
	 * for any other params.
	 */
	private static class TemporaryFilter implements ContentSettingsAgent.ContentSettings.Filter {
		private final Content2Params _params;

		TemporaryFilter(Content2Params params) {
			_params = params;
		}

		@Override
		public Content2Params getParams() {
			return _params;
		}

		@Override
		public Set<KeyValue> getKeyUniverse() {
			if (_params instanceof TemporaryContent2Params) {
				final TemporaryContent2Params temp = (TemporaryContent2Params) _params;
				return temp.getKeyUniverse();
			}
			return null;
		}
	}
}
