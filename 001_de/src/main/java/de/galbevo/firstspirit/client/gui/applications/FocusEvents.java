/*
 * Defines the focus messages exchanged through an ActionDispatcher: a focus request, a focus
 * response and a follow-resistance flag, each carried as the data of a ViewStateActionEvent under
 * its own event type. Senders start with requestOn or respondTo and set options on the fluent
 * builders. Each builder's toEvent puts the collected settings into a Request or Response that
 * exposes only getters, and writes it to the trace log when tracing is on. Receivers register
 * through the enrol methods, which cast the event data back to the typed payload before calling
 * their ActionReceiver. The display-log helpers translate between a log mode and the two log
 * qualifiers.
 */
package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionDispatcher;
import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionReceiver;
import de.galbevo.common.base.control.CallerStack;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.client.CommandBindings;
import de.galbevo.firstspirit.client.EditorIdentifier;
import de.galbevo.firstspirit.client.ViewStateActionEvent;
import de.galbevo.firstspirit.client.gui.tree.Previewable;

import java.util.EnumSet;

public class FocusEvents
{
	/**
	 * Origin recorded in every Request and Response.
	 */
	public enum Source
	{
		EDITOR,
		PREVIEW,
		EXTERNAL
	}

	/**
	 * Flags carried as an EnumSet in a Request; in this class only the two display-log flags are
	 * read or written, by appendDisplayLog and extractDisplayLog.
	 */
	public enum Qualifier
	{
		REFRESH_PREVIEW,
		SHOW_EXTERNAL,
		TREAT_INTERNAL,
		ON_RELEASE,
		DISPLAY_LOG,
		DISPLAY_LOG_WITH_ERRORS,
		PREVIEW_ONLY,
		EDITOR_ONLY,
		INVALIDATE,
		MUST_FOLLOW,
		TRIGGER_PREVIEW
	}

	/**
	 * Launch options for previews. Each code is a distinct power of two, so several modes can be
	 * OR-ed into one int without overlap; for example, SINGLE_SIGN_ON and WEBEDIT give 2 | 8 = 10.
	 */
	public enum PreviewMode
	{
		SINGLE_SIGN_ON(2),
		FULL_QUALIFIED(4),
		WEBEDIT(8),
		WITHOUT_CONTEXTNAME(16);

		private final int _modeCode;

		private PreviewMode(int modeCode)
		{
			_modeCode = modeCode;
		}

		public int getModeCode()
		{
			return _modeCode;
		}
	}

	/**
	 * Class used as the logging key for the trace output of both builders.
	 */
	private static final Class<FocusEvents> LOGGER = FocusEvents.class;

	/**
	 * Event types under which the dispatcher routes requests, responses and follow-resistance
	 * flags; each enrol method registers on exactly one of them.
	 */
	public static final ActionEventType FOCUS_REQUEST = new ActionEventType("focusRequest");

	public static final ActionEventType FOCUS_RESPONSE = new ActionEventType("focusResponse");

	public static final ActionEventType FOLLOW_RESISTANCE = new ActionEventType("followResistance");


	public static RequestBuilder requestOn(EditorIdentifier focus, Source source)
	{
		return new RequestBuilder(focus, source);
	}

	public static ResponseBuilder respondTo(EditorIdentifier focus, Source source)
	{
		return new ResponseBuilder(focus, source);
	}

	/**
	 * Shortcut for a response event whose only setting is the focusable flag.
	 */
	public static ViewStateActionEvent respond(EditorIdentifier editorId, boolean canFocus, Source source)
	{
		return respondTo(editorId, source).focusable(canFocus).toEvent();
	}

	/**
	 * Wraps the flag directly as event data, without a builder, so receivers registered through
	 * enrolForFollowResistance get it as a Boolean.
	 */
	public static ViewStateActionEvent followResistance(boolean followResistance)
	{
		return new ViewStateActionEvent.Default(FOLLOW_RESISTANCE, followResistance);
	}

	// specialized enrollment

	public static <T> void enrolForRequest(ActionDispatcher<T> dispatcher, final ActionReceiver<T, Request> receiver)
	{
		// The unit casts the untyped event data to Request, so an event of this type that carries
		// other data fails with a ClassCastException when dispatched; the two enrol methods below
		// follow the same pattern.
		ActionDispatcher.Unit<T> unit = new ActionDispatcher.Unit<T>()
		{
			@Override
			public T onAction(ActionProcess process, ActionEvent event)
			{
				return receiver.onAction(process, ((Request) event.getData()));
			}
		};
		dispatcher.register(FOCUS_REQUEST, unit);
	}

	public static <T> void enrolForResponse(ActionDispatcher<T> dispatcher, final ActionReceiver<T, Response> receiver)
	{
		ActionDispatcher.Unit<T> unit = new ActionDispatcher.Unit<T>()
		{
			@Override
			public T onAction(ActionProcess process, ActionEvent event)
			{
				return receiver.onAction(process, ((Response) event.getData()));
			}
		};
		dispatcher.register(FOCUS_RESPONSE, unit);
	}

