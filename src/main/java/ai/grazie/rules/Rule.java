package ai.grazie.rules;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;

import com.google.common.base.Suppliers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;
import org.jspecify.annotations.NullMarked;

/**
 * A check of the texts of one language. It looks at each sentence's tree ({@link #match}); a {@link ai.grazie.rules.document.DocumentRule}
 * also looks at the whole document. The settings methods ({@link #disableByDefault()}, {@link #styleFlavor}, ...) are
 * meant for the rule's creation and return the rule itself.
 */
@NullMarked
public abstract class Rule {
  private static final String GLOBAL_ID_PREFIX = "Grazie.RuleEngine.";

  /** The id within the language, like "Grammar.WORD_REPETITION": the category, a dot, the rule's name. */
  public final String id;
  private final String displayName;
  private final String description;
  private final @Nullable String url;
  private final List<Example> examples;
  /**
   * Filled only by coveringLTRules, which appends; repeated calls add up and duplicates are kept.
   */
  private final List<LTRuleInfo> coveredLTRules = new ArrayList<>();
  private boolean enabledByDefault = true;
  private @Nullable StyleFlavor styleFlavor;
  /**
   * Volatile so language() sees a binding made on another thread; writes go through bindLanguage
   * under the lock.
   */
  private volatile @Nullable Language language;

  protected Rule(String id, String displayName, String description, @Nullable String url, Example... examples) {
    this.id = id;
    this.displayName = displayName;
    this.description = description;
    this.url = url;
    this.examples = List.of(examples);
  }

  /** Finds the problems in one sentence. */
  public abstract MatchingResult match(Tree tree);

  /** Whether the rule may run on a flat tree ({@link Tree#getFlatTree()}), made without a parse. */
  public boolean supportsFlatTrees() {
    return false;
  }

  /** Whether the matches of this rule in parts of the text that look like code are to be dropped. */
  public boolean shouldSuppressInCodeLikeFragments() {
    return true;
  }

  public String getDescription(RuleClient client) {
    return description;
  }

  public List<Example> getExamples(RuleClient client) {
    return examples;
  }

  public boolean isEnabledByDefault(RuleClient client) {
    return enabledByDefault;
  }

  public Rule disableByDefault() {
    enabledByDefault = false;
    return this;
  }

  public Rule styleFlavor(StyleFlavor flavor) {
    styleFlavor = flavor;
    return this;
  }

  public Rule coveringLTRules(String... ltRuleIds) {
    // Each id becomes an LTRuleInfo with no parameter condition.
    return coveringLTRules(StreamEx.of(ltRuleIds).map(LTRuleInfo::new).toArray(LTRuleInfo[]::new));
  }

  public Rule coveringLTRules(LTRuleInfo... ltRules) {
    coveredLTRules.addAll(List.of(ltRules));
    return this;
  }

  /** The language of the texts that the rule checks; known once the rule is given to a toolkit or a {@link RuleSet}. */
  public Language language() {
    Language language = this.language;
    // Unbound rules fail here, and so does globalId(), which calls this.
    if (language == null) throw new IllegalStateException("No language set for " + id);
    return language;
  }

  /** Tells the rule the language that it checks; a rule checks one language only. */
  @ApiStatus.Internal
  public void bindLanguage(Language language) {
    synchronized (this) {
      Language prev = this.language;
      // Binding again to the same language changes nothing, so one rule can be given to several
      // RuleSets of that language.
      if (prev != null && prev != language) {
        throw new IllegalStateException(id + " already checks " + prev + ", not " + language);
      }
      this.language = language;
    }
  }

  /** The id among all languages' rules, as text styles name it, like "Grazie.RuleEngine.En.Grammar.WORD_REPETITION". */
  public String globalId() {
    // Capitalizes the ISO code's first letter: "en" with id "Grammar.X" gives
    // "Grazie.RuleEngine.En.Grammar.X".
    String iso = language().getIso().toString();
    return GLOBAL_ID_PREFIX + Character.toUpperCase(iso.charAt(0)) + iso.substring(1) + "." + id;
  }

  @Override
  public String toString() {
    return id;
  }

  /**
   * A rule whose problems are the matches of a {@link NodePattern} in the sentence's tree (see {@link NodeMatch#matchAll}).
   * The pattern is built on first use.
   */
  public static class PatternRule extends Rule {
    private final Supplier<NodePattern> pattern;
    private final Supplier<NodePattern> nonCrazyPattern;
    private boolean honorCrazyParses;
    private boolean flatTrees;

    public PatternRule(String id, String displayName, String description, @Nullable String url,
                       Supplier<NodePattern> pattern, Example... examples) {
      super(id, displayName, description, url, examples);
      // Memoized: the pattern is built once, on first use; a null pattern fails with the rule's id
      // as the message.
      this.pattern = Suppliers.memoize(() -> Objects.requireNonNull(pattern.get(), id));
      // Built from the memoized pattern, so both variants share one build of it.
      this.nonCrazyPattern = Suppliers.memoize(() -> this.pattern.get().nonCrazy());
    }

    @Override
    public MatchingResult match(Tree tree) {
      // With honorCrazyParses the pattern variant from nonCrazy() is used instead of the plain
      // one.
      return MatchingResult.from(NodeMatch.matchAll(this, tree, honorCrazyParses ? nonCrazyPattern.get() : pattern.get()));
    }

    /** Don't show matches that touch wrongly parsed parts of the sentence ({@link Tree#crazyParseNodes()}). */
    public PatternRule honorCrazyParses() {
      honorCrazyParses = true;
      return this;
    }

    /** Run the pattern on flat trees too. */
    public PatternRule enableInFlatTrees() {
      flatTrees = true;
      return this;
    }

    @Override
    public boolean supportsFlatTrees() {
      return flatTrees;
    }

    /**
     * These overrides only narrow the return type, so chained settings keep the PatternRule type.
     */
    @Override
    public PatternRule disableByDefault() {
      super.disableByDefault();
      return this;
    }

    @Override
    public PatternRule styleFlavor(StyleFlavor flavor) {
      super.styleFlavor(flavor);
      return this;
    }

    @Override
    public PatternRule coveringLTRules(String... ltRuleIds) {
      super.coveringLTRules(ltRuleIds);
      return this;
    }

    @Override
    public PatternRule coveringLTRules(LTRuleInfo... ltRules) {
      super.coveringLTRules(ltRules);
      return this;
    }
  }
}
