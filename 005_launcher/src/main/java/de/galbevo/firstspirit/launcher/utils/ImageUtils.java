/*
 * Resolves on-disk launcher icon paths and produces images at a requested size.
 * getApplicationIconPath maps a dotted type name to a file under the launcher's icons directory.
 * scaleImage resizes a raster image with bicubic interpolation. SVGToBufferedImage renders an SVG
 * diagram with quality hints into a transparent image of the requested size.
 */
package de.galbevo.firstspirit.launcher.utils;

import com.kitfox.svg.SVGDiagram;
import com.kitfox.svg.SVGException;

import de.galbevo.firstspirit.launcher.LauncherContext;
import de.galbevo.firstspirit.launcher.logging.Logging;
import de.galbevo.firstspirit.launcher.ui.icons.LauncherImage;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

public class ImageUtils {

  @NotNull
  public static Path getApplicationIconPath(@NotNull final LauncherContext context,
                                            @NotNull final String type,
                                            @NotNull final LauncherImage.Variant variant) {
    // split takes a regex, so the dot must be escaped. Example: type "a.b.c" resolves to
    // icons/a/b/c for PRIMARY and to icons/a/b/c_white for every other variant.
    final String[] split = type.split("\\.");
    final String filename = String.join("/", split);
    return context.getLauncherDir().resolve("icons").resolve(filename + (variant == LauncherImage.Variant.PRIMARY ? "" : "_white"));
  }

  @NotNull
  public static BufferedImage scaleImage(@NotNull final BufferedImage image, @NotNull final Dimension size) {
    // ARGB keeps the source's transparency in the result.
    final BufferedImage scaledImage = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
    final AffineTransform affineTransform = new AffineTransform();
    // Each axis is scaled independently, so the aspect ratio is not preserved; fitting 64x32 into
    // 16x16 uses 0.25 and 0.5. The float cast avoids integer division, which would give 0.
    affineTransform.scale(size.width / (float) image.getWidth(), size.height / (float) image.getHeight());
    final AffineTransformOp scaleOp = new AffineTransformOp(affineTransform, AffineTransformOp.TYPE_BICUBIC);
    // The destination is preallocated, so its size is exactly the requested size.
    scaleOp.filter(image, scaledImage);
    return scaledImage;
  }

  @NotNull
  public static BufferedImage SVGToBufferedImage(@NotNull final SVGDiagram diagram,
                                                 @NotNull final Dimension size) {
    // store "ignoring clip heuristic" setting to be reset when done
    final boolean previousClipHeuristic = diagram.ignoringClipHeuristic();
    // Forced on for rendering and restored to the saved value afterwards, so the diagram's own
    // setting is left unchanged.
    diagram.setIgnoringClipHeuristic(true);

    final BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
    final Graphics2D g = image.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
    g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

    // Example: a diagram 24 wide drawn at width 48 gives scaleX 2.0. The double cast keeps
    // fractional factors.
    double scaleX = (size.width / (double) diagram.getWidth());
    double scaleY = (size.height / (double) diagram.getHeight());
    AffineTransform affineTransform = AffineTransform.getScaleInstance(scaleX, scaleY);
    g.transform(affineTransform);

    try {
      diagram.render(g);
    } catch (SVGException e) {
      Logging.error("Error creating BufferedImage from SVG.", e, ImageUtils.class);
    }
    // Disposed before the diagram setting is restored, to release the graphics context's
    // resources.
    g.dispose();
    diagram.setIgnoringClipHeuristic(previousClipHeuristic);
    return image;
  }
}
