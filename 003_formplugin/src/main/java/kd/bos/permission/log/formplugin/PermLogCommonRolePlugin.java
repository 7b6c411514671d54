/*
 * Picks the five lists, function through users, that the base PermLogPlugin filters by log id for
 * the common role form, and keeps the base header field map.
 */
package kd.bos.permission.log.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.list.BillList;

/**
 * 普通角色日志差异对比界面
 */
public class PermLogCommonRolePlugin extends PermLogPlugin {

    @Override
    public List<BillList> getBillList() {
        List<BillList> billList = new ArrayList<>(8);
        billList.add(getControl("function"));
        billList.add(getControl("fieldperm"));
        billList.add(getControl("datarules"));
        billList.add(getControl("datarange"));
        billList.add(getControl("users"));
        return billList;
    }

}
