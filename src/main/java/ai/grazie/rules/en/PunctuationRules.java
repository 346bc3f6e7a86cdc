/*
 * Builds the English punctuation checks as composable NodePattern values over a dependency-parsed
 * sentence tree. The checks cover comma splices, missing commas before coordinating conjunctions
 * and around adverbials or subordinate clauses, redundant commas, missing question marks,
 * punctuation next to quotes, direct speech, spacing and formatting, and abbreviation periods.
 * Each check chains structural conditions with and/andNot/andOr and records nodes with markAs so
 * later conditions can look them up by name. Many checks end in a lambda that inspects the tree
 * and returns an enriched NodeMatch, or null to reject. Helpers such as hasInternalComplexity,
 * hasInternalCommas and wordsBetween are shared by the splice, subordination and coordination
 * checks. Static fields are initialized top to bottom, so fields that commaSplicing() reads while
 * building its pattern must stay declared above the commaSplicing field.
 */
package ai.grazie.rules.en;

import ai.grazie.nlp.langs.Language;
import ai.grazie.nlp.patterns.ext.AbbreviationPatterns;
import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.FormattingIssues;
import ai.grazie.rules.common.KnownPhrases;
import ai.grazie.rules.common.PairedPunctuation;
import ai.grazie.rules.common.PhraseCommaChange;
import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.common.TreeMigration;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.ReportingKind;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.util.CharUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;
import org.languagetool.tools.StringTools;

class PunctuationRules {
  /**
   * Matches hyphen runs, commas, semicolons and colons, plus quotations, dashes and arrows.
   * commaBeforeCcClause uses it to skip a conjunction that already follows such a mark, and
   * misparsedNpInternalConj uses it to find a noun phrase opened by one.
   */
  static final NodePattern commaLike = NodePattern.or(NodePattern.N.form("-+|[,;:]"),
                                                      EnglishTreePatterns.quotations, EnglishTreePatterns.dashes, CommonPatterns.arrow);
  /**
   * Lets punctWhitespace accept a colon glued to a 1–4 digit number in any sentence that contains
   * "port" or "ports", so host:number strings in such sentences are not reported.
   */
  private static final NodePattern sentenceWithPort = NodePattern.N.inSentenceWith(NodePattern.N.form("ports?"));
  /**
   * Reason and condition signals: an advmod or cc among so/as/since/for, an advmod "where" unless
   * the head is itself a relative clause, or a mark among if/while/because/so/as/where.
   * commaSplicing rejects a splice when these appear on either side.
   */
  private static final NodePattern withReasonWords = NodePattern.or(
    NodePattern.N.withDependent("advmod|cc", NodePattern.N.form("so|as|since|for")),
    NodePattern.N.withDependent("advmod", NodePattern.N.form("where")).noHeadRelation("acl:relcl"),
    NodePattern.N.withDependent("mark", NodePattern.N.form("if|while|because|so|as|where"))
  );
  /**
   * A node attached with the generic "dep" relation that is not a slash and has no POS tag. Any
   * sentence containing one is excluded from unmandatedComma, so comma removal is not proposed on
   * such parses.
   */
  private final static NodePattern suspiciousDep = NodePattern.N.withHeadRelation("dep").noForm("/").noPos();
  /**
   * A comma is unmandated only when none of the licenses from Commas.allCommaLicenses allows it.
   * Every license is checked, so adding a license elsewhere silently narrows this pattern.
   */
  static final NodePattern unmandatedComma = CommonPatterns.comma
    .and(comma -> Commas.allCommaLicenses(comma.tree()).stream().noneMatch(c -> c.allows(comma)))
    .andNot(NodePattern.N.inSentenceWith(suspiciousDep))
    .and(CommonPatterns.touchHierarchy);

  /**
   * Reports the comma together with the preceding word and deletes it. subordination and
   * markedness reuse this through hasPunctuationBefore and directlyBefore instead of defining
   * their own removal.
   */
  static final NodePattern removeUnmandatedComma = unmandatedComma
    .and(CommonPatterns.reportWithPrevWord)
    .correct(NodeCorrector.replace(""));

  private static final String TOO_MANY_PUNCTUATION_MARKS = "Too many punctuation marks";
  private static final String WRITE_CONTRACTIONS_WITHOUT_SPACES = "Write contractions without spaces";
  private static final String UNNECESSARY_HYPHEN = "Unnecessary hyphen?";
  private static final String POLITE_COMMA = "Use a comma before '$_' interjection at the end of a sentence";
  private static final String EXCESSIVE_COLON_MESSAGE = "Don’t put a colon after phrases such as 'such as,' 'including,' and 'for example.'";
  private static final String REMOVE_HOWEVER_COMMA_MSG = "Don’t add a comma after 'however' if it is not a linking word";
  private static final String SPLICING_MSG = "Consider separating independent sentences with stronger punctuation";
  private static final String COMMA_BEFORE_CC_MSG = "Add a comma between clauses unless they are short and closely related";
  private static final String LIST_COLON_MSG = "Use a colon to introduce a list";
  private static final String REDUNDANT_SUBORDINATION_COMMA_MSG = "Redundant comma before a subordinate clause?";
  private static final String MISSING_QUESTION_MARK_MSG = "Is this a question?";
  private static final String DIRECT_SPEECH_MISSING_PUNCTUATION = "Missing direct speech punctuation?";
  private static final String DIRECT_SPEECH_MISSING_COMMA_AFTER = "Missing comma after direct speech?";
  private static final String DIRECT_SPEECH_MISSING_COMMA_BEFORE = "Missing comma before direct speech?";
  private static final String DIRECT_SPEECH_COMMA_BEFORE_QUOTE_US = "Comma should precede closing quote after direct speech in American English";
  /**
   * Starts with a space because it is appended directly after a quoted form, as in
   * oneWordAbbreviations.
   */
  private static final String IS_ABBREVIATION_MSG = " is an abbreviation and thus needs a single period at the end";
  
  /**
   * Asks PhraseCommaChange to drop unmandated commas at the matched node's phrase start and phrase
   * end. A null change means neither comma qualifies, so the lambda returns null and the pattern
   * does not match.
   */
  static final NodePattern removeSurroundingCommas = NodePattern.custom((comma, m) -> {
    var change = PhraseCommaChange.removeSurroundingCommas(comma.phraseStart(), comma.phraseEnd(), unmandatedComma);
    return change == null ? null : change.highlightAndCorrect(m);
  }).and(CommonPatterns.touchHierarchy);

  /**
   * Short apology or thanks clauses such as "Sorry" or "Thank you" with no adverbial clause or
   * oblique dependents. Such a clause is not accepted as the first clause of a splice.
   * hasInternalCommas starts its scan at such a head, and commaBeforeCcClause treats it as a valid
   * first clause.
   */
  private static final NodePattern shortDiscourseClause =
    NodePattern.or(NodePattern.N.form("pardon|sorry|thanks"), EnglishTreePatterns.thankYou).noDependents("advcl|obl");

  /**
   * Built once during class initialization. The lambdas inside commaSplicing() read later fields
   * such as wordInternalSentenceBoundary only at match time, when they are already set.
   */
  static final NodePattern commaSplicing = commaSplicing();

  /**
   * Reports punctuation inside a word. Three-part chained references (per
   * FormattingIssues.possiblyChainedReference3) are excluded when the token two positions on hangs
   * under a lemma type/expression/member/framework or a named IT place.
   */
  private static final NodePattern wordInternalPunctuation =
    FormattingIssues.wordInternalPunctuation("Missing space?", "and|but|yet|or|just")
      .andNot(FormattingIssues.possiblyChainedReference3.withNeighbor(2, NodePattern.N.withHead(
        NodePattern.or(NodePattern.N.lemma("type|expression|member|framework"), EnglishTreePatterns.namedITPlace))));

  /**
   * The lambda decides which word glued to a number is reported. It accepts a word of four or more
   * characters, a two-plus-character word tagged CC, or any IN word. For example, "3or" qualifies
   * through "or" (CC, length 2), but a glued three-letter noun does not.
   */
  private static final NodePattern joinedNumberWord = FormattingIssues.joinedNumberWord(
    "Missing space?", "NNPS?",
    word -> word.form().length() >= 4 || word.form().length() >= 2 && word.hasPos("CC") || word.hasPos("IN"));

  /**
   * Word-internal punctuation counts as a sentence boundary here only when its match kind is
   * UNDECORATED_SENTENCE_SEPARATION. checkJoining drops a splice report whenever any node in the
   * tree matches this, so both checks never report the same sentence.
   */
  static final NodePattern wordInternalSentenceBoundary = NodePattern.or(
    wordInternalPunctuation.and((node, match) ->
      match.suppressableKind == NodeMatch.SuppressableKind.UNDECORATED_SENTENCE_SEPARATION ? match : null),
    joinedNumberWord);

  /**
   * A clause carrying "maybe" as advmod. quotePunctuation does not move a final '?' out of quotes
   * for such a clause, because it may still be an informal question.
   */
  static final NodePattern possiblyInformalQuestion = NodePattern.N.withDependent("advmod", NodePattern.N.form("maybe"));

  private static final String ET_AL_MSG = "'et al.' is an abbreviation for 'et alii' and thus needs a single period at the end";
  /**
   * CC_LENGTH is declared here but not read anywhere in this class.
   */
  private static final int COMMA_CLAUSE_MIN_LENGTH = 4;
  private static final int CC_LENGTH = 1;
  private static final String ETC_COMMA_MESSAGE = "A comma is necessary before 'etc.' in lists";

  // "word(s)" where the word plus "s" is a known plural noun
  static final NodePattern incompleteOptionalPluralParen = CommonPatterns.openingParen.noSpaceAround()
    .directlyBefore(NodePattern.N.formCaseSensitive("s"))
    .directlyAfter(NodePattern.N.pos("NNP?"))
    .andNot(NodePattern.N.withNeighbor(2, CommonPatterns.closingParen))
    .and((paren, match) -> {
      // The word directly before "(" is the singular candidate. The earlier conditions guarantee
      // it is a noun and that "s" follows the paren.
      Node noun = paren.neighbor(-1);
      // The lowercased form is tagged so that capitalization does not affect the plural lookup.
      String concat = noun.lowForm() + "s";
      // The suggestion keeps the writer's capitalization, e.g. "File(s" yields "Files".
      String plural = noun.form() + "s";
      // Example "file(s" with no ")" after the "s": "files" tags as NNS, so two fixes are offered.
      // One inserts ")" after the "s" to give "file(s)", and the other replaces "file(s" with
      // "files".
      if (paren.tree().treeSupport().tagToken(concat).hasPos("NNP?S")) {
        return match.withMessage("Did you mean plural '" + plural + "'?")
          .withCorrector(NodeCorrector.insertAfter(noun.neighbor(2), ")"))
          .withCorrector(NodeCorrector.replaceNodes(noun, noun.neighbor(2), plural));
      }
      // Returns null when the concatenation is not a known plural noun, which rejects the match.
      return null;
    });

  /**
   * Finds a comma that joins two independent clauses. The comma must sit directly before Clause2,
   * a parataxis or a ", however/hence" conj whose head is a clause before the comma. checkJoining
   * then applies semantic vetoes and offers a semicolon, a sentence split, and for "for example" a
   * dash.
   */
  private static NodePattern commaSplicing() {
    // Signals that clause2 is already linked to clause1: a cc and/but/or/yet/while with no advmod
    // sibling before it, an e.g./i.e. advmod, or "be" directly before "why". checkJoining vetoes a
    // splice when an after-clause has any of these.
    var withCoordinatingWords = NodePattern.or(
      NodePattern.N.withDependent("cc", NodePattern.N.form("and|but|or|yet|while")
                    .andNot(NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("advmod")))),
      NodePattern.N.withDependent("advmod", Commas.egIe),
      NodePattern.N.lemma("be").directlyBefore(NodePattern.N.form("why")));
    // Signals that clause2 is really subordinate: reason words, a wh-phrase as subject/object/obl,
    // or a parataxis with a mark and no copula before that mark ("it's based on X, not whether
    // Y"). A further signal is a copular clause whose "be" is followed by its subject and which
    // has no aux.
    var withSubordinatingWords = NodePattern.or(withReasonWords,
      NodePattern.N.withDependent("nsubj.*|obj|obl", Questions.whPhrase),
      NodePattern.N.withHeadRelation("parataxis").withDependent("mark", NodePattern.N.markAs("Mark")).noDependents("cop", NodePattern.N.before("Mark"))
        .trace("it's based on X, not whether Y"),
      NodePattern.N.withDependent("cop", NodePattern.N.form("be").withNextSibling(NodePattern.N.withHeadRelation("nsubj"))).noDependents("aux.*"));

    // A clause opened by a fronted to-infinitive adverbial clause that has nothing after its own
    // head and is followed by a non-punctuation sibling. checkJoining vetoes when an after-clause
    // has this, and frontedSubordinate reuses it for before-clauses.
    var frontedAdvCl = NodePattern.N
      .withDependent("advcl",
                     CommonPatterns.firstChildPhrase.beforeHead().withDependent("mark", NodePattern.N.form("to"))
                       .noDependents(NodePattern.N.afterHead())
                       .withNextSibling(NodePattern.not(NodePattern.PUNCT)));
    // Before-clause shapes that read as a lead-in rather than a full sentence: an "in addition"
    // obl or a fronted to-clause. At the root it can also be a copula with a subject directly
    // after the first word ("for example is school"), a non-"to" mark with no subject before it,
    // or a sentence opened by a VBN with an advmod.
    var frontedSubordinate = NodePattern.or(NodePattern.N.withDependent("obl", Commas.inAddition),
                                            frontedAdvCl, NodePattern.ROOT.andOr(
        NodePattern.N.withDependent("cop").withDependent("nsubj")
          .directlyAfter(CommonPatterns.firstWord).trace("for example is school"),
        NodePattern.N.withDependent("mark", NodePattern.N.noForm("to").markAs("Mark"))
          .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl", NodePattern.N.before("Mark")),
        CommonPatterns.firstWord.pos("VBN").withDependent("advmod")
      ));
    // An adverbial clause that may have been misattached. It is either after its head,
    // comma-initial and carrying subordinating words (possibly one advmod level down), or before
    // its head with such words. validClause2 excludes it because the comma may close an adverbial
    // rather than a sentence.
    var ambiguousSubordination = NodePattern.or(
      CommonPatterns.possiblySkipDown("advmod", NodePattern.N.withDependent("advcl", NodePattern.N.afterHead()
        .and(Commas.commaStartingPhrase).and(withSubordinatingWords))),
      NodePattern.N.withDependent("advcl", NodePattern.N.beforeHead().and(withSubordinatingWords))
    ).trace("ambiguous subordination");

