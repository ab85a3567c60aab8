/*
 * Accessors an item supplies: date, icon type, number, unique id, status and text.
 */
package com.alvora.frontlinesync.face;

import android.content.Context;

import java.util.Date;

public interface Renderable {

    Date getDate();

    int getIconType();

    String getNumber(Context context);

    long getUniqueId();

    String getStatus();

    String getText();

}
