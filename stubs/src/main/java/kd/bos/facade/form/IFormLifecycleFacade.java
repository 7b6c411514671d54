// Stand-in for the host's form lifecycle facade, found through java.util.ServiceLoader.
package kd.bos.facade.form;

import java.util.Map;

import kd.bos.facade.FacadeResult;

public interface IFormLifecycleFacade {
    FacadeResult hasRight(Map<String, Object> param);
}
