/*
 * Exposes one template set of a project by wrapping a TemplateSetDTO and an owning ProjectImpl.
 * Reads pass straight to the DTO. Each setter first checks the CHANGE_PROJECT right against the
 * owner, then changes the DTO, then calls the owner's setChanged so the project knows it was
 * modified. The presentation channel is stored in the DTO only as an id. The matching channel
 * object is cached here and fetched lazily through the TemplateManager, with -1 meaning that no
 * channel is assigned.
 */
package de.galbevo.firstspirit.server.templatemanagement;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.SecurityManager.Action;
import de.galbevo.firstspirit.access.project.ConversionTable;
import de.galbevo.firstspirit.access.project.PresentationChannel;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.client.io.PublicAccess;
import de.galbevo.firstspirit.manager.TemplateManager;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;

/**
 * Entspricht einem TemplateSet-Objekt eines Projekts.
 *
 *
 * @see ProjectImpl
 * @see PresentationChannelImpl
 */
public class TemplateSetImpl
        extends PublicAccess
        implements TemplateSet {

    /**
     * Repräsentiert das DTO Objekt, aus welchem das TemplateSet-Objekt bestellt wird.
     */
    private final TemplateSetDTO _dto;

    /**
     * Verwaltendes ProjectImpl-Objekt, auf das dieses TemplateSet-Objekt verweist.
     */
    private final ProjectImpl _owner;

    /**
     * Zugehöriger PresentationChannel.
     */
    private PresentationChannel _presentationChannel;


    /**
     * Konstruktor zum Erzeugen des TemplateSet-Objekts.
     *
     * @param dto   Das zu referenzierende DTO-Objekt für welches das Stellvertreterobjekt erzeugt werden soll.
     * @param owner Eine Referenz auf das ProjektImpl Objekt im Server.
     */
    public TemplateSetImpl(final TemplateSetDTO dto,
                           final ProjectImpl owner) {
        _dto = dto;
        _owner = owner;
        // The wrapper takes its connection from the owning project, so a null owner fails here
        // with a NullPointerException.
        setConnection(owner.getConnection());
    }

    /**
     * Liefert das DTO-Objekt des TemplateSet-Objekts.
     *
     * @return Das Data Transfer Objekt des TemplateSet-Objekts.
     */
    public TemplateSetDTO getDTO() {
        return _dto;
    }

    /**
     * {@inheritDoc}
     */
    public long getId() {
        return _dto.getId();
    }

    /**
     * {@inheritDoc}
     */
    public String getUid() {
        // The uid is the DTO's plain name; localized display names are kept separately in a map
        // keyed by language abbreviation.
        return _dto.getName();
    }

    /**
     * {@inheritDoc}
     */
    public void setUid(String name) {
        checkAccess(Action.CHANGE_PROJECT);
        _dto.setName(name);
        _owner.setChanged();
    }

    /**
     * {@inheritDoc}
     */
    public void setDisplayName(Language language,
                               String name) {
        checkAccess(Action.CHANGE_PROJECT);
        _dto.setName(language, name);
        _owner.setChanged();
    }

    /**
     * {@inheritDoc}
     */
    public String getDisplayName(Language language) {
        // Returns null when no name has been stored for this language's abbreviation.
        return _dto.getName(language);
    }

    /**
     * {@inheritDoc}
     */
    public String getDescription(final Language language) {
        return _dto.getDescription(language);
    }

    /**
     * {@inheritDoc}
     */
    public void setDescription(final Language language,
                               final String description) {
        checkAccess(Action.CHANGE_PROJECT);
        _dto.setDescription(language, description);
        _owner.setChanged();
    }

    /**
     * {@inheritDoc}
     */
    public String getExtension() {
        return _dto.getExtension();
    }

    /**
     * {@inheritDoc}
     */
    public void setExtension(final String extension) {
        checkAccess(Action.CHANGE_PROJECT);
        // When template inspection was never set explicitly, this extension also decides it, so
        // changing it from "html" to "txt" turns inspection off.
        _dto.setExtension(extension);
        _owner.setChanged();
    }

    /**
     * {@inheritDoc}
     */
    public String getPresentationChannelName() {
        // Calling getPresentationChannel here may cause a lazy lookup through the TemplateManager.
        final PresentationChannel presentationChannel = getPresentationChannel();
        if (presentationChannel != null) {
            return presentationChannel.getName();
        } else {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setPresentationChannel(final String channelName) {
        checkAccess(Action.CHANGE_PROJECT);
        // A null name detaches the channel by resetting both the stored id to -1 and the cache, so
        // a later getPresentationChannel returns null without a lookup.
        if (channelName == null) {
            _dto.setPresentationChannelId(-1L);
            _presentationChannel = null;
        } else {
            final PresentationChannel channel =
                    ((TemplateManager) (getManagerProvider().getManager("TemplateManager")))
                            .getPresentationChannel(channelName);
            // An unknown name throws before anything is changed, leaving the DTO, the cache and
            // the owner's changed flag as they were.
            if (channel == null) {
                throw new IllegalArgumentException(
                        "presentationchannel with name '"
                                + channelName
                                + "' doesn't exist on the server");
            }
            _presentationChannel = channel;
            _dto.setPresentationChannelId(channel.getId());
        }
        _owner.setChanged();
    }

    /**
     * {@inheritDoc}
     */
    public PresentationChannel getPresentationChannel() {
        if (_presentationChannel == null) {
            // Zugeordneten PresentationChannel laden
            final long channelId = _dto.getPresentationChannelId();
            // An id of -1 means no channel is assigned, so no lookup is done.
            if (channelId == -1L) {
                return null;
            }
            // If the manager finds no channel for the id, the cache stays null and the next call
            // looks it up again.
            _presentationChannel =
                    ((TemplateManager) (getManagerProvider().getManager("TemplateManager")))
                            .getPresentationChannel(channelId);
        }
        return _presentationChannel;
    }

    /**
     * {@inheritDoc}
     */
    public void setPresentationChannelId(final long channelId) {
        checkAccess(Action.CHANGE_PROJECT);
        // ID gültig, schon im Server gespeichert?
        final PresentationChannelImpl presentationChannel =
                ((TemplateManager) (getManagerProvider().getManager("TemplateManager")))
                        .getPresentationChannel(channelId);
        // The id is validated against the server before it is stored, so an unknown id leaves the
        // current channel in place.
        if (presentationChannel == null) {
            throw new IllegalArgumentException(
                    "presentation channel with id '" + channelId + "' does not exist on the server");
        }
        _presentationChannel = presentationChannel;
        _dto.setPresentationChannelId(channelId);
        _owner.setChanged();
    }

    /**
     * {@inheritDoc}
     */
    public boolean isActive() {
        return _dto.isActive();
    }

    /**
     * {@inheritDoc}
     */
    public void setActive(final boolean active) {
        checkAccess(Action.CHANGE_PROJECT);
        _dto.setActive(active);
        _owner.setChanged();
    }

    /**
     * {@inheritDoc}
     */
    public void setConversionTable(final String tableName) {
        checkAccess(Action.CHANGE_PROJECT);
        ConversionTable conversionTable = null;
        if (tableName != null) {
            // The name is resolved to a table object first; a null name passes null on and removes
            // the table from the DTO.
            conversionTable = ((TemplateManager) (getManagerProvider().getManager("TemplateManager")))
                    .getConversionTable(tableName);
            if (conversionTable == null) {
                throw new IllegalArgumentException(
                        "ConversionTable with name '" + tableName + "' not found on the server!");
            }
        }
        // The overload below does its own access check and setChanged call, so both steps also run
        // there.
        setConversionTable(conversionTable);
        _owner.setChanged();
    }

    /**
     * {@inheritDoc}
     */
    public void setConversionTable(final ConversionTable table) {
        checkAccess(Action.CHANGE_PROJECT);
        // The cast accepts only ConversionTableImpl instances or null; any other ConversionTable
        // implementation causes a ClassCastException.
        _dto.setConversionTable((ConversionTableImpl) table);
        _owner.setChanged();
    }

    /**
     * {@inheritDoc}
     */
    public String getTemplateSetConversionTable() {
        // Returns the name of the assigned table, or null when none is set.
        return _dto.getTemplateSetConversionTable();
    }

    /**
     * {@inheritDoc}
     */
    public ConversionTable getConversionTable() {
        // May return null; the DTO then falls back to a dummy character replacer.
        return _dto.getConversionTable();
    }

    /**
     * {@inheritDoc}
     */
    public String getLinefeed() {
        // The DTO starts with "\n" unless another value is set.
        return _dto.getLinefeed();
    }

    /**
     * {@inheritDoc}
     */
    public void setLinefeed(String linefeed) {
        checkAccess(Action.CHANGE_PROJECT);
        _dto.setLinefeed(linefeed);
        _owner.setChanged();
    }

    /**
     * {@inheritDoc}
     */
    public boolean isUseWebeditForPreview() {
        return _dto.isUseWebeditForPreview();
    }

    /**
     * {@inheritDoc}
     */
    public void setUseWebeditForPreview(boolean useWebedit) {
        checkAccess(Action.CHANGE_PROJECT);
        _dto.setUseWebeditForPreview(useWebedit);
        _owner.setChanged();
    }

    @Override
    public boolean isTemplateInspectionEnabled() {
        // An explicitly set flag wins; otherwise the DTO enables inspection only for the
        // extensions htm, html and xhtml, ignoring case, so "HTML" yields true.
        return _dto.isTemplateInspectionEnabled();
    }

    @Override
    public void setTemplateInspectionEnabled(boolean enabled) {
        checkAccess(Action.CHANGE_PROJECT);
        // Once this is called the extension no longer affects the result, because the DTO's flag
        // is no longer null.
        _dto.setTemplateInspectionEnabled(enabled);
        _owner.setChanged();
    }

    /**
     * {@inheritDoc}
     */
    public final void checkAccess(Action action) {
        // Rights are checked against the owning project rather than against this template set.
        checkAccess(action, _owner);
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {

        // Building the text may trigger a channel lookup through getPresentationChannelName.
        final StringBuffer buf = new StringBuffer(60);

        buf.append(getClass().getName())
                .append("@")
                .append(Integer.toHexString(System.identityHashCode(this)))
                .append("{").append("id=").append(getId())
                .append(", name=").append(getUid())
                .append(", presentationChannel=").append(getPresentationChannelName())
                .append("}");

        return buf.toString();
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals(final Object o) {
        // Equality rests only on the DTO, whose equals compares the id alone, so two wrappers
        // around sets with the same id are equal even if their names differ.
        return this == o || o instanceof TemplateSetImpl
                && _dto.equals(((TemplateSetImpl) o)._dto);
    }

    /**
     * {@inheritDoc}
     */
    public int hashCode() {
        // Kept consistent with equals by using the DTO hash, which folds the 64-bit id into an
        // int.
        return _dto.hashCode();
    }

}
