/*
 * Pairs a name with a value in two public, mutable fields.
 */
package unnamed;

public class NameValuePair {
    public String name;
    public String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
