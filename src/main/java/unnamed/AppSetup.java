package unnamed;

import java.util.List;

/**
 * One entry of the server's app setup (GetAppSetup): a setting with its label, type, default,
 * whether it is fixed or hidden, and its child settings.
 */
public class AppSetup {
    public final String elementName;
    public final String label;
    public final String valueType;
    public final String defaultValue;
    public final boolean fixed;
    public final List<AppSetup> children;
    public final boolean hidden;

    public AppSetup(String elementName, String label, String valueType, String defaultValue,
                    boolean fixed, List<AppSetup> children, boolean hidden) {
        this.elementName = elementName;
        this.label = label;
        this.valueType = valueType;
        this.defaultValue = defaultValue;
        this.fixed = fixed;
        this.children = children;
        this.hidden = hidden;
    }
}
