/*
 * Checks every record in the model and reports each record's state back to it through
 * onValidation, returning the problems found. A virtual record fails only if it is new. All other
 * records are checked together in one findInvalidRecords call once the loop ends.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists.index;

import de.galbevo.firstspirit.client.access.editor.lists.Index;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.IntegrityValidating;
import de.galbevo.firstspirit.ui.gadgets.aspects.StatefulProblem;

import java.util.HashSet;
import java.util.Set;

/**
 * IntegrityValidating for index.
 */
public class IndexIntegrityValidating implements IntegrityValidating {

	private final IndexSnippetGridModel<?> _model;

	IndexIntegrityValidating(final IndexSnippetGridModel<?> model) {
		_model = model;
	}

	@Override
	public Set<? extends Problem> validateIntegrity() {
		final Set<Index.Record> persistentRecords = new HashSet<>();
		final Set<Problem> problems = new HashSet<>();
		
		// check ... virtual records
		for (int i = 0; i < _model.size(); i++) {
			final Index.Record record = _model.get(i);
			
			if(record instanceof VirtualRecord){
				// ... new virtual records are reported as errors
				if(((VirtualRecord) record).isNew()) {
					problems.add(new StatefulProblem("fs-resource.fs.client.gadgets.swing.index_NewRecordError", ValueState.ERROR));
					_model.onValidation(record, ValueState.ERROR);
				} else {
					// ... otherwise virtual records will be treated as ok
					_model.onValidation(record, ValueState.OK);
				}
			} else {
				// Persistent records are gathered first so they can be checked as one batch rather
				// than one by one.
				persistentRecords.add(record);
			}
		}

		// check persistent records
		final Set<Index.Record> brokenRecords = _model.findInvalidRecords(persistentRecords);
		
		for(final Index.Record record: persistentRecords) {
			// Membership in the returned broken set decides the state: ERROR plus a problem,
			// otherwise OK.
			if(brokenRecords.contains(record)) {
				problems.add(new StatefulProblem("fs-resource.fs.client.gadgets.swing.index_InvalidRecordError", ValueState.ERROR));
				_model.onValidation(record, ValueState.ERROR);
			} else {
				_model.onValidation(record, ValueState.OK);
			}
		}

		return problems;
	}

}
