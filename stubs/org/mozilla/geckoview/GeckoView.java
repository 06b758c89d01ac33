// Plain stand-in for GeckoView's view, which no registry here serves: it draws nothing.
package org.mozilla.geckoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class GeckoView extends View {
    private GeckoSession session;

    public GeckoView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setSession(GeckoSession session) { this.session = session; }

    public GeckoSession getSession() { return session; }
}
