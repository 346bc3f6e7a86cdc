package ai.grazie.rules.example;

import ai.grazie.gec.model.problem.ProblemFix;
import ai.grazie.rules.MatchingResult;
import ai.grazie.rules.RuleClient;
import ai.grazie.rules.RuleMatch;
import ai.grazie.rules.RuleSet;
import ai.grazie.rules.de.GermanToolkit;
import ai.grazie.rules.document.DocumentSentence;
import ai.grazie.rules.en.EnglishToolkit;
import ai.grazie.rules.ru.RussianToolkit;
import ai.grazie.rules.settings.TextStyle;
import ai.grazie.rules.toolkit.LanguageToolkit;
import ai.grazie.rules.tree.AccessedParameters;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeSupport;
import ai.grazie.rules.uk.UkrainianToolkit;
import ai.grazie.tree.model.SentenceWithTreeDependencies;
import ai.grazie.tree.parser.DependencyParser;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import one.util.streamex.StreamEx;

import org.languagetool.Languages;

/**
 * Checks a text with a language's rules and prints what they find, doing what a host of the rules does:
 * splits the text into sentences, parses them, builds their trees and runs the rules over the whole document.
 * <p>
 * Usage: {@code CheckText LANG FILE [--style ID]}, LANG one of en, de, ru, uk; FILE a text file or a {@code .conllu}
 * file (parsed sentences, for any language). English and German text is parsed by the parser stand-in; Russian and
 * Ukrainian text, which it can't parse, is checked on flat trees (only the rules that support them run).
 */
public class CheckText {
  /**
   * The suppliers defer reading each toolkit's INSTANCE, and so loading its class, until that
   * language is asked for.
   */
  private static final Map<String, Supplier<LanguageToolkit>> toolkits = Map.of(
    "en", () -> EnglishToolkit.INSTANCE,
    "de", () -> GermanToolkit.INSTANCE,
    "ru", () -> RussianToolkit.INSTANCE,
    "uk", () -> UkrainianToolkit.INSTANCE);

  public static void main(String[] args) {
    try {
      check(args, System.out);
    } catch (Failure e) {
      System.err.println(e.getMessage());
      // Only Failure is caught, so it alone becomes a one-line message with exit status 1; any
      // other exception still ends with a stack trace.
      System.exit(1);
    }
  }

  /** Checks the file that the arguments name and prints the problems found to {@code out}. */
  static void check(String[] args, PrintStream out) {
    // Accepts exactly "LANG FILE" or "LANG FILE --style ID"; any other count, or a third argument
    // other than --style, is a usage error.
    if (args.length != 2 && !(args.length == 4 && args[2].equals("--style"))) {
      // Sorted because Map.of has no fixed iteration order, and the listing should read the same
      // on every run.
      fail("Usage: CheckText LANG FILE [--style ID]  (LANG: " + String.join(", ", toolkits.keySet().stream().sorted().toList()) + ")");
    }
    String lang = args[0];
    Path file = Path.of(args[1]);
    // Without --style, the Unspecified style is looked up by its id like any other.
    String styleId = args.length == 4 ? args[3] : TextStyle.Unspecified.id();

    LanguageToolkit toolkit = toolkit(lang);
    RuleClient client = RuleClient.FullyCapable;
    // fail is generic, so it can take the place of the Optional's value here; it always throws.
    TextStyle style = StreamEx.of(TextStyle.styles(client)).findFirst(s -> s.id().equals(styleId))
      .orElseGet(() -> fail("Unknown style " + styleId + "; known: " + StreamEx.of(TextStyle.styles(client)).map(TextStyle::id).joining(", ")));
    String content;
    try {
      content = Files.readString(file);
    } catch (IOException | RuntimeException e) {
      // The assignment only satisfies definite assignment; fail never returns.
      content = fail("Cannot read " + file + ": " + e);
    }

    TreeSupport treeSupport = toolkit.treeSupport();
    Tree.ParameterValues parameters = new Tree.ParameterValues(style.paramValues());
    List<DocumentSentence.Parsed> doc = new ArrayList<>();
    StringBuilder document = new StringBuilder();
    if (file.toString().endsWith(".conllu")) {
      for (SentenceWithTreeDependencies parsed : DependencyParser.readConllu(content)) {
        // A newline is appended so that sentences stay apart in the document; offsets count it.
        String text = parsed.getText() + "\n";
        Tree tree = Tree.build(treeSupport, parsed, null, null);
        // The start is the document length before this sentence is appended, so each tree's offset
        // points at its own text.
        add(doc, toolkit, text, document.length(), tree, parameters);
        document.append(text);
      }
    } else {
      // Blank pieces get no sentence but are still appended, so later start offsets stay in step
      // with the concatenated pieces.
      for (String text : Languages.getLanguageForShortCode(lang).getSentenceTokenizer().tokenize(content)) {
        if (!text.isBlank()) {
          Tree tree = switch (lang) {
            case "en", "de" -> {
              DependencyParser.Parsed parsed = DependencyParser.parseWithEntities(lang, text);
              yield Tree.build(treeSupport, parsed.tree(), parsed.entities(), null);
            }
            // Every language other than en and de, Russian and Ukrainian included, is checked on
            // flat trees.
            default -> Tree.createFlatTree(treeSupport, text);
          };
          add(doc, toolkit, text, document.length(), tree, parameters);
        }
        document.append(text);
      }
    }

    RuleSet ruleSet = toolkit.getRuleSet(client, style);
    MatchingResult result = AccessedParameters.checkDocument(ruleSet, doc);
    // Sorted by the earliest reported start; a match with no ranges sorts as 0.
    List<RuleMatch> matches = StreamEx.of(result.matches()).sorted(Comparator.comparingInt(m -> start(m))).toList();
    for (RuleMatch match : matches) {
      // Reported ranges are document offsets; separate ranges are joined with an ellipsis.
      String reported = StreamEx.of(match.reportedRanges()).map(r -> r.substring(document.toString())).joining(" … ");
      out.println(match.rule().id + ": \"" + reported + "\": " + match.message());
      for (ProblemFix fix : match.problemFixes()) {
        // strip drops the newline and spacing around the changed sentences.
        out.println("  -> " + apply(fix, doc, document.toString()).strip());
      }
    }
    out.println(matches.size() + " problem(s) found in " + doc.size() + " sentence(s)");
  }

