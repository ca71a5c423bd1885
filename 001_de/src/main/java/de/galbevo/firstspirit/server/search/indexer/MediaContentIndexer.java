/*
 * Extracts searchable text and metadata from stored media files and adds them as fields to a
 * Lucene document. The indexer first decides per language whether a medium needs reindexing by
 * comparing the stored CRC with the current file's CRC. It then hands the file to a nested
 * format-specific content indexer, picked by file extension or, failing that, by MIME base type.
 * PDF, Excel, Office, RTF and plain-text indexers each parse the stream their own way, some
 * through temporary files that are exposed to Lucene as readers. Every field name gets the
 * language suffix passed in by the caller.
 */
package de.galbevo.firstspirit.server.search.indexer;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.io.MultiReader;
import de.galbevo.common.io.SelfDeleteFileReader;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeType;
import de.galbevo.firstspirit.server.search.IndexException;
import de.galbevo.firstspirit.server.search.IndexFields;
import de.galbevo.firstspirit.server.search.IndexingNotNecessaryException;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.exceptions.CryptographyException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.util.PDFTextStripper;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.POITextExtractor;
import org.apache.poi.extractor.ExtractorFactory;
import org.apache.poi.hssf.eventusermodel.HSSFEventFactory;
import org.apache.poi.hssf.eventusermodel.HSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFRequest;
import org.apache.poi.hssf.record.BoundSheetRecord;
import org.apache.poi.hssf.record.LabelRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.SSTRecord;
import org.apache.poi.hssf.record.StringRecord;
import org.apache.poi.hssf.record.TextObjectRecord;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTRst;

public class MediaContentIndexer extends MediaIndexer {

	/**
	 * Maps lower-case extension keys to their indexer; lookups are exact and case-sensitive, so a
	 * key only matches an identical extension string.
	 */
	private final Map<String, ContentIndexer> _contentIndexer;
	/**
	 * May be null, in which case this instance handles only language-independent media (see
	 * shouldIndex).
	 */
	private final Language _language;

	public MediaContentIndexer(Language language) {
		_language = language;
		// The Office and plain indexers are shared across several keys; as shown they keep no
		// per-call state, so sharing one instance is harmless.
		final MSOfficeContentIndexer officeContentIndexer = new MSOfficeContentIndexer();
		final PlainContentIndexer plainIndexer = new PlainContentIndexer();
		_contentIndexer = new HashMap<>();
		_contentIndexer.put("pdf", new PDFContentIndexer());
		_contentIndexer.put("xls", new HSSFContentIndexer());
		_contentIndexer.put("xlsx", new XSSFContentIndexer());
		_contentIndexer.put("rtf", new RTFContentIndexer());
		_contentIndexer.put("doc", officeContentIndexer);
		_contentIndexer.put("docx", officeContentIndexer);
		_contentIndexer.put("ppt", officeContentIndexer);
		_contentIndexer.put("pptx", officeContentIndexer);
		_contentIndexer.put("css", plainIndexer);
		_contentIndexer.put("txt", plainIndexer);
		_contentIndexer.put("text", plainIndexer);
		_contentIndexer.put("js", plainIndexer);
		_contentIndexer.put("xml", plainIndexer);
		_contentIndexer.put("htm", plainIndexer);
		_contentIndexer.put("php", plainIndexer);
		_contentIndexer.put("json", plainIndexer);
	}

	@Override
	public Class<Media> getElementClass() {
		return Media.class;
	}

	@Override
	public void index(final Media media, Document oldDoc, Document newDoc) throws IndexException {
		// When shouldIndex says no, the caller gets an IndexingNotNecessaryException rather than
		// an unchanged document.
		if (shouldIndex(media, oldDoc)) {
			super.index(media, oldDoc, newDoc);
		} else {
			throw new IndexingNotNecessaryException("skip media content indexing");
		}
	}

