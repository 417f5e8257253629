/*
 * Holds the app's shared constants as static finals: Russian message texts for connection
 * failures, storage paths, string keys for bundles and maps, and several families of small int
 * codes for tasks, data types, display formats, menus, fields, transports and statuses. Nothing is
 * computed here; other classes read the values directly. Codes from different families reuse the
 * same numbers, and some codes within one family share a value, so a number only has meaning
 * together with the family its reader expects.
 */
package com.dorrotec.monitorvzljoter;

/**
 * Every member is a static final primitive or String set from a constant, so Java inlines each
 * value into the classes that read it, and changing one means recompiling those readers too.
 */
public class Constants {

    static public final int TIMEOUT = 2000;
    /**
     * The four message texts here are in Russian and report, in order, a response timeout, a
     * failed connection, a request that could not be sent and no link to the Bluetooth module.
     */
    static public final String BADTIMEOUT = "Превышено время ожидания ответа";
    static public final String CONNECTIONFAILED = "Невозможно установить соединение";
    static public final String EXECUTINGTRANSACTIONFAILED = "Не удалось передать запрос";
    static public final String NOBLUETOOTHCONNECTION = "Отсутствует соединение с модулем Bluetooth";
    static public final int DELAY = 50;
    static public final String TSRV026M = "65.00";
    static public final String TSRV024M = "76.30";
    static public final String TSRV025 = "76.90";
    /**
     * Both paths start and end with a slash, so a base directory can go in front and a file name
     * can be appended directly.
     */
    static public final String LOGPATH="/Android/data/com.dorrotec.monitorvzljoter/logs/";
    static public final String CSVPATH="/Dorrotec/Monitor Lite M/export/";
    static public final int MIN = 7;
    static public final int SEC = 8;
    static public final int FOLDER = 0;
    static public final int PROJECT = 1;
    static public final int YEAR = 2;
    /**
     * DATE and DATETIME equal DateEditorActivity's EDIT_DATE (1) and EDIT_DATE_TIME (0), but TIME
     * is 5 where EDIT_TIME is 2; passed as that activity's edit type, 5 hides both pickers.
     */
    static public final int DATE = 1;
    static public final int TIME = 5;
    static public final int DATETIME = 0;
    /**
     * Each value builds on the one before: 60 seconds per minute, 60 × 60 = 3600 per hour, and 24
     * × 3600 = 86400 per day.
     */
    static public final int SEC_IN_MIN = 60;
    static public final int SEC_IN_HOUR = 3600;
    static public final int SEC_IN_DAY = 86400;
    static public final int SEC_IN_MOUNTH = 86400;
    /**
     * The string keys from here on name entries in bundles, intents or maps, and a reader finds an
     * entry only by identical text, so writer and reader must use the same constant.
     */
    static public final String ARCHIVEKEY = "archive";
    static public final String ARCHTYPEKEY = "archtype";
    static public final String ARCHNUMKEY = "archnum";
    static public final String ARCHFIRSTKEY = "archfirst";
    static public final String ARCHCOUNTKEY = "archcount";
    static public final String ARCHDATEFROMKEY = "archdatefrom";
    static public final String ARCHDATETOKEY = "archdateto";
    static public final String ARCHTIMEFROMKEY = "archtimefrom";
    static public final String ARCHTIMETOKEY = "archtimeto";
    public static final String ARCHFIELDIDKEY = "archfieldid";
    public static final String ARCHFIELDNUMBEROFBYTESKEY = "archfieldnumberofbytes";
    static public final String ARCHFIELDTYPEKEY = "archfieldtype";
    static public final String ARCHFIELDFORMATKEY = "archfieldformat";
    static public final String ARCHFIELDUSERKEY = "archfielduser";
    static public final String ARCHFIELDCAPTIONKEY = "archfieldcaption";
    static public final String ARCHFIELDHANDLERKEY = "archfieldhandler";
    public static final String SAVEFIELDSKEY = "savefields";
    static public final String SAVETOTALBYTESNUMBERKEY = "savetotalbytesnumber";
    static public final String SAVEARCHIVESTRUCTUREKEY = "savearchivestructure";
    public static final String SAVEIDKEY = "saveid";
    static public final String SAVEARCHIVETYPEKEY = "savearchivetype";
    public static final String CONTAINERKEY="container";
    public static final String FIELDENABLEDKEY="fieldenabled";
    public static final String FIELDSHOWKEY="fieldshow";
    public static final String FIELDCHECKEDKEY="fieldchecked";
    public static final String STATUSKEY="status";
    static public final String VISIBLEKEY="visible";
    static public final String EXPANDEKEY="expand";
    /**
     * The *FORMAT codes here and further down (DEFAULTFORMAT, HEXFORMAT, BINARYFORMAT, USERFORMAT,
     * STRINGLISTFORMAT, DATATIMEFORMAT, DATEFORMAT) take each value from 0 to 16 exactly once, so
     * a new format needs 17 or above to stay distinct.
     */
    static public final int TIMEFORMAT=10;
    static public final int TITLEFIELD=8;
    static public final int WORDSTATUSFORMAT=15;
    static public final int YEARFORMAT=7;
    static public final int MOUNTHFORMAT=8;
    static public final int DAYFORMAT=9;
    static public final int HOURFORMAT=11;
    static public final int MINFORMAT=12;
    static public final int SECFORMAT=13;
    static public final int HOURMINFORMAT=14;
    static public final int CHECKBOXFORMAT=16;
    /**
     * The time and index archive codes appear twice, once as a field and once as an archive type,
     * with equal values 21 and 22, so either name yields the same number.
     */
    static public final int TIMEARCHFIELD =21;
    static public final int TIMEARCHIVETYPE =21;
    static public final int INDEXARCHIVETYPE =22;
    static public final int INDEXARCHFIELD =22;
    static public final int BLUETOOTHTRANSACTION=0;
    static public final int TCPTRANSACTION=1;
    static public final int NFCVTRANSACTION=2;
    /**
     * Field kinds: group, register and version are 0 to 2, their ASDV counterparts 5 to 7, then
     * TITLEFIELD 8, CONTAINERFIELD 9, and the archive fields 21 to 24.
     */
    public static final int GROUPFIELD = 0;
    public static final int REGISTERFIELD = 1;
    public static final int VERSIONFIELD = 2;
    /**
     * The *MENU codes here and further down cover 0 to 14 once each; GROUPMENU at 7 and the ASDV
     * menus at 8 to 10 sit between the hour menus (3, 6) and the day and month menus (11 to 14).
     */
    public static final int ASDVHOURMENU=8;
    public static final int ASDVDAYMENU=9;
    public static final int ASDVCUSTOMMENU=10;
    /**
     * Task codes are not unique: 17 is also GET_DEVICE_NAME, 24 is also SET_NUMBER_OF_RECORDS and
     * READ_ASDV_UNSIGNED32, and 65 is also GET_DATA_ARRAY. Java rejects two such names as case
     * labels in one switch, and a reader that switches on the number cannot tell them apart.
     */
    static public final int READ_REGISTERS = 17;
    static public final int  GET_TIME_ARCHIVE=15;
    static public final int  GET_INDEX_ARCHIVE=16;
    static public final int  READ_ALL=22;
    static public final int  SET_BLUETOOTH_ON=24;
    static public final int  SET_BLUETOOTH_OFF=25;
    static public final int  WRITE_TEST_REQUEST = 33;
    static public final int  READ_UNSIGNED8_REGISTERS=34;
    static public final int  READ_UNSIGNED16_REGISTERS=35;
    static public final int  READ_CONTROL_INFO=36;
    static public final int  READ_CONNECTION_PARAM=37;
    static public final int  READ_MEASURES=38;
    public static final int WRITE_CONNECTION_PARAM = 39;
    public static final int READ_ABOUT = 40;
    public static final int READ_VERSION = 42;
    public static final int READ_KOEFFICIENT = 43;
    public static final int READ_DIAPASONS = 44;
    public static final int READ_OTS = 45;
    public static final int READ_SERIAL = 46;
    public static final int READ_DIAMETR = 47;
    public static final int READ_MODE = 48;
    public static final int READ_KP = 49;
    public static final int READ_CHECK_SUMM = 50;
    public static final int  READ_NUMBER_OF_RECORDS = 51;
    public static final int READ_VS = 52;
    public static final int READ_Q = 53;
    public static final int READ_VP = 54;
    public static final int READ_VM = 55;
    public static final int READ_F = 56;
    public static final int  READ_STATE = 57;
    public static final int WRITE_KP = 58;
    public static final int  READ_UNIVERSAL_OUT_PARAM = 59;
    public static final int  TASK = 60;
    public static final int  READ_CONNECTION_BLOCK = 61;
    public static final int  READ_KP_BLOCK = 62;
    public static final int  READ_DIAPASONS_TECH = 63;
    public static final int  WRITE_DIAPASONS_TECH = 64;
    public static final int  READ_KOEFFICIENTS_TECH = 65;
    public static final int  WRITE_KOEFFICIENTS_TECH = 66;
    public static final int  GET_DATA_ARRAY = 65;
    static public final int REFRESH = 1;
    static public final int MONITOR_PROJECT = 0;
    public static final int IDLE = 0;
    public static final int ADDRESS = 1;
    public static final String DEVICEKEY = "device";
    public static final String REGISTERKEY = "register";
    public static final String REGGROUPKEY = "reggroup";
    public static final String TASKKEY = "task";
    public static final String IDKEY = "id";
    public static final String TYPEKEY = "type";
    public static final String PRVERKEY = "prver";
    public static final String VERSIONKEY = "version";
    public static final String PARAMCOUNTKEY = "paramcount";
    public static final String PARAMIDKEY = "paramid";
    public static final String CAPTIONKEY = "caption";
    public static final String OBJECTADDRESSKEY = "objectaddress";
    public static final String COMMENTKEY = "comment";
    public static final String TASKIDKEY = "taskid";
    public static final String GROUPKEY = "group";
    public static final String GROUPIDKEY = "groupid";
    public static final String GROUPNAMEKEY = "groupname";
    public static final String GROUPSTATEKEY = "groupstate";
    /**
     * Unlike the other *KEY members this is an int, and its 4 follows GROUPDATEFROMKEY to
     * GROUPTIMETOKEY further down, which take 0 to 3.
     */
    public static final int GROUPNUMBEROFRECORDKEY = 4;
    public static final String ARCHNAMEKEY = "archname";
    public static final String ARCHIDKEY = "archid";
    public static final String ARCHSTATEKEY = "archstate";
    public static final String ARCHFIELDDATAKEY = "archfielddata";
    public static final String ARCHFIELDKEY = "archfield";
    public static final String ARCHSAVEKEY = "archsave";
    static public final String PATHKEY = "path";
    public static final String ARCHDATAARRAYKEY = "archdataarray";
    public static final String ARCHFIELDINDEXKEY = "archfieldindex";
    public static final String ARCHFIELDLISTKEY = "archfieldlist";
    public static final String SAVECAPTIONKEY = "savecaption";
    public static final String SAVENUMBEROFRECORDSKEY = "savenumberofrecords";
    public static final String SAVECOMMENTKEY = "savecomment";
    public static final String SAVEDATAARRAYKEY = "savedataarray";
    /**
     * HOURTYPE 0 (further down), DAYTYPE 1 and MONTHTYPE 2 form their own scale and overlap the
     * data type codes, such as SIGNED8TYPE 1.
     */
    public static final int DAYTYPE = 1;
    public static final int MONTHTYPE = 2;
    /**
     * Same text as ARCHFIELDCAPTIONKEY, so both names address a single map or bundle entry.
     */
    public static final String ARCHCAPTIONKEY = "archfieldcaption";
    /**
     * Data type codes: UNSIGNED8TYPE 0, signed 8, 16 and 32 as 1 to 3, FLOATTYPE 4, BOOLEANTYPE 7,
     * STRINGTYPE 8, INT64TYPE 9, DOUBLETYPE 10, UNSIGNED16TYPE 18 and UNSIGNED32TYPE 19;
     * CUSTOMTYPE also uses 3.
     */
    public static final int SIGNED8TYPE = 1;
    public static final int SIGNED16TYPE = 2;
    public static final int SIGNED32TYPE = 3;
    public static final int DATEFORMAT=6;
    public static final int READ_FLOAT_REGISTERS = 29;
    /**
     * Each READ_ code in this group is its WRITE_ counterpart plus 7, with the same order of
     * types: WRITE_FLOAT 0 pairs with READ_FLOAT 7, and WRITE_SIGNED8 6 pairs with READ_SIGNED8
     * 13.
     */
    public static final int READ_SIGNED32 = 9;
    public static final int READ_UNSIGNED16 = 10;
    public static final int READ_UNSIGNED32 = 8;
    public static final int READ_SIGNED16 = 11;
    public static final int READ_UNSIGNED8 = 12;
    public static final int READ_SIGNED8 = 13;
    static public final int READ_FLOAT = 7;
    public static final String PACKAGE_STRING="com.dorrotec.monitorvzljoter";
    static public final String FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION = "finish";
    public static final int WRITE_FLOAT = 0;
    public static final int WRITE_UNSIGNED32 = 1;
    public static final int WRITE_SIGNED32 = 2;
    public static final int WRITE_UNSIGNED16 = 3;
    public static final int WRITE_SIGNED16 = 4;
    public static final int WRITE_UNSIGNED8 = 5;
    public static final int WRITE_SIGNED8 = 6;
    public static final int GROUPMENU = 7;
    public static final String COMPONENT_ID = "component_id";
    public static final String FIELDTYPEKEY = "fieldtype";
    static public final int HOLDINGREGISTERMENU = 0;
    static public final int INPUTREGISTERMENU = 1;
    static public final int INDEXARCHIVEMENU = 2;
    static public final int TIMEARCHIVEHOURMENU = 3;
    static public final int VERSIONMENU = 4;
    static public final int INDEXARCHIVESAVEDMENU = 5;
    static public final int TIMEARCHIVEHOURSAVEDMENU = 6;
    /**
     * SEARCH_DEVICE and SAVE_FILE are both 26.
     */
    public static final int  SEARCH_DEVICE=26;
    public static final int  SAVE_FILE=26;
    public static final int  GET_DEV_NAME=14;
    public static final int  GET_ASDV_DEV_NAME=25;
    public static final int  REFRESH_MAIN_ARRAY=30;
    static public final int DATATIMEFORMAT=5;
    public static final int  READ_ERRORS=32;
    public static final int  GET_DEVICE_NAME = 17;