  private static LanguageToolkit toolkit(String lang) {
    Supplier<LanguageToolkit> toolkit = toolkits.get(lang);
    return toolkit != null ? toolkit.get() : fail("Unknown language " + lang + "; known: " + String.join(", ", toolkits.keySet().stream().sorted().toList()));
  }

  /** Puts the tree where the sentence stands in the document, with the style's parameters. */
  private static void add(List<DocumentSentence.Parsed> doc, LanguageToolkit toolkit,
                          String text, int start, Tree tree, Tree.ParameterValues parameters) {
    doc.add(new DocumentSentence(text, toolkit.language).withTree(tree.withParameters(parameters).withStartOffset(start)));
  }

  private static int start(RuleMatch match) {
    // With no reported ranges the match counts as starting at 0.
    return StreamEx.of(match.reportedRanges()).mapToInt(TextRange::start).min().orElse(0);
  }

  /** The sentences that the fix changes, with its changes made (their ranges are offsets in the document). */
  private static String apply(ProblemFix fix, List<DocumentSentence.Parsed> doc, String document) {
    // Changes are ordered by descending start, so each replacement leaves the offsets of the
    // earlier ones valid. Parts other than changes are ignored; a fix with no changes makes
    // getLast throw.
    List<ProblemFix.Part.Change> changes = StreamEx.of(fix.getParts()).select(ProblemFix.Part.Change.class)
      .reverseSorted(Comparator.comparingInt(c -> c.getRange().getStart())).toList();
    // The last change has the smallest start and gives the first sentence. For example, changes at
    // 5 and 40 with sentences starting at 0 and 30 give the text from 0 to the end of the sentence
    // at 30.
    int start = sentenceAt(doc, changes.getLast().getRange().getStart()).tree.startOffset();
    DocumentSentence.Parsed last = sentenceAt(doc, changes.getFirst().getRange().getStart());
    StringBuilder result = new StringBuilder(document.substring(start, last.tree.startOffset() + last.tree.text().length()));
    // Change ranges are document offsets, so they are shifted by start into the extracted text.
    changes.forEach(c -> result.replace(c.getRange().getStart() - start, c.getRange().getEndExclusive() - start, c.getText()));
    return result.toString();
  }

  private static DocumentSentence.Parsed sentenceAt(List<DocumentSentence.Parsed> doc, int offset) {
    // Picks the last sentence starting at or before the offset, which relies on doc being in
    // ascending start order. An offset before every sentence throws.
    return StreamEx.of(doc).filter(s -> s.tree.startOffset() <= offset).reduce((a, b) -> b).orElseThrow();
  }

  private static <T> T fail(String message) {
    // The generic return type lets callers use fail wherever a value is expected.
    throw new Failure(message);
  }

  /** A one-line error that ends the check. */
  static class Failure extends RuntimeException {
    Failure(String message) {
      super(message);
    }
  }
}
