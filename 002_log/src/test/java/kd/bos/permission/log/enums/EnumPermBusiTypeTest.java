/*
 * Tests the lookups of business types and the affected-user text that ConstantsHelper picks for
 * special data permission logs. getEnum matches the code case-sensitively and returns null for
 * unknown or null input. The second test puts two apps into t_meta_bizapp, one with fallusersapp
 * '1' and one with '0', so the text can be chosen by the app's all-users flag.
 */
package kd.bos.permission.log.enums;

import static kd.bos.permission.log.enums.EnumPermBusiType.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.log.helper.ConstantsHelper;

/** Business type lookups and the affected-user text of special data permission logs. */
class EnumPermBusiTypeTest {

    @Test
    void businessTypes() {
        assertSame(USERDIRECT_SAVE, getEnum("userdirect_save"));
        assertNull(getEnum("USERDIRECT_SAVE"));
        assertNull(getEnum(null));
        assertEquals("perm_log_diff_dimug", getDetailForm("common_role_assigndimusrgrp"));
        assertEquals("", getDetailForm("busi_role_add_save"));
        assertTrue(checkNeedCountAffectUser(OPR_EXROLE));
        assertFalse(checkNeedCountAffectUser(OPR_ADD_SAVE));
        assertTrue(checkRecordDiffContent(USERGROUP_MANAGEUSER));
        assertFalse(checkRecordDiffContent(USERASSIGNBUSIROLE_SAVE));
        assertFalse(checkRecordDiffContent(null));
    }

    @Test
    void affectedUserTexts() {
        DB.execute(DBRoute.meta, "insert into t_meta_bizapp (fid, fnumber, fallusersapp) values ('app27a', 'a27a', '1'), ('app27b', 'a27b', '0')");
        // An empty app id gives the global text whatever the operation type.
        assertEquals(ConstantsHelper.oprGlobalAffectUserDesc(), ConstantsHelper.getOprAffectUserDesc("", OPR_ADD_SAVE));
        assertEquals(ConstantsHelper.oprGlobalAffectUserDesc(), ConstantsHelper.getOprAffectUserDesc("app27a", null));
        // OPR_EXUSR yields an empty text even for the all-users app.
        assertEquals("", ConstantsHelper.getOprAffectUserDesc("app27a", OPR_EXUSR));
        assertEquals(ConstantsHelper.oprAllUserAffectUserDesc(), ConstantsHelper.getOprAffectUserDesc("app27a", OPR_MODIFY_SAVE));
        // The app is given by its number a27b here; its flag '0' leads to the not-all-users text.
        assertEquals(ConstantsHelper.oprNotAllUserAffectUserDesc(), ConstantsHelper.getOprAffectUserDesc("a27b", OPR_DEL));
    }
}
