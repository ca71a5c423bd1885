package de.galbevo.common.imaging;

import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.nio.ByteBuffer;

/**
 * ABGR image whose pixels lie in a (direct) NIO buffer from the {@link NIOImgCacheManager}, off the heap.
 * {@link #dispose()} hands the buffer back.
 */
public class ByteNIOBufferedImage extends BufferedImage {

  public ByteNIOBufferedImage(final BufferedImage source) {
    // Four bytes per pixel with band offsets 3, 2, 1, 0, so each pixel's bytes run A, B, G, R; a
    // 10 x 5 image needs 200 bytes.
    super(new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE),
        Raster.createWritableRaster(
            new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, source.getWidth(), source.getHeight(), 4, 4 * source.getWidth(), new int[]{3, 2, 1, 0}),
            new NIODataBuffer(source.getWidth() * source.getHeight() * 4), null),
        false, null);
    ((NIODataBuffer) getRaster().getDataBuffer()).attach(this);
    // Drawing needs the attached buffer, since every element access goes to it.
    final Graphics2D g = createGraphics();
    try {
      g.drawImage(source, 0, 0, null);
    } finally {
      g.dispose();
    }
  }

  /** Gives the pixel buffer back for reuse; the image must not be used afterwards. */
  public void dispose() {
    NIOImgCacheManager.dispose(this);
  }


  private static final class NIODataBuffer extends DataBuffer {

    private final int _size;
    private ByteBuffer _buffer;

    NIODataBuffer(final int size) {
      super(DataBuffer.TYPE_BYTE, size);
      _size = size;
    }

    void attach(final Object owner) {
      // A handed-back buffer may still hold another image's pixels, so every byte is cleared.
      _buffer = NIOImgCacheManager.requestBuffer(owner, _size);
      for (int i = 0; i < _size; i++) {
        _buffer.put(i, (byte) 0);
      }
    }

    @Override
    public int getElem(final int bank, final int i) {
      // Only one bank exists; the bank argument is ignored.
      return _buffer.get(i) & 0xff;
    }

    @Override
    public void setElem(final int bank, final int i, final int val) {
      _buffer.put(i, (byte) val);
    }
  }
}
