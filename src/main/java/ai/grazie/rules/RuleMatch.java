package ai.grazie.rules;

import ai.grazie.gec.model.problem.ProblemFix;
import ai.grazie.rules.document.Metadata;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.TextRange;

import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.jspecify.annotations.NullMarked;

/**
 * A problem that a rule found. Ranges are absolute: offsets in the checked document.
 * Subclasses tell where the problem is and how to fix it.
 */
@NullMarked
public abstract class RuleMatch {
  private final Rule rule;
  private final @Nullable String message;

  /**
   * @param message the text shown to the user; a match without a message is no problem to report,
   *                it only carries {@link #metadata()} for the document-wide checks
   */
  protected RuleMatch(Rule rule, @Nullable String message) {
    this.rule = rule;
    this.message = message;
  }

  public Rule rule() {
    return rule;
  }

  public @Nullable String message() {
    return message;
  }

  /** The ranges to highlight. */
  public abstract List<TextRange> reportedRanges();

  /** The ranges to highlight when the user hovers over the problem: the reported ones and their related context. */
  public List<TextRange> hoverReportedRanges() {
    // By default there is no extra context: the hover shows exactly the reported ranges.
    return reportedRanges();
  }

  /** The suggested corrections, best first. */
  public abstract List<ProblemFix> problemFixes();

  /** The kind of problem that the user may switch off as a whole, if any. */
  @Nullable
  public NodeMatch.SuppressableKind suppressableKind() {
    // By default no kind, so the user can't switch the problem off as a whole.
    return null;
  }

  /** What the rule noted for the document-wide checks. */
  public Metadata metadata() {
    return Metadata.EMPTY;
  }

  /** Why the match must not be shown although the rule found it, or null if it may be shown. */
  public @Nullable String preventedBy() {
    // By default a match may always be shown; subclasses can give a reason.
    return null;
  }

  @Override
  public String toString() {
    // For debugging; reportedRanges() and preventedBy() are called on each use.
    return rule.id + ": " + message + " at " + reportedRanges() + (preventedBy() == null ? "" : " (prevented by " + preventedBy() + ")");
  }
}
