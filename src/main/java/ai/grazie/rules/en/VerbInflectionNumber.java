package ai.grazie.rules.en;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;

import org.jetbrains.annotations.Nullable;

/**
 * The person and number that an English finite verb agrees with, as far as its form shows them:
 * "am/was" ({@link #firstPersonSingular}), "is/has/does/goes" ({@link #singular}), "are/have/do/go" ({@link #plural},
 * which also covers "you").
 */
enum VerbInflectionNumber {
  /**
   * plural also serves "you" and the fallback when nothing shows a number.
   */
  firstPersonSingular, singular, plural;

  /** A past or present form of this number. */
  Inflector past(boolean past) {
    return new Inflector(this, past);
  }

  /** A form of this number in the tense of the given verb's finite form. */
  Inflector sameTense(Node verb) {
    return past(isPast(EnglishTreePatterns.findFiniteVerb(verb)));
  }

  private static boolean isPast(Node finite) {
    // These forms count as past whatever their tags. A VBD tag counts only when the verb isn't
    // also present-tagged or modal.
    return finite.hasForm("was|were|did|had|['’`‘]d") || finite.hasPos("VBD") && !finite.hasPos("VBP|VBZ|MD");
  }

  /**
   * @return the number that a verb of the predicate should have with the given subject,
   * or, if the subject doesn't tell, the number that the predicate's finite verb shows; null if neither does
   */
  static @Nullable VerbInflectionNumber fromLikely(Node predicate, @Nullable Node subject) {
    if (subject != null) {
      // "I" and "you" are decided by form: "I" needs "am", and "you" takes plural forms ("you
      // are").
      if (subject.hasForm("I")) return firstPersonSingular;
      if (subject.hasForm("you")) return plural;
      Number number = SubjectVerbAgreement.subjectNumber(subject, predicate);
      // An ambiguous subject falls back to the number shown by the verb's own form.
      if (number != Number.ambiguous) return number == Number.singular ? singular : plural;
    }
    return ofForm(EnglishTreePatterns.findFiniteVerb(predicate));
  }

  /**
   * Like {@link #fromLikely}, but never null: with nothing to tell, a plural-tagged or missing subject
   * gives {@link #plural}, any other {@link #singular}.
   */
  static VerbInflectionNumber from(Node predicate, @Nullable Node subject) {
    VerbInflectionNumber result = fromLikely(predicate, subject);
    if (result != null) return result;
    // No subject at all (e.g. an imperative) gives plural forms: "go", "do", "are".
    return subject == null || subject.hasPos("NNP?S") ? plural : singular;
  }

  /** The number shown by a finite verb's own form, or null (e.g. for modals and most past forms). */
  private static @Nullable VerbInflectionNumber ofForm(Node finite) {
    // "am" is the only form that shows first person singular.
    if (finite.hasForm("am|['’`‘]m")) return firstPersonSingular;
    return switch (Number.verbNumber(finite)) {
      case singular -> singular;
      case plural -> plural;
      case ambiguous -> null;
    };
  }

  /** The form of "do" for the subject, in the tense of the verb: "does", "do", "did". */
  static String inflectDo(Node verb, @Nullable Node subject) {
    return from(verb, subject).sameTense(verb).inflectDo();
  }

  /** The form of "have" for the subject, in the tense of the verb: "has", "have", "had". */
  static String inflectHave(Node verb, @Nullable Node subject) {
    return from(verb, subject).sameTense(verb).inflectHave();
  }

  /** Produces the finite forms of one person, number and tense. */
  record Inflector(VerbInflectionNumber number, boolean past) {
    /** The inflector repeating the person, number and tense of the given finite verb: "did" for "talked". */
    static Inflector like(Node finite) {
      VerbInflectionNumber number = ofForm(finite);
      // An unknown number defaults to plural, so a modal like "can" gives "do" and "are".
      return new Inflector(number == null ? plural : number, isPast(finite));
    }

    String inflectBe() {
      // In the past, first and third singular share "was". Only plural takes "were".
      if (past) return number == plural ? "were" : "was";
      return switch (number) {
        case firstPersonSingular -> "am";
        case singular -> "is";
        case plural -> "are";
      };
    }

    String inflectDo() {
      // "do" and "have" single out only the third singular: firstPersonSingular gives "do" and
      // "have".
      return past ? "did" : number == singular ? "does" : "do";
    }

    String inflectHave() {
      return past ? "had" : number == singular ? "has" : "have";
    }

    /** Makes the given verb finite in this person, number and tense: "go" to "goes" or "went". */
    NodeCorrector inflectFinite(Node verb) {
      if (verb.hasLemma("be")) return NodeCorrector.replace(verb, inflectBe());
      if (verb.hasLemma("have") && verb.hasPos("VB.*")) return NodeCorrector.replace(verb, inflectHave());
      // Past always maps to VBD. In the present, third singular gives VBZ and any other number
      // VBP.
      return NodeCorrector.inflect(verb, "VB.*", past ? "VBD" : number == singular ? "VBZ" : "VBP");
    }
  }
}
