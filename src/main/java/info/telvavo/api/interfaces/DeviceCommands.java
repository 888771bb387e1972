package info.telvavo.api.interfaces;

import info.telvavo.api.CommandArguments;

/**
 * A device command that builds its packet from the given arguments.
 *
 * @param <T> type of the built packet
 */
public interface DeviceCommands<T> {
    T getCommand(CommandArguments commandArguments);
}
