/*
 * Progress callback; QuotingStream ends its input when progress returns false.
 */
package jalnevia.editor.imp;

public interface ProgressHandler
{
   public boolean progress(String stage, int pos);
   public static String STAGE_PARSE = "parse";
   public static String STAGE_IMPORT = "import";
}
