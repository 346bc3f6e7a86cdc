package ai.grazie.rules.tree;

/**
 * How a reported range of a match is shown: {@link #Always} ranges are highlighted in the text,
 * {@link #Hover} ranges only when the user hovers over the problem.
 */
public enum ReportingKind {
  Always,
  Hover
}
