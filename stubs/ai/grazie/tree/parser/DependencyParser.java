// Stand-in for the maker's dependency parser and named-entity recognizer, which can't be had.
// English and German sentences are parsed by Stanford CoreNLP (basic Universal Dependencies);
// sentences of any language can be read from CoNLL-U files instead.
package ai.grazie.tree.parser;

import ai.grazie.ner.model.SentenceWithNERAnnotations;
import ai.grazie.ner.model.SentenceWithNERAnnotations.Annotation.Label;
import ai.grazie.text.TextRange;
import ai.grazie.tree.model.SentenceWithTreeDependencies;

import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.ling.IndexedWord;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.semgraph.SemanticGraph;
import edu.stanford.nlp.semgraph.SemanticGraphCoreAnnotations;
import edu.stanford.nlp.semgraph.SemanticGraphEdge;
import edu.stanford.nlp.util.CoreMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;
import org.jspecify.annotations.NullMarked;

/**
 * Gives the rules what their host would: a dependency parse of each sentence (token ids, head ids,
 * UD relations and character ranges) and, optionally, its named entities.
 */
@NullMarked
public final class DependencyParser {
  private DependencyParser() {
  }

  /** A sentence's parse and its named entities. */
  public record Parsed(SentenceWithTreeDependencies tree, SentenceWithNERAnnotations entities) {
  }

  /** One CoreNLP pipeline per language, made on first use and kept. */
  private static final Map<String, StanfordCoreNLP> pipelines = new ConcurrentHashMap<>();

  /**
   * Parses one sentence ("en" or "de") with CoreNLP and finds its named entities. Token ranges are relative to
   * {@code sentence}; the result is one tree even if CoreNLP would see several sentences in it.
   */
  public static Parsed parseWithEntities(String lang, String sentence) {
    Annotation doc = annotate(lang, sentence);
    return new Parsed(toTree(sentence, doc, lang.equals("de")), toEntities(sentence, doc));
  }

  private static Annotation annotate(String lang, String sentence) {
    Annotation doc = new Annotation(sentence);
    if (sentence.isBlank()) {
      // CoreNLP fails on a sentence without tokens.
      doc.set(CoreAnnotations.SentencesAnnotation.class, List.of());
      doc.set(CoreAnnotations.TokensAnnotation.class, List.of());
      return doc;
    }
    pipelines.computeIfAbsent(lang, DependencyParser::createPipeline).annotate(doc);
    return doc;
  }

  private static StanfordCoreNLP createPipeline(String lang) {
    Properties props = new Properties();
    switch (lang) {
      case "en" -> {
        props.setProperty("tokenize.language", "en");
        // Keeps "gonna", "wanna", "gotta" as one token each, as the rules expect them; shows the tagger and parser
        // curly quotes and apostrophes as ASCII ones ("’s" as "'s"), as their models were trained on (token ranges stay).
        props.setProperty("tokenize.options", "splitAssimilations=false,quotes=ascii");
        // The relations the rules know are those of UD 2, as of CoreNLP 4.5's English model.
        props.setProperty("depparse.language", "english");
      }
      case "de" -> {
        try (InputStream in = DependencyParser.class.getClassLoader().getResourceAsStream("StanfordCoreNLP-german.properties")) {
          if (in == null) throw new IllegalStateException("StanfordCoreNLP-german.properties is not on the classpath (CoreNLP's models-german jar)");
          props.load(in);
        }
        catch (IOException e) {
          throw new UncheckedIOException(e);
        }
        props.setProperty("depparse.model", "edu/stanford/nlp/models/parser/nndep/UD_German.gz");
      }
      default -> throw new IllegalArgumentException("No parser for language '" + lang + "': only en and de; read a CoNLL-U file instead");
    }
    // German's model is trained on fused forms split ("zum" as "zu dem"), so "mwt" splits them
    // before tagging and parsing; nodes() joins them back, as the rules take "zum" as one token.
    String mwt = lang.equals("de") ? "mwt," : "";
    // English entities need lemmas; German has no lemmatizer in CoreNLP, and its entities don't.
    String lemma = lang.equals("en") ? "lemma," : "";
    props.setProperty("annotators", "tokenize,ssplit," + mwt + "pos," + lemma + "ner,depparse");
    props.setProperty("ssplit.isOneSentence", "true");
    // Only the statistical entity models: the rule-based extras are slow to load and give
    // kinds (numbers, durations, ...) that the rules don't ask about.
    props.setProperty("ner.applyFineGrained", "false");
    props.setProperty("ner.applyNumericClassifiers", "false");
    props.setProperty("ner.useSUTime", "false");
    props.setProperty("ner.buildEntityMentions", "false");
    return new StanfordCoreNLP(props);
  }

