/*
 * Requests titles for the needed ids, passes the parsed name-value pairs to the title setter, and
 * then broadcasts a titles update.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.pelbefen.parser.CommonParser;

import java.util.List;

public abstract class TitlesByIdTask extends WebserviceRefreshTask {
    private final List<String> mNeededTitlesIDs;
    private final TitleSetter mCallback;

    public TitlesByIdTask(Context context, List<String> neededTitlesIDs, TitleSetter callback) {
        super(context, null);

        this.mNeededTitlesIDs = neededTitlesIDs;
        this.mCallback = callback;
    }

    @Override
    protected Object getDataFromWebservice() {
        // A null id list skips the request and returns this placeholder Object, while a missing
        // webservice returns null instead.
        Object response = new Object();
        if (mNeededTitlesIDs != null) {
            ApiRequest webservice = getWebservice();
            response = (webservice != null) ? webservice.getTitlesById(mNeededTitlesIDs) : null;
            if (CommonParser.isPossibleToParseResponse(response)) {
                List<NameValuePair> titlesList = CommonParser.parseGetTitlesByIdResponse((SoapObject) response);
                // An empty parse result, a missing context or a missing callback leaves titles
                // unset.
                if (context != null && mCallback != null && !titlesList.isEmpty()) {
                    mCallback.setTitles(context, titlesList);
                }
            }
        }
        return response;
    }

    @Override
    protected void notifyUpdate(Object response) {
        // Broadcasts without looking at the response.
        context.sendBroadcast(new Intent(BaseNavigationActivity.buildActionName(context,
                "com.pelbefen.UPDATE_TITLES")));
    }
}
