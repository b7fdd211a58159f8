package com.netease.cloudmusic.aidl;

parcelable PlayControllCallbackObject;
