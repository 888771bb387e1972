package info.telvavo.opensignalsmobile.interfaces;

/**
 * Lets a caller ask whether graph views may be shown.
 */
public interface OnGraphStateChanged {

    /**
     * This method is capable of indicating whether a GraphView can be shown or not.
     * @return <code>true</code> if a GraphView can be shown, else <code>false</code>
     */
    boolean canShowGraph();

}
