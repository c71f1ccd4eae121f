/*
 * Sets titles from a list of name and value pairs, using a Context.
 */
package unnamed;

import android.content.Context;

import java.util.List;

public interface TitleSetter {
	public void setTitles(Context ctx, List<NameValuePair> typesValues);
}
