// Stand-in for the uni-app SDK, which no registry serves: only the members that this module uses.
package io.dcloud.feature.uniapp.bridge;

/** The page's callback for one call: invoke hands the result back to the page. */
public interface UniJSCallback {

    void invoke(Object data);
}
