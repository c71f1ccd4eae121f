package unnamed;

import android.content.Context;

/**
 * A module as the login flow sees it: its screens and step tasks, its webservices, and the task
 * that loads the identity server parameters.
 */
public abstract class BaseAppComponent implements ModuleFactory, WebserviceBinder, WebserviceProvider {

    public abstract boolean isRestricted();

    public abstract WebserviceRefreshTask createHandler(Context context, ApiRequest webservice, AuthFlowPresenter presenter);

    /**
     * True makes the sign-in always use the plain implicit flow (DefaultAuthFlow); false lets a
     * client id switch it to the hybrid flow.
     */
    public boolean usesDefaultAuthFlow() {
        return false;
    }
}
