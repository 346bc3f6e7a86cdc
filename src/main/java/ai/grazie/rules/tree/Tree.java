/*
 * Represents one sentence as an immutable dependency tree whose tokens carry readings
 * (part-of-speech and lemma), a head relation id and the index of their head token, with Node
 * objects wired into each head's dependents list. Trees are created in one of three ways: from
 * parser output plus optional named-entity annotations (build), by tokenizing and tagging raw text
 * into a flat tree rooted at the first non-punctuation token (createFlatTree), or by reading the
 * binary form written by serialize (deserialize). Each with... method and replaceToken returns a
 * new Tree through the private constructor, which trims leading whitespace, shifts token offsets
 * to match and rebuilds the nodes. Each instance keeps a lazily filled cache through getCached;
 * withParameters copies only the entries that depend on structure, and it shares the crazy-parse
 * holder with the tree it creates. serialize and deserialize must agree field by field and need
 * exactly the same sentence text.
 */
package ai.grazie.rules.tree;

import ai.grazie.ner.model.SentenceWithNERAnnotations;
import ai.grazie.nlp.tokenizer.NonDestructiveTokenizer;
import ai.grazie.nlp.tokenizer.Tokenizer;
import ai.grazie.nlp.tokenizer.retokenizer.pattern.PatternRetokenizers;
import ai.grazie.rules.util.CharUtil;
import ai.grazie.tree.model.SentenceWithTreeDependencies;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import kotlin.ranges.IntRange;

import one.util.streamex.EntryStream;
import one.util.streamex.StreamEx;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;
import org.languagetool.Language;

/**
 * An immutable dependency tree of a single sentence. It consists of {@link Token tokens}
 * arranged in a dependency tree, where each token has a head relation (such as nsubj/obj) and a reference
 * to the token index it is attached to (the head node), forming a tree structure. The tree structure is
 * accessible via {@link #nodes()} and {@link #nodes} fields ({@link Node#dependents} and {@link Node#headIndex} respectively).
 */
@NullMarked
public class Tree {
  /**
   * See {@link #serialize} for more details.
   */
  static final int MAX_KNOWN_HEAD_REL_V1 = HeadRelations.maxKnownId();

  /**
   * Supplies the tagger, language and detectors; every tree derived from this one through a
   * with... method gets the same instance.
   */
  private final TreeSupport treeSupport;

  // TODO perhaps normalize whitespace everywhere
  private final String sentenceText;

  /**
   * Tokens where the indices correspond 1:1 to {@link #nodes}.
   */
  private final List<TokenWithDependency> tokens;
  /**
   * Tree nodes built from the token list
   */
  private final List<Node> nodes;
  /**
   * Offset of the trimmed sentence text inside the enclosing text; the constructor adds the length
   * of any leading whitespace it strips.
   */
  private final int startOffset;
  @VisibleForTesting
  public final ParameterValues parameterValues;
  /**
   * True only for trees made by createFlatTree, including those reached through getFlatTree.
   */
  private final boolean flat;
  /**
   * Contains the confidence metrics of this sentence's dependency tree,
   * created using the {@link SentenceWithTreeDependencies} passed to {@link #build},
   * or {@code null} if such a tree is not available.
   */
  @VisibleForTesting
  public final SentenceWithTreeDependencies.@Nullable ConfidenceMetrics confidenceMetrics;
  /**
   * Named entity annotations for the sentence.
   */
  final List<SentenceWithNERAnnotations.Annotation> namedEntities;

  /**
   * If null, this tree is normal.
   * Otherwise, this tree contains tokens inside excluded ranges (titles, code snippets, etc.)
   * replaced with wildcards, and can be used for tweaking complex patterns involving the stubbed tokens.
   */
  @ApiStatus.Internal
  public final @Nullable StubbedSentence stubbed;
  /**
   * Ambiguous trees for the same sentence, e.g., with different part-of-speech tags.
   */
  private final List<Tree> alternatives;

  /**
   * A cache for anything you need during matching.
   */
  private final Map<TreeCache, TreeCache.CachedData> cache = new HashMap<>();
  /**
   * One-element holder rather than a plain field, so trees made by withParameters share the same
   * array and see a result once either of them stores it; a null element means the detector has
   * not run yet.
   */
  private CrazyParseDetector.@Nullable CrazyParses[] crazyParses = new CrazyParseDetector.CrazyParses[] { null };

