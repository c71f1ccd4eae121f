/*
 * Callback receiving a ProcessedAction once it has been processed.
 */
package unnamed;

import com.pelbefen.tasks.entity.ProcessedAction;

public interface ActionProcessedListener
{
    void onActionProcessed(ProcessedAction processedAction);
}