	public static <T> void enrolForFollowResistance(ActionDispatcher<T> dispatcher, final ActionReceiver<T, Boolean> receiver)
	{
		ActionDispatcher.Unit<T> unit = new ActionDispatcher.Unit<T>()
		{
			@Override
			public T onAction(ActionProcess process, ActionEvent event)
			{
				return receiver.onAction(process, ((Boolean) event.getData()));
			}
		};
		dispatcher.register(FOLLOW_RESISTANCE, unit);
	}

	/**
	 * Adds at most one qualifier, in place, so the set must be mutable; any mode other than ALL or
	 * ERROR, such as NONE, leaves the set unchanged.
	 */
	public static void appendDisplayLog(EnumSet<Qualifier> qualifiers, Previewable.DisplayLogMode logMode)
	{
		switch (logMode)
		{
			case ALL:
				qualifiers.add(Qualifier.DISPLAY_LOG);
				break;
			case ERROR:
				qualifiers.add(Qualifier.DISPLAY_LOG_WITH_ERRORS);
				break;
		}
	}

	/**
	 * Inverse of appendDisplayLog. ERROR is checked first, so a set holding both log qualifiers
	 * yields ERROR, and a set holding neither yields NONE.
	 */
	public static Previewable.DisplayLogMode extractDisplayLog(EnumSet<Qualifier> qualifiers)
	{
		if (qualifiers.contains(Qualifier.DISPLAY_LOG_WITH_ERRORS))
			return Previewable.DisplayLogMode.ERROR;
		if (qualifiers.contains(Qualifier.DISPLAY_LOG))
			return Previewable.DisplayLogMode.ALL;
		return Previewable.DisplayLogMode.NONE;
	}

	/**
	 * Payload of a FOCUS_REQUEST event. It can only be built through RequestBuilder because the
	 * constructor is private, and it offers no setters.
	 */
	public static class Request
	{
		private final EditorIdentifier _editorId;
		private final Source _source;
		private boolean _hasGainedFocus;
		private Object _tabKey;
		private EnumSet<PreviewMode> _modes;

		private EnumSet<Qualifier> _qualifiers;
		private CommandBindings _bindings;
		private final boolean _demandElement;
		private final boolean _doNotDiscard;
		private final boolean _lock;
		private final boolean _newTab;
		private final boolean _retainRevision;

		/**
		 * @param editorId The identifier to focus on or <code>null</code>
		 * @param source who issued this request
		 * @param modes optional modes for launching previews
		 * @param qualifiers optional qualifiers
		 * @param bindings specific command bindings or <code>null</code>
		 */
		private Request(EditorIdentifier editorId, Source source, boolean gainedFocus, boolean demandElement,
			Object tabKey, EnumSet<PreviewMode> modes, EnumSet<Qualifier> qualifiers, CommandBindings bindings,
			boolean doNotDiscard, boolean lock, boolean newTab, boolean retainRevision
		)
		{
			_editorId = editorId;
			_source = source;
			_demandElement = demandElement;
			_bindings = bindings;
			_hasGainedFocus = gainedFocus;
			_modes = modes;
			_qualifiers = qualifiers;
			_tabKey = tabKey;
			_doNotDiscard = doNotDiscard;
			_lock = lock;
			_newTab = newTab;
			_retainRevision = retainRevision;
		}

		public EditorIdentifier getEditorId()
		{
			return _editorId;
		}

		public boolean hasGainedFocus()
		{
			return _hasGainedFocus;
		}

		public boolean isNewTab()
		{
			return _newTab;
		}

		public boolean requestsLock()
		{
			return _lock;
		}

		public boolean demandsElement()
		{
			return _demandElement;
		}

		public boolean mustNotBeDiscarded()
		{
			return _doNotDiscard;
		}

		public boolean shouldRetainRevision() { return _retainRevision; }

		public Source getSource()
		{
			return _source;
		}

		public Object getTabKey()
		{
			return _tabKey;
		}

		/**
		 * When no qualifiers were given, each call returns a new empty set, so adding to it does
		 * not change the request; otherwise the set passed to the builder is returned.
		 */
		public EnumSet<Qualifier> getQualifiers()
		{
			return (_qualifiers == null) ? EnumSet.noneOf(Qualifier.class) : _qualifiers;
		}

		public CommandBindings getBindings()
		{
			// When no bindings were given, each call falls back to bindings created by
			// CommandBindings.browser().create().
			return _bindings == null ? CommandBindings.browser().create() : _bindings;
		}

		public EnumSet<PreviewMode> getModes()
		{
			return _modes == null ? (EnumSet.noneOf(PreviewMode.class)) : _modes;
		}

		/**
		 * Lists the element, source, gain flag, both sets and the bindings; the tab key and the
		 * element-demand, discard, lock, new-tab and revision flags are left out.
		 */
		public String toDebugString()
		{
			StringBuilder builder = new StringBuilder("FE.Request{");
			builder.append("element=").append(_editorId == null ? null : _editorId.toDebugString());
			builder.append("; source=").append(_source);
			builder.append("; gain=").append(_hasGainedFocus);
			builder.append("; qualifiers=").append(_qualifiers);
			builder.append("; modes=").append(_modes);
			builder.append("; bindings=").append(_bindings);
			builder.append('}');
			return builder.toString();
		}

