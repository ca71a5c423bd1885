/*
 * Names the index fields used for search and facets. Many constants take their key from
 * FsNamespace.Var, so they match the corresponding query variables; the rest are plain literals.
 * Constants built from the same Var key name one and the same field.
 */
package de.galbevo.firstspirit.server.search;

import de.galbevo.firstspirit.query.fsql.FsNamespace;

/**
 * Field names that can be used for search or facets.
 */
public interface IndexFields {

  /**
   * "All" language specifier.
   */
  public static final String ANY_LANG = "ALL";

  /**
   * FacetStage builds custom facet keys with the same "_" separator and "ALL" language literal,
   * for example "data_title_ALL".
   */
  public static final String SEPARATOR = "_";

  public static final String RELEVANCY_MARKER = "%";

  public static final String EMPTY_POSTFIX = "EMPTY";

  public static final String AUTHOR = "author";

  public static final String COMMENT = "comment";

  public static final String CONTENT = "content";

  public static final String CHANGED_BY = FsNamespace.Var.CHANGED_BY.key();

  public static final String CHANGE_DATE = FsNamespace.Var.CHANGE_DATE.key();

  /**
   * This is a literal rather than an FsNamespace key; FacetStage counts it with a DateFacet, like
   * the other date fields here.
   */
  public static final String CHANGE_DATE_LATEST = "changeDateLatest";

  public static final String CREATED_BY = FsNamespace.Var.CREATED_BY.key();

  /**
   * FacetStage stores the computed node path on the result under this key and also feeds it to a
   * PathFacet.
   */
  public static final String PATH = "path";

  public static final String CREATION_DATE = FsNamespace.Var.CREATION_DATE.key();

  public static final String CRC = FsNamespace.Var.CRC.key();

  public static final String DATE = "date";

  public static final String DESCRIPTION = "description";

  public static final String ID = "id";

  public static final String NODE_ID = "nid";

  public static final String ENTITY_ID = "entity";

  public static final String TABLE_NAME = FsNamespace.Var.TABLE_NAME.key();

  public static final String SCHEMA_NAME = FsNamespace.Var.SCHEMA_NAME.key();

  public static final String KEYWORDS = "keywords";

  public static final String LABEL = "label";

  public static final String NAME = "name";

  /**
   * FacetStage reads this field as a decimal string and parses it to pick the node used for the
   * path of results that are not ContentResultDTO.
   */
  public static final String PARENT_ID = "parentId";

  public static final String RELEASE_STATUS = FsNamespace.Var.RELEASE_STATUS.key();

  public static final String RELEASE_DATE = FsNamespace.Var.RELEASE_DATE.key();

  public static final String RELEASED_BY = FsNamespace.Var.RELEASED_BY.key();

  public static final String REVISION = "revision";

  public static final String STORE = FsNamespace.Var.STORE.key();

  public static final String SUBJECT = "subject";

  public static final String TEMPLATE_ID = "templateId";

  public static final String TEMPLATE_TYPE = "templateType";

  public static final String TITLE = "title";

  /**
   * This uses the same key as NODE_TYPE, so media type and node type refer to a single index
   * field.
   */
  public static final String MEDIA_TYPE = FsNamespace.Var.TYPE.key();

  public static final String FILENAME = FsNamespace.Var.FILENAME.key();

  /**
   * FacetStage counts this field with a FilesizeFacet, which turns raw byte counts into range
   * names.
   */
  public static final String FILESIZE = FsNamespace.Var.FILESIZE.key();

  public static final String UID = FsNamespace.Var.UID.key();

  public static final String UID_LC = "uidlc";

  public static final String URL = "url";

  public static final String EDITOR_NAME = "editorName";

  public static final String FORMAT_TAG = "formatTag";

  public static final String WORKFLOW = FsNamespace.Var.WORKFLOW.key();

  public static final String WORKFLOW_LOCK = FsNamespace.Var.WORKFLOW_LOCK.key();

  public static final String MEDIA_WIDTH = FsNamespace.Var.WIDTH.key();

  public static final String MEDIA_HEIGHT = FsNamespace.Var.HEIGHT.key();

  public static final String MEDIA_RATIO = FsNamespace.Var.RATIO.key();

  public static final String MEDIA_FLIPPED = FsNamespace.Var.FLIPPED.key();

  public static final String MEDIA_ROTATION = FsNamespace.Var.ROTATION.key();

  public static final String EXTENSION = FsNamespace.Var.EXTENSION.key();

  public static final String MIMETYPE = "mimetype";

  public static final String SELECT_STATEMENT = "selectStmt";

  public static final String RESULT_TABLE = "table";

  public static final String ASSOCIATES = FsNamespace.Var.ASSOCIATES.key();

  /**
   * The node type.
   */
  public static final String NODE_TYPE = FsNamespace.Var.TYPE.key();

  /**
   * Indicates whether or not there are metadata defined on a certain content property.
   */
  public static final String META_DATA_DEFINED = FsNamespace.Var.HAS_META_DATA.key();

  /**
   * Both TRANSLATED and NOT_TRANSLATED are registered in FacetStage with the TranslatedFacet
   * prototype.
   */
  public static final String TRANSLATED = FsNamespace.Var.TRANSLATED.key();

  public static final String NOT_TRANSLATED = FsNamespace.Var.NOT_TRANSLATED.key();

  /**
   * The name of a field in lucene which contains template content.
   */
  public static final String TEMPLATE_CONTENT = "template_content";

  public static final String SEARCH_RELEVANCY_HIGH = "search_relevancyHigh";

}
