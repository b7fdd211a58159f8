package com.netease.cloudmusic.log.config;

import com.netease.cloudmusic.log.util.ReportField;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The error report's configuration: which parts are collected, and logcat's arguments.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BugReportConfig {
    String[] logcatArguments() default {"-t", "200", "-v", "time"};

    ReportField[] reportFields() default {};
}
