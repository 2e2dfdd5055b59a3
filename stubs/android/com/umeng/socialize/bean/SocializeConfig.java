// Stand-in for the Umeng social SDK's SocializeConfig; this stand-in registers no SSO handlers.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {
    /** The SSO handler for an activity request code; none are registered here, so always null. */
    public UMSsoHandler getSsoHandler(int requestCode) {
        return null;
    }
}