  /**
   * Tags the tokens, including the text gaps between them, then turns each parser arc into a
   * TokenWithDependency. The head id "0" means root and becomes index -1; other head ids are
   * mapped to list positions, so with ids "1","2","3" an arc headed by "2" gets head index 1. A
   * self-headed arc or an unknown head id throws an AssertionError.
   */
  @ApiStatus.Internal
  public static Tree build(
    TreeSupport treeSupport, SentenceWithTreeDependencies conllu, @Nullable SentenceWithNERAnnotations ner,
    @Nullable Runnable checkCancelled
  ) {
    String text = conllu.getText();
    SentenceWithTreeDependencies.Node[] tree = conllu.getTree();
    // The tagger receives the gap strings from prepareTokens as well as the tokens, so its output
    // can hold extra all-whitespace entries that the loop below must step over.
    List<Token> tagged = treeSupport.tagger.tagTokens(prepareTokens(treeSupport, tree, text), checkCancelled);
    // transform to our format
    List<TokenWithDependency> tokens = new ArrayList<>();
    // Maps parser ids to array positions so head ids can be resolved in one lookup.
    Map<String, Integer> id2Index = new HashMap<>(tree.length);
    for (int i = 0; i < tree.length; i++) {
      id2Index.put(tree[i].getId(), i);
    }

    // Walks the tagged list in step with the arcs; entries whose form is all whitespace are
    // skipped so each arc takes the readings of its own token.
    int taggedIndex = 0;
    for (SentenceWithTreeDependencies.Node arc : tree) {
      String head = arc.getHeadId();
      if (arc.getId().equals(head)) {
        //todo: yet would be good to ingore it
        throw new AssertionError("Cyclic tree!");
      }

      Integer headIndex = "0".equals(arc.getHeadId()) ? Integer.valueOf(-1) : id2Index.get(arc.getHeadId());
      if (headIndex == null) {
        throw new AssertionError("Unknown head id " + arc.getHeadId() + " among " +
                                 StreamEx.of(tree).map(n -> n.getId()).toList());
      }

      ai.grazie.text.TextRange range = arc.getRange();
      int start = range.getStart();
      // The raw form is the exact text slice, while the form stored next to it is the
      // tagger-normalized version; the start offset is relative to the parser text.
      String raw = text.substring(start, range.getEndExclusive());
      while (isWhitespace(tagged.get(taggedIndex).form)) {
        taggedIndex++;
      }
      Token token = new Token(start, treeSupport.tagger.normalizeToken(raw), raw, tagged.get(taggedIndex++).readings);
      tokens.add(new TokenWithDependency(token, HeadRelations.internDynamic(arc.getDependency()), headIndex));
    }

    // Built with start offset 0, but the constructor may raise it by the amount of leading
    // whitespace. That is why the named-entity ranges below are shifted by result.startOffset and
    // not by a constant.
    Tree result = new Tree(treeSupport, text, tokens, 0, new ParameterValues(Map.of()),
                           false, List.of(), null, conllu.getConfidenceMetrics(), List.of());
    if (ner != null) {
      // Annotation ranges are only meaningful if both analyses saw the same text; this check runs
      // only with assertions enabled.
      assert conllu.getText().equals(ner.getText());
      return result.withNamedEntities(Arrays.stream(ner.getAnnotations())
                                        .map(ann -> ann.copy(ann.getRange().shift(-result.startOffset), ann.getLabel()))
                                        .toList());
    }
    return result;
  }

  /**
   * Returns the normalized token strings, with any non-empty gap between two tokens inserted as
   * its own string. For "Hi  there" with ranges [0,2) and [4,9), the result is ["Hi", "  ",
   * "there"]. Text before the first token and after the last one is not emitted, because prevEnd
   * starts at the first token's start.
   */
  private static List<String> prepareTokens(
    TreeSupport treeSupport, SentenceWithTreeDependencies.Node[] tree, String text
  ) {
    List<String> result = new ArrayList<>();
    int prevEnd = tree.length == 0 ? 0 : tree[0].getRange().getStart();
    for (SentenceWithTreeDependencies.Node node : tree) {
      int start = node.getRange().getStart();
      if (start > prevEnd) {
        result.add(text.substring(prevEnd, start)); // The gap between tokens is passed to the tagger as well
      }
      int end = node.getRange().getEndExclusive();
      result.add(treeSupport.tagger.normalizeToken(text.substring(start, end)));
      prevEnd = end;
    }
    return result;
  }

  /**
   * The flat tree is rebuilt from the trimmed sentence text, so it gets start offset 0 there and
   * this tree's offset is added back. A stubbed counterpart is flattened as well, and the
   * parameters are applied last.
   */
  private static final TreeCache<Tree> flatTree = new TreeCache<>("flatTree", t -> {
    Tree tree = createFlatTree(t.treeSupport, t.sentenceText).withStartOffset(t.startOffset);
    if (t.stubbed != null) {
      tree = tree.withStubbed(new StubbedSentence(t.stubbed.sentence(), t.stubbed.tree().getFlatTree()));
    }
    return tree.withParameters(t.parameterValues);
  });

  /**
   * Returns a new tree with all words at the top level
   */
  public Tree getFlatTree() {
    // Computed once per tree instance and then served from the cache.
    return getCached(flatTree);
  }

  public static Tree createFlatTree(TreeSupport treeSupport, String text) {
    return createFlatTree(treeSupport, text, null);
  }

