/*
 * Saves titles in the DYNAMIC_PREFERENCES shared preferences under positional keys "Title0",
 * "Title1" and so on, and reads them back with a string resource as fallback. saveTitles maps
 * name/value pairs onto the key list and converts %@ and %i placeholders to positional %n$s ones.
 * getTitle then formats the stored or fallback text with the given arguments.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

// We used shared prefs for storing titles
public class DynamicTitles
{
    /**
     * Parallel lists: a name's position in titleKeys is both its preference suffix and the index
     * of its fallback resource in titleResIds.
     */
    private final List<String> titleKeys;
    private final List<Integer> titleResIds;

    public DynamicTitles(List<String> titleKeys, List<Integer> titleResIds)
    {
        this.titleKeys = titleKeys;
        this.titleResIds = titleResIds;
    }

    public void saveTitles(Context aContext, List<NameValuePair> aTitles)
    {
        SharedPreferences sharedPref = aContext.getSharedPreferences("DYNAMIC_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = sharedPref.edit();

        List<String> titleValues = buildTitleValues(aTitles);

        for (int i = 0; i < titleKeys.size(); i++) {
            // Keys with no value, or every key when aTitles is null, are removed so the resource
            // fallback applies again.
            if (aTitles != null && !titleValues.get(i).isEmpty()) { mEditor.putString("Title" + i, titleValues.get(i)); }
            else { mEditor.remove("Title" + i); }
        }
        mEditor.apply();
    }

    public String getTitle(Context aContext, int aIndex, Object... aArgs)
    {
        SharedPreferences pref = aContext.getSharedPreferences("DYNAMIC_PREFERENCES", Context.MODE_PRIVATE);
        String strTitle = resolveTitle(pref, aContext, aIndex, aArgs);
        // Turns literal backslash-n sequences into real line breaks.
        strTitle = strTitle.replace("\\n", Objects.requireNonNull(System.getProperty("line.separator")));
        return strTitle;
    }

    private String resolveTitle(SharedPreferences aPref, Context aContext, int aIndex, Object... aArgs)
    {
        if (aIndex >= 0) {
            // The fallback resource is read even when a stored value exists, so aIndex must be a
            // valid position in titleResIds.
            String returnString = aPref.getString("Title" + aIndex, aContext.getText(titleResIds.get(aIndex)).toString());
            if (aArgs != null && aArgs.length > 0) {
                try {
                    // Fills positional %1$s-style placeholders first, then MessageFormat fills
                    // {0}-style ones; single quotes are doubled so apostrophes survive. On any
                    // failure, the text as formatted so far is returned.
                    returnString = String.format(returnString, aArgs);
                    return new MessageFormat(returnString.replace("'", "''")).format(aArgs);
                } catch (Exception ignore) { return returnString; }
            }
            else { return returnString; }
        }
        return "";
    }

    private List<String> buildTitleValues(List<NameValuePair> aTitles)
    {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < titleKeys.size(); i++)
        {
            titles.add(i, "");
        }

        if (aTitles != null) {
            for (NameValuePair nameValue : aTitles)
            {
                if (!nameValue.name.isEmpty()) {
                    int index = titleKeys.indexOf(nameValue.name);
                    // Names not in titleKeys are ignored; a repeated name keeps its last value.
                    if (index >= 0) { titles.set(index, convertPlaceholders(nameValue.value)); }
                }
            }
        }

        return titles;
    }

    private String convertPlaceholders(String text)
    {
        String modifiedText = text;
        // Example: "Hi %@, %i new" becomes "Hi %1$s, %2$s new". Both kinds are marked first, then
        // numbered by position.
        if (modifiedText.contains("%@")) { modifiedText = modifiedText.replace("%@", "%%%PARAMETER%%%"); }
        if (modifiedText.contains("%i")) { modifiedText = modifiedText.replace("%i", "%%%PARAMETER%%%"); }

        int occurrence = 1;
        int position = modifiedText.indexOf("%%%PARAMETER%%%");

        while (position >= 0) {
            String firstPart = modifiedText.substring(0, position);
            String number = String.format("%d", occurrence);
            String secondPart = modifiedText.substring(position + 15); // length of "%%%PARAMETER%%%"
            modifiedText = firstPart + "%" + number + "$s" + secondPart;
            position = modifiedText.indexOf("%%%PARAMETER%%%");
            occurrence++;
        }
        return modifiedText;
    }
}
