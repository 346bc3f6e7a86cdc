package ai.grazie.rules.common;

import java.util.List;

/**
 * Helpers for composing rule messages.
 */
public class MessageUtil {
  /**
   * Joins the items into a coordinated list: "a", "a or b", "a, b or c".
   *
   * @param separator placed between all items except the last two
   * @param lastSeparator placed before the last item
   */
  public static String coordinate(List<String> items, String separator, String lastSeparator) {
    // An empty list gives an empty string, and a single item is returned without any separator.
    if (items.isEmpty()) return "";
    if (items.size() == 1) return items.getFirst();
    // For items a, b, c with separator ", " and lastSeparator " or ", this gives "a, b or c"; with
    // two items only lastSeparator is used.
    return String.join(separator, items.subList(0, items.size() - 1)) + lastSeparator + items.getLast();
  }
}
