/*
 * Turns one stored, compressed diff from a direct user permission save into detail rows under the
 * log id currLogId. saveLogDiff parses the diff and calls saveDiffDetail, which saves function
 * rows, then field rows, then the row and row-permission data held under newDrMap and newDrPrMap.
 * Each section's JSON lists are converted to typed beans and saved as one batch. Unlike the
 * role-assignment handler, it takes the influenced user ids ready-made from the diff instead of
 * collecting them from the rows. Once the users are saved, the diff status becomes "success"; if
 * anything throws, the status is the exception message.
 */
package kd.bos.permission.log.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.model.LogDimField;
import kd.bos.permission.log.model.LogDimFunc;
import kd.bos.permission.log.model.LogDimNewDr;
import kd.bos.permission.log.model.LogDimNewDrPr;
import kd.bos.permission.log.service.GenDiffService;

/**
 * 用户直接保存差异生成handler
 */
public class UserDirectSaveLogDiffHandler implements PermLogDiffHandler {

    private static Log log = LogFactory.getLog(UserDirectSaveLogDiffHandler.class);

    @Override
    public void genLogDiff(Long currLogId, String preLogContent, String currLogContent) {

    }

    @Override
    public void saveLogDiff(Long currLogId, String diffContent) {
        try {
            // The stored diff is compressed text; StrUtil.uncompress yields the JSON text parsed
            // on the next line.
            String uncompress = StrUtil.uncompress(diffContent); // 解压缩

            ObjectMapper mapperAll = new ObjectMapper();
            Map<String, Object> diffMap = mapperAll.readValue(uncompress,Map.class);

            // The three sections map to functions, fields, and row or row-permission data. Each
            // one is optional, and an empty one is skipped by its saver.
            Map<String,Object> diffDimFuncMap = (Map) diffMap.get("diffDimFuncMap");
            Map<String,Object> diffDimFieldMap = (Map) diffMap.get("diffDimFieldMap");
            Map<String,Object> diffDrAndPrMap = (Map) diffMap.get("diffDrAndPrMap");
            List<String> influenceUsers = (List<String>)diffMap.get("influenceUsers");

            String langStr = (String)diffMap.get("langStr");
            // 保存差异明细
            saveDiffDetail(currLogId, diffDimFuncMap, diffDimFieldMap, diffDrAndPrMap, langStr);
            // 保存影响的用户
            Set<Long> influenceUserIdSet = influenceUsers.stream().map(x -> Long.valueOf(x)).collect(Collectors.toSet());
            // Duplicate ids have already collapsed in the set; users are looked up in langStr and
            // saved under currLogId.
            List<User> influenceUserList = UserHelper.getUserListBySet(influenceUserIdSet,langStr);
            saveInfluenceUser(currLogId, influenceUserList);

            // 更新成功
            GenDiffService.updateHasGenDiff(currLogId,"success");

        } catch (Exception e) {
            log.error("UserDirectSaveLogDiffHandler.saveLogDiff error", e);
            // The exception message replaces "success" as the diff status. Any sections saved
            // before the failure are not undone here.
            GenDiffService.updateHasGenDiff(currLogId,e.getMessage());
        }
    }

    /**
     * The order is functions, fields, then rows. An exception in one section stops the later ones
     * and goes up to saveLogDiff.
     */
    private void saveDiffDetail(Long currLogId, Map<String, Object> diffDimFuncMap, Map<String, Object> diffDimFieldMap, Map<String, Object> diffDrAndPrMap, String langStr) throws Exception {
        // 功能
        saveDimFuncDiff(currLogId, diffDimFuncMap, langStr);
        // 字段
        saveDimFieldDiff(currLogId, diffDimFieldMap, langStr);
        // 行列
        saveDrAndPrDiff(currLogId, diffDrAndPrMap, langStr);
    }

    /**
     * Row data under "newDrMap" and row-permission data under "newDrPrMap" are handled on their
     * own; either may be absent or empty.
     */
    private void saveDrAndPrDiff(Long currLogId, Map<String, Object> diffDrAndPrMap, String langStr) throws Exception {
        if (CollectionUtils.isEmpty(diffDrAndPrMap)){
            return;
        }
        Map<String,Object> newDrMap = (Map<String,Object>)diffDrAndPrMap.get("newDrMap");
        if (!CollectionUtils.isEmpty(newDrMap)){
            // 行
            saveDrDiff(currLogId, newDrMap);
        }

        Map<String,Object> newDrPrMap = (Map<String,Object>)diffDrAndPrMap.get("newDrPrMap");
        if (!CollectionUtils.isEmpty(newDrPrMap)){
            saveDrPrDiff(currLogId, newDrPrMap);
        }
    }