    static public final int READ_ASDV_UNSIGNED32 = 24;
    public static final int INT64TYPE=9;
    public static final int  TEST_FUNCTION=8;
    public static final int UNSIGNED16TYPE=18;
    public static final int FLOATTYPE=4;
    public static final int UNSIGNED32TYPE=19;
    public static final int UNSIGNED8TYPE=0;
    public static final int READ_CONTAINERS=30;
    public static final int  READ_CONTAINER=27;
    public static final int  READ_MESSAGE=31;
    /**
     * Discard_record_service switches on 27 and 28, so a task carrying the value of CONNECT,
     * READ_CONTAINER or DISCONNECT reaches one of its discard branches.
     */
    public static final int  DISCARD_RECORD=27;
    public static final int  DISCARD_RECORDS=28;
    public static final int  DISCONNECT=28;
    public static final int CONNECT=27;
    public static final int  CHECK_CONNECTION=23;
    public static final int  SET_FIRST_RECORD = 23;
    public static final int  SET_NUMBER_OF_RECORDS = 24;
    public static final int READ_ARCHIVES = 19;
    public static final String FILE_PARAM = "aplication_param";
    public static final int READ_ASDV_REGISTERS = 18;
    public static final int CHECK_DEV_NAME = 29;
    public static final String GROUP_ID = "group_id";
    public static final String PARAM_TASK = "param_task";
    public static final int HEXFORMAT=1;
    public static final int BINARYFORMAT=2;
    public static final int DEFAULTFORMAT=0;
    public static final int USERFORMAT=3;
    /**
     * These are status values sent under STATUSKEY. ERROR equals STATUS_ERROR at 2 and SUCCESS
     * equals STATUS_EVENT at 3, so the number alone does not say which name was meant.
     */
    static public final int STATUS_START = 0;
    static public final int STATUS_FINISH = 1;
    static public final int STATUS_ERROR = 2;
    public static final int SUCCESS = 3;
    public static final int ERROR = 2;
    static public final int STATUS_EVENT = 3;
    public static final String STRING_RESULT = "string_result";
    public static final String PARAM_STATUS = "param_status";
    public static final int HOURTYPE = 0;
    public static final int HOURMIN=9;
    public static final int STRINGTYPE = 8;
    public static final int STRINGLISTFORMAT = 4;
    public static final int TIMEARCHIVEDAYMENU = 11;
    public static final int TIMEARCHIVEMONTHMENU = 12;
    public static final int TIMEARCHIVEDAYSAVEDMENU = 13;
    public static final int TIMEARCHIVEMONTHSAVEDMENU = 14;
    public static final int MOUNTH = 3;
    public static final int DAY = 4;
    public static final int HOUR = 6;
    public static final int BOOLEANTYPE = 7;
    public static final int CUSTOMTYPE = 3;
    public static final int DOUBLETYPE = 10;
    public static final int CONTAINERFIELD = 9;
    /**
     * This is PACKAGE_STRING's text plus the service class name; the discard service broadcasts
     * its STATUS_START and STATUS_FINISH intents under this action.
     */
    public static final String BROADCAST_DISCARD = "com.dorrotec.monitorvzljoter.Discard_record_service";
    public static final int PROJECTVERSION = 6;
    public static final int GROUPDATEFROMKEY = 0;
    public static final int GROUPDATETOKEY = 1;
    public static final int GROUPTIMEFROMKEY = 2;
    public static final int GROUPTIMETOKEY = 3;
    public static final int ASDVTIMEARCHFIELD = 23;
    public static final int ASDVINDEXARCHFIELD = 24;
    public static final int DEVICEVERSIONTYPE = 11;
    public static final int ASDVGROUPFIELD = 5;
    public static final int ASDVREGISTERFIELD = 6;
    public static final int ASDVVERSIONFIELD = 7;
    public static final int ASDV_PROJECT = 1;
    public static final int BACK = 2;
}
