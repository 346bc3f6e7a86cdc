package ai.grazie.rules.en;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Rewrites of a clause's tense, for the rules on tenses: each takes the clause's predicate and the match so far,
 * and returns the match with a corrector rewriting the verbs ("will come" to "comes", "knows" to "knew", ...),
 * or null if the clause doesn't have the source tense or can't be rewritten.
 */
final class TenseChanges {
  private TenseChanges() {}

  private static final String APOS = "['’`‘]";

  /**
   * "when he will come" to "when he comes", "will be" to "is", "won't go" to "doesn't go";
   * likewise "would" to the past: "if I would win" to "if I won", "would have rained" to "had rained".
   */
  static @Nullable NodeMatch willToPresent(Node predicate, NodeMatch match) {
    // "wo" is the first token of "won't". "'ll" and "'d" are contracted forms attached to the
    // subject.
    Node will = findAux(predicate, "will|wo|shall|would|" + APOS + "ll|" + APOS + "d");
    if (will == null) return null;
    Node next = nextVerb(will, predicate);
    if (next == null) return null;
    boolean past = will.hasForm("would|" + APOS + "d");
    if (will.hasForm(APOS + "d") && !next.hasPos("VB")) return null; // "he'd gone": "had", not "would"
    VerbInflectionNumber.Inflector inflector = number(predicate).past(past);
    // "won't" and "will not" put the negation right after the auxiliary.
    boolean negated = EnglishTreePatterns.negation.matches(will.nextNode());
    if (negated) {
      if (next.hasLemma("be")) {
        // "won't be" to "isn't", "will not be" to "is not"
        return match.withCorrector(NodeCorrector.replace(will, fullForm(will, inflector.inflectBe())).join(NodeCorrector.replace(next, "")));
      }
      // Only the auxiliary changes and the negation stays: "won't go" becomes "doesn't go", "he'll
      // not go" becomes "he does not go".
      return match.withCorrector(NodeCorrector.replace(will, fullForm(will, inflector.inflectDo())));
    }
    // Drops "will" and makes the next verb finite: "will come" gives "comes", and "would have
    // rained" gives "had rained" because the next verb is "have".
    return match.withCorrector(NodeCorrector.replace(will, "").join(inflector.inflectFinite(next)));
  }

  /** "knows" to "knew", "is" to "was", "doesn't" to "didn't", "has seen" to "had seen", "can" to "could". */
  static @Nullable NodeMatch nonPastToPast(Node predicate, NodeMatch match) {
    Node finite = EnglishTreePatterns.findFiniteVerb(predicate);
    String past = pastOf(finite, predicate);
    return past == null ? null : match.withCorrector(NodeCorrector.replace(finite, past));
  }

  /** The past form of a present finite verb, or null if it isn't present or has no past. */
  private static @Nullable String pastOf(Node finite, Node predicate) {
    String form = finite.lowForm();
    if (form.matches(APOS + "s")) {
      // "'s" may stand for "is" or "has". The result starts with a space because it replaces a
      // clitic attached to the subject: "he's" becomes "he was".
      return " " + (isPerfectHave(finite, predicate) ? "had" : "was");
    }
    if (form.matches(APOS + "(re|m)")) return " " + (form.endsWith("m") ? "was" : "were");
    // "'ll" and "'ve" both become "'d", keeping the original apostrophe character: "we’ve" becomes
    // "we’d".
    if (form.matches(APOS + "(ll|ve)")) return finite.form().charAt(0) + "d";
    return switch (form) {
      case "am", "is" -> "was";
      case "are" -> "were";
      case "has", "have" -> "had";
      case "do", "does" -> "did";
      // "ca" and "wo" are the first tokens of "can't" and "won't".
      case "can", "ca" -> "could";
      case "will", "wo" -> "would";
      case "shall" -> "should";
      case "may" -> "might";
      default -> {
        // Only present-tagged verbs are inflected. A verb also tagged past or modal is left alone.
        if (!finite.hasPos("VB[ZP]") || finite.hasPos("VBD|MD")) yield null;
        List<String> forms = finite.tree().treeSupport().inflectNode(finite, "VB[ZP]", "VBD");
        yield forms.isEmpty() ? null : forms.getFirst();
      }
    };
  }

  /** The perfect's "have" among the predicate's auxiliaries ("has" in "has seen", "has been"), or null. */
  static @Nullable Node findPerfectHave(Node predicate) {
    for (Node aux : predicate.findDependents("aux")) {
      if (isPerfectHave(aux, predicate)) return aux;
    }
    return null;
  }

