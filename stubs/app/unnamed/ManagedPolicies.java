// Stand-in for the device-management SDK's policies (all policies, one policy value), which no registry serves.
// Reads the app's managed restrictions through RestrictionsManager.
package unnamed;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

public class ManagedPolicies {
    /** All policies as XML: one element per restriction. */
    public static String getPolicies(Context context) {
        Bundle restrictions = restrictions(context);
        StringBuilder xml = new StringBuilder("<Policies>");
        for (String key : restrictions.keySet()) {
            xml.append('<').append(key).append('>').append(restrictions.get(key)).append("</").append(key).append('>');
        }
        return xml.append("</Policies>").toString();
    }

    /** One policy value, or null when the management does not supply it. */
    public static String getPolicy(Context context, String name) {
        Object value = restrictions(context).get(name);
        return value == null ? null : String.valueOf(value);
    }

    static Bundle restrictions(Context context) {
        RestrictionsManager manager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle restrictions = manager == null ? null : manager.getApplicationRestrictions();
        return restrictions == null ? new Bundle() : restrictions;
    }
}
