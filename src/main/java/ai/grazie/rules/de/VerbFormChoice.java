/*
 * Builds one German grammar rule for wrong verb forms by OR-ing eleven NodePattern alternatives
 * over a dependency tree. Each alternative matches a suspicious verb node, marks related nodes by
 * label, and attaches correctors and a message. Some alternatives finish in a lambda that reads
 * the marked nodes and computes replacements through the tree's treeSupport (synthesize,
 * inflectNode, tagToken). The lambdas return null instead of a match when no usable form is
 * produced. The shared static patterns, the message constants and the helpers withoutClauseBetween
 * and calculatePossibleVerbReplacements are read by several alternatives.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.ChangeLemma;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.languagetool.tools.StringTools;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Stateless holder of pattern factories; all members are static, and the combined pattern is built
 * only when the supplier given to the PatternRule is invoked.
 */
@SuppressWarnings("RedundantIfStatement")
class VerbFormChoice {

  /**
   * Package-visible, so other rules can report the same missing-verb message as missingFiniteVerb.
   */
  static final String MISSING_VERB_MSG = "Fehlt ein Verb?";

  private static final String REDUNDANT_AUX = "Redundantes Hilfsverb?";
  private static final String REDUNDANT_VERB = "Redundantes Verb?";
  /**
   * Matches a node whose head, reached through CommonPatterns.skipConjUp, is tagged past tense
   * (PRT) itself or has an aux/cop dependent tagged PRT; calculatePossibleVerbReplacements uses it
   * to choose PRT over PRÄ.
   */
  private static final NodePattern pastTense = NodePattern.N.withHead(CommonPatterns.skipConjUp(NodePattern.or(
      NodePattern.N.pos(".*PRT.*"),
      NodePattern.N.withDependent("aux|cop", NodePattern.N.pos(".*PRT.*"))
  )));
  /**
   * Forms beginning with "de" whose only reading is a predicative participle; missingFiniteVerb
   * excludes them.
   */
  static final NodePattern deVerbsOnlyParticiple = NodePattern.N.form("de.+").onlyPos("PA2:PRD:GRU:VER");

  /**
   * The third example is reached through redundantVerb, and the first through
   * finiteVerbInsteadOfInfinitiveOrParticiple: the modal aux "kannst" marks ModalVerb, so
   * "anpasse" is inflected to an infinitive.
   */
  static Rule.PatternRule rule() {
    return new Rule.PatternRule(
        "Grammar.VERB_FORM_CHOICE",
        "Falsche Verwendung von Verbformen",
        "Nach Hilfsverben sollte Infinitiv oder Partizip verwendet werden.", null,
        () -> NodePattern.or(
            // infinitive or participle
            finiteVerbInsteadOfInfinitiveOrParticiple(),
            // missing finite verb
            missingFiniteVerb(),
            // redundant finite verb
            redundantVerb(),
            // unnecessary Konjunktiv
            unnecessaryKonjunktiv(),
            // participle instead of substitute infinitive
            substituteInfinitive(),
            // confusable verbs and verb forms
            incorrectVerbChoice(),
            // 'worden' or 'worde' instead of 'werden' or 'wurde'
            wordeWurde(),
            incongruentConjVerb(),
            // verb-first sentence with "du" that is neither an imperative nor a question
            falseImperative(),
            // finite verb fused with "es"
            unnecessaryExpletive(),
            // imperative form instead of infinitive
            finiteVerbInInfinitiveClause()
        ),
        new Example("Danach kannst du es <b>anpasse</b>.", "Danach kannst du es <b>anpassen</b>."),
        new Example("Er sagte, dass wir es schon <b>gemacht</b>.", "Er sagte, dass wir es schon <b>gemacht hatten</b>."),
        new Example("Da musste ich im Krankenhaus bleiben <b>wird</b>.", "Da musste ich im Krankenhaus <b>bleiben</b>.")
    );
  }

  /**
   * Flags a sentence whose root is a singular imperative ending in "e" that has an object or
   * oblique before it and nothing substantial after it, and offers the infinitive instead.
   */
  private static NodePattern finiteVerbInInfinitiveClause() {
    // The root must have no subject, auxiliary, copula, csubj or xcomp, so a verb with any of
    // these is never treated as an infinitive clause.
    return NodePattern.ROOT.pos("VER:IMP:SIN.*").form(".+e")
        .noDependents("nsubj(:pass)?|aux(:pass)?|cop|csubj|xcomp")
        .withDependent("i?obj|obl", NodePattern.N.beforeHead())
        .noDependents("nsubj(:pass)?|i?obj|obl|nmod|compound|advmod|conj", NodePattern.N.afterHead())
        .andNot(
            NodePattern.N.form("siehe").andOr(
                NodePattern.N.withOnlyDependents(NodePattern.N.withHeadRelation("ob[jl]")),
                NodePattern.N.directlyBefore(CommonPatterns.skipForward(GermanTreePatterns.openingQuotation, CommonPatterns.capitalized.andOr(
                    NodePattern.N.withHead(NodePattern.N.withHeadRelation("ccomp")), NodePattern.N.withHeadRelation("ccomp")
                )))
            )
        )
        .correct(NodeCorrector.inflect("VER:IMP:SIN.*", "VER:INF:.*"))
        .message("Meinten Sie Infinitiv?");
  }

