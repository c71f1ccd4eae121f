// Small stand-in for the ksoap2-style SOAP client that the app's code calls (own code, written from its callers):
// one XML element with named child values (String, Boolean, Integer, SoapObject, SoapPrimitive, SoapNullObject or null).
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    final String namespace;
    final String name;
    final List<String> names = new ArrayList<>();
    final List<Object> values = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public void addProperty(String name, Object value) {
        names.add(name);
        values.add(value);
    }

    /** Appends a child element named after the object. */
    public void addSoapObject(SoapObject object) {
        addProperty(object.name, object);
    }

    /** Appends, like addProperty, so that repeated names make a list. */
    public void setProperty(String name, Object value) {
        addProperty(name, value);
    }

    /** Index of the first child with this local name (namespaces are ignored), or -1. */
    private int indexOf(String name) {
        return names.indexOf(name);
    }

    public boolean hasProperty(String name) {
        return indexOf(name) >= 0;
    }

    /** Throws RuntimeException when there is no such property. */
    public Object getProperty(String name) {
        int i = indexOf(name);
        if (i < 0) throw new RuntimeException("No property " + name + " in " + this.name);
        return values.get(i);
    }

    public Object getProperty(String name, Object defaultValue) {
        int i = indexOf(name);
        return i < 0 ? defaultValue : values.get(i);
    }

    public Object getProperty(int index) {
        return values.get(index);
    }

    public Object getPropertyAt(int index) {
        return getProperty(index);
    }

    public String getPropertyAsString(String name) {
        return asString(getProperty(name));
    }

    public String getPropertyAsString(String name, String defaultValue) {
        int i = indexOf(name);
        return i < 0 ? defaultValue : asString(values.get(i));
    }

    public String getPropertyAsString(int index) {
        return asString(getProperty(index));
    }

    /** Null when there is no such property. */
    public Object findProperty(String name) {
        return getProperty(name, null);
    }

    public SoapObject getSoapObject(String name) {
        return (SoapObject) getProperty(name);
    }

    public int getPropertyCount() {
        return values.size();
    }

    private static String asString(Object value) {
        return value == null ? null : value.toString();
    }

    /** "" for an empty element, otherwise name{child=value; ...}. */
    @Override
    public String toString() {
        if (values.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(name).append('{');
        for (int i = 0; i < values.size(); i++) {
            sb.append(names.get(i)).append('=').append(values.get(i)).append("; ");
        }
        return sb.append('}').toString();
    }
}
