/*
 * Collects the parameters of a text-rendered image and passes them to FontImage at evaluation.
 * Media, resolution and filetype apply to the whole image, while every other setter applies to the
 * current entry in a list of LineParams. getLastLine starts a new entry once the last one has
 * text, so a text parameter closes its line. Example: font=A, text=X, size=12, text=Y gives two
 * lines, {font A, text X} and {size 12, text Y}. getContextObject evaluates the image-wide values
 * against the global generation context and hands over its own copy of the line list.
 */
package de.galbevo.firstspirit.generate.functions;

import de.galbevo.firstspirit.access.GenerationContext;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.ReferenceFactory;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.template.Constant;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.TemplateElement;
import de.galbevo.firstspirit.parser.impl.functions.GenericHeaderFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Font class.
 */
public class FontFunction extends GenericHeaderFunction
{
  public static final String NAME = "Font";

  /**
   * Constant for alignment 'left'
   */
  static final int JUSTIFY_LEFT = 3;

  /**
   * Constant for alignment 'center'
   */
  static final int JUSTIFY_CENTER = 1;

  /**
   * Constant for alignment 'right'
   */
  static final int JUSTIFY_RIGHT = 2;

  /**
   * Constant for alignment 'top'.
   */
  static final int JUSTIFY_TOP = 5;

  /**
   * Constant for alignment 'bottom'
   */
  static final int JUSTIFY_BOTTOM = 6;

  /**
   * The media reference the image is built from.
   */
  private Expression _media;

  /**
   * Name of the project resolution to use.
   */
  private Expression _resolution;

  /**
   * The file type of the generated image, 'png' or 'jpg'.
   */
  private Expression _filetype;

  /**
   * One entry per text line, in declaration order; only the last entry can still receive
   * parameters, and only while its text is unset.
   */
  private List<LineParams> _lines = new ArrayList<LineParams>();

  FontFunction()
  {
  }

  public String getFunctionName()
  {
    return "Font";
  }

  public int getChildCount()
  {
    // Children are the line texts, one per entry in _lines.
    return _lines.size();
  }

  public TemplateElement getChildAt(int n)
  {
    // Returns the text expression of line n, which can be null for a final line whose text has not
    // been set.
    return _lines.get(n)._text;
  }

  public Set<ReferenceEntry> getReferences(UserService userService, boolean release, boolean createOnlyForGivenReleaseFlag)
  {
    final Set<ReferenceEntry> refs = super.getReferences(userService, release, createOnlyForGivenReleaseFlag);
    // Only a constant media value can be resolved without evaluation, so expression-valued media
    // adds no reference.
    if (_media instanceof Constant)
    {
      String target = ((Constant)_media).getValue().toString();
      if (target.startsWith("media:"))
      {
        // Example: "media:logo" becomes "logo"; a value without the prefix is used as it is.
        target = target.substring("media:".length());
      }

      refs.add(ReferenceFactory.createReferenceEntry(userService, Media.UID_TYPE, target, null, release));
      // When references are not limited to the given flag, a non-release lookup also records the
      // release-state media reference.
      if (!createOnlyForGivenReleaseFlag && !release) refs.add(ReferenceFactory.createReferenceEntry(userService, Media.UID_TYPE, target, null, true));
    }

    return refs;
  }

  protected FontImage getContextObject(Evaluator evaluator) throws Exception
  {
    // The generation context is read from the "#global" variable, not by casting the evaluator.
    final GenerationContext gc = (GenerationContext)evaluator.getVariableValue("#global");

    return new FontImage(gc,
                         evalToString("media", _media, evaluator, null),
                         getResolution(evaluator, gc.getUserService().getProject()),
                         getFiletype(evaluator),
                         new ArrayList<LineParams>(_lines));
  }

  private Resolution getResolution(Evaluator evaluator, Project project) throws Exception
  {
    String resolutionName = evalToString("resolution", _resolution, evaluator, null);
    // An absent resolution parameter falls back to the project's original resolution.
    if (resolutionName == null)
    {
      return project.getOriginalResolution();
    }
    Resolution result = project.getResolutionByName(resolutionName);
    if (result == null)
    {
      // An unknown name is logged at the parameter's source position and also falls back to the
      // original resolution, so generation carries on.
      evaluator.logError(_resolution.getSourceLine(), _resolution.getSourceColumn(),
                         "invalid resolution '" + resolutionName + "'");
      return project.getOriginalResolution();
    }
    return result;
  }

  private LineParams getLastLine()
  {
    // The first setter call on an empty list creates the first line.
    if (_lines.size() == 0)
    {
      return createLine();
    }
    else
    {
      LineParams result = _lines.get(_lines.size() - 1);
      // A line that has text is complete, so the next line-level parameter starts a new line.
      if (result._text != null)
      {
        return createLine();
      }
      else
      {
        return result;
      }
    }
  }

  private LineParams createLine()
  {
    LineParams result = new LineParams();
    _lines.add(result);
    return result;
  }

  public void setXoffset(Expression value)
  {
    getLastLine().setXoffset(value);
  }

  public void setResolution(Expression value)
  {
    _resolution = value;
  }

  public void setJustify(Expression value)
  {
    getLastLine().setJustify(value);
  }

  public void setYoffset(Expression value)
  {
    getLastLine().setYoffset(value);
  }

  public void setFiletype(Expression value)
  {
    _filetype = value;
  }

  public void setFont(Expression value)
  {
    getLastLine().setFont(value);
  }

  public void setSize(Expression value)
  {
    getLastLine().setSize(value);
  }

  public void setText(Expression value)
  {
    getLastLine().setText(value);
  }

  public void setAlpha(Expression value)
  {
    getLastLine().setAlpha(value);
  }

  public void setColor(Expression value)
  {
    getLastLine().setColor(value);
  }

  public void setMedia(Expression value)
  {
    _media = value;
  }

  public void setStyle(Expression value)
  {
    getLastLine().setStyle(value);
  }

  public void setWidth(Expression value)
  {
    getLastLine().setWidth(value);
  }

  public void setLineheight(Expression value)
  {
    getLastLine().setLineheight(value);
  }

  public void setBoxjustify(Expression value)
  {
    getLastLine().setBoxjustify(value);
  }

  public void setBoxvalign(Expression value)
  {
    getLastLine().setBoxvalign(value);
  }

  /**
   * Returns the configured file type or 'png' if not configured
   * or an error occurred
   *
   * @param evaluator the context to eval the attributes
   * @return the configured file type or 'png'
   * @throws Exception if evaluating the parameter fails
   */
  private String getFiletype(Evaluator evaluator) throws Exception
  {
    String result = evalToString("filetype", _filetype, evaluator, null);
    // Matching ignores case and the result is always lower case; for example "JPG" gives "jpg".
    if (result == null)
    {
      return "png";
    }
    else if ("png".equalsIgnoreCase(result))
    {
      return "png";
    }
    else if ("jpg".equalsIgnoreCase(result))
    {
      return "jpg";
    }
    else
    {
      evaluator.logError("invalid value for parameter 'filetype', valid values are 'png', or 'jpg': " + result);
      return "png";
    }
  }

}
