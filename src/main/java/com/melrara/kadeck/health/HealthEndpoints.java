package com.melrara.kadeck.health;

import com.melrara.kadeck.database.DatabaseController;

import io.helidon.health.HealthSupport;
import io.helidon.webserver.Service;

/**
 * Health services: all checks under /health (with /health/live and /health/ready), liveness only
 * under /health/live and readiness, which includes the database check, under /health/ready.
 */
public class HealthEndpoints {

    public static Service health() {
        return HealthSupport.builder()
                .webContext("/health")
                .addReadiness(DatabaseController::checkDatabaseStatus)
                .build();
    }

    public static Service live() {
        return HealthSupport.builder()
                .webContext("/health/live")
                .build();
    }

    public static Service ready() {
        return HealthSupport.builder()
                .webContext("/health/ready")
                .addReadiness(DatabaseController::checkDatabaseStatus)
                .build();
    }
}
