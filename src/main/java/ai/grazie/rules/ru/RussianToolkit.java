package ai.grazie.rules.ru;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.Rule;
import ai.grazie.rules.toolkit.LanguageToolkit;

import java.util.List;

/**
 * Language toolkit for Russian; a single shared instance is exposed through INSTANCE.
 */
public class RussianToolkit extends LanguageToolkit {
  /**
   * Created eagerly with the class; the private constructor keeps it the only instance.
   */
  public static final RussianToolkit INSTANCE = new RussianToolkit();

  private RussianToolkit() {
    super(Language.RUSSIAN);
  }

  @Override
  protected List<Rule> createRules() {
    // Russian has only spelling rules.
    return SpellingRules.rules();
  }

  @Override
  public String getRuleDescriptionLinkText() {
    // The link text is in Russian, the language of the rules.
    return "Подробнее";
  }
}
