package ai.grazie.rules.de;

import ai.grazie.rules.tree.Node;

import org.jetbrains.annotations.Nullable;

/**
 * How well a noun fits a word that it's an argument of or that describes it: "Kaffee trinken" is likely,
 * "ein Café trinken" is unlikely, "ein Café besuchen" likely again.
 */
enum SemCompatibility {
  Unlikely, Unknown, Likely;

  /** The kinds of things a predicate may expect */
  private enum Kind { drink, place, animate, thing }

  /**
   * ".*kaffee" and similar alternatives also match compounds like "Milchkaffee". The trailing "s?"
   * covers genitive and plural forms.
   */
  private static final String drinks = "(.*kaffee|.*tee|.*wasser|.*bier|.*wein|.*milch|.*saft|kakao|espresso|cappuccino|latte|limonade|cola|sekt|schnaps)s?";
  private static final String places = "(caf[eé]|kaffeehaus|restaurant|kneipe|bar|bistro|lokal|imbiss|gaststätte|kantine|mensa|hotel|laden|geschäft|bäckerei|kino|theater|museum|schule|büro|bahnhof)s?";

  private static final String drinkVerbs = "trinken|austrinken|schlürfen|(auf)?brühen|kochen|einschenken|nippen|verschütten";
  private static final String placeVerbs = "besuchen|betreten|eröffnen|betreiben|verlassen|führen|renovieren";
  private static final String locationVerbs = "gehen|kommen|sitzen|treffen|arbeiten|warten|frühstücken|einkehren|bleiben|setzen|verabreden";
  private static final String animateSubjectVerbs = "denken|lachen|weinen|schlafen|lügen|heiraten|sterben";

  private static final String drinkAdjectives = "heiß|kalt|stark|schwarz|süß|bitter|lauwarm|koffeinfrei|aufgebrüht|entkoffeiniert";
  private static final String placeAdjectives = "gemütlich|geöffnet|geschlossen|überfüllt|belebt|voll|leer";
  private static final String animateAdjectives = "müde|hungrig|durstig|wütend|glücklich|traurig|verheiratet|schwanger|verliebt|neugierig|fleißig";

  private static @Nullable Kind kindOf(Node noun) {
    // Place is tested before drink, so a noun matching both is a place. Either the form or the
    // lemma may match.
    if (noun.hasForm(places) || noun.hasLemma(places)) return Kind.place;
    if (noun.hasForm(drinks) || noun.hasLemma(drinks)) return Kind.drink;
    if (SemanticRules.animate.matches(noun)) return Kind.animate;
    if (SemanticRules.inanimate.matches(noun) || GermanValences.ort.matches(noun)) return Kind.thing;
    return null;
  }

  private static boolean isWord(Node node, String words) {
    // The words are grouped so that the adjective endings apply to every alternative: "heißen",
    // "heißem" and "heiße" all match "heiß".
    return node.hasLemma(words) || node.hasForm("(" + words + ")(e[mnrs]?)?");
  }

  /** What the predicate expects of the noun, given how they're connected */
  private static @Nullable Kind expectedKind(Node noun, Node predicate) {
    // compared by index: the noun may be a copy with another form (Node.copyWithForm), in a copy of the predicate's tree
    Node nounHead = noun.head();
    // The noun is a direct dependent of the predicate, or a conjunct of one. In "Kaffee und Tee
    // trinken", "Tee" depends on "Kaffee" by conj, which is why "conj" is also accepted below.
    boolean isArgument = noun.headIndex == predicate.index ||
                         nounHead != null && nounHead.hasHeadRelation("conj") && nounHead.headIndex == predicate.index;
    if (isArgument && noun.hasHeadRelation("obj|conj")) {
      if (isWord(predicate, drinkVerbs)) return Kind.drink;
      if (isWord(predicate, placeVerbs)) return Kind.place;
    }
    // Only with "im", "in", "ins" or "ims" as the case marker: "ins Café gehen" expects a place.
    if (isArgument && noun.hasHeadRelation("obl|conj") && noun.findDependents("case").stream().anyMatch(c -> c.hasForm("i[mn]s?")) &&
        isWord(predicate, locationVerbs)) {
      return Kind.place;
    }
    if (isArgument && noun.hasHeadRelation("nsubj") && isWord(predicate, animateSubjectVerbs)) return Kind.animate;
    // The adjective may be a dependent of the noun or its head, as in a predicative use, so both
    // directions of the dependency are checked.
    if (predicate.hasPos("ADJ.*|PA[12].*") || predicate.headIndex == noun.index || noun.headIndex == predicate.index) {
      if (isWord(predicate, drinkAdjectives)) return Kind.drink;
      if (isWord(predicate, placeAdjectives)) return Kind.place;
      if (isWord(predicate, animateAdjectives)) return Kind.animate;
    }
    return null;
  }

  /**
   * @return whether the noun fits the predicate: a verb it's an argument of, or an adjective describing it;
   * {@link #Unknown} when the predicate expects nothing in particular or the noun's kind is unknown
   */
  static SemCompatibility getCompatibility(Node noun, Node predicate) {
    // The noun's kind is only computed when the predicate expects something.
    Kind expected = expectedKind(noun, predicate);
    if (expected == null) return Unknown;
    Kind actual = kindOf(noun);
    if (actual == null) return Unknown;
    return actual == expected ? Likely : Unlikely;
  }
}
