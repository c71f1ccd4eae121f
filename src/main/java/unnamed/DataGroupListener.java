/*
 * Callback receiving a changed DisplayDataGroup with its index plus application and task server
 * ids.
 */
package unnamed;

import com.pelbefen.tasks.entity.DisplayDataGroup;
import com.pelbefen.tasks.entity.ServerId;

import java.util.List;

public interface DataGroupListener
{
    void onDataGroupChanged(DisplayDataGroup group, int index, List<ServerId> applicationIds, List<ServerId> taskIds);
}
