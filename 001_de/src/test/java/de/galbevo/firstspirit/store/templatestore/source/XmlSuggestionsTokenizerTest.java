package de.galbevo.firstspirit.store.templatestore.source;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XmlSuggestionsTokenizerTest {

  @Test
  public void longCommentIsBlanked() {
    final StringBuilder comment = new StringBuilder("<!--");
    // 5000 lines give a comment of tens of thousands of characters.
    for (int i = 0; i < 5000; i++) {
      comment.append("line ").append(i).append('\n');
    }
    comment.append("-->");
    final String result = XmlSuggestionsTokenizer.replaceXmlComments(comment + "<a/>");
    // Blanking keeps the length, so text after the comment stays at the same offset.
    assertEquals(comment.length(), result.indexOf("<a/>"));
    assertEquals("", result.substring(0, comment.length()).trim());
  }
}