  public static Tree createFlatTree(TreeSupport treeSupport, String text, @Nullable Runnable checkCancelled) {
    String trimmed = text.trim();
    List<String> tokenized = trimmed.isEmpty() ? List.of()
                                               : createTokenizer(treeSupport).tokenize(trimmed)
                                                                             .stream().map(t -> t.getToken())
                                                                             .toList();
    List<Token> tagged = treeSupport.tagger.tagTokens(tokenized, checkCancelled);
    List<Token> normalized = new ArrayList<>(tagged.size());

    // Offsets stay right only if the tagged tokens cover the trimmed text one after another
    // without gaps.
    int offset = 0;
    for (Token token : tagged) {
      String raw = token.rawForm;
      if (!isWhitespace(token.form)) {
        normalized.add(new Token(offset, treeSupport.tagger.normalizeToken(raw), raw, token.readings));
      }
      offset += raw.length();
    }

    List<TokenWithDependency> tokens = new ArrayList<>();
    if (!normalized.isEmpty()) {
      Predicate<Token> isPunct = t -> CharUtil.onlyPunctuation.matcher(t.form).matches();
      // When every token is punctuation there is no root, so the token list stays empty and the
      // tree has no nodes.
      int rootIndex = (int)StreamEx.of(normalized).indexOf(isPunct.negate()).orElse(-1);
      if (rootIndex >= 0) {
        for (int i = 0; i < normalized.size(); i++) {
          Token token = normalized.get(i);
          String rel = i == rootIndex ? "root" : isPunct.test(token) ? "punct" : "flat_dep";
          tokens.add(new TokenWithDependency(token, HeadRelations.internKnown(rel), i == rootIndex ? -1 : rootIndex));
        }
      }
    }

    // The start offset is the length of the leading whitespace; for blank text, indexOf of the
    // empty string gives 0.
    return new Tree(treeSupport, trimmed, tokens, text.indexOf(trimmed),
                    new ParameterValues(Map.of()), true, List.of(), null, null, List.of());
  }

  /**
   * Zero-width split points between an alphanumeric character and an ASCII or non-breaking hyphen,
   * in either order, so "well-known" is split into "well", "-" and "known".
   */
  private static final Pattern hyphenWordBoundary =
    Pattern.compile("(?<=\\p{Alnum})(?=[-\u2011])|(?<=[-\u2011])(?=\\p{Alnum})", Pattern.UNICODE_CHARACTER_CLASS);

  private static Tokenizer createTokenizer(TreeSupport treeSupport) {
    // Runs the language's word tokenizer, splits each of its tokens at hyphen boundaries, and
    // hands the result to the URL retokenizer wrapper.
    return new PatternRetokenizers.URL(new NonDestructiveTokenizer() {
      @Override
      public List<Tokenizer.Token> tokenize(String text) {
        int start = 0;
        List<Tokenizer.Token> result = new ArrayList<>();
        for (String ltToken : treeSupport.language().getWordTokenizer().tokenize(text)) {
          for (String token : hyphenWordBoundary.split(ltToken)) {
            // IntRange is inclusive at both ends, hence the -1; starts grow by each piece's
            // length, so ranges are contiguous over the input.
            result.add(new Tokenizer.Token(token, new IntRange(start, start + token.length() - 1)));
            start += token.length();
          }
        }
        return result;
      }
    });
  }

  /**
   * Also true for the empty string, because allMatch on an empty stream returns true.
   */
  private static boolean isWhitespace(String s) {
    return s.chars().allMatch(c -> CharUtil.isAnySpace((char) c));
  }

  private Tree(
    TreeSupport treeSupport, String sentenceText, List<TokenWithDependency> dependencies, int startOffset,
    ParameterValues values, boolean flat, List<SentenceWithNERAnnotations.Annotation> namedEntities,
    @Nullable StubbedSentence stubbed, SentenceWithTreeDependencies.@Nullable ConfidenceMetrics confidenceMetrics,
    List<Tree> alternatives
  ) {
    assert startOffset >= 0;

    // Strips leading whitespace and moves tokens left by the same amount. For "  Hi", leadingSpace
    // is 2, the token at 2 moves to 0 and the start offset grows by 2, so absolute positions stay
    // the same.
    String trimmed = sentenceText.trim();
    int leadingSpace = sentenceText.indexOf(trimmed);
    if (leadingSpace > 0) {
      dependencies =
        dependencies.stream().map(twd -> new TokenWithDependency(twd.token.withOffset(-leadingSpace), twd.headRel,
                                                                 twd.headIndex)).toList();
    }

    this.treeSupport = treeSupport;
    this.sentenceText = trimmed;
    this.startOffset = startOffset + leadingSpace;
    this.parameterValues = values;
    this.flat = flat;
    this.tokens = dependencies;
    this.namedEntities = namedEntities;
    this.confidenceMetrics = confidenceMetrics;

    // Every dependents list exists before any node is created, so a node can join its head's list
    // even when the head comes later in the sentence; each Node holds its own list, which is
    // filled in as later dependents attach.
    List<Node> nodes = new ArrayList<>(dependencies.size());
    List<List<Node>> dependents = new ArrayList<>(dependencies.size());
    for (int i = 0; i < dependencies.size(); i++) {
      dependents.add(new ArrayList<>());
    }

    for (int i = 0; i < dependencies.size(); i++) {
      TokenWithDependency twd = dependencies.get(i);
      int headIndex = twd.headIndex;

      Node node = new Node(this, twd.token, twd.headRel, i, headIndex, dependents.get(i));
      // A root (index -1) has no head list to join.
      if (headIndex >= 0) {
        dependents.get(headIndex).add(node);
      }

      nodes.add(node);
    }
    this.nodes = nodes;
    this.stubbed = stubbed;
    // Alternatives must describe the same text, start offset, token count and parameters, and must
    // match this tree in having or lacking a stubbed sentence; this is checked only when
    // assertions are enabled.
    for (Tree alternative : alternatives) {
      assert alternative.sentenceText.equals(sentenceText);
      assert alternative.startOffset == startOffset;
      assert alternative.nodes.size() == nodes.size();
      assert alternative.parameterValues.equals(parameterValues);
      assert Objects.equals(alternative.stubbed != null, stubbed != null);
    }
    this.alternatives = alternatives;
  }

