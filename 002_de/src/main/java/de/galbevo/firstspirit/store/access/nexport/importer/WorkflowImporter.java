/*
 * Fills a Workflow target from its exported files: ViewScript.txt becomes the view script and
 * Workflow.xml is parsed into a workflow model. Targets that are not Workflow instances are left
 * alone.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.ImportContext;
import de.galbevo.firstspirit.store.access.nexport.xml.XmlSerializerUtil;
import de.galbevo.firstspirit.workflow.model.ModifiableWorkflow;

import java.io.IOException;

/**
 * A WorkflowImporter imports workflow scripts and workflow model.
 *
 */
public class WorkflowImporter extends AbstractImporter {
	
	/**
	 * Creates a WorkflowImporter.
	 */
	public WorkflowImporter() {
		super();
	}

	@Override
	public void targetImport(ImportContext context, ImportElement element) throws IOException {
		final IDProvider target = element.getTargetElement();
		
		if(target instanceof Workflow) {
			final Workflow workflow = (Workflow) target;

			String viewScript = ExportUtil.getStringFileContent(context, element, false, "ViewScript.txt");
			// An absent or empty script leaves the workflow's current view script in place.
			if (viewScript != null && !viewScript.isEmpty()) {
				workflow.setViewScript(viewScript);
			}

			String workflowString = ExportUtil.getStringFileContent(context, element, false, "Workflow.xml");

			if (workflowString!=null && !workflowString.isEmpty()){
				de.galbevo.firstspirit.workflow.model.Workflow workflowModel;
				// The presence of a CLASSES tag selects the XmlSerializer reader; any other
				// content is read with XmlSerializerUtil using the connection's class loader.
				if(workflowString.contains("<CLASSES>")) { // Detect, if this is an "old" export
					workflowModel = (de.galbevo.firstspirit.workflow.model.Workflow) XmlSerializer.fromXml(workflowString);
				} else {
					workflowModel = (de.galbevo.firstspirit.workflow.model.Workflow) XmlSerializerUtil.fromXml(workflowString,context.getConnection().getClassLoader());
				}

				// The parsed model is cast to ModifiableWorkflow and initialised before it is set;
				// a model of another type would throw a ClassCastException here.
				if ( workflowModel!=null ){
					((ModifiableWorkflow)workflowModel).init();
					workflow.setWorkflowModel(workflowModel);
				}
			}
		}
	}
}
