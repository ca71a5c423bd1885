package de.galbevo.firstspirit.store.access.nexport.exporter;

import static org.junit.Assert.assertEquals;

import de.galbevo.firstspirit.access.store.IDProvider;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Export files whose size is computed from their content stream. */
public class InputStreamFileInfoTest {

  @Test
  public void aPartlyReadExportKeepsTheFullSize() throws Exception {
    // Methods returning long answer 1 and all others answer null, so only object results may be
    // dereferenced.
    final IDProvider element = (IDProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {IDProvider.class}, (proxy, method, args) -> method.getReturnType() == long.class ? 1L : null);
    final InputStreamFileInfo<IDProvider> info = new InputStreamFileInfo<IDProvider>(element, false) {
      @Override
      InputStream getContentStream() {
        return new ByteArrayInputStream("content".getBytes(StandardCharsets.UTF_8));
      }

      @Override
      public String getName() {
        return "Content.txt";
      }

      @Override
      String calculateMimeType() {
        return "text/plain";
      }
    };
    final InputStream in = info.export();
    // Only one byte is read before close. The size must still be 7, the UTF-8 length of "content",
    // and not the count read.
    in.read();
    in.close();
    assertEquals(7, info.getSize());
  }
}
