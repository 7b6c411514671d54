// Stand-in for the host's Yzj service factory; the Yzj server is replaced by an in-memory directory.
package kd.bos.yzj.service;

import kd.bos.yzj.interfaces.IYzjUserService;

public class YzjServiceFactory {
    private static final YzjUserDirectory DIRECTORY = new YzjUserDirectory();

    public static IYzjUserService getUserService() {
        return DIRECTORY;
    }
}
