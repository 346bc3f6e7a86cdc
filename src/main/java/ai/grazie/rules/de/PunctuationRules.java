package ai.grazie.rules.de;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodeRange;

import java.util.List;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Punctuation patterns of German clauses, used by the grammar rules to place commas.
 */
final class PunctuationRules {
  private PunctuationRules() {
  }

  /** A comma or a stronger boundary: a semicolon, colon, dash or sentence-ending punctuation */
  static final NodePattern commaOrStronger = N.form("[,;:.!?…–—]|\\.\\.\\.");

  /** No comma is needed before a phrase that follows one of these (or starts the sentence) */
  static final NodePattern commaOrOpening = or(
    commaOrStronger, GermanTreePatterns.openingQuotation, N.form("[(\\[<]"), GermanTreePatterns.dashes, CommonPatterns.arrow);

  /** No comma is needed after a phrase that is followed by one of these */
  static final NodePattern commaOrClosing = or(
    commaOrStronger, GermanTreePatterns.closingQuotation, N.form("[)\\]>]"), GermanTreePatterns.dashes, CommonPatterns.arrow);

  /** A word right after "irgend" written apart ("irgend wer"): it's part of an indefinite pronoun, not a question word */
  static final NodePattern afterIrgend = N.directlyAfter(N.form("irgend"));

  /** An adverb repeated for emphasis ("sehr, sehr", "ganz ganz"): not a typo */
  static final NodePattern repeatedAdv = N.form("sehr|ganz|viel|immer|ja|nein|na|so|oft|lange?|weit|hoch|nie|bitte|danke")
    .sameWordAs(-1);

  /**
   * A word that can start a new clause directly after the end of the previous one: when a verb stands right before it,
   * the verb may end its clause although the parser attached more words to it.
   */
  static final NodePattern misparsedClauseEndPrev = or(
    N.form("und|oder|aber|denn|sondern|doch|bzw|sowie"),
    N.pos("KON:UNT.*"),
    N.form("[-–—:;(\"„“”»«]")
  );

  /** A clause coordinated with the previous one that needs a comma: without a conjunction, or with an adversative one */
  static final NodePattern needCoordinationComma = N.withHeadRelation("conj").and(GermanTreePatterns.clause)
    .andOr(N.noDependents("cc"), N.withDependent("cc", N.form("aber|sondern|doch|jedoch|allein")));

  /** A subordinate clause, which is separated by commas from its main clause */
  static final NodePattern needSubordinationComma =
    N.withHeadRelation("ccomp|csubj(:pass)?|advcl|acl(:relcl)?|parataxis").and(GermanTreePatterns.clause);

  /** Neither the node nor the word before it is punctuation */
  static final NodePattern noPunctAroundBefore = not(PUNCT).andNot(N.directlyAfter(PUNCT));

  /**
   * The word ranges of a subordinate clause that commas should surround: the clause's phrase without punctuation
   * at its ends.
   */
  static List<NodeRange> getNodeRangesForSubordinationComma(Node clause) {
    // The phrase may begin or end with punctuation attached to the clause, such as the comma that
    // is already there.
    Node start = clause.phraseStart();
    Node end = clause.phraseEnd();
    while (start != end && PUNCT.matches(start)) start = start.nextNode();
    while (end != start && PUNCT.matches(end)) end = end.prevNode();
    // Always exactly one range, even when the clause's phrase spans several parts.
    return List.of(new NodeRange(start, end));
  }
}