  /**
   * Keeps the node's readings from before its first replacement as initialReadings; later
   * replacements keep that first saved list. The result is a new tree with an empty cache.
   */
  Tree replaceToken(Node node, List<Reading> newReadings, String newForm, String newRawForm) {
    Token token = new Token(node.startOffset(), newForm, newRawForm, newReadings,
                            node.initialReadings == null ? node.tokenReadings() : node.initialReadings);
    List<TokenWithDependency> tokens = new ArrayList<>(this.tokens);
    tokens.set(node.index, new TokenWithDependency(token, node.headRel, node.headIndex));
    return new Tree(treeSupport, sentenceText, tokens, startOffset, parameterValues,
                    flat, namedEntities, stubbed, confidenceMetrics, alternatives);
  }

  /**
   * The argument is a relative shift, also applied to the stubbed tree and to every alternative; a
   * tree at 2 shifted by 10 ends up at 12.
   */
  public Tree withStartOffset(int startOffset) {
    return new Tree(treeSupport, sentenceText, tokens, this.startOffset + startOffset,
                    parameterValues, flat, namedEntities,
                    stubbed == null ? null : stubbed.withStartOffset(startOffset), confidenceMetrics,
                    alternatives.stream().map(t -> t.withStartOffset(startOffset)).toList());
  }

  /**
   * Pairs this tree's alternatives with those of the stubbed tree, counting from the end of both
   * lists. With 3 stubbed alternatives and 2 of its own, delta is 1, so own alternatives 0 and 1
   * take stubbed alternatives 1 and 2. With 1 stubbed and 3 own, clamping maps all three to index
   * 0. Without stubbed alternatives, the stubbed tree itself is used.
   */
  public Tree withStubbed(StubbedSentence stubbed) {
    List<Tree> stubAlternatives = stubbed.tree().alternatives;
    List<Tree> alternatives = new ArrayList<>();
    int delta = stubAlternatives.size() - this.alternatives.size();
    for (int i = 0; i < this.alternatives.size(); i++) {
      Tree eachStubbed = stubAlternatives.isEmpty() ? stubbed.tree()
                                                    : stubAlternatives.get(Math.clamp(i + delta, 0, stubAlternatives.size() - 1));
      alternatives.add(this.alternatives.get(i).withStubbed(new StubbedSentence(stubbed.sentence(), eachStubbed)));
    }
    return new Tree(treeSupport, sentenceText, tokens, startOffset, parameterValues,
                    flat, namedEntities, stubbed, confidenceMetrics, alternatives);
  }

  /**
   * Appends the readings after the existing ones without removing duplicates; an empty list
   * returns this same instance.
   */
  public Tree withReadings(Node node, List<Reading> readings) {
    if (readings.isEmpty()) return this;
    return replaceToken(node, Stream.concat(node.tokenReadings().stream(), readings.stream()).toList(),
                        node.form(), node.rawForm());
  }

  /**
   * The LinkedHashSet keeps the original order but also collapses any duplicate readings already
   * present; an empty list returns this same instance.
   */
  public Tree withoutReadings(Node node, List<Reading> readings) {
    if (readings.isEmpty()) return this;
    LinkedHashSet<Reading> copy = new LinkedHashSet<>(node.tokenReadings());
    readings.forEach(copy::remove);
    return replaceToken(node, new ArrayList<>(copy), node.form(), node.rawForm());
  }

  public String text() {
    return sentenceText;
  }

  /**
   * Returns probable alternative trees for the same sentence with ambiguous grammar rules.
   */
  public List<Tree> alternatives() {
    return alternatives;
  }

  public Language language() {
    return treeSupport().language();
  }

  public TreeSupport treeSupport() {
    return treeSupport;
  }

  /**
   * Find the node covering the given {@link #text} offset, while skipping punctuation.
   */
  @Nullable
  public Node findBestNodeAt(int offset) {
    // When several nodes touch the offset, the first one that is not punctuation wins; otherwise
    // the first node is returned.
    List<Node> all = findNodesAt(offset);
    if (all.isEmpty()) return null;

    Node first = all.getFirst();
    return all.size() == 1 ? first : all.stream().filter(n -> !NodePattern.PUNCT.matches(n)).findFirst().orElse(first);
  }

  public List<Node> findNodesAt(int offset) {
    // Both ends are inclusive, so at a boundary two adjacent nodes match. In "foo.bar", offset 3
    // matches "foo" [0,3] and "." [3,4], in node order.
    return nodes().stream().filter(n -> n.startOffset() <= offset && offset <= n.endOffset()).toList();
  }

  /**
   * Find the node covering the given {@link #text} offset.
   * If there's a token to the left of the caret, it is preferred over the one to the right,
   * e.g. if the offset is just before the dot in "foo.bar", then the node for "foo" will be returned.
   */
  @Nullable
  public Node findNodeAt(int offset) {
    List<Node> list = findNodesAt(offset);
    return list.isEmpty() ? null : list.getFirst();
  }

