/*
 * Speed dial slot: short number, number to dial, and shown name.
 */
package com.belbefen.android.settings.speeddial;

public class SpeedDialBean {

    public String short_number;
    public String dial_number;
    public String display_name;
}
