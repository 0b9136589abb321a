/*
 * Holds a fixed two-entry list of host names, shared through a static field and its getter.
 */
package hosts;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class HostsKt {

    public static final List<String> hosts = CollectionsKt.listOf(new String[]{"telemetry.example", "backend.example"});

    public static final List<String> getHosts() {
        return hosts;
    }
}