		/**
		 * Two requests count as the same when the editor, source and gained-focus flag match; the
		 * tab key, modes, qualifiers, bindings and the other boolean options are ignored.
		 */
		public boolean sameAs(Request other)
		{
			return Objects.equal(_editorId, other._editorId) && Objects.equal(_source, other._source)
				&& _hasGainedFocus == other._hasGainedFocus;
		}
	}

	/**
	 * Payload of a FOCUS_RESPONSE event, telling receivers whether the named editor can take
	 * focus.
	 */
	public static class Response
	{
		private final EditorIdentifier _focus;
		private final Source _source;
		private final boolean _focusable;
		private final CallerStack _callerStack;

		/**
		 * @param focus the focused editor
		 * @param source the source of request
		 * @param focusable whether the focused editor can receive focus
		 */
		public Response(EditorIdentifier focus, Source source, boolean focusable)
		{
			_focus = focus;
			_focusable = focusable;
			_source = source;
			_callerStack = new CallerStack();
		}

		public EditorIdentifier getEditorId()
		{
			return _focus;
		}

		public boolean isFocusable()
		{
			return _focusable;
		}

		public Source getSource()
		{
			return _source;
		}

		public String toDebugString()
		{
			StringBuilder builder = new StringBuilder("FE.Response{");
			builder.append("element=").append(_focus == null ? null : _focus.toDebugString());
			builder.append("; can=").append(_focusable);
			// The source is appended only when present, unlike in Request's debug string.
			if (_source != null)
				builder.append("; source=").append(_source);
			builder.append('}');
			return builder.toString();
		}
	}

	/**
	 * Collects request settings in any order. Each option method can only switch its option on,
	 * and sets and bindings that are never given stay null until Request's getters substitute
	 * defaults.
	 */
	public static final class RequestBuilder
	{
		private final EditorIdentifier _focus;
		private final Source _source;
		private boolean _gainedFocus;
		private boolean _demandElement;
		private Object _tabKey;
		private EnumSet<PreviewMode> _modes;
		private EnumSet<Qualifier> _qualifiers;
		private CommandBindings _bindings;
		private boolean  _doNotDiscard;
		private boolean _lock;
		private boolean _newTab;
		private boolean _retainRevision;

		private RequestBuilder(EditorIdentifier focus, Source source)
		{
			_focus = focus;
			_source = source;
		}

		public RequestBuilder focus(boolean gained)
		{
			_gainedFocus = gained;
			return this;
		}

		public RequestBuilder demandElement()
		{
			_demandElement = true;
			return this;
		}

		public RequestBuilder tab(Object tabKey)
		{
			_tabKey = tabKey;
			return this;
		}

		public RequestBuilder bindings(CommandBindings bindings)
		{
			_bindings = bindings;
			return this;
		}

		public RequestBuilder modes(EnumSet<PreviewMode> modes)
		{
			_modes = modes;
			return this;
		}

		public RequestBuilder qualifiers(EnumSet<Qualifier> qualifiers)
		{
			_qualifiers = qualifiers;
			return this;
		}

		/**
		 * May be called more than once; each call builds a new Request that shares the same set
		 * and bindings references.
		 */
		public ViewStateActionEvent toEvent()
		{
			Request request = new Request(_focus, _source, _gainedFocus, _demandElement, _tabKey, _modes, _qualifiers,
				_bindings, _doNotDiscard, _lock, _newTab, _retainRevision
			);

			// The check keeps the debug string from being built when tracing is off.
			if(Logging.isTraceEnabled(LOGGER))
				Logging.logTrace(request.toDebugString(), LOGGER);

			return new ViewStateActionEvent.Default(FOCUS_REQUEST, request);
		}

		public RequestBuilder doNotDiscard()
		{
			_doNotDiscard = true;
			return this;
		}

		public RequestBuilder lock()
		{
			_lock = true;
			return this;
		}

		public RequestBuilder newTab()
		{
			_newTab = true;
			return this;
		}

		public RequestBuilder retainRevision()
		{
			_retainRevision = true;
			return this;
		}
	}

	/**
	 * focusable starts as false, so a response built without calling focusable reports the editor
	 * as not focusable.
	 */
	public static final class ResponseBuilder
	{
		private EditorIdentifier _focus;
		private Source _source;
		private boolean _focusable;


		private ResponseBuilder(EditorIdentifier focus, Source source)
		{
			_focus = focus;
			_source = source;
		}

		public ResponseBuilder focusable(boolean canFocus)
		{
			_focusable = canFocus;
			return this;
		}

		public ViewStateActionEvent toEvent()
		{
			Response response = new Response(_focus, _source, _focusable);

			if(Logging.isTraceEnabled(LOGGER))
				Logging.logTrace(response.toDebugString(), LOGGER);

			return new ViewStateActionEvent.Default(FOCUS_RESPONSE, response);
		}
	}
}
