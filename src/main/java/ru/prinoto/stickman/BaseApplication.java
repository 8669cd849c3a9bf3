package ru.prinoto.stickman;

import android.app.Application;

/**
 * Base of the application object; StickmanApp does the app's start-up work.
 */
public class BaseApplication extends Application {
}
