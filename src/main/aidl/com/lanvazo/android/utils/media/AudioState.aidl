package com.lanvazo.android.utils.media;

parcelable AudioState;
