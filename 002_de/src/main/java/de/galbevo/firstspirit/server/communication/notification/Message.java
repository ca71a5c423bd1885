/*
 * Base notification carrying text, the sender's session id and login, a timestamp and optional
 * recipient session ids. Timestamp and recipients are transient and written by hand after the
 * default fields: first the time in milliseconds, then a count followed by that many session ids,
 * read back in the same order.
 */
package de.galbevo.firstspirit.server.communication.notification;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

public class Message implements Serializable {

   private static final long serialVersionUID = 0L; 
  
   // timestamp and sessions are serialized manually in writeObject/readObject
   private transient Date _timestamp;
   private String _text;
   private transient Long[] _sessions;
   private long _senderSessionID;
   private String _userLogin;
   
   public Message(String text, Long[] recipientSessions, long senderSession, String senderName, Date timestamp){
      this._text = text;
      this._sessions = recipientSessions;
      this._senderSessionID = senderSession;
      this._timestamp = timestamp;
      this._userLogin = senderName;
   }
   
   public Date getTimestamp(){return _timestamp;}
   public String getMessage(){return _text;}
   public Long[] getSessions() {return _sessions;}
   public void setSessions(Long[] sessions) {this._sessions = sessions;}
   public String getUser() {return _userLogin;}
   public Long getUserSessionID() {return _senderSessionID;}

   public String toString(){
     return (_text==null)? "no message" : _text;
   }

   private void writeObject(ObjectOutputStream out) throws IOException {
     out.defaultWriteObject();
     // Needs a non-null timestamp; otherwise serialization stops here with a NullPointerException.
     out.writeLong(_timestamp.getTime());
     // A null array and an empty array both write count 0, so after reading both come back as
     // null.
     if(_sessions == null){
       out.writeInt(0);
     } else {
       out.writeInt(_sessions.length);
       // Each element is unboxed, so every entry must be non-null.
       for (long sessionId : _sessions){
         out.writeLong(sessionId);
       }
     }
   }

   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
     in.defaultReadObject();
     this._timestamp = new Date(in.readLong());
     int count = in.readInt();
     if(count != 0){
       _sessions = new Long[count];
       for (int i = 0; i < count; i++) {
         _sessions[i] = in.readLong();
       }
     }
   }
}
