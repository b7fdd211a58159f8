package com.netease.cloudmusic.log.config;

import com.netease.cloudmusic.log.util.ReportField;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 错误报告的配置: 收集哪些项, 以及 logcat 的参数.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BugReportConfig {
    String[] logcatArguments() default {"-t", "200", "-v", "time"};

    ReportField[] reportFields() default {};
}
