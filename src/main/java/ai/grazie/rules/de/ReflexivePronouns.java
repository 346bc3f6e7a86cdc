/*
 * Builds one German grammar rule from three alternative dependency-tree patterns. The first flags
 * a verb that needs an accusative reflexive pronoun when the pronoun is missing, misplaced or
 * given in dative form, and inserts it at a computed position. The second flags a reflexive
 * pronoun that is the object of a verb not listed as reflexive, and deletes it. The third replaces
 * "dich" with "sich" when the subject is "man". The patterns pass nodes to later checks by marking
 * them ("ReflexiveVerb", "Subject", "Subj", "Auxiliary", "MisplacedReflexive",
 * "WrongFormReflexive"), so a check must run after the step that marks the node it reads.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;
import java.util.Map;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.common.CommonPatterns.ellipsis;
import static ai.grazie.rules.common.CommonPatterns.firstWord;
import static ai.grazie.rules.common.CommonPatterns.lastWord;
import static ai.grazie.rules.common.CommonPatterns.lowercasedHasPos;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipUp;
import static ai.grazie.rules.common.CommonPatterns.severalDependents;
import static ai.grazie.rules.de.Case.mayHaveArg;
import static ai.grazie.rules.de.GermanTreePatterns.anyQuotation;
import static ai.grazie.rules.de.GermanTreePatterns.firstInPhraseAfterCommasOrConj;
import static ai.grazie.rules.de.GermanTreePatterns.whPhrase;
import static ai.grazie.rules.de.SemanticRules.animate;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Stateless holder of pattern constants and builders; every member is static, and only the rule
 * factory and a few patterns are visible outside the class.
 */
@SuppressWarnings("HardcodeForNonConstant")
class ReflexivePronouns {
    /**
     * The regex covers sich, mich, dich, uns and euch, and accepts a node only if it has no
     * dependents.
     */
    static final NodePattern accReflexivPronomen = N.form("[smd]ich|uns|euch").noDependents();
    /**
     * Shares sich, uns and euch with the accusative set; only mir and dir tell a dative pronoun
     * apart.
     */
    static final NodePattern datReflexivPronomen = N.form("sich|[md]ir|uns|euch").noDependents();
    /**
     * Unlike the two patterns above, this one puts no limit on dependents.
     */
    static final NodePattern anyReflexivePronoun = N.form("[smd]ich|uns|euch|[md]ir");

    /**
     * Runs on a reflexive pronoun that has already been found and reads the verb marked
     * "ReflexiveVerb". It returns the match when the pronoun counts as correctly placed and null
     * when it counts as misplaced.
     */
    private static final NodePattern reflexiveInExpectedPosition = NodePattern.custom((foundReflexive, match) -> {
        Node verb = match.getMarkedNode("ReflexiveVerb");

        // A "denn" mark is ignored; any other mark dependent makes the verb count as heading a
        // dependent clause.
        List<Node> markDeps = verb.findDependents("mark").stream().filter(mark -> !mark.lowForm().equals("denn")).toList();
        boolean depClause = !markDeps.isEmpty();

        // For coordinated or xcomp verbs, adverbial clauses with no mark or with several marks,
        // and verbs with a clausal subject, placement is not checked, so any pronoun found there
        // is accepted.
        if (verb.hasHeadRelation("conj|xcomp")
                || (verb.hasHeadRelation("advcl") && (!depClause || markDeps.size() > 1))
                || verb.hasDependent("csubj.*")) {
            return match;
        }

        Node subj = match.getMarkedNode("Subject");
        Node aux = match.findMarkedNode("Auxiliary");
        // The expected slot is the node right after the anchor that getReflexivePosition returns.
        Node shouldBeReflexive = getReflexivePosition(verb, subj, aux).nextNode();
        // In a dependent clause or a verb group with an auxiliary, if the expected slot is the
        // start of the subject phrase, the pronoun may sit on either side of the subject, so any
        // position is accepted.
        var subjReflScramble = (depClause || aux != null) && shouldBeReflexive == subj.phraseStart();
        return shouldBeReflexive == foundReflexive || subjReflScramble ? match : null;
    });

    /**
     * Its lemma pattern is the first and unconditional alternative of reflexiveVerb.
     */
    private static final WordSet accVerb = WordSet.loadResource("de/reflexiv_acc_verben.txt");

