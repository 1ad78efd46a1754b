package com.belbefen.android.whatsup;

import com.belbefen.android.messages.MessagesSync;

/**
 * The conversation list's binding sync: the same job as MessagesSync, under the name its callers
 * use.
 */
public class WhatsUpSync extends MessagesSync {
}