  /**
   * The tokens of all CoreNLP sentences in one tree: ids run on over sentence ends, and the root of
   * each later sentence hangs on the first root as "parataxis"; German gender forms with "*" or "_" are one token.
   */
  private static SentenceWithTreeDependencies toTree(String text, Annotation doc, boolean german) {
    List<String> ids = new ArrayList<>();
    List<String> heads = new ArrayList<>();
    List<String> relations = new ArrayList<>();
    List<TextRange> ranges = new ArrayList<>();
    int firstId = 0;
    String firstRoot = null;
    for (CoreMap sentence : doc.get(CoreAnnotations.SentencesAnnotation.class)) {
      List<CoreLabel> tokens = sentence.get(CoreAnnotations.TokensAnnotation.class);
      SemanticGraph graph = sentence.get(SemanticGraphCoreAnnotations.BasicDependenciesAnnotation.class);
      for (CoreLabel token : tokens) {
        int index = token.index();
        String head = "0";
        String relation = "root";
        IndexedWord word = graph.getNodeByIndexSafe(index);
        SemanticGraphEdge edge = word == null ? null : graph.getIncomingEdgesSorted(word).stream().findFirst().orElse(null);
        if (edge != null) {
          head = String.valueOf(firstId + edge.getGovernor().index());
          relation = edge.getRelation().toString().toLowerCase(Locale.ROOT);
          if (relation.equals("obl:arg")) {
            // German's model marks dative and prepositional arguments "obl:arg", a subtype the rules don't know: they take
            // an argument with a preposition as "obl", a bare one (a dative: "gebe ihm es") as "iobj".
            boolean hasCase = graph.getOutEdgesSorted(word).stream().anyMatch(e -> e.getRelation().toString().equals("case"));
            relation = hasCase ? "obl" : "iobj";
          }
        }
        else if (word == null || !graph.getRoots().contains(word)) {
          // A token left out of the graph; CoreNLP's parsers don't do this, but the tree must stay whole.
          relation = "dep";
          head = null;
        }
        String id = String.valueOf(firstId + index);
        if ("0".equals(head)) {
          if (firstRoot == null) firstRoot = id;
          else {
            head = firstRoot;
            relation = "parataxis";
          }
        }
        ids.add(id);
        heads.add(head);
        relations.add(relation);
        ranges.add(new TextRange(token.beginPosition(), token.endPosition()));
      }
      firstId += tokens.size();
    }
    for (int i = 0; i < heads.size(); i++) {
      if (heads.get(i) == null) heads.set(i, firstRoot == null ? "0" : firstRoot);
    }
    if (german) joinGenderForms(text, ids, heads, relations, ranges);
    return new SentenceWithTreeDependencies(text, nodes(ids, heads, relations, ranges), null);
  }

  /** A German gender form with "*" or "_" ("Besucher*innen"), which the rules take as one word. */
  private static final Pattern genderForm = Pattern.compile("\\p{L}{3,}[*_](in(nen)?|e?[rmns]|e)");

  /**
   * Joins the three tokens CoreNLP splits a gender form with "*" or "_" into: the word takes the id, head and relation of
   * the token whose head lies outside it, and what hangs on the other two hangs on it.
   */
  private static void joinGenderForms(String text, List<String> ids, List<String> heads, List<String> relations,
                                      List<TextRange> ranges) {
    for (int i = 0; i + 2 < ids.size(); i++) {
      int start = ranges.get(i).getStart(), end = ranges.get(i + 2).getEndExclusive();
      if (ranges.get(i).getEndExclusive() != ranges.get(i + 1).getStart() ||
          ranges.get(i + 1).getEndExclusive() != ranges.get(i + 2).getStart() ||
          !genderForm.matcher(text.substring(start, end)).matches()) {
        continue;
      }
      List<String> inside = List.copyOf(ids.subList(i, i + 3));
      int main = i;
      while (main < i + 2 && inside.contains(heads.get(main))) main++;
      String mainId = ids.get(main);
      for (int j = 0; j < heads.size(); j++) {
        if (j != main && inside.contains(heads.get(j))) heads.set(j, mainId);
      }
      ids.set(i, mainId);
      heads.set(i, heads.get(main));
      relations.set(i, relations.get(main));
      ranges.set(i, new TextRange(start, end));
      for (int k = 0; k < 2; k++) {
        ids.remove(i + 1);
        heads.remove(i + 1);
        relations.remove(i + 1);
        ranges.remove(i + 1);
      }
    }
  }

