// Stand-in for the host's message to a log type's extra handling: the log type and how many rows.
package kd.bos.bd.log.model;

public class ExtHandleMsg {
    private final String logType;
    private final Integer num;

    public ExtHandleMsg(String logType, Integer num) {
        this.logType = logType;
        this.num = num;
    }

    public String getLogType() {
        return logType;
    }

    public Integer getNum() {
        return num;
    }
}
