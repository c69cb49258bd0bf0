package com.sybeto.tts;

/** A host activity that forwards its life to the plug-ins registered with it. */
public interface IActivityListener {
    void addListener(ActivityInterface l);
    void rmvListener(ActivityInterface l);
}