  public List<Node> nodes() {
    return nodes;
  }

  /**
   * Whether this tree is flat, that is, returned by {@link #getFlatTree}
   */
  public boolean isFlat() {
    return flat;
  }

  /**
   * @return the start offset for all tokens in the {@link #text()}
   */
  public int startOffset() {
    return startOffset;
  }

  /**
   * The lookup and the computation both run while holding the lock on the map, so each key is
   * computed at most once per tree.
   */
  public <T> T getCached(TreeCache<T> cache) {
    synchronized (this.cache) {
      TreeCache.CachedData<T> data = this.cache.get(cache);
      if (data == null) {
        this.cache.put(cache, data = cache.compute(this));
      }
      return data.value();
    }
  }

  /**
   * Runs the detector lazily and stores the result in the shared holder. While it runs, parameter
   * access is marked as prohibited in the current AccessedParameters, and the finally block ends
   * that tracking even if detection throws.
   */
  public CrazyParseDetector.CrazyParses crazyParseNodes() {
    CrazyParseDetector.CrazyParses result = crazyParses[0];
    if (result == null) {
      AccessedParameters accessed = AccessedParameters.start();
      accessed.prohibitAccess = true;
      try {
        crazyParses[0] = result = treeSupport.crazyParseDetector().findCrazyParses(this);
      }
      finally {
        accessed.finish();
      }
    }
    return result;
  }

  /**
   * Compares text, parameters, named entities and each node's structure; start offset, stubbed
   * tree, alternatives, confidence metrics and flatness are not compared.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Tree t)) return false;
    return sentenceText.equals(t.sentenceText) &&
           parameterValues.equals(t.parameterValues) &&
           namedEntities.equals(t.namedEntities) &&
           t.nodes.size() == nodes.size() &&
           IntStream.range(0, nodes.size()).allMatch(i -> nodes.get(i).structureEquals(t.nodes.get(i)));
  }

  @Override
  public int hashCode() {
    // Hashes only text, parameters and the list of head relations, which are fields that equals
    // also compares.
    return Objects.hash(sentenceText, parameterValues, nodes.stream().map(Node::headRelation).toList());
  }

  /**
   * Prints one line per node: the form, then the head relation right-aligned to a shared column,
   * then the drawn tree, then the node description. For "I"/nsubj and "run"/root, the column is
   * max(1+1+5, 3+1+4) = 8, giving "I  nsubj" and "run root".
   */
  @Override
  public String toString() {
    int leftColumn = 0;
    StringBuilder[] lines = StreamEx.of(nodes).map(n -> new StringBuilder(n.form())).toArray(StringBuilder[]::new);
    for (int i = 0; i < nodes.size(); i++) {
      Node node = nodes.get(i);
      leftColumn = Math.max(leftColumn, visibleLength(lines[i]) + 1 + node.headRelation().length());
    }
    for (int i = 0; i < nodes.size(); i++) {
      Node node = nodes.get(i);
      lines[i].append(" ".repeat(leftColumn - visibleLength(lines[i]) - node.headRelation().length()))
              .append(node.headRelation());
    }
    char[][] tree = TreePainter.drawTree(nodes);
    for (int i = 0; i < nodes.size(); i++) {
      String suffix = nodes.get(i).toString();
      // The node's own text from its first '[' onward is kept, which drops the form already
      // printed at the start of the line.
      int afterForm = suffix.indexOf('[');
      lines[i].append(tree[i]).append("  ").append(suffix.substring(afterForm));
    }
    String result = "\n" + StreamEx.of(lines).joining("\n");
    if (!parameterValues.isEmpty()) {
      result += "\n// parameters: " + parameterValues.map;
    }
    if (confidenceMetrics != null) {
      result += "\n// " + confidenceMetrics;
    }
    if (stubbed != null) {
      result += "\n// Tree with stubbed exclusions:" + stubbed.tree().toString().replace("\n", "\n  ");
    }
    return result;
  }

  /**
   * Counts characters without combining marks, so forms with accents built from combining
   * characters still line up.
   */
  private static int visibleLength(CharSequence line) {
    return (int)line.chars().filter(c -> Character.getType(c) != Character.NON_SPACING_MARK).count();
  }

  /**
   * An empty list returns this same instance; otherwise the entities are also put on every
   * alternative.
   */
  private Tree withNamedEntities(List<SentenceWithNERAnnotations.Annotation> namedEntities) {
    if (namedEntities.isEmpty()) return this;
    return new Tree(treeSupport, sentenceText, tokens, startOffset, parameterValues, flat,
                    namedEntities, stubbed, confidenceMetrics, alternatives.stream().map(t -> t.withNamedEntities(namedEntities)).toList());
  }

  public Tree withParameters(Map<Parameter, String> values) {
    return withParameters(ParameterValues.fromMap(values));
  }

