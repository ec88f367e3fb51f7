// Stand-in for Paper's UnsafeValues.
package org.bukkit;

public interface UnsafeValues {

    int getDataVersion();
}
