/*
 * Holds one result of UpdateChecker.fetchUpdate, the urgency level and the message for the user.
 * It has no setters, and its package-private constructor limits creation to the updater package.
 */
package com.fennelin.lima.updater;

public class UpdateInfo{

    private UpdateChecker.CriticityLevel level;
    private String message;

    UpdateInfo(UpdateChecker.CriticityLevel level, String message) {
        this.level = level;
        this.message = message;
    }

    public UpdateChecker.CriticityLevel getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }
}
