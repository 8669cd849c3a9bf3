package ru.prinoto.stickman;

import android.os.Bundle;

import ru.prinoto.stickman.units.Scene;

/**
 * A host that can show the dialog setting a scene's active range of frames.
 */
public interface IRangeDialog {
    void showRangeDialog(Scene scene, Bundle args);
}