  private static boolean isPerfectHave(Node aux, Node predicate) {
    if (!aux.hasLemma("have") && !aux.hasForm(APOS + "s")) return false;
    Node next = nextVerb(aux, predicate);
    if (next == null) return false;
    // A contracted "'s" is the perfect "has" only before "been", or before the predicate as a
    // participle that isn't also tagged past.
    if (aux.hasForm(APOS + "s")) return next.hasForm("been") || next == predicate && next.hasPos("VBN") && !next.hasPos("VBD");
    return next.hasPos("VBN");
  }

  /**
   * "has seen" to "saw", "has been" to "was", "hasn't seen" to "didn't see", "have you seen" to "did you see".
   *
   * @param have the perfect's auxiliary, as {@link #findPerfectHave} gives it
   */
  static @Nullable NodeMatch perfectToSimple(Node predicate, NodeMatch match, Node have) {
    if (have.hasPos("VB|VBN|VBG") && !have.hasPos("VB[DPZ]")) return null; // "could have seen", "having seen"
    Node next = nextVerb(have, predicate);
    if (next == null) return null;
    VerbInflectionNumber.Inflector past = number(predicate).past(true);
    // "has been" becomes "was": "have" takes be's past form and "been" is removed.
    if (next.hasForm("been")) {
      return match.withCorrector(NodeCorrector.replace(have, fullForm(have, past.inflectBe())).join(NodeCorrector.replace(next, "")));
    }
    Node subject = EnglishTreePatterns.findSubject(predicate);
    // Negation or inversion (have before its subject) needs "did" plus the base form: "hasn't
    // seen" becomes "didn't see".
    boolean doSupport = EnglishTreePatterns.negation.matches(have.nextNode()) || subject != null && have.isBefore(subject);
    if (doSupport) {
      return match.withCorrector(NodeCorrector.replace(have, fullForm(have, "did")).join(NodeCorrector.inflect(next, "VBN", "VB")));
    }
    // Otherwise "have" is dropped and the participle becomes past: "has seen" becomes "saw".
    return match.withCorrector(NodeCorrector.replace(have, "").join(NodeCorrector.inflect(next, "VBN", "VBD")));
  }

  /** "I live here since" to "I have lived", "he doesn't call" to "he hasn't called", "is" to "has been". */
  static @Nullable NodeMatch simpleToPerfect(Node predicate, NodeMatch match) {
    Node finite = EnglishTreePatterns.findFiniteVerb(predicate);
    // Modals, existing perfects and non-finite verbs aren't rewritten.
    if (finite.hasPos("MD") || findPerfectHave(predicate) != null || !finite.hasPos("VB[DPZ]")) return null;
    VerbInflectionNumber.Inflector present = number(predicate).past(false);
    String have = present.inflectHave();
    if (finite.hasLemma("be")) {
      String form = finite.lowForm();
      // The contraction is kept: "it's" becomes "it's been", and "'re" or "'m" become "'ve been"
      // ("we're" becomes "we've been").
      if (form.matches(APOS + "s")) return match.withCorrector(NodeCorrector.insertAfter(finite, " been"));
      if (form.matches(APOS + "(re|m)")) return match.withCorrector(NodeCorrector.replace(finite, finite.form().charAt(0) + "ve been"));
      return match.withCorrector(NodeCorrector.replace(finite, have + " been"));
    }
    // "doesn't call" becomes "hasn't called": the "do" takes the have form and the predicate
    // becomes a participle.
    if (finite != predicate && finite.hasLemma("do")) {
      return match.withCorrector(NodeCorrector.replace(finite, have).join(NodeCorrector.inflect(predicate, "VB", "VBN")));
    }
    // Other auxiliaries, e.g. a progressive "is walking", aren't rewritten.
    if (finite != predicate) return null;
    List<String> participles = predicate.tree().treeSupport().inflectNode(predicate, "VB[DPZ]?", "VBN");
    if (participles.isEmpty()) return null;
    return match.withCorrector(NodeCorrector.replace(predicate, have + " " + participles.getFirst()));
  }

  /** "I study tomorrow" to "I am going to study". */
  static @Nullable NodeMatch presentToGoingTo(Node predicate, NodeMatch match) {
    if (!predicate.hasPos("VB[ZP]") || predicate.hasLemma("be")) return null;
    String be = number(predicate).past(false).inflectBe();
    List<String> base = predicate.tree().treeSupport().inflectNode(predicate, "VB[ZP]", "VB");
    if (base.isEmpty()) return null;
    return match.withCorrector(NodeCorrector.replace(predicate, be + " going to " + base.getFirst()));
  }

