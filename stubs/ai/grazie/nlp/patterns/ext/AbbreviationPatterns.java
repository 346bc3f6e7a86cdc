// Stand-in for the maker's pattern library, which can't be had: common abbreviations of a
// language, with the member that the rules call.
package ai.grazie.nlp.patterns.ext;

import ai.grazie.nlp.langs.Language;
import ai.grazie.nlp.patterns.Pattern;
import ai.grazie.nlp.patterns.RegexPattern;
import ai.grazie.text.TextRange;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.NullMarked;

@NullMarked
public final class AbbreviationPatterns {
  private AbbreviationPatterns() {
  }

  /** Common abbreviations without their final dot; a space may follow each inner dot ("z. B."). */
  private static final Map<Language, List<String>> abbreviations = Map.of(
    Language.ENGLISH, List.of(
      "Mr", "Mrs", "Ms", "Messrs", "Dr", "Prof", "Sr", "Jr", "St", "Mt", "Rev", "Hon", "Gen", "Col", "Lt", "Sgt",
      "Capt", "Gov", "Sen", "Rep", "Pres", "vs", "etc", "e.g", "i.e", "cf", "et al", "approx", "a.m", "p.m", "Inc", "Ltd",
      "Co", "Corp", "Bros", "Vol", "Vols", "Fig", "Figs", "Ch", "Sec", "Eq", "pp", "Ed", "Eds", "Jan", "Feb", "Mar", "Apr",
      "Jun", "Jul", "Aug", "Sep", "Sept", "Oct", "Nov", "Dec", "U.S", "U.S.A", "U.K", "U.N", "Ph.D", "M.D", "B.A", "M.A",
      "B.Sc", "M.Sc", "Ave", "Blvd", "Rd", "Dept", "Univ", "est", "viz", "ibid", "misc"),
    Language.GERMAN, List.of(
      "z.B", "d.h", "u.a", "o.Ä", "u.Ä", "u.U", "z.T", "i.d.R", "s.o", "s.u", "o.g", "usw", "usf", "bzw", "ca", "evtl",
      "ggf", "inkl", "exkl", "etc", "vgl", "Nr", "Str", "Dr", "Prof", "Hr", "Fr", "geb", "gest", "sog", "Abs", "Abb",
      "Tel", "Jh", "Jhd", "Mio", "Mrd", "Std", "Kap", "bspw", "insb", "allg", "ehem", "einschl", "zzgl", "Hrsg",
      "Aufl", "Bd", "Jan", "Feb", "Okt", "Dez", "St", "u.v.m"),
    Language.RUSSIAN, List.of(
      "т.е", "т.д", "т.п", "т.к", "т.н", "т.о", "др", "пр", "см", "стр", "г", "гг", "в", "вв", "руб", "коп", "тыс", "млн",
      "млрд", "ул", "проф", "акад", "им", "напр", "н.э", "до н.э", "с.г", "обл", "р-н"),
    Language.UKRAINIAN, List.of(
      "т.д", "т.п", "т.ін", "ін", "тис", "млн", "млрд", "грн", "коп", "р", "рр", "ст", "див", "вул", "проф", "акад", "ім",
      "напр", "н.е", "до н.е", "м", "обл", "пл", "просп", "с.г")
  );

  private static final Map<Language, Pattern> patterns = new EnumMap<>(Language.class);

  /**
   * Known abbreviations of the language, case-sensitive ("Dr." but not "DR."). {@link Pattern#find}
   * gives each one with its final dot; {@link Pattern#matches} also takes one without it (a token
   * before a separate dot).
   */
  public static synchronized Pattern withPunctCaseSensitive(Language language) {
    return patterns.computeIfAbsent(language, l -> {
      String alternatives = abbreviations.getOrDefault(l, List.of()).stream()
        .sorted(Comparator.comparingInt(String::length).reversed())
        .map(a -> Stream.of(a.split("\\.", -1)).map(java.util.regex.Pattern::quote).collect(Collectors.joining("\\.[ \u00A0\u202F]?")))
        .collect(Collectors.joining("|"));
      RegexPattern withDot = new RegexPattern("(?<![\\p{L}\\p{N}.])(?:" + alternatives + ")\\.");
      RegexPattern withOptionalDot = new RegexPattern("(?:" + alternatives + ")\\.?");
      return new Pattern() {
        @Override
        public List<TextRange> find(CharSequence text) {
          return withDot.find(text);
        }

        @Override
        public boolean matches(CharSequence text) {
          return withOptionalDot.matches(text);
        }
      };
    });
  }
}
