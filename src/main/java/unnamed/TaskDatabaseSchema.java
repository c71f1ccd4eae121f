/*
 * Defines the three tables ProcessedActionStore uses to keep processed actions, along with the
 * column arrays and projection maps passed to its queries. Every table has its own _ID primary key
 * and a processed_action_id column that ties one action's rows together across tables; server_id
 * and argument_value also carry argument_id.
 */
package unnamed;

import android.provider.BaseColumns;

import java.util.HashMap;

public class TaskDatabaseSchema
{
    /**
     * Executed in this order by TaskDatabaseHelper.onCreate. Apart from the _ID primary keys, no
     * column has a constraint or an index.
     */
    public static final String[] CREATE_STATEMENTS = {
        "CREATE TABLE " + ServerIdColumns.table + " ("
            + ServerIdColumns._ID + " INTEGER PRIMARY KEY, "
            + ServerIdColumns.COLUMN_PROCESSED_ACTION_ID + " INTEGER, "
            + ServerIdColumns.COLUMN_ARGUMENT_ID + " INTEGER, "
            + ServerIdColumns.COLUMN_SERVER_NAME + " TEXT, "
            + ServerIdColumns.COLUMN_SERVER_VALUE + " TEXT, "
            + ServerIdColumns.COLUMN_ID_TYPE + " INTEGER "
            + ");",
        "CREATE TABLE " + ArgumentValueColumns.table + " ("
            + ArgumentValueColumns._ID + " INTEGER PRIMARY KEY, "
            + ArgumentValueColumns.COLUMN_PROCESSED_ACTION_ID + " INTEGER, "
            + ArgumentValueColumns.COLUMN_ARGUMENT_ID + " INTEGER, "
            + ArgumentValueColumns.COLUMN_VALUE + " TEXT"
            + ");",
        "CREATE TABLE " + ActionTypeColumns.table + " ("
            + ActionTypeColumns._ID + " INTEGER PRIMARY KEY, "
            + ActionTypeColumns.COLUMN_PROCESSED_ACTION_ID + " INTEGER, "
            + ActionTypeColumns.COLUMN_ACTION_TYPE + " INTEGER "
            + ");" 
    };
        
    /**
     * One row per server id. ProcessedActionStore uses id_type and argument_id to tell task ids,
     * action ids and argument ids apart.
     */
    public static final class ServerIdColumns implements BaseColumns
    {
        public static final String table = "server_id";
        public static final String COLUMN_PROCESSED_ACTION_ID = "processed_action_id";
        public static final String COLUMN_ARGUMENT_ID = "argument_id";
        public static final String COLUMN_SERVER_NAME = "server_name";
        public static final String COLUMN_SERVER_VALUE = "server_value";
        public static final String COLUMN_ID_TYPE = "id_type";
        /**
         * The same names as allColumns without _ID.
         */
        public static final String[] columns =
            { COLUMN_PROCESSED_ACTION_ID, COLUMN_ARGUMENT_ID, COLUMN_SERVER_NAME, 
                COLUMN_SERVER_VALUE, COLUMN_ID_TYPE };
        /**
         * Includes _ID; this is the array ProcessedActionStore passes to TaskDatabase.query.
         */
        public static final String[] allColumns =
            { _ID, COLUMN_PROCESSED_ACTION_ID, COLUMN_ARGUMENT_ID, COLUMN_SERVER_NAME, 
                COLUMN_SERVER_VALUE, COLUMN_ID_TYPE  };
        /**
         * Maps each name in allColumns to itself.
         */
        public static HashMap<String, String> projectionMap = buildProjectionMap();
        
        /**
         * Runs when the class is initialised; the column names are compile-time constants, so they
         * are already set.
         */
        private static HashMap<String, String> buildProjectionMap()
        {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(_ID, _ID);
            map.put(COLUMN_PROCESSED_ACTION_ID, COLUMN_PROCESSED_ACTION_ID);
            map.put(COLUMN_ARGUMENT_ID, COLUMN_ARGUMENT_ID);
            map.put(COLUMN_SERVER_NAME, COLUMN_SERVER_NAME);
            map.put(COLUMN_SERVER_VALUE, COLUMN_SERVER_VALUE);
            map.put(COLUMN_ID_TYPE, COLUMN_ID_TYPE);
            return map;
        }
    }
    
    /**
     * One row per value of one argument; several rows may share the same action id and argument
     * index.
     */
    public static final class ArgumentValueColumns implements BaseColumns
    {
        public static final String table = "argument_value";
        public static final String COLUMN_PROCESSED_ACTION_ID = "processed_action_id";
        public static final String COLUMN_ARGUMENT_ID = "argument_id";
        public static final String COLUMN_VALUE = "value";
        public static final String[] columns =
            { COLUMN_PROCESSED_ACTION_ID, COLUMN_ARGUMENT_ID, COLUMN_VALUE };
        public static final String[] allColumns =
            { _ID, COLUMN_PROCESSED_ACTION_ID, COLUMN_ARGUMENT_ID, COLUMN_VALUE };
        /**
         * Maps each name in allColumns to itself, as for ServerIdColumns.
         */
        public static HashMap<String, String> projectionMap = buildProjectionMap();
        
        private static HashMap<String, String> buildProjectionMap()
        {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(_ID, _ID);
            map.put(COLUMN_PROCESSED_ACTION_ID, COLUMN_PROCESSED_ACTION_ID);
            map.put(COLUMN_ARGUMENT_ID, COLUMN_ARGUMENT_ID);
            map.put(COLUMN_VALUE, COLUMN_VALUE);
            return map;
        }
    }
    
    /**
     * ProcessedActionStore writes one row here per stored action, holding its type, and reads the
     * first match back.
     */
    public static final class ActionTypeColumns implements BaseColumns
    {
        public static final String table = "action_type";
        public static final String COLUMN_PROCESSED_ACTION_ID = "processed_action_id";
        public static final String COLUMN_ACTION_TYPE = "action_type";
        public static final String[] columns = { COLUMN_PROCESSED_ACTION_ID, COLUMN_ACTION_TYPE };
        public static final String[] allColumns = { _ID, COLUMN_PROCESSED_ACTION_ID, COLUMN_ACTION_TYPE };
        /**
         * Maps _ID, processed_action_id and action_type each to itself.
         */
        public static HashMap<String, String> projectionMap = buildProjectionMap();
        
        private static HashMap<String, String> buildProjectionMap()
        {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(_ID, _ID);
            map.put(COLUMN_PROCESSED_ACTION_ID, COLUMN_PROCESSED_ACTION_ID);
            map.put(COLUMN_ACTION_TYPE, COLUMN_ACTION_TYPE);
            return map;
        }
    }
}
