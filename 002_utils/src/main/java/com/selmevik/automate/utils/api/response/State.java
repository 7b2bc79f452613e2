package com.selmevik.automate.utils.api.response;

/*
 * The State class is used to denote the status of an object and its progress.
**/
public enum State {
    //The state cannot be determined.
    UNKNOWN,

    //The object will contain information messages.
    INFO,

    //The object is working normally.
    OK,

    //The object has issue(s) that still allows it to continue functioning.
    WARNING,

    //The object has an error that prevents the successful continuation of functionality.
    ERROR,

    //Required objects for functionality are missing.
    MISSING;

}
