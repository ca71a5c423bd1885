/*
 * A Writer that silently drops every write, flush and close. It is shared as the single INSTANCE
 * and serves wherever output must go somewhere but be thrown away.
 */
package de.galbevo.firstspirit.generate;

import java.io.Writer;

/**
 * Singleton-Writer, der alle Ausgaben verwirft.
 */
public class EmptyWriter extends Writer
{
      public static final Writer INSTANCE = new EmptyWriter();

      /**
       * The private constructor keeps INSTANCE the only object of this class.
       */
      private EmptyWriter(){}

      @Override
      public final void write(int c){}
      @Override
      public final void write(char[] cbuf){}
      @Override
      public final void write(String str){}
      @Override
      public final void write(String str, int off, int len){}
      @Override
      public final void write(char[] cbuf, int off, int len){}
      @Override
      public final void flush() {}
      @Override
      public final void close() {}
}
