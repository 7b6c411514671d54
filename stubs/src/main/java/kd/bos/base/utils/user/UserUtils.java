// Stand-in for the host's user helpers: usernames from the full spell (pinyin) of names, user types.
package kd.bos.base.utils.user;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class UserUtils {

    /** The name in lower-case pinyin without tones, other characters kept (letters lower-cased). */
    public static String getFullSpellByName(String name) {
        if (name == null) {
            return "";
        }
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        StringBuilder sb = new StringBuilder();
        for (char c : name.trim().toCharArray()) {
            try {
                String[] spells = PinyinHelper.toHanyuPinyinStringArray(c, format);
                sb.append(spells == null || spells.length == 0 ? String.valueOf(Character.toLowerCase(c)) : spells[0].replace("u:", "v"));
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                throw new IllegalStateException(e);
            }
        }
        return sb.toString();
    }

    /** The usernames of other users that begin with the full spell. */
    public static Set<String> getExistsUserNames(long userId, String fullPinyin) {
        return DB.query(DBRoute.basedata, "SELECT fusername FROM t_sec_user_u WHERE fusername LIKE ? AND fid <> ?",
                new Object[]{fullPinyin + "%", userId}, rs -> {
                    Set<String> names = new HashSet<>();
                    while (rs.next()) {
                        names.add(rs.getString(1));
                    }
                    return names;
                });
    }

    /** The full spell when it is free, else with the lowest free number; the name is then taken. */
    public static String getUserNameByFullPinyin(long userId, String fullPinyin, Set<String> takenNames) {
        takenNames.addAll(getExistsUserNames(userId, fullPinyin));
        String name = fullPinyin;
        for (int n = 1; takenNames.contains(name); n++) {
            name = fullPinyin + n;
        }
        takenNames.add(name);
        return name;
    }

    /** Whether the user holds the user type of that id. */
    public static boolean checkUserType(DynamicObject user, long userType) {
        for (DynamicObject row : user.getDynamicObjectCollection("usertypes")) {
            if (row.getLong("fbasedataid") == userType) {
                return true;
            }
        }
        return false;
    }

    /** Every user type (bos_usertype) by id. */
    public static Map<Object, DynamicObject> getAllUserType() {
        return BusinessDataServiceHelper.loadFromCache("bos_usertype", "id,number,name,category", null);
    }

    /** The ids of the user types of a category. */
    public static List<Long> getUserTypeByCategory(String category) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject type : BusinessDataServiceHelper.load("bos_usertype", "id", new QFilter("category", "=", category).toArray())) {
            ids.add(type.getLong("id"));
        }
        return ids;
    }

    /** Binds the user's type rows to the known types and sets usertype to their ids, comma-joined. */
    public static void parseUserType(DynamicObject user, Map<Object, DynamicObject> userTypes) {
        StringJoiner ids = new StringJoiner(",");
        for (DynamicObject row : user.getDynamicObjectCollection("usertypes")) {
            DynamicObject type = userTypes.get(row.getLong("fbasedataid"));
            if (type != null) {
                row.set("fbasedataid", type);
                ids.add(type.getString("id"));
            }
        }
        user.set("usertype", ids.toString());
    }

    /** Sets the user's full spell from its name (the host also sets a blank username when asked; no caller asks). */
    public static void transUserNamePinyin(DynamicObject user, Set<String> takenNames, boolean setUserName) {
        String name = user.getString("name");
        if (name != null && !name.trim().isEmpty()) {
            user.set("fullpinyin", getFullSpellByName(name));
        }
    }
}
