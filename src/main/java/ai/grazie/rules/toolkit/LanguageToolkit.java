package ai.grazie.rules.toolkit;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleClient;
import ai.grazie.rules.RuleSet;
import ai.grazie.rules.settings.Setting;
import ai.grazie.rules.settings.SettingGroup;
import ai.grazie.rules.settings.TextStyle;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.TreeSupport;

import com.google.common.base.Suppliers;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;
import org.languagetool.Languages;

/**
 * What the rule engine offers a host for one language: the rules and their settings, the {@link TreeSupport}
 * to build the sentences' trees with, and the editor helpers (part-of-speech highlighting, structural selection
 * and wrapping). Each language has one instance.
 */
public abstract class LanguageToolkit {
  public final Language language;
  /**
   * Memoized: createRules runs at most once, on the first publishedRules call, even with
   * concurrent callers.
   */
  private final Supplier<List<Rule>> rules = Suppliers.memoize(this::initRules);
  private final Supplier<TreeSupport> treeSupport = Suppliers.memoize(this::createTreeSupport);

  protected LanguageToolkit(Language language) {
    this.language = language;
  }

  /** Creates the language's rules; called once, on first use. */
  protected abstract List<Rule> createRules();

  private List<Rule> initRules() {
    // Copied into an unmodifiable list before binding; a null rule fails here.
    List<Rule> result = List.copyOf(createRules());
    // Every rule is bound to this language before the list is returned to anyone.
    result.forEach(rule -> rule.bindLanguage(language));
    return result;
  }

  /** All rules of the language that a host may run and show in its settings, in a fixed order. */
  public List<Rule> publishedRules() {
    return rules.get();
  }

  /**
   * The rules to run for the given host in the given style: the style's explicit choices first,
   * otherwise each rule's default for the host.
   */
  public RuleSet getRuleSet(RuleClient client, TextStyle style) {
    // The default supplier is asked only when the style makes no choice for the rule; published
    // order is kept.
    return new RuleSet(language, StreamEx.of(publishedRules())
      .filter(rule -> style.isRuleEnabled(rule.globalId(), () -> rule.isEnabledByDefault(client)))
      .toList());
  }

  /** The support that the language's trees are built with (see {@code Tree.build}). */
  public TreeSupport treeSupport() {
    return treeSupport.get();
  }

  /** Called once: languages with their own tagging or spelling needs return a subclass. */
  protected TreeSupport createTreeSupport() {
    // requireNonNull makes a language unknown to LanguageTool fail here, when the tree support is
    // first requested.
    return new TreeSupport(Objects.requireNonNull(Languages.getLanguageForShortCode(language.getIso())));
  }

  /** The settings that a host shows for this language, grouped; none besides the rules themselves by default. */
  public List<SettingGroup> getSettings(RuleClient client) {
    return List.of();
  }

  /** The setting to switch on or off the published rule with the given id; fails if there's no such rule. */
  protected static Setting ruleSetting(Map<String, Rule> ruleMap, String id) {
    // A null parameter means the rule is shown without one.
    return new RuleSetting(ruleOrThrow(ruleMap, id), null);
  }

  /** The setting to switch on or off the published rule with the given id, shown with the parameter that tunes it. */
  protected static Setting ruleSetting(Map<String, Rule> ruleMap, String id, Setting parameter) {
    return new RuleSetting(ruleOrThrow(ruleMap, id), parameter);
  }

  private static Rule ruleOrThrow(Map<String, Rule> ruleMap, String id) {
    Rule rule = ruleMap.get(id);
    // A wrong id fails when the settings are built rather than yielding a setting for no rule.
    if (rule == null) throw new IllegalArgumentException("No published rule " + id);
    return rule;
  }

  /** The parts of speech to highlight in the sentence with the given root, or null if the language offers none. */
  public @Nullable PosHighlighting posHighlight(Node sentence) {
    return null;
  }

  /** Expands an editor's selection along the sentence structure. */
  public Selectioner selectioner() {
    // A new selectioner on every call; subclasses override to refine phraseRange.
    return new Selectioner();
  }

  /** Breaks sentences into lines along their structure, or null if the language doesn't support it. */
  public @Nullable StructuralWrapper getStructuralWrapper() {
    return null;
  }

  /** The text of the link to a rule's page, in the language. */
  public abstract String getRuleDescriptionLinkText();

  /**
   * A rule as a setting: whether it's enabled, and, if it has one, the parameter that tunes its behaviour.
   */
  public record RuleSetting(Rule rule, @Nullable Setting parameter) implements Setting {}
}
