package com.zalivka.commons.utils;

import android.app.Activity;

/**
 * Hooks the application sets so that the commons code can reach it.
 */
public class Stuff {

    public interface IPurchases {
        boolean isUnlocked(String what);
    }

    public interface ISceneConnection {
        boolean isItemInUse(String itemName);

        void updateCustomItems();
    }

    public interface IWidgets {
        void showTutorials(Activity host);
    }

    public static IPurchases sPurchasesInterface;

    public static ISceneConnection sSceneInterface;

    public static IWidgets sWidgetsInterface;
}
