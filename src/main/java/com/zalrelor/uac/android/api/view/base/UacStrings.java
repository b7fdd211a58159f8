package com.zalrelor.uac.android.api.view.base;

import java.util.HashMap;
import java.util.Map;

/**
 * The texts of the SDK's own dialogs, which carry no string resources. An unknown key is shown as
 * itself.
 */
public class UacStrings {
    private static final Map<String, String> TEXTS = new HashMap<String, String>();

    static {
        TEXTS.put("uac_real_name_hint", "请输入真实姓名");
        TEXTS.put("uac_identity_card_hint", "请输入身份证号码");
        TEXTS.put("uac_identity_confirm", "确定");
        TEXTS.put("uac_identity_cancel", "取消");
        TEXTS.put("uac_loading", "请稍候…");
    }

    public static String get(String key) {
        String text = TEXTS.get(key);
        return text != null ? text : key;
    }
}
