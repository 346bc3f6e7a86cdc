package ai.grazie.rules.tree;

import ai.grazie.rules.RuleClient;
import ai.grazie.rules.settings.Setting;

import java.util.List;
import java.util.regex.Pattern;

import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A user-configurable value that rules may depend on, such as the language variant or the serial comma style.
 * Trees carry the values of their parameters ({@link Tree#withParameters}); reading a value through
 * {@link Tree.ParameterValues#getValueId} is recorded in {@link AccessedParameters}.
 * Values are identified by string ids; an unset parameter has its default value.
 */
@NullMarked
public class Parameter implements Setting {
  private final String id;
  private final String displayName;
  private final String defaultValue;
  private final List<? extends Setting.Value> values;

  /**
   * @param values the values a user can choose from
   */
  public Parameter(String id, String displayName, String defaultValue, List<? extends Setting.Value> values) {
    this.id = id;
    this.displayName = displayName;
    this.defaultValue = defaultValue;
    this.values = values;
  }

  public String id() {
    return id;
  }

  public String displayName() {
    return displayName;
  }

  /**
   * @return the values offered to the given client; all of them unless a subclass restricts them
   */
  public List<? extends Setting.Value> possibleValues(RuleClient client) {
    return values;
  }

  /**
   * @return the id of this parameter's value in the given tree, or the default value if it's not set there
   */
  public String getValue(Tree tree) {
    // A null id means the tree doesn't set this parameter.
    String value = tree.parameterValues.getValueId(this);
    return value != null ? value : defaultValue;
  }

  /**
   * @return the value object with the id of {@link #getValue}, or {@code null} if no possible value has that id
   */
  public Setting.@Nullable Value getValueObject(Tree tree) {
    // The default id is looked up like any other, so a default outside the possible values gives
    // null for an unset parameter.
    String valueId = getValue(tree);
    for (Setting.Value value : values) {
      if (value.id().equals(valueId)) return value;
    }
    return null;
  }

  /**
   * A pattern matching any node of a tree where this parameter's value fully matches the given regular expression.
   */
  public NodePattern withValue(@Language("RegExp") String valueRegex) {
    // Compiled once per pattern, so an invalid regex throws here rather than while matching.
    Pattern pattern = Pattern.compile(valueRegex);
    return NodePattern.custom(new NodeMatcher() {
      @Override
      public @Nullable NodeMatch matchWithPrevention(Node node, NodeMatch match) {
        // matches() needs the whole id to match: the regex "en" doesn't match the id "en-US". The
        // answer depends only on the node's tree, so all nodes of a tree agree.
        return pattern.matcher(getValue(node.tree())).matches() ? match : null;
      }

      @Override
      public String toString() {
        return id + "=" + valueRegex;
      }
    });
  }

  /**
   * An action switching this parameter to the given value.
   */
  public ActionSuggestion.ChangeParameter changeTo(String valueId) {
    return new ActionSuggestion.ChangeParameter(this, valueId, displayName + ": " + valueId);
  }

  @Override
  public String toString() {
    return id;
  }
}
