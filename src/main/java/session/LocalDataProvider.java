/*
 * Defines storage for a session start time and a string of last events, which can be read,
 * replaced or cleared.
 */
package session;

public interface LocalDataProvider {

    public abstract Long getStartTime();

    public abstract void setStartTime(long startTime);

    public abstract void setLastEvents(String lastEvents);

    public abstract String getLastEvents();

    public abstract void clearLastEvents();
}
