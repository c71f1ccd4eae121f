package unnamed;

/**
 * Step 2 of the login flow. The Tasks backends have no extra step, so it shows nothing of its own.
 */
public class LoginExtraStepFragment extends SetupFragmentBase {
}
