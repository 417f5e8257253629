/*
 * Holds a four-part driver version plus a test-build flag. A version is built directly or parsed
 * from a device string. matches checks the version against a mask whose negative parts act as
 * wildcards. compare orders two versions part by part and then ranks a release above a test build
 * with the same numbers.
 */
package com.dorrotec.monitorvzljoter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Класс хранит версию драйвера.
 */
public class DorrotecVersion {
    /**
     * The whole input must match, so it has to begin with VZLJOT in any letter case, followed by
     * letters, digits, underscores or whitespace and then four dotted two-digit groups. Anything
     * after the optional T is ignored.
     */
    private static Pattern mPattern = Pattern.compile("VZLJOT[\\s\\w]*?(\\d\\d)\\.(\\d\\d)\\.(\\d\\d)\\.(\\d\\d)([T]?).*", Pattern.CASE_INSENSITIVE);

    public int v1;
    public int v2;
    public int v3;
    public int v4;
    /**
     * Stays false with the four-argument constructor unless it is set afterwards, as parse does.
     */
    public boolean isTest;

    public DorrotecVersion(int _v1, int _v2, int _v3, int _v4) {
        v1 = _v1;
        v2 = _v2;
        v3 = _v3;
        v4 = _v4;
    }

    public DorrotecVersion(int _v1, int _v2, int _v3, int _v4, boolean _isTest) {
        v1 = _v1;
        v2 = _v2;
        v3 = _v3;
        v4 = _v4;
        isTest = _isTest;
    }

    /**
     * Парсит версию из строки вида "DORROTEC ... 00.10.50.03[T]..."
     *
     * @param _version строка с информацией о версии
     * @return версия
     * @throws IllegalArgumentException если не удалось распарсить версию
     */
    public static DorrotecVersion parse(String _version) throws IllegalArgumentException{

        Matcher matcher = mPattern.matcher(_version);
        if(!matcher.matches())
            throw new IllegalArgumentException();

        DorrotecVersion ret = new DorrotecVersion(
                Integer.parseInt(matcher.group(1)),
                Integer.parseInt(matcher.group(2)),
                Integer.parseInt(matcher.group(3)),
                Integer.parseInt(matcher.group(4)));
        // Group 5 is empty when no T follows the last group, so isTest is false.
        ret.isTest = matcher.group(5).equals("T");
        return ret;
    }

    @Override
    public String toString() {
        return v1 + "." + v2 + "." + v3 + "." + v4;
    }

    /**
     * Проверяет версию на соответствие маске (разряд маски меньше 0 означает "любой").
     *
     * @param mask маска версии
     * @return true, если эта версия соответствует маске
     */
    public boolean matches(DorrotecVersion mask) {
        // A mask with every part negative would match any version, so it is refused with an
        // AssertionError.
        if(mask.v1 < 0 && mask.v2 < 0 && mask.v3 < 0 && mask.v4 < 0)
            throw new AssertionError("DorrotecDeviceDriver: wrong mask");
        return
                (mask.v1 < 0 || mask.v1 == v1) &
                (mask.v2 < 0 || mask.v2 == v2) &
                (mask.v3 < 0 || mask.v3 == v3) &
                (mask.v4 < 0 || mask.v4 == v4);
    }

    /**
     * Обычное сравнение версий. Для удобства написана функция. Вернёт -1, 0 или 1
     */
    public int compare(DorrotecVersion another_version) {
        // Only an all-negative argument is refused; a single negative part is compared as a plain
        // number.
        if(another_version.v1 < 0 && another_version.v2 < 0 && another_version.v3 < 0 && another_version.v4 < 0)
            throw new AssertionError("DorrotecDeviceDriver: wrong another version");

        if(v1 > another_version.v1)
            return 1;
        else if(v1 < another_version.v1)
            return -1;
        else if(v2 > another_version.v2)
            return 1;
        else if(v2 < another_version.v2)
            return -1;
        else if(v3 > another_version.v3)
            return 1;
        else if(v3 < another_version.v3)
            return -1;
        else if(v4 > another_version.v4)
            return 1;
        else if(v4 < another_version.v4)
            return -1;

        if(!isTest && another_version.isTest)
            return 1;
        if(isTest && !another_version.isTest)
            return -1;

        return 0;
    }
}
