// Stand-in for the host's result of a form lifecycle facade: 1 goes on, 0 stops.
package kd.bos.facade;

public class FacadeResult {
    private int code;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
