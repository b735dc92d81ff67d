/*
 * Returns Helidon's metrics support with default settings, to be registered as a web service.
 */
package com.melrara.kadeck.health;

import io.helidon.metrics.MetricsSupport;
import io.helidon.webserver.Service;

/**
 * Metrics under /metrics.
 */
public class MetricsEndpoint {

    public static Service metrics() {
        return MetricsSupport.create();
    }
}