  /**
   * "I see you tomorrow" to "I will see you" (and "I’ll see you" where contractions are welcome),
   * "is" to "will be", "didn't call" to "won't call".
   */
  static @Nullable NodeMatch toFuture(Node predicate, NodeMatch match) {
    Node finite = EnglishTreePatterns.findFiniteVerb(predicate);
    if (finite.hasPos("MD") || !finite.hasPos("VB[DPZ]")) return null;
    if (finite.hasLemma("be") || finite != predicate && finite.hasLemma("have")) {
      String aux = finite.hasLemma("be") ? "be" : "have";
      // A contracted "be" or "have" keeps its apostrophe: "he's" becomes "he'll be".
      if (finite.hasForm(APOS + ".+")) return match.withCorrector(NodeCorrector.replace(finite, finite.form().charAt(0) + "ll " + aux));
      return withContractedWill(predicate, finite, aux, match.withCorrector(NodeCorrector.replace(finite, "will " + aux)));
    }
    if (finite != predicate && finite.hasLemma("do")) {
      // The predicate is already a base form after "do": "didn't call" becomes "won't call" via
      // "wo", and "did not" becomes "will not".
      boolean contracted = EnglishTreePatterns.contractedNot.matches(finite.nextNode());
      return match.withCorrector(NodeCorrector.replace(finite, contracted ? "wo" : "will"));
    }
    if (finite != predicate) return null;
    List<String> base = predicate.tree().treeSupport().inflectNode(predicate, "VB[DPZ]", "VB");
    if (base.isEmpty()) return null;
    return withContractedWill(predicate, predicate, base.getFirst(), match.withCorrector(NodeCorrector.replace(predicate, "will " + base.getFirst())));
  }

  /** Adds "I’ll call" for "I call" when the subject is a pronoun right before the verb and contractions may be suggested. */
  private static NodeMatch withContractedWill(Node predicate, Node finite, String replacement, NodeMatch match) {
    Node subject = EnglishTreePatterns.findSubject(predicate);
    if (subject == null || subject.nextNode() != finite || !subject.hasForm("I|you|he|she|it|we|they") ||
        !EnglishParameters.suggestContractedForms.matches(predicate)) {
      return match;
    }
    return match.withCorrector(NodeCorrector.replaceNodes(subject, finite, subject.form() + "’ll " + replacement));
  }

  /** "while I walked" to "while I was walking". */
  static @Nullable NodeMatch simpleToProgressive(Node predicate, NodeMatch match) {
    if (!predicate.hasPos("VBD") || predicate.hasLemma("be")) return null;
    String be = number(predicate).past(true).inflectBe();
    List<String> gerunds = predicate.tree().treeSupport().inflectNode(predicate, "VBD", "VBG");
    if (gerunds.isEmpty()) return null;
    return match.withCorrector(NodeCorrector.replace(predicate, be + " " + gerunds.getFirst()));
  }

  private static VerbInflectionNumber number(Node predicate) {
    return VerbInflectionNumber.from(predicate, EnglishTreePatterns.findSubject(predicate));
  }

  /** The predicate's auxiliary with a form matching the regex, or null. */
  private static @Nullable Node findAux(Node predicate, String formRegex) {
    for (Node aux : predicate.findDependents("aux")) {
      if (aux.hasForm(formRegex)) return aux;
    }
    return null;
  }

  /**
   * The verb after the given auxiliary in the predicate's verb group: the next auxiliary or copula, or the predicate itself
   * ("be" in "will be working", "working" in "is working").
   */
  private static @Nullable Node nextVerb(Node aux, Node predicate) {
    Node result = null;
    for (Node dep : predicate.findDependents("aux|aux:pass|cop")) {
      // The nearest auxiliary after the given one by text position, whatever order findDependents
      // returns.
      if (dep.isAfter(aux) && (result == null || dep.isBefore(result))) result = dep;
    }
    if (result != null) return result;
    // The predicate counts only when it follows the auxiliary and is a verb, or is a "be" of any
    // tag.
    return predicate.isAfter(aux) && predicate.hasPos("VB.*|MD") || predicate.isAfter(aux) && predicate.hasLemma("be") ? predicate : null;
  }

  /** The full word replacing a possibly contracted auxiliary: after "he" in "he'll", with a space. */
  private static String fullForm(Node aux, String word) {
    // A contracted auxiliary is attached to the previous word, so its full replacement needs a
    // leading space.
    return aux.hasForm(APOS + ".+") ? " " + word : word;
  }
}