	@Override
	Iterable<Language> getLanguages(Media media) {
		// A language-dependent medium is indexed only for this instance's language; anything else
		// defers to the superclass's language set.
		return media.isLanguageDependent() ? Collections.singleton(_language) : super.getLanguages(media);
	}

	/**
	 * Splits work between instances: language-dependent media are handled only by an instance with
	 * a language, and language-independent media only by one without. Either way, a medium whose
	 * CRC is unchanged is skipped.
	 */
	public boolean shouldIndex(final Media media, Document oldDoc) {
		// Pictures never get content indexing, whatever their language or CRC.
		if (media.getType() == Media.PICTURE) {
			return false;
		}

		if (media.isLanguageDependent()) {
			return _language != null && !sameCrc(oldDoc, media);
		}

		return _language == null && !sameCrc(oldDoc, media);
	}

	/**
	 * Compares the current file CRC with the value stored in the old document under the CRC field
	 * name plus "_" and the language abbreviation, or "ALL" without a language. A missing file and
	 * a missing stored value both become "", so both missing counts as the same and skips
	 * indexing.
	 */
	private boolean sameCrc(Document oldDoc, Media media) {
		String langCode = _language != null ? _language.getAbbreviation() : "ALL";
		File file = media.getFile(_language);
		String newCrc = file != null ? Long.toString(file.getCrc()) : "";
		String oldCrc = Objects.nvl(getFieldValue(oldDoc, IndexFields.CRC + "_" + langCode), "");
		return newCrc.equals(oldCrc);
	}

	@Override
	protected ContentIndexer getContentIndexer(Media medium, String extension, Document newDoc) {
		// The MIME fallback looks up the base type string in the same map, so it only hits when
		// that string equals one of the registered keys. A null result is returned as is, with
		// only a debug log.
		ContentIndexer result = _contentIndexer.get(extension);
		if(result == null) {
			File file = medium.getFile(_language);
			if(file != null) {
				MimeType mimeType = file.getMimeType();
				if(mimeType != null) {
					String baseType = mimeType.getBaseType();
					if(baseType != null) {
						result = _contentIndexer.get(baseType);
					}
				}
			}
		}
		if(result == null && Logging.isDebugEnabled(MediaContentIndexer.class)) {
			Logging.logDebug(debugString(medium) + ": unknown content-type: " + extension, MediaContentIndexer.class);
		}
		return result;
	}

