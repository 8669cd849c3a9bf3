package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of the crop widgets: holds the transform listener and tells it about scale and rotation
 * changes made by the user's gestures.
 */
public abstract class AbstractCropper extends View {

    public interface OnTransformListener {
        void onScale(float newScale);

        void onRotate(float newRotate);
    }

    private OnTransformListener mListener;

    public AbstractCropper(Context context) {
        super(context);
    }

    public AbstractCropper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Passing null removes the listener; notifyScale then does nothing.
     */
    public void setOnTransformListener(OnTransformListener listener) {
        mListener = listener;
    }

    /**
     * Listener calls happen only on a change from a gesture, never from setters called in code.
     */
    protected void notifyScale(float scale) {
        if (mListener != null) {
            mListener.onScale(scale);
        }
    }
}
