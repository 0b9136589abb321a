package session;

public interface Session {

    /**
     * Boxed Long, unlike the setter's primitive, so it can come back null.
     */
    public abstract Long getStartTime();

    public abstract void setStartTime(long startTime);

    public abstract void setUserId(String userId);

    public abstract String getUserId();

    public abstract void clear();
}
