package android.support.v7.media;

// Stand-in for mediarouter-v7's MediaRouter (not served): only its RouteInfo, a device that media can
// be routed to.
public final class MediaRouter {

    public static class RouteInfo {
        private final String name;

        public RouteInfo(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
