/*
 * Holds a value and its description, filled from the SOAP fields Value and Description, and
 * compares and hashes by both.
 */
package unnamed;

import com.pelbefen.parser.mapper.SoapDeserialize;
import com.pelbefen.parser.mapper.SoapField;

import java.util.Objects;

public class ValueDescription {
    @SoapField("Value")
    @SoapDeserialize
    public String value;

    @SoapField("Description")
    @SoapDeserialize
    public String description;

    public ValueDescription() {
        this.value = null;
        this.description = null;
    }

    public ValueDescription(String value, String description) {
        this.value = value;
        this.description = description;
    }

    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;

        // Any object that is not a ValueDescription, null included, is unequal; otherwise both
        // strings are compared with AppUtils.stringsEqual.
        if (o instanceof ValueDescription) {
            ValueDescription other = (ValueDescription) o;
            isEqual = AppUtils.stringsEqual(this.value, other.value)
                    && AppUtils.stringsEqual(this.description, other.description);
        }

        return isEqual;
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, description);
    }
}
