package de.galbevo.firstspirit.ui.gadgets.aspects.operations;

import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Collects title, kind and answers for a request dialog; subclasses supply the localized standard
 * labels.
 */
public abstract class AbstractRequestOperation implements de.galbevo.firstspirit.ui.operations.RequestOperation
{
    /**
     * Answers in the order they were added; addUnique keeps each standard answer at most once.
     */
    private final LinkedList<AnswerImpl> _answers;
    private String _title;
    private AnswerImpl _yes;
    private AnswerImpl _no;
    private AnswerImpl _ok;
    private AnswerImpl _cancel;
    private de.galbevo.firstspirit.ui.operations.RequestOperation.Answer _initialAnswer;
    private Kind _kind;

    private final SpecialistsBroker _broker;

    protected AbstractRequestOperation(final SpecialistsBroker broker)
    {
        _broker = broker;

        _answers = new LinkedList<AnswerImpl>();
        // Defaults to INFO, so with no answers added the dialog shows a single Ok.
        _kind = Kind.INFO;
    }

    protected final SpecialistsBroker getBroker()
    {
        return _broker;
    }

    public final void setTitle(final String title)
    {
        _title = title;
    }

    protected final String getTitle()
    {
        return _title;
    }

    public final void setKind(Kind kind)
    {
        _kind = kind;
    }

    protected final Kind getKind()
    {
        return _kind;
    }

    /**
     * Free answers are always appended, so the same label added twice gives two separate answers.
     */
    public final de.galbevo.firstspirit.ui.operations.RequestOperation.Answer addAnswer(final String label)
    {
        final AnswerImpl answer = new AnswerImpl(label);
        _answers.add(answer);
        return answer;
    }

    public final de.galbevo.firstspirit.ui.operations.RequestOperation.Answer addYes()
    {
        // Adding Yes again returns the same instance and does not add it a second time.
        return addUnique(getYesAnswer());
    }

    /**
     * Created lazily and cached, so getYesLabel runs at most once and identity comparisons stay
     * valid.
     */
    protected final AnswerImpl getYesAnswer()
    {
        if (_yes == null) {
            _yes = new AnswerImpl(getYesLabel());
        }
        return _yes;
    }

    /**
     * Returns the text to use for Yes answers. Invoked at most once.
     * @return The text to use for Yes answers. Must never be {@code null}.
     */
    protected abstract String getYesLabel();

    public final de.galbevo.firstspirit.ui.operations.RequestOperation.Answer addNo()
    {
        return addUnique(getNoAnswer());
    }

    /**
     * Lazily created and cached like the Yes answer.
     */
    protected final AnswerImpl getNoAnswer()
    {
        if (_no == null) {
            _no = new AnswerImpl(getNoLabel());
        }
        return _no;
    }

    /**
     * Returns the text to use for No answers. Invoked at most once.
     * @return The text to use for No answers. Must never be {@code null}.
     */
    protected abstract String getNoLabel();

    public final de.galbevo.firstspirit.ui.operations.RequestOperation.Answer addOk()
    {
        return addUnique(getOkAnswer());
    }

    /**
     * Also used for the default answers, so it may be created without addOk being called.
     */
    protected final AnswerImpl getOkAnswer()
    {
        if (_ok == null) {
            _ok = new AnswerImpl(getOkLabel());
        }
        return _ok;
    }

    /**
     * Returns the text to use for Ok answers. Invoked at most once.
     * @return The text to use for Ok answers. Must never be {@code null}.
     */
    protected abstract String getOkLabel();

    public final de.galbevo.firstspirit.ui.operations.RequestOperation.Answer addCancel()
    {
        return addUnique(getCancelAnswer());
    }

    /**
     * Also used as the second default answer for QUESTION.
     */
    protected final AnswerImpl getCancelAnswer()
    {
        if (_cancel == null) {
            _cancel = new AnswerImpl(getCancelLabel());
        }
        return _cancel;
    }

    /**
     * Returns the text to use for Cancel answers. Invoked at most once.
     * @return The text to use for Cancel answers. Must never be {@code null}.
     */
    protected abstract String getCancelLabel();

    /**
     * AnswerImpl does not override equals, so contains checks identity; this works only because
     * the standard answers are cached.
     */
    private de.galbevo.firstspirit.ui.operations.RequestOperation.Answer addUnique(final AnswerImpl answer)
    {
        if (!_answers.contains(answer)) {
            _answers.add(answer);
        }
        return answer;
    }

    /**
     * Null unless set; the initial answer is not checked against the list of answers.
     */
    protected final de.galbevo.firstspirit.ui.operations.RequestOperation.Answer getInitialAnswer()
    {
        return _initialAnswer;
    }

    public final void setInitialAnswer(final de.galbevo.firstspirit.ui.operations.RequestOperation.Answer answer)
    {
        _initialAnswer = answer;
    }

    /**
     * Returns the list of added answers, or default answers for the current kind
     * if none were added.
     * @return the list of answers
     */
    protected final List<AnswerImpl> getAnswers()
    {
        // Defaults are built on each call and never stored, so a later addAnswer still replaces
        // them.
        if (_answers.isEmpty()) {
            switch (_kind)
            {
                case INFO:
                case WARN:
                case ERROR:
                    // Arrays.asList gives a fixed-size list; callers must not add to it.
                    return Arrays.asList(getOkAnswer());
                case QUESTION:
                    return Arrays.asList(getOkAnswer(), getCancelAnswer());
            }
        }
        // Returns the live internal list when answers were added, and also when a null kind
        // matches no case.
        return _answers;
    }

    /**
     * Plain label holder; its equality is identity.
     */
    protected final static class AnswerImpl implements Answer
    {
        private final String _label;

        AnswerImpl(final String label)
        {
            _label = label;
        }

        @Override
        public String getLabel()
        {
            return _label;
        }
    }
}
