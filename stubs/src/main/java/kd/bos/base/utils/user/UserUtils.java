// Stand-in for the host's user helpers: usernames from the full spell (pinyin) of names.
package kd.bos.base.utils.user;

import java.util.HashSet;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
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

    /** The full spell when it is free, else the full spell with the lowest free number. */
    public static String getUserNameByFullPinyin(long userId, String fullPinyin, Set<String> takenNames) {
        if (!takenNames.contains(fullPinyin)) {
            return fullPinyin;
        }
        int n = 1;
        while (takenNames.contains(fullPinyin + n)) {
            n++;
        }
        return fullPinyin + n;
    }
}
