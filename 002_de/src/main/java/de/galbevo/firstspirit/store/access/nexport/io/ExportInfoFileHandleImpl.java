/*
 * Wraps a FileHandle and adds the ExportInfo meta data for the exported file. Every FileHandle
 * method, including compareTo, forwards unchanged to the wrapped handle, so the wrapper behaves
 * like the underlying file. The only state it adds is the ExportInfo given to the constructor,
 * which getExportInfo returns. toString gives the wrapped handle's path, and getDelegate returns
 * the wrapped handle itself.
 */
package de.galbevo.firstspirit.store.access.nexport.io;

import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileType;
import de.galbevo.firstspirit.store.access.nexport.ExportInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class ExportInfoFileHandleImpl implements ExportInfoFileHandle {

	/**
	 * Set once in the constructor and never reassigned; each file operation goes to this handle.
	 */
	private FileHandle _delegate;
	/**
	 * Kept as given by the constructor and returned by getExportInfo.
	 */
	private ExportInfo _exportInfo;
	
	public ExportInfoFileHandleImpl(FileHandle delegate, ExportInfo exportinfo) {
		_delegate = delegate;
		_exportInfo = exportinfo;
	}
	
	@Override
	public ExportInfo getExportInfo() {
		return _exportInfo;
	}
	
	@Override
	public boolean exists() {
		return _delegate.exists();
	}

	@Override
	public FileType getType() {
		return _delegate.getType();
	}

	@Override
	public boolean isFile() {
		return _delegate.isFile();
	}

	@Override
	public boolean isDirectory() {
		return _delegate.isDirectory();
	}

	@Override
	public List<FileHandle> listFiles() throws IOException {
		return _delegate.listFiles();
	}

	@Override
	public void mkDirs() throws IOException {
		_delegate.mkDirs();
	}

	@Override
	public InputStream load() throws IOException {
		return _delegate.load();
	}

	@Override
	public void save(InputStream content) throws IOException {
		_delegate.save(content);
	}

	@Override
	public void append(InputStream content) throws IOException {
		_delegate.append(content);
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return _delegate.getOutputStream();
	}

	@Override
	public OutputStream getOutputStream(boolean append) throws IOException {
		return _delegate.getOutputStream(append);
	}

	@Override
	public String getName() {
		return _delegate.getName();
	}

	@Override
	public String getPath() {
		return _delegate.getPath();
	}

	@Override
	public long getSize() {
		return _delegate.getSize();
	}

	@Override
	public boolean hasCrc() {
		return _delegate.hasCrc();
	}

	@Override
	public long getCrc() throws IOException {
		return _delegate.getCrc();
	}

	@Override
	public void delete() throws IOException {
		_delegate.delete();
	}

	@Override
	public void rename(String newName) throws IOException {
		_delegate.rename(newName);
	}

	@Override
	public void swapWith(String path) throws IOException {
		_delegate.swapWith(path);
	}

	@Override
	public long getLastModified() {
		return _delegate.getLastModified();
	}

	@Override
	public void setLastModified(long time) throws IOException {
		_delegate.setLastModified(time);
	}

	@Override
	public FileHandle getParent() throws IOException {
		return _delegate.getParent();
	}

	@Override
	public FileHandle getChild(String name) throws IOException {
		return _delegate.getChild(name);
	}

	@Override
	public int compareTo(FileHandle o) {
		// The comparison uses the wrapped handle, so two wrappers around equal handles compare as
		// equal whatever ExportInfo they hold.
		return _delegate.compareTo(o);
	}

	@Override
	public String toString() {
		// The path, not the delegate's own toString, is used as the text form.
		return _delegate.getPath();
	}
	
	/**
	 * Returns the wrapped handle itself, for callers that need it without the ExportInfo.
	 */
	public FileHandle getDelegate() {
		return _delegate;
	}
	
}
