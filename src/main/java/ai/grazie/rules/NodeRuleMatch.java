/*
 * Adapts a NodeMatch found in a sentence tree to a RuleMatch: ranges, fixes, suppressable kind and
 * metadata are read from the wrapped match on each call, while the message is taken once at
 * construction. The prevention reason starts as the node match's own, and only prevent can change
 * it, by building a new object.
 */
package ai.grazie.rules;

import ai.grazie.gec.model.problem.ProblemFix;
import ai.grazie.rules.document.Metadata;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.TextRange;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;
import org.jspecify.annotations.NullMarked;

/**
 * A match of a rule found in a tree: everything comes from the {@link NodeMatch}.
 */
@NullMarked
public class NodeRuleMatch extends RuleMatch {
  public final NodeMatch match;
  private final @Nullable String preventedBy;

  public NodeRuleMatch(Rule rule, NodeMatch match) {
    this(rule, match, match.preventedBy);
  }

  private NodeRuleMatch(Rule rule, NodeMatch match, @Nullable String preventedBy) {
    super(rule, match.message());
    this.match = match;
    this.preventedBy = preventedBy;
  }

  /** The same match, not to be shown for the given reason (kept if it's already prevented). */
  NodeRuleMatch prevent(String reason) {
    // An existing reason is kept, so a later prevention never overwrites an earlier one.
    return preventedBy != null ? this : new NodeRuleMatch(rule(), match, reason);
  }

  @Override
  public List<TextRange> reportedRanges() {
    return match.reportedRanges();
  }

  @Override
  public List<TextRange> hoverReportedRanges() {
    return match.hoverReportedRanges();
  }

  @Override
  public List<ProblemFix> problemFixes() {
    return match.problemFixes();
  }

  @Override
  @Nullable
  public NodeMatch.SuppressableKind suppressableKind() {
    return match.suppressableKind;
  }

  @Override
  public Metadata metadata() {
    return match.metadata;
  }

  @Override
  public @Nullable String preventedBy() {
    return preventedBy;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof NodeRuleMatch that && rule() == that.rule() && match.equals(that.match) &&
           Objects.equals(preventedBy, that.preventedBy);
  }

  @Override
  public int hashCode() {
    // The prevention reason is left out of the hash, yet equal objects still hash alike: equal
    // rules are the same instance and so share an id.
    return Objects.hash(rule().id, match);
  }
}
