package unnamed;

import android.content.Context;

/**
 * {@link WebserviceProvider} interface provides an instance of {@link ApiRequest} and
 * the url it uses.
 */
public interface WebserviceProvider {

    /**
     * Getting webservice url
     *
     * @return the url
     */
    String getUrl2(Context context);

    /**
     * Retrieves the current web service version.
     *
     * @return int
     */
    int getVersion();

    /**
     * Creating webservice able to access second webservice version
     *
     * @param context Application's Android context
     * @param url WS url
     * @param namespace WS namespace
     * @param httpScheme WS scheme
     */
    ApiRequest createWebservice2(Context context,
                                 String url, String namespace, String httpScheme);
}
