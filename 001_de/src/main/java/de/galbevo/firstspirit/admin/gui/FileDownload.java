/*
 * Copies an input stream to an output stream on its own thread while a ProgressBarFrame shows the
 * percentage and the byte counts. The constructors create the progress window or accept one, and
 * init wraps the input in a ProgressStream whose listener forwards percent changes to that window.
 * run reads 4 KB chunks until end of stream or until the user closes the progress window. It then
 * calls onFinish or onAbort, which subclasses implement and which run on the download thread, not
 * the event thread.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.common.gui.ProgressBarFrame;
import de.galbevo.firstspirit.io.ProgressListener;
import de.galbevo.firstspirit.io.ProgressStream;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;

public abstract class FileDownload extends Thread {
  private InputStream _handle;
  private long _size;
  private OutputStream _outputStream;
  private ProgressBarFrame _progress;

  public FileDownload(final Frame parent, final InputStream handle, final long size, final OutputStream outputStream, final String title) {
    _progress = new ProgressBarFrame(parent, title, true, false);
    init(handle, size, outputStream);
  }

  public FileDownload(final JDialog parent, final InputStream handle, final long size, final OutputStream outputStream, final String title) {
    this(parent, handle, size, outputStream, title, false);
  }

  public FileDownload(final JDialog parent, final InputStream handle, final long size, final OutputStream outputStream, final String title, final boolean modalProgressBar) {
    _progress = new ProgressBarFrame(parent, title, true, modalProgressBar);
    init(handle, size, outputStream);
  }

  public FileDownload(final InputStream handle, final long size, final OutputStream outputStream, final ProgressBarFrame progressBar) {
    _progress = progressBar;
    init(handle, size, outputStream);
  }

  protected abstract void onAbort();

  protected abstract void onFinish();

  private void init(final InputStream handle, final long size, final OutputStream outputStream) {
    _handle = new ProgressStream(handle, size, new ProgressListener() {
      public void progressChanged(final int perc) {
        _progress.setProgress(perc);
      }
    });
    // The size given here drives both the percentage and the total shown in the text.
    _size = size;
    _outputStream = outputStream;
    _progress.setProgress(0);
    // A non-modal window is shown now; a modal one is shown in start(), because showing it here
    // would block the constructor.
    if (!_progress.isModal()) _progress.setVisible(true);
    _progress.toFront();
    _progress.setText(StringUtil.getHumanReadableSize(0, StringUtil.SizeUnit.DYNAMIC, true, 1, 1) + " / " + StringUtil.getHumanReadableSize(_size, StringUtil.SizeUnit.DYNAMIC, true, 1, 1));
  }

  public void run() {
    try {
      int i = 0;
      final byte buffer[] = new byte[0x1000];
      float written = 0.0f;
      // Cleared on the event thread when the window is closing and read by the copy loop on this
      // thread; the atomic flag makes that change visible across the two threads.
      final AtomicBoolean download = new AtomicBoolean(true);
      WindowAdapter listener = new WindowAdapter() {
        public void windowClosing(final WindowEvent e) {
          download.set(false);
          // The listener removes itself, so it fires at most once.
          _progress.removeWindowListener(this);
        }
      };
      _progress.addWindowListener(listener);
      // Closing the window stops the loop before the next read, so at most the chunk already read
      // is written after the close.
      while (download.get() && (i = _handle.read(buffer)) != -1) {
        _outputStream.write(buffer, 0, i);
        written += i;
        _progress.setText(StringUtil.getHumanReadableSize((long)written, StringUtil.SizeUnit.DYNAMIC, true, 1, 1) + " / " + StringUtil.getHumanReadableSize(_size, StringUtil.SizeUnit.DYNAMIC,true, 1, 1));
      }
      _progress.removeWindowListener(listener);
      // Streams are closed on both finish and abort, but an exception skips the closing; it is
      // logged, the window is hidden and onAbort is called.
      _outputStream.close();
      _handle.close();
      // The flag separates a completed copy from a user close: reaching end of stream leaves it
      // true and calls onFinish.
      if (download.get()) onFinish();
      else onAbort();
      _progress.setVisible(false);
    } catch (Exception e) {
      Logging.logError("FileDownload - " + e, e, FileDownload.class);
      _progress.setVisible(false);
      onAbort();
    }
  }

  /**
   * The thread is started first because setVisible on a modal window blocks the caller until the
   * window is hidden, and the copy must already be running for it to be hidden.
   */
  public synchronized void start() {
    super.start();
    if (_progress.isModal()) _progress.setVisible(true);
  }
}
