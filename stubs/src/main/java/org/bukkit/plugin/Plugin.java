// Stand-in for Paper's Plugin.
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {

    Logger getLogger();
}
