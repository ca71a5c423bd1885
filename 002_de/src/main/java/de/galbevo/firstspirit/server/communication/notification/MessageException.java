/*
 * Exception carrying two raw Vectors, general messages and optionally chat messages; hasMessages
 * reports only whether the first is non-null, not whether it has entries.
 */
package de.galbevo.firstspirit.server.communication.notification;

import de.galbevo.firstspirit.common.CMSException;

import java.util.Vector;

public class MessageException extends CMSException
{
   private Vector m_msgs;
   Vector _chat_msgs;

   public boolean hasMessages ()
   {
      return m_msgs != null;
   }

   public Vector getMessages ()
   {
      return m_msgs;
   }

   public Vector getChatMessages ()
   {
      return _chat_msgs;
   }

   public MessageException (Vector chat_msgs, Vector msgs)
   {
      this (msgs);
      _chat_msgs = chat_msgs;
   }

   public MessageException (Vector msgs)
   {
      m_msgs = msgs;
   }
}
