/*
 * Reads a device project XML document with SAX and turns it into a tree of groups, registers,
 * containers, archives and versions, plus flat lists of project parameters and commands.
 * startElement builds each object from its tag's attributes and raises a flag for leaf tags whose
 * text matters. characters writes text into whichever current object a raised flag points at.
 * endElement clears the flag and hands finished objects on: open groups sit on the mList stack, so
 * a finished item joins the content of the group on top of the stack, or mResult when no group is
 * open. All parsing state lives in instance fields, so the getters are read once parsing has
 * finished.
 */
package com.dorrotec.monitorvzljoter;

import com.dorrotec.modbus.MBArchive;
import com.dorrotec.modbus.MBContainer;
import com.dorrotec.modbus.MBGroup;
import com.dorrotec.modbus.MBRegister;
import com.dorrotec.modbus.MBVersion;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler whose callbacks share the flag and "current object" fields below. A flag is raised
 * at a leaf start tag and cleared at its end tag, so characters only sees text that belongs to
 * that leaf.
 */
public class ParserXML extends DefaultHandler {


    //  Итоговая коллекция данных

    private ArrayList<HashMap<String, Object>> mResult = new ArrayList<HashMap<String, Object>>();
/**
 * Texts of the current fStringList element. It is created at the fStringList start tag and stored
 * in the current field map at its end tag.
 */
ArrayList<String> fieldStrings;
    //  Итоговая коллекция групп

    private ArrayList<MBGroup> mGroupArray = new ArrayList<MBGroup>();

    //  Итоговая коллекция архивов

    private ArrayList<ArrayList<MBArchive>> mArchiveCollectArray = new ArrayList<ArrayList<MBArchive>>();

    //  Список страниц
private boolean bShow=false;
    /**
     * Stack of maps for the groups still open, innermost last. It stays null until a project or
     * asdv_project start tag, and a group start pushes its map here.
     */
    private ArrayList<HashMap<String, Object>> mList;
    /**
     * Stays null until a commands element is seen, so a command end tag before that has no list to
     * add to.
     */
    private ArrayList<HashMap<String, Object>> mCommandList;
    /**
     * Project caption, comment, device, ASDV flag and version texts, in the order their tags
     * appear. startDocument creates it.
     */
    private ArrayList<String> mProjectParam;
    /**
     * Each archive start tag adds a fresh MBArchive here, separate from mArchive. The only value
     * it receives is the archive type.
     */
    private ArrayList<MBArchive> mArchiveArray = new ArrayList<MBArchive>();

    private byte[] archiveData = null;
    /**
     * Map being built for the current register or container. It is completed at that element's end
     * tag.
     */
    private HashMap<String, Object> hmRegister;                             //  Хэшмен регистра
    private HashMap<String, Object> hmGroup;                                //  Хэшмен группы
    /**
     * Map being built for the current archive. It gets fieldtype and fieldshow only once the
     * ArchType text arrives.
     */
    private HashMap<String, Object> hmArchive;
    private HashMap<String, Object> hmVersion;
    /**
     * Map for the archive field currently being read; keys are filled from the f* leaf tags.
     */
    private HashMap<String, Object> hmArchiveFields;
    private HashMap<String, Object> hmCommand;


    /**
     * Field maps of the current archive, created at the fields start tag.
     */
    private ArrayList<HashMap<String, Object>> mArchiveFields;
    /**
     * Current register. register, register_w and register_f each replace it, and StringList and
     * DataFormat text write into it.
     */
    private MBRegister mRegister;                                           //  Регистр
    private MBGroup mGroup;                                                 //  Группа
    private MBArchive mArchive;
    private MBVersion mVersion;
    private MBContainer mContainer;

    private boolean bPrCaption = false;
    private boolean bPrComment = false;
    private boolean bPrDevice = false;
    private boolean bPrVer = false;

    /**
     * True from a group start tag until the next group end tag at any depth. Once a nested group
     * closes, it stays false for the rest of the enclosing group.
     */
    private boolean bGroup = false;
    /**
     * Toggled at every group start and cleared at every group end; its value becomes the group's
     * fieldshow.
     */
    private boolean bGroup1 = false;
    /**
     * Id of the most recently opened group, copied into the reggroup key of registers, containers,
     * archives and versions. It is not restored when a group closes.
     */
    private int GroupID = 0;
    private boolean bStringList = false;                                    //  Указывает, что найден тег StringList
    private boolean bString = false;                                        //  Указывает, что найден тег String

    private boolean bDataFormat = false;                                        //  Указывает, что найден тег DataFormat
    private boolean bArchID = false;                                        //  Указывает, что найден тег ArchID
    private boolean bArchName = false;                                        //  Указывает, что найден тег ArchName
    private boolean bArchType = false;                                        //  Указывает, что найден тег ArchType
    private boolean bTimeInc = false;                                        //  Указывает, что найден тег TimeInc
    private boolean bCustomTimeInc = false;                                        //  Указывает, что найден тег CustomTimeInc
    private boolean bArchNum = false;                                        //  Указывает, что найден тег ArchNum
    private boolean bArchMaxRecordCount = false;                                        //  Указывает, что найден тег MaxRecordCount

