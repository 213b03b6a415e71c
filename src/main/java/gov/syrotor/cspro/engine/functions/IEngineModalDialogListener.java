package gov.syrotor.cspro.engine.functions;

/**
 * Receive notifications of modal dialog events related to the CSPro engine.
 */

public interface IEngineModalDialogListener {
    /**
     * Called when a modal dialog is shown.
     */
    void OnModalDialogShown();
}
