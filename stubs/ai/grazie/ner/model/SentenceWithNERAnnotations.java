// Stand-in for the maker's named-entity model, which can't be had: a sentence with its named
// entities, as the rules read them (see ai.grazie.tree.parser.DependencyParser for where they come from here).
package ai.grazie.ner.model;

import ai.grazie.text.TextRange;

import org.jspecify.annotations.NullMarked;

/**
 * The text of one sentence and the named entities found in it.
 */
@NullMarked
public final class SentenceWithNERAnnotations {
  private final String text;
  private final Annotation[] annotations;

  public SentenceWithNERAnnotations(String text, Annotation[] annotations) {
    this.text = text;
    this.annotations = annotations;
  }

  public String getText() {
    return text;
  }

  public Annotation[] getAnnotations() {
    return annotations;
  }

  /** A named entity: its character range in the sentence and its kind. */
  public static final class Annotation {
    /** The kinds of entity that the rules ask about. */
    public enum Label {
      PERSON,
      NICKNAME,
      ORGANIZATION,
      LOCATION,
      GEO_POLITICAL_ENTITY,
      FACILITY,
      NATIONALITY_OR_GROUP,
      LANGUAGE,
      PRODUCT,
      EVENT,
      LAW,
      DATE,
      EMAIL,
      MISC
    }

    private final TextRange range;
    private final Label label;

    public Annotation(TextRange range, Label label) {
      this.range = range;
      this.label = label;
    }

    public TextRange getRange() {
      return range;
    }

    public Label getLabel() {
      return label;
    }

    public Annotation copy(TextRange range, Label label) {
      return new Annotation(range, label);
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Annotation a && a.range.equals(range) && a.label == label;
    }

    @Override
    public int hashCode() {
      return range.hashCode() * 31 + label.hashCode();
    }

    @Override
    public String toString() {
      return label + range.toString();
    }
  }
}