    private boolean bFieldID = false;                                        //  Указывает, что найден тег fID
    private boolean bFieldCaption = false;                                        //  Указывает, что найден тег fCaption
    private boolean bFieldNumberOfBytes = false;                                        //  Указывает, что найден тег fNumberOfBytes
    private boolean bFieldType = false;                                        //  Указывает, что найден тег fType
    private boolean bFieldFormat = false;                                        //  Указывает, что найден тег fFormat
    private boolean bFieldUserFormat = false;                                        //  Указывает, что найден тег fUserFormat
    private boolean bFieldIndex = false;
    private boolean bRecType = false;
    private boolean bfStringList = false;                                        //  Указывает, что найден тег fStringList
    private boolean bfString = false;
    private boolean bFieldHandler = false;                                        //  Указывает, что найден тег fHandler


    private boolean bVerID = false;
    private boolean bVerValue = false;
    private boolean bVerDataType = false;
    /**
     * Set by an asdv_project start tag and never cleared here. It switches groups, registers,
     * versions and archives to their ASDV field types.
     */
    private boolean bASDV = false;
    private boolean bTask=false;
    private boolean bParamID=false;
    private boolean bParamCount=false;
    /**
     * Running byte count for the RecType text. It is reset at RecType start and end and updated by
     * getTotalBytes.
     */
    private int extraBytes = 0;
    /**
     * Scratch value for the fieldtype being assigned to the current map.
     */
    private int iFieldType = 0;

    /*	************************************************************************************
     *
     *		Метод возвращающий заполненный массив групп, регистров и
     * 		версий устройства
     *
     * 		Возвращаемый массив представляет собой список содержащий хэшмены
     * 		типов MBGroup, MBRegiser и MBVersion
     *
     *	************************************************************************************/

    public ArrayList<HashMap<String, Object>> getCollection(){

        // Holds only top-level items. Anything inside a group is reached through that group's
        // content list.
        return mResult;
    }

    /*	************************************************************************************
     *
     *		Метод возвращающий заполненный массив объектов типа группа
     *
     *	************************************************************************************/

    public ArrayList<MBGroup> getGroup(){

        // Flat list of every group in start-tag order, nested groups included. Groups are added
        // here before they are pushed onto the stack.
        return mGroupArray;
    }

    /*	************************************************************************************
     *
     *		Метод возвращающий заполненные архивы
     *
     *	************************************************************************************/

    public ArrayList<ArrayList<MBArchive>> getArchive(){

        return mArchiveCollectArray;
    }
public ArrayList<String> getParam(){

    // Null until startDocument has run.
    return mProjectParam;
}
    public ArrayList<HashMap<String, Object>> getCommands(){

        // Null when the document had no commands element.
        return mCommandList;
    }
    @Override
    public void endDocument() throws SAXException {
    }

    /**
     * Only the parameter list is recreated here. mResult, mGroupArray and mArchiveArray keep
     * earlier entries if the same handler parses a second document.
     */
    @Override
    public void startDocument() throws SAXException {

        //  Инициализация списка параметров проекта

        mProjectParam=new ArrayList<String>();
    }