    // "that" as the subject of clause2 points to a relative clause parsed as a separate clause.
    // For the parataxis case there must be a comma right after a plain noun, and the verb must
    // agree with that noun. VB/VBD/VBP always qualify, while VBZ qualifies only after a singular
    // NN, as in "the users, that want access".
    var misparsedRelCl = NodePattern.N.withDependent("nsubj", CommonPatterns.firstChildPhrase.form("that").markAs("That"))
      .andOr(
        NodePattern.N.withHeadRelation("acl:relcl"),
        NodePattern.N.withHeadRelation("parataxis").withPrevSibling(
            CommonPatterns.skipBack(CommonPatterns.comma, NodePattern.N.onlyPos("NNS?")
                                      .withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound")
                                      .markAs("HeadNoun")))
          .andOr(
            NodePattern.N.pos("VB[DP]?"),
            NodePattern.N.pos("VBZ").and(NodePattern.markedNodeMatches("HeadNoun", NodePattern.N.pos("NN")))));

    // Conditions clause2 must meet to count as an independent sentence. It needs a verb or
    // cop/aux, a subject or expl without its own cc, and no "that" mark. It must also avoid each
    // of the misparse shapes listed, including NP conjunctions split by a comma, heads with a
    // to-mark, tag questions, and direct speech or "hear" plus direct speech.
    var validClause2 = NodePattern.or(EnglishTreePatterns.verbalClause,
                                      NodePattern.N.withDependent("cop|aux|aux:pass"))
      .withDependent("nsubj.*|expl", NodePattern.N.noDependents("cc"))
      .noDependents("mark", NodePattern.N.form("that"))
      .andNot(misparsedRelCl.trace("misparsed relative clause"))
      .andNot(ambiguousSubordination)
      .noDependents("cop", NodePattern.N.form("being"))
      .andNot(Commas.misparsedRestrictiveRelcl.trace("misparsedRestrictiveRelcl"))
      .andNot(NodePattern.N.withPhraseStart(
        CommonPatterns.comma
          .directlyBefore(NodePattern.N.pos("NN.*").withHeadRelation("nsubj.*").withDependent("conj"))
          .directlyAfter(NodePattern.N.pos("NN.*"))).trace("possibly misparsed NP conjunction"))
      .andNot(NodePattern.N.withHead(EnglishTreePatterns.withToMark.noDependents("nsubj:outer|cop")).trace("head with to mark"))
      .andNot(TagQuestions.attachedTagQuestion)
      .andNot(NodePattern.or(Semantics.directSpeech,
                             NodePattern.N.lemma("hear").withDependent("ccomp", Semantics.directSpeech)));

    // clause2 opened by an adverb phrase. Such a clause may still be reported even when isTooSmall
    // says it is short.
    var withFrontedIntroduction = NodePattern.N.withDependent("advmod", CommonPatterns.firstChildPhrase);

    // Runs after the structural match with Clause2 marked. It collects the clause-like nodes on
    // each side of the comma by climbing from the adjacent words while they stay on that side. It
    // then applies vetoes in turn and, if none fires, attaches message, touched nodes and
    // correctors.
    var checkJoining = NodePattern.custom((comma, match) -> {
      var prev = comma.neighbor(-1);
      var next = comma.neighbor(1);
      // Copied into mutable lists because both are filtered in place with removeIf before the veto
      // checks use them.
      List<Node> clausesBefore = new ArrayList<>(prev.hierarchy().takeWhile(n -> n.isBefore(comma)).filter(EnglishTreePatterns.clause::matches).toList());
      List<Node> clausesAfter = new ArrayList<>(next.hierarchy().takeWhile(n -> n.isAfter(comma)).filter(EnglishTreePatterns.clause::matches).toList());

      var clause2 = match.getMarkedNode("Clause2");
      // Clause2 was required to have a head clause in the outer pattern, so requireNonNull states
      // that precondition rather than guarding a real null.
      var clause1 = Objects.requireNonNull(clause2.head());
      // A ccomp of clause1 placed after clause2 means the comma sits inside clause1's own
      // complement structure, so no splice is reported.
      if (clause1.findDependents("ccomp").stream().anyMatch(c -> c.isAfter(clause2))) return null;
      // Any colon or semicolon earlier in the sentence stops the report, since stronger
      // punctuation is already in use there.
      if (comma.back().anyMatch(n -> CommonPatterns.colon.matches(n) || CommonPatterns.semicolon.matches(n))) return null;
      // Short second clauses are tolerated unless they open with a fronted adverb. isTooSmall
      // counts non-punctuation tokens from clause2's phrase start onward, so "…, it works." gives
      // 2, which is below 4.
      if (isTooSmall(clause2) && !withFrontedIntroduction.matches(clause2)) return null;
      // A sentence boundary between clause1 and the start of clause2 means the two nodes are not
      // in one sentence, so the comma is not a splice.
      if (clause1.nextUntil(clause2.phraseStart()).anyMatch(EnglishTreePatterns.sentenceBoundary::matches)) return null;
      if (hasParataxisBeforeClause2(clause1, clause2)) return null;
      // Keeps only clauses inside clause1's phrase and, on the next line, inside clause2's, so
      // ancestors reached while climbing that span both sides do not take part in the vetoes.
      clausesBefore.removeIf(n -> !n.isInPhraseOf(clause1));
      clausesAfter.removeIf(n -> !n.isInPhraseOf(clause2));
      // A report needs some complexity. clause1 is checked only up to clause2 and clause2 up to
      // its own end. Two plain clauses joined by a comma are left alone.
      if (!hasInternalComplexity(clause1, clause2) && !hasInternalComplexity(clause2, null)) return null;
      // Vetoes when a before-clause parallels the after-clause nearest the comma (the first
      // collected) or looks like it announces an explanation. It also vetoes when the
      // before-clause is a fronted lead-in, or carries reason words without starting at offset 0
      // of the text.
      if (clausesBefore.stream().anyMatch(c1 -> seemAboutTheSame(c1, clausesAfter.get(0)) ||
                                                seemsRequiringExplanation(c1) || frontedSubordinate.matches(c1) ||
                                                c1.phraseStart().startOffset() > 0 && withReasonWords.matches(c1)))
        return null;
      if (clausesAfter.stream().anyMatch(c2 -> frontedAdvCl.matches(c2))) return null;
      // A later "and/or" conj chained to a before-clause means the comma belongs to a series "A, B
      // and C" rather than joining two sentences.
      if (clausesBefore.stream().anyMatch(c1 -> hasConjWithCCAfter(c1, clause2))) return null;
      if (clausesAfter.stream().anyMatch(n -> NodePattern.or(withCoordinatingWords, withSubordinatingWords, Semantics.directSpeech).matches(n)
                                              || hasConjWithCCAfter(n, n))) return null;

      // Defers to wordInternalSentenceBoundary: if that check fires anywhere in the tree, this one
      // stays silent to avoid two reports about one sentence.
      if (comma.tree().nodes().stream().anyMatch(wordInternalSentenceBoundary::matches)) return null;

      // Only a clause2 that starts with "for example" also gets a dash fix, e.g. "X, for example
      // Y" becomes "X — for example Y".
      var mayAddDash = NodePattern.N.inFormSequence(0, "for", "example").matches(next);
      // The message suggests a linking word only when clause2 does not already open with a fronted
      // linking adverb.
      var mayAddLinkingWord = !NodePattern.N.withDependent("advmod", Commas.adverbsToFrontWithComma).matches(clause2);

      String message = SPLICING_MSG + (mayAddLinkingWord ? " or a linking word" : "");

      if (mayAddDash) {
        // Added first so that, when present, the dash is the first correction offered, ahead of
        // the semicolon and the split.
        match = match.withCorrector(NodeCorrector.replace(comma, " —"));
      }
      // Turns "it works, we ship" into "it works. We ship". The first character is uppercased
      // using the next token's language so casing rules follow it.
      NodeCorrector splitSentences = NodeCorrector.replace(comma, ".")
        .join(NodeCorrector.rawReplace(next.textRange(), StringTools.uppercaseFirstChar(next.form(), next.language())));

      // Touching both clause heads ties the report to the whole clause pair. Correctors are
      // offered in the order semicolon, then sentence split, after any dash fix.
      return match.withTouchedNodes(clause1, clause2)
        .withMessage(message)
        .withCorrector(NodeCorrector.replace(comma, ";"))
        .withCorrector(splitSentences);
    });

    // The word before the comma belongs, possibly through a conj chain, to an obl phrase that
    // begins with a comma. The comma may then close that inserted phrase rather than a clause.
    var ambiguousClauseBoundary = CommonPatterns.skipConjUp(NodePattern.N.withHeadRelation("obl").and(Commas.commaStartingPhrase));

