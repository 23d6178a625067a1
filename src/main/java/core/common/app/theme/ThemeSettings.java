/*
 * One shared instance holds an accent colour in a public field that any caller can read or change.
 */
package core.common.app.theme;

public final class ThemeSettings {
    private static final ThemeSettings instance = new ThemeSettings();
    public int accentColor = 0xFF1565C0;

    public static ThemeSettings sharedInstance() {
        return instance;
    }
}
