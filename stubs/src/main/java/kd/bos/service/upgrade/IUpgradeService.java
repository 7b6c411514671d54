// Stand-in for the host's upgrade service contract: the hooks its upgrade tool calls around the SQL scripts.
package kd.bos.service.upgrade;

public interface IUpgradeService {

    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return done();
    }

    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return done();
    }

    private static UpgradeResult done() {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        return result;
    }
}
