// Stand-in for the Umeng social SDK's UMSocialService (sign-in and share service); not on any registry here.
package com.umeng.socialize.controller;

import com.umeng.socialize.bean.SocializeConfig;

public interface UMSocialService {
    SocializeConfig getConfig();
}
