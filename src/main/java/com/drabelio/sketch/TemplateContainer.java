/*
 * Draws each template in list order on the given canvas, each through its own draw method.
 */
package com.drabelio.sketch;

import android.graphics.Canvas;

import java.util.LinkedList;
import java.util.List;

public class TemplateContainer {
    static List<Template> templates = new LinkedList<Template>();

    public static void draw(Canvas canvas) {
        for(Template t : templates) {
            t.draw(canvas);
        }
    }
}
