/*
 * Stores binary blobs as files under a subdirectory of the given base path, one file per numeric
 * id. getBlobFile maps each id to a file inside a bucket directory and creates that bucket when
 * needed. Every exists, delete, length, read and write call goes through that mapping. clear and
 * getStats instead walk the bucket directories, deleting them or parsing ids back from file and
 * directory names.
 */
package de.galbevo.storage;

import de.galbevo.common.io.IoError;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.common.TsFeatures;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BlobFileStore
{
	static final String BLOB_EXTENSION = ".bin";
	private static final String DEFAULT_BLOB_DIR_NAME = "blob";
	private static final int BUFFER_SIZE = 16 * 1024;

	private final java.io.File _basePath;

	public BlobFileStore(java.io.File basePath)
	{
		this(basePath, DEFAULT_BLOB_DIR_NAME);
	}

	public BlobFileStore(java.io.File basePath, String blobDirName)
	{
		_basePath = new java.io.File(basePath, blobDirName);
		// Throws IoError if the directory is missing and cannot be created; an existing directory
		// is reused.
		if(!_basePath.exists() && !_basePath.mkdirs()) throw new IoError("Error creating BLOB directory: " + _basePath);
	}

	public boolean exists(long blobId)
	{
		return getBlobFile(blobId).exists();
	}

	public boolean delete(long blobId) throws IOException
	{
		java.io.File blobFile = getBlobFile(blobId);
		// Returns false both when no file exists and when deletion fails.
		return blobFile.exists() && blobFile.delete();
	}

	public long getLength(long blobId)
	{
		java.io.File blobFile = getBlobFile(blobId);
		// A missing blob reports length 0, the same as an empty one.
		if(blobFile.exists()) return blobFile.length();
		return 0;
	}

	public InputStream readBlob(final long blobId) throws IOException
	{
		java.io.File file = getBlobFile(blobId);
		// FileInputStream throws FileNotFoundException for a missing blob; the caller must close
		// the returned stream.
		return new FileInputStream(file);
	}

	public long writeBlob(final long blobId, final InputStream inputStream, boolean append) throws IOException
	{
		// With append true the data is added to an existing blob, otherwise it replaces it; the
		// result is whatever IoUtil.copyStream returns.
		return IoUtil.copyStream(inputStream, new FileOutputStream(getBlobFile(blobId), append), true, BUFFER_SIZE);
	}

	public void clear()
	{
		List<java.io.File> toDelete = new ArrayList<>();
		java.io.File[] files = _basePath.listFiles();
		if(files != null) for(java.io.File file : files)
		{
			if(file.isDirectory())
			{
				try
				{
					// Only directories whose names parse as base-36 numbers, like the bucket names
					// from getBlobFile, are removed; plain files and other directories stay.
					Long.parseLong(file.getName(), Character.MAX_RADIX);
					toDelete.add(file);
				}
				catch(NumberFormatException e)
				{
					// No blob directory
				}
			}
		}

		for(java.io.File dir : toDelete)
		{
			IoUtil.deleteTree(dir);
		}
	}

	public String getStats()
	{
		BlobFileStats stats = new BlobFileStats();

		java.io.File[] files = _basePath.listFiles();
		if(files != null) for(java.io.File file : files)
		{
			if(file.isDirectory())
			{
				addToStats(stats, file);
			}
		}

		StringBuilder sb = new StringBuilder();
		long count = stats.getCount();
		long length = stats.getLengthSum();

		sb.append("BLOBs count=").append(count);
		sb.append("\nBLOPs length=").append(length);
		if(count > 0)
		{
			sb.append("\n  minId=").append(stats.getMinId());
			sb.append("\n  maxId=").append(stats.getMaxId());
			sb.append("\n  minLength=").append(stats.getMinLength());
			sb.append("\n  maxLength=").append(stats.getMaxLength());
			// The average is rounded to the nearest whole byte; the count check above keeps this
			// from dividing by zero.
			sb.append("\n  averageLength=").append(Math.round((double) length / count));
		}

		return sb.toString();
	}

	private java.io.File getBlobFile(long blobId)
	{
		// With the feature flag on, the path comes from StorageUtil instead of the layout below.
		if(TsFeatures.TS_207267.isEnabled())
		{
			return StorageUtil.getBlobFile(_basePath.toPath(), blobId).toFile();
		}

		// The id is written in base 36; its last digit names the bucket directory and the rest the
		// file name. For example, 1000 becomes "rs", which gives directory "s" and file "r.bin".
		String blobString = Long.toString(blobId, Character.MAX_RADIX);
		String fileName, dirName;
		if(blobString.length() > 1)
		{
			int i = blobString.length() - 1;
			fileName = blobString.substring(0, i);
			dirName = blobString.substring(i);
		}
		else
		{
			// Single-digit ids use file name "0", so id 5 maps to directory "5", file "0.bin".
			fileName = "0";
			dirName = blobString;
		}

		java.io.File subDir = new java.io.File(_basePath, dirName);
		// Because the bucket is created here, even exists, getLength and delete leave an empty
		// directory behind for an unused id.
		if(!subDir.exists() && !subDir.mkdirs()) throw new IoError("Error creating BLOB directory: " + subDir);
		return new java.io.File(subDir, fileName + BLOB_EXTENSION);
	}

	private static void addToStats(BlobFileStats stats, java.io.File dir)
	{
		java.io.File[] files = dir.listFiles();
		if(files != null) for(java.io.File file : files)
		{
			// Only .bin files inside a bucket are counted.
			if(file.isFile() && file.getName().endsWith(BLOB_EXTENSION))
			{
				stats.addBlob(dir, file);
			}
		}
	}

	private static class BlobFileStats
	{
		private long _count = 0;
		private long _minId = 0;
		private long _maxId = 0;
		private long _minLength = 0;
		private long _maxLength = 0;
		private long _lengthSum = 0;

		BlobFileStats()
		{
		}

		long getCount()
		{
			return _count;
		}

		long getLengthSum()
		{
			return _lengthSum;
		}

		long getMaxId()
		{
			return _maxId;
		}

		long getMaxLength()
		{
			return _maxLength;
		}

		long getMinId()
		{
			return _minId;
		}

		long getMinLength()
		{
			return _minLength;
		}

		void addBlob(java.io.File dir, java.io.File file)
		{
			String fileName = file.getName();
			if(fileName.endsWith(BLOB_EXTENSION))
			{
				try
				{
					// Rebuilds the id by putting the file name before the directory name,
					// reversing getBlobFile: "r.bin" in "s" gives "rs", which is 1000. Names that
					// fail to parse are skipped.
					long id = Long.parseLong(fileName.substring(0, fileName.length() - BLOB_EXTENSION.length()) + dir.getName(), Character.MAX_RADIX);
					long length = file.length();
					addBlobFile(id, length);
				}
				catch(RuntimeException e)
				{
					// no blob file
				}
			}
		}

		void addBlobFile(long id, long length)
		{
			_count++;
			// Zero marks an unset minimum or maximum, so a stored id or length of 0 is replaced by
			// the next blob's value.
			if(_minId == 0 || id < _minId) _minId = id;
			if(_maxId == 0 || id > _maxId) _maxId = id;
			_lengthSum += length;
			if(_minLength == 0 || length < _minLength) _minLength = length;
			if(_maxLength == 0 || length > _maxLength) _maxLength = length;
		}
	}
}