  /**
   * Makes the nodes, leaving out tokens that have no characters of their own: the later words of a
   * split fused form (German "zum" as "zu dem", all on the characters of "zum"), so that the first
   * word stands for the whole form, and any empty token. Whatever hangs on a left-out token then
   * hangs on its head.
   */
  private static SentenceWithTreeDependencies.Node[] nodes(List<String> ids, List<String> heads,
                                                          List<String> relations, List<TextRange> ranges) {
    Map<String, String> dropped = new HashMap<>();
    int prevEnd = 0;
    for (int i = 0; i < ids.size(); i++) {
      TextRange range = ranges.get(i);
      if (range.getStart() < prevEnd || range.getStart() == range.getEndExclusive()) {
        dropped.put(ids.get(i), heads.get(i));
      }
      else {
        prevEnd = range.getEndExclusive();
      }
    }
    List<SentenceWithTreeDependencies.Node> result = new ArrayList<>();
    for (int i = 0; i < ids.size(); i++) {
      if (dropped.containsKey(ids.get(i))) continue;
      String head = heads.get(i);
      while (dropped.containsKey(head)) head = dropped.get(head);
      result.add(new SentenceWithTreeDependencies.Node(ids.get(i), head, relations.get(i), ranges.get(i)));
    }
    return result.toArray(SentenceWithTreeDependencies.Node[]::new);
  }

  /** Runs of tokens with the same entity kind, of the kinds the rules know. */
  private static SentenceWithNERAnnotations toEntities(String text, Annotation doc) {
    List<SentenceWithNERAnnotations.Annotation> result = new ArrayList<>();
    Label current = null;
    int start = 0, end = 0;
    for (CoreLabel token : doc.get(CoreAnnotations.TokensAnnotation.class)) {
      // The later words of a split fused form lie on the first one's characters.
      if (token.beginPosition() < end) continue;
      Label label = label(token.ner());
      if (label != current) {
        if (current != null) result.add(new SentenceWithNERAnnotations.Annotation(new TextRange(start, end), current));
        current = label;
        start = token.beginPosition();
      }
      end = Math.max(end, token.endPosition());
    }
    if (current != null) result.add(new SentenceWithNERAnnotations.Annotation(new TextRange(start, end), current));
    return new SentenceWithNERAnnotations(text, result.toArray(SentenceWithNERAnnotations.Annotation[]::new));
  }

  /** CoreNLP's entity kinds (English and German models) as the rules name them. */
  private static @Nullable Label label(@Nullable String ner) {
    if (ner == null) return null;
    return switch (ner.replaceFirst("^[BIES]-", "")) {
      case "PERSON", "PER" -> Label.PERSON;
      case "ORGANIZATION", "ORG" -> Label.ORGANIZATION;
      case "LOCATION", "LOC" -> Label.LOCATION;
      case "CITY", "STATE_OR_PROVINCE", "COUNTRY" -> Label.GEO_POLITICAL_ENTITY;
      case "NATIONALITY", "RELIGION", "IDEOLOGY" -> Label.NATIONALITY_OR_GROUP;
      case "MISC" -> Label.MISC;
      case "DATE" -> Label.DATE;
      case "EMAIL" -> Label.EMAIL;
      default -> null;
    };
  }

  /**
   * Reads sentences from CoNLL-U: ID, FORM, HEAD and DEPREL of each word, the text from the
   * "# text = " comment (or, without one, the forms joined by spaces, save where MISC says
   * SpaceAfter=No). Each form is found in the text after the previous one, giving its range. Empty
   * nodes (ids like "1.1") are skipped. A multiword token ("3-4 zum" for "zu dem") becomes one node
   * with the surface form, as the rules expect "zum" to be one token: it takes the id, head and
   * relation of the first of its words whose head lies outside it, and what hangs on its other
   * words hangs on it.
   */
  public static List<SentenceWithTreeDependencies> readConllu(String content) {
    List<SentenceWithTreeDependencies> result = new ArrayList<>();
    List<String> block = new ArrayList<>();
    for (String line : content.split("\r?\n", -1)) {
      if (line.isBlank()) {
        if (!block.isEmpty()) result.add(readSentence(block));
        block.clear();
      }
      else {
        block.add(line);
      }
    }
    if (!block.isEmpty()) result.add(readSentence(block));
    return result;
  }