  /**
   * Returns this same instance when the parameters are unchanged. Otherwise it builds a copy with
   * the new parameters, also applying them to every alternative, and copies the cache entries
   * whose key reports dependsOnlyOnStructure; other entries are recomputed on demand.
   */
  public Tree withParameters(ParameterValues parameters) {
    if (parameters.equals(parameterValues)) return this;

    Tree result = new Tree(treeSupport, sentenceText, tokens, startOffset, parameters,
                           flat, namedEntities, stubbed, confidenceMetrics, alternatives.stream().map(t -> t.withParameters(parameters)).toList());
    synchronized (cache) {
      for (Map.Entry<TreeCache, TreeCache.CachedData> entry : cache.entrySet()) {
        if (entry.getKey().dependsOnlyOnStructure()) {
          result.cache.put(entry.getKey(), entry.getValue());
        }
      }
    }
    // The holder array is shared, not copied, so a crazy-parse result computed on either tree
    // serves both.
    result.crazyParses = crazyParses;
    // The stubbed tree is replaced only after disambiguation, with the same parameters applied to
    // its own tree.
    result = treeSupport.disambiguateWithParameters(result);
    if (stubbed != null) {
      result = result.withStubbed(new StubbedSentence(stubbed.sentence(), stubbed.tree().withParameters(parameters)));
    }
    return result;
  }

  /**
   * Replaces the whole list of alternatives; the constructor checks them only when assertions are
   * enabled.
   */
  public Tree withAlternatives(List<Tree> alternatives) {
    return new Tree(treeSupport, sentenceText, tokens, startOffset, parameterValues,
                    flat, namedEntities, stubbed, confidenceMetrics, alternatives);
  }

  /**
   * Serializes this tree in a compact binary format, using {@link Language}-specific token tagset enumeration and compression techniques:
   * <ul>
   * <li>Counts, indices and offsets are written as Lucene variable-length integers.</li>
   * <li>Head relations with ids up to {@link #MAX_KNOWN_HEAD_REL_V1} are serialized simply as their ids.
   * Other head relations are serialized as 0 followed by the relation string.</li>
   * <li>PoS tags are enumerated using {@link PosEnumerator} and serialized as variable-length integers;
   * tags without a known id are serialized as 0 followed by the tag string.</li>
   * <li>Lemma values are compressed in a combined way:
   * <ul>
   * <li>If the lemma is the same as the previous one (initially the token form), it is stored as the value 1.</li>
   * <li>If the lemma is null, it is stored as the value 0.</li>
   * <li>Otherwise, the lemma is stored as a variable-length integer with the length of the string encoded in UTF-8 plus one, followed by the encoded bytes.</li>
   * </ul></li>
   * <li>Named entities follow the tokens as their count and then start offset, end offset and label ordinal of each.</li>
   * </ul>
   */
  public void serialize(DataOutput out) throws IOException {
    // Uses the fixed head-relation limit and the enumerator's highest static id, so ids above
    // those limits are written out as strings.
    PosEnumerator posEnumerator = PosEnumerator.forLanguage(treeSupport.getGrazieLanguage());
    serialize(out, MAX_KNOWN_HEAD_REL_V1, posEnumerator, posEnumerator.maxStaticId());
  }

  private void serialize(DataOutput out, int maxHeadRel, PosEnumerator posEnumerator, int maxPosId) throws IOException {
    out.writeVInt(tokens.size());
    for (TokenWithDependency twd : tokens) {
      // Ids up to the limit are written directly; any other relation is written as the marker 0
      // followed by its name, which deserialize interns again.
      if (twd.headRel <= maxHeadRel) {
        out.writeVInt(twd.headRel);
      }
      else {
        out.writeVInt(0);
        out.writeString(HeadRelations.byId(twd.headRel));
      }
      // A root's -1 is written by Lucene as a five-byte VInt and reads back as -1.
      out.writeVInt(twd.headIndex);
      Token token = twd.token;
      // Offsets are relative to the sentence text, and deserialize slices the text it is given
      // with them, so that text must match.
      out.writeVInt(token.startOffset());
      out.writeVInt(token.endOffset());
      out.writeVInt(token.readings.size());

      // Each lemma is compared with the previous lemma, and the first one with the token form. For
      // form "dogs" with readings (NNS, dog) and (VBZ, dog), the first lemma is written as 4
      // followed by its 3 UTF-8 bytes, and the second as 1.
      String prev = token.form;
      for (Reading reading : token.readings) {
        String pos = reading.pos;
        //noinspection DataFlowIssue
        short posId = pos == null ? 0 : posEnumerator.enumerate(pos);
        //noinspection DataFlowIssue
        if (posId <= 0 || posId > maxPosId) {
          out.writeVInt(0);
          out.writeString(Objects.requireNonNullElse(pos, ""));
        }
        else {
          out.writeVInt(posId);
        }
        String lemma = reading.lemma;
        if (lemma == null) {
          out.writeVInt(0);
        }
        else if (lemma.equals(prev)) {
          out.writeVInt(1);
        }
        else {
          byte[] bytes = lemma.getBytes(StandardCharsets.UTF_8);
          // The length is stored plus one because 0 and 1 already mean null and "same as
          // previous".
          out.writeVInt(bytes.length + 1);
          out.writeBytes(bytes, bytes.length);
        }
        // prev can become null here; a later non-null lemma never equals null, so it is written
        // out in full.
        prev = lemma;
      }
    }
    out.writeVInt(namedEntities.size());
    for (SentenceWithNERAnnotations.Annotation annotation : namedEntities) {
      out.writeVInt(annotation.getRange().getStart());
      out.writeVInt(annotation.getRange().getEndExclusive());
      // Labels are stored by enum ordinal, so reading data back depends on the label enum keeping
      // its order.
      out.writeVInt(annotation.getLabel().ordinal());
    }
  }

