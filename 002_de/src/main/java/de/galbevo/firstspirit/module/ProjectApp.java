package de.galbevo.firstspirit.module;

import de.galbevo.firstspirit.module.descriptor.ProjectAppDescriptor;

/**
 * <p>A <code>ProjectApp</code> represents a web application with arbitrary
 * content that can be executed in any instance of the web flow engine.</p>
 * <p><i>A ProjectApp is the maximum universal container for a web application to be displayed 
 * in the web flow engine</i>. This interface is extended by other components, f.e. by a 
 * web application and define the way how the content will be rendered. Therefore, 
 * this component does not specify the content of a web application.
 * </p>
 * <p>ProjectApps must be defined in the module descriptor.</p>
 */
public interface ProjectApp extends Component<ProjectAppDescriptor, ProjectEnvironment> {
}
