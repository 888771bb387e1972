package info.telvavo.opensignalsmobile.utils.version;

public interface OnAppUpdaterFinished {
    void onVersionChecked(boolean updateAvailable, boolean forceUpdate);

    /**
     * 0 when no check has ever succeeded or the last success was under a day ago.
     */
    void onVersionCheckFailed(int daysDifference);
}
