/*
 * Fixed integer resource identifiers for one view id and two layouts, grouped by kind.
 */
package unnamed;

public final class AppResources {

    public static final class Id {
        public static final int listView = 2131296445;
    }

    public static final class Layout {
        public static final int mediation_debugger_activity = 2131492923;
        public static final int mediation_debugger_list_section = 2131492924;
    }
}
