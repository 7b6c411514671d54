// Stand-in for the host's app service contract.
package kd.bos.devportal.api;

public interface BizAppService {
    String getAppIdByFormNum(String formNumber);
}
