package com.dorrotec.monitorvzljoter;

import com.dorrotec.modbus.MBContainer;
import com.dorrotec.modbus.MBGroup;
import com.dorrotec.modbus.MBRegister;
import com.dorrotec.modbus.MBVersion;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Looks up and stores the objects of the project tree that ParserXML builds: maps whose
 * "fieldtype" is 0 hold a group, 1 a register, 2 a version and 9 a container. Groups nest through
 * their content. Lookups by id return null when there is no such item.
 */
public class Helper {

    /**
     * These must match the "fieldtype" values ParserXML stores in each item.
     */
    private static final int GROUP = 0;
    private static final int REGISTER = 1;
    private static final int VERSION = 2;
    private static final int CONTAINER = 9;

    /**
     * Lowest version with a clock. Devices at or above it are WithClocks.
     */
    private static final DorrotecVersion CLOCKS_VERSION = new DorrotecVersion(0, 11, 0, 0);

    /**
     * Finds the group with this id at any depth of the array.
     */
    public static MBGroup getGroup(ArrayList<HashMap<String, Object>> array, int id) {
        // Depth-first in array order. A group's own id is checked before its content, so with
        // duplicate ids the first one met wins.
        if (array == null) return null;
        for (HashMap<String, Object> item : array) {
            if (fieldType(item) != GROUP) continue;
            MBGroup group = (MBGroup) item.get("group");
            if (group.getGroupID() == id) return group;
            MBGroup inner = getGroup(group.getGroupContent(), id);
            if (inner != null) return inner;
        }
        return null;
    }

    /**
     * Puts the group in the place of the group with this id, at any depth of the array.
     */
    public static void setGroupByID(ArrayList<HashMap<String, Object>> array, int id, MBGroup group) {
        // A replacement inside nested content does not end the outer loop, so a duplicate id in a
        // later sibling branch is replaced as well.
        if (array == null) return;
        for (HashMap<String, Object> item : array) {
            if (fieldType(item) != GROUP) continue;
            MBGroup current = (MBGroup) item.get("group");
            if (current.getGroupID() == id) {
                // The whole group object is swapped. The old group's content is not carried over.
                item.put("group", group);
                return;
            }
            setGroupByID(current.getGroupContent(), id, group);
        }
    }

    /**
     * A register of the group, or the whole or fraction register of one of its containers.
     */
    public static MBRegister getRegisterByID(int id, int groupId) {
        // Searches only the group's direct items, not its nested groups. The whole register is
        // tried before the fraction register of each container.
        for (HashMap<String, Object> item : getContent(groupId)) {
            int type = fieldType(item);
            if (type == REGISTER) {
                MBRegister register = (MBRegister) item.get("register");
                if (register.getRegID() == id) return register;
            } else if (type == CONTAINER) {
                MBContainer container = (MBContainer) item.get("container");
                if (container.getRegisterW() != null && container.getRegisterW().getRegID() == id)
                    return container.getRegisterW();
                if (container.getRegisterF() != null && container.getRegisterF().getRegID() == id)
                    return container.getRegisterF();
            }
        }
        return null;
    }

    /**
     * Does nothing when no register with this id is found in the group.
     */
    public static void setRegisterByID(MBRegister register, int groupId) {
        for (HashMap<String, Object> item : getContent(groupId)) {
            int type = fieldType(item);
            if (type == REGISTER) {
                if (((MBRegister) item.get("register")).getRegID() == register.getRegID()) {
                    item.put("register", register);
                    return;
                }
            } else if (type == CONTAINER) {
                MBContainer container = (MBContainer) item.get("container");
                if (container.getRegisterW() != null && container.getRegisterW().getRegID() == register.getRegID()) {
                    container.setRegisterW(register);
                    return;
                }
                if (container.getRegisterF() != null && container.getRegisterF().getRegID() == register.getRegID()) {
                    container.setRegisterF(register);
                    return;
                }
            }
        }
    }

    public static MBContainer getContainerByID(int id, int groupId) {
        for (HashMap<String, Object> item : getContent(groupId)) {
            if (fieldType(item) != CONTAINER) continue;
            MBContainer container = (MBContainer) item.get("container");
            if (container.getID() == id) return container;
        }
        return null;
    }

    public static void setContainerByID(MBContainer container, int groupId) {
        for (HashMap<String, Object> item : getContent(groupId)) {
            if (fieldType(item) == CONTAINER && ((MBContainer) item.get("container")).getID() == container.getID()) {
                item.put("container", container);
                return;
            }
        }
    }

    public static MBVersion getVersionByID(int id, int groupId) {
        for (HashMap<String, Object> item : getContent(groupId)) {
            if (fieldType(item) != VERSION) continue;
            MBVersion version = (MBVersion) item.get("version");
            if (version.getVerID() == id) return version;
        }
        return null;
    }

    /**
     * Stores the version in the place of the version with the same id, in whatever group it is.
     */
    public static void setVersionByID(MBVersion version) {
        // Unlike the other setters, this one searches the whole project at any depth, not a single
        // group.
        setVersionByID(MainActivity.getProjectArray(), version);
    }

    private static boolean setVersionByID(ArrayList<HashMap<String, Object>> array, MBVersion version) {
        if (array == null) return false;
        for (HashMap<String, Object> item : array) {
            int type = fieldType(item);
            if (type == VERSION && ((MBVersion) item.get("version")).getVerID() == version.getVerID()) {
                item.put("version", version);
                return true;
            }
            // Stops at the first match, so only one version is replaced even if ids repeat.
            if (type == GROUP && setVersionByID(((MBGroup) item.get("group")).getGroupContent(), version))
                return true;
        }
        return false;
    }

    /**
     * The kind of device by the name of the version: 00.11.00.00 and above keep a clock. A missing
     * version or a name that does not parse counts as Base.
     */
    public static LiteMKind getLiteMKind(int id, int groupId) {
        MBVersion version = getVersionByID(id, groupId);
        if (version == null) return LiteMKind.Base;
        try {
            DorrotecVersion parsed = DorrotecVersion.parse(version.getDeviceName());
            return parsed.compare(CLOCKS_VERSION) >= 0 ? LiteMKind.WithClocks : LiteMKind.Base;
        } catch (IllegalArgumentException e) {
            return LiteMKind.Base;
        }
    }

    private static ArrayList<HashMap<String, Object>> getContent(int groupId) {
        MBGroup group = getGroup(MainActivity.getProjectArray(), groupId);
        // A missing group or null content gives a fresh empty list. Lookups then return null and
        // setters do nothing.
        if (group == null || group.getGroupContent() == null) return new ArrayList<>();
        return group.getGroupContent();
    }

    private static int fieldType(HashMap<String, Object> item) {
        Object type = item.get("fieldtype");
        // Items without "fieldtype" get -1 and match no kind. A non-Integer value throws
        // ClassCastException.
        return type == null ? -1 : (Integer) type;
    }
}
