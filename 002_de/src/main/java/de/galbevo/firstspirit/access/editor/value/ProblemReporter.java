package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.firstspirit.ui.gadgets.ValueState;

import java.util.Map;

import org.w3c.dom.Node;

/**
 * 
 * A <em>ProblemReporter</em> reports the problems regarding a {@link Node}. The
 * {@link Node} represents data (e.g. an input field on the GUI) and a
 * <em>ProblemReporter</em> reports the problems regarding the user input.
 * 
 */
public interface ProblemReporter {

	/**
	 * Returns the node. This is the value owner of this problem reporter.
	 * @return the node.
	 */
	public Node getNode();

	/**
	 * Collects the problems that have occurred regarding this reporter's
	 * {@link #getNode() node} and returns them as map. The boolean argument can
	 * be used to allow to silently throw away warnings.
	 * 
	 * @param withWarnings
	 *            '<code>true</code>' allows to add warnings to the returned
	 *            {@link Map}, '<code>false</code>' will prohibit this.
	 * 
	 * @return
	 *            returns the problems as {@link Map map}.
	 */
	public Map<ValueState, Problem> reportProblems(boolean withWarnings);

	/**
	 * Holds information about a problem.
	 */
	public interface Problem {
		/**
		 * Gets the message code for this problem.
		 * 
		 * @return The message code.
		 */
		public String getMessageCode();

		/**
		 * Gets the context data for the message that describes this problem.
		 * 
		 * @return A {@link Map} of context data.
		 */
		public Map<String, Object> getMessageContext();
	}
}
