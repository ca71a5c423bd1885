/*
 * Describes a data source by plug-in name and lazily builds a plug-in-specific configuration
 * element, which becomes the element's only mixin. The name must be set first. getConfiguration
 * then resolves the named data-access plug-in through the specialists broker and asks its session
 * builder's GomConfigurable aspect for a configuration. verify and validate check the name and
 * plug-in, then delegate to the configuration when it is checkable. createSession hands the name
 * and configuration to DataAccessSessions.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom.lists;

import de.galbevo.common.GomDoc;
import de.galbevo.common.Mandatory;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.BaseContextImpl;
import de.galbevo.firstspirit.access.store.templatestore.gom.AbstractGomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.ConfigurationException;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomCheckable;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomCompletion;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomPolymorphic;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomValidationError;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomVariants;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.SpecialistsEmployer;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessPlugin;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSession;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSessionBuilder;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSessions;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.EntityMapping;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.GomConfigurable;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

public class GomIndexSourceImpl extends AbstractGomElement implements GomPolymorphic, SpecialistsEmployer, GomIndexSource, GomCheckable {
    private static final long serialVersionUID = 1L;
    public static final String TAG = "SOURCE";
    /**
     * Transient, so it is lost on serialization and must be supplied again through
     * setSpecialistsBroker; getDataAccess and allowsRelations resolve the plug-in with it.
     */
    private transient SpecialistsBroker _specialistsBroker;
    private String _name;
    /**
     * Null until the first successful getConfiguration call; after that it holds the result even
     * when that result is null, so creation is not retried and a later setName does not rebuild
     * it.
     */
    private AtomicReference<GomElement> _configuration;

    @Override
    protected String getDefaultTag() {
        return GomIndexSourceImpl.TAG;
    }

    @Override
    public void setSpecialistsBroker(SpecialistsBroker specialistsBroker) {
        _specialistsBroker = specialistsBroker;
    }

    @GomDoc(
            description = "The name identifying the report plug-in. For non-system modules, this name must be qualified with the module's name.",
            since = "5.2"
    )
    @Mandatory
    @GomCompletion(DataAccessPluginGomSuggester.class)
    public String getName() {
        return _name;
    }

    public void setName(final String name) {
        _name = name;
    }

    @Override
    @GomVariants(DynamicVariants.class)
    public List<GomElement> getMixins() {
        // An absent configuration gives an empty mixin list rather than a list holding null.
        final GomElement configuration = getConfiguration();
        return configuration == null ? Collections.<GomElement>emptyList() : Collections.singletonList(configuration);
    }

    public GomElement getConfiguration() {
        if (_configuration == null) {
            // Without a name no plug-in can be looked up, so a ConfigurationException carrying the
            // attribute and tag is thrown and nothing is cached; each later call repeats this
            // check.
            if (_name == null) {
                final String attribute = "name";
                final ConfigurationException exception = new ConfigurationException("Must provide a value for the 'name' attribute.", "fs-resource.fs.access.store.templatestore.gom.GomParser_MissingMixinType");
                exception.setDetail(attribute);
                exception.putContext("attribute", attribute);
                exception.putContext("tag", getGomElementTag());
                throw exception;
            }
            _configuration = new AtomicReference<GomElement>(createConfiguration());
        }
        return _configuration.get();
    }

    private GomElement createConfiguration() {
        try {
            final DataAccessSessionBuilder<?> sessionBuilder = getDataAccess().createSessionBuilder();
            final GomConfigurable gomConfigurable = sessionBuilder.getAspect(GomConfigurable.TYPE);
            // A plug-in whose session builder lacks the GomConfigurable aspect has no
            // configuration, and null is cached.
            return gomConfigurable == null ? null : gomConfigurable.createConfiguration();
        } catch (final IllegalStateException e) {
            Logging.logDebug("Failed creating configuration. " + e.getMessage(), GomIndexSourceImpl.class);
            return null;
        }
    }

    public boolean allowsRelations() {
        // Without a name there is no plug-in to ask, so relations are reported as unsupported.
        if (_name == null) {
            return false;
        }
        // Relations are possible when a non-releasing session, built from the stored broker,
        // offers the EntityMapping aspect.
        return createSession(_specialistsBroker, false).getAspect(EntityMapping.TYPE) != null;
    }

    public Class<?> getPluginType() {
        return getDataAccess().getClass();
    }

    private DataAccessPlugin<?> getDataAccess() {
        return DataAccessSessions.getDataAccess(_name, _specialistsBroker);
    }

    @Override
    public <T> DataAccessSession<T> createSession(final SpecialistsBroker broker, final boolean release) {
        // Fetches, and on first use creates, the configuration before the session exists, so a
        // missing name throws ConfigurationException here.
        return DataAccessSessions.createSession(_name, getConfiguration(), release, BaseContextImpl.deriveContextWithEnvironment(broker));
    }

    @Override
    public void verify() throws IllegalStateException {
        // The name is checked before getConfiguration, so verify reports a missing name as
        // IllegalStateException rather than ConfigurationException.
        if (getName() == null) {
            throw new IllegalStateException("must define source name");
        }
        final GomElement configuration = getConfiguration();
        if (configuration instanceof GomCheckable) {
            ((GomCheckable) configuration).verify();
        }
    }

    @Override
    public void validate(Context context) throws GomValidationError {
        try {
            // Called only for its exception: an unknown plug-in name becomes a GomValidationError.
            getDataAccess();
        } catch (final DataAccessSessions.IllegalPluginException e) {
            final String pluginname = e.getName();
            // Pattern for a name assignment such as name = "abc" or name='abc', with optional
            // spaces before and after the equals sign; Pattern.quote makes the plug-in name match
            // literally, and capture group 1 is the name.
            final String detail = "\\bname *= *[\"'](" + Pattern.quote(pluginname) + ")[\"']";
            final GomValidationError error = new GomValidationError("The referenced plug-in '" + pluginname + "' does not exist.", this, detail);
            error.setErrorCode("fs-resource.fs.access.exception_NoSuchPlugin");
            error.putContext("plugin", pluginname);
            throw error;
        }
        final GomElement configuration = getConfiguration();
        if (configuration instanceof GomCheckable) {
            ((GomCheckable) configuration).validate(context);
        }
    }

    /**
     * name and configuration serve the GomIndexSource view by delegating to the bean accessors.
     */
    @Override
    public String name() {
        return getName();
    }

    @Override
    public GomElement configuration() {
        return getConfiguration();
    }
}