    /**
     * Used to drop "handeln" readings where "sich" is already the subject or object.
     */
    private static final NodePattern withDependentSich = N.withDependent("nsubj|obj", N.form("sich"));
    /**
     * Maps a subject to its accusative reflexive. Any subject not in the map, such as "er" or a
     * noun, falls back to "sich" through getOrDefault. For example, "du" gives "dich" and "er"
     * gives "sich".
     */
    private static final Map<String, String> p12Reflexives = Map.of("ich", "mich",
            "du", "dich", "wir", "uns", "ihr", "euch", "man", "sich");

    /**
     * Depends on a node marked "Subj". "Ich wasche mich" passes because "ich" maps to "mich",
     * while "Ich wasche dich" fails, so a non-agreeing pronoun is never treated as a reflexive.
     */
    static final NodePattern subjectReflexiveMatch = NodePattern.custom(
            (form, match) -> form.lowForm().equals(p12Reflexives.getOrDefault(match.getMarkedNode("Subj").lowForm(), "sich")) ? match : null);
    /**
     * Verbs counted as reflexive. Most entries come with context conditions; for example,
     * "handeln" counts only with the subject "es" plus an "um" phrase or "worum"/"darum", and
     * "treffen" only with "mit" plus an animate dative or with a plural subject.
     */
    static final NodePattern reflexiveVerb = NodePattern.or(
            accVerb.lemmaPattern,
            N.lemma("integrieren").withDependent("obl", N.withDependent("case", N.form("in"))),
            N.lemma("handeln").withDependent("nsubj", N.form("es"))
                    .andOr(
                            N.withDependent("obl", N.withDependent("case", N.form("um").andNot(withDependentSich))),
                            N.withDependent("obj|advmod", N.form("(wo|da)rum"))
                    )
                    .andNot(withDependentSich),
            N.lemma("interessieren|wenden").withDependent("obl", N.withDependent("case", N.form("an"))),
            N.lemma("treffen").andOr(
                    N.withDependent("obl", animate.pos(".*DAT.*").withDependent("case", N.form("mit"))),
                    N.withDependent("nsubj", N.onlyPos(".*PLU.*")).noDependents("obj").noDependents("obl", N.withDependent("case", N.form("auf")))
            ),
            N.lemma("einsetzen|entscheiden").noDependents("ccomp", N.withDependent("mark", N.form("dass"))).withDependent("obl|nmod", N.pos(".*AKK.*").withDependent("case", N.form("für"))),
            N.lemma("fürchten").noDependents("obj").noDependents("xcomp", N.withDependent("mark", N.form("zu")))
                    .noDependents("obl", N.pos(".*AKK.*").withDependent("case", N.form("um"))).noDependents("ccomp"),
            N.lemma("fühlen").withDependent("advmod|obj|xcomp", N.pos("ADJ:PRD.*")),
            N.lemma("wiegen").andOr(
                    N.pos(".*PRÄ.*"),
                    N.form("wiegte[nt]?|gewiegt")
            ),
            N.lemma("irren").noDependents("obl", N.withDependent("case", N.form("durch|von|nach|(ü|ue)ber"))), // irrte sich im Hotel
            N.lemma("ändern").noDependents("obj").noDependents("mark", N.form("zu"))
                    .andNot(severalDependents("[cn]subj")),
            N.lemma("nennen").noDependents("xcomp"),
            N.lemma("verteidigen").noDependents("obl", N.withDependent("case", N.form("f(ü|ue)r"))),
            N.lemma("umziehen")
                    .andOr(ROOT.noDependents("aux"),
                            N.withHeadRelation("parataxis"),
                            N.form("umzogen")).noDependents("obl"),
            N.lemma("verkrachen|einigen").pos(".*:PLU:.*"),
            N.lemma("wundern").noDependents("expl"),
            N.lemma("begrüßen").noDependents("expl").noDependents("mark"),
            N.lemma("befinden").withDependent("obl", N.withDependent("case", N.form("i[nm]"))),
            N.lemma("erinnern").withDependent("nsubj").noDependents("ob[jl]")
                    .andOr(ROOT.withDependent("ccomp"), N.withDependent("advmod", N.pos("ADJ:PRD:GRU")))
    );

