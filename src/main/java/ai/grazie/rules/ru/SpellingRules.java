/*
 * Builds the Russian spelling rules as one fixed list of pattern rules. Each rule has an id, a
 * title, a description, an optional reference, a pattern supplier and one example, and each is
 * enabled on flat trees. The private builders below supply those patterns. Each builder joins node
 * conditions such as form, part of speech, neighbours and head relation with a corrector that
 * makes the replacement and a message for the user.
 */
package ai.grazie.rules.ru;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.KnownPhrases;
import ai.grazie.rules.common.MultiWordSpelling;
import ai.grazie.rules.common.ProperNames;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TreeSupport;

import java.util.List;
import java.util.Set;

class SpellingRules {
  private static final String DLINNA_MSG = "Вы имели в виду существительное «длина»?";
  private static final String VUZ_MSG = "Аббревиатуру «вуз» принято писать строчными буквами";

  /**
   * List.of returns an unmodifiable list, so callers cannot add or remove rules from the result.
   */
  static List<Rule> rules() {
    return List.of(
      new Rule.PatternRule("Spelling.LATIN_CYRILLIC_CONFUSION", "Смешение кириллических и латинских символов",
        "Буква принадлежит другому алфавиту.", null, SpellingRules::latinCyrillicConfusion,
        new Example("У меня есть <b>co\u0431\u0430\u043a\u0430</b>.", "У меня есть <b>\u0441\u043e\u0431\u0430\u043a\u0430</b>.")).enableInFlatTrees(),

      new Rule.PatternRule("Spelling.MISPLACED_SPACE", "Пробел в неправильном месте",
        "Пробел не нужен или поставлен не совсем в нужное место.",
        null, () -> CommonPatterns.misplacedSpace("Вы имели в виду «%s»?", CommonPatterns.latin),
        new Example("<b>Пробелб ыл</b> поставлен неверно", "<b>Пробел был</b> поставлен неверно")
      ).enableInFlatTrees(),

      new Rule.PatternRule("Spelling.MULTI_WORD", "Правописание нескольких слов",
        "Использование заглавных букв и опечатки в различных выражениях, состоящих из нескольких слов.",
        null, () -> NodePattern.or(
          CommonPatterns.googleProducts("Вы имели в виду «%s»?"),
          ProperNames.fixFritzProducts.message("Продукты «Fritz!» пишутся с восклицательным знаком"),
          ProperNames.openAI.message("Вы имели в виду компанию «OpenAI»?"),
          new MultiWordSpelling(KnownPhrases.forLanguage(Language.RUSSIAN)) {
            // Matches a token that is not punctuation and whose form is not one of the listed
            // endings; the override below tests expansion candidates against it.
            final NodePattern allowExpansion = NodePattern.N.noForm("а|у|и|ам|ах").andNot(NodePattern.PUNCT);

            @Override
            protected boolean allowExpansion(Node start, Node lastSuggestionEnd, Node expandedEnd) {
              // Takes the nodes after lastSuggestionEnd, skipping the first one that forward()
              // yields, up to and including expandedEnd, and allows the expansion only if every
              // such node matches allowExpansion.
              return lastSuggestionEnd.forward().skip(1)
                .takeWhileInclusive(n -> n != expandedEnd)
                .allMatch(allowExpansion::matches);
            }
          }.pattern("Вы имели в виду «%s»?", "Стандартное написание – «%s»")
            .noForm("г\\.|телестанци(я|и|ями|ей|ям|ях|ю|ею|й)")
      ),

        new Example("Они приехали из <b>Санктпетербурга</b>.", "Они приехали из <b>Санкт-Петербурга</b>.")).
        enableInFlatTrees(),

      new Rule.PatternRule("Spelling.SIMILAR_WORD_CONFUSION",
        "Неправильное написание похожих слов",
        "Находит опечатки, в результате которых появляются правильные слова, но неприменимые в определенных контекстах.",
        null, () -> NodePattern.or(dlinna(), telegram()),
        new Example("Другой вопрос надо продумать, а какова <b>длинна</b> трубы?",
          "Другой вопрос надо продумать, а какова <b>длина</b> трубы?")).enableInFlatTrees(),

      new Rule.PatternRule("Spelling.RULE_SPELLING", "Неправильное написание слов",
        "Предлагает замены неправильно написанных слов в зависимости от контекста.",
        "https://gramota.ru/poisk?query=%D0%92%D0%A3%D0%97%D0%B0&mode=spravka", SpellingRules::vuz,
        new Example("Студент после окончания <b>ВУЗа</b> активно ищет подходящую работу",
          "Студент после окончания <b>вуза</b> активно ищет подходящую работу")).enableInFlatTrees()
    );
  }

