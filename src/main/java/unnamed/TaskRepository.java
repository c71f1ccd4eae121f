/*
 * Stores tasks and original tasks, looks either up by server ids, and clears tasks.
 */
package unnamed;

import com.pelbefen.tasks.entity.ServerId;
import com.pelbefen.tasks.entity.Task;

import java.util.List;

public interface TaskRepository
{
    void putTask(Task task);
    Task getOriginalTask(List<ServerId> serverIds);
    void putOriginalTask(Task task);
    Task getTask(List<ServerId> serverIds);
    void clearTasks();
}
