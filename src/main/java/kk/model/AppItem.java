package kk.model;

/** A row of the app list: an app, or a header row when its header is set. */
public class AppItem {
    private String name;
    private String packageName;
    private String activityName;
    private String header;
    private boolean locked;
    private boolean systemApp;
    private boolean ad;

    /** Never null: header rows have no name and give "". */
    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isSystemApp() {
        return systemApp;
    }

    public void setSystemApp(boolean systemApp) {
        this.systemApp = systemApp;
    }

    public boolean isAd() {
        return ad;
    }
}