    /**
     * Every tag is tested by its localName, so the parser must report local names (namespace-aware
     * SAX); qName is never read. Tags that match no test are ignored.
     */
    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {

        // Any exception while handling a start tag, such as a missing numeric attribute making
        // parseInt fail, is caught at the end of this method. The remaining steps for that tag are
        // then skipped and parsing goes on with the next event.
        try{
            // A new project start discards any groups still left on the stack.
            if (localName.equals("project"))
            {
                mList = new ArrayList<HashMap<String, Object>>();
            }
            if (localName.equals("asdv_project"))
            {
                bASDV=true;
                mList = new ArrayList<HashMap<String, Object>>();
            }
            if (localName.equals("commands"))
            {
                mCommandList = new ArrayList<HashMap<String, Object>>();
            }
            // taskid comes from the id attribute and must be an integer; status is kept as raw
            // text. The map is added to the command list only at the end tag.
            if (localName.equals("command"))
            {
                hmCommand = new HashMap<String, Object>();
                String i_s= attributes.getValue("id");
                hmCommand.put("taskid", Integer.parseInt(i_s));
                String stat = attributes.getValue("status");
                hmCommand.put("status",stat);
            }
            if (localName.equals("task"))
            {
                bTask=true;
            }
            if (localName.equals("paramID"))
            {
                bParamID=true;
            }
            if (localName.equals("paramCount"))
            {
                bParamCount=true;
            }
            // Builds the group object from its attributes, adds it to mGroupArray and pushes its
            // map onto mList. Its content list then collects the children at their end tags.
            if (localName.equals("group"))
            {
                bGroup = true;
                mGroup = new MBGroup();
                mGroup.setState(1);

                hmGroup = new HashMap<String, Object>();

                String i_s = attributes.getValue("id");

                // GroupID keeps this id after the group closes, until another group opens.
                GroupID = Integer.parseInt(i_s);
                mGroup.setGroupID(GroupID);

                String caption = attributes.getValue("caption");
                mGroup.setGroupName(caption);

                String distr = attributes.getValue("distributedread");
                // parseBoolean gives true only for "true" in any letter case, so a missing
                // attribute means not distributed.
                mGroup.setDistributed(Boolean.parseBoolean(distr));

                String elemCount = attributes.getValue("groupelemcount");
                int iElemCount = Integer.parseInt(elemCount);
                mGroup.setGroupElemCount(iElemCount);

                // One "0" placeholder per element, e.g. groupelemcount 3 gives {"0","0","0"}; a
                // negative count throws and aborts the tag.
                String sVal[] = new String[iElemCount];
                for(int i = 0; i < iElemCount; ++i)sVal[i] = "0";

                // ASDV groups must also carry integer timeinc and customtimeinc attributes.
                if (bASDV)
                {
                    String s = attributes.getValue("timeinc");
                    mGroup.setTimeInc(Integer.parseInt(s));
                    s = attributes.getValue("customtimeinc");
                    mGroup.setCustomTimeInc(Integer.parseInt(s));
                }
                mGroup.setGroupValues(sVal);

                mGroupArray.add(mGroup);
                if (!bASDV) {
                    iFieldType=Constants.GROUPFIELD;
                } else {
                    // ASDV groups get one archive whose date and time range starts and ends at the
                    // parse time.
                    Date currentTime = Calendar.getInstance().getTime();
                    iFieldType=Constants.GROUPFIELD;
                    mGroup.setArchiveCount(1);
                    mGroup.setArchDateFrom(currentTime);
                    mGroup.setArchDateTo(currentTime);
                    mGroup.setArchTimeFrom(currentTime);
                    mGroup.setArchTimeTo(currentTime);
                }
                hmGroup.put("fieldtype",iFieldType);
                    // Traced example: opening group A sets this to true, opening B inside A sets
                    // it to false, closing B resets it to false, and a later group C inside A
                    // starts again at true.
                    bGroup1 = !bGroup1;

                mGroup.setGroupContent(new ArrayList<HashMap<String, Object>>());
                hmGroup.put("fieldshow",bGroup1);
                hmGroup.put("group", mGroup);
                // The map is pushed only after it is fully set up, because the end-tag code pops
                // it and reads its "group" entry.
                mList.add(hmGroup);
            }

            // Builds a register from its attributes. Only the map is created here; the register
            // joins the tree at its end tag.
            if (localName.equals("register"))
            {
                mRegister = new MBRegister();
                mRegister.SetRegState(3);

                String i_s = attributes.getValue("id");
                mRegister.SetRegID(Integer.parseInt(i_s));

                // Known device captions are replaced by localized strings from the app resources
                // through MainActivity.ctx; any other caption is kept unchanged. A missing caption
                // makes the switch throw, and the catch ends this tag.
                String name = attributes.getValue("caption");

                /*Определение регистров*/

                switch (name) {
                    case "НГ Qм, %":
                        name = MainActivity.ctx.getString(R.string.app_exp_lower_limit_Ql);
                        break;
                    case "ВГ Qм, %":
                        name = MainActivity.ctx.getString(R.string.app_exp_upper_limit_Qm);
                        break;
                    case "НГ Qс, %":
                        name = MainActivity.ctx.getString(R.string.app_exp_lower_limit_Qa);
                        break;
                    case "ВГ Qс, %":
                        name = MainActivity.ctx.getString(R.string.app_exp_upper_limit_Qa);
                        break;
                    case "НГ Qб, %":
                        name = MainActivity.ctx.getString(R.string.app_exp_lower_limit_Qh);
                        break;
                    case "ВГ Qб, %":
                        name = MainActivity.ctx.getString(R.string.app_exp_upper_limit_Qh);
                        break;
                    case "Отсечка по убыванию":
                        name = MainActivity.ctx.getString(R.string.app_Cutoff_down);
                        break;
                    case "Отсечка по возрастанию":
                        name = MainActivity.ctx.getString(R.string.app_Cutoff_up);
                        break;
                    case "Серийный номер":
                        name = MainActivity.ctx.getString(R.string.app_export_sn);
                        break;
                    case "Диаметр, мм":
                        name = MainActivity.ctx.getString(R.string.app_export_diam);
                        break;
                    case "Режим работы":
                        name = MainActivity.ctx.getString(R.string.app_mode_work);
                        break;
                    case "Коэффициент Кр1, л/мин":
                        name = MainActivity.ctx.getString(R.string.app_kp1_ppl);
                        break;
                    case "Коэффициент Кр2, л/мин":
                        name = MainActivity.ctx.getString(R.string.app_kp2_ppl);
                        break;
                    case "CRC базы":
                        name = MainActivity.ctx.getString(R.string.app_parameters_checksum);
                        break;
                    case "CRC прошивки":
                        name = MainActivity.ctx.getString(R.string.app_Firmware_checksum);
                        break;
                    case "Количество записей в сервисном журнале":
                        name = MainActivity.ctx.getString(R.string.app_Service_log_entries);
                        break;
                    case "Количество записей в настроечном журнале":
                        name = MainActivity.ctx.getString(R.string.app_Event_log_entries);
                        break;
                    case "Расход, л/мин":
                        name = MainActivity.ctx.getString(R.string.app_current_flow_lpm);
                        break;
                    case "V+, м3":
                        name = MainActivity.ctx.getString(R.string.app_total_direct_volume);
                        break;
                    case "V-, м3":
                        name = MainActivity.ctx.getString(R.string.app_total_reverse_volume);
                        break;
                    case "Время наработки, ч":
                        name = MainActivity.ctx.getString(R.string.app_total_running_time);
                        break;
                    case "Частота 1, Гц":
                        name = MainActivity.ctx.getString(R.string.app_Frequency1);
                        break;
                    case "Частота 2, Гц":
                        name = MainActivity.ctx.getString(R.string.app_Frequency2);
                        break;
                    case "НС":
                        name = MainActivity.ctx.getString(R.string.app_export_errors);
                        break;
                    case "Адрес прибора":
                        name = MainActivity.ctx.getString(R.string.app_Address);
                        break;
                    case "Скорость связи":
                        name = MainActivity.ctx.getString(R.string.app_Baud_rate);
                        break;
                    case "Ожидание ответа":
                        name = MainActivity.ctx.getString(R.string.app_Timeout);
                        break;
                    case "Межбайтовая задержка":
                        name = MainActivity.ctx.getString(R.string.app_Pause_between_requests);
                        break;
                }
                mRegister.SetRegName(name);

                String adr = attributes.getValue("address");

                // address, type, data_type and data_format must parse as integers, or the rest of
                // this register's setup is skipped.
                int i_val = Integer.parseInt(adr);
                mRegister.SetRegAddress(i_val);

                String type = attributes.getValue("type");

                i_val = Integer.parseInt(type);
                mRegister.SetRegType(i_val);

                String val = attributes.getValue("value");
                mRegister.SetRegValue(val);

                String s_v = attributes.getValue("data_type");
                i_val = Integer.parseInt(s_v);
                mRegister.SetDataType(i_val);

                String hwrite = attributes.getValue("write");
                mRegister.SetRegWriteHandler(hwrite);

                String hread = attributes.getValue("read");
                mRegister.SetRegReadHandler(hread);

                s_v = attributes.getValue("data_format");

                int iFormat = Integer.parseInt(s_v);
                mRegister.SetDataFormat(iFormat);

                // Only two data formats read extra attributes: a user format string, or a
                // semicolon-separated value list.
                switch (iFormat)
                {
                    case Constants.USERFORMAT:

                        String s = attributes.getValue("user_format");
                        mRegister.setFormat(s);

                        break;
                    case Constants.STRINGLISTFORMAT:

                        s_v = attributes.getValue("string_list");
                        // Each piece is appended in order, e.g. "Off;On" adds "Off" then "On".
                        // Pattern.split drops trailing empty pieces, so "Off;On;" gives the same
                        // two.
                        String[] strings=Pattern.compile(";").split(s_v);
                        for(int i=0;i<strings.length;i++)
                        {
                            mRegister.setString(strings[i]);
                        }
                        break;
                }
                // In a non-ASDV document bShow is true only outside an open group; in ASDV it is
                // always false.
                if (!bASDV) {
                    iFieldType=Constants.REGISTERFIELD;
                    bShow=!bGroup;
                } else {
                    iFieldType = Constants.ASDVREGISTERFIELD;
                    bShow=false;
                }
                hmRegister = new HashMap<String, Object>();
                hmRegister.put("reggroup", GroupID);
                hmRegister.put("fieldtype",iFieldType);
                // Registers are marked shown regardless of group state.
                hmRegister.put("fieldshow", true);
            }
            // Builds a container from its attributes. Its write and read registers come from
            // nested register_w and register_f tags.
            if (localName.equals("container"))
            {
                mContainer = new MBContainer();
                mContainer.setState(3);
                String s = attributes.getValue("id");
                mContainer.setID(Integer.parseInt(s));
                String caption = attributes.getValue("caption");
                mContainer.setCaption(caption);
                s = attributes.getValue("data_type");
                mContainer.setDataType(Integer.parseInt(s));
                s = attributes.getValue("data_format");
                mContainer.setDataFormat(Integer.parseInt(s));
                s = attributes.getValue("user_format");
                mContainer.setFormat(s);

                // The container shares the hmRegister slot. register_w and register_f never touch
                // it, so this map lasts until the container end tag.
                hmRegister = new HashMap<String, Object>();
                hmRegister.put("reggroup", GroupID);
                hmRegister.put("fieldtype",Constants.CONTAINERFIELD);
                hmRegister.put("fieldshow",true);
            }
            // Starts a new archive. Its fieldtype and fieldshow are decided later, when the
            // ArchType text is read.
            if (localName.equals("archive"))
            {
                mArchiveArray.add(new MBArchive());
                mArchive = new MBArchive();
                mArchive.SetArchReadState(1);
                mArchive.SetArchSaveState("not saved");
                hmArchive = new HashMap<String, Object>();
                hmArchive.put("archstate","refresh");
                // The archive map takes whatever archiveData holds when the tag opens.
                hmArchive.put("archdataarray",archiveData);
                hmArchive.put("reggroup",GroupID);
            }
            if (localName.equals("StringList"))
            {
                bStringList = true;
            }
            if (localName.equals("String"))
            {
                bString = true;
            }

            if (localName.equals("DataFormat"))
            {
                bDataFormat = true;
            }
            if (localName.equals("ArchID"))
            {
                bArchID = true;
            }
            if (localName.equals("ArchName"))
            {
                bArchName = true;
            }
            if (localName.equals("ArchType"))
            {
                bArchType = true;
            }
            if (localName.equals("TimeInc"))
            {
                bTimeInc = true;
            }
            if (localName.equals("CustomTimeInc"))
            {
                bCustomTimeInc = true;
            }
            if (localName.equals("ArchNum"))
            {
                bArchNum = true;
            }
            if (localName.equals("MaxRecordCount"))
            {
                bArchMaxRecordCount = true;
            }
            // The byte count restarts for each RecType, so the total for one archive does not
            // carry over into the next.
            if (localName.equals("RecType"))
            {

                this.extraBytes = 0;
                bRecType=true;
            }
            // A new field list per fields element. The field end tag adds to it, so a field
            // outside fields has no list.
            if (localName.equals("fields")){
                mArchiveFields=new ArrayList<HashMap<String, Object>>();
            }
            // Every field starts enabled and checked; the f* leaf tags add its other keys.
            if (localName.equals("field"))
            {
                hmArchiveFields = new HashMap<String, Object>();
                hmArchiveFields.put("fieldenabled",true);
                hmArchiveFields.put("fieldchecked",true);
            }
            // The list is created here, so fString text outside an fStringList is never stored.
            if (localName.equals("fStringList"))
            {
                bfStringList = true;
                fieldStrings=new ArrayList<String>();
            }
            if (localName.equals("fString"))
            {
                bfString=true;
            }
            if (localName.equals("fID"))
            {
                bFieldID = true;
            }
            if (localName.equals("fCaption"))
            {
                bFieldCaption = true;
            }
            if (localName.equals("fNumberOfBytes"))
            {
                bFieldNumberOfBytes = true;
            }
            if (localName.equals("fType"))
            {
                bFieldType = true;
            }
            if (localName.equals("fFormat"))
            {
                bFieldFormat = true;
            }
            if (localName.equals("fUserFormat"))
            {
                bFieldUserFormat = true;
            }
            if (localName.equals("fFieldIndex"))
            {
                bFieldIndex = true;
            }
            if (localName.equals("fHandler"))
            {
                bFieldHandler = true;
            }
            if (localName.equals("prCaption"))
            {
                bPrCaption = true;
            }
            if (localName.equals("prComment"))
            {
                bPrComment = true;
            }
            if (localName.equals("prDevice"))
            {
                bPrDevice = true;
            }
            if (localName.equals("prVer"))
            {
                bPrVer = true;
            }
            // Builds a version entry. Its id, value and data type come from the verID, verValue
            // and verDataType leaf texts.
            if (localName.equals("version"))
            {
                mVersion = new MBVersion();
                mVersion.setState(3);

                hmVersion = new HashMap<String, Object>();
                hmVersion.put("reggroup", GroupID);
                if (!bASDV) {
                    iFieldType=Constants.VERSIONFIELD;
                    bShow=!bGroup;
                } else {
                    iFieldType = Constants.ASDVVERSIONFIELD;
                    bShow=false;
                }
                hmVersion.put("fieldtype",iFieldType);
                hmVersion.put("fieldshow",bShow);
            }
            if (localName.equals("verID"))
            {
                bVerID = true;
            }
            // verName text is not stored.
            if (localName.equals("verName"))
            {
            }
            if (localName.equals("verValue"))
            {
                bVerValue = true;
            }
            if (localName.equals("verDataType"))
            {
                bVerDataType = true;
            }

            // Builds the container's write register. Unlike register, its handlers come from the
            // hwrite and hread attributes and it keeps no caption mapping or format data.
            if (localName.equals("register_w"))
            {
                mRegister = new MBRegister();
                mRegister.SetRegState(1);

                String i_s = attributes.getValue("id");
                mRegister.SetRegID(Integer.parseInt(i_s));

                String name = attributes.getValue("caption");
                mRegister.SetRegName(name);

                String s = attributes.getValue("address");
                mRegister.SetRegAddress(Integer.parseInt(s));

                String val = attributes.getValue("value");
                mRegister.SetRegValue(val);

                s = attributes.getValue("type");
                mRegister.SetRegType(Integer.parseInt(s));

                s = attributes.getValue("data_type");
                mRegister.SetDataType(Integer.parseInt(s));

                String hwrite = attributes.getValue("hwrite");
                mRegister.SetRegWriteHandler(hwrite);

                String hread = attributes.getValue("hread");
                mRegister.SetRegReadHandler(hread);

            }
            // Builds the container's register_f register, read the same way as register_w.
            if (localName.equals("register_f"))
            {
                mRegister = new MBRegister();
                mRegister.SetRegState(1);

                String i_s = attributes.getValue("id");
                mRegister.SetRegID(Integer.parseInt(i_s));

                String name = attributes.getValue("caption");
                mRegister.SetRegName(name);

                String s = attributes.getValue("address");
                mRegister.SetRegAddress(Integer.parseInt(s));

                String val = attributes.getValue("value");
                mRegister.SetRegValue(val);

                s = attributes.getValue("type");
                mRegister.SetRegType(Integer.parseInt(s));

                s = attributes.getValue("data_type");
                mRegister.SetDataType(Integer.parseInt(s));

                String hwrite = attributes.getValue("hwrite");
                mRegister.SetRegWriteHandler(hwrite);

                String hread = attributes.getValue("hread");
                mRegister.SetRegReadHandler(hread);

            }
        }catch (Exception e){}
    }

