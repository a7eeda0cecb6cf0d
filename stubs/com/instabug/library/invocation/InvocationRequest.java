package com.instabug.library.invocation;

// Stand-in for Instabug 4.x InvocationRequest: one report being prepared, with its screenshot and view hierarchy.
public class InvocationRequest {

    private final InstabugInvocationMode mode;
    private final Features features;
    private final Trigger trigger;
    private final boolean inspectHierarchy;
    private String screenshotUri;
    private String viewHierarchy;

    public InvocationRequest(InstabugInvocationMode mode, Features features, Trigger trigger, boolean inspectHierarchy) {
        this.mode = mode;
        this.features = features;
        this.trigger = trigger;
        this.inspectHierarchy = inspectHierarchy;
    }

    public InstabugInvocationMode getMode() {
        return mode;
    }

    public Features getFeatures() {
        return features;
    }

    public Trigger getTrigger() {
        return trigger;
    }

    public boolean shouldInspectHierarchy() {
        return inspectHierarchy;
    }

    public String getScreenshotUri() {
        return screenshotUri;
    }

    public void setScreenshotUri(String screenshotUri) {
        this.screenshotUri = screenshotUri;
    }

    public String getViewHierarchy() {
        return viewHierarchy;
    }

    public void setViewHierarchy(String viewHierarchy) {
        this.viewHierarchy = viewHierarchy;
    }

    /** Which kinds of report the request may become. */
    public static class Features {
        private final boolean chat;
        private final boolean bug;

        public Features(boolean chat, boolean bug) {
            this.chat = chat;
            this.bug = bug;
        }

        public boolean isChatEnabled() {
            return chat;
        }

        public boolean isBugEnabled() {
            return bug;
        }
    }

    /** What started the request. */
    public static class Trigger {
        private final boolean screenshotRequired;

        public Trigger(boolean screenshotRequired) {
            this.screenshotRequired = screenshotRequired;
        }

        public boolean isScreenshotRequired() {
            return screenshotRequired;
        }
    }
}
