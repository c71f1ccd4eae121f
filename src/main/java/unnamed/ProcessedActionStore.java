/*
 * Keeps processed actions in three tables linked by processed_action_id. server_id holds task,
 * action and argument server ids (id_type 0, 1 and 2, with argument_id -1 for the first two
 * kinds), argument_value holds argument values and action_type holds each action's type. Every
 * public method sends an action code through execute, which runs the matching dispatch branch
 * inside a transaction. save stores an action under the current maximum id plus one, getFirst
 * rebuilds the action with the smallest id, remove deletes one id from all three tables and clear
 * empties them.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pelbefen.tasks.entity.ActionArgument;
import com.pelbefen.tasks.entity.ProcessedAction;
import com.pelbefen.tasks.entity.ServerId;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteException;

public class ProcessedActionStore
{
    /**
     * Static, so only the first store constructed creates it; later constructors leave it as it
     * is.
     */
    private static TaskDatabase taskDatabase;
    
    public ProcessedActionStore(Context context)
    {
        if (taskDatabase == null)
        {
            taskDatabase = new TaskDatabase(context);
        }
    }
    
    /**
     * Code 2 in dispatch. The action's own id is not used; insertAction picks a new id.
     */
    public void save(ProcessedAction processedAction)
    {
        execute(2, processedAction);
    }

    /**
     * Code 1 in dispatch. It deletes every row with this id in all three tables, and an unknown id
     * deletes nothing.
     */
    public void remove(int processedActionId)
    {
        execute(1, processedActionId);
    }

    /**
     * Code 0 in dispatch. It returns null when server_id is empty, when the transaction could not
     * begin, or when an SQLiteException was caught.
     */
    public ProcessedAction getFirst()
    {
        return (ProcessedAction) execute(0);
    }
    
    /**
     * Code 3 in dispatch. It removes the rows of all three tables.
     */
    public void clear()
    {
        execute(3);
    }
    
    /**
     * Runs one dispatch inside a transaction. dispatch runs only when beginTransaction returns
     * true; otherwise nothing is touched and null is returned. An SQLiteException from dispatch or
     * from commit is logged, the result stays null and the commit is skipped.
     */
    private Object execute(int action, Object... args)
    {
        boolean success = false;
        Object response = null;
        
        try
        {
            success = TaskDatabase.beginTransaction(true);
            if (success)
            {
                response = dispatch(action, args);
                TaskDatabase.commitTransaction();
            }
        }
        catch (SQLiteException e)
        {
            DebugLog.logDebug(this.getClass().getName(), e.toString());
        }
        finally
        {
            // endTransaction is paired only with a transaction that actually began, whether or not
            // the commit ran.
            if(success)
                TaskDatabase.endTransaction();
        }
        
        return response;
    }
    
    /**
     * Handles the codes 0 to 3 used by the public methods; any other code does nothing and returns
     * null. args[0] must be an Integer for code 1 and a ProcessedAction for code 2, or the cast
     * throws.
     */
    private Object dispatch(int action, Object... args)
    {
        switch(action)
        {
            case 1:
                deleteAction((Integer)args[0]);
                break;
            case 2:
                ProcessedAction item = (ProcessedAction)args[0];
                insertAction(item.taskId, item.actionId, item.actionType, item.actionArguments);
                break;
            case 0:
                return fetchFirst();
            case 3:
                deleteAll();
                break;
        }

        return null;
    }
    
    private ProcessedAction fetchFirst()
    {
        int firstIndex = minProcessedActionId();
        // minProcessedActionId gives -1 only for an empty table, so id 0 is still returned as a
        // valid action.
        if (firstIndex >= 0)
        {
            return buildAction(firstIndex);
        }
        return null;
    }
    
    private int minProcessedActionId()
    {
        int recordCount = countServerIds();
        int processedActionId = -1;
        // The count check keeps -1 for an empty table instead of reading MIN over no rows, which
        // SQL gives as NULL.
        if (recordCount > 0)
        {
            // Only server_id is consulted, so an action is found only through its server_id rows.
            String sql = "SELECT MIN( processed_action_id)";
            sql += " FROM " + TaskDatabaseSchema.ServerIdColumns.table;
            Cursor cursor = TaskDatabase.rawQuery(sql, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                    processedActionId = cursor.getInt(0);
                cursor.close();
            }
        }
        return processedActionId;
    }
    
    /**
     * Works like minProcessedActionId but with MAX. insertAction adds 1 to it, so an empty table
     * yields id 0, and stored ids 0 and 3 yield 4.
     */
    private int maxProcessedActionId()
    {
        int recordCount = countServerIds();
        int processedActionId = -1;
        if (recordCount > 0)
        {
            String sql = "SELECT MAX( processed_action_id)";
            sql += " FROM " + TaskDatabaseSchema.ServerIdColumns.table;
            Cursor cursor = TaskDatabase.rawQuery(sql, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                    processedActionId = cursor.getInt(0);
                cursor.close();
            }
        }
        return processedActionId;
    }
    
    /**
     * Counts server_id rows; 0 when the cursor is null or empty.
     */
    private int countServerIds()
    {
        String sql = "SELECT COUNT(*) ";
        sql += " FROM " + TaskDatabaseSchema.ServerIdColumns.table;
        Cursor cursor = TaskDatabase.rawQuery(sql, null);
        int recordCount = 0;
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                recordCount = cursor.getInt(0);
            }
            cursor.close();
        }
        return recordCount;
    }
    
    /**
     * Reassembles one action from all three tables. The label is empty because it is never stored,
     * and the type falls back to 0 without an action_type row.
     */
    private ProcessedAction buildAction(int processedActionId)
    {
        List<ServerId> taskServerIds = getTaskServerIds(processedActionId);
        List<ServerId> actionServerIds = getActionServerIds(processedActionId);
        List<ActionArgument> arguments = buildArguments(processedActionId);
        int actionType = actionType(processedActionId);
        
        return new ProcessedAction(processedActionId, "", actionType, taskServerIds, actionServerIds, arguments);
    }
    
    private List<ActionArgument> buildArguments(int processedActionId)
    {
        List<ActionArgument> arguments = new ArrayList<ActionArgument>();
        List<Integer> argumentIds = argumentIds(processedActionId);
        
        for (int argumentId : argumentIds)
        {
            // Rows with argument_id -1 hold task or action ids rather than an argument. DISTINCT
            // returns -1 once among the indices, and it is skipped here.
            if (argumentId > -1)
            {
                arguments.add(buildArgument(processedActionId, argumentId));
            }
        }
        
        return arguments;
    }
    
    /**
     * Pairs the argument's id_type 2 server ids with its values from argument_value, both selected
     * by action id and argument index.
     */
    private ActionArgument buildArgument(int processedActionId, int argumentId)
    {
        List<ServerId> serverIds = getArgumentServerIds(processedActionId, argumentId);
        List<String> values = queryValues(processedActionId, argumentId);
        return new ActionArgument(serverIds, values);
    }
    
    /**
     * Reads the rows insertAction wrote from taskServerIds: argument_id -1 and id_type 0.
     */
    private List<ServerId> getTaskServerIds(int processedActionId)
    {
        return queryServerIds(processedActionId, -1, 0);
    }

    /**
     * Reads the rows written from actionServerIds: argument_id -1 and id_type 1.
     */
    private List<ServerId> getActionServerIds(int processedActionId)
    {
        return queryServerIds(processedActionId, -1, 1);
    }
    
    /**
     * Reads argument server ids, which insertArgument writes with id_type 2.
     */
    private List<ServerId> getArgumentServerIds(int processedActionId, int argumentId)
    {
        return queryServerIds(processedActionId, argumentId, 2);
    }

    /**
     * Argument indices come from server_id rows only, and the query has no ORDER BY.
     */
    private List<Integer> argumentIds(int processedActionId)
    {
        List<Integer> argumentIds = new ArrayList<Integer>();
        
        String sql = "SELECT DISTINCT " + TaskDatabaseSchema.ServerIdColumns.COLUMN_ARGUMENT_ID;
        sql += " FROM " + TaskDatabaseSchema.ServerIdColumns.table;
        sql += " WHERE ";
        sql += TaskDatabaseSchema.ServerIdColumns.COLUMN_PROCESSED_ACTION_ID + " = ? ";
        
        String[] args = { String.valueOf(processedActionId) };
        
        Cursor cursor = TaskDatabase.rawQuery(sql, args);
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                argumentIds.add(cursor.getInt(cursor.getColumnIndex(TaskDatabaseSchema.ServerIdColumns.COLUMN_ARGUMENT_ID)));
            }
            cursor.close();
        }
        
        return argumentIds;
    }

    /**
     * Selects the server_id rows matching all three keys, bound as strings to the placeholders,
     * and turns each one into a ServerId from its name and value, in cursor order.
     */
    private List<ServerId> queryServerIds(int processedActionId, int argumentId, int idType)
    {
        List<ServerId> server_ids = new ArrayList<ServerId>();

        String selection = TaskDatabaseSchema.ServerIdColumns.COLUMN_PROCESSED_ACTION_ID + " = ? ";
        selection += "AND " + TaskDatabaseSchema.ServerIdColumns.COLUMN_ARGUMENT_ID + " = ? ";
        selection += "AND " + TaskDatabaseSchema.ServerIdColumns.COLUMN_ID_TYPE + " = ?";
        String[] selectionArgs = { String.valueOf(processedActionId), String.valueOf(argumentId), String.valueOf(idType) };

        Cursor cursor = TaskDatabase.query(TaskDatabaseSchema.ServerIdColumns.table, TaskDatabaseSchema.ServerIdColumns.projectionMap,
                TaskDatabaseSchema.ServerIdColumns.allColumns, selection, selectionArgs, null);

        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                ServerId server_id = new ServerId(
                        cursor.getString(cursor.getColumnIndex(TaskDatabaseSchema.ServerIdColumns.COLUMN_SERVER_NAME)),
                        cursor.getString(cursor.getColumnIndex(TaskDatabaseSchema.ServerIdColumns.COLUMN_SERVER_VALUE)));
                server_ids.add(server_id);
            }
            cursor.close();
        }
        return server_ids;
    }
    
    /**
     * Collects every stored value of one argument in cursor order; an empty list when there are
     * none.
     */
    private List<String> queryValues(int processedActionId, int argumentId)
    {
        List<String> values = new ArrayList<String>();

        String selection = TaskDatabaseSchema.ArgumentValueColumns.COLUMN_PROCESSED_ACTION_ID + " = ? ";
        selection += "AND " + TaskDatabaseSchema.ArgumentValueColumns.COLUMN_ARGUMENT_ID + " = ?";
        String[] selectionArgs = { String.valueOf(processedActionId), String.valueOf(argumentId) };

        Cursor cursor = TaskDatabase.query(TaskDatabaseSchema.ArgumentValueColumns.table,
                TaskDatabaseSchema.ArgumentValueColumns.projectionMap,
                TaskDatabaseSchema.ArgumentValueColumns.allColumns, selection, selectionArgs, null);

        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                String field = cursor.getString(cursor.getColumnIndex(TaskDatabaseSchema.ArgumentValueColumns.COLUMN_VALUE));
                values.add(field);
            }
            cursor.close();
        }
        return values;
    }

    /**
     * Reads the first matching action_type row.
     */
    private int actionType(int processedActionId)
    {
        String selection = TaskDatabaseSchema.ActionTypeColumns.COLUMN_PROCESSED_ACTION_ID + " = ?";
        String[] selectionArgs = { String.valueOf(processedActionId) };

        Cursor cursor = TaskDatabase.query(TaskDatabaseSchema.ActionTypeColumns.table,
                TaskDatabaseSchema.ActionTypeColumns.projectionMap,
                TaskDatabaseSchema.ActionTypeColumns.allColumns, selection, selectionArgs, null);

        // Stays 0 when the cursor is null or has no row.
        int type = 0;
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                type = cursor.getInt(cursor.getColumnIndex(TaskDatabaseSchema.ActionTypeColumns.COLUMN_ACTION_TYPE));
            }
            cursor.close();
        }
        return type;
    }

    /**
     * Writes one action under the maximum id plus one. Task and action ids get argument_id -1 and
     * id types 0 and 1, and the arguments are stored by list index.
     */
    private void insertAction(List<ServerId> taskServerIds, List<ServerId> actionServerIds, int actionType,
            List<ActionArgument> arguments)
    {
        int nextActionId = maxProcessedActionId() + 1;
        insertServerIds(nextActionId, -1, taskServerIds, 0);
        insertServerIds(nextActionId, -1, actionServerIds, 1);

        insertArguments(nextActionId, arguments);
        // With 2 task ids, no action ids and no arguments, the sum is 2 and the type row is
        // written. With all three lists empty, nothing at all is stored and the next save gets the
        // same id again.
        if (taskServerIds.size() + actionServerIds.size() + arguments.size() > 0)
        {
            insertActionType(nextActionId, actionType);
        }
    }
    
    /**
     * The list index i becomes argument_id, so on reading the arguments come back under 0, 1, 2
     * and so on.
     */
    private void insertArguments(int processedActionId, List<ActionArgument> arguments)
    {
        for (int i = 0; i < arguments.size(); i++)
        {
            insertArgument(processedActionId, i, arguments.get(i));
        }
    }

    /**
     * Argument server ids use id_type 2, and its values go to argument_value under the same index.
     */
    private void insertArgument(int processedActionId, int argumentId, ActionArgument argument)
    {
        insertServerIds(processedActionId, argumentId, argument.getActionArgumentId(), 2);

        insertValues(processedActionId, argumentId, argument.valueList);
    }
    
    private void insertServerIds(int processedActionId, int argumentId, List<ServerId> server_ids, int idType)
    {
        for (ServerId server_id : server_ids)
        {
            insertServerId(processedActionId, argumentId, server_id, idType);
        }
    }

    /**
     * Returns the insert result, which callers here do not use.
     */
    private long insertServerId(int processedActionId, int argumentId, ServerId server_id, int idType)
    {
        ContentValues values = serverIdValues(processedActionId, argumentId, server_id, idType);

        return TaskDatabase.insert(TaskDatabaseSchema.ServerIdColumns.table, values);
    }
    
    private void insertValues(int processedActionId, int argumentId, List<String> values)
    {
        for (String value : values)
        {
            insertValue(processedActionId, argumentId, value);
        }
    }

    private long insertValue(int processedActionId, int argumentId, String value)
    {
        ContentValues values = valueValues(processedActionId, argumentId, value);

        return TaskDatabase.insert(TaskDatabaseSchema.ArgumentValueColumns.table, values);
    }

    private long insertActionType(int processedActionId, int actionType)
    {
        ContentValues values = actionTypeValues(processedActionId, actionType);

        return TaskDatabase.insert(TaskDatabaseSchema.ActionTypeColumns.table, values);
    }

    /**
     * Builds one server_id row; the same shape serves task, action and argument ids.
     */
    private ContentValues serverIdValues(int processedActionId, int argumentId, ServerId server_id, int idType)
    {
        ContentValues values = new ContentValues();

        values.put(TaskDatabaseSchema.ServerIdColumns.COLUMN_PROCESSED_ACTION_ID, Integer.valueOf(processedActionId));
        values.put(TaskDatabaseSchema.ServerIdColumns.COLUMN_ARGUMENT_ID, Integer.valueOf(argumentId));
        values.put(TaskDatabaseSchema.ServerIdColumns.COLUMN_SERVER_NAME, server_id.name);
        values.put(TaskDatabaseSchema.ServerIdColumns.COLUMN_SERVER_VALUE, server_id.value);
        values.put(TaskDatabaseSchema.ServerIdColumns.COLUMN_ID_TYPE, Integer.valueOf(idType));

        return values;
    }
    
    private ContentValues valueValues(int processedActionId, int argumentId, String value)
    {
        ContentValues values = new ContentValues();

        values.put(TaskDatabaseSchema.ArgumentValueColumns.COLUMN_PROCESSED_ACTION_ID, Integer.valueOf(processedActionId));
        values.put(TaskDatabaseSchema.ArgumentValueColumns.COLUMN_ARGUMENT_ID, Integer.valueOf(argumentId));
        values.put(TaskDatabaseSchema.ArgumentValueColumns.COLUMN_VALUE, value);

        return values;
    }

    private ContentValues actionTypeValues(int processedActionId, int actionType)
    {
        ContentValues values = new ContentValues();

        values.put(TaskDatabaseSchema.ActionTypeColumns.COLUMN_PROCESSED_ACTION_ID, Integer.valueOf(processedActionId));
        values.put(TaskDatabaseSchema.ActionTypeColumns.COLUMN_ACTION_TYPE, Integer.valueOf(actionType));

        return values;
    }
    
    /**
     * Removes the action's rows from each of the three tables by processed_action_id.
     */
    private void deleteAction(int processedActionId)
    {
        deleteServerIds(processedActionId);
        deleteValues(processedActionId);
        deleteActionType(processedActionId);
    }

    /**
     * Passes no where clause for any of the three tables.
     */
    protected void deleteAll()
    {
        TaskDatabase.delete(TaskDatabaseSchema.ServerIdColumns.table, null, null);
        TaskDatabase.delete(TaskDatabaseSchema.ArgumentValueColumns.table, null, null);
        TaskDatabase.delete(TaskDatabaseSchema.ActionTypeColumns.table, null, null);
    }

    protected void deleteServerIds(int id)
    {
        TaskDatabase.delete(TaskDatabaseSchema.ServerIdColumns.table,
                TaskDatabaseSchema.ServerIdColumns.COLUMN_PROCESSED_ACTION_ID + " = ?",
                new String[] { String.valueOf(id) });
    }

    protected void deleteValues(int id)
    {
        TaskDatabase.delete(TaskDatabaseSchema.ArgumentValueColumns.table,
                TaskDatabaseSchema.ArgumentValueColumns.COLUMN_PROCESSED_ACTION_ID + " = ?",
                new String[] { String.valueOf(id) });
    }

    protected void deleteActionType(int id)
    {
        TaskDatabase.delete(TaskDatabaseSchema.ActionTypeColumns.table,
                TaskDatabaseSchema.ActionTypeColumns.COLUMN_PROCESSED_ACTION_ID + " = ?",
                new String[] { String.valueOf(id) });
    }
}
