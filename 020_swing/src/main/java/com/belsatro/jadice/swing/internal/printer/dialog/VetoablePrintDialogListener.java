package com.belsatro.jadice.swing.internal.printer.dialog;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

/**
 * An interface describing a client that allows or denies state (or other)
 * changes to given print dialog instances.
 * <p>
 * Clients interested in a {@link VetoablePrintDialogListener} interface should
 * implement this interface and register the listener with the
 * {@link PrintDialog} they want to observe as in the following:
 * 
 * <pre>
 * ...
 * 
 * VetoablePrintDialogListener listener = new VetoablePrintDialogListener() {
 * 
 *    public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
 *       if(VetoablePrintDialogListener.PRINTER_DIALOG_STATE.equals(evt.getPropertyName())) {
 * 
 *          if(VetoablePrintDialogListener.PRINTER_DIALOG_STATE_SUBMIT.equals(evt.getNewValue())) {
 * 
 *             if(...just because...) {
 *                throw new PropertyVetoException(&quot;Rejecting print dialog state transition to state 'PRINTER_DIALOG_STATE_SUBMIT'&quot;, evt);
 *             }
 *          }
 * 
 *    }
 * 
 * };
 * 
 * PrintDialog dialog = ...
 * dialog.addVetoablePrintDialogListener(listener);
 * 
 * ...
 * </pre>
 * 
 * In case, your listener does not want to veto any changes, just the following
 * implementation is accepted:
 * 
 * <pre>
 * ...
 * 
 * VetoablePrintDialogListener listener = new VetoablePrintDialogListener() {
 *    public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
 *       return; //no veto, do it. []
 *    }
 * ...
 * </pre>
 * 
 * Instances of {@link PropertyVetoException} should preferably reported
 * messages that clearly yet shortly describe the reason for the veto.
 * <p>
 * This is an instance of the Observer pattern.
 */
public interface VetoablePrintDialogListener extends VetoableChangeListener {
	/**
	 * The first constant contained in the property change event with respect to
	 * print dialog state changes.
	 */
	String PRINTER_DIALOG_STATE = "PrinterDialogState";

	/**
	 * The value contained in the property change event with the property name
	 * {@link #PRINTER_DIALOG_STATE} setting the new state that the print dialog
	 * should attain.
	 */
	String PRINTER_DIALOG_STATE_SUBMIT = PRINTER_DIALOG_STATE + "Submit";

	/**
	 * The value contained in the property change event with the property name
	 * {@link #PRINTER_DIALOG_STATE} setting the new state that the print dialog
	 * should attain.
	 */
	String PRINTER_DIALOG_STATE_CANCEL = PRINTER_DIALOG_STATE + "Cancel";

	/**
	 * The value contained in the property change event with the property name
	 * {@link #PRINTER_DIALOG_STATE} setting the new state that the print dialog
	 * should attain.
	 */
	String PRINTER_DIALOG_STATE_CLOSED = PRINTER_DIALOG_STATE + "Closed";

	/**
	 * Vetoes or allows property changes occurring to the given
	 * <code>event</code> source.
	 * 
	 * @param event
	 *            the property change event containing the source (print dialog)
	 *            and the desired property transition (e.g., to
	 *            <code>PRINTER_DIALOG_STATE_CANCEL</code>)
	 * @throws PropertyVetoException
	 *             if the requested property transition should be vetoed, no
	 *             action is to be taken by the print dialog.
	 */
	@Override
	void vetoableChange(PropertyChangeEvent event) throws PropertyVetoException;
}
