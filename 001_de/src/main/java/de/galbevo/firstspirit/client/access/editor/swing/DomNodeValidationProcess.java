package de.galbevo.firstspirit.client.access.editor.swing;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.value.DefaultDomNode;
import de.galbevo.firstspirit.access.editor.value.DomNode;
import de.galbevo.firstspirit.access.editor.value.DomNodeRootFactory;
import de.galbevo.firstspirit.access.editor.value.ProblemReporter;
import de.galbevo.firstspirit.client.access.editor.swing.dom.JalneViaPane;
import de.galbevo.firstspirit.client.access.editor.swing.dom.DomNodeChecker;
import de.galbevo.firstspirit.client.access.editor.swing.dom.Signal;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.StatefulProblem;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Validation process for JalneVia components.
 *
 */
public class DomNodeValidationProcess implements DomNodeChecker {

  private final DomNodeRootFactory _rootBuilder;
  private final boolean _release;
  private final Set<StatefulProblem> _problems;
  /**
   * Starts true, so the first getProblems call always validates.
   */
  private final AtomicBoolean _invalid;

  /**
   * Create a new instance with the given root factory and release flag.
   *
   * @param rootBuilder node root builder instance
   * @param release     flag passed to report methods on nodes for load/release decision
   */
  public DomNodeValidationProcess(final DomNodeRootFactory rootBuilder, final boolean release) {
    _rootBuilder = rootBuilder;
    _release = release;
    _problems = new HashSet<StatefulProblem>();
    _invalid = new AtomicBoolean(true);
  }

  /**
   * Return readonly set of native problem representations, revalidating if invalidated.
   * @param editorPane  reference document holder
   * @param language    language used to build the node root
   * @return native problem set
   */
  public Set<StatefulProblem> getProblems(final JalneViaPane editorPane, final Language language) {
    // Only one caller wins the reset and revalidates; the others may see the set while it is being
    // rebuilt.
    if (_invalid.compareAndSet(true, false)) {
      validate(editorPane, language, _problems);
    }

    return Collections.unmodifiableSet(_problems);
  }

  private void validate(final JalneViaPane editorPane, final Language language, final Set<StatefulProblem> problems) {
    // start validation process from root, report by including children (include sub-trees)
    // if any error is reported, this will be used to render an indicator on the tree elements
    problems.clear();
    editorPane.clearSignals();

    final DefaultDomNode root = _rootBuilder.getRoot(editorPane.getDocument().getDocumentElement(), language, _release);
    
    // iterate reporters (nodes that want to report problems)
    for (final DomNode node : root.getChildren(true)) {
      if (node instanceof ProblemReporter) {
        final ProblemReporter reporter = (ProblemReporter) node;
        final Map<ValueState, ProblemReporter.Problem> nodeProblems = reporter.reportProblems(_release);

        // Each node yields at most one problem per state, as the map is keyed by ValueState.
        for (final Map.Entry<ValueState, ProblemReporter.Problem> entry : nodeProblems.entrySet()) {
          final ProblemReporter.Problem report = entry.getValue();
          final StatefulProblem problem = new StatefulProblem(report.getMessageCode(), entry.getKey());
          for (final Map.Entry<String, Object> context : report.getMessageContext().entrySet()) {
            problem.putContext(context.getKey(), context.getValue());
          }
          problems.add(problem);
        }

        // errors take precedence over warnings
        if (nodeProblems.containsKey(ValueState.ERROR)) {
          editorPane.addSignal(reporter.getNode(), Signal.ERROR);
        } else if (nodeProblems.containsKey(ValueState.WARN)) {
          editorPane.addSignal(reporter.getNode(), Signal.WARN);
        }
      }
    }
  }

  @Override
  public void invalidate() {
    _invalid.set(true);
  }
}