    // Clause1 having a conj after Clause2 suggests "A, B and C" coordination that the parser
    // attached differently.
    var misparsedCoordination = NodePattern.N.withDependent("conj", NodePattern.N.after("Clause2"));
    // The comma must be directly before a token in Clause2's phrase, and that token is not a quote
    // or "(". Clause2's phrase must start after the comma. The word before the comma must not be a
    // discourse word, "thus", the end of "that is", an ambiguous boundary or a capitalized
    // mid-sentence adverb, and the match must not be in parentheses.
    return CommonPatterns.comma.markAs("Comma")
      .directlyBefore(NodePattern.N.inPhrase(
          NodePattern.N.markAs("Clause2").andOr(
            NodePattern.N.withHeadRelation("parataxis"),
            NodePattern.N.withHeadRelation("conj")
              .withPhraseStart(NodePattern.N.alreadyMarkedAs("Comma").directlyBefore(NodePattern.N.form("however|hence")))
          ).withHead(
              EnglishTreePatterns.clause.before("Comma")
                .andNot(misparsedCoordination)
                .andNot(shortDiscourseClause.trace("short discourse clause"))
                .andNot(NodePattern.N.lemma("know").noDependents("ccomp", NodePattern.N.before("Clause2")))
            ).withPhraseStart(NodePattern.not(NodePattern.N.before("Comma")))
            .and(EnglishTreePatterns.clause).and(validClause2)
      ).noForm("[\"(]")
      .includeIntoReport().andOptionally(NodePattern.N.noSpaceAfter().directlyBefore(NodePattern.not(NodePattern.PUNCT).includeIntoReport())))
      .and(checkJoining)
      .directlyAfter(
        NodePattern.not(NodePattern.N.withHeadRelation("discourse")).noForm("thus")
          .andNot(NodePattern.N.inFormSequence(1, "that", "is"))
          .andNot(ambiguousClauseBoundary)
          .andNot(CommonPatterns.capitalizedMiddle.withHeadRelation("advmod")))
      .andNot(CommonPatterns.inParentheses)
      .andNot(NodePattern.N.inPhrase(NodePattern.N.withDependent("nsubj", NodePattern.N.withDependent("case", NodePattern.N.form("for").beforeHead()))))
      .and(CommonPatterns.reportWithPrevWord);
  }

  /**
   * Counts non-punctuation tokens from clause2's phrase start forward and compares with
   * COMMA_CLAUSE_MIN_LENGTH (4). A count of three or fewer makes clause2 too small to report.
   */
  private static boolean isTooSmall(Node clause2) {
    return clause2.phraseStart().forward().filter(n -> !NodePattern.PUNCT.matches(n)).count() < COMMA_CLAUSE_MIN_LENGTH;
  }

  /**
   * True when clause1 already has another parataxis, placed before clause2, whose phrase is
   * preceded by a comma. That makes a run of comma-joined clauses, and checkJoining leaves it
   * alone.
   */
  private static boolean hasParataxisBeforeClause2(Node clause1, Node clause2) {
    return clause1.findDependents("parataxis").stream().anyMatch(c -> c.isBefore(clause2) && CommonPatterns.comma.matches(c.phraseStart().prevNode()));
  }

  /**
   * Delegates to Semantics.differOrSame. A matching clause1 is taken to be followed by an
   * elaboration, so checkJoining vetoes.
   */
  private static boolean seemsRequiringExplanation(Node clause) {
    return Semantics.differOrSame.matches(clause);
  }

  /**
   * Scans tokens after the anchor (skipping the anchor itself) for a cc whose head is a conj. That
   * conj must be a clause, or any node when the tree is flat, and must have the given clause in
   * its hierarchy. The given clause then continues into a later "and/or …" coordination.
   */
  private static boolean hasConjWithCCAfter(Node clause, Node anchorAfter) {
    return anchorAfter.forward().skip(1).anyMatch(n -> {
      var head = n.head();
      return n.hasHeadRelation("cc") && head != null && head.hasHeadRelation("conj") &&
             (head.tree().isFlat() || EnglishTreePatterns.clause.matches(head)) && head.hierarchy().has(clause);
    });
  }

  /**
   * Heuristics for clauses that restate or parallel each other, in which case a comma between them
   * is tolerated. "even" in clause2 returns false at once. Otherwise a shared aux lemma, parallel
   * copulas, a repeated numbered noun, or matching subjects return true.
   */
  private static boolean seemAboutTheSame(Node clause1, Node clause2) {
    if (Commas.withEven.matches(clause2)) return false;

    // Collects every lemma reading of clause1's auxiliaries. Any overlap with a reading of
    // clause2's auxiliaries counts, e.g. "you can read, you can write".
    var aux1 = StreamEx.of(clause1.findDependents("aux")).flatCollection(Tree.Token::lemmaReadings).toSet();
    if (clause2.findDependents("aux").stream().anyMatch(aux -> aux.lemmaReadings().stream().anyMatch(aux1::contains)))
      return true;

    if (clause2.hasDependent("cop")) {
      // Both clauses are copular and clause1 has no clausal dependent located between its head and
      // clause2.
      if (clause1.hasDependent("cop") && noClausalDependentsBetween(clause1, clause2)) {
        return true;
      }

      // Example "the first is step 1, the second is step 2". clause2's head "step" has a nummod,
      // and "step" with its own nummod appears earlier in clause1's span.
      if (noChildPunctBefore(clause2) && hasSameWordWithNumber(clause1, clause2)) {
        return true;
      }
    }

    var subj1 = clause1.findSingleDependent("nsubj(:pass|:outer)?|csubj(:pass)?");
    var subj2 = clause2.findSingleDependent("nsubj(:pass|:outer)?|csubj(:pass)?");
    // Subject checks run only when both clauses yield a single subject.
    if (subj1 != null && subj2 != null) {
      if (subj1.form().equalsIgnoreCase(subj2.form())) return true;
      // A proper-noun subject resumed by he/she, e.g. "Anna left, she was tired".
      if (subj1.hasPos("NNP") && subj2.hasLemma("s?he")) return true;
      // Subject "it" in clause1 and any "it" among clause2's dependents.
      if (subj1.hasForm("it") && clause2.allDependents().stream().anyMatch(n -> n.hasForm("it"))) return true;
      var poss1 = subj1.findSingleDependent("nmod:poss");
      var poss2 = subj2.findSingleDependent("nmod:poss");
      // Both subjects have possessors with the same form, case-insensitively, e.g. "my code
      // compiles, my tests fail".
      return poss1 != null && poss2 != null && poss1.form().equalsIgnoreCase(poss2.form());
    }

    return false;
  }

  private static boolean noChildPunctBefore(Node clause) {
    // True when no punctuation lies between the clause's phrase start and its head.
    return clause.phraseStart().nextUntil(clause).noneMatch(NodePattern.PUNCT::matches);
  }

  private static boolean noClausalDependentsBetween(Node clause1, Node clause2) {
    // True when clause1 has no advcl, acl, ccomp or parataxis placed after its head and before
    // clause2.
    return clause1.findDependents("advcl|acl(:relcl)?|ccomp|parataxis").stream()
      .noneMatch(c -> c.isAfter(clause1) && c.isBefore(clause2));
  }

  private static boolean hasSameWordWithNumber(Node clause, Node word) {
    // Needs a nummod on the word and, between clause's phrase start and the word's phrase start, a
    // token with the same lowercase form and its own nummod.
    return word.hasDependent("nummod") && clause.phraseStart().nextUntil(word.phraseStart())
      .anyMatch(n -> n.lowForm().equals(word.lowForm()) && n.hasDependent("nummod"));
  }

  /**
   * Complexity means any of: a ccomp or acl dependent, the clause being a clausal subject, an
   * advcl before the head, an obj/obl carrying an acl, or an internal comma. nextClause only
   * bounds the comma search.
   */
  private static boolean hasInternalComplexity(Node clause, @Nullable Node nextClause) {
    return clause.hasDependent("ccomp|acl.*") ||
           clause.hasHeadRelation("csubj") ||
           clause.findDependents("advcl").stream().anyMatch(n -> n.isBefore(clause)) ||
           clause.findDependents("obj|obl").stream().anyMatch(n -> n.hasDependent("acl")) ||
           hasInternalCommas(clause, nextClause);
  }

  private static boolean hasInternalCommas(Node clause, @Nullable Node nextClause) {
    // Defaults to the clause's own phrase start. The next lines move it to the head when the
    // clause is a parataxis of a short discourse clause.
    Node start = clause.phraseStart();
    var head = clause.head();
    if (clause.hasHeadRelation("parataxis") && shortDiscourseClause.matches(head)) {
      start = head;
    }

    // With a following clause, the scan ends on the token just before that clause's phrase, so the
    // comma between the two clauses is never counted.
    Node end = nextClause != null ? nextClause.phraseStart().neighbor(-1) : clause.phraseEnd();
    // without a following clause, stop before the first conjunct or parataxis after the head
    if (nextClause == null) {
      // Takes the first conj or parataxis after the head, in the order findDependents returns
      // them, and stops the scan just before its phrase.
      for (Node dep : clause.findDependents("conj|parataxis")) {
        if (dep.isAfter(clause)) {
          end = dep.phraseStart().neighbor(-1);
          break;
        }
      }
    }

    // Any comma strictly inside the computed range makes the clause internally complex.
    return start.nextUntil(end).anyMatch(CommonPatterns.comma::matches);
  }

  /**
   * Finds adverbials that need commas and reports the missing ones with a message naming the
   * phrase kind. It also removes a comma after "however" when Commas.howeverContinuationNoComma
   * says the continuation takes none.
   */
  static NodePattern adverbialComma() {
    // An adverbial with its own case marker, subject or object, excluding one after its head that
    // is marked with if/when.
    NodePattern complex = NodePattern.N
      .withDependent("case|nsubj.*|obj")
      .andNot(NodePattern.N.afterHead().withDependent("mark", NodePattern.N.form("if|when")));

    // A complex adverbial under the head marked Head, ending right before an "as" that is a mark
    // of a clause under the same Head. The comma position there is unclear, so no comma is asked
    // for.
    NodePattern unclearEnding =
      complex.withHead(NodePattern.N.markAs("Head").before("Adverbial"))
        .withPhraseEnd(NodePattern.N.directlyBefore(NodePattern.N.form("as").withHead("mark", NodePattern.N.withHead(NodePattern.N.alreadyMarkedAs("Head")))));

    // An obl placed before its head.
    NodePattern frontedObl = NodePattern.N.markAs("Obl").withHead("obl", NodePattern.N.after("Obl"));
    NodePattern afterLinkingWord = NodePattern.N.directlyAfter(NodePattern.N.form("so|and"));
    // An obl under a root tagged VB that could also be a noun, with the obl ending right before
    // that root. The root then may be part of a noun compound, so no comma is asked for.
    NodePattern withMisparsedCompound = NodePattern.N.withHead("obl", NodePattern.ROOT.pos("VB").potentialPos("NN.*").markAs("VB")).withPhraseEnd(NodePattern.N.directlyBefore("VB"));

    // An adverbial from Commas.commaAdverbial qualifies when it is the first phrase of the
    // sentence. Otherwise it must be complex (but not "in turn"), "in turn" after a fronted obl,
    // or a front-with-comma adverb that is not after so/and, not before punctuation and not
    // between its head and that head's preceding cop/aux/subject. Later exclusions remove
    // misparsed compounds and adverbs followed by advmod plus cc or by a pre-head xcomp.
    NodePattern adverbialInNeedOfCommas = Commas.commaAdverbial
      .andOr(
        CommonPatterns.firstPhrase,
        NodePattern.or(
          complex.andNot(Commas.inTurn),
          Commas.inTurn.withPrevSibling(
            NodePattern.or(CommonPatterns.comma.withPrevSibling(frontedObl), frontedObl)),
          Commas.adverbsToFrontWithComma
            .andNot(afterLinkingWord)
            .andNot(NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("punct")))
            .andNot(NodePattern.N.markAs("Adverb").withHead(NodePattern.N.after("Adverb").withDependent("cop|aux.*|nsubj.*", NodePattern.N.before("Adverb"))))
        ).andNot(unclearEnding)
      )
      .andNot(withMisparsedCompound)
      .andNot(NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("advmod"))
                .directlyBefore(NodePattern.N.withHeadRelation("cc")))
      .andNot(NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("xcomp").beforeHead()));

    // A leading comma is wanted too unless the phrase directly follows and/but/or/that/so, or
    // another such adverbial precedes it as a sibling.
    NodePattern needsCommaBefore =
      NodePattern.N.withPhraseStart(NodePattern.N.directlyAfter(
          NodePattern.not(NodePattern.N.form("and|but|or|that|so"))))
      .andNot(NodePattern.N.withPrevSibling(adverbialInNeedOfCommas));

    return NodePattern.or(
      adverbialInNeedOfCommas.and((node, match) -> {
        // Punctuation attached at either edge is skipped, so the single-word test below looks only
        // at words.
        Node start = node.phraseStart().skipForward(NodePattern.PUNCT::matches);
        Node end = node.phraseEnd().skipBack(NodePattern.PUNCT::matches);
        // Examples: a relative-clause adverbial gives "an adverbial phrase". A multi-word VBN/VBG
        // head without a mark gives "a participial phrase". Other multi-word phrases give "a
        // linking/introductory phrase", and a single word such as "However" gives "a
        // linking/introductory word".
        String kind = Commas.anyRelcl.matches(node) ? "an adverbial phrase"
                                                    : ((start != end && node.hasPos("VB[NG]") && node.findDependents("mark").isEmpty()) ? "a participial phrase"
                                                                                                                                        : (start != end
                                                                                                                                           ? "a linking/introductory phrase"
                                                                                                                                           : "a linking/introductory word"));
        // Chooses commas around the phrase or only after it, according to needsCommaBefore.
        return addCommas(node, match, needsCommaBefore.matches(node) ? CommaLicense.NeedCommas.around : CommaLicense.NeedCommas.after, kind);
      }),
      NodePattern.N.form("however").includeIntoReport()
        .directlyBefore(CommonPatterns.comma.includeIntoReport()
                          .directlyBefore(Commas.howeverContinuationNoComma)
                          .message(REMOVE_HOWEVER_COMMA_MSG)
                          .correct(NodeCorrector.replace("")))
    );
  }

  /**
   * An apostrophe or quote sitting where a closing quote would, judged by Quotes.closingPosition.
   */
  private static final NodePattern seemsClosingQuotation = EnglishTreePatterns.aposOrQuote.and(Quotes.closingPosition);
  private static final NodePattern seemsOpeningQuotation = EnglishTreePatterns.aposOrQuote.and(Quotes.openingPosition);
  /**
   * Punctuation that bounds the first comma position. It includes any punctuation except a
   * closing-looking quote not preceded by punctuation, plus arrows.
   */
  static final NodePattern commaOrOpening =
    NodePattern.or(NodePattern.PUNCT.andNot(seemsClosingQuotation.andNot(NodePattern.N.directlyAfter(NodePattern.PUNCT))), CommonPatterns.arrow);
  /**
   * Punctuation that bounds the second comma position. It includes any punctuation except backtick
   * runs, opening-looking quotes and marks directly after them, plus arrows.
   */
  static final NodePattern commaOrClosing =
    NodePattern.or(NodePattern.PUNCT.noForm("``+").andNot(seemsOpeningQuotation).andNot(NodePattern.N.directlyAfter(seemsOpeningQuotation)),
                   CommonPatterns.arrow);



  /**
   * Wraps addCommas in a pattern. needsCommaBefore is evaluated on the matched head to choose
   * commas around versus after. subordination passes afterThen here.
   */
  private static NodePattern surroundWithCommas(NodePattern needsCommaBefore, String phraseKind) {
    return NodePattern.custom((head, match) -> {
      return addCommas(head, match, needsCommaBefore.matches(head) ? CommaLicense.NeedCommas.around : CommaLicense.NeedCommas.after, phraseKind);
    });
  }

  @Nullable
  static PhraseCommaChange addCommasQuoteAware(Node head, CommaLicense.NeedCommas need) {
    // The license from CommaLicense.forPhrase yields the phrase range and the places where the
    // first and second commas could go.
    var license = CommaLicense.forPhrase(head, need);
    var changeBefore = insertCommaQuoteAware(license.firstCommaInsertionPosition(commaOrOpening));
    var changeAfter = insertCommaQuoteAware(license.secondCommaInsertionPosition(commaOrClosing));
    // Returns null when both positions are already satisfied, so callers treat the phrase as
    // correct.
    if (changeBefore == null && changeAfter == null) return null;
    return new PhraseCommaChange(license.start, license.end, changeBefore, changeAfter);
  }

  @Nullable
  private static NodeMatch addCommas(Node head, NodeMatch match, CommaLicense.NeedCommas need, String phraseKind) {
    // The message comes from selectMessage, which picks the before, after or around wording. With
    // phraseKind "a subordinate clause" it reads, for example, "Missing comma after a subordinate
    // clause?".
    var change = addCommasQuoteAware(head, need);
    return change == null ? null :
           change.highlightAndCorrect(match)
             .withMessage(change.selectMessage("Missing comma before " + phraseKind + "?",
                                               "Missing comma after " + phraseKind + "?",
                                               "Missing commas around " + phraseKind + "?"));
  }
  
  /**
   * Like addCommas but always asks for commas around and leaves the message to the caller. It
   * returns null when no comma is missing.
   */
  static NodeMatch addCommasAround(Node head, NodeMatch match) {
    var change = addCommasQuoteAware(head, CommaLicense.NeedCommas.around);
    return change == null ? null : change.highlightAndCorrect(match);
  }

  private static NodeCorrector insertCommaQuoteAware(@Nullable Node beforeComma) {
    // A null position means no comma is needed on that side, and the null corrector is then passed
    // on to PhraseCommaChange.
    if (beforeComma == null) return null;
    // When the comma would follow a closing quote and the variant puts punctuation before quotes,
    // the comma goes inside, e.g. "word" followed by a comma becomes "word," followed by the
    // quote.
    if (EnglishTreePatterns.aposOrQuote.matches(beforeComma) && Quotes.closingPosition.matches(beforeComma)
        && VariantDifferences.punctBeforeQuotesVariant.matches(beforeComma)) {
      return NodeCorrector.insertBefore(beforeComma, ",");
    }
    return CommaLicense.addCommaDirectlyAfter(beforeComma);
  }

  static NodePattern hasPunctuationAfter(NodePattern punct) {
    // Matches a phrase whose last token is the punctuation or sits directly before it.
    return NodePattern.N.withPhraseEnd(NodePattern.or(punct, NodePattern.N.directlyBefore(punct)));
  }
  static NodePattern hasPunctuationBefore(NodePattern punct) {
    // Matches a phrase whose first token is the punctuation or sits directly after it.
    return NodePattern.N.withPhraseStart(NodePattern.or(punct, NodePattern.N.directlyAfter(punct)));
  }

  /**
   * Finds a root question that does not end with '?' and proposes one. Sentences with ?, ; or :
   * anywhere are skipped, as are some ellipses, "!" attached to quotes, and several fixed
   * non-question patterns such as "why don't you…".
   */
  static NodePattern missingQuestionMark() {
    // A final '.' or '!' is replaced with '?', and the report spans from the preceding token.
    // Otherwise '?' is inserted after the last token, and a trailing ellipsis can be replaced with
    // '?' instead.
    var addQuestionMark = NodePattern.or(
      NodePattern.N.form("[.!]").and((node, match) -> match.withReportedRange(Objects.requireNonNull(node.prevNode()).startOffset(), node.endOffset(), node.tree())).correct(NodeCorrector.replace("?")),
      NodePattern.not(NodePattern.N.form("\\?")).correct(NodeCorrector.insertAfter("?")).andOptionally(CommonPatterns.ellipsis.correct(NodeCorrector.replace("?")))
    );

    // Statement-ordered wh-clauses: a wh-phrase subject as first child, a subject right after an
    // initial "what", or an initial wh-word whose subject is the last word. These are not
    // reported.
    var normalWordOrder = NodePattern.or(
      NodePattern.N.withDependent("nsubj.*", NodePattern.or(CommonPatterns.firstChildPhrase.and(Questions.whPhrase),
                                                            NodePattern.N.directlyAfter(CommonPatterns.firstWord.form("what")))),
      Questions.whWord.and(CommonPatterns.firstWord).withDependent("nsubj", CommonPatterns.lastWord)
    );

    var aposOrQuote = EnglishTreePatterns.aposOrQuote.getFormRegex();
    // '!' glued to a following quote, or a quote glued to a following '!', is taken as a
    // deliberate exclamation.
    var exclOverridesQuestion =
      NodePattern.or(NodePattern.N.inFormSequence(0, "!", aposOrQuote).noSpaceAfter(),
                     NodePattern.N.inFormSequence(1, aposOrQuote, "!").noSpaceBefore());
    // Skip conditions, checked on the root and across the whole sentence: any token containing ?,
    // ; or :, an ellipsis that is not last or follows a preposition or "a", and
    // exclOverridesQuestion.
    var ignore = NodePattern.or(
      NodePattern.N.form(".*[?;:].*"),
      CommonPatterns.ellipsis.andOr(NodePattern.not(CommonPatterns.lastToken),
                                    NodePattern.N.directlyAfter(NodePattern.or(NodePattern.N.pos("IN"), NodePattern.N.form("a")))),
      exclOverridesQuestion
    );

    // Matches "why do n't you VB…" forms by neighbor positions 1–4 after "why"; such suggestions
    // are not reported.
    var whyDontYou = NodePattern.N.withDependent("advmod", NodePattern.N.form("why")
      .withNeighbor(1, NodePattern.N.lemma("do")).withNeighbor(2, EnglishTreePatterns.negation).withNeighbor(3, NodePattern.N.pos("PRP"))
      .withNeighbor(4, NodePattern.N.pos("VBP?")));

    // A sentence wrapped in quotation marks is checked just before its closing quote; any other
    // sentence is checked at its phrase end.
    return NodePattern.ROOT
      .and(Questions.question)
      .noDependents("aux", NodePattern.N.form("may").beforeHead())
      .andNot(ignore)
      .andNot(NodePattern.N.inSentenceWith(ignore))
      .withPhraseStart(NodePattern.N)
      .withPhraseEnd(NodePattern.N)
      .message(MISSING_QUESTION_MARK_MSG)
      .andNot(NodePattern.N.withDependent("cop|aux|aux:pass").withDependent("parataxis"))
      .andNot(normalWordOrder)
      .andNot(NodePattern.N.inFormSequence(3, "are|do|is", "n.t", ".*", "something").directlyAfter(NodePattern.N.pos("PRP")))
      .andNot(whyDontYou)
      .andNot(NodePattern.N.form("try|give|hang|dare|worry|go").withPhraseStart(NodePattern.N.inFormSequence(0, "do", "n.t", "you")))
      .andOr(
        NodePattern.N.withPhraseStart(EnglishTreePatterns.quotations).withPhraseEnd(CommonPatterns.skipBack(EnglishTreePatterns.quote, addQuestionMark)),
        NodePattern.N.withPhraseEnd(addQuestionMark)
      );
  }

  /**
   * Three checks on subordinate clauses. The first adds commas around or after a fronted clause.
   * The second replaces a hyphen after a fronted if/when clause with ", ". The third removes an
   * unmandated comma before a trailing if/when clause.
   */
  static NodePattern subordination() {
    // Words after which "when" is not checked: proper nouns, time units, "initially", "then".
    var isTimeOrPlace = NodePattern.or(NodePattern.N.pos("NNP"), Semantics.timeUnits, NodePattern.N.form("initially|then"));
    var notSubordinate = NodePattern.not(NodePattern.N.withHeadRelation("(advcl|mark|advmod|punct)"));
    // A clause preceded by "then" as a sibling. It both qualifies a fronted clause and makes
    // surroundWithCommas ask for commas around it.
    var afterThen = NodePattern.N.withPrevSibling(NodePattern.N.form("then"));

    var misparsedConjHead = NodePattern.N.withHeadRelation("advcl").withDependent("mark|advmod", NodePattern.N.sameWordAs("Mark"));
    var similarAdvcl = NodePattern.N.withHeadRelation("advcl").withDependent("mark", NodePattern.N.sameWordAs("Mark")).trace("misparsed coordination");
    // The clause's advcl head carries the same mark as Mark, or a wh-word, or is reached via a
    // wh-word relative clause. Such a structure may be two parallel subordinate clauses parsed as
    // nested, so it is excluded.
    var misparsedConj =
      NodePattern.N.withHead("advcl",
                             NodePattern.or(NodePattern.N.withDependent("mark", NodePattern.or(Questions.whWord, NodePattern.N.sameWordAs("Mark"))),
                                            NodePattern.N.withDependent("advmod", NodePattern.N.sameWordAs("Mark")),
                                            NodePattern.N.withHead("advcl:relcl", Questions.whWord.withHeadRelation("advmod")))).trace("misparsed conj");
    // The fronted clause must have a subject, precede a head that has one, and be long,
    // modal/auxiliary or after "then". Its end must be followed by a space or closing punctuation
    // and not by a cc. Further exclusions cover "only if/when/after", subject-like siblings before
    // it, marks or adverbials after it, "as we know X is Y", "so far", and clause ends on
    // wh-words, cc or "that".
    return NodePattern.or(
      NodePattern.N.beforeHead().withDependent("nsubj")
        .noDependents("mark|advmod", NodePattern.N.directlyAfter(NodePattern.N.form("that")))
        .withHead("advcl", NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?"))
        .andOr(
          NodePattern.custom(node -> node.phraseStart().forward().takeWhile(n -> n != node.phraseEnd()).count() >= 5),
          NodePattern.or(NodePattern.N.pos("MD"),
                         NodePattern.N.lemma("do|have|be").andNot(NodePattern.N.directlyBefore(NodePattern.N.form("to"))))
            .noDependents(NodePattern.N.afterHead().noLemma("not"))
            .withHead(NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?",
                                                  NodePattern.not(SubjectVerbAgreement.possiblyMisattachedNP))),
          afterThen
        )
        .withPhraseEnd(NodePattern.N.directlyBefore(NodePattern.not(NodePattern.N.withHeadRelation("cc")))
                         .andOr(NodePattern.N.spaceAfter(), NodePattern.N.directlyBefore(commaOrClosing)))
        .andNot(NodePattern.N.withPhraseStart(NodePattern.N.inFormSequence(0, "only", "if|when|after"))
                  .withPhraseEnd(NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("aux"))))
        .andNot(NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound")))
        .andNot(NodePattern.N.withNextSibling(NodePattern.or(
          NodePattern.N.withHeadRelation("mark"),
          NodePattern.N.withHeadRelation("advcl").noDependents(NodePattern.N.beforeHead()),
          NodePattern.N.withHeadRelation("advmod").and(CommonPatterns.phraseEndsWithComma))))
        .andNot(Commas.asClause.withDependent("ccomp").trace("ambiguity: as we know X is Y"))
        .andNot(NodePattern.N.withPhraseEnd(NodePattern.N.withHeadRelation("nmod")).withNextSibling(NodePattern.N.withHeadRelation("obl")))
        .andNot(NodePattern.N.withNextSibling(NodePattern.N.inFormSequence(1, "so", "far")))
        .andNot(NodePattern.N.withPhraseEnd(NodePattern.or(
          NodePattern.N.withHeadRelation("advcl").directlyBefore(NodePattern.N.form("that")),
          NodePattern.N.pos("W.*"),
          NodePattern.N.withHeadRelation("cc")
        )))
        .and(surroundWithCommas(afterThen, "a subordinate clause")),
      NodePattern.N.beforeHead().withHeadRelation("advcl").withDependent("mark", NodePattern.N.form("if|when"))
        .withNextSibling(CommonPatterns.HYPHEN_LIKE_NODE.and(CommonPatterns.reportWithPrevWord).and((dash, m) -> m.withCorrector(CommonPatterns.replaceWithWhitespace(dash, ", "))))
        .withPhraseStart(NodePattern.N.markAs("AdvclStart")).withPhraseEnd(NodePattern.N.noMatchUntil("AdvclStart", CommonPatterns.HYPHEN_LIKE_NODE.andNot(CommonPatterns.noSpaceHyphen)))
        .message("Separate subordinate clauses with commas"),
      NodePattern.N.afterHead()
        .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?")
        .withDependent("mark|advmod",
                       CommonPatterns.firstChildPhrase.andOr(
                         NodePattern.N.form("if").directlyAfter(NodePattern.not(NodePattern.N.form("especially|only|particularly|even"))),
                         NodePattern.N.form("when").directlyAfter(
                           NodePattern.not(isTimeOrPlace)
                             .andNot(CommonPatterns.comma.directlyAfter(isTimeOrPlace))
                             .andNot(CommonPatterns.comma.directlyAfter(NodePattern.N.pos("NNS?|CD|JJ")))
                             .andNot(CommonPatterns.comma.directlyAfter(NodePattern.N.withHead(CommonPatterns.parenthesizedPhrase.withPrevSibling(CommonPatterns.withNumberLikeForm)))))
                       )
                         .markAs("Mark")
                     )
        .markAs("Subordinate")
        .withHead("advcl|ccomp", NodePattern.or(EnglishTreePatterns.clause, NodePattern.N.pos("VBG"))
          .withDependent(".*", NodePattern.not(NodePattern.PUNCT).before("Subordinate"))
          .andNot(NodePattern.N.withHead("acl:relcl", NodePattern.not(EnglishTreePatterns.clause).withHeadRelation("ccomp")).trace("misparsed coordination")))
        .andNot(misparsedConj)
        .noDependents("mark|advmod", NodePattern.N.form("when|where").withHead("mark|advmod", NodePattern.N.withNextSibling(NodePattern.or(NodePattern.PUNCT.withNextSibling(notSubordinate),
                                                                                                                                          notSubordinate))))
        .andNot(NodePattern.custom(advcl -> {
          // A trailing clause that already has its own internal commas is excluded, using the same
          // scan as the splice check.
          return hasInternalCommas(advcl, null);
        }))
        .andNot(NodePattern.N.withDependent("conj").andOr(
          NodePattern.N.withHead(NodePattern.N.withHead("xcomp", misparsedConjHead)),
          NodePattern.N.withPrevSibling(CommonPatterns.comma.withPrevSibling(misparsedConjHead))
        ))
        .and(hasPunctuationBefore(removeUnmandatedComma.markAs("Comma")))
        .andNot(NodePattern.markedNodeMatches("Mark", NodePattern.N.form("when")).and(NodePattern.markedNodeMatches("Comma", NodePattern.N.directlyAfter(Semantics.timePoints))))
        .andNot(NodePattern.N.withPrevSibling(NodePattern.or(CommonPatterns.comma.withPrevSibling(similarAdvcl), similarAdvcl)))
        .withPhraseEnd(NodePattern.N.reportRangeTo("Comma", ReportingKind.Hover))
        .message(REDUNDANT_SUBORDINATION_COMMA_MSG)
    );
  }

  /**
   * Collects spacing and formatting checks: parentheses, doubled punctuation, spaces around
   * punctuation and quotes, contractions, mismatched quotes, hyphens and dashes, sentence-start
   * punctuation, glued words and numbers, brackets, ellipses and colon lists. A dash directly
   * before ,;:.?! is removed.
   */
  static NodePattern formattingIssues() {
    // A case-marked token after its head, i.e. a possessive ending.
    var isPossessive = NodePattern.N.afterHead().withHeadRelation("case");
    var contractionWhitespace =
      EnglishTreePatterns.startsWithApostrophe
        .directlyAfter(CommonPatterns.letterWord)
        .and((node, match) -> {
          // The character offsets are checked against the raw text, since spaces are not tokens.
          int offset = node.startOffset();
          String text = node.tree().text();
          Node next = node.nextNode();
          Node prev = node.prevNode();
          // The apostrophe must be inside the text with tokens on both sides and whitespace right
          // before or right after it.
          if (offset > 0 && offset < text.length() - 1 && next != null && prev != null
              && (CharUtil.isAnySpace(text.charAt(offset - 1)) || CharUtil.isAnySpace(text.charAt(offset + 1)))) {
            var form = node.form();
            // A joined token carries its suffix ("'s"); otherwise the suffix is the next token.
            boolean joined = form.length() > 1;
            // The suffix must be followed by a space, so it is a whole word ending and not part of
            // a longer word.
            if (!NodePattern.N.spaceAfter().matches(joined ? node : next)) return null;
            var after = joined ? form.substring(1) : next.form();
            // The suffix is lowercased with Locale.ROOT, so the lookup does not depend on the
            // default locale.
            if (ToggleContraction.CONTRACTION_SUFFIXES.contains(after.toLowerCase(Locale.ROOT))) {
              // Replaces everything from the end of the previous word up to the suffix with the
              // bare apostrophe. "it ' s" becomes "it's" (range " ' "), and "it 's" becomes "it's"
              // (range " '").
              var corrector = NodeCorrector.rawReplace(new TextRange(prev.endOffset(), joined ? offset + 1 : next.startOffset()), form.substring(0, 1));
              var msg = isPossessive.matches(node) ?
                        "Write possessive apostrophes without spaces" :
                        WRITE_CONTRACTIONS_WITHOUT_SPACES;
              // The separate suffix token is reported only when the apostrophe did not already
              // contain it.
              return match.withMessage(msg)
                .withReportedNodes(prev, node, joined ? null : next)
                .withCorrector(corrector);
            }
          }

          return null;
        })
        .andNot(TreeMigration.revise("check after tokenization changes", CommonPatterns.beforeSkipping(NodePattern.N.form(ToggleContraction.CONTRACTION_SUFFIXES), NodePattern.N.lemma("(af|pre|suf|in|post)fix"))));


    // A hyphen opening a markup span: space before, none after.
    var hyphenMarkupStart = CommonPatterns.HYPHEN_NODE.noSpaceAfter().spaceBefore();
    // A hyphen closing such a span, valid only when an opening hyphen appears earlier. Paired
    // "-text-" markup is therefore not reported as hyphen spacing.
    var hyphenMarkupEnd = CommonPatterns.HYPHEN_NODE.spaceAfter().noSpaceBefore().and(n -> n.back().anyMatch(hyphenMarkupStart::matches));
    // The middle dot of a space-separated ". . ." run, exempt from the doubled-punctuation report.
    var spacedEllipsis = NodePattern.N.inFormSequence(1, "\\.", "\\.", "\\..*").spaceAround();

    // punctWhitespace skips a comma glued to a quote, a token glued after a glued short lowercase
    // word, a colon glued to a lowercase word, a port number, uppercase "X:Y" runs and named
    // emoji. The hyphen-spacing check skips prefixes, quoted text, markup ends and
    // amod-between-det-and-argument positions.
    return NodePattern.or(
      FormattingIssues.unpairedParentheses.message("Did you mean to use a closing parenthesis?"),
      FormattingIssues.doublePunctuation
        .message(TOO_MANY_PUNCTUATION_MARKS)
        .andNot(spacedEllipsis),
      incompleteOptionalPluralParen,
      FormattingIssues.punctWhitespace(
          m -> "There should be no space before " + punctuationName(m.anchor().form()) + " and a single space after it")
        .andNot(CommonPatterns.comma.noSpaceAround().directlyBefore(EnglishTreePatterns.aposOrQuote))
        .andNot(NodePattern.N.noSpaceAfter().directlyAfter(NodePattern.N.noSpaceAfter().formCaseSensitive("[a-z]{1,5}")))
        .andNot(CommonPatterns.colon.noSpaceAfter().directlyBefore(NodePattern.N.formCaseSensitive("[a-z]+")))
        .andNot(CommonPatterns.colon.noSpaceAfter().directlyBefore(NodePattern.N.form("\\d{1,4}")).and(sentenceWithPort))
        .andNot(NodePattern.N.noSpaceAround().inFormSequence(1, "[A-Z]+", ":", "[A-Z]+"))
        .andNot(FormattingIssues.namedEmojiInColons),
      FormattingIssues.endWhitespace(m -> "Extra space before " + punctuationName(m.anchor().form())),
      contractionWhitespace,
      FormattingIssues.quoteWhitespace("Missing space?", "Unnecessary space?")
        .andNot(NodePattern.N.noSpaceAfter().directlyBefore(NodePattern.N.form("s"))),
      EnglishTreePatterns.quotes.asymmetricalRule(Set.of("”", "`", "\""))
        .message("Consider using matching quotation marks"),
      FormattingIssues.joinAdjacentFixes(NodePattern.N.form("[“(]").and(PairedPunctuation.Opening.checkSpace("Missing space", "Unnecessary space")),
                                         NodePattern.N.form("[”)]").and(PairedPunctuation.Closing.checkSpace("Missing space", "Unnecessary space"))
                                           .andNot(NodePattern.N.directlyBefore(EnglishTreePatterns.apostropheS))
      ),
      FormattingIssues.multiWhiteSpace("Multiple space"),
      FormattingIssues.trailingComma(EnglishTreePatterns.clause.andNot(NodePattern.N.pos("NN.*").noDependents("cop"))
                                       .andNot(CommonPatterns.firstWord.form("welcome|thank")).andNot(CommonPatterns.firstWord.and(CommonPatterns.lastWord).form("please"))
                                       .andNot(EnglishTreePatterns.imperativePossible),
                                     "Unfinished sentence?"),
      FormattingIssues.wordSplittingHyphen(UNNECESSARY_HYPHEN)
        .directlyAfter(NodePattern.N.noForm("co"))
        .andNot(n -> KnownPhrases.forLanguage(Language.ENGLISH).isPartOfValidPhrase(n))
        .andNot(CommonPatterns.noSpaceHyphen.inFormSequence(1, "op", "-", "ed")),
      FormattingIssues.singleHyphenWhitespace("Unnecessary space?", "Missing space?", NodePattern.or(),
                                              NodePattern.or(NodePattern.N.directlyBefore(CommonPatterns.severalDependents("conj").noHeadRelation("nmod")),
                                                             FormattingIssues.twoEntities), NodePattern.or(),
                                              NodePattern.or())
        .directlyBefore(NodePattern.not(NodePattern.or(NodePattern.N.pos("CC"), NodePattern.N.withHeadRelation("cop"))).noForm(".|to"))
        .andNot(NodePattern.N.withNeighbor(-2, NodePattern.N.lemma("prefix")))
        .andNot(NodePattern.N.directlyAfter(NodePattern.or(NodePattern.N.form(".*\\W.*"), CommonPatterns.conjBeforeHead)))
        .andNot(NodePattern.N.directlyAfter(NodePattern.N.withHeadRelation("amod").directlyAfter(NodePattern.N.withHeadRelation("det|nmod:poss|case")))
                  .directlyBefore(NodePattern.N.withHeadRelation("nsubj.*|i?obj|obl.*|nmod.*")))
        .andNot(FormattingIssues.hyphenTextHighlightingStart)
        .andNot(CommonPatterns.insideQuotes)
        .andNot(hyphenMarkupEnd),
      FormattingIssues.leadingHyphen(UNNECESSARY_HYPHEN),
      FormattingIssues.sentenceStartingPunctuation("Incorrect sentence-starting punctuation"),
      wordInternalPunctuation,
      joinedNumberWord,
      FormattingIssues.noSpaceWithBrackets("Missing space?")
        .andNot(CommonPatterns.inCodeContext),
      FormattingIssues.excessiveEllipsis("Unusually long ellipsis"),
      FormattingIssues.colonDash("Start list items on a new line"),
      CommonPatterns.DASH_NODE.directlyBefore(NodePattern.N.form("[,;:.?!]"))
        .and(CommonPatterns.reportWithPrevWord)
        .correct(NodeCorrector.replace(""))
        .message(TOO_MANY_PUNCTUATION_MARKS)
    );
  }

  /**
   * Handles punctuation on both sides of a closing quote. It merges doubled marks and moves '?'
   * relative to quotes depending on whether the quoted part or the whole sentence is the question.
   * It also moves ':' and ';' after quotes.
   */
  static NodePattern quotePunctuation() {
    var questionSentence = NodePattern.ROOT.and(Questions.question);
    // Exactly one quote between the marked Head and this token means the token closes a quote
    // opened inside that clause.
    var singleQuoteUntilHead = NodePattern.custom((quote, m) ->
                                                    m.getMarkedNode("Head").nextUntil(quote).filter(EnglishTreePatterns.aposOrQuote::matches).count() == 1 ? m : null);

    var movementMessage = NodePattern.custom((node, match) -> {
      // If the mark directly follows a quote it belongs inside, otherwise outside. For a period
      // after a closing quote this gives "A period should be placed inside quotation marks".
      String expected = EnglishTreePatterns.aposOrQuote.matches(node.prevNode()) ? "inside" : "outside";
      String message = StringTools.uppercaseFirstChar(punctuationName(node.form())) + " should be placed " + expected + " quotation marks";
      return match.withMessage(message);
    });

    // The mark is the punctuation of a question sentence, reached upward through xcomp/ccomp/obj,
    // so the whole sentence is the question.
    var questionOutsideQuotes = NodePattern.N.withHead("punct",
                                                       CommonPatterns.skipUp("xcomp|ccomp|obj", questionSentence.markAs("Head")))
      .and(singleQuoteUntilHead);
    var beforeQuestionStart = NodePattern.N.directlyBefore(NodePattern.N.markAs("Start").inPhrase(Questions.question.after("Start")));
    // The quoted text itself asks: a non-root question starting right after a quote, the opening
    // quote sitting right before a question's start, or a wh-word between the opening quote and
    // here.
    var questionInsideQuotes = NodePattern.or(
      NodePattern.N.inPhrase(Questions.question.andNot(NodePattern.ROOT).withPhraseStart(NodePattern.N.directlyAfter(EnglishTreePatterns.aposOrQuote))),
      NodePattern.custom(n -> {
        // The nearest quote before the node is taken as the opening quote.
        Node openingQuote = n.back().findFirst(EnglishTreePatterns.aposOrQuote::matches).orElse(null);
        return beforeQuestionStart.matches(openingQuote) ||
                 n.back().takeWhile(nn -> nn != openingQuote).anyMatch(Questions.whWord::matches);
      })
    );

    // Mixed '!' and '?' on both sides of a quote are left alone.
    var exclWithQuestion = NodePattern.N.form("[!?]").withNeighbor(2, NodePattern.N.form("[!?]").andNot(NodePattern.N.sameWordAs(-2)));
    // A dot that ends an abbreviation or a name, which must stay inside the quote.
    var leaveDotInside = FormattingIssues.abbrOrNameDot(AbbreviationPatterns.withPunctCaseSensitive(Language.ENGLISH));
    return NodePattern.or(
      FormattingIssues.punctQuoteSentenceEnd.and(Quotes.punctAllowedBeforeClosingQuote)
        .andNot(exclWithQuestion)
        .and((p1, match) -> {
          // p1 and p2 are the marks on either side of the quote, as in period–quote–period.
          var p2 = p1.neighbor(2);
          boolean forceMoveIn = leaveDotInside.matches(p1);
          // An abbreviation dot inside is handled only when the mark outside is also a dot, and
          // that outer dot is then the one removed.
          if (forceMoveIn && !p2.lowForm().equals(".")) return null;

          // Keeps the higher-ranked mark, with p2 winning ties. A question mark inside and a
          // period outside keep '?', since rank 9 beats 8.
          var strongest = rankPunctuation(p1.form()) > rankPunctuation(p2.form()) ? p1.form() : p2.form();
          // With no English variant set, both placements are offered.
          var genericEnglish = EnglishParameters.VARIANT.getValue(p1.tree()).isEmpty();
          var moveIn = forceMoveIn || genericEnglish || VariantDifferences.punctBeforeQuotesVariant.match(p1, match) != null;
          var moveOut = !forceMoveIn && (genericEnglish || VariantDifferences.punctAfterQuotesVariant.match(p1, match) != null);
          if (strongest.contains("?")) {
            var questionOutside = questionOutsideQuotes.matches(p1);
            var questionInside = questionInsideQuotes.matches(p1.prevNode());
            // If neither side asks, both placements are offered. If both do, only the inside one
            // is offered. Otherwise the placement follows whichever side asks.
            if (!questionInside && !questionOutside) {
              moveOut = true;
              moveIn = true;
            } else if (questionInside && questionOutside) {
              moveIn = true;
              moveOut = false;
            } else {
              moveIn = questionInside;
              moveOut = questionOutside;
            }
          }
          if (moveIn) {
            // Moving in keeps the strongest mark before the quote and deletes the one after;
            // moving out does the reverse.
            match = match.withCorrector(NodeCorrector.replace(p1, strongest).join(NodeCorrector.replace(p2, "")));
          }
          if (moveOut) {
            match = match.withCorrector(NodeCorrector.replace(p2, strongest).join(NodeCorrector.replace(p1, "")));
          }
          Node weakest = p1.form().equals(strongest) ? p2 : p1;
          String weakestName = punctuationName(weakest.form());
          // drop the leading article, e.g. "a comma" -> "comma"
          int afterDet = weakestName.indexOf(' ');
          // "a question mark" gives "Excessive question mark?", and the fallback "this punctuation
          // mark" gives "Excessive punctuation mark?".
          return match.withMessage("Excessive " + weakestName.substring(afterDet + 1) + "?");
        }),

      NodePattern.N.form("\\?").and(CommonPatterns.lastToken).and(FormattingIssues.movePunctBeforeQuote)
        .withHead("punct", EnglishTreePatterns.clause.andNot(questionSentence).andNot(possiblyInformalQuestion).markAs("Head"))
        .directlyAfter(singleQuoteUntilHead).and(movementMessage),

      FormattingIssues.movePunctAfterQuote(AbbreviationPatterns.withPunctCaseSensitive(Language.ENGLISH))
        .andOr(
          NodePattern.N.form("\\?").directlyBefore(CommonPatterns.lastToken).andNot(questionInsideQuotes).and(questionOutsideQuotes),
          NodePattern.N.form("[:;]")
        ).and(movementMessage)
    );
  }

  /**
   * Uses contains so that combined forms rank by their strongest mark, e.g. "?!" ranks 10. Unknown
   * marks rank 0 and lose to any ranked mark.
   */
  private static int rankPunctuation(String form) {
    if (form.contains("!")) return 10;
    if (form.contains("?")) return 9;
    if (form.contains(".")) return 8;
    if (form.contains(";")) return 7;
    if (form.contains(":")) return 6;
    return 0;
  }

  static String punctuationName(String form) {
    // Maps exactly one of , ; : . ! ? to its name with an article; any other form, including
    // multi-character ones, gets "this punctuation mark".
    return ",".equals(form) ? "a comma" : ";".equals(form) ? "a semicolon" : ":".equals(form) ? "a colon" : ".".equals(
      form) ? "a period" : "!".equals(form) ? "an exclamation mark" : "?".equals(form) ? "a question mark" : "this punctuation mark";
  }

  /**
   * Turns the comma after "the following NOUN" into a colon when a list running to the sentence
   * end follows. For example, "the following tools, git, make and gcc" becomes "the following
   * tools: git, make and gcc".
   */
  static NodePattern listColon() {
    var firstItem = NodePattern.N.before("Comma").pos("NN.*").withDependent("amod", NodePattern.N.form("following"));
    // The item after the comma is a conj or appos of the "following" noun, that noun has no
    // conj/appos/nmod before it, and its own conj chain or next sibling's conj reaches the last
    // word.
    var secondItem = NodePattern.N.markAs("Second").after("Comma")
      .withHead("conj|appos", firstItem.noDependents("conj|appos|nmod", NodePattern.N.before("Second")))
      .andOr(NodePattern.N.withDependent("conj").withPhraseEnd(CommonPatterns.lastWord),
             NodePattern.N.withNextSibling(NodePattern.N.withHead("conj", NodePattern.N.withPhraseEnd(CommonPatterns.lastWord))));
    // The word before the comma must be outside the second item's phrase, so a comma inside the
    // list itself is never replaced.
    return CommonPatterns.comma.markAs("Comma").includeIntoReport().directlyBefore(
      NodePattern.N.inPhrase(secondItem.noDependents("cc"))
    ).directlyAfter(
      NodePattern.not(NodePattern.N.inPhrase(NodePattern.N.alreadyMarkedAs("Second")))
        .includeIntoReport()
    ).message(LIST_COLON_MSG).correct(NodeCorrector.replace(":"));
  }

  /**
   * A parataxis whose phrase begins with a comma; hasManyConjuncts and possiblySharingArgument use
   * it.
   */
  private static final NodePattern parataxisStartingWithComma = Commas.commaStartingPhrase.withHeadRelation("parataxis");

  /**
   * Asks for ", " before a coordinating conjunction joining two independent clauses. "so"
   * qualifies on its own, while the others must attach to a main clause. A long list of exclusions
   * covers short simple pairs, purpose "so", shared arguments, interrupting clauses and misparses.
   * The report spans from the previous word to the conjunction.
   */
  static NodePattern commaBeforeCcClause() {
    var singleClauseIntros =
      NodePattern.N.form("overall")
      ;
    var ccAndOr = NodePattern.markedNodeMatches("CC", NodePattern.N.form("and|or"));
    // An introductory element in front of clause1, ending in a comma, or a hedge adverb with
    // and/or, a discourse word or a fronted advcl. Where it is present, the short-and-simple
    // branch and the conj route to a main clause do not fire.
    var hasCommonIntro =
      NodePattern.or(
        NodePattern.N.withDependent("advmod|obl|case", NodePattern.N.beforeHead().and(CommonPatterns.phraseEndsWithComma).andNot(singleClauseIntros)),
        NodePattern.N.withDependent("advmod", NodePattern.N.form("maybe|possibly|seemingly|when").beforeHead()).and(ccAndOr),
        NodePattern.N.withDependent("discourse", NodePattern.N.beforeHead().and(CommonPatterns.phraseEndsWithComma)),
        NodePattern.N.withDependent("advcl", NodePattern.N.beforeHead())).trace("hasCommonIntro");
    var unitingExclamation = NodePattern.N.pos("NNP").withDependent("amod");
    var afterUnitingColon = NodePattern.N.withPhraseStart(NodePattern.N.directlyAfter(CommonPatterns.colon));
    // The clause before the conjunction is a root, a conj/parataxis of a root, or a parataxis
    // right after a colon. It must have core arguments or an auxiliary, or be a short discourse
    // clause. It must not be a non-"be" verb with a ccomp, a "be" directly before the conjunction,
    // or a neither/either construction.
    var clauseBefore = NodePattern.N.before("CC")
      .and(NodePattern.or(
        NodePattern.ROOT,
        NodePattern.N.withHead("conj|parataxis", NodePattern.ROOT.andNot(unitingExclamation)),
        NodePattern.N.withHeadRelation("parataxis").and(afterUnitingColon)
      ))
      .andOr(shortDiscourseClause,
             NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl|i?obj|obl.*|[xc]comp|cop|aux|aux:pass"))
      .noDependents("vocative", unitingExclamation)
      .andNot(NodePattern.not(NodePattern.N.lemma("be")).withDependent("ccomp"))
      .andNot(NodePattern.N.lemma("be").directlyBefore("CC"))
      .andNot(NodePattern.N.withHeadRelation("parataxis").and(ccAndOr).and(CommonPatterns.parenthesizedPhrase))
      .noDependents("cc:preconj", NodePattern.N.form("n?either"));

    // An "and" right after a phrase that already contains an and-coordinated conj, i.e. the second
    // "and" in "A and B and C".
    var andAmbiguity = NodePattern.N.form("and").markAs("And")
      .directlyAfter(NodePattern.N.inPhrase(NodePattern.N.before("And").withHeadRelation("conj").withDependent("cc", NodePattern.N.form("and"))));

    var isLikelyMainClause = NodePattern.N.withHeadRelation("root|parataxis");

    var subordinateClause = NodePattern.N
      .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?")
      .andNot(CommonPatterns.parenthesizedPhrase)
      .andNot(NodePattern.N.withDependent("mark", NodePattern.N.form("for")).withDependent("mark", NodePattern.N.form("to")));
    // A conj preceded by a subordinate clause structure. The conjunction then likely coordinates
    // inside that subordinate part, so no comma is asked for.
    var misattachedSubordinateCoordination = NodePattern.N.withHeadRelation("conj")
      .withPrevSibling(NodePattern.or(
        subordinateClause.withHeadRelation("acl|advcl|csubj.*"),
        NodePattern.N.withHeadRelation("acl").withDependent("ccomp", subordinateClause),
        NodePattern.N.withHeadRelation("advmod").withDependent("advcl", subordinateClause),
        NodePattern.N.withHeadRelation("xcomp").and(EnglishTreePatterns.withToMark).withDependent("advcl", subordinateClause)
                         .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl")))
      .trace("misattachedSubordinateCoordination");

    var withPotentiallyMisparsedDash = NodePattern.N.withDependent("obl|compound", NodePattern.N.withDependent("punct", CommonPatterns.DASH_NODE));

    var misparsedExpl = NodePattern.N.form("it").afterHead().withHeadRelation("expl");
    // Both clauses share the same bare subject, and clause2's object or oblique starts fewer than
    // 4 words after the conjunction. The clauses may then share one argument, as in "he cooks and
    // he eats dinner".
    var possiblySharingArgument = EnglishTreePatterns.verbalClause
      .withDependent("i?obj|obl.*", NodePattern.N.withPhraseStart(NodePattern.N.markAs("ArgStart"))).withDependent("nsubj", NodePattern.N.markAs("Subj2").noDependents())
      .withHead(
        EnglishTreePatterns.verbalClause.andOr(
          CommonPatterns.beforeSkipping(NodePattern.N.pos("IN"), NodePattern.N.alreadyMarkedAs("CC")), parataxisStartingWithComma
        ).withDependent("nsubj", NodePattern.N.sameWordAs("Subj2")).noDependents("i?obj|obl.*", NodePattern.N.beforeHead())
      )
      .and((__, m) -> wordsBetween(m.getMarkedNode("CC"), m.getMarkedNode("ArgStart")) < 4 ? m : null)
      .andNot(NodePattern.markedNodeMatches("CC", NodePattern.N.form("for|although|so")));

    // A passive "be" auxiliary with no earlier cop/aux, read as an elided clause.
    var auxEllipsis = NodePattern.N.withDependent("aux:pass", NodePattern.N.form("be").markAs("BeAux"))
      .noDependents("cop|aux|aux:pass", NodePattern.N.before("BeAux"))
      .trace("auxEllipsis");

    // A pre-head adverbial clause or phrase ending in a comma right after the conjunction, as in
    // "and, when ready, …". The comma question is then left to that clause.
    var interruptingClause = NodePattern.or(
      NodePattern.N.withHeadRelation("advcl").noDependents("punct", NodePattern.N.form("[()]")),
      NodePattern.N.withHeadRelation("advmod").withDependent("advcl|ccomp"),
      NodePattern.N.withHeadRelation("obl").withDependent("case", NodePattern.N.pos("VBG")))
      .beforeHead()
      .and(CommonPatterns.phraseEndsWithComma);

    // clause2 needs a subject, an imperative form or a thanks/apology, and must attach to
    // ClauseBefore. It also needs one of: many conjuncts, a discourse head, the ambiguous repeated
    // "and", or a pair that is not short and simple.
    var clauseAfter = NodePattern.or(
      NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl", NodePattern.not(misparsedExpl)),
      EnglishTreePatterns.imperativePossible.andNot(EnglishTreePatterns.letUs.and(CommonPatterns.possiblyConj(NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?")))),
      Semantics.thanksApologies.withHead(EnglishTreePatterns.clause)
    ).withHead(
      "conj|parataxis|advcl", clauseBefore.markAs("ClauseBefore")
    ).andOr(
      NodePattern.custom(clause2 -> hasManyConjuncts(Objects.requireNonNull(clause2.head()), clause2)).trace("hasManyConjuncts"),

      NodePattern.N.withHead(NodePattern.or(shortDiscourseClause, EnglishTreePatterns.thankYou)).trace("discourse clause head"),

      NodePattern.N.withPhraseStart(andAmbiguity).trace("andAmbiguity phrase start"),
      NodePattern.custom(clause2 -> !areShortAndSimple(clause2.head(), clause2)).withHead(NodePattern.not(hasCommonIntro)).trace("!areShortAndSimple")
    ).andNot(
      NodePattern.N.withDependent("mark", NodePattern.N.form("for")).withDependent("mark", NodePattern.N.form("to")).trace("for X to do Y")
    ).noDependents("mark", NodePattern.N.form("because").trace("or perhaps because"))
      .andNot(auxEllipsis)
      .noDependents(NodePattern.N.before("CC"))
      .andNot(NodePattern.N.withDependent("mark", NodePattern.N.form("so")).withHead(NodePattern.N.lemma("explain")))
      .andNot(EnglishTreePatterns.misparsedObl)
      .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?", NodePattern.N.withDependent("amod", NodePattern.N.form("resulting")))
      .andNot(CommonPatterns.possiblySkipDown("nsubj(:pass|:outer)?|csubj(:pass)?", withPotentiallyMisparsedDash))
      .andNot(EnglishTreePatterns.imperativePossible.sameWordAs("ClauseBefore").withHead(EnglishTreePatterns.imperativePossible))
      .andNot(EnglishTreePatterns.imperativeVB.andNot(EnglishTreePatterns.thankYou).withHead(
        EnglishTreePatterns.imperativeVB.andNot(EnglishTreePatterns.thankYou)))

      .and(clause2 -> {
        // The head is guaranteed by the withHead condition above.
        Node clause1 = Objects.requireNonNull(clause2.head());
        int twoShortClauses = 9;
        // A pair of at most 9 non-punctuation words right after a colon is treated as one short
        // unit, e.g. "Note: it works and it is fast".
        if (wordsBetween(clause1.phraseStart(), clause2.phraseEnd()) <= twoShortClauses && afterUnitingColon.matches(clause1)) {
          return false;
        }
        var colonAfter = clause2.forward().findFirst(CommonPatterns.colon.directlyBefore(NodePattern.not(NodePattern.PUNCT))::matches).orElse(null);
        // A colon later in the sentence that is followed by a word also suppresses the report when
        // clause1's start is within 9 words of it.
        return colonAfter == null || wordsBetween(clause1.phraseStart(), colonAfter) > twoShortClauses;
      })
      .andNot(possiblySharingArgument)
      .andNot(MissingVerb.pattern.trace("MissingVerb"))
      .noDependents("cop", EnglishTreePatterns.itsConfusion);


    var withModalVerb = NodePattern.or(NodePattern.N.withDependent("aux", NodePattern.N.pos("MD")),
                                       NodePattern.N.inFormSequence(0, "have", "to").withDependent("xcomp"));
    // "so" followed by a subject where it reads as "so that". This covers imperative heads,
    // to-subjects, VBG heads, "make it so X", non-negated "can" outside "there is no X" clauses,
    // and non-past verbs under object-taking or passive non-negated heads. Purpose "so" takes no
    // comma.
    var possiblySoThat =
      NodePattern.N.form("so").withNextSibling(NodePattern.N.withHeadRelation("nsubj.*"))
        .withHead("advmod|mark", NodePattern.or(
        NodePattern.N.withHead("advcl|parataxis|conj", EnglishTreePatterns.imperativeVB),
        NodePattern.N.withPrevSibling(EnglishTreePatterns.withToMark.withHeadRelation("csubj")),
        NodePattern.N.withHeadRelation("advcl").andOr(
          NodePattern.N.withHead(NodePattern.N.pos("VBG").noDependents("cop|aux|aux:pass"))
            .trace("learning the shortcuts so they get loaded into our muscle memory"),
          NodePattern.markedNodeMatches("CC", NodePattern.N.withNeighbor(-1, NodePattern.N.form("it"))
            .withNeighbor(-2, NodePattern.N.pos("V.*"))).trace("make it so something happens")),
        NodePattern.N.withDependent("aux", NodePattern.N.form("can").directlyBefore(NodePattern.not(EnglishTreePatterns.negation)))
          .andNot(NodePattern.N.withHead(NodePattern.or(NodePattern.N.lemma("be"), NodePattern.N.withDependent("cop")))
                    .trace("there is no X, so you can Y")),
        NodePattern.N.noPos("VBD").noDependents("cop")
          .withHead("advcl|parataxis|conj", NodePattern.or(
            CommonPatterns.possiblySkipDown("xcomp|acl:relcl", NodePattern.N.withDependent("obj").noLemma("have")),
            CommonPatterns.skipConjUp(NodePattern.N.withDependent("aux:pass"))
          ).andNot(EnglishTreePatterns.negated))))
      .trace("possiblySoThat");

    // "and" between a determiner NP opened after comma-like punctuation and a determiner NP with
    // modifiers, treated as noun phrases in a list.
    var misparsedNpInternalConj =
      NodePattern.N.form("and").directlyAfter(
        NodePattern.N.pos("NN.*|JJ.*").withDependent("det").withPhraseStart(NodePattern.N.directlyAfter(commaLike)))
        .directlyBefore(NodePattern.N.withHead("det", NodePattern.N.withDependent("amod|compound")));

    var soForAlthoughClause =
      NodePattern.N.withHeadRelation("conj|parataxis")
        .withDependent("cc|advmod|mark", NodePattern.N.form("so|for|although").and(CommonPatterns.firstChildPhrase));

    // The conjunction's clause is followed by a so/for/although clause, directly or after a comma,
    // or has one as parataxis.
    var beforeCommonReasoning =
      NodePattern.N.withHead(
        "cc",
        NodePattern.N.withPrevSiblingIncludingOtherSide(NodePattern.N.noDependents("cc"))
          .andOr(
            NodePattern.N.withNextSibling(NodePattern.or(soForAlthoughClause, CommonPatterns.comma.withNextSibling(soForAlthoughClause))),
            NodePattern.N.withDependent("parataxis", soForAlthoughClause)
          )
      ).trace("beforeCommonReasoning");

    // Only "so" is accepted without checking what its head attaches to; the other conjunctions
    // must hang under a likely main clause.
    return NodePattern.or(
      NodePattern.N.form("so").markAs("CC"),
      NodePattern.N.form("for|and|although|nor|but|or|yet").markAs("CC")
        .withHead(NodePattern.or(
          isLikelyMainClause,
          NodePattern.N.withPrevSibling(isLikelyMainClause),
          NodePattern.N.withHead(NodePattern.or(
            isLikelyMainClause,
            NodePattern.N.withDependent("cc", NodePattern.N.sameWordAs("CC")).withHead("conj", isLikelyMainClause).andNot(hasCommonIntro)
          ))
        )))
        .andNot(CommonPatterns.firstWord)
        .andNot(NodePattern.N.directlyAfter(NodePattern.or(commaLike, EnglishTreePatterns.sentenceBoundary, CommonPatterns.openingParen)))

        .withHead("cc|advmod|mark", NodePattern.or(
          clauseAfter,
          NodePattern.N.beforeHead().withHead("ccomp", clauseAfter)
        ))
        .andNot(misparsedNpInternalConj)

        .andNot(NodePattern.N.directlyBefore(CommonPatterns.comma))

        .andNot(NodePattern.N.directlyBefore(EnglishTreePatterns.quotations))

        .andNot(NodePattern.N.form("for").directlyBefore(NodePattern.N.pos("CC")))

        .andNot(NodePattern.N.directlyBefore(NodePattern.or(
          NodePattern.N.inFormSequence(0, ".*", ","),
          NodePattern.N.inFormSequence(0, ".*", ".*", ",")
        )))

        .andNot(NodePattern.N.inFormSequence(1, "(no|any|every)body", "but"))

        .andNot(NodePattern.N.inFormSequence(0, "so", "that"))
        .andNot(NodePattern.N.inFormSequence(1, "even", "so"))

        .andNot(possiblySoThat)

        .andNot(NodePattern.N.withHead("cc", misattachedSubordinateCoordination))

        .andNot(NodePattern.not(NodePattern.N.form("so")).withHead(NodePattern.N.withDependent(".*", NodePattern.or(Questions.whPhrase, NodePattern.N.form("whether")))))
        .andNot(NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("advcl").withDependent("mark", NodePattern.N.form("how"))))
        .andNot(NodePattern.not(NodePattern.N.form("and").directlyBefore(NodePattern.N.form("so")))
                  .withHead("cc", NodePattern.N.withPrevSibling(NodePattern.N.withDependent("cc", NodePattern.N.form("but")))))
        .andNot(NodePattern.N.withHead("cc", NodePattern.N.withPrevSibling(NodePattern.N.withDependent("advmod", NodePattern.N.form("then")))))
        .andNot(NodePattern.N.form("and").withHead("cc", withModalVerb.withPrevSiblingIncludingOtherSide(
          NodePattern.N.withDependent("ccomp", withModalVerb.withDependent("mark", NodePattern.N.form("that"))))))
        .andNot(NodePattern.N.form("and").withHead("cc", NodePattern.N.withDependent("expl").withPrevSibling(
          NodePattern.N.withDependent("expl").withDependent("ccomp", NodePattern.N.withDependent("mark", NodePattern.N.form("that"))))))
        .andNot(NodePattern.N.form("and").directlyBefore(NodePattern.N.form("that").withHeadRelation("mark")))
        .andNot(beforeCommonReasoning)
        .andNot(NodePattern.N.withHead("cc", NodePattern.N.noPotentialPos("VB.*").withHead("conj", NodePattern.N.pos("VBZ").potentialPos("NNS")
                  .withDependent("obl", NodePattern.N.directlyBefore("CC")))))
        .andNot(NodePattern.N.withHead("cc", NodePattern.N.withDependent("nsubj", NodePattern.N.inFormSequence(1, "the", "other")).withHead(
          NodePattern.N.withDependent("nsubj", NodePattern.N.form("one")))))

        .andNot(NodePattern.N.withHead("cc", NodePattern.N.onlyPos("JJ|VBG").noDependents("cop|aux|aux:pass")).trace("incomplete or misparsed clause"))



        .andNot(NodePattern.N.withHead(NodePattern.N.withDependent("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", NodePattern.N.form("that"))
                                         .withPrevSibling(NodePattern.N.withHeadRelation("acl:relcl"))))

        .andNot(NodePattern.N.form("and|or").withHead("cc", NodePattern.N.withHead(
                                                        NodePattern.N.withPhraseStart(NodePattern.N.pos("WRB").noForm("how(ever)?|whereby").withHead("mark|advmod", NodePattern.ROOT))))
                  .trace("parcellated subordinate clause")
        )

        .noDependents(NodePattern.N.beforeHead())

        .andNot(NodePattern.N.withNextSibling(interruptingClause)).andNot(NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("advmod").withNextSibling(interruptingClause)))

        .correct(NodeCorrector.insertAfterPrevious(", "))
        .and((n, m) -> m.withReportedRange(CommonPatterns.withPrevWord(n.neighbor(-1)).start(), n.endOffset(), n.tree()))
        .message(COMMA_BEFORE_CC_MSG)
        .nonCrazy()
        .andNot(NodePattern.markedNodeMatches("ClauseBefore", EnglishTreePatterns.severalSubjects));
  }

  private static boolean areShortAndSimple(Node clause1, Node clause2) {
    if (hasInternalComplexity(clause1, clause2) || hasInternalComplexity(clause2, null)) {
      return false;
    }

    Node c2Start = clause2.phraseStart();
    return wordsBetween(clause1.phraseStart(), c2Start) <= 4 || wordsBetween(c2Start, clause2.phraseEnd()) <= 5;
  }

  /**
   * True when three or more clauses are coordinated. That holds when clause1 is itself a conj or a
   * comma-opened parataxis, when clause1 has more than one conj/parataxis dependent counting
   * clause2, or when clause2 has its own.
   */
  private static boolean hasManyConjuncts(Node clause1, Node clause2) {
    return clause1.hasHeadRelation("conj") ||
           parataxisStartingWithComma.matches(clause1) ||
           clause1.allDependents().stream().filter(n -> n == clause2 || n.hasHeadRelation("conj|parataxis")).count() > 1 ||
           clause2.hasDependent("conj|parataxis");
  }

  /**
   * Flags a comma after a sentence-initial discourse marker or time adverbial as possibly
   * over-emphatic. It reports only where removeUnmandatedComma would also delete that comma, and
   * always with low confidence.
   */
  static NodePattern markedness() {

    // The candidates are "please" before an imperative without a subject, "maybe" not followed by
    // a mark two tokens on, and "but/yet". The token after the comma must not be a discourse word
    // or the last word.
    var discourseMarkers =
      NodePattern.N.withHeadRelation("advmod|discourse|cc")
        .andOr(NodePattern.N.form("please").withHead(EnglishTreePatterns.verbalClause.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl")),
               NodePattern.N.form("maybe").withNeighbor(2, NodePattern.N.noHeadRelation("mark")),
               NodePattern.N.form("but|yet"))

        .withNeighbor(2, NodePattern.not(NodePattern.N.withHeadRelation("discourse")).andNot(CommonPatterns.lastWord))
      ;

    // Time points attached to a clause with a subject, or used as case markers. "before", "now"
    // and "then" are excluded, and so is "later" before a noun, since "Later, changes…" without
    // the comma would read "later changes".
    var timePointAdverbials =
      Semantics.timePoints
        .noForm("before|now|then")
        .includeIntoReport()
        .andOr(NodePattern.N.withHead("advmod|obl:tmod", NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?")),
               NodePattern.N.withHeadRelation("case"))
        .andNot(NodePattern.N.form("later").withNeighbor(2, NodePattern.N.pos("NN.*")).trace("don't introduce a 'later X' ambiguity"));

    return CommonPatterns.firstWord.andOr(
      discourseMarkers, timePointAdverbials
    ).and((node, match) -> match.withLowConfidence())
      .directlyBefore(removeUnmandatedComma)
      .message("The comma makes '$_' very emphasized, is that intended?");
  }

  /**
   * Removes the colon in "such as:" and "including:" and turns "for example:" into "for example,",
   * unless a URL follows. A colon that is the sentence's last word is skipped.
   */
  static NodePattern excessiveColonAfterSuchAs() {
    return CommonPatterns.colon
      .andNot(CommonPatterns.lastWord)
      .andOr(
        NodePattern.N.inFormSequence(2, "such", "as", ":").reportEverythingTouched().correct(NodeCorrector.replace("")),
        NodePattern.N.inFormSequence(2, "for", "example", ":").reportEverythingTouched()
          .andNot(NodePattern.N.directlyBefore(CommonPatterns.urlLike))
          .correct(NodeCorrector.replace(",")),
        NodePattern.N.directlyAfter(NodePattern.N.form("including")).reportEverythingTouched().correct(NodeCorrector.replace(""))
      )
      .message(EXCESSIVE_COLON_MESSAGE);
  }

  /**
   * Inserts ", " before a closing "please", "thanks", "sorry" or "thank you" that follows a word
   * containing a letter or digit. The thanks/sorry case also covers a root after an initial
   * "awesome/cool/great/nice/wow/well", and excludes determiners, possessors, numbers, subjects
   * and uses as objects or complements.
   */
  static NodePattern commaBeforePoliteWords() {
    return NodePattern.N.form("please|thanks?|sorry")
      .directlyAfter(NodePattern.N.form(".*[\\p{L}\\d].*").andNot(CommonPatterns.personMentionEnd).includeIntoReport())
      .andOr(
        NodePattern.N.form("please").and(CommonPatterns.lastWord)
          .noDependents().includeIntoReport()
          .correct(NodeCorrector.insertBefore(", "))
          .message(POLITE_COMMA),

        NodePattern.N.form("thanks|sorry")
          .includeIntoReport()
          .andOr(CommonPatterns.lastWord.noHeadRelation("conj")
                   .andNot(NodePattern.N.withHeadRelation("root|parataxis").withDependent("amod").noDependents("cop")),
                 NodePattern.ROOT.directlyAfter(CommonPatterns.firstWord.form("awesome|cool|great|nice|wow|well")))
          .andNot(NodePattern.N.directlyAfter(CommonPatterns.firstWord.andOr(NodePattern.N.form("oh"), NodePattern.N.pos("PRP"))))
          .noDependents("det", NodePattern.N.form("an?|the"))
          .noDependents("nmod:poss|nummod|case")
          .andNot(NodePattern.N.withHeadRelation("parataxis").withDependent("nsubj"))
          .andNot(NodePattern.N.withHead("vocative|obj|[cx]comp|discourse",
                                         NodePattern.or(Semantics.directSpeech,
                                                        NodePattern.N.lemma("give|make"),
                                                        NodePattern.N.noPos())))
          .andNot(NodePattern.N.form("sorry").withDependent("cop|aux|aux:pass"))

          .correct(NodeCorrector.insertBefore(", "))
          .message(POLITE_COMMA),
        EnglishTreePatterns.thankYou.directlyBefore(CommonPatterns.lastWord)
          .directlyAfter(NodePattern.or(NodePattern.N.noForm("no").noHeadRelation("advmod"), CommonPatterns.firstWord))
          .noHeadRelation("xcomp|ccomp|conj")
          .andNot(NodePattern.N.withHeadRelation("parataxis").withDependent("advmod"))
          .andNot(NodePattern.ROOT.withDependent("cop|aux|aux:pass"))
          .and(CommonPatterns.skipUp("compound", NodePattern.N.noDependents("aux|mark|det|nsubj|nmod:poss")))
          .reportEverythingTouched()
          .correct(NodeCorrector.insertBefore(", "))
          .message("Use a comma before 'thank you' interjection at the end of a sentence")
      );
  }

  /**
   * A quote directly after the marked speech verb, possibly past a comma, and with no space after,
   * as in: he said, "Go.
   */
  private static final NodePattern withQuoteMarkAfterDirectSpeechVerb =
    NodePattern.N.withDependent("punct", EnglishTreePatterns.aposOrQuote.noSpaceAfter().and(CommonPatterns.afterSkipping(CommonPatterns.comma, NodePattern.N.alreadyMarkedAs("DirectSpeechVerb"))));

  /**
   * Four direct-speech checks: a closing quote at the end with no terminal mark before it (offers
   * '.', '!' or '?'), a missing comma after quoted speech, a missing comma before an opening
   * quote, and in US English a comma placed after the quote (with an action to switch to GB).
   */
  static NodePattern directSpeech() {
    // A closing quote with no space before it that ends the quoted part. It either precedes the
    // speech verb that governs the quote as ccomp, or follows a clause that is linked to the
    // speech verb as ccomp or parataxis.
    var directSpeechRightEdge =
      EnglishTreePatterns.aposOrQuote.noSpaceBefore().includeIntoReport().andOr(
        NodePattern.N.beforeHead().withHead("punct", Semantics.directSpeech.withDependent("ccomp", NodePattern.N.markAs("DirectSpeech"))).withPrevSibling(
          NodePattern.N.alreadyMarkedAs("DirectSpeech")),

        NodePattern.N.afterHead().markAs("ClosingQuote").andOr(
          NodePattern.N.withHead("punct", NodePattern.N.withPhraseEnd(CommonPatterns.skipBack(CommonPatterns.comma, NodePattern.N.alreadyMarkedAs("ClosingQuote")))
                                   .beforeHead().withHead("ccomp", Semantics.directSpeech)),
          NodePattern.N.withHead("punct", NodePattern.or(NodePattern.ROOT, NodePattern.N.withPhraseEnd(NodePattern.N.alreadyMarkedAs("ClosingQuote"))).withDependent("parataxis",
                                                                                                                                         Semantics.directSpeech
                                                                                                                                           .afterHead().markAs("DirectSpeechVerb").andOr(
                                                                                                                                             NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("ccomp|parataxis")),
                                                                                                                                             NodePattern.N.withDependent("ccomp|parataxis")
                                                                                                                                           ))).before("DirectSpeechVerb")
      ));

    // An opening quote that starts the quoted part after a speech verb, which governs it as ccomp
    // or as a neighbouring parataxis.
    var directSpeechLeftEdge = NodePattern.or(
      NodePattern.N.afterHead().withHead("punct", Semantics.directSpeech.withDependent("ccomp", NodePattern.N.afterHead().markAs("DirectSpeech")))
        .withNextSibling(NodePattern.N.alreadyMarkedAs("DirectSpeech")),

      NodePattern.N.beforeHead().withHead(
        "punct", NodePattern.N.afterHead().andOr(
          NodePattern.N.withHead("ccomp",
                                 Semantics.directSpeech.markAs("DirectSpeechVerb")
                                   .andOr(CommonPatterns.possiblyConj(NodePattern.ROOT), NodePattern.N.pos("VBG").withDependent("mark"))),
          NodePattern.N.withHead(Semantics.directSpeech.markAs("DirectSpeechVerb").withHeadRelation("parataxis")),
          NodePattern.N.withPrevSibling(Semantics.directSpeech.markAs("DirectSpeechVerb").withHeadRelation("parataxis"))
        ).and(withQuoteMarkAfterDirectSpeechVerb).noDependents("mark")
      ));

    return NodePattern.or(
      EnglishTreePatterns.aposOrQuote.noSpaceBefore().and(CommonPatterns.lastToken).includeIntoReport()
        .directlyAfter(NodePattern.not(NodePattern.PUNCT).includeIntoReport())
        .withHead("punct", TreeMigration.revise("one of the conditions might become redundant",
                                                NodePattern.or(
                                                  Semantics.directSpeech.markAs("DirectSpeechVerb").withDependent("ccomp", NodePattern.N.afterHead().withPrevSibling(
                                                    EnglishTreePatterns.aposOrQuote)),
                                                  NodePattern.N.withHead("ccomp", Semantics.directSpeech.markAs("DirectSpeechVerb").noHeadRelation("ccomp")
                                                                           .andNot(NodePattern.N.pos("VBG").withDependent("mark")))
                                                    .and(withQuoteMarkAfterDirectSpeechVerb)))
        ).correct(NodeCorrector.insertBefore(".")).correct(NodeCorrector.insertBefore("!")).correct(NodeCorrector.insertBefore("?"))
        .message(DIRECT_SPEECH_MISSING_PUNCTUATION),

      directSpeechRightEdge.spaceAfter().andNot(CommonPatterns.afterSkipping(EnglishTreePatterns.aposOrQuote.noSpaceAround(), NodePattern.N.form("[,?!]")))
        .directlyBefore(NodePattern.not(NodePattern.PUNCT).includeIntoReport())
        .directlyAfter(NodePattern.N.includeIntoReport())
        .correct(NodeCorrector.insertBefore(","))
        .message(DIRECT_SPEECH_MISSING_COMMA_AFTER),

      EnglishTreePatterns.aposOrQuote.spaceBefore().noSpaceAfter().includeIntoReport().andNot(NodePattern.N.directlyAfter(NodePattern.PUNCT))
        .and(directSpeechLeftEdge)
        .andOr(NodePattern.N.directlyBefore(CommonPatterns.capitalized), NodePattern.N.withHead("punct", NodePattern.or(
          NodePattern.N.withDependent("ccomp", NodePattern.N.beforeHead()),
          NodePattern.N.withHeadRelation("parataxis"))))
        .directlyBefore(NodePattern.N.includeIntoReport())
        .directlyAfter(NodePattern.N.includeIntoReport())
        .correct(NodeCorrector.insertBefore(", "))
        .message(DIRECT_SPEECH_MISSING_COMMA_BEFORE),

      FormattingIssues.movePunctBeforeQuote.directlyAfter(directSpeechRightEdge.directlyAfter(NodePattern.N.includeIntoReport()))
        .directlyBefore(NodePattern.N.includeIntoReport())
        .and(EnglishParameters.VARIANT.withValue("US"))
        .suggestActions(EnglishParameters.VARIANT.changeTo("GB"))
        .message(DIRECT_SPEECH_COMMA_BEFORE_QUOTE_US));
  }

  /**
   * Adds "," before a list-final "etc" that follows a non-comma token (closing quotes skipped).
   * The "etc" must be the last child of a list item with no dependents but punctuation. For
   * example, "apples, pears etc." becomes "apples, pears, etc.".
   */
  static NodePattern etcComma() {
    var xAndYSeparate = NodePattern.N.withPhraseStart(
      NodePattern.N.withHeadRelation("cc").directlyAfter(NodePattern.not(CommonPatterns.comma)))
      .withPrevSibling(Commas.commaStartingPhrase.noDependents("cc"));
    // A previous list item that is not a clause (or is a subjectless verb) and is separated by a
    // comma, or by a cc not preceded by a comma.
    var prevConj = NodePattern.N.withHead(
      "conj|list", NodePattern.or(
        NodePattern.not(EnglishTreePatterns.clause), NodePattern.N.pos("VBG?").noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl")))
      .andOr(Commas.commaStartingPhrase.noDependents("cc"), xAndYSeparate);
    return NodePattern.N.form("etc").directlyAfter(CommonPatterns.skipBack(EnglishTreePatterns.quotes.closing(), NodePattern.N.noForm("[,/]"))).reportEverythingTouched()
      .afterHead()
      .and(CommonPatterns.lastChildPhrase).andOr(NodePattern.N.withPrevSibling(prevConj),
                                                 NodePattern.N.withHead("advmod", CommonPatterns.capitalizedMiddle.withHeadRelation("parataxis").withPrevSibling(prevConj)))
      .withOnlyDependents(NodePattern.PUNCT)
      .correct(NodeCorrector.insertAfterPrevious(","))
      .message(ETC_COMMA_MESSAGE);
  }

  /**
   * Followed by a run of dots or an ellipsis character.
   */
  private final static NodePattern beforeDot = NodePattern.N.directlyBefore(NodePattern.N.form("\\.+|…"));


  /**
   * Adds the missing dot to "etc", "ca" and "c" and, in US English, to "vs". "etc" next to a slash
   * is skipped, and "ca"/"c" must precede a number, possibly after AD/BC. Quoted words are
   * skipped.
   */
  private static NodePattern popularLatinAbbreviations() {
    // Keyed by lowercase form, so "Ca" also finds "circa".
    var latinAbbreviation = Map.of("etc", "et cetera", "ca", "circa", "c", "circa");
    var etcCa = NodePattern.or(
        NodePattern.N.formCaseSensitive("etc").andNot(beforeDot).andNot(NodePattern.or(
          NodePattern.N.withNeighbor(1, CommonPatterns.slash), NodePattern.N.withNeighbor(-1, CommonPatterns.slash)
        ))

        , NodePattern.N.formCaseSensitive("ca?").andOptionally(NodePattern.N.form("c").and(CommonPatterns.highlightPlusOneChar))
          .directlyBefore(CommonPatterns.skipForward(NodePattern.N.form("AD|BC"), CommonPatterns.withNumberLikeForm))
      ).and(NodePattern.custom(
          (node, match) ->
            match.withCorrector(NodeCorrector.insertAfter(node, "."))
              .withMessage("'" + node.lowForm() + "' is an abbreviation for '" + latinAbbreviation.get(node.lowForm()) + "' and thus needs a single period at the end")));
    // Only for the US variant and outside quotes, e.g. "cats vs dogs" becomes "cats vs. dogs".
    var vs = NodePattern.N.formCaseSensitive("vs").andNot(beforeDot)
        .and(EnglishParameters.VARIANT.withValue("US"))
        .andNot(CommonPatterns.insideQuotes)
        .correct(NodeCorrector.insertAfter("."))
        .message("Put a period after '$_' in American English");

    return NodePattern.or(etcCa, vs).andNot(CommonPatterns.quotedWord);
  }

  private static NodePattern referenceAbbreviations() {
    // Normalizes "et/at [.] al [.]" to "et al.". If "al" has a dot after it, End is that dot;
    // otherwise End is "al". Example: "et. al." is replaced whole, and "et al" becomes "et al.".
    var etAl = NodePattern.N.form("al")
      .and(CommonPatterns.afterSkipping(CommonPatterns.dot, NodePattern.N.form("[ae]t").markAs("Et")))
      .message("'et al.' is an abbreviation for 'et alii' and thus needs a single period at the end")
      .andOr(NodePattern.not(beforeDot), NodePattern.N.spaceAfter(), NodePattern.not(NodePattern.N.directlyAfter("Et")))
      .andOr(NodePattern.not(beforeDot).markAs("End"), NodePattern.N.directlyBefore(NodePattern.N.markAs("End")))
      .correct(NodeCorrector.replaceNodes(NodePointer.marked("Et"), NodePointer.marked("End"), "et al."));

    // Case-sensitive reference abbreviations expected before a number: p, pp, para, paras,
    // vol(s)/Vol(s), pt/Pt, ch/Ch.
    var abbrFollowedByNumber = "(pp?|paras?|[Vv]ols?|[Pp]t|[Cc]h)";
    // Adds the dot to such an abbreviation before a number, to "ed" after an ordinal like "2nd",
    // and to "Ed/Eds/cf" before a word or ")". The token must not already precede a dot, and it
    // must be unlabelled or in parentheses.
    var oneWordAbbreviations = NodePattern.or(
        NodePattern.N.formCaseSensitive(abbrFollowedByNumber).directlyBefore(CommonPatterns.withNumberLikeForm)
        , NodePattern.N.form("ed").directlyAfter(NodePattern.N.form("\\d+(st|nd|rd|th)"))
        , NodePattern.N.formCaseSensitive("Eds?|cf").directlyBefore(NodePattern.or(NodePattern.not(NodePattern.PUNCT), CommonPatterns.closingParen))
      ).andOr(NodePattern.N.noLabel(".*"), CommonPatterns.inParentheses)

      .andNot(beforeDot).andOptionally(NodePattern.N.form("\\w").and(CommonPatterns.highlightPlusOneChar))
      .correct(NodeCorrector.insertAfter("."))
      .message("'$_'" + IS_ABBREVIATION_MSG);

    // Splits an abbreviation glued to its number, such as "pp12", when it is in parentheses or
    // stands as a plain unlabelled token.
    var missingSpaceBeforeNumber =
      NodePattern.N.formCaseSensitive(abbrFollowedByNumber + "[0-9]+")
        .andOr(CommonPatterns.inParentheses, NodePattern.N.noDependents("compound").noDependents("case", NodePattern.N.afterHead()).noLabel(".*").andNot(
          CommonPatterns.skipConjUp(NodePattern.N.withHeadRelation("nummod|appos|compound"))
        ))
        .and(NodePattern.custom((node, match) -> {
          // Removes the digits to leave the abbreviation, e.g. "pp12" gives "pp".
          String abbreviation = node.form().replaceAll("\\d+", "");
          // Inserts a dot and a non-breaking space after the abbreviation, so "pp12" becomes "pp."
          // plus a non-breaking space plus "12", keeping the number on the same line.
          return match.withCorrector(NodeCorrector.regexReplace(node, abbreviation, abbreviation + ".\u00A0")).withMessage(
            "'" + abbreviation + "' is an abbreviation and thus needs a single period at the end");
        }));

    return NodePattern.or(
      etAl, oneWordAbbreviations, missingSpaceBeforeNumber
    );
  }

  /**
   * Combines all abbreviation-period checks into one pattern.
   */
  static NodePattern abbreviationDots() {
    return NodePattern.or(popularLatinAbbreviations(), referenceAbbreviations(), noDot());
  }

  /**
   * In British English "no. 5" becomes "no 5"; in any other set variant "no 5" becomes "no. 5".
   * Neither fires when no variant is set.
   */
  private static NodePattern noDot() {
    var dotVariant = NodePattern.not(EnglishParameters.VARIANT.withValue("GB.*"));
    return NodePattern.or(
        NodePattern.N.inFormSequence(0, "no", "\\.").withNeighbor(2, CommonPatterns.withNumberLikeForm)
          .andNot(dotVariant)
          .correct(
          NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "no"))
          .message("The abbreviation for 'number' does not require a period in British English"),

          NodePattern.N.form("no").directlyBefore(CommonPatterns.withNumberLikeForm).and(dotVariant)
            .correct(NodeCorrector.replace("no."))
            .message("The abbreviation for 'number' requires a period"))
      .and(EnglishParameters.VARIANT.withValue(".+"));
  }

  static long wordsBetween(Node from, Node to) {
    // Counts the non-punctuation tokens that nextUntil yields from one node to the other; the
    // word-count thresholds in this class are built on it.
    return from.nextUntil(to).filter(n -> !NodePattern.PUNCT.matches(n)).count();
  }

}
