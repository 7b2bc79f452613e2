package com.selmevik.automate.utils.licence.services;

import java.io.Serializable;

/**
 * Answer of the licence server to a tracked event or utilization upload.
 */
public class Status implements Serializable {
}
