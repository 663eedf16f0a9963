// Stand-in for the web runtime's plug-in API: the base class of native plug-ins. The runtime calls a
// plug-in's public methods by name, each taking (IWebview, org.json.JSONArray).
package io.dcloud.common.DHInterface;

public abstract class StandardFeature {
}
