package ai.grazie.rules.de;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TreeSupport;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import static ai.grazie.rules.tree.NodePattern.N;

/**
 * Spellings that the reform of 1996 replaced: "daß" is now "dass", "Schiffahrt" is "Schifffahrt".
 */
final class OldSpelling {
  private OldSpelling() {
  }

  /** Words whose "ß" after a short vowel became "ss" */
  private static final String eszettWords =
    "da(ß)|(mu|wu)(ß)t?|(mu|wu)(ß)te(s?t|n)?|mi(ß).+|(gewu|bewu)(ß)t.*|lä(ß)t|la(ß)|i(ß)t|bi(ß)chen|blä(ß)lich|gewi(ß)|" +
    "(zeugni|ergebni|erlebni|verhältni|geheimni|kompromi|e|me)(ß)|" +
    // also as the first part of a compound: "Schlußfolgerung"
    "(schlu|flu|ku|ha|pa|proze|stre|bi|na|bla|kra|fa|ro|gu|schu|ri)(ß).*";

  /** Other old spellings: the old form (a regex on the lowercase word, its group 1 replaced) and the new text */
  private static final List<String[]> replacements = List.of(
    new String[]{"pla(z)ier.*", "tz"},
    new String[]{"nu(m)erier.*", "mm"},
    new String[]{"st(e)ngel.*", "ä"},
    new String[]{"beh(e)nde.*", "ä"},
    new String[]{"g(e)mse.*", "ä"},
    new String[]{"schi(ff)ahrt.*", "fff"},
    new String[]{"to(l)patsch.*", "ll"},
    new String[]{"zie(r)at.*", "rr"},
    new String[]{"ra(uh)(e[mnrs]?)?", "u"},
    new String[]{"kängur(uh)s?", "u"},
    new String[]{"gr(e)uel.*", "ä"},
    new String[]{"gr(e)ulich.*", "ä"},
    new String[]{"überschw(e)nglich.*", "ä"},
    new String[]{"qu(e)ntchen", "ä"},
    new String[]{"schn(e)uz.*", "ä"},
    new String[]{"ro(h)eit", "hh"},
    new String[]{"zä(h)eit", "hh"}
  );

  /**
   * Forms already containing "ss", words with a named-entity label and proper nouns (POS "EIG")
   * are never flagged.
   */
  private static NodePattern eszett() {
    return N.form(eszettWords).noForm(".*ss.*").noLabel(".+").noPos("EIG.*")
      .and((node, match) -> {
        TreeSupport support = node.tree().treeSupport();
        // Every "ß" of the form is replaced, not only the matched group: "Schlußfolgerung" becomes
        // "Schlussfolgerung", "daß" becomes "dass".
        String replacement = node.form().replace("ß", "ss");
        // only where the new spelling is a known word: not for names like "Haßfurt"
        if (!support.isAcceptedBySpellchecker(replacement)) return null;
        return match.withCorrector(NodeCorrector.replace(node, replacement));
      });
  }

  /** Replaces group 1 of the old form's regex, keeping the rest of the word (and its case) */
  private static NodePattern otherReplacements() {
    return NodePattern.or(StreamEx.of(replacements)
      .map(r -> {
        // Compiled once, when the pattern is built. The lowercase regexes also match capitalized
        // words, and the group offsets point into the original form, so the case of the rest of
        // the word survives.
        Pattern pattern = Pattern.compile(r[0], Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        return N.form(r[0]).and((node, match) -> {
          Matcher m = pattern.matcher(node.form());
          // Only a whole-form match gives group offsets to use; otherwise nothing is reported.
          if (!m.matches()) return null;
          // The new text is inserted as written. For example, "Schiffahrt" has group 1 "ff" at
          // 4..6, so "Schi" + "fff" + "ahrt" gives "Schifffahrt".
          String replacement = node.form().substring(0, m.start(1)) + r[1] + node.form().substring(m.end(1));
          return match.withCorrector(NodeCorrector.replace(node, replacement));
        });
      })
      .toArray(NodePattern[]::new));
  }

  static Rule.PatternRule rule() {
    return new Rule.PatternRule(
      "Spelling.OLD_SPELLING", "Alte Rechtschreibung",
      "Seit der Rechtschreibreform von 1996 werden manche Wörter anders geschrieben, z.\u00a0B. „dass“ statt „daß“.",
      "https://www.duden.de/sprachwissen/rechtschreibregeln/doppelkonsonanten",
      () -> NodePattern.or(eszett(), otherReplacements()).message("Nach der neuen Rechtschreibung schreibt man „$_“ anders"),
      new Example("Ich weiß, <b>daß</b> er kommt.", "Ich weiß, <b>dass</b> er kommt."),
      new Example("Die <b>Schiffahrt</b> ist eingestellt.", "Die <b>Schifffahrt</b> ist eingestellt."));
  }
}