    /**
     * Clears the flag of each closing leaf tag and attaches each finished object, mostly following
     * one pattern: add it to the content of the group on top of mList, or to mResult when no group
     * is open.
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException{
        if (localName.equals("command"))
        {
            // Needs a commands element earlier in the document, since mCommandList is created only
            // there.
            mCommandList.add(hmCommand);
        }
        if (localName.equals("task"))
        {
            bTask=false;
        }
        if (localName.equals("paramID"))
        {
            bParamID=false;
        }
        if (localName.equals("paramCount"))
        {
            bParamCount=false;
        }
        // Pops the closing group from the stack. It becomes top-level when the stack is then
        // empty, or else a child of the group now on top.
        if (localName.equals("group"))
        {
            bGroup = false;
            bGroup1=false;
            // Without a project start tag the stack is null, and the group map goes straight to
            // mResult.
            if(mList==null) {
                mResult.add(hmGroup);
            }
            else {
                int ix=mList.size();
                if(ix!=0){
                    int is;
                    // Example: with [A, B] on the stack, closing B leaves [A] and adds B's map to
                    // A's content; closing A then leaves [] and adds A to mResult.
                    HashMap<String, Object> map = mList.get(ix-1);
                    mList.remove(ix-1);
                    is = mList.size();
                    if(is==0){
                        mResult.add(map);
                    }
                    else{
                        HashMap<String, Object> map1 = mList.get(is-1);
                        MBGroup g = (MBGroup) map1.get("group");
                        ArrayList<HashMap<String, Object>> mRg = g.getGroupContent();
                        mRg.add(map);
                        g.setGroupContent(mRg);
                        map1.put("group", g);
                        mList.remove(is-1);
                        mList.add(is-1,map1);
                    }

                }
            }

        }
        if (localName.equals("register") )
        {
            // The register object is put into its map only now, after any StringList or DataFormat
            // text has been applied to it.
            hmRegister.put("register", mRegister);
            // An empty stack means the register is not inside any group, so it goes to mResult.
            if ( mList != null) {
                int ix=mList.size();
                if(ix==0){
                    mResult.add(hmRegister);
                }
                else {
                    HashMap<String, Object> map1 = mList.get(ix-1);
                    MBGroup g = (MBGroup) map1.get("group");
                    ArrayList<HashMap<String, Object>> mRg = g.getGroupContent();
                    mRg.add(hmRegister);
                    g.setGroupContent(mRg);
                    map1.put("group", g);
                    // The map is removed and reinserted at the same index, so the stack order is
                    // kept.
                    mList.remove(ix-1);
                    mList.add(ix-1,map1);
                }
            }
            else mResult.add(hmRegister);

        }
        if (localName.equals("container") )
        {
            // Same placement as a register, under the "container" key.
            hmRegister.put("container", mContainer);
            if ( mList != null) {
                int ix=mList.size();
                if(ix==0){
                    mResult.add(hmRegister);
                }
                else {
                    HashMap<String, Object> map1 = mList.get(ix-1);
                    MBGroup g = (MBGroup) map1.get("group");
                    ArrayList<HashMap<String, Object>> mRg = g.getGroupContent();
                    mRg.add(hmRegister);
                    g.setGroupContent(mRg);
                    map1.put("group", g);
                    mList.remove(ix-1);
                    mList.add(ix-1,map1);
                }
            }
            else mResult.add(hmRegister);

        }

        // Attaches the field list and the archive object, then places the map like a register.
        if (localName.equals("archive") )
        {
            // If this archive had no fields element, it gets the list left from the previous
            // archive, or null when none came before.
            mArchive.SetArchFields(mArchiveFields);
            hmArchive.put("archive", mArchive);
            if ( mList != null) {
                int ix=mList.size();
                if(ix==0){
                    mResult.add(hmArchive);
                }
                else {
                    HashMap<String, Object> map1 = mList.get(ix-1);
                    MBGroup g = (MBGroup) map1.get("group");
                    ArrayList<HashMap<String, Object>> mRg = g.getGroupContent();
                    mRg.add(hmArchive);
                    g.setGroupContent(mRg);
                    map1.put("group", g);
                    mList.remove(ix-1);
                    mList.add(ix-1,map1);
                }
            }

            else mResult.add(hmArchive);

        }

        if (localName.equals("StringList"))
        {
            bStringList = false;
        }
        if (localName.equals("String"))
        {
            bString = false;
        }
        if (localName.equals("DataFormat"))
        {
            bDataFormat = false;
        }
        if (localName.equals("ArchID"))
        {
            bArchID = false;
        }
        if (localName.equals("ArchName"))
        {
            bArchName = false;
        }
        if (localName.equals("ArchType"))
        {
            bArchType = false;
        }
        if (localName.equals("TimeInc"))
        {
            bTimeInc = false;
        }
        if (localName.equals("CustomTimeInc"))
        {
            bCustomTimeInc = false;
        }
        if (localName.equals("ArchNum"))
        {
            bArchNum = false;
        }
        if (localName.equals("MaxRecordCount"))
        {
            bArchMaxRecordCount = false;
        }
        if (localName.equals("RecType"))
        {
            this.extraBytes = 0;
            bRecType=false;
        }
        if (localName.equals("fields")){
            // Needs the archive map from the enclosing archive start tag.
            hmArchive.put("archfield",mArchiveFields);
        }
        if (localName.equals("fStringList"))
        {
            bfStringList = false;
            // The collected strings are stored in the current field under archfieldlist.
            hmArchiveFields.put("archfieldlist",fieldStrings);
        }
        if (localName.equals("fString"))
        {
            bfString=false;
        }
        if (localName.equals("field"))
        {
            // The field map joins the list at its end tag, after all its leaf texts have been
            // read.
            mArchiveFields.add(hmArchiveFields);
        }
        if (localName.equals("fID"))
        {
            bFieldID = false;
        }
        if (localName.equals("fCaption"))
        {
            bFieldCaption = false;
        }
        if (localName.equals("fNumberOfBytes"))
        {
            bFieldNumberOfBytes = false;
        }
        if (localName.equals("fType"))
        {
            bFieldType = false;
        }
        if (localName.equals("fFormat"))
        {
            bFieldFormat = false;
        }
        if (localName.equals("fUserFormat"))
        {
            bFieldUserFormat = false;
        }
        if (localName.equals("fFieldIndex"))
        {
            bFieldIndex = false;
        }
        if (localName.equals("fHandler"))
        {
            bFieldHandler = false;
        }
        if (localName.equals("prCaption"))
        {
            bPrCaption = false;
        }
        if (localName.equals("prComment"))
        {
            bPrComment = false;
        }
        if (localName.equals("prDevice"))
        {
            bPrDevice = false;
        }
        if (localName.equals("prVer"))
        {
            bPrVer = false;
        }
        if (localName.equals("version"))
        {
            // Same placement as a register, under the "version" key.
            hmVersion.put("version", mVersion);
            if ( mList != null) {
                int ix=mList.size();
                if(ix==0){
                    mResult.add(hmVersion);
                }
                else {
                    HashMap<String, Object> map1 = mList.get(ix-1);
                    MBGroup g = (MBGroup) map1.get("group");
                    ArrayList<HashMap<String, Object>> mRg = g.getGroupContent();
                    mRg.add(hmVersion);
                    g.setGroupContent(mRg);
                    map1.put("group", g);
                    mList.remove(ix-1);
                    mList.add(ix-1,map1);
                }
            }
            else mResult.add(hmVersion);
        }
        if (localName.equals("verID"))
        {
            bVerID = false;
        }
        if (localName.equals("verName"))
        {
        }
        if (localName.equals("verValue"))
        {
            bVerValue = false;
        }
        if (localName.equals("verDataType"))
        {
            bVerDataType = false;
        }
        if (localName.equals("register_w") )
        {
            // Needs a container opened earlier; the register is stored into the current container.
            mContainer.setRegisterW(mRegister);

        }
        if (localName.equals("register_f") )
        {
            mContainer.setRegisterF(mRegister);

        }

    }

    /**
     * SAX may deliver a text node in several calls, and each call here handles only its own chunk.
     * The numeric leaves parse their chunk with Integer.valueOf, and a chunk that is not a number
     * makes this method throw.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if(bTask)
        {
            // These three need an open command element, because they write into hmCommand.
            hmCommand.put("task",Integer.valueOf(new String(ch, start, length)));
        }
        if(bParamID)
        {
            hmCommand.put("paramid",Integer.valueOf(new String(ch, start, length)));
        }
        if(bParamCount)
        {
            hmCommand.put("paramcount",Integer.valueOf(new String(ch, start, length)));
        }
        // Only String elements inside a StringList add to the register's value list.
        if (bStringList && bString){
            mRegister.setString(new String(ch, start, length));
        }


        if (bDataFormat){
            // A DataFormat leaf overrides the data_format attribute read at the register start
            // tag.
            mRegister.SetDataFormat(Integer.valueOf(new String(ch, start, length)));
        }

        if (bArchID)
        {
            mArchive.SetArchID(Integer.valueOf(new String(ch,start,length)));
        }
        if (bArchName)
        {
            mArchive.SetArchName(new String(ch,start,length));
        }
        // The archive type decides the map's fieldtype. In ASDV documents the type is shifted by
        // 2, e.g. type 1 becomes fieldtype 3; otherwise it is used as is.
        if (bArchType)
        {
            // Also sets the type on the matching entry in mArchiveArray, the last one added,
            // created at the same archive start tag.
            mArchiveArray.get(mArchiveArray.size()-1).setArchType(Integer.valueOf(new String(ch,start,length)));
            mArchive.setArchType(Integer.valueOf(new String(ch,start,length)));
            if (!bASDV) {
                iFieldType=mArchive.getArchType();
                bShow=!bGroup;
            } else {
                iFieldType = mArchive.getArchType()+2;
                bShow=false;
            }
            // Index archives start at record 0 and read one record.
            if (iFieldType==Constants.INDEXARCHFIELD){
                mArchive.SetArchFirst(0);
                mArchive.SetArchCount(1);
            }
            // Time archives start with a date and time range of the parse time.
            if (iFieldType==Constants.TIMEARCHFIELD){
                Date currentTime = Calendar.getInstance().getTime();
                mArchive.setArchDateFrom(currentTime);
                mArchive.setArchDateTo(currentTime);
                mArchive.setArchTimeFrom(currentTime);
                mArchive.setArchTimeTo(currentTime);
            }
            hmArchive.put("fieldtype",iFieldType);
            hmArchive.put("fieldshow",bShow);
        }
        if (bTimeInc)
        {
            mArchive.setTimeInc(Integer.valueOf(new String(ch,start,length)));
        }
        if (bCustomTimeInc)
        {
            mArchive.setCustomTimeInc(Integer.valueOf(new String(ch,start,length)));
        }
        if (bArchNum)
        {
            mArchive.SetArchNum(Integer.valueOf(new String(ch,start,length)));
        }
        if (bArchMaxRecordCount)
        {
            mArchive.setMaxRecordCount(Integer.valueOf(new String(ch,start,length)));
        }
        if (bRecType){
            String s=new String(ch,start,length);
            // Counts down extraBytes only when the text comes in more than one chunk, since it is
            // still 0 on the first call.
            if (this.extraBytes > 0) this.extraBytes--;
            // Each chunk also replaces the archive's structure inside getTotalBytes, so the last
            // chunk's types remain.
            mArchive.SetArchTotalBytes(getTotalBytes(s));
        }
        if (bFieldID)
        {
            hmArchiveFields.put("archfieldid",Integer.valueOf(new String(ch,start,length)));
        }
        if (bFieldCaption)
        {
            hmArchiveFields.put("archfieldcaption",new String(ch,start,length));
        }
        if (bFieldHandler)
        {
            hmArchiveFields.put("archfieldhandler",new String(ch,start,length));
        }

        if (bFieldUserFormat)
        {
            hmArchiveFields.put("archfielduser",new String(ch,start,length));
        }
        if (bFieldNumberOfBytes)
        {
            hmArchiveFields.put("archfieldnumberofbytes",Integer.valueOf(new String(ch,start,length)));
        }
        if (bFieldType)
        {
            hmArchiveFields.put("archfieldtype",Integer.valueOf(new String(ch,start,length)));
        }
        if (bFieldFormat)
        {
            hmArchiveFields.put("archfieldformat",Integer.valueOf(new String(ch,start,length)));
        }
        if (bFieldIndex)
        {
            hmArchiveFields.put("archfieldindex",Integer.valueOf(new String(ch,start,length)));
        }

        if (bfStringList && bfString){

            if(fieldStrings!=null) {
                fieldStrings.add(new String(ch,start,length));
            }
        }

        if (bPrCaption){
            // The four project texts are appended in the order their tags appear, not in fixed
            // positions.
            mProjectParam.add(new String(ch,start,length));
        }
        if (bPrComment){
            mProjectParam.add(new String(ch,start,length));
        }
        if (bPrDevice){
            mProjectParam.add(new String(ch,start,length));
            // The device text is followed by "true" or "false" for the ASDV flag, so the device
            // entry takes two slots.
            mProjectParam.add(Boolean.toString(bASDV));
        }
        if (bPrVer){
            mProjectParam.add(new String(ch,start,length));
        }
        if (bVerID)
        {
            mVersion.setVerID(Integer.valueOf(new String(ch,start,length)));
        }
        if (bVerValue)
        {
            // verValue text is stored as the device name.
            mVersion.setDeviceName(new String(ch,start,length));
        }
        if (bVerDataType)
        {
            mVersion.setVerDataType(Integer.valueOf(new String(ch,start,length)));
        }
    }

    /*  Разбор списка типов полей записи архива: заполняет структуру архива
     *  и возвращает суммарный размер записи в байтах */

