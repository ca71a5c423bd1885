/*
 * Turns the packed attachment arrays from an incoming call back into Attachment objects: each
 * element is a three-slot array of name, MIME type and integer stream handle, the same order
 * MailClientHandler packs them in. The handle is turned back into an InputStream through the
 * inherited stream manager, and any other parameter goes to the inherited unpacking.
 */
package de.galbevo.firstspirit.server.mailmanagement;

import de.galbevo.firstspirit.access.Attachment;
import de.galbevo.firstspirit.io.DefaultServerHandler;
import de.galbevo.firstspirit.server.CMSManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.io.CallContext;

import java.io.IOException;
import java.io.InputStream;

/**
 * DefaultServerHandler implementation, which enables transmission of <code>Attachments</code>.
 *
 */
public class MailServerHandler extends DefaultServerHandler {
    
  /**
   * Creates new instance of MailServerHandler.
   * 
   * @param host The host.
   * @param manager The manager.
   */
  public MailServerHandler(ManagerProvider host, CMSManager manager) {
    super(host, manager);
  }
  
  @SuppressWarnings("unchecked")
  @Override
  protected Object unpackParameter(Class type, Object arg, CallContext context) throws IOException {
    
    // Both checks must hold, so a null argument or one that is not an Object array falls through
    // to the superclass.
    if (Attachment[].class.isAssignableFrom(type) && arg instanceof Object[]) {
      Object[] atts = (Object[]) arg;
      Attachment[] attachments = new Attachment[atts.length];      
      for (int index = 0; index < atts.length; index++) {        
        Object[] att = (Object[]) atts[index];
        // A null slot stays null in the result, just as the client leaves null attachments
        // unpacked.
        if (att != null) {
          String name = (String) att[0];
          String mime = (String) att[1];
          Integer handle = (Integer) att[2];
          // The handle must already be registered with the stream manager for this call.
          InputStream stream = _streamManager.get(handle);
          attachments[index] = new Attachment(name, mime, stream);          
        }
      }
      return attachments;
    } else {
      return super.unpackParameter(type, arg, context);
    }
  }
  
}
