package unnamed;

/**
 * Shared fields for setup fragments; subclasses fill them.
 */
public abstract class SetupFragmentBase extends BaseFragment {
    public int titleResId;
    public int iconResId;
    public int layoutResId;
    public BaseAppComponent appComponent;
    public String sessionTag;
    public PresenterView loginSettings;
    public AccountConfig accountSettings;
    public TaskCallback navigator;
}