    private int getTotalBytes(String s){
        // Example: "2,3,10" splits into {"2","3","10"}.
        String[] typeStrings;
        Pattern pattern = Pattern.compile(",");
        // Text without a comma is a single field type.
        if (pattern.matcher(s).find())
            typeStrings = pattern.split(s);
        else
            typeStrings = new String[] {s};
        int iLength = typeStrings.length;
        int[] structure = new int[iLength];
        int all=0;
        for (int i = 0; i < iLength; ++i) {
            int type;
            // An empty piece, such as the middle one in "1,,2", counts as type 0, i.e. one byte.
            if (!typeStrings[i].equals(""))
                type = Integer.parseInt(typeStrings[i]);
            else
                type = 0;
            structure[i] = type;

            //  Размер поля в байтах по его типу
            int fieldBytes;
            // Bytes per type code: 0 and 1 take one byte, 2 and 18 two, 3, 4 and 19 four, 10
            // eight.
            switch (type) {
                case 0:
                case 1:
                    fieldBytes = 1;
                    break;
                case 2:
                case 18:
                    fieldBytes = 2;
                    break;
                case 3:
                case 4:
                case 19:
                    fieldBytes = 4;
                    break;
                case 10:
                    fieldBytes = 8;
                    break;
                default:
                    // Any other code adds no bytes, though it is still kept in the structure
                    // array.
                    fieldBytes = 0;
                    break;
            }
            all+=fieldBytes;
        }
        // The structure array holds the type codes in record order.
        mArchive.setStructure(structure);
        // The record size is the field sum minus 2 added to the running count, e.g. "2,3,10" on
        // the first call gives 0 + 14 - 2 = 12. A lone "5" gives 0 - 2 = -2.
        this.extraBytes = this.extraBytes + all - 2;
        return this.extraBytes;
    }

}
