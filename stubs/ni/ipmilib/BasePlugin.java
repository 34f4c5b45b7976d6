/* Stand-in for the IPMI library's plugin base class: the host context it reads is not rebuilt here. */
package ni.ipmilib;

/**
 * The host hands no preconfigured connector or model to a plugin in this stand-in, so no device is
 * refused and the context has no model.
 */
public class BasePlugin {
    public String getModelfromContext() {
        return null;
    }

    public boolean ignoreConnector() {
        return false;
    }
}
