/*
 * Shows a resizable dialog that lists CARMA repository connections by identifier and records which
 * one the user picks. createDialogArea fills the list, preselects the first entry and stores it in
 * selectedCarma. createButtonBar then enables OK only if that happened, and the selection listener
 * updates selectedCarma and enables OK on every later pick. Callers open the dialog and read
 * getSelectedCarma after it closes.
 */
package com.ibm.ez.endevor.service;

import com.ibm.carma.request.model.CARMARepositoryConnection;
import com.ibm.ez.endevor.internal.Messages;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class CarmaRepositoryDialog
    extends TrayDialog {

  public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n5737-B16\n© Copyright IBM Corp. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with IBM Corp.\n\n"; //$NON-NLS-1$

  private static final int DIALOG_MIN_HEIGHT = 400;
  private static final int DIALOG_MIN_WIDTH = 300;
  /**
   * Stays null when the list is empty, which keeps OK disabled.
   */
  private CARMARepositoryConnection selectedCarma = null;
  private List<CARMARepositoryConnection> carmas = null;
  private String title;

  /**
   * The list is read later in createDialogArea, so it must not be null; RESIZE is added to the
   * inherited shell style so the user can enlarge the dialog.
   */
  protected CarmaRepositoryDialog(Shell parentShell, String title, List<CARMARepositoryConnection> carmas) {
    super(parentShell);
    setShellStyle(getShellStyle() | SWT.RESIZE);
    this.carmas = carmas;
    this.title = title;
  }

  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    setHelpAvailable(false);
    newShell.setText(title);
    newShell.setMinimumSize(DIALOG_MIN_WIDTH, DIALOG_MIN_HEIGHT);
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite area = (Composite) super.createDialogArea(parent);

    GridData data = new GridData();
    data.grabExcessHorizontalSpace = true;
    data.grabExcessVerticalSpace = true;
    data.horizontalAlignment = SWT.FILL;
    data.verticalAlignment = SWT.FILL;
    data.heightHint = 300;
    data.widthHint = 500;
    area.setLayoutData(data);

    Label chooseCarmaLbl = new Label(area, SWT.NONE);
    data = new GridData();
    data.horizontalAlignment = SWT.FILL;
    data.grabExcessHorizontalSpace = true;
    chooseCarmaLbl.setLayoutData(data);
    chooseCarmaLbl.setText(Messages.getString(CarmaRepositoryDialog.class, "chooseCarma.dialog.label"));

    org.eclipse.swt.widgets.List avList = new org.eclipse.swt.widgets.List(area, SWT.BORDER | SWT.H_SCROLL
        | SWT.V_SCROLL | SWT.SINGLE);
    data = new GridData();
    data.horizontalAlignment = SWT.FILL;
    data.grabExcessHorizontalSpace = true;
    data.verticalAlignment = SWT.FILL;
    data.grabExcessVerticalSpace = true;
    avList.setLayoutData(data);
    // add the carmas identifiers

    int i = 0;
    for (CARMARepositoryConnection carma : carmas) {
      avList.add(carma.getIdentifier());
      // Each connection is stored under its identifier, the same string shown in the list; if two
      // connections share an identifier, the later one replaces the earlier under that key.
      avList.setData(carma.getIdentifier(), carma);
      if (i == 0) {
        selectedCarma = carma;
        // preselect the first connection
        avList.select(i);
        i++;
      }
    }

    CarmaSelectionListener selectionListener = new CarmaSelectionListener();
    avList.addSelectionListener(selectionListener);

    return area;
  }

  @Override
  protected Control createButtonBar(Composite parent) {
    Control bb = super.createButtonBar(parent);
    // the OK button is enabled only if a connection is selected

    getButton(IDialogConstants.OK_ID).setEnabled(selectedCarma != null);

    return bb;
  }

  class CarmaSelectionListener
      extends SelectionAdapter {
    public void widgetSelected(SelectionEvent e) {

      // The list is single-select, so the first selected string is the identifier used as the data
      // key in createDialogArea.
      final String[] sel = ((org.eclipse.swt.widgets.List) e.getSource()).getSelection();
      if (sel != null && sel.length > 0) {
        selectedCarma = (CARMARepositoryConnection) ((org.eclipse.swt.widgets.List) e.getSource()).getData(sel[0]);
        getButton(IDialogConstants.OK_ID).setEnabled(true);
      }
    }

  }

  public CARMARepositoryConnection getSelectedCarma() {
    return selectedCarma;
  }
}