    /**
     * Reads "delDrPr", "addDrPr" and "updateDrPr" as LogDimNewDrPr lists by writing each value
     * back to JSON and reading it as a typed list. Nothing is saved when all three are empty.
     */
    private void saveDrPrDiff(Long currLogId, Map<String, Object> newDrPrMap) throws Exception {
        ObjectMapper delDrPrMapper = new ObjectMapper();
        List<LogDimNewDrPr> delDrPrList = delDrPrMapper.readValue(delDrPrMapper.writeValueAsString(newDrPrMap.get("delDrPr")),
                delDrPrMapper.getTypeFactory().constructParametricType(List.class, LogDimNewDrPr.class));

        ObjectMapper addDrPrMapper = new ObjectMapper();
        List<LogDimNewDrPr> addDrPrList = addDrPrMapper.readValue(addDrPrMapper.writeValueAsString(newDrPrMap.get("addDrPr")),
                addDrPrMapper.getTypeFactory().constructParametricType(List.class, LogDimNewDrPr.class));

        ObjectMapper updateDrPrMapper = new ObjectMapper();
        List<LogDimNewDrPr> updateDrPrList = updateDrPrMapper.readValue(updateDrPrMapper.writeValueAsString(newDrPrMap.get("updateDrPr")),
                updateDrPrMapper.getTypeFactory().constructParametricType(List.class, LogDimNewDrPr.class));

        if (CollectionUtils.isEmpty(delDrPrList) && CollectionUtils.isEmpty(addDrPrList) && CollectionUtils.isEmpty(updateDrPrList)){
            return;
        }
        // The batch is ordered deletions, additions, then updates, built by extending the del
        // list.
        delDrPrList.addAll(addDrPrList);
        delDrPrList.addAll(updateDrPrList);
        LogDimNewDrPr.save2DB(delDrPrList, currLogId);
    }

    /**
     * Reads "delDr", "addDr" and "updateDr" as LogDimNewDr lists, using the same JSON round trip
     * as saveDrPrDiff. It saves nothing when all three are empty.
     */
    private void saveDrDiff(Long currLogId, Map<String, Object> newDrMap) throws Exception {
        ObjectMapper delDrMapper = new ObjectMapper();
        List<LogDimNewDr> delDrList = delDrMapper.readValue(delDrMapper.writeValueAsString(newDrMap.get("delDr")),
                delDrMapper.getTypeFactory().constructParametricType(List.class, LogDimNewDr.class));

        ObjectMapper addDrMapper = new ObjectMapper();
        List<LogDimNewDr> addDrList = addDrMapper.readValue(addDrMapper.writeValueAsString(newDrMap.get("addDr")),
                addDrMapper.getTypeFactory().constructParametricType(List.class, LogDimNewDr.class));

        ObjectMapper updateDrMapper = new ObjectMapper();
        List<LogDimNewDr> updateDrList = updateDrMapper.readValue(updateDrMapper.writeValueAsString(newDrMap.get("updateDr")),
                updateDrMapper.getTypeFactory().constructParametricType(List.class, LogDimNewDr.class));

        if (CollectionUtils.isEmpty(delDrList) && CollectionUtils.isEmpty(addDrList) && CollectionUtils.isEmpty(updateDrList)){
            return;
        }
        // The saved batch keeps the order deletions, additions, then updates.
        delDrList.addAll(addDrList);
        delDrList.addAll(updateDrList);
        LogDimNewDr.save2DB(delDrList, currLogId);
    }

    /**
     * Field changes have only "del" and "add" lists, which are read as LogDimField beans.
     */
    private void saveDimFieldDiff(Long currLogId, Map<String, Object> diffDimFieldMap, String langStr) throws Exception {
        if (CollectionUtils.isEmpty(diffDimFieldMap)){
            return;
        }
        ObjectMapper delDimFieldMapper = new ObjectMapper();
        List<LogDimField> delDimFieldList = delDimFieldMapper.readValue(delDimFieldMapper.writeValueAsString(diffDimFieldMap.get("del")),
                delDimFieldMapper.getTypeFactory().constructParametricType(List.class, LogDimField.class));

        ObjectMapper addDimFieldMapper = new ObjectMapper();
        List<LogDimField> addDimFieldList = addDimFieldMapper.readValue(addDimFieldMapper.writeValueAsString(diffDimFieldMap.get("add")),
                addDimFieldMapper.getTypeFactory().constructParametricType(List.class, LogDimField.class));

        if (CollectionUtils.isEmpty(delDimFieldList) && CollectionUtils.isEmpty(addDimFieldList)){
            return;
        }
        // Deletions come first in the batch, followed by additions.
        delDimFieldList.addAll(addDimFieldList);
        LogDimField.save2DB(delDimFieldList, currLogId);
    }

    /**
     * Function changes have only "del" and "add" lists, which are read as LogDimFunc beans;
     * nothing is saved when both are empty.
     */
    private void saveDimFuncDiff(Long currLogId, Map<String, Object> diffDimFuncMap, String langStr) throws Exception {
        if (CollectionUtils.isEmpty(diffDimFuncMap)){
            return;
        }
        ObjectMapper delDimFuncMapper = new ObjectMapper();
        List<LogDimFunc> delDimFuncList = delDimFuncMapper.readValue(delDimFuncMapper.writeValueAsString(diffDimFuncMap.get("del")),
                delDimFuncMapper.getTypeFactory().constructParametricType(List.class, LogDimFunc.class));

        ObjectMapper addDimFuncMapper = new ObjectMapper();
        List<LogDimFunc> addDimFuncList = addDimFuncMapper.readValue(addDimFuncMapper.writeValueAsString(diffDimFuncMap.get("add")),
                addDimFuncMapper.getTypeFactory().constructParametricType(List.class, LogDimFunc.class));

        if (CollectionUtils.isEmpty(delDimFuncList) && CollectionUtils.isEmpty(addDimFuncList)){
            return;
        }
        // The batch lists deletions before additions and is saved in one call under currLogId.
        delDimFuncList.addAll(addDimFuncList);
        LogDimFunc.save2DB(delDimFuncList, currLogId);
    }
}
