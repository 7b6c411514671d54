// Stand-in for the host's Yzj user: open id, phone, name, status, and the result of an operation.
package kd.bos.yzj.model.user;

public class YzjUserModel {
    private String openId;
    private String phone;
    private String name;
    private String status;
    private boolean operSuccess;
    private String operMsg;

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isOperSuccess() {
        return operSuccess;
    }

    public String getOperMsg() {
        return operMsg;
    }

    /** Host side: the result of the last operation on this user. */
    public void setResult(boolean operSuccess, String operMsg) {
        this.operSuccess = operSuccess;
        this.operMsg = operMsg;
    }
}
