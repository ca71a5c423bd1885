package de.galbevo.firstspirit.client.gui.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.applications.ApplicationTabAppearance;
import de.galbevo.firstspirit.client.gui.applications.MultiApplicationConfiguration;
import de.galbevo.firstspirit.client.gui.applications.browser.BrowserApplicationConfiguration;
import de.galbevo.firstspirit.client.gui.applications.browser.EngineType;

import org.junit.Test;

/** Tab configurations come from the generators registered in FactoryRegistry.properties, built as the client's media tabs build them. */
public class TabConfigurationTest {

  @Test
  public void applicationTabKeepsItsAppearance() {
    // Built through the generator, the same way the media tabs build it.
    final MultiApplicationConfiguration configuration = (MultiApplicationConfiguration) MultiApplicationConfiguration.GENERATOR.invoke();
    // The chained setters must each store into the configuration's own appearance, which is read
    // back below.
    configuration.appearance().title("logo.png").icon(IconLibrary.rootIcon)
        .fontStyle(ApplicationTabAppearance.FontStyle.BOLD).borderType(Store.Type.MEDIASTORE);

    final ApplicationTabAppearance appearance = configuration.getAppearance();
    assertEquals("logo.png", appearance.getTitle());
    assertSame(IconLibrary.rootIcon, appearance.getIcon());
    assertEquals(ApplicationTabAppearance.FontStyle.BOLD, appearance.getFontStyle());
    assertEquals(Store.Type.MEDIASTORE, appearance.getBorderType());
  }

  @Test
  public void browserTabsTakeEngineIconUnlessAnIconIsSet() {
    final MediaSubTabDefinition tab = new MediaSubTabDefinition(null);
    tab.setTitle("report.pdf");
    final BrowserTabApplication browserTab = new BrowserTabApplication();
    browserTab.setEngineType(EngineType.CHROME);
    final BrowserApplicationConfiguration browser = browserTab.getConfiguration(tab);
    assertEquals("report.pdf", browser.getAppearance().getTitle());
    // The tab sets no icon, so the browser takes its engine's icon: Chrome here.
    assertSame(IconLibrary.chrome, browser.getAppearance().getIcon());
    assertEquals(EngineType.CHROME, browser.getEngineType());
    // A plain browser tab opens in the background and shows its address bar.
    assertTrue(browser.openInBackground());
    assertTrue(browser.showAddressBar());

    final GDataTabApplication gdataTab = new GDataTabApplication();
    gdataTab.setEngineType(EngineType.CHROME);
    final BrowserApplicationConfiguration gdata = gdataTab.getConfiguration(tab);
    // The GData tab uses its own Docs icon instead of the engine's, and it hides the address bar.
    assertSame(IconLibrary.googleDocs, gdata.getAppearance().getIcon());
    assertFalse(gdata.showAddressBar());

    // the help tab sets no engine: the default one
    assertEquals(EngineType.DEFAULT, BrowserApplicationConfiguration.GENERATOR.invoke().getEngineType());
  }
}