    /**
     * Finds a reflexive verb in a complete sentence and finds its subject by one of several tree
     * routes. It then excludes constructions that need no pronoun, such as passives, copulas, a
     * filled accusative object or "lassen" infinitives, and finally builds an insertion corrector
     * plus any removal of a misplaced or dative pronoun.
     */
    private static NodePattern trueReflexive() {
        // Objects that count as filling the accusative slot: untagged nodes, accusative nodes, or
        // pronouns with no case tag.
        NodePattern akkOrNoPos = or(
                N.noPos(),
                N.pos(".*AKK.*"),
                N.pos("PRO:.*").noPos(".*(NOM|AKK|GEN|DAT).*")
        );

        // Only sentences closed by ".", "?" or "!" are checked; sentences starting with a dash, or
        // with an ellipsis anywhere but at the end, are skipped as fragments.
        NodePattern completeSentence = N.inPhrase(ROOT.withDependent("punct", N.form(".*[.?!].*")))
                .andNot(N.inPhrase(ROOT.withDependent("punct", firstWord.form("-"))))
                .noDependents("punct", ellipsis.andNot(lastWord))
                .andNot(N.directlyBefore(ellipsis.andNot(lastWord)));

        // An anchor glued to a following non-punctuation token needs a trailing space in the
        // insertion so the pronoun does not merge with that token.
        NodePattern noSpaceAfter = N.noSpaceAfter().directlyBefore(not(PUNCT));

        // Order matters: "Subject" and "Auxiliary" are marked before
        // missingOrMisplacedReflexiveDependent marks "Subj" and "MisplacedReflexive", and the
        // final lambda reads all of them.
        return reflexiveVerb.markAs("ReflexiveVerb")
                .and(completeSentence)
                .andOr(
                        N.withDependent("[nc]subj(:pass)?", N.markAs("Subject")),
                        // Du gehst und wäscht -> Du gehst und wäscht dich
                        N.withHead("conj|xcomp", N.withDependent("nsubj.*", N.markAs("Subject"))).noMatchUntil("Subject", anyQuotation),
                        N.withHead("conj", possiblySkipUp("xcomp", possiblySkipUp("obj", N.withHead("conj", N.withDependent("nsubj.*", N.markAs("Subject")))))).directlyAfter(N.form("zu")),
                        N.withHead("xcomp", possiblySkipUp("obj", possiblySkipUp("conj", N.withDependent("nsubj.*", N.markAs("Subject"))))).andNot(N.directlyBeforeHead()),
                        N.withHead("acl", N.withHead("obj", N.withDependent("nsubj.*", N.markAs("Subject")))).noDependents("obl", N.pos("PRO:REF.*"))
                )
                .andOptionally(N.withDependent("aux", N.markAs("Auxiliary")))
                // Particle verbs may not need the reflexive pronoun
                .noDependents("compound:prt|dep")
                .and(missingOrMisplacedReflexiveDependent("obj|expl:pv|obl"))
                .andNot(N.withHead("conj", N.withDependent("obj|expl:pv|obl", accReflexivPronomen)))
                .andNot(N.pos("PA1.*").withHead("xcomp", N.lemma("werden")))
                .andNot(N.withDependent("mark", N.form("zu").directlyBeforeHead()).withDependent("cop|aux", N.lemma("sein")))
                .andNot(N.withHeadRelation("acl").withDependent("nsubj", N.pos("ART:DEF.*").and(firstInPhraseAfterCommasOrConj)).noDependents("expl:pv"))
                .andOr(N.withDependent("xcomp|iobj", missingOrMisplacedReflexiveDependent("nsubj|obj")), N.noDependents("xcomp|iobj"))
                // For an xcomp verb, the head must not already have a correctly placed reflexive pronoun
                .andOr(
                        N.withHead("xcomp", missingOrMisplacedReflexiveDependent(".*")),
                        not(N.withHeadRelation("xcomp"))
                )
                // Reflexive pronoun should be inside lassen clause
                .andOr(
                        N.pos("VER:INF.*").withHead("xcomp", N.lemma("lassen").and(missingOrMisplacedReflexiveDependent(".*"))),
                        not(N.pos("VER:INF.*").withHead("xcomp", N.lemma("lassen")))
                )
                .andNot(possiblyConj(
                        or(N.withDependent("nsubj:pass|aux:pass"),
                                N.withDependent("cop", N.lemma("sein")),
                                N.withDependent("obl", N.withDependent("nummod").noDependents("case")),
                                N.withDependent("obj", akkOrNoPos.andNot(accReflexivPronomen)).andNot(not(reflexiveVerb).withHeadRelation("xcomp")),
                                N.withDependent("expl", N.form("es")).withDependent("nsubj"),
                                N.pos("VER:INF.*").withDependent("nsubj", akkOrNoPos).noDependents("obj|obl|ccomp"),
                                N.withDependent("ccomp|acl", N.noDependents("mark", N.form("dass|daß"))),
                                N.withDependent("nsubj.*|i?obj|obl", N.afterHead().withDependent("acl")),
                                N.withHead("parataxis", N.withDependent("punct", anyQuotation)),
                                N.pos("PA2.*").andOr(N.withDependent("aux", N.lemma("sein")), N.withHeadRelation("xcomp").noDependents("cop|aux.*|nsubj.*")),
                                N.lemma("legen").andOr(
                                        N.noDependents("obl", akkOrNoPos.withDependent("amod", N.form("quer"))),
                                        N.noDependents("compound:prt", N.form("fest|zu|los"))
                                ),
                                N.pos("VER:INF.*").withHead("xcomp", N.lemma("werden|sein"))))
                )
                .andNot(N.directlyBefore(N.noPos()))
                .andNot(N.pos("PA1.*"))
                // A dative form (mir/dir) in place of the reflexive is reported as a wrong form
                .andOptionally(N.withDependent(".*", N.form("[md]ir")
                        .noDependents()
                        .markAs("WrongFormReflexive")
                        .includeIntoReport()))
                .and((verb, match) -> {
                    // Always present, because the andOr above requires one of the subject-marking
                    // alternatives to match.
                    Node subject = match.getMarkedNode("Subject");
                    // Only personal pronouns get a person-specific form; "ich" gives "mich", while
                    // a noun subject such as "Kinder" gives "sich".
                    String reflexive = subject.hasPos(".*PRO:PER.*") ?
                            p12Reflexives.getOrDefault(subject.lowForm(), "sich") : "sich";
                    Node anchor = getReflexivePosition(verb, subject, match.findMarkedNode("Auxiliary"));
                    Node incorrectPlacedReflexive = match.findMarkedNode("MisplacedReflexive");
                    Node wrongFormReflexive = match.findMarkedNode("WrongFormReflexive");
                    // If the anchor is followed by a comma, insert after the comma unless the anchor is itself a reflexive verb
                    anchor = anchor.nextNode() != null && anchor.nextNode().hasForm(",") && !reflexiveVerb.matches(anchor)
                            ? anchor.nextNode()
                            : anchor;
                    // The inserted text always starts with a space; the anchor is moved past a
                    // following comma first, so the pronoun lands after the comma.
                    NodeCorrector resultingCorrector = noSpaceAfter.matches(anchor)
                            ? NodeCorrector.insertAfter(anchor, " " + reflexive + " ")
                            : NodeCorrector.insertAfter(anchor, " " + reflexive);
                    // Removing the old pronoun within the same corrector turns the insertion into
                    // a move; a dative "mir" or "dir" is likewise removed and replaced by the
                    // inserted accusative form.
                    if (incorrectPlacedReflexive != null) resultingCorrector = resultingCorrector.join(NodeCorrector.removeNode(incorrectPlacedReflexive));
                    if (wrongFormReflexive != null) resultingCorrector = resultingCorrector.join(NodeCorrector.removeNode(wrongFormReflexive));
                    var quoted = verb.quotedPresentableText();
                    // Message priority: wrong form first, then wrong position, then missing
                    // pronoun.
                    String message = wrongFormReflexive != null
                            ?  "Falsche Form des Reflexivpronomens von " + quoted + "?"
                            : incorrectPlacedReflexive != null
                            ? "Falsche Stellung des Reflexivpronomens von " + quoted + "?"
                            : "Fehlt ein Reflexivpronomen von " + quoted + "?";
                    return match.withCorrector(resultingCorrector).withMessage(message);
                });
    }

