// Stand-in for the uni-app SDK, which no registry serves: only the members that this module uses.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

/**
 * Base of a module that the host loads. The host sets mUniSDKInstance before it calls any
 * method, and hands on the results of activities started from its Activity.
 */
public class UniModule {

    public UniSDKInstance mUniSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
