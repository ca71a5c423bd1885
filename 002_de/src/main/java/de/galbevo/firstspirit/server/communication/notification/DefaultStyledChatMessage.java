/*
 * Chat text message that also holds an ordered list of content items, each an arbitrary object
 * tagged with an int type; items are appended and read back by index.
 */
package de.galbevo.firstspirit.server.communication.notification;

import java.io.Serializable;
import java.util.Vector;

public class DefaultStyledChatMessage extends ChatMessage {

   // messageItems
   private class MessageItem implements Serializable {

      int type;
      Object content;

      public MessageItem(Object content, int tp){
         this.content = content;
         type = tp;
      }

      public Object content(){return content;}
      public int type(){return type;}

   }
   // ---

   private Vector items;

   public DefaultStyledChatMessage(Long chatRoomID, String text, Long senderSession, String senderName) {
      super(chatRoomID, text, senderSession, senderName);
   }

   public Vector getItems(){
      // Created on first access, so the add and read helpers share one list and an unused message
      // keeps items null.
      if (items == null)
        items = new Vector();
      return items;
   }

   public int getType(int idx){
      // Vector.get throws ArrayIndexOutOfBoundsException for an index outside 0..size-1.
      return ((MessageItem)getItems().get(idx)).type();
   }

   public Object getContent(int idx){
      return ((MessageItem)getItems().get(idx)).content();
   }

   public void addMessageItem(Object content, int type){
      getItems().add(new MessageItem(content,type));
   }
}