  /**
   * Tries the generic mixed-alphabet check first. After it come fixed single-token fixes: the
   * first group applies only to tokens attached by the "cc" relation, the second only by "case".
   * The specific fixes must also either have at least two characters or match the trailing-space
   * highlight. So a lone one-letter form can only match through that highlight branch.
   */
  private static NodePattern latinCyrillicConfusion() {
    return NodePattern.or(
      CommonPatterns.latinCyrillicConfusion("Латинская", "Кириллическая", " буква «%s» в «%s»", "[a-zëï]", ".*ABR.*"),
      NodePattern.or(
        NodePattern.or(
          NodePattern.N.form("a").correct(NodeCorrector.replace("\u0430"))
            .message("Латинская буква «a» в «\u0430»"),
          NodePattern.N.form("c").correct(NodeCorrector.replace("\u0441"))
            .message("Латинская буква «c» в «\u0441»"),
          NodePattern.N.form("\u043do").correct(NodeCorrector.replace("\u043d\u043e"))
            .message("Латинская буква «o» в «\u043d\u043e»"),
          NodePattern.N.formCaseSensitive("H\u043e").correct(NodeCorrector.replace("\u041d\u043e"))
            .message("Латинская буква «H» в «\u041d\u043e»")
        ).withHeadRelation("cc"),
        NodePattern.or(
          NodePattern.N.form("\u043da").correct(NodeCorrector.replace("\u043d\u0430"))
            .message("Латинская буква «a» в «\u043d\u0430»"),
          NodePattern.N.formCaseSensitive("H\u0430").correct(NodeCorrector.replace("\u041d\u0430"))
            .message("Латинская буква «H» в «\u041d\u0430»")
        ).withHeadRelation("case")
      ).andOr(NodePattern.N.form("..+"), CommonPatterns.highlightWithTrailingSpace())
    );
  }

  /**
   * Matches a form with this stem only if removing one doubled letter gives a feminine inanimate
   * noun. It also needs one supporting context: no tag, before a genitive noun, after a positive
   * adjective, nsubj role, or after a measure word or length unit. For example, "длинна трубы"
   * becomes "длина" when the next token is tagged as a genitive noun.
   */
  private static NodePattern dlinna() {
    return NodePattern.N
      .form("длинн.*")
      .and(CommonPatterns.replacementProduces("(.*)нн(.*)", "$1н$2", "NN:Inanim:Fem:.*"))
      .andOr(
        NodePattern.N.noPos(),
        NodePattern.N.directlyBefore(NodePattern.N.pos("NN:.*:R"))
          .andNot(NodePattern.N.form("длинной").directlyBefore(NodePattern.N.pos("NN:.*Fem.*:R"))),
        NodePattern.N.directlyAfter(NodePattern.N.pos("ADJ:Posit:.*")),
        NodePattern.N.withHeadRelation("nsubj"),
        NodePattern.N.directlyAfter(NodePattern.or(NodePattern.N.lemma("мера"), SemanticRules.lengthUnit))
      )
      .correct(NodeCorrector.regexReplace("длинн(.*)", "длин$1"))
      .message(DLINNA_MSG);
  }

  /**
   * Suggests the messenger name for this form only when it directly follows a preposition.
   */
  private static NodePattern telegram() {
    return NodePattern.N
      .form("телеграмм")
      .directlyAfter(
        NodePattern.N.pos("PREP").and(node -> {
          Set<Case> cases = Case.getPrepositionCases(node);
          // Unknown cases (null) give no match. Genitive prepositions are excluded because after
          // them the form is an ordinary genitive plural of the common noun.
          return cases != null && !cases.contains(Case.R);
        })
      )
      .correct(NodeCorrector.replace("Telegram"))
      .message("Вы имели в виду мессенджер Telegram?");
  }

  /**
   * Matches any case of the abbreviation or its adjective that is not already written with only
   * its first letter optionally capitalized. It skips runs of uppercase text, meaning an uppercase
   * token after another one or before two more. Then it picks one of three fixes: join a
   * hyphenated ending, lowercase only "ВУЗ" at sentence start or between capitalized words, or
   * lowercase the whole token.
   */
  private static NodePattern vuz() {
    return
      NodePattern.N
        .form("вуз(а|у|ом|е|ы|ов|ам|ами|ах)?|вузовск(ий|ое|ая|ие|ого|ой|их|ому|им|ою|ими|ом)")
        .noFormCaseSensitive("[Вв]уз.*")
        .andNot(
          CommonPatterns.upperCase.andOr(
            NodePattern.N.directlyAfter(CommonPatterns.upperCase),
            NodePattern.N.directlyBefore(CommonPatterns.upperCase.directlyBefore(CommonPatterns.upperCase))))
        .andOr(
          NodePattern.N.form("вуз")
            .directlyBefore(CommonPatterns.noSpaceHyphen.directlyBefore(
              NodePattern.N.form("а|у|ом|е|ы|ов|ам|ами|ах")))
            .and((node, nodeMatch) -> {
              // neighbor(2) is the ending after the hyphen. The raw replacement spans from the
              // abbreviation's start to the ending's end, so "ВУЗ-а" becomes one word, "вуза".
              String vuz = "вуз";
              // When only punctuation precedes the token in the text, the word opens the sentence,
              // so the result is capitalized, for example "Вуза".
              if (TreeSupport.hasOnlyPunctuationBefore(node.tree().text(), node.startOffset())) {
                vuz = "Вуз";
              }
              return nodeMatch.withCorrector(
                NodeCorrector.rawReplace(node.startOffset(), node.neighbor(2).endOffset(), vuz + node.neighbor(2).lowForm()));
            }),
          NodePattern.or(
            CommonPatterns.firstWord,
            NodePattern.N
              .directlyAfter(CommonPatterns.capitalizedMiddle)
              .directlyBefore(CommonPatterns.capitalizedMiddle)
          ).correct(NodeCorrector.regexReplace("ВУЗ", "вуз")),
          CommonPatterns.toLowerCase
        )
        .message(VUZ_MSG);
  }
}
