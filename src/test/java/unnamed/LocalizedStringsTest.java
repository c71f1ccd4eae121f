/*
 * Checks LocalizedStrings.getString: without server titles it formats the resource text that
 * messageIds maps to, and titles saved through DynamicTitles replace that text, with "%@" filled
 * by the argument. Saving a later list that lacks a key sends that key back to the resource text.
 * For the expenses backend, expensesKeys matches the server's names, which carry the
 * "res_native_app_" prefix.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Message lookup: a title the server sent (GetTitlesById) wins over the app's own text. */
@RunWith(RobolectricTestRunner.class)
public class LocalizedStringsTest {
    /**
     * Message ids used as keys into LocalizedStrings.defaultKeys and messageIds.
     */
    private static final int ATTEMPTS_REMAINING = 126;
    private static final int ERROR = 33;
    private static final int SEARCH = 148;

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A DynamicTitles over the default key map; its saveTitles stores the server titles that
     * getString prefers.
     */
    private static DynamicTitles titles() {
        return new DynamicTitles(LocalizedStrings.defaultKeys, LocalizedStrings.messageIds);
    }

    @Test
    public void resourceTextWithoutServerTitle() {
        // The argument 3 is formatted into the resource text.
        assertEquals("Attempts remaining: 3", LocalizedStrings.getString(context, ATTEMPTS_REMAINING, 3));
        assertEquals(context.getString(LocalizedStrings.messageIds.get(ERROR)), LocalizedStrings.getString(context, ERROR));
    }

    @Test
    public void serverTitleReplacesResourceTextAndTakesArguments() {
        String key = LocalizedStrings.defaultKeys.get(ATTEMPTS_REMAINING);
        // The title is stored under the server's key name for this message id.
        titles().saveTitles(context, Collections.singletonList(new NameValuePair(key, "Noch %@ Versuche")));

        // The argument fills the "%@" placeholder: 2 gives "Noch 2 Versuche".
        assertEquals("Noch 2 Versuche", LocalizedStrings.getString(context, ATTEMPTS_REMAINING, 2));
    }

    @Test
    public void titlesNotSentAgainFallBackToResourceText() {
        String key = LocalizedStrings.defaultKeys.get(ERROR);
        // A name matching no key is saved as well, without changing what ERROR returns.
        titles().saveTitles(context, Arrays.asList(new NameValuePair(key, "Fehler"), new NameValuePair("unknown", "x")));
        assertEquals("Fehler", LocalizedStrings.getString(context, ERROR));

        // An empty list replaces the earlier titles, so "Fehler" no longer wins.
        titles().saveTitles(context, Collections.emptyList());
        assertEquals(context.getString(LocalizedStrings.messageIds.get(ERROR)), LocalizedStrings.getString(context, ERROR));
    }

    @Test
    public void expensesBackendTakesTheServerTitleForItsSearchKey() {
        // Switches the backend so that getString looks titles up through the expenses keys.
        AppPreferences.setBackend(context, "UNIT4EXPENSES");
        // The server's name is "res_native_app_" plus the default key for SEARCH, and the expenses
        // key map matches that prefixed name.
        new DynamicTitles(LocalizedStrings.expensesKeys, LocalizedStrings.messageIds).saveTitles(context, Collections.singletonList(
                new NameValuePair("res_native_app_" + LocalizedStrings.defaultKeys.get(SEARCH), "Suchen")));

        assertEquals("Suchen", LocalizedStrings.getString(context, SEARCH));
    }
}
