package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import de.galbevo.firstspirit.storage.Revision;

/**
 * This aspect adds the means to select a specific revision of the item store to perform read operations against.
 * <p/>
 * The revision data can be supplied in the following ways:
 * <ul>
 * <li>When using the {@link DataContextConfigurable} aspect, by providing a
 * {@link de.galbevo.firstspirit.access.store.GlobalRevision} object.</li>
 * <li>When using the {@link de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSessionConfigurator}, by providing a release via
 * {@link de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSession.Flag#READ_ONLY_RELEASE} and/or a revision via
 * a {@link de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSession.ConfigurationEntry} with the key
 * {@code "revision"} and a {@link java.util.Date Date} or {@link String String} value.</li>
 * </ul>
 */
public interface RevisionConfigurable {
  /**
   * A session builder aspect, unlike most aspects here, so it is looked up in a
   * SessionBuilderAspectMap rather than a SessionAspectMap.
   */
  public static final SessionBuilderAspectType<RevisionConfigurable> TYPE = SessionBuilderAspectType.create(RevisionConfigurable.class);

  /**
   * Sets if released elements should be used. Note that not all providers support the release,
   * those who do have some sort of a revision control or workflow functionality.
   *
   * @param release <code>true</code> if released elements should be used
   */
  void setRelease(boolean release);

  /**
   * Sets the revision of the project to run against.
   *
   * @param revision revision (may be <code>null</code>)
   */
  void setRevision(Revision revision);
}
