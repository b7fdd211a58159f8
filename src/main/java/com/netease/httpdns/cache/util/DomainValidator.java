package com.netease.httpdns.cache.util;

import java.util.regex.Pattern;

/**
 * A host worth asking the HTTP-DNS server about: a dotted name of letters, digits and hyphens with
 * an alphabetic top-level label. Ip literals and single labels such as "localhost" are refused.
 */
public class DomainValidator {
    private static final Pattern LABEL = Pattern.compile("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?");
    private static final Pattern TOP_LABEL = Pattern.compile("[A-Za-z]{2,63}");
    private static final DomainValidator instance = new DomainValidator();

    public static DomainValidator getInstance() {
        return instance;
    }

    public boolean isValid(String host) {
        if (host == null || host.length() == 0 || host.length() > 253) {
            return false;
        }
        String[] labels = host.split("\\.", -1);
        if (labels.length < 2) {
            return false;
        }
        for (int i = 0; i < labels.length - 1; i++) {
            if (!LABEL.matcher(labels[i]).matches()) {
                return false;
            }
        }
        return TOP_LABEL.matcher(labels[labels.length - 1]).matches();
    }
}