  /**
   * Reads a tree in a compact binary format, created using {@link #serialize serialize} method for exactly the same text.
   */
  public static Tree deserialize(DataInput in, TreeSupport treeSupport, String text) throws IOException {
    // Reads fields in exactly the order serialize writes them. The tree comes back with start
    // offset 0, empty parameters, and no stubbed tree, confidence metrics or alternatives.
    int tokenCount = in.readVInt();
    List<TokenWithDependency> tokens = new ArrayList<>(tokenCount);

    PosEnumerator posEnumerator = PosEnumerator.forLanguage(treeSupport.getGrazieLanguage());
    for (int i = 0; i < tokenCount; i++) {
      short headRel = (short)in.readVInt();
      // 0 marks a relation that was written by name.
      if (headRel == 0) {
        headRel = HeadRelations.internDynamic(in.readString());
      }
      int headIndex = in.readVInt();
      int tokenStart = in.readVInt();
      int tokenEnd = in.readVInt();
      int readingCount = in.readVInt();

      String rawForm = text.substring(tokenStart, tokenEnd);
      String form = treeSupport.tagger.normalizeToken(rawForm);
      List<Reading> readings = new ArrayList<>(readingCount);
      String prev = form;
      for (int j = 0; j < readingCount; j++) {
        int posId = in.readVInt();
        // A nonzero id is looked up in the enumerator; 0 is followed by the pos string, and an
        // empty string there stands for a null pos.
        String pos = posId != 0 ? posEnumerator.byId((short)posId) : in.readString();
        int encodedLemma = in.readVInt();
        String lemma;
        if (encodedLemma == 0) {
          lemma = null;
        }
        else if (encodedLemma == 1) {
          lemma = prev;
        }
        else {
          byte[] bytes = new byte[encodedLemma - 1];
          in.readBytes(bytes, 0, bytes.length);
          // Any value of 2 or more is the byte length plus one, followed by the lemma's UTF-8
          // bytes.
          lemma = new String(bytes, StandardCharsets.UTF_8);
        }
        readings.add(new Reading(pos.isEmpty() ? null : pos, lemma));
        prev = lemma;
      }
      tokens.add(new TokenWithDependency(new Token(tokenStart, form, rawForm, readings), headRel, headIndex));
    }
    int neCount = in.readVInt();
    List<SentenceWithNERAnnotations.Annotation> namedEntities = new ArrayList<>(neCount);
    for (int i = 0; i < neCount; i++) {
      ai.grazie.text.TextRange range = new ai.grazie.text.TextRange(in.readVInt(), in.readVInt());
      // The label is read back by ordinal, the same way serialize wrote it.
      namedEntities.add(new SentenceWithNERAnnotations.Annotation(range, SentenceWithNERAnnotations.Annotation.Label.values()[in.readVInt()]));
    }
    return new Tree(treeSupport, text, tokens, 0, new ParameterValues(Map.of()), false, namedEntities, null, null, List.of());
  }

  /**
   * Pairs a token with its head relation id and head index, where -1 marks the root.
   */
  private record TokenWithDependency(Token token, short headRel, int headIndex) {}

  /**
   * A token's offset, forms and readings, plus lazily computed views of the readings.
   * initialReadings holds the readings from before the first replaceToken, or null if the token
   * was never replaced.
   */
  public static class Token {
    private final int offset;
    private final String form;
    private final String rawForm;
    private @Nullable String lowForm;
    private final List<Reading> readings;
    protected final @Nullable List<Reading> initialReadings;
    /**
     * Lazy caches derived from the readings; concurrent first calls may each compute a value, and
     * any of them is equal to the others.
     */
    private volatile @Nullable List<String> posReadings;
    private volatile @Nullable List<String> lemmaReadings;

    private volatile short @Nullable [] sortedPosIds;

    /**
     * Copies the lazy caches along with the data, so values already computed are reused.
     */
    protected Token(Token token) {
      this(token.offset, token.form, token.rawForm, token.readings, token.initialReadings);
      this.lowForm = token.lowForm;
      this.lemmaReadings = token.lemmaReadings;
      this.posReadings = token.posReadings;
      this.sortedPosIds = token.sortedPosIds;
    }

    public Token(int offset, String form, String rawForm, List<Reading> readings) {
      this(offset, form, rawForm, readings, null);
    }

    private Token(int offset, String form, String rawForm, List<Reading> readings, @Nullable List<Reading> initialReadings) {
      this.offset = offset;
      this.form = form;
      this.rawForm = rawForm;
      this.readings = readings;
      this.initialReadings = initialReadings;
    }

    public String rawForm() {
      return rawForm;
    }

    public String form() {
      return form;
    }

    public List<Reading> tokenReadings() {
      return readings;
    }

    public int startOffset() {
      return offset;
    }

    /**
     * Exclusive end: a token at 4 with raw form "dogs" ends at 8.
     */
    public int endOffset() {
      return startOffset() + rawForm.length();
    }

    @Override
    public String toString() {
      return form + readings + (initialReadings == null ? "" : " (originally " + initialReadings + ")");
    }

