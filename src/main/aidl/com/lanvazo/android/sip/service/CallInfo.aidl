package com.lanvazo.android.sip.service;

parcelable CallInfo;
