package ai.grazie.rules.en;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import java.util.EnumSet;
import java.util.Set;

import static ai.grazie.rules.tree.NodePattern.N;

/**
 * Rules about meaning rather than form: here, modifiers that don't fit the word they end up modifying.
 */
final class SemanticRules {
  private SemanticRules() {}

  /**
   * A participle or "being"/"having" clause without a subject of its own ("<i>Walking home</i>, I met Ann",
   * "<i>Being a rainy day</i>, ..."): it's understood to describe the subject of the clause it modifies.
   */
  static final NodePattern subjectModifier = N.withHeadRelation("advcl").and(withoutOwnSubject());

  /** A non-finite clause without a subject, whatever its relation to its head. */
  private static NodePattern withoutOwnSubject() {
    // An own subject or expletive means the clause isn't dangling. A "mark" outside the listed
    // words also excludes it, but "while", "after", "by" and the like are allowed.
    return N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl")
    .noDependents("mark", N.noForm("while|when|whilst|after|before|once|upon|by|on|if|though|although|until"))
    .andOr(
      N.pos("VBG|VBN").noDependents("aux|cop|aux:pass", N.noForm("being|having|been|not")),
      N.withDependent("cop|aux|aux:pass", N.form("being|having"))
    );
  }

  private static final NodePattern humanPronoun = N.form("I|we|you|he|she|me|us|him|her");

  private static Set<Semantics.Animacy> animaciesOf(Node node) {
    // These pronouns count as human-like without asking Semantics. "it" and "they" aren't listed,
    // so they go through Semantics.animacies.
    if (humanPronoun.matches(node)) return EnumSet.of(Semantics.Animacy.humanLike);
    return Semantics.animacies(node);
  }

  /**
   * "<b>Being a rainy day</b>, we had to abandon the match": an opening "being" clause says what the subject is,
   * but its noun can't be that subject (a day isn't "we").
   */
  static NodePattern danglingModifier() {
    return N.withHeadRelation("advcl|dep")
      .and(withoutOwnSubject())
      .andOr(
        N.pos("NN.*").withDependent("cop", N.form("being")),
        // parsed with "being" as the head: "day" is its dependent
        N.form("being").withDependent("obj|obl.*|xcomp|attr|nsubj", N.pos("NN.*").afterHead().markAs("Described")))
      .withPhraseEnd(N.directlyBefore(N.form(",")))
      .and((modifier, match) -> {
        Node main = modifier.head();
        // Only a modifier before its main clause's head is considered.
        if (main == null || !modifier.isBefore(main)) return null;
        Node subject = EnglishTreePatterns.findSubject(main);
        // The subject must also come after the modifier, as in "Being a rainy day, we ...".
        if (subject == null || !subject.isAfter(modifier)) return null;
        Node describedNoun = match.findMarkedNode("Described");
        // Without a marked noun (the copula parse), the modifier node is itself the noun
        // described.
        Set<Semantics.Animacy> described = animaciesOf(describedNoun != null ? describedNoun : modifier);
        Set<Semantics.Animacy> actual = animaciesOf(subject);
        // An empty set means the animacy is unknown, so nothing is reported. Any shared animacy
        // counts as a fit.
        if (described.isEmpty() || actual.isEmpty() || described.stream().anyMatch(actual::contains)) return null;
        return match.withMarkedNode("Subj", subject)
          .withReportedRange(modifier.phraseStart().startOffset(), modifier.phraseEnd().endOffset(), modifier.tree());
      })
      .message("The opening phrase seems to describe '$Subj', which doesn’t fit: is the modifier misplaced?");
  }
}
