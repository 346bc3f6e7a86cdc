/*
 * Finds pleonasms in a dependency tree: a head word with a modifier that repeats what the head
 * already says. Each row of the two tables becomes a pattern through pleonasm, which marks the
 * modifier, reports the span from the earlier to the later of the two words, and offers to remove
 * the modifier. A separate pattern handles "aber" directly before "dennoch", "trotzdem" or
 * "jedoch". All patterns are joined with or and wrapped by rules() into one readability style
 * rule.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule.PatternRule;
import ai.grazie.rules.StyleFlavor;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.util.ArrayList;
import java.util.List;

import static ai.grazie.rules.tree.NodePattern.N;

/**
 * Pleonasms: words repeating what another word of the phrase already says ("weißer Schimmel", "zurück antworten").
 */
final class Redundancy {
  private Redundancy() {
  }

  static final NodePattern antworten = N.lemma("(be)?antworten|erwidern");
  static final NodePattern zurueck = N.form("zurück");

  /** Adjectives that repeat a feature of their noun: adjective regex, noun lemma regex */
  private static final String[][] adjectiveNoun = {
    {"wei(ß|ss)e?[mnrs]?", "Schimmel"},
    {"runde?[mnrs]?", "Kreis"},
    {"tote?[mnrs]?", "Leiche"},
    {"kostenlose?[mnrs]?|gratis", "Geschenk"},
    {"alte?[mnrs]?", "Tradition|Greis"},
    {"neue?[mnrs]?", "Innovation|Neuheit|Neuerung"},
    {"gemeinsame?[mnrs]?", "Zusammenarbeit|Kooperation"},
    {"schwarze?[mnrs]?", "Rappe"},
    {"persönliche?[mnrs]?", "Anwesenheit"},
  };

  /** Adverbs that repeat the meaning of their verb or of another adverb: adverb regex, head lemma regex */
  private static final String[][] adverbHead = {
    {"wieder|nochmals?|erneut", "wiederholen"},
    {"zusammen|gemeinsam", "kooperieren|addieren|vereinen|zusammenarbeiten"},
    {"neu", "renovieren|erneuern"},
    {"vorher|voraus", "planen|ankündigen|reservieren"},
    {"schon", "bereits"},
    {"bereits", "schon"},
  };

  private static NodePattern pleonasm(String modifier, String relation, String head) {
    // The modifier is matched by form and the head by lemma, so the adjective regexes must spell
    // out their inflected endings themselves, e.g. "weißen" via "wei(ß|ss)e?[mnrs]?".
    return pleonasm(N.form(modifier), relation, N.lemma(head));
  }

  /** The head with a redundant modifier (one without dependents of its own): reports both, removes the modifier */
  private static NodePattern pleonasm(NodePattern modifier, String relation, NodePattern head) {
    // Because of noDependents, a modifier with its own dependents, as "sehr" in "sehr alte
    // Tradition", is not matched.
    return head.withDependent(relation, modifier.noDependents().markAs("Modifier"))
      .and((node, match) -> {
        Node modifierNode = match.getMarkedNode("Modifier");
        // The modifier may stand before or after the head, so both ends are ordered by position
        // for the reported range.
        Node first = modifierNode.isBefore(node) ? modifierNode : node;
        Node last = modifierNode.isBefore(node) ? node : modifierNode;
        return match.withReportedRange(first.startOffset(), last.endOffset(), node.tree())
          .withCorrector(NodeCorrector.removeNode(modifierNode));
      });
  }

  private static NodePattern pleonasms() {
    List<NodePattern> patterns = new ArrayList<>();
    for (String[] pair : adjectiveNoun) {
      patterns.add(pleonasm(pair[0], "amod", pair[1]));
    }
    for (String[] pair : adverbHead) {
      patterns.add(pleonasm(pair[0], "advmod", pair[1]));
    }
    // The relation covers both attachments of "zurück": as a separable particle or as an adverb.
    patterns.add(pleonasm(zurueck, "compound:prt|advmod", antworten));
    // Unlike pleonasm, here the first word is removed: "aber dennoch" becomes "dennoch", and the
    // report spans both words.
    patterns.add(N.form("aber").withHeadRelation("cc|advmod")
                   .directlyBefore(N.form("dennoch|trotzdem|jedoch").markAs("Modifier"))
                   .and((aber, match) -> match.withReportedRange(aber.startOffset(), match.getMarkedNode("Modifier").endOffset(), aber.tree())
                     .withCorrector(NodeCorrector.removeNode(aber))));
    return NodePattern.or(patterns.toArray(NodePattern[]::new));
  }

  static List<PatternRule> rules() {
    return List.of(
      new PatternRule("Style.PLEONASM", "Pleonasmen",
                      "Ein Wort, das nur wiederholt, was ein anderes Wort schon sagt, ist überflüssig.",
                      "https://www.duden.de/sprachwissen/sprachratgeber/Pleonasmus",
                      () -> pleonasms().message("Dieses Wort wiederholt, was schon gesagt ist"),
                      new Example("Das ist ein <b>weißer Schimmel</b>.", "Das ist ein <b>Schimmel</b>."),
                      new Example("Er hat mir <b>zurück geantwortet</b>.", "Er hat mir <b>geantwortet</b>."))
        .styleFlavor(StyleFlavor.Readability)
    );
  }
}
