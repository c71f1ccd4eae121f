/*
 * Base for background web service loads. doInBackground runs getDataFromWebservice and wraps the
 * outcome in an AsyncResult; subclasses supply that call, the update handling and an error dialog
 * title.
 */
package unnamed;

import android.content.Context;

import com.pelbefen.parser.mapper.SoapObjectMapper;

import java.lang.reflect.InvocationTargetException;

public abstract class DataLoadTask extends
        WebserviceAsyncTask {
    protected SoapObjectMapper mapper = new SoapObjectMapper();

    public DataLoadTask(Context context, RefreshCallback callbackIRefresh,
                        ErrorListener errorListener) {
        super(context, callbackIRefresh, errorListener);
    }

    @Override
    protected AsyncResult<Object> doInBackground(Void... voids) {
        Object result;
        // Any thrown exception is kept as the result. A returned Exception object is handled the
        // same way, so both take the AsyncResult error constructor, while null or data takes the
        // value constructor.
        try {
            result = getDataFromWebservice();
        } catch (Exception e) {
            result = e;
        }
        AsyncResult<Object> asyncResult = new AsyncResult<>(result);
        if (result instanceof Exception) {
            asyncResult = new AsyncResult<>((Exception) result);
        }
        return asyncResult;
    }


    protected Object getDataFromWebservice()
            throws ClassNotFoundException, IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException, WebserviceException {
        return null;
    }

    @Override
    protected abstract void notifyUpdate(Object result);

    protected abstract String getErrorDialogTitle();
}