  private record Word(int id, String form, String head, String relation, boolean spaceAfter) {
  }

  private record MultiWord(int first, int last, String form, boolean spaceAfter) {
  }

  private static SentenceWithTreeDependencies readSentence(List<String> lines) {
    String text = null;
    List<Word> words = new ArrayList<>();
    List<MultiWord> multiWords = new ArrayList<>();
    for (String line : lines) {
      if (line.startsWith("#")) {
        String comment = line.substring(1).trim();
        if (comment.startsWith("text =") || comment.startsWith("text=")) {
          text = comment.substring(comment.indexOf('=') + 1).strip();
        }
        continue;
      }
      String[] cols = line.split("\t", -1);
      if (cols.length < 8) throw new IllegalArgumentException("Not a CoNLL-U word line: " + line);
      String id = cols[0];
      boolean spaceAfter = cols.length < 10 || !cols[9].contains("SpaceAfter=No");
      if (id.contains(".")) continue;
      if (id.contains("-")) {
        String[] span = id.split("-");
        multiWords.add(new MultiWord(Integer.parseInt(span[0]), Integer.parseInt(span[1]), cols[1], spaceAfter));
        continue;
      }
      words.add(new Word(Integer.parseInt(id), cols[1], cols[6], cols[7].toLowerCase(Locale.ROOT), spaceAfter));
    }

    // Surface tokens: single words, and multiword tokens with the words they stand for.
    record Surface(String form, boolean spaceAfter, List<Word> words) {}
    List<Surface> surfaces = new ArrayList<>();
    int m = 0;
    for (int i = 0; i < words.size(); i++) {
      Word word = words.get(i);
      while (m < multiWords.size() && multiWords.get(m).last < word.id) m++;
      if (m < multiWords.size() && multiWords.get(m).first == word.id) {
        MultiWord mw = multiWords.get(m);
        List<Word> inside = new ArrayList<>();
        while (i < words.size() && words.get(i).id <= mw.last) inside.add(words.get(i++));
        i--;
        surfaces.add(new Surface(mw.form, mw.spaceAfter, inside));
      }
      else {
        surfaces.add(new Surface(word.form, word.spaceAfter, List.of(word)));
      }
    }

    if (text == null) {
      StringBuilder sb = new StringBuilder();
      for (Surface s : surfaces) {
        sb.append(s.form);
        if (s.spaceAfter) sb.append(' ');
      }
      text = sb.toString().strip();
    }

    // Words merged into a multiword token's node, by id, to the id of that node.
    Map<String, String> mergedInto = new HashMap<>();
    List<String[]> kept = new ArrayList<>(); // id, head, relation
    List<TextRange> ranges = new ArrayList<>();
    int pos = 0;
    for (Surface s : surfaces) {
      int start = text.indexOf(s.form, pos);
      if (start < 0) {
        throw new IllegalArgumentException("Token '" + s.form + "' not found in the text after offset " + pos + ": " + text);
      }
      pos = start + s.form.length();
      Word main = s.words.getFirst();
      if (s.words.size() > 1) {
        List<String> inside = s.words.stream().map(w -> String.valueOf(w.id)).toList();
        main = s.words.stream().filter(w -> !inside.contains(w.head)).findFirst().orElse(main);
        for (Word w : s.words) {
          if (w != main) mergedInto.put(String.valueOf(w.id), String.valueOf(main.id));
        }
      }
      kept.add(new String[]{String.valueOf(main.id), main.head, main.relation});
      ranges.add(new TextRange(start, pos));
    }

    List<SentenceWithTreeDependencies.Node> nodes = new ArrayList<>();
    for (int i = 0; i < kept.size(); i++) {
      String[] k = kept.get(i);
      nodes.add(new SentenceWithTreeDependencies.Node(k[0], mergedInto.getOrDefault(k[1], k[1]), k[2], ranges.get(i)));
    }
    return new SentenceWithTreeDependencies(text, nodes.toArray(SentenceWithTreeDependencies.Node[]::new), null);
  }
}
