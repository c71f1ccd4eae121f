package unnamed;

import android.content.Context;

/**
 * {@link WebserviceBinder} interface provides an instance of {@link ApiRequest} and
 * the url it uses.
 */
public interface WebserviceBinder {

    /**
     * Getting webservice url
     *
     * @return the url
     */
    String getUrl(Context context);

    /**
     * Creating webservice
     * @param context Application's Android context
     * @param namespace WS namespace
     * @param url WS url
     * @param httpScheme WS scheme (http / https)
     * @return new webservice
     */
    ApiRequest createWebservice(Context context,
                                String namespace, String url, String httpScheme);
}
