/*
 * Callback handing an Environment object to its implementer.
 */
package unnamed;

import com.pelbefen.tasks.entity.Environment;

public interface EnvironmentListener
{
    void onEnvironmentReceived(Environment environment);
}