    /**
     * @return true if any reading of this Token has a pos that matches the specified regex pattern
     */
    public boolean hasPos(String regex) {
      // The regex is compiled on every call and must match the whole pos string.
      Pattern pattern = Pattern.compile(regex);
      return posReadings().stream().anyMatch(p -> pattern.matcher(p).matches());
    }

    /**
     * @return all PoS readings of this word
     */
    public List<String> posReadings() {
      List<String> result = posReadings;
      if (result == null) {
        posReadings = result = extractFromReadings(r -> r.pos);
      }
      return result;
    }

    /**
     * @return all lemma readings of this word
     */
    public List<String> lemmaReadings() {
      List<String> result = lemmaReadings;
      if (result == null) {
        lemmaReadings = result = extractFromReadings(r -> r.lemma);
      }
      return result;
    }

    /**
     * Ids are sorted once and stored; later calls ignore the support argument.
     */
    short[] sortedPosIds(TreeSupport support) {
      short[] result = sortedPosIds;
      if (result == null) {
        short[] ids = PosEnumerator.forLanguage(support.getGrazieLanguage()).enumerate(posReadings());
        Arrays.sort(ids);
        result = ids;
        this.sortedPosIds = ids;
      }
      return result;
    }

    /**
     * Returns the distinct non-null values in first-seen order and creates a set only when a
     * second distinct value appears. For lemmas [null, run, run, ran]: the first non-null becomes
     * single, the duplicate run is skipped, and ran creates the set, giving [run, ran].
     */
    private List<String> extractFromReadings(Function<Reading, @Nullable String> extractor) {
      int size = readings.size();
      if (size == 0) return List.of();

      String single = extractor.apply(readings.getFirst());
      if (size == 1) return single == null ? List.of() : List.of(single);

      LinkedHashSet<String> set = null;
      for (int i = 1; i < size; i++) {
        String value = extractor.apply(readings.get(i));
        if (value != null) {
          if (single != null && !value.equals(single)) {
            if (set == null) {
              set = new LinkedHashSet<>(2);
              set.add(single);
            }
            set.add(value);
          }
          else {
            single = value;
          }
        }
      }

      return set != null ? new ArrayList<>(set) : single != null ? List.of(single) : List.of();
    }

    /**
     * Lowercased with Locale.ROOT so the result does not depend on the default locale.
     */
    public String lowForm() {
      String result = lowForm;
      if (result == null) {
        lowForm = result = form.toLowerCase(Locale.ROOT);
      }
      return result;
    }

    @VisibleForTesting
    public boolean hasInitialReadings() {
      return initialReadings != null;
    }

    /**
     * A zero shift returns this same instance; otherwise initialReadings are kept but the lazy
     * caches start empty.
     */
    private Token withOffset(int shift) {
      return shift == 0 ? this : new Token(offset + shift, form, rawForm, readings, initialReadings);
    }
  }

  /**
   * The asserted rules keep serialization unambiguous: an empty pos would be indistinguishable
   * from a null pos, and an empty lemma would be encoded as 1, which means "same as the previous
   * lemma".
   */
  public record Reading(@Nullable String pos, @Nullable String lemma) {
    public Reading {
      assert !(pos == null && lemma == null);
      assert !(pos != null && pos.isEmpty());
      assert !(lemma != null && lemma.isEmpty());
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Reading reading)) return false;
      return Objects.equals(pos, reading.pos) && Objects.equals(lemma, reading.lemma);
    }

    @Override
    public String toString() {
      // Missing parts print as "null", as in "null/NN".
      return lemma + "/" + pos;
    }

    /**
     * The pattern must match the whole pos; a null pos never matches.
     */
    public boolean hasPos(@org.intellij.lang.annotations.Language("RegExp") String pattern) {
      return pos != null && pos.matches(pattern);
    }

    public @Nullable String pos() {
      return pos;
    }

    public @Nullable String lemma() {
      return lemma;
    }
  }

  /**
   * Parameter values keyed by parameter id; equality and hashing depend only on this map.
   */
  public static final class ParameterValues {
    private final Map<String, String> map;

    public ParameterValues(Map<String, String> map) {
      this.map = map;
    }

    public static ParameterValues fromMap(Map<Parameter, String> parameters) {
      return new ParameterValues(EntryStream.of(parameters).mapKeys(Parameter::id).toMap());
    }

    /**
     * Records the access in the current AccessedParameters, if one is active, before reading the
     * value.
     */
    public @Nullable String getValueId(Parameter parameter) {
      AccessedParameters current = AccessedParameters.current();
      if (current != null) {
        current.accessed(parameter);
      }
      return getValueIdUntracked(parameter.id());
    }

    /**
     * Reads by id without recording the access.
     */
    @TestOnly
    public @Nullable String getValueIdUntracked(String id) {
      return map.get(id);
    }

    @Override
    public boolean equals(Object obj) {
      // Two instances are equal when their maps hold the same entries, whatever the map type.
      return obj == this || obj instanceof ParameterValues pv && Objects.equals(map, pv.map);
    }

    public boolean isEmpty() {
      return map.isEmpty();
    }

    @Override
    public int hashCode() {
      return map.hashCode();
    }

    @Override
    public String toString() {
      return map.toString();
    }
  }


}
