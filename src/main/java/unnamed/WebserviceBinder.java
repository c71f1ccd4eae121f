package unnamed;

import android.content.Context;

/**
 * {@link WebserviceBinder} interface provides an instance of {@link ApiRequest} and
 * the namespace it uses.
 */
public interface WebserviceBinder {

    /**
     * Getting webservice namespace
     *
     * @return the namespace
     */
    String getNamespace(Context context);

    /**
     * Creating webservice
     * @param context Application's Android context
     * @param url WS url
     * @param namespace WS namespace
     * @param httpScheme WS scheme (http / https)
     * @return new webservice
     */
    ApiRequest createWebservice(Context context,
                                String url, String namespace, String httpScheme);
}
