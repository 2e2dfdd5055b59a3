// Stand-in for the Umeng social SDK's UMServiceFactory; one service per descriptor, as the SDK hands out.
package com.umeng.socialize.controller;

import com.umeng.socialize.bean.SocializeConfig;

import java.util.HashMap;
import java.util.Map;

public final class UMServiceFactory {
    private static final Map<String, UMSocialService> SERVICES = new HashMap<String, UMSocialService>();

    private UMServiceFactory() {
    }

    public static synchronized UMSocialService getUMSocialService(String descriptor) {
        UMSocialService service = SERVICES.get(descriptor);
        if (service == null) {
            final SocializeConfig config = new SocializeConfig();
            service = new UMSocialService() {
                @Override
                public SocializeConfig getConfig() {
                    return config;
                }
            };
            SERVICES.put(descriptor, service);
        }
        return service;
    }
}
