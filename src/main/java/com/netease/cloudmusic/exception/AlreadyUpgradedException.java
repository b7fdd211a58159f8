/*
 * A kind of UpgradeCompleteException; handlers of that type also catch it.
 */
package com.netease.cloudmusic.exception;

public class AlreadyUpgradedException extends UpgradeCompleteException {
}
