/*
 * Runs before the upgrade SQL and may switch off the knowledge_search flag in the JSON parameters
 * of the 'application/SYS/base' subsystem. The main method reads that subsystem's parameter row.
 * It then asks getHelpParamConfig whether a separate parameter record, for org 100000 and the form
 * bos_devp_paramconfig, has its checkbox set. Only when both hold is knowledge_search written back
 * as false. getHelpParamConfig catches its own errors and returns false, so a failed config read
 * leaves the data unchanged.
 */
package kd.bos.permission.servicehelper;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.StringUtils;

public class BaseSysHelpParamUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(BaseSysHelpParamUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        logger.info("BaseSysHelpParamUpgradeService.start");
        UpgradeResult result = new UpgradeResult();
        try {
            // Only the first returned row is used. If several rows match this subsystem, the rest
            // are ignored.
            String sql="SELECT t.fid,t.fsubsystem,fdata from t_bas_sysparameter t where FSUBSYSTEM = 'application/SYS/base' ";
            // The algo key names the query after this class, keeping it separate from the second
            // query's key.
            String algoKey = this.getClass().getName() + ".query_t_bas_sysparameter";
            DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.basedata,sql);
            String fid = "";
            String fdata = "";
            // With no row, fid and fdata stay empty, and the isNotEmpty check below falls through
            // to the "no data found" log.
            if (dataSet.hasNext()) {
                Row row =dataSet.next();
                fid = row.getString(0);
                fdata= row.getString(2);
            }
            dataSet.close();
            if (StringUtils.isNotEmpty(fid) && StringUtils.isNotEmpty(fdata)){
                // The config flag is read only after a parameter row has been found.
                boolean paramFlag=getHelpParamConfig();
                // The whole stored JSON is parsed and written back, so every other key keeps its
                // value and only knowledge_search changes.
                JSONObject json =JSONObject.parseObject(fdata);
                if (paramFlag){
                    json.put("knowledge_search",false);
                    fdata=json.toJSONString();
                    String updateSql="update t_bas_sysparameter set fdata = ? where fid = ? and FSUBSYSTEM = 'application/SYS/base' ";
                    // The update matches on both fid and the subsystem, so it touches only the row
                    // read above.
                    DB.execute(DBRoute.basedata, updateSql, new Object[]{fdata, fid});
                    result.setLog("BaseSysHelpParamUpgradeService data update success");
                }else{
                    result.setLog("BaseSysHelpParamUpgradeService no param update");
                }
            }else{
                result.setLog("BaseSysHelpParamUpgradeService no data found, condition: FSUBSYSTEM = 'application/SYS/base'");
            }
            // Success is reported in all three outcomes: updated, no config flag, or no data. Only
            // an exception sets it false.
            result.setSuccess(true);
        } catch (Exception e) {
            logger.error("beforeExecuteSqlWithResult",e);
            result.setErrorInfo(e.getMessage());
            result.setLog(e.getMessage());
            result.setSuccess(false);
        }
        logger.info("BaseSysHelpParamUpgradeService.end");
        return result;
    }

    /**
     * Returns true only when the config record's JSON holds checkboxfield equal to "true". No row,
     * empty data, a missing key or any exception all give false.
     */
    private boolean getHelpParamConfig() {
        boolean isShowHelp=false;
        try {
            // The subquery uses '=', so it expects bos_devp_paramconfig to map to a single console
            // fid.
            String paramConfigSql="SELECT t.fid,t.fsubsystem,fdata from t_bas_sysparameter t WHERE forgid = 100000 and fparamid=(select fid FROM t_bas_sysparaconsole where fformid='bos_devp_paramconfig')";
            String paramConfigAlgoKey = this.getClass().getName() + ".query_t_bas_sysparameter_1";
            try (DataSet dataSet =DB.queryDataSet(paramConfigAlgoKey, DBRoute.basedata,paramConfigSql)) {
                if (dataSet.hasNext()) {
                    Row row=dataSet.next();
                    String fdata=row.getString(2);
                    if (StringUtils.isNotEmpty(fdata)){
                        JSONObject json =JSONObject.parseObject(fdata);
                        Object isShowHelpObj=json.get("checkboxfield");
                        // Comparing toString() with "true" accepts either a JSON boolean true or
                        // the string "true".
                        if (isShowHelpObj!=null && "true".equals(isShowHelpObj.toString())){
                            isShowHelp=true;
                        }
                    }
                }
            }
        }catch (Exception e){
            // Errors are logged and swallowed, and isShowHelp stays false, so the caller skips the
            // update.
            logger.error("getHelpParamConfig",e);
        }
        return isShowHelp;
    }

}
