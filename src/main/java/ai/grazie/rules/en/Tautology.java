/*
 * Finds tautologies of two kinds and turns them into one style rule with corrections. The
 * abbreviation check looks at the word just before a noun, skipping a hyphen written without
 * spaces, and flags the noun when it repeats the abbreviation's last word. The modifier check
 * flags an adjective, adverb, compound or particle whose form is listed as already implied by its
 * head's lemma. The rule offers both checks as alternatives, and each match carries a corrector
 * that deletes the redundant word.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.StyleFlavor;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.tree.NodePattern.N;

/**
 * Tautologies: words saying again what their neighbor already says, as in "free gift", "return back", "ATM machine".
 */
final class Tautology {
  private Tautology() {}

  /** Abbreviations and the (lemma of the) last word they stand for: "PIN" is a "personal identification number". */
  private static final Map<String, String> abbreviationLastWords = Map.ofEntries(
    Map.entry("ATM", "machine"), Map.entry("PIN", "number"), Map.entry("VIN", "number"), Map.entry("ISBN", "number"),
    Map.entry("LCD", "display"), Map.entry("LED", "diode"), Map.entry("HIV", "virus"), Map.entry("RAM", "memory"),
    Map.entry("PDF", "format"), Map.entry("UPC", "code"), Map.entry("GUI", "interface"), Map.entry("SMS", "message|service"),
    Map.entry("NIC", "card"), Map.entry("LAN", "network"), Map.entry("OCR", "recognition"), Map.entry("UPS", "supply"),
    Map.entry("CPU", "unit"), Map.entry("GPU", "unit"), Map.entry("SSD", "drive"), Map.entry("HDD", "drive"),
    Map.entry("ABS", "system"), Map.entry("GPS", "system"), Map.entry("DOS", "system"), Map.entry("URL", "locator"),
    Map.entry("AC", "current"), Map.entry("DC", "current"), Map.entry("RSVP", "please"));

  /** Modifiers (by form) and the heads (by lemma) whose meaning already includes them. */
  private static final Map<String, String> redundantModifiers = Map.ofEntries(
    Map.entry("free", "gift"), Map.entry("past", "history|experience"), Map.entry("future", "plan"),
    Map.entry("added", "bonus"), Map.entry("advance", "planning|warning|reservation"), Map.entry("close", "proximity"),
    Map.entry("final", "outcome"), Map.entry("end", "result"), Map.entry("unexpected", "surprise"),
    Map.entry("true", "fact"), Map.entry("basic", "fundamental|essential"), Map.entry("new", "innovation"),
    Map.entry("mutual", "cooperation"), Map.entry("sudden", "impulse"), Map.entry("unintentional", "mistake"),
    Map.entry("back", "return|revert|refer|reply|respond"), Map.entry("together", "merge|join|combine|blend|collaborate|cooperate"),
    Map.entry("again", "repeat|reiterate|resume|restart"), Map.entry("up", "ascend|rise"), Map.entry("down", "descend|plummet"),
    Map.entry("completely", "finish|destroy|eliminate|annihilate"), Map.entry("forward", "advance|proceed|progress"));

  /**
   * Returns the abbreviation node only when its exact, case-sensitive form is a key and the noun's
   * lemma matches that key's regex value. For example, in "SMS service" the previous node "SMS"
   * maps to "message|service", and the lemma "service" matches, so "SMS" is returned.
   */
  private static @Nullable Node abbreviationBefore(Node noun) {
    Node prev = noun.prevNode();
    // In "PIN-number" the node before "number" is the hyphen, so the lookup steps back once more
    // to reach "PIN".
    if (prev != null && CommonPatterns.noSpaceHyphen.matches(prev)) prev = prev.prevNode();
    if (prev == null) return null;
    String lastWords = abbreviationLastWords.get(prev.form());
    return lastWords != null && noun.hasLemma(lastWords) ? prev : null;
  }

  /** A noun repeating the last word of the abbreviation before it: "number" in "PIN number" or "PIN-number". */
  static final NodePattern withAbbreviatedCompound = N.pos("NN.*").and(node -> abbreviationBefore(node) != null);

  /**
   * Computes the abbreviation again because the shared pattern only tests for its presence. The
   * reported range runs from the abbreviation to the noun. The deletion starts at the node after
   * the abbreviation, so for "PIN-number" the hyphen goes too.
   */
  private static NodePattern abbreviation() {
    return withAbbreviatedCompound.and((noun, match) -> {
      Node abbreviation = abbreviationBefore(noun);
      if (abbreviation == null) return null;
      Node first = abbreviation.nextNode();
      return match.withMarkedNode("Abbreviation", abbreviation)
        .withReportedRange(abbreviation.startOffset(), noun.endOffset(), noun.tree())
        .withCorrector(NodeCorrector.replaceNodes(first == null ? noun : first, noun, ""));
    }).message("'$_' is already part of '$Abbreviation'");
  }

  /**
   * For "return back", "back" is attached to "return" as advmod or compound:prt, and its entry
   * "return|revert|..." matches the lemma "return". Because the relation is neither amod nor
   * compound, the head must be a verb, and it is. For "free gift", the amod relation requires a
   * noun head.
   */
  private static NodePattern modifier() {
    return N.withHeadRelation("amod|advmod|compound|compound:prt").and((modifier, match) -> {
      Node head = modifier.head();
      String heads = redundantModifiers.get(modifier.lowForm());
      if (head == null || heads == null || !head.hasLemma(heads)) return null;
      if (!head.hasPos(modifier.hasHeadRelation("amod|compound") ? "NN.*" : "VB.*")) return null;
      // "free gift" but not "free gift cards"
      if (head.hasHeadRelation("compound")) return null;
      // The range covers both words whichever comes first: the modifier in "free gift", the head
      // in "return back". Only the modifier is deleted.
      Node first = modifier.isBefore(head) ? modifier : head;
      Node last = first == modifier ? head : modifier;
      return match.withMarkedNode("Head", head)
        .withReportedRange(first.startOffset(), last.endOffset(), head.tree())
        .withCorrector(NodeCorrector.replace(modifier, ""));
    }).message("'$_' adds nothing to '$Head'");
  }

  /**
   * Each example pairs the flagged sentence with its corrected form, with the affected words in
   * bold.
   */
  static List<Rule.PatternRule> rules() {
    return List.of(
      new Rule.PatternRule("Style.TAUTOLOGY", "Avoid tautologies",
        """
          A tautology says the same thing twice in different words, e.g. <i>free gift</i> or <i>ATM machine</i>.
          The repeated part can be removed without changing the meaning.
          """,
        "https://en.wikipedia.org/wiki/Tautology_(language)",
        () -> NodePattern.or(abbreviation(), modifier()),
        new Example("Enter your <b>PIN number</b>.", "Enter your <b>PIN</b>."),
        new Example("Every customer gets a <b>free gift</b>.", "Every customer gets a <b>gift</b>."),
        new Example("Please <b>return back</b> the form.", "Please <b>return</b> the form.")
      ).styleFlavor(StyleFlavor.Readability)
    );
  }
}
