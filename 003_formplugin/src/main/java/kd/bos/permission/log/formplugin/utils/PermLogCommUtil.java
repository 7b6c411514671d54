/*
 * Shared helpers for the permission log forms. getFieldAndKey builds a map from model field to the
 * name of the custom parameter the form was opened with. fillField copies each such parameter into
 * the model, which makes that map its natural input. setFilter applies one filter to several
 * lists.
 */
package kd.bos.permission.log.formplugin.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.log.formplugin.constant.PermLogPluginConst;

/**
 * 权限日志界面公共方法
 */
public class PermLogCommUtil {

    /**
     * 用户日志界面：模型字段 -> 自定义参数名
     */
    public static Map<String, String> getFieldAndKey() {
        // Capacity 5 matches the five entries. Each call returns a new map, so a caller may change
        // it freely.
        Map<String, String> modelNameAndCustomParam = new HashMap<>(5);
        modelNameAndCustomParam.put(PermLogPluginConst.EVENT_ID, "number");
        modelNameAndCustomParam.put(PermLogPluginConst.EVENT_TYPE, "type");
        modelNameAndCustomParam.put(PermLogPluginConst.USER_NUM, "itemNumber");
        modelNameAndCustomParam.put(PermLogPluginConst.USER_NAME, "itemName");
        modelNameAndCustomParam.put(PermLogPluginConst.OPERATION_TIME, "operTime");
        return modelNameAndCustomParam;
    }

    /**
     * 每个列表只显示满足该过滤条件的行
     */
    public static void setFilter(List<BillList> lists, QFilter filter) {
        for (BillList list : lists) {
            // The same QFilter instance is set on every list, not a copy per list.
            list.setFilter(filter);
        }
    }

    /**
     * 用界面的自定义参数填充模型字段
     */
    public static void fillField(IDataModel model, IFormView view, Map<String, String> fieldToParam) {
        for (Map.Entry<String, String> entry : fieldToParam.entrySet()) {
            // Keys are model fields and values are parameter names. Fields are set in the map's
            // iteration order, which a HashMap does not fix.
            model.setValue(entry.getKey(), view.getFormShowParameter().getCustomParam(entry.getValue()));
        }
    }
}
