package de.galbevo.firstspirit.access.store.templatestore.gom;

/**
 * List of language dependent information pairs for buttons.
 */
public class GomButtonLangInfos extends DefaultGomLangInfos
{
  private static final long serialVersionUID = 1L;

  /**
   * Do not use this constructor, it is just for GOM purposes.
   */
  public GomButtonLangInfos()
  {
    // The element class is fixed here. The narrowing casts in the getters below assume every entry
    // is a button info.
    super(GomButtonLangInfo.class);
  }

  @Override
  public GomButtonLangInfo get(final int index)
  {
    return (GomButtonLangInfo)super.get(index);
  }

  @Override
  public GomButtonLangInfo get(final String lang)
  {
    return (GomButtonLangInfo)super.get(lang);
  }

  @Override
  public GomButtonLangInfo resolve(final String lang)
  {
    return (GomButtonLangInfo) super.resolve(lang);
  }
}
