// Stand-in for the host's app information, a row of the host's app table.
package kd.bos.entity;

public class AppInfo {
    private final String id;
    private final String number;
    private final String name;
    private final boolean allUserApp;

    public AppInfo(String id, String number, String name, boolean allUserApp) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.allUserApp = allUserApp;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public boolean isAllUserApp() {
        return allUserApp;
    }
}
