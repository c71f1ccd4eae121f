/*
 * Holds a list of ActionInfo objects that can be set and read back.
 */
package unnamed;

import com.pelbefen.tasks.entity.ActionInfo;

import java.util.List;

public interface ActionListHolder
{
    void setActionInfos(List<ActionInfo> actions);
    List<ActionInfo> getActionInfos();
}
