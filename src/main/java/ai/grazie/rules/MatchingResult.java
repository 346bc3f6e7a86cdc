package ai.grazie.rules;

import ai.grazie.rules.document.Metadata;

import java.util.ArrayList;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.NullMarked;

/**
 * What checking found: the problems to show ({@link #matches}), the ones found but prevented from showing
 * ({@link #prevented}, e.g. in a wrongly parsed part of the sentence), and what the visible matches noted
 * for the document-wide checks ({@link #metadata}).
 */
@NullMarked
public record MatchingResult(List<RuleMatch> matches, List<RuleMatch> prevented, Metadata metadata) {
  /**
   * A shared instance; plus() compares by identity with it to skip building new lists.
   */
  public static final MatchingResult EMPTY = new MatchingResult(List.of(), List.of(), Metadata.EMPTY);

  public MatchingResult {
    matches = List.copyOf(matches);
    prevented = List.copyOf(prevented);
  }

  /**
   * Sorts the matches: prevented ones apart; those without a message are no problems, only their metadata is kept.
   */
  public static MatchingResult from(List<? extends RuleMatch> all) {
    if (all.isEmpty()) return EMPTY;

    List<RuleMatch> matches = new ArrayList<>();
    List<RuleMatch> prevented = new ArrayList<>();
    Metadata metadata = Metadata.EMPTY;
    for (RuleMatch match : all) {
      // Prevented matches add no metadata: only visible matches feed the document-wide checks.
      if (match.preventedBy() != null) {
        prevented.add(match);
        continue;
      }
      metadata = metadata.merge(match.metadata());
      // A match without a message has already had its metadata merged above; it is only left out
      // of the shown problems.
      if (match.message() != null) {
        matches.add(match);
      }
    }
    return new MatchingResult(matches, prevented, metadata);
  }

  /** All of both results. */
  public MatchingResult plus(MatchingResult other) {
    if (other == EMPTY) return this;
    if (this == EMPTY) return other;
    return new MatchingResult(StreamEx.of(matches).append(other.matches).toList(),
                              StreamEx.of(prevented).append(other.prevented).toList(),
                              metadata.merge(other.metadata));
  }
}
