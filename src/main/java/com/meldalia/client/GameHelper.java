package com.meldalia.client;

import android.content.Context;

public class GameHelper
{
    /**
     * The app's package name, which prefixes the authorities this app declares.
     */
    public static String getAppShortName(Context ctx)
    {
        return ctx.getPackageName();
    }
}
