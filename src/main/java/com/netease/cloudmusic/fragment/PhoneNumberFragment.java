package com.netease.cloudmusic.fragment;

/** PhoneNumberFragment: the name CaptchaFragment gives CellphoneLoginFragment, whose captcha task it uses. */
public class PhoneNumberFragment extends CellphoneLoginFragment {}