    /**
     * Succeeds when the verb has no accusative reflexive under the given relations. It also
     * succeeds when the verb has one that agrees with the subject but is not in the expected
     * position, and that pronoun is then marked as misplaced. A correctly placed pronoun, or one
     * that does not agree with the subject (such as "dich" with "ich"), makes the pattern fail.
     */
    private static NodePattern missingOrMisplacedReflexiveDependent(String relations) {
        return or(N.noDependents(relations, accReflexivPronomen),
                N.withDependent("nsubj", N.markAs("Subj"))
                        .withDependent(
                                relations,
                                accReflexivPronomen
                                        .andNot(reflexiveInExpectedPosition)
                                        .and(subjectReflexiveMatch)
                                        .markAs("MisplacedReflexive").includeIntoReport()));
    }

    /**
     * Matches a relative or complement clause with no subordinating mark and no auxiliary placed
     * before the verb at a distance; its first position is taken by a relative word.
     */
    private static final NodePattern dependentClauseOrder = N.withHeadRelation("acl|ccomp|csubj.*")
            .noDependents("mark")
            .noDependents("aux", N.beforeHead().andNot(N.directlyBeforeHead()));

    /**
     * Returns the node after which the reflexive belongs. It first moves from a subjectless xcomp
     * or acl verb to its head verb, then handles a coordinated verb, an inverted subject, a
     * clause-initial wh-word, relative word or mark, and finally main-clause auxiliary order.
     */
    @NotNull
    private static Node getReflexivePosition(Node verb, Node subject, @Nullable Node aux) {
        var phraseStartNode = verb.phraseStart();
        // If the head of a subjectless infinitive or acl verb already has a non-reflexive object,
        // the anchor is the first node of the verb's own phrase; otherwise positions are computed
        // from the head verb.
        if (verb.headRelation().equals("xcomp") || verb.headRelation().equals("acl")) {
            if (!verb.hasDependent("nsubj")) {
                var verbHead = verb.head();
                // A missing head leaves verb null, which makes the method return the end of the
                // subject phrase.
                var headObj = verbHead == null ? null : verbHead.findSingleDependent("obj");
                if (headObj != null && !accReflexivPronomen.matches(headObj)) {
                    return phraseStartNode;
                }
                verb = verbHead;
            }
        }
        // For a clausal subject, the verb's expletive dependent, if there is one, serves as the
        // subject anchor.
        if (subject.hasHeadRelation("csubj")) {
            var expl = verb == null ? null : verb.findSingleDependent("expl");
            subject = expl == null ? subject : expl;
        }
        Node subjectEnd = subject.phraseEnd();
        if (verb == null) {
            return subjectEnd;
        }
        var whNode = StreamEx.of(verb.allDependents()).findFirst(n -> whPhrase.matches(n)).orElse(null);
        // Pronoun-like subjects are personal pronouns not also tagged as articles, or a bare
        // "man", "viel" or "vieles"; the reflexive follows these directly, while it may precede a
        // noun subject.
        boolean pronSubj = subject.hasPos("PRO:PER.*") && !subject.hasPos("ART:.*") || N.form("man|vieles?").noDependents().matches(subject);
        // Verb-final means the verb is not the root (or has a wh dependent), has no later
        // dependents other than aux, conj or punct, and has no auxiliary before it.
        boolean verbFinal = (!ROOT.matches(verb) || whNode != null) && N.noDependents(not(N.withHeadRelation("aux|conj|punct")).afterHead()).noDependents("aux", N.beforeHead()).matches(verb);

        // A coordinated verb that shares another verb's subject and has no auxiliary is anchored
        // at its coordinating conjunction, or else at the start of its phrase.
        if (subject.head() != verb && verb.hasHeadRelation("conj") && aux == null) {
            var conj = verb.findSingleDependent("cc");
            return conj == null ? verb.phraseStart() : conj;
        }
        // Inverted order: "Heute fühlst du dich" anchors after the pronoun subject, while "Heute
        // fühlt sich der Mann", with a noun not right after the verb, anchors after the verb.
        if (subject.isAfter(verb)) {
            return subject.phraseStart() != verb.nextNode() && !pronSubj ? verb : subjectEnd;
        }

        // The clause's first position is a wh-word in a verb-final clause, a relative word in an
        // unmarked relative clause, or else the subordinating mark. "weil sich der Mann" anchors
        // after the mark, but "weil du dich" anchors after the pronoun subject.
        var depFirstPosition = (verbFinal && whNode != null) ? whNode : (dependentClauseOrder.matches(verb)
                ? StreamEx.of(verb.allDependents()).findFirst(n -> or(N.lemma("der|wo"),
                N.withDependent("det", or(N.lemma("welch"), N.form("dessen")))).matches(n)).orElse(null)
                : verb.findSingleDependent("mark"));
        if (depFirstPosition != null) {
            return pronSubj ? subjectEnd : depFirstPosition.phraseEnd();
        }
        // Main clause: with no auxiliary, anchor after the subject if the verb is final and after
        // the verb otherwise. With an auxiliary after the verb, anchor after the subject. With an
        // auxiliary before the verb, anchor after a pronoun subject that does not follow the
        // auxiliary, and after the auxiliary otherwise.
        return aux == null ? (verbFinal ? subjectEnd : verb) : aux.isAfter(verb) ? subjectEnd :
                (!aux.isAfter(subject) && pronSubj ? subjectEnd : aux);
    }

