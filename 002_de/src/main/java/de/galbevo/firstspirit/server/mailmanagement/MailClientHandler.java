package de.galbevo.firstspirit.server.mailmanagement;

import de.galbevo.firstspirit.access.Attachment;
import de.galbevo.firstspirit.io.DefaultClientHandler;
import de.galbevo.firstspirit.manager.StreamManager;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * DefaultClientHandler implementation, which enables transmission of <code>Attachments</code>.
 *
 */
public class MailClientHandler extends DefaultClientHandler {


  /**
   * Encapsulate <code>Attachment</code> object into primitives for serialization 
   * 
   * @param method The method of incoming packets.
   * @param type The type.
   * @param arg The argument.
   */
  @Override
  protected Object packParameter(Method method, Class<?> type, Object arg) throws IOException {

    // A null array falls through to the default packing. Only non-null values of an Attachment
    // array type get the layout below.
    if (arg != null && Attachment[].class.isAssignableFrom(type)) {

      Attachment[] attachments = (Attachment[]) arg;
      Object[] atts = new Object[attachments.length];

      StreamManager streamManager = getStreamManager();
      for (int index = 0; index < atts.length; index++) {
        Attachment att = attachments[index];
        if (att != null) {
          Integer handle = streamManager.register(att.getStream());
          // Each non-null attachment becomes {name, type, stream handle}. MailServerHandler reads
          // indexes 0, 1 and 2 in this order, so both sides must change together. Null entries
          // stay null.
          atts[index] = new Object[] {att.getName(), att.getType(), handle};
        }
      }
      return atts;
    } else {
      return super.packParameter(method, type, arg);
    }
  }
}
