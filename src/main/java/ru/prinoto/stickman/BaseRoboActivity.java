package ru.prinoto.stickman;

import roboguice.activity.RoboFragmentActivity;

/**
 * Base of the app's support-fragment activities: RoboGuice injection (views, extras) on top of
 * FragmentActivity.
 */
public class BaseRoboActivity extends RoboFragmentActivity {
}
