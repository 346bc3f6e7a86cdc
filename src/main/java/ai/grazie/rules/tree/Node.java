package ai.grazie.rules.tree;

import ai.grazie.ner.model.SentenceWithNERAnnotations;
import ai.grazie.rules.util.CharUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.Nullable;
import org.jspecify.annotations.NullMarked;

/**
 * A token of a {@link Tree} together with its place in the dependency structure:
 * its index in the sentence, its head and the relation to it, and its dependents.
 * Nodes are compared by identity.
 */
@NullMarked
public class Node extends Tree.Token {
  /**
   * Reaching this many patterns empties the whole cache.
   */
  private static final int MAX_CACHED_PATTERNS = 10_000;
  /**
   * Shared by all nodes of all trees.
   */
  private static final Map<String, Pattern> ciPatterns = new ConcurrentHashMap<>();

  private final Tree tree;
  /** The position of this node in {@link Tree#nodes()}. */
  public final int index;
  /** The relation to the head, interned by {@link HeadRelations}. */
  public final short headRel;
  /** The index of the head node, or -1 for the root. */
  public final int headIndex;
  /** The direct dependents in text order. The tree fills this list while it's being built. */
  public final List<Node> dependents;

  /**
   * 0 means the flags are not computed yet.
   */
  private volatile int flags;
  /** Indices of the phrase bounds, computed on demand (-1 until then). */
  private volatile int phraseStart = -1, phraseEnd = -1;

  Node(Tree tree, Tree.Token token, short headRel, int index, int headIndex, List<Node> dependents) {
    super(token);
    this.tree = tree;
    this.index = index;
    this.headRel = headRel;
    this.headIndex = headIndex;
    this.dependents = dependents;
  }

  public Tree tree() {
    return tree;
  }

  public org.languagetool.Language language() {
    return tree.language();
  }

  public String headRelation() {
    return HeadRelations.byId(headRel);
  }

  public @Nullable Node head() {
    // The root has headIndex -1 and so no head.
    return headIndex < 0 ? null : tree.nodes().get(headIndex);
  }

  // ---- text

  /** The range of this node in the {@link Tree#text() tree text}. */
  public TextRange textRange() {
    return new TextRange(startOffset(), endOffset());
  }

  /**
   * The text of this node as the user wrote it, for messages.
   */
  public String presentableText() {
    return rawForm();
  }

  /**
   * The {@link #presentableText} in the quotation marks of the language.
   */
  public String quotedPresentableText() {
    return tree.treeSupport().quote(presentableText());
  }

  /**
   * The text of this node's phrase (this node and all its direct and indirect dependents), from its first to its last node.
   */
  public String phraseText() {
    // Covers everything from the first to the last node of the phrase, so text of nodes outside it
    // that lie between is included.
    return tree.text().substring(phraseStart().startOffset(), phraseEnd().endOffset());
  }

  /**
   * @return whether the form fully matches the given regular expression, ignoring case
   */
  public boolean hasForm(@Language("RegExp") String regex) {
    // Full match: "the" doesn't match "there". Unicode letters are compared without case too.
    return ciPattern(regex).matcher(form()).matches();
  }

  /**
   * @return whether any lemma fully matches the given regular expression, ignoring case
   */
  public boolean hasLemma(@Language("RegExp") String regex) {
    Pattern pattern = ciPattern(regex);
    List<String> lemmas = lemmaReadings();
    for (int i = 0; i < lemmas.size(); i++) {
      if (pattern.matcher(lemmas.get(i)).matches()) return true;
    }
    return false;
  }

  private static Pattern ciPattern(String regex) {
    Pattern pattern = ciPatterns.get(regex);
    if (pattern == null) {
      // Compiled outside any lock: two threads may compile the same regex, and either result
      // serves.
      pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
      // some callers build the regex from text, so the cache is bounded
      if (ciPatterns.size() >= MAX_CACHED_PATTERNS) ciPatterns.clear();
      ciPatterns.put(regex, pattern);
    }
    return pattern;
  }

  // ---- named entities

