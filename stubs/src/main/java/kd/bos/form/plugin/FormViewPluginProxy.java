// Stand-in for the host's proxy that fires events to a view's plug-ins.
package kd.bos.form.plugin;

import java.util.List;

import kd.bos.form.events.BeforeDoCheckDataPermissionArgs;

public class FormViewPluginProxy {
    private final List<AbstractFormPlugin> plugins;

    public FormViewPluginProxy(List<AbstractFormPlugin> plugins) {
        this.plugins = plugins;
    }

    public void fireBeforeCheckDataPermission(BeforeDoCheckDataPermissionArgs args) {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDoCheckDataPermission(args);
        }
    }
}
