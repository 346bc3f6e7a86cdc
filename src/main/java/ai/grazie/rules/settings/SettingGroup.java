/*
 * Groups settings under a name and keeps them in an unmodifiable copy, whether they come as a list
 * or as varargs.
 */
package ai.grazie.rules.settings;

import java.util.List;

/**
 * Settings shown together under a name.
 */
public record SettingGroup(String name, List<Setting> settings) {
  public SettingGroup {
    // List.copyOf keeps the group unaffected by later changes to the caller's list and throws on a
    // null setting.
    settings = List.copyOf(settings);
  }

  public SettingGroup(String name, Setting... settings) {
    this(name, List.of(settings));
  }
}