  /**
   * @return the named entity annotation overlapping this node, if any
   */
  public SentenceWithNERAnnotations.@Nullable Annotation nerAnnotation() {
    int start = startOffset();
    int end = endOffset();
    // The first overlapping annotation in namedEntities order wins. The ranges are half-open, so a
    // node at [3,7) and an annotation at [7,10) don't overlap.
    for (SentenceWithNERAnnotations.Annotation annotation : tree.namedEntities) {
      if (annotation.getRange().getStart() < end && start < annotation.getRange().getEndExclusive()) {
        return annotation;
      }
    }
    return null;
  }

  public SentenceWithNERAnnotations.Annotation.@Nullable Label nerLabel() {
    SentenceWithNERAnnotations.Annotation annotation = nerAnnotation();
    return annotation == null ? null : annotation.getLabel();
  }

  // ---- tagging

  /**
   * This node's form tagged on its own, without the context-dependent readings of the sentence.
   */
  public Tree.Token tagIndependently() {
    // The tagger sees only the form, so context-dependent readings are lost.
    return tree.treeSupport().tagToken(form());
  }

  /**
   * This node's lowercased form tagged on its own.
   */
  public Tree.Token tagIndependentlyLowForm() {
    return tree.treeSupport().tagToken(lowForm());
  }

  /**
   * A copy of this node, in a copy of its tree, with the given form and the readings the tagger gives that form.
   */
  public Node copyWithForm(String form) {
    return copyWithForm(form, tree.treeSupport().tagToken(form).tokenReadings());
  }

  /**
   * A copy of this node, in a copy of its tree, with the given form and readings.
   * The raw form stays, so that offsets still point into the same text.
   */
  public Node copyWithForm(String form, List<Tree.Reading> readings) {
    // The copy is the node at this node's index in the tree that replaceToken returns.
    return tree.replaceToken(this, readings, form, rawForm()).nodes().get(index);
  }

  /**
   * Spelling suggestions for this node's form that the tagger knows with a PoS tag fully matching the given regex.
   */
  public StreamEx<String> similarWordsOfPos(@Language("RegExp") String posRegex) {
    TreeSupport support = tree.treeSupport();
    // Each suggestion is tagged on its own to test its part of speech.
    return StreamEx.of(support.spellingSuggestions(form())).filter(s -> support.tagToken(s).hasPos(posRegex));
  }

  // ---- linear order

  /**
   * @return the node {@code indexDelta} positions away from this one
   * @throws IndexOutOfBoundsException if there's no such node
   */
  public Node neighbor(int indexDelta) {
    // A negative delta looks back.
    return tree.nodes().get(index + indexDelta);
  }

  public @Nullable Node prevNode() {
    return index > 0 ? tree.nodes().get(index - 1) : null;
  }

  public @Nullable Node nextNode() {
    List<Node> nodes = tree.nodes();
    return index + 1 < nodes.size() ? nodes.get(index + 1) : null;
  }

  public boolean isBefore(Node other) {
    return index < other.index;
  }

  public boolean isAfter(Node other) {
    return index > other.index;
  }

  /** This node and all nodes after it, in text order. */
  public StreamEx<Node> forward() {
    List<Node> nodes = tree.nodes();
    return StreamEx.of(nodes.subList(index, nodes.size()));
  }

  /** This node and all nodes before it, in reverse text order. */
  public StreamEx<Node> back() {
    List<Node> nodes = tree.nodes();
    return StreamEx.ofReversed(nodes.subList(0, index + 1));
  }

  /** The nodes strictly between this node and the given later node, in text order; empty if it isn't later. */
  public StreamEx<Node> nextUntil(Node end) {
    // end.index is exclusive, so end itself is left out.
    return end.index <= index ? StreamEx.empty() : StreamEx.of(tree.nodes().subList(index + 1, end.index));
  }

  /** The first node from this one on (this one included) that doesn't satisfy the condition, or {@code null} if there's none. */
  public @Nullable Node skipForward(Predicate<Node> toSkip) {
    return forward().findFirst(toSkip.negate()).orElse(null);
  }

  /** The first node from this one back (this one included) that doesn't satisfy the condition, or {@code null} if there's none. */
  public @Nullable Node skipBack(Predicate<Node> toSkip) {
    return back().findFirst(toSkip.negate()).orElse(null);
  }

  // ---- tree structure

