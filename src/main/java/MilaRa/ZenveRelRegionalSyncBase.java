package MilaRa;

/**
 * Regional sync between stores: schedules the stored sync commands.
 */
public interface ZenveRelRegionalSyncBase {
    void scheduleSyncCommands();
}
