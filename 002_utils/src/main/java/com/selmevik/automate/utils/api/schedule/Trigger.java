/*
 * Empty serializable base type that RecurrentTrigger extends.
 */
package com.selmevik.automate.utils.api.schedule;

import java.io.Serializable;

public abstract class Trigger implements Serializable {
}
