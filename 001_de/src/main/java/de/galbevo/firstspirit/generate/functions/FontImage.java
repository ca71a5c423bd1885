/*
 * Produces an image of text lines, optionally drawn over a medium's picture, and supplies its
 * link, file and size. calculate hashes the resolution, background settings, picture checksum and
 * serialised lines into a file name. It reuses an existing file of that name or renders and saves
 * a new one, and records the width and height. Lines come from the constructor's LineParams or
 * from addLine, and each is built from the one before it. addLine marks the image for
 * recalculation. A failed medium lookup is remembered, so its error is logged once per instance.
 */
package de.galbevo.firstspirit.generate.functions;

import de.galbevo.common.crypto.CryptoUtilities;
import de.galbevo.common.crypto.MD4;
import de.galbevo.common.imaging.FontAreaShape;
import de.galbevo.common.imaging.FontImageProducer;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.GenerationContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UrlCreator;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaMetaData;
import de.galbevo.firstspirit.access.store.mediastore.MediaStoreRoot;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.generate.GenerateUtil;
import de.galbevo.firstspirit.generate.Linkable;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.server.io.InvalidOperationOnTypeException;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Image that renders text lines, optionally on a picture of a medium as background.
 * The file name is derived from an MD4 hash over resolution, picture and lines.
 */
public class FontImage implements Linkable {

    private final GenerationContext _gc;

    private final String _mediaName;
    private final Resolution _resolution;
    private final String _filetype;
    private final List<LineParams> _lineParams;
    private List<Line> _lines;

    /**
     * True until calculate runs; addLine sets it again.
     */
    private boolean _mustCalculate;

    private Media _mediaNode;
    private int _width;
    private int _height;
    /**
     * Remembers a failed lookup so getMedia does not query the store again.
     */
    private boolean _mediaNodeNotFound;

    private FileHandle _fileHandle;
    private boolean _inlineMode;
    private boolean _boundsModePicture;

    private String _fileName;
    private Language _language;

    FontImage(final GenerationContext gc, final String mediaName, final Resolution resolution, final String filetype, final List<LineParams> lines) {
        _gc = gc;
        _mustCalculate = true;
        _mediaNodeNotFound = false;
        // A "media:" prefix is stripped, so "media:logo" becomes "logo".
        if (mediaName != null && mediaName.startsWith("media:")) {
            _mediaName = mediaName.substring(6);
        } else {
            _mediaName = mediaName;
        }
        // Without a resolution the project's original resolution is used, and without a file type
        // "jpg" is used.
        if (resolution == null) {
            _resolution = _gc.getProject().getOriginalResolution();
        } else {
            _resolution = resolution;
        }
        if (filetype == null) {
            _filetype = "jpg";
        } else {
            _filetype = filetype;
        }
        _lineParams = lines;
        _inlineMode = false;
    }

    public void setInlineMode(final boolean value) {
        _inlineMode = value;
    }

    public void setDimensionsFromImage(final boolean value) {
        _boundsModePicture = value;
    }

    public FontImage addLine(Map<?, ?> params) throws Exception {
        _mustCalculate = true;
        // getLines first builds the constructor's lines, so added lines come after them.
        List<Line> lines = getLines();
        // The first line inherits from an empty Line, and each later line from the previous one.
        if (lines.size() == 0) {
            lines.add(new Line(params, _gc, new Line()));
        } else {
            lines.add(new Line(params, _gc, lines.get(lines.size() - 1)));
        }
        return this;
    }