  /** This node, its head, the head's head, and so on up to the root. */
  public StreamEx<Node> hierarchy() {
    // Stops after the root, whose head is null.
    return StreamEx.iterate(this, n -> n != null, Node::head);
  }

  /**
   * @return whether this node belongs to the phrase of the given node, i.e. is that node or one of its direct or indirect dependents
   */
  public boolean isInPhraseOf(Node phraseHead) {
    // A node is in its own phrase.
    return hierarchy().has(phraseHead);
  }

  /**
   * All direct dependents of this node, on both sides, in text order (the callers look for a head's subject, copula,
   * preposition or first child among them; dependents of dependents are reached through these).
   */
  public List<Node> allDependents() {
    // A copy, so callers can't change the tree's dependents.
    return List.copyOf(dependents);
  }

  /** The first node of this node's phrase (this node and its direct and indirect dependents). */
  public Node phraseStart() {
    int result = phraseStart;
    if (result < 0) {
      // Each node's bound is computed once and cached; the recursion goes as deep as the tree.
      result = index;
      for (Node dependent : dependents) {
        result = Math.min(result, dependent.phraseStart().index);
      }
      phraseStart = result;
    }
    return tree.nodes().get(result);
  }

  /** The last node of this node's phrase (this node and its direct and indirect dependents). */
  public Node phraseEnd() {
    int result = phraseEnd;
    if (result < 0) {
      result = index;
      for (Node dependent : dependents) {
        result = Math.max(result, dependent.phraseEnd().index);
      }
      phraseEnd = result;
    }
    return tree.nodes().get(result);
  }

  public boolean hasHeadRelation(@Language("RegExp") String relations) {
    return HeadRelations.matcher(relations).matches(this);
  }

  public boolean hasDependent(@Language("RegExp") String relations) {
    return findSingleDependent(relations) != null;
  }

  /** The direct dependents whose relation fully matches the given regular expression, in text order. */
  public List<Node> findDependents(@Language("RegExp") String relations) {
    HeadRelations.Matcher matcher = HeadRelations.matcher(relations);
    return StreamEx.of(dependents).filter(matcher::matches).toList();
  }

  /**
   * The direct dependents whose relation fully matches the given regular expression, together with the conjuncts
   * coordinated with them (their "conj" dependents, recursively), in text order.
   */
  public List<Node> findDependentsWithConj(@Language("RegExp") String relations) {
    List<Node> result = new ArrayList<>();
    for (Node dependent : findDependents(relations)) {
      result.add(dependent);
      collectConjuncts(dependent, result);
    }
    // Conjuncts of different dependents can interleave in the text, so the result is sorted by
    // index.
    result.sort((n1, n2) -> Integer.compare(n1.index, n2.index));
    return result;
  }

  private static void collectConjuncts(Node node, List<Node> result) {
    // Follows chains of conj relations to any depth.
    for (Node conj : node.findDependents("conj")) {
      result.add(conj);
      collectConjuncts(conj, result);
    }
  }

  /** The first direct dependent whose relation fully matches the given regular expression. */
  public @Nullable Node findSingleDependent(@Language("RegExp") String relations) {
    HeadRelations.Matcher matcher = HeadRelations.matcher(relations);
    for (Node dependent : dependents) {
      if (matcher.matches(dependent)) return dependent;
    }
    return null;
  }

  /** The nearest preceding dependent of the same head, on the same side of the head as this node. */
  public @Nullable Node prevSibling() {
    Node prev = prevSiblingIncludingOtherSide();
    // Both must be before the head or both after: with the head at 3, this node at 4 and the
    // previous sibling at 1, the result is null.
    return prev != null && (prev.index < headIndex) == (index < headIndex) ? prev : null;
  }

  /** The nearest following dependent of the same head, on the same side of the head as this node. */
  public @Nullable Node nextSibling() {
    Node next = nextSiblingIncludingOtherSide();
    return next != null && (next.index < headIndex) == (index < headIndex) ? next : null;
  }

  /** The nearest preceding dependent of the same head, possibly on the other side of the head. */
  public @Nullable Node prevSiblingIncludingOtherSide() {
    Node head = head();
    if (head == null) return null;
    // indexOf goes through the head's dependents, which takes time linear in their number.
    int pos = head.dependents.indexOf(this);
    return pos > 0 ? head.dependents.get(pos - 1) : null;
  }

