package unnamed;

/**
 * Simple class that holds a single string value.
 */
public class ValueHolder {

    public String value;

    public ValueHolder(String value) {
        this.value = value;
    }
}
