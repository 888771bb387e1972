package info.telvavo.api.bioplux;

import info.telvavo.api.bioplux.enums.CommandError;

/**
 * Receives the errors a bioplux device reports, and replies whose CRC does not match.
 */
public interface OnBiopluxError {
    void onBiopluxError(CommandError error);
}
