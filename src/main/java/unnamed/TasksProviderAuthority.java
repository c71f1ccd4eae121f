/*
 * Single shared FileHelper created at class load; its private constructor sets the
 * content-provider authority once.
 */
package unnamed;

public class TasksProviderAuthority extends FileHelper {
    private static final TasksProviderAuthority instance = new TasksProviderAuthority();

    public static TasksProviderAuthority getInstance() {
        return instance;
    }

    private TasksProviderAuthority() {
        // Gives the authority "com.pelbefen.tasks.coda.provider".
        this.authority = "com.pelbefen.tasks.coda".concat(".provider");
    }
}
