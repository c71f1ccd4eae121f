/*
 * Abstract fragment base holding image and logo resource ids, the app component, redirect scheme,
 * presenter, account settings and navigator for subclasses.
 */
package unnamed;

public abstract class SetupFragmentBase extends BaseFragment {
    public int imageResId;
    public int tabletImageResId;
    public int logoResId;
    public BaseAppComponent appComponent;
    public String redirectScheme;
    public PresenterView presenter;
    public AccountConfig accountSettings;
    public TaskCallback navigator;
}
