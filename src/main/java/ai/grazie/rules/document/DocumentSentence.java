/*
 * Holds one sentence's text and language together with exclusions, intro delimiters and
 * suppressions, and offers "with" methods that build a new instance with one field replaced. Two
 * nested subclasses add stages: Parsed adds a nullable syntax tree and Analyzed adds metadata on
 * top of it. Each subclass overrides withIntro and withSuppressions so that the copy keeps its
 * subclass and extra fields. inferStructure walks analyzed sentences in order and sets list
 * delimiters at paragraph boundaries, and fragments then splits the sequence wherever an intro is
 * non-empty.
 */
package ai.grazie.rules.document;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;
import ai.grazie.text.exclusions.Exclusion;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A sentence of a document with its language, exclusions, intro delimiters and suppressions.
 */
public class DocumentSentence {
  public final String text;
  public final Language language;
  public final List<Exclusion> exclusions;

  public final List<Delimiter> intro;
  /**
   * Unlike the other fields this one is not final, so it can be reassigned after construction.
   */
  public Set<TextRange> suppressions;

  public DocumentSentence(String text, Language language) {
    // Starts with empty immutable lists and set from List.of and Set.of, so callers must use the
    // with methods rather than adding to them.
    this(text, language, List.of(), List.of(), Set.of());
  }

  protected DocumentSentence(String text, Language language,
                          List<Exclusion> exclusions,
                          List<Delimiter> intro,
                          Set<TextRange> suppressions) {
    this.text = text;
    this.language = language;
    this.intro = intro;
    this.exclusions = exclusions;
    this.suppressions = suppressions;
  }

  public DocumentSentence withIntro(List<Delimiter> intro) {
    return new DocumentSentence(text, language, exclusions, intro, suppressions);
  }

  public DocumentSentence withExclusions(List<Exclusion> exclusions) {
    return new DocumentSentence(text, language, exclusions, intro, suppressions);
  }

  public DocumentSentence withSuppressions(Set<TextRange> suppressions) {
    return new DocumentSentence(text, language, exclusions, intro, suppressions);
  }

  /**
   * Splits the sentences into fragments, each new fragment starting at a sentence with a non-empty intro.
   */
  public static List<List<DocumentSentence.Analyzed>> fragments(List<DocumentSentence.Analyzed> sentences) {
    List<List<DocumentSentence.Analyzed>> fragments = new ArrayList<>();
    List<DocumentSentence.Analyzed> fragment = new ArrayList<>();

    // A sentence with a non-empty intro closes the current fragment and opens a new one. For
    // intros [empty, listStart, empty, listItemBoundary] the result is [[s0], [s1, s2], [s3]]. If
    // the first sentence already has an intro, the empty fragment is skipped. Empty input yields
    // an empty list.
    for (var sentence : sentences) {
      if (!sentence.intro.isEmpty()) {
        if (!fragment.isEmpty()) fragments.add(fragment);
        fragment = new ArrayList<>();
      }
      fragment.add(sentence);
    }

    if (!fragment.isEmpty()) {
      fragments.add(fragment);
    }

    return fragments;
  }

  @Override
  public String toString() {
    return text;
  }

  public Parsed withTree(@Nullable Tree tree) {
    return new Parsed(text, language, exclusions, intro, suppressions, tree);
  }

  public static class Parsed extends DocumentSentence {
    @Nullable
    public final Tree tree;

    private Parsed(String text,
                   Language language,
                   List<Exclusion> exclusions,
                   List<Delimiter> intro,
                   Set<TextRange> suppressions,
                   @Nullable Tree tree) {
      super(text, language, exclusions, intro, suppressions);
      this.tree = tree;
    }

    public Parsed(@NotNull Tree tree) {
      // Text and language both come from the tree, while exclusions, intro and suppressions start
      // empty.
      this(tree.text(), tree.treeSupport().getGrazieLanguage(), List.of(), List.of(), Set.of(), tree);
    }

    public DocumentSentence.Analyzed withMetadata(@NotNull Metadata metadata) {
      return new DocumentSentence.Analyzed(text, language, exclusions, intro, suppressions, tree, metadata);
    }

    @Override
    public DocumentSentence.Parsed withIntro(List<Delimiter> intro) {
      return new DocumentSentence.Parsed(text, language, exclusions, intro, suppressions, tree);
    }

    @Override
    public DocumentSentence.Parsed withSuppressions(Set<TextRange> suppressions) {
      return new DocumentSentence.Parsed(text, language, exclusions, intro, suppressions, tree);
    }

    @NotNull
    public Tree treeOrThrow() {
      // Throws NullPointerException when this sentence was built with a null tree.
      return Objects.requireNonNull(tree);
    }
  }

  public static class Analyzed extends Parsed {
    public final Metadata metadata;

    private Analyzed(String text,
                      Language language,
                      List<Exclusion> exclusions,
                      List<Delimiter> intro,
                      Set<TextRange> suppressions,
                      @Nullable Tree tree,
                      Metadata metadata) {
      super(text, language, exclusions, intro, suppressions, tree);
      this.metadata = metadata;
    }

    @Override
    public Analyzed withIntro(List<Delimiter> intro) {
      return new Analyzed(text, language, exclusions, intro, suppressions, tree, metadata);
    }

    @Override
    public Analyzed withSuppressions(Set<TextRange> suppressions) {
      return new Analyzed(text, language, exclusions, intro, suppressions, tree, metadata);
    }
  }

  /**
   * Returns a copy of every sentence with its intro recomputed. For "1. a\n", "2. b\n", "Done\n",
   * where the first two start like list items, the intros are listStart, listItemBoundary, then
   * listEnd. A non-list sentence outside a list gets an empty intro.
   */
  public static List<DocumentSentence.Analyzed> inferStructure(List<DocumentSentence.Analyzed> sentences) {
    List<DocumentSentence.Analyzed> result = new ArrayList<>();

    DocumentSentence.Analyzed prev = null;
    boolean inList = false;

    for (var sentence : sentences) {
      List<Delimiter> intro;

      // Inside a paragraph the intro is cleared and inList is left unchanged, so a list continues
      // across wrapped sentences.
      if (!isParagraphBoundary(prev)) {
        intro = List.of();
      } else if (isListItemStart(sentence)) {
        intro = inList ? List.of(Delimiter.listItemBoundary) : List.of(Delimiter.listStart);
        inList = true;
      } else {
        intro = inList ? List.of(Delimiter.listEnd) : List.of();
        inList = false;
      }

      // prev holds the rewritten copy, but withIntro keeps the text, so the next boundary check
      // sees the same text.
      result.add(prev = sentence.withIntro(intro));
    }

    return result;
  }

  private static boolean isListItemStart(DocumentSentence.Analyzed sentence) {
    // Checks for a null tree and an empty node list before reading the first node.
    return sentence.tree != null && !sentence.tree.nodes().isEmpty() && CommonPatterns.startsLikeListItem.matches(sentence.tree.nodes().getFirst());
  }

  private static boolean isParagraphBoundary(@Nullable DocumentSentence.Analyzed prev) {
    // The first sentence always counts as starting a paragraph, and after that only a preceding
    // text ending in a newline does.
    return prev == null || prev.text.endsWith("\n");
  }
}
