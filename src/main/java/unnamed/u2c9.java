package unnamed;

/**
 * Debug settings, read by reflection when the HTTP client is built and on every request. All are
 * off until the app sets them.
 */
public final class u2c9 {
    private static final u2c9 instance = new u2c9();
    private boolean logging;
    private boolean reflectiveInterceptor;
    private boolean replaceRequests;

    public static u2c9 ˊ() {
        return instance;
    }

    /** Whether the logging interceptor is added. */
    public Boolean ˎ() {
        return logging;
    }

    /** Whether ReflectiveInterceptor is added. */
    public Boolean ˏ() {
        return reflectiveInterceptor;
    }

    /** Whether ReflectiveInterceptor sends the set request instead of the caller's. */
    public Boolean ʼ() {
        return replaceRequests;
    }

    public void setLogging(boolean logging) {
        this.logging = logging;
    }

    public void setReflectiveInterceptor(boolean reflectiveInterceptor) {
        this.reflectiveInterceptor = reflectiveInterceptor;
    }

    public void setReplaceRequests(boolean replaceRequests) {
        this.replaceRequests = replaceRequests;
    }
}
