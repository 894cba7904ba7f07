/*
 * Singleton lookup of service base URLs in the application meta-data. getServerUrl with oldevent
 * reads serverUrl.oldevent and gives null when the manifest leaves it unset.
 */
package com.common.common.net;

import com.common.common.CommonUtil;

/**
 * Server addresses: the host app's manifest sets each service's base URL as the
 * {@code <meta-data>} named "serverUrl." and the service name, such as serverUrl.oldevent for
 * the statistics server.
 */
public class NetConfig {
    private static final NetConfig INSTANCE = new NetConfig();

    public static NetConfig getInstance() {
        return INSTANCE;
    }

    public String getServerUrl(String name) {
        return CommonUtil.getMetaData(CommonUtil.getAppContext(), "serverUrl." + name);
    }
}
