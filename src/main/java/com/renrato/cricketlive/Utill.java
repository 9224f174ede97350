/*
 * Builds layout params of the class that a view's parent expects, so new width and height values
 * can be set on a view of any of three parent types. The parent's type decides the class; any
 * other parent, or none, raises an exception.
 */
package com.renrato.cricketlive;

import android.view.View;
import android.view.ViewGroup;

public class Utill {

    public static ViewGroup.LayoutParams getLayoutParamsBasedOnParent(View view, int width, int height) throws IllegalArgumentException {
        final android.view.ViewParent parent = view.getParent();
        if (parent instanceof android.widget.FrameLayout) {
            return new android.widget.FrameLayout.LayoutParams(width, height);
        }
        else if (parent instanceof android.widget.RelativeLayout) {
            return new android.widget.RelativeLayout.LayoutParams(width, height);
        }
        else if (parent instanceof android.widget.LinearLayout) {
            return new android.widget.LinearLayout.LayoutParams(width, height);
        }

        // A null parent fails every instanceof test and ends here too, so the view must already be
        // attached.
        throw new IllegalArgumentException("The PARENT of a FrameLayout container used by the GoogleMediaFramework must be a LinearLayout, FrameLayout, or RelativeLayout." +
                " Please ensure that the container is inside one of these three supported view groups.");
    }
}
