/*
 * Resolves the host list for a service: the hosts DdnsManager returns for the given key when there
 * are any, otherwise a one-element array holding the default host.
 */
package com.zalrelor.uac.android.common.net;

public class HostConfig {

    private static String[] loadHosts(String bundle, String defaultHost) {
        String[] ddnsHosts = DdnsManager.getHosts(bundle);

        String[] loadedHosts = null;
        if (ddnsHosts != null && ddnsHosts.length > 0) {
            loadedHosts = ddnsHosts;
        } else {
            loadedHosts = new String[] {defaultHost};
        }

        return loadedHosts;
    }

    /**
     * Host for passport service
     */
    public static class PassportHosts {
        public static String[] getPassportHosts() {
            return HostConfig.loadHosts("uac.passport", "passport.example");
        }
    }
}
