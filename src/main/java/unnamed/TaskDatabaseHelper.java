/*
 * Opens the encrypted task database with a password from PasswordCrypto. It creates the tables
 * from TaskDatabaseSchema and runs per-version steps on upgrade.
 */
package unnamed;

import android.content.Context;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

public class TaskDatabaseHelper extends SQLiteOpenHelper
{
    private final Context context;
    
    public TaskDatabaseHelper(Context context) 
    {
        super(context, "tasks_crypted.db", PasswordCrypto.getDatabasePassword(context), null,
                19, 19, null, null, false);
        
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // A file named tasks.db and its journal are deleted before the tables are created.
        if (this.context.getDatabasePath("tasks.db").exists())
        {
            this.context.getDatabasePath("tasks.db").delete();
            this.context.getDatabasePath("tasks.db-journal").delete();
        }

        for (int i = 0; i < TaskDatabaseSchema.CREATE_STATEMENTS.length; i++)
        {
            db.execSQL(TaskDatabaseSchema.CREATE_STATEMENTS[i]);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int from, int to)
    {
        // Each version after from, up to to, is visited, but only 14 has work. From 12 to 19 the
        // step for 14 runs once, and from 14 or higher it is skipped.
        for (int version = from + 1; version <= to; version++)
        {
            switch (version)
            {
            case 14:
                TaskMigration migrations = new TaskMigration(context);
                migrations.resetExtraStepStatuses();
                migrations.clearAllAccounts();
                migrations.clearPassCode();
                migrations.setRequestPassword(true);
                break;
            }
        }
        
        // Runs after every upgrade, whichever versions were crossed.
        RecentsStore.localizeItems(context, null);
    }
}
