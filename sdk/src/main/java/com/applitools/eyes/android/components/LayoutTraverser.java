package com.applitools.eyes.android.components;

import android.view.View;
import android.view.ViewGroup;

/**
 * Walks a view hierarchy depth first and hands every descendant of the root to a processor, a
 * parent before its children. The root itself is not handed over.
 */
public class LayoutTraverser {

    public interface Processor {
        void process(View view);
    }

    private final Processor mProcessor;

    private LayoutTraverser(Processor processor) {
        mProcessor = processor;
    }

    public static LayoutTraverser build(Processor processor) {
        return new LayoutTraverser(processor);
    }

    public void traverse(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            mProcessor.process(child);
            if (child instanceof ViewGroup) {
                traverse((ViewGroup) child);
            }
        }
    }
}
