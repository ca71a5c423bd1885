/*
 * Renders one or more text lines, optionally over a media picture, into a cached image file, and
 * hands out its URL, file handle and pixel size. The lines come from the constructor's LineParams
 * or from addLine. calculate hashes every input that affects the output into a file name, reuses
 * an existing file of that name, and otherwise renders and saves the image. getLink, getFile,
 * getWidth and getHeight may each trigger calculate lazily, and the _mustCalculate flag keeps it
 * from running twice until addLine adds a line.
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
 * Class, which represents an font image.
 */
public class FontImage
		implements Linkable
 {
	
	private final GenerationContext _gc;
	private final String _mediaName;
	private final Resolution _resolution;
	private final String _filetype;
	private final List<LineParams> _lineParams;
	private List<Line> _lines;
	/**
	 * Set by the constructor and addLine, and cleared at the very start of calculate, so a
	 * calculate that fails part way is not retried.
	 */
	private boolean _mustCalculate;
	private Media _mediaNode;
	/**
	 * 0 means not yet determined and -1 means the file was missing or unreadable; getWidth and
	 * getHeight only recompute on 0, so -1 sticks.
	 */
	private int _width;
	private int _height;
	/**
	 * Remembers a failed media lookup, so getMedia neither queries the store nor logs the error
	 * again.
	 */
	private boolean _mediaNodeNotFound;
	private FileHandle _fileHandle;
	/**
	 * Chooses FontImageProducer (true) or FontAreaShape (false) when calculate renders.
	 */
	private boolean _inlineMode;
	/**
	 * When true, the size comes from the media picture's metadata rather than from the rendered
	 * file.
	 */
	private boolean _boundsModePicture;

	/** virtual filename */
	private String _fileName;
	/**
	 * Language passed to the URL creator; calculate sets it only for language-dependent media and
	 * leaves it null otherwise.
	 */
	private Language _language;

	/**
	 * Creates a new FontImage instance.
	 */
	FontImage(GenerationContext gc, String mediaName, Resolution resolution, String filetype, List<LineParams> lines)
	{
		_gc = gc;
		_mustCalculate = true;
		_mediaNodeNotFound = false;
		// A "media:" prefix is dropped, so "media:logo" and "logo" name the same medium.
		if (mediaName != null && mediaName.startsWith("media:"))
		{
			_mediaName = mediaName.substring(6);
		}
		else
		{
			_mediaName = mediaName;
		}
		// A null resolution falls back to the project's original resolution, and a null file type
		// falls back to "jpg".
		if (resolution == null)
		{
			_resolution = _gc.getProject().getOriginalResolution();
		}
		else
		{
			_resolution = resolution;
		}
		if (filetype == null)
		{
			_filetype = "jpg";
		}
		else
		{
			_filetype = filetype;
		}
		_lineParams = lines;
		_inlineMode = false;
	}

	public void setInlineMode(boolean value)
	{
		_inlineMode = value;
	}

	public void setDimensionsFromImage(boolean value)
	{
		_boundsModePicture = value;
	}

	public FontImage addLine(final Map<?,?> params) throws Exception
	{
		// The flag is reset so the next calculate renders again with the added line; each new Line
		// is built from the current last line, or from a default Line when the list is empty.
		_mustCalculate = true;
		List<Line> lines = getLines();
		if (lines.size() == 0)
		{
			lines.add(new Line(params, _gc, new Line()));
		}
		else
		{
			lines.add(new Line(params, _gc, lines.get(lines.size() - 1)));
		}
		return this;
	}

	/**
	 * Returns url of the current fontimage.
	 */
	@Override
	public String getLink(GenerationContext gc, Map<String, Object> params)
	{
		try
		{
			// A null file name after calculate means no lines were given, so there is no link.
			// Checked exceptions are wrapped because this signature declares none.
			calculate();
			if (_fileName == null)
			{
				return null;
			}
			final int mode = GenerateUtil.getAbs(params, gc.getProject().generateAbsoluteLinks());
			final UrlCreator urlCreator = _gc.getUrlCreator();
			return urlCreator.getUrl("fontimage", _fileName, _filetype, _language, mode);
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the media uid.
	 */
	public String getMediaName() throws Exception
	{
		return _mediaName;
	}

	/**
	 * Returns the media, which is used to generate the given image.
	 */
	public Media getMedia() throws Exception
	{
		// The store is queried at most once: a hit is cached in _mediaNode and a miss in
		// _mediaNodeNotFound.
		if(_mediaNode == null && _mediaName != null && !_mediaNodeNotFound)
		{
			final MediaStoreRoot mediaStoreRoot = (MediaStoreRoot) _gc.getUserService().getStore(Store.Type.MEDIASTORE, _gc.isRelease());
			_mediaNode = mediaStoreRoot.getMediaByUid(_mediaName);
			if(_mediaNode == null)
			{
				_mediaNodeNotFound = true;
				_gc.getEvaluator().logError("medium with name '" + getMediaName() + "' not found");
			}
		}
		return _mediaNode;
	}

	/**
	 * Returns the picture representing the medium.
	 *
	 * @return the picture or <code>null</code>, if none present.
	 */
	public Picture getPicture() throws Exception
	{
		Media media = getMedia();
		if (media == null)
		{
			return null;
		}
		return media.getPicture(_gc.getLanguage());
	}

	/**
	 * Returns the width of the image.
	 */
	public int getWidth() throws Exception
	{
    // A width of 0 triggers calcDimension; -1 from an earlier failed read is returned as is.
    if (_width == 0)
    {
      calcDimension();
    }
    return _width;
	}

	/**
	 * Returns the height of the image.
	 */
	public int getHeight() throws Exception
	{
    if (_height == 0)
    {
      calcDimension();
    }
    return _height;
	}

  /**
   * Computes the dimension.
   */
  private void calcDimension() throws Exception
  {
    // Tries sources in order: picture metadata in bounds mode, a full calculate while no file
    // handle exists, -1 for a missing file, and otherwise the stored image's own size.
    Picture pic = getPicture();
    if(_width == 0)
    {
      if (_boundsModePicture && pic != null)
      {
        MediaMetaData pictureMetaData = pic.getPictureMetaData(getResolution());
        _width = pictureMetaData.getWidth();
        _height = pictureMetaData.getHeight();
      }
      else if(_fileHandle == null)
      {
        // calculate sets the size itself when it finds or writes the file.
        calculate();
      }
      else if(!_fileHandle.exists())
      {
        _width = -1;
        _height = -1;
      }
      else
      {
        InputStream in = _fileHandle.load();
        try
        {
          BufferedImage img = ImageUtil.loadImageFromStream(in);
          if (img == null)
          {
            // A stream that yields no image is an error; the catch below records -1 before
            // rethrowing, so later calls return -1 instead of retrying.
            throw new IllegalStateException("cannot load image " + _fileHandle);
          }
          _width = img.getWidth();
          _height = img.getHeight();
          img.flush();
        }
        catch (RuntimeException e)
        {
          _width = -1;
          _height = -1;
          throw e;
        }
        finally
        {
          IoUtil.saveClose(in);
        }
      }
    }
  }

  /**
	 * Returns the resolution of the media.
	 */
	public Resolution getResolution() throws Exception
	{
		return _resolution;
	}


	private List<Line> getLines() throws Exception
	{
		// Built once from _lineParams, with each Line chained to the one before it; lines added
		// later by addLine go into this same list.
		if(_lines == null)
		{
			_lines = new ArrayList<Line>(_lineParams.size());
			Line line = new Line();
			for(LineParams lineParams : _lineParams)
			{
				line = new Line(lineParams, _gc, line);
				_lines.add(line);
			}
		}
		return _lines;
	}

	/**
	 * Generates the picture.
	 */
	private void calculate() throws Exception
	{
		if (!_mustCalculate)
		{
			return;
		}
		_mustCalculate = false;
		List<Line> lines = getLines();
		if (lines.size() == 0)
		{
			_gc.getEvaluator().logError("no text for fontimage specified");
			return;
		}

		// determine the filename of the picture
		final MD4 md4 = new MD4();
		// Every byte written to this stream feeds the digest, so the name is derived from the
		// serialized inputs without buffering them.
		final OutputStream bout = new OutputStream()
									{
										@Override
										public void write(int b)
										{
											md4.update((byte)b);
										}

										@Override
										public void write(byte[] b)
										{
											md4.update(b);
										}

										@Override
										public void write(byte[] b, int off, int len)
										{
											md4.update(b, off, len);
										}
									};

		final ObjectOutputStream oout = new ObjectOutputStream(bout);
		Picture picture = null;
		_language = null;
		// The digest covers the resolution uid, then for a found medium the bounds flag, the
		// language abbreviation if it is language-dependent and the picture CRC, then each Line,
		// which must be Serializable. Equal inputs give an equal name and reuse the same file; a
		// changed picture gives a new CRC and therefore a new name.
		oout.writeUTF(getResolution().getUid());
		Media media = getMedia();
		if (media != null)
		{
			oout.writeBoolean(_boundsModePicture);
			if (media.isLanguageDependent())
			{
				_language = _gc.getLanguage();
				oout.writeUTF(_language.getAbbreviation());
			}
			picture = media.getPicture(_language);
			if (picture != null)
			{
				oout.writeLong(picture.getPictureMetaData(getResolution()).getCrc());
			}
		}
		for (Line line : lines)
		{
			oout.writeObject(line);
		}
		// Closing flushes the object stream's buffered bytes into the digest; calling digest()
		// before this would miss them.
		oout.close();
		// Only the first 22 characters of the encoded digest are kept, with '/' and '+' replaced
		// so the name contains no path separator.
		_fileName = CryptoUtilities.base64Encode(md4.digest()).substring(0, 22).replace('/', '-').replace('+', '_');

		// check, if the picture has been generated before.
		final String filename = _gc.getUrlCreator().getFilename("fontimage", _fileName, _filetype, null);
		_fileHandle = _gc.getFileHandle(filename);
		// Without a handle, _fileName stays set so getLink still works, but nothing is rendered
		// and the size stays 0.
		if (_fileHandle == null)
		{
			return;
		}
		// A file with this name was already rendered from the same inputs, so only its size is
		// read; in preview its timestamp is also refreshed.
		if (_fileHandle.exists())
		{
			if (_gc.isPreview())
			{
				_fileHandle.setLastModified(System.currentTimeMillis());
			}
			if (_boundsModePicture && getPicture() != null)
			{
				MediaMetaData mmd = getPicture().getPictureMetaData(getResolution());
				_width = mmd.getWidth();
				_height = mmd.getHeight();
			}
			else
			{
				final InputStream is = _fileHandle.load();
				try
				{
					BufferedImage image = ImageUtil.loadImageFromStream(is);
					_width = image.getWidth();
					_height = image.getHeight();
					image.flush();
				}
				finally
				{
					IoUtil.saveClose(is);
				}
			}
			return;
		}

		// create parent directory, if neccessary
		if (_fileHandle.getParent() != null)
		{
			_fileHandle.getParent().mkDirs();
		}

		// create the image
		BufferedImage image = null;
		// The picture, if any, is loaded at the chosen resolution and becomes the background.
		if (picture != null)
		{
			final InputStream inputStream = picture.getInputStream(getResolution());
			if (inputStream != null)
			{
				try
				{
					image = ImageUtil.loadImageFromStream(inputStream);
				}
				finally
				{
					inputStream.close();
				}
			}
		}

		// Inline mode uses FontImageProducer, switched to image bounds in bounds mode. Otherwise a
		// FontAreaShape is sized to the picture's metadata.
		if (_inlineMode)
		{
			FontImageProducer fip = new FontImageProducer();
			if (_boundsModePicture)
			{
				fip.setBoundMode("image");
			}
			fip.setBackgroundImage(image);
			for (Line line : lines)
			{
				line.render(fip);
			}
			fip.setText(null);
			image = fip.getImage();
		}
		else
		{
			FontAreaShape fas = new FontAreaShape();
			if (_boundsModePicture && picture != null)
			{
				MediaMetaData mmd = picture.getPictureMetaData(getResolution());
				fas.setHeight(mmd.getHeight());
				fas.setWidth(mmd.getWidth());
			}
			fas.setBackgroundImage(image);
			for (Line line : lines)
			{
				line.render(fas);
			}
			fas.setText(null);
			image = fas.getRenderedImage();
		}

		// With no image, nothing is written and the size stays 0; a later getWidth then finds the
		// handle but no file and reports -1.
		if (image == null)
		{
			_gc.getEvaluator().logWarning("Cannot produce font image. Any text or a background image definied?");
			return;
		}

		// store the image
		OutputStream out = null;
		// An InvalidOperationOnTypeException from the handle is swallowed; the size below is still
		// taken from the rendered image.
		try
		{
			out = _fileHandle.getOutputStream();
			ImageUtil.saveImage(image, out, _filetype);
		}
		catch (InvalidOperationOnTypeException ex)
		{
			// ignored
		}
		finally
		{
			IoUtil.safeClose(out);
		}
		_width = image.getWidth();
		_height = image.getHeight();
		image.flush();
	}

	/**
	 * Returns a file handle to the font image.
	 */
	public FileHandle getFile() throws Exception
	{
		// Runs calculate only while no handle exists; the result is still null when there were no
		// lines or the context supplied no handle.
		if (_fileHandle == null)
		{
			calculate();
		}
		return _fileHandle;
	}

}
