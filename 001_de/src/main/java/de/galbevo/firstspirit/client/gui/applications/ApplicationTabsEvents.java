/*
 * Turns tab requests into action events. Each static method looks up the ActionProcessor through
 * LookUp on every call, wraps its arguments in a payload and processes a DefaultActionEvent of the
 * matching type. Open carries the configuration, a select flag, a position and a license register
 * status, and Close carries only the configuration. Selection and content changes pass a
 * TabContext or a TabContentStateChange. Nothing here changes tab state itself; that happens only
 * where the processor handles these events.
 */
package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.DefaultActionEvent;
import de.galbevo.common.base.control.DoneCallback;
import de.galbevo.firstspirit.client.gui.tabbing.TabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.TabContentStateChange;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.manager.ClientApplicationManager;

/**
 * Container for Action Events regarding the application.
 */
public class ApplicationTabsEvents {
	public static final ActionEventType ADD_APPLICATION = new ActionEventType("addApplication");
	public static final ActionEventType OPEN_APPLICATION = new ActionEventType("openApplication");
	public static final ActionEventType CLOSE_APPLICATION = new ActionEventType("closeApplication");
	public static final ActionEventType SELECT_APPLICATION = new ActionEventType("selectApplication");
	public static final ActionEventType TAB_CONTENT_CHANGED = new ActionEventType("appTabContentChanged");

	public static void openApplication(final TabConfiguration configuration, final boolean select) {
		// Shortest form, with no register status and no callback; the cast picks the overload that
		// takes a status.
		openApplication(configuration , select, (ClientApplicationManager.AppTabRegisterStatus)null);
	}

	public static void openApplication(final TabConfiguration configuration, final boolean select, final ClientApplicationManager.AppTabRegisterStatus status) {
		// The cast to DoneCallback selects the private four-argument overload, which fills in
		// position -1.
		openApplication(configuration , select, status, (DoneCallback)null);
	}

	/**
	 * The only overload with an explicit position; the callback is handed to process together with
	 * the event.
	 */
	public static void openApplication(final TabConfiguration configuration, final boolean select, final int position, final ClientApplicationManager.AppTabRegisterStatus status, final DoneCallback callBack) {
		final ActionProcessor processor = LookUp.getNotNull(ActionProcessor.class);
		processor.process( new DefaultActionEvent(OPEN_APPLICATION, new Open(configuration, select, position, status)), callBack);
	}

	private static void openApplication(final TabConfiguration configuration, final boolean select, final ClientApplicationManager.AppTabRegisterStatus status, final DoneCallback callBack) {
		final ActionProcessor processor = LookUp.getNotNull(ActionProcessor.class);
		// Fixed position -1 for every open request that gives no position.
		processor.process( new DefaultActionEvent(OPEN_APPLICATION, new Open(configuration, select, -1, status)), callBack);
	}

	public static void selectTab(final TabContext context) {
		final ActionProcessor processor = LookUp.getNotNull(ActionProcessor.class);
		// Sent without a callback; the context identifies the tab to select.
		processor.process(new DefaultActionEvent(SELECT_APPLICATION, context));
	}

	public static void closeApplication(final TabConfiguration configuration) {
		final ActionProcessor processor = LookUp.getNotNull(ActionProcessor.class);
		processor.process(new DefaultActionEvent(CLOSE_APPLICATION, new Close(configuration)));
	}

	public static void notifyTabContentChanged(final TabContext context, final Object change) {
		final ActionProcessor processor = LookUp.getNotNull(ActionProcessor.class);
		// The change object is passed through untyped inside the TabContentStateChange.
		processor.process(new DefaultActionEvent(TAB_CONTENT_CHANGED, new TabContentStateChange(context, change)));
	}

	/**
	 * Action to open an application in a new tab.
	 */
	public static class Open {
		private final TabConfiguration _configuration;
		private final boolean _select;
		private final int _position;
		private final ClientApplicationManager.AppTabRegisterStatus _status;

		/**
		 * Immutable payload of OPEN_APPLICATION; the status is null when the two- or
		 * three-argument openApplication overloads were used without one.
		 */
		public Open(final TabConfiguration configuration, final boolean select, final int position, final ClientApplicationManager.AppTabRegisterStatus status) {
			_configuration = configuration;
			_select = select;
			_position = position;
			_status = status;
		}

		public TabConfiguration getConfiguration() {
			return _configuration;
		}

		public boolean isSelect() {
			return _select;
		}

		public int getPosition() {
			return _position;
		}

		public ClientApplicationManager.AppTabRegisterStatus getStatus() {
			return _status;
		}
	}

	/**
	 * Action to close an open application tab.
	 */
	public static class Close {
		private final TabConfiguration _configuration;

		/**
		 * Immutable payload of CLOSE_APPLICATION.
		 */
		public Close(final TabConfiguration configuration) {
			_configuration = configuration;
		}

		public TabConfiguration getConfiguration() {
			return _configuration;
		}
	}
}