  /** The nearest following dependent of the same head, possibly on the other side of the head. */
  public @Nullable Node nextSiblingIncludingOtherSide() {
    Node head = head();
    if (head == null) return null;
    List<Node> siblings = head.dependents;
    int pos = siblings.indexOf(this);
    return pos >= 0 && pos + 1 < siblings.size() ? siblings.get(pos + 1) : null;
  }

  /**
   * @return whether the given node of another tree has the same position, form, readings and dependency
   */
  public boolean structureEquals(Node other) {
    // Compares positions and content, never identity, so it can relate nodes of different trees.
    return index == other.index && headIndex == other.headIndex && headRel == other.headRel &&
           startOffset() == other.startOffset() && rawForm().equals(other.rawForm()) && form().equals(other.form()) &&
           tokenReadings().equals(other.tokenReadings());
  }

  // ---- flags for NodePattern

  static final int ROOT = 1;
  /**
   * Each flag is its own bit, so several can be tested with one mask.
   */
  static final int PUNCT = 2;
  static final int NO_DEPENDENTS = 4;
  static final int HAS_DEPENDENTS = 8;
  static final int CAPITALIZED = 16;
  static final int LETTER_WORD = 32;
  static final int HAS_POS = 64;
  static final int NO_POS = 128;
  static final int BEFORE_HEAD = 256;
  static final int DIRECTLY_BEFORE_HEAD = 512;
  static final int AFTER_HEAD = 1024;
  static final int DIRECTLY_AFTER_HEAD = 2048;
  static final int SPACE_BEFORE = 4096;
  static final int SPACE_AFTER = 8192;
  static final int NO_SPACE_BEFORE = 16384;
  static final int NO_SPACE_AFTER = 32768;

  /**
   * Cheap properties of this node as bits, checked by {@link NodePattern} before its conditions.
   * Whitespace flags compare with the neighboring characters of the tree text; the text ends count as neither space nor non-space.
   */
  int flags() {
    int result = flags;
    // A computed value is never 0, because one of NO_DEPENDENTS and HAS_DEPENDENTS is always set,
    // so 0 can mark "not computed".
    if (result == 0) {
      flags = result = computeFlags();
    }
    return result;
  }

  private int computeFlags() {
    int result = 0;
    String rel = headRelation();
    if (rel.equals("root")) result |= ROOT;
    if (rel.equals("punct")) result |= PUNCT;
    result |= dependents.isEmpty() ? NO_DEPENDENTS : HAS_DEPENDENTS;

    String form = form();
    // codePointAt counts a capital letter outside the Basic Multilingual Plane too.
    if (!form.isEmpty() && Character.isUpperCase(form.codePointAt(0))) result |= CAPITALIZED;
    // Every code point must be a letter: a digit, hyphen or apostrophe clears the flag.
    if (!form.isEmpty() && form.codePoints().allMatch(Character::isLetter)) result |= LETTER_WORD;
    result |= posReadings().isEmpty() ? NO_POS : HAS_POS;

    if (headIndex >= 0) {
      // Index 2 with head 3 gets BEFORE_HEAD and DIRECTLY_BEFORE_HEAD; index 1 with head 3 gets
      // only BEFORE_HEAD. The root gets neither side.
      if (index < headIndex) result |= index + 1 == headIndex ? BEFORE_HEAD | DIRECTLY_BEFORE_HEAD : BEFORE_HEAD;
      else result |= index - 1 == headIndex ? AFTER_HEAD | DIRECTLY_AFTER_HEAD : AFTER_HEAD;
    }

    String text = tree.text();
    int start = startOffset();
    int end = endOffset();
    // At the start of the text neither SPACE_BEFORE nor NO_SPACE_BEFORE is set, and likewise for
    // the end below.
    if (start > 0) result |= CharUtil.isAnySpace(text.charAt(start - 1)) ? SPACE_BEFORE : NO_SPACE_BEFORE;
    if (end < text.length()) result |= CharUtil.isAnySpace(text.charAt(end)) ? SPACE_AFTER : NO_SPACE_AFTER;
    return result;
  }
}
