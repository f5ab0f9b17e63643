/*
 * Turns the outgoing page about its axis on top of the incoming page, which is pinned in place
 * beneath it. Only positions strictly inside (-1, 1) and not 0 are transformed, and the rest are
 * reset. The constructor sets drawOrderReversed.
 */
package com.ralvavan.dp.reader.widget.pager.transform;

import android.os.Build;
import android.view.View;

public class PageCurlTransformer extends AbstractPageTransformer {

    public PageCurlTransformer() {
        drawOrderReversed = true;
    }

    @Override
    protected void transformVertical(View view, float position) {
        int height = view.getHeight();

        if ((position <= -1) || (position >= 1) || ((double) position == 0)) {
            resetView(view);
            return;
        }

        if (position <= 0) {
            // Page to the left (the lower page on the stack).

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From API 21, Z 1 keeps the turning page drawn above its neighbour.
                view.setTranslationZ(1);
            }

            view.setAlpha(1);
            // 90 - 90 * (position + 1) is 0 degrees at position 0, 45 at -0.5, and nears 90
            // (edge-on) toward -1.
            view.setRotationX(90 - 90 * (position + 1));

        } else if (position <= 1) {
            // Page to the right (the upper page on the stack).

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The incoming page stays at Z 0 under the turning page. Before API 21 it fades in
                // by 1 - position instead, so 0.4 gives 0.6.
                view.setTranslationZ(0);
            } else {
                view.setAlpha(1 - position);
            }

            view.setRotationX(0);
            view.setTranslationY((float) height * -position);
        }
    }

    @Override
    protected void transformHorizontal(View view, float position) {
        int width = view.getWidth();

        if ((position <= -1) || (position >= 1) || ((double) position == 0)) {
            resetView(view);
            return;
        }

        if (position <= 0) {
            // Page to the left (the lower page on the stack).

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view.setTranslationZ(1);
            }

            view.setAlpha(1);
            // -90 + 90 * (position + 1) turns the other way: -45 at -0.5, nearing -90 toward -1.
            // The outgoing page gets no translation, so it also slides with the pager.
            view.setRotationY(-90 + 90 * (position + 1));


        } else if (position <= 1) {
            // Page to the right (the upper page on the stack).

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view.setTranslationZ(0);
            } else {
                view.setAlpha(1 - position);
            }

            view.setRotationY(0);
            // Pins the incoming page in place: position 0.5 on an 800 px page gives -400.
            view.setTranslationX((float) width * -position);
        }
    }

    @Override
    protected void applyFadeOverlay(View view, float position) {
    }
}