    /**
     * Flags an accusative reflexive that is the object of a verb with valence data and a subject.
     * The verb must not be "gefallen", must not take an accusative argument (unless it is
     * "beginnen" or "hoffen"), and must not be an infinitive, an infinitive-with-zu construction,
     * a listed or valence-reflexive verb, or a particle verb. The pronoun must agree with the
     * subject, and the correction replaces it with the empty string.
     */
    private static NodePattern falseReflexive() {
        // The same infinitive tag regex is checked on the verb's lowercased form and on its
        // auxiliaries.
        String inf = "VER:INF:(NON|SFT)";
        return accReflexivPronomen.includeIntoReport()
                .withHead("obj", custom(node -> !GermanValences.get(node).isEmpty()).includeIntoReport()
                        .withDependent("nsubj", N.markAs("Subj"))
                        .noLemma("gefallen").andNot(mayHaveArg("A").noLemma("beginnen|hoffen"))
                        .andNot(lowercasedHasPos(inf))
                        .andNot(N.withDependent("aux", N.pos(inf)))
                        .andNot(N.withDependent("xcomp", or(
                                N.withDependent("mark", N.form("zu").directlyBeforeHead()),
                                N.withDependent("aux", N.directlyAfter(N.form("zu"))),
                                N.pos("VER:EIZ:SFT"))))
                        .andNot(reflexiveVerb).andNot(mayHaveArg("refl")).andNot(mayHaveArg("DRefl"))
                        .noDependents("compound:prt"))
                .and(subjectReflexiveMatch)
                .correct(NodeCorrector.replace(""))
                .message("Dieses Verb ist im Deutschen nicht reflexiv");
    }

