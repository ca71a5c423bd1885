/*
 * Writes and reads the metadata attached to a storage revision. The binary form is a record made
 * of marked sections: storage files 'S', element infos 'B', store element changes 'C' and the
 * operation 'A', closed by 'x'. An older XML form carries only storage files. save writes a
 * version byte and the revision id, then each section in turn, and loadMetaData checks the first
 * byte to choose the binary reader or the XML reader. Binary loading fills one node-id map from
 * the 'B' section, and the 'C' (version '2') and 'A' readers resolve element references through
 * it. importMetaData then remaps node ids, change details, the operation and storage files through
 * an import context.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Dict;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.store.BasicElementInfo;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.importhandler.repositoryhandler.RepositoryFileImporter;
import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;
import de.galbevo.storage.backend.FileImpl;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class RevisionMetaDataPersistence
{

  /**
   * The class object itself serves as the logging key handed to Logging.
   */
  private static final Class<RevisionMetaDataPersistence> LOGGER = RevisionMetaDataPersistence.class;

  /**
   * Layout: version byte '2', the revision id as a long, the 'S' and 'B' sections, the 'C' section
   * only when there are changes, the 'A' section, then 'x'. 'B' comes before 'C' and 'A' because
   * the version '2' loader resolves their node ids through it.
   */
  public static void save(RevisionMetaDataImpl revisionMetaData, DataOutput out) throws IOException
  {
    out.writeByte('2');  // store meta data version
    out.writeLong(revisionMetaData.getRevisionId());
    saveStorageFiles(revisionMetaData, out);
    saveElementInfos(revisionMetaData, out);
    saveStoreElementChanges(revisionMetaData, out);
    saveOperationType(revisionMetaData, out);
    out.write('x');  // end of meta data
  }

  /**
   * After the count, each file takes a long id, an int byte length and the type bytes; for
   * example, a type of length 5 adds 8 + 4 + 5 = 17 bytes.
   */
  private static void saveStorageFiles(RevisionMetaDataImpl revisionMetaData, DataOutput out) throws IOException
  {
    out.writeByte('S'); // marker for storage files
    // Copied into a list so the files can be fetched by index.
    final ArrayList<File> files = new ArrayList<>(revisionMetaData.getFiles());
    final int size = files.size();
    out.writeInt(size); // file ids count
    for (int i = 0; i < size; i++) {
      final File storageFile = files.get(i);
      out.writeLong(storageFile.getId()); // storage file id
      final Type type = storageFile.getType();
      final int byteLength = type.getLength();
      final byte[] bytes = new byte[byteLength];
      type.toByteArray(bytes, 0);// storage file type
      out.writeInt(byteLength);
      out.write(bytes);
    }
  }

  /**
   * Gathers every element the other sections may refer to into one table keyed by node id. Each
   * element is then written once, even when it shows up in the operation, as a changed element and
   * inside change details. A later entry with the same node id replaces an earlier one.
   */
  private static void saveElementInfos(RevisionMetaDataImpl revisionMetaData, DataOutput out) throws IOException
  {
    out.write('B');
    final Map<Long, BasicElementInfo> elementInfos = new HashMap<Long, BasicElementInfo>();
    final RevisionOperationImpl action = revisionMetaData.getOperation();
    if (action != null) {
      // Only BasicElementInfo entries of the operation go into the table; other element objects
      // are skipped.
      for (Object infoObj : action.getElements()) {
        if (infoObj instanceof BasicElementInfo) {
          BasicElementInfo info = (BasicElementInfo) infoObj;
          elementInfos.put(info.getNodeId(), info);
        }
      }
    }

    final HashMap<BasicElementInfo, Map<ChangeType, RevisionChangeDetail>> storeElementChanges = new HashMap<BasicElementInfo, Map<ChangeType, RevisionChangeDetail>>(revisionMetaData.getChangedStoreElements());
    for (Map.Entry<BasicElementInfo, Map<ChangeType, RevisionChangeDetail>> storeElementChange : storeElementChanges.entrySet()) {
      final BasicElementInfo info = storeElementChange.getKey();
      elementInfos.put(info.getNodeId(), info);
      final Map<ChangeType, RevisionChangeDetail> type2details = storeElementChange.getValue();
      if (type2details != null) {
        for (RevisionChangeDetail revisionChangeDetail : type2details.values()) {
          for (BasicElementInfo elementInfo : ((RevisionChangeDetailImpl)revisionChangeDetail).getElements()) {
            elementInfos.put(elementInfo.getNodeId(), elementInfo);
          }
        }
      }
    }
    // After the count, each element is written as node id, store type char, node tag and uid.
    out.writeInt(elementInfos.size());
    for (BasicElementInfo elementInfo : elementInfos.values()) {
      out.writeLong(elementInfo.getNodeId());
      out.writeByte(elementInfo.getStoreType().getTypeChar());
      out.writeUTF(elementInfo.getNodeTag());
      final String uid = elementInfo.getUid();
      // A null uid is written as an empty string, so it is read back as an empty string, not as
      // null.
      out.writeUTF(uid != null ? uid : "");
    }
  }

  /**
   * When there are no changes, nothing is written, not even the marker, so the loader never enters
   * its 'C' branch. Each changed element is written only as its node id, which the version '2'
   * loader resolves through the 'B' table.
   */
  private static void saveStoreElementChanges(RevisionMetaDataImpl revisionMetaData, DataOutput out) throws IOException
  {
    final HashMap<BasicElementInfo, Map<ChangeType, RevisionChangeDetail>> storeElementChanges = new HashMap<BasicElementInfo, Map<ChangeType, RevisionChangeDetail>>(revisionMetaData.getChangedStoreElements());
    if (storeElementChanges.isEmpty()) {
      return;
    }
    out.write('C');
    out.writeInt(storeElementChanges.size());
    for (Map.Entry<BasicElementInfo, Map<ChangeType, RevisionChangeDetail>> storeElementChange : storeElementChanges.entrySet()) {
      out.writeLong(storeElementChange.getKey().getNodeId());
      final Map<ChangeType, RevisionChangeDetail> changes = storeElementChange.getValue();
      out.writeInt(changes.size());
      for (Map.Entry<ChangeType, RevisionChangeDetail> change : changes.entrySet()) {
        // Each detail is buffered first so that its byte length can be written before it, which
        // lets a loader that does not know the change type skip exactly that many bytes.
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final DataOutputStream oos = new DataOutputStream(bos);

        // This '2' tells loadChangeDetails that a type flag and an int length follow; entries
        // without it are read with no length.
        out.writeByte('2');  // store change details version
        out.writeByte(ChangeTypeImpl.forChangeType(change.getKey()).getPersistenceFlag());
        final RevisionChangeDetailImpl changeDetail = (RevisionChangeDetailImpl) change.getValue();
        changeDetail.save(oos);
        oos.close();
        out.writeInt(bos.size());
        // A stream target receives the buffer directly; any other DataOutput receives it through a
        // byte array copy.
        if (out instanceof OutputStream) {
          bos.writeTo((OutputStream) out);
        }
        else {
          final byte[] changeBytes = bos.toByteArray();
          out.write(changeBytes);
        }
      }
    }
  }

  /**
   * When there is no operation, '0' follows the marker. Otherwise '1' follows, then the type flag,
   * then the operation's own bytes prefixed with their length, so that the loader can skip an
   * unknown type.
   */
  private static void saveOperationType(RevisionMetaDataImpl revisionMetaData, DataOutput out) throws IOException
  {
    out.writeByte('A');
    final RevisionOperation operation = revisionMetaData.getOperation();
    if (operation != null) {
      out.writeByte('1');  // store operation details version
      out.writeByte(OperationTypeImpl.forActionType(operation.getType()).getPersistenceFlag());
      final ByteArrayOutputStream bos = new ByteArrayOutputStream();
      final DataOutputStream oos = new DataOutputStream(bos);
      ((RevisionOperationImpl) operation).save(oos);
      oos.close();
      final byte[] actionDataBytes = bos.toByteArray();
      out.writeInt(actionDataBytes.length);
      out.write(actionDataBytes);
    }
    else {
      out.writeByte('0');  // no operation details
    }
  }

  /**
   * Returns null for a null or empty stream, for a first byte of 0xAC and for any unknown version
   * byte.
   */
  public static RevisionMetaDataImpl loadMetaData(InputStream is, de.galbevo.storage.RevisionImpl revision) throws IOException
  {
    if (is == null) {
      return null;
    }
    // A one-byte pushback buffer lets the XML parser see the leading '<' again.
    final PushbackInputStream in = new PushbackInputStream(is, 1);
    final int firstByte = in.read();
    if (firstByte == -1) {
      return null;
    }
    final char firstFlag = (char) firstByte;
    switch (firstFlag) {
      // Compared as a char, this matches the byte value 0xAC.
      case 0xAC:
        if (Logging.isDebugEnabled(LOGGER)) {
          Logging.logDebug("broken revision meta data format (0xAC), skipping revision " + revision.getId(), LOGGER);
        }
        return null;
    }
    switch (firstFlag) {
      case '1':
      case '2':
        final RevisionMetaDataImpl metaData = new RevisionMetaDataImpl(revision.getId());
        // Reading continues on the underlying stream, because the version byte was consumed
        // through the pushback stream and it buffered nothing else.
        return _loadMetaData(new DataInputStream(is), metaData, revision, firstFlag);

      case '<':
        in.unread(firstFlag);
        return loadXml(in, revision);
    }
    // Version bytes above '2' are reported as a future format; '3', for example, gives
    // "unsupported future revision meta data format".
    Logging.logError("unsupported " + (firstFlag > '2' ? "future " : "") + "revision meta data format (version '" + firstFlag + "'), skipping revision " + revision.getId(), LOGGER);
    return null;
  }

  /**
   * Throws IllegalArgumentException when the stored revision id differs from the given revision,
   * then reads marked sections in any order until 'x'. An unknown marker is logged and returns
   * null. A stream that ends before 'x' throws EOFException, which is logged and also yields null,
   * so partly read metadata is never returned.
   */
  private static RevisionMetaDataImpl _loadMetaData(DataInputStream is, RevisionMetaDataImpl metaData, final de.galbevo.storage.RevisionImpl revision, char versionFlag) throws IOException
  {
    try {
      final long revisionId = is.readLong();
      if (revisionId != revision.getId()) {
        throw new IllegalArgumentException("wrong revision - metadata string does not belongs to given revision '" + revision.getId() + "' but to revision '" + revisionId + "'");
      }
      // Filled by the 'B' section and shared with the 'A' and version '2' 'C' readers; it is still
      // empty if they run before 'B' has been read.
      final Map<Long, BasicElementInfoImpl> elementInfos = new HashMap<Long, BasicElementInfoImpl>();
      while (true) {
        final char dataFlag = (char) is.readByte();
        switch (dataFlag) {
          case 'A':
            loadOperation(is, metaData, elementInfos);
            break;
          case 'B':
            loadElementInfos(is, revision, elementInfos);
            break;
          case 'C':
            // Version '1' records carry full element data in each change entry, while version '2'
            // records carry only node ids that are looked up in the 'B' table.
            if ('1' == versionFlag) {
              loadStoreElementChanges(is, metaData, revision);
            }
            else if ('2' == versionFlag) {
              loadStoreElementChanges_V2(is, metaData, elementInfos);
            }
            break;
          case 'S':
            loadStorageFiles(is, metaData, revision);
            break;
          case 'x':
            // end of file
            return metaData;
          default:
            Logging.logError("unexpected end of file", LOGGER);
            return null;
        }
      }
    }
    catch (EOFException e) {
      Logging.logError("error reading revision meta data for revision '" + revision.getId() + "'", e, LOGGER);
    }
    return null;
  }

  /**
   * Mirror of saveStorageFiles; each file is bound to the given revision.
   */
  private static void loadStorageFiles(DataInputStream is, RevisionMetaDataImpl metaData, final de.galbevo.storage.RevisionImpl revision) throws IOException
  {
    final int fileCount = is.readInt();
    for (int i = 0; i < fileCount; i++) {
      final long fileId = is.readLong();
      int byteSize = is.readInt();
      final byte[] bytes = new byte[byteSize];
      is.readFully(bytes);
      metaData.addFile(new FileImpl(revision, Type.createType(bytes, 0, bytes.length), fileId));
    }
  }

  /**
   * Mirror of saveElementInfos; each element is tagged with the revision id, and a repeated node
   * id keeps the last entry.
   */
  private static void loadElementInfos(final DataInputStream is, final de.galbevo.storage.RevisionImpl revision, Map<Long, BasicElementInfoImpl> elementInfos) throws IOException
  {
    final int elementCount = is.readInt();
    for (int i = 0; i < elementCount; i++) {
      long nodeId = is.readLong();
      final Store.Type storeType = Store.Type.forTypeChar((char) is.readByte());
      final String tag = is.readUTF();
      final String uid = is.readUTF();
      final BasicElementInfoImpl elementInfo = new BasicElementInfoImpl(storeType, tag, nodeId, uid, revision.getId());
      elementInfos.put(elementInfo.getNodeId(), elementInfo);
    }
  }

  /**
   * Reads the fields written by saveOperationType. With an unknown type flag, the
   * IllegalArgumentException is logged and the stored number of bytes is skipped, so reading can
   * go on past this operation's data.
   */
  private static void loadOperation(DataInputStream is, final RevisionMetaDataImpl metaData, Map<Long, BasicElementInfoImpl> elementInfos) throws IOException
  {
    final char versionFlag = (char) is.readByte();
    if ('0' == versionFlag) {
      return;
    }
    final byte operationTypeFlag = is.readByte();
    final int actionTypeLength = is.readInt();
    try {
      final OperationTypeImpl operationType = OperationTypeImpl.forPersistenceFlag(operationTypeFlag);
      metaData.setOperation(operationType.getPersistanceUtil().load(is, elementInfos));
    }
    catch (final IllegalArgumentException e) {
      Logging.logError("error reading operation data for revision=" + metaData.getRevisionId() + " - " + e, LOGGER);
      is.readFully(new byte[actionTypeLength]);  // discard bytes
    }
  }

  /**
   * Version '1' layout: each entry holds its node id, store type char, tag and uid inline,
   * followed by its change details. Those details are loaded with an empty lookup map.
   */
  private static void loadStoreElementChanges(DataInputStream is, final RevisionMetaDataImpl metaData, final de.galbevo.storage.RevisionImpl revision) throws IOException
  {
    final int storeElementChangeSize = is.readInt();
    Map<Long, BasicElementInfoImpl> infos = Collections.emptyMap();
    for (int i = 0; i < storeElementChangeSize; i++) {
      final long nodeId = is.readLong();
      final Store.Type storeType = Store.Type.forTypeChar((char) is.readByte());
      final String tag = is.readUTF();
      final String uid = is.readUTF();
      final BasicElementInfoImpl elementInfo = new BasicElementInfoImpl(storeType, tag, nodeId, uid, revision.getId());
      loadChangeDetails(is, metaData, elementInfo, infos);
    }
  }

  /**
   * Looks up each element by node id in the 'B' table. An id missing from it gives null, and
   * loadChangeDetails then logs each of that element's details instead of adding it.
   */
  private static void loadStoreElementChanges_V2(DataInputStream is, final RevisionMetaDataImpl metaData, Map<Long, BasicElementInfoImpl> elementInfos) throws IOException
  {
    final int storeElementChangeSize = is.readInt();
    for (int i = 0; i < storeElementChangeSize; i++) {
      final long nodeId = is.readLong();
      final BasicElementInfo elementInfo = elementInfos.get(nodeId);
      loadChangeDetails(is, metaData, elementInfo, elementInfos);
    }
  }

  /**
   * Each detail starts either with the marker '2', followed by the real type flag and an int
   * length, or directly with the type flag and no length. A detail is added only when both the
   * element and the loaded detail are non-null.
   */
  private static void loadChangeDetails(DataInputStream is, final RevisionMetaDataImpl metaData, final BasicElementInfo elementInfo, Map<Long, BasicElementInfoImpl> elementInfos) throws IOException
  {
    // type changes
    final int changeSize = is.readInt();
    for (int j = 0; j < changeSize; j++) {
      byte changeTypeFlag = is.readByte();
      int changeByteLength = 0;
      // For example, the bytes '2', F, 0, 0, 0, 12 give flag F and length 12. An unmarked entry
      // leaves the length at 0, so a failure on it skips no bytes.
      if (((char) changeTypeFlag) == '2') {
        changeTypeFlag = is.readByte();
        changeByteLength = is.readInt();
      }
      try {
        final ChangeTypeImpl changeType = ChangeTypeImpl.forPersistenceFlag(changeTypeFlag);
        final RevisionChangeDetail changeDetail = changeType.getPersistenceUtil().load(is, elementInfos);
        if (elementInfo != null && changeDetail != null) {
          metaData.addStoreElementChangeInfo(elementInfo, changeDetail);
        }
        else {
          Logging.logError("no element info object found for changedetail [revision=" + metaData.getRevisionId() + "] '" + changeDetail + "'", LOGGER);
        }
      }
      catch (final IllegalArgumentException e) {
        Logging.logInfo("error reading change data for revision=" + metaData.getRevisionId() + " - " + e, LOGGER);
        final byte[] bytes = new byte[changeByteLength];
        is.readFully(bytes);  // discard bytes
      }
    }
  }

  /**
   * Reads the XML form. The root element's revisionId attribute must match the revision, or
   * IllegalArgumentException is thrown. Only FILE children of STORAGEFILES elements are read, each
   * giving an id and a type string. The result stays null when there is no STORAGEFILES element,
   * and a parse error is logged and also gives null.
   */
  private static RevisionMetaDataImpl loadXml(InputStream in, de.galbevo.storage.RevisionImpl revision) throws IOException
  {
    Element metaDataElem;
    try {
      final Document root = XmlUtilities.parse(in);
      metaDataElem = root.getDocumentElement();
    } catch (SAXException e) {
      Logging.logError("could not parse revision metadata for revision '" + revision.getId() + "' - " + e.getMessage(), LOGGER);
      return null;
    }
    final long revisionId = Long.parseLong(metaDataElem.getAttribute("revisionId"));
    if (revisionId != revision.getId()) {
      throw new IllegalArgumentException("wrong revision - metadata string does not belongs to given revision '" + revision.getId() + "' but to revision '" + revisionId + "'");
    }
    RevisionMetaDataImpl metaData = null;
    for (Node child = metaDataElem.getFirstChild(); child != null; child=child.getNextSibling()) {
      if (Node.ELEMENT_NODE == child.getNodeType()) {
        final Element element = (Element) child;
        if ("STORAGEFILES".equals(element.getTagName())) {
          // A new object is created for each STORAGEFILES element, so only the files of the last
          // such element are returned.
          metaData = new RevisionMetaDataImpl(revision.getId());
          for (Node fileChild = element.getFirstChild(); fileChild != null; fileChild=fileChild.getNextSibling()) {
            if (Node.ELEMENT_NODE == fileChild.getNodeType() && "FILE".equals(fileChild.getNodeName())) {
              final Element fileElem = (Element) fileChild;
              final long id = Long.parseLong(fileElem.getAttribute("id"));
              final String typeString = fileElem.getAttribute("type");
              final Type storageType = Type.createType(typeString);
              metaData.addFile(new FileImpl(revision, storageType, id));
            }
          }
        }
      }
    }
    return metaData;
  }

  /**
   * Rewrites loaded metadata for the import target. Each changed element is rekeyed with the node
   * id the context maps it to and bound to the given revision. Each change detail and the
   * operation import themselves through the context. Each storage file gets a new type and id from
   * the importer registered for its type. A file whose import throws IOException is logged to the
   * context and left out of the result.
   */
  public static void importMetaData(RevisionMetaDataImpl metaData, ImportContext context, de.galbevo.storage.RevisionImpl revision)
  {
    final Map<BasicElementInfo, Map<ChangeType, RevisionChangeDetail>> elementChanges = new HashMap<BasicElementInfo, Map<ChangeType, RevisionChangeDetail>>();
    for (Map.Entry<BasicElementInfo, Map<ChangeType, RevisionChangeDetail>> info : metaData.getChangedStoreElements().entrySet()) {
      final BasicElementInfo element = info.getKey();
      final Map<ChangeType, RevisionChangeDetail> changes = info.getValue();
      for (RevisionChangeDetail changeDetail : changes.values()) {
        ((RevisionChangeDetailImpl) changeDetail).importChangeDetail((Dict) context);
      }
      // The detail map is carried over as is; only the key element is rebuilt.
      elementChanges.put(new BasicElementInfoImpl(element.getStoreType(), element.getNodeTag(), context.getNewId(element.getNodeId()), element.getUid(), revision.getId()), changes);
    }
    // The replacement waits until every entry of the current changes has been read.
    metaData.replaceStoreElementChanges(elementChanges);

    final RevisionOperationImpl operation = metaData.getOperation();
    if (operation != null) {
      operation.importOperation((Dict) context);
    }
    List<File> storageFiles = new ArrayList<File>();
    for (File file : metaData.getFiles()) {
      try {
        final RepositoryFileImporter importer = ExportUtil.getRepositoryFileImporter(file.getType());
        storageFiles.add(new FileImpl(revision, importer.importType(context, file.getId(), file.getType()), importer.importId(context, file.getId(), file.getType())));
      }
      catch (IOException e) {
        context.log("Error importing revision meta data - " + e, e, false);
      }
    }
    metaData.replaceStorageFiles(storageFiles);
  }
}