  /**
   * A sentence that opens with a 2nd-person-singular present verb directly followed by the subject
   * "du", ending without a question mark, is offered an imperative (verb inflected, "du" removed)
   * or a question mark at the phrase end.
   */
  private static NodePattern falseImperative() {
    // The first word is marked "Verb" so the nested patterns can require "du" directly after it
    // and check it for a "bitte" dependent.
    return CommonPatterns.firstWord.pos(".*2:SIN:PRÄ.*").markAs("Verb")
        .and(
            CommonPatterns.skipUp(
                "cop",
                ROOT.withDependent(
                    "nsubj",
                    N.form("du")
                        .directlyAfter("Verb")
                        .directlyBefore(NodePattern.N.noForm("aber"))
                )
                    .noDependents("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
                    .withPhraseEnd(
                        CommonPatterns.skipBack(GermanTreePatterns.anyQuotation, NodePattern.N.noForm(".*\\?.*"))
                            .andNot(CommonPatterns.dot.directlyAfter(NodePattern.N.form("Mt")))
                            .andOr(
                                NodePattern.markedNodeMatches("Verb", NodePattern.N.withDependent("discourse", NodePattern.N.form("bitte"))),
                                or(
                                    CommonPatterns.dot, CommonPatterns.ellipsis, NodePattern.N.form(".*!.*")
                                ).correct(NodeCorrector.replace("?")),
                                NodePattern.N.correct(NodeCorrector.insertAfter("?"))
                            )
                    )
            )
        )
        .noLemma("sehen|gucken|kennen|haben")
        .noPos(".*MOD.*")
        .correct(NodeCorrector.inflect("VER:2:SIN:PRÄ.*", "VER:IMP:SIN.*").join(NodeCorrector.replace(NodePointer.neighbor(1), "")))
        .message("Meinten Sie eine Aufforderung oder eine Frage?");
  }

  private static NodePattern withoutClauseBetween(String label) {
    // Rejects a head that has an adverbial or adnominal clause, ccomp or conj dependent lying
    // after the head and before the node marked with label; callers use it to ensure no clause
    // separates the verb from its Future, ModalVerb, Passive or Perfect marker.
    return NodePattern.N.noDependents("a(dv)?cl|ccomp|conj", NodePattern.N.before(label).afterHead());
  }

  /**
   * Builds insertion correctors for a finite form of lemma agreeing with the subject marked
   * "Subj", each inserted after anchor with a leading space; the match must already hold a "Subj"
   * node.
   */
  static List<NodeCorrector> calculatePossibleVerbReplacements(Node head, NodeMatch match, String lemma, Node anchor) {
    // Example: in "Er sagte, dass wir es schon gemacht" the head of "gemacht" is "sagte", tagged
    // PRT, so the tense is PRT.
    String tense = pastTense.matches(head) ? "PRT" : "PRÄ";
    Node subj = match.getMarkedNode("Subj");
    String subjLowForm = subj.lowForm();
    // "ich" or "du" gives SIN, "wir" or "ihr" gives PLU; any other subject gives SIN when it is
    // tagged NOM:SIN, has no tag, or has a NER label, otherwise PLU if tagged NOM:PLU, else the
    // wildcard ".*" for any number.
    String number = (!subjLowForm.equals("wir") && !subjLowForm.equals("ihr")) && (subjLowForm.equals("ich") || subjLowForm.equals("du")) ?
        "SIN" : (subjLowForm.equals("wir") || subjLowForm.equals("ihr")) ?
        "PLU" : (subj.hasPos(".*") && !subj.hasPos(".*NOM:SIN.*") && subj.nerLabel() == null) ?
        (subj.hasPos(".*NOM:PLU.*") ? "PLU" : ".*") : "SIN";
    // Only the four personal pronouns select persons 1 and 2; every other subject, nouns included,
    // is third person.
    String person = (subjLowForm.equals("ich") || subjLowForm.equals("wir")) ?
        "1" : (subjLowForm.equals("du") || subjLowForm.equals("ihr")) ?
        "2" : "3";
    // Example: subject "wir", lemma "haben", tense PRT yields the target tag pattern
    // "VER:1:PLU:PRT.*", giving "hatten" as in the rule's second example; each synthesized form
    // becomes its own alternative corrector.
    return head.tree().treeSupport()
        .synthesize(
            lemma, lemma, "VER:INF.*", "VER:" + person + ":" + number + ":" + tense + ".*"
        ).stream()
        .map(s -> NodeCorrector.insertAfter(anchor, " " + s))
        .toList();
  }

  /**
   * Finds a predicative participle heading a subordinate clause that has a subject but no
   * auxiliary or copula, and suggests inserting a finite form of "sein" or "haben" after it.
   */
  private static NodePattern missingFiniteVerb() {
    // The lemma pattern from the "sein" verb list decides which auxiliary is synthesized in the
    // lambda below.
    NodePattern seinVerb = WordSet.loadResource("de/sein_verben.txt").lemmaPattern;
    // An acl clause qualifies only with a dependent "der" lemma at phrase start, and an advcl
    // clause only with a "mark" dependent; requiring all other dependents to come before the head
    // keeps the participle clause-final.
    return N.withHeadRelation("ccomp|a(dv)?cl|csubj").pos("PA2:PRD.*")
        .noPos("VER:([123]|INF).*")
        .andOr(
            NodePattern.not(N.withHeadRelation("acl")),
            N.withDependent(".*", GermanTreePatterns.firstInPhraseAfterCommasOrConj.lemma("der"))
        )
        .andOr(
            NodePattern.not(N.withHeadRelation("advcl")),
            N.withDependent("mark")
        )
        .noDependents("aux(:pass)?|cop")
        .noDependents("conj", NodePattern.N.withDependent("aux(:pass)?|cop"))
        .andNot(NodePattern.N.directlyBefore(NodePattern.N.pos("VER:AUX.*")))
        .andNot(deVerbsOnlyParticiple)
        .withDependent("nsubj(:pass)?", NodePattern.N.markAs("Subj"))
        .withOnlyDependents(or(
            NodePattern.N.beforeHead(),
            N.withHeadRelation("conj|punct")
        ))
        .and((head, match) -> {
          // The participle is both the tense reference and the insertion anchor, so the auxiliary
          // is inserted directly after it.
          List<NodeCorrector> correctors = calculatePossibleVerbReplacements(head, match, seinVerb.matches(head) ? "sein" : "haben", head);
          return match.withCorrectors(correctors).withMessage(MISSING_VERB_MSG);
        });
  }

  /**
   * Detects duplicated auxiliaries, verbs, copulas or clausal-subject infinitives and offers to
   * delete one of them.
   */
  private static NodePattern redundantVerb() {
    // A finite auxiliary: any tag except infinitive or participle, with the exception of "werden"
    // used as an auxiliary beside a "sein" auxiliary; a punct dependent, a preceding hyphen, or a
    // following "cc" plus auxiliary disqualify it.
    NodePattern finiteAux = NodePattern.N.anyPos()
        .andOr(
            NodePattern.N.noPos(".*(INF|PA2).*"),
            NodePattern.N.form("werden").withHead("aux(:pass)?", NodePattern.N.withDependent("aux(:pass)?", NodePattern.N.lemma("sein")))
        )
        .noDependents("punct")
        .andNot(NodePattern.N.directlyAfter(CommonPatterns.HYPHEN_LIKE_NODE))
        .andNot(NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("cc").directlyBefore(NodePattern.N.withHeadRelation("aux(:pass)?"))));

    // Candidate finite verb: tagged finite in some person, and not an article reading.
    NodePattern mayBeFiniteVerb = NodePattern.N.pos("VER:[123].*").noPos("ART.*");
    // Two csubj infinitives that are the same word; the earlier one, marked "CSubj", is the one
    // removed.
    NodePattern doubleInfCSubj = NodePattern.N.withDependent("csubj", NodePattern.N.pos("VER:INF.*")
        .markAs("CSubj")
        .correct(NodeCorrector.replace(""))
        .message(REDUNDANT_VERB)
    ).withDependent("csubj", NodePattern.N.after("CSubj").sameWordAs("CSubj"));

    // Two dependent-free "sein" copulas under one head, the first not subjunctive, with no clause
    // boundary or capitalized phrase start between them.
    NodePattern doubleCopula = NodePattern.N.withDependent("cop|dep", mayBeFiniteVerb.lemma("sein").noPos(".*KJ.*").noDependents().markAs("Cop1"))
        .withDependent("cop|dep", mayBeFiniteVerb.lemma("sein").after("Cop1").noDependents().markAs("Cop2"))
        .noDependents(NodePattern.N.between("Cop1", "Cop2").andOr(
            NodePattern.N.withHeadRelation("a(dv)?cl|parataxis|ccomp|mark|cc"),
            NodePattern.N.withHeadRelation("nmod").withDependent("mark"),
            NodePattern.N.withPhraseStart(CommonPatterns.capitalized.noPos())
        ))
        .andOr(NodePattern.N.withDependent("mark").and(NodePattern.markedNodeMatches("Cop1", NodePattern.N.correct(NodeCorrector.replace("")))),
            NodePattern.markedNodeMatches("Cop2", NodePattern.N.correct(NodeCorrector.replace(""))))
        .andNot(CommonPatterns.severalDependents("nsubj(:pass)?"))
        .message(REDUNDANT_AUX);

    // Clause shapes that end with the verb: a mark other than "denn", a subordinate relation
    // without "denn", an infinitive conjunct of a verb with an auxiliary, or a copula/auxiliary
    // placed before its head.
    NodePattern looksLikeVerbFinalClause = NodePattern.or(
        NodePattern.N.withDependent("mark", NodePattern.N.noForm("denn")),
        NodePattern.N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
            .andNot(NodePattern.N.withDependent("mark", NodePattern.N.form("denn"))),
        NodePattern.N.pos(".*INF.*").withHead("conj", NodePattern.N.withDependent("aux(:pass)?")),
        NodePattern.N.withDependent("cop|aux(:pass)?", NodePattern.N.beforeHead())
    );

    // Finite verb marked "Head" paired with a second finite verb marked "Verb" that repeats it;
    // correctors are attached to the duplicate, to the head or, after a clause, to the verb plus
    // the punctuation before it.
    NodePattern doubleVerb = mayBeFiniteVerb.markAs("Head")
        .andOr(
            // "er lief und rief"
            NodePattern.N.withDependent("conj|dep|parataxis", mayBeFiniteVerb
                .andOr(
                    NodePattern.N.sameWordAs("Head").andNot(NodePattern.N.pos(".*AUX.*").pos(".*INF.*")),
                    NodePattern.N.lemma("sein|werden").withHead("dep", NodePattern.N.noPos(".*PA2:PRD.*")).noDependents(),
                    NodePattern.N.withHead("dep", NodePattern.N.noDependents("cop|aux(:pass)?").noHeadRelation("xcomp")).noDependents()
                        // the dependent verb must be adjacent to the head and in the same tense
                        .andOr(NodePattern.N.directlyAfter("Head"), NodePattern.N.directlyBefore("Head"))
                        .andOr(
                            NodePattern.N.pos(".*PRÄ.*").and(NodePattern.markedNodeMatches("Head", NodePattern.N.pos(".*PRÄ.*"))),
                            NodePattern.N.pos(".*PRT.*").and(NodePattern.markedNodeMatches("Head", NodePattern.N.pos(".*PRT.*")))
                        ).markAs("Dep")
                )
                .andOr(
                    NodePattern.N.withHeadRelation("conj").noDependents("cc|punct"),
                    NodePattern.N.withHeadRelation("dep|parataxis").noDependents("nsubj(:pass)?")
                )
                .noDependents("punct|discourse")
                .andNot(NodePattern.N.withPhraseStart(CommonPatterns.capitalized.noPos()))
                .andNot(NodePattern.N.withPhraseStart(NodePattern.N.directlyAfter(CommonPatterns.ellipsis)))
                .noLabel(".*")
                .markAs("Verb")
            ).noDependents("conj|dep|parataxis", NodePattern.not(NodePattern.N.alreadyMarkedAs("Verb")).sameWordAs("Verb"))
                // no punctuation between both verbs
                .noDependents("punct", NodePattern.N.between("Head", "Verb")),
            NodePattern.N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|cop|aux(:pass)?")
                .directlyAfter(mayBeFiniteVerb.onlyPos("VER.*")
                    .withHead("conj", NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound"))
                    .withDependent("nsubj")
                    .andNot(CommonPatterns.severalDependents("nsubj(:pass)?")).noLabel(".*").markAs("Verb")
                )
                .andNot(NodePattern.N.directlyAfterHead())
        )
        .andOr(
            NodePattern.markedNodeMatches("Verb", NodePattern.N.alreadyMarkedAs("Dep").correct(NodeCorrector.replace(""))).correct(NodeCorrector.replace("")),
            // a verb after a clause, between punctuation and the final dot: remove it together with the punctuation
            NodePattern.N.withDependent("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis", NodePattern.N.before("Verb")).and(
                NodePattern.markedNodeMatches("Verb", NodePattern.N.directlyAfter(NodePattern.PUNCT).directlyBefore(CommonPatterns.dot.and(CommonPatterns.lastToken))
                    .correct(NodeCorrector.replaceNodes(
                        NodePointer.neighbor(-1), NodeMatch::anchor, new String[]{""}
                    )).reportEverythingTouched()
                )),
            // verb-final clause before the redundant verb
            looksLikeVerbFinalClause.before("Verb").correct(NodeCorrector.replace("")),
            // otherwise remove the redundant verb
            NodePattern.markedNodeMatches("Verb", NodePattern.N.correct(NodeCorrector.replace(""))))
        .message(REDUNDANT_VERB);

    // "wurden", "werden" or "würden" is offered as "worden"; any other form is offered for
    // deletion.
    NodePattern checkPossibleWordenConfusion = NodePattern.or(
        NodePattern.N.form("w[ueü]rden").correct(NodeCorrector.replace("worden")),
        NodePattern.N.correct(NodeCorrector.replace(""))
    );
    // Three alternatives: two finite auxiliaries under one head, an auxiliary repeating its head,
    // or "worden"/"geworden" after a "werden" auxiliary.
    NodePattern doubleAux = or(
        finiteAux.markAs("Aux1").withHead(
            "aux(:pass)?",
            NodePattern.not(CommonPatterns.severalDependents("nsubj(:pass)?"))
                .noDependents("conj")
                .andOr(
                    NodePattern.N.withDependent("aux(:pass)?", NodePattern.N.after("Aux1").and(finiteAux).markAs("Aux2")),
                    NodePattern.N.withDependent("cop", NodePattern.N.withDependent("aux(:pass)?", NodePattern.N.after("Aux1").and(finiteAux).markAs("Aux2")))
                )
        ).andOr(
            NodePattern.N.pos("VER:MOD.*").and(markedNodeMatches("Aux2",
                NodePattern.N.withHead(
                    "aux:pass",
                    or(
                        NodePattern.N.pos(".*PA2.*"),
                        NodePattern.N.form("ge.*")
                    ).noDependents("aux:pass", not(NodePattern.N.alreadyMarkedAs("Aux2")))
                ).correct(NodeCorrector.replace("werden"))
            )).message("Bei Modalverben wird der Infinitiv verwendet"),
            or(
                NodePattern.N.withHead(NodePattern.N.withDependent("mark")).and(checkPossibleWordenConfusion),
                markedNodeMatches("Aux2", checkPossibleWordenConfusion)
            ).message(REDUNDANT_AUX)
        ),
        NodePattern.N
            .withDependent("aux(:pass)?", NodePattern.N.noForm("werden").markAs("Aux"))
            .sameWordAs("Aux")
            .andOr(
                NodePattern.N.withDependent("mark").and(markedNodeMatches("Aux", NodePattern.N.correct(NodeCorrector.replace("")))),
                NodePattern.N.correct(NodeCorrector.replace(""))
            )
            .message(REDUNDANT_VERB),
        NodePattern.N.form("(ge)?worden").markAs("Aux1")
            .withHead(
                "aux(:pass)?",
                NodePattern.N.withDependent("aux(:pass)?", NodePattern.N.lemma("werden").before("Aux1"))
            )
            .correct(NodeCorrector.replace(""))
            .message(REDUNDANT_AUX)
    );
    // Not a single-use alternative: each of the four sub-patterns carries its own correctors and
    // message.
    return NodePattern.or(doubleAux, doubleVerb, doubleCopula, doubleInfCSubj);
  }

  /**
   * Flags forms ending in "et" or "est" that StyleRules.prohibitKonjunktiv matches, unless the
   * verb (through auxiliaries and conjunctions) sits in a relative clause on a nominal, a "dass"
   * clause or a ccomp context.
   */
  private static NodePattern unnecessaryKonjunktiv() {
    return StyleRules.prohibitKonjunktiv().form(".+es?t")
        .andNot(CommonPatterns.skipConjUp(CommonPatterns.skipUp("aux",
            N.withHead("acl", N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")))))
        .andNot(NodePattern.N.withHeadRelation("parataxis").withPrevSibling(N.withHeadRelation("ccomp")))
        .andNot(NodePattern.N.form(".+e").and(CommonPatterns.skipConjUp(CommonPatterns.skipUp("aux", ROOT))))
        .andNot(CommonPatterns.skipConjUp(CommonPatterns.skipUp("aux", N.withDependent("mark", N.form("dass")))))
        .andNot(CommonPatterns.skipConjUp(CommonPatterns.skipUp("aux", CommonPatterns.skipConjUp(N.withHead(N.withHeadRelation("ccomp"))))))
        .andNot(CommonPatterns.skipConjUp(CommonPatterns.skipUp("aux", N.withHeadRelation("ccomp"))));
  }

  /**
   * Flags an unknown word ending in "s" that looks like a verb fused with "es", and offers the
   * verb without the final "s".
   */
  private static NodePattern unnecessaryExpletive() {
    // Reused below as the subject required in the copula and "sich"/"nichts" contexts.
    NodePattern das = N.form("das");
    // The trailing lambda re-tags the form minus its last character; example: "brauchts" becomes
    // "braucht", and the match stands only if that is tagged as a verb, in which case the regex
    // correction yields the same "braucht".
    return N.form(".+s").noPos()
        .andOr(
            N.withDependent("expl"),
            N.withHead("cop", N.pos("ADV:MOD|ADJ:PRD:GRU").withDependent("nsubj", das)).directlyBeforeHead(),
            N.withDependent("nsubj", das)
                .andOr(
                    N.directlyBefore(N.form("sich")),
                    N.withDependent("obj", N.form("ni(chts|x)|etwas"))
                ),
            N.form("brauchts").withDependent(
                "nsubj",
                or(
                    N.pos("SUB.*"),
                    N.label("PERSON")
                )
            ).withDependent("xcomp")
                .noDependents("obj")
        )
        .message("Die Verschmelzung der Verbform mit „es“ ist hier unwahrscheinlich")
        .and(node -> node.tree().treeSupport().tagToken(node.form().substring(0, node.form().length() - 1)).hasPos("VER.*"))
        .correct(NodeCorrector.regexReplace("(.*)s", "$1"));
  }

  /**
   * Finds a finite verb or participle where an infinitive or participle II is required, records
   * which construction demands it through marked nodes, and in the lambda picks the message and
   * inflects the node.
   */
  private static NodePattern finiteVerbInsteadOfInfinitiveOrParticiple() {
    WordSet seinVerb = WordSet.loadResource("de/sein_verben.txt");
    WordSet habenUndSeinVerb = WordSet.loadResource("de/haben_und_sein_verben.txt");
    // Verbs whose lemmas appear in either resource list; a "sein" auxiliary under such a verb is
    // read as perfect tense, not as passive or object-taking auxiliary.
    NodePattern seinHead = NodePattern.or(
        seinVerb.lemmaPattern,
        habenUndSeinVerb.lemmaPattern
    );
    // Adverbs such as "schon" or time phrases with "vor", "seit", "ab" or "letzte"; their presence
    // blocks the "ZuInfinitive" reading, leaving only the perfect suggestion.
    NodePattern withPastActionMarkers =
        N.withDependent("advmod|ob[lj]",
            or(
                N.form("schon|bereits|sofort"),
                N.withDependent("case|amod", or(
                    N.form("vor|seit|ab"),
                    N.lemma("letzte")
                ))
            )
        );

    // The long chain of exclusions removes articles, numerals, "wie"-comparisons, quoted text,
    // forms with determiners and several fixed participles before any construction is tried.
    return N.pos("(VER|PA2:(NOM|AKK|DAT|GEN)).*").noPos(".*(ART|EIZ|ZAL).*")
        .andNot(N.directlyAfter(N.withHeadRelation("mark")).pos(".*INF.*"))
        .andNot(N.directlyAfter(N.form("wie")))
        .noDependents("det(:poss)?")
        .andNot(N.form(".*[^e]n").potentialPos(".*IMP:SIN.*"))
        .andNot(CommonPatterns.insideQuotes)
        .noForm("durch(arbeitet|schnitten|sägt)|entflochten|übergeben|erhalten")
        // "zu Ende" is an adverbial
        .andNot(N.inFormSequence(1, new String[]{"zu", "ende"}).withDependent("cop"))
        // not both the verb and its auxiliary have a subject
        .andOr(
            N.noDependents("aux", N.withDependent("nsubj.*")),
            N.noDependents("nsubj.*")
        )
        .andNot(CommonPatterns.capitalizedMiddle.label(".*"))
        .andNot(GermanCrazyParseDetector.softHyphen)
        .andNot(CommonPatterns.severalDependents("nsubj(:pass)?"))
        .andOr(
            or(
                or(
                    N.withDependent("aux", N.lemma("werden").markAs("Future"))
                        .and(withoutClauseBetween("Future"))
                        .noDependents("conj"),
                    N.withDependent("aux", N.pos("VER:MOD.*").markAs("ModalVerb"))
                        .and(withoutClauseBetween("ModalVerb"))
                )
                    .noDependents("cop|(nsubj|aux):pass")
                    .noDependents("conj", N.withDependent("aux:pass"))
                    .noDependents("aux", N.form("haben|sein")),
                N.directlyAfter(N.withHeadRelation("mark").form("zu")).markAs("Infinitive")
                    .andOr(
                        // zu sein
                        N.noDependents("cop|aux(:pass)?", N.lemma("sein")),
                        // "zu" + lemma is not a known word
                        NodePattern.custom(verb -> {
                          // Without a lemma reading, the "zu"+lemma check cannot be made, so this
                          // alternative does not match.
                          if (verb.lemmaReadings().isEmpty())
                            return false;
                          // Example: for a lemma "fahren" the spellchecker is asked about
                          // "zufahren"; only when that is rejected is the preceding "zu" taken as
                          // the infinitive marker.
                          return !verb.tree().treeSupport().isAcceptedBySpellchecker("zu" + verb.lemmaReadings().get(0));
                        })
                    ).noDependents("aux",
                        N.lemma("haben").directlyAfter(N.form("zu"))
                    )
                    .andOptionally(or(
                        N.form("fuhren").correct(NodeCorrector.replace("führen")),
                        N.form("lasen").correct(NodeCorrector.replace("lassen")))
                    ),
                N.withHeadRelation("aux:pass").withNextSibling(
                    N.withHeadRelation("aux")
                        .pos("VER:MOD.*")
                        .markAs("ModalVerb"))
            )
                .noPos(".*INF.*"),
            or(
                or(
                    or(
                        N.withDependent("aux:pass", N.markAs("Passive"))
                            .noDependents("obj"),
                        N.withDependent("aux", N.lemma("sein").noPos(".*KJ2.*").markAs("Passive"))
                            .noDependents("obj")
                            .andNot(seinHead)
                    ).and(withoutClauseBetween("Passive")),
                    N.withDependent("aux", N.lemma("sein").noPos(".*KJ2.*").markAs("FiniteVerb"))
                        .withDependent("obj")
                        .andNot(seinHead),
                    N.withDependent("aux", N.lemma("sein").pos(".*KJ2.*").markAs("Subjunctive"))
                        .andNot(seinHead)
                )
                    .noDependents("cop")
                    .withDependent("(nsubj|expl).*"),
                N.withDependent("cop", N.lemma("sein")).noPos(".*(KJ2|AD[JV]|SUB|PA1|PA2.*SUP).*")
                    .markAs("Passive")
                    .noDependents("obj")
                    .andNot(seinHead)
                    .withDependent("(nsubj|expl).*")
                    .and(withoutClauseBetween("Passive")),
                N.withDependent("aux", or(
                    N.lemma("haben")
                        .withHead(NodePattern.not(seinHead))
                        .andOptionally(N.pos("VER:.*PRÄ.*").withHead(
                            ROOT.pos("VER:INF:(SFT|NON)").andOr(
                                N.withDependent("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis",
                                    CommonPatterns.possiblySkipDown("aux:pass", N.pos("VER.*PRÄ.*"))),
                                CommonPatterns.lastWord.noDependents("advcl", N.beforeHead())
                            )
                                .andNot(withPastActionMarkers)
                                .markAs("ZuInfinitive")
                        )),
                    N.lemma("sein").withHead(seinHead)
                ).noDependents("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|advmod").markAs("Perfect"))
                    .andNot(N.form("brauchen|sehen|hören|können|dürfen|wollen|sollen|müssen|lassen").withDependent("xcomp"))
                    .noForm("fragen")
                    .andOr(
                        N.noPos("VER:AUX:.*"), // not an auxiliary
                        not(N.sameWordAs("Perfect"))
                    )
                    .noDependents("aux", N.pos("VER:MOD.*"))
                    .andNot(N.pos(".*INF.*").noLemma("aufwachsen").withDependent("aux", N.lemma("sein")))
                    .noDependents("obl", N.form("Zeit").withOnlyDependents(
                        N.withHeadRelation("det").pos("ART:IND.*")
                    ))
                    .and(withoutClauseBetween("Perfect"))
            )
                .andNot(N.directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE))
                .andNot(WordSeparation.withBitte)
                .andNot(Capitalization.withDependentAm)
                .andNot(NodePattern.N.pos(".*PA2.*").noPos("PA2:(NOM|AKK|DAT|GEN).*"))
                .andNot(NodePattern.N.form(".+er").pos(".*PA2.*"))
    ).and((node, match) -> {
      // Set only through the haben-auxiliary branch whose head is a root infinitive not
      // accompanied by past-action markers.
      boolean zuInfinitive = match.findMarkedNode("ZuInfinitive") != null;
      // The first marked node found decides the message, in the order Future, ModalVerb, Passive,
      // Subjunctive, FiniteVerb, Infinitive, ZuInfinitive; the fallback covers "Perfect".
      String message = match.findMarkedNode("Future") != null ? "Das Futur wird mit dem Infinitiv des Verbs gebildet" :
          (match.findMarkedNode("ModalVerb") != null) ? "Bei Modalverben wird der Infinitiv verwendet" :
              (match.findMarkedNode("Passive") != null) ? "Das Passiv wird mit dem Partizip II des Verbs gebildet" :
                  (match.findMarkedNode("Subjunctive") != null) ? "Mit dem Infinitiv kann der Konjunktiv von „sein“ nicht verwendet werden" :
                      (match.findMarkedNode("FiniteVerb") != null) ? REDUNDANT_AUX :
                          (match.findMarkedNode("Infinitive") != null) ? "Hier ist der Infinitiv zu erwarten" :
                              zuInfinitive ? "Meinten Sie die Form für erledigt (Perfekt) oder noch ausstehend (zu + Infinitiv)?" :
                                  "Das Perfekt wird mit dem Partizip II des Verbs gebildet";
      // Stays null if FiniteVerb is set, so the later branches always assign it before it is used.
      NodeCorrector resultCorrector = null;
      Node finiteVerb = match.findMarkedNode("FiniteVerb"),
          subjunctive = match.findMarkedNode("Subjunctive");
      // Without a FiniteVerb, the node itself is re-inflected to the form the construction needs.
      if (finiteVerb == null) {
        // Infinitive for future, modal, subjunctive and "zu" constructions; otherwise a
        // predicative participle, keeping the verbal variant when the node already has a PA2...VER
        // reading.
        String posReplacement =
            (match.findMarkedNode("Future") != null || match.findMarkedNode("ModalVerb") != null || match.findMarkedNode("Subjunctive") != null || match.findMarkedNode("Infinitive") != null) ?
                "VER.*:INF.*" : (
                node.hasPos("PA2.*VER") ? "PA2:PRD:GRU:VER.*" :
                    node.hasPos("PA2.*") ? "PA2:PRD.*" :
                        "VER:.*PA2.*");
        List<String> inflectList = node.tree().treeSupport().inflectNode(node, "(VER|PA2):.*", posReplacement);
        // No inflected form means no correction can be offered, so the lambda returns null instead
        // of a match.
        if (inflectList.isEmpty())
          return null;
        resultCorrector = NodeCorrector.replace(node, inflectList);
        // With a subjunctive "sein" auxiliary, the "wär"-form is also turned into a "würd"-form,
        // e.g. "wären" into "würden", alongside the infinitive.
        if (subjunctive != null) {
          resultCorrector = resultCorrector.join(NodeCorrector.regexReplace(subjunctive, "wär(.+)", "würd$1"));
        }
      }
      // A "sein" auxiliary with a direct object: the node's verb moves into the auxiliary's slot
      // with the auxiliary's person, number and tense, and the node is removed.
      if (finiteVerb != null) {
        // Example: an auxiliary tagged VER:3:SIN:PRÄ gives person 3, SIN, PRÄ and the target
        // pattern "VER:3:SIN:PRÄ.*"; a tag without 1 or 2 defaults to 3, without SIN to PLU,
        // without PRÄ to PRT.
        String person = (finiteVerb.hasPos(".*1.*")) ? "1" : (finiteVerb.hasPos(".*2.*")) ? "2" : "3",
            number = (finiteVerb.hasPos(".*SIN.*")) ? "SIN" : "PLU",
            tense = (finiteVerb.hasPos(".*PRÄ.*")) ? "PRÄ" : "PRT";
        List<String> inflect = node.tree().treeSupport().inflectNode(node, "VER:.*", "VER:" + person + ":" + number + ":" + tense + ".*");
        // When no agreeing form exists, the match is still reported, carrying the message but no
        // corrector.
        if (inflect.isEmpty())
          return match.withMessage(message);
        // Only the first inflected form is used, unlike the participle branch, which passes the
        // whole list.
        String replacement = inflect.get(0);
        resultCorrector = NodeCorrector.replace(finiteVerb, replacement).join(NodeCorrector.removeNode(node));
      }
      // The "zu" reading adds a second corrector beside the participle one, so both readings are
      // offered.
      if (zuInfinitive) {
        // Strips everything after a leading separable prefix; example: "aufräumen" matches "auf"
        // followed by at least three characters, so the prefix is "auf" and the stem "räumen".
        String prefix = node.lowForm().replaceFirst("(r?(ab|an|auf|aus(einander)?|unter)|bei|da(bei)?|dar(an|zwischen)?|ein|empor|ent(gegen|lang|zwei)?|fehl|fern|fest|fort|frei|gegenüber|gleich|heim|her(ab|an|auf|aus|bei|ein|um|unter|vor|über)?|hin(ab|auf|aus|ein|terher|unter|weg|zu)?|hoch|los|mit|nach|nebenher|nieder|statt|vor(an|aus|bei|weg|über)?|weg|weiter|zu(recht|rück|sammen)?).{3,}", "$1");
        String verbStem = node.lowForm().substring(prefix.length());
        // With a separable prefix the "zu" goes inside, "aufräumen" becoming "aufzuräumen"; forms
        // starting with "durch", "über", "um", "unter", "voll", "wider", "hinter" or "ent" and
        // forms without such a prefix get a separate "zu ", e.g. "zu machen".
        String replacement = (
            node.hasForm("(r?(ab|an|auf|aus(einander)?|unter)|bei|da(bei)?|dar(an|zwischen)?|ein|empor|ent(gegen|lang|zwei)?|fehl|fern|fest|fort|frei|gegenüber|gleich|heim|her(ab|an|auf|aus|bei|ein|um|unter|vor|über)?|hin(ab|auf|aus|ein|terher|unter|weg|zu)?|hoch|los|mit|nach|nebenher|nieder|statt|vor(an|aus|bei|weg|über)?|weg|weiter|zu(recht|rück|sammen)?).*") && !node.hasForm("(durch|über|um|unter|voll|wider|hinter|ent).+") ?
            prefix + "zu" + verbStem : "zu " + node.form()
        );

        // Replaces the node's whole form; resultCorrector, if non-null, is the alternative
        // participle replacement.
        NodeCorrector secondCorrector = NodeCorrector.replace(node, replacement);
        return match.withCorrector(resultCorrector).withCorrector(secondCorrector).withMessage(message);
      }
      return match.withCorrector(resultCorrector).withMessage(message);
    });
  }

  /**
   * Replaces a participle of a modal or "brauchen" that governs an infinitive under a "haben"
   * auxiliary by its infinitive (the substitute infinitive).
   */
  private static NodePattern substituteInfinitive() {
    return N.form("ge(konnt|könnt|durft|dürft|wollt|sollt|mocht|möcht|musst|müsst|braucht)").withDependent("aux", N.lemma("haben"))
        .withDependent("xcomp", N.pos(".*INF.*"))
        .and((node, match) -> {
          // Prefers a lemma reading that does not itself start with "ge", since the lemma is the
          // infinitive.
          String replacement = node.lemmaReadings().stream()
              .filter(l -> !l.startsWith("ge"))
              .findFirst()
              .orElse(null);
          // Fallback regex when no such lemma exists: "gewollt" gives "wollen".
          if (replacement == null) replacement = node.form().replaceAll("ge(.+)t", "$1en");
          return match.withCorrector(NodeCorrector.replace(node, replacement));
        })
        .message("Nach einem Infinitiv erfordern einige Verben statt des Partizips den Infinitiv");
  }

  /**
   * Groups fixed confusions of verb forms: strong versus weak "hängen", the inseparable verbs
   * "überleben", "handhaben" and transitive "übertreten", "sich entschließen zu" with a thing, and
   * the incompleteImperative check.
   */
  private static NodePattern incorrectVerbChoice() {
    // Limits the "hängen" checks to verbs heading a clause or the root.
    NodePattern clauseLike = N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root");
    // Transitive or passive use needs weak forms ("aufgehangen" becomes "aufgehängt", "hingen"
    // becomes "hängten"); intransitive use needs strong forms ("gehängt" becomes "gehangen").
    NodePattern haengen = or(
        clauseLike.andOr(
                N.form("((ab|auf)?ge|be)hangen")
                    .correct(NodeCorrector.regexReplace("(?i)(.+)hangen", "$1hängt")),
                N.form("(be)?hing(en|s?t)?")
                    .correct(NodeCorrector.regexReplace("(?i)(be)?hinge?(.*)", "$1hängte$2"))
            )
            // transitive or passive use
            .andOr(
                N.withDependent("obj"),
                N.withDependent("aux:pass", N.lemma("werden"))
            )
            .message("„Hängen“ ist ein schwaches Verb wenn transitiv mit " +
                "Formen „hängte“, „gehängt“"),
        clauseLike.andOr(
                N.form("((ab|auf)?ge|be)hängt")
                    .correct(NodeCorrector.regexReplace("(?i)(.+)hängt", "$1hangen")),
                N.form("(be)?hängte(n|s?t)?")
                    .correct(NodeCorrector.regexReplace("(?i)(be)?hängte", "$1hing"))
                    .correct(NodeCorrector.regexReplace("(?i)(be)?hängte(.+)", "$1hinge$2"))
            )
            // intransitive use only
            .andNot(CommonPatterns.possiblyConj(N.withDependent("obj|aux:pass")))
            .message("„Hängen“ ist ein starkes Verb wenn intransitiv mit " +
                "Formen „hing“, „gehangen“")
    );
    // "übergelebt" drops the inner "ge" to give "überlebt"; "überzuleben" becomes "zu überleben".
    NodePattern ueberleben = or(
        N.form("übergelebt(e[rmns]?)?")
            .correct(NodeCorrector.regexReplace("(über)ge(lebt)(e[rmns]?)?", "$1$2$3")),
        N.form("überzuleben").correct(NodeCorrector.replace("zu überleben"))
    ).message("„Überleben“ ist ein untrennbares Verb");
    // "handgehabt" moves the "ge" to the front, giving "gehandhabt".
    NodePattern handhaben = or(
        N.form("handgehabt(e[rmns]?)?")
            .correct(NodeCorrector.regexReplace("(hand)ge(habt)(e[rmns]?)?", "ge$1$2$3")),
        N.form("handzuhaben").correct(NodeCorrector.replace("zu handhaben"))
    ).message("„Handhaben“ ist ein untrennbares Verb");
    // With a direct object "übertreten" is inseparable, so a split particle "über" is glued onto
    // "treten" and removed, and "übergetreten" becomes "übertreten"; without an object and with an
    // auxiliary, "übertreten" becomes "übergetreten".
    NodePattern uebertreten = or(
        or(
            N.lemma("treten")
                .withDependent("compound:prt", N.form("über").markAs("Prt"))
                .and((verb, match) -> {
                  return match.withCorrector(
                      NodeCorrector.replace(verb, "über" + verb.lowForm())
                          .join(NodeCorrector.removeNode(match.getMarkedNode("Prt")))
                  );
                }),
            N.form("übergetreten").correct(NodeCorrector.replace("übertreten"))
        )
            .withDependent("obj")
            .message("„Übertreten“ ist ein untrennbares Verb wenn transitiv"),
        N.form("übertreten")
            .withDependent("aux(:pass)?")
            .noDependents("obj")
            .correct(NodeCorrector.replace("übergetreten"))
            .message("„Übertreten“ ist ein trennbares Verb wenn intransitiv")
    );
    // "entschließen zu" with a noun phrase that is neither a "-heit"/"-keit"/"-ung" noun nor
    // infinitive: offers "entscheiden für" with the phrase re-declined.
    NodePattern entscheidenEntschliessen = N.lemma("entschließen")
        .withDependent("obl",
            N.noPos(".*INF*").noForm(".+([hk]eit|ung)").withDependent("case", N.form("zu").markAs("Prep"))
                .markAs("Obl")
        ).and((node, match) -> {
          Node prep = match.getMarkedNode("Prep");
          // Changes the verb's lemma to "entscheiden" and the preposition "zu" to "für" in one
          // joined corrector.
          NodeCorrector resultCorrector = ChangeLemma.to("entscheiden").corrector(node)
              .join(NodeCorrector.replace(prep, "für"));
          Node obl = match.getMarkedNode("Obl");
          AgreementSet oblSet = AgreementSet.create(obl);
          // The phrase is re-inflected only when agreement leaves exactly one gender; otherwise
          // the lambda returns null and the match is dropped.
          if (oblSet != null && oblSet.calcPossibleGenders().size() == 1) {
            AgreementSet.Gender gender = oblSet.calcPossibleGenders().stream().findFirst().orElse(AgreementSet.Gender.ALG);
            // The number comes from the agreement restriction if present, else from the head
            // noun's plural tag, defaulting to singular.
            AgreementSet.Number number = oblSet.numberRestriction != null ? oblSet.numberRestriction :
                (obl.hasPos(".*PLU.*") ? AgreementSet.Number.PLU : AgreementSet.Number.SIN);
            // Accusative, third person, with the adjective declination derived from the phrase
            // head, since "für" governs the accusative.
            AgreementSet.InflectedForm form = new AgreementSet.InflectedForm(
                gender, number, Case.AKK, AdjDeclination.fromNPHead(obl), AgreementSet.Person.P3);
            // One corrector per node that must change; they are joined with the lemma and
            // preposition change into a single correction.
            Map<Node, NodeCorrector> oblCorrectors = oblSet.imposeFeatures(form, true);
            return match.withCorrector(resultCorrector.join(NodeCorrector.joinAll(oblCorrectors.values())));
          }
          return null;
        }).message("„Sich entschließen“ bezieht sich nur auf Sachverhalte und nicht auf Sachen oder Personen");
    return or(
        haengen,
        uebertreten,
        ueberleben,
        handhaben,
        entscheidenEntschliessen,
        incompleteImperative()
    );
  }

  /**
   * Makes a subjectless verb coordinated with an imperative agree with it: it is inflected to the
   * head's imperative number when it lacks that reading.
   */
  private static NodePattern incongruentConjVerb() {
    // Shared by the conjunct, its head and every other conjunct of the head, so only chains of
    // subjectless verbs match.
    NodePattern noSubjFinite = N.noDependents("nsubj(:pass)?|expl|aux(:pass)?|cop");
    // Example: in a chain headed by an imperative tagged only IMP:PLU, a conjunct tagged IMP:SIN
    // but not IMP:PLU is inflected to VER:IMP:PLU.
    return noSubjFinite.pos("VER:(IMP|1:SIN|INF).*")
        .onlyPos("VER.*").noPos(".*AUX.*")
        .withHead("conj", noSubjFinite
            .withHeadRelation("root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
            .noHeadRelation("xcomp")
            .noDependents("conj", not(noSubjFinite))
            .pos("VER:IMP.*").noPos(".*(PA2|SUB|AUX|INF).*")
            .markAs("ConjHead")
        )
        .andNot(GermanTreePatterns.headInQuotes)
        .andOr(
            N.noPos("VER:IMP:SIN.*").and(markedNodeMatches("ConjHead", N.pos("VER:IMP:SIN.*")))
                .correct(NodeCorrector.inflect("VER:.*", "VER:IMP:SIN.*")),
            N.noPos("VER:IMP:PLU.*").and(markedNodeMatches("ConjHead", N.pos("VER:IMP:PLU.*")))
                .correct(NodeCorrector.inflect("VER:.*", "VER:IMP:PLU.*"))
        )
        .message("Die Verbform scheint dem Kontext nicht zu passen");
  }

  /**
   * Detects a verb in imperative position written in a non-imperative form, such as a 1st or 2nd
   * person singular present or an untagged word, and offers imperative forms.
   */
  private static NodePattern incompleteImperative() {
    final String imperative = "VER:IMP.*", infinitive = "VER:INF:.*";
    // Untagged words qualify only without any NER label.
    NodePattern suspiciousPos = or(
        N.onlyPos("VER:1:SIN:PRÄ.*"),
        N.noPos().noLabel(".*"),
        N.pos("VER:2:SIN:PRÄ.*")
    );
    // An optional reflexive object marked "Obj"; its number later selects the imperative number.
    NodePattern optionalObj = N.withOptionalDependent("i?obj", N.pos("PRO:REF.*").markAs("Obj"));
    // Imperative positions: root at the start or after "bitte", conjunct of an infinitive root or
    // of an imperative, conjunct of a parataxis, or a parataxis not introduced by a question word.
    return or(
            ROOT.andOr(CommonPatterns.firstToken,
                N.directlyAfter(CommonPatterns.skipBack(N.withHeadRelation("iobj"), N.form("bitte")))
              )
              .and(optionalObj),
            N.withHead("conj", or(
                N.pos(infinitive).noDependents("aux(:pass)?|cop").and(ROOT),
                N.onlyPos("VER:IMP.*").noDependents("nsubj").markAs("ImpConjHead")
            ).and(optionalObj)),
            N.withHead("conj", optionalObj.withHeadRelation("parataxis").noDependents("dep"))
                .withOnlyDependents(or(
                    N.afterHead(), PUNCT
                )),
            N.withHead("parataxis", optionalObj)
                // avoid indirect question like "ich frage mich, wann du kommst"
                .andNot(N.directlyAfter(N.form("(wer|wen|wem|wann|wie|wo(hin|her)?|welch)")))
        )
        .and(suspiciousPos)
        // skip forms starting with a separable prefix
        .noForm("(r?(ab|an|auf|aus(einander)?|unter)|bei|da(bei)?|dar(an|zwischen)?|ein|empor|ent(gegen|lang|zwei)?|fehl|fern|fest|fort|frei|gegenüber|gleich|heim|her(ab|an|auf|aus|bei|ein|um|unter|vor|über)?|hin(ab|auf|aus|ein|terher|unter|weg|zu)?|hoch|los|mit|nach|nebenher|nieder|statt|vor(an|aus|bei|weg|über)?|weg|weiter|zu(recht|rück|sammen)?).+")
        .noPos("(VER:IMP|SUB).*")
        .andNot(N.form("Kotest").noDependents())
        .andNot(N.directlyBefore(N.onlyPos("VER.*").noPos(".*INF.*")))
        .noDependents("nsubj|flat|compound|appos|amod")
        .andNot(N.directlyBefore(N.form("[+/-]")))
        .andNot(CommonPatterns.upperCase)
        .andNot(CommonPatterns.lowercasedHasPos(imperative))
        .and((node, match) -> {
      List<NodeCorrector> correctors = new ArrayList<>();
      Node obj = match.findMarkedNode("Obj");
      Node impConjHead = match.findMarkedNode("ImpConjHead");
      // Conjoined verbs that are also suspicious or imperative, so they are inflected together
      // with the node.
      List<Node> impConjDepList = node.findDependents("conj").stream().filter(dep -> suspiciousPos.matches(dep) || dep.hasPos(imperative)).toList();
      // "en" is tried before "n"; the first ending whose result tags as an infinitive decides, and
      // no ending after it is tried.
      for (String ending : new String[] {"en", "n"}) {
        // A form ending in "st" loses those two letters first; example: "Kommst" gives "Kommen".
        String newVerb = node.form().matches(".+st") ?
            StringTools.uppercaseFirstChar(node.form().substring(0, node.form().length() - 2) + ending) :
            StringTools.uppercaseFirstChar(node.form() + ending);
        if (node.tree().treeSupport()
            .tagToken(newVerb).hasPos(infinitive))
        {
          // SIN when the reflexive object is tagged .*SIN:ALG:2:B or the conjunct head is a 1st
          // singular present or singular imperative; PLU when the object or an imperative head is
          // plural.
          AgreementSet.Number number = (obj != null && obj.hasPos(".*SIN:ALG:2:B") || impConjHead != null && impConjHead.hasPos("VER:(1:SIN:PRÄ|IMP:SIN).*")) ? AgreementSet.Number.SIN :
              (obj != null && obj.hasPos(".*PLU.*") || impConjHead != null && impConjHead.hasPos("VER:IMP:PLU.*")) ? AgreementSet.Number.PLU : null;
          // With no evidence for either number, both plural and singular imperatives are offered.
          List<AgreementSet.Number> numList = (number != null) ? List.of(number) : List.of(AgreementSet.Number.PLU, AgreementSet.Number.SIN);
          for (AgreementSet.Number num : numList) {
            String imperativePos = "VER:IMP:" + num.name() + ":.*";
            // One joined corrector per number, covering the node and every collected conjunct, so
            // each suggestion keeps the coordination consistent.
            NodeCorrector corrector = NodeCorrector.inflect(node, "VER.*", imperativePos);
            for (Node impConjDep : impConjDepList) {
              corrector = corrector.join(NodeCorrector.inflect(impConjDep, "VER.*", imperativePos));
            }
            correctors.add(corrector);
          }
          return match.withCorrectors(correctors);
        }
      }
      // No ending produced a recognized infinitive, so no match is reported.
      return null;
    }).message("Meinten Sie die Imperativform?");
  }

  /**
   * Fixes "worden"/"worde" used as a finite passive auxiliary: after a modal it becomes "werden",
   * otherwise "worden" becomes "wurden" and "worde" becomes "wurde".
   */
  private static NodePattern wordeWurde() {
    // The modal branch skips heads with another "sein" auxiliary or copula, the "wurden" branch
    // skips heads with any other auxiliary or copula, and both require a subject.
    return or(
        N.form("worden").markAs("Worden").withHead(
            "aux:pass",
            or(
                CommonPatterns.possiblyConj(N.withDependent("aux", N.pos(".*MOD.*")))
                    .and(markedNodeMatches("Worden", SpellingRules.typoReplacement("werden")))
                    .andNot(CommonPatterns.possiblyConj(N.withDependent("aux(:pass)?|cop", not(N.alreadyMarkedAs("Worden")).lemma("sein")))),
                markedNodeMatches("Worden", SpellingRules.typoRegexReplacement("worde(n)?", "wurde$1"))
                    .andNot(CommonPatterns.possiblyConj(
                        N.withDependent("aux(:pass)?|cop", not(N.alreadyMarkedAs("Worden")))
                    ))
            )
                .noDependents("conj", N.withDependent("aux(:pass)?|cop"))
                .and(CommonPatterns.possiblyConj(
                    N.withDependent("nsubj(:pass)?")
                ))
        ),
        N.form("worde").withHeadRelation("aux(:pass)?")
            .and(SpellingRules.typoRegexReplacement("worde(n)?", "wurde$1"))
    );
  }
}