	@findbugs.SuppressWarnings("RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
	static void deleteTempFile(final java.io.File tempFile) {
		if (tempFile != null) {
			tempFile.delete();
		}
	}

	protected static class PDFContentIndexer extends ContentIndexer {

		@Override
		void addContent(final Media medium, final String langCode, InputStream is, long size, final Document newDoc) throws IndexException, IOException {
			try {
				addContent(langCode, newDoc, is);
			} catch (NullPointerException e) {
				throw new IndexException("error indexing " + debugString(medium) + " - " + e, e);
			} catch (IOException e) {
				throw new IOException("error indexing " + debugString(medium) + " - " + e, e);
			} catch (Exception e) {
				throw new IndexException("error indexing " + debugString(medium) + " - " + e, e);
			} finally {
				IoUtil.safeClose(is);
			}
		}

		/**
		 * Stripped text is written to a temporary file and attached as a reader-backed field, so
		 * Lucene reads the text when the document is added rather than holding it all in memory
		 * here.
		 */
		private static void addContent(String langExt, Document document, InputStream is) throws IOException, CryptographyException {
			PDDocument pdfDocument = null;
			java.io.File tempFile = null;
			try {
				Logging.logTrace("load document...", PDFContentIndexer.class);
				pdfDocument = PDDocument.load(is);
				if(pdfDocument.isEncrypted()) {
					Logging.logTrace("decrypting document with empty password...", PDFContentIndexer.class);
					pdfDocument.decrypt("");
					pdfDocument.setAllSecurityToBeRemoved(true);
				}

				// The temporary file must exist before the stripper runs, since the stripped text
				// goes there rather than into memory.
				tempFile = java.io.File.createTempFile("fs-pdf-", ".tmp");
				PDFTextStripper stripper = new PDFTextStripper() {
					@Override
					public void processOperator(String operator, List<COSBase> arguments) throws IOException {
						if (!"Do".equals(operator)) {
							// the "Do" operator (drawing of external objects) is skipped
							super.processOperator(operator, arguments);
						}
					}
				};
				Logging.logTrace("strip content...", PDFContentIndexer.class);
				// The writer is closed before the reader opens the same file, so every character
				// is flushed to disk first.
				Writer writer = new FileWriter(tempFile);
				try {
					stripper.writeText(pdfDocument, writer);
				} finally {
					writer.close();
				}
				SelfDeleteFileReader reader = new SelfDeleteFileReader(tempFile);

				document.add(new Field("content" + langExt, reader));

				// The remaining metadata fields are unstored but analyzed, so they can be searched
				// but not read back from the index.
				PDDocumentInformation info = pdfDocument.getDocumentInformation();

				if (info.getAuthor() != null) {
					document.add(new Field("author" + langExt, info.getAuthor(), Field.Store.NO, Field.Index.ANALYZED));
				}

				try {
					// IOExceptions from the date getters are swallowed, so unreadable date
					// metadata drops the date field but not the whole document.
					final Calendar modificationDate = info.getModificationDate();
					if (modificationDate != null) {
						final Date date = modificationDate.getTime();
						// an invalid timestamp (negative long value) is ignored
						if (date.getTime() >= 0) {
							// DAY resolution turns the date into an eight-digit year-month-day
							// string, so range queries work by plain string comparison.
							document.add(new Field("date" + langExt, DateTools.dateToString(date, DateTools.Resolution.DAY), Field.Store.NO, Field.Index.NOT_ANALYZED));
						}
					}
				} catch (IOException e) { /* ignore */ }

				try {
					final Calendar creationDate = info.getCreationDate();
					if (creationDate != null) {
						final Date date = creationDate.getTime();
						// an invalid timestamp (negative long value) is ignored
						if (date.getTime() >= 0 && document.getFieldable("date") == null) {
							document.add(new Field("date" + langExt, DateTools.dateToString(date, DateTools.Resolution.DAY), Field.Store.NO, Field.Index.NOT_ANALYZED));
						}
					}
				} catch (IOException e) { /* ignore */ }

				if (info.getKeywords() != null) {
					document.add(new Field("keywords" + langExt, info.getKeywords(), Field.Store.NO, Field.Index.ANALYZED));
				}

				if (info.getSubject() != null) {
					document.add(new Field("subject" + langExt, info.getSubject(), Field.Store.NO, Field.Index.ANALYZED));
				}

				if (info.getTitle() != null) {
					document.add(new Field("title" + langExt, info.getTitle(), Field.Store.NO, Field.Index.ANALYZED));
				}
				Logging.logTrace("...finished", PDFContentIndexer.class);
			} catch (IOException | CryptographyException e) {
				// Only on failure is the temporary file removed here; on success it stays for the
				// reader attached to the field.
				deleteTempFile(tempFile);
				throw e;
			} finally {
				if (pdfDocument != null) {
					// Closed in every path, including after a successful strip, because the text
					// and metadata have already been copied out.
					pdfDocument.close();
				}
			}
		}
	}

	/**
	 * A {@link ContentIndexer}, suitable for indexing the content of excel-files.
	 */
	private static class HSSFContentIndexer extends ContentIndexer {

		private static final Class<?> LOGGER = HSSFContentIndexer.class;

		@Override
		void addContent(final Media medium, final String langExt, InputStream is, long size, final Document newDoc) throws IndexException, IOException {
			// Reads the legacy binary workbook record by record through POI's event API instead of
			// building a full workbook model, writing every string it finds to a temporary file.
			java.io.File tempFile = null;
			try {
				tempFile = java.io.File.createTempFile("fs-hssf-", ".tmp");
				DocumentInputStream workbookIS = null;
				Writer writer = null;
				try {
					// Only the "Workbook" entry of the OLE2 container is read; a file without that
					// entry fails here and the exception propagates.
					workbookIS = new POIFSFileSystem(is).createDocumentInputStream("Workbook");
					writer = new FileWriter(tempFile);
					HSSFRequest req = new HSSFRequest();
					req.addListenerForAllRecords(new HSSFtoWriter(medium, writer));
					HSSFEventFactory factory = new HSSFEventFactory();
					factory.processEvents(req, workbookIS);
				} finally {
					// The writer must be closed before the self-deleting reader opens the
					// temporary file, or buffered text would be missing.
					IoUtil.safeClose(new Closeable[]{workbookIS, writer});
				}
				newDoc.add(new Field("content" + langExt, new SelfDeleteFileReader(tempFile)));
			} finally {
				IoUtil.safeClose(is);
				deleteTempFile(tempFile);
			}
		}

		/**
		 * An {@link HSSFListener} that appends string-content to a {@link Writer}.
		 */
		private static class HSSFtoWriter implements HSSFListener {
			private final Writer _writer;
			private final Media _medium;
			/**
			 * Makes sure only the first RuntimeException for a workbook is logged; later failing
			 * records are skipped silently while processing continues.
			 */
			private boolean _exceptionLogged;

			private HSSFtoWriter(Media medium, Writer writer) {
				_medium = medium;
				_writer = writer;
			}

			@Override
			public void processRecord(Record record) {
				try {
					switch (record.getSid()) {
						case BoundSheetRecord.sid:
							_writer.write(((BoundSheetRecord) record).getSheetname());
							_writer.write(' ');
							break;
						case SSTRecord.sid:
							SSTRecord sstRecord = (SSTRecord) record;
							// The shared string table holds each distinct string once, so text
							// used in many cells is written only once.
							for (int i = 0; i < sstRecord.getNumUniqueStrings(); i++) {
								_writer.write(sstRecord.getString(i).getString());
								_writer.write(' ');
							}
							break;
						case TextObjectRecord.sid:
							TextObjectRecord toRecord = (TextObjectRecord) record;
							_writer.write(toRecord.getStr().getString());
							_writer.write(' ');
							break;
						case LabelRecord.sid:
							LabelRecord labelRecord = (LabelRecord) record;
							_writer.write(labelRecord.getValue());
							_writer.write(' ');
							break;
						case StringRecord.sid:
							StringRecord stringRecord = (StringRecord) record;
							_writer.write(stringRecord.getString());
							_writer.write(' ');
							break;
						default:
							// nothing
					}
				} catch (RuntimeException e) {
					if (!_exceptionLogged) {
						_exceptionLogged = true;
						Logging.logWarning("error indexing " + debugString(_medium) + " - " + e + "; element is indexed incompletely!", e, LOGGER);
					}
				} catch (IOException e) { /* ignore, processRecord cannot report write failures */ }
			}
		}
	}

	/**
	 * A {@link ContentIndexer content-indexer} for media-files that represent a ms-office-document. This
	 * indexer exploits the {@link ExtractorFactory} and does not require additional temporary files (compared to
	 * {@link XSSFContentIndexer xssf-indexer} and {@link HSSFContentIndexer hssf-indexer}).
	 */
	protected static class MSOfficeContentIndexer extends ContentIndexer {

		private static final Class<?> LOGGER = MSOfficeContentIndexer.class;

		@Override
		void addContent(final Media medium, final String langExt, InputStream is, long size, final Document newDoc) throws IndexException, IOException {
			try {
				POITextExtractor extractor = ExtractorFactory.createExtractor(is);
				newDoc.add(new Field("content" + langExt, extractor.getText(), Field.Store.NO, Field.Index.ANALYZED));
			} catch (EncryptedDocumentException e) {
				if (Logging.isInfoEnabled(LOGGER)) {
					Logging.logInfo(debugString(medium) + " - ignoring encrypted docuement: " + e, LOGGER);
				}
			} catch (IllegalArgumentException e) {
				if (Logging.isInfoEnabled(LOGGER)) {
					Logging.logInfo(debugString(medium) + " - ignoring document due to a common exception: " + e, LOGGER);
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				if (Logging.isInfoEnabled(LOGGER)) {
					Logging.logInfo(debugString(medium) + " - ignoring document due to a common exception: " + e, LOGGER);
				}
			} catch (NegativeArraySizeException e) {
				if (Logging.isInfoEnabled(LOGGER)) {
					Logging.logInfo(debugString(medium) + " - ignoring document due to a common exception: " + e, LOGGER);
				}
			} catch (IOException e) {
				if (Logging.isInfoEnabled(LOGGER)) {
					Logging.logInfo(debugString(medium) + " - ignoring document due to a common exception: " + e, LOGGER);
				}
			} catch (NullPointerException e) {
				if (Logging.isInfoEnabled(LOGGER)) {
					Logging.logInfo(debugString(medium) + " - ignoring document due to a common exception: " + e, LOGGER);
				}
			} catch (Exception e) {
				Logging.logWarning("error indexing " + debugString(medium) + " - " + e + "; handled gracefully, indexing for this element terminated", LOGGER);
			} finally {
				IoUtil.safeClose(is);
			}
		}
	}

	protected static class PlainContentIndexer extends ContentIndexer {

		private static final Class<?> LOGGER = PlainContentIndexer.class;

		@Override
		void addContent(final Media medium, String langExt, InputStream is, long size, Document newDoc) throws IndexException, IOException {
			java.io.File tempFile = null;
			try {
				tempFile = java.io.File.createTempFile("fs-plain-", ".tmp");
				// No charset is given, so the bytes are decoded with the platform default
				// encoding.
				InputStreamReader streamReader = new InputStreamReader(is);
				BufferedReader bufferedReader = null;
				Writer writer = null;
				try {
					bufferedReader = new BufferedReader(streamReader);
					writer = new FileWriter(tempFile);
					String line;
					// Line terminators are replaced by single spaces, e.g. "a\nb" becomes "a b ",
					// which keeps words on separate lines as separate tokens.
					while ((line = bufferedReader.readLine()) != null) {
						writer.append(line).append(' ');
					}
				} finally {
					// The writer is closed first so the temporary file is complete before the
					// self-deleting reader is created on it.
					IoUtil.safeClose(new Closeable[]{writer, bufferedReader, streamReader});
				}
				newDoc.add(new Field("content" + langExt, new SelfDeleteFileReader(tempFile)));
			} catch (NegativeArraySizeException e) {
				if (Logging.isInfoEnabled(LOGGER)) {
					Logging.logInfo(debugString(medium) + " - ignoring document due to a common exception: " + e, LOGGER);
				}
			} catch (NullPointerException e) {
				if (Logging.isInfoEnabled(LOGGER)) {
					Logging.logInfo(debugString(medium) + " - ignoring document due to a common exception: " + e, LOGGER);
				}
			} catch (Exception e) {
				if (Logging.isInfoEnabled(LOGGER)) {
					Logging.logInfo(debugString(medium) + "- error during indexing!",e,LOGGER);
				}
			} finally {
				deleteTempFile(tempFile);
				IoUtil.safeClose(is);
			}
		}
	}

	/**
	 * A {@link ContentIndexer indexer} for rich-text-files.
	 */
	protected static class RTFContentIndexer extends ContentIndexer {

		private static final Class<?> LOGGER = RTFContentIndexer.class;

		@Override
		void addContent(final Media medium, final String langExt, InputStream is, long size, final Document newDoc) throws IndexException, IOException {
			try {
				DefaultStyledDocument doc = new DefaultStyledDocument();
				RTFEditorKit kit = new RTFEditorKit();
				kit.read(is, doc, 0);
				String text = doc.getText(0, doc.getLength());
				newDoc.add(new Field("content" + langExt, text, Field.Store.NO, Field.Index.ANALYZED));
			} catch (IOException e) {
				Logging.logWarning("error indexing " + debugString(medium) + " - " + e + "; handled gracefully, indexing for this element terminated", LOGGER);
			} catch (BadLocationException e) {
				Logging.logWarning("error indexing " + debugString(medium) + " - " + e + "; handled gracefully, indexing for this element terminated", LOGGER);
			} finally {
				IoUtil.safeClose(is);
			}
		}
	}

	/**
	 * A {@link ContentIndexer indexer} for xlsx-files.
	 */
	private static class XSSFContentIndexer extends ContentIndexer {
		private static final Class<?> LOGGER = XSSFContentIndexer.class;
		/**
		 * 1024 * 1024 = 1,048,576 bytes; a 2 MB file is copied to disk first, while a 500 KB file
		 * is opened straight from the stream.
		 */
		private static final int DIRECT_ACCESS_THRESHOLD = 1024 * 1024; // megabyte

		@Override
		void addContent(final Media medium, final String langExt, InputStream is, long size, final Document newDoc) throws IndexException, IOException {
			java.io.File tempFile = null;
			try {
				OPCPackage pkg;
				// Above the threshold the package is opened from a file path in read-only mode
				// instead of from the stream.
				if (size > DIRECT_ACCESS_THRESHOLD) {
					// large files are read from a temporary copy
					tempFile = java.io.File.createTempFile("fs-xssf-", ".xlsx");
					FileUtilities.copyStream(is, new FileOutputStream(tempFile));
					pkg = OPCPackage.open(tempFile.getAbsolutePath(), PackageAccess.READ);
				} else {
					pkg = OPCPackage.open(is);
				}

				// the package is closed together with the reader
				Reader stringReader = new MultiReader(new STTStringReaderIterator(pkg)) {
					@Override
					public void close() throws IOException {
						try {
							// The package is closed before the reader chain, and the finally block
							// ensures the chain is closed even when closing the package throws.
							pkg.close();
						} finally {
							super.close();
						}
					}
				};
				newDoc.add(new Field("content" + langExt, stringReader));
			} catch (InvalidFormatException e) {
				// Format errors become IndexExceptions, while RuntimeExceptions are only logged
				// and leave the document without content.
				throw new IndexException("error indexing " + debugString(medium) + " - invalid format!", e);
			} catch (OpenXML4JException e) {
				throw new IndexException("error indexing " + debugString(medium) + " - invalid format!", e);
			} catch (RuntimeException e) {
				Logging.logWarning("error indexing " + debugString(medium) + " - " + e + "; handled gracefully, indexing for this element terminated", LOGGER);
			} finally {
				deleteTempFile(tempFile);
			}
		}

		/**
		 * Internal iterator to access the shared string values on demand.
		 */
		private static class STTStringReaderIterator implements Iterator<Reader> {
			private final Iterator<CTRst> _items;

			private STTStringReaderIterator(OPCPackage pkg) throws IOException, OpenXML4JException {
				// Loads the workbook's shared strings table once; cell values that are not shared
				// strings, such as numbers, are never reached by this iterator.
				_items = new XSSFReader(pkg).getSharedStringsTable().getItems().iterator();
			}

			@Override
			public boolean hasNext() {
				return _items.hasNext();
			}

			@Override
			public Reader next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				// Appends a space to each item so consecutive shared strings stay separate words
				// in the concatenated stream.
				return new StringReader(_items.next().getT() + ' ');
			}

			@Override
			public void remove() {
				// The iterator is read-only; MultiReader only needs hasNext and next.
				throw new UnsupportedOperationException("remove operation not supported!");
			}
		}
	}
}