    /**
     * Assembles the rule from an id, a title, a description, a reference and a supplier that
     * builds the three-way pattern on demand, plus examples for a missing, a misplaced and a
     * dative reflexive.
     */
    static Rule.PatternRule rule() {
        return new Rule.PatternRule(
                "Grammar.REFLEXIVE_PRONOUN_ISSUES",
                "Falsche Verwendung von Reflexivpronomen",
                "Manche Verben brauchen Reflexivpronomen „sich“, das an einer bestimmten Stelle im Satz und in einer bestimmten Form stehen soll.",
                "https://easy-deutsch.de/pronomen/reflexivpronomen/",
                () -> or(
                        trueReflexive(),
                        falseReflexive(),
                        mismatchedRefl()
                ),
                new Example("Ich mag <b>es,</b> stilvoll zu kleiden.", "Ich mag es, <b>mich</b> stilvoll zu kleiden."),
                new Example("aber du fühlst einsam <b>dich</b>.", "aber du fühlst <b>dich</b> einsam."),
                new Example("Ich mag es, <b>mir</b> stilvoll zu kleiden.", "Ich mag es, <b>mich</b> stilvoll zu kleiden."))
                .honorCrazyParses();
    }

    /**
     * Matches "dich" as the object of a verb whose subject is "man", only when that verb has no
     * object other than this marked "dich", and replaces it with "sich".
     */
    private static NodePattern mismatchedRefl() {
        // With the subject "man", the reflexive pronoun is "sich", not "dich"
        return N.form("dich").markAs("Obj")
                .withHead("obj",
                        N.withDependent("nsubj", N.form("man"))
                                .noDependents("obj", not(N.alreadyMarkedAs("Obj")))
                )
                .message("Meinten Sie „sich“?")
                .correct(NodeCorrector.replace("sich"));
    }
}
