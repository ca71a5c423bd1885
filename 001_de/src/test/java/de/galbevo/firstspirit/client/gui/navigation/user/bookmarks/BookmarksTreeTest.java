package de.galbevo.firstspirit.client.gui.navigation.user.bookmarks;

import static org.junit.Assert.assertSame;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.bookmark.Bookmark;

import java.awt.Color;
import java.lang.reflect.Proxy;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;

import org.junit.Test;

public class BookmarksTreeTest {

  /** A bookmark after an expanded folder bookmark is selected itself, not a row inside the folder. */
  @Test
  public void selectAfterExpandedFolderSelectsTheBookmark() throws Exception {
    final SpecialistsBroker broker = (SpecialistsBroker) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[]{SpecialistsBroker.class}, (proxy, method, args) -> null);
    final Bookmark folder = bookmark();
    final Bookmark second = bookmark();
    final Object[] selected = new Object[2];
    SwingUtilities.invokeAndWait(() -> {
      final BookmarksTree tree = new BookmarksTree(broker, true);
      tree.setCellRenderer(new DefaultTreeCellRenderer());
      final DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
      final DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
      final BookmarkTreeNode folderNode = node(folder);
      folderNode.add(node(null));
      folderNode.add(node(null));
      root.add(folderNode);
      final BookmarkTreeNode secondNode = node(second);
      root.add(secondNode);
      model.reload();
      tree.expandRow(0);

      tree.select(second);
      selected[0] = secondNode;
      selected[1] = tree.getSelectionPath().getLastPathComponent();
    });
    assertSame(selected[0], selected[1]);
  }

  private Bookmark bookmark() {
    return (Bookmark) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Bookmark.class},
        (proxy, method, args) -> {
          switch (method.getName()) {
            case "equals":
              return proxy == args[0];
            case "hashCode":
              return System.identityHashCode(proxy);
            default:
              return null;
          }
        });
  }

  private static BookmarkTreeNode node(final Bookmark bookmark) {
    return new BookmarkTreeNode(bookmark, true) {
      @Override
      public String getText() {
        return "node";
      }

      @Override
      public Icon getIcon() {
        return null;
      }

      @Override
      public Image<?> getThumbnail(final Language language) {
        return null;
      }

      @Override
      public String getHeader(final Language language) {
        return "node";
      }

      @Override
      public String getExtract(final Language language) {
        return "";
      }

      @Override
      public Color getColor() {
        return Color.BLACK;
      }
    };
  }
}
