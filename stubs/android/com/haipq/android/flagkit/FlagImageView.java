// Stand-in for FlagKit's FlagImageView (no registry serves that library): a plain ImageView, since
// the app only shows its own flag_<code> drawables through setImageResource.
package com.haipq.android.flagkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FlagImageView extends ImageView {
    public FlagImageView(Context context) {
        super(context);
    }

    public FlagImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
