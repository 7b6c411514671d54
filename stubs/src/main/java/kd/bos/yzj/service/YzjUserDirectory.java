// Stand-in for the Yzj server: an in-memory directory of users (open id, phone, name, status).
package kd.bos.yzj.service;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.user.YzjUserModel;

public class YzjUserDirectory implements IYzjUserService {
    private final Map<String, YzjUserModel> users = new ConcurrentHashMap<>();

    @Override
    public YzjConfig getConfig() {
        return new YzjConfig();
    }

    @Override
    public void update(List<YzjUserModel> models) {
        for (YzjUserModel model : models) {
            YzjUserModel user = find(model.getOpenId(), model.getPhone());
            if (user == null) {
                model.setResult(false, "云之家不存在该人员。");
                continue;
            }
            user.setName(model.getName());
            user.setPhone(model.getPhone());
            user.setStatus(model.getStatus());
            model.setResult(true, "");
        }
    }

    @Override
    public void delete(List<YzjUserModel> models) {
        for (YzjUserModel model : models) {
            boolean removed = model.getOpenId() != null && users.remove(model.getOpenId()) != null;
            model.setResult(removed, removed ? "" : "云之家不存在人员" + model.getOpenId() + "。");
        }
    }

    @Override
    public void getUser(int mode, List<YzjUserModel> models) {
        for (YzjUserModel model : models) {
            YzjUserModel user = mode == 0 ? find(null, model.getPhone()) : find(model.getOpenId(), null);
            if (user != null) {
                model.setOpenId(user.getOpenId());
                model.setStatus(user.getStatus());
            }
        }
    }

    private YzjUserModel find(String openId, String phone) {
        if (openId != null && !openId.isEmpty()) {
            return users.get(openId);
        }
        return phone == null || phone.isEmpty() ? null
                : users.values().stream().filter(u -> phone.equals(u.getPhone())).findFirst().orElse(null);
    }

    /** Host side: adds or replaces a user of the directory. */
    public void put(YzjUserModel user) {
        users.put(user.getOpenId(), user);
    }

    /** Host side: the user of that open id, null when none. */
    public YzjUserModel get(String openId) {
        return users.get(openId);
    }
}