    public String getLink(final GenerationContext gc, final Map<String, Object> params) {
        try {
            calculate();
            // The name stays null when there are no lines, and then no link is produced.
            if (_fileName == null) {
                return null;
            }
            int mode = GenerateUtil.getAbs(params, gc.getProject().generateAbsoluteLinks());
            UrlCreator urlCreator = _gc.getUrlCreator();
            // _language is set by calculate only for language-dependent media, and otherwise stays
            // null.
            return urlCreator.getUrl("fontimage", _fileName, _filetype, _language, mode);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String getMediaName() throws Exception {
        return _mediaName;
    }

    public Media getMedia() throws Exception {
        if (_mediaNode == null && _mediaName != null && !_mediaNodeNotFound) {
            MediaStoreRoot mediaStoreRoot = (MediaStoreRoot) _gc.getUserService().getStore(Store.Type.MEDIASTORE, _gc.isRelease());
            _mediaNode = mediaStoreRoot.getMediaByUid(_mediaName);
            if (_mediaNode == null) {
                _mediaNodeNotFound = true;
                _gc.getEvaluator().logError("medium with name '" + getMediaName() + "' not found");
            }
        }
        return _mediaNode;
    }

    public Picture getPicture() throws Exception {
        Media media = getMedia();
        if (media == null) {
            return null;
        }
        return media.getPicture(_gc.getLanguage());
    }

    public int getWidth() throws Exception {
        // 0 means not yet known; -1 marks a failed measurement and is returned without retrying.
        if (_width == 0) {
            calcDimension();
        }
        return _width;
    }

    public int getHeight() throws Exception {
        if (_height == 0) {
            calcDimension();
        }
        return _height;
    }

    private void calcDimension() throws Exception {
        Picture pic = getPicture();
        // In picture-bounds mode the size comes from picture metadata without rendering; otherwise
        // calculate runs, or an existing file is measured.
        if (_width == 0) {
            if (_boundsModePicture && pic != null) {
                MediaMetaData pictureMetaData = pic.getPictureMetaData(getResolution());
                _width = pictureMetaData.getWidth();
                _height = pictureMetaData.getHeight();
            } else if (_fileHandle == null) {
                calculate();
            } else {
                if (!_fileHandle.exists()) {
                    _width = -1;
                    _height = -1;
                    return;
                }
                InputStream in = _fileHandle.load();
                try {
                    BufferedImage img = ImageUtil.loadImageFromStream(in);
                    if (img == null) {
                        throw new IllegalStateException("cannot load image " + _fileHandle);
                    }
                    _width = img.getWidth();
                    _height = img.getHeight();
                    img.flush();
                } catch (RuntimeException e) {
                    _width = -1;
                    _height = -1;
                    throw e;
                } finally {
                    IoUtil.saveClose(in);
                }
            }
        }
    }

    public Resolution getResolution() throws Exception {
        return _resolution;
    }

    private List<Line> getLines() throws Exception {
        if (_lines == null) {
            // The first line is built from an empty Line, and each following line from its
            // predecessor.
            _lines = new ArrayList<Line>(_lineParams.size());
            Line line = new Line();
            for (LineParams lineParams : _lineParams) {
                line = new Line(lineParams, _gc, line);
                _lines.add(line);
            }
        }
        return _lines;
    }

    private void calculate() throws Exception {
        if (!_mustCalculate) {
            return;
        }
        // Cleared before any work, so a failing run is not retried on the next call.
        _mustCalculate = false;
        List<Line> lines = getLines();
        if (lines.size() == 0) {
            _gc.getEvaluator().logError("no text for fontimage specified");
            return;
        }
        final MD4 md4 = new MD4();
        // Feeds every byte straight into the digest; nothing is stored.
        OutputStream bout = new OutputStream() {
            @Override
            public void write(int b) {
                md4.update((byte) b);
            }

            @Override
            public void write(byte[] b) {
                md4.update(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                md4.update(b, off, len);
            }
        };
        ObjectOutputStream oout = new ObjectOutputStream(bout);
        Picture picture = null;
        // language only for language dependent media
        _language = null;
        // The fields are hashed in a fixed order, so the same inputs always give the same file
        // name and an existing file can be reused.
        oout.writeUTF(getResolution().getUid());
        Media media = getMedia();
        if (media != null) {
            oout.writeBoolean(_boundsModePicture);
            // The language enters the hash and the URL only for language-dependent media.
            if (media.isLanguageDependent()) {
                _language = _gc.getLanguage();
                oout.writeUTF(_language.getAbbreviation());
            }
            picture = media.getPicture(_language);
            if (picture != null) {
                oout.writeLong(picture.getPictureMetaData(getResolution()).getCrc());
            }
        }
        for (Line line : lines) {
            // The serialised form of each line becomes part of the hash.
            oout.writeObject(line);
        }
        // flush remaining data into the digest
        oout.close();
        // A 16-byte digest base64-encodes to 24 characters ending in "=="; keeping 22 drops that
        // padding, and '/' and '+' are replaced so the name fits file paths.
        _fileName = CryptoUtilities.base64Encode(md4.digest()).substring(0, 22).replace('/', '-').replace('+', '_');
        String filename = _gc.getUrlCreator().getFilename("fontimage", _fileName, _filetype, null);
        _fileHandle = _gc.getFileHandle(filename);
        // Without a file handle nothing is rendered, and the width and height stay 0.
        if (_fileHandle == null) {
            return;
        }
        if (_fileHandle.exists()) {
            // In preview the existing file's modification time is refreshed.
            if (_gc.isPreview()) {
                _fileHandle.setLastModified(System.currentTimeMillis());
            }
            if (_boundsModePicture && getPicture() != null) {
                MediaMetaData mmd = getPicture().getPictureMetaData(getResolution());
                _width = mmd.getWidth();
                _height = mmd.getHeight();
            } else {
                InputStream is = _fileHandle.load();
                try {
                    BufferedImage image = ImageUtil.loadImageFromStream(is);
                    _width = image.getWidth();
                    _height = image.getHeight();
                    image.flush();
                } finally {
                    IoUtil.saveClose(is);
                }
            }
            return;
        }
        if (_fileHandle.getParent() != null) {
            _fileHandle.getParent().mkDirs();
        }
        BufferedImage image = null;
        if (picture != null) {
            InputStream inputStream = picture.getInputStream(getResolution());
            if (inputStream != null) {
                try {
                    image = ImageUtil.loadImageFromStream(inputStream);
                } finally {
                    inputStream.close();
                }
            }
        }
        // Inline mode renders with FontImageProducer, using "image" bounds when picture bounds are
        // set; otherwise FontAreaShape is sized to the picture.
        if (_inlineMode) {
            FontImageProducer fip = new FontImageProducer();
            if (_boundsModePicture) {
                fip.setBoundMode("image");
            }
            fip.setBackgroundImage(image);
            for (Line line : lines) {
                line.render(fip);
            }
            fip.setText(null);
            image = fip.getImage();
        } else {
            FontAreaShape fas = new FontAreaShape();
            if (_boundsModePicture && picture != null) {
                MediaMetaData mmd = picture.getPictureMetaData(getResolution());
                fas.setHeight(mmd.getHeight());
                fas.setWidth(mmd.getWidth());
            }
            fas.setBackgroundImage(image);
            for (Line line : lines) {
                line.render(fas);
            }
            fas.setText(null);
            image = fas.getRenderedImage();
        }
        // If neither the text nor the background produced an image, a warning is logged and no
        // file is written.
        if (image == null) {
            _gc.getEvaluator().logWarning("Cannot produce font image. Any text or a background image definied?");
            return;
        }
        OutputStream out = null;
        try {
            out = _fileHandle.getOutputStream();
            ImageUtil.saveImage(image, out, _filetype, null);
        } catch (InvalidOperationOnTypeException e) {
            // ignored
        } finally {
            IoUtil.safeClose(out);
        }
        // The size comes from the rendered image even when saving raised
        // InvalidOperationOnTypeException.
        _width = image.getWidth();
        _height = image.getHeight();
        image.flush();
    }

    public FileHandle getFile() throws Exception {
        // Asking for the file triggers calculate if no handle exists yet.
        if (_fileHandle == null) {
            calculate();
        }
        return _fileHandle;
    }
}
