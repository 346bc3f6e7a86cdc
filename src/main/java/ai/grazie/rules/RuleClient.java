package ai.grazie.rules;

/**
 * What the program running the rules (the host) can do and wants; rules adjust their defaults, descriptions and
 * examples to it.
 *
 * @param showIdeStyles                          whether the text styles meant for code (comments, commits, ...) are offered
 * @param hasImplicitVariant                     whether the host fixes the language variant itself, so it's no setting
 * @param hasLocalMode                           whether the host may run without the cloud, where document analysis is unavailable
 * @param supportsAutoFixes                      whether the host can apply fixes without asking
 * @param supportsMetadataBasedDocumentAnalysis  whether the host keeps per-sentence metadata for document-wide checks
 * @param suggestCurlyPunctuationByDefault       whether typographic quotes and apostrophes are suggested by default
 * @param suggestDiacriticsByDefault             whether missing diacritics are suggested by default
 */
public record RuleClient(boolean showIdeStyles,
                         boolean hasImplicitVariant,
                         boolean hasLocalMode,
                         boolean supportsAutoFixes,
                         boolean supportsMetadataBasedDocumentAnalysis,
                         boolean suggestCurlyPunctuationByDefault,
                         boolean suggestDiacriticsByDefault) {
  /** A host that can do everything the rules may ask for. */
  public static final RuleClient FullyCapable = new RuleClient(true, false, false, true, true, true, true);
}
