package com.selmevik.automate.utils.models.api.service;

import java.io.Serializable;

/**
 * Payload of service events: the service that started.
 */
public class ServiceInfo implements Serializable {
}
