package unnamed;

import com.pelbefen.tasks.entity.ServerId;
import com.pelbefen.tasks.entity.Task;

import java.util.List;

public interface TaskRepository
{
    void insertTask(Task task);
    /**
     * Looks a task up by its server id list.
     */
    Task findTask(List<ServerId> serverIds);
    void updateTask(Task task);
    Task getTask(List<ServerId> serverIds);
    void reload();
}
