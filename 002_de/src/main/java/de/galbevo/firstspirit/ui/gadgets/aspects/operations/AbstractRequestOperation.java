/*
 * Holds the configuration of a message request (title, kind, answers and initial answer) for
 * subclasses, which supply the four standard answer labels and read the state back through the
 * protected getters. The yes, no, ok and cancel answers are each created once on first use and
 * added at most once, while addAnswer adds a new answer on every call. getAnswers supplies default
 * answers when none were added.
 */
package de.galbevo.firstspirit.ui.gadgets.aspects.operations;

import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Parent for {@linkplain de.galbevo.firstspirit.ui.operations.RequestOperation}-Implementations that handles the answer-related
 * methods in a central location, reducing code duplication.
 */
public abstract class AbstractRequestOperation implements de.galbevo.firstspirit.ui.operations.RequestOperation {

	/**
	 * Keeps insertion order, which is the order getAnswers returns.
	 */
	private final LinkedList<AnswerImpl> _answers;

	private String _title;

	private AnswerImpl _yes;

	private AnswerImpl _no;

	private AnswerImpl _ok;

	private AnswerImpl _cancel;

	private Answer _initialAnswer;

	private Kind _kind;

	private final SpecialistsBroker _broker;

	protected AbstractRequestOperation(final SpecialistsBroker broker) {
		_broker = broker;
		_answers = new LinkedList<AnswerImpl>();
		// INFO is the default, so an operation with no answers added shows a single OK answer.
		_kind = Kind.INFO;
	}

	protected final SpecialistsBroker getBroker() {
		return _broker;
	}

	@Override
	public final void setTitle(final String title) {
		_title = title;
	}

	protected final String getTitle() {
		return _title;
	}

	@Override
	public final void setKind(final Kind kind) {
		_kind = kind;
	}

	protected final Kind getKind() {
		return _kind;
	}

	@Override
	public final Answer addAnswer(final String label) {
		// No duplicate check: two calls with the same label add two distinct answers.
		AnswerImpl answer = new AnswerImpl(label);
		_answers.add(answer);
		return answer;
	}

	@Override
	public final Answer addYes() {
		return addUnique(getYesAnswer());
	}

	protected final AnswerImpl getYesAnswer() {
		// Reusing one instance per standard answer lets addUnique detect repeats; AnswerImpl does
		// not override equals, so contains compares identity.
		if (_yes == null) {
			_yes = new AnswerImpl(getYesLabel());
		}

		return _yes;
	}

	protected abstract String getYesLabel();

	@Override
	public final Answer addNo() {
		return addUnique(getNoAnswer());
	}

	protected final AnswerImpl getNoAnswer() {
		if (_no == null) {
			_no = new AnswerImpl(getNoLabel());
		}

		return _no;
	}

	protected abstract String getNoLabel();

	@Override
	public final Answer addOk() {
		return addUnique(getOkAnswer());
	}

	protected final AnswerImpl getOkAnswer() {
		if (_ok == null) {
			_ok = new AnswerImpl(getOkLabel());
		}

		return _ok;
	}

	protected abstract String getOkLabel();

	@Override
	public final Answer addCancel() {
		return addUnique(getCancelAnswer());
	}

	protected final AnswerImpl getCancelAnswer() {
		if (_cancel == null) {
			_cancel = new AnswerImpl(getCancelLabel());
		}

		return _cancel;
	}

	protected abstract String getCancelLabel();

	private Answer addUnique(final AnswerImpl answer) {
		// Calling addYes twice adds the answer once and returns the same instance both times.
		if (!_answers.contains(answer)) {
			_answers.add(answer);
		}

		return answer;
	}

	protected final Answer getInitialAnswer() {
		return _initialAnswer;
	}

	@Override
	public final void setInitialAnswer(final Answer answer) {
		// Not checked against the answers that were added.
		_initialAnswer = answer;
	}

	protected final List<AnswerImpl> getAnswers() {
		// With no answers added, INFO and ERROR get [OK] and QUESTION gets [OK, Cancel], while any
		// other kind gets the empty list. These defaults are fixed-size lists that are not stored
		// in _answers; otherwise the live list is returned.
		if (_answers.isEmpty()) {
			switch (_kind) {
				case INFO:
				case ERROR:
					return Arrays.asList(getOkAnswer());
				case QUESTION:
					return Arrays.asList(getOkAnswer(), getCancelAnswer());
				default:
					// No implicit answers
			}
		}

		return _answers;
	}

	/**
	 * An implementation of <tt>RequestOperation.Answer</tt>.
	 */
	protected static final class AnswerImpl implements Answer {
		private final String _label;

		AnswerImpl(final String label) {
			_label = label;
		}

		public String getLabel() {
			return _label;
		}
	}
}
